package BaseUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Builds delegates that call a target's public method by name, with the parameter types of the
 * one method of the given interface.
 */
public class Delegator
{
	private final Class<?>[] parameterTypes;

	public Delegator(Class<?> iface)
	{
		// Only the first method of the interface counts, so the interface must declare exactly
		// one; getMethods gives no fixed order.
		parameterTypes = iface.getMethods()[0].getParameterTypes();
	}

	public IDelegate build(final Object target, String methodName) throws NoSuchMethodException
	{
		final Method method = target.getClass().getMethod(methodName, parameterTypes);
		return new IDelegate()
		{
			public Object invoke(Object... args) throws Exception
			{
				try
				{
					return method.invoke(target, args);
				}
				catch (InvocationTargetException err)
				{
					// Passes on the target's own exception, not the reflection wrapper; a thrown
					// Error stays wrapped.
					throw err.getCause() instanceof Exception ? (Exception) err.getCause() : err;
				}
			}
		};
	}
}
