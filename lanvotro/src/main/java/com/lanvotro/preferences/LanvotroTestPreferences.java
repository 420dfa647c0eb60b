/*
 * Holds test-generation preferences in one shared instance that get() creates on first use: the
 * class under test, the field patterns never to assert on, and the classes never to mock. Callers
 * record entries through the setters and read the same live sets back through the getters.
 */
package com.lanvotro.preferences;

import com.lanvotro.lib.junit.LanvotroPreferences;

import java.util.HashSet;
import java.util.Set;

public class LanvotroTestPreferences implements LanvotroPreferences {
    private static LanvotroTestPreferences theInstance = null;
    
    private String classUnderTest;
    private Set fieldsNotToAssertOn = new HashSet();
    private Set classesNotToMock = new HashSet();
    
    public void setClassUnderTest(String cut) {
        classUnderTest = cut;
    }
    
    public String getClassUnderTest() {
        return classUnderTest;
    }
    
    public void neverAssertOnField(String className, String fieldName) {
        if (className == null || className.length() == 0) {
            // A null or empty class name becomes the pattern ".*", so neverAssertOnField("id")
            // stores ".*.id".
            className = ".*";
        }
        fieldsNotToAssertOn.add(className + "." + fieldName);
    }
    
    public void neverAssertOnField(String fieldName) {
        neverAssertOnField(null, fieldName);
    }
    
    public Set getFieldsNotToAssertOn() {
        // Returns the stored set itself, so changes made by a caller affect these preferences.
        return fieldsNotToAssertOn;
    }
    
    public void neverMockClass(String className) {
        classesNotToMock.add(className);
    }
    
    public Set getNeverMockClasses() {
        return classesNotToMock;
    }
    
    public static LanvotroTestPreferences get() {
        if (theInstance == null) {
            theInstance = new LanvotroTestPreferences();
        }
        
        return theInstance;
    }
}
