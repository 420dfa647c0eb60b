/*
 * Generates Java source text for a stub class from an ASM ClassNode and prints it to a
 * PrintWriter. Callers first supply state through setOutput, beginClass, writeClassName and
 * optionally writeConstructorHeader, because beginBody, the member writers and endClass read out,
 * className, classNode and comment. beginBody prints the package, imports and class declaration.
 * Each member writer prints one method or constructor, and endClass prints a last line and
 * flushes. Type names are shortened when they belong to the generated class's package, and
 * parameter names come from the local variable table when one is present.
 */
package com.lanvotro.concretemock;

import com.lanvotro.common.types.ClassName;
import com.lanvotro.common.types.MethodSignature;
import com.lanvotro.common.util.StringUtility;

import java.io.PrintWriter;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.List;

import org.objectweb.asm.Attribute;
import org.objectweb.asm.Type;
import org.objectweb.asm.attrs.SignatureAttribute;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodNode;

public class SourceStubWriter
  implements MockSourceWriter
{

  /**
   * Printed before each member header.
   */
  protected static final String indent = decodeString( toXorChars( "" ) );

  /**
   * Destination for all output. The writers use it without a null check, so it must be set first.
   */
  protected PrintWriter out;

  /**
   * Name of the class being generated. Its package decides which type names are written without a
   * package.
   */
  protected ClassName className;

  /**
   * Read for access flags, super name, interfaces, signature attribute, and the containing class
   * used to spot outer-instance constructor parameters.
   */
  protected ClassNode classNode;

  /**
   * Optional line text used inside constructor bodies. When it is null, that line is left out.
   */
  protected String comment;

  public SourceStubWriter()
  {
  }

  public void beginClass( ClassNode classNode )
  {
    this.classNode = classNode;
  }

  public void writeClassName( ClassName className )
  {
    this.className = className;
  }

  /**
   * Only stores the text. writeInitOverride and endConstructor print it later.
   */
  public void writeConstructorHeader( String comment )
  {
    this.comment = comment;
  }

  public void setOutput( PrintWriter out )
  {
    this.out = out;
  }

  /**
   * The package line is left out for a package name that is null or empty. Imports and the class
   * declaration follow in every case, so className, classNode and out must already be set.
   */
  public void beginBody()
  {
    if ( !StringUtility.nullOrEmpty( className.getPackageName() ) )
      writePackage();
    writeImports();
    writeClassDeclaration();
  }

  public void endClass()
  {
    out.println( "" );
    out.flush();
  }

  /**
   * Prints nothing in this class. DeclarationStubWriter overrides this method and the two stub
   * writers below.
   */
  public void writeField( FieldNode fieldStub )
  {
  }

  /**
   * A non-void method gets one body line: a table prefix, sourceTypeOf's text and ';'. A void
   * method gets only the header before the separator.
   */
  public void writeMethod( MethodNode methodStub )
  {
    ClassName returnType = writeMethodSignature( methodStub );
    if ( !returnType.equals( ClassName.VOID ) )
    {
      out.print( strings[ 33 ] );
      out.print( sourceTypeOf( Type.getReturnType( methodStub.desc ),
          returnType ) );
      out.println( ';' );
    }
    writeSeparator();
  }

  /**
   * Constructor override: the header from writeMethodHeader, the comment line when one is set, a
   * closing table entry, then the separator.
   */
  public void writeInitOverride( MethodNode methodStub )
  {
    writeMethodHeader( methodStub );
    if ( comment != null )
      out.println( strings[ 13 ] + comment );
    out.println( strings[ 11 ] );
    writeSeparator();
  }

  /**
   * Adds a public constructor named after the generated class's name without package. Only PUBLIC
   * is passed, so writeModifiers never reports varargs here.
   */
  public void endConstructor()
  {
    out.print( indent );
    writeModifiers( Modifier.PUBLIC );
    out.print( className.getNameWithoutPackage() );
    out.println( strings[ 12 ] );
    if ( comment != null )
      out.println( strings[ 13 ] + comment );
    out.println( strings[ 11 ] );
    writeSeparator();
  }

  /**
   * Its output comes only from the string table and does not depend on the class being written.
   */
  public void writeFooter()
  {
    out.println( strings[ 32 ] );
    out.println( strings[ 30 ] );
    out.println( strings[ 29 ] );
    out.println( strings[ 11 ] );
    out.println( strings[ 31 ] );
    out.println();
  }

  public void writeStubMethod( MethodNode methodStub )
  {
  }

  public void writeInitStub( MethodNode methodStub )
  {
  }

  /**
   * Constructor header. It prints the class's name without package in place of the method name,
   * and tells writeParameters it is a constructor so a leading outer-instance parameter can be
   * dropped. A signature attribute, when present, replaces the plain descriptor.
   */
  protected void writeMethodHeader( MethodNode methodStub )
  {
    String shortClassName = className.getNameWithoutPackage();
    out.print( indent );
    boolean hasVarargs = writeModifiers( methodStub.access );
    String descriptor = resolveSignature( methodStub.attrs, methodStub.desc );
    out.print( toSourceName( descriptor ) );
    // The part from the first '(' onward holds the parameters and return type for MethodSignature.
    // The part before it is what toSourceName prints.
    String methodSig = descriptor.substring( descriptor.indexOf( '(' ) );
    MethodSignature sig = MethodSignature.fromRawForm( className.toString(),
        methodStub.name, methodSig );
    out.print( shortClassName );
    out.print( '(' );
    ClassName[] params = sig.getParamTypes();
    writeParameters( params, methodStub.localVariables, hasVarargs, false, true );
    writeThrows( StringUtility.strings( methodStub.exceptions ) );
  }

  /**
   * Prints modifiers, the prefix from toSourceName, return type, name, parameters and throws
   * clause. It returns the return type so writeMethod can decide whether a body line is needed.
   * Static methods count local slots from 0; instance methods start at 1 because slot 0 holds
   * this.
   */
  protected ClassName writeMethodSignature( MethodNode methodStub )
  {
    out.print( indent );
    boolean hasVarargs = writeModifiers( methodStub.access );
    String descriptor = resolveSignature( methodStub.attrs, methodStub.desc );
    out.print( toSourceName( descriptor ) );
    String methodSig = descriptor.substring( descriptor.indexOf( '(' ) );
    MethodSignature sig = MethodSignature.fromRawForm( className.toString(),
        methodStub.name, methodSig );
    out.print( toSourceTypeName( sig.getReturnType() ) );
    out.print( ' ' );
    out.print( methodStub.name );
    out.print( '(' );
    ClassName[] params = sig.getParamTypes();
    writeParameters( params, methodStub.localVariables, hasVarargs, Modifier
        .isStatic( methodStub.access ), false );
    writeThrows( StringUtility.strings( methodStub.exceptions ) );
    return sig.getReturnType();
  }

  /**
   * Takes the text before the first '(' and appends a space. The result is rewritten by replaceAll
   * with two table patterns and then with the generated class's package name, and '/' becomes '.'.
   */
  private String toSourceName( String desc )
  {
    return desc.startsWith( "" ) ? ( desc.substring( 0, desc
        .indexOf( '(' ) )
        + " " ).replaceAll( strings[ 17 ], "" ).replaceAll( strings[ 18 ], "" )
            .replace( '/', '.' ).replaceAll(
                "" + className.getPackageName() + "",
                "" ) : "";
  }

  /**
   * A null or empty list ends the header with one table entry. Otherwise a prefix comes before the
   * first exception and a separator entry before each later one, so three exceptions give two
   * separators.
   */
  private void writeThrows( String[] exceptions )
  {
    if ( ( exceptions == null ) || ( exceptions.length == 0 ) )
    {
      out.println( strings[ 36 ] );
    }
    else
    {
      out.print( strings[ 35 ] );
      out.print( descriptorToSource( exceptions[ 0 ] ) );
      for ( int i = 1; i < exceptions.length; i++ )
      {
        out.print( strings[ 14 ] );
        out.print( descriptorToSource( exceptions[ i ] ) );
      }
      out.println( strings[ 27 ] );
    }
  }

  /**
   * Prints the modifiers without abstract, native and final; the varargs flag
   * is removed too and reported by the return value.
   */
  protected boolean writeModifiers( int modifiers )
  {
    boolean hasVarargs = false;
    modifiers = ( modifiers
        & ~( Modifier.ABSTRACT | Modifier.NATIVE | Modifier.FINAL ) );
    // 0x80 is the varargs flag on methods
    if ( ( modifiers & 0x80 ) != 0 )
    {
      // Example: a public varargs method with access 0x81 keeps 0x81 through the mask above and
      // becomes 0x01 here, so only "public " is printed and true is returned.
      modifiers &= ~0x80;
      hasVarargs = true;
    }
    // When no keyword remains, nothing is printed, not even the trailing space.
    String stringFormat = Modifier.toString( modifiers );
    if ( stringFormat.length() > 0 )
    {
      out.print( stringFormat );
      out.print( ' ' );
    }
    return hasVarargs;
  }

  /**
   * Builds the text of the value that writeMethod returns. writeMethod never calls this for void.
   * Primitive sorts map to fixed table entries. Any other sort gives '(' followed by thisRef's
   * source name, a table entry, a type name and a closing entry.
   */
  private String sourceTypeOf( Type t, ClassName thisRef )
  {
    String packageName = thisRef.getPackageName();
    String typeName;
    switch ( t.getSort() )
    {
      case Type.BOOLEAN:
        return strings[ 1 ];
      case Type.CHAR:
        return strings[ 3 ];
      case Type.BYTE:
        return strings[ 6 ];
      case Type.SHORT:
        return strings[ 7 ];
      case Type.INT:
        return strings[ 4 ];
      case Type.FLOAT:
        return strings[ 10 ];
      case Type.LONG:
        return strings[ 9 ];
      case Type.DOUBLE:
        return strings[ 8 ];
      default:
        // A '<' marks a name with type arguments. That full name is kept in place of ASM's class
        // name, which comes from the erased descriptor.
        if ( thisRef.getFullTypeName().indexOf( '<' ) >= 0 )
        {
          typeName = thisRef.getFullTypeName();
        }
        else
        {
          typeName = t.getClassName();
        }
        // Uses the same shortening rule as toSourceTypeName, with a null package falling to the
        // fully qualified form.
        if ( packageName != null
            && ( packageName.equals( className.getPackageName() ) || packageName
                .equals( strings[ 0 ] ) ) )
        {
          typeName = '('
              + thisRef.getSourceNameWithoutPackage().replace( '$', '.' )
              + strings[ 2 ] + typeName + strings[ 5 ];
        }
        else
        {
          typeName = '(' + thisRef.getSourceName().replace( '$', '.' )
              + strings[ 2 ] + typeName + strings[ 5 ];
        }
        return typeName;
    }
  }

  protected void writeSeparator()
  {
    out.println( strings[ 31 ] );
    out.println();
  }

  /**
   * Writes the comma-separated parameter list, taking names from the local variable table where it
   * can.
   */
  private void writeParameters( ClassName[] params, List localVariables,
      boolean hasVarargs, boolean isStatic, boolean isConstructor )
  {
    // an inner class constructor takes its containing instance first; skip it
    int first = 0;
    if ( isConstructor && ( params.length > 0 )
        && params[ 0 ].equals( ClassName.get( classNode.name )
            .getContainingClass() ) )
    {
      first = 1;
    }

    for ( int i = first; i < params.length; i++ )
    {
      if ( i > first )
      {
        out.print( strings[ 14 ] );
      }
      // Slot 0 belongs to this in instance methods and constructors, so their first parameter is
      // at slot 1.
      int modVal = isStatic ? 0 : 1;
      String sourceTypeName = toSourceTypeName( params[ i ] );
      // Only the final parameter of a varargs method, and only when it is an array, has its last
      // two characters cut and a table entry added in their place.
      if ( hasVarargs && ( i + 1 ) == params.length
          && params[ i ].isArray() )
      {
        out.print( sourceTypeName.substring( 0, sourceTypeName.length() - 2 ) );
        out.print( strings[ 15 ] );
      }
      else
      {
        out.print( sourceTypeName );
      }
      out.print( ' ' );
      // With no local variable table, a name is a table prefix plus the 1-based index i + 1. When
      // an outer instance is skipped, i starts at 1, so names start at suffix 2.
      if ( ( localVariables == null ) || localVariables.isEmpty() )
      {
        out.print( strings[ 16 ] );
        out.print( i + 1 );
      }
      else
      {
        // long and double parameters take two slots
        int slot = modVal;
        // Adds the sizes of the earlier written parameters, counting 2 for a bytecode name of J or
        // D. Example: for an instance method whose first two parameters are J and I, the third is
        // looked up at slot 1 + 2 + 1 = 4.
        for ( int j = first; j < i; j++ )
        {
          String code = params[ j ].getBytecodeName();
          slot += ( code.equals( "J" ) || code.equals( "D" ) ) ? 2 : 1;
        }
        LocalVariableNode localVarNode = null;
        // The first entry whose index equals the slot is used. If none matches, the positional
        // fallback name is printed.
        for ( Iterator localVariable = localVariables.iterator(); localVariable
            .hasNext(); )
        {
          LocalVariableNode temp = ( LocalVariableNode ) localVariable.next();
          if ( temp.index == slot )
          {
            localVarNode = temp;
            break;
          }
        }
        String name = ( localVarNode == null ) ? strings[ 16 ] + ( i + 1 )
            : localVarNode.name;
        out.print( name );
      }
    }
  }

  /**
   * Sends an ASM Type through ClassName so fields follow the same shortening rule as parameters.
   */
  protected String typeName( Type t )
  {
    ClassName name = ClassName.get( t.getClassName() );
    return toSourceTypeName( name );
  }

  /**
   * Takes an internal name with '/' separators, as found in exception lists and in super and
   * interface names, and converts it to dotted form before shortening.
   */
  protected String descriptorToSource( String type )
  {
    ClassName name = ClassName.get( type.replace( '/', '.' ) );
    return toSourceTypeName( name );
  }

  /**
   * Uses the name without package when the type's package equals the generated class's package or
   * entry 0, and the full source name otherwise. In both forms '$' becomes '.'.
   */
  private String toSourceTypeName( ClassName name )
  {
    String annPackage = name.getPackageName();
    return annPackage.equals( className.getPackageName() )
        || annPackage.equals( strings[ 0 ] ) ? name
        .getSourceNameWithoutPackage().replace( '$', '.' ) : name
        .getSourceName().replace( '$', '.' );
  }

  /**
   * beginBody calls this only when the package name is not null or empty.
   */
  private void writePackage()
  {
    out.print( strings[ 34 ] );
    out.print( className.getPackageName() );
    out.println( ';' );
    out.println();
  }

  // lazily loaded classes whose names are written as imports
  static Class importClass1;

  static Class importClass2;

  static Class importClass3;

  /**
   * Each imported class is loaded with Class.forName on first use and cached in its static field,
   * so later classes skip the lookup. A class that cannot be found surfaces as
   * NoClassDefFoundError from loadClass.
   */
  private void writeImports()
  {
    out.print( strings[ 22 ] );
    if ( importClass1 == null )
      importClass1 = loadClass( strings[ 21 ] );
    out.print( importClass1.getName() );
    out.println( ';' );
    out.print( strings[ 22 ] );
    if ( importClass2 == null )
      importClass2 = loadClass( strings[ 20 ] );
    out.print( importClass2.getName() );
    out.println( ';' );
    out.print( strings[ 22 ] );
    if ( importClass3 == null )
      importClass3 = loadClass( strings[ 19 ] );
    out.print( importClass3.getName() );
    out.println( ';' );
    out.println();
  }

  /**
   * Keeps only the source class's public bit and always adds abstract. With a signature attribute,
   * TypeSignatureParser supplies the type name, base type and type arguments. Without one, the
   * plain name, super name and interface list are used. In both cases the extends part is left out
   * when the base type equals a fixed table entry.
   */
  private void writeClassDeclaration()
  {
    int access = ( classNode.access & Modifier.PUBLIC ) | Modifier.ABSTRACT;

    out.print( Modifier.toString( access ) );
    out.print( strings[ 25 ] );

    String signature = resolveSignature( classNode.attrs, null );
    if ( signature != null )
    {
      TypeSignatureParser sigParser = new TypeSignatureParser( className,
          signature );
      out.print( sigParser.getTypeName() );
      if ( !sigParser.getBaseTypeName().equals( strings[ 28 ] ) )
      {
        out.print( strings[ 26 ] );
        out.print( sigParser.getBaseTypeName() );
      }
      List/* <String> */interfaces = sigParser.getTypeArguments();
      out.print( strings[ 23 ] );
      for ( Iterator it = interfaces.iterator(); it.hasNext(); )
      {
        out.print( strings[ 14 ] );
        out.print( ( String ) it.next() );
      }
    }
    else
    {
      out.print( className.getNameWithoutPackage() );
      if ( !classNode.superName.equals( strings[ 24 ] ) )
      {
        out.print( strings[ 26 ] );
        out.print( descriptorToSource( classNode.superName ) );
      }
      List/* <String> */interfaces = classNode.interfaces;
      out.print( strings[ 23 ] );
      for ( Iterator it = interfaces.iterator(); it.hasNext(); )
      {
        out.print( strings[ 14 ] );
        out.print( descriptorToSource( ( String ) it.next() ) );
      }
    }
    out.println( strings[ 27 ] );
  }

  /**
   * Walks the whole attribute chain, so when there are several SignatureAttributes the last one
   * wins. With none, the default is returned, which is null when called from
   * writeClassDeclaration.
   */
  private String resolveSignature( Attribute attrs, String defaultValue )
  {
    String result = defaultValue;
    for ( Attribute attr = attrs; attr != null; attr = attr.next )
      if ( attr instanceof SignatureAttribute )
        result = ( ( SignatureAttribute ) attr ).signature;
    return result;
  }

  /**
   * Turns the checked ClassNotFoundException into NoClassDefFoundError, with the original kept as
   * its cause, so callers need no throws clause.
   */
  static Class loadClass( String className )
  {
    try
    {
      return Class.forName( className );
    }
    catch ( ClassNotFoundException e )
    {
      throw ( NoClassDefFoundError ) new NoClassDefFoundError().initCause( e );
    }
  }

  /**
   * Text fragments read by fixed index throughout this class. DeclarationStubWriter has its own
   * private table, so the same index names different text in each class.
   */
  private static String[] strings = {
      decodeString( toXorChars( "" ) ), decodeString( toXorChars( "" ) ),
      decodeString( toXorChars( "" ) ), decodeString( toXorChars( "" ) ),
      decodeString( toXorChars( "" ) ), decodeString( toXorChars( "" ) ),
      decodeString( toXorChars( "" ) ), decodeString( toXorChars( "" ) ),
      decodeString( toXorChars( "" ) ), decodeString( toXorChars( "" ) ),
      decodeString( toXorChars( "" ) ), decodeString( toXorChars( "" ) ),
      decodeString( toXorChars( "" ) ), decodeString( toXorChars( "" ) ),
      decodeString( toXorChars( "" ) ), decodeString( toXorChars( "" ) ),
      decodeString( toXorChars( "" ) ), decodeString( toXorChars( "" ) ),
      decodeString( toXorChars( "" ) ), decodeString( toXorChars( "" ) ),
      decodeString( toXorChars( "" ) ), decodeString( toXorChars( "" ) ),
      decodeString( toXorChars( "" ) ), decodeString( toXorChars( "" ) ),
      decodeString( toXorChars( "" ) ), decodeString( toXorChars( "" ) ),
      decodeString( toXorChars( "" ) ), decodeString( toXorChars( "" ) ),
      decodeString( toXorChars( "" ) ), decodeString( toXorChars( "" ) ),
      decodeString( toXorChars( "" ) ), decodeString( toXorChars( "" ) ),
      decodeString( toXorChars( "" ) ), decodeString( toXorChars( "" ) ),
      decodeString( toXorChars( "" ) ), decodeString( toXorChars( "" ) ),
      decodeString( toXorChars( "" ) ) };

  /**
   * A string shorter than two characters gets its first character XORed with an extra constant
   * before decoding.
   */
  private static char[] toXorChars( String s )
  {
    char[] ac = s.toCharArray();
    if ( ac.length < 2 )
      ac[ 0 ] ^= 'n';
    return ac;
  }

  /**
   * Uses the same position-modulo-5 scheme as DeclarationStubWriter with a different set of five
   * keys, so the two tables cannot be swapped. The array is changed in place and the result is
   * interned.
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
          key = 80;
          break;
        case 1:
          key = 118;
          break;
        case 2:
          key = 107;
          break;
        case 3:
          key = 21;
          break;
        default:
          key = 110;
          break;
      }
      ac[ j ] ^= ( char ) key;
    }
    return new String( ac ).intern();
  }

}
