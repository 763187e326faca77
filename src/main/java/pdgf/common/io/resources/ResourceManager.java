/*
 * Keeps one shared, lazily created instance that wraps a URLClassLoader over the plugin folders
 * and their jars, with the program's own loader as parent. Resource lookups try a path in the
 * working directory first and then fall back to that loader, with a leading slash dropped.
 * findSubclasses scans class path entries and loader URLs once, loads each class without
 * initializing it, then caches the concrete matches for each requested type; both caches are
 * instance fields used only under the synchronized findSubclasses.
 */
package pdgf.common.io.resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

import pdgf.util.Constants;

/**
 * Finds resources (working directory first, then the class path and the plugin folders) and
 * the plugin classes of the program.
 */
public class ResourceManager {

    private static ResourceManager instance;

    /**
     * Set once in the constructor; classes() also lists its URLs when
     * CLASSLOADING_FEATURE_INCLUDE_FROM_CLASS_LOADER_URLS is on.
     */
    private final URLClassLoader loader;
    /**
     * Filled on the first findSubclasses call and never refreshed, so jars added to plugin folders
     * later are not scanned.
     */
    private List<Class<?>> classes;
    /**
     * Keyed by the requested type; findSubclasses hands out copies, so callers cannot change the
     * cached lists.
     */
    private final Map<Class, List<Class>> subclasses = new HashMap<>();

    /** Resource found in a folder, ordered by URL text. */
    public static class Resource implements Comparable<Resource> {
        private final URL url;

        Resource(URL url) {
            this.url = url;
        }

        public URL getURL() {
            return url;
        }

        public InputStream getInputStream() throws IOException {
            return url.openStream();
        }

        @Override
        public int compareTo(Resource o) {
            // Plain string order: "file:/p/B.xml" sorts before "file:/p/a.xml", since upper-case
            // letters come first.
            return url.toString().compareTo(o.url.toString());
        }

        @Override
        public String toString() {
            return url.toString();
        }
    }

    /** Loader over the folders Constants.CLASSLOADING_DEFAULT_RESOURCE_LOCATIONS and their jars. */
    private ResourceManager() {
        List<URL> urls = new ArrayList<>();
        for (String location : Constants.CLASSLOADING_DEFAULT_RESOURCE_LOCATIONS) {
            File dir = new File(location);
            // A folder is added only when listFiles gives non-null, that is when it exists as a
            // readable directory; a folder without jars is still added, because an empty array is
            // non-null.
            File[] jars = dir.listFiles((d, n) -> n.endsWith(".jar"));
            if (jars != null) {
                urls.add(toURL(dir));
                for (File jar : jars) {
                    urls.add(toURL(jar));
                }
            }
        }
        // URLClassLoader asks its parent first, so a class on the program's class path wins over a
        // plugin copy with the same name.
        loader = new URLClassLoader(urls.toArray(new URL[0]), ResourceManager.class.getClassLoader());
    }

    public static synchronized ResourceManager instance() {
        if (instance == null) {
            instance = new ResourceManager();
        }
        return instance;
    }

    public ClassLoader getClassLoader() {
        return loader;
    }

    public URL getResourceAsURL(String name) throws IOException {
        File f = new File(name);
        // exists() also accepts a folder, so a working-directory folder gives a file URL here,
        // while getResource below needs a regular file.
        URL url = f.exists() ? toURL(f) : loader.getResource(classPathName(name));
        if (url == null) {
            throw new FileNotFoundException(name);
        }
        return url;
    }

    public InputStream getResource(String name) throws IOException {
        File f = new File(name);
        // Only a regular file counts; a folder of that name falls through to the class path
        // lookup.
        if (f.isFile()) {
            return new FileInputStream(f);
        }
        InputStream in = loader.getResourceAsStream(classPathName(name));
        if (in == null) {
            throw new FileNotFoundException(name);
        }
        return in;
    }

    /** The files in folder dir that pass filter, from the working directory or else the class path. */
    public List<Resource> getResources(String dir, FilenameFilter filter) throws IOException {
        List<Resource> result = new ArrayList<>();
        File d = new File(dir);
        // A working-directory folder wins; otherwise the loader resolves the name, which may give
        // a folder URL or a jar: URL.
        URL url = d.isDirectory() ? toURL(d) : loader.getResource(classPathName(dir));
        if (url == null) {
            return result;
        }
        if ("jar".equals(url.getProtocol())) {
            JarURLConnection conn = (JarURLConnection) url.openConnection();
            // Trailing slashes are cut and one is added: entry "cfg" or "cfg/" gives the prefix
            // "cfg/", so "cfg/a.xml" yields the child "a.xml".
            String prefix = conn.getEntryName().replaceAll("/+$", "") + "/";
            try (JarFile jar = new JarFile(toFile(conn.getJarFileURL()))) {
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                    String name = e.nextElement().getName();
                    String child = name.startsWith(prefix) ? name.substring(prefix.length()) : "";
                    // Only direct children pass: "cfg/sub/b.xml" has a slash in its child and the
                    // folder entry itself gives an empty child. filter gets d, the File for dir,
                    // as its folder argument.
                    if (!child.isEmpty() && child.indexOf('/') < 0 && filter.accept(d, child)) {
                        // Rebuilt from the jar's URL and the full entry name, e.g.
                        // jar:file:/p/app.jar!/cfg/a.xml.
                        result.add(new Resource(new URL("jar:" + conn.getJarFileURL() + "!/" + name)));
                    }
                }
            }
        } else {
            // listFiles gives null when the path is not a readable folder, which ends in an empty
            // list; subfolders are dropped by the isFile check.
            File[] files = new File(toFile(url)).listFiles(filter);
            for (File f : files == null ? new File[0] : files) {
                if (f.isFile()) {
                    result.add(new Resource(toURL(f)));
                }
            }
        }
        return result;
    }

    /**
     * The concrete classes assignable to c (private static nested ones included) in the program's
     * jar or class folders that the CLASSLOADING_* settings select, and in the plugin folders.
     */
    public synchronized List<Class> findSubclasses(Class c) {
        List<Class> result = subclasses.get(c);
        if (result == null) {
            result = new ArrayList<>();
            for (Class<?> k : classes()) {
                try {
                    // A LinkageError from these checks skips only that class. isAssignableFrom is
                    // also true for c itself, so a concrete c is in its own result.
                    if (c.isAssignableFrom(k) && !k.isInterface() && !Modifier.isAbstract(k.getModifiers())
                            && !k.isAnonymousClass() && !k.isLocalClass()) {
                        result.add(k);
                    }
                } catch (LinkageError e) {
                    debug("skipped " + k.getName() + ": " + e);
                }
            }
            // An empty result is cached as well, so later calls for c never scan again.
            subclasses.put(c, result);
        }
        return new ArrayList<>(result);
    }

    private List<Class<?>> classes() {
        if (classes != null) {
            return classes;
        }
        // LinkedHashSet drops entries named twice, such as a jar that is on the class path and
        // also in another jar's manifest, and keeps scan order.
        Set<File> entries = new LinkedHashSet<>();
        if (Constants.CLASSLOADING_FEATURE_INCLUDE_FROM_JAVA_CLASS_PATH) {
            // The class path is split on the platform separator (":" on Unix, ";" on Windows), and
            // each jar's manifest Class-Path entries are added too.
            for (String s : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
                File f = new File(s).getAbsoluteFile();
                entries.add(f);
                entries.addAll(manifestClassPath(f));
            }
            // matches() needs the whole path to match. This include filter runs before the loader
            // URLs are added, so it never applies to them.
            entries.removeIf(f -> !f.getPath().matches(Constants.CLASSLOADING_CLASSFINDER_INCLUDE_REGEX));
        }
        if (Constants.CLASSLOADING_FEATURE_INCLUDE_FROM_CLASS_LOADER_URLS) {
            for (URL u : loader.getURLs()) {
                entries.add(new File(toFile(u)));
            }
        }
        // The exclude regex applies to entries from both sources.
        entries.removeIf(f -> f.getPath().matches(Constants.CLASSLOADING_EXCLUDE_FROM_PLUGINLOADER_REGEX));
        classes = new ArrayList<>();
        for (File entry : entries) {
            debug("scanning " + entry);
            for (String name : classNames(entry)) {
                try {
                    // initialize=false loads a class without running its static initializers, so
                    // the scan runs no plugin code.
                    classes.add(Class.forName(name, false, loader));
                } catch (ClassNotFoundException | LinkageError e) {
                    debug("skipped " + name + ": " + e);
                }
            }
        }
        return classes;
    }

    private static List<String> classNames(File entry) {
        List<String> names = new ArrayList<>();
        if (entry.isDirectory()) {
            Path root = entry.toPath();
            try (Stream<Path> files = Files.walk(root)) {
                // Paths become relative with '/' separators: root/a/b/C.class gives "a/b/C.class"
                // and then the name "a.b.C".
                files.map(p -> root.relativize(p).toString().replace(File.separatorChar, '/')).forEach(n -> addClassName(names, n));
            } catch (IOException e) {
                debug("cannot read " + entry + ": " + e);
            }
        } else if (entry.getName().endsWith(Constants.CLASSLOADING_FILETYPES[0])) {
            try (JarFile jar = new JarFile(entry)) {
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                    addClassName(names, e.nextElement().getName());
                }
            } catch (IOException e) {
                debug("cannot read " + entry + ": " + e);
            }
        }
        return names;
    }

    private static void addClassName(List<String> names, String path) {
        String type = Constants.CLASSLOADING_FILETYPES[1];
        // Entries under META-INF/ and names ending in "-info" plus the suffix, such as module-info
        // and package-info, are skipped; a nested class keeps its '$', as in "a.B$C".
        if (path.endsWith(type) && !path.startsWith("META-INF/") && !path.endsWith("-info" + type)) {
            names.add(path.substring(0, path.length() - type.length()).replace('/', '.'));
        }
    }

    /** The Class-Path entries of a jar's manifest (as the surefire booter and the program jar use). */
    private static List<File> manifestClassPath(File jarFile) {
        List<File> result = new ArrayList<>();
        if (!jarFile.isFile()) {
            return result;
        }
        try (JarFile jar = new JarFile(jarFile)) {
            Manifest m = jar.getManifest();
            String cp = m == null ? null : m.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
            // Class-Path is space-separated and each entry is relative to the jar's own URL:
            // "lib/a.jar" in /p/app.jar resolves to /p/lib/a.jar.
            for (String s : cp == null ? new String[0] : cp.trim().split("\\s+")) {
                result.add(new File(toFile(new URL(toURL(jarFile), s))).getAbsoluteFile());
            }
        } catch (IOException | IllegalArgumentException e) {
            debug("cannot read the manifest of " + jarFile + ": " + e);
        }
        return result;
    }

    /** The path of the jar holding c, or null when c comes from a folder. */
    public static String findContainingJar(Class<?> c) {
        try {
            CodeSource cs = c.getProtectionDomain().getCodeSource();
            // A missing code source or location gives null, and so does a folder location, because
            // only a regular file passes isFile.
            File f = cs == null || cs.getLocation() == null ? null : new File(toFile(cs.getLocation()));
            return f != null && f.isFile() ? f.getPath() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The URL of the jar in a jar:...!/... resource URL, or null when the resource is not in a jar. */
    public static URL getJarURLFromResource(URL resource) {
        if (resource == null || !"jar".equals(resource.getProtocol())) {
            return null;
        }
        String spec = resource.getPath();
        // For jar:file:/p/a.jar!/x/y.xml the path is file:/p/a.jar!/x/y.xml, which is cut at "!/"
        // to file:/p/a.jar; without "!/" the whole path is used.
        int end = spec.indexOf("!/");
        try {
            return new URL(end < 0 ? spec : spec.substring(0, end));
        } catch (MalformedURLException e) {
            return null;
        }
    }

    private static String classPathName(String name) {
        // Class loader names take no leading slash: "/conf/a.xml" becomes "conf/a.xml".
        return name.startsWith("/") ? name.substring(1) : name;
    }

    private static URL toURL(File f) {
        try {
            return f.toURI().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(f.getPath(), e);
        }
    }

    private static String toFile(URL u) {
        try {
            // File(URI) decodes escapes such as %20; for a URI it cannot take, such as a non-file
            // scheme or one with a query, the raw, still encoded URL path is returned instead.
            return new File(u.toURI()).getPath();
        } catch (Exception e) {
            return u.getPath();
        }
    }

    private static void debug(String msg) {
        // Scan messages go out at INFO, not DEBUG, and only when CLASSLOADING_DEBUG is set.
        if (Constants.CLASSLOADING_DEBUG) {
            Logger.getLogger(ResourceManager.class).info(msg);
        }
    }
}
