/*
 * Prints to standard output the Scala source of a function that builds a Spark DataFrame for every
 * table written through a file output, and returns the DataFrames in a mutable map keyed by table
 * name plus a postfix. execute needs a loaded generation configuration and initializes the data
 * generator. It then makes two passes over the tables. The first pass emits a path val and a
 * textFile val per table. The second emits a StructType built from getDataType and canBeNull, a
 * CSV parse of the file, optional temp-table registration and the map insertion. Tables with any
 * other output are skipped in both passes.
 */
package pdgf.actions;

import java.sql.Types;
import java.util.concurrent.atomic.AtomicBoolean;

import pdgf.Controller;
import pdgf.core.dataGenerator.DataGenerator;
import pdgf.core.dbSchema.Element;
import pdgf.core.dbSchema.Field;
import pdgf.core.dbSchema.Project;
import pdgf.core.dbSchema.Table;
import pdgf.core.exceptions.ActionRunPreconditionException;
import pdgf.generator.DefaultReferenceGenerator;
import pdgf.generator.NullGenerator;
import pdgf.generator.ReferenceGenerator;
import pdgf.generator.StaticValueGenerator;
import pdgf.output.FileOutputSkeleton;
import pdgf.util.StaticHelper;

public class ToSparkDataFramesAction extends Action {
		
	public ToSparkDataFramesAction() {
		super("toSparkDataFrames", "sdf", "","Generate code to create spark DataFrames "
				+ "from PDGF csv output based on the loaded schema.xml and generation.xml files.", 0, 0);
	}
	
	
	boolean SIMPLE=true;

	@Override
	public void execute(String[] tokens) throws ActionRunPreconditionException, Exception {
		Project p = Controller.getInstance().getProject();
		if (!p.isGenerationConfigLoaded()) {
			throw new ActionRunPreconditionException("please load the configuration files first");
		}
		DataGenerator dg=Controller.getInstance().getDataGenerator();
		// Initializes the generator before any table output, file path or field generator is read
		// below.
		dg.initialize();
		
		// Everything appended from here on is Scala source text that is only printed, never run;
		// the leading newline starts the printed code on its own line.
		StringBuilder sb=new StringBuilder("\n");
		
		// HashMap containing references to all schemaRDDs
		sb.append(String.format("def create%sSchema(sc: SparkContext, sqlContext: SQLContext, baseDir: String = \"\", register: Boolean = false, tablePostFix: String=\"\"): "
				+ "scala.collection.mutable.HashMap[String, DataFrame] ={\n",p.getName()));
		
		sb.append("//requires sparc csv library from databricks https://github.com/databricks/spark-csv\n");
		// Both vals are emitted once at the top of the generated function, and every CsvParser
		// call from the second loop passes them as its escape and quote characters.
		sb.append("val csv_escapeChar: Char =0\nval csv_quoteChar: Char =0\n\n");
		
		String schemaRDDSMap="schemaRDDs";
		sb.append(String.format("val %s = scala.collection.mutable.HashMap.empty[String, DataFrame]\n\n", schemaRDDSMap));
		
		//first load all the textFiles
		//and resolve paths
		for(Table t:p.getTables())
		{
			// The same test in the second loop keeps both loops over the same set of tables, so
			// each path val used there exists.
			if(!(t.getOutput() instanceof FileOutputSkeleton))
			{
				continue;
			}
			FileOutputSkeleton fo = (FileOutputSkeleton) t.getOutput();
			String tname=t.getName();
			String path=fo.getFilePath(t.getTableID(), 0);
			String table_RDD_TXT=tname+"_txtRDD";
			String table_TXT_PATH=tname+"_path";
			// The path goes into a Scala triple-quoted string, so backslashes in it need no
			// escaping; baseDir is joined by plain concatenation with no separator, e.g. baseDir
			// "/data/" and path "orders.csv" give "/data/orders.csv".
			sb.append(String.format("val %s = baseDir + \"\"\"%s\"\"\"\n", table_TXT_PATH, path));
			sb.append(String.format("val %s = sc.textFile(%s);\n", table_RDD_TXT, table_TXT_PATH));			
		}
	
		//now create schemas and DataFrames for each table
		for(Table t:p.getTables())
		{
			String tname=t.getName();
			String table_TXT_PATH=tname+"_path";		
			
			if(!(t.getOutput() instanceof FileOutputSkeleton))
			{
				continue;
			}
				FileOutputSkeleton fo = (FileOutputSkeleton) t.getOutput();
				char delim=fo.getDelimiter();				


				String tname_structType=tname+"_structType";
				sb.append(String.format("val %s = DataTypes.createStructType(Array(", tname_structType));
				
				// Each field becomes one StructField in column order, typed by getDataType and
				// flagged by canBeNull, and every entry ends with a comma.
				for(Field f:t.getFields())
				{
					boolean canBeNull=canBeNull(f);
					sb.append(String.format("\n     DataTypes.createStructField(\"%s\", %s, %s),", f.getName(), getDataType(f), Boolean.toString(canBeNull)));
				}
				//Remove last ','
				sb.setLength(sb.length() - 1);				
				sb.append("\n))\n");
				
				//Create DataFrame for the table
				String dataFrame=tname+"_dataFrame";				
				// Parses the file through the generated schema with the output's delimiter and no
				// header row; %c writes the delimiter as a Scala char literal, e.g. '|' for a
				// pipe-delimited output.
				sb.append(String.format("val %s = new com.databricks.spark.csv.CsvParser().withSchema(%s).withDelimiter('%c').withUseHeader(false).withEscape(csv_escapeChar).withQuoteChar(csv_quoteChar).csvFile(sqlContext, %s)\n", dataFrame, tname_structType, delim, table_TXT_PATH));
				// register and tablePostFix are parameters of the generated function, so this is
				// decided when the Scala runs; with postfix "_1", table orders is registered as
				// orders_1, the same key used in the map below.
				sb.append(String.format("if(register)  %s.registerTempTable(\"%s\"+tablePostFix)\n", dataFrame, tname));
				sb.append(String.format("schemaRDDs.put(\"%s\"+tablePostFix, %s)\n", tname, dataFrame));
		}
		
		sb.append("return schemaRDDs\n}");
		// The generated function is only printed; nothing is returned or written to a file.
		System.out.println(sb);
		
	}

	
	/**
	 * True at once if the field is flagged nullable; otherwise true if any element below the field
	 * is a NullGenerator with probability above 0, or a StaticValueGenerator whose value is null
	 * or prints as empty. It is also true for a reference generator whose referenced field can be
	 * null, which this method checks by calling itself recursively.
	 */
	private boolean canBeNull(Field f)
	{		
		// The anonymous visitor can only capture effectively final locals, so an AtomicBoolean
		// serves as a mutable holder for the result.
		final AtomicBoolean canBeNull= new AtomicBoolean(false);
		
		//non-default flag...
		if(f.isNullable())
			return true;
		
		StaticHelper.forEachChild(f, new StaticHelper.ElementVisitor() {
			@Override
			public boolean visit(Element cur) {
				if(cur instanceof NullGenerator)
				{
					NullGenerator n=(NullGenerator) cur;
					// A probability of exactly 0 never yields null, so 0.05 marks the field
					// nullable but 0 does not, and the walk goes on.
					if(n.getProbability()>0)
					{
						canBeNull.lazySet(true);
						return false;
					}					
				}else 
				if(cur instanceof StaticValueGenerator)
				{
					StaticValueGenerator n=(StaticValueGenerator) cur;
					Object val=n.getStaticValue();
					// An empty static value is treated like null, matching getJavaParser, which
					// turns an empty string into null.
					if(val==null || val.toString().isEmpty())
					{
						canBeNull.lazySet(true);
						return false;
					}					
				}else 
				if(cur instanceof ReferenceGenerator)
				{
					ReferenceGenerator n=(ReferenceGenerator) cur;
					
					
					// A field that copies values from a nullable field can be null too, so
					// nullability is inherited across references.
					if(canBeNull(n.getReference().getRefField()))
					{
						System.err.println( "Set isNullable via Reference '"+n.getReference());
						// reference on a null-able field
						//then set this field nullable to
						canBeNull.lazySet(true);
						return false;
					}					
				}else 
				if(cur instanceof DefaultReferenceGenerator)
				{
					DefaultReferenceGenerator n=(DefaultReferenceGenerator) cur;
					
					if(canBeNull(n.getReference().getRefField()))
					{
						System.err.println( "Set isNullable via Reference '"+n.getReference());
						canBeNull.lazySet(true);
						return false;
					}					
				}
				return true;
			}
		});	
		
		return canBeNull.get();
	}

	/**
	 * returns piece of java code that parses the varname and casts it to the anticipated type
	 */
	public static String getJavaParser(Field f, String varname)
	{
		// Prefix of a conditional that yields null for a missing or empty input, e.g. varname s
		// with INTEGER gives (s==null || s.isEmpty())?null:Integer.parseInt(s).
		String nullOrEmptyCheck= "("+varname + "==null || " + varname + ".isEmpty())?null:";
		switch (f.getTypeID()) {
		case Types.TIME: // 92
			// Types without a parser, such as TIME, TIMESTAMP, NUMERIC and the character types,
			// return the variable unchanged and keep the raw text.
			return varname; 
        case Types.BOOLEAN:  // 16 Boolean			
			return nullOrEmptyCheck+"Boolean.parseBoolean("+varname+")";
        case Types.TINYINT: // -6  
        case Types.SMALLINT: // 5 
        case Types.INTEGER: // 4 
        	return nullOrEmptyCheck+"Integer.parseInt("+varname+")";
        case Types.BIGINT: // -5 Long
        	return nullOrEmptyCheck+"Long.parseLong("+varname+")";
        case Types.ROWID:  // -8 //> Long
        	return nullOrEmptyCheck+"Long.parseLong("+varname+")";
        case Types.NUMERIC:   // 2 
            return varname;
        case Types.DECIMAL:   // 3     
        case Types.DOUBLE: // 8 Double
        	return nullOrEmptyCheck+"Double.parseDouble("+varname+")";        	
        case Types.FLOAT:  // 6 Float
        	return nullOrEmptyCheck+"Float.parseFloat("+varname+")";
        case Types.REAL:   // 7     
        case Types.BIT: // -7
        case Types.BINARY:     // -2 
            return varname +"  \\\\Unknown type '"+f.getType()+"' of field "+f.getNodeInfo();
            
        case Types.CHAR:   // 1 
        case Types.VARCHAR: //  12 String       
        case Types.LONGVARCHAR: // -1
        case Types.VARBINARY:  // -3 
        case Types.LONGVARBINARY: // -4  
        	return varname;

        case Types.NULL: // 0
        	return nullOrEmptyCheck+"DataTypes.NullType";
        case Types.DATE:   // 91
        	// The emitted expression uses a variable named dateFormat, which must exist in the
        	// code this expression is placed into.
        	return nullOrEmptyCheck+"new java.sql.Date(dateFormat.parse("+varname+").getTime())";
        case Types.TIMESTAMP: // 93
        	return varname;  
			
        case Types.JAVA_OBJECT: // 2000
        case Types.BLOB:    // 2004
        	return varname;
            
        case Types.ARRAY:   // 2003
            return varname +"  \\Unknown type '"+f.getType()+"' of field "+f;
        case Types.STRUCT:  // 2002 
        case Types.CLOB:    // 2005
        case Types.REF:     // 2006             
        case Types.DATALINK:   //70
        case Types.DISTINCT:   //  2001
            return varname +"  \\\\Unknown type '"+f.getType()+"' of field "+f.getNodeInfo();
            
        case Types.OTHER:       //   1111
        case Types.NCHAR:       //   -15
        case Types.NVARCHAR: //   -9    
        case Types.NCLOB:    //   2011
        case Types.LONGNVARCHAR: // -16  
        case Types.SQLXML: // 2009
        	return varname;
        default:
        	return varname +"  \\\\Unknown type '"+f.getType()+"' of field "+f.getNodeInfo();
        }
	}
	
	/**
	 * Maps a field's java.sql.Types ID to the Scala expression for its Spark SQL type. TINYINT and
	 * SMALLINT widen to IntegerType and DECIMAL to DoubleType, while TIME, TIMESTAMP, NUMERIC and
	 * the character, binary and national types stay StringType.
	 */
	public static String getDataType(Field f)
	{
		switch (f.getTypeID()) {
		case Types.TIME: // 92
			return "DataTypes.StringType";
        case Types.BOOLEAN:  // 16 Boolean			
			return "DataTypes.BooleanType";
        case Types.SMALLINT: // 5 
			return "DataTypes.IntegerType";
        case Types.TINYINT: // -6 
			return "DataTypes.IntegerType";
        case Types.INTEGER: // 4 
			return "DataTypes.IntegerType";
        case Types.BIGINT: // -5 Long
			return "DataTypes.LongType";
        case Types.ROWID:  // -8 //> Long
			return "DataTypes.LongType";
        case Types.NUMERIC:   // 2 
            return "DataTypes.StringType";
        case Types.DOUBLE: // 8 Double
			return "DataTypes.DoubleType";
        case Types.DECIMAL:   // 3 
        	return "DataTypes.DoubleType";
        case Types.FLOAT:  // 6 Float
			return "DataTypes.FloatType";
        case Types.REAL:   // 7     
        case Types.BIT: // -7
        case Types.BINARY:     // -2 
            // The unknown marker is emitted as a comment into the generated code.
            return "null   /* Unknown type '"+f.getType()+"' of field "+f.getNodeInfo()+" */";
            
        case Types.CHAR:   // 1 
        case Types.VARCHAR: //  12 String       
        case Types.LONGVARCHAR: // -1     
        case Types.VARBINARY:  // -3 
        case Types.LONGVARBINARY: // -4  
			return "DataTypes.StringType";
        case Types.NULL: // 0
			return "DataTypes.NullType";
        case Types.DATE:   // 91
			return "DataTypes.DateType";
        case Types.TIMESTAMP: // 93 
			return "DataTypes.StringType";//TODO check if STringType is ok here!
			
        case Types.JAVA_OBJECT: // 2000
        case Types.BLOB:    // 2004
			return "DataTypes.StringType";//TODO rather null ?
        case Types.STRUCT:  // 2002 
        case Types.ARRAY:   // 2003
        case Types.CLOB:    // 2005
        case Types.REF:     // 2006             
        case Types.DISTINCT:   //  2001
            return "null   /* Unknown type '"+f.getType()+"' of field "+f.getNodeInfo()+" */";
            
        case Types.DATALINK:   //70
            return "null   /* Unknown type '"+f.getType()+"' of field "+f.getNodeInfo()+" */";
        case Types.OTHER:       //   1111
        case Types.NCHAR:       //   -15
        case Types.NVARCHAR: //   -9    
        case Types.NCLOB:    //   2011
        case Types.LONGNVARCHAR: // -16  
        case Types.SQLXML: // 2009
			return "DataTypes.StringType";//TODO what is the correct type here?
        }
		// Type IDs with no case return a Java null, which String.format in execute writes as the
		// text null, the same as the unknown-type cases.
		return null;
	}
	
}
