/*
 * Uses Javassist to look up the count field of StringBuilder without loading or changing any
 * class; the only output is a header line.
 */
package pdgf.util.io.generator.testing;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.NotFoundException;
import javassist.compiler.CompileError;

public class TextWriteable {

    public static void main(String[] args) throws NotFoundException, CannotCompileException, InstantiationException, IllegalAccessException, IOException,
            NoSuchMethodException, SecurityException, IllegalArgumentException, InvocationTargetException, CompileError {

        ClassPool pool = ClassPool.getDefault();

        CtClass sbClass = pool.get(StringBuilder.class.getName());

        System.out.println("Fields:");
        // The returned CtField is discarded, so the call only matters if it throws
        // NotFoundException because no such field is found.
        sbClass.getField("count");

    }
}
