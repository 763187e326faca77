/*
 * Process-wide record of exceptions, each paired with the object blamed for it and kept in
 * insertion order.
 */
package pdgf.util.debug;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class DebugHelper {
	/**
	 * Created eagerly, so instance() never returns null.
	 */
	private static DebugHelper me = new DebugHelper();
	
	/**
	 * Plain ArrayList with no locking, shared by every caller of the singleton.
	 */
	private List<DebugEntry> entrys = new ArrayList<DebugEntry>();

	private DebugHelper() {
	}

	public static DebugHelper instance() {
		
		return me;
	}
	
	public void add(Exception e,Object culprit){
		entrys.add(new DebugEntry(e,culprit));
		
	}

	public List<DebugEntry> getEntrys() {
		// Returns the live list, so changes made through it affect the helper's own record.
		return entrys;
	}
	
	public int getEntryCount(){
		return entrys.size();
	}
	
	public DebugEntry getEntry(int nr){
		// Throws IndexOutOfBoundsException for an nr outside 0 to count - 1.
		return entrys.get(nr);
	}
	
	public DebugEntry getLastEntry(){
		// Returns null rather than throwing when nothing has been recorded.
		return entrys.isEmpty() ? null : entrys.get(entrys.size()-1);
	}
	
	public class DebugEntry{
		private Exception e;
		private Object culprit;

		public Exception getE() {
			return e;
		}
		public Object getCulprit() {
			return culprit;
		}
		
		public DebugEntry(Exception e,Object culprit) {
			super();
			this.e = e;
			this.culprit = culprit;
		}
		
		@Override
		public String toString() {
			
			StringWriter result = new StringWriter();
			if(e!=null)
				e.printStackTrace(new PrintWriter(result));
			// The stack trace part is empty when e is null; culprit must be non-null, because its
			// class name is read here.
			return "Causing object: "+culprit.getClass().getName()+"\nStacktrace:\n"+result.toString();
		}
		
	}

}
