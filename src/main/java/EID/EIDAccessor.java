/*
 * Reads a Belgian eID card through the BeID library and turns its certificates, identity fields
 * and photo into strings that are AES-encrypted for a verification server. The constructor reads
 * the ID data, optionally checks the certificate chain by OCSP and CRL, and then fills the
 * certificate fields and the personal-data fields. IsAllowedCard combines the revocation flag with
 * the allowed-card-type policy, and nearly every method checks it first. The encryption, download
 * and upload paths all take their AES key and IV from the licence-derived key that GetKey builds
 * and caches. PDF signing is handed to the signature certificate wrapper.
 */
package EID;

import BaseUtils.BASE64Encoder;
import BaseUtils.ErrorDisplayer;
import BaseUtils.ErrorLogging;
import BaseUtils.SystemSetup;

import DorvaZo.EIDCommunicationService;

import SmartCard.Engine.EID_X509;

import be.belgium.eid.eidlib.BeID;
import be.belgium.eid.objects.IDAddress;
import be.belgium.eid.objects.IDData;
import be.belgium.eid.objects.IDPhoto;
import be.belgium.eid.security.AuthenticationCertificate;
import be.belgium.eid.security.CertificateChain;
import be.belgium.eid.security.SignatureCertificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.ImageIcon;

/*
	EIDAccessor: contains all functions to access EID Card data.
*/
public class EIDAccessor {

        /**
         * Read-once flags. Each is set only after a successful read, so a read that throws leaves
         * its flag false and is tried again on the next call.
         */
        boolean standardDataRead = false;
	boolean personalDataRead = false;
	boolean pictureRead = false;
	/**
	 * Cache filled by GetEIDPictureBytes. GetEIDPicture uses it directly, so it stays null unless
	 * personal-data loading reached the photo.
	 */
	byte[] pictureBytes = null;
        
        boolean loadEIDPersonalData = false;
        /**
         * A value of 0 or 2 makes codeBase64Certificate hold the authentication certificate, and
         * any other value makes it hold the signature certificate. The value is also written into
         * the data stream and passed to licence retrieval.
         */
        int signType = 0;
        EID_X509 curX509Cert_Authentication = null;
        EID_X509 curX509Cert_Signature = null;
        Certificate[] chain = null;
        BeID curEID = null;
        String verificationURL = "";
	/**
	 * Policy code switched on in IsAllowedCard, where codes 0 to 6 each allow a set of card types
	 * and any other value rejects every card.
	 */
	int allowedCardType = 0;
        /**
         * Set by a failed OCSP or CRL check or by any exception in the constructor. Once it is
         * true, IsAllowedCard returns false and most public methods return "" or null.
         */
        boolean isRevoked = false;
        /**
         * Stays -1 until getDocumentType succeeds, and -1 matches no case in IsAllowedCard.
         */
        long cardType = -1;
        
        /**
         * These fields stay "" when personal data is not loaded. If a read fails partway, the
         * fields filled before the failure keep their values.
         */
        String municipality = "", street = "", streetNumber = "", zip = "", birthDate = "", birthlocation = "", chipNumber = "";
        String nationNumber = "", nationality = "", nobleCondition = "", sex = "", validityDateBegin = "";
        String validityDateEnd = "", firstName = "", firstNames = "";
        String lastName = "", dn = "", serialNumber = "", cardNumber = "";
        String codeBase64Picture = "", codeBase64Certificate = "", documentName = "", signedDocumentName = "";
        /**
         * Encrypted as it is held by EncryptSignatureDataStream.
         */
        String signatureData = "";
        
        // card Type: 1  = Belgian, 2 = Kids, 3 = Bootstrap, 6 = HABBO,
        // Sign type: 1  = Signing only, 2 = Auth only, 3 = Sign & Auth, 4 = Identification (logon)
        public EIDAccessor(BeID eidCard, boolean setLoadEIDPersonalData, int setSignType, boolean fromSignApplet, String setVerification, int setAllowedCardType, boolean requireCardValidation, boolean requireCrlValidation) {
            // cardType must be known before the reads below, because both Read methods call
            // IsAllowedCard. signType and loadEIDPersonalData must be set before those reads for
            // the same reason.
            curEID = eidCard;
            allowedCardType = setAllowedCardType;
            try {
                IDData eidData = curEID.getIDData();
                cardType = eidData.getDocumentType();
                IDAddress eidAddress = null;
                IDPhoto eidPhoto = null;
                // The chain is fetched only when a check is requested. Both checks may run, and a
                // failure in either one marks the card revoked.
                if(requireCardValidation || requireCrlValidation) {
                    CertificateChain certChain = eidCard.getCertificateChain();
                    if(requireCardValidation)
                        if(!eidCard.verifyOCSP(certChain))
                            isRevoked = true;
                    if(requireCrlValidation)
                        if(!eidCard.verifyCRL(certChain,eidCard.getNationalRegisterCertificate()))
                            isRevoked = true;
                }
                loadEIDPersonalData = setLoadEIDPersonalData;
                signType = setSignType;
                verificationURL = setVerification;
                
                // eidData is reused so the card is not read twice. The address and photo are
                // passed as null, so ReadEid_PersonalData fetches them from the card itself.
                ReadEid_StandardData(fromSignApplet);
                ReadEid_PersonalData(eidData, eidAddress, eidPhoto);
            } catch(Exception err) {
                // Any failure, including a failed card read, counts as revoked, which blocks every
                // later call that checks IsAllowedCard.
                isRevoked = true;
                ErrorLogging.LogError("EIDAccessor - EIDAccessor()", err.toString(), 2);
                ErrorDisplayer.Write(err);
            }
        }
        
        public boolean IsRevoked() {
            return isRevoked;
        }
        
        public long CardType() {
            return cardType;
        }
        
        /**
         * For example, allowedCardType 4 with cardType 6 returns true, while cardType 2 reaches
         * the break and returns false. A revoked card returns false whatever its type.
         */
        public boolean IsAllowedCard() {
            if(!isRevoked) {
                switch(allowedCardType) {
                    case 0: // Any known card
                        if(cardType == 1 || cardType == 2 || cardType == 3 || cardType == 6)
                            return true;
                        break;
                    case 1: // Belgian only
                        if(cardType == 1)
                            return true;
                        break;
                    case 2: // Habbo only
                        if(cardType == 6)
                            return true;
                        break;
                    case 3: // Kids card or Bootstrap only
                        if(cardType == 2 || cardType == 3)
                            return true;
                        break;
                    case 4: // Belgian or Habbo cards only
                        if(cardType == 1 || cardType == 6)
                            return true;
                        break;
                    case 5: // Belgian or Kids or Bootstrap only
                        if(cardType == 1 || cardType == 2 || cardType == 3)
                            return true;
                        break;
                    case 6: // Kids or Bootstrap or Habbo cards only
                        if(cardType == 6 || cardType == 2 || cardType == 3)
                            return true;
                        break;
                    default: // No card allowed
                        break;
                }
            }
            return false;
        }
	
        // retrieves the authentication and signature certificates.
	private void ReadEid_StandardData(boolean fromSignApplet) {
            if(!IsAllowedCard())
                return;
            // Certificates are read only once per instance; dn and serialNumber always come from
            // the authentication certificate.
            if(!standardDataRead) {
                try {
                    AuthenticationCertificate eidAuthenticationCert = new
                        AuthenticationCertificate(curEID);
                    SignatureCertificate eidSignatureCert = new SignatureCertificate(curEID);
                    X509Certificate certAuth = eidAuthenticationCert.getX509Certificate();
                    X509Certificate certSign = eidSignatureCert.getX509Certificate();
                    
                    curX509Cert_Authentication = new EID_X509(certAuth);
                    curX509Cert_Signature = new EID_X509(certSign);
                    
                    // The stored value is the Base64 of the certificate's DER encoding. Sign type
                    // 0 or 2 picks authentication, and 1, 3, 4 or any other value picks signature.
                    if(signType == 2 || signType == 0) // auth
                        codeBase64Certificate = BASE64Encoder.toBase64String(certAuth.getEncoded());
                    else // sign or sign & auth
			codeBase64Certificate = BASE64Encoder.toBase64String(certSign.getEncoded());
                    
                    dn = certAuth.getSubjectDN().toString();
                    serialNumber = certAuth.getSerialNumber().toString();
                    // Set last, so an exception above leaves the flag false.
                    standardDataRead = true;
                } catch (Exception err) {
                        ErrorLogging.LogError("EIDAccessor - ReadEid_StandardData", err.toString(), 2);
                        ErrorDisplayer.Write(err);
                }
            }
	}
	
	// retrieves the EID personal data.
	private boolean ReadEid_PersonalData(IDData eidData, IDAddress eidAddress, IDPhoto eidPhoto) {
            if(!IsAllowedCard())
                return false;
            if(!personalDataRead) {
		try {
                    // Returns without setting personalDataRead, so every personal field keeps "".
                    if(!loadEIDPersonalData)
                        return true;
                    if(eidData == null)
                        eidData = curEID.getIDData();
                    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                    // getBytes() encodes with the platform default charset and the bytes are then
                    // decoded as UTF-8. The text comes back unchanged only when the default
                    // charset is UTF-8.
                    lastName = new String(eidData.getName().getBytes(),
                            "UTF8");
                    // Needs curX509Cert_Authentication, which the constructor sets by running
                    // ReadEid_StandardData first. Every occurrence of the last name is removed
                    // from the certificate owner name, so "Given Family" with lastName "Family"
                    // gives "Given".
                    firstName = this.GetOwnerName().replace(lastName, "").trim();
                    // Joins the first and third first names with one space, so an empty third name
                    // leaves a trailing space.
                    firstNames = new String(eidData.get1stFirstname().getBytes(),
                            "UTF8") + " " + new String(eidData.get3rdFirstname().getBytes(),
                            "UTF8");
                    // Dates are formatted as two-digit day, two-digit month and four-digit year,
                    // separated by slashes.
                    birthDate = formatter.format(eidData.getBirthDate());
                    birthlocation = new String(eidData.getBirthPlace().getBytes(),
                            "UTF8");
                    chipNumber = new String(eidData.getChipNumber().getBytes(),
                            "UTF8");
                    nationNumber = new String(eidData.getNationalNumber().getBytes(),
                            "UTF8");
                    nationality = new String(eidData.getNationality().getBytes(),
                            "UTF8");
                    nobleCondition = new String(
                            eidData.getNobleCondition().getBytes(),
                            "UTF8");
                    sex = String.valueOf(eidData.getSex());
                    validityDateBegin = formatter.format(eidData.getValidFrom());
                    validityDateEnd = formatter.format(eidData.getValidTo());
                    cardNumber = new String(eidData.getCardNumber().getBytes(),
                            "UTF8");
                    if(eidAddress == null)
                        eidAddress = curEID.getIDAddress();
                    municipality = new String(
                            eidAddress.getMunicipality().getBytes(),
                            "UTF8");
                    street = new String(eidAddress.getStreet().getBytes(),
                            "UTF8");
                    zip = new String(eidAddress.getZipCode().getBytes(),
                            "UTF8");
		
                    if(eidPhoto == null)
                        eidPhoto = curEID.getIDPhoto();
                    // The photo is read through the cached path and Base64-encoded for the picture
                    // stream.
                    codeBase64Picture = BASE64Encoder.toBase64String(this.GetEIDPictureBytes(eidPhoto));
                    personalDataRead = true;
		} catch (Exception err) {
                    ErrorLogging.LogError("EIDAccessor - ReadEid_PersonalData", err.toString(), 2);
                    ErrorDisplayer.Write(err);
		}
            }
            // Returns true even after a caught exception. It returns false only when the card is
            // not allowed.
            return true;
	}
	
	// gets the EID Picture (bytes).
	private byte[] GetEIDPictureBytes(IDPhoto eidPhoto) throws Exception
	{
            if(!IsAllowedCard())
                return null;
            if(!pictureRead) {
                // Reads the card only on the first call. Later calls return the cache and ignore
                // their argument.
                pictureBytes = eidPhoto.getPhoto();
		pictureRead = true;
            }
            return pictureBytes;
        }
	
	public ImageIcon GetEIDPicture() throws Exception
	{
            if(!IsAllowedCard())
                return null;
            if(loadEIDPersonalData)
                return new ImageIcon(pictureBytes);
            else
                return null;
	}
        
        public String GetOwnerName() {
            if(!IsAllowedCard())
                return "";
            // The name comes from the authentication certificate, not from the ID data.
            return curX509Cert_Authentication.GetOwnerName();
        }
        
	public boolean IsValidNationalNumber(String validNationNumber)
	{
            // tests if given national number is valid eid owner national number.
            if(!IsAllowedCard())
                return false;
            boolean isValidNationalNumber = false;
            // An empty argument counts as a match, so callers pass "" to skip the check. Otherwise
            // the match is exact, so when personal data was not loaded nationNumber is "" and any
            // non-empty number fails.
            if(validNationNumber.length() == 0)
                isValidNationalNumber = true;
            else {
                try {
                    if(validNationNumber.contentEquals(nationNumber))
                        isValidNationalNumber = true;
                } catch(Exception err) {
                    ErrorDisplayer.Write(err);
                }
            }
            return isValidNationalNumber;
	}
        
        public String DownloadServerPDF(boolean isHTTPS, String serverFileToSign, String fileID) throws MalformedURLException, UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, FileNotFoundException, IOException, Exception {
            // Retrieve file from server and saves it to tmp
            String tempDirectory = new File(new File(System.getProperty("java.io.tmpdir"), "eid-docs"), UUID.randomUUID().toString()).getPath();
            String tempFileName = new File(tempDirectory, "tmp.pdf").getPath();
            try {
                EIDCommunicationService curEIDCommunicationService = new EIDCommunicationService(new URL((isHTTPS ? "https://" : "http://") + verificationURL.substring(0, verificationURL.length() - 1) + "/EIDCommunicationService.asmx?wsdl"));
                // The server answers with Base64 text. The requested name is first passed through
                // SystemSetup.SetCodeParams.
                byte[] fileBytes = BASE64Encoder.fromBase64String(curEIDCommunicationService.getEIDCommunicationServiceSoap().retrieveServerFile(SystemSetup.SetCodeParams(serverFileToSign)));
                
                // Decrypt bytes
                byte[] passPhrase = this.GetKey().substring(0, 16).getBytes("UTF-8");
                byte[] iv = this.GetKey().substring(16).getBytes("UTF-8");
                SecretKeySpec secret = new SecretKeySpec(passPhrase, "AES");
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(iv));
                byte[] decryptedValue = cipher.doFinal(fileBytes);
                
                // Save file on hard disk
                File theDir = new File(tempDirectory);
                // mkdirs creates the whole folder chain, and any existing tmp.pdf is deleted
                // before writing.
                if (!theDir.exists())
                    theDir.mkdirs();
                File f = new File(tempFileName);
                if(f.exists())
                    f.delete();
                FileOutputStream fos = new FileOutputStream(tempFileName);
                fos.write(decryptedValue);
                fos.flush();
                fos.close();
            } catch(Exception err) {
                ErrorLogging.LogError("EIDAccessor - DownloadServerPDF", err.toString(), 2);
                // The exception is logged and rethrown to the caller, unlike the Encrypt helpers,
                // which swallow errors and return "".
                throw err;
            }
            return tempFileName;
        }
        
        public void UploadToServer(boolean isHTTPS, String fileName, String fileID) throws MalformedURLException, UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, FileNotFoundException, IOException {
            try {
                byte[] fileBytes = null;
                byte[] fileIDBytes = null;
                // Retrieve new file to upload...
                File curFile = new File(fileName);
                FileInputStream fin = new FileInputStream(curFile);
                // The buffer is sized from the file length cast to int and filled by a single read
                // call.
                fileBytes = new byte[(int) curFile.length()];
                fin.read(fileBytes);
                fin.close();		

                // Encrypt bytes
                byte[] passPhrase = this.GetKey().substring(0, 16).getBytes("UTF-8");
                byte[] iv = this.GetKey().substring(16).getBytes("UTF-8");
                SecretKeySpec secret = new SecretKeySpec(passPhrase, "AES");
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(iv));
                byte[] encryptedValue = cipher.doFinal(fileBytes);
                // doFinal resets the cipher to its initialised state, so the file ID is encrypted
                // as a separate message with the same key and IV.
                fileIDBytes = cipher.doFinal(fileID.getBytes("UTF-8"));
                // Upload file to server
                EIDCommunicationService curEIDCommunicationService = new EIDCommunicationService(new URL((isHTTPS ? "https://" : "http://") + verificationURL.substring(0, verificationURL.length() - 1) + "/EIDCommunicationService.asmx?wsdl"));
                // Both blobs are sent as raw bytes, whereas the download path receives Base64
                // text.
                curEIDCommunicationService.getEIDCommunicationServiceSoap().uploadFileToServer(encryptedValue, fileIDBytes);
            } catch(Exception err) {
                ErrorLogging.LogError("EIDAccessor - UploadToServer", err.toString(), 2);
                throw err;
            }
        }
        
        public boolean SignPDFDocument(String documentLocation, String signedDocumentLocation, int pdfFinalizationType, String extraInfo, String personDescription, String signLocation, String signContact, boolean firstSignatureOnNewPage) {
            // Skips IsAllowedCard and hands the chain field straight to the signature certificate
            // wrapper.
            return curX509Cert_Signature.SignPDF(documentLocation, signedDocumentLocation, pdfFinalizationType, extraInfo, personDescription, signLocation, signContact, firstSignatureOnNewPage, chain);
        }
        
        /**
         * Each GetData method returns "" for a disallowed card and otherwise returns Base64 AES
         * output. GetData covers the certificate, GetData1 the card summary, GetData2 the personal
         * fields, GetData3 the picture and GetData4 signatureData.
         */
        public String GetData() {
            if(!IsAllowedCard())
                return "";
            return EncryptCertificateStream();
        }
        public String GetData1(String fileID) {
            if(!IsAllowedCard())
                return "";
            return EncryptDataStream(fileID);
        }
        public String GetData2() {
            if(!IsAllowedCard())
                return "";
            return EncryptPersonalDataStream();
        }
        public String GetData3() {
            if(!IsAllowedCard())
                return "";
            return EncryptPictureDataStream();
        }
        public String GetData4() {
            if(!IsAllowedCard())
                return "";
            return EncryptSignatureDataStream();
        }
        
        // gets the certificate stream.
        private String GetCertificateStream() {
            return codeBase64Certificate;
        }
        
        // gets extra data stream.
        private String GetDataStream(String fileID) {
            if(!IsAllowedCard())
                return "";
            String dataStream = "";
            
            // For example, cardType 1, signType 3 and fileID "F7" give "1;dn;serial;3;F7". An
            // empty fileID leaves out the last field.
            if(fileID.length() > 0)
                dataStream = Long.toString(cardType) + ";" +  dn + ";" + serialNumber + ";" + Integer.toString(signType) + ";" + fileID;
            else
                dataStream = Long.toString(cardType) + ";" +  dn + ";" + serialNumber + ";" + Integer.toString(signType);
            return dataStream;
        }
        
        // gets personal data stream.
        private String GetPersonalDataStream() {
            if(!IsAllowedCard())
                return "";

            String dataStream = "";

            if(loadEIDPersonalData) {
                // The order of these 16 fields is fixed, from firstName to street, and the reader
                // must split on ";" in the same order.
                dataStream = firstName + ";" +  firstNames + ";" + lastName + ";" + birthDate + ";" + birthlocation + ";" + chipNumber + ";" + nationNumber + ";" + nationality;
                dataStream += ";" + nobleCondition + ";" + sex + ";" + validityDateBegin;
                dataStream += ";" + validityDateEnd + ";" + cardNumber;
                dataStream += ";" + municipality + ";" + zip + ";" + street;
            }
            return dataStream;
        }

        /**
         * Holds the derived key. An empty value means it has not been derived yet or derivation
         * failed, and either way the next call fetches the licence again.
         */
        private String setLicence = "";
        
        private String GetKey() {
            if(!IsAllowedCard())
                return "";
            if(setLicence.length() == 0) {
                setLicence = SystemSetup.RetrieveLicence(verificationURL, signType);
                int sand1 = 0;
                
                // Each 16-character half of the licence is rotated by an offset
                // derived from the sum of its characters (sand1 / sand2).
                try {
                    for(int i = 0; i < 16; i++)
                        sand1 += setLicence.charAt(i);
                    // Each offset ranges from 0 to 15. For example, an offset of 3 turns the half
                    // "abcdefghijklmnop" into "defghijklmnopabc". Characters after the 32nd are
                    // dropped.
                    sand1 = sand1 % 16;
                    
                    int sand2 = 0;
                    for(int k = 16; k < 32; k++)
                        sand2 += setLicence.charAt(k);
                    sand2 = sand2 % 16;

                    String resetKey = "";
                    resetKey = setLicence.substring(sand1, 16);
                    // With an offset of 0 the half is kept as it is.
                    if(sand1 > 0)
                        resetKey += setLicence.substring(0, sand1);
                    resetKey += setLicence.substring(16+sand2, 32);
                    if(sand2 > 0)
                        resetKey += setLicence.substring(16, 16+sand2);
                    setLicence = resetKey;
                } catch(Exception err) {
                    ErrorLogging.LogError("EIDAccessor - GetKey", err.toString(), 2);
                    // A licence shorter than 32 characters makes charAt throw and lands here. The
                    // empty cache then makes the substring calls in the encrypt paths throw.
                    setLicence = "";
                }
                
                return setLicence;
            } else
                return setLicence;
        }
	
	public static String GetServerFile(String serverFileName) {
            // Returns the path of the temporary PDF file.
            String tempFile = System.getProperty("java.io.tmpdir") + "tmp.pdf";
            return tempFile;
	}
	
        /**
         * Every call uses the same key and IV. A 16-byte UTF-8 input gains a full padding block,
         * giving 32 bytes of ciphertext and 44 Base64 characters. Any failure is logged and shown,
         * and "" is returned.
         */
        private String EncryptStream(String dataStream) {
            String encryptedResult = "";
            try {
                byte[] passPhrase = this.GetKey().substring(0, 16).getBytes("UTF-8");
                byte[] iv = this.GetKey().substring(16).getBytes("UTF-8");
                SecretKeySpec secret = new SecretKeySpec(passPhrase, "AES");
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(iv));
                encryptedResult = BASE64Encoder.toBase64String(cipher.doFinal(dataStream.getBytes("UTF-8")));
            } catch(Exception err) {
                ErrorLogging.LogError("EIDAccessor - EncryptStream", err.toString(), 2);
                ErrorDisplayer.Write(err);
            }
            return encryptedResult;
        }
        
        // encrypts certificate stream using AES in CBC mode.
        private String EncryptCertificateStream() {
            if(!IsAllowedCard())
                return "";
            // The certificate is already Base64, so the result is Base64 of encrypted Base64 text.
            String dataStream = GetCertificateStream();
            return EncryptStream(dataStream);
         }
        
        // encrypts data stream using AES in CBC mode.
        private String EncryptDataStream(String fileID) {
            if(!IsAllowedCard())
                return "";
            String dataStream = GetDataStream(fileID);
            return EncryptStream(dataStream);
        }
        
        // encrypts personal data stream using AES in CBC mode.
        private String EncryptPersonalDataStream() {
            if(!IsAllowedCard())
                return "";
            // Returns "" here instead of encrypting an empty string, which would still produce a
            // non-empty 16-byte block.
            if(loadEIDPersonalData) {
                String dataStream = GetPersonalDataStream();
                return EncryptStream(dataStream);
            } else
                return "";
        }
        
        // encrypts picture data stream using AES in CBC mode.
        private String EncryptPictureDataStream() {
            if(!IsAllowedCard())
                return "";
            if(loadEIDPersonalData) {
                // Encrypts the Base64 photo text that ReadEid_PersonalData stored.
                String dataStream = codeBase64Picture;
                return EncryptStream(dataStream);
            } else
                return "";
        }
        
        // encrypts pdf text signature data stream using AES in CBC mode.
        private String EncryptSignatureDataStream() {
            if(!IsAllowedCard())
                return "";
            // Unlike the personal and picture streams, this one does not check
            // loadEIDPersonalData.
            return EncryptStream(signatureData);
        }
       
}
