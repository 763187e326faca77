package pdgf.generator.template;

import pdgf.core.dataGenerator.beans.FieldValueDTO;
import pdgf.core.dataGenerator.beans.GenerationContext;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.plugin.AbstractPDGFRandom;
import pdgf.plugin.Generator;
import pdgf.util.CompileableTemplateFactory;

/**
 * Compiled form of a TemplateGenerator's getValue code, which writes its result into fvdto.
 * The code can read staticValue and parent and run sub generator i with generator(i, rng, gc, fvdto).
 */
public abstract class NextValueTemplate {

    protected Object staticValue;
    protected Generator parent;

    /**
     * Must run before getValue: generator(...) dereferences parent.
     */
    public void initialize(Object staticValue, Generator parent) {
        this.staticValue = staticValue;
        this.parent = parent;
    }

    public abstract void getValue(AbstractPDGFRandom rng, FieldValueDTO fvdto, GenerationContext gc) throws Exception;

    /** Runs sub generator i of the parent into fvdto and returns fvdto. */
    protected FieldValueDTO generator(int i, AbstractPDGFRandom rng, GenerationContext gc, FieldValueDTO fvdto) throws Exception {
        // This also stores the value in the sub generator's last value cache; an index past the
        // sub generators throws.
        parent.runSubGenerator(i, rng, gc, fvdto);
        return fvdto;
    }

    public static String getMethodSignature() {
        return "public void getValue(" + AbstractPDGFRandom.class.getName() + " rng, " + FieldValueDTO.class.getName() + " fvdto, "
                + GenerationContext.class.getName() + " gc) throws Exception {";
    }

    public static String getMethodTail() {
        return "}";
    }

    public static NextValueTemplate instance(String id, String code) throws ConfigurationException {
        // The code is a method body of statements, not an expression. The newlines keep a trailing
        // line comment in it from hiding the closing brace.
        String src = getMethodSignature() + "\n" + code + "\n" + getMethodTail();
        try {
            return CompileableTemplateFactory.instance().getTemplateClass(id, new String[] { src }, NextValueTemplate.class);
        } catch (Exception e) {
            throw new ConfigurationException(id + " getValue code does not compile: " + e.getMessage() + "\n" + src, e);
        }
    }
}
