/*
 * Holds one benchmarker's rate in values per second with its 1-based batch index and name, ordered
 * by rate so Arrays.sort lists the slowest first.
 */
package pdgf.common.util.benchmarker;

public class BenchmarkResult implements Comparable<BenchmarkResult> { 
	private long value;
	private String name;
	private Benchmarker batch;
	private int idx;
	
	/**
	 * The name is copied once here, so renaming the benchmarker later does not change this result.
	 */
	public BenchmarkResult(long valuesPerSecond, int idx, Benchmarker batch) {
		this(valuesPerSecond, idx, batch.getName());
		this.batch = batch;
	}
	public BenchmarkResult(long valuesPerSecond, int idx, String name) {
		this.idx = idx;
		this.value = valuesPerSecond;
		this.name = name;
	}
	/**
	 * Copy constructor for {@link BenchmarkResult}.
	 * Note that the Batch element will be the ref from the copied instance!
	 */
	public BenchmarkResult (BenchmarkResult that){
		this.idx = that.idx;
		this.value = that.value;
		this.name = that.name;
		this.batch = that.batch;
	}
	@Override
	public int compareTo(BenchmarkResult o) {
		long thisVal = this.value;
		long anotherVal = o.value;
		// Arrays.sort on objects is stable, so equal rates keep their batch order.
		return (thisVal<anotherVal ? -1 : (thisVal==anotherVal ? 0 : 1));
	}
	
	@Override
	public String toString(){
		return name + " == " + value;
	}
	public String toString(String format){
		// The format must take an int, a String and a long, in that order.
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
	public Benchmarker getBatch() {
		return batch;
	}
	public void setValue(long l){
		value = l;
	}
	
}
