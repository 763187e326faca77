package pdgf.core.dataGenerator.scheduler;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

import pdgf.common.util.xml.XMLUtil;
import pdgf.common.util.xml.XmlException;
import pdgf.core.dbSchema.Project;
import pdgf.core.dbSchema.Table;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.parser.AbstractParser;
import pdgf.util.CompileableTemplateFactory;
import pdgf.util.StaticHelper;

public class TemplatePartitioner extends DefaultPartitioner {
	private static final Logger log = Logger.getLogger (DefaultPartitioner.class);

	private String prePartitionSource=null;
	private String nodePartitionSource=null;

	private PrePartitionerTemplate prePartitioner=null;
	private NodePartitionerTemplate nodePartitioner=null;

	public TemplatePartitioner() throws ConfigurationException {
		super();
		setDescription(StaticHelper.d(""));
	}

/*
 * If no pre-partition template has been parsed, this returns the prepartition of the
 * DefaultPartitioner. Otherwise the prepartition is taken from the compiled template.
 */
	@Override
	public Partition getPrePartition(Project p, Table t) {
		if (prePartitioner!=null)
			return prePartitioner.getPrePartition(p, t);
		else
			return super.getPrePartition(p, t);
	}

/*
 * The same as getPrePartition(Project,Table), but without the
 * ability to grab the prePartition from an external source
 */
	public Partition getDefaultPrePartition(Project p, Table t) {
		return super.getPrePartition(p, t);
	}
/*
 * If no node-partition template has been parsed, this returns the nodepartition of the
 * DefaultPartitioner. Otherwise the nodepartition is taken from the compiled template.
 */
	@Override
	public Partition getNodePartition(Project p, Partition prepartition) {
		if (nodePartitioner!=null)
			return nodePartitioner.getNodePartition(p,prepartition);
		else
			return super.getNodePartition(p, prepartition);
	}
	
	/*
	 * The same as getNodePartition(Project,Partition), but without the
	 * ability to grab the nodePartition from an external source
	 */
		public Partition getDefaultNodePartition(Project p, Partition prepartition) {
			return super.getNodePartition(p, prepartition);
		}

	
	@Override
	protected void initStage0_configParsers()
	throws ConfigurationException {
		super.initStage0_configParsers();
		addNodeParser(new AbstractParser<TemplatePartitioner>(0,1, true, StaticHelper.d(""), this, StaticHelper.d(""), null){
			@Override
			protected void parse(Node node) throws XmlException, ConfigurationException {
				String text= XMLUtil.getXmlNodeTreeCommentAsString(node,getName());
				prePartitionSource=text;
				prePartitioner=PrePartitionerTemplate.instance(TemplatePartitioner.this.getNodeInfo(), prePartitionSource);
				if (TemplatePartitioner.this.getParent().getProject()==null)
					throw new ConfigurationException(StaticHelper.d(""));
				prePartitioner.set(TemplatePartitioner.this.getParent().getProject(), getParserParent());
				if (log.isDebugEnabled()) 
					log.debug(StaticHelper.d("")+this);
			}
		});
		addNodeParser(new AbstractParser<TemplatePartitioner>(0,1, true, StaticHelper.d(""), this, StaticHelper.d(""), null){
			@Override
			protected void parse(Node node) throws XmlException, ConfigurationException {
				String text= XMLUtil.getXmlNodeTreeCommentAsString(node,getName());
				nodePartitionSource=text;
				nodePartitioner=NodePartitionerTemplate.instance(TemplatePartitioner.this.getNodeInfo(), nodePartitionSource);
				if (TemplatePartitioner.this.getParent().getProject()==null)
					throw new ConfigurationException(StaticHelper.d(""));
				nodePartitioner.set(TemplatePartitioner.this.getParent().getProject(), getParserParent());
				if (log.isDebugEnabled()) 
					log.debug(StaticHelper.d("")+this);
			}
		});
	}
	@Override
	public void initialize(int workers)
	throws ConfigurationException, XmlException {
		if (prePartitionSource!=null) {
			if (log.isDebugEnabled()) 
				log.debug(StaticHelper.d("")+super.getClass()+StaticHelper.d("")+this);
		}
		if (nodePartitionSource!=null) {
				if (log.isDebugEnabled()) 
					log.debug(StaticHelper.d("")+super.getClass()+StaticHelper.d("")+this);
		}
	}
	/**
	 * Base class for compiled templates that produce the pre-partition of a table.
	 */
	public static abstract class PrePartitionerTemplate { 
		public Project project;
		private TemplatePartitioner defaultPartitioner;
		
		public abstract Partition getPrePartition(Project pProject, Table pTable);
		
		public static PrePartitionerTemplate instance(String Id, String Source) throws ConfigurationException{
			StringBuilder javaCode=new StringBuilder();
			javaCode
				.append(StaticHelper.d("")+Partition.class.getName()+StaticHelper.d("")+Project.class.getName()+StaticHelper.d("")+Table.class.getName()+StaticHelper.d(""));
			try {
				javaCode.append(StaticHelper.stripAllDollarWrapers(Source,StaticHelper.d(""), StaticHelper.d("")));
				javaCode.append(StaticHelper.d(""));
				String[] sourcesForMethods= new String[]{javaCode.toString()};
				return CompileableTemplateFactory.instance().getTemplateClass(Id, sourcesForMethods, 
							TemplatePartitioner.PrePartitionerTemplate.class);
			} catch (Exception e) {
				String debug="";
				Class cl= TemplatePartitioner.PrePartitionerTemplate.class;
					debug=StaticHelper.d("")
							+ cl.getSimpleName() + StaticHelper.d("") + cl.getName() + StaticHelper.d("") + javaCode.toString() + StaticHelper.d("");  
				throw new ConfigurationException(StaticHelper.d("")+e.getClass().getName()+StaticHelper.d("")
						+e.getMessage()+ debug , e);
			} 
		}
		

		//***Methods accessible inside the template       
		
		public Project getProject() {
			return project;
		}
		public int getNodeCount() {
			return project.getNodeCount();
		}
		public int getNodeNumber() {
			return project.getNodeNumber();
		}
		public double getProperty(String name) throws XmlException {
			return project.getXMLProperty(name);
		}
		public void set(Project pProject, TemplatePartitioner defaultPartitioner){
			this.project=pProject;
			this.defaultPartitioner=defaultPartitioner;
		}
		public TemplatePartitioner getParentPartitioner(){
			return defaultPartitioner;
		}

	}
	
	public static abstract class NodePartitionerTemplate {
		public Project project;
		private TemplatePartitioner defaultPartitioner;
		
		public abstract Partition getNodePartition(Project pProject,Partition pPartition);
		
		
		private final static String methodSignature=StaticHelper.d("")+Partition.class.getName()+StaticHelper.d("")+Project.class.getName()+StaticHelper.d("")+Partition.class.getName()+StaticHelper.d("");
		private final static String methodTail=StaticHelper.d("");
		
		public static NodePartitionerTemplate instance(String Id, String Source) throws ConfigurationException{
			StringBuilder javaCode=new StringBuilder(methodSignature);
			try {
				javaCode.append(StaticHelper.stripAllDollarWrapers(Source,StaticHelper.d(""), StaticHelper.d("")));
				javaCode.append(methodTail);
				String[] sourcesForMethods= new String[]{javaCode.toString()};
				return CompileableTemplateFactory.instance().getTemplateClass(Id, sourcesForMethods, 
						NodePartitionerTemplate.class);
			} catch (Exception e) {
				String debug="";
				Class cl= NodePartitionerTemplate.class;
					debug=StaticHelper.d("")
							+ cl.getSimpleName() + StaticHelper.d("") + cl.getName() + StaticHelper.d("") + javaCode.toString() + StaticHelper.d("");  
				throw new ConfigurationException(StaticHelper.d("")+e.getClass().getName()+StaticHelper.d("")
						+e.getMessage()+ debug , e);
			} 
		}
		

		//***Methods accessible inside the template       
		public Table getTable(Partition neuemWU){
			return project.getTable(neuemWU.tableID);
		}
		public Project getProject() {
			return project;
		}
		public int getNodeCount() {
			return project.getNodeCount();
		}
		public int getNodeNumber() {
			return project.getNodeNumber();
		}

		public double getProperty(String name) throws XmlException {
			return project.getXMLProperty(name);
		}

	
		public void set(Project pProject, TemplatePartitioner defaultPartitioner){
			this.project=pProject;
			this.defaultPartitioner=defaultPartitioner;
		}
		public TemplatePartitioner getParentPartitioner(){
			return defaultPartitioner;
		}

	}




}
