package pdgf.core.dbSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pdgf.Controller;
import pdgf.common.NumberUtils;
import pdgf.common.util.xml.XMLUtil;
import pdgf.common.util.xml.XmlException;
import pdgf.core.dataGenerator.UpdateBlackBox;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.exceptions.InvalidElementException;
import pdgf.core.parser.AbstractParser;
import pdgf.core.parser.BooleanParser;
import pdgf.core.parser.DoubleParser;
import pdgf.core.parser.LongParser;
import pdgf.core.parser.OutputNodeParser;
import pdgf.core.parser.SchedulerNodeParser;
import pdgf.core.parser.StringParser;
import pdgf.plugin.Output;
import pdgf.plugin.Scheduler;
import pdgf.util.ElementFactory;
import pdgf.util.StaticHelper;

/**
 * This class represents the <b><tt>table</tt></b> schema element.
 * <p>
 * This class is the parent of all fields.
 */
public class Table extends Element<Project>
{
    private static final Logger 	log = Logger.getLogger( Table.class );
    
    /**
    * Needed to represent the xml-node- and attributes and its description in 
    * the scheme
    */
    
    //Attributes for table nodes
    public static final String ATTRIBUTE_PARSER_type 		= "" + StaticHelper.d("") + "";

    //Node-parsers for table nodes
    public static final String NODE_PARSER_table 			= "" + StaticHelper.d("") + "";
    public static final String NODE_PARSER_fields			= "" + StaticHelper.d("") + "";
    public static final String NODE_PARSER_fixedSize 		= "" + StaticHelper.d("") + "";
    public static final String NODE_PARSER_exclude 		= "" + StaticHelper.d("") + "";
    public static final String NODE_PARSER_updateBB			= "" + StaticHelper.d("") + "";
    public static final String NODE_PARSER_subTable 		= "" + StaticHelper.d("") + "";
    public static final String NODE_PARSER_size 			= "" + StaticHelper.d("") + "";
    
    //Node-parsers representing only table-specific static elements of the schema
    public static final String NODE_PARSER_static 			= "" + StaticHelper.d("") + "";
    
    //Node-parsers representing table-specific generation elements
    public static final String Node_PARSER_sameSeedAs		= "" + StaticHelper.d("") + "";
   
    //Update-parsers for nodes
    public static final String NODE_PARSER_isIncremental 	= "" + StaticHelper.d("") + "";
    public static final String NODE_PARSER_updateLastID 	= "" + StaticHelper.d("") + "";
    public static final String NODE_PARSER_updateFirstID 	= "" + StaticHelper.d("") + "";
    public static final String NODE_PARSER_newPercentage 	= "" + StaticHelper.d("") + "";
    public static final String NODE_PARSER_changedPercentage = "" + StaticHelper.d("") + "";
    public static final String NODE_PARSER_deletePercentage 	= "" + StaticHelper.d("") + "";
    public static final String NODE_PARSER_minUpdateSize 	= "" + StaticHelper.d("") + "";

    //Descriptions for update-node-parsers
    public static final String NODE_PARSER_updateLastID_desc 	= "" +
			StaticHelper.d("") + "";
    public static final String NODE_PARSER_updateFirstID_desc 	= "" +
			StaticHelper.d("") + "";
    public static final String NODE_PARSER_newPercentage_desc 	= "" +
			StaticHelper.d("") + "";
    public static final String NODE_PARSER_changedPercentage_desc 	= "" +
			StaticHelper.d("") + "";
    public static final String NODE_PARSER_deletePercentage_desc 	= "" +
			StaticHelper.d("") + "";
    
    public static final String NODE_PARSER_minUpdateSize_desc 	= "" +
			StaticHelper.d("")
    		+ "" + Table.NODE_PARSER_newPercentage + "" + StaticHelper.d("") + ""
    		+ Table.NODE_PARSER_changedPercentage + "" + StaticHelper.d("") + ""
    		+ Table.NODE_PARSER_changedPercentage + ""
        	+ StaticHelper.d("")
        	+ "";
    public static final String NODE_PARSER_isIncremental_desc 	= "" +
			StaticHelper.d("") + "";
    public static final String Node_PARSER_sameSeedAs_desc 	= "" +
			StaticHelper.d("") + "";
    
    private static final String NODE_PARSER_size_desc = "" 
    		+ StaticHelper.d("") + ""
    		+ Table.NODE_PARSER_isIncremental + "" + StaticHelper.d("") + ""
    		+ Table.NODE_PARSER_size + ""
    		+ StaticHelper.d("")
    		+ "" + Table.NODE_PARSER_minUpdateSize + "" + StaticHelper.d("") + ""
    		+ Table.NODE_PARSER_deletePercentage + "" + StaticHelper.d("") + "";
    
    private static final String ATTRIBUATE_PARSER_Name_desc = "" 
    		+ StaticHelper.d("") + "";

    public static final int LAST_TABLE_ID = -2147483647;
    
    /**
    * Represents the currently valid types of tables
    */
    public enum Type 
    {	
    	/**
    	* default standard-table that doesn't need any further information
    	*/
    	Standard("" + StaticHelper.d("") + ""),
    	/**
    	* a composite-table consists of a number of sub tables.
    	*/
    	Composite("" + StaticHelper.d("") + ""),
    	/**
    	* a table that generates incremental updates.
    	*/
    	Update("" + StaticHelper.d("") + ""),
    	/**
    	* a composite-table that generates incremental updates.
    	*/
    	CompositeUpdate("" + StaticHelper.d("") + "");
    	
    	private final String type;
    	
    	Type(String type)
    	{
    		this.type = type;
    	}
    	
    	public String getType()
    	{
    		return type;
    	}
    	@Override
    	public String toString()
    	{
    		return type;
    	}
        public static String availableTypesAsString() 
        {
            StringBuilder availableTypes = new StringBuilder();
            for(Type t : values()){
                availableTypes.append(t.toString()).append("" + StaticHelper.d("") + "");
            }
            return availableTypes.toString();
        }
        
        public static String[] availableTypesAsArray(){
            Type[] vals = Type.values();
            String[] result = new String[vals.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = vals[i].toString();
            }
            return result;
        }

        public static Type getDefault(){
            return Type.Standard;
        }
        
        public static Type getType(String type) 
        {
        	for(Type t : values())
        	{
        		if(t.toString().equalsIgnoreCase(type))
        			return t;
        	}
        	return Type.Standard;
        }
    }

    /**
     * Represents the default value of the tableType, that ensures that simple
     * tables can be used without any special type quirks.
     */
    private Type tableType = Type.getDefault();
    
    /**
     * Determines if a table is handled as a static table.
     */
    private boolean isStatic = false;
    
    /**
     * Determines if a table is excluded and should be ignored.
     */
    private boolean isExcluded = false;
    
    /**
     * The id of the table.
     */
    private int tableID = Integer.MIN_VALUE;
    
    /**
     * Number of rows of this table.
     */
    private long size = Integer.MIN_VALUE;
    
    
    /**
     * Last ID of incremental updates
     */
    private int updateLastID = Integer.MIN_VALUE;

    /**
     * First ID of incremental updates
     */
    private int updateFirstID = Integer.MIN_VALUE;
    
    /**
     * Percentage of new rows per update.
     * Percentage ranges from 0 to 100.
     */
    private double newPercentage = Double.NaN;
    
    /**
     * Percentage of random changed rows per update.
     * Percentage ranges from 0 to 100.
     */
    private double changedPercentage = Double.NaN;
    
    /**
     * Percentage of random deleted rows per update.
     * Percentage ranges from 0 to 100.
     */
    private double deletePercentage = Double.NaN;
    
    /**
     * Minimum number of new rows per update.
     */
    private long minNewRowsPerUpdate = Integer.MIN_VALUE;
    
    /**
     * The fields of this table.
     */
    private Field[] fields;
    
    /**
     * Maps the name of a field to the corresponding field id.
     */
    private HashMap<String, Integer> fieldIDs = new HashMap<String, Integer>();
    
    /**
     * Contains every update relevant information.
     */
    private UpdateBlackBox updateBlackBox = null;
    
    /**
     * <p/> Important to <b><tt>Composite</tt></b> tables. 
     * Contains the names of the subTables.
     */
    private String[] subTableNames = null;

    /**
     * Important to <b><tt>Composite</tt></b> tables. Contains the subTables.
     */
    private Table[] subTables = null;
    
    /**
     * Reference to the other table to get the tableSeed
     */
    private Table sameSeedAsTable = null;
    
    /**
     * Table name of the table we want the same tableSeed
     */
    private String sameSeedAsTableName = null;
    
    /**
     * Main constructor for the ParserObject
     */
	public Table(Project parent) throws XmlException, ConfigurationException 
	{
		super(NODE_PARSER_table, "" + StaticHelper.d("") + "", parent);
	}

    /**
    * dummyConstructor
    */
	public Table() throws ConfigurationException 
	{
		super(NODE_PARSER_table, "" + StaticHelper.d("") + "");
	}

	
	/**
	 * Processes the parsed values before the node relations are set up.
	 */
	@Override
	public void initStage2_NodeRelations() throws XmlException, ConfigurationException 
	{
		initStage1_1_GetValuesFromGenericParser();
        super.initStage2_NodeRelations();
	}
	
	/**
	 * Checks the plausibility of the xml scheme file and represents this values into
	 * variables for further processing.
	 * @throws ConfigurationException
	 * @throws XmlException 
	 */
    public void initStage1_1_GetValuesFromGenericParser() throws ConfigurationException, XmlException
    {
    	//Update-System relevant checks
    	if(isIncrementalUpdate())
    	{
    		//A negative first ID is reset to 0, other wrong values are collected as errors.
        	StringBuilder err = new StringBuilder();
        	if(updateFirstID < 0)
        		updateFirstID = 0;
        	if(updateFirstID > updateLastID)
        		err.append('<').append(NODE_PARSER_updateFirstID)
        			.append("" + StaticHelper.d("") + "")
        			.append(NODE_PARSER_updateLastID)
        			.append("" + StaticHelper.d("") + "");
        	if(Double.isNaN(newPercentage) || newPercentage < 0 || newPercentage > 100)
        		err.append('<').append(NODE_PARSER_newPercentage)
        			.append("" + StaticHelper.d("") + "")
        			.append(newPercentage)
        			.append("" + StaticHelper.d("") + "");
        	if(Double.isNaN(changedPercentage) || changedPercentage < 0 || changedPercentage > 100)
        		err.append('<').append(NODE_PARSER_changedPercentage)
        				.append("" + StaticHelper.d("") + "")
        				.append(changedPercentage)
        				.append("" + StaticHelper.d("") + "");
        	if(Double.isNaN(deletePercentage) || deletePercentage < 0 || deletePercentage > 100)
        		err.append('<').append(NODE_PARSER_deletePercentage)
        				.append("" + StaticHelper.d("") + "")
        				.append(deletePercentage)
        				.append("" + StaticHelper.d("") + "");
        	if(minNewRowsPerUpdate == Integer.MIN_VALUE || minNewRowsPerUpdate < 1)
        		err.append('<').append(NODE_PARSER_minUpdateSize)
        				.append("" + StaticHelper.d("") + "")
        				.append(minNewRowsPerUpdate)
        				.append("" + StaticHelper.d("") + "");
        	if(updateLastID == Integer.MIN_VALUE || updateLastID < 0)
        		err.append('<').append(NODE_PARSER_updateLastID)
        				.append("" + StaticHelper.d("") + "")
        				.append(updateLastID)
        				.append("" + StaticHelper.d("") + "");
        	if(!NumberUtils.compareDoubleWithPrecision(100.0, newPercentage+deletePercentage+changedPercentage) )
        	{
        		err.append("" + StaticHelper.d("") + "")
        			.append(NODE_PARSER_changedPercentage)
        			.append("" + StaticHelper.d("") + "")
        			.append(changedPercentage)
        			.append("" + StaticHelper.d("") + "")
        			.append(NODE_PARSER_deletePercentage)
        			.append("" + StaticHelper.d("") + "")
        			.append(deletePercentage)
        			.append("" + StaticHelper.d("") + "")
        			.append(NODE_PARSER_newPercentage)
        			.append("" + StaticHelper.d("") + "")
        			.append(newPercentage)
        			.append("" + StaticHelper.d("") + "")
        			.append(newPercentage + deletePercentage + changedPercentage);
        	}
        	if(err.length()!=0)
        		throw new XmlException(getNodeInfo() + "" + StaticHelper.d("") + ""
        			+ NODE_PARSER_isIncremental + ""
        			+ StaticHelper.d("")
        			+ "" + err.toString());
    	}

    	//Only if this is not a clone and the generation config has been loaded
    	if(!getProject().isClone() && getProject().isGenerationConfigLoaded())
    	{
        	SchedulerNodeParser snp = (SchedulerNodeParser) getNodeParser("scheduler", "generation");
            Scheduler tableSpecificScheduler;
            //If there is a scheduler defined in the generationBlock
            //we will use this scheduler, otherwise we generate 
            //one from defaultScheduler.
            if(snp.isExecuted())
            {
            	tableSpecificScheduler = snp.getScheduler();
            	snp.setScheduler(null);
            }
            else
            	tableSpecificScheduler = SchedulerNodeParser.getNewScheduler(getParent().getDefaultSchedulerNode());
            
        	if(isIncrementalUpdate() && !tableSpecificScheduler.updatesSupported())
        		throw new XmlException(getNodeInfo() + ""
        			+ StaticHelper.d("")
        			+ "" + tableSpecificScheduler.getNodeInfo() + ""
        			+ StaticHelper.d("") + "");
        	
            getParent().setTableScheduler(tableID, tableSpecificScheduler);
            tableSpecificScheduler.setSchedulerID(tableID);
            try{
            	addChild(tableSpecificScheduler);
            } catch(InvalidElementException e){
            	throw new XmlException(getNodeInfo()+e.getMessage());
            }
            
        	OutputNodeParser onp 	= (OutputNodeParser) getNodeParser("output", "generation");
        	
            Output tableSpecificOutput;
            //If there is an output defined in the generationBlock
            //we will use this output, otherwise we generate 
            //one from defaultOutput.
            if(onp.isExecuted() && (tableSpecificOutput=onp.getOutput()) != null)
            {
            	tableSpecificOutput.setOutputID(tableID);
            	onp.setOutput(null);
            }
            else
        	{
        		tableSpecificOutput =  OutputNodeParser.getNewOutput(getParent().getDefaultOutputNode(), this);
        		tableSpecificOutput.setOutputID(tableID);
        	} 
            
            getParent().setTableOutput(tableID, tableSpecificOutput);
            try{
            	addChild(tableSpecificOutput);
            } catch(InvalidElementException e){
            	throw new XmlException(getNodeInfo()+e.getMessage());
            }
    	}
    	
    	
    	//updateBlackBox initialization if table is incremental
    	if(isIncrementalUpdate())
    	{

    		UpdateBBParser ubbParser = (UpdateBBParser) getNodeParser(NODE_PARSER_updateBB);
		
			if(updateBlackBox ==null)
			{
		    	updateBlackBox = new UpdateBlackBox();
				try{
					 addChild(updateBlackBox);
				}catch(InvalidElementException e) {
					throw new ConfigurationException(
						XMLUtil.getXmlNodePath(ubbParser.getLastNode()) + ""
						+ StaticHelper.d("") + "" + e.getMessage());
				}
			}
    	}
    }


    /**
     * This step attaches formerly generated parents to the composite informations
     * of this table.
     * @throws XmlException If a subtable could not be found.
     */
    @Override
    protected void initStage3_Referenzes() throws XmlException, ConfigurationException
    {
    	Project p = getProject();
    	if (tableType == Type.Composite || tableType == Type.CompositeUpdate) 
    	{
            if (subTableNames == null || subTableNames.length <= 0) 
            {
            	StringBuilder sb =new StringBuilder();
            	sb.append(getNodeInfo());
            	sb.append(' ').append(ATTRIBUTE_PARSER_type);
				sb.append("" + StaticHelper.d("") + "").append(tableType);
				sb.append(""
						+ StaticHelper.d("")
						+ "");
				sb.append("" + StaticHelper.d("") + "").append(getNodeTagName())
					.append(' ')
					.append("name")
					.append("" + StaticHelper.d("") + "").append(getName())
					.append("" + StaticHelper.d("") + "");
				sb.append("" + StaticHelper.d("") + "")
        		.append(Project.NODE_PARSER_tables)
        		.append('>');
				sb.append("" + StaticHelper.d("") + "")
					.append(NODE_PARSER_table);
				sb.append(' ').append("name")
					.append("" + StaticHelper.d("") + "");
				sb.append("" + StaticHelper.d("") + "");
				sb.append("" + StaticHelper.d("") + "")
					.append(Project.NODE_PARSER_tables)
					.append('>');
				throw new XmlException(sb.toString());
            }
            subTables = new Table[subTableNames.length];
            for (int i = 0; i < subTableNames.length; i++) 
            {
                Table refTable = p.getTable(subTableNames[i]);
                if (refTable == null)
                	throw new XmlException(getNodeInfo() + "" + StaticHelper.d("")
                			+ "" + "" + StaticHelper.d("") + ""
                			+ subTableNames[i] + ""
                			+ StaticHelper.d("") + "");
                subTables[i] = refTable;
            }
        }

    	//searching for the table to add as a reference for the seed
		StringParser sameSeedAsParser = 
    			(StringParser) getNodeParser(Node_PARSER_sameSeedAs);
		
		//If the table has a reference
    	if (sameSeedAsTableName != null && !sameSeedAsTableName.isEmpty()) 
        {
    		//Assign the reference of table to generate the same data
    		setSameSeedAsTable(getParent().getTable(sameSeedAsTableName));
    		
    		//If the table was not found.
			if(sameSeedAsTable==null)
				error(sameSeedAsParser.getLastNode(),
					"" + StaticHelper.d("") + "" + sameSeedAsParser.getText() + ""
					+ StaticHelper.d("") + "");

			//Check if the table is referencing itself
			if(sameSeedAsTable == this)
				error(sameSeedAsParser.getLastNode(),
					XMLUtil.getXmlNodePath(sameSeedAsParser.getLastNode()) + ""
					+ StaticHelper.d("") + ""
					+ getNodeInfo() + "" + StaticHelper.d("") + ""
					+ sameSeedAsTable.getName() + "" + StaticHelper.d("") + ""
					+ sameSeedAsTableName + "" + StaticHelper.d("") + "");

        }
    	super.initStage3_Referenzes();
    }

    @Override
    public void initStage7_SuperclassInitialize(int workers)throws ConfigurationException, XmlException 
    {
    }
    
	@Override
	public void initialize(int workers)throws ConfigurationException, XmlException 
	{	
	}

    /**
     * Returns the type of the table.
     *
     * @return The table type.
     */
    public Type getTableType() 
    {
        return tableType;
    }

    
    /**
     * Returns the ID of a column.
     *
     * @param field The field.
     */
    public int getFieldID(Field field) 
    {
        return fieldIDs.get(field.getName()).intValue();
    }

    /**
     * Returns the ID of a field.
     *
     * @param field The fieldName.
     */
    public int getFieldID(String field) 
    {
        return fieldIDs.get(field).intValue();
    }

    /**
     * Returns the seed of a column.
     *
     * @param nameOfField The name of the needed field.
     */
    public long getFieldSeed(String nameOfField) 
    {
        return getFieldRNGSeed(fieldIDs.get(nameOfField).intValue());
    }

    /**
     * Returns the seed of a column.
     *
     * @param field The field.
     */
    public long getFieldSeed(Field field) 
    {
        return getFieldRNGSeed(fieldIDs.get(field.getName()).intValue());
    }

    /**
     * Returns the seed of the field with the given number, derived from the
     * seed of this table.
     * 
     * @return fieldSeed
     */
    public long getFieldRNGSeed(int fieldNo) 
    {
    	//Check if seed is already generated 
        if (seed == null)
        {
            seed = getParent().getTableSeed(getTableID());
        }

        //Get the fieldSeed to this tableSeed
        getRNG().setSeed(seed);
        return getRNG().nextLong(fieldNo + 1);
    }

    /**
     * Returns the field by its name.
     *
     * @param name The name of the field.
     * @return The field or <code>null</code> if the field with the given name does not exist.
     */
    public Field getField(String name) 
    {
        Integer i = fieldIDs.get(name);
        return (i == null ? null : fields[i.intValue()]);
    }

    /**
     * Returns the field by its id.
     *
     * @param id The id of the field.
     * @return The field.
     */
    public Field getField(int id) 
    {
        return fields[id];
    }

    /**
     * Returns all fields.
     *
     * @return The fields.
     */
    public Field[] getFields() 
    {
        return fields;
    }

    /**
     * setTableID sets the ID of a table.
     */
    public void setTableID(int tableID) 
    {
        this.tableID = tableID;
    }

    /**
     * Returns the ID of a table.
     *
     * @return The table ID.
     */
    public int getTableID() 
    {
        return tableID;
    }
    
    public boolean isIncrementalUpdate()
    {
    	return tableType == Type.Update || tableType == Type.CompositeUpdate;
    }

    /**
     * @return Percentage of new rows per update
     */
    public double getNewPercentage()
    {
    	return newPercentage;
    }

    /**
     * @param newPercentage Percentage of new rows per update
     */
    public void setNewPercentage(double newPercentage)
    {
    	this.newPercentage = newPercentage;
    }

    /**
     * @return Percentage of changed rows per update
     */
    public double getChangedPercentage()
    {
    	return changedPercentage;
    }

    /**
     * @param changedPercentage Percentage of changed rows per update.
     */
    public void setChangedPercentage(double changedPercentage)
    {
    	this.changedPercentage = changedPercentage;
    }

    /**
     * @return Percentage of deleted rows per update
     */
    public double getDeletePercentage()
    {
    	return deletePercentage;
    }

    /**
     * @param deletePercentage Percentage of deleted rows per update.
     */
    public void setDeletePercentage(double deletePercentage)
    {
    	this.deletePercentage = deletePercentage;
    }

    
    public long getMinNewRowsPerUpdate() 
    {
		return minNewRowsPerUpdate;
	}

    /**
     * Sets minimum number of new IDs per update
     * @param minNewIDsPerUpdate
     */
	public void setMinNewRowsPerUpdate(long minNewIDsPerUpdate) {
		this.minNewRowsPerUpdate = minNewIDsPerUpdate;
	}
    
    /**
     * Sets the first ID of updates
     * @param updateFirstID
     */
    public void setUpdateFirstID(int updateFirstID)
    {
    	this.updateFirstID = updateFirstID;
    }

    
    /**
     * @return The first ID of updates
     */
    public int getUpdateFirstID()
    {
    	return updateFirstID;
    }
    
    
    /**
     * @return The last ID of updates
     */
    public int getUpdateLastID()
    {
    	return updateLastID;
    }
    
    /**
     * Sets the last ID of updates
     * @param updates
     */
    public void setUpdateLastID(int updates) {
		this.updateLastID = updates;
	}

    /**
     * Sets whether this table is handled as a static table.
     * @param static1 Set to true if table needs to be handled as static
     */
    public void setStatic(boolean static1) 
    {
    	isStatic = static1;
	}

    /**
     * Returns true if this table is/needs to be handled as a static table.
     * @return
     */
	public boolean isStatic() {
		return isStatic;
	}
	
    /**
     * Sets whether this table is excluded.
     * @param isExcluded Set to true if table should be ignored.
     */
    public void setExcluded(boolean isExcluded) 
    {
    	this.isExcluded = isExcluded;
	}

    /** Returns the scheduler of this table. */
	public Scheduler getScheduler() 
	{
		return getParent().getTableScheduler(getTableID());
	}

    /** Returns the output of this table. */
	public Output getOutput() 
	{
		return getParent().getTableOutput(getTableID());
	}

    /**
     * Returns true if this table is excluded. (should be ignored)
     * @return
     */
	public boolean isExcluded() 
	{
		return isExcluded;
	}
	

    /**
     * Returns a subtable by its name.
     *
     * @param name The name of the subTable.
     * @return The subtable or <code>null</code> if the subTable with the given name does not exist.
     */
    public Table getSubTable(String name)
    {
        for (Table t : subTables) 
        {
            if (t.getName().equals(name)) 
            {
                return t;
            }
        }
        return null;
    }
    
    /**
     * Returns a subTable by its id.
     *
     * @param id The id of the subTable.
     * @return The subTable.
     */
    public Table getSubTable(int id) 
    {
        return subTables[id];
    }

    /**
     * Returns all subTables.
     *
     * @return The subTables.
     */
    public Table[] getSubTables() 
    {
        return subTables;
    }

	public UpdateBlackBox getUpdateBlackBox() 
	{
		return updateBlackBox;
	}
	
    /**
     * Initializes the fields given by an arrayList.
     *
     * @param tmp_fields The fields of this table.
     */
    private void initFields(ArrayList<Field> tmp_fields) throws XmlException
    {
    	fields 			= tmp_fields.toArray(new Field[tmp_fields.size()]);
        for (int j = 0; j < fields.length; j++) 
        {
            fields[j].setFieldID(j);
            fieldIDs.put(fields[j].getName(), j);
            try{
            	addChild(fields[j]);
            } catch(InvalidElementException e){
            	throw new XmlException(e);
            }
        }
    }
	
	/**
	 * Returns the seed of this table, taken from the seeding strategy of the
	 * project or the table ID if there is no parent.
	 * @return The seed
	 */
	@Override
	public Long getSeed()
	{
        if (seed == null) 
        {
        	if(getParent()!=null)
        		seed = getParent().getSeedingStrategy().getTableSeed(tableID);
        	else
        		seed = (long) tableID;
        }
        return seed;
	}


	/**
	 * Sets the table whose seeds are credited to this table.
	 * @param sameSeedAsTable
	 */
	public void setSameSeedAsTable(Table sameSeedAsTable) 
	{
		this.sameSeedAsTable = sameSeedAsTable;
	}

	/**
	 * Returns the tablereference to credit the same seed as other table.
	 */
	public Table getSameSeedAsTable() 
	{
		return sameSeedAsTable;
	}


	/**  
	 * The nodeParsers for this table
	 */
	@SuppressWarnings("rawtypes")
	@Override
	protected void initStage0_configParsers_() throws ConfigurationException 
	{
	    //Element parsers
		addNodeParser( new LongParser(0, Long.MAX_VALUE, 
				true, true, 
		    	NODE_PARSER_size, NODE_PARSER_size_desc, 
		    	this)
		{	
			@Override
			public void retrieveParsedValues(long theParsedValue)
					throws XmlException, ConfigurationException 
			{
				Table.this.setSize(theParsedValue);
			}
		});
    	getNodeParser("").setRequired(false).setUsed(true);
    	getNodeParser("seed").setRequired(false).setUsed(true);
        addAttrParser( new TypeAttrParser(false, true, this) );
        addNodeParser( new FieldNodeParser(true, true, this));
        addNodeParser( new TablesNodeParser(false, true, this));
        addNodeParser( new LongParser(0, Integer.MAX_VALUE, 
	    		false, true, 
	    		NODE_PARSER_updateLastID, NODE_PARSER_updateLastID_desc, 
	    		this)
	    {
			@Override
			public void retrieveParsedValues(long value)
					throws XmlException, ConfigurationException 
			{
				Table.this.updateLastID = (int) value;
			}
	    });
        addNodeParser( new LongParser(0, Integer.MAX_VALUE, 
	    		false, true, 
	    		NODE_PARSER_updateFirstID, NODE_PARSER_updateFirstID_desc, 
	    		this)
	    {
			@Override
			public void retrieveParsedValues(long value)
					throws XmlException, ConfigurationException 
			{
				Table.this.updateFirstID = (int) value;
				
			}
	    });
        addNodeParser( new DoubleParser(0, 100, 
	    		false, true, 
	    		NODE_PARSER_newPercentage, NODE_PARSER_newPercentage_desc, 
	    		this)
	    {
			@Override
			public void retrieveParsedValues(double value)
					throws XmlException, ConfigurationException 
			{
				Table.this.newPercentage = value;
			}
	    });
        addNodeParser( new DoubleParser(0, 100, 
	    		false, true, 
	    		NODE_PARSER_changedPercentage, NODE_PARSER_changedPercentage_desc, 
	    		this)
	    {
			@Override
			public void retrieveParsedValues(double value)
					throws XmlException, ConfigurationException 
			{
				Table.this.changedPercentage = value;
				
			}
	    });        
        addNodeParser( new DoubleParser(0, 100, 
	    		false, true, 
	    		NODE_PARSER_deletePercentage, NODE_PARSER_deletePercentage_desc, 
	    		this)
	    {
			@Override
			public void retrieveParsedValues(double value)
					throws XmlException, ConfigurationException 
			{
				Table.this.deletePercentage = value;
				
			}
	    });
        addNodeParser( new LongParser(0, Long.MAX_VALUE, 
	    		false, true, 
	    		NODE_PARSER_minUpdateSize, NODE_PARSER_minUpdateSize_desc, 
	    		this)
	    {
			@Override
			public void retrieveParsedValues(long value)
					throws XmlException, ConfigurationException 
			{
				Table.this.minNewRowsPerUpdate = value;
				
			}
	    });
        addNodeParser( new UpdateBBParser(false, true, this) );
    	addNodeParser( 
    			new StringParser(false, true, Node_PARSER_sameSeedAs, Node_PARSER_sameSeedAs_desc, this)
        	{
				@Override
				public void retrieveParsedValues(String value)
						throws XmlException, ConfigurationException 
				{
					Table.this.sameSeedAsTableName = value;
				}
    		}
        	);
    	addAttrParser(new StaticNodeParser(false, true, this), "generation");
        addAttrParser( new StringParser(true, true, "name", ATTRIBUATE_PARSER_Name_desc, this) {
			@Override
			public void retrieveParsedValues(String value)
					throws XmlException, ConfigurationException 
			{
				//no extra actions needed
			}
    	}, "generation");
    	addNodeParser( new OutputNodeParser(false, true, "output", Project.NODE_PARSER_output_desc, this),
    			"generation");
    	addNodeParser( new SchedulerNodeParser(false, true, "scheduler", Project.NODE_PARSER_scheduler_desc, getParent()),
    			"generation");
    	addAttrParser(new BooleanParser(false, true, 
    			NODE_PARSER_exclude, 
    			""
    			+ StaticHelper.d("")
    			+ "", 
    			this) 
        {
			@Override
			public void retrieveParsedValues(boolean value)
					throws XmlException, ConfigurationException 
			{
				Table.this.isExcluded = value;
				
			}
    	}, 
    	"generation");
	}
	
	/**
	 * The parser to set isStatic value.
	 */
	private class StaticNodeParser extends AbstractParser<Element>
	{
		public StaticNodeParser(boolean required, boolean used, Element parent)
				throws ConfigurationException 
		{
			super(required, used, 
				NODE_PARSER_static, parent,
				""
				+ StaticHelper.d("")
				+ "");
		}

		@Override
		protected void parse(Node node) throws XmlException 
		{
			String nodeText = null;
			if (node != null && (nodeText = node.getTextContent()) != null && !nodeText.isEmpty())
			{
				Table.this.isStatic = Boolean.parseBoolean(nodeText);
				log.debug("" + StaticHelper.d("") + "" + Table.this.getNodeInfo() + ""
						+ StaticHelper.d("") + "" + Table.this.isStatic);
			} 
			else if (isRequired())
				error(node, "" + StaticHelper.d("") + "");
		}

		@Override
		public List<AllowedValue> getAllowedValues()
		{
			return AllowedValue.createWithoutDescription(Boolean.toString(true), Boolean.toString(false));
		}
		
	}

	/**
	 * The parser to set isExcluded value.
	 */
	private class ExcludeNodeParser_ extends AbstractParser<Element>
	{
		@SuppressWarnings("unused")
		public ExcludeNodeParser_(boolean required, boolean used, Element parent)
				throws ConfigurationException 
		{
			super(required, used, 
				NODE_PARSER_exclude, parent,
				""
				+ StaticHelper.d("")
				+ "");
		}

		@Override
		protected void parse(Node node) throws XmlException 
		{
			String nodeText = null;
			if (node != null && (nodeText = node.getTextContent()) != null && !nodeText.isEmpty())
			{
				Table.this.isExcluded = Boolean.parseBoolean(nodeText);
			} 
			else if (isRequired())
				error(node, "" + StaticHelper.d("") + "");
		}

		@Override
		public List<AllowedValue> getAllowedValues()
		{
			return AllowedValue.createWithoutDescription(Boolean.toString(true), Boolean.toString(false));
		}
		
	}

    /**
     * Reads the table type from the xml tree and initializes the column information.
     */
	@SuppressWarnings("rawtypes")
	class TypeAttrParser extends AbstractParser<Table>
    {
		public TypeAttrParser( boolean isRequired, boolean isUsed, Table parent ) throws ConfigurationException 
		{
            super( isRequired, isUsed, 
            	ATTRIBUTE_PARSER_type, parent, 
            	"" + StaticHelper.d("") + ""+ Type.availableTypesAsString());
		}
		
		@Override
		public void parse(Node attr) throws XmlException, ConfigurationException
		{
        	String text = attr.getTextContent();
			if ( text != null && !text.isEmpty() ){
				tableType = Type.getType(text);
				boolean enableUpdateSystem = tableType == Type.Update || tableType == Type.CompositeUpdate;
				changeUpdateSystem(enableUpdateSystem);
				if(tableType == Type.Composite || tableType == Type.CompositeUpdate)
					enableCompositeSystem(attr);
			}
			else if(isRequired()) 
            	error(attr, "" + StaticHelper.d("") + "" + getName() + ""
            		+ StaticHelper.d("") + "");				
		}
		
		@Override
		public List<AllowedValue> getAllowedValues(){
			return AllowedValue.createWithoutDescription(Type.availableTypesAsArray());
		}
		
		public void enableCompositeSystem(Node attr) throws ConfigurationException, XmlException
		{
			Table.this.getNodeParser(NODE_PARSER_subTable).setRequired(true);
        	Table.this.getNodeParser(Field.Node_PARSER_field).setUsed(false).setRequired(false);

        	//Composites have no own fields, so a fake field with only a name
        	//keeps the field seeds for the childs.
    		Field fake = new Field(getParserParent());
    		ArrayList<Field> fakeFields = new ArrayList<Field>(1);
    		fakeFields.add(fake);
    		fake.setName("FAKEFIELD");
    		
    		initFields(fakeFields);
		}

        /**
         * Dis/enables the incremental updates relevant parsers.
         * @param enabled
         */
        private void changeUpdateSystem(boolean enabled)
        {
	   	    Table.this.getNodeParser(NODE_PARSER_deletePercentage).setUsed(enabled).setRequired(enabled);
	   	    Table.this.getNodeParser(NODE_PARSER_changedPercentage).setUsed(enabled).setRequired(enabled);
	   	    Table.this.getNodeParser(NODE_PARSER_newPercentage).setUsed(enabled).setRequired(enabled);
	   	    Table.this.getNodeParser(NODE_PARSER_minUpdateSize).setUsed(enabled).setRequired(enabled);
	   	    Table.this.getNodeParser(NODE_PARSER_updateFirstID).setUsed(enabled).setRequired(false);
	   	    Table.this.getNodeParser(NODE_PARSER_updateLastID).setUsed(enabled).setRequired(enabled);
        }
    }

    /**
     * Loads the tables of a composite table.
     */
	private class TablesNodeParser extends AbstractParser<Table>
	{
		private ArrayList<String> tmp_tables;

		public TablesNodeParser(boolean required, boolean used, Table parent) throws ConfigurationException
		{
			super(required, used, NODE_PARSER_subTable, parent,
					"" + StaticHelper.d("") + "");
			addSubAttrParser( new AbstractParser<Table>(true, true,
					"" + StaticHelper.d("") + "", parent,
					"" + StaticHelper.d("") + "") 
			{
				@Override
				protected void parse(Node node) throws XmlException,ConfigurationException
				{
					if(tableType != Type.Composite && tableType != Type.CompositeUpdate)
						error(node,
							"" + StaticHelper.d("") + "" + getParserParent().getName() + ""
		                    + StaticHelper.d("") + "" + ATTRIBUTE_PARSER_type + ""
		                    + StaticHelper.d("") + "" + NODE_PARSER_table + ""
		                    + StaticHelper.d("") + "" + ATTRIBUTE_PARSER_type + ""
		                    + StaticHelper.d("") + "" + Type.Composite + ""
		                    + StaticHelper.d("")
		                    + "" + getName() + "" + StaticHelper.d("") + ""
		            );
				    if(!node.hasChildNodes())
				    	error(node,
				    		""
				    		+ StaticHelper.d("")
				    		+ "" + NODE_PARSER_table + "" + StaticHelper.d("") + "");
				    else
				    {
						if(tmp_tables==null)
							tmp_tables = new ArrayList<String>();
						String tableName = node.getTextContent();
				        tmp_tables.add(tableName);
				    }
			    }
			});
		}
		@Override
		protected void parse(Node node) throws XmlException, ConfigurationException 
		{
			//does nothing
		}

		@Override
		public void retrieveParsedValues() throws XmlException, ConfigurationException 
		{
			if(tmp_tables!=null && tmp_tables.size()>0)
	        	subTableNames = 
	        		tmp_tables.toArray(new String[1]);
		}
	}

	/**
	 * The parser for <tt>Field</tt>. These must be initialized with ArrayList because the size isn't known at first.
	 */
	private class FieldNodeParser extends AbstractParser<Table>
	{
		ArrayList<Field> tmp_fields;
		
		@SuppressWarnings("unchecked")
		public FieldNodeParser(boolean required, boolean used, Table parent) throws ConfigurationException {
			super(required?1:0, Integer.MAX_VALUE, used, Field.Node_PARSER_field, parent, 
					"" + StaticHelper.d("") + "", Field.class);
		}

		@Override
		protected void parse(Node node) throws XmlException, ConfigurationException {
		       if(tmp_fields==null)
		        	tmp_fields = new ArrayList<Field>();
		       Field f = new Field(getParserParent());
		       f.initStage1_parseConfig(node);
		       tmp_fields.add(f);
		       log.trace("" + StaticHelper.d("") + "" + f.getName());
		}

		@Override
		public void retrieveParsedValues() throws XmlException,
				ConfigurationException {
	        initFields(tmp_fields);
			tmp_fields = null;
		}
	}

	/**
	 * The parser for one <tt><fields/></tt> node containing the field nodes.
	 */
	private class FieldsNodeParser extends AbstractParser<Table>
	{
		public FieldsNodeParser(boolean required, boolean used, Table parent) throws ConfigurationException {
			super(required, used, NODE_PARSER_fields, parent, 
					"" + StaticHelper.d("") + "", Field.class);
		}

		@Override
		protected void parse(Node node) throws XmlException, ConfigurationException {
			if(!node.hasChildNodes())
				error(node,""
						+ StaticHelper.d("")
						+ "" + NODE_PARSER_fields + "" + StaticHelper.d("") + "");
			else 
			{	
				NodeList nodes = node.getChildNodes();
				ArrayList<Field> tmp_fields = new ArrayList<Field>();

				Node tmpNode = null;
				for(int j=0; j< nodes.getLength();j++){
					tmpNode = nodes.item(j);
		            if (tmpNode.getNodeType() == Node.ELEMENT_NODE 
		            		&& tmpNode.getNodeName().equalsIgnoreCase(Field.Node_PARSER_field)) 
		            {
				       Field f = new Field(getParserParent());
				       f.initStage1_parseConfig(tmpNode);
				       tmp_fields.add(f);
				       log.trace("" + StaticHelper.d("") + "" + f.getName());
		        	}
				}
		        initFields(tmp_fields);
			}
		}
	}
	
	/**
	 * The parser for the update black box.
	 */
	private class UpdateBBParser extends AbstractParser<Table>
	{
		public UpdateBBParser(boolean isRequired, boolean isUsed, Table parent) throws ConfigurationException
		{
			super(isRequired, isUsed,
					NODE_PARSER_updateBB, parent,
					"" + StaticHelper.d("") + ""
					,UpdateBlackBox.class);
		}

		@Override
		protected void parse(Node node) throws XmlException, ConfigurationException
		{
			updateBlackBox = ElementFactory.instance().<UpdateBlackBox>getElementInstance(node, UpdateBlackBox.class, getParserParent());
		}

		@Override
		public List<AllowedValue> getAllowedValues()
		{
			List<Class> list = Controller.getInstance().getPlugins(this.getChildType());
			String[] values = new String[list.size()];
			int i=0;
			for(Class<?> clazz : list)
			{
				values[i++] = clazz.getName();
			}

			return AllowedValue.createWithoutDescription(values);
		}
	}

	/**
	 * @return Returns the number of rows in the table.
	 */
	public long getSize() {
		return size;
	}

	/** @param size is the number of rows in the table. */
	public void setSize(long size) {
		this.size = size;
	}
}
