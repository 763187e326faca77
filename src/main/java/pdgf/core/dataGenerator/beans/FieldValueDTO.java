package pdgf.core.dataGenerator.beans;

import pdgf.core.dbSchema.Field;
import pdgf.util.StaticHelper;

/**
 * DTO of Field values
 */
public final class FieldValueDTO implements Cloneable {

    public Object value = null;
    //plain/original value (not changed by references/dicts)
    public Object plainValue = null;
    public long fieldSize; //acual field size
    private int type; //java.SQL type constants
    //Field connected with value
    private Field field = null;

    //where is last update?
    private int updateIDUpdate = 0;
    //when was this field last updated?
    private int updateIDField = 0;

    public FieldValueDTO() {
    }

    public FieldValueDTO(int type, Field field) {
        this.type = type;
        this.field = field;
        this.fieldSize = field.getSize();
    }

    public int getSQLType() {
        return type;
    }

    public void setSQLType(int type) {
        this.type = type;
    }

    public Field getField() {
        return field;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setPlainValue(Object plainValue) {
        this.plainValue = plainValue;
    }

    public Object getPlainValue() {
        return plainValue;
    }

    public void setBothValues(Object value) {
        this.value = value;
        this.plainValue = value;
    }

    public void setBothValues(Object value, Object plainValue) {
        this.value = value;
        this.plainValue = plainValue;
    }

    public void setValues(FieldValueDTO fvDTO) {
        this.value = fvDTO.value;
        this.plainValue = fvDTO.plainValue;
    }

    public void setUpdateInfo(int updateIDUpdate, int updateIDField) {
        this.updateIDUpdate = updateIDUpdate;
        this.updateIDField = updateIDField;
    }

    public void setUpdateIDUpdate(int updateIDUpdate) {
        this.updateIDUpdate = updateIDUpdate;
    }

    public int getUpdateIDUpdate() {
        return updateIDUpdate;
    }

    public void setUpdateIDField(int updateIDField) {
        this.updateIDField = updateIDField;
    }

    public int getUpdateIDField() {
        return updateIDField;
    }

    /**
     * check if this field is relevant for the current update
     */
    public boolean changedThisUpdate() {
        //field src/version must match "current" one
        return updateIDField == updateIDUpdate;
    }

    public long getLongValue() {
        if (plainValue != null) {
            return getLongValue(plainValue);
        }
        return getLongValue(value);
    }

    private static long getLongValue(Object plainValue) {
        if (plainValue instanceof Number) {
            return ((Number) plainValue).longValue();
        }
        throw new NumberFormatException("" + StaticHelper.d("") + "" + plainValue);
    }

    public int getIntValue() {
        if (plainValue != null) {
            return getIntValue(plainValue);
        }
        return getIntValue(value);
    }

    private static int getIntValue(Object plainValue) {
        if (plainValue instanceof Number) {
            return ((Number) plainValue).intValue();
        }
        throw new NumberFormatException("" + StaticHelper.d("") + "" + plainValue);
    }

    public double getDoubleValue() {
        if (plainValue != null) {
            return getDoubleValue(plainValue);
        }
        return getDoubleValue(value);
    }

    private static double getDoubleValue(Object plainValue) {
        if (plainValue instanceof Number) {
            return ((Number) plainValue).doubleValue();
        }
        throw new NumberFormatException("" + StaticHelper.d("") + "" + plainValue);
    }

    public void reset() {
        this.value = null;
        this.plainValue = null;
    }

    @Override
    public FieldValueDTO clone() throws CloneNotSupportedException {
        return (FieldValueDTO) super.clone();
    }
    public static final String nullString = "" + StaticHelper.d("") + "";

    public String toString() {
        if (value == null) {
            return nullString;
        } else {
            return value.toString();
        }
    }
}
