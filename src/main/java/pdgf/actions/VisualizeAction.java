/*
 * Shows generator dependency graphs for all tables, one table, or one field. execute refuses while
 * a generation run is active, checks parameters and start preconditions, initializes the project
 * if needed, and then dispatches on the token: ALL, Table:Field, or a table name. Drawing is done
 * by GeneratorDependencyGraphVisualizer. Any Throwable it raises is turned into a
 * ConfigurationException that names the graph library.
 */
package pdgf.actions;

import pdgf.Controller;
import pdgf.common.util.xml.XmlException;
import pdgf.core.dataGenerator.DataGenerator;
import pdgf.core.dbSchema.Field;
import pdgf.core.dbSchema.Project;
import pdgf.core.dbSchema.Table;
import pdgf.core.exceptions.ActionRunPreconditionException;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.util.GeneratorDependencyGraphVisualizer;

public class VisualizeAction extends Action {

	public VisualizeAction() {
		super("visualize", "vis", "{<TableName>:<FieldName>)} OR <TableName>  OR {ALL}",
				"graphical visualize selected Table/Field(s) as a dependency graph", 1,2,110);
	}

	@Override
	public void execute(String[] tokens) throws XmlException, ActionRunPreconditionException, ConfigurationException {
		Project project = Controller.getInstance().getProject();
		DataGenerator dataGen = Controller.getInstance().getDataGenerator();
		if (dataGen.isStarted()) {
			throw new ActionRunPreconditionException("Cannot benchmark while data generation proccess is running");
		} else {
			checkParamQuantity(tokens);

			checkStartPreconditions();
			
			// Runs after the parameter and precondition checks, so the project is only initialized
			// for a request that passed them.
			ensureInitialized();

			// ALL is compared case-sensitively; in this mode a table that fails is logged and the
			// loop moves on to the next one.
			if (tokens[1].equals("ALL")) {
				Table[] tables = project.getTables();
				for (Table table : tables) {
					try {
						visualizeTable(table);
					} catch (Exception e) {
						log.warn("Error benchmarkint tabel:"+table);
					}
				}
			} else if(tokens[1].contains(":")) {
				// Splits on the colon, e.g. orders:id gives table orders and field id.
				String[] tableAndField = tokens[1].split(":");
				visualizeField(tableAndField[0], tableAndField[1]);
			}
			else {
				visualizeTable(tokens[1]);
			}
		}
	}

	/**
	 * makes sure, that the project is initialized
	 */
	private void ensureInitialized() throws ConfigurationException,
			XmlException {
		Project project = Controller.getInstance().getProject();
		if (!project.isInitialized()){
			// Initializes through the data generator only when the project is not yet initialized,
			// so repeated calls do not initialize it again.
			Controller.getInstance().getDataGenerator().initialize();
		}
	}

	public void visualizeTable(String table) throws ConfigurationException, XmlException, ActionRunPreconditionException {		
		Project project = Controller.getInstance().getProject();
		Table t = project.getTable(table);

		if (t == null) {
			throw new ActionRunPreconditionException("ERROR! Command: \"" + this.command + "\" cannot be executed because: table "
							+ table + " does not exist");
		}else{
			visualizeTable(t);
		}		
	}
	
	/**
	 * Unlike visualizeTable, this logs an unknown table or field and returns false instead of
	 * throwing.
	 */
	public boolean visualizeField(String table, String field) throws ConfigurationException, XmlException, ActionRunPreconditionException {		
		Project project = Controller.getInstance().getProject();
		Table t = project.getTable(table);
		if (t == null) {
			log.error("ERROR! Command: \"" + this.command + "\" cannot be executed because: table "
							+ table + " does not exist");
				

			return false;
		}

		Field f = t.getField(field);

		if (f == null) {
			log.error("ERROR! Command: \"" + this.command + "\" cannot be executed because: field "
							+ field + " does not exist");
			return false;
		}

		try {
			new GeneratorDependencyGraphVisualizer().visualizeField(t, f);
			return true;
		} catch (Throwable e) {
			 e.printStackTrace();
			throw new ConfigurationException("This action requires the missing library 'jgraphx.jar'.");
		}
		
	}
	
	
	private void visualizeTable(Table table) throws ActionRunPreconditionException, ConfigurationException {
		try {
			new GeneratorDependencyGraphVisualizer().visualizeTable(table);
		} catch (Throwable e) {
			e.printStackTrace();
			throw new ConfigurationException("This action requires the missing library 'jgraphx.jar'.");
		}		
	}
	
}
