package BaseUtils;

/**
 * Writes messages and errors to standard error, which the applet host shows as the Java console.
 */
public class ErrorDisplayer
{
	public static void Write(String message)
	{
		System.err.println(message);
	}

	public static void Write(Exception err)
	{
		// The stack trace also goes to standard error.
		err.printStackTrace();
	}
}
