/*
 * Fans out each generated row of a table to several child outputs, giving each either the whole
 * row or only a chosen list of fields in a chosen order. During configuration the nested parser
 * turns every active child output node into an Output plus an optional field list, kept in two
 * parallel lists. The second init stage moves them into the wrapper, resolves the field lists to
 * per-output field-to-position maps and adds the outputs as children. initialize then builds one
 * reusable RowDataDTO per worker and per field-filtered output, and append fills and forwards
 * them, while open, flush, close and tableChanged are passed on to each child in array order.
 */
package pdgf.output;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

import pdgf.common.util.xml.XMLUtil;
import pdgf.common.util.xml.XmlException;
import pdgf.core.dataGenerator.beans.FieldValueDTO;
import pdgf.core.dataGenerator.beans.RowDataDTO;
import pdgf.core.dbSchema.Element;
import pdgf.core.dbSchema.Field;
import pdgf.core.dbSchema.Project;
import pdgf.core.dbSchema.Table;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.exceptions.InvalidElementException;
import pdgf.core.parser.AbstractParser;
import pdgf.plugin.Output;
import pdgf.util.ElementFactory;

/**
 * @ingroup pdgfCoreDataOutput
 * Can split the contents of a RowDataDTO to multiple Output sub classes.
 * (And therefore to multiple files)
 */
public class SplitOutputWrapper extends Output 
{
	public static final String ATTRIBUTE_NODE_PARSER_FIELD_I_DS = "fieldIDs";
	public static final String ATTRIBUTE_NODE_PARSER_ACTIVE = "active";
	protected Output[] outputs;
	/**
	 * Indexed by worker, then by output; each worker gets its own buffers so append calls with
	 * different thread IDs write into different DTOs. An entry is null where that output takes the
	 * whole row.
	 */
	protected RowDataDTO[][] perWorkerRowDataDTOs;
	/**
	 * Per output, maps each selected field to its slot in that output's row; a null entry means
	 * the output receives the unmodified row.
	 */
	private HashMap<Field, Integer>[] fieldsPerOutput;
	
	/**
	 * True when no output has a field list, so append forwards the original row to every output
	 * and does no copying.
	 */
	private boolean MODE_CLONE_ALL;
	/**
	 * True when at least one output takes the whole row, while others may still be filtered.
	 */
	private boolean MODE_CLONE_SOME;
	private boolean MODE_CLONE_NONE;
	
	//------------------------------------Element/XML related Code---------------------------------------------
	public SplitOutputWrapper() throws ConfigurationException 
	{
		super("Can split the contents of a RowDataDTO to multiple Output sub classes. (And therefore to multiple files)");
	}
	
	@Override
	@SuppressWarnings("unchecked")
	protected void initStage2_NodeRelations() throws ConfigurationException, XmlException
	{
		// Field references without a table prefix resolve against the parent table, so the wrapper
		// is only accepted under a Table.
		if(!(getParent() instanceof Table))
			error(" this Output must be an table specific output and cannot be configured as project default output.");

		
		//Copy all the tmp. parsed childs out of their parser.
		OutputNodeParser onp = (OutputNodeParser) getNodeParser("output");
		
		if(onp!=null && onp.isExecuted())
		{
			// Index i here matches index i of the parser's field-ID list, because parse adds to
			// both lists together.
			outputs = onp.getOutputs().toArray(new Output[1]);
			
			try
			{
				fieldsPerOutput = getFieldIDs(onp.getFieldIDs(), (Table) getParent());
			} catch (ConfigurationException e)
			{
				error(e.getMessage());
			}
			
			//remove from the nodeParser to edge memory
			onp.setOutputs(null);
			onp.setFieldIDs(null);
			
			if(outputs!=null&&outputs.length>0)
			{
				for (int i = 0; i < outputs.length; i++)
					try
					{
						addChild(outputs[i]);
					} catch (InvalidElementException e)
					{
						error(e.getMessage());
					}
				
				super.initStage2_NodeRelations();
				return;
			}
		}
		
		// Reached when the output parser did not run or yielded no outputs.
		onp.error(" is missing an valid child Output.");
	}

	/**
	 * Resolves the field references of each output to the fields and their
	 * position in that output's row. A null entry means the output gets the whole row.
	 */
	private static HashMap<Field, Integer>[] getFieldIDs(ArrayList<String[]> fieldIDsPerOutput, Table parentTable) throws ConfigurationException
	{
		Project p = parentTable.getProject();
		
		HashMap<Field, Integer>[] result = new HashMap[fieldIDsPerOutput.size()];
		boolean fieldValid = false;
		String errMSG = null;
		
		for (int outputID = 0; outputID < result.length; outputID++)
		{
			String[] fieldsAsTextPerOutput = fieldIDsPerOutput.get(outputID);
			
			if(fieldsAsTextPerOutput==null)
				result[outputID] = null;
			else
			{
				HashMap<Field, Integer> fields = new HashMap<Field, Integer>();		
				result[outputID] = fields; 
				
				for(int j=0; j<fieldsAsTextPerOutput.length; j++)
				{
					// Reset for each entry so an error from a previous entry cannot carry over
					// into this one.
					errMSG = null;
					fieldValid = false;
					
					String fieldText = null;
					String tableText = null;
					Table table = null;
					
					// An entry is either a field or table:field. The table part is tried first as
					// a table name and then as a numeric table index, so 'orders:3' looks up a
					// table named orders, while '1:3' falls back to table index 1.
					String[] tableField = fieldsAsTextPerOutput[j].trim().split(":");
					if(tableField.length==1)
					{
						table=parentTable;
						fieldText = tableField[0];
					}
					else if(tableField.length==2)
					{
						tableText=tableField[0];
						fieldText = tableField[1];
					}
					else
					{
						errMSG = "Bad field format.";
					}
					
					if(tableText!=null)
					{
						if((table=p.getTable(tableText))==null)
						{
							try
							{
								int tableID = Integer.parseInt(tableText);
								if(tableID < p.getTables().length)
									table=p.getTable(tableID);
								else
									errMSG= "A Table with ID: '"+tableID+"' does not exist";
							} catch(NumberFormatException e)
							{
								errMSG= "A Table with name: '"+tableText+"' does not exist";
							}
						}
					}
					
					// Format and table errors are thrown before the field lookup, because that
					// lookup needs a table.
					if(errMSG!=null)
						throw new ConfigurationException(errMSG);
					
					// The field text is tried as a name in the chosen table; if no field matches,
					// it is parsed as a numeric ID and checked against the parent table's field
					// count.
					Field tmpField;
					//check if field name exists
					if((tmpField= table.getField(fieldText))!=null)
					{
						// The stored value is j, the entry's place in the list, which becomes the
						// field's slot in the output row. A non-null return from put means the
						// same field was listed twice, and that is rejected.
						if(fields.put(tmpField, j)!=null)
							errMSG = "Dupplicate field '"+tmpField.getName()+"' with id "+tmpField.getFieldID()+". Adding the same field twice is not permitted!";
						else
							fieldValid=true;
					}
					else
					{
						try
						{
							int fieldID = Integer.parseInt(fieldText);
							
							if(fieldID < parentTable.getFields().length)
							{
								if(fields.put(parentTable.getField(fieldID), j)!=null)
									errMSG = "Dupplicate field '"+parentTable.getField(fieldID).getName()+"' with id "+fieldID+". Adding the same field twice is not permitted!";
								else
									fieldValid=true;
							}
							else
								errMSG = "A Field with ID: '"+fieldID+"' does not exist in table: '"+table.getName()+"'";					
						}catch(NumberFormatException e)
						{
							errMSG = "A Field with name: '"+fieldsAsTextPerOutput[j]+"' does not exist in table: '"+table.getName()+"'";
						}
					}
					
					// Any entry that did not resolve to a new field aborts the whole configuration
					// with the collected message.
					if(!fieldValid)
						throw new ConfigurationException(errMSG);
				}
			}
		}
		return result;	
	}
	//--------------------------------------------Class functional Code----------------------------------------------------------
	@Override
	public void initialize(int workers) throws ConfigurationException, XmlException 
	{
		//Initialize all childs
		for (int i = 0; i < outputs.length; i++)
			outputs[i].initialize(workers);

		// Starts from the assumption that every output takes the whole row; the loop below clears
		// or sets the flags as filtered or unfiltered outputs are found.
		MODE_CLONE_ALL = true;
		MODE_CLONE_SOME = false;
		MODE_CLONE_NONE = true;
		
		// Needs outputs and fieldsPerOutput filled by initStage2_NodeRelations, and workers must
		// exceed every threadID later passed to append.
		perWorkerRowDataDTOs = new RowDataDTO [workers][];
		
		for (int workerID = 0; workerID < workers; workerID++)
		{
			RowDataDTO[] rowDataDTOs =  new RowDataDTO[outputs.length];
			perWorkerRowDataDTOs[workerID] = rowDataDTOs;
			
			for(int outputID=0; outputID<outputs.length; outputID++)
			{
				if(fieldsPerOutput[outputID]==null)
				{
					rowDataDTOs[outputID]= null;
					MODE_CLONE_NONE = false;
					MODE_CLONE_SOME=true;
				}
				else
				{
					MODE_CLONE_ALL = false;
					rowDataDTOs[outputID]=new RowDataDTO();
					// The array length equals the number of listed fields, and because duplicates
					// are rejected the stored positions 0..n-1 fill it exactly.
					rowDataDTOs[outputID].fieldValues = new FieldValueDTO[fieldsPerOutput[outputID].size()];
				}
			}
		}
	}
	
	@Override
	public void append(RowDataDTO rdto, long sortingID, int threadID) throws IOException 
	{
		// threadID selects this worker's buffers. These DTOs are reused for every row of the
		// worker, so a child receives the same object, overwritten on the next call.
		RowDataDTO[] perWorkerRDTOs = perWorkerRowDataDTOs[threadID];
		
		if(MODE_CLONE_ALL)
		{
			for (int j = 0; j < outputs.length; j++)
				outputs[j].append(rdto, sortingID, threadID);
			return;
		}
		// Unfiltered outputs get the original row here; the method does not return because the
		// filtered outputs are handled below.
		if(MODE_CLONE_SOME)
		{
			for (int j = 0; j < outputs.length; j++)
				if(perWorkerRDTOs[j]==null)
					outputs[j].append(rdto, sortingID, threadID);				
		}
		
		// Each value is copied into every filtered output that selected its field, at the mapped
		// slot. Example: the list '2,0' maps field 2 to slot 0 and field 0 to slot 1, so a row
		// with fields 0,1,2 yields [value of 2, value of 0] and field 1 is dropped. Slots whose
		// field is absent from the row keep their previous content.
		for(FieldValueDTO fieldValueDTO:rdto.fieldValues)
		{
			Field field = fieldValueDTO.getField();
			Integer pos;
			
			for (int outputId = 0; outputId < outputs.length; outputId++)
			{
				if(perWorkerRDTOs[outputId]!=null&&
					(pos = fieldsPerOutput[outputId].get(field))!=null)
					{
						perWorkerRDTOs[outputId].fieldValues[pos] = fieldValueDTO;
					}
			}
		}
		
		for (int i = 0; i < outputs.length; i++)
		{
			if(perWorkerRDTOs[i]!=null)
			{
				// The row number is copied as well, since the reused DTO would otherwise still
				// carry the previous row's number.
				perWorkerRDTOs[i].row = rdto.row;
				outputs[i].append(perWorkerRDTOs[i], sortingID, threadID);
			}
		}
	}

	@Override
	public void flush(long sortingID, int workerID) throws IOException
	{
		for (Output out : outputs)
			out.flush(sortingID, workerID);

	}

	@Override
	public void open() throws IOException, ConfigurationException
	{
		for (int i = 0; i < outputs.length; i++)
			outputs[i].open();

	}

	@Override
	public void close() throws IOException
	{
		for (int i = 0; i < outputs.length; i++)
			outputs[i].close();
		
	}
	
	@Override
	public void tableChanged(int tableID, int newTableUpdateID, long firstRowID)
	{
		for (int i = 0; i < outputs.length; i++)
			outputs[i].tableChanged(tableID, newTableUpdateID, firstRowID);
	}
	
	@Override
	public boolean isClosed()
	{
		// Only the first child's state is reported.
		return outputs[0].isClosed();
	}
	
	@Override
	protected void initStage0_configParsers() throws ConfigurationException 
	{
		// Registers the parser that collects the nested output nodes; initStage2_NodeRelations
		// reads its results.
		addNodeParser(new OutputNodeParser(true, true, "output",  Project.NODE_PARSER_output_desc, this));
	}
	
	public class OutputNodeParser extends AbstractParser
	{
		/**
		 * Parallel to fieldIDs: each active node adds one entry to both lists, so equal indexes
		 * belong to the same output.
		 */
		private ArrayList<Output> outputs = new ArrayList<Output>();
		
		private ArrayList<String[]> fieldIDs = new ArrayList<String[]>();
		
		public OutputNodeParser(boolean required, boolean used, String name, String desc, Element parent) throws ConfigurationException
		{
			super(required, used, name, parent, desc, Output.class);
		}

		@Override
		public void parse(Node node) throws XmlException, ConfigurationException
		{
			Node activeNode = null;
			
			//check if this node is active
			try
			{
				// A missing attribute raises XmlException, which is ignored, so activeNode stays
				// null and the output counts as active.
				activeNode = XMLUtil.getXmlNodeAttribute(node, ATTRIBUTE_NODE_PARSER_ACTIVE);
			}
			catch(XmlException e)
			{
			}
			
			//if so add to ArrayList
			if(isOutputActive(activeNode))
			{
				String[] fieldIDsAsText = null;
				//add fieldIDs to the local plugin
				try
				{
					//The fieldIDs are optional
					String text = XMLUtil.getXmlNodeAttributeValue(node, ATTRIBUTE_NODE_PARSER_FIELD_I_DS);
					// The list is comma-separated, and each entry is trimmed later when it is
					// resolved. Without the attribute the null entry means the output takes the
					// whole row.
					fieldIDsAsText=text.trim().split(",");
				}
				catch(XmlException e)
				{
				}
				
				//Get all local XML attribute nodes to instanciate a outputModul from
				//Cache them to restore the XML node.
				fieldIDs.add(fieldIDsAsText);
				ArrayList<Node> nodeBackup = new ArrayList<Node>();
				Node fieldIDsNode = node.getAttributes().getNamedItem(ATTRIBUTE_NODE_PARSER_FIELD_I_DS);
				
				if(fieldIDsNode!=null)
					nodeBackup.add(fieldIDsNode);
				if(activeNode!=null)
					nodeBackup.add(activeNode);
				
				// The wrapper-only attributes are detached before the child is built so the child
				// output never reads them as its own configuration, then restored so the XML tree
				// ends up as it was.
				for(Node toRemove:nodeBackup)
					node.getAttributes().removeNamedItem(toRemove.getNodeName());
				
				//Use the filtered node to initialize us self
				Output output = ElementFactory.instance().getElementInstance(node, Output.class, getParserParent(), "generation");
				
				//add the removed nodes back to the XML tree
				for(Node toAdd:nodeBackup)
					node.getAttributes().setNamedItem(toAdd);
				
				outputs.add(output);
			}
		}
			
		private boolean isOutputActive(Node activeNode) throws XmlException
		{
			// An absent attribute, or one without a value, leaves the output active.
			boolean active=true;//default is true
			String activeString;
			//test if active is set and contains a value
			if(activeNode!=null)
				if((activeString=activeNode.getNodeValue())!=null)
				{
					//test if this value is 'true' or '0' or 'false' or '1'
					if(activeString.equalsIgnoreCase("false")||
							(activeString.length()==1&&activeString.charAt(0)=='0'))
					{
						active = false;
					}
					else if (activeString.equalsIgnoreCase("true")||
							(activeString.length()==1&&activeString.charAt(0)=='1'))
					{
						active=true;
					}
					else
					{
						//test if a evaluation of this parameter is possible
						try
						{
							// Any other value is evaluated as an expression, and only a result
							// whose floor is 1 keeps the output active. A DOMException is ignored
							// and leaves the default of true.
							active = SplitOutputWrapper.this.evaluateStringToFloorLong(activeString)==1;
						} catch (DOMException e1) {
						} catch (ParseException e1) {
							error("Could not determine the boolean value of:'" + activeString + "'. " + e1.getMessage());
						}
					}
				}
			return active;
		}
		
		public ArrayList<Output> getOutputs()
		{
			return outputs;
		}

		public void setOutputs(Object value)
		{
			//Should only be called to empty the access to edge memory
			this.outputs=null;
		}
		
		public ArrayList<String[]> getFieldIDs()
		{
			return fieldIDs;
		}

		public void setFieldIDs(Object fieldIDs)
		{
			//Should only be called to empty the access to edge memory
			this.fieldIDs=null;
		}
	}
}
