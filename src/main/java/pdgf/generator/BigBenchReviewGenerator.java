/*
 * Generates review text from Markov chains chosen by category and star rating. initialize loads
 * every .bin resource under markovChainsPath into a map from category key to five chains indexed
 * by rating minus one, while a clone project takes its clone source's map instead. nextValue reads
 * a weighted-list rating from the first subgenerator and a weighted-list item from the second,
 * takes the category key from column 4 of that item, and lets the matching chain write a randomly
 * sized text. When the item value is not a weighted-list choice, the third subgenerator supplies
 * the field value instead. nextValue reads only the map, so initialize must have filled it.
 */
package pdgf.generator;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

import pdgf.common.NumberUtils;
import pdgf.common.PDGFProperties;
import pdgf.common.io.resources.ResourceManager;
import pdgf.common.util.xml.XmlException;
import pdgf.core.dataGenerator.beans.FieldValueDTO;
import pdgf.core.dataGenerator.beans.GenerationContext;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.parser.StringParser;
import pdgf.plugin.AbstractPDGFRandom;
import pdgf.plugin.Generator;
import pdgf.util.random.PdgfDefaultRandom;
import pdgf.util.text.MarkovChain;

/**
 * Creates a string based on a markov chain.
 * 
 */
public class BigBenchReviewGenerator extends Generator {

    private static final Logger log = Logger.getLogger(BigBenchReviewGenerator.class);

    private static final boolean parallelLoading = false;

    /**
     * Read from the system property named by the simple class name plus ".debug", default false.
     * It enables classpath dumps, per-file logging and the seed-prefixed output in nextValue.
     */
    private static final boolean DEBUG = PDGFProperties.getSystemProperty(BigBenchReviewGenerator.class.getSimpleName() + ".debug", false);

    /*
     * resource path of the directory containing the markov chain files
     */
    private String markovChainsPath;

    /**
     * Maps a category key to five chains, with index 0 holding rating 1. initialize replaces the
     * whole map and clones share it by reference.
     */
    private HashMap<String, MarkovChain[]> cache = new HashMap<String, MarkovChain[]>();

    /**
     * Reused across calls; nextValue clears it before each generation and copies the text out with
     * toString.
     */
    private StringBuilder stringBuffer = new StringBuilder();

    public BigBenchReviewGenerator() throws ConfigurationException {
        super("generates reviews");
    }

    @Override
    public void initialize(final int workers) throws ConfigurationException, XmlException {

        // A clone takes the map its source holds at this moment instead of reading the chain files
        // again.
        if (getProject().isClone()) {
            if (DEBUG) {
                log.debug("pr_review_content CLONE");
            }
            cache = ((BigBenchReviewGenerator) getCloneSource()).cache;
            return;
        }

        final long time = System.currentTimeMillis();
        log.info("Initializing review generation system. This could take some time...");

        if (DEBUG) {
            printClasspath();
        }

        final List<ResourceManager.Resource> markovFiles;
        try {
            // Accepts only names ending in .bin. A failed lookup or an empty result becomes a
            // ConfigurationException that names the path.
            markovFiles = ResourceManager.instance().getResources(markovChainsPath, new FilenameFilter() {
                @Override
                public boolean accept(final File dir, final String name) {
                    if (DEBUG) {
                        log.debug("Find chains FilenameFilter Accept: " + name + " " + name.endsWith(".bin"));
                    }
                    return name.endsWith(".bin");
                }
            });
        } catch (final IOException e) {
            throw new ConfigurationException("Could not find path to '" + markovChainsPath + "' ", e);
        }

        if (markovFiles == null || markovFiles.isEmpty()) {
            throw new ConfigurationException("Could not find path to '" + markovChainsPath + "'");
        }

        if (DEBUG) {
            log.debug(getClass().getSimpleName() + "#+initialize()#ResourceManager.instance().getResources()  : " + markovFiles);
        }

        /*
         * a temporary cache used to avoid outside access during initialization
         * 
         * cache : { String category: { int rating1-5: MarkovChain mc}}
         */
        final HashMap<String, MarkovChain[]> tmpCache = new HashMap<String, MarkovChain[]>();

        /*
         * sorted for a deterministic loading order
         */
        Collections.sort(markovFiles);
        for (final ResourceManager.Resource markovResource : markovFiles) {

            String urlAsString = "";

            try {
                // Decoding turns escapes such as %20 back into characters, so the parsed key can
                // match the category strings from the weighted list. UTF-8 is a charset every Java
                // platform supports, so the catch is not expected to run.
                urlAsString = URLDecoder.decode(markovResource.getURL().toString(), "UTF-8");
            } catch (final UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if (DEBUG) {
                log.debug(urlAsString);
            }

            // Strips the directory part: lastIndexOf returns -1 when there is no slash, giving 0.
            // Example: a URL ending in /abc_def_3.bin yields the name abc_def_3.
            final int delimPos = Math.max(0, urlAsString.lastIndexOf('/') + 1);
            final String name = urlAsString.substring(delimPos, urlAsString.lastIndexOf('.'));

            // The last underscore separates the category key from the rating. Names without an
            // underscore are skipped.
            final int idx = name.lastIndexOf('_');
            if (idx < 0) {
                continue;
            }

            final String key = name.substring(0, idx);
            final String num = name.substring(idx + 1);
            final int ratingNum;
            try {
                // Ratings are 1-based in file names but 0-based in the array: abc_def_3 gives key
                // abc_def and index 2. A non-numeric suffix skips the file.
                ratingNum = Integer.parseInt(num) - 1;
            } catch (final NumberFormatException e) {
                continue;
            }

            if (DEBUG) {
                log.debug(getClass().getSimpleName() + "# \n" //
                        + "\t Resource: " + urlAsString + "\n" //
                        + "\t name: '" + name + "'\n" //
                        + "\t key: '" + key + "'\n" //
                        + "\t num: '" + num + "'");
            }

            // The first file of a category creates its five-slot array. Later files of that
            // category fill other slots, and a repeated rating overwrites the earlier chain.
            MarkovChain[] differentRatingsInCat = tmpCache.get(key);

            if (differentRatingsInCat == null) {
                differentRatingsInCat = new MarkovChain[5];
                tmpCache.put(key, differentRatingsInCat);
            }

            try {
                // Chains come from MarkovChainGenerator's shared instance cache, keyed by the
                // resource's string form. If loading throws ClassNotFoundException or IOException,
                // the slot stays null, and nextValue throws when that rating and category are
                // drawn.
                final MarkovChain chain = MarkovChainGenerator.MarkovChainInstanceCache.instance().addAndGet(markovResource.toString(), markovResource.getInputStream());

                differentRatingsInCat[ratingNum] = chain;

            } catch (final ClassNotFoundException e) {
            } catch (final IOException e) {
            }

        }

        // The loaded map is published in one assignment, so other code sees either the old map or
        // the complete new one.
        cache = tmpCache;

        log.info("Initializing review generation system. DONE " + NumberUtils.formatTime(System.currentTimeMillis() - time));
        for (final String key : cache.keySet()) {
            log.debug("'" + key + "'");
        }

    }

    /**
     * Prints the current classpath for debugging purposes.
     */
    private void printClasspath() {
        log.debug("URLClassLoader");
        // Casts the resource manager's class loader to URLClassLoader and logs each of its URLs.
        for (final URL u : ((URLClassLoader) ResourceManager.instance().getClassLoader()).getURLs()) {
            log.debug(u);
        }

        // The same resource lookup is repeated for four spellings of the path, with and without
        // leading and trailing slashes, to log which ones the class loader resolves.
        String path = markovChainsPath;
        Enumeration<URL> urls;

        log.debug("ENUMERATE CLASSPATH: " + path);
        try {
            urls = ResourceManager.instance().getClassLoader().getResources(path);
            while (urls.hasMoreElements()) {
                log.debug(urls.nextElement());
            }
        } catch (final IOException e1) {
            e1.printStackTrace();
        }

        /* trailing slash */
        path = markovChainsPath + "/";
        log.debug("ENUMERATE CLASSPATH: " + path);

        try {
            urls = ResourceManager.instance().getClassLoader().getResources(path);
            while (urls.hasMoreElements()) {
                log.debug(urls.nextElement());
            }
        } catch (final IOException e1) {
            e1.printStackTrace();
        }
        /* leading slash */
        path = "/" + markovChainsPath;
        log.debug("ENUMERATE CLASSPATH: " + path);
        try {
            urls = ResourceManager.instance().getClassLoader().getResources(path);
            while (urls.hasMoreElements()) {
                log.debug(urls.nextElement());
            }
        } catch (final IOException e1) {
            e1.printStackTrace();
        }

        /* leading slash +trailing slash */
        path = "/" + markovChainsPath + "/";
        log.debug("ENUMERATE CLASSPATH: " + path);
        try {
            urls = ResourceManager.instance().getClassLoader().getResources(path);
            while (urls.hasMoreElements()) {
                log.debug(urls.nextElement());
            }
        } catch (final IOException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void nextValue(final AbstractPDGFRandom rng, final GenerationContext gc, final FieldValueDTO fvdto) throws Exception {
        /*
         * keys are the chain file names without the rating suffix
         */
        final HashMap<String, MarkovChain[]> chains = cache;

        /*
         * pr_review_rating,
         */
        runSubGenerator(0, rng, gc, fvdto);

        // The first subgenerator must yield a weighted-list writeable. Its zero-based choice plus
        // one is the rating: choice 4 gives rating 5. The rating is read now because the next
        // subgenerator overwrites fvdto.
        final int rating = ((WeightedListGenerator.WeightedListWriteable) fvdto.getValue()).getChoice() + 1;

        /*
         * pr_item_sk, (Merged with category)
         */
        runSubGenerator(1, rng, gc, fvdto);

        // fvdto now holds the second subgenerator's output, replacing the rating value.
        final Object choiceValue = fvdto.getValue();

        if (choiceValue instanceof WeightedListGenerator.WeightedListWriteable) {

            final WeightedListGenerator.WeightedListWriteable wlw = (WeightedListGenerator.WeightedListWriteable) choiceValue;

            if (wlw.getWl() == null) {
                throw new Exception("WeightedList missing");
            }

            final int choice = wlw.getChoice();

            // Column 4 of the chosen weighted-list row holds the category key, which must equal a
            // key parsed from the chain file names.
            final Object major_minor_cat = wlw.getWl().getValue(4, choice);
            if (major_minor_cat == null) {
                throw new Exception("WeightedList returned null for choice:" + choice);
            }

            final MarkovChain[] ratingChains = chains.get(major_minor_cat);
            if (ratingChains == null) {
                throw new Exception("No markov chains found for key: '" + major_minor_cat + "' " + major_minor_cat.getClass().getName() + " \n\t" + chains);
            }

            // rating - 1 turns the rating back into the array index: rating 5 reads index 4.
            final MarkovChain chain = ratingChains[rating - 1];

            if (chain == null) {
                throw new Exception("No markov chain for rating: " + rating + " and cat: " + major_minor_cat);
            }

            // The generator's internal state is captured before and after the word-count draw,
            // only for debug output. The cast requires rng to be a PdgfDefaultRandom.
            final long seed1 = ((PdgfDefaultRandom) rng).getInternalState();

            stringBuffer.setLength(0);

            // getRandomSample gets the bounds 10 and 1000. This draw happens before the chain
            // consumes rng for the words.
            final int numberOfWords = getRandomSample(10, 1000, rng);
            final long seed2 = ((PdgfDefaultRandom) rng).getInternalState();

            // The chain appends the words to the cleared buffer, drawing from rng.
            chain.generate(numberOfWords, rng, stringBuffer);

            if (DEBUG) {
                // In debug mode the text is prefixed with the seeds, word count, rating, category,
                // item cache and chain description, so the output differs from normal runs.
                fvdto.setValue(
                        "seed1: " + seed1 + "_" 
                                + "seed2:" + seed2 + "_" 
                                + "numWords:" + numberOfWords + "_" 
                                + "r_ating:" + rating + "_"
                                + "cat:" + major_minor_cat + "_"
                                + "item:" + getSubGenerators()[1].getLastValueCache().toString(false) + "_"
                                + "chain:" + chain.toString()
                                + stringBuffer.toString());
            } else {
                fvdto.setValue(stringBuffer.toString());
            }

        } else {
            /*
             * Value is not a weighted list choice: use the third subgenerator instead.
             */
            runSubGenerator(2, rng, gc, fvdto);

        }

    }

    @Override
    protected void initStage0_configParsers() throws ConfigurationException {
        // The counts 2 and 3 match the rating and item subgenerators plus the optional fallback at
        // index 2.
        setSubGeneratorsUsed(2, 3);

        // The required markovChainsPath attribute is stored for initialize, so parsing has to
        // happen before initialize runs.
        addNodeParser(
                new StringParser(true, true, "markovChainsPath",
                        "directory containing markov chains in format: <minor>_<major>_<rating>.bin", this) {
                    @Override
                    public void retrieveParsedValues(final String value) throws XmlException, ConfigurationException {
                        markovChainsPath = value;

                    }
                });

    }

}
