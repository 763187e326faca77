package pdgf.core.dataGenerator;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;

import pdgf.common.util.xml.XMLUtil;
import pdgf.common.util.xml.XmlException;
import pdgf.core.dataGenerator.beans.Update;
import pdgf.core.dataGenerator.beans.WorkUnit;
import pdgf.core.dataGenerator.seeding.SeedingScope;
import pdgf.core.dataGenerator.seeding.SeedingStrategy;
import pdgf.core.dataGenerator.seeding.SeedingStrategyTable;
import pdgf.core.dbSchema.Element;
import pdgf.core.dbSchema.Field;
import pdgf.core.dbSchema.Table;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.plugin.AbstractPDGFRandom;
import pdgf.plugin.Distribution;
import pdgf.plugin.PDGFPlugin;
import pdgf.util.Constants;
import pdgf.util.StaticHelper;
import pdgf.util.math.BijectivePermutation;
import pdgf.util.math.GrowingOffsetPermutation;
import pdgf.util.random.PdgfDefaultRandom;

public class UpdateBlackBox extends Element<Table> implements PDGFPlugin {

    public static final Logger log = Logger
            .getLogger(UpdateBlackBox.class);
    public static final boolean DEBUG = false;
    
    public static enum ACTION {
        ACTION_NEW, ACTION_CHANGE, ACTION_DELETE, NOT_AFFECTED, IN_FUTURE;
    }
    
    
    // table ID
    private int tableID = Integer.MIN_VALUE;
    private int fieldCount;
    private double[] fieldUpdatePercentagesCache;
    
    
    
    // id of the last update
    protected int lastUpdateID = Integer.MIN_VALUE;

    // table seed for update permutation
    private long tableSeed;

    // the historical data row count
    protected long historicalRowCount;

    // row count of each update after the historical one
    private long minNewRowsPerUpdate;

    // new ids per update
    private long newIdsPerUpdate;

    // deleted ids per update
    private long deletedIdsPerUpdate;

    // changed ids per update
    private long changedIdsPerUpdate;

    private GrowingOffsetPermutation deletedPerm;
    private long[] deletedPerm_sizes;
    private long[] deletedPerm_offsets;
    // table update permutation per update
    private BijectivePermutation[] updateLinesPermutation;

    private long[] changedPerm_offsets;
	private long[][] changedPerm_offsets_2d;
	private RowIDProvider rowIdProvider = null;

    private boolean allNew;


    public UpdateBlackBox()
            throws ConfigurationException {
        super("" + StaticHelper.d("") + "",
                "" + StaticHelper.d("") + "");
    }
    
   

	public boolean initialize(Table t)
            throws ConfigurationException, XmlException {

		this.table = t;
		
		tableID = t.getTableID();
		
		Field[] fields = t.getFields();
		fieldCount = fields.length;
		
        lastUpdateID = t.getUpdateLastID();
        if (getLastUpdateID() <= 0) {
            throw new ConfigurationException("" + StaticHelper.d("") + ""
                    + UpdateBlackBox.class.getSimpleName() + ""
                    + StaticHelper.d("") + ""
                    + Table.NODE_PARSER_updateLastID + "" + StaticHelper.d("") + ""
                    + getLastUpdateID() + "" + StaticHelper.d("") + "");
        }

        minNewRowsPerUpdate = t.getMinNewRowsPerUpdate();

        historicalRowCount = t.getSize();
        
        newIdsPerUpdate = (long) Math
                .floor(minNewRowsPerUpdate * t.getNewPercentage() / 100D);

        deletedIdsPerUpdate = (long) Math
                .floor(minNewRowsPerUpdate * t.getDeletePercentage() / 100D);
        
        changedIdsPerUpdate = (long) Math.floor(minNewRowsPerUpdate
                * t.getChangedPercentage() / 100D);
        
        fieldUpdatePercentagesCache = new double[fieldCount];
        
        for (int i = 0; i < fieldCount; i++) {
        	fieldUpdatePercentagesCache[i] = fields[i].getUpdatePercentage();
		}
        
        
        // minimum row count
        if (minNewRowsPerUpdate < 3
                && t.getNewPercentage() != 100D) {
            error("" + StaticHelper.d("") + ""
                    + Table.NODE_PARSER_minUpdateSize + "" + StaticHelper.d("") + ""
                    + minNewRowsPerUpdate + "" + StaticHelper.d("") + ""
                    + Integer.MAX_VALUE + "" + StaticHelper.d("") + ""
                    + Table.NODE_PARSER_newPercentage + "" + StaticHelper.d("") + "");
        }

        // correct minimum ratio
        if (changedIdsPerUpdate == 0
                && t.getChangedPercentage() != 0D
                && newIdsPerUpdate > 1) {
            changedIdsPerUpdate = 1;
            newIdsPerUpdate -= 1;
        }

        if (deletedIdsPerUpdate == 0
                && t.getDeletePercentage() != 0D
                && newIdsPerUpdate > 1) {
            deletedIdsPerUpdate = 1;
            newIdsPerUpdate -= 1;
        }

        // correct the percentages for rounding gaps
        if (minNewRowsPerUpdate != changedIdsPerUpdate
                + deletedIdsPerUpdate + newIdsPerUpdate) {
            newIdsPerUpdate = minNewRowsPerUpdate
                    - (changedIdsPerUpdate + deletedIdsPerUpdate);
        }
        
        SeedingStrategy projectSeedStrat = getProject().getSeedingStrategy();
		seedingStrat = (SeedingStrategyTable) projectSeedStrat
		.getSeedingStrategy(SeedingScope.TABLE, tableID);
		tableSeed = seedingStrat.getTableSeed(tableID);

        checkSizeConstrains();
        
        init();
        
        if(Constants.VALIDATE_MODE) {
        }
        
        
        allNew = deletedIdsPerUpdate == 0 && changedIdsPerUpdate==0;
        
        return true;
    }


	public boolean isOnlyNewActions() {
		return allNew;
	}


	private void init() {
		seedingRng = getNewElementRng(1L);
    	updateRNG = getNewElementRng(1L);
    	fieldRNG = getNewElementRng(1L);
    	
    	// clones share the permutations of their source table
    	if (table != null && table.getProject().isClone()) {
    		
    		int tableID = table.getTableID();
    		Table rootsTable = table.getProject().getCloneSource().getTable(tableID);
    		UpdateBlackBox that = rootsTable.getUpdateBlackBox();
    		
    		updateLinesPermutation = that.updateLinesPermutation;
    		deletedPerm_sizes = that.deletedPerm_sizes;
    		deletedPerm_offsets = that.getDeletedPerm_offsets();
    		changedPerm_offsets = that.changedPerm_offsets;
    		changedPerm_offsets_2d = that.changedPerm_offsets_2d;
    		deletedPerm = that.getDeletedPerm();
    		rowIdProvider = that.rowIdProvider;
			return;
    	}
    	
    	
        updateLinesPermutation = new BijectivePermutation[getLastUpdateID() + 1];

		/*
         * initialize update line permutations
         */
        for (int updateID = 0; updateID < updateLinesPermutation.length; updateID++) {
            BijectivePermutation perm = BijectivePermutation
                    .newInstance(getRowsInUpdate(updateID),
                    getUpdateRng(updateID)
                    );
            updateLinesPermutation[updateID] = perm;
        }

        deletedPerm_sizes = new long[getLastUpdateID() + 1];
        deletedPerm_offsets = new long[getLastUpdateID() + 1];
        changedPerm_offsets = new long[getLastUpdateID() + 1];
        changedPerm_offsets_2d = new long[][] { changedPerm_offsets };
        

        for (int i = 0; i < deletedPerm_sizes.length; i++) {
            deletedPerm_sizes[i] = getMaxID(i) + 1;
            if (i == getDeletedPerm_offsets().length - 1) {
                getDeletedPerm_offsets()[i] = getDeletedPerm_offsets()[i - 1];
                changedPerm_offsets[i] = getDeletedPerm_offsets()[i - 1];
            } else {
                getDeletedPerm_offsets()[i] = getDeletedIDsCountInUpdate(i + 1);
                changedPerm_offsets[i] = getChangedIDsCountInUpdate(i + 1);
            }
        }

        deletedPerm = new GrowingOffsetPermutation(deletedPerm_sizes, getDeletedPerm_offsets(),
                getNewElementRng(tableSeed)
                , this);
        
	    
	    rowIdProvider  = newCDCUpdateProducerInstance(0, new ArrayBlockingQueue<WorkUnit>(1), 1, 1).getRowIdMappigProvider();
	    

	}
    
    private void debugPrint() {
    	//  print ids
		for (int updateID = 0; updateID < getLastUpdateID()+1; updateID++){
			long newCount = getNewIDsCountInUpdate(updateID);
			long delCount = getDeletedIDsCountInUpdate(updateID);
			long chgCount = getChangedIDsCountInUpdate(updateID);
			System.out.println("" + StaticHelper.d("") + "" + updateID + ""
					+ StaticHelper.d("") + "" + getLastUpdateID() + ""
					+ StaticHelper.d("") + "" + newCount + ""
					+ StaticHelper.d("") + "" + chgCount + ""
					+ StaticHelper.d("") + "" + delCount);
			for (int i = 0; i < newCount; i++) {
				System.out.println("" + StaticHelper.d("") + "" + i + ""
						+ StaticHelper.d("") + "" + getNewID(updateID, i));
			}
			for (int i = 0; i < delCount; i++) {
				System.out.println("" + StaticHelper.d("") + "" + i + ""
						+ StaticHelper.d("") + "" + getDeletedID(updateID, i));
			}
			for (int i = 0; i < chgCount; i++) {
				System.out.println("" + StaticHelper.d("") + "" + i + ""
						+ StaticHelper.d("") + "" + getChangedID(updateID,i));
			}
			if(updateID == 2){
				System.out.println("" + StaticHelper.d("") + "");
				updateID = getLastUpdateID()-1;
			}
		}
	}

	private void validate() {
		for(int updateID = 0; updateID <= getLastUpdateID() ; updateID++) {
			long firstID = updateID > 0 ? getMaxID(updateID-1) +1 : 0;
			long maxID = getMaxID(updateID);
			for(long cur_ID = firstID; cur_ID <= maxID; cur_ID++) {
				
			}
		}
	} 

	private void checkSizeConstrains() throws ConfigurationException {
		boolean errorFound = false;
	    int errorID = 1;
	    StringBuilder errMsg = new StringBuilder();
	    
	    if (newIdsPerUpdate + deletedIdsPerUpdate
	            + changedIdsPerUpdate != minNewRowsPerUpdate) {
	        errorFound = true;
	        errMsg.append("" + StaticHelper.d("") + ""
	            + errorID++ + ""
	            + StaticHelper.d("") + ""
	            + newIdsPerUpdate + "" + StaticHelper.d("") + ""
	            + deletedIdsPerUpdate + "" + StaticHelper.d("") + ""
	            + changedIdsPerUpdate + "" + StaticHelper.d("") + ""
	            + minNewRowsPerUpdate + "" + StaticHelper.d("") + "");
	    }

        if (historicalRowCount <= 0) {
            errorFound = true;
            errMsg.append(
                    "" + StaticHelper.d("") + ""
                    + errorID++ + ""
                    + StaticHelper.d("") + ""
                    + historicalRowCount + ""
                    + StaticHelper.d("") + "");
        }

        if (newIdsPerUpdate < 0) {
            errorFound = true;
            errMsg.append(
                    "" + StaticHelper.d("") + ""
                    + errorID++ + ""
                    + StaticHelper.d("") + ""
                    + newIdsPerUpdate + ""
                    + StaticHelper.d("") + ""
                    + Table.NODE_PARSER_newPercentage
                    + "" + StaticHelper.d("") + ""
                    + table.getNewPercentage() + ""
                    + StaticHelper.d("") + "");
        }
        
        if (historicalRowCount < deletedIdsPerUpdate) {
            errorFound = true;
            errMsg.append("" + StaticHelper.d("") + ""
                + errorID++ + ""
                + StaticHelper.d("") + ""
                + deletedIdsPerUpdate + ""
                + StaticHelper.d("") + ""
                + Table.NODE_PARSER_size
                + "" + StaticHelper.d("") + ""
                + Table.NODE_PARSER_minUpdateSize
                + "" + StaticHelper.d("") + ""
                + minNewRowsPerUpdate + "" + StaticHelper.d("") + ""
                + Table.NODE_PARSER_deletePercentage
                + "" + StaticHelper.d("") + ""
                + table.getDeletePercentage() + ""
                + StaticHelper.d("") + "" + deletedIdsPerUpdate + ""
                + StaticHelper.d("") + "");
        }
        
        
        if (newIdsPerUpdate <  deletedIdsPerUpdate) {
        	long lastValidUpdateID = (historicalRowCount - newIdsPerUpdate) / (deletedIdsPerUpdate - newIdsPerUpdate);
        	if(lastValidUpdateID < getLastUpdateID()) {
        		errorFound = true;
        		errMsg.append("" + StaticHelper.d("") + ""
        				+ errorID++ + ""
        				+ StaticHelper.d("") + ""
        				+ Table.NODE_PARSER_updateLastID + ""
        				+ StaticHelper.d("") + ""
        				+ lastValidUpdateID + "" 
        				+ StaticHelper.d("") + ""
        				+ lastValidUpdateID + "" 
        				+ StaticHelper.d("") + ""
        				+ Table.NODE_PARSER_newPercentage + ""
        				+ StaticHelper.d("") + ""
        				+ table.getNewPercentage() + ""
        				+ StaticHelper.d("") + ""
        				+ Table.NODE_PARSER_deletePercentage + ""
        				+ StaticHelper.d("") + ""
        				+ table.getDeletePercentage() + ""
        				+ StaticHelper.d("") + ""
        		);
        	}
        }
        
        if(errorFound) {
            throw new ConfigurationException(
                ""
                + StaticHelper.d("") + ""
                + XMLUtil.getXmlNodePath(table.getXmlNode())
                + "" + StaticHelper.d("") + ""
                + errMsg
                + "" + StaticHelper.d("") + ""
                + this.toString());
        }
	}

	public GrowingOffsetPermutation getInternalPermutation() {
		return getDeletedPerm();
	}

   
	
	/**
	 * 
	 * @param updateID
	 * @return the number of rows in the specific update
	 */
	public long getRowsInUpdate(int updateID) {
	    validateUpdateID(updateID);
        if (updateID == 0)
            return historicalRowCount;
        return minNewRowsPerUpdate;
    }
	
	/**
	 * given a row position returns an ID for that row
	 * @param id the IntRowPos in the corresponding Update (in case of an NEW or CHANGED ID) 
	 * or the original id of the corresponding row in the updated table (in case of an DELETE ID) 
	 * @param actionUpdateID 
	 * @param action
	 * @return
	 */
    public long getRowID(long id, int actionUpdateID, ACTION action) {
    	
    	if(rowIdProvider == null)
    		throwMissingRowProviderException();
    	
        return rowIdProvider.getRowID(id, actionUpdateID, action, this);
    }



	private void throwMissingRowProviderException() {
		throw new NullPointerException("" +
            StaticHelper.d("") + ""
            + Integer.toHexString(System.identityHashCode(this)) + ""
            + StaticHelper.d("") + ""
            + this);
	}


	public int getLastUpdateID() {
		return lastUpdateID;
	}

 
	/**
	 * get highest row id (regardless of possibly deleted ids)
	 * 
	 * @param updateID
	 * @return
	 */
    public long getMaxRowID(int updateID) {
        validateUpdateID(updateID);

        return getRowsInUpdate(0) - 1 + minNewRowsPerUpdate * updateID
        		;
    }

    public long getMaxID(int updateID) {
    	validateUpdateID(updateID);
        
        return getRowsInUpdate(0) - 1 + newIdsPerUpdate * updateID
        		;
    }



	public long getNewIDsCountInUpdate(int updateID) {
		validateUpdateID(updateID);
		
		if (updateID == 0)
            return getRowsInUpdate(0);
        return newIdsPerUpdate;
	}



	public long getChangedIDsCountInUpdate(int updateID) {
		validateUpdateID(updateID);
		
		if (updateID == 0)
            return 0;
        return changedIdsPerUpdate;
	}

	public long getDeletedIDsCountInUpdate(int updateID) {
		validateUpdateID(updateID);
		
		if (updateID == 0)
            return 0;
        return deletedIdsPerUpdate;
	}



	public void validateUpdateID(int updateID) {
		if(updateID < 0)
			throwIllegalUpdateIDException(updateID);
	}

	private void throwIllegalUpdateIDException(int updateID) {
		throw new IllegalArgumentException(
                "" + StaticHelper.d("") + "" + updateID + ""
                + StaticHelper.d("") + "" + lastUpdateID + ""
                + StaticHelper.d("") + "");
	}

	private void validateUpdateID_strict(int updateID) {
		if(updateID < 0 || updateID > lastUpdateID)
			throwIllegalUpdateIDException(updateID);
	}
	protected long[] getNewIDs(int updateID) {
		validateUpdateID(updateID);
		
		long count = getNewIDsCountInUpdate(updateID);
		
		if (count <= 0) {
			throwGetNewIDSCountInUpdateError(updateID,false);
		}else if(count > Integer.MAX_VALUE){
			throwGetNewIDSCountInUpdateError(updateID,true);
		}
		
		long[] newIDs = new long[(int) count];
		
		long offset = 0;
		if(updateID > 0)
			offset = getMaxID(updateID-1) + 1 ; 
		for (int i = 0; i < newIDs.length; i++) {
			newIDs[i] = offset + i;
		}
		return newIDs;
	}
	private void throwGetNewIDSCountInUpdateError(int updateID,boolean exception) {
		String msg = getNodeInfo() + ""
                + StaticHelper.d("") + "" + updateID + ""
                + StaticHelper.d("") + "" + Integer.MAX_VALUE + ""
                + StaticHelper.d("") + "";
		if(exception)
			throw new IllegalArgumentException(msg);
		log.fatal(msg);
	}



	public long getNewID(int updateID,long index) {
		assert index >= 0:"" + StaticHelper.d("") + "" + index; 

		validateUpdateID(updateID);
		
		if (index >= getNewIDsCountInUpdate(updateID))
			throwGetNewIDException(updateID,index);
		
        long id;
        if (updateID > 0) {
            id = index + getMaxID(updateID - 1) + 1;
        } else
            id = index;
		
		if (Constants.VALIDATE_MODE)
        	validateGetNewID(updateID,id);
		return id;
	}
	
	private void validateGetNewID(int updateID, long id) {
		validateUpdateID(updateID);
      	
		
		ActionTupel at = getLastAction(id, updateID);
      	if(at.action != ACTION.ACTION_NEW || updateID != at.updateID)
      		throw new IllegalArgumentException(""
                + StaticHelper.d("") + ""
                + id + "" + StaticHelper.d("") + "" + ACTION.ACTION_NEW + ""
                + StaticHelper.d("") + "" + at);
	}
	private void throwGetNewIDException(int updateID,long index) {
		throw new IllegalArgumentException("" + StaticHelper.d("") + ""
            + getNodeInfo() + ""
            + StaticHelper.d("") + ""
            + index + "" + StaticHelper.d("") + ""
            + updateID + "" + StaticHelper.d("") + ""
            + (getNewIDsCountInUpdate(updateID) - 1) + "" + StaticHelper.d("") + "" + this);
	}
	protected long[] getChangedIDs(int updateID) {
		assert updateID >= 0 : "" + StaticHelper.d("") + "" + updateID;
		
		validateUpdateID(updateID);
		
		if(updateID == 0)
			return new long[0];
		
		long count = getChangedIDsCountInUpdate(updateID);
		
		if(count > Integer.MAX_VALUE)
			throwGetChangedIDsException();
		
		long[] changedIDs = new long[(int) count];
		
		long offset = getDeletedPerm_offsets()[updateID-1];
		
		for (int i = 0; i < changedIDs.length; i++) {
            changedIDs[i] = getDeletedPerm().getPermutation(i + offset, updateID-1);
        }
		return changedIDs;
	}
	private void throwGetChangedIDsException(){
		throw new IllegalArgumentException("" + StaticHelper.d("") + ""
                + getNodeInfo() + ""
                + StaticHelper.d("") + "");
	}
	public long getChangedID(int updateID, long index) {
		validateUpdateID(updateID);
		
		if (index >= getChangedIDsCountInUpdate(updateID))
			throwGetChangedIDIndexException(updateID,index);
		
		if(updateID < 1)
			return -1;
		
        long id = getDeletedPerm().getPermutation(index + getDeletedPerm_offsets()[updateID - 1], updateID - 1);
        if (Constants.VALIDATE_MODE)
        	validateGetChangedID(updateID,id);

		return id;
	}
	
	private void validateGetChangedID(int updateID, long id) {
		validateUpdateID(updateID);
		
		ActionTupel at = getLastAction(id, updateID);
      	if(at.action != ACTION.ACTION_CHANGE || updateID != at.updateID)
      		throw new IllegalArgumentException(""
                + StaticHelper.d("") + ""
                + id + "" + StaticHelper.d("") + "" + ACTION.ACTION_CHANGE + ""
                + StaticHelper.d("") + "" + at);
	}
	private void throwGetChangedIDIndexException(int updateID,long index){
		throw new IllegalArgumentException("" + StaticHelper.d("") + ""
		    + getNodeInfo() + ""
		    + StaticHelper.d("") + ""
		    + index + "" + StaticHelper.d("") + ""
		    + updateID + "" + StaticHelper.d("") + ""
		    + (getChangedIDsCountInUpdate(updateID) - 1) + "" + StaticHelper.d("") + "" + this);
	}
	
	protected long[] getDeletedIDs(int updateID ) {
		assert updateID >= 0 : "" + StaticHelper.d("") + "" + updateID;
		validateUpdateID(updateID);
		
		if(updateID == 0)
			return new long[0];
		
		long count = getDeletedPerm_offsets()[updateID-1];
		
		if(count > Integer.MAX_VALUE)
			throwGetDeletedIDsException();
		
		long[] deletedIDs = new long[(int) count];
		
		for (int i = 0; i < deletedIDs.length; i++) {
            deletedIDs[i] = getDeletedPerm().getPermutation(i, updateID-1);
        }
		return deletedIDs;
	}
	private void throwGetDeletedIDsException(){
		throw new IllegalArgumentException(getNodeInfo() + ""
                + StaticHelper.d("")
                + "");
	}
	public long getDeletedID(int updateID, long index) {
		validateUpdateID(updateID);
		
		if (index >= getDeletedIDsCountInUpdate(updateID))
        	invalidDeletedIndex(updateID,index);
        if(updateID < 1)
			return -1;
        
        long id = getDeletedPerm().getPermutation(index, updateID - 1);
        if (Constants.VALIDATE_MODE)
        	validateGetDeletedID(updateID,id);
		return id;
	}
	
	public void validateGetDeletedID(int updateID,long id){
		validateUpdateID(updateID);
		
		ActionTupel at = getLastAction(id, updateID);
      	if(at.action != ACTION.ACTION_DELETE || updateID != at.updateID)
      		throw new IllegalArgumentException(""
                + StaticHelper.d("") + ""
                + id + "" + StaticHelper.d("") + "" + ACTION.ACTION_DELETE + ""
                + StaticHelper.d("") + "" + at);
	}
	public void invalidDeletedIndex(int updateID,long index) {
		throw new IllegalArgumentException("" + StaticHelper.d("") + ""
		    + getNodeInfo() + ""
		    + StaticHelper.d("") + ""
		    + index + "" + StaticHelper.d("") + ""
		    + updateID + "" + StaticHelper.d("") + ""
		    + (getDeletedIDsCountInUpdate(updateID) - 1) + "" + StaticHelper.d("") + "" + this);
	}
	
	
	private ACTION getChangedOrDeletedinUpdateID(long id,int updateID){
		assert id >= 0 : "" + StaticHelper.d("") + "" + id;
		
		validateUpdateID(updateID);
		
		long toCheck = getDeletedPerm().getInversePermutationInGeneration(id, updateID-1);
		long offset = getDeletedPerm_offsets()[updateID-1];
		long last = getChangedIDsCountInUpdate(updateID) + offset;
		
		if(toCheck < offset)
			return ACTION.ACTION_DELETE;
		else if(toCheck >= offset && toCheck < last)
			return ACTION.ACTION_CHANGE;
		
		return ACTION.NOT_AFFECTED;
	}
	
	public ACTION isAction(long id, int updateID) {
		validateUpdateID(updateID);
		
		if (updateID > 0
    			&& getNewIDsCountInUpdate(updateID) != getRowsInUpdate(updateID)) {
    		int newUpdateID = getNewInWhichUpdateID(id);
    		if (newUpdateID == updateID) {
    			return  ACTION.ACTION_NEW;
    		} else if(newUpdateID > updateID) {
    			return ACTION.IN_FUTURE;
    		} else {
    			return getChangedOrDeletedinUpdateID(id, updateID);
    		}
    	}
    	return ACTION.ACTION_NEW;
	}
	
	
	public int getNewInWhichUpdateID(long id) {
		if (id < 0) {
			throwIllegalIDException(id);
		}
		long histPart = getRowsInUpdate(0);
		if (id < histPart)
			return 0;
		
		int gen = 1 + (int)((id - histPart) / newIdsPerUpdate);
		if(gen > getLastUpdateID())
			throwIllegalIDException(id);
		
		return gen;
	}
	private void throwIllegalIDException(long id) {
		throw new IllegalArgumentException(getNodeInfo() + "" + StaticHelper.d("") + ""
                + id + "" + StaticHelper.d("") + ""
                + getMaxID(getLastUpdateID()) + "" + StaticHelper.d("") + "");
	}
    
	public ActionTupel getLastAction(long id, int updateIDtoStart) {
		assert updateIDtoStart >= 0 : "" + StaticHelper.d("") + "" + updateIDtoStart;
		assert id >= 0 : "" + StaticHelper.d("") + "" + id;
		
		validateUpdateID(updateIDtoStart);
		
		int newUpdateID = getNewInWhichUpdateID(id); 
    	
		if(Constants.VALIDATE_MODE)
			validateGetLastAction(id, updateIDtoStart, newUpdateID);
				
		
		if(isOnlyNewActions()) {
			return new ActionTupel(ACTION.ACTION_NEW, newUpdateID);
		}
		
		
		if(updateIDtoStart == newUpdateID) {
			return new ActionTupel(ACTION.ACTION_NEW, newUpdateID);
		}
		
		GrowingOffsetPermutation.InverseElement element = getDeletedPerm().getInversePermutationOffsets(id, updateIDtoStart-1, changedPerm_offsets_2d);
		
		// -1: not in any offset, 0: deleted offsets, 1: changed offsets
		switch (element.offsetArrayID) {
		case -1:
			if(Constants.VALIDATE_MODE)
				validateGetLastActionOffset(newUpdateID, element);
			return new ActionTupel(ACTION.ACTION_NEW, element.generation);
		case 0:
			return new ActionTupel(ACTION.ACTION_DELETE, element.generation+1);
		case 1:
			return new ActionTupel(ACTION.ACTION_CHANGE, element.generation+1);
		default:
			throw throwDeveloperException_getLastAction(element);
		}
	}


	private void validateGetLastActionOffset(int newUpdateID,
			GrowingOffsetPermutation.InverseElement element) {
		if(newUpdateID != element.generation)
			throw new IllegalArgumentException(""
                + StaticHelper.d("") + "" + newUpdateID + ""
                + StaticHelper.d("") + "" + element.generation);
	}


	private RuntimeException throwDeveloperException_getLastAction(
			GrowingOffsetPermutation.InverseElement element) {
		return new RuntimeException(getNodeInfo() + ""
            + StaticHelper.d("") + ""
            + element.offsetArrayID + "" + StaticHelper.d("") + "" + getClass().getSimpleName()
            + ""
            + StaticHelper.d("")
            + "" + changedPerm_offsets_2d.length);
	}


	private void validateGetLastAction(long id, int updateIDtoStart,
			int newUpdateID) {
		if (updateIDtoStart > lastUpdateID)
			throw new IllegalArgumentException(getNodeInfo() + ""
                + StaticHelper.d("") + "" + updateIDtoStart + ""
                + StaticHelper.d("")
                + "" + lastUpdateID);
		if (newUpdateID > lastUpdateID)
			throw new IllegalArgumentException(getNodeInfo() + ""
                + StaticHelper.d("") + "" + id + ""
                + StaticHelper.d("")
                + "" + getMaxID(lastUpdateID));
		if(newUpdateID > updateIDtoStart) 
			throw new IllegalArgumentException(getNodeInfo() + ""
                + StaticHelper.d("") + "" + id + ""
                + StaticHelper.d("") + ""
                + updateIDtoStart + ""
                + StaticHelper.d("")
                + "" + id + "" + StaticHelper.d("") + "" + newUpdateID);
	}
	
	public boolean isNew(long id, int updateID){
		return isAction(id,updateID) == ACTION.ACTION_NEW;
	}
	public boolean isChanged(long id, int updateID){
		return isAction(id,updateID) == ACTION.ACTION_CHANGE;
	}
	public boolean isDeleted(long id, int updateID){
		return isAction(id,updateID) == ACTION.ACTION_DELETE;
	}
	
	
	public boolean isAlreadyDeleted(long id,int updateID) {
		assert id >= 0: "" + StaticHelper.d("") + "" + id;
		validateUpdateID(updateID);
		
		return getDeletedPerm().isInAnyGenerationOffset(id, updateID);
	}
	
	@Deprecated
	 private boolean isDeletedInUpdateID(long id,int updateID) {
		validateUpdateID(updateID);
		
		if(getNewIDsCountInUpdate(updateID) == getRowsInUpdate(updateID))
			return false;
				
		return getDeletedPerm().isInGenerationOffset(id, updateID-1);
	}

	@Deprecated
	private boolean isChangedInUpdateID(long id,int updateID) {
		validateUpdateID(updateID);
		
    	if(updateID == 0 || getNewIDsCountInUpdate(updateID) == getRowsInUpdate(updateID))
    		return false;
    	
    	long toCheck = getDeletedPerm().getInversePermutationInGeneration(id, updateID-1);
    	long offset = getDeletedPerm_offsets()[updateID-1];
		long last = getChangedIDsCountInUpdate(updateID) + offset;
		
		return toCheck >= offset && toCheck < last;
	}

	public long getUpdateIDofLastFieldChange(long id,int updateID,int fieldID){
		ActionTupel at = getLastAction(id, updateID);
		
		return getUpdateIDofLastFieldChange(at.action, id,at.updateID, table.getField(fieldID));
	}
	
	public int getUpdateIDofLastFieldChange(long id, int updateID, Field f) {
		ActionTupel at = getLastAction(id, updateID);

		return getUpdateIDofLastFieldChange(at.action, id, at.updateID, f);
	}

	public int getUpdateIDofLastFieldChange(ACTION action, long id, int updateID,int fieldID) {

		return getUpdateIDofLastFieldChange(action, id, updateID, table.getField(fieldID));
	}
	
	public int getUpdateIDofLastFieldChange(ACTION action, long id, int updateID,Field f) {
		assert id >= 0: "" + StaticHelper.d("") + "" + id;
		
		validateUpdateID(updateID);
		
		if(updateID == 0)
			return 0;
		
		switch (action) {
		case ACTION_NEW:
			return updateID;
		case ACTION_DELETE:
			ActionTupel at = getLastAction(id, updateID-1);
			
			return getUpdateIDofLastFieldChange(at.action, id, at.updateID, f);
		case ACTION_CHANGE:
			double updatePercentage = f.getUpdatePercentage();
			
			if(updatePercentage == 100.0)
				return updateID;
			else if(updatePercentage == 0.0)
				return getNewInWhichUpdateID(id);
			else if(updatePercentage <= getFieldRng(id, updateID, f.getFieldID()).nextDouble() * 100.0)
				return updateID;
			
			ActionTupel previousAt = getLastAction(id, updateID-1);
			return getUpdateIDofLastFieldChange(previousAt.action, id,previousAt.updateID, f);
		default:
			throw_getFieldUpdateID_UnexcpectedActionException(action, id,updateID, action, updateID);
			return -1;
		}
	}

	public int[] getFieldUpdateIDs(ACTION action, long id, int updateID){

		validateUpdateID(updateID);		
		
		int fieldCount = this.fieldCount;
		int[] fieldUpdateIDs = new int[fieldCount];
		
		
		ACTION currentAction;
		int currentUpdateID;
		
		if (action == ACTION.ACTION_DELETE) {
			ActionTupel at = getLastAction(id, updateID - 1);
			currentAction = at.action;
			currentUpdateID = at.updateID;
		} else {
			currentAction = action;
			currentUpdateID = updateID;
		}
		
		
		switch (currentAction) {
		case ACTION_NEW:
			for (int i = 0; i < fieldCount; i++) {
				fieldUpdateIDs[i] = currentUpdateID;
			}
			return fieldUpdateIDs;
		case ACTION_CHANGE:
			break;
		default:
			throw_getFieldUpdateID_UnexcpectedActionException(action, id, updateID, currentAction, currentUpdateID);
			break;
		}
		
		double[] fieldUpdatePercentagesCache = this.fieldUpdatePercentagesCache;
		
		boolean[] finishedFields = new boolean[fieldCount];
		
		int remainingFieldsOffset = 0;
		
		for (int fieldID = 0; fieldID < fieldCount; fieldID++) {
			double fieldUpdatePercentage = fieldUpdatePercentagesCache[fieldID];
			
			if (fieldUpdatePercentage == 100.0) {
				fieldUpdateIDs[fieldID] = currentUpdateID;
				finishedFields[fieldID] = true;
				remainingFieldsOffset++;
			} else if (fieldUpdatePercentage == 0.0) {
				fieldUpdateIDs[fieldID] = getNewInWhichUpdateID(id);
				finishedFields[fieldID] = true;
				remainingFieldsOffset++;
			} else if (fieldUpdatePercentage <= getFieldRng(id, currentUpdateID, fieldID).nextDouble() * 100.0) {
				fieldUpdateIDs[fieldID] = currentUpdateID;
				finishedFields[fieldID] = true;
				remainingFieldsOffset++;
			}
		}
		 
		
		// walk back through earlier updates until every field is resolved
		while (remainingFieldsOffset < fieldCount) {
			ActionTupel at = getLastAction(id, currentUpdateID - 1);
			currentAction = at.action;
			currentUpdateID = at.updateID;
			switch (currentAction) {
			case ACTION_NEW:
				for (int i = 0; i < fieldCount; i++) {
					if (!finishedFields[i]) {
						fieldUpdateIDs[i] = currentUpdateID;
					}
				}
				remainingFieldsOffset = fieldCount;
				continue;
			case ACTION_DELETE:
				continue;
			case ACTION_CHANGE:
				for (int fieldID = 0; fieldID < fieldCount; fieldID++) {
					if (!finishedFields[fieldID] && fieldUpdatePercentagesCache[fieldID] <= getFieldRng(id, currentUpdateID, fieldID).nextDouble() * 100.0) {
						fieldUpdateIDs[fieldID] = currentUpdateID;
						finishedFields[fieldID] = true;
						remainingFieldsOffset++;
					}
				}
				continue;
			default:
				throwDeveloperException_getFieldUpdateIDs(id, updateID, currentAction, currentUpdateID, remainingFieldsOffset);
			}
		}
		
		return fieldUpdateIDs;
	}

	private void throwDeveloperException_getFieldUpdateIDs(long id,
			int updateID, ACTION currentAction, int currentUpdateID,
			int remainingFieldsOffset) {
		throw new RuntimeException(getNodeInfo() + ""
            + StaticHelper.d("") + "" + currentAction.name()
            + "" + StaticHelper.d("") + "" + id + ""
            + StaticHelper.d("") + "" + updateID + ""
            + StaticHelper.d("") + "" + currentUpdateID + ""
            + StaticHelper.d("") + "" + remainingFieldsOffset);
	}

	public void throw_getFieldUpdateID_UnexcpectedActionException(
			ACTION action, long id, int updateID, ACTION currentAction,
			int currentUpdateID) {
		ActionTupel debugAT = getLastAction(id, getLastUpdateID());
		throw new RuntimeException(getNodeInfo() + ""
                + StaticHelper.d("") + "" + id + ""
                + StaticHelper.d("") + "" + ACTION.ACTION_NEW.name() + ""
                + StaticHelper.d("") + "" + ACTION.ACTION_CHANGE.name() + ""
                + StaticHelper.d("") + "" + currentAction + ""
                + StaticHelper.d("") + "" + currentUpdateID + ""
                + StaticHelper.d("") + "" + action + ""
                + StaticHelper.d("") + "" + updateID + ""
                + StaticHelper.d("") + "" + getNewInWhichUpdateID(id) + ""
                + StaticHelper.d("") + "" + ""
                + StaticHelper.d("") + "" + debugAT + ""
                + StaticHelper.d("") + "" + toString());
	}

	public Update getUpdate(long id,int updateID) {
		validateUpdateID(updateID);
		
		ActionTupel at = getLastAction(id, updateID);
		switch (at.action) {
		case IN_FUTURE:
		case NOT_AFFECTED:
			throwDeveloperException_getUpdate(id, updateID, at);
		}

		return getUpdate(at.action, id, at.updateID);
	}
    
	private void throwDeveloperException_getUpdate(long id, int updateID,
			ActionTupel at) {
		throw new RuntimeException(getNodeInfo() + "" + StaticHelper.d("")
                + "" + at.action + "" + StaticHelper.d("") + "" + updateID + ""
                + StaticHelper.d("") + "" + id + ""
                + StaticHelper.d("") + "" + updateID);
	}
	private Update getUpdate(ACTION action,long id, int updateID) {
		return getNewUpdateObject(id,action,updateID,Integer.MIN_VALUE, getRowsInUpdate(updateID),
                    (updateID > 0) ? getMaxRowID(updateID-1) : -1, tableID);
	}
	
	
	
	
	public final CDCUpdateProducer getUpdates(int updateID, BlockingQueue<WorkUnit> updatesQueue,
			int workUnitSize, int workerCount) {
		validateUpdateID(updateID);
		return newCDCUpdateProducerInstance(updateID, updatesQueue, workUnitSize,
                workerCount);
	}

	public CDCUpdateProducer newCDCUpdateProducerInstance(int updateID, BlockingQueue<WorkUnit> updatesQueue,
			int workUnitSize, int workerCount) {
		return new CDCUpdateProducer(this,updateID, updatesQueue, workUnitSize, workerCount);
	}
	
	
	
	
	public long getRandomExistingID(AbstractPDGFRandom rng,Distribution dist,int updateID){
    	validateUpdateID(updateID);
    	
    	if(updateID == 0) {
    		long rand;
    		if(dist != null)
    			rand = dist.getLongSample(0, getRowsInUpdate(0),rng);
    		else
    			rand = (long)(rng.nextDouble()* getRowsInUpdate(0));
    		return rand;
    	}
    	
    	long existingCount = getExistingIDsCount(updateID);
    	long rand;
    	if (dist != null)
    		rand = dist.getLongSample(0, existingCount,rng);
    	else
    		rand = (long)(rng.nextDouble()*existingCount);
    	
    	return getExistingID_unchecked(rand,updateID);
    }
	
	public long getExistingID(long index,int updateID) {
		if(index > getExistingIDsCount(updateID))
			throwGetExistingIdExcpetion(index,updateID);
		
		return getExistingID_unchecked(index,updateID);
	}
	private void throwGetExistingIdExcpetion(long index,int updateID) {
		throw new IllegalArgumentException("" + StaticHelper.d("") + ""
		    + index + "" + StaticHelper.d("") + ""
		    + getExistingIDsCount(updateID) + "" + StaticHelper.d("") + "");
	}

	private long getExistingID_unchecked(long index,int updateID) {
		return getDeletedPerm().getPermutation(index, updateID);
	}
	
	public long getExistingIDsCount(int updateID) {	
		validateUpdateID_strict(updateID);
		return getDeletedPerm().getPermutationSize(updateID);
	}
	
	/**
	 * returns all IDs for every row in the specified update (works per row)
	 */
	public long[] getIDsPerRow(int updateID) {
		validateUpdateID(updateID);
		
		long rowsInUpdate = getRowsInUpdate(updateID);
		long[] result = new long[(int)rowsInUpdate];
		
		long newIDsThisUpdate = getNewIDsCountInUpdate(updateID);
		long changeIDsThisUpdate = getChangedIDsCountInUpdate(updateID);
		
		
		BijectivePermutation perm = getUpdateLinesPermutation(updateID);
		
		long newOffset = newIDsThisUpdate;
		long changedOffset = newOffset + changeIDsThisUpdate;
		
		for (long newPos = 0,currentRow = 0,permVal; currentRow < rowsInUpdate; currentRow++) {
			permVal = perm.getPermutation(currentRow);
			if(permVal < newOffset)
				result[(int) currentRow] = getNewID(updateID, newPos++);
			else if(permVal >= newOffset && permVal < changedOffset)
				result[(int) currentRow] = getChangedID(updateID,permVal-newOffset);
			else
				result[(int) currentRow] = getDeletedID(updateID, permVal-changedOffset);
		}
		return result;
	}
	
	
	
	public Table getTable() {
		return table;
	}

	public int getTableID() {
		return tableID;
	}
	
	
	
    /**
     * @param action
     * @param updateID
     * @param inUpdateRowID
     * @param rowsInUpdate
     * @param rowsTillLastUpdate
     * @param tableID
     * @param requestedRowID passed on to the created {@link Update}
     * @return
     */
	public Update getNewUpdateObject(ACTION action, int updateID, long inUpdateRowID,
			long rowsInUpdate, long rowsTillLastUpdate, int tableID, long requestedRowID) {
		return new Update(action, updateID, inUpdateRowID,
				 rowsInUpdate, rowsTillLastUpdate, tableID,this, requestedRowID);
	}
	
	
    
    /**
     * @param id the id the update is created for
     * @param action
     * @param updateID
     * @param inUpdateRowID
     * @param rowsInUpdate
     * @param rowsTillLastUpdate
     * @param tableID
     * @return
     */
	public Update getNewUpdateObject(long id, ACTION action, int updateID, long inUpdateRowID, long rowsInUpdate,
			long rowsTillLastUpdate, int tableID) {

		if(Constants.VALIDATE_MODE) {
			this.validateNewUpdateObject(id, action, updateID);
		}
		return new Update(id, action, updateID, inUpdateRowID,
				 rowsInUpdate, rowsTillLastUpdate, tableID,this);
	}


	private void validateNewUpdateObject(long id, ACTION action, int updateID) {
		if(action == ACTION.ACTION_NEW && updateID != getNewInWhichUpdateID(id))
			throw new IllegalArgumentException("" + StaticHelper.d("") + "" + ""
    				+ StaticHelper.d("") + "" + id + ""
    				+ StaticHelper.d("") + "" + updateID + ""
    				+ StaticHelper.d("") + "" + id + ""
    				+ StaticHelper.d("") + "" + getNewInWhichUpdateID(id) + ""
    				+ StaticHelper.d("") + "" + updateID + ""
    				+ StaticHelper.d("") + "" + getNewInWhichUpdateID(id) + ""
    				+ StaticHelper.d("") + "" + getNewIDsCountInUpdate(updateID) + ""
    				+ StaticHelper.d("") + "" + (updateID - 1) + ""
    				+ StaticHelper.d("") + "" + getMaxID(updateID - 1) + ""
    				+ StaticHelper.d("") + "" + updateID + ""
    				+ StaticHelper.d("") + "" + getMaxID(updateID) + ""
    				+ StaticHelper.d("") + "" + (updateID + 1) + ""
    				+ StaticHelper.d("") + "" + getMaxID(updateID + 1) + ""
    				+ StaticHelper.d("") + "" + this.toString());
		
    	
    	ACTION verify = isAction(id, updateID);
		if(action != verify)
    		log.warn("" + StaticHelper.d("") + "" + verify + "" + StaticHelper.d("") + "" + this);
    	
    	switch (action) {
    	case ACTION_NEW:
    		if(!isNew(id, updateID))
    			throw new IllegalArgumentException("" + StaticHelper.d("") + "" + id + ""
    	        + StaticHelper.d("") + "" + verify + ""
    		    + StaticHelper.d("") + "" + getNewInWhichUpdateID(id) + ""
    		    + StaticHelper.d("") + "" + this);
    		break;
    	case ACTION_DELETE:
    		if(!isDeleted(id, updateID))
    			throw new IllegalArgumentException("" + StaticHelper.d("") + "" + id + ""
                + StaticHelper.d("") + "" + verify + ""
                + StaticHelper.d("") + "" + getLastAction(id, getLastUpdateID()) + ""
                + StaticHelper.d("") + "" + this);
    		break;
    	case ACTION_CHANGE:
    		if(!isChanged(id, updateID))
    			throw new IllegalArgumentException("" + StaticHelper.d("") + "" + id + ""
                + StaticHelper.d("") + "" + verify + ""
                + StaticHelper.d("") + "" + this);
    		break;
    	default:
    		throw new IllegalArgumentException("" + StaticHelper.d("") + "" + action);
    	}
	}

	public class ActionTupel{
    	private ACTION action;
    	private int updateID;
    	
    	public ActionTupel(ACTION action, int updateID) {
    		this.action = action;
    		this.updateID = updateID;
    	}
    	
    	public void setUpdateID(int updateID) {
    		this.updateID = updateID;
		}
    	public int getUpdateID() {
			return updateID;
		}
    	
    	public void setAction(ACTION action) {
			this.action = action;
		}
    	public ACTION getAction() {
			return action;
		}
    	
    	@Override
    	public String toString() {
    		return "" + StaticHelper.d("") + "" + updateID + ""
    				+ StaticHelper.d("") + "" + action + "" + StaticHelper.d("") + "";
    	}
    	
    }



	private AbstractPDGFRandom seedingRng;
	private AbstractPDGFRandom updateRNG;
	private AbstractPDGFRandom fieldRNG;
	private SeedingStrategyTable seedingStrat;
	private Table table;
	private static final long UPDATE_RNG_OFFSET = 2;
	private static final long FIELD_RNG_OFFSET = 4;
    

	/**
     * Gets the update line permutation for the specified update.
     * 
     * @param updateID the update id starting with 0. 
     * With 0 the historic update is identified.
     * 
     * @return permutation for the lines of the specified update
     */
	public BijectivePermutation getUpdateLinesPermutation(int updateID) {
		validateUpdateID(updateID);
		return updateLinesPermutation[updateID];
	}

	private AbstractPDGFRandom getFieldRng(long id, int updateID,int fieldID){
		long seed;
		if(seedingStrat == null) {
			seed = SeedingStrategy.getGenericSeed(tableID,updateID,id,fieldID);
		}else {
			seed = FIELD_RNG_OFFSET + seedingStrat.getRowSeed(updateID, id,fieldID);
		}
		fieldRNG.setSeed(seed);
		return fieldRNG;
	}
	
	
	private AbstractPDGFRandom getUpdateRng(int updateID) {
		updateRNG.setSeed(UPDATE_RNG_OFFSET + PdgfDefaultRandom.hash(updateID + tableSeed));
		return updateRNG;
	}
	
	
	public GrowingOffsetPermutation getDeletedPerm() {
		return deletedPerm;
	}
	


	public long[] getDeletedPerm_offsets() {
		return deletedPerm_offsets;
	}
	
	public void setRowIDProvider(RowIDProvider instance) {
		log.info("" + StaticHelper.d("") + "" + instance.getClass().getName() + ""
				+ StaticHelper.d("") + "" + Integer.toHexString(System.identityHashCode(this)) + ""
				+ StaticHelper.d("") + "" + this);
		rowIdProvider = instance;
	}
	
	
	private static final void swap(final int x, final int y, final int[] array) {
		final int tmp = array[x];
		array[x] = array[y];
		array[y] = tmp;
	}
	public interface RowIDProvider {
		public long getRowID(long id, int actionUpdateID, ACTION action, UpdateBlackBox ubb);
	}
	
	@Override
	public void initialize(int workers) throws ConfigurationException,
			XmlException {
		if (!isInitialized()) {
			initialize(getParent());
			setInitialized();
		}
	
	}

	@Override
	public void initStage7_SuperclassInitialize(int workers)
			throws ConfigurationException, XmlException {

		if (!isInitialized()) {
			if(initialize(getParent()))
				setInitialized();
		}
	
	}
	@Override
	protected void initStage0_configParsers_() throws ConfigurationException {
	}
	
	
	@Override
	public String toString() {
		return this.getClass().getName() + "" + StaticHelper.d("") + "" + (table == null
            ? "" + StaticHelper.d("") + ""
            : table.getName() + "" + StaticHelper.d("") + ""
            + getRowsInUpdate(0) + "" + StaticHelper.d("") + ""
            + table.getUpdateFirstID() + "" + StaticHelper.d("") + "" + getLastUpdateID() + ""
            + StaticHelper.d("") + "" + minNewRowsPerUpdate + ""
            + StaticHelper.d("") + "" + table.getNewPercentage() + ""
            + StaticHelper.d("") + "" + newIdsPerUpdate + ""
            + StaticHelper.d("") + "" + table.getChangedPercentage() + ""
            + StaticHelper.d("") + "" + changedIdsPerUpdate + ""
            + StaticHelper.d("") + "" + table.getDeletePercentage() + ""
            + StaticHelper.d("") + "" + deletedIdsPerUpdate) + ""
            + StaticHelper.d("") + "" + Integer.toHexString(System.identityHashCode(this))
            + "" + StaticHelper.d("") + "";
    }

}
