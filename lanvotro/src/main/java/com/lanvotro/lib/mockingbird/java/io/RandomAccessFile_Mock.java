/*
 * Stands in for RandomAccessFile: the constructor opens the given file read-only through the real
 * class, but every overridden read, write, seek, length and close method routes to Caller.check
 * instead, and none of them calls the superclass version. Each method wraps its arguments with
 * Utils.wrap and names itself by method name plus JVM type descriptor. It also passes this class's
 * own loader. Errors, runtime exceptions and IOExceptions raised by the check are rethrown, and
 * any other Throwable is dropped. Methods that return a value turn a null Value into 0.
 */
package com.lanvotro.lib.mockingbird.java.io;

import com.lanvotro.lib.mockingbird.Caller;
import com.lanvotro.lib.mockingbird.MockingbirdSubclassProxyMarker;
import com.lanvotro.lib.mockingbird.Utils;
import com.lanvotro.lib.mockingbird.Value;
import com.lanvotro.noobfuscation.NoObfuscation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Declares no instance fields, so all state of the open file sits in the RandomAccessFile
 * superclass.
 */
public class RandomAccessFile_Mock extends RandomAccessFile 
  implements NoObfuscation, MockingbirdSubclassProxyMarker {

  public RandomAccessFile_Mock(File file) throws FileNotFoundException {
    // Opens the real file in read-only mode, so a file that cannot be opened throws
    // FileNotFoundException before any call is routed.
    super(file, "r");
  }

  /**
   * The descriptor write([BII)V means a byte array, two ints and a void return. Nothing reaches
   * the file here, because the outcome depends only on what Caller.check does or throws.
   */
  public void write(byte param0[], int param1, int param2) 
    throws java.io.IOException {
    
    // Arguments are wrapped in declared order, so their positions match the descriptor's parameter
    // list.
    final Object args[] = {
      Utils.wrap(param0),
      Utils.wrap(param1),
      Utils.wrap(param2)
    };
     try {
        // The first argument is null and the receiver is this instance. Any returned Value is
        // ignored because the method is void.
        Caller.check(null,this,"write([BII)V",args,_my_classloader); 
      } catch (Throwable e) {
     // fillInStackTrace resets the trace to this point before rethrowing. The tests run Error,
     // RuntimeException, then IOException, so a checked exception of any other type matches none,
     // and the method returns normally.
     if (e instanceof Error)
        throw (Error)e.fillInStackTrace();
      if (e instanceof RuntimeException)
        throw (RuntimeException)e.fillInStackTrace();
      if (e instanceof java.io.IOException)
        throw (java.io.IOException)e.fillInStackTrace();
      }
  }

  public int read(byte param0[]) throws java.io.IOException {
    
    // Stays null when the check throws something that is swallowed, and the method then returns 0.
    Value returnVal = null;
    final Object args[] = {
      Utils.wrap(param0)
    };
     try {
        returnVal = Caller.check(null,this,"read([B)I",args,_my_classloader);
      } catch (Throwable e) {
     if (e instanceof Error)
        throw (Error)e.fillInStackTrace();
      if (e instanceof RuntimeException)
        throw (RuntimeException)e.fillInStackTrace();
      if (e instanceof java.io.IOException)
        throw (java.io.IOException)e.fillInStackTrace();
      }

    // A null Value maps to 0, meaning zero bytes read. The end-of-file value -1 comes back only if
    // the Value itself holds it.
    return returnVal == null ? 0 : returnVal.intValue();
  }

  public void write(byte param0[]) throws java.io.IOException {
    
    final Object[] args = {
      Utils.wrap(param0)
    };
     try {
        Caller.check(null,this,"write([B)V",args,_my_classloader); 
      } catch (Throwable e) {
     if (e instanceof Error)
        throw (Error)e.fillInStackTrace();
      if (e instanceof RuntimeException)
        throw (RuntimeException)e.fillInStackTrace();
      if (e instanceof java.io.IOException)
        throw (java.io.IOException)e.fillInStackTrace();
      }
  }

  public int skipBytes(int param0) throws java.io.IOException {
    
    Value returnVal = null;
    final Object args[] = {
      Utils.wrap(param0)
    };
     try {
        returnVal = Caller.check(null,this,"skipBytes(I)I",args,_my_classloader);
      } catch (Throwable e) {
     if (e instanceof Error)
        throw (Error)e.fillInStackTrace();
      if (e instanceof RuntimeException)
        throw (RuntimeException)e.fillInStackTrace();
      if (e instanceof java.io.IOException)
        throw (java.io.IOException)e.fillInStackTrace();
      }

    // As with read, a null Value reports 0 bytes skipped.
    return returnVal == null ? 0 : returnVal.intValue();
  }

  public void write(int param0) throws java.io.IOException {
    
    final Object[] args = {
      Utils.wrap(param0)
    };
     try {
        Caller.check(null,this,"write(I)V",args,_my_classloader); 
      } catch (Throwable e) {
     if (e instanceof Error)
        throw (Error)e.fillInStackTrace();
      if (e instanceof RuntimeException)
        throw (RuntimeException)e.fillInStackTrace();
      if (e instanceof java.io.IOException)
        throw (java.io.IOException)e.fillInStackTrace();
      }
  }

  public void close() throws java.io.IOException {
    
    final Object[] args = new Object[]{};
     try {
        // The file descriptor opened by the constructor is not released by this override, since
        // super.close is never reached.
        Caller.check(null,this,"close()V",args,_my_classloader); 
      } catch (Throwable e) {
     if (e instanceof Error)
        throw (Error)e.fillInStackTrace();
      if (e instanceof RuntimeException)
        throw (RuntimeException)e.fillInStackTrace();
      if (e instanceof java.io.IOException)
        throw (java.io.IOException)e.fillInStackTrace();
      }
  }

  public void setLength(long param0) throws java.io.IOException {
    
    final Object[] args = {
      Utils.wrap(param0)
    };
     try {
        // A long argument appears as J in the descriptor, and the real file's length is left
        // unchanged.
        Caller.check(null,this,"setLength(J)V",args,_my_classloader); 
      } catch (Throwable e) {
     if (e instanceof Error)
        throw (Error)e.fillInStackTrace();
      if (e instanceof RuntimeException)
        throw (RuntimeException)e.fillInStackTrace();
      if (e instanceof java.io.IOException)
        throw (java.io.IOException)e.fillInStackTrace();
      }
  }

  public long length() throws java.io.IOException {
    
    Value returnVal = null;
    final Object args[] = new Object[]{};
     try {
        returnVal =Caller.check(null,this,"length()J",args,_my_classloader);
      } catch (Throwable e) {
     if (e instanceof Error)
        throw (Error)e.fillInStackTrace();
      if (e instanceof RuntimeException)
        throw (RuntimeException)e.fillInStackTrace();
      if (e instanceof java.io.IOException)
        throw (java.io.IOException)e.fillInStackTrace();
      }

    // A null Value gives length 0, not the size of the file the constructor opened.
    return returnVal == null ? 0 : returnVal.longValue();
  }

  public void seek(long param0) throws java.io.IOException {
    
    final Object[] args = {
      Utils.wrap(param0)
    };
     try {
        // The superclass file pointer is not moved, so getFilePointer reports what the check
        // returns rather than a position set here.
        Caller.check(null,this,"seek(J)V",args,_my_classloader); 
      } catch (Throwable e) {
     if (e instanceof Error)
        throw (Error)e.fillInStackTrace();
      if (e instanceof RuntimeException)
        throw (RuntimeException)e.fillInStackTrace();
      if (e instanceof java.io.IOException)
        throw (java.io.IOException)e.fillInStackTrace();
      }
  }

  public long getFilePointer() throws java.io.IOException {
    
    Value returnVal = null;
    final Object args[] = new Object[]{};
     try {
        returnVal =Caller.check(null,this,"getFilePointer()J",args,_my_classloader);
      } catch (Throwable e) {
     if (e instanceof Error)
        throw (Error)e.fillInStackTrace();
      if (e instanceof RuntimeException)
        throw (RuntimeException)e.fillInStackTrace();
      if (e instanceof java.io.IOException)
        throw (java.io.IOException)e.fillInStackTrace();
      }

    return returnVal == null ? 0 : returnVal.longValue();
  }

  public int read() throws java.io.IOException {
    
    Value returnVal = null;
    final Object args[] = new Object[]{};
     try {
        // A null Value returns 0, which a caller cannot tell apart from reading a zero byte.
        returnVal =Caller.check(null,this,"read()I",args,_my_classloader);
      } catch (Throwable e) {
     if (e instanceof Error)
        throw (Error)e.fillInStackTrace();
      if (e instanceof RuntimeException)
        throw (RuntimeException)e.fillInStackTrace();
      if (e instanceof java.io.IOException)
        throw (java.io.IOException)e.fillInStackTrace();
      }

    return returnVal == null ? 0 : returnVal.intValue();
  }

  public int read(byte param0[], int param1, int param2) throws java.io.IOException {
    
    Value returnVal = null;
    final Object args[] = {
      Utils.wrap(param0),
      Utils.wrap(param1),
      Utils.wrap(param2)
    };
     try {
        // The buffer is passed through wrapped, and any filling of it depends on the check. The
        // return value follows the same null-to-0 rule.
        returnVal =Caller.check(null,this,"read([BII)I",args,_my_classloader);
      } catch (Throwable e) {
     if (e instanceof Error)
        throw (Error)e.fillInStackTrace();
      if (e instanceof RuntimeException)
        throw (RuntimeException)e.fillInStackTrace();
      if (e instanceof java.io.IOException)
        throw (java.io.IOException)e.fillInStackTrace();
      }

    return returnVal == null ? 0 : returnVal.intValue();
  }

  /**
   * Resolved once at class initialization and passed with every check. Static initialization
   * finishes before any instance method runs, so the field is set even though it is declared last.
   */
  private static final ClassLoader _my_classloader = RandomAccessFile_Mock.class.getClassLoader();
}
