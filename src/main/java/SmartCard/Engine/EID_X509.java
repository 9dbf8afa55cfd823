/*
 * Wraps one eID certificate and signs PDF files with it, placing a visible signature box. The
 * constructor re-parses the given certificate as X.509, so that the owner-name and DN getters can
 * read its subject. SignPDF takes the signing chain from a card in a reader and signs through the
 * card. SignPDF_PKCS11 builds a SunPKCS11 provider from a generated config and signs with the key
 * store's key. Both pick an output name that does not exist yet, count the existing signature
 * fields to place the new box, sometimes append a blank A4 page through a temporary copy first,
 * then make a detached CMS signature with OCSP and timestamp clients.
 */
package SmartCard.Engine;

import BaseUtils.ErrorDisplayer;
import BaseUtils.ErrorLogging;
import BaseUtils.Grafics.GenericImage;
import BaseUtils.SystemSetup;

import com.itextpdf.smartcard.CardReaders;
import com.itextpdf.smartcard.EidSignature;
import com.itextpdf.smartcard.PinDialog;
import com.itextpdf.smartcard.SmartCardWithKey;
import com.itextpdf.smartcard.beid.BeIDCard;
import com.itextpdf.smartcard.beid.BeIDCertificates;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.CrlClient;
import com.itextpdf.text.pdf.security.CrlClientOnline;
import com.itextpdf.text.pdf.security.ExternalDigest;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.OcspClient;
import com.itextpdf.text.pdf.security.OcspClientBouncyCastle;
import com.itextpdf.text.pdf.security.PrivateKeySignature;
import com.itextpdf.text.pdf.security.TSAClient;
import com.itextpdf.text.pdf.security.TSAClientBouncyCastle;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import javax.smartcardio.CardTerminal;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class EID_X509
{
	//Instance members
	X509Certificate eidCert = null;
	/**
	 * Kept exactly as passed in. eidCert holds the same encoding re-parsed by the X.509 factory,
	 * and the name and DN getters read that parsed form.
	 */
	Certificate eidCertificate = null;
	
	
	//Static methods & members
	private static final String pkcsElevenKeyStoreType = "PKCS11";
	static final String authenticationAlias = "Authentication";
	/**
	 * Alias that SignPDF_PKCS11 looks up in the PKCS#11 key store, both for the private key and
	 * for the certificate chain.
	 */
	static final String nonRepudiationAlias = "Signature";
	public static final String signaturePaddingAlgorithm = "SHA1withRSA";
	
	/**
	 * Values for the pdfFinalizationType argument. FINALIZE certifies the document with no changes
	 * allowed; every other value, OPEN included, leaves it not certified.
	 */
	public static final int PDF_SIGNTYPE_FINALIZE = 1;
	public static final int PDF_SIGNTYPE_OPEN = 0;
	
	/**
	 * Throws if the certificate cannot be encoded or the encoding cannot be parsed as X.509.
	 */
	public EID_X509(Certificate eidCertificate) throws CertificateException, Exception
	{
		this.eidCertificate = eidCertificate; 
		// Save cert
		InputStream  inStream       = new ByteArrayInputStream(eidCertificate.getEncoded());
	
		CertificateFactory cf  =  CertificateFactory.getInstance("X.509");
		eidCert = (X509Certificate)cf.generateCertificate(inStream);
	}
	
	/**
	 * Returns the subject DN text from just after the first "CN=" up to the first '('. For
	 * example, "CN=Name Surname (Signature), C=BE" gives "Name Surname ", with the trailing space
	 * kept. If there is no '(', the end index is -1 and substring throws.
	 */
	public String GetOwnerName()
	{
		String subjectDN = eidCert.getSubjectDN().toString();
		int startIndex = subjectDN.indexOf("CN=") + 3;
		int endIndex = subjectDN.indexOf('(');
		return subjectDN.substring(startIndex, endIndex);
	}
	public String GetDN()
	{
		return eidCert.getSubjectDN().toString().replace("SERIALNUMBER=", "OID.2.5.4.5=").replace("GIVENNAME=", "G=").replace("SURNAME=", "SN=");
	}
	
	public Certificate EIDCertificate()
	{
		return eidCertificate;
	}
	/**
	 * Same certificate as EIDCertificate returns, but in its parsed X.509 form.
	 */
	public X509Certificate GetX509Certificate()
	{
		return eidCert;
	}
	
	/**
	 * Writes a temporary PKCS#11 config and builds a SunPKCS11 provider from it. Returns null when
	 * the config file cannot be written or the provider cannot be built from it.
	 */
	private Provider LoadPKCSProvider()
	{
		Provider pkcs = null;		
        // Configuration of PKCS11        
        try {        	            
	        // The temp file's folder is also where the PKCS#11 library is expected, because the
	        // library path below is built from this file's path.
	        File tmpConfigFile = File.createTempFile("pkcs11", "conf");	                
	        // The file is removed only when the JVM exits, not when this method returns, so the
	        // provider can still read it.
	        tmpConfigFile.deleteOnExit();                
	        PrintWriter configWriter = new PrintWriter(new FileOutputStream(tmpConfigFile), true);
	        configWriter.println("name=eIDCard");
	        //Only for Windows and Mac
	        if(SystemSetup.OS_Windows())
	        {
	        	String libfilePath = tmpConfigFile.getCanonicalPath();	        	
	        	// Cuts the file name off the canonical path to keep its folder, then appends the
	        	// DLL name. On systems other than Windows and Mac, no library line is written at
	        	// all.
	        	libfilePath = libfilePath.substring(0, libfilePath.lastIndexOf("\\"));  //right folder
	        	libfilePath = libfilePath + "\\beidpkcs11.dll";
	        	configWriter.println("library=" + libfilePath);
	        }
	        else if(SystemSetup.OS_Mac())
	        {
	        	String libfilePath = tmpConfigFile.getCanonicalPath();
	        	libfilePath = libfilePath.substring(0, libfilePath.lastIndexOf("/"));  //right folder
	        	libfilePath = libfilePath + "/libbeidpkcs11.dylib";
	        	configWriter.println("library=" + libfilePath);
	        }
	        //General
	        configWriter.println("slotListIndex=0");  //e-ID card should be the first card in the list
	        configWriter.println("showInfo=true"); //Extra information in logging output
	        // The config file must be fully written before this call; it is closed here.
	        configWriter.close();
	        // configure returns a new provider instance set up from the file, but does not
	        // register it; callers add it themselves. If SunPKCS11 is absent, getProvider yields
	        // null, the call fails inside the try, and null is returned.
	        pkcs = Security.getProvider("SunPKCS11").configure(tmpConfigFile.getAbsolutePath());
        }        
        catch (Exception ex) 
        {
            // Only the message is shown; the caller just receives null.
            ErrorDisplayer.Write(ex.getMessage());
        }
        return pkcs;
    }
	
	/**
	 * Names of the form's signature fields. The size of this list decides where the next box is
	 * placed.
	 */
	private ArrayList SignatureFieldNames(PdfReader reader)
	{
		return reader.getAcroFields().getSignatureNames();
	}
	
	/**
	 * Returns true when signing completes. Any exception makes it return false, after closing the
	 * streams, logging and deleting the partial output. A null chain is read from the card;
	 * otherwise the given chain is embedded.
	 */
	public boolean SignPDF(String documentLocation, String signedDocumentLocation, int pdfFinalizationType, String extraInfo, String personDescription, String signLocation, String signContact, boolean firstSignatureOnNewPage, Certificate[] chain)
	{
		boolean success = true;
		
		// On unregistered installs, a marker is put in front of the reason text shown in the
		// signature.
		if (!SystemSetup.IsRegistered())
		{
			extraInfo = "[No registered user!!!] " + extraInfo;
		}
		
		// An empty target name is derived by cutting the last four characters, the ".pdf"
		// extension, from the source: "a/doc.pdf" becomes "a/doc_Signed.pdf".
		if (signedDocumentLocation.length() == 0)
		{
			String strFileName = documentLocation.substring(0, documentLocation.length() - 4);
			signedDocumentLocation =
					strFileName + "_Signed.pdf";
		}

		File targetFile = new File(signedDocumentLocation);
		int intCount = 1;
		String strTargetName = signedDocumentLocation.substring(0, signedDocumentLocation.length() - 4);
		// Never overwrites an existing file. intCount is incremented before it is used, so the
		// first retry is " (2)": if doc_Signed.pdf exists, doc_Signed (2).pdf is tried next.
		while (targetFile.exists())
		{
			intCount++;
			signedDocumentLocation =
					strTargetName + " (" + intCount + ").pdf";
			targetFile = new File(signedDocumentLocation);
		}

		// A fresh provider is added for this call and removed by name after the try, on success
		// and on failure alike.
		BouncyCastleProvider bcProvider = new BouncyCastleProvider();
		Security.addProvider(bcProvider);

		String pdfCopy = "";
		PdfReader reader = null;
		FileOutputStream os = null;

		// KeyStore
		try
		{
			CardReaders readers = new CardReaders();
			// Uses the first reader that holds a card. With none, get(0) throws and control goes
			// to the catch.
			CardTerminal terminal = readers.getReadersWithCard().get(0);
			SmartCardWithKey eidCard = new BeIDCard(terminal);
			eidCard.setPinProvider(new PinDialog(4));
			if(chain == null){
				chain = BeIDCertificates.getSignCertificateChain(eidCard);
			}
			
			reader = new PdfReader(documentLocation);
			os = new FileOutputStream(signedDocumentLocation);

			// Start coördinaten berekenen...
			int startPos = 0;
			// Example: with 3 signatures and no new first page, startPos is 830 - 2*80 = 670, so
			// the box spans y 600 to 670.
			int signatureCount = this.SignatureFieldNames(reader).size();

			PdfStamper stamper;
			if (!firstSignatureOnNewPage)
			{
				// Layout with no new first page: the first signature sits at the bottom, y 80, of
				// the last page. Later ones go down from y 830 in steps of 80, ten per page.
				if (signatureCount == 0)
				{
					startPos = 80;
					// The '\0' version keeps the PDF version, the null temp file keeps the output
					// in memory, and true means append mode, so existing signatures stay intact.
					stamper = PdfStamper.createSignature(reader, os, '\0', null, true);
				}
				else
				{
					// For counts 1, 11, 21 and so on, an A4 page is added first, as an incremental
					// update to a "_copy.pdf" file, which is reopened and signed in append mode,
					// so earlier signatures stay valid.
					if (((signatureCount-1) % 10) == 0)
					{
						// Sits next to the source, so "doc.pdf" gives "doc_copy.pdf". It is
						// deleted after signing whether signing worked or not.
						pdfCopy = documentLocation.substring(0, documentLocation.length() - 4) + "_copy.pdf";
						// Insert a new page
						stamper = new PdfStamper(reader, new FileOutputStream(pdfCopy), '\0', true);
						stamper.insertPage(reader.getNumberOfPages() + 1, PageSize.A4);
						//Close doc
						stamper.close();
						// The first reader is closed before being replaced, because the catch
						// below only closes whichever reader is current.
						reader.close();
						reader = new PdfReader(pdfCopy);

						startPos = 830;
						stamper = PdfStamper.createSignature(reader, os, '\0', null, true);
					}
					else
					{
						startPos = 830 - ((signatureCount-1) * 80);
						stamper = PdfStamper.createSignature(reader, os, '\0', null, true);
					}
				}
			}
			else
			{
				// With a new first page, counts 0, 10, 20 and so on add a page. Otherwise the box
				// moves down by count*80: a count of 4 gives 830 - 320 = 510.
				if ((signatureCount % 10) == 0)
				{
					pdfCopy = documentLocation.substring(0, documentLocation.length() - 4) + "_copy.pdf";
					// Insert a new page
					stamper = new PdfStamper(reader, new FileOutputStream(pdfCopy), '\0', true);
					stamper.insertPage(reader.getNumberOfPages() + 1, PageSize.A4);
					//Close doc
					stamper.close();
					reader.close();
					reader = new PdfReader(pdfCopy);

					startPos = 830;
					stamper = PdfStamper.createSignature(reader, os, '\0', null, true);
				}
				else
				{
					startPos = 830 - (signatureCount * 80);
					stamper = PdfStamper.createSignature(reader, os, '\0', null, true);
				}
			}


			PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
			// The box is 70 units high, below startPos, on the last page: the inserted one when a
			// page was added.
			appearance.setVisibleSignature(new Rectangle(40, startPos - 70, 550, startPos), reader.getNumberOfPages(),
					"Handtekening van " + this.GetOwnerName());
			// Helvetica 8 italic is used for the description text next to the logo.
			appearance.setLayer2Font(new Font(Font.FontFamily.HELVETICA, 8, Font.ITALIC));

			if (pdfFinalizationType == PDF_SIGNTYPE_FINALIZE)
			{
				// With this level, any later change to the document breaks the certification.
				appearance.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED);
			}
			else
			{
				appearance.setCertificationLevel(PdfSignatureAppearance.NOT_CERTIFIED);
			}

			appearance.setReason(extraInfo);
			appearance.setContact(signContact);
			appearance.setLocation(signLocation);


			GenericImage curStampGenericImage = new GenericImage("MyResources/logo-eid-pdf-signed.png");
			Image stampImage = Image.getInstance(curStampGenericImage.getImage().getImage(), null);
			appearance.setSignatureGraphic(stampImage);
			// Draws the logo and the reason, location and contact description together in the box.
			appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC_AND_DESCRIPTION);

			appearance.setAcro6Layers(true);

			appearance.setSignDate(new GregorianCalendar());
			OcspClient ocspClient = new OcspClientBouncyCastle();
			// The timestamp server comes from the eid.tsa.url system property, with the built-in
			// address as the fallback.
			TSAClient tsaClient = new TSAClientBouncyCastle(System.getProperty("eid.tsa.url", "http://tsa.belgium.be/connect"));
			// no CRL
			List<CrlClient> crlList = null;


			// Create signature
			ExternalSignature pks = new EidSignature(eidCard, "SHA256", "BC");
			ExternalDigest digest = new BouncyCastleDigest();
			// The hash is computed with Bouncy Castle and the card signs through EidSignature. An
			// estimated size of 0 lets MakeSignature work out the reserved space itself.
			MakeSignature.signDetached(appearance, digest, pks, chain, crlList, ocspClient, tsaClient, 0, MakeSignature.CryptoStandard.CMS);
			
			//Close reader
			reader.close();
		}//try
		catch (Exception err)
		{
			// Zaken sluiten
			try
			{
				if (reader != null)
				{
					reader.close();
				}
				if (os != null)
				{
					os.close();
				}
			}
			catch (Exception ex)
			{
			}

			// A cancelled PIN entry is recognised by its message text and logged at level 1
			// without a dialog. Other errors are logged at level 2 and shown to the user.
			if (err.toString().contains("cancelled by user") || err.toString().contains("PKCS11Exception: CKR_FUNCTION_CANCELED"))
			{
				ErrorLogging.LogError("EID_X509 - SignPDF", "User clicked 'cancel' (pin code).", 1);
			}
			else
			{
				ErrorLogging.LogError("EID_X509 - SignPDF", err.toString(), 2);
				ErrorDisplayer.Write(err);
			}
			success = false;
			// The output file was opened before the signature was made.
			new File(signedDocumentLocation).delete();
		}

		//Copy delete
		try
		{
			// pdfCopy stays empty unless a page was inserted. The result of delete is not checked.
			if (pdfCopy.length() > 0)
			{
				File f = new File(pdfCopy);
				f.delete();
			}
		}
		catch (OutOfMemoryError err)
		{
			ErrorDisplayer.Write(new Exception("Out of memory"));
		}
		catch (Exception err)
		{
		}


		// Remove provider
		Security.removeProvider(bcProvider.getName());
		return success;
	}//SignPDF
	
	/**
	 * Same naming, layout and appearance steps as SignPDF. The differences: the key and chain come
	 * from the PKCS#11 key store under the Signature alias, and an online CRL client is passed
	 * along with OCSP.
	 */
	public boolean SignPDF_PKCS11(String documentLocation, String signedDocumentLocation, int pdfFinalizationType, String extraInfo, String personDescription, String signLocation, String signContact, boolean firstSignatureOnNewPage)
	{
		boolean success = true;
		
		if (!SystemSetup.IsRegistered())
		{
			extraInfo = "[No registered user!!!] " + extraInfo;
		}
		
		String certificateAlias = nonRepudiationAlias;
		if (signedDocumentLocation.length() == 0)
		{
			String strFileName = documentLocation.substring(0, documentLocation.length() - 4);
			signedDocumentLocation =
					strFileName + "_Signed.pdf";
		}

		File targetFile = new File(signedDocumentLocation);
		int intCount = 1;
		String strTargetName = signedDocumentLocation.substring(0, signedDocumentLocation.length() - 4);
		while (targetFile.exists())
		{
			intCount++;
			signedDocumentLocation =
					strTargetName + " (" + intCount + ").pdf";
			targetFile = new File(signedDocumentLocation);
		}

		// Security providers
		Provider pkcs11Provider = LoadPKCSProvider();
		// Without a provider there is no key store to sign with.
		if (pkcs11Provider == null)
		{
			// Returns before any provider is added, so there is nothing to remove. No output file
			// has been created at this point.
			return false;
		}
		// Both providers stay registered only for this call and are removed by name at the end.
		Security.addProvider(pkcs11Provider);
		BouncyCastleProvider bcProvider = new BouncyCastleProvider();
		Security.addProvider(bcProvider);

		String pdfCopy = "";
		PdfReader reader = null;
		FileOutputStream os = null;

		// KeyStore
		try
		{
			//load eID keystore
			KeyStore ks = KeyStore.getInstance(pkcsElevenKeyStoreType);
			// getInstance resolves the PKCS11 type through the registered providers, including the
			// one just added. The load uses no stream and no password.
			ks.load(null, null);

			//Load credentials
			PrivateKey pk = (PrivateKey)ks.getKey(certificateAlias, null);
			Certificate chain[] = ks.getCertificateChain(certificateAlias);

			reader = new PdfReader(documentLocation);
			os = new FileOutputStream(signedDocumentLocation);

			// Start coördinaten berekenen...
			int startPos = 0;
			int signatureCount = this.SignatureFieldNames(reader).size();

			PdfStamper stamper;
			// Placement follows the same count rules as in SignPDF, including the page inserted
			// through the "_copy.pdf" file.
			if (!firstSignatureOnNewPage)
			{
				if (signatureCount == 0)
				{
					startPos = 80;
					stamper = PdfStamper.createSignature(reader, os, '\0', null, true);
				}
				else
				{
					if (((signatureCount-1) % 10) == 0)
					{
						pdfCopy = documentLocation.substring(0, documentLocation.length() - 4) + "_copy.pdf";
						// Insert a new page
						stamper = new PdfStamper(reader, new FileOutputStream(pdfCopy), '\0', true);
						stamper.insertPage(reader.getNumberOfPages() + 1, PageSize.A4);
						//Close doc
						stamper.close();
						reader.close();
						reader = new PdfReader(pdfCopy);

						startPos = 830;
						stamper = PdfStamper.createSignature(reader, os, '\0', null, true);
					}
					else
					{
						startPos = 830 - ((signatureCount-1) * 80);
						stamper = PdfStamper.createSignature(reader, os, '\0', null, true);
					}
				}
			}
			else
			{
				if ((signatureCount % 10) == 0)
				{
					pdfCopy = documentLocation.substring(0, documentLocation.length() - 4) + "_copy.pdf";
					// Insert a new page
					stamper = new PdfStamper(reader, new FileOutputStream(pdfCopy), '\0', true);
					stamper.insertPage(reader.getNumberOfPages() + 1, PageSize.A4);
					//Close doc
					stamper.close();
					reader.close();
					reader = new PdfReader(pdfCopy);

					startPos = 830;
					stamper = PdfStamper.createSignature(reader, os, '\0', null, true);
				}
				else
				{
					startPos = 830 - (signatureCount * 80);
					stamper = PdfStamper.createSignature(reader, os, '\0', null, true);
				}
			}


			PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
			appearance.setVisibleSignature(new Rectangle(40, startPos - 70, 550, startPos), reader.getNumberOfPages(),
					"Handtekening van " + this.GetOwnerName());
			appearance.setLayer2Font(new Font(Font.FontFamily.HELVETICA, 8, Font.ITALIC));

			if (pdfFinalizationType == PDF_SIGNTYPE_FINALIZE)
			{
				appearance.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED);
			}
			else
			{
				appearance.setCertificationLevel(PdfSignatureAppearance.NOT_CERTIFIED);
			}

			appearance.setReason(extraInfo);
			appearance.setContact(signContact);
			appearance.setLocation(signLocation);


			GenericImage curStampGenericImage = new GenericImage("MyResources/logo-eid-pdf-signed.png");
			Image stampImage = Image.getInstance(curStampGenericImage.getImage().getImage(), null);
			appearance.setSignatureGraphic(stampImage);
			appearance.setAcro6Layers(true);
			appearance.setSignDate(new GregorianCalendar());
			appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC_AND_DESCRIPTION);


			OcspClient ocspClient = new OcspClientBouncyCastle();
			TSAClient tsaClient = new TSAClientBouncyCastle(System.getProperty("eid.tsa.url", "http://tsa.belgium.be/connect"));
			List<CrlClient> crlList = new ArrayList<CrlClient>();
			// Builds the CRL client from the chain read from the key store, so CRLs are looked up
			// for those certificates.
			crlList.add(new CrlClientOnline(chain));


			// Create signature
			ExternalSignature pks = new PrivateKeySignature(pk, "SHA-256", pkcs11Provider.getName());
			// The signature itself is made by the token's private key, through the PKCS#11
			// provider named above, with SHA-256.
			ExternalDigest digest = new BouncyCastleDigest();
			MakeSignature.signDetached(appearance, digest, pks, chain, crlList, ocspClient, tsaClient, 0, MakeSignature.CryptoStandard.CMS);

		
			//Close reader
			reader.close();
		}//try
		catch (Exception err)
		{
			try
			{
				if (reader != null)
				{
					reader.close();
				}
				if (os != null)
				{
					os.close();
				}
			}
			catch (Exception ex)
			{
			}

			if (err.toString().contains("cancelled by user") || err.toString().contains("PKCS11Exception: CKR_FUNCTION_CANCELED"))
			{
				ErrorLogging.LogError("EID_X509 - SignPDF", "User clicked 'cancel' (pin code).", 1);
			}
			else
			{
				ErrorLogging.LogError("EID_X509 - SignPDF", err.toString(), 2);
				ErrorDisplayer.Write(err);
			}
			success = false;
			new File(signedDocumentLocation).delete();
		}

		//Copy delete
		try
		{
			if (pdfCopy.length() > 0)
			{
				File f = new File(pdfCopy);
				f.delete();
			}
		}
		catch (OutOfMemoryError err)
		{
			ErrorDisplayer.Write(new Exception("Out of memory"));
		}
		catch (Exception err)
		{
		}


		// Remove providers
		Security.removeProvider(bcProvider.getName());
		// Removed last, after the Bouncy Castle provider. This runs on both the success and the
		// failure path.
		Security.removeProvider(pkcs11Provider.getName());
		return success;
	}
}
