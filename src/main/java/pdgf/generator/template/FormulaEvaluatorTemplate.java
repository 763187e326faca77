/*
 * Compiles a formula into a subclass whose getValue body is SIGNATURE + formula + TAIL, so the
 * formula is a Java double expression that can use random, parent, gc, the generator array and
 * property. instance hands that source to CompileableTemplateFactory under id and turns any
 * failure into a ConfigurationException carrying the full source. getDebugTemplate builds the same
 * source around a formula that failed to parse, for the error message.
 */
package pdgf.generator.template;

import java.text.ParseException;

import pdgf.core.dataGenerator.beans.GenerationContext;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.plugin.AbstractPDGFRandom;
import pdgf.plugin.Generator;
import pdgf.util.CompileableTemplateFactory;

/**
 * Compiled form of a FormulaGenerator formula: the formula is the initial value of "double
 * result", which is returned.
 */
public abstract class FormulaEvaluatorTemplate {

    private static final String SIGNATURE = "public double getValue(" + AbstractPDGFRandom.class.getName() + " random, "
            + Generator.class.getName() + " parent, " + GenerationContext.class.getName() + " gc, double[] generator, "
            + PropertiesWrapper.class.getName() + " property) {\n double result = ";
    private static final String TAIL = ";\n return result;\n}";

    public Object staticValue;

    public abstract double getValue(AbstractPDGFRandom random, Generator parent, GenerationContext gc, double[] generator, PropertiesWrapper property);

    public static FormulaEvaluatorTemplate instance(String id, String formula) throws ConfigurationException {
        // The formula is spliced in verbatim: "generator[0] * 2" gives the body "double result =
        // generator[0] * 2; return result;".
        String src = SIGNATURE + formula + TAIL;
        try {
            return CompileableTemplateFactory.instance().getTemplateClass(id, new String[] { src }, FormulaEvaluatorTemplate.class);
        } catch (Exception e) {
            throw new ConfigurationException(id + " formula does not compile: " + e.getMessage() + "\n" + src, e);
        }
    }

    public static String getDebugTemplate(String source, ParseException e) {
        return "Error in formula at position " + e.getErrorOffset() + ": " + e.getMessage() + "\n" + SIGNATURE + source + TAIL;
    }
}
