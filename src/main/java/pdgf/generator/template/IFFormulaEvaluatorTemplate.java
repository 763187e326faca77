/*
 * Compiles a condition into a subclass whose getValue body is SIGNATURE + condition + TAIL, so the
 * condition is a boolean Java expression over random, gc and the generator array. Unlike
 * FormulaEvaluatorTemplate, parent, property and staticValue are not parameters but public fields,
 * so configure must store them before getValue runs if the condition reads them. instance compiles
 * under id and reports failures as a ConfigurationException with the source. getDebugTemplate
 * rebuilds that source for a parse error.
 */
package pdgf.generator.template;

import java.text.ParseException;

import pdgf.core.dataGenerator.beans.GenerationContext;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.plugin.AbstractPDGFRandom;
import pdgf.plugin.Generator;
import pdgf.util.CompileableTemplateFactory;

/**
 * Compiled form of an IFGenerator condition: the condition is the initial value of "boolean
 * result", which is returned. parent, property and staticValue are set by configure.
 */
public abstract class IFFormulaEvaluatorTemplate {

    private static final String SIGNATURE = "public boolean getValue(" + AbstractPDGFRandom.class.getName() + " random, "
            + GenerationContext.class.getName() + " gc, Object[] generator) throws Exception {\n boolean result = ";
    private static final String TAIL = ";\n return result;\n}";

    public Generator parent;
    public PropertiesWrapper property;
    public Object staticValue;

    public void configure(Generator parent, PropertiesWrapper property, Object staticValue) {
        this.parent = parent;
        this.property = property;
        this.staticValue = staticValue;
    }

    /**
     * Declared to throw Exception so that condition code may call methods with checked exceptions.
     */
    public abstract boolean getValue(AbstractPDGFRandom random, GenerationContext gc, Object[] generator) throws Exception;

    public static IFFormulaEvaluatorTemplate instance(String id, String formula) throws ConfigurationException {
        String src = SIGNATURE + formula + TAIL;
        try {
            return CompileableTemplateFactory.instance().getTemplateClass(id, new String[] { src }, IFFormulaEvaluatorTemplate.class);
        } catch (Exception e) {
            throw new ConfigurationException(id + " condition does not compile: " + e.getMessage() + "\n" + src, e);
        }
    }

    public static String getDebugTemplate(String source, ParseException e) {
        return "Error in condition at position " + e.getErrorOffset() + ": " + e.getMessage() + "\n" + SIGNATURE + source + TAIL;
    }
}
