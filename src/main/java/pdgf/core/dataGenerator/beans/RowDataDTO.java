package pdgf.core.dataGenerator.beans;

import pdgf.util.StaticHelper;

/**
 * holder of row data
 */
public class RowDataDTO implements Cloneable {

    public FieldValueDTO[] fieldValues;
    public long row = 0; //number of row 
    private Update update = null; //optional update info

    public FieldValueDTO[] fwDto() {
        return fieldValues;
    }

    public FieldValueDTO getFieldValue(String name) {
        for (FieldValueDTO f : fieldValues) {
            if (f.getField().getName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    public void setRow(long currentRowID) {
        this.row = currentRowID;
    }

    public long getRow() {
        return row;
    }

    public FieldValueDTO[] getFieldValuesList() {
        return fieldValues;
    }

    public RowDataDTO clone() throws CloneNotSupportedException {
        RowDataDTO clone = (RowDataDTO) super.clone();
        FieldValueDTO[] fieldClones = new FieldValueDTO[fieldValues.length];
        for (int i = 0; i < fieldClones.length; i++) {
            fieldClones[i] = fieldValues[i].clone();
        }
        clone.fieldValues = fieldClones;
        return clone;
    }

    public void set(long currentRowID, FieldValueDTO[] fieldValues) {
        this.row = currentRowID;
        this.fieldValues = fieldValues;
    }

    public void set(long currentRowID, FieldValueDTO[] fieldValues, Update currentUpdate) {
        this.row = currentRowID;
        this.fieldValues = fieldValues;
        this.update = currentUpdate;
    }

    public void setUpdate(Update update) {
        this.update = update;
    }

    public Update getUpdate() {
        return update;
    }

    public void set(long workUnitRowStart, Update currentUpdate) {
        this.row = workUnitRowStart;
        this.update = currentUpdate;
    }

    @Override
    public String toString() {
        return RowDataDTO.class.getSimpleName() + "" + StaticHelper.d("") + "" + row + "" + StaticHelper.d("") + "" + update;
    }

    public void reset() {
        this.row = Integer.MIN_VALUE;
        this.update = null;
    }
}
