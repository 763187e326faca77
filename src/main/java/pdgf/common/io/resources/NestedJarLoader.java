/*
 * Finds the jar holding a calling class, opens every jar stored inside it, and defines each .class
 * entry found, recursing into jars nested deeper, through a MightyClassLoader. Two loaders
 * implement that interface: one reaches into a URLClassLoader by reflection to call its protected
 * defineClass and findClass, the other is a ClassLoader subclass that caches what it defines by
 * name. Two system-property flags turn on progress output and, in debug mode, a check of each new
 * class by instantiating it and looking it up three ways.
 */
package pdgf.common.io.resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import pdgf.common.PDGFProperties;

public class NestedJarLoader {
    /**
     * Lets callers define a class from raw bytes alone, with the name taken from the bytes.
     */
    public interface MightyClassLoader {
        Class<?> loadClass(String name) throws ClassNotFoundException;

        Class findClass(String className) throws ClassNotFoundException;

        Class findLoadedClass1(String name) throws ClassNotFoundException;

        Class<?> defineClass(byte[] b) throws ClassFormatError;
    }

    public static class ReflectiveJarClassLoader implements MightyClassLoader {
        /**
         * The constructor casts its argument to URLClassLoader, so any other loader type fails
         * there with ClassCastException.
         */
        URLClassLoader sub;
        private Method loadClass;
        private Method findClass;
        private Method defineClass;

        public ReflectiveJarClassLoader(ClassLoader cl) {
            sub = (URLClassLoader) cl;

            try {
                // The five-argument defineClass is looked up on URLClassLoader's direct superclass
                // and made accessible, since it is protected.
                defineClass = URLClassLoader.class.getSuperclass().getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class, CodeSource.class);
                defineClass.setAccessible(true);
                loadClass = URLClassLoader.class.getMethod("loadClass", String.class);
                loadClass.setAccessible(true);
                findClass = URLClassLoader.class.getDeclaredMethod("findClass", String.class);
                findClass.setAccessible(true);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }

        @Override
        public Class<?> loadClass(String name) throws ClassNotFoundException {
            return sub.loadClass(name);
        }

        @Override
        public Class findClass(String className) throws ClassNotFoundException {
            // Reflection problems, including an exception thrown by findClass itself (wrapped in
            // InvocationTargetException), are printed and give null rather than
            // ClassNotFoundException.
            try {
                return (Class) findClass.invoke(sub, className);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public Class<?> defineClass(byte[] b) throws ClassFormatError {
            try {
                // A null name lets the JVM read the class name from the bytes; the CodeSource is
                // also null.
                return (Class) defineClass.invoke(sub, null, b, 0, b.length, null);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public Class findLoadedClass1(String className) throws ClassNotFoundException {
            return null;
        }
    }

    public static class NestedJarClassLoader extends ClassLoader implements MightyClassLoader {
        /**
         * Classes defined through defineClass(byte[]), keyed by binary name; findClass consults it
         * first.
         */
        HashMap<String, Class> classes = new HashMap<>();

        @Override
        public Class<?> findLoadedClass1(String name) throws ClassNotFoundException {
            return findLoadedClass(name);
        }

        /**
         * Lookup order is this loader's cache, then the system class loader, then
         * ClassLoader.findClass.
         */
        @Override
        public Class findClass(String className) throws ClassNotFoundException {
            Class result = null;
            // Try to retrieve the class from cache
            result = classes.get(className);
            if (result != null)
                return result;

            try {
                // Any exception here is swallowed so lookup falls through to the next step.
                return findSystemClass(className);
            } catch (Exception e) {

            }

            return super.findClass(className);
        }

        @Override
        public Class<?> defineClass(byte[] b) throws ClassFormatError {
            // Defining a name this loader has already defined throws LinkageError, so each class
            // may appear only once across all scanned jars.
            Class<?> clazz = defineClass(null, b, 0, b.length);
            classes.put(clazz.getName(), clazz);
            return clazz;
        }

    }

    /**
     * Read from the system properties NestedJarLoader_TRACE and NestedJarLoader_DEBUG, defaulting
     * to false.
     */
    private static final boolean TRACE = PDGFProperties.getSystemProperty(NestedJarLoader.class.getSimpleName() + "_TRACE", false);
    private static final boolean DEBUG = PDGFProperties.getSystemProperty(NestedJarLoader.class.getSimpleName() + "_DEBUG", false);

    public static void load(MightyClassLoader loader) throws IOException {
        // Depth 1 here skips this method's own class and names the class that called load.
        Class caller = CallerClassFinder.getCallerClass(1);

        // Turns the class name into a resource path, so a.b.C becomes a/b/C.class, resolved by
        // this class's own loader.
        URL callerURL = NestedJarLoader.class.getClassLoader().getResource(caller.getName().replace('.', '/') + ".class");
        load(callerURL, loader);
    }

    public static void load(URL callerURL, MightyClassLoader loader) throws IOException {
        URL jarURL = ResourceManager.getJarURLFromResource(callerURL);
        if (TRACE)
            System.out.println(NestedJarLoader.class.getName() + "\n\tsource: " + callerURL + "\n\tJar: " + jarURL);

        // Nothing is loaded when the helper finds no enclosing jar for the resource URL.
        if (jarURL == null)
            return;

        // get the first level nest jars
        JarFile jar = null;
        try {
            // The resource URL is opened as a jar connection to reach the enclosing JarFile; an
            // IOException is only printed.
            JarURLConnection jarConnection = (JarURLConnection) callerURL.openConnection();
            jar = jarConnection.getJarFile();
        } catch (IOException e) {
            // it might not be possible to retrieve jar
            e.printStackTrace();
        }

        // Holds only the first-level nested jars; deeper jars are reached by recursion in
        // processZipStream, and the queue is drained front to back.
        ArrayDeque<InputStream> jarStreams = new ArrayDeque<>(bootstrapFindJarsInRootJar(jar));

        while (!jarStreams.isEmpty()) {
            ZipInputStream curJar = new ZipInputStream(jarStreams.removeFirst());
            processZipStream(loader, curJar);
        }
    }

    /**
     * Walks the entries in stream order, comparing lowercased names so suffixes such as .JAR or
     * .CLASS also match.
     */
    public static void processZipStream(MightyClassLoader loader, ZipInputStream curJar) throws IOException {
        ZipEntry e;
        while ((e = curJar.getNextEntry()) != null) {
            if (TRACE) System.out.println("current entry: " + e.getName());
            String entryName = e.getName().toLowerCase();
            if (entryName.endsWith(".jar")) {
                if (TRACE) System.out.println("found nested jar: " + entryName);
                // The new ZipInputStream reads through the outer stream positioned at this entry,
                // so it sees only the nested jar's bytes; e.g. outer.jar holding lib/a.jar holding
                // x/Y.class defines Y here, then the outer loop resumes at outer.jar's next entry.
                processZipStream(loader, new ZipInputStream(curJar));
            } else if (entryName.endsWith(".class")) {
                // Reads until the current entry ends, not the whole outer stream.
                byte[] classBytes = getBytesFromStream(curJar);

                Class<?> clazz = loader.defineClass(classBytes);
                if (TRACE) {
                    System.out.println("#defined class: " + clazz + " cl of class: " + clazz.getClassLoader().getClass().getName());
                    System.out.print("creating instance: ");
                }
                // Debug checks: newInstance needs an accessible no-argument constructor and its
                // failures are printed; Class.forName resolves through this class's own defining
                // loader, so it finds the class only if that loader can see it; results are
                // printed only when TRACE is also on.
                if (DEBUG) {
                    try {
                        clazz.newInstance();
                    } catch (InstantiationException e1) {
                        e1.printStackTrace();
                    } catch (IllegalAccessException e1) {
                        e1.printStackTrace();
                    }
                    if (TRACE) System.out.print("\nClass.forName(\"" + clazz.getName() + "\"): ");
                    Class clazz2 = null;
                    try {
                        clazz2 = Class.forName(clazz.getName());
                    } catch (ClassNotFoundException e1) {
                    }
                    if (TRACE) {
                        System.out.println(clazz2 == null ? "-not found-" : "FOUND");
                        System.out.print("ClassLoader.loadClass(\"" + clazz.getName() + "\"): ");
                    }
                    Class clazz3 = null;
                    try {
                        clazz3 = loader.loadClass(clazz.getName());
                    } catch (ClassNotFoundException e1) {
                    }
                    if (TRACE) {
                        System.out.println(clazz3 == null ? "-not found-" : "FOUND  cl of class: " + clazz3.getClassLoader().getClass().getName());
                        System.out.print("ClassLoader.findClass(\"" + clazz.getName() + "\") ");
                    }
                    Class clazz4 = null;
                    try {
                        clazz4 = loader.findClass(clazz.getName());
                    } catch (ClassNotFoundException e1) {
                    }
                    if (TRACE)
                        System.out.println(clazz4 == null ? "-not found-" : "FOUND  cl of class: " + clazz4.getClassLoader().getClass().getName());
                }
            }
        }
    }

    /**
     * Copies in 16 KiB chunks until read returns -1, which for a ZipInputStream marks the end of
     * the current entry.
     */
    private static byte[] getBytesFromStream(ZipInputStream is) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int nRead;
        byte[] data = new byte[16384];

        while ((nRead = is.read(data, 0, data.length)) != -1)
            buffer.write(data, 0, nRead);

        buffer.flush();

        return buffer.toByteArray();
    }

    /**
     * Returns one open stream per top-level entry whose name ends in .jar, ignoring case, in the
     * JarFile's entry order.
     */
    private static List<InputStream> bootstrapFindJarsInRootJar(JarFile jar) throws IOException {
        ArrayList<InputStream> jarStreams = new ArrayList<>();

        Enumeration<JarEntry> entries = jar.entries();

        JarEntry e;
        while (entries.hasMoreElements()) {
            e = entries.nextElement();
            if (e.getName().toLowerCase().endsWith(".jar")) {
                if (TRACE) System.out.println("found nested jar: " + e.getName());

                jarStreams.add(jar.getInputStream(e));
            }
        }

        return jarStreams;
    }
}
