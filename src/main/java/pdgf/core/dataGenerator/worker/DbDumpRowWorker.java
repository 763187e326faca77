package pdgf.core.dataGenerator.worker;

import java.io.IOException;

import org.apache.log4j.Logger;

import pdgf.core.dataGenerator.UpdateBlackBox;
import pdgf.core.dataGenerator.beans.FieldValueDTO;
import pdgf.core.dataGenerator.beans.RowDataDTO;
import pdgf.core.dataGenerator.beans.Update;
import pdgf.core.dataGenerator.beans.WorkUnit;
import pdgf.core.dataGenerator.scheduler.MetaScheduler;
import pdgf.core.dataGenerator.scheduler.SchedulerIF;
import pdgf.core.dbSchema.Field;
import pdgf.core.dbSchema.Project;
import pdgf.core.dbSchema.Table;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.util.StaticHelper;

/**
 * Worker thread for row generation in database dump mode
 *
 */
public final class DbDumpRowWorker extends AbstractWorker {

    private final Logger log = Logger.getLogger(DbDumpRowWorker.class);
    private final static boolean DEBUG = false;
    /**
     * Starting relative rowID of the work unit that is currently generated
     */
    private long workUnitRowStart;
    /**
     * End relative rowID of the work unit that is currently generated
     */
    private long workUnitRowStop;
    /**
     * tableID for the previous work unit
     */
    private int lastTableID = Integer.MIN_VALUE;
    /**
     * tableID for the current work unit
     */
    private int currentTableID = Integer.MIN_VALUE;
    /**
     * Table object that is currently being generated
     */
    private Table currentTable = null;
    /**
     * RowDataDTO for the table that is currently generated
     */
    private RowDataDTO rowData;
    private Field[] currentFields;
    /**
     * cache structure containing the output object for this worker. To optimize
     * garbage collection we reuse it over workUnits
     */
    private FieldValueDTO[][] fieldValuesPerRowData;
    /**
     * reference to the current position (rowID) in fieldValuesPerRow. TODO
     * remove and use local variable
     */
    private FieldValueDTO[] fieldValues;
    /**
     * Update object currently being generated
     */
    private Update currentUpdate;
    /**
     * cache structure containing the updateIDs for the update the Update object
     * is generating
     */
    private int[] currentFieldUpdateIDs__;
    /**
     * id of the currently generated Update object
     */
    private long currentID;
    /**
     * UpdateBlackBox that is used to generate the current Update object TODO
     * currentUpdate contains a reference to the updateBB
     */
    private UpdateBlackBox updateBB;
    /**
     * updateID of the last update that has been generated
     */
    private long currentUpdateID = -1;

    public DbDumpRowWorker(int workUnitSize, Project p, int workerCount, int workerID,
            SchedulerIF scheduler, MetaScheduler metaScheduler) throws ConfigurationException {
        super(workUnitSize, p, workerCount, workerID, scheduler, metaScheduler);
    }

    @Override
    protected final void doWorkUnit(WorkUnit batch) throws IOException {

        for (int i = 0; i < batch.subWus.length; i++) {
            WorkUnit workUnit = batch.subWus[i];
            // A negative tableID marks an update work unit; this worker handles only table work
            // units, so it rejects them.
            if (workUnit.tableID < 0) {
                throw new RuntimeException("" + StaticHelper.d("nnjLTL3AzsWUB5Exkwdipgc8hjIhuXGGzHp3Toc4ioL8KfjVj3iQKqUCacUO7xWsv225fB80BTwKe7eyy6So0qMtziuM/nDKUtDQ") + "");
            }
            //update lastTable
            lastTableID = currentTableID;
            currentTableID = workUnit.tableID;
            workUnitRowStart = workUnit.rowStart;
            workUnitRowStop = workUnit.rowStop;
            generateRows(workUnit, batch.sortingID);

        }
        flush(batch.sortingID);
    }

    /**
     * Generate rows for the workunit.
     *
     * @param workUnit workunit for which rows need to be generated
     * @param sortingID sorting ID of the batch the workunit belongs to
     */
    private final void generateRows(WorkUnit workUnit, long sortingID) throws IOException {

        int pos = 0;
        // rowStop is inclusive, so a unit from 10 to 14 yields 5 rows. pos is the index into the
        // per-worker DTO caches, and those caches must hold at least that many rows.
        for (long currentRowID = workUnitRowStart; currentRowID <= workUnitRowStop; currentRowID++) {
            // If the worker is stopped mid unit, the rows appended so far stay and no flush is
            // made for this unit.
            if (!running) {
                return;
            }
            //get update
            currentUpdate = createUpdate(workUnit.id, workUnit.updateID, currentRowID);
            currentID = currentUpdate.getId();

            fieldValues = fieldValuesPerRowData[pos];
            rowData = rowDataDTOCache[pos];
            //reuse the rowData DTO object
            rowData.set(currentRowID, fieldValues, currentUpdate);

            // The context is set before generateRow so that generators see the row and update of
            // this row.
            generationContext_cached.setCurRowAndUpdate(currentRowID, currentUpdate);
            generateRow();
            append(rowData, sortingID);
            pos++;
        }
    }

    /**
     * Generate fields for one row
     */
    private final void generateRow() {
        int updateID = currentUpdate.getUpdateID();
        long id = currentUpdate.getId();
        int[] fieldUpdateIDs = currentUpdate.getFieldUpdateIDs();

        for (int currentFieldId = 0; currentFieldId < currentFields.length; currentFieldId++) {
            FieldValueDTO curFieldValueDTO = fieldValues[currentFieldId];
            int currentFieldUpdateID = fieldUpdateIDs[currentFieldId];
            // The DTO is reused across rows and work units, so it is reset before the generator
            // writes into it. Otherwise values from an earlier row would remain.
            curFieldValueDTO.reset();
            curFieldValueDTO.setUpdateInfo(updateID, currentFieldUpdateID);

            // The generator is seeded with the update's id and the field's own updateID, not with
            // the raw rowID.
            currentFields[currentFieldId].getGenerator().getNextValue(id, currentFieldUpdateID, generationContext_cached, curFieldValueDTO);
        }
    }

    private Update createUpdate(long id, int updateID, long currentRowID) {
        //on table change, initialize update blackbox and fields
        if (lastTableID < 0 || currentTableID != lastTableID) {
            currentUpdateID = -1;
            //update current table
            currentTable = project.getTable(currentTableID);
            //modify references/pointers in update "maschine"
            updateBB = currentTable.getUpdateBlackBox();
            currentFields = currentTable.getFields();
            //reuse the fieldValuesPerRow structure
            //contains DTOS for all Fields [rowID][FieldID]
            fieldValuesPerRowData = getFieldValueDTOs(currentTableID);
        }

        // This assignment only records the last updateID seen. The update itself comes from
        // updateBB regardless of its value.
        if (currentUpdateID != updateID) {
            currentUpdateID = updateID;
        }

        // The Update is initialised with the black box of the current table before it is used, so
        // that the field updateIDs it returns belong to that table.
        Update newUpdate = updateBB.getUpdate(id, updateID);
        newUpdate.initialize(updateBB);
        newUpdate.setInUpdateRowID(currentRowID);
        return newUpdate;
    }

    @Override
    protected void initialize_() {

    }

    @Override
    public WorkUnit getNewWorkUnit() {
        return new WorkUnit();
    }
}
