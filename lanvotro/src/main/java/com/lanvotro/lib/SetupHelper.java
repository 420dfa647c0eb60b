package com.lanvotro.lib;

/**
 * Lifecycle hooks: generation-level setup first, then setUpTestCase and tearDownTestCase around
 * each test case, then tearDownTestGeneration. Only setUpConcreteMocks cannot throw checked
 * exceptions.
 */
public interface SetupHelper extends TestHelper
{
    /**
     * A hook that is invoked at the very start of test generation.
     */
    void setUpTestGeneration() throws Exception;

    
    /**
     * A hook that is invoked before each individual methods test case is run.
     */
    void setUpTestCase() throws Exception;

    /**
     * A hook that is invoked after each individual methods test case is run.
     */
    void tearDownTestCase() throws Exception;

    /**
     * A hook that is invoked after all test cases are run for the class.
     */
    void tearDownTestGeneration() throws Exception;

    /**
     * A hook that should set up all of the needed concrete mocks. Invoked at
     * the very start of test generation
     */
    void setUpConcreteMocks();

}
