package com.lanvotro.lib;

/** Mark interface for concrete mocks.
 */
public interface ConcreteMock
{
}
