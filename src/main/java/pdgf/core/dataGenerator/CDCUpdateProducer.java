package pdgf.core.dataGenerator;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

import pdgf.common.jmx.SelfMonitoring;
import pdgf.core.dataGenerator.UpdateBlackBox.ACTION;
import pdgf.core.dataGenerator.UpdateBlackBox.ActionTupel;
import pdgf.core.dataGenerator.beans.Update;
import pdgf.core.dataGenerator.beans.WorkUnit;
import pdgf.core.dbSchema.Table;
import pdgf.util.Constants;
import pdgf.util.StaticHelper;
import pdgf.util.math.BijectivePermutation;

public class CDCUpdateProducer extends Thread {
	private static final Logger log = Logger.getLogger(CDCUpdateProducer.class);
	private static final boolean DEBUG = false;

	@SuppressWarnings("unused")
	private Thread self;

	private final BlockingQueue<WorkUnit> queue;

	protected final AtomicBoolean finished = new AtomicBoolean(false);

	protected final int updateID;

	private final int workUnitSize;

	private Update[] updates;

	private int updatesCache_pos=0;

	private int workerCount;

	protected UpdateBlackBox ubb;
	/**
	 * sequence number assigned to each work unit put into the queue.
	 */

	public long currentSortingID;




	/**
	 * Constructor to generate the updates of one update id of a table.
	 * 
	 * @param ubb
	 *            - the update black box of the table this producer works with.
	 * @param updateID 
	 * @param q 
	 * @param suggestMaxWorkunitSize 
	 * @param workers 
	 */
	public CDCUpdateProducer(UpdateBlackBox ubb, int updateID, BlockingQueue<WorkUnit> q, int suggestMaxWorkunitSize, int workers) {
		super(StaticHelper.d("")+(ubb.getTable()!=null?ubb.getTable().getName():StaticHelper.d(""))+
						StaticHelper.d("")+updateID+StaticHelper.d(""));
		this.setPriority(Constants.CONCURRENT_PRODUCER_PRIORITY);
		this.setDaemon(false);

		currentSortingID = 0;

		this.ubb = ubb;
		this.queue = q;

		self = this;

		this.updateID = updateID;

		workerCount = workers;

		workUnitSize = calcAdaptiveWorkUnitSize(ubb,updateID,suggestMaxWorkunitSize,workers);

		this.updates = new Update[workUnitSize];

	}

	private static int calcAdaptiveWorkUnitSize(UpdateBlackBox ubb,	int updateID, int suggestedWUSize, int workerCount) {
		long rowsInUpdated = ubb.getRowsInUpdate(updateID);

		if (rowsInUpdated < workerCount) {
			// too few rows. use only a single row for a unit.

			return 1;
		} else {
			int workUnitSize = suggestedWUSize;

			if (rowsInUpdated / (suggestedWUSize * workerCount) < 5) {
				// less than five work units per worker: use a tighter packing. 
				workUnitSize = (int) (rowsInUpdated / (workerCount*5) );
				workUnitSize = workUnitSize<1?1:workUnitSize;
			}

			return workUnitSize;
		}
	}

	public UpdateBlackBox.RowIDProvider getRowIdMappigProvider() {
		if(this.getClass() != CDCUpdateProducer.class) {
			throw new IllegalAccessError(StaticHelper.d("")+this.getClass().getName()+StaticHelper.d(""));
		}

		return DefaultRowIDProivder.INSTANCE;
	}

	private static class DefaultRowIDProivder implements UpdateBlackBox.RowIDProvider {
		private static final DefaultRowIDProivder INSTANCE = new DefaultRowIDProivder();
		
        @Override
		public long getRowID(long id, int updateID, ACTION action, UpdateBlackBox updateBB) {
        	if(updateBB.getClass() != UpdateBlackBox.class) {
        		throwInvalidInstanceExecption(updateBB);
        	}
        	
			updateBB.validateUpdateID(updateID);

			if (updateID == 0) {
				// only historical data. 
				return id;
			} else {
				BijectivePermutation perm = updateBB.getUpdateLinesPermutation(updateID);
				long newOffset = updateBB.getNewIDsCountInUpdate(updateID);

				long row = -1;

				switch (action) {
				case ACTION_NEW:
					row=newCase(id, updateID, updateBB, perm, newOffset);
					break;
				case ACTION_CHANGE:
					row=changeCase(id, updateID, updateBB, perm, newOffset);
					break;
				case ACTION_DELETE:
					row=deleteCase(id, updateID, updateBB, perm, newOffset);
					break;
				default:
					throwInvalidActionException(updateBB);
					break;
				}

				// Tried the row and found it invalid. 
				if (row < 0) {
					throwIllegalRowException(id, updateID, action, updateBB, row);
				}

				return row;
			}
		}
		private long deleteCase(long id, int updateID, UpdateBlackBox updateBB,
				BijectivePermutation perm, final long newOffset) {
			
			final long changedOffset = newOffset+updateBB.getChangedIDsCountInUpdate(updateID);

			long permIDX2 = updateBB.getDeletedPerm().getInversePermutation(
					id, (updateID-1)).permutationResult;

			//the new permutation gives the right result.
			permIDX2+=changedOffset;
			long row = perm.getInversePermutation(permIDX2);
			
			return row;
		}
		
		private long changeCase(long id, int updateID, UpdateBlackBox updateBB,
				BijectivePermutation perm, final long newOffset) {
			
			//subtract offset of deletions.
			long permIDX = updateBB.getDeletedPerm().getInversePermutation(id, (updateID-1)).permutationResult
							-updateBB.getDeletedPerm_offsets()[updateID-1];
			
			//map back to permutation space.
			permIDX+=newOffset;

			//now the permutation gives the right result.
			long row = perm.getInversePermutation(permIDX);
			
			return row;
		}
		private long newCase(long id, int updateID, UpdateBlackBox updateBB,
				BijectivePermutation perm, final long newOffset) {
			
			// position of the id among the ids added in this update. 
			final long destPos = (id - updateBB.getMaxID(updateID - 1)) - 1;
			final long rowsInUpdate = updateBB.getRowsInUpdate(updateID);
			
			if (newOffset == rowsInUpdate) {
				// only new ids in this update, so rows and new ids have the same order. 
				return destPos;
			}
			
			long newPos = 0;  // counts the inserts seen so far.
			
			// find the row that inserts this id
			for (long currentRow = 0; currentRow < rowsInUpdate; currentRow++) {
				long permVal = perm.getPermutation(currentRow);

				// row is seen as action in this update.
				if (permVal < newOffset) {
					// Action is INSERT
					if (newPos++ == destPos) {
						/*
						 * inserted at the correct position. 
						 * return current row.
						 */
						return currentRow;
					}
				}
			}
			
			return -1;
		}
		public void throwIllegalRowException(long id, int updateID,
				ACTION action, UpdateBlackBox updateBB, long row) {
			ActionTupel at = updateBB.getLastAction(id, updateID);
			
			throw new IllegalArgumentException(updateBB.getNodeInfo() +
					StaticHelper.d("")+row+StaticHelper.d("")+id+
					StaticHelper.d("")+updateID+StaticHelper.d("")+action.name()+
					StaticHelper.d("")+at.getUpdateID()+
					StaticHelper.d("")+at.getAction().name()+
					StaticHelper.d(""));
		}
		public void throwInvalidActionException(UpdateBlackBox updateBB) {
			throw new IllegalArgumentException(updateBB.getNodeInfo()+
					StaticHelper.d(""));
		}
		public static void throwInvalidInstanceExecption(UpdateBlackBox updateBB)
				throws IllegalAccessError {
			throw new IllegalAccessError(StaticHelper.d("")+
					UpdateBlackBox.class.getSimpleName()+StaticHelper.d("")+
					updateBB.getClass().getName());
		}

	}

	public boolean finished() {
		return finished.get();
	}
	@Override
	public void run() {

		UpdateBlackBox ubb = this.ubb;
		Table table = ubb.getTable();
		int table_ID = table.getTableID();
		int updateID = this.updateID;

		final long maxIDLastUpdate = (updateID>0? ubb.getMaxID(updateID - 1):-1);
		final long maxRowIDLastUpdate = (updateID>0?ubb.getMaxRowID(updateID - 1) : -1);

		// Deletes, updates and new values
		if (updateID == 0) {

			// only add historical data
			long historicalSize = (ubb.getRowsInUpdate(updateID));

			if (Constants.VALIDATE_MODE && Constants.VALIDATE_MODE_VERBOSE) {
				log.warn((StaticHelper.d("")+updateID+StaticHelper.d("")
						+historicalSize+StaticHelper.d("")+0+StaticHelper.d("")
						+table_ID+StaticHelper.d("")+historicalSize));
			}
			generateOnlyNewUpdates(ubb, updateID, maxIDLastUpdate,-1, historicalSize, table_ID);
		} else {

			ACTION action = null;

			/* generate actions so that:
			 * - new lines are appended at the end of previous id
			 * - modifications and deletes are spread via a permutation
			 * over the whole range
			 */


			long rowsInUpdate = ubb.getRowsInUpdate(updateID);

			long newIDsThisUpdate = ubb.getNewIDsCountInUpdate(updateID);

			// will create only new updates.
			if ( table.getNewPercentage() == 100.0) {

				if (Constants.VALIDATE_MODE && Constants.VALIDATE_MODE_VERBOSE
						) {
					log.warn(StaticHelper.d("")+updateID+StaticHelper.d("")
							+rowsInUpdate+StaticHelper.d("")+maxIDLastUpdate
							+StaticHelper.d("")+table_ID+StaticHelper.d("")
							+newIDsThisUpdate);
				}
				generateOnlyNewUpdates(ubb, updateID, maxIDLastUpdate, maxRowIDLastUpdate,rowsInUpdate,
						table_ID);
			}else {



				// contains the updates that change lines
				long changeIDsThisUpdate = ubb.getChangedIDsCountInUpdate(updateID);

				BijectivePermutation perm = ubb.getUpdateLinesPermutation(updateID);

				//this counter keeps track of what "id" is inserted next.
				long newPos = 0;

				/*	The rows of this update are shuffled deterministically via
				 * a bijective permutation. Permutation values below the count of
				 * new ids are inserts, the following ones are changes and the
				 * rest are deletes.
				 */
				// start of the delete range in the permutation space.
				final long changedOffset = newIDsThisUpdate+changeIDsThisUpdate;
				for (long currentRow = 0; currentRow < rowsInUpdate; currentRow++) {
					long permVal = perm.getPermutation(currentRow);

					long actionIDX;

					// row is seen as action in this update.
					if (permVal < newIDsThisUpdate) {
						// Action is INSERT at valid entry
						actionIDX=newPos++;

						action = ACTION.ACTION_NEW;
					} else {

						if (permVal >= newIDsThisUpdate && permVal < changedOffset ) {
							/*
							 * UPDATE. An already existing ID is Updated.
							 */
							actionIDX=permVal-newIDsThisUpdate;//used to pick fields to change.
							action = ACTION.ACTION_CHANGE; 

						}
						else {
							/*
							 * DELETE. An already existing ID is deleted.
							 */
							actionIDX=permVal-changedOffset;//used to pick row to delete.
							action = ACTION.ACTION_DELETE;
						}
					}

					Update tmpUp = ubb.getNewUpdateObject(
							action, updateID, currentRow, rowsInUpdate,
							maxRowIDLastUpdate, table_ID,actionIDX);

					enqueueUpdate(tmpUp);
				}

			}

		}

		finishUpdate();

		finished.set(true);
		if (Constants.SELF_MONITORING_ENABLED) {
			String key=this.getClass().getName()+'#'+table.getName();
			SelfMonitoring.instance().storeThreadInfo(key);
			key=this.getClass().getName()+StaticHelper.d("");
			SelfMonitoring.instance().storeThreadInfo(key);
		}
	}

	public long getGeneratedRows() {
		return ubb.getRowsInUpdate(updateID);
	}



	/**
	 * The data in this update does not modify existing data. It only appends
	 * new data.
	 * 
	 * @param ubb
	 * @param updateID
	 * @param maxIDLastUpdate
	 * @param maxROWIDLastUpdate 
	 * @param rowsInUpdate
	 * @param table_ID
	 */
	protected void generateOnlyNewUpdates(UpdateBlackBox ubb, int updateID,
			long maxIDLastUpdate, long maxROWIDLastUpdate, long rowsInUpdate, int table_ID) {

		ACTION action;

		final long lastID = maxIDLastUpdate
				+ rowsInUpdate;

		action = ACTION.ACTION_NEW;

		if (Constants.VALIDATE_MODE && Constants.VALIDATE_MODE_VERBOSE) {
			log.warn(StaticHelper.d("")+updateID+
					StaticHelper.d("")+rowsInUpdate+
					StaticHelper.d("")+maxIDLastUpdate
					+StaticHelper.d("")+
					lastID+StaticHelper.d("") +(maxIDLastUpdate+1)+
					StaticHelper.d("")+lastID+
					StaticHelper.d(""));
		}

		for (long row = 0, id =(maxIDLastUpdate+1); 
				id <= lastID; 
				row++, id++) {

			if (Constants.VALIDATE_MODE  && updateID!= ubb.getNewInWhichUpdateID(id)) {
				throw new IllegalArgumentException(StaticHelper.d("")+
						StaticHelper.d("")+
						id+StaticHelper.d("")+updateID+StaticHelper.d("")+
						ubb.getNewInWhichUpdateID(id)+StaticHelper.d("")+
						StaticHelper.d("")+maxIDLastUpdate+StaticHelper.d("")+
						lastID+StaticHelper.d("")+ubb.getNewIDsCountInUpdate(updateID)+
						StaticHelper.d("")+ubb);
			}

			Update tmpUp;
			tmpUp = ubb.getNewUpdateObject(id, action, updateID, row, rowsInUpdate, maxROWIDLastUpdate, table_ID);


			if (Constants.VALIDATE_MODE ) {
				Update verify = ubb.getUpdate(id, updateID);			

				if (!verify.equals(tmpUp)) {
					throw new IllegalArgumentException(
							StaticHelper.d("")+
									StaticHelper.d("")+id+StaticHelper.d("")+
									updateID+StaticHelper.d("")+ubb.getNewInWhichUpdateID(id)+
									StaticHelper.d("")+StaticHelper.d("")+maxIDLastUpdate+
									StaticHelper.d("")+lastID+StaticHelper.d("")+
									ubb.getNewIDsCountInUpdate(updateID)+
									StaticHelper.d("")+tmpUp+StaticHelper.d("")+
									verify+StaticHelper.d("")+ubb
							);
				}
			}

			enqueueUpdate(tmpUp);
		}
	}


	protected void enqueueUpdate(Update u) {
		updates[updatesCache_pos++]=u;

		if(updatesCache_pos == workUnitSize) {

			try {
				queue.put(new WorkUnit(currentSortingID++,updates));
			} catch (InterruptedException e) {
				log.fatal(e);
			}

			updates = new Update[workUnitSize];
			updatesCache_pos=0;
		}
	}

	protected void finishUpdate() {

		if(updatesCache_pos>0) {
			Update[] lastUpdates = new Update[updatesCache_pos];
			System.arraycopy(updates, 0, lastUpdates, 0, updatesCache_pos);
			try {
				queue.put(new WorkUnit(currentSortingID++,lastUpdates));
			} catch (InterruptedException e) {
			}
		}

		final Update[] poisonPill = new Update[] {new Update(true)};

		try {
			for (int i = 0; i < workerCount; i++) {
				queue.put(new WorkUnit(currentSortingID++,poisonPill));
			}
		} catch (InterruptedException e) {
		}

		updates = new Update[workUnitSize];
		updatesCache_pos = 0;
	}


}
