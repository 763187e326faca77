/*
 * Resolves a plugin name to a concrete class and creates it through its public no-argument
 * constructor. On the XML path the name comes from the node. If there is none and the requested
 * type is concrete, that type is used. The new element is then attached to its parent and its
 * first init stage runs on the node. findClass first searches the subclasses ResourceManager
 * reports, then tries Class.forName. An unknown name raises an error with spelling suggestions
 * taken from the same subclass list.
 */
package pdgf.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.List;

import org.w3c.dom.Node;

import pdgf.common.io.resources.ResourceManager;
import pdgf.common.util.xml.XMLUtil;
import pdgf.common.util.xml.XmlException;
import pdgf.core.dbSchema.Element;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.exceptions.InvalidElementException;
import pdgf.generator.PackageLocator;
import pdgf.plugin.PDGFPlugin;
import pdgf.util.text.suggest.MySpellChecker;

/**
 * Creates plugins by name: the full class name, or the simple name for classes in the package
 * pdgf.generator. In XML the name is the "name" attribute, or the part after '_' in
 * &lt;type_pluginName&gt;.
 */
public class ElementFactory {

    private static final ElementFactory INSTANCE = new ElementFactory();

    public static ElementFactory instance() {
        return INSTANCE;
    }

    public <T extends Element> T getElementInstance(Node node, Class<T> type, Element parent) throws XmlException, ConfigurationException {
        return getElementInstance(node, type, parent, null);
    }

    /** Creates the plugin named by node, attaches it to parent (if any) and parses node with the given config block. */
    public <T extends Element> T getElementInstance(Node node, Class<T> type, Element parent, String configBlock) throws XmlException, ConfigurationException {
        // The name attribute wins over the tag suffix; for example <output_Foo> gives "Foo".
        // Because the test is idx > 0, a tag that starts with '_' is not split.
        Node nameAttr = node.getAttributes().getNamedItem("name");
        String name = nameAttr != null ? nameAttr.getNodeValue() : null;
        int idx = node.getNodeName().indexOf('_');
        if (name == null && idx > 0) {
            name = node.getNodeName().substring(idx + 1);
        }
        Class<?> c;
        // Without a name, a concrete requested type is created itself; only an abstract type needs
        // a name.
        if (name == null && !Modifier.isAbstract(type.getModifiers())) {
            c = type;
        } else if (name == null) {
            throw new XmlException(XMLUtil.getXmlNodePath(node) + "\nNo " + type.getSimpleName() + " plugin named. Write <"
                + node.getNodeName() + " name=\"plugin\"> or <" + node.getNodeName() + "_plugin>");
        } else {
            c = findClass(name, type);
            if (c == null) {
                throw new XmlException(XMLUtil.getXmlNodePath(node) + "\nUnknown " + type.getSimpleName() + " plugin '" + name
                    + "'." + suggest(name, type));
            }
        }
        T e;
        try {
            // Needs a public no-argument constructor; if there is none, the NoSuchMethodException
            // reaches the second catch.
            e = type.cast(c.getConstructor().newInstance());
        } catch (InvocationTargetException ex) {
            // Exceptions thrown inside the constructor arrive wrapped; configuration and XML
            // errors are rethrown unwrapped so their own messages reach the user.
            if (ex.getCause() instanceof ConfigurationException) {
                throw (ConfigurationException) ex.getCause();
            }
            if (ex.getCause() instanceof XmlException) {
                throw (XmlException) ex.getCause();
            }
            throw new ConfigurationException(XMLUtil.getXmlNodePath(node) + "\nCannot create " + c.getName(), ex.getCause());
        } catch (ReflectiveOperationException ex) {
            throw new ConfigurationException(XMLUtil.getXmlNodePath(node) + "\nCannot create " + c.getName(), ex);
        }
        // The element is attached before its config is parsed; a child the parent rejects becomes
        // an XmlException that carries the node path.
        if (parent != null) {
            try {
                parent.addChild(e);
            } catch (InvalidElementException ex) {
                throw new XmlException(XMLUtil.getXmlNodePath(node) + "\n" + ex.getMessage());
            }
        }
        if (configBlock == null) {
            e.initStage1_parseConfig(node);
        } else {
            e.initStage1_parseConfig(node, configBlock);
        }
        return e;
    }

    /** An instance of the named plugin, made with its public no-argument constructor. */
    public Object getElementInstance(String pluginName) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        // Searches every PDGFPlugin implementation, so any kind of plugin can be made by name.
        Class<?> c = findClass(pluginName, PDGFPlugin.class);
        if (c == null) {
            throw new ClassNotFoundException("Unknown plugin '" + pluginName + "'." + suggest(pluginName, PDGFPlugin.class));
        }
        try {
            return c.getConstructor().newInstance();
        } catch (InvocationTargetException | NoSuchMethodException e) {
            InstantiationException ie = new InstantiationException("Cannot create " + c.getName());
            // The cause is the constructor's own exception, or the NoSuchMethodException when no
            // public no-argument constructor exists; IllegalAccessException and
            // InstantiationException pass through as declared.
            ie.initCause(e instanceof InvocationTargetException ? e.getCause() : e);
            throw ie;
        }
    }

    private static String suggest(String name, Class<?> type) {
        String[] s = MySpellChecker.suggest(name, Constants.DEFAULT_SPELL_SUGGESTION_COUNT, ResourceManager.instance().findSubclasses(type));
        // With no suggestions this returns an empty string, so the message ends at the period.
        return s == null || s.length == 0 ? "" : " Suggestions: " + String.join(", ", s);
    }

    private static Class<?> findClass(String name, Class<?> type) {
        // A known subclass matches by its full name, or by its simple name only when its package
        // is the same object (==) as PackageLocator's package.
        List<Class> plugins = ResourceManager.instance().findSubclasses(type);
        for (Class<?> c : plugins) {
            if (c.getName().equals(name) || (c.getPackage() == PackageLocator.class.getPackage() && c.getSimpleName().equals(name))) {
                return c;
            }
        }
        // Fallback: load the name as given, then prefixed with that package, with initialization,
        // through the context loader or this class's loader; wrong-typed or abstract classes are
        // passed over and load or link failures count as not found.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (String n : new String[] { name, PackageLocator.class.getPackage().getName() + '.' + name }) {
            try {
                Class<?> c = Class.forName(n, true, loader != null ? loader : ElementFactory.class.getClassLoader());
                if (type.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers())) {
                    return c;
                }
            } catch (ClassNotFoundException | LinkageError e) {
                // not this name
            }
        }
        return null;
    }
}
