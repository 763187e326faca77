/*
 * A value object pairing a Benchmarker2's name and 1-based index with its rate in values per
 * second, compared by rate in ascending order.
 */
package pdgf.common.util.benchmarker;

public class BenchmarkResult2 implements Comparable<BenchmarkResult2> { 
	private long value;
	private String name;
	private Benchmarker2 batch;
	private int idx;
	
	public BenchmarkResult2(long valuesPerSecond, int idx, Benchmarker2 batch) {
		this(valuesPerSecond, idx, batch.getName());
		this.batch = batch;
	}
	public BenchmarkResult2(long valuesPerSecond, int idx, String name) {
		this.idx = idx;
		this.value = valuesPerSecond;
		this.name = name;
	}
	@Override
	public int compareTo(BenchmarkResult2 o) {
		long thisVal = this.value;
		long anotherVal = o.value;
		// Equal rates compare as 0, and the stable object sort keeps their batch order.
		return (thisVal<anotherVal ? -1 : (thisVal==anotherVal ? 0 : 1));
	}
	
	@Override
	public String toString(){
		return name + " == " + value;
	}
	public String toString(String format){
		// Fills in index, name and rate, in that order.
		return String.format(format, idx, name, value) ;
	}
	public String getName() {
		return name;
	}
	public long getValue() {
		return value;
	}
	public int getIDX() {
		return idx;
	}
	public Benchmarker2 getBatch() {
		return batch;
	}
	
	
}
