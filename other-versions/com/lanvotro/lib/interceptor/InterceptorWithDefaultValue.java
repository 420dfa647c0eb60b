/*
 * Registers interceptors that answer every call with the default value DefaultValueMap gives for
 * the method's return type. addInterceptor(Class) covers all declared methods and first marks the
 * class no-warning so add logs nothing for them; addInterceptor(Method) registers a single method.
 */
package com.lanvotro.lib.interceptor;

import com.lanvotro.common.types.ClassName;
import com.lanvotro.common.types.MethodSignature;
import com.lanvotro.lib.mockingbird.DefaultValueMap;

import java.lang.reflect.Method;

public class InterceptorWithDefaultValue implements MethodInterceptor {
	private final Method method;

	private InterceptorWithDefaultValue(Method method) {
		this.method = method;
	}

	public Object invoke(Object thiz, Object[] objects) throws Throwable {
		return DefaultValueMap.getDefaultValue(method.getReturnType(), false);
	}

	public static void addInterceptor(Class interfaceClass) {
		try {
			Method[] methods = interfaceClass.getDeclaredMethods();
			Interceptor.addToNoWarningClasses(ClassName.get(interfaceClass));
			for (int i = 0; i < methods.length; i++) {
				Interceptor.add(new InterceptorWithDefaultValue(methods[i]));
			}
		} catch (Throwable t) {
		}
	}

	public static void addInterceptor(Method method) {
		Interceptor.add(new InterceptorWithDefaultValue(method));
	}

	public String getDeclaringClass() {
		return method.getDeclaringClass().getName();
	}

	public String getReturnType() {
		return ClassName.get(method.getReturnType()).getName();
	}

	public String getSignature() {
		return MethodSignature.fromMethod(method).getShortFormNoNames();
	}
}
