/*
 * A FieldPosition subclass fixed at field 0, plus a main that uses Javassist to load the bytecode
 * of java.text.DontCareFieldPosition from the default class pool, rename it into another package,
 * make it and its constructors public, and print its fields and constructors; it then defines the
 * class and creates an instance.
 */
package pdgf.util.io.generator.testing;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.text.FieldPosition;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.Modifier;
import javassist.NotFoundException;

public class MyFieldPosition extends FieldPosition {

    public MyFieldPosition() {
        super(0);
    }

    public static void main(String[] args) throws NotFoundException, CannotCompileException, InstantiationException, IllegalAccessException,
            NoSuchMethodException, SecurityException, NoSuchFieldException {

        ClassPool pool = ClassPool.getDefault();

        CtClass ctClass = pool.get("java.text.DontCareFieldPosition");

        // Renaming before toClass keeps the new class out of the java.text package, because
        // ordinary class loaders refuse to define classes in java packages.
        ctClass.setName("pdgf.util.format.DontCareFieldPosition");
        ctClass.setModifiers(Modifier.PUBLIC);
        System.out.println("CT class fields");
        for (CtField field : ctClass.getFields()) {
            System.out.println(field);
        }

        CtField instanceField = ctClass.getField("INSTANCE");
        System.out.println(instanceField.getFieldInfo());
        System.out.println("CT class CtConstructor");

        for (CtConstructor con : ctClass.getDeclaredConstructors()) {
            // The constructors are made public so the defined class can be instantiated by
            // reflection from outside its package.
            con.setModifiers(Modifier.PUBLIC);
            System.out.println("con " + con);
        }

        Class clazz = ctClass.toClass();

        System.out.println("class constructors:");
        for (Constructor con : clazz.getConstructors()) {
            System.out.println(con.toGenericString());
        }

        System.out.println("class fields:");
        for (Field field : clazz.getFields()) {
            System.out.println(field);
        }

        clazz.newInstance();
        System.out.println(clazz.toString());
    }
}
