/*
 * Emits a row number that keeps counting across updates: the base data uses the current row
 * unchanged, and each later update continues right after the highest row ID recorded for the
 * previous update.
 */
package pdgf.generator;

import pdgf.common.util.xml.XmlException;
import pdgf.core.dataGenerator.beans.FieldValueDTO;
import pdgf.core.dataGenerator.beans.GenerationContext;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.plugin.AbstractPDGFRandom;
import pdgf.plugin.Generator;
import pdgf.util.io.generator.LongWriteable;

public class GlobalRowGenerator extends Generator {

	public GlobalRowGenerator() throws ConfigurationException {
		super("This generator generates the global row over all updates.");
	}

	@Override
	public void initialize(int workers) throws ConfigurationException, XmlException {
	}

	/**
	 * One writeable per instance, set again on every call and handed to the field value.
	 */
	private LongWriteable lw = new LongWriteable();

	@Override
	public void nextValue(AbstractPDGFRandom rng, GenerationContext gc, FieldValueDTO currentFieldValue) {
		// Update ID 0 or below uses the current row directly; otherwise with a highest last-update
		// row ID of 99, row 0 gives 100 and row 4 gives 104.
		if (gc.getUpdateID() <= 0)
			currentFieldValue.setBothValues(lw.setValue(gc.getCurRow()));
		else
			currentFieldValue.setBothValues(lw.setValue(gc.getCurRow() + gc.getUpdate().getHighestRowIDLastUpdate() + 1));
	}

	@Override
	protected void initStage0_configParsers() throws ConfigurationException {
	}

}
