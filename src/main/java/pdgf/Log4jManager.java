package pdgf;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.varia.LevelRangeFilter;
import org.apache.log4j.xml.DOMConfigurator;

import pdgf.util.Constants;

/**
 * Sets up log4j from the Log4j.xml resource (${pdgf.log.folder}/${pdgf.log.file} there are the
 * log folder and file of Constants) and switches console verbosity.
 */
public class Log4jManager {

    private static final String PATTERN = "%d{HH:mm:ss,SSS} %-5p %c{1} - %m%n";
    private static final String DEBUG_CONSOLE = "DEBUG_CONSOLE";

    private Log4jManager() {
    }

    /**
     * Configures log4j from cfg. Without cfg: a STDOUT console appender showing INFO and above and
     * a file appender getting DEBUG.
     */
    public static void initialize(URL cfg) {
        // With a config file, that file alone sets appenders and levels, and the fallback below is
        // skipped.
        if (cfg != null) {
            final String folder = Constants.PDGF_LOG_FOLDER.getPath();
            new DOMConfigurator() {
                @Override
                protected String subst(String value) {
                    // The two placeholders are replaced before log4j's own substitution, so they
                    // resolve even when no system property of that name is set.
                    return super.subst(value == null ? null
                            : value.replace("${" + Constants.PDGF_LOG_FOLDER_PROPERTY_KEY + "}", folder)
                                    .replace("${" + Constants.PDGF_LOG_FILE_PROPERTY_KEY + "}", Constants.PDGF_LOG_FILE_NAME));
                }
            }.doConfigure(cfg, LogManager.getLoggerRepository());
            return;
        }
        System.err.println("Log4j configuration not found. Logging to the console and to "
                + new File(Constants.PDGF_LOG_FOLDER, Constants.PDGF_LOG_FILE_NAME));
        Logger root = Logger.getRootLogger();
        // Appenders from an earlier setup are dropped, so a repeated call does not log every line
        // twice.
        root.removeAllAppenders();
        // The root stays at DEBUG so the file gets everything; only the console threshold holds it
        // to INFO.
        root.setLevel(Level.DEBUG);
        ConsoleAppender console = new ConsoleAppender(new PatternLayout(PATTERN));
        // activateDebugConsoleLogger adds its appender next to this one by name.
        console.setName("STDOUT");
        console.setThreshold(Level.INFO);
        root.addAppender(console);
        // If the file cannot be opened, the console appender stays and only stderr reports it.
        try {
            root.addAppender(new FileAppender(new PatternLayout(PATTERN),
                    new File(Constants.PDGF_LOG_FOLDER, Constants.PDGF_LOG_FILE_NAME).getPath()));
        } catch (IOException e) {
            System.err.println("No log file: " + e);
        }
    }

    /**
     * Adds (on) or removes (off) a console appender on the root logger that shows the levels from
     * min to max, next to STDOUT.
     */
    public static void activateDebugConsoleLogger(Level min, Level max, boolean on) {
        Logger root = Logger.getRootLogger();
        // The appender is looked up by name, so repeated calls with on reuse one appender instead
        // of adding more.
        Appender app = root.getAppender(DEBUG_CONSOLE);
        if (!on) {
            if (app != null) {
                root.removeAppender(app);
            }
            return;
        }
        if (app == null) {
            app = new ConsoleAppender(new PatternLayout(PATTERN));
            app.setName(DEBUG_CONSOLE);
            root.addAppender(app);
        }
        // An existing appender also gets here, so its range is replaced by the new min and max.
        setLevelOnAppender(app, min, max, true);
    }

    /** The appender passes only the levels from min to max (acceptOnMatch as in LevelRangeFilter). */
    public static void setLevelOnAppender(Appender app, Level min, Level max, boolean acceptOnMatch) {
        // The threshold drops events below min before any filter runs; other appender types rely
        // on the filter alone.
        if (app instanceof AppenderSkeleton) {
            ((AppenderSkeleton) app).setThreshold(min);
        }
        LevelRangeFilter filter = new LevelRangeFilter();
        filter.setLevelMin(min);
        filter.setLevelMax(max);
        // With true, events in range are accepted at once and skip later filters; events out of
        // range are always denied.
        filter.setAcceptOnMatch(acceptOnMatch);
        // Filters are cleared first, so repeated calls replace the range instead of stacking
        // filters.
        app.clearFilters();
        app.addFilter(filter);
    }
}
