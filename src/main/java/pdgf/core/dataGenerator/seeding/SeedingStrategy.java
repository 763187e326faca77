package pdgf.core.dataGenerator.seeding;

import static pdgf.util.StaticHelper.d;

import java.util.MissingFormatArgumentException;

import org.apache.log4j.Logger;

import pdgf.core.dbSchema.Field;
import pdgf.core.dbSchema.Project;
import pdgf.core.dbSchema.Table;
import pdgf.plugin.AbstractPDGFRandom;
import pdgf.util.random.PdgfDefaultRandom;

public class SeedingStrategy {
    private static final Logger log = Logger.getLogger(SeedingStrategy.class);

    protected AbstractPDGFRandom rng = null;
    private Project p = null;
    protected long projectSeed;
    protected long[] tableSeeds;
    protected long[][] fieldSeeds;
    // updatedSeeds[tableID][fieldID][updateID]
    protected long[][][] updatedSeeds;
  
    public SeedingStrategy(SeedingStrategy root, Project p) {
        this.p = p;
        this.projectSeed = root.projectSeed;
        // Each strategy gets its own rng instead of sharing the root's.
        this.rng = p.getNewElementRng(projectSeed);
        this.tableSeeds = root.tableSeeds;
        this.fieldSeeds = root.fieldSeeds;
        this.updatedSeeds = root.updatedSeeds;
    }
    
    public SeedingStrategy(Project p) {
        this.p = p;
        initialize(p);
    }
    
    /**
     * 
     * @param s with the given scope.
     * @param params TABLE[tableID] FIELD[tableID, fieldID]
     * @throws MissingFormatArgumentException
     */
    public SeedingStrategy getSeedingStrategy(SeedingScope s, int... params) throws MissingFormatArgumentException{
        switch (s) {
            case PROJECT:
                return new SeedingStrategy(this, p);
            case TABLE: 
                if (params!=null && params.length>=1) {
                    int tID = params[0];
                    return new SeedingStrategyTable(this, p.getTable(tID));
                } else {
                    throw new MissingFormatArgumentException(""+d("")+""+s.name()+""+d("")+"");
                }
            case FIELD: 
                if (params!=null && params.length>=2) {
                    int tID = params[0];
                    int fID = params[1];
                    return new SeedingStrategyField(this, p.getTable(tID).getField(fID));
                } else {
                    throw new MissingFormatArgumentException(""+d("")+""+s.name()+""+d("")+"");
                }
            default:
                throw new RuntimeException(""+d("")+"");
        }
    }

    private void initialize(Project p) {
        this.projectSeed = p.getSeed();
        this.rng = p.getNewElementRng(projectSeed);
        Table[] tables = p.getTables();

        this.tableSeeds = new long[tables.length];
        this.fieldSeeds = new long[tables.length][];
        this.updatedSeeds = new long[tables.length][][];
        for (int i = 0; i < tables.length; i++) {
            initTable(tables[i]);
        }
    }

    private void initTable(Table table) {
        int tableID = table.getTableID();
        Field[] fields = table.getFields();

        fieldSeeds[tableID] = new long[fields.length];
        updatedSeeds[tableID] = new long[fields.length][];

        // Number of update seeds per field; a single one if there are no
        // incremental updates.
        int updateSeedCount;
        if (table.isIncrementalUpdate()) {
            updateSeedCount = table.getUpdateLastID() + 1;
            if (updateSeedCount < 0) {
                log.fatal(""+d("")+""+table.getName()+""+d("")+""+table.getUpdateLastID());
            }
        } else {
            updateSeedCount = 1;
        }

        long tableSeed;
        if (table.getSameSeedAsTable()!=null) {
            tableSeed = rng.nextLongForSeed(table.getSameSeedAsTable().getTableID(), projectSeed);
        } else {
            tableSeed = rng.nextLongForSeed(tableID, projectSeed);
        }
        tableSeeds[tableID]=tableSeed;
        for (int j = 0; j < fields.length; j++) {
            Field currField = fields[j];
            int fieldID = currField.getFieldID();
            long tmpFieldSeed = rng.nextLongForSeed(fieldID, tableSeed);
            fieldSeeds[tableID][fieldID]=tmpFieldSeed;
            updatedSeeds[tableID][fieldID] = new long[updateSeedCount];
            for (int updateID = 0; updateID < updateSeedCount; updateID++) {
                long tmpUpdateSeed = rng.nextLongForSeed(updateID, tmpFieldSeed);
                updatedSeeds[tableID][fieldID][updateID] = tmpUpdateSeed;
            }
        }
    }

    public long getProjectSeed() {
        return projectSeed;
    }
    
    public long getTableSeed(int tableID) {
        return tableSeeds[tableID];
    }

    public long getFieldSeed(int fieldID, int tableID) {
        return fieldSeeds[tableID][fieldID];
    }
    
    public long getUpdateSeed(int updateID, int fieldID, int tableID) {
        return updatedSeeds[tableID][fieldID][updateID];
    }

    public long getRowSeed(int updateID, long id, int fieldID, int tableID) {
        return rng.nextLongForSeed(id, updatedSeeds[tableID][fieldID][updateID]);
    }
    
    public static long getGenericSeed(long rootSeed, long... levelIDs) {
        if (levelIDs==null) {
            return rootSeed;
        }
        long curSeed = rootSeed;
        for (Long levelID : levelIDs) {
            curSeed = PdgfDefaultRandom.nextLongForSeed_(levelID, curSeed);
        }
        return curSeed;
    }
}
