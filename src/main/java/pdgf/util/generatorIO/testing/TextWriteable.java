/*
 * Looks up the compile-time representation of StringBuilder in the Javassist default class pool,
 * then asks it for a field named count.
 */
package pdgf.util.generatorIO.testing;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.NotFoundException;
import javassist.compiler.CompileError;

public class TextWriteable{
  public static void main(String[] args) throws NotFoundException, CannotCompileException, InstantiationException, IllegalAccessException, IOException, NoSuchMethodException, SecurityException, IllegalArgumentException, InvocationTargetException, CompileError {
    //load the class
    CtClass cc = ClassPool.getDefault().get(StringBuilder.class.getName());
    System.out.println("Fields:");
    
    // getField also searches superclasses and throws NotFoundException if nothing matches; the
    // returned field is discarded.
    cc.getField("count");
  }
}
