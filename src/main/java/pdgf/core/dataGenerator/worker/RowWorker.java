/*
 * Generates ordinary table rows one work unit at a time. doWorkUnit rejects a negative table ID
 * and refreshes the per-table generator and DTO caches through checkCache. It then fills one
 * reused row DTO for each row ID from rowStart to rowStop inclusive, calling each field's
 * generator in field order. Each filled row goes to append with the unit's sortingID, and flush
 * follows once the whole unit is done. The caches persist across work units, so consecutive units
 * for the same table skip the table lookup.
 */
package pdgf.core.dataGenerator.worker;

import org.apache.log4j.Logger;

import pdgf.core.dataGenerator.beans.FieldValueDTO;
import pdgf.core.dataGenerator.beans.GenerationContext;
import pdgf.core.dataGenerator.beans.RowDataDTO;
import pdgf.core.dataGenerator.beans.WorkUnit;
import pdgf.core.dataGenerator.scheduler.MetaScheduler;
import pdgf.core.dataGenerator.scheduler.SchedulerIF;
import pdgf.core.dbSchema.Field;
import pdgf.core.dbSchema.Project;
import pdgf.core.dbSchema.Table;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.plugin.Generator;
import pdgf.util.StaticHelper;

/**
 * Worker thread for Regular row generation
 *
 */
public final class RowWorker extends AbstractWorker {

    private final Logger log = Logger.getLogger(RowWorker.class);
    private final static boolean DEBUG = false;
    /**
     * tableID for the previous work unit
     */
    private int lastTableID = Integer.MIN_VALUE;
    /**
     * Table object that is currently being generated
     */
    private Table currentTable_c = null;
    /**
     * Generators of the cached table's fields, in field order, so index i matches field i.
     */
    private Generator[] currentGens_c;
    /**
     * Reused field value DTOs indexed by position in the work unit and then by field index, taken
     * from getFieldValueDTOs for the cached table.
     */
    private FieldValueDTO[][] currentFvDTOsPerRowData_c;

    public RowWorker(int workUnitMaxSize, Project p, int workerCount, int workerID,
            SchedulerIF scheduler, MetaScheduler metaScheduler) throws ConfigurationException {
        super(workUnitMaxSize, p, workerCount, workerID, scheduler, metaScheduler);
    }

    @Override
    protected final void doWorkUnit(WorkUnit wu) throws Exception {
        //variable for workunit
        int currentTableID = wu.tableID;
        if (currentTableID < 0) {
            throw new RuntimeException("" + StaticHelper.d("E3ZD/JJVlyG/ti+/Ej8a8tJUtnkBJ9QWPBOjTwK1X9n6XZ7szLYfOrsmtpnl/YPjjTVJ3/EF+GaQ") + "");
        }

        long workUnitRowStart = wu.rowStart;
        long workUnitRowStop = wu.rowStop;
        int updateID = wu.updateID;
        long sortingID = wu.sortingID;

        // Must run before the cached arrays are read below, since they may still belong to the
        // table of the previous unit.
        checkCache(currentTableID);

        GenerationContext generationContext = generationContext_cached;
        generationContext.setUpdateID(updateID);
        FieldValueDTO[][] fvDTOsPerRowDTO = currentFvDTOsPerRowData_c;
        Generator[] generators = currentGens_c;
        int lastFieldIDinTable = generators.length;
        RowDataDTO[] rDTOs = rowDataDTOCache;
        // Slot in the reused caches; for example, rowStart 100 and rowStop 104 use slots 0 to 4.
        int posInWorkunitArrays = 0;

        for (long currentRowID = workUnitRowStart; currentRowID <= workUnitRowStop; currentRowID++) {
            // A stop request returns here without reaching the flush at the end.
            if (!running) {
                return;
            }
            //prepare for new line
            //get DTO for new row
            FieldValueDTO[] fvDTOs = fvDTOsPerRowDTO[posInWorkunitArrays];
            RowDataDTO rowData = rDTOs[posInWorkunitArrays];

            //reuse the rowData DTO object
            rowData.set(currentRowID, fvDTOs);
            //init GenerationContext for current row and set rowID
            generationContext.setRowIDinfo(currentRowID, currentRowID);
            //generate fields for current row
            for (int currentFieldId = 0; currentFieldId < lastFieldIDinTable; currentFieldId++) {
                FieldValueDTO currFieldValueDto = fvDTOs[currentFieldId];
                // Clears the reused DTO so a value from an earlier row cannot carry into this one.
                currFieldValueDto.reset();
                generators[currentFieldId].getNextValue(currentRowID, updateID, generationContext, currFieldValueDto);
            }
            //insert row
            append(rowData, sortingID);
            posInWorkunitArrays++;
        }
        flush(sortingID);
    }

    private void checkCache(int currentTableID) {
        // lastTableID starts at Integer.MIN_VALUE, so the first unit always loads the caches;
        // after that, only a change of table reloads them.
        if (currentTableID != lastTableID || lastTableID < 0) {
            lastTableID = currentTableID;

            currentTable_c = project.getTable(currentTableID);

            Field[] fields = currentTable_c.getFields();
            // Collecting the generators once lets the row loop index an array instead of calling
            // getGenerator for every field of every row.
            Generator[] gens = new Generator[fields.length];

            for (int i = 0; i < gens.length; i++) {
                gens[i] = fields[i].getGenerator();
            }
            currentGens_c = gens;

            currentFvDTOsPerRowData_c = getFieldValueDTOs(currentTableID);
        }
    }

    @Override
    protected void initialize_() {
        //nothing to do     
    }

    @Override
    public WorkUnit getNewWorkUnit() {
        return new WorkUnit();
    }
}
