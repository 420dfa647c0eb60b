/*
 * Keeps one ValueList per method signature and serves playback from it. record creates that list
 * on first use and adds the value and trace. playback looks up the list by signature alone, and
 * checkTapeEndReached asks each list to report its leftovers for the given class.
 */
package com.lanvotro.lib.mockingbird.tape;

import com.lanvotro.lib.TestException;

import java.util.HashMap;
import java.util.Map;

public class MethodTapes implements Tape {


	@Override
	public void checkTapeEndReached(Class cls, MockingbirdRecorder recorder)
      throws TestException
  {
      Object[] objects = valueMap.values().toArray();
      for (int i = 0; i < objects.length; i++) {
          ValueList valueList = (ValueList) objects[i];
          valueList.leftoverInTape(cls, false, recorder);
      }
  }

  @Override
  public Object playback(String signature, Object[] parms) {
      ValueList valueList = (ValueList) valueMap.get(signature);
      if (valueList == null) {
          // An unrecorded signature yields null without creating a list.
          return null;
      }
		Object val = valueList.get();
		return val;
  }

  @Override
  public void record(String signature, Object[] parms, Object value, boolean persit,
			RecordStackTrace trace) {
      ValueList valueList = (ValueList) valueMap.get(signature);
      if (valueList == null) {
          valueList = new ValueList(signature);
          valueMap.put(signature, valueList);
      }
		valueList.add(value, trace);
  }


  @Override
  public void clear() {
      valueMap.clear();
  }

  private final Map valueMap = new HashMap();

}
