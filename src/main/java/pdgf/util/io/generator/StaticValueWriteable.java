/*
 * Holds one constant as both a Number and a String: toString returns the text, and each numeric
 * accessor delegates to the stored Number.
 */
package pdgf.util.io.generator;

public class StaticValueWriteable extends Number implements Writeable {

	private Number staticNumVal;
	private String staticValue;
	
	public StaticValueWriteable(Number staticNumVal, String staticValue) {
		this.staticNumVal = staticNumVal;
		this.staticValue = staticValue;
	}
	
	/**
	 * Object.clone gives a shallow copy that shares both stored references with the original.
	 */
	@Override
	public Writeable clone() throws CloneNotSupportedException {
		return (Writeable) super.clone();
	}

	@Override
	public String toString() {
		return staticValue;
	}

	@Override
	public int intValue() {
		return staticNumVal.intValue();
	}

	@Override
	public long longValue() {
		return staticNumVal.longValue();
	}

	@Override
	public float floatValue() {
		return staticNumVal.floatValue();
	}

	@Override
	public double doubleValue() {
		return staticNumVal.doubleValue();
	}
}
