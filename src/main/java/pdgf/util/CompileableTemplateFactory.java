package pdgf.util;

import java.util.concurrent.atomic.AtomicLong;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;
import javassist.LoaderClassPath;

/**
 * Compiles method sources (javassist, Java 1.4 syntax) into a subclass of an abstract template
 * class and returns an instance of it. The class is defined next to the template class (same
 * package and class loader), which needs no JVM flags on JDK 9+.
 */
public class CompileableTemplateFactory {

    private static final CompileableTemplateFactory INSTANCE = new CompileableTemplateFactory();
    private static final AtomicLong COUNTER = new AtomicLong();

    public static CompileableTemplateFactory instance() {
        return INSTANCE;
    }

    public <T> T getTemplateClass(String id, String[] methodSources, Class<T> superClass) throws Exception {
        // The counter keeps names unique when the same id is compiled again, because a class
        // loader cannot define a class name twice. Example: template a.B$C with id "t/f" on the
        // first call gives a.B_C_t_f_1.
        String name = superClass.getName().replace('$', '_') + "_" + sanitize(id) + "_" + COUNTER.incrementAndGet();
        ClassPool pool = new ClassPool(true);
        pool.appendClassPath(new LoaderClassPath(superClass.getClassLoader()));
        CtClass cc = pool.makeClass(name, pool.get(superClass.getName()));
        // The generated class needs a no-argument constructor for the newInstance call below.
        cc.addConstructor(CtNewConstructor.defaultConstructor(cc));
        for (String src : methodSources) {
            cc.addMethod(CtNewMethod.make(src, cc));
        }
        Class<?> c = cc.toClass(superClass);
        // Drops the compiled class from the pool once it is defined.
        cc.detach();
        return superClass.cast(c.getDeclaredConstructor().newInstance());
    }

    /** id is a node path: keep letters and digits, at most 40 of them. */
    private static String sanitize(String id) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; id != null && i < id.length() && sb.length() < 40; i++) {
            char c = id.charAt(i);
            // The c < 128 test is needed because isLetterOrDigit also accepts non-ASCII letters,
            // which become '_'.
            sb.append(Character.isLetterOrDigit(c) && c < 128 ? c : '_');
        }
        return sb.toString();
    }
}
