package pdgf.core.dbSchema;

import pdgf.core.dataGenerator.beans.FieldValueDTO;
import pdgf.core.dataGenerator.beans.GenerationContext;
import pdgf.core.dataGenerator.beans.Update;
import pdgf.core.exceptions.ReferenceExecption;
import pdgf.plugin.AbstractPDGFRandom;
import pdgf.plugin.Generator;

public interface Reference {
	
	public void getIntraTupelReference( GenerationContext context, FieldValueDTO fvToCompute  ) throws ReferenceExecption;
	
	public FieldValueDTO getReferencedValue(long id, int updateID, GenerationContext gc);

	public GenerationContext getReferencedValue(long id, int updateID, GenerationContext gc, FieldValueDTO fvToCompute)
			throws ReferenceExecption;

	public GenerationContext getReferencedValue(long id, int updateID, GenerationContext gc, FieldValueDTO fvToCompute, Update update)
			throws ReferenceExecption;

	public Field getRefField();
	
	public Table getRefTable();

	public String getRefTableName();
	
	public boolean getRefTableIsIncrementalUpdateTable();

	public String getRefFieldName();

	public long getRandomExistingID(AbstractPDGFRandom random, int updateID);
	
	public long getRefTableMaxID( int updateID );
	
	public int getRefTableID();

	public boolean isIntraTupelReference();
	
	public Generator getReferencedGenerator();

	Generator.LastValueCache getLastValueCacheOfGenByID();

	void setAutoActivateLastValueCacheOnReferencedGenerator(
			boolean activate);
}
