package com.ai.ipu.basic.reflect;

/**
 * Stand-in for the IPU basic library's reflection helper, which no registry serves: only the
 * members this project calls.
 */
public class ReflectUtil {

	public static Object newInstance(String className) throws Exception {
		return Class.forName(className).getDeclaredConstructor().newInstance();
	}

	/**
	 * Calls the public method of that name whose parameter types are the classes of args.
	 */
	public static Object invokeMethod(Object target, String methodName, Object[] args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		for (int i = 0; i < args.length; i++) {
			types[i] = args[i].getClass();
		}
		return target.getClass().getMethod(methodName, types).invoke(target, args);
	}
}
