/*
 * Orders ClassMapping objects by source name only, via ClassName.COMPARE_BY_NAME; targets and
 * flags are ignored.
 */
package com.lanvotro.concretemock;

import com.lanvotro.common.types.ClassName;

import java.util.Comparator;

class ClassMappingComparator implements Comparator {

  public int compare(Object lhs, Object rhs) { 
    ClassMapping lhsMapping = (ClassMapping)lhs; 
    ClassMapping rhsMapping = (ClassMapping)rhs;

    return ClassName.COMPARE_BY_NAME.compare(lhsMapping.getSource(), rhsMapping.getSource());
  }
}
