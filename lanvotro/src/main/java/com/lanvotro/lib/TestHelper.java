/*
 * Empty marker interface that SetupHelper and ScopedTestHelper extend.
 */
package com.lanvotro.lib;

public interface TestHelper
{

}
