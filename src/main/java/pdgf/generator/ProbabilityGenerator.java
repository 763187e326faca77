/*
 * Runs exactly one of several configured subgenerators per value. The choice comes from one of
 * three sources: a random draw against cumulative probabilities, a fixed split of the ID range
 * when the RNG is disabled, or the choice another generator made (sameChoiceAs). Parsing collects
 * probabilities and generators in matching order. initialize turns the probabilities into running
 * sums, checks that they total 1.0 and, with the RNG disabled, scales the sums into ID boundaries.
 * nextValue stores every choice in this generator's last-value cache so that other generators can
 * copy it. Clones share the probability arrays and chooser with their clone source.
 */
package pdgf.generator;

import java.text.ParseException;
import java.util.ArrayList;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pdgf.common.NumberUtils;
import pdgf.common.util.xml.XMLUtil;
import pdgf.common.util.xml.XmlException;
import pdgf.core.dataGenerator.beans.FieldValueDTO;
import pdgf.core.dataGenerator.beans.GenerationContext;
import pdgf.core.dbSchema.Reference;
import pdgf.core.dbSchema.ReferenceIMPL;
import pdgf.core.dbSchema.Table;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.parser.AbstractParser;
import pdgf.core.parser.BooleanParser;
import pdgf.core.parser.LongParser;
import pdgf.distribution.WeightedList;
import pdgf.plugin.AbstractPDGFRandom;
import pdgf.plugin.Generator;
import pdgf.util.ElementFactory;

//TODO make sure that usingChunkSize is working
public class ProbabilityGenerator extends Generator {

	private static final boolean USE_WEIGHTED_LIST_IMPLEMENTATION = false;

	public static final String NODE_PARSER_probability = "probability";

	private static final String NODE_PARSER_sameChoiceAs_desc = "Uses the same choice as the given ProbabilityGenerator";

	private static final String NODE_PARSER_chunkSize = "chunkSize";
	private static final String NODE_PARSER_chunkSize_desc = "Sets a chunk size (useful when disableRng is used)";

	private static final String NODE_PARSER_noRng = "disableRng";

	private static final String NODE_PARSER_noRng_desc = "If this is true, random mixing of values will be disabled. The values will be generated in the order specified in the xml (in relation to the current ID).";

	
	private ArrayList<Double> probabilitiesList = new ArrayList<Double>();

	private double[] probabilities;
	private double[] probabilities_sum;

	protected ArrayList<Generator> generatorList = new ArrayList<Generator>();

	protected Generator[] subGenerators;

	protected LastValueCache[] subGeneratorGenCaches;

	protected boolean sameChoiceAs;

	protected Reference sameChoiceAsReference;

	protected MakeAChoiceLastValueCache sameChoiceAsLVC;

	protected ProbabilityLastValueCache localLVC;

	protected WeightedList.WeightedListChooserStrategy weightedChooser;

	private boolean disabledRng = false;

	/**
	 * Exclusive upper ID bound per choice: running sums {0.2, 1.0} with chunkSize 10 give {2, 10},
	 * so IDs 0 and 1 pick choice 0 and IDs 2 to 9 pick choice 1.
	 */
	private long[] idSegments;

	/**
	 * if set, the id will be modulo'ed by this value to reduce the range of
	 * ones that has values different from the ones from the first chunk (since
	 * this generator returns not alwayse the same value for an id like all the
	 * other generators, because of calls to the random number generator).
	 */
	private long chunkSize;

	/**
	 * True only when a chunkSize node was parsed; IDs are then reduced modulo chunkSize, otherwise
	 * chunkSize is derived from the table in initialize.
	 */
	private boolean usingChunkSize = false;

	public ProbabilityGenerator() throws ConfigurationException {
		super("Runs generators with a certain probability");
	}

	@Override
	public synchronized void initialize(int workers) throws ConfigurationException,
			XmlException {

		// sameChoiceAs is switched on only if the target's cache can report a choice; both the
		// reference field's generator and the target get a caching hint so the target's last
		// choice is kept.
		if (sameChoiceAsReference != null) {
			if (sameChoiceAsReference.getReferencedGenerator()
					.getLastValueCache() instanceof MakeAChoiceLastValueCache) {

				this.sameChoiceAs = true;

				this.sameChoiceAsReference.getRefField().getGenerator()
						.enableLastValueCacheHint();

				// enable caching on the target
				this.sameChoiceAsReference.getReferencedGenerator()
						.enableLastValueCacheHint();
				this.sameChoiceAsLVC = (MakeAChoiceLastValueCache) this.sameChoiceAsReference
						.getReferencedGenerator().getLastValueCache();
			} else {
				this.error("sameChoiceAs reference target -> '"
						+ this.sameChoiceAsReference.getReferencedGenerator()
								.getNodeInfo()
						+ " is not a generator that supports sharing choices");
			}

		}

		// The cast relies on getNewLastValueCacheInstance returning a ProbabilityLastValueCache.
		this.localLVC = (ProbabilityLastValueCache) this.getLastValueCache();

		if (generatorList == null || generatorList.size() < 1) {
			error("No generators in <" + NODE_PARSER_probability
					+ "> nodes found.");
		}

		subGenerators = new Generator[generatorList.size()];

		probabilities = new double[probabilitiesList.size()];
		probabilities_sum = new double[probabilitiesList.size()];
		
		// Clones take the source's arrays instead of the freshly allocated ones, so the
		// probability arithmetic runs only in the source.
		if (this.getProject().isClone()) {
			ProbabilityGenerator that = (ProbabilityGenerator) this
					.getCloneSource();

			this.weightedChooser = that.weightedChooser;

			this.probabilities_sum = that.probabilities_sum;

			this.probabilities = that.probabilities;

			
		} else {
			
					// Example: probabilities 0.2, 0.3, 0.5 give running sums 0.2, 0.5, 1.0; the
					// last sum is what gets checked.
					double sum = 0;
					int pos = 0;
					for (double prob : probabilitiesList) {
						sum += prob;
						probabilities[pos] = prob;
						probabilities_sum[pos] = sum;
						pos++;
					}
	
					// The comparison uses a precision tolerance because adding doubles such as 0.1
					// and 0.2 does not give an exact result.
					if (!NumberUtils.compareDoubleWithPrecision(1.0, sum)) {
						error("The given probabilities do not sum up to 1.0 but to "
								+sum);
					}
			
			
			// The list is no longer needed once copied into the arrays.
			probabilitiesList = null;
		}

		
		
		
		// Index i of the cache array belongs to subgenerator i, in the order the probability nodes
		// were parsed.
		subGeneratorGenCaches = new LastValueCache[subGenerators.length];
		for (int i = 0; i < subGenerators.length; i++) {
			Generator gen = generatorList.get(i);

			subGenerators[i] = gen;

			subGeneratorGenCaches[i] = gen.getLastValueCache();
		}

		// Without an explicit chunkSize, the full ID range is used: the max ID of the last update
		// for incremental tables, otherwise the table size.
		if (disabledRng) {
			if (!usingChunkSize) {
				Table table = this.getParentField().getParent();
				if (table.isIncrementalUpdate()) {
					this.chunkSize = table.getUpdateBlackBox().getMaxID(
							table.getUpdateBlackBox().getLastUpdateID());
				} else {
					this.chunkSize = table.getSize();
				}
			}
			this.idSegments = new long[this.probabilities_sum.length];
			for (int i = 0; i < this.probabilities_sum.length; i++) {
				double result = this.probabilities_sum[i] * this.chunkSize;

				// Rounding decides boundary rows, e.g. 0.5 * 7 = 3.5 becomes 4.
				this.idSegments[i] = Math.round(result);
			}

		}
		
	}

	@Override
	public void nextValue(AbstractPDGFRandom rng,
			GenerationContext gc, FieldValueDTO currentFieldValue)
			throws Exception {

		int choice;
		// The value returned by getReferencedValue is ignored; only the choice read from the
		// target's cache afterwards is used.
		if (sameChoiceAs) {
			// use choice from referenced generator

			this.sameChoiceAsReference.getReferencedValue(gc.getID(),
					gc.getUpdateID(), gc);

			choice = this.sameChoiceAsLVC.getChoice();
			// Only the upper bound is checked: a target with more choices than this generator has
			// subgenerators is reported as an error.
			if (choice >= subGenerators.length) {
				choiceError(choice);
			}
		} else {
			// make a new choice
			choice = newChoice(rng, gc);
		}

		// The choice is stored before the subgenerator runs, so generators that copy this one see
		// it.
		this.localLVC.setLastProbabilityChoice(choice);

		runSubGenerator(subGenerators[choice], rng, gc, currentFieldValue);
	}
	
	public double getProbability(int idx){
		return probabilities[idx];
	}

	private int newChoice(AbstractPDGFRandom rng, GenerationContext gc) throws XmlException {
		// Deterministic mode: with chunkSize 10 and segments {2, 10}, ID 13 becomes 3 and picks
		// choice 1; without a chunkSize the ID is used unreduced.
		if (disabledRng) {
			long idToUse = gc.getID();
			if (usingChunkSize) {
				// modulo the id to only get a few id's ranged random values
				// but for a smaller set
				// -> value will be needed multiple times
				idToUse = idToUse % this.chunkSize;
			}

			for (int i = 0; i < idSegments.length; i++) {
				if (idToUse < idSegments[i]) {
					return i;
				}
			}

		} else {
			// Random mode: with sums {0.2, 0.5, 1.0}, a draw of 0.35 fails the first test and
			// picks choice 1.
			double randomValue = rng.nextDouble();
			double tmp = 0;
			for (int i = 0; i < probabilities_sum.length; i++) {
				tmp = probabilities_sum[i];
				if (randomValue < tmp) {
					return i;
				}
			}
		}
		// Returned when no segment or running sum exceeds the input.
		return -1;
	}

	public void choiceError(int lastProbabilityChoice) throws XmlException {
		// The reported generator number is the zero-based choice plus one.
		error("Error in <"
				+ "sameChoiceAs"
				+ "> function. This generator has only "
				+ subGenerators.length
				+ " subgenerators defined, but generator '"
				+ (lastProbabilityChoice + 1)
				+ "' was chosen to be run. The referenced generator: '"
				+ this.sameChoiceAsReference.getReferencedGenerator()
						.getNodeInfo()
				+ "' seems to have another amount of generators to choose from: subgenerators["
				+ ((ProbabilityGenerator) this.sameChoiceAsReference
						.getReferencedGenerator()).subGenerators.length + "]");
	}

	@Override
	protected void initStage0_configParsers()
			throws ConfigurationException {
		// The probability node is marked as required; each occurrence adds one probability and one
		// generator.
		addNodeParser(new ProbabilityNodeParser(true, true, this));
		addNodeParser(new ReferenceNodeParser(false, true,
				"sameChoiceAs",
				NODE_PARSER_sameChoiceAs_desc, this) {
			@Override
			protected void retrieveParsedValue(ReferenceIMPL reference)
					throws XmlException {
				// The parsed reference gets the element ID "sameChoiceAs" before being stored for
				// initialize.
				reference
						.setElementID("sameChoiceAs");
				sameChoiceAsReference = reference;
			};
		});
		// The lower bound of 1 keeps a parsed chunkSize from being zero, which the modulo in
		// newChoice divides by.
		addNodeParser(new LongParser(1, Long.MAX_VALUE, false, true,
				NODE_PARSER_chunkSize, NODE_PARSER_chunkSize_desc, this) {
			@Override
			public void retrieveParsedValues(long theParsedValue)
					throws XmlException, ConfigurationException {
				usingChunkSize = true;
				chunkSize = theParsedValue;
			}
		});		
		addNodeParser(new BooleanParser(false, true, NODE_PARSER_noRng,
				NODE_PARSER_noRng_desc, this) {
			@Override
			public void retrieveParsedValues(boolean value)
					throws XmlException, ConfigurationException {
				disabledRng = value;
			}
		});
	}


	@Override
	public LastValueCache getNewLastValueCacheInstance() {
		// Makes the cache type match the cast in initialize and expose the choice to sameChoiceAs
		// users.
		return new ProbabilityLastValueCache();
	}

	protected class ProbabilityLastValueCache extends LastValueCache
			implements MakeAChoiceLastValueCache {

		private int lastProbabilityChoice;

		protected ProbabilityLastValueCache() {
		};

		@Override
		public int getChoice() {
			return this.lastProbabilityChoice;
		}

		public void setLastProbabilityChoice(int lastProbabilityChoice) {
			this.lastProbabilityChoice = lastProbabilityChoice;
		}

		@Override
		public int getChoiceMax() {
			// The number of choices equals the number of parsed probabilities.
			return probabilities_sum.length;
		}

	}

	protected class ProbabilityNodeParser extends AbstractParser {
		public ProbabilityNodeParser(boolean required, boolean used,
				ProbabilityGenerator parent) throws ConfigurationException {
			super(required, used, NODE_PARSER_probability, parent,
					"Run given generator with the given probability",
					Generator.class);

		}

		@Override
		protected void parse(Node node) throws XmlException,
				ConfigurationException {

			try {
				// The probability comes from the node's "value" attribute; DOM and parse failures
				// are both reported against the node.
				probabilitiesList.add(evaluateStringToDouble(XMLUtil
						.getXmlNodeAttributeValue(node, "value")));
			} catch (DOMException e) {
				error(node, "", e);
			} catch (ParseException e) {
				error(node, "", e);
			}

			// generator
			NodeList childNodes = node.getChildNodes();

			Node child = null;
			String childName = "";

			// search a gen node
			for (int i = 0; i < childNodes.getLength(); i++) {

				child = childNodes.item(i);
				childName = child.getNodeName();

				// Only the first child whose name starts with "gen" is instantiated and the method
				// returns there, so probability i pairs with generator i.
				if (childName.startsWith("gen")) {
					Generator gen = ElementFactory.instance()
							.getElementInstance(child, Generator.class,
									getParserParent());

					generatorList.add(gen);
					return;
				}

			}

			// Reached only when no child name starts with "gen".
			error("No <gen_ > node found");

		}
	}
}
