package pdgf.core.dbSchema;

import java.sql.Types;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

import pdgf.common.NumberUtils;
import pdgf.common.util.xml.XmlException;
import pdgf.core.dataGenerator.beans.FieldValueDTO;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.parser.AbstractParser;
import pdgf.core.parser.BooleanParser;
import pdgf.core.parser.DoubleParser;
import pdgf.core.parser.GeneratorNodeParser;
import pdgf.core.parser.LongParser;
import pdgf.plugin.Generator;
import pdgf.util.Constants;
import pdgf.util.StaticHelper;

public class Field extends Element<Table> implements Cloneable {

	public static final String NODE_PARSER_field_desc = ""
		+ StaticHelper.d("") + "";
	
	private static final Logger log = Logger.getLogger(Field.class);

	public static final String Node_PARSER_field = ""
		+ StaticHelper.d("") + "";

	public static final String ATTR_PARSER_null = ""
		+ StaticHelper.d("") + "";

	public static final String ATTR_PARSER_unique = ""
		+ StaticHelper.d("") + "";

	public static final String ATTR_PARSER_primary = ""
		+ StaticHelper.d("") + "";

	public static final String ATTR_PARSER_size = ""
		+ StaticHelper.d("") + "";

	public static final String ATTR_PARSER_type = ""
		+ StaticHelper.d("") + "";

	private static final String NODE_PARSER_updatePercentage = ""
		+ StaticHelper.d("") + "";

	public static final String NODE_PARSER_updatePercentage_desc = ""
		+ StaticHelper.d("") + "";

	public static final String ATTR_PARSER_size_DESC = ""
		+ StaticHelper.d("") + "";

	public static final String ATTR_PARSER_unique_desc = ""
		+ StaticHelper.d("") + "";

	public static final String ATTR_PARSER_type_desc = ""
		+ StaticHelper.d("") + "";

	public static final String ATTR_PARSER_primary_desc = ""
		+ StaticHelper.d("") + "";

	public static final String ATTR_PARSER_null_desc = ""
		+ StaticHelper.d("") + "";

	private int fieldID;
	private int parentTableID;
	private String type;
	private int typeAsInt;
	private boolean unique = false;
	private boolean primary = false;
	private boolean nullable = false;
	private Generator generator;
	private double updatePercentage = Constants.DEFAULT_FIELD_UPDATE_PERCENTAGE;
	private int hashCode;
	private int size;

	public Field(String type, int size) throws ConfigurationException {
		this((Table) null);
		this.type = type;
		Integer type_tmp = StaticHelper.getSQLType(type);
		if (type_tmp == null) {
			try {
				this.error("" + StaticHelper.d("") + "" + type + ""
					+ StaticHelper.d("") + "");
			} catch (XmlException e) {
				throw new ConfigurationException(e);
			}
		} else {
			this.typeAsInt = type_tmp.intValue();
		}
		this.size = size;
	}

	public Field() throws ConfigurationException {
		this((Table) null);
	}

	public Field(Table t) throws ConfigurationException {
		super(Node_PARSER_field, NODE_PARSER_field_desc, t);
	}

	@Override
	public void initStage2_NodeRelations() throws XmlException,
		ConfigurationException {
		super.initStage2_NodeRelations();
		parentTableID = getParent().getTableID();
		hashCode = NumberUtils.pack((short) parentTableID, (short) fieldID);
	}

	@Override
	public void initStage7_SuperclassInitialize(int workers)
		throws ConfigurationException, XmlException {
		if (getSize() < 0) {
			size = 0;
		}

		if (primary && nullable && (!Constants.PRIMARY_KEY_CAN_BE_NULL)) {
			throw new XmlException(getNodeInfo() + ""
				+ StaticHelper.d("") + "" + ATTR_PARSER_primary + ""
				+ StaticHelper.d("")
				+ "" + ATTR_PARSER_null + "" + StaticHelper.d("") + "");
		}
	}

	public int getSize() {
		return this.size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	@Override
	public void initialize(int workers) throws ConfigurationException,
		XmlException {
	}

	@Override
	public Long getSeed() {
		if ( seed == null )
			return getProject().getSeedingStrategy().getFieldSeed(fieldID,
				parentTableID);
		else
			return seed;
	}

	public String getType() {
		return this.type;
	}

	public int getTypeID() {
		return this.typeAsInt;
	}

	public boolean isUnique() {
		return unique;
	}

	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	public boolean isPrimary() {
		return primary;
	}

	public void setPrimary(boolean primary) {
		this.primary = primary;
	}

	public double getUpdatePercentage() {
		return updatePercentage;
	}

	public FieldValueDTO getNewFieldValueDTO() {
		return new FieldValueDTO(typeAsInt, this);
	}

	public void setisNullable(boolean nullable) {
		this.nullable = nullable;
	}

	public boolean isNullable() {
		return nullable;
	}

	public void setFieldID(int fieldID) {
		this.fieldID = fieldID;
	}

	public int getFieldID() {
		return this.fieldID;
	}

	public int getParentTableID() {
		return parentTableID;
	}

	public void setUpdatePct(double updatePercentage) {
		this.updatePercentage = updatePercentage;
	}

	public Generator getGenerator() {
		return this.generator;
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Field) {
			Field f = (Field) obj;
			return f.parentTableID == parentTableID && f.fieldID == fieldID;
		}
		return false;
	}

	@Override
	protected void initStage0_configParsers_() throws ConfigurationException {

		getNodeParser( "" )
			.setRequired(false)
			.setUsed(true);

		getNodeParser( "seed" )
			.setRequired(false)
			.setUsed( true );
		
		addAttrParser(new TypeNodeParser(true, true, this));

		addAttrParser(new BooleanParser(false, true, ATTR_PARSER_primary,
			ATTR_PARSER_primary_desc, this) {
			@Override
			public void retrieveParsedValues(boolean theParsedValue)
				throws XmlException, ConfigurationException {
				primary = theParsedValue;
			}
		});

		addAttrParser(new BooleanParser(false, true, ATTR_PARSER_null,
			ATTR_PARSER_null_desc, this) {
			@Override
			public void retrieveParsedValues(boolean theParsedValue)
				throws XmlException, ConfigurationException {

				nullable = theParsedValue;
			}
		});

		addAttrParser(new BooleanParser(false, true, ATTR_PARSER_unique,
			ATTR_PARSER_unique_desc, this) {
			@Override
			public void retrieveParsedValues(boolean theParsedValue)
				throws XmlException, ConfigurationException {

				unique = theParsedValue;
			}
		});

		addAttrParser(new LongParser(0, Integer.MAX_VALUE, false, true,
			ATTR_PARSER_size, ATTR_PARSER_size_DESC, this) {
			@Override
			public void retrieveParsedValues(long theParsedValue)
				throws XmlException, ConfigurationException {
				setSize((int) theParsedValue);
			}
		});

		addAttrParser(new DoubleParser(0d, 100d, false, true,
			NODE_PARSER_updatePercentage,
			NODE_PARSER_updatePercentage_desc, this) {
			@Override
			public void retrieveParsedValues(double value)
				throws XmlException, ConfigurationException {
				updatePercentage = value;
				
				// negated comparisons so that NaN is rejected as well
				if (!(updatePercentage <= 100) || !(updatePercentage >= 0))
					error(NODE_PARSER_updatePercentage + ""
						+ StaticHelper.d("") + "" + updatePercentage + ""
						+ StaticHelper.d("") + "");
			}
		});

		addNodeParser(new GeneratorNodeParser<Field>(1, 1, true, this) {
			@Override
			public void retrieveGenerators(Generator[] array)
				throws XmlException {
				if (array == null || array.length > 1) {
					error("" + StaticHelper.d("") + ""
						+ "gen" + "" + StaticHelper.d("") + "");
				}
				generator = array[0];
			}
		});

	}

	private class TypeNodeParser extends AbstractParser<Field> {
		public TypeNodeParser(boolean required, boolean used, Field parent)
			throws ConfigurationException {
			super(required, used, ATTR_PARSER_type, parent,
				ATTR_PARSER_type_desc);
		}

		@Override
		protected void parse(Node node) throws XmlException {
			String nodeText = null;
			if (node == null || (nodeText = node.getTextContent()) == null
				|| nodeText.isEmpty()) {
				error(node, "" + StaticHelper.d("") + ""
					+ getName() + "" + StaticHelper.d("")
					+ "" + getName() + "" + StaticHelper.d("") + "");
			} else {
				type = nodeText;
				Integer type_tmp = StaticHelper.getSQLType(type);
				if (type_tmp == null) {
					error(node, "" + StaticHelper.d("") + "" + type
						+ "" + StaticHelper.d("") + "");
				} else {
					typeAsInt = type_tmp.intValue();
				}
			}
		}

		@Override
		public List<AllowedValue> getAllowedValues() {
			java.lang.reflect.Field[] fields = Types.class.getFields();
			java.lang.reflect.Field firstfield = null;
			try {
				firstfield = Types.class.getField("" + StaticHelper.d("") + "");
			} catch (NoSuchFieldException e) {
			} catch (SecurityException e) {
			}
			// the preferred type (if present) is listed first
			int pos = 0;
			String[] result = new String[fields.length];
			if (firstfield != null)
				result[pos++] = firstfield.getName();
			for (java.lang.reflect.Field field : fields) {
				if (firstfield == null
					|| !field.getName().equals(firstfield.getName()))
					result[pos++] = field.getName();
			}
			return AllowedValue.createWithoutDescription(result);
		}
	}
}
