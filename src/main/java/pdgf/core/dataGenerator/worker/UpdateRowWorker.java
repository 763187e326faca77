package pdgf.core.dataGenerator.worker;

import org.apache.log4j.Logger;

import pdgf.core.dataGenerator.UpdateBlackBox;
import pdgf.core.dataGenerator.beans.FieldValueDTO;
import pdgf.core.dataGenerator.beans.GenerationContext;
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
 * Worker thread for update row generation
 *
 */
public final class UpdateRowWorker extends AbstractWorker {

    private final Logger log = Logger.getLogger(UpdateRowWorker.class);
    private final static boolean DEBUG = false;
    /**
     * tableID for the previous work unit
     */
    private int lastTableID = Integer.MIN_VALUE;
    /**
     * Table object that is currently being generated
     */
    private Table currentTable = null;
    private Field[] currentFields_Cache;
    private FieldValueDTO[][] FvDTOPerRowData_cache;
    private UpdateBlackBox currentUpdateBB = null;

    public UpdateRowWorker(int workUnitMaxSize, Project p, int workerCount, int workerID,
            SchedulerIF scheduler, MetaScheduler metaScheduler) throws ConfigurationException {
        super(workUnitMaxSize, p, workerCount, workerID, scheduler, metaScheduler);
    }

    @Override
    protected final void doWorkUnit(WorkUnit wu) throws Exception {
        // Only update work units, marked by a negative tableID, are accepted here. The table is
        // taken from each Update instead.
        if (wu.tableID >= 0) {
            throw new RuntimeException("" + StaticHelper.d("OViGYKToGOlaPr+7c9tC+oyHTwLIqiWx5lUfjTbfnxKscP440Zh/mbcZniwRso6aoEdQoDE1NasyvSyjtVp64TeZui7wKC7XdRVwmq0BSJjq38J/tGsCX2x/ARYsdz8n3GG9/UD99L4LwGp1dsc6FyUX9fUNMTSFwPpeLQFwxA==") + "");
        }

        Update[] updates = wu.updates;

        //reuse the rowData DTO objects afterwards. 
        RowDataDTO[] localRDTOs = rowDataDTOCache;

        GenerationContext generationContext = generationContext_cached;

        // Each Update occupies one slot i in the reused caches. This means the updates array may
        // not be longer than those caches.
        for (int i = 0; i < updates.length; i++) {
            // If the worker is stopped, it returns without flushing, and the rows already appended
            // stay pending.
            if (!running) {
                return;
            }
            Update currentUpdate = updates[i];


            //get the update's info
            int currentTableID = currentUpdate.getTableID();

            //on table change, initialize update blackbox and fields
            if (lastTableID < 0 || currentTableID != lastTableID) {
                currentTable = project.getTable(currentTableID);

                //modify references/pointers in update "maschine"
                currentUpdateBB = currentTable.getUpdateBlackBox();
                currentFields_Cache = currentTable.getFields();

                //reuse the fieldValuesPerRow structure
                //contains DTOS for all Fields [rowID][FieldID]
                FvDTOPerRowData_cache = getFieldValueDTOs(currentTableID);

                //table has been changed, save new table id
                lastTableID = currentTableID;
            }

            //get table-specific data for the current update
            Field[] currentFields = currentFields_Cache;
            int lastFieldIDinTable = currentFields.length;

            // The update is initialised with the black box of its own table before its field
            // updateIDs are read.
            currentUpdate.initialize(currentUpdateBB);

            //get the updateIDs of the update's fields and the row info
            int[] currentFieldUpdateIDs = currentUpdate.getFieldUpdateIDs();
            long currentRowID = currentUpdate.getInUpdateRowID();
            int updateID = currentUpdate.getUpdateID();
            long currentID = currentUpdate.getId();
            //get the field value DTOs for this row
            FieldValueDTO[] fieldValues = FvDTOPerRowData_cache[i];

            //reuse the rowData DTO object
            RowDataDTO rowData = localRDTOs[i];
            rowData.set(currentRowID, fieldValues, currentUpdate);

            generationContext.setCurRowAndUpdate(currentRowID, currentUpdate);

            for (int fieldID = 0; fieldID < lastFieldIDinTable; fieldID++) {
                //get required data
                FieldValueDTO currFieldValue = fieldValues[fieldID];
                int fieldUpdateID = currentFieldUpdateIDs[fieldID];

                currFieldValue.reset();
                currFieldValue.setUpdateInfo(updateID, fieldUpdateID);
                //generate data for the field
                currentFields[fieldID].getGenerator().getNextValue(currentID, fieldUpdateID, generationContext, currFieldValue);
            }
            append(rowData, wu.sortingID);
        }
        // All rows of this unit are emitted together under the unit's sortingID.
        flush(wu.sortingID);
    }

    @Override
    protected void initialize_() {
    }

    @Override
    public WorkUnit getNewWorkUnit() {
        return new WorkUnit();
    }
}
