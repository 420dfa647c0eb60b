/*
 * Records constructor results per constructor signature as first-in, first-out queues and replays
 * them in order. add checks the result against the constructor, passes the constructor through
 * LanvotroDate.switchDateConstructor and appends a Value to that signature's queue. playback takes
 * the head of the queue and drops the queue once it is empty. checkTapeEndReached reports every
 * queue that still holds values to the recorder as leftovers.
 */
package com.lanvotro.lib.mockingbird.tape;

import com.lanvotro.lib.mockingbird.MethodCache;
import com.lanvotro.lib.mockingbird.MockingbirdError;
import com.lanvotro.lib.mockingbird.MockingbirdSubclassProxyMarker;
import com.lanvotro.lib.mockingbird.Utils;
import com.lanvotro.lib.mockingbird.java.util.LanvotroDate;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class ConstructorRecorder {

	/**
	 * get() either returns the recorded object or throws the recorded exception, so a recorded
	 * failure replays as a throw.
	 */
	static class Value extends ValueRecord {

		Object get() throws Throwable {
			if (value instanceof ExceptionHolder) {
				ExceptionHolder exceptionHolder = (ExceptionHolder) value;
				throw exceptionHolder.getException();
			} else {
				return value;
			}
		}
		
		private Value(Object object, RecordStackTrace trace) {
			super(object, trace);
		}

    }

	private class ValueList {
		private final List list;
		private final Class cls;
		/**
		 * Counts every add and is never decremented; numberOfRecording - list.size() is the number
		 * played back, e.g. 3 recorded with 1 left gives 2.
		 */
		private int numberOfRecording;

		ValueList(Constructor constructor) {
			cls = constructor.getDeclaringClass();
			list = new ArrayList();
		}

		void checkTapeEndReached(String signature, MockingbirdRecorder recorder) {
			if (!isEmpty()) {
				// Reports the oldest unplayed value, with its counter and recording trace.
				Value value = (Value) list.get(0);
				recorder
						.addLeftoverError(false, cls, signature
								.substring(signature.indexOf('<')),
								numberOfRecording,
								numberOfRecording - list.size(),
								value.counter,
								value.trace);
			}

		}

		boolean isEmpty() {
			return list.isEmpty();
		}

		void add(Value value) {
			assert value != null;
			numberOfRecording++;
			list.add(value);
		}

		Value get() {
			if (list.size() == 0) {
				return null;
			} else {
				// Removing from the front gives replay in recording order.
				return (Value) list.remove(0);
			}
		}

	}

	
	void checkTapeEndReached(MockingbirdRecorder recorder) {
		for (Iterator iter = map.entrySet().iterator(); iter.hasNext();) {
			final Map.Entry entry = (Map.Entry) iter.next();
			final ValueList list = (ValueList) entry.getValue();
			if (list != null) {
				list.checkTapeEndReached((String) entry.getKey(), recorder);
			}
		}
	}

	
	/**
	 * Returns null when nothing is recorded for this signature or the queue is empty.
	 */
	Value playback(Constructor constructor) {
		String signature = MethodCache.getFullSignature(constructor);
		if (map != null) {
			ValueList list = (ValueList) map.get(signature);
			if (list != null) {
				try {
					return list.get();
				} finally {
					// Runs after the value is taken, so taking the last value removes the queue
					// from the map.
					if (list.isEmpty()) {
						map.remove(signature);
					}
				}
			}
		}
		return null;
	}

	
	void add(Constructor constructor, Object object, RecordStackTrace trace) {
		if (constructor == null) {
			throw new MockingbirdError("Cannot use null constructor for recording");
		}
		if (object == null) {
			throw new MockingbirdError("Cannot use null object for recording");
		}
		
		// A recorded exception is checked against the constructor's declared exceptions instead of
		// the declaring class.
		if (object instanceof ExceptionHolder) {
			ExceptionHolder holder = (ExceptionHolder) object;
			Throwable exception = holder.getException();
			checkException(constructor, exception);
		}
		else if (!constructor.getDeclaringClass().isInstance(object)) {
			throw new MockingbirdError("Cannot use object of type '" +
					  object.getClass().getName() + "' on constructor " +
					  MethodCache.getFullSignature(constructor));
		}
		constructor = (Constructor) LanvotroDate.switchDateConstructor(constructor);
		ValueList list = getList(constructor);
		list.add(new Value(object, trace));
	}

	private void checkException(Constructor constructor, Throwable exception) {
		if (!Utils
				.isDeclaredException(exception, constructor
						.getExceptionTypes())) {
			Class excClass = exception.getClass();
			// Proxy subclasses are reported by their superclass name, so the message names the
			// real exception type.
			if (MockingbirdSubclassProxyMarker.class.isAssignableFrom(excClass)) {
				// We need the real exception
				excClass = excClass.getSuperclass();
			}
			throw new MockingbirdError(excClass
					.getName()
					+ " is not a declared exception of method: " + MethodCache.getFullSignature(constructor));
		}
	}

	/**
	 * Creates the queue on first use, keyed by the constructor's full signature.
	 */
	private ValueList getList(Constructor constructor) {
		String signature = MethodCache.getFullSignature(constructor);
		ValueList list = (ValueList) map.get(signature);
		if (list == null) {
			list = new ValueList(constructor);
			map.put(signature, list);
		}
		return list;
	}

	void clear() {
		map.clear();
	}

	private final Map map = new HashMap();

}
