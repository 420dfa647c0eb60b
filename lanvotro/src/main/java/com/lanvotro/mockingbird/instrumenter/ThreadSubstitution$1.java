package com.lanvotro.mockingbird.instrumenter;

class ThreadSubstitution$1 implements ISubclass {

    public boolean isAssignableFrom(final String superclass,
            final String actualClass) {
        if (actualClass == null || superclass == null)
            return false;
        return actualClass.equals(superclass);
    }

}
