/*
 * Labels each row with the action that the current update performs on it, read from the generation
 * context. Each row gets both a text label and the action enum itself. The labels for new, change
 * and delete start as NEW, CHANGE and DELETE and can be replaced by the optional newName,
 * changeName and deleteName nodes. Rows not affected by the update always get the fixed
 * NOT_AFFECTED text.
 */
package pdgf.generator;

import pdgf.common.util.xml.XmlException;
import pdgf.core.dataGenerator.UpdateBlackBox;
import pdgf.core.dataGenerator.beans.FieldValueDTO;
import pdgf.core.dataGenerator.beans.GenerationContext;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.exceptions.GenerationException;
import pdgf.core.parser.StringParser;
import pdgf.plugin.AbstractPDGFRandom;
import pdgf.plugin.Generator;

/** 
 * Writes the name of the update action of the current update. <br>
 * <ul>
 * <li>{@link #NOT_AFFECTED} for rows not affected by this update</li>
 * <li>{@link #NEW}, {@link #CHANGE} and {@link #DELETE} names are configurable</li>
 * </ul> 
 */
public class UpdateActionTypeGenerator extends Generator {
    private final static String NOT_AFFECTED="NOT_AFFECTED";
    private final static String HISTORICAL="HISTORICAL";

    /**
     * Per-instance labels that the parsers below overwrite during configuration, before any value
     * is generated.
     */
    private String
                  NEW ="NEW",
                  DELETE="DELETE",
                  CHANGE="CHANGE";


	    // ***** PARSER *****
    private static final String NODE_PARSER_new="newName";
    private static final String NODE_PARSER_change="changeName";
    private static final String NODE_PARSER_delete="deleteName";
    
    private static final String NODE_PARSER_new_desc="newName";
    private static final String NODE_PARSER_change_desc="changeName";
    private static final String NODE_PARSER_delete_desc="deleteName";


    public UpdateActionTypeGenerator() throws ConfigurationException {
    	super("Simple Action type generator.");

    }

    /**
     * Nothing needs preparing here, because the labels are already final once parsing is done.
     */
    @Override
    public void initialize(int workers) throws ConfigurationException, XmlException {
	
	}

	@Override
    public void nextValue(AbstractPDGFRandom rng, GenerationContext generationContext, FieldValueDTO currentFieldValue){
		

		// The action comes from the update held by the generation context, so all fields generated
		// under the same update get the same label.
		UpdateBlackBox.ACTION action = generationContext.getUpdate().getAction();
		switch(action){
			case ACTION_CHANGE:
				// Stores the configured text together with the enum constant, so later consumers
				// can use either the label or the action itself.
				currentFieldValue.setBothValues(CHANGE, action);
				break;
			case ACTION_DELETE:
				currentFieldValue.setBothValues(DELETE, action);
				break;
			case ACTION_NEW:
				currentFieldValue.setBothValues(NEW, action);
				break;
			case NOT_AFFECTED:
				currentFieldValue.setBothValues(NOT_AFFECTED, action);
				break;
			// Any enum constant not listed above, for example one added to UpdateBlackBox.ACTION
			// later, stops generation with a GenerationException naming it.
			default:
				throw new GenerationException("Developer exception! Unhandled update ACTION enum switch case: '"+action.name()+"' check UpdateBlackBox.ACTION enum for new values.");
		}
    }

    @Override
    protected void initStage0_configParsers() throws ConfigurationException {
	
        // All three name nodes are optional; when one is absent, its label keeps its default text.
        addNodeParser(new StringParser(false,true,NODE_PARSER_new,NODE_PARSER_new_desc,this){
			@Override
			public void retrieveParsedValues(String value) throws XmlException,	ConfigurationException {
				NEW = value;
			}
		});
        addNodeParser(new StringParser(false,true,NODE_PARSER_change,NODE_PARSER_change_desc,this){
			@Override
			public void retrieveParsedValues(String value) throws XmlException,	ConfigurationException {
				CHANGE = value;
			}
		});
        addNodeParser(new StringParser(false,true,NODE_PARSER_delete,NODE_PARSER_delete_desc,this){
			@Override
			public void retrieveParsedValues(String value) throws XmlException,	ConfigurationException {
				DELETE = value;
			}
		});

	}


}
