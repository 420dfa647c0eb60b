/*
 * Declares a contract for recording and playing back calls keyed by method signature and
 * arguments. It also defines ArrayWrapper, which gives an argument array content-based equality
 * and a cached hash code.
 */
package com.lanvotro.lib.mockingbird.tape;

import com.lanvotro.lib.TestException;
import com.lanvotro.lib.mockingbird.tape.HashCodeUtil;
import com.lanvotro.lib.mockingbird.tape.MockingbirdRecorder;

import java.util.Arrays;

public interface Tape {

  /**
   * A single shared instance that, by Object identity, equals only itself.
   */
  public static final Object NULL_OBJECT = new Object();

  public void record( String methodSignature, Object[] args, Object returnOrThrown, boolean isReturn, RecordStackTrace trace );

  public Object playback( String methodSignature, Object[] args );

  public void checkTapeEndReached( Class classInstance, MockingbirdRecorder recorder ) throws TestException;

  public void clear();

  public static class ArrayWrapper {
    private Object[] arrayObject;
    private boolean hashComputed;
    private int hash;

    public boolean equals(Object other) {
  		if (other == this) {
  			return true;
  		} else if (!(other instanceof ArrayWrapper)) {
  			return false;
  		} else {
  			ArrayWrapper arrayWrapper = (ArrayWrapper)other;
        if (arrayObject == arrayWrapper.arrayObject) {
          return true;
        }
        if (arrayWrapper == null || arrayObject == null || arrayWrapper.arrayObject == null
            || arrayWrapper.arrayObject.length != arrayObject.length) {
          return false;
        }
        // The cached hash codes are compared before the element-by-element deepEquals. A null on
        // one side or a length mismatch gives false; the same array, or both null, gives true.
        return this.hashCode() == arrayWrapper.hashCode() && Arrays.deepEquals(arrayObject, arrayWrapper.arrayObject);
  		}
  	}

    public ArrayWrapper( Object[] arrayObject ) {
      this.arrayObject = arrayObject;
    }

    public int hashCode() {
      // The hash is computed once and cached. The constructor keeps the array by reference, so its
      // contents must not change after the first call. A null or empty array hashes to 0.
      if (!hashComputed) {
        hashComputed = true;
        if (arrayObject != null && arrayObject.length != 0) {
          hash = HashCodeUtil.hash(23, arrayObject);
        } else {
          hash = 0;
        }
      }
      return hash;
    }

    public Object [] getArrayObject() {
      // Returns a shallow copy, so callers cannot alter the wrapped array; requires a non-null
      // array.
      Object[] copy = new Object[arrayObject.length];
      System.arraycopy( arrayObject, 0, copy, 0, arrayObject.length );
      return copy;
    }
  }

}
