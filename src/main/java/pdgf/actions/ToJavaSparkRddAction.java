/*
 * Generates Java source text for Spark that loads each table written by a FileOutputSkeleton and
 * exposes it as a registered DataFrame, then prints that text to standard output. It refuses to
 * run until the generation configuration is loaded. It initializes the data generator before
 * reading table outputs. A first pass over the tables declares one text RDD per file. A second
 * pass emits, for each such table, a StructField list, a line-to-Row mapper, a DataFrame, a
 * temp-table registration and a map entry. getDataType and getJavaParser translate each field's
 * java.sql.Types id into a Spark type name and a matching parse expression, so the two switches
 * must agree type by type.
 */
package pdgf.actions;

import java.sql.Types;

import pdgf.Controller;
import pdgf.core.dataGenerator.DataGenerator;
import pdgf.core.dbSchema.Field;
import pdgf.core.dbSchema.Project;
import pdgf.core.dbSchema.Table;
import pdgf.core.exceptions.ActionRunPreconditionException;
import pdgf.output.FileOutputSkeleton;
import pdgf.util.Constants;

public class ToJavaSparkRddAction extends Action {

	public ToJavaSparkRddAction() {
		super("toSparkRdds", "srdd", "", "", 0, 0);
	}

	/**
	 * Chooses which schema-building code is emitted; when true, one createStructField call is
	 * written per field with nullable fixed to true.
	 */
	boolean SIMPLE = true;
	
	@Override
	public void execute(String[] tokens)
			throws ActionRunPreconditionException, Exception {
		Project p = Controller.getInstance().getProject();
		if (p.isGenerationConfigLoaded() == false) {
			throw new ActionRunPreconditionException(
					"please load the configuration files first");
		}
		DataGenerator dg = Controller.getInstance().getDataGenerator();
		dg.initialize();
		
		// The emitted preamble declares the variables that every later generated statement refers
		// to, so it must come before both table passes.
		StringBuilder sb = new StringBuilder("\n");
		sb.append("String baseDir = \"\";\r\n");
		sb.append("boolean IGNORE_BAD_LINES=false;\n");
		// With a limit of -1, String.split keeps trailing empty strings: "a|b||" yields four
		// elements, while a limit of 0 would yield only "a" and "b", shifting nothing but dropping
		// the last columns.
		sb.append("int RECORD_SPLIT_CONTROL =-1; //-1==include empty fields at end \n\n");
		// This pattern is the one the generated DATE parse expression from getJavaParser relies
		// on.
		sb.append(String.format("DateFormat dateFormat = new SimpleDateFormat(\"%s\");\n",Constants.DATE_FORMAT_DEFAULT));
		
		// Filled at the end of each table's generated block, keyed by table name.
		sb.append("Map<String,DataFrame> schemaRDDs= new HashMap<>();\n\n");
		
		for (Table t : p.getTables()) {
			//TODO add support for other outputs
			if(t.getOutput() instanceof FileOutputSkeleton ){
				FileOutputSkeleton fo = (FileOutputSkeleton) t.getOutput();
				
				String tname = t.getName();
				// The path is emitted inside a string literal, and the generated code prefixes it
				// with baseDir at run time.
				String path = fo.getFilePath(t.getTableID(), 0);
				// Generated identifiers derive from the table name: a table "orders" yields
				// orders_txtRDD here and orders_structFields, orders_rowRDD and orders_dataFrame
				// below. The second pass recomputes the same names and must stay in step.
				String table_RDD_TXT = tname + "_txtRDD";
				
				sb.append(String.format("JavaRDD<String> %s = javaSparkContext.textFile(baseDir + \"%s\");\n", table_RDD_TXT, path));
			}
		}

		
		// Runs after every text RDD is declared, so each table's schema and mapper blocks follow
		// all the textFile lines.
		for (Table t : p.getTables()) {

			//TODO add support for other outputs
			if(t.getOutput() instanceof FileOutputSkeleton ){
				FileOutputSkeleton fo = (FileOutputSkeleton) t.getOutput();
				char delim = fo.getDelimiter();
				
				String tname = t.getName();
				String table_RDD_TXT = tname + "_txtRDD";
				String tname_fields = tname +"_structFields";
				sb.append(String.format("List<StructField> %s = new ArrayList<StructField>();\n", tname_fields));
				
				if(SIMPLE)
				{
	    			for(Field f: t.getFields()){
						// Fields are added in table order, which is the same order as the indexes
						// used in RowFactory.create below, so Row columns line up with the schema.
						sb.append(String.format(" \t%s.add(DataTypes.createStructField(\"%s\", %s, %s));\n", tname_fields, f.getName(), getDataType(f) , "true")  );
					}
	    			sb.append("\n");
				}
				else
				{
					String tname_schema = tname + "_schema";
					sb.append(String.format("String %s = \"", tname_schema));
	    			for(Field f: t.getFields()){
						sb.append(f.getName());
						sb.append(" ");
					}
	    			// Removes the space appended after the last field name before closing the
	    			// literal.
	    			sb.setLength( sb.length() - 1 );
	    			sb.append("\";\n");
	    			
	    			sb.append(String.format("for (String fieldName : %s.split(\" \")) {\n", tname_schema));
					for(Field f: t.getFields()){
						sb.append(String.format(" \t%s.add(DataTypes.createStructField(fieldName, %s, %s));\n", tname_fields, getDataType(f) , Boolean.toString(f.isNullable()) )  );
					}
					sb.append("}\n");
				}
				
				String rowRDD = tname + "_rowRDD";
				sb.append(String.format("JavaRDD<Row> %s = %s.map(new Function<String, Row>() {\n", rowRDD, table_RDD_TXT));
				sb.append("   public Row call(String record) throws Exception {\n");
				sb.append("     try{\n");
			    // A backslash is put before the delimiter so that regex metacharacters split
			    // literally; for '|' the generated code reads record.split("\\|",
			    // RECORD_SPLIT_CONTROL).
			    sb.append("\t\t  String[] fields = record.split(\"\\\\"+delim+"\",RECORD_SPLIT_CONTROL);\n");
			    sb.append("\t\t  return RowFactory.create(");
			    for(int i = 0; i<t.getFields().length; i++)
		    	{
			    	// Field i is parsed from fields[i], so a line with fewer columns than fields
			    	// fails inside the try and goes to the catch below.
			    	sb.append("\n                   ").append(getJavaParser(t.getField(i), "fields["+i+"]")).append(",");
		    	}
		    	// Drops the comma after the last argument.
		    	sb.setLength( sb.length() - 1 );

		    	sb.append("      );\n");
			    // In the generated code, a bad line becomes a null Row when IGNORE_BAD_LINES is
			    // set; otherwise it fails with the offending line in the message.
			    sb.append("    } catch (Exception e) {\r\n"
			    		+ "       if (IGNORE_BAD_LINES) {\r\n"
			    		+ "        return null;\r\n"
			    		+ "      }\r\n"
			    		+ "      throw new Exception(\"Unparsable line: '\" + record + \"'\", e);\r\n"
			    		+ "    }");
				sb.append("  }\n});\n");
				
				
				String dataFrame = tname + "_dataFrame";
				// The StructType is built from the field list emitted above, then the frame is
				// registered under the plain table name for SQL queries.
				sb.append(String.format("DataFrame %s = sqlContext.createDataFrame(%s,  DataTypes.createStructType(%s));\n", dataFrame, rowRDD, tname_fields));
				sb.append(String.format("%s.registerTempTable(\"%s\");\n", dataFrame, tname));
				sb.append(String.format("schemaRDDs.put(\"%s\", %s);\n", tname, dataFrame));
			}
		}

		// The generated code is only printed, not returned or logged.
		System.out.println(sb);
	}

	/**
	 * Returns a source expression that turns the string variable varname into the column value.
	 * For an INTEGER field and "fields[2]" it gives "(fields[2]==null ||
	 * fields[2].isEmpty())?null:Integer.parseInt(fields[2])". Text-like types pass the raw string
	 * through, and unsupported types pass it with an inline comment naming the type and field.
	 */
	public static String getJavaParser(Field f, String varname)
	{
		String nullOrEmptyCheck = "("+varname + "==null || "+varname +".isEmpty())?null:";
		
	    switch (f.getTypeID()) {
	    case Types.BIGINT: return nullOrEmptyCheck+"Long.parseLong("+varname+")";
	    case Types.BINARY: return varname+"  /* Unknown type '"+f.getType()+"' of field "+f.getNodeInfo()+" */";
	    case Types.BIT: return varname+"  /* Unknown type '"+f.getType()+"' of field "+f.getNodeInfo()+" */";
	    case Types.VARCHAR:return varname+"";
	    case Types.CHAR:return varname+"";
	    case Types.INTEGER: return nullOrEmptyCheck+"Integer.parseInt("+varname+")";
	    case Types.SMALLINT: return nullOrEmptyCheck+"Integer.parseInt("+varname+")";
	    case Types.TINYINT: return nullOrEmptyCheck+"Integer.parseInt("+varname+")";
	    case Types.DECIMAL: return nullOrEmptyCheck+"Double.parseDouble("+varname+")";
	    // Relies on the generated dateFormat and converts the parsed java.util.Date to
	    // java.sql.Date through its millisecond time.
	    case Types.DATE: return nullOrEmptyCheck+"new java.sql.Date(dateFormat.parse("+varname+").getTime())";	//Date / TimestampType
	    case Types.DOUBLE: return nullOrEmptyCheck+"Double.parseDouble("+varname+")";
	    case Types.FLOAT: return nullOrEmptyCheck+"Float.parseFloat("+varname+")";
	    case Types.BOOLEAN: return nullOrEmptyCheck+"Boolean.parseBoolean("+varname+")"; //BooleanType
	    // Passed through unparsed to match the StringType that getDataType gives these types.
	    case Types.NUMERIC: return varname+"";
	    case Types.TIME: return varname+"";
	    case Types.TIMESTAMP: return varname+"";
	    
	    case Types.ROWID: return nullOrEmptyCheck+"Long.parseLong("+varname+")";	//"RowID"
	    case Types.REF:return varname+"  /* Unknown type '"+f.getType()+"' of field "+f.getNodeInfo()+" */";
	    case Types.NULL: return nullOrEmptyCheck+"DataTypes.NullType";	//Strings are not really NULL
	    case Types.OTHER: return varname+"";
	    case Types.NCLOB:return varname+"";
	    case Types.NCHAR:return varname+"";
	    case Types.BLOB:return varname+"";
	    case Types.ARRAY:return varname+"  /* Unknown type '"+f.getType()+"' of field "+f+" */";
	    case Types.CLOB:return varname+"  /* Unknown type '"+f.getType()+"' of field "+f.getNodeInfo()+" */";
	    case Types.DATALINK:return varname+"  /* Unknown type '"+f.getType()+"' of field "+f.getNodeInfo()+" */";
	    case Types.DISTINCT:return varname+"  /* Unknown type '"+f.getType()+"' of field "+f.getNodeInfo()+" */";
	    case Types.JAVA_OBJECT:return varname+"";
	    case Types.LONGVARBINARY:return varname+"";
	    case Types.LONGNVARCHAR:return varname+"";
	    case Types.NVARCHAR:return varname+"";
	    case Types.REAL:return varname+"  /* Unknown type '"+f.getType()+"' of field "+f.getNodeInfo()+" */";
	    case Types.SQLXML:return varname+"";
	    case Types.STRUCT:return varname+"  /* Unknown type '"+f.getType()+"' of field "+f.getNodeInfo()+" */";
	    case Types.VARBINARY:return varname+"";
	    case Types.LONGVARCHAR:return varname+"";
	    default: return varname+"  /* Unknown type '"+f.getType()+"' of field "+f.getNodeInfo()+" */";
	    }
	}
	
	/**
	 * Returns the Spark DataTypes constant, as source text, for a field's type. It matches
	 * getJavaParser: for example, DECIMAL is parsed with Double.parseDouble and typed DoubleType.
	 * Unsupported known types yield the text "null" plus a comment naming the field.
	 */
	public static String getDataType(Field f)
	{
	    switch (f.getTypeID()) {
	    case Types.BIGINT: return "DataTypes.LongType";
	    case Types.BINARY: return "null   /* Unknown type '"+f.getType()+"' of field "+f.getNodeInfo()+" */";
	    case Types.BIT: return "null   /* Unknown type '"+f.getType()+"' of field "+f.getNodeInfo()+" */";
	    case Types.VARCHAR:return "DataTypes.StringType";
	    case Types.CHAR:return "DataTypes.StringType";
	    case Types.INTEGER: return "DataTypes.IntegerType";
	    case Types.SMALLINT: return "DataTypes.IntegerType";
	    case Types.TINYINT: return "DataTypes.IntegerType";
	    case Types.DECIMAL: return "DataTypes.DoubleType";
	    case Types.DATE: return "DataTypes.DateType";
	    case Types.DOUBLE: return "DataTypes.DoubleType";
	    case Types.FLOAT: return "DataTypes.FloatType";
	    case Types.BOOLEAN: return "DataTypes.BooleanType";
	    // NUMERIC, TIME and TIMESTAMP stay as strings because their parser expressions return the
	    // raw text.
	    case Types.NUMERIC: return "DataTypes.StringType";
	    case Types.TIME: return "DataTypes.StringType";
	    case Types.TIMESTAMP: return "DataTypes.StringType";
	    
	    case Types.ROWID: return "DataTypes.LongType";	//"RowID"
	    case Types.REF:return "null   /* Unknown type '"+f.getType()+"' of field "+f.getNodeInfo()+" */";
	    case Types.NULL: return "DataTypes.NullType";	//Strings are not really NULL
	    case Types.OTHER: return "DataTypes.StringType";
	    case Types.NCLOB:return "DataTypes.StringType";
	    case Types.NCHAR:return "DataTypes.StringType";
	    case Types.BLOB:return "DataTypes.StringType";
	    case Types.ARRAY:return "null   /* Unknown type '"+f.getType()+"' of field "+f.getNodeInfo()+" */";
	    case Types.CLOB:return "null   /* Unknown type '"+f.getType()+"' of field "+f.getNodeInfo()+" */";
	    case Types.DATALINK:return "null   /* Unknown type '"+f.getType()+"' of field "+f.getNodeInfo()+" */";
	    case Types.DISTINCT:return "null   /* Unknown type '"+f.getType()+"' of field "+f.getNodeInfo()+" */";
	    case Types.JAVA_OBJECT:return "DataTypes.StringType";
	    case Types.LONGVARBINARY:return "DataTypes.StringType";
	    case Types.LONGNVARCHAR:return "DataTypes.StringType";
	    case Types.NVARCHAR:return "DataTypes.StringType";
	    case Types.REAL:return "null   /* Unknown type '"+f.getType()+"' of field "+f.getNodeInfo()+" */";
	    case Types.SQLXML:return "DataTypes.StringType";
	    case Types.STRUCT:return "null   /* Unknown type '"+f.getType()+"' of field "+f.getNodeInfo()+" */";
	    case Types.VARBINARY:return "DataTypes.StringType";
	    case Types.LONGVARCHAR:return "DataTypes.StringType";
	    
	    // Unlisted type ids return Java null, which String.format renders as the text "null" with
	    // no explanatory comment.
	    default: return null;
	    }
	}
}
