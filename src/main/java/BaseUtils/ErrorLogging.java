package BaseUtils;

import DorvaZo.EIDCommunicationService;

import java.net.URL;

/**
 * Logs a line on the console and, once the site is known, in the site's error log.
 */
public class ErrorLogging
{
	/** The site address from the code parameters, "host:port/" ending in one extra character. */
	public static String verificationURL = "";
	public static boolean isHTTPS = false;

	/**
	 * level: 1 information, 2 error. A failing call to the site is swallowed.
	 */
	public static void LogError(String location, String message, int level)
	{
		ErrorDisplayer.Write(location + " : " + message);
		// Until the site is known, only the console gets the line.
		if (verificationURL.length() == 0)
			return;
		try
		{
			EIDCommunicationService service = new EIDCommunicationService(new URL((isHTTPS ? "https://" : "http://") + verificationURL.substring(0, verificationURL.length() - 1) + "/EIDCommunicationService.asmx?wsdl"));
			service.getEIDCommunicationServiceSoap().errorLog(1, location, message, level);
		}
		catch (Exception err)
		{
		}
	}
}
