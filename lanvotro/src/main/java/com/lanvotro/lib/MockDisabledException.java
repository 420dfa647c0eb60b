/*
 * Thrown by the ConcreteMocks notify methods while mocking is disabled.
 */
package com.lanvotro.lib;

public class MockDisabledException extends RuntimeException
{

}
