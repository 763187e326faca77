/*
 * Takes the value left in the field by an optional subgenerator and surrounds it with a static
 * prefix and/or postfix from the configuration, writing the combined string back into the field
 * value. The two node parsers fill prefix and postfix. initialize then writes the prefix into a
 * reused buffer and remembers its length. On each call, nextValue cuts the buffer back to that
 * length before appending the new value and the postfix.
 */
package pdgf.generator;

import org.w3c.dom.Node;

import pdgf.common.util.xml.XmlException;
import pdgf.core.dataGenerator.beans.FieldValueDTO;
import pdgf.core.dataGenerator.beans.GenerationContext;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.parser.AbstractParser;
import pdgf.plugin.AbstractPDGFRandom;
import pdgf.plugin.Generator;

public class PrePostfixGenerator extends Generator {

	private final String NODE_PARSER_prefix = "prefix";
	private final String NODE_PARSER_postfix = "postfix";

	private String prefix = null;
	private String postfix = null;

	public PrePostfixGenerator() throws ConfigurationException {
		super("Pre- or postfixes a generated value with a static string");
	}
	
	/**
	 * Reused for every value; its first bufferOffset characters always hold the prefix once
	 * initialize has run.
	 */
	private StringBuilder buf = new StringBuilder(); 
	/**
	 * Stays 0 when no prefix is configured, so resetting to it empties the whole buffer.
	 */
	private int bufferOffset;
	private boolean appendPostfix;
	
	@Override
	public void initialize(int workers) throws ConfigurationException,
			XmlException {
		
		// Prefix and postfix are read here, so the node parsers must have run before initialize.
		if(prefix != null){
			buf.append(prefix);
			bufferOffset = buf.length();
		}
		
		appendPostfix = postfix != null;
	}
	
	@Override
	protected void initStage0_configParsers()
			throws ConfigurationException {
		 
		// Declares the subgenerator count for this generator with the bounds 0 and 1.
		this.setSubGeneratorsUsed(0, 1);
		addNodeParser(new PrefixNodeParser(false, true, this));
		addNodeParser(new PostfixNodeParser(false, true, this));
	}

	private class PrefixNodeParser extends AbstractParser {
		public PrefixNodeParser(boolean required, boolean used,
				PrePostfixGenerator parent) throws ConfigurationException {
			super(required, used, NODE_PARSER_prefix, parent,
					"Sets the prefix");
		}

		@Override
		protected void parse(Node node) throws XmlException,
				ConfigurationException {

			// getTextContent returns the node's text verbatim, so surrounding whitespace in the
			// XML becomes part of the prefix.
			prefix = node.getTextContent();
			
		}
	};

	private class PostfixNodeParser extends AbstractParser {
		public PostfixNodeParser(boolean required, boolean used,
				PrePostfixGenerator parent) throws ConfigurationException {
			super(required, used, NODE_PARSER_postfix, parent,
					"Sets the postfix");
		}

		@Override
		protected void parse(Node node) throws XmlException,
				ConfigurationException {
			postfix = node.getTextContent();
		}
	}

	

	@Override
	public void nextValue(AbstractPDGFRandom rng,
			GenerationContext gc, FieldValueDTO currentFieldValue)
			throws Exception {
		
		runSubGeneratorIfPresent(0, rng, gc, currentFieldValue);
		
		// The local alias refers to the same instance buffer, so the prefix set in initialize is
		// still present.
		StringBuilder buf = this.buf;
		// reset buffer to the prefix
		buf.setLength(bufferOffset);
		
		// append the new value to the buffer
		buf.append(currentFieldValue.getValue());

		// For example, prefix "ID-", value 42 and postfix "_x": the buffer is cut to "ID-" and
		// then becomes "ID-42_x".
		if(appendPostfix){
			// append postfix
			buf.append(postfix);
		}
		
		// replace the field value with the combined string
		currentFieldValue.setValue(buf.toString());
	}

}
