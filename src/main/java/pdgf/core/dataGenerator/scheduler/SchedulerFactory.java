package pdgf.core.dataGenerator.scheduler;

import org.w3c.dom.Node;

import pdgf.common.util.xml.XMLUtil;
import pdgf.common.util.xml.XmlException;
import pdgf.core.dbSchema.Project;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.plugin.Scheduler;
import pdgf.util.StaticHelper;

@Deprecated
public final class SchedulerFactory {

    private static final SchedulerFactory instance = new SchedulerFactory();
    private static final String superClass = Scheduler.class.getName();

    private SchedulerFactory() {
    }

    /**
     * Creates a scheduler, ready for use.
     * 
     * @param node
     *            scheduler xml configuration
     * @param project
     *            parent project for the scheduler
     */
    public Scheduler getScheduler(Node node, Project project) throws XmlException, ConfigurationException {
        Scheduler sched = null;
        try {
            sched = getScheduler(XMLUtil.getXmlNodeNameAttr(node));
        } catch (ClassNotFoundException e) {
            throw new XmlException(project.getNodeInfo() + e.getMessage());
        }

        sched.setParent(project);
        sched.initStage1_parseConfig(node);
        return sched;
    }

    /**
     * creates an empty scheduler from class (scheduler name for example)
     * 
     * @param className
     * @return Scheduler
     * @throws ClassNotFoundException
     */
    public Scheduler getScheduler(String className) throws ClassNotFoundException {
        if (className == null || className.isEmpty()) {
            throw new ClassNotFoundException(""
                    + StaticHelper.d("")
                    + "");
        }
        ClassLoader classLoader = SchedulerFactory.class.getClassLoader();
        Class<?> aclass = null;
        // a plain class name that can't be loaded is retried inside this package
        try {
            aclass = classLoader.loadClass(className);
        } catch (ClassNotFoundException e) {
            if (!className.contains("" + StaticHelper.d("") + "")) {
                return getScheduler(this.getClass().getPackage().getName() + '.' + className);
            } else {
                throw new ClassNotFoundException("" + StaticHelper.d("") + "" + className
                        + "" + StaticHelper.d("") + "");
            }
        }
        /* class could be found, but does it extend Scheduler.class? */
        boolean isSubClass = false;
        Class subclass = aclass;
        Class superclass = subclass.getSuperclass();
        while (superclass != null) {
            if (superclass.getName().equals(superClass)) {
                isSubClass = true;
                break;
            }
            subclass = superclass;
            superclass = subclass.getSuperclass();
        }
        if (!isSubClass) {
            throw new ClassNotFoundException("" + StaticHelper.d("") + "" + aclass + ""
                    + StaticHelper.d("") + "" + superClass);
        }
        try {
            return (Scheduler) aclass.newInstance();
        } catch (InstantiationException e) {
            throw new ClassNotFoundException("" + StaticHelper.d("") + "" + aclass + ""
                    + StaticHelper.d("") + "" + e.getMessage());
        } catch (IllegalAccessException e) {
            throw new ClassNotFoundException("" + StaticHelper.d("") + "" + aclass + ""
                    + StaticHelper.d("") + ""
                    + e.getMessage());
        }
    }

    public static SchedulerFactory instance() {
        return instance;
    }
}
