/*
 * Stores value columns next to weight columns and draws row indexes at random, in proportion to a
 * chosen weight column. The constructor turns each weight column into a
 * WeightedListChooserStrategy through the long factory. That factory divides the weights by their
 * common divisor, then picks a coin toss for two rows, an expanded lookup table when the reduced
 * total is small, or the alias method otherwise. Lookups run from a weight column name or index,
 * to its strategy, to a row index, to an entry of a value column. Static counters record which
 * strategy each factory call picked, and main and the benchmark methods compare the strategies'
 * output and speed.
 */
package pdgf.distribution;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import pdgf.common.NumberUtils;
import pdgf.common.util.benchmarker.BenchmarkExecutor;
import pdgf.common.util.benchmarker.BenchmarkResult;
import pdgf.common.util.benchmarker.Benchmarker;
import pdgf.util.random.PdgfDefaultRandom;

/**
 * Row i of a value column lines up with entry i of each weight column, as toString pairs them, so
 * an index drawn from a weight column is used directly against a value column.
 */
public class WeightedList {

	private static final boolean TRACE = false;

	private static final boolean ALLOW_DOUBLE_TO_LONG_INFLATION = false;
	private static final boolean ALLOW_SCALE_DOWN_BY_GCD = true;

	/**
	 * 200 * 1024 = 204800 bytes; the long factories pick ExpandMethod only when both the reduced
	 * weight total and its table estimate (total times 4) stay below this, so in effect the total
	 * must be under 51200.
	 */
	private static final int MAX_BYTE_SIZE = 200 * 1024;

	private String name;

	/**
	 * Column-major: values[column][row], copied out of the source lists in the constructor.
	 */
	private Object[][] values;
	/**
	 * One sampler per weight column, in source order, built from the GCD-reduced weights.
	 */
	private WeightedListChooserStrategy[] weights;
	/**
	 * Filled only when value column names are given; each name maps to the same array object
	 * stored in values.
	 */
	private Map<String, Object[]> valueNameMapping = new HashMap<String, Object[]>();

	/**
	 * Filled only when weight column names are given; the name at position i maps to weights[i].
	 */
	private Map<String, WeightedListChooserStrategy> weightNameMapping = new HashMap<String, WeightedListChooserStrategy>();

	/**
	 * The source weights exactly as passed in, before any reduction; read back by
	 * getPlainWeightValue and toString.
	 */
	private List<List<Long>> originalWeights;
	private List<String> valueColumnNames;
	private List<String> weightColumnNames;

	/**
	 * Builds one strategy per weight column and copies each value column into an array. Either
	 * name list may be empty, which leaves its name map unfilled; when a list is non-empty it is
	 * read by position for every column, so it needs at least as many entries as there are
	 * columns.
	 */
	public WeightedList(String name, List<String> valueColumnNames,
			List<String> weightColumnNames, List<List<Object>> valuesSource,
			List<List<Long>> weightsSource) {
		super();
		this.name = name;
		this.originalWeights = weightsSource;
		this.valueColumnNames = valueColumnNames;
		this.weightColumnNames = weightColumnNames;
		this.weights = new WeightedListChooserStrategy[weightsSource.size()];
		for (int i = 0; i < this.weights.length; i++) {
			// A two-row column becomes a CointTossMethod; longer columns go through GCD reduction
			// and the size check in getWeightedListChooserStrategyLong.
			this.weights[i] =  getWeightedListChooserStrategyLong(weightsSource.get(i));
			if (weightColumnNames.size() > 0) {
				this.weightNameMapping.put(weightColumnNames.get(i), this.weights[i]);
			}
		}

		this.values = new Object[valuesSource.size()][];
		for (int i = 0; i < this.values.length; i++) {
			List<Object> rows = valuesSource.get(i);
			Object[] tmp = new Object[rows.size()];
			this.values[i] = tmp;
			for (int j = 0; j < tmp.length; j++) {
				tmp[j] = rows.get(j);
			}
			if (valueColumnNames.size() > 0) {
				this.valueNameMapping.put(valueColumnNames.get(i), tmp);
			}
		}
	}

	/**
	 * Passes the builder's lists on directly, so they are held as originalWeights and as the name
	 * lists rather than copied.
	 */
	public WeightedList(WeightedListBuilder wlb) {
		this(wlb.name, wlb.valueColumnNames, wlb.weightColumnNames, wlb.values,
				wlb.weights);
	}

	/**
	 * Linear scan that returns the first matching position, or -1 when the name is absent or no
	 * names were given.
	 */
	public int getValueIDForName(String name) {
		for (int i = 0; i < this.valueColumnNames.size(); i++) {
			if (valueColumnNames.get(i).equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Same scan over the weight column names, returning -1 on no match.
	 */
	public int getWeightIDForName(String name) {
		for (int i = 0; i < this.weightColumnNames.size(); i++) {
			if (weightColumnNames.get(i).equals(name)) {
				return i;
			}
		}
		return -1;
	}

	public int getValueColumns() {
		return this.values.length;
	}

	public int getValueSize(int columnIndex) {
		return this.values[columnIndex].length;
	}

	/**
	 * An unknown name makes the map return null, so this throws NullPointerException, whereas
	 * getValue(String, int) returns null instead.
	 */
	public int getValueSize(String name) {
		return this.valueNameMapping.get(name).length;
	}

	public int getWeightDimensions() {
		return this.weights.length;
	}

	public int getWeightSize(int index) {
		return this.weights[index].getLength();
	}

	/**
	 * Throws NullPointerException for an unknown weight name, because the map yields null.
	 */
	public int getWeightSize(String name) {
		return this.weightNameMapping.get(name).getLength();
	}

	/**
	 * Draws a row from the named weight column, then reads that row from the named value column.
	 */
	public Object getValue(String valueColumnName, String weightColumnName,
			Random r) {
		return getValue(valueColumnName, getWeighted(weightColumnName, r));
	}

	/**
	 * Returns null for an unknown column name; an index outside the column throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Object getValue(String valueColumnName, int index) {
		Object[] column = this.valueNameMapping.get(valueColumnName);
		return column == null ? null : column[index];
	}

	public Object getValue(int valueColumIdx, int weightColumnIdx, Random r) {
		return getValue(valueColumIdx, getWeighted(weightColumnIdx, r));
	}

	public Object getValue(int valueColumIdx, int valueRowID) {
		return this.values[valueColumIdx][valueRowID];
	}

	public int getWeighted(int weightColumnIdx, Random r) {
		return this.weights[weightColumnIdx].nextIndex(r);
	}

	public int getWeighted(String weightColumnName, Random r) {
		return this.weightNameMapping.get(weightColumnName).nextIndex(r);
	}

	/**
	 * Reads the weight as given to the constructor; for a source column {30, 60, 90} row 1 returns
	 * 60, while the sampler works on {1, 2, 3}.
	 */
	public long getPlainWeightValue(int weightColumnIdx, int row) {
		return this.originalWeights.get(weightColumnIdx).get(row);
	}

	public String getName() {
		return this.name;
	}

	/**
	 * Renders the list as a create line, a set weights line, an optional set names line, and one
	 * add line per row listing the row's values, a colon, then its original weights. The row count
	 * comes from the first value column, so at least one value column is needed, and each weight
	 * column needs at least that many entries. Strings are wrapped in double quotes; e.g. values
	 * ("a", 1) with weights 5 and 7 give add ("a", 1:5, 7);.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("create ").append(this.getName()).append(";\n");
		sb.append("set weights = ").append(weights.length).append(";\n");
		if (!this.valueColumnNames.isEmpty()) {
			sb.append("set names = (");
			for (int i = 0; i < this.valueColumnNames.size(); i++) {
				sb.append(this.valueColumnNames.get(i));
				if (i < this.valueColumnNames.size() - 1) {
					sb.append(", ");
				}
			}
			// Value names and weight names share one pair of parentheses, separated by a colon.
			sb.append(":");
			for (int i = 0; i < this.weightColumnNames.size(); i++) {
				sb.append(this.weightColumnNames.get(i));
				if (i < this.weightColumnNames.size() - 1) {
					sb.append(", ");
				}
			}
			sb.append(");\n");
		}
		for (int i = 0; i < this.values[0].length; i++) {
			sb.append("add (");
			for (int j = 0; j < this.values.length; j++) {
				Object v = values[j][i];
				if (v instanceof String) {
					sb.append('"').append(v).append('"');
				} else {
					sb.append(v);
				}
				if (j < this.values.length - 1) {
					sb.append(", ");
				}
			}
			sb.append(':');
			for (int j = 0; j < this.originalWeights.size(); j++) {
				sb.append(this.originalWeights.get(j).get(i));
				if (j < this.originalWeights.size() - 1) {
					sb.append(", ");
				}
			}
			sb.append(");\n");
		}
		return sb.toString();
	}

	/**
	 * The separator below is read from the same US symbols the formatter uses, so the lastIndexOf
	 * search in getDecimalPlaces matches the character the formatter writes.
	 */
	private static final DecimalFormatSymbols dfs = DecimalFormatSymbols
			.getInstance(Locale.US);
	private static final DecimalFormat df = new DecimalFormat("", dfs);
	static {
		// With the separator always shown, a whole number still ends in the separator, so the text
		// after it is empty and counts as zero places; otherwise lastIndexOf would give -1 and the
		// whole string would be counted.
		df.setDecimalSeparatorAlwaysShown(true);
	}
	private static final char decimalSeparator = dfs.getDecimalSeparator();

	/**
	 * One counter per strategy, bumped by the factories; atomic so that concurrent factory calls
	 * are all counted.
	 */
	private static final AtomicLong expandMethod = new AtomicLong();

	private static final AtomicLong cointTossMethod = new AtomicLong();

	private static final AtomicLong aliasMethod = new AtomicLong();

	private static final AtomicLong iterativeMethod = new AtomicLong();

	/**
	 * Maps each strategy's simple class name to its counter, printed by main through
	 * instancesCount.
	 */
	public static HashMap<String, AtomicLong> instances = new HashMap<String, AtomicLong>();

	static {
		instances.put(ExpandMethod.class.getSimpleName(), expandMethod);
		instances.put(CointTossMethod.class.getSimpleName(), cointTossMethod);
		instances.put(AliasMethod.class.getSimpleName(), aliasMethod);
		instances.put(IterativeLongMethod.class.getSimpleName(), iterativeMethod);
	}

	/**
	 * Counts the characters after the last decimal separator in the US-formatted text; the
	 * formatter rounds to its maximum fraction digits first, so very long fractions are cut before
	 * counting.
	 */
	private static int getDecimalPlaces(double d) {
		String string = df.format(d);
		return string.substring(string.lastIndexOf(decimalSeparator) + 1)
				.length();
	}

	/**
	 * Returns the largest count over all entries, or 0 for an empty array, which is the power of
	 * ten scaleToLong needs for the entry with the most digits.
	 */
	private static int getDecimalPlaces(double[] d) {
		// NaN, Inf, Numbers in locals format -> use us standard format
		int pos = 0;
		for (double e : d) {
			String string = df.format(e);
			pos = Math.max(pos,
					string.substring(string.lastIndexOf(decimalSeparator) + 1)
							.length());
		}
		return pos;
	}

	/**
	 * List form of the array version above.
	 */
	private static int getDecimalPlaces(List<Double> d) {
		// NaN, Inf, Numbers in locals format -> use us standard format
		int pos = 0;
		for (double e : d) {
			String string = df.format(e);
			pos = Math.max(pos,
					string.substring(string.lastIndexOf(decimalSeparator) + 1)
							.length());
		}
		return pos;
	}

	/**
	 * Multiplies each entry by 10^pow10 and truncates toward zero through the long cast; e.g. 0.5
	 * and 0.125 with pow10 3 become 500 and 125.
	 */
	private static long[] scaleToLong(List<Double> d, int pow10) {
		long[] result = new long[d.size()];
		double multiplier = Math.pow(10, pow10);
		int pos = 0;
		for (int i = 0; i < result.length; i++) {
			result[i] = (long) (d.get(i) * multiplier);
		}
		return result;
	}

	/**
	 * Array form of the same scaling.
	 */
	private static long[] scaleToLong(double[] d, int pow10) {
		long[] result = new long[d.length];
		double multiplier = Math.pow(10, pow10);
		int pos = 0;
		for (int i = 0; i < result.length; i++) {
			result[i] = (long) (d[i] * multiplier);
		}
		return result;
	}

	/**
	 * Euclid's algorithm: each pass reduces the larger argument modulo the smaller until one is
	 * zero, and the other is the result. E.g. (12, 18): y becomes 18 % 12 = 6, then x becomes 12 %
	 * 6 = 0, returning 6. A zero argument returns the other unchanged, so zero weights do not
	 * affect the common divisor.
	 */
	static long gcd4(long x, long y) {
		while (x != 0L && y != 0L) {
			if (x >= y) {
				x %= y;
			} else {
				y %= x;
			}
		}

		return x + y;
	}

	/**
	 * Folds gcd4 over number1 and the rest; with no further numbers it returns number1 itself.
	 */
	private static long gcd(long number1, long... otherNumbers) {
		long result = number1;
		for (long number : otherNumbers) {
			result = gcd4(result, number);
		}
		return result;
	}

	/**
	 * Folds gcd4 over the array from its first entry; an empty array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static long gcd(long... otherNumbers) {
		long result = otherNumbers[0];
		for (int i = 1; i < otherNumbers.length; i++) {
			result = gcd4(result, otherNumbers[i]);
		}
		return result;
	}

	/**
	 * List form; an empty list makes get(0) throw IndexOutOfBoundsException.
	 */
	private static long gcd(List<Long> otherNumbers) {
		long result = otherNumbers.get(0);
		for (int i = 1; i < otherNumbers.size(); i++) {
			result = gcd4(result, otherNumbers.get(i));
		}
		return result;
	}

	/**
	 * Divides each entry by the common divisor in place; a divisor of 1, or of 0 when every entry
	 * is zero, leaves the array as it is.
	 */
	private static void scaleDownInplace(long[] scaled) {
		long gcd = gcd(scaled);
		if (gcd > 1L) {
			for (int i = 0; i < scaled.length; i++) {
				scaled[i] /= gcd;
			}
		}
	}

	/**
	 * Returns a new array in both branches, so the caller's list is never changed. E.g. {30, 60,
	 * 90} has divisor 30 and becomes {1, 2, 3}, which shrinks an ExpandMethod table from 180 slots
	 * to 6.
	 */
	private static long[] scaleDown(List<Long> scaled) {
		long gcd = gcd(scaled);
		if (gcd > 1L) {
			long[] result = new long[scaled.size()];
			for (int i = 0; i < scaled.size(); i++) {
				result[i] = scaled.get(i) / gcd;
			}
			return result;
		} else {
			return toPrimitiveArray(scaled);
		}
	}

	/**
	 * Also returns a new array in both branches; {100, 100, 100, 200, 100, 10} has divisor 10 and
	 * becomes {10, 10, 10, 20, 10, 1}.
	 */
	private static long[] scaleDown(long[] scaled) {
		long gcd = gcd(scaled);
		if (gcd > 1L) {
			long[] result = new long[scaled.length];
			for (int i = 0; i < scaled.length; i++) {
				result[i] = scaled[i] / gcd;
			}
			return result;
		} else {
			return Arrays.copyOf(scaled, scaled.length);
		}
	}

	/**
	 * Unboxes each element into a fresh array; a null element throws NullPointerException.
	 */
	private static long[] toPrimitiveArray(List<Long> scaled) {
		long[] result = new long[scaled.size()];
		int i = 0;
		for (long l : scaled) {
			result[i++] = l;
		}
		return result;
	}

	/**
	 * Sums each weight strategy's own size estimate; value columns are not counted.
	 */
	private long getByteSize() {
		long bytes = 0;
		for (int i = 0; i < this.weights.length; i++) {
			bytes += this.weights[i].getByteSize();
		}
		return bytes;
	}

	/**
	 * Demo entry point: prints decimal-place counts and scaled values for a small sample array and
	 * estimates an ExpandMethod table size. It then parses weighted lists from a text file through
	 * WeightedListBuilder, adds up their sampler sizes, and prints the strategy counters before
	 * ending the process.
	 */
	public static void main(String[] args) throws FileNotFoundException,
			WeightedListBuilder.WeightedListParseExection {
		double dd = 1.54;
		double[] d = new double[] { 1, 0.1, 1 / 8d, 0.5 };
		for (double e : d) {
			int pos = getDecimalPlaces(e);
			System.out.println("stellen: " + e + " -> " + pos);
		}
		long sum = (long) (sum(d) * Math.pow(10, 3));
		long[] scaled = scaleToLong(d, getDecimalPlaces(d));
		System.out.println(Arrays.toString(scaled));

		System.out.println("est byte size: "
				+ ExpandMethod.estimateByteSize(sum));

		List<WeightedList> list = WeightedListBuilder
				.parse(new FileReader(new File(
						"C:\\Users\\sampleuser\\Desktop\\tpc-ds - distributions\\output.txt")));

		long bytes = 0;
		for (WeightedList weightedList : list) {
			bytes += weightedList.getByteSize();
		}

		System.out.printf("INSTANCES: \n%s size: %s \n",
				instancesCount(), NumberUtils.formatBytes(bytes));
		System.exit(0);

		HashMap<String, WeightedList> store = new HashMap<String, WeightedList>();
		for (WeightedList weightedList : list) {
			store.put(weightedList.getName(), weightedList);
			String s = "[";
			for (WeightedListChooserStrategy wlcs : weightedList.weights) {
				s += wlcs.getClass().getName() + ", ";
			}
			System.out.printf("%s size: %d \n values: %s \n weights: %s \n"
					+ "         %s \n\n", weightedList.getName(), weightedList
					.getWeightSize(0),
					weightedList.valueColumnNames.isEmpty() ? weightedList.values.length
							+ ""
							: weightedList.valueColumnNames,
					weightedList.weightColumnNames.isEmpty() ? weightedList.weights.length
							+ ""
							: weightedList.weightColumnNames, s);

		}

		PdgfDefaultRandom random = new PdgfDefaultRandom();

		doBenchmarks();
	}

	/**
	 * Returns the shared live map rather than a copy, so callers see later increments.
	 */
	public static HashMap<String, AtomicLong> instancesCount() {
		return instances;
	}

	/**
	 * Two entries go straight to CointTossMethod without reduction. Otherwise the weights are
	 * divided by their common divisor, and a positive total below 51200 yields ExpandMethod, while
	 * any other total yields AliasMethod on the weights divided by that total. E.g. {3, 6, 9}
	 * reduces to {1, 2, 3} with total 6, giving a six-slot ExpandMethod. {1, 100000, 1} keeps
	 * total 100002, whose estimate of 400008 bytes is too large, giving AliasMethod.
	 */
	public static WeightedListChooserStrategy getWeightedListChooserStrategy(
			long[] probs) {
		if (probs.length == 2) {
			cointTossMethod.incrementAndGet();
			return new CointTossMethod(probs);
		}
		// The parameter is rebound to the reduced copy, leaving the caller's array as passed.
		probs = scaleDown(probs);
		final long probsSum = sum(probs);
		// A zero total, from an all-zero column, skips ExpandMethod, whose table would then be
		// empty.
		if (probsSum > 0 && probsSum < MAX_BYTE_SIZE
				&& ExpandMethod.estimateByteSize(probsSum) < MAX_BYTE_SIZE) {
			expandMethod.incrementAndGet();
			return new ExpandMethod(probs, probsSum);
		} else {
			aliasMethod.incrementAndGet();
			// normalize divides by the reduced total, so the alias constructor receives fractions
			// summing to about 1 as it requires; copy is false because the array was just made
			// here.
			return new AliasMethod(normalize(probs, probsSum), false);
		}
	}

	/**
	 * List form used by the constructor; the list is only read, so the caller's original weights
	 * stay as given.
	 */
	public static WeightedListChooserStrategy getWeightedListChooserStrategyLong(
			List<Long> probs) {
		if (probs.size() == 2) {
			cointTossMethod.incrementAndGet();
			// Only the ratio of the two raw weights matters here, e.g. {30, 10} gives break point
			// 0.75.
			return new CointTossMethod(probs);
		}
		long[] probsScaled = scaleDown(probs);
		final long probsSum = sum(probsScaled);
		if (probsSum > 0 && probsSum < MAX_BYTE_SIZE
				&& ExpandMethod.estimateByteSize(probsSum) < MAX_BYTE_SIZE) {
			expandMethod.incrementAndGet();
			return new ExpandMethod(probsScaled, probsSum);
		} else {
			aliasMethod.incrementAndGet();
			return new AliasMethod(normalize(probsScaled, probsSum), false);
		}
	}

	/**
	 * Double weights: two entries use CointTossMethod, up to 15 entries use the cumulative scan of
	 * IterativeDoubleMethod, and longer arrays use AliasMethod on a normalized new array, so the
	 * input is not changed.
	 */
	public static WeightedListChooserStrategy getWeightedListChooserStrategy(
			double[] probs) {
		if (probs.length == 2) {
			cointTossMethod.incrementAndGet();
			return new CointTossMethod(probs);
		}
		if (probs.length <= 15) {
			iterativeMethod.incrementAndGet();
			return new IterativeDoubleMethod(probs);
		}
		aliasMethod.incrementAndGet();
		return new AliasMethod(normalize(probs), false);
	}

	/**
	 * List form; normalize copies into a new list, which AliasMethod then adjusts in place because
	 * copy is false.
	 */
	public static WeightedListChooserStrategy getWeightedListChooserStrategyDouble(
			List<Double> probs) {
		if (probs.size() == 2) {
			cointTossMethod.incrementAndGet();
			return new CointTossMethod(probs);
		}
		if (probs.size() <= 15) {
			iterativeMethod.incrementAndGet();
			return new IterativeDoubleMethod(probs);
		}
		aliasMethod.incrementAndGet();
		return new AliasMethod(normalize(probs), false);
	}

	/**
	 * Widens each long to a double for the normalization the benchmarks use.
	 */
	private static double[] toDoubleArray(long[] probs) {
		double[] dProbs = new double[probs.length];
		for (int i = 0; i < probs.length; i++) {
			dProbs[i] = probs[i];
		}
		return dProbs;
	}

	// As Parameter is List -> return new ArrayList ;-)
	private static List<Double> normalize(List<Double> probs) {
		ArrayList<Double> copy = new ArrayList<Double>(probs.size());
		double sum = sumDoubleList(probs);
		for (int i = 0; i < probs.size(); i++) {
			double val = probs.get(i) / sum;
			copy.add(val);
		}
		return copy;
	}

	/**
	 * Returns each entry's share of the total in a new array; a zero total gives NaN or infinite
	 * entries.
	 */
	private static double[] normalize(double[] probs) {
		double[] result = new double[probs.length];
		double sum = sum(probs);
		for (int i = 0; i < probs.length; i++) {
			result[i] = probs[i] / sum;
		}
		return result;
	}

	/**
	 * Overwrites each entry with its share of the sum the caller supplies.
	 */
	private static void normalizeInPlace(double[] probs, double sum) {
		for (int i = 0; i < probs.length; i++) {
			probs[i] = probs[i] / sum;
		}
	}

	/**
	 * Same division as normalizeInPlace, written into a new array so the input stays intact.
	 */
	private static double[] normalize(double[] probs, double sum) {
		double[] result = new double[probs.length];
		for (int i = 0; i < probs.length; i++) {
			result[i] = probs[i] / sum;
		}
		return result;
	}

	/**
	 * The total is widened to double once so each division is floating point; integer division of
	 * {1, 2, 3} by 6 would give all zeros, while here the results are about 0.167, 0.333 and 0.5.
	 */
	private static double[] normalize(long[] probs, long sum) {
		double[] result = new double[probs.length];
		double dSum = sum;
		for (int i = 0; i < probs.length; i++) {
			result[i] = probs[i] / dSum;
		}
		return result;
	}

	/**
	 * List form of the long-to-fraction conversion.
	 */
	private static double[] normalize(List<Long> probs, long sum) {
		double[] result = new double[probs.size()];
		double dSum = sum;
		for (int i = 0; i < probs.size(); i++) {
			result[i] = probs.get(i) / dSum;
		}
		return result;
	}

	private static double sumDoubleList(List<Double> probs) {
		double sum = 0;
		for (double number : probs) {
			sum += number;
		}
		return sum;
	}

	private static long sumLongList(List<Long> probs) {
		long sum = 0;
		for (long number : probs) {
			sum += number;
		}
		return sum;
	}

	private static double sum(double[] probs) {
		double sum = 0;
		for (int i = 0; i < probs.length; i++) {
			sum += probs[i];
		}
		return sum;
	}

	private static long sum(long[] probs) {
		long sum = 0;
		for (int i = 0; i < probs.length; i++) {
			sum += probs[i];
		}
		return sum;
	}

	/**
	 * First checks each strategy's accuracy with 10 million draws over the weights {100, 100, 100,
	 * 200, 100, 10}, whose total is 610. Then runs timed benchmarks on random weights with
	 * maximums 10, 100, 100000 and 10000000, across list sizes from 2 to 10000.
	 */
	private static void doBenchmarks() {
		final int samples = 10000000;
		long[] probs = new long[]{100, 100, 100, 200, 100, 10};
		double probsSum = sum(probs);
		double[] dprobs = toDoubleArray(probs);
		// AliasMethod needs fractions summing to 1, so the doubles are divided by 610, while the
		// long-based strategies take the raw weights.
		normalizeInPlace(dprobs, probsSum);

		// dprobs goes in with copy false, so the alias constructor's adjustments overwrite it; it
		// is not read again afterwards.
		test(samples, probs, probsSum, new AliasMethod(dprobs, false));
		test(samples, probs, probsSum, new ExpandMethod(probs, (long) probsSum));
		test(samples, probs, probsSum, new IterativeLongMethod(probs));
		test(samples, probs, probsSum, new BinarySearchMethod(probs));

		test(samples, new long[]{60, 40}, 100, new CointTossMethod(new long[]{60,40}));

		int[] maxProb = new int[]{10, 100, 100000, 10000000};
		for (int i = 0; i < maxProb.length; i++) {
			System.out.println("##############################################\n"
					+ "MaxProb: " + maxProb[i]
					+ "\n#############################################");
			// The time budget, iteration count and warmup fraction are passed through to each
			// Benchmarker and to BenchmarkExecutor.start.
			long time = 1000;
			int iteration = 3;
			double warmup = 0.2;
			int[] sizes = new int[]{2, 5, 10, 20, 100, 500, 1000, 10000};
			BenchmarkResult[][] results = new BenchmarkResult[sizes.length][];
			for (int j = 0; j < results.length; j++) {
				results[j] = doBenchmark(sizes[j], time, iteration, warmup, maxProb[i]);
			}
		}
	}

	/**
	 * Draws the given number of indexes and prints, per index, the hit count, the observed
	 * percentage and the expected percentage weight / total × 100; weight 200 of 610 expects about
	 * 32.8%. The res array is sized by probs.length, so a returned -1 or out-of-range index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static void test(final int samples, long[] probs, double probsSum, WeightedListChooserStrategy m) {
		Random r = new Random();
		System.out.println("\n" + m.getClass().getName());
		int[] res = new int[probs.length];
		for (int i = 0; i < samples; i++) {
			res[m.nextIndex(r)]++;
		}
		for (int i = 0; i < res.length; i++) {
			System.out.println(res[i] + " \t" + 100.0 * res[i] / samples
					+ " \t" + 100.0 * probs[i] / probsSum);
		}
	}

	/**
	 * Builds size random weights in 0 to max - 1 and benchmarks each applicable strategy on them:
	 * coin toss only for size 2, ExpandMethod only when the total is below 30000000, and
	 * AliasMethod and IterativeLongMethod in every case. Null slots in the methods array mark the
	 * strategies left out.
	 */
	private static BenchmarkResult[] doBenchmark(int size, long time,
			int iteration, double warmup, int max) {
		Random r = new PdgfDefaultRandom();
		final long[] probs = new long[size];
		for (int i = 0; i < probs.length; i++) {
			probs[i] = r.nextInt(max);
		}
		double probsSum = sum(probs);
		double[] dprobs = toDoubleArray(probs);
		normalizeInPlace(dprobs, probsSum);
		WeightedListChooserStrategy[] methods = new WeightedListChooserStrategy[]{
				size == 2 ? new CointTossMethod(probs) : null,
				new AliasMethod(dprobs, false),
				probsSum < 30000000 ? new ExpandMethod(probs, (long)probsSum) : null,
				new IterativeLongMethod(probs),
		};
		final ArrayList<Benchmarker<Integer>> batch = new ArrayList<Benchmarker<Integer>>();
		for (int i = 0; i < methods.length; i++) {
			final WeightedListChooserStrategy m = methods[i];
			if (m != null) {
				batch.add(new Benchmarker<Integer>(m.getClass()
						.getSimpleName(), m.toString(), warmup) {

					// The anonymous Benchmarker keeps the captured strategy and random source in
					// fields, and calc draws one index per call.
					WeightedListChooserStrategy method = m;
					Random rnd = r;

					@Override
					public Integer calc(long i) {
						return method.nextIndex(rnd);
					}
				});
			}
		}
		return BenchmarkExecutor.start(batch,
				time, iteration);
	}

	/**
	 * Two-outcome sampler with one break point p1 / (p1 + p2): weights {60, 40} give 0.6, so a
	 * nextDouble below 0.6 picks index 0 and anything else picks index 1. Two zero weights give
	 * NaN, and since no double compares below NaN, every draw then returns 1.
	 */
	static final public class CointTossMethod implements
			WeightedListChooserStrategy {

		private double breakPoint;

		private void set(double p1, double p2) {
			this.breakPoint = p1 / (p1 + p2);
		}

		/**
		 * Any length other than 2 throws IllegalArgumentException; the weights need not sum to 1.
		 */
		public CointTossMethod(double[] probabilities) {
			super();
			if (probabilities.length != 2) {
				throw new IllegalArgumentException();
			}
			set(probabilities[0], probabilities[1]);
		}

		public CointTossMethod(long[] probabilities) {
			super();
			if (probabilities.length != 2) {
				throw new IllegalArgumentException();
			}
			set(probabilities[0], probabilities[1]);
		}

		public CointTossMethod(List<? extends Number> probabilities) {
			super();
			if (probabilities.size() != 2) {
				throw new IllegalArgumentException();
			}
			set(probabilities.get(0).doubleValue(),
					probabilities.get(1).doubleValue());
		}

		/**
		 * One nextDouble per draw; a break point of 1 always yields 0, because nextDouble stays
		 * below 1.
		 */
		@Override
		public int nextIndex(Random random) {
			return random.nextDouble() < this.breakPoint ? 0 : 1;
		}

		@Override
		public String toString() {
			return this.getClass().getSimpleName() + " elements: " + 2
					+ " byteSize: " + getByteSize() + " breakPoiont:"
					+ breakPoint;
		}

		@Override
		public int getLength() {
			return 2;
		}

		/**
		 * One double field, 8 bytes.
		 */
		@Override
		public long getByteSize() {
			return 64 / 8;
		}

	}

	/**
	 * Implements a simple exhaustive probability distribution search. Fast
	 * enough for small amounts of choices.
	 *
	 * Memory use is: elements*64bit
	 *
	 * nextIndex is in: O(elements)
	 *
	 *
	 * uses ~ elements/2 iterations for a pseudo random choice
	 */
	static final public class IterativeLongMethod implements
			WeightedListChooserStrategy {
		/**
		 * Running totals: lookup[i] is the sum of weights 0 to i, so {1, 2, 3} becomes {1, 3, 6}.
		 */
		private final long[] lookup;
		private final long sum;

		public IterativeLongMethod(long[] probabilities) {
			super();
			long sum = 0;
			this.lookup = new long[probabilities.length];
			for (int i = 0; i < probabilities.length; i++) {
				sum += probabilities[i];
				this.lookup[i] = sum;
			}
			this.sum = sum;
		}

		/**
		 * Each Number is truncated by longValue, so a weight of 2.7 counts as 2.
		 */
		public IterativeLongMethod(List<? extends Number> probabilities) {
			super();
			long sum = 0;
			this.lookup = new long[probabilities.size()];
			for (int i = 0; i < probabilities.size(); i++) {
				sum += probabilities.get(i).longValue();
				this.lookup[i] = sum;
			}
			this.sum = sum;
		}

		/**
		 * Scales nextDouble to a whole number in 0 to sum - 1 and returns the first index whose
		 * running total exceeds it. With {1, 3, 6}, choice 0 gives 0, choices 1 and 2 give 1, and
		 * 3 to 5 give 2, matching weights 1, 2 and 3. A zero weight never wins, and -1 comes back
		 * when no total exceeds the choice, as when every weight is zero.
		 */
		@Override
		public int nextIndex(Random random) {
			long choice = (long) (random.nextDouble() * sum);
			for (int i = 0; i < lookup.length; i++) {
				if (choice < lookup[i]) {
					return i;
				}
			}
			return -1;
		}

		@Override
		public String toString() {
			return this.getClass().getSimpleName() + " elements:"
					+ this.lookup.length + " byteSize: "
					+ getByteSize();
		}

		@Override
		public int getLength() {
			return this.lookup.length;
		}

		@Override
		public long getByteSize() {
			// One long per entry plus one for the total, 8 bytes each.
			return (this.lookup.length + 1) * 64 / 8;
		}
	}

	/**
	 * Implements a simple exhaustive probability distribution search. Fast
	 * enough for small amounts of choices.
	 *
	 * Memory use is: elements*64bit
	 *
	 * nextIndex is in: O(elements)
	 *
	 * uses ~ elements/2 iterations for a pseudo random choice
	 */
	static final public class IterativeDoubleMethod implements
			WeightedListChooserStrategy {
		/**
		 * Running totals scaled so the last entry is about 1.0.
		 */
		private final double[] lookup;
		private final double sum;

		/**
		 * Builds running totals and, when their total does not compare equal to 1.0 under
		 * NumberUtils' precision check, multiplies each by 1 / total. E.g. {2, 1, 1} gives {2, 3,
		 * 4}, then {0.5, 0.75, 1.0}. The last entry is checked again after scaling, and
		 * IllegalArgumentException is thrown if it still fails the check.
		 */
		public IterativeDoubleMethod(double[] probabilities) {
			super();
			double sum = 0;
			final double[] lookup = new double[probabilities.length];
			for (int i = 0; i < lookup.length; i++) {
				sum += probabilities[i];
				lookup[i] = sum;
			}
			if (!NumberUtils.compareDoubleWithPrecision(1.0, sum)) {
				double normalizer = 1.0 / sum;
				sum = 0;
				for (int i = 0; i < lookup.length; i++) {
					lookup[i] *= normalizer;
					// Assignment rather than addition: the entries are already running totals, so
					// the last scaled one is the new total.
					sum = lookup[i];
				}

				if (!NumberUtils.compareDoubleWithPrecision(1.0, sum)) {
					throw new IllegalArgumentException(
							"could not normalize array. sum: " + sum);
				}
			}
			this.lookup = lookup;
			this.sum = sum;
		}

		public IterativeDoubleMethod(List<? extends Number> probabilities) {
			super();
			double sum = 0;
			final double[] lookup = new double[probabilities.size()];
			for (int i = 0; i < lookup.length; i++) {
				sum += probabilities.get(i).doubleValue();
				lookup[i] = sum;
			}
			if (!NumberUtils.compareDoubleWithPrecision(1.0, sum)) {
				double normalizer = 1.0 / sum;
				sum = 0;
				for (int i = 0; i < lookup.length; i++) {
					lookup[i] *= normalizer;
					sum = lookup[i];
				}

				if (!NumberUtils.compareDoubleWithPrecision(1.0, sum)) {
					throw new IllegalArgumentException(
							"could not normalize array. sum: " + sum);
				}
			}
			this.lookup = lookup;
			this.sum = sum;
		}

		/**
		 * nextDouble lies in [0, 1), so it is compared to the scaled totals directly; with {0.5,
		 * 0.75, 1.0}, a draw of 0.6 returns index 1.
		 */
		@Override
		public int nextIndex(Random random) {
			double choice = random.nextDouble();
			for (int i = 0; i < lookup.length; i++) {
				if (choice < lookup[i]) {
					return i;
				}
			}
			return -1;
		}

		@Override
		public String toString() {
			// Lists every total for up to 10 entries and only the first ten otherwise.
			StringBuilder buf = new StringBuilder(" ");
			if (lookup.length < 11) {
				buf.append(Arrays.toString(lookup));
			} else {
				buf.append("{");
				for (int i = 0; i < 10; i++) {
					buf.append(lookup[i]).append(", ");
				}
				buf.append("...}");
			}
			return this.getClass().getSimpleName() + " elements:"
					+ this.lookup.length + " byteSize: "
					+ getByteSize() + buf;
		}

		@Override
		public int getLength() {
			return this.lookup.length;
		}

		@Override
		public long getByteSize() {
			return (this.lookup.length + 1) * 64 / 8;
		}
	}

	/**
	 * Implements a binary search over the cumulative probability
	 * distribution.
	 *
	 * Memory use is: elements*64bit
	 *
	 * nextIndex is in: O(log elements)
	 */
	static final public class BinarySearchMethod implements
			WeightedListChooserStrategy {
		/**
		 * Running totals, ascending for non-negative weights, which the binary search relies on.
		 */
		private final long[] lookup;
		private final long sum;

		public BinarySearchMethod(long[] probabilities) {
			super();
			long sum = 0;
			this.lookup = new long[probabilities.length];
			for (int i = 0; i < probabilities.length; i++) {
				sum += probabilities[i];
				this.lookup[i] = sum;
			}
			this.sum = sum;
		}

		public BinarySearchMethod(List<Long> probabilities) {
			super();
			long sum = 0;
			this.lookup = new long[probabilities.size()];
			for (int i = 0; i < probabilities.size(); i++) {
				sum += probabilities.get(i);
				this.lookup[i] = sum;
			}
			this.sum = sum;
		}

		@Override
		public int nextIndex(Random random) {
			// This searches the cumulative table for the drawn value; low ends at the first bound
			// above it, so a value equal to a bound belongs to the next index.
			long choice = (long) (random.nextDouble() * sum);
			int low = 0;
			int high = lookup.length - 1;

			// With lookup {1, 3, 6} and choice 3: mid 1 holds 3 ≤ 3 so low becomes 2; mid 2 holds
			// 6 > 3 so high becomes 1, and the loop returns 2, the same index IterativeLongMethod
			// gives.
			while (low <= high) {
				int mid = (low + high) >>> 1;
				int cmp = NumberUtils.compare(lookup[mid], choice);

				if (cmp <= 0) {
					low = mid + 1;
				} else {
					high = mid - 1;
				}
			}
			return low;
		}
		@Override
		public String toString() {
			return this.getClass().getSimpleName() + " elements:"
					+ this.lookup.length + " byteSize: "
					+ getByteSize();
		}

		@Override
		public int getLength() {
			return this.lookup.length;
		}

		@Override
		public long getByteSize() {
			return (this.lookup.length + 1) * 64 / 8;
		}
	}

	/**
	 * Implements an ID column search: every index is repeated in the lookup
	 * table according to its weight.
	 *
	 * pro: constant time choice function
	 *
	 * contra: high memory use
	 *
	 * Memory use is: sum(elements)*32bit(int)
	 *
	 * nextIndex is in: O(1)
	 */
	static final public class ExpandMethod implements WeightedListChooserStrategy {

		/**
		 * Bytes per int slot, used by estimateByteSize.
		 */
		private static final int SIZE_OF_INT = 32 / 8;

		/**
		 * One slot per unit of weight, holding that weight's index: {1, 2, 3} becomes {0, 1, 1, 2,
		 * 2, 2}.
		 */
		private final int[] lookup;

		/**
		 * Length of lookup, kept as the bound for nextInt.
		 */
		private final int lookupSize;

		/**
		 * Number of weights, reported by getLength, as opposed to lookup's length, which is their
		 * total.
		 */
		private final int probabilityIndexesCount;

		/**
		 * The total passed in must equal the sum of the weights: a smaller one makes pos run past
		 * the array and throw ArrayIndexOutOfBoundsException, and a larger one leaves trailing
		 * slots at 0, which then count for index 0.
		 */
		public ExpandMethod(long[] probabilities, long sum) {
			super();

			// use PRNG that only supports integers. Otherwise the estimate byte
			// size and max bytes size check wont work properly.
			if (sum >= Integer.MAX_VALUE) {
				throw new IllegalArgumentException();
			}
			// The check above keeps the total within int range for this cast and array length.
			this.lookup = new int[(int) sum];
			int pos = 0;
			for (int i = 0; i < probabilities.length; i++) {
				long value = probabilities[i];
				for (int j = 0; j < value; j++) {
					lookup[pos++] = i;
				}
			}
			this.lookupSize = lookup.length;
			this.probabilityIndexesCount = probabilities.length;
		}

		/**
		 * List form of the same construction, reading boxed longs.
		 */
		public ExpandMethod(List<Long> probabilities, long sum) {
			super();

			// use PRNG that only supports integers. Otherwise the estimate byte
			// size and max bytes size check wont work properly.
			if (sum >= Integer.MAX_VALUE) {
				throw new IllegalArgumentException();
			}
			this.lookup = new int[(int) sum];
			int pos = 0;
			for (int i = 0; i < probabilities.size(); i++) {
				long value = probabilities.get(i);
				for (int j = 0; j < value; j++) {
					lookup[pos++] = i;
				}
			}
			this.lookupSize = lookup.length;
			this.probabilityIndexesCount = probabilities.size();
		}

		/**
		 * nextInt picks a uniform slot, so each index comes up in proportion to its slot count; an
		 * empty table makes nextInt throw IllegalArgumentException.
		 */
		@Override
		public int nextIndex(Random random) {
			return lookup[random.nextInt(this.lookupSize)];
		}

		/**
		 * Four bytes per unit of total; the factories compare this with MAX_BYTE_SIZE before
		 * building a table.
		 */
		public static long estimateByteSize(long probsSum) {
			return probsSum * ExpandMethod.SIZE_OF_INT;
		}

		@Override
		public String toString() {
			return this.getClass().getSimpleName() + " elements:"
					+ this.probabilityIndexesCount + " byteSize: "
					+ getByteSize();
		}

		@Override
		public int getLength() {
			return this.probabilityIndexesCount;
		}

		@Override
		public long getByteSize() {
			return ExpandMethod.estimateByteSize(this.lookup.length);
		}
	}

	/**
	 * Alias method for sampling from a discrete distribution.
	 *
	 * Memory use is: elements*32bit(int) + elements*64bit(double)
	 *
	 * nextIndex is in: O(1)
	 */
	static final public class AliasMethod implements WeightedListChooserStrategy {

		/**
		 * For each column, the index returned when the second draw misses that column's threshold.
		 */
		private final int[] alias;
		/**
		 * Per-column chance of keeping the column itself; columns left over at the end of
		 * construction get 1.0.
		 */
		private final double[] probability;

		/**
		 * Files indexes under small (below the average 1/n) or large, then repeatedly pairs the
		 * last small with the last large. The small column takes its share times n as its
		 * threshold and the large one as its alias; the large one loses what it gave and is filed
		 * again. With copy false these updates overwrite the caller's array. E.g. {0.5, 0.25,
		 * 0.25}: columns 2 and 1 get threshold 0.75 with alias 0, column 0 gets 1.0, so index 0
		 * comes up 1/3 + 2 × 1/3 × 0.25 = 0.5 of the time.
		 */
		public AliasMethod(double[] probabilities, boolean copy) {
			if (probabilities == null)
				throw new NullPointerException();
			if (probabilities.length == 0)
				throw new IllegalArgumentException(
						"Probability vector must be nonempty.");

			if (copy) {
				probabilities = Arrays.copyOf(probabilities, probabilities.length);
			}

			this.probability = new double[probabilities.length];
			this.alias = new int[probabilities.length];

			double average = 1.0 / probabilities.length;

			Deque<Integer> small = new ArrayDeque<Integer>();
			Deque<Integer> large = new ArrayDeque<Integer>();

			double sum = 0;
			for (int i = 0; i < probabilities.length; i++) {
				double value = probabilities[i];
				sum += value;
				if (value >= average) {
					large.add(i);
				} else {
					small.add(i);
				}
			}
			// Inputs must be fractions summing to 1 within 1e-6; the factories' normalize calls
			// turn raw weights into such fractions.
			if (!NumberUtils.compareDoubleWithPrecision(1.0, sum, 1e-6d)) {
				throw new IllegalArgumentException(
						"Probabilities are not normalized. Expected sum to be 1.0d. Was: "
								+ sum);
			}

			while (!small.isEmpty() && !large.isEmpty()) {
				int less = small.removeLast();
				int more = large.removeLast();

				probability[less] = probabilities[less] * probabilities.length;
				alias[less] = more;

				probabilities[more] = probabilities[more]
						+ probabilities[less] - average;
				if (probabilities[more] >= average) {
					large.add(more);
				} else {
					small.add(more);
				}
			}

			// Indexes still in either deque have kept a share of about the average after rounding,
			// so they keep themselves outright with threshold 1.0.
			while (!small.isEmpty()) {
				probability[small.removeLast()] = 1.0;
			}

			while (!large.isEmpty()) {
				probability[large.removeLast()] = 1.0;
			}
		}

		/**
		 * List form; with copy true a new ArrayList takes the updates, otherwise set writes the
		 * adjusted shares back into the caller's list.
		 */
		public AliasMethod(List<Double> probabilities, boolean copy) {
			if (probabilities == null)
				throw new NullPointerException();
			if (probabilities.size() == 0)
				throw new IllegalArgumentException(
						"Probability vector must be nonempty.");

			this.probability = new double[probabilities.size()];
			this.alias = new int[probabilities.size()];

			double average = 1.0 / probabilities.size();

			if (copy) {
				probabilities = new ArrayList<Double>(probabilities);
			}

			Deque<Integer> small = new ArrayDeque<Integer>();
			Deque<Integer> large = new ArrayDeque<Integer>();

			double sum = 0;
			for (int i = 0; i < probabilities.size(); i++) {
				double value = probabilities.get(i);
				sum += value;
				if (value >= average) {
					large.add(i);
				} else {
					small.add(i);
				}
			}
			if (!NumberUtils.compareDoubleWithPrecision(1.0, sum, 1e-6d)) {
				throw new IllegalArgumentException(
						"Probabilities are not normalized. Expected sum to be 1.0d. Was: "
								+ sum);
			}

			while (!small.isEmpty() && !large.isEmpty()) {
				int less = small.removeLast();
				int more = large.removeLast();

				probability[less] = probabilities.get(less) * probabilities.size();
				alias[less] = more;

				probabilities.set(more, probabilities.get(more)
						+ probabilities.get(less) - average);
				if (probabilities.get(more) >= average) {
					large.add(more);
				} else {
					small.add(more);
				}
			}

			while (!small.isEmpty()) {
				probability[small.removeLast()] = 1.0;
			}

			while (!large.isEmpty()) {
				probability[large.removeLast()] = 1.0;
			}
		}

		/**
		 * Two draws per call: a uniform column, then a coin with that column's threshold choosing
		 * between the column and its alias, each in constant time.
		 */
		@Override
		public int nextIndex(Random random) {
			int column = random.nextInt(probability.length);

			boolean coinToss = random.nextDouble() < probability[column];
			return coinToss ? column : alias[column];
		}

		@Override
		public String toString() {
			return this.getClass().getSimpleName() + " elements:"
					+ this.probability.length + " byteSize: "
					+ getByteSize();
		}

		@Override
		public int getLength() {
			return this.probability.length;
		}

		/**
		 * Size formula for a table of the given length, 4 + 8 bytes per entry, independent of this
		 * instance.
		 */
		public long getByteSize(long length) {
			return length * (Integer.SIZE / 8) + length * (Double.SIZE / 8);
		}

		/**
		 * 12 bytes per column: 4 for the alias int and 8 for the threshold double.
		 */
		@Override
		public long getByteSize() {
			return this.alias.length * (Integer.SIZE / 8)
					+ this.probability.length * (Double.SIZE / 8);
		}
	}

	/**
	 * Contract shared by the samplers: nextIndex turns draws from the given Random into a row
	 * index, getLength is the number of rows chosen among, and getByteSize is the table size
	 * estimate summed by WeightedList.getByteSize and shown by the toString methods.
	 */
	public interface WeightedListChooserStrategy {

		public int nextIndex(Random random);

		public long getByteSize();

		public int getLength();
	}

}
