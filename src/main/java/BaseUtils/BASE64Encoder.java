/*
 * Encodes bytes as standard Base64 and decodes with the MIME decoder, which tolerates line breaks.
 */
package BaseUtils;

import java.util.Base64;

public class BASE64Encoder
{
	public static String toBase64String(byte[] data)
	{
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] fromBase64String(String data)
	{
		return Base64.getMimeDecoder().decode(data);
	}
}
