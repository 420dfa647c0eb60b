package com.lanvotro.concretemock;

import com.lanvotro.common.types.ClassName;

import java.util.Comparator;

/**
 * Describes a Concrete Mock mapping including whether the mock is enabled (can be used) and whether 
 * the mock is inherited (defines a mapping for a subclass).
 * <p>
 * To determine whether a mock is known to be usable, {@link #isEnabled()} must
 * return <code>true</code>.
 */
public class ConcreteMockInfo {
   /**
    * This is the four-letter string "null", not a null reference.
    */
   public static final String TOMBSTONE = "null";
   /** Special marker for a mock that is auto generated. */
   public static final String AUTO = "(auto)";

   /** The real class name */
   private ClassName realClassName;
   /** The mock class name */
   private ClassName mockClassName;
   /** Whether the mock is inherited. */
   private boolean inherited;
   /** Whether the mock is known to be enabled. */
   private boolean enabled = true;

   /**
    * Copies all four fields; the name objects are shared with cmi. A null cmi throws.
    */
   public ConcreteMockInfo(ConcreteMockInfo cmi) {
      this.realClassName = cmi.realClassName;
      this.mockClassName = cmi.mockClassName;
      this.inherited = cmi.inherited;
      this.enabled = cmi.enabled;
   }
   /**
    * Creates a new mock info for the given real and mock class names.
    * 
    * @param realClassName the dotted name of the real class name
    * @param mockClassName the dotted name of the mapped mock class name 
    */
   public ConcreteMockInfo(String realClassName, String mockClassName) {
      // Only the names are set; a new info starts out enabled and not inherited.
      this.realClassName = ClassName.get(realClassName);
      this.mockClassName = ClassName.get(mockClassName);
   }

   /**
    * Returns the real class name.
    * 
    * @return the real class name
    */
   public ClassName getRealClassName() {
      return realClassName;
   }

   /**
    * The setters accept any value; a null name later makes equals, hashCode and toString-based
    * sorting throw.
    */
   public void setRealClassName(ClassName realClassName) {
      this.realClassName = realClassName;
   }

   /**
    * Returns the mock class name.
    * 
    * @return the mock class name
    */
   public ClassName getMockClassName() {
      return mockClassName;
   }

   public void setMockClassName(ClassName mockClassName) {
      this.mockClassName = mockClassName;
   }

   /**
    * Returns whether the mock is flagged as inherited.
    * 
    * @return <code>true</code> if applicable
    */
   public boolean isInherited() {
      return inherited;
   }

   /**
    * Sets whether the mock is inherited
    * 
    * @param inherited <code>true</code> if applicable
    */
   public void setInherited(boolean inherited) {
      this.inherited = inherited;
   }

   /**
    * Returns whether the mapped mock is known to be enabled.
    * 
    * @return <code>true</code> if known enabled
    */
   public boolean isEnabled() {
      return enabled;
   }

   /**
    * Sets whether the mock mapping is to be considered enabled.
    * 
    * @param enabled whether to enable the mock
    */
   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   /**
    * {@inheritDoc}
    * 
    * @see Object#toString()
    */
   @Override
   public String toString() {
      StringBuffer buf = new StringBuffer();
      // Example output: "LOC [X] a.Foo -> a.FooMock" for a local, enabled mapping.
      buf.append(inherited ? "INH" : "LOC");
      buf.append(' ');
      buf.append(enabled ? "[X]" : "[ ]");
      buf.append(' ');
      buf.append(realClassName);
      buf.append(" -> ");
      buf.append(mockClassName);
      return buf.toString();
   }

   /**
    * {@inheritDoc}
    * 
    * @see Object#equals(java.lang.Object)
    */
   @Override
   public boolean equals(Object o) {
      if(o == this) {
         return true;
      }

      if(o instanceof ConcreteMockInfo) {
         ConcreteMockInfo cmi = (ConcreteMockInfo) o;
         // inherited is ignored, but enabled must match, so an enabled and a disabled mapping of
         // the same names are not equal.
         return enabled == cmi.enabled && realClassName.equals(cmi.realClassName)
            && mockClassName.equals(cmi.mockClassName);
      }

      return false;
   }

   /**
    * {@inheritDoc}
    * 
    * @see Object#hashCode()
    */
   @Override
   public int hashCode() {
      // Uses only the names, which equal objects share, so it stays consistent with equals.
      // Swapping real and mock gives the same hash.
      return realClassName.hashCode() ^ mockClassName.hashCode();
   }

   /**
    * Compares concrete mock info objects by their real class names.
    */
   public final static Comparator SORT_BY_REAL_NAME = new Comparator() {
      @Override
      public int compare(Object o1, Object o2) {
         ConcreteMockInfo cmi1 = (ConcreteMockInfo) o1;
         ConcreteMockInfo cmi2 = (ConcreteMockInfo) o2;
         // Only the real name is compared, so infos with the same real name compare as 0 even when
         // equals says otherwise.
         return ClassName.COMPARE_BY_NAME.compare(cmi1.getRealClassName(), cmi2.getRealClassName());
      }
   };
}
