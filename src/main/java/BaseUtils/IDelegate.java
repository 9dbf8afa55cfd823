package BaseUtils;

/**
 * A method bound to its target, called with the arguments of the interface method it stands for.
 */
public interface IDelegate
{
	/**
	 * Throws what the target method throws, unwrapped when it is an Exception.
	 */
	Object invoke(Object... args) throws Exception;
}
