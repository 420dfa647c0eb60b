/*
 * Describes the runtime classes and methods that instrumented bytecode refers to, as ASM Type
 * values and AsmUtil.MethodDescription values, so the instrumenter can emit type references and
 * calls against them. Every Class behind these values comes from ClassLookup, so reading any field
 * here first initializes this interface, which in turn loads those classes and fails with
 * NoClassDefFoundError if one is absent. Extending Opcodes lets implementers and these
 * initializers use opcode names such as INVOKEVIRTUAL unqualified.
 */
package com.lanvotro.mockingbird.instrumenter;

import com.lanvotro.common.asm.AsmUtil;
import com.lanvotro.org.objectweb.asm.Opcodes;
import com.lanvotro.org.objectweb.asm.Type;

/**
 * Interface containing runtime-related constants that are used by the Mockingbird instrumenter.
 */
public interface AsmMockingbirdConstants extends Opcodes {
	/**
	 * Declared first because interface fields initialize in textual order and new Class[0] is not
	 * a compile-time constant; later descriptions such as GET_CLASS_LOADER read it and would
	 * otherwise see null. An empty parameter list describes a no-argument method.
	 */
	public static final Class[] EMPTY_CLASS_ARRAY = new Class[0];

	/**
	 * ASM type built from a loaded Class, so its descriptor is Ljava/lang/Throwable; here; the
	 * Type fields below follow the same pattern for their classes.
	 */
	public static final Type THROWABLE_TYPE = Type
			.getType(ClassLookup.THROWABLE_CLASS);

	public static final Type RETURN_VALUE_TYPE = Type
			.getType(ClassLookup.VALUE_CLASS);

	public static final Type MOCKINGBIRD_CLASS_TYPE = Type
			.getType(ClassLookup.MOCKINGBIRD_CLASS);

	public static final Type MOCKINGBIRD_UTILITY_CLASS_TYPE = Type
			.getType(ClassLookup.UTILS_CLASS);

	public static final Type LANVOTRO_PROXY_CLASS_TYPE = Type
			.getType(ClassLookup.LANVOTRO_PROXY_MARKER_CLASS);

	public static final Type MOCKINGBIRD_SUBCLASS_PROXY_CLASS_TYPE = Type
			.getType(ClassLookup.MOCKINGBIRD_SUBCLASS_PROXY_MARKER_CLASS);

	/**
	 * Parameter order and types, including the primitive boolean given by Boolean.TYPE, must match
	 * the runtime method exactly, because the JVM links a call by owner, name and full descriptor;
	 * a mismatch surfaces as NoSuchMethodError only when instrumented code runs.
	 */
	public static final AsmUtil.MethodDescription MOCKINGBIRD_INVOKE = new AsmUtil.MethodDescription(
			ClassLookup.MOCKINGBIRD_CLASS, "invoke", new Class[] {
					ClassLookup.STRING_CLASS, ClassLookup.STRING_CLASS,
					ClassLookup.STRING_CLASS, Boolean.TYPE,
					ClassLookup.OBJECT_CLASS, ClassLookup.OBJECT_ARRAY_CLASS,
					ClassLookup.CLASS_LOADER_CLASS }, ClassLookup.OBJECT_CLASS);

	public static final AsmUtil.MethodDescription CLASS_FOR_NAME = new AsmUtil.MethodDescription(
			ClassLookup.CLASS_CLASS, "forName", new Class[] { ClassLookup.STRING_CLASS },
			ClassLookup.CLASS_CLASS);

	/**
	 * INVOKEVIRTUAL is passed explicitly because getClassLoader is an instance method of Class;
	 * TO_STRING, FILL_STACK_TRACE, GET_STACK_TRACE and SET_STACK_TRACE do the same for their
	 * instance methods.
	 */
	public static final AsmUtil.MethodDescription GET_CLASS_LOADER = new AsmUtil.MethodDescription(
			ClassLookup.CLASS_CLASS, "getClassLoader", EMPTY_CLASS_ARRAY, ClassLookup.CLASS_LOADER_CLASS,
			INVOKEVIRTUAL);

	public static final AsmUtil.MethodDescription TO_STRING = new AsmUtil.MethodDescription(
			ClassLookup.OBJECT_CLASS, "toString", EMPTY_CLASS_ARRAY, ClassLookup.STRING_CLASS,
			INVOKEVIRTUAL);

	public static final AsmUtil.MethodDescription COMPUTE_TO_STRING = new AsmUtil.MethodDescription(
			ClassLookup.UTILS_CLASS, "computeToString", new Class[] { ClassLookup.STRING_CLASS, ClassLookup.OBJECT_CLASS },
			ClassLookup.STRING_CLASS);

	/**
	 * Integer.TYPE makes the return type the primitive int, matching System.identityHashCode.
	 */
	public static final AsmUtil.MethodDescription SYSTEM_HASH_CODE = new AsmUtil.MethodDescription(
			ClassLookup.SYSTEM_CLASS, "identityHashCode", new Class[] { ClassLookup.OBJECT_CLASS },
			Integer.TYPE);

	/**
	 * Unlike MOCKINGBIRD_INVOKE, this call returns the runtime Value class and takes two leading
	 * Object arguments before three strings; both lists must stay in step with the runtime
	 * Interceptor.
	 */
	public static final AsmUtil.MethodDescription INTERCEPTOR_METHOD = new AsmUtil.MethodDescription(
			ClassLookup.INTERCEPTOR_CLASS, "intercept", new Class[] {
					ClassLookup.OBJECT_CLASS, ClassLookup.OBJECT_CLASS, ClassLookup.STRING_CLASS,
					ClassLookup.STRING_CLASS, ClassLookup.STRING_CLASS,
					ClassLookup.OBJECT_ARRAY_CLASS, ClassLookup.CLASS_LOADER_CLASS }, ClassLookup.VALUE_CLASS);

	public static final AsmUtil.MethodDescription FIND_METHOD_INTERCEPTOR = new AsmUtil.MethodDescription(
			ClassLookup.INTERCEPTOR_CLASS, "findInterceptor", new Class[] {
					ClassLookup.STRING_CLASS, ClassLookup.STRING_CLASS, ClassLookup.STRING_CLASS }, ClassLookup.OBJECT_CLASS);

	/**
	 * ENTER_CLINIT and EXIT_CLINIT each take one string, return void through Void.TYPE and name
	 * INVOKESTATIC explicitly.
	 */
	public static final AsmUtil.MethodDescription ENTER_CLINIT = new AsmUtil.MethodDescription(
			ClassLookup.MOCKINGBIRD_CLASS, "enterClinit",
			new Class[] { ClassLookup.STRING_CLASS },
			Void.TYPE, INVOKESTATIC);

	public static final AsmUtil.MethodDescription EXIT_CLINIT = new AsmUtil.MethodDescription(
			ClassLookup.MOCKINGBIRD_CLASS, "exitClinit",
			new Class[] { ClassLookup.STRING_CLASS },
			Void.TYPE, INVOKESTATIC);

	public static final AsmUtil.MethodDescription CLINIT_SHOULD_THROW = new AsmUtil.MethodDescription(ClassLookup.MOCKINGBIRD_CLASS,
			"clinitShouldThrow", new Class[] { ClassLookup.STRING_CLASS, ClassLookup.THROWABLE_CLASS },
			Void.TYPE);

	/**
	 * Takes one more leading string than CLINIT_SHOULD_THROW before the Throwable, so the two
	 * descriptors differ and cannot be swapped.
	 */
	public static final AsmUtil.MethodDescription CONSTRUCTOR_SHOULD_THROW_EXCEPTION = new AsmUtil.MethodDescription(
			ClassLookup.MOCKINGBIRD_CLASS, "constructorShouldThrowException", new Class[] {
					ClassLookup.STRING_CLASS, ClassLookup.STRING_CLASS, ClassLookup.THROWABLE_CLASS },
			Void.TYPE);

	public static final AsmUtil.MethodDescription FILL_STACK_TRACE = new AsmUtil.MethodDescription(
			ClassLookup.THROWABLE_CLASS, "fillInStackTrace", EMPTY_CLASS_ARRAY,
			ClassLookup.THROWABLE_CLASS, INVOKEVIRTUAL);

	public static final AsmUtil.MethodDescription GET_STACK_TRACE = new AsmUtil.MethodDescription(
			ClassLookup.THROWABLE_CLASS, "getStackTrace", EMPTY_CLASS_ARRAY, ClassLookup.STACK_TRACE_ELEMENT_ARRAY_CLASS, INVOKEVIRTUAL);

	public static final AsmUtil.MethodDescription SET_STACK_TRACE = new AsmUtil.MethodDescription(
			ClassLookup.THROWABLE_CLASS, "setStackTrace", new Class[] { ClassLookup.STACK_TRACE_ELEMENT_ARRAY_CLASS },
				Void.TYPE, INVOKEVIRTUAL);

	public static final AsmUtil.MethodDescription IS_IN_NORMAL_MODE = new AsmUtil.MethodDescription(
			ClassLookup.MOCKINGBIRD_CLASS, "isInNormalMode", EMPTY_CLASS_ARRAY, Boolean.TYPE);

	public static final AsmUtil.MethodDescription IS_IN_TEST_MODE = new AsmUtil.MethodDescription(
			ClassLookup.MOCKINGBIRD_CLASS, "isInTestMode", EMPTY_CLASS_ARRAY, Boolean.TYPE);

	/**
	 * Takes a class name as a string and returns a Class from the runtime ClassCache, whereas
	 * CLASS_FOR_NAME resolves a name through Class.forName.
	 */
	public static final AsmUtil.MethodDescription GET_CLASS_FROM_INTERNAL_NAME = new AsmUtil.MethodDescription(
			ClassLookup.CLASS_CACHE_CLASS, "getClassFromInternalName", new Class[] { ClassLookup.STRING_CLASS },
			ClassLookup.CLASS_CLASS);

	public static final AsmUtil.MethodDescription GET_DEFAULT_VALUE = new AsmUtil.MethodDescription(
			ClassLookup.UTILS_CLASS, "getDefaultValue", new Class[] { ClassLookup.STRING_CLASS },
			ClassLookup.OBJECT_CLASS);
}
