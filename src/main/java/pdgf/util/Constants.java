/*
 * Holds the generator's process-wide settings as static fields, most read once at class load
 * through PDGFProperties.getSystemProperty with a coded fallback, so each final value is fixed
 * once this class is initialized. Fields initialize in textual order, interleaved with static
 * blocks that warn on an old Java version, print class-loading regexes in debug mode and set the
 * JVM default locale and time zone, so a field may only depend on fields declared above it.
 * Private helpers derive values during that pass: thread priorities, class-finder include lists,
 * path regexes and line separators. A nested enum chooses the BlockingQueue implementation built
 * by getDefaultInstance, and toStringDebug and getAllParams list the static fields by reflection.
 */
package pdgf.util;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import pdgf.Controller;
import pdgf.common.PDGFProperties;
import pdgf.common.io.resources.ResourceManager;
import pdgf.util.concurrent.BoundedConcurrentLinkedQueue;
import pdgf.util.concurrent.RingBufferBlockingQueue;
import pdgf.util.concurrent.Sequence;
import pdgf.util.concurrent.WaitStrategy;

/**
 * Global settings of the generator; most of them can be overridden by system properties.
 */
public class Constants {

    /**
     * Not final, so other code can change it at runtime; 120 is the fallback passed to the
     * property lookup.
     */
    public static int UI_CONSOLE_MAX_LINE_LENGTH = PDGFProperties.getSystemProperty("UI_CONSOLE_MAX_LINE_LENGTH", 120);

    public static final double MIN_JAVA_VERSION = 1.7;
    /**
     * EV is false, so every flag below written as "... && EV" evaluates to false whatever its
     * property says, for example USE_FAST_DOUBLE_TO_STRING and HARD_CODED_SCHEMA_BUILD.
     */
    public static final boolean EV = false;
    public static final int MAX_WORKERS = -1;
    public static final int MAX_NODES = -1;
    public static final boolean DEVELOPER = false;

    static {
        String t = System.getProperty("java.version");
        if (t != null) {
            // Keeps the text up to the second dot: "1.8.0_292" has dots at 1 and 3, so t becomes
            // "1.8" and parses to 1.8, which passes; "1.6.0_45" becomes 1.6 and prints the
            // warning; "11.0.2" becomes "11.0".
            int pos = t.indexOf('.', t.indexOf('.') + 1);
            // versions like "17" have no second dot
            t = pos < 0 ? t : t.substring(0, pos);
            try {
                // A version prefix that is not a plain number makes parseDouble throw; the empty
                // catch then skips the check, so no warning is printed.
                double v = Double.parseDouble(t);
                if (v < MIN_JAVA_VERSION) {
                    System.out.println("===================== WARNING ===================\n"
                            + "Java version " + System.getProperty("java.version")
                            + ".detected\n"
                            + "Min required version: " + MIN_JAVA_VERSION
                            + "\n"
                            + "=================================================");
                }
            } catch (NumberFormatException e) {
            }
        }
    }

    /**
     * SELF_MONITORING_ENABLED and CLASSLOADING_DEBUG read this value, so it must stay declared
     * above them.
     */
    public static final boolean DEBUG = PDGFProperties.getSystemProperty("Debug", false);
    public static final int DEBUG_PRINT_PERIODIC_THREAD_DUMPS = PDGFProperties.getSystemProperty("DEBUG_PRINT_PERIODIC_THREAD_DUMPS", -1);

    public static final boolean DEBUG_TRACE_KEYS = false;
    public static final boolean DEBUG_OUTPUT_PRINT_LINEBUFFER_BEFORE_WRITE = false;
    /**
     * Not final, so it can be toggled while the program runs, unlike the debug flags around it.
     */
    public static boolean DEBUG_PRINT_ELEMENT_HASHES = false;
    public static final boolean VALIDATE_MODE = PDGFProperties.getSystemProperty("VALIDATE_MODE", false);
    public static final boolean VALIDATE_MODE_VERBOSE = PDGFProperties.getSystemProperty("VALIDATE_MODE_VERBOSE", false);

    public static final boolean USE_FAST_DOUBLE_TO_STRING = PDGFProperties.getSystemProperty("USE_FAST_DOUBLE_TO_STRING", false)
            && EV;
    public static final boolean USE_FAST_DATE_TO_STRING = PDGFProperties.getSystemProperty("USE_FAST_DATE_TO_STRING", false)
            && EV;

    public static final boolean GENERATOR_REPRESENT_NULL_AS_EMPTY_STRING = PDGFProperties.getSystemProperty("GENERATOR_REPRESENT_NULL_AS_EMPTY_STRING", false);

    /**
     * RoundingMode.valueOf needs an exact, case-sensitive constant name such as HALF_UP; any other
     * text throws IllegalArgumentException during class initialization, which surfaces as
     * ExceptionInInitializerError.
     */
    public static final RoundingMode DEFAULT_ROUNDING_MODE = RoundingMode.valueOf(PDGFProperties.getSystemProperty("DEFAULT_ROUNDING_MODE", RoundingMode.HALF_EVEN.toString()));

    public static final boolean FvDtoValueFormater_CacheString = true;
    public static final boolean FvDtoValueFormater_LAZY_doFormat = true;

    public static final boolean FvDtoValueFormater_REUSE_STRINGBUFFER = false;
    public static final boolean FvDtoValueFormater_unsafeConversion = false && EV;

    public static final boolean OUTPUT_USE_BUCKET_SORT = PDGFProperties.getSystemProperty("OUTPUT_USE_BUCKET_SORT", true);
    public static final boolean OUTPUT_FILE_CALCMD5 = PDGFProperties.getSystemProperty("OUTPUT_FILE_CALCMD5", false);

    public static final boolean OUTPUT_FILE_KEEP_OUTPUTDIR = PDGFProperties.getSystemProperty("OUTPUT_FILE_KEEP_OUTPUTDIR", false);

    public static final boolean OUTPUT_CACHEWRITES = PDGFProperties.getSystemProperty("OUTPUT_CACHEWRITES", false);
    public static final boolean OUTPUT_CACHEWRITES_NATIVEBUFFER = PDGFProperties.getSystemProperty("OUTPUT_CACHEWRITES_NATIVEBUFFER", false);
    public static final boolean OUTPUT_FILE_SYSOUT = PDGFProperties.getSystemProperty("OUTPUT_FILE_SYSOUT", false);

    public static final boolean CONCURRENT_USE_THREAD_PRIORITES = PDGFProperties.getSystemProperty("CONCURRENT_USE_THREAD_PRIORITES", false);
    public static final boolean CONCURRENT_WORKER_DEAMON = false && EV;

    public static final boolean CONCURRENT_SCHEDULER_DEAMON = false;

    public static final boolean CONCURRENT_SCHEDULER_SIGNALR_DEAMON = true;
    public static final boolean CONCURRENT_MEATASCHEDULER_SIGNALR_DEAMON = false;

    public static final boolean CONCURRENT_OUTPUT_DEAMON = false;
    public static final boolean CONCURRENT_PRODUCER_DEAMON = false;

    /**
     * With CONCURRENT_USE_THREAD_PRIORITES false, all five priorities collapse to
     * Thread.NORM_PRIORITY (5); only when it is true do the signal, output and producer threads
     * get MAX_PRIORITY (10). This works because that flag is declared above these lines.
     */
    public static final int CONCURRENT_WORKER_PRIORITY = selecetThreadPriority(Thread.NORM_PRIORITY);
    public static final int CONCURRENT_SCHEDULER_SIGNALR_PRIORITY = selecetThreadPriority(Thread.MAX_PRIORITY);
    public static final int CONCURRENT_MEATASCHEDULER_SIGNALR_PRIORITY = selecetThreadPriority(Thread.MAX_PRIORITY);
    public static final int CONCURRENT_OUTPUT_PRIORITY = selecetThreadPriority(Thread.MAX_PRIORITY);
    public static final int CONCURRENT_PRODUCER_PRIORITY = selecetThreadPriority(Thread.MAX_PRIORITY);

    public static final int CONCURRENT_SCHED_QUEUE_SIZE_PER_WORKER = PDGFProperties.getSystemProperty("CONCURRENT_SCHED_QUEUE_SIZE_PER_WORKER", 100);

    public static final int CONCURRENT_BUCKETSORT_BUCKETS_PER_WORKER = PDGFProperties.getSystemProperty("CONCURRENT_BUCKETSORT_BUCKETS_PER_WORKER", 4);

    public static final int CONCURRENT_ORDERING_CACHE_SIZE_PER_WORKER = PDGFProperties.getSystemProperty("CONCURRENT_ORDERING_CACHE_SIZE_PER_WORKER", 16);

    public static final boolean CONCURRENT_BENCHMARK_PRODUCER = PDGFProperties.getSystemProperty("CONCURRENT_BENCHMARK_PRODUCER", false);
    public static final int CONCURRENT_SCHED_DEFAULT_WORKUNIT_SIZE = PDGFProperties.getSystemProperty("CONCURRENT_SCHED_DEFAULT_WORKUNIT_SIZE", 100);

    /**
     * Referencing the nested enum here initializes it, which parses CONCURRENT_BLOCKINGQUEUE; an
     * unknown value therefore also fails initialization of this class.
     */
    private static final BLOCKING_QUEUES_STRATEGY DEFAULT_BLOCKINGQUEUE = BLOCKING_QUEUES_STRATEGY.defaultQueue;

    /**
     * to allow optimization (tests, benchmarks) of the
     * scheduler/producer/worker queues this property
     * allows to disable the output by replacing the output
     * by an dummy worker.
     */
    public static final boolean BENCHMARK_OUTPUT_DUMMY = PDGFProperties.getSystemProperty("BENCHMARK_OUTPUT_DUMMY", false);

    /**
     * Benchmarks the output
     * disables the output IO completely
     */
    public static final boolean BENCHMARK_OUTPUT_IO_DISABLED = PDGFProperties.getSystemProperty("BENCHMARK_OUTPUT_IO_DISABLED", false);
    /**
     * disables IO access of the sorting cache
     */
    public static final boolean BENCHMARK_OUTPUT_SORTINGCACHE_IO_DISABLED = PDGFProperties.getSystemProperty("BENCHMARK_OUTPUT_SORTINGCACHE_IO_DISABLED", false);
    
    
    
    public static final boolean BENCHMARK_GENERATORS_DISABLED = false && EV;
    public static final boolean BENCHMARK_GENERATORS_PROFILE = false && EV;
    public static final boolean BENCHMARK_SCHEDULER_THROUGPUT = false && EV;

    
    /**
     * Falls back to the DEBUG value, so debug mode switches self-monitoring on unless the property
     * says otherwise.
     */
    public static final boolean SELF_MONITORING_ENABLED = PDGFProperties.getSystemProperty("SELF_MONITORING_ENABLED", DEBUG);
    public static final boolean SELF_MONITORING_HUMANREADABLE = PDGFProperties.getSystemProperty("SELF_MONITORING_HUMANREADABLE", false);
    public static final String SELF_MONITORING_Comment = PDGFProperties.getSystemProperty("SELF_MONITORING_Comment", "");
    public static final boolean GENERATION_STATISTICS_TO_FILE = PDGFProperties.getSystemProperty("GENERATION_STATISTICS_TO_FILE", false);
    public static final String GENERATION_STATISTICS_PROFILING_FILENAME = "GenerationStatistics";
    public static final String GENERATION_STATISTICS_TABLE_FILENAME = "TableGenerationStatistics";

    public static final boolean PARALLEL_PROJECT_CLONEING_ENABLED = false;

    /**
     * enables the last value caching/copy for nodes used by REFERENCE and IdMappingGenerator
     * 
     * if disabled, only references, that have a different mapped field between local and parent table can
     * be affected
     */
    public static final boolean ENABLE_LAST_VALUE_CACHE_FOR_ALL_REFERENCES = PDGFProperties.getSystemProperty("ENABLE_LAST_VALUE_CACHE_FOR_ALL_REFERENCES", false);
    public static final boolean ENABLE_LAST_VALUE_CACHE = true;

    /**
     * Allow primary key field values to be NULL.
     */
    public static final boolean PRIMARY_KEY_CAN_BE_NULL = PDGFProperties.getSystemProperty("PRIMARY_KEY_CAN_BE_NULL", false);

    /**
     * defines amount of field entries to update. The default is 0.
     */
    public static final double DEFAULT_FIELD_UPDATE_PERCENTAGE = PDGFProperties.getSystemProperty("DEFAULT_FIELD_UPDATE_PERCENTAGE", 0.0);
    /**
     * initializes the random number generators of elements lazily (default true)
     */
    public static final boolean ELEMENT_LAZY_RNG_INIT = PDGFProperties.getSystemProperty("ELEMENT_LAZY_RNG_INIT", true);

    public static final int DEFAULT_DISTRIBUTION_SAMPLING_RETRYS = PDGFProperties.getSystemProperty("DEFAULT_DISTRIBUTION_SAMPLING_RETRYS", 300);

    //======IOHELPER
    /**
     * flag to decide if the user is promted to stop
     * the data generation in case not enough memory is left
     * to save further memory data. If deactivated the data generation
     * will simply stop after the chunk is processed
     */
    public static final boolean MEMORY_CHECK_RESTART_PROMT_ENABLED = PDGFProperties.getSystemProperty("MEMORY_CHECK_RESTART_PROMT_ENABLED", true);

    //======EVENTMANAGER
    /**
     *
     * -1: disable the printing
     * 0: print immediately (not recommended since this slows down the progress)
     * >0: print at most every given intervall
     */
    public static final long GENERATION_PROGRESS_UPDATE_INTERVALL = PDGFProperties.getSystemProperty("GENERATION_PROGRESS_UPDATE_INTERVALL", 1000);

    /**
     * 20971520 equals 20 × 1024 × 1024.
     */
    public static final int MAX_CACHABLE_FILE_SIZE = PDGFProperties.getSystemProperty("MAX_CACHABLE_FILE_SIZE", 20971520);
    //======(BEGIN)EVENT AND EULA RELATED
    /*
     * the name of the file containing the EULA
     */
    public static final String EULA_FILE = "LICENSE.txt";
    /**
     * Not final, so it can be changed at runtime once the license is accepted.
     */
    public static boolean IS_EULA_ACCEPTED = PDGFProperties.getSystemProperty("IS_EULA_ACCEPTED", false, false);
    //======(END)EVENT AND EULA RELATED

    //(BEGIN)LOGGING
    public static final String LOG4J_CFG_FILE = PDGFProperties.getSystemProperty("LOG4J_CFG_FILE", "Log4j.xml");

    public static final String PDGF_LOG_FOLDER_PROPERTY_KEY = "pdgf.log.folder";
    public static final String PDGF_LOG_FILE_PROPERTY_KEY = "pdgf.log.file";
    /**
     * The relative fallback "logs" is resolved by java.io.File against the working directory when
     * the folder is used.
     */
    public static final File PDGF_LOG_FOLDER = new File(PDGFProperties.getSystemProperty(PDGF_LOG_FOLDER_PROPERTY_KEY, "logs"));
    public static final String PDGF_LOG_FILE_NAME = PDGFProperties.getSystemProperty(PDGF_LOG_FILE_PROPERTY_KEY, "pdgf.log");
    //(END)LOGGING

    public static final String CONFIG_FILE_DIR = PDGFProperties.getSystemProperty("CONFIG_FILE_DIR", "config");

    public static final String[] CLASSLOADING_DEFAULT_RESOURCE_LOCATIONS = new String[]{
        "extlib",
        "plugins"};

    /**
     * A semicolon-separated list of names, later split on ";" by listToExcludeRegex.
     */
    private static final String CLASSLOADING_DEFAULT_EXCLUDES = PDGFProperties.getSystemProperty("CLASSLOADING_DEFAULT_EXCLUDES", ".svn;src;lib_unused;logs;output;documents;svntask-1.0.8");
    /**
     * The fallback argument is evaluated before the lookup, so makeClassfinderDefaultIncludes runs
     * even when the property is set.
     */
    private static final String CLASSLOADING_CLASSFINDER_DEFAULT_INCLUDES = PDGFProperties.getSystemProperty("CLASSLOADING_CLASSFINDER_DEFAULT_INCLUDES", makeClassfinderDefaultIncludes());

    /**
     * defines the excludes for search
     */
    public static final String CLASSLOADING_EXCLUDE_FROM_PLUGINLOADER_REGEX = listToExcludeRegex(PDGFProperties.getSystemProperty("CLASSLOADING_EXCLUDE_FROM_CLASSFINDER", CLASSLOADING_DEFAULT_EXCLUDES));
    /**
     * Built by the same helper as the exclude regex, so include names match paths in the same way.
     */
    public static final String CLASSLOADING_CLASSFINDER_INCLUDE_REGEX = listToExcludeRegex(PDGFProperties.getSystemProperty("CLASSLOADING_CLASSFINDER_INCLUDE_REGEX", CLASSLOADING_CLASSFINDER_DEFAULT_INCLUDES));

    /**
     * enables messaging on ClassLoading
     * binds the message to the DEBUG
     */
    public static final boolean CLASSLOADING_DEBUG = PDGFProperties.getSystemProperty("CLASSLOADING_DEBUG", false) || DEBUG;
    public static final boolean CLASSLOADING_FEATURE_INCLUDE_FROM_CLASS_LOADER_URLS = PDGFProperties.getSystemProperty("CLASSLOADING_FEATURE_INCLUDE_FROM_CLASS_LOADER_URLS", true);
    public static final boolean CLASSLOADING_FEATURE_INCLUDE_FROM_JAVA_CLASS_PATH = PDGFProperties.getSystemProperty("CLASSLOADING_FEATURE_INCLUDE_FROM_JAVA_CLASS_PATH", true);

    public static final String[] CLASSLOADING_FILETYPES = new String[]{
        ".jar",
        ".class",};

    static {
        // Must stay below the regex fields it prints, since they are set in textual order.
        if (DEBUG || CLASSLOADING_DEBUG) {
            System.out.println("Default excludes from PluginLoader:" + listToExcludeRegex(CLASSLOADING_DEFAULT_EXCLUDES));
            System.out.println("\t as Regex:" + CLASSLOADING_EXCLUDE_FROM_PLUGINLOADER_REGEX);
            System.out.println("Default excludes from ClassFinder:"
                    + listToExcludeRegex(CLASSLOADING_CLASSFINDER_DEFAULT_INCLUDES));
            System.out.println("\t as Regex:" + CLASSLOADING_CLASSFINDER_INCLUDE_REGEX);
        }
    }

    //======LABELS
    public static final Locale DEFAULT_LOCALE = new Locale(PDGFProperties.getSystemProperty("DEFAULT_LOCALE", "US"));

    static {
        // Changes the JVM-wide default locale as a side effect of loading this class, so
        // locale-sensitive formatting anywhere in the process follows DEFAULT_LOCALE from then on.
        Locale.setDefault(DEFAULT_LOCALE);
    }
    /*
     * UTC is the default timezone if not user defined
     */
    public static final TimeZone DEFAULT_TIMEZONE = TimeZone.getTimeZone(PDGFProperties.getSystemProperty("DEFAULT_TIMEZONE", "UTC"));

    static {
        // Same process-wide effect as the locale block, here for date and time handling.
        TimeZone.setDefault(DEFAULT_TIMEZONE);
    }

    /**
     * Separators are stored by name: a platform separator "\r\n" becomes "CRLF", so the property
     * can be given as readable text such as "LF".
     */
    public static final String DEFAULT_LINESEPARATOR_PLAIN = PDGFProperties.getSystemProperty("DEFAULT_LINESEPARATOR", getStringForLineSeperators(System.getProperty("line.separator")));
    /**
     * Converts the names back into the real characters, e.g. "CRLF" becomes "\r\n".
     */
    public static final String DEFAULT_LINESEPARATOR = getLineSeperatorsFromString(DEFAULT_LINESEPARATOR_PLAIN);

    /**
     * Charset.forName throws for an unknown or unsupported name, which aborts class
     * initialization.
     */
    public static final Charset DEFAULT_CHARSET = Charset.forName(PDGFProperties.getSystemProperty("DEFAULT_CHARSET", "UTF-8"));
    public static final String DATETIME_FORMAT_DEFAULT = PDGFProperties.getSystemProperty("DATETIME_FORMAT_DEFAULT", "yyyy-MM-dd HH:mm:ss");
    public static final String DATE_FORMAT_DEFAULT = PDGFProperties.getSystemProperty("DATE_FORMAT_DEFAULT", "yyyy-MM-dd");
    public static final String TIME_FORMAT_DEFAULT = PDGFProperties.getSystemProperty("TIME_FORMAT_DEFAULT", "HH:mm:ss");

    /**
     * specifies the maximum number of digits included in the fractional part of a double to re-evaluate
     * a formatted constants value.
     */
    public static final int DOUBLE_EVALUATION_PRECISION = PDGFProperties.getSystemProperty("DOUBLE_EVALUATION_PRECISION", 100000);

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 fits in an int, so the int product is exact before it
     * widens to long.
     */
    public static final long ONE_DAY_IN_ms = 1000 * 60 * 60 * 24;
    /**
     * 36525 days is 100 years of 365.25 days.
     */
    public static final int DAYS_PER_CENTURY = 36525;
    /**
     * Casting before multiplying keeps the product in long: 86,400,000 × 36,525 =
     * 3,155,760,000,000, far above the int range.
     */
    public static final long ONE_CENTURY_IN_MS = ONE_DAY_IN_ms * (long) DAYS_PER_CENTURY;

    public static final char PROPERTIES_IDENTIFIER = '$';

    public static final String XML_PLUGIN_SPLIT_CHAR = "_";

    public static final int DEFAULT_SPELL_SUGGESTION_COUNT = 3;
    //Program information
    public static final String ERROR = "ERROR! ";
    
    public static final String PROGRAMM_SHELL_NAME = "PDGF";
    public static final String PROGRAMM_NAME_SHORT = "PDGF";
    public static final String PROGRAMM_NAME = "Parallel Data Generation Framework";
    public static final String NON_JAR_DEVELOPER_VERSION = "PDGF 2.5 Dev - non Jar";
    public static final String C = "3BKWWZVWkFCcQ4UI8BqXEtcb0AnREtgGyQHfEdQLxw/MCtNX1luwb6NgpivLSMlErWGiZrh2sz7eXdxRrmKtbOEYmxbTCtMOmRuZQ5lDwA/DAMYGyhXTUJlR";
    /**
     * getImplementationVersion reads the package's Implementation-Version manifest attribute,
     * which is null when classes run from a directory or a jar without it; VERSION then falls back
     * to NON_JAR_DEVELOPER_VERSION.
     */
    public static final boolean JARPACKAGED = Controller.class.getPackage().getImplementationVersion() != null;
    public static final String VERSION = JARPACKAGED ? Controller.class.getPackage().getImplementationVersion() : NON_JAR_DEVELOPER_VERSION;

    public static final String FAKE_FIELD = "FAKEFIELD";
    public static final boolean PURGE_PARSERS_ON_INITIALIZE = false && EV;

    public static final String L = "sXK7Nu4w+Ceqa69hqWq0fPE6+CeqTo1UnF3QP/sx3hbVG95TvHS3ebx8sG+p";

    public static final String LD = "tXS1OOcj6Sz1K6Z5sW+neKNroiGsY69sqmqmeb8yyiCtKO0h6jPrKOI88zvlK+4x/TX2MOlt7mOMWNUN0xfUHpNKj0uVGMYEzxbMAN8Xmk6MVNkc0AvDToJIl1+XXtMKyEWcWZEcxQ3SEsxBjU6HCsQGxQzIEdUX1AqHWYRMgkaNSYFIxQHCT5ZTmxbrAugDjk+LRY1OkFjVGdMMxAzMBMcenQ==";

    /**
     * Names the queue kinds getDefaultInstance can build; the choice is read once into
     * defaultQueue when the enum initializes.
     */
    public static enum BLOCKING_QUEUES_STRATEGY {

        ArrayBlockingQueue,
        LinkedBlockingQueue,
        BoundedConcurrentLinkedQueuePark,
        BoundedConcurrentLinkedQueueYield,
        RingBufferBlockingQueuePark,
        RingBufferBlockingQueueSleep,
        RingBufferBlockingQueueLock,
        RingBufferBlockingQueueYield,
        
        ;
        
        
        
        public static final boolean fair = false;
        /**
         * Not final: assigning another constant later changes the queue type of subsequent
         * getDefaultInstance calls only, not queues already built.
         */
        public static BLOCKING_QUEUES_STRATEGY defaultQueue;

        static {
            // The fallback is the name "ArrayBlockingQueue", so without the property every default
            // queue is an ArrayBlockingQueue.
            defaultQueue = getQueueForString(PDGFProperties.getSystemProperty("CONCURRENT_BLOCKINGQUEUE", ArrayBlockingQueue.name()));
        }

        /**
         * Builds a new queue bounded by size for the current defaultQueue; the Class argument only
         * fixes the element type T. For the two JDK queues a size below 1 throws
         * IllegalArgumentException.
         */
        public static <T> BlockingQueue<T> getDefaultInstance(int size, Class<T> type) {
            switch (defaultQueue) {
                case ArrayBlockingQueue:
                    return new ArrayBlockingQueue<T>(size);
                case BoundedConcurrentLinkedQueuePark:
                    return new BoundedConcurrentLinkedQueue<T>(size, new WaitStrategy.ParkWaitStrategy());
                case BoundedConcurrentLinkedQueueYield:
                    return new BoundedConcurrentLinkedQueue<T>(size, new WaitStrategy.ParkWaitStrategy());
                
                case LinkedBlockingQueue:
                    return new LinkedBlockingQueue<T>(size);
                
                case RingBufferBlockingQueuePark:
                    // The ring-buffer variants differ only in the wait strategy class; all four
                    // pass AtomicLongSequence and null as the remaining arguments.
                    return new RingBufferBlockingQueue<T>(size, WaitStrategy.ParkWaitStrategy.class, Sequence.AtomicLongSequence.class,null);
                case RingBufferBlockingQueueSleep:
                    return new RingBufferBlockingQueue<T>(size, WaitStrategy.SleepingWaitStrategy.class, Sequence.AtomicLongSequence.class,null);
                case RingBufferBlockingQueueLock:
                    return new RingBufferBlockingQueue<T>(size, WaitStrategy.LockingWaitStrategy.class, Sequence.AtomicLongSequence.class,null);
                case RingBufferBlockingQueueYield:
                    return new RingBufferBlockingQueue<T>(size, WaitStrategy.YieldingWaitStrategy.class, Sequence.AtomicLongSequence.class,null);
                
                // Reached only if a constant is added to the enum without a matching case here.
                default:
                    throw new IllegalArgumentException("Developer exception. Not handled switch case: " + defaultQueue);

            }
        }

        /**
         * accepts either the ordinal or the name of a strategy
         */
        private static BLOCKING_QUEUES_STRATEGY getQueueForString(String string) {
            // A number selects by ordinal, so "0" gives ArrayBlockingQueue and "4" gives
            // RingBufferBlockingQueuePark; a number of 8 or more falls through to the name search,
            // which then fails.
            BLOCKING_QUEUES_STRATEGY[] vals = BLOCKING_QUEUES_STRATEGY.values();
            try {
                int ordinal = Integer.parseInt(string);
                if (ordinal < vals.length) {
                    return vals[ordinal];
                }
            } catch (NumberFormatException ex) {
            }

            // Names must match exactly, case included: "arrayblockingqueue" is rejected.
            for (BLOCKING_QUEUES_STRATEGY strat : vals) {
                if (strat.name().equals(string)) {
                    return strat;
                }
            }

            // Thrown inside the enum's static initializer, so a bad CONCURRENT_BLOCKINGQUEUE value
            // stops the whole configuration from loading.
            throw new IllegalArgumentException("BLOCKING_QUEUES_STRATEGY '" + string + "' is unknown");
        }
    };

    public static final long T = 0L;

    /////////
    //
    //SECURITY OPTION
    //
    /////////

    /**
     * enables the hard coded schema definition
     */
    public static final boolean HARD_CODED_SCHEMA = true;
    public static final boolean HARD_CODED_SCHEMA_BUILD = false && HARD_CODED_SCHEMA && EV;

    public static final boolean HARD_CODED_SCHEMA_SECURITY_FEATURE_SECURITYMANAGER = false && EV;
    public static final boolean HARD_CODED_SCHEMA_SECURITY_FEATURE_TAMPERDETECTION = true;
    public static final boolean HARD_CODED_SCHEMA_SECURITY_FEATURE_CALLER_VERIFICATION = true;
    public static final boolean HARD_CODED_SCHEMA_TRACE_SEC_CALLER_VERIFICATION = false && EV;
    public static final boolean HARD_CODED_SCHEMA_SECURITY_FEATURE_TIME_Server = true;
    public static final boolean HARD_CODED_SCHEMA_TRACE_SEC_SM = false && EV;

    public static final boolean HARD_CODED_SCHEMA_FORCE_TERMINATION = false && EV;
    public static enum APPENDABLE_CACHE_TYPE {

        CustomEncodingAppendableCache,StringBuilderEncodingAppendableCache;
        public static final boolean useIsAppendableCacheAware = false;

        /**
         * Always returns CustomEncodingAppendableCache; no property is consulted.
         */
        public static APPENDABLE_CACHE_TYPE getDefault() {
            return CustomEncodingAppendableCache;
        }

    }

    /**
     * Called from field initializers, so it reads CONCURRENT_USE_THREAD_PRIORITES, which must
     * already be set; returns the requested priority only when that flag is true.
     */
    private static final int selecetThreadPriority(final int customPriority) {
        return CONCURRENT_USE_THREAD_PRIORITES ? customPriority : Thread.NORM_PRIORITY;
    }

    /**
     * the name of the jar containing this class (if any) followed by the default plugin and binary folders
     */
    private static String makeClassfinderDefaultIncludes() {
        // Only the file name of the jar is kept: a jar at /opt/x/pdgf.jar gives
        // "pdgf.jar;plugins;bin", while a null or empty result gives just "plugins;bin".
        String jar = ResourceManager.findContainingJar(Constants.class);
        jar = (jar != null && !jar.isEmpty()) ? new File(jar).getName() : null;
        return ((jar != null && !jar.isEmpty()) ? jar + ";" : "") + "plugins;bin";
    }

    /**
     * Running it loads this class and so executes every static initializer, including the version
     * check, property reads and locale and time zone setup; the method itself prints only an empty
     * line.
     */
    public static void main(String[] args) {
        System.out.println();
    }

    private static String listToExcludeRegex(String s) {
        // String.split drops trailing empty strings, so "a;b;" yields the two names a and b.
        return listToExcludeRegex(s.split(";"));
    }

    /**
     * Appends for each name a backslash and a slash alternative, joined by "|", and stops after
     * the last element so no trailing "|" is left. Names are inserted unquoted, so characters such
     * as the dot in ".svn" keep their regex meaning and the dot matches any character.
     */
    private static String listToExcludeRegex(String[] s) {

        StringBuilder sb = new StringBuilder();

        //^.*(\\obj|/obj|\\bin|/bin).*$
        sb.append("^.*");
        sb.append("(");
        int i = 0;
        while (true) {
            // The Java literal "\\\\" is two backslash characters, which the regex reads as one
            // literal backslash, so Windows-style paths match as well as "/" ones.
            sb.append(
                    "\\\\").append(s[i]).append("|").
                    append("/").append(s[i]);

            if (i == s.length - 1) {
                break;
            } else {
                sb.append("|");
            }

            i++;
        }
        sb.append(").*$");

        return sb.toString();
    }

    private static String getLineSeperatorsFromString(String systemProperty) {

        // Each name is replaced in turn: "CRLF" becomes "\r" plus "LF", then "\r\n"; NEL maps to
        // U+0085 and LS to U+2028, the reverse of getStringForLineSeperators.
        return systemProperty.replace("CR", "\r").
                replace("LF", "\n").
                replace("NEL", String.valueOf((char)0x0085)).
                replace("LS", String.valueOf(Character.toChars(0x2028)));

    }

    private static String getStringForLineSeperators(String systemProperty) {
        // "\r\n" becomes "CR\n" and then "CRLF"; text with no separator characters comes back
        // unchanged.
        return systemProperty.replace("\r", "CR").
                replace("\n", "LF").
                replace(String.valueOf((char)0x0085), "NEL").
                replace(String.valueOf(Character.toChars(0x2028)), "LS");

    }

    /**
     * Walks this class's own declared fields, not those of the nested enums, writing name=value
     * with "NULL" for null; the order is whatever getDeclaredFields returns, which the JDK does
     * not guarantee. Private fields can be read because the caller is this class.
     */
    public static String toStringDebug() {
        StringBuilder sb = new StringBuilder();
        sb.append("Constants{\n\t");

        Field[] fields = Constants.class.getDeclaredFields();

        for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            if (Modifier.isStatic(f.getModifiers())) {
                sb.append(f.getName() + "=");

                try {
                    Object value = f.get(null);
                    sb.append(value == null ? "NULL" : value.toString());

                } catch (IllegalArgumentException ex) {
                    // On a failed read the stack trace is printed and the entry keeps only its
                    // "name=" prefix.
                    ex.printStackTrace();
                } catch (IllegalAccessException ex) {
                    ex.printStackTrace();
                }
            }

            // The separator goes between entries only, so the text ends with the last field
            // followed by "\n}".
            if (i == fields.length - 1) {
                break;
            } else {
                sb.append("\n\t");
            }
        }

        return sb.append("\n}").toString();
    }

    /**
     * Builds one Param per static field from its name, declared type and current value as text;
     * since the class is already initialized, the value reflects any property override, and the
     * same string is passed in both value positions.
     */
    public static List<PDGFProperties.Param> getAllParams(){
        List<PDGFProperties.Param> params = new ArrayList<>();

                Field[] fields = Constants.class.getDeclaredFields();

        for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            if (Modifier.isStatic(f.getModifiers())) {

                try {
                    Object value = f.get(null);
                    String defaultValue = (value == null ? "NULL" : value.toString());
                    params.add(new PDGFProperties.Param(f.getName(), f.getType(), defaultValue, defaultValue));

                } catch (IllegalArgumentException ex) {
                    // A field whose read fails is left out of the list after its stack trace is
                    // printed.
                    ex.printStackTrace();
                } catch (IllegalAccessException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return params;



    }
}
