/*
 * Extends SourceStubWriter with output for stub declarations: fields, ordinary methods and
 * constructors. Each writer builds its header with the superclass helpers, adds text from this
 * class's own string table, and ends with the shared separator. toSourceType turns a method's
 * return type into source text, using one table entry per primitive sort and a short or fully
 * qualified class name for other types.
 */
package com.lanvotro.concretemock;

import com.lanvotro.common.types.ClassName;

import java.lang.reflect.Modifier;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

public class DeclarationStubWriter
  extends SourceStubWriter
{

  public void writeField( FieldNode fieldStub )
  {
    out.print( strings[ 12 ] );
    writeModifiers( ( fieldStub.access & ~Modifier.FINAL ) );
    // typeName goes through toSourceTypeName, so a type in the generated class's package is
    // printed without its package, and '$' becomes '.'.
    out.print( typeName( Type.getType( fieldStub.desc ) ) );
    out.print( ' ' );
    out.print( fieldStub.name );
    out.println( ';' );
    out.println();
  }

  public void writeStubMethod( MethodNode methodStub )
  {
    writeMethodSignature( methodStub );
    out.print( strings[ 14 ] );
    // The return type text from toSourceType follows a fixed table prefix on the same line.
    out.println( toSourceType( Type.getReturnType( methodStub.desc ) ) );
    writeSeparator();
  }

  public void writeInitStub( MethodNode methodStub )
  {
    writeMethodHeader( methodStub );
    out.println( strings[ 13 ] );
    writeSeparator();
  }

  /**
   * Void and the primitive sorts map to fixed table entries. Every other sort falls to the default
   * branch, where the class name sits between entries 11 and 2. The name is shortened to its form
   * without package when its package equals the generated class's package or entry 10. In both
   * forms '$' becomes '.', so Outer$Inner is printed as Outer.Inner.
   */
  private String toSourceType( Type returnType )
  {
    String packageName;
    switch ( returnType.getSort() )
    {
      case Type.VOID:
        return strings[ 4 ];
      case Type.BOOLEAN:
        return strings[ 8 ];
      case Type.CHAR:
        return strings[ 3 ];
      case Type.BYTE:
        return strings[ 5 ];
      case Type.SHORT:
        return strings[ 1 ];
      case Type.INT:
        return strings[ 0 ];
      case Type.FLOAT:
        return strings[ 6 ];
      case Type.LONG:
        return strings[ 9 ];
      case Type.DOUBLE:
        return strings[ 7 ];
      default:
        packageName = ClassName.get( returnType.getClassName() )
            .getPackageName();
        // A null package name skips the short form and takes the fully qualified branch.
        if ( ( packageName != null )
            && ( packageName.equals( className.getPackageName() ) || packageName
                .equals( strings[ 10 ] ) ) )
        {
          ClassName type = ClassName.get( returnType.getClassName() );
          return strings[ 11 ]
              + type.getNameWithoutPackage().replace( '$', '.' ) + strings[ 2 ];
        }
        else
        {
          ClassName type = ClassName.get( returnType.getClassName() );
          return strings[ 11 ] + type.getName().replace( '$', '.' )
              + strings[ 2 ];
        }
    }
  }

  /**
   * Text fragments read by fixed index in the methods above, built once at class load. Reordering
   * the entries changes the printed source.
   */
  static private String[] strings = {
      decodeString( toXorChars( "" ) ), decodeString( toXorChars( "" ) ),
      decodeString( toXorChars( "" ) ), decodeString( toXorChars( "" ) ),
      decodeString( toXorChars( "" ) ), decodeString( toXorChars( "" ) ),
      decodeString( toXorChars( "" ) ), decodeString( toXorChars( "" ) ),
      decodeString( toXorChars( "" ) ), decodeString( toXorChars( "" ) ),
      decodeString( toXorChars( "" ) ), decodeString( toXorChars( "" ) ),
      decodeString( toXorChars( "" ) ), decodeString( toXorChars( "" ) ),
      decodeString( toXorChars( "" ) ) };

  /**
   * A string shorter than two characters gets its first character XORed with one extra constant
   * before decodeString runs.
   */
  private static char[] toXorChars( String s )
  {
    char[] ac = s.toCharArray();
    if ( ac.length < 2 )
      ac[ 0 ] ^= '\001';
    return ac;
  }

  /**
   * Each character is XORed with one of five keys picked by its position modulo 5, so position 7
   * uses the third key. The array passed in is changed in place. The result is interned, so equal
   * entries share one String.
   */
  private static String decodeString( char[] c )
  {
    char[] ac = c;
    for ( int j = 0, i1 = ac.length; j < i1; j++ )
    {
      int key;
      switch ( j % 5 )
      {
        case 0:
          key = 41;
          break;
        case 1:
          key = 11;
          break;
        case 2:
          key = 46;
          break;
        case 3:
          key = 67;
          break;
        default:
          key = 1;
          break;
      }
      ac[ j ] ^= ( char ) key;
    }
    return new String( ac ).intern();
  }

}
