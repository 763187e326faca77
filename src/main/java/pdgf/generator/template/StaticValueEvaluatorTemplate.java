/*
 * Compiles a static value expression into a getStaticValue method that returns it, with parent and
 * property in scope. It compiles through CompileableTemplateFactory under id, and a compile
 * failure becomes a ConfigurationException with the generated source.
 */
package pdgf.generator.template;

import pdgf.core.exceptions.ConfigurationException;
import pdgf.plugin.Generator;
import pdgf.util.CompileableTemplateFactory;

/**
 * Compiled form of a staticValue expression, evaluated once at initialization; no expression
 * gives null.
 */
public abstract class StaticValueEvaluatorTemplate {

    public abstract Object getStaticValue(Generator parent, PropertiesWrapper property) throws Exception;

    public static StaticValueEvaluatorTemplate instance(String id, String source) throws ConfigurationException {
        String src = "public Object getStaticValue(" + Generator.class.getName() + " parent, " + PropertiesWrapper.class.getName()
                + " property) throws Exception {\n return " + (source == null ? "null" : source) + ";\n}";
        try {
            return CompileableTemplateFactory.instance().getTemplateClass(id, new String[] { src }, StaticValueEvaluatorTemplate.class);
        } catch (Exception e) {
            throw new ConfigurationException(id + " staticValue does not compile: " + e.getMessage() + "\n" + src, e);
        }
    }
}
