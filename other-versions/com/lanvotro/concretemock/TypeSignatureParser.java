package com.lanvotro.concretemock;

import com.lanvotro.common.types.ClassName;

import java.util.ArrayList;
import java.util.List;

/**
 * TypeSignatureParser parses the ClassFile signature for a class.
 * <p>
 * The signature is split into the type name, the base type name and the
 * remaining type arguments, so that it only needs to be parsed once.
 */
public class TypeSignatureParser {

  private final String typeName;
  private final String baseTypeName;
  private final List typeArguments;
  private static String[] decodedStrings = new String[] {
      xorDecode(xorChars("")),
      xorDecode(xorChars("")),
      xorDecode(xorChars(""))
  };

  /**
   * This transforms a flattened signature with all inner classes into a grouped
   * structure.
   *
   * @param parentClassName the class whose source name without package is
   *                        put in front of the signature, and whose package
   *                        is removed from it.
   * @param signature       the raw signature, ie. from the class file.
   */
  public TypeSignatureParser(ClassName parentClassName,
                              String signature) {
    signature = new StringBuffer().append(parentClassName.getSourceNameWithoutPackage()).
            append(signature).toString().
            replaceAll(decodedStrings[2], "")
                  .replaceAll(decodedStrings[1], "").
                  replace('/', '.').replaceAll(new StringBuffer().append("").
            append(parentClassName.getPackageName()).append("").toString(), "");
    char[] chars = signature.toCharArray();
    boolean skipNext = false;
    int depth = 0;
    StringBuffer current = new StringBuffer();
    List types = new ArrayList();
    for (int ii = 0; ii < chars.length; ii++) {
      char aChar = chars[ii];
      switch (aChar) {
        case '<':
          current.append(aChar);
          depth++;
          skipNext = types.size() > 0;
          break;
        case '>':
          current.append(aChar);
          if (--depth == 0) {
            types.add(current.toString());
            current = new StringBuffer();
          }
          skipNext = true;
          break;
        case ':':
          current.append(decodedStrings[0]);
          break;
        case ';':
          if (depth == 0 && current.length() > 0) {
            types.add(current.toString());
            current = new StringBuffer();
          }
          skipNext = true;
          break;
        case '$':
          current.append('.');
          break;
        default:
          if (!skipNext) {
            current.append(aChar);
          } else {
            skipNext = false;
          }
          break;
      }
    }
    // the first two entries are the type name and the base type name
    typeName = (String) types.remove(0);
    baseTypeName = (String) types.remove(0);
    typeArguments = types;
  }

  public String getTypeName() {
    return typeName;
  }

  public String getBaseTypeName() {
    return baseTypeName;
  }

  public List getTypeArguments() {
    return typeArguments;
  }
    private static char[] xorChars(String plain)
    {
        char[] chars = plain.toCharArray();
        if(chars.length < 2)
        {
            chars[0] ^= 4;
        }
        return chars;
    }

    private static String xorDecode(char[] encodedChars)
    {
        for (int ii = 0, length = encodedChars.length; ii < length; ii++)
        {
            int key;
            switch (ii % 5)
            {
            case 0: key = 61; break;
            case 1: key = 118; break;
            case 2: key = 124; break;
            case 3: key = 94; break;
            default: key = 4; break;
            }
            encodedChars[ii] ^= key;
        }

        return new String(encodedChars).intern();
    }
}
