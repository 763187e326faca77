/*
 * Holds a FieldPosition subclass fixed to field id 0, plus a main that uses Javassist to reshape a
 * class and then load it. The class named by the string is fetched from the default ClassPool,
 * renamed, and made public. Its fields, one named field and its declared constructors (each made
 * public) are printed. It is then defined through toClass and inspected again by reflection.
 * Finally it is instantiated.
 */
package pdgf.util.generatorIO.testing;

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

public class MyFieldPosition extends FieldPosition{
  public MyFieldPosition() {
    super(0);
  }

  public static void main(String[] args) throws NotFoundException, CannotCompileException, InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException, NoSuchFieldException {
    //load the class
    CtClass cc = ClassPool.getDefault().get("java.text.Format.FieldDelegate");
    cc.setName("pdgf.util.format.DontCareFieldPosition");
    cc.setModifiers(Modifier.PUBLIC);
    System.out.println("CT class fields");
    for( CtField field : cc.getFields()) {
      System.out.println(field);
    }
    // getField throws NotFoundException when no field of that name exists.
    CtField field = cc.getField("INSTANCE");
    System.out.println(field.getFieldInfo());
    
    System.out.println("CT class CtConstructor");
    //make all constructors public
    for( CtConstructor constructor : cc.getDeclaredConstructors()) {
      // Must happen before toClass, because Javassist freezes the CtClass once it is loaded, and
      // later edits would fail.
      constructor.setModifiers(Modifier.PUBLIC);
      System.out.println("con " + constructor);
    }
    Class clazz = cc.toClass();
    System.out.println("class constructors:");
    for(Constructor constructor: clazz.getConstructors()) {
      System.out.println(constructor.toGenericString());
    }
    System.out.println("class fields:");
    for(Field reflectField: clazz.getFields()) {
      System.out.println(reflectField);
    }
    // Class.newInstance needs an accessible no-argument constructor, which depends on the
    // constructors made public above.
    clazz.newInstance();
    System.out.println(clazz.toString());
  }

}
