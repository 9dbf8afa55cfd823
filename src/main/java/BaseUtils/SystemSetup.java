package BaseUtils;

import LorraNix.LicenceService;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The system the applets run on: its platform, the code parameters the page hands over, and the
 * licence of the site.
 */
public class SystemSetup
{
	public static boolean IsDebug = false;
	public static String browserInfo = "";
	public static String userAgentInfo = "";

	// Key and IV of the code parameters shared with the site.
	private static final byte[] codeParamsKey = "k8Q2vX4mT1rZ7pLd".getBytes(StandardCharsets.UTF_8);
	/**
	 * Key and IV are 16 bytes each, so this is AES-128; both must match the site's.
	 */
	private static final byte[] codeParamsIV = "N5cW9eJ3yH6uB0sF".getBytes(StandardCharsets.UTF_8);

	private static boolean isRegistered = false;
	private static boolean eidIsInstalled = false;

	private static Cipher CodeParamsCipher(int mode) throws Exception
	{
		// CBC with PKCS5 padding: data under another key usually fails in doFinal on the padding.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(codeParamsKey, "AES"), new IvParameterSpec(codeParamsIV));
		return cipher;
	}

	/**
	 * The code parameters are Base64 of the encrypted fields, separated by "\n". What does not
	 * decode gives no fields.
	 */
	public static String[] RetrieveCodeParams(String codeParams)
	{
		try
		{
			byte[] decrypted = CodeParamsCipher(Cipher.DECRYPT_MODE).doFinal(BASE64Encoder.fromBase64String(codeParams));
			// The -1 limit keeps trailing empty fields, so "a\n\n" gives three fields, not one.
			return new String(decrypted, StandardCharsets.UTF_8).split("\n", -1);
		}
		catch (Exception err)
		{
			// Missing (null) or garbled parameters give an empty array, never an exception.
			return new String[0];
		}
	}

	/**
	 * Encrypts one value as the code parameters are encrypted.
	 */
	public static byte[] SetCodeParams(String value) throws Exception
	{
		return CodeParamsCipher(Cipher.ENCRYPT_MODE).doFinal(value.getBytes(StandardCharsets.UTF_8));
	}

	public static boolean OS_Windows()
	{
		// os.name is matched by prefix, ignoring case, e.g. "Windows 10" or "Mac OS X".
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}

	public static boolean OS_Mac()
	{
		return System.getProperty("os.name").toLowerCase().startsWith("mac");
	}

	/**
	 * Asks the licence service for the site's licence. A 32-character answer is the licence;
	 * anything else, or a failure, leaves the site unregistered and gives "".
	 */
	public static String RetrieveLicence(String verificationURL, int licenceType)
	{
		// Reset first so a refused or failed check never leaves an earlier registration in force.
		isRegistered = false;
		try
		{
			// The eid.licence.url property, when set, replaces the default address of
			// LicenceService.
			String wsdl = System.getProperty("eid.licence.url");
			LicenceService service = wsdl == null ? new LicenceService() : new LicenceService(new URL(wsdl));
			String licence = service.getLicenceServiceSoap().eidLicencingVerifyLicence(verificationURL, licenceType);
			if (licence != null && licence.length() == 32)
			{
				isRegistered = true;
				return licence;
			}
		}
		catch (Exception err)
		{
			ErrorDisplayer.Write(err.toString());
		}
		return "";
	}

	public static boolean IsRegistered()
	{
		return isRegistered;
	}

	/**
	 * On Windows and Mac the card is reached through the eID PKCS#11 library, which must lie in
	 * the temporary folder where EID_X509 looks for it; elsewhere PC/SC alone serves the card.
	 */
	public static void Initialize()
	{
		String tempDirectory = System.getProperty("java.io.tmpdir");
		// Only the file's presence is checked, not whether it loads.
		if (OS_Windows())
			eidIsInstalled = new File(tempDirectory, "beidpkcs11.dll").exists();
		else if (OS_Mac())
			eidIsInstalled = new File(tempDirectory, "libbeidpkcs11.dylib").exists();
		else
			eidIsInstalled = true;
	}

	public static boolean EIDIsInstalled()
	{
		return eidIsInstalled;
	}
}
