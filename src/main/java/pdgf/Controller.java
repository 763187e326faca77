/*
 * Boots and drives the whole generator through one shared instance. The static block installs an
 * uncaught-exception handler, builds the resource system and then the singleton. The constructor
 * starts a JVM-argument watchdog, sets up logging, asks for licence acceptance and creates the
 * Project and DataGenerator. start turns the command-line arguments into priority-sorted actions,
 * runs them and then enters an interactive shell with a 20-entry command history. Integrity
 * failures go through ft, which schedules a quit and throws SecurityException; the nested security
 * manager inspects stack frames to limit reflection and selected permissions, and hands every
 * other check to any manager it wrapped.
 */
package pdgf;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.ManagementPermission;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.ReflectPermission;
import java.net.InetAddress;
import java.net.URL;
import java.security.Permission;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Observable;
import java.util.PropertyPermission;
import java.util.Set;

import javax.management.MBeanPermission;
import javax.management.MBeanServerPermission;
import javax.management.MBeanTrustPermission;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import pdgf.actions.Action;
import pdgf.actions.ActionFactory;
import pdgf.actions.ActionPrioritySortObject;
import pdgf.actions.LicenseAction;
import pdgf.actions.StopAction;
import pdgf.common.PDGFProperties;
import pdgf.common.events.GenerationEvent;
import pdgf.common.io.resources.ResourceManager;
import pdgf.common.jmx.PDGFDebugger;
import pdgf.core.dataGenerator.DataGenerator;
import pdgf.core.dbSchema.Element;
import pdgf.core.dbSchema.Project;
import pdgf.core.exceptions.ActionRunPreconditionException;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.parser.AbstractParser;
import pdgf.plugin.AbstractPDGFRandom;
import pdgf.util.Constants;
import pdgf.util.ElementFactory;
import pdgf.util.StaticHelper;
import pdgf.util.io.messaging.Log4JObserverableAppender;
import pdgf.util.io.messaging.MyObserver;
import pdgf.util.io.messaging.MyObserverable;
import pdgf.util.random.PdgfDefaultRandom;
import pdgf.util.text.PseudoTextGenerator;
import pdgf.util.text.suggest.MySpellChecker;

/**
 * The Controller class is the central class of PDGF
 *
 */
public final class Controller extends Observable implements MyObserver {

    
    /**
     * Built once during class initialization and read by the constructor to locate the log4j
     * configuration, so it must be assigned before the singleton is created.
     */
    private static final ResourceManager resouceManager;
    /**
     * The single instance handed out by getInstance, created inside the static block rather than
     * lazily.
     */
    private static final Controller me;
    
    static {
        // Installed first so that failures during resource setup or controller construction
        // already reach this handler.
        Thread.setDefaultUncaughtExceptionHandler(new PDGFUncaughtExceptionHandler());
        resouceManager = ResourceInitializer.initResouceSystem();
        // Must stay after the resource initialization: the constructor dereferences
        // resouceManager, which would still be null if the two lines were swapped.
        me = new Controller();
    }
    
    private static final String PROGRAM_NAME = "Parallel Data Generation Framework"; 
    private final String PROGRAM_NAME_SHORT = "PDGF";
    private final String PROGRAM_NAME_AND_VERSION = PROGRAM_NAME_SHORT + " v" + StaticHelper.VERSION;
    /**
     * Printed by runShell before every read and repeated in the help hint at the end of the
     * startup banner.
     */
    private final String PROMPT = PROGRAM_NAME_SHORT +":> ";
    private static final String ERROR = "ERROR! ";
    
    private final Logger log;
    /**
     * Replaced only by createNewProject; its identity hash code is captured in check1 right after
     * the constructor's call and compared again before and after the command-line actions run.
     */
    private Project project = null;;
    private DataGenerator dataGen = null;
    /**
     * Set to true by start, cleared by doNoShellCMD and doQuitCMD; runShell keeps reading input
     * only while it is true.
     */
    private boolean shellRunning = false;
    private Log4JObserverableAppender oberserableAppender;
    /**
     * Default input for main and the one-argument start; setInputStream swaps it, but a shell that
     * is already running keeps the reader it was given.
     */
    private BufferedReader consoleInputStream = new BufferedReader(new InputStreamReader(System.in));
    private String[] startArguments;
    /**
     * Key of the next history entry; executeCommand stores under the current value and then
     * increments it, so ids run 0, 1, 2 and are never reused.
     */
    private long commandHistoryCounter = 0;
    private static final int COMMAND_LRU_CACHE_SIZE = 20;
    /**
     * Access order is false, so iteration and eviction follow insertion order; once more than 20
     * entries exist the oldest is dropped, e.g. after 25 commands only ids 5 to 24 remain.
     */
    private LinkedHashMap<Long, String[]> comandLRUcache = new LinkedHashMap< Long, String[]>(COMMAND_LRU_CACHE_SIZE + 1, .7F, false) {
            public boolean removeEldestEntry(Map.Entry eldest) {
                return size() > COMMAND_LRU_CACHE_SIZE;
            }
    };
    
    /**
     * Holds the most recent non-precondition exception from start or runShell, shown again by
     * inspect.
     */
    private Exception lastException; 
   
    /**
     * Public and final; compared with the current time in the constructor to log how long
     * initialization took.
     */
    public final long startTime = System.currentTimeMillis();
    
    /**
     * True only when started through main; decides whether doQuitCMD ends the JVM with
     * System.exit.
     */
    private boolean standAlone;

    
    /**
     * Starts the JVM argument watchdog, sets up logging, asks for acceptance
     * of the terms of use if necessary and creates a new project.
     */
    public Controller() {
        
        // Watchdog thread: every 100 ms it re-reads the JVM input arguments and reports any
        // forbidden option through ft.
        Thread t = new Thread() { 
                         @Override
                         public void run() { 
                            // The loop has no exit condition; the thread ends only when ft throws
                            // out of run or the JVM stops.
                            while(true) {
                                checkJVMArgs();
                                try {
                                    Thread.currentThread().sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        
                        private void checkJVMArgs() { 
                            RuntimeMXBean RuntimemxBean = ManagementFactory.getRuntimeMXBean();
                            List<String> args = RuntimemxBean.getInputArguments(); 
                            for (String arg : args) {
                                // Lowercasing makes the match case-insensitive, so an argument
                                // containing "JMX" matches "jmx"; the " -agent" and " -xrun"
                                // patterns are matched with their leading space exactly as
                                // written.
                                arg = arg.toLowerCase();
                                if(arg.contains(" -agent") || arg.contains("jmx") || arg.contains(" -xrun")) { 
                                    // ft starts a separate thread that quits the controller and
                                    // then throws, so the exception also leaves run and ends this
                                    // watchdog.
                                    ft("Illegal JVM option: " + arg);
                                }
                            }
                        } 
                    }; 
        // Daemon status keeps this endless loop from holding the JVM open after the other threads
        // finish.
        t.setDaemon(true);
        t.start();

        URL log4jconfig = null;
        try {
            // If the lookup fails, the stack trace is printed and Log4jManager.initialize receives
            // a null URL.
            log4jconfig = resouceManager.getResourceAsURL(Constants.LOG4J_CFG_FILE);
        } catch (IOException e) {
            e.printStackTrace();
        };
        Log4jManager.initialize(log4jconfig);
        // With Constants.DEBUG set, an additional console logger is switched on at DEBUG level.
        if(Constants.DEBUG) {
            Log4jManager.activateDebugConsoleLogger(Level.DEBUG, Level.DEBUG, true);

        };
        log = Logger.getLogger(this.getClass());
        // The appender passes log events to this controller's update method, which re-broadcasts
        // them to the controller's own observers.
        oberserableAppender = new Log4JObserverableAppender();
        oberserableAppender.addObserver(this);
        log.debug("init time: " + (System.currentTimeMillis() - startTime));
        // Licence flow: wait for ENTER, show the licence, then require the exact token YES after
        // trimming; any other answer, a failed display or a read error halts the JVM through ftt.
        if(!Constants.IS_EULA_ACCEPTED){ 
            //user did not accept EULA so we have to ask him
            System.out.println("By using this software you must first agree to our terms of use. press [ENTER] to show them");
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader( System.in ));
                reader.readLine();
                if(LicenseAction.showLicense(resouceManager)) {
                    System.out.println("\nIf you have read and agree to this terms of use, please type (uppercase!): " + 
                            " YES " + " and press [ENTER]");
                    String in = reader.readLine();
                    if(in.trim().equals("YES")) { 
                        // Acceptance is written to the properties file and persisted immediately.
                        PDGFProperties.PROPERTIES_FILE.setProperty("IS_EULA_ACCEPTED", "true");
                        PDGFProperties.persistProperties();
                    } else { 
                        System.out.println("If you dont agree to the terms of use, you are not permited to use this software.");
                        ftt();
                    }
                } else { 
                   ftt(); 
                }
                    
            } catch (IOException e2) {
                e2.printStackTrace();
                // A read failure counts as refusal, so the process halts.
                ftt();
            }
            // Printed only on the path where acceptance just succeeded, because every other path
            // ends in ftt.
            System.out.println("You can view the terms of use anytime by opening the file: LICENSE.txt or by starting this programm with the -" + new LicenseAction().getCommandName() + " option.");
        }
        log.info(getHELLO_MSG());  
        // The anonymous subclass matters: createNewProject checks that this object's enclosing
        // constructor is exactly Controller(). A plain new Object() has no enclosing constructor,
        // so the check would throw NullPointerException and be reported through ft.
        createNewProject(new Object() {
            });
        // These identity hash codes are taken once, after the initial project and generator exist,
        // and all later integrity checks compare against them.
        check1 = System.identityHashCode(project);
        check2 = System.identityHashCode(dataGen);
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        log.debug("TIMESTAMP: " + dateFormat.format(cal.getTime()));
        
    }
   
    
    /**
     * Creates a new clear Project and DataGeneator.
     * @param o anonymous object created inside the calling method or constructor
     */
    public final void createNewProject(Object o){
        try { 
            // Frame 0 is getStackTrace, frame 1 is this method and frame 2 is its caller. Only two
            // callers pass: Project.initStage1_parseByteConfig with an object created inside that
            // exact method signature, or the Controller constructor with an object created inside
            // it.
            StackTraceElement[] st = Thread.currentThread().getStackTrace();
            StackTraceElement ste = st[2];
            if(!((ste.getClassName().equals("pdgf.core.dbSchema.Project") && ste.getMethodName().equals("initStage1_parseByteConfig") &&
                    o.getClass().getEnclosingMethod().toString().
                            equals("public final void pdgf.core.dbSchema.Project.initStage1_parseByteConfig(byte[]) throws org.xml.sax.SAXException,pdgf.common.util.xml.XmlException,pdgf.core.exceptions.ConfigurationException,java.io.IOException")
                  ) || (
                  ste.getClassName().equals("pdgf.Controller") && ste.getMethodName().equals("<init>") &&
                    o.getClass().getEnclosingConstructor().toString().
                            equals("public pdgf.Controller()")        
                  ) )) { 
               
                ft("Illegal call to Controller.createNewProject() from " + ste); 
            }
           
        } catch (Throwable e) { 
            ft("Illegal call to newProject ", e);
        }
        
        try {
            // If the Project constructor throws ConfigurationException, the error is logged as
            // fatal, project keeps its previous value, and a new DataGenerator is still built from
            // it.
            project = new Project(this, new Object() {
            });
        } catch (ConfigurationException e) {
            log.fatal(e);
        }
        
        // The generator is always recreated alongside the project, so the two stay paired.
        dataGen = new DataGenerator(this, project);
    }
    
    
    
    /**
     *
     * Controller Class is a singleton and this method is the public access
     * method for this class
     *
     * @return instance reference
     */
    public final static synchronized Controller getInstance() {
        // The instance already exists once the class is initialized; the method only returns it.
        return me;
    }

    /**
     * The main method of this class. Initializes the Controller class and parses and
     * executes all commands and arguments.
     *
     * @param args String[] - the command line arguments
     * @throws java.lang.Exception
     */
    public static void main(String[] args) throws Exception {
        Controller controller = getInstance();
        // The standalone flag is true only on this path, so a quit ends the JVM.
        controller.start(args, controller.getConsoleInputStream(),true);
    }

    
    /**
     * Parses the command line arguments and execute all commands in a list.
     * @param args String[] - the command line arguments
     * @throws pdgf.core.exceptions.ActionRunPreconditionException if something went wrong am commandline was not valid
     * @throws Exception if anything went wrong an uncaught exception was raised by some Action
     */
    public final void parseCmdLineArgs(String[] args) throws ActionRunPreconditionException, Exception {
        
        //PARSE args[]
        ActionPrioritySortObject[] commandsArray = parseCMDArguments(args);

        //RUN all commands in list
        for (ActionPrioritySortObject actionSortObj : commandsArray) {
            // Actions run in the sorted order produced by parseCMDArguments; the first exception
            // stops the remaining ones and propagates to start.
            if(actionSortObj != null) 
                actionSortObj.execute();
        }

    }

    /**
     * Groups the arguments: each token starting with the command prefix begins a command, and the
     * following tokens up to the next prefixed token are its parameters. Example: ["-load",
     * "a.xml", "-start"] gives [load, a.xml] and [start]. A parameter that itself starts with '-'
     * therefore begins a new command.
     */
    private ActionPrioritySortObject[] parseCMDArguments(String[] args) throws
            ActionRunPreconditionException, InstantiationException, IllegalAccessException {
        int arraypos = 0;

        ArrayList<ActionPrioritySortObject> commandsList = new ArrayList<ActionPrioritySortObject>();

        while (arraypos < args.length) {
            ArrayList<String> commandParams = new ArrayList<String>();
            String cmdName = args[arraypos];

            // Only the very first token can fail this test, because the inner loop always stops on
            // the next prefixed token.
            if (!cmdName.startsWith(String.valueOf(getCmdPrefix()))) {
                throw new ActionRunPreconditionException(
                        "Programm commands have to start with: " +
                        String.valueOf(getCmdPrefix()) +
                        ". Error on command: "
                      + cmdName);
            }
            // The stored name drops exactly one prefix character, so "--x" is looked up as "-x".
            commandParams.add(cmdName.substring(1)); //first param is the command name (without prefix)
            arraypos++;
            //add params until next command is hit
            for (; arraypos < args.length &&
                   !args[arraypos].startsWith(String.valueOf(getCmdPrefix())); arraypos++) {
                commandParams.add(args[arraypos]);
            }

            // The list always holds at least the command name, so the array returned matches the
            // list size exactly.
            String[] commandParamsArray = commandParams.toArray(new String[1]);

            // The lookup is lowercased, so -Load and -load resolve to the same action.
            Action command = ActionFactory.get(commandParamsArray[0].toLowerCase());

            // Unknown commands are logged with spelling suggestions and skipped; the remaining
            // commands are still parsed and run.
            if (command == null) {
                unknownCommandError(cmdName, commandParamsArray);
                continue;
            }
            
            commandsList.add(new ActionPrioritySortObject(command, commandParamsArray));
        }

        // Integrity check: fails if project no longer has the identity hash captured in the
        // constructor.
        if(System.identityHashCode(this.project) != check1)
            ft("Replacement of final fields in Controller");
        // A synthetic action named lhc is appended after the user's commands; its execute calls
        // project.loadhc with an anonymous object, and it carries null parameters.
        ActionPrioritySortObject load = new ActionPrioritySortObject(new Action("lhc", "lhc", "", "", 0, 0, 100){
                @Override
                public void execute(String[] tokens) throws pdgf.core.exceptions.ActionRunPreconditionException, Exception {
                    Controller.this.project.loadhc(new Object(){});
                }
        }, null);
        
        commandsList.add(load);
        
        // Checked again here, now covering both project and dataGen.
        if(System.identityHashCode(this.project) != check1 || System.identityHashCode(this.dataGen) != check2)
            ft("Replacement of final fields in Controller"); 
        ActionPrioritySortObject[] commandsArray = 
                commandsList.toArray(new ActionPrioritySortObject[commandsList.size()]);
        // Execution order follows the natural ordering of ActionPrioritySortObject, not
        // command-line order; Arrays.sort on objects is stable, so entries that compare equal keep
        // their insertion order.
        Arrays.sort(commandsArray);
        return commandsArray;
    }

    /**
     * Builds an "unknown command" message followed by up to DEFAULT_SPELL_SUGGESTION_COUNT close
     * command names from ActionFactory.
     */
    private void unknownCommandError(String cmdName, String[] commandParamsArray) {
        StringBuilder sb = new StringBuilder();
        sb.append("unknown command: ").append(cmdName).append('\n');
        String[] suggest = null;
        try {
            suggest = MySpellChecker.suggest(
                        commandParamsArray[0].toLowerCase(), Constants.DEFAULT_SPELL_SUGGESTION_COUNT, ActionFactory.getCommandNames());
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (suggest != null && suggest.length > 0) {
            sb.append("Suggestions: ");
            // Writes each suggestion in angle brackets and adds a separator only before the next
            // one, so {"load", "lock"} becomes "Suggestions: <load>, <lock>".
            for (int i = 0;; i++) {
                sb.append('<').append(suggest[i]).append('>');
                if (i >= suggest.length - 1) {
                    break;
                }
                sb.append(", ");
            }
        }
        if(log != null) log.error(sb.toString());
    } 

    /**
     * parses command line arguments and starts PDGF
     * @param args String[] - programm arguments
     */
    public final void start(String[] args) {
        // Uses the current console reader and non-standalone mode, so quitting does not call
        // System.exit.
        start(args, getConsoleInputStream());
    }

    /**
     * parses command line arguments and starts PDGF
     * @param args String[] - programm arguments
     */
    public final void start(String[] args, BufferedReader in) {
        // Embedding callers use this overload; it never enables standalone mode.
        start(args, in, false);
    }

    /**
     * shellRunning is set before the arguments are parsed, so a command such as doNoShellCMD run
     * from the command line can clear it and make runShell return immediately.
     */
    private final void start(String[] args, BufferedReader in, boolean standalone) {
        this.startArguments = args;
        this.standAlone = standalone;
        this.shellRunning = true;
      
        log.debug("Configuration:\n" + PDGFDebugger.getControllerConfigAndCommandHistory() + "\n" + PDGFDebugger.getPDGFConstants() + "\n==================================");
        
        try {
            parseCmdLineArgs(args);
            // Checked after the actions run, so an action that replaced project or dataGen is
            // caught before the shell starts.
            if(System.identityHashCode(this.project) != check1 ||
               System.identityHashCode(this.dataGen) != check2)
                ft("Replacement of final fields in Controller");
        } catch (ActionRunPreconditionException exception) {
            log.warn(ERROR + exception.getLocalizedMessage());
            log.debug(exception);
            PDGFDebugger.addException(exception, this);
        } catch (Exception exception) {
            lastException = exception;
            log.info(ERROR +
                           " (See " + Constants.PDGF_LOG_FOLDER.getAbsolutePath() + 
                                      File.separator + 
                                      Constants.PDGF_LOG_FILE_NAME + "for further information)" +
                           '\n' + exception.getClass().getName() + ":\n"  + 
                          exception.getLocalizedMessage());
            log.debug(exception);
            PDGFDebugger.addException(exception, this);
            log.debug("Full dump initiated by: " + this.getClass().getName() + "\n" + PDGFDebugger.fullDump());
            
        }
        if (!shellRunning) {
            log.debug("Shell is disabled");
        } 
        // Called unconditionally; with shellRunning false its loop body never runs.
        runShell(in);
    }
    
    /**
     * Reports an access violation: logs it, quits the controller in a
     * separate thread and throws a SecurityException.
     * @param msg description of the violation
     */
    public final static void ft(String msg) { 
        ft(msg, null);
    }
    
    /**
     * Reports an access violation: logs it, quits the controller in a
     * separate thread and throws a SecurityException.
     * @param msg description of the violation
     * @param ex cause of the violation, may be null
     */
    public final static void ft(String msg, Throwable ex) { 
        // The message falls back from msg to the cause's message to "-none-". The cause is not
        // attached to the thrown exception; it only appears in the debug log.
        SecurityException e = new SecurityException("Access violation: \"" + (msg != null ? msg : (ex != null ? ex.getMessage() : "-none-")) + "\".\n" + 
                "You are not permited to execute this operation. " + 
                "This action is regared as a violation against our terms of use." , null);
        Logger log = Logger.getLogger(Controller.class);
        log.debug(msg, ex);
        log.debug(e.getMessage(), e);
        // The quit runs in its own thread, so it proceeds even if the caller catches the
        // SecurityException thrown below. With false, doQuitCMD records exit code 0.
        Thread t = new Thread() {
            public void run() {
                getInstance().doQuitCMD(false);
            }
        };
        t.start();
        throw e;
    }
    
    /**
     * Ends the JVM with status 1. It calls the JDK's internal halt through reflection, which skips
     * shutdown hooks. If that reflective call fails for any reason, it falls back to
     * System.exit(1), which does run them.
     */
    private final static void ftt() { 
        try { 
            //ugly hack to use the internal halt method
            Class shutdownClass = Class.forName("java.lang.Shutdown");
            Method m = shutdownClass.getDeclaredMethod("halt", int.class);
            m.setAccessible(true);
            m.invoke(null, 1);
        } catch (Exception ex) { 
            System.exit(1);
        }
    }
    
    /**
     * Read-dispatch loop. Lines starting with "<" go to the history handler; foo, 42, inspect and
     * debug are built-in; everything else is split on whitespace and executed. Empty input, end of
     * input and precondition failures count as errors. Only a successfully executed ordinary
     * command resets the count.
     */
    private final void runShell(BufferedReader in) {
        int errorCount = 0;
        while (shellRunning) {
            try {
                System.out.print('\n' + PROMPT);
                // readLine returns null at end of input, which takes the empty-input branch;
                // repeated end of input therefore counts toward the flood limit.
                String input = in.readLine();
                // Tested after the read: after 11 consecutive failures the next input triggers
                // doQuitCMD(true). That input is still processed, and the loop ends only once
                // shellRunning is false.
                if(errorCount > 10) {
                    log.error(ERROR + " Flooding prevention! to much failed commands in a row...terminating application");
                    this.doQuitCMD(true);
                }
                log.debug("USER COMMAND: " + input);
                if (input != null && !input.isEmpty()) {
                    if (input.startsWith("<")) {
                        executeCommandHistory(input);
                    } else if (input.equalsIgnoreCase("foo")) {
                        StringBuilder sb = new StringBuilder("random text: ");
                        PseudoTextGenerator.instance().newSentence(sb, 
                                new PdgfDefaultRandom());
                        log.warn(sb.toString());
                    } else if (input.equalsIgnoreCase("42")) {
                        log.warn("42 is the answer to life the universe and everything");
                    } else if (input.startsWith("inspect") || input.startsWith("Inspect")) {
                        inspect(input);
                    } else if (input.toLowerCase().startsWith("debug")) {
                        log.warn("Following debug commands are available:\n" +
                                 "dump - Creates a stack trace\n" + 
                                 "inspect - lets you review the previous exection " +
                                 "and inspect the contents of causing object with a gui");
                    } else {
                        // Trimming first avoids an empty leading token, e.g. "  load  a.xml "
                        // becomes [load, a.xml].
                        String[] cmdAndParameters = input.trim().split("\\s+");
                        executeCommand(cmdAndParameters);
                        // Reached only if executeCommand did not throw; general exceptions leave
                        // the count unchanged.
                        errorCount = 0;
                    }
                } else { 
                    errorCount++;
                    log.error("Please enter a command. Enter 'help' for a list of available commands");
                }
            } catch (ActionRunPreconditionException exception) {
                errorCount++;
                log.warn(ERROR + exception.getLocalizedMessage());
                log.debug(exception);
                PDGFDebugger.addException(exception, this);
            } catch (Exception exception) {
                lastException = exception;
                log.info(ERROR + exception.getClass().getName() + 
                                 ":" + exception.getLocalizedMessage() +
                "\nSee pdgf.log for further information", exception);
                PDGFDebugger.addException(exception, this);
                log.debug("Full dump initiated by: " + this.getClass().getName() + "\n" + PDGFDebugger.fullDump());

            }
        }
    }
    
    /**
     * Left-pads only, with half the free space rounded down, e.g. "abc" in a 10-character line
     * gets 3 spaces. Strings at least as long as the line are returned unchanged.
     */
    private static final String centerStringInLine(String s, int lineLen) { 
        if(s.length() >= lineLen) 
            return s;
        char[] result = new char[(lineLen - s.length())/2];
        Arrays.fill(result, ' ');
        return String.valueOf(result) + s;
    }
    
    /**
     * Builds the startup banner: a line of '#', the centered short name with version, the full
     * name, further centered lines obtained from StaticHelper.a, more '#' lines and a help hint.
     * Each text line is wrapped to the console width.
     */
    private final String getHELLO_MSG() {
        final int LINE_LENGTH = Constants.UI_CONSOLE_MAX_LINE_LENGTH;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < LINE_LENGTH; i++) {
            sb.append('#');
        }
        sb.append('\n');
        sb.append(StaticHelper.wrapString(
                  centerStringInLine(PROGRAM_NAME_SHORT + " v" + Constants.VERSION, LINE_LENGTH)
                 ,"\n", LINE_LENGTH));
        sb.append('\n');
        sb.append(StaticHelper.wrapString(
                  centerStringInLine(PROGRAM_NAME, LINE_LENGTH)
                 ,"\n", LINE_LENGTH)).append('\n');
        String line1 = StaticHelper.a("3BKWWZVWkFCcQ4UI8BqXEtcb0AnREtgGyQHfEdQLxw/MCtNX1luwb6NgpivLSMlErWGiZrh2sz7eXdxRrmKtbOEYmxbTCtMOmRuZQ5lDwA/DAMYGyhXTUJlR");
        sb.append(StaticHelper.wrapString(
                         centerStringInLine(line1, LINE_LENGTH)
                		,"\n", LINE_LENGTH)).append('\n');
        for (int i = 0; i < LINE_LENGTH; i++) {
            sb.append('#');
        }
        sb.append("\n");
        String line2 = StaticHelper.a("sXK7Nu4w+Ceqa69hqWq0fPE6+CeqTo1UnF3QP/sx3hbVG95TvHS3ebx8sG+p");
        if(line2 != null) { 
            sb.append(StaticHelper.wrapString(
                     centerStringInLine(StaticHelper.a("uHyyerlnryLmJe4s8zP/JuIg4w=="), LINE_LENGTH)
                    ,"\n", LINE_LENGTH)).append('\n');
        
            sb.append(StaticHelper.wrapString(
                      centerStringInLine(line2, LINE_LENGTH)
                     ,"\n", LINE_LENGTH)).append('\n');
        }
        String line3 = StaticHelper.a("tXS1OOcj6Sz1K6Z5sW+neKNroiGsY69sqmqmeb8yyiCtKO0h6jPrKOI88zvlK+4x/TX2MOlt7mOMWNUN0xfUHpNKj0uVGMYEzxbMAN8Xmk6MVNkc0AvDToJIl1+XXtMKyEWcWZEcxQ3SEsxBjU6HCsQGxQzIEdUX1AqHWYRMgkaNSYFIxQHCT5ZTmxbrAugDjk+LRY1OkFjVGdMMxAzMBMcenQ==");
        // line3 is also appended only when line2 is non-null.
        if(line2 != null) {
            sb.append(StaticHelper.wrapString(
                      centerStringInLine(line3, LINE_LENGTH)
                     ,"\n", LINE_LENGTH)).append('\n');
        }
        for (int i = 0; i < LINE_LENGTH; i++) {
            sb.append('#');
        }
        sb.append("\nfor a command overview start with commandline parameter: ") .append(getCmdPrefix()).append("help");
        sb.append("\nor type \"").append("help").append("\" in the built in shell: ").append(PROMPT).append('\n');
        return sb.toString();
    }
    
    /**
     * Identity hash codes of project and dataGen, set once in the constructor; any mismatch found
     * later is reported through ft.
     */
    private final int check1, check2;
    
    /**
     * First prints lastException, then lists the recorded debug entries as index, culprit class
     * and message. Bare "inspect" opens the object viewer on the last recorded entry; "inspect N"
     * opens entry N when 0 <= N < count. Any other form is reported as unknown.
     */
    protected final void inspect(String input) {
        if(lastException != null) {
            log.warn("Last Exception:\n===================================\n", lastException); 
        }
        PDGFDebugger.DebugEntry entry = null;
        List<PDGFDebugger.DebugEntry> list = PDGFDebugger.getExceptions();
        int size = list.size();
        if (list == null || (size = list.size()) < 1) {
            log.warn("nothing to inspect");
        } else {
            boolean err;
            StringBuilder sb = new StringBuilder();
            sb.append("Inspectable Objects:\n===================================\n");
            for (int i = 0; i < size; i++) { 
                entry = list.get(i);
                String err2 = entry.getE().getMessage();
                sb.append(i).append(':').append(entry.getCulprit().getClass().getSimpleName()).append(" Err: ");
                // Long messages are cut to their first 50 characters followed by " ..", so an
                // 80-character message shows only characters 0 to 49.
                if(err2 != null && err2.length() > 50) 
                    sb.append(err2, 0, 50).append(" ..");
                else 
                    sb.append(err2);
                sb.append('\n');
            }
            log.warn(sb.toString());
            if (input.equalsIgnoreCase("inspect")) {
                entry = PDGFDebugger.getLastException();
                log.warn("opening inspector");
                StaticHelper.debugObject(entry.getCulprit().getClass().getName() + ":" +  entry.getE().getMessage(), entry.getCulprit());
            } else {
                String[] cmdAndParameters = input.trim().split("\\s+");
                if (cmdAndParameters.length > 1) {
                    int number;
                    err = true;
                    number = -1;
                    try {
                        // A non-numeric argument leaves number at -1, which the range test below
                        // rejects.
                        number = Integer.parseInt(cmdAndParameters[1]);
                    } catch (NumberFormatException e) {
                    }
                    err = number < 0
                            || number >= PDGFDebugger.getExceptionsCount();
                    if (err) {
                        log.warn("Input '" + cmdAndParameters[1]
                                + "' is not a number beteween [0,"
                                + PDGFDebugger.getExceptionsCount() + "]");
                    } else {
                        entry = PDGFDebugger.getExceptions(number);
                        String name = entry.getCulprit().getClass().getName() + ":" +  entry.getE().getMessage();
                        log.warn("inspecting '" + number + "' : " + name, entry.getE());
                        StaticHelper.debugObject(name, entry.getCulprit());
                    }
                } else {
                    log.warn("unknown command");
                }
            }
        }
    }

    /**
     * History syntax: "<" reruns the previous command, "<?" lists the stored entries, and "<<",
     * "<<<" and so on rerun the command that many steps back. "<N" reruns the entry with id N. A
     * rerun passes through executeCommand and is stored again under a new id.
     */
    protected final void executeCommandHistory(String input) throws ActionRunPreconditionException, Exception {
            int len = input.length();
            if (len == 1) {
                // With an empty history this looks up id -1, gets null, and executeCommand only
                // logs "command was null".
                executeCommand(comandLRUcache.get(commandHistoryCounter - 1));
            } else if (len > 1) {
                if (input.charAt(1) == '?') {
                    Set<Map.Entry<Long, String[]>> entries = comandLRUcache.entrySet();
                    StringBuilder sb = new StringBuilder();
                    sb.append("-Last ").append(COMMAND_LRU_CACHE_SIZE).append(" commands-\nID : Command\n------------------------\n");
                    String[] value;
                    Map.Entry<Long, String[]> entry;
                    Iterator<Map.Entry<Long, String[]>> i = entries.iterator();
                    while (i.hasNext()) {
                        entry = i.next();
                        value = entry.getValue();
                        sb.append(entry.getKey()).append(": ");
                        for (int j = 0; j < value.length; j++) {
                            sb.append(value[j]).append(' ');

                        }
                        sb.append('\n');
                    }
                    log.info(sb.toString());
                } else if (input.charAt(1) == '<') {
                    // The offset is one past the last '<', e.g. "<<" has its last '<' at index 1,
                    // so offset is 2 and the command at id counter-2 runs.
                    int offset = input.lastIndexOf('<') + 1;

                    log.info("executing the "+offset+"th last command");
                    String[] command = comandLRUcache.get(commandHistoryCounter - offset);
                    // After the warning, null is still passed on; executeCommand then only logs it
                    // and does not store it in the history.
                    if(command == null) {
                        log.warn("Invalid history index '" 
                                                          + (commandHistoryCounter - offset) + "'  ! possible are : " + 
                                Math.max(0, commandHistoryCounter - COMMAND_LRU_CACHE_SIZE) + "-" + (commandHistoryCounter - 1));
                }
                    executeCommand(command);
                } else {
                    // Everything after the first '<' must parse as a long, so "<abc" only produces
                    // the warning.
                    String indexAsString = input.substring(1);
                    try {
                        long index = Long.parseLong(indexAsString);
                        String[] command = comandLRUcache.get(index);
                        if(command == null) {
                            log.warn("Invalid history index '" + indexAsString + "'  ! possible are : " + 
                                    Math.max(0, commandHistoryCounter - COMMAND_LRU_CACHE_SIZE) + "-" + (commandHistoryCounter - 1));
                    }
                        executeCommand(command);
                    } catch (NumberFormatException e) {
                        log.warn("Invalid history index '" + indexAsString + "'  ! possible are : " + 
                                    Math.max(0, commandHistoryCounter - COMMAND_LRU_CACHE_SIZE) + "-" + (commandHistoryCounter - 1));
                    }
                }
            }
    }
    
    public final List<String[]> getCommandHistory() { 
        // Returns a copy of the list in insertion order (oldest first), but the arrays inside are
        // the same objects the history holds.
        return new ArrayList<String[]>(comandLRUcache.values());
    }

    /**
     * The whole array, including the command name at index 0, is passed to the action as its
     * tokens. A null array is logged and neither stored nor counted.
     */
    public void executeCommand(String... command) throws ActionRunPreconditionException, Exception {
        if (command != null) {
            // Recorded before lookup, so unknown commands also take up a history id and can push
            // out older entries.
            comandLRUcache.put(commandHistoryCounter++,  command);
            String commandName = command[0].toLowerCase();

            log.debug("Controller execute command: " + commandName); 
            // Strips one leading '-', so "-help" and "help" reach the same action. This is
            // independent of getCmdPrefix.
            if (commandName.startsWith( new String(new char[] {'-'}))) {
                commandName = commandName.substring(1);
            }
            Action actionClass = null;
            if ((actionClass = ActionFactory.get(commandName)) == null) { 
               // Thrown as a precondition failure, which runShell counts toward the flood limit.
               throw new ActionRunPreconditionException("Command '" + command[0] + "' is unknown. Enter '" + "help" + "' to see a list of available commands.", null);
            }
            actionClass.execute(command);
        } else {
            log.error("command was null");
        }
    }

    public final void doNoShellCMD() {
        this.shellRunning = false;
    }
    
    /**
     * Null until doQuitCMD runs; then 0 for a normal quit and -1 for an error quit or a failure
     * while stopping.
     */
    private Integer exitCode = null;
    
    /**
     * String-to-double values; getSystemProperties returns this map itself, so callers can change
     * it directly.
     */
    private HashMap<String, Double> systemProperties = new HashMap<String, Double>();
    
    public Double getSystemProperty(String k) { 
        return systemProperties.get(k);
    }
    
    public Map<String, Double> getSystemProperties() { 
        return this.systemProperties;
    }
    
    public void setSystemProperty(String k, double v) { 
        systemProperties.put(k, v);
    }
    
    /**
     * Stops the shell loop, runs StopAction with null tokens, sets the exit code and sends a
     * PDGFQuit event whose text is that code. Any exception on this path turns the code into -1.
     * Only standalone mode then ends the JVM.
     */
    public final void doQuitCMD(boolean error) {
        this.shellRunning = false;
        try {
            new StopAction().execute(null);
            exitCode = error ? -1 : 0;
            dataGen.notifyGenerationEventListners(new GenerationEvent("" + exitCode, GenerationEvent.GenEvent.PDGFQuit));
        } catch (Exception e) {
            exitCode = -1;
            log.fatal(e);
        }
        if (standAlone) {
            System.exit(exitCode);
        }
    }

    public final DataGenerator getDataGenerator() {
        return this.dataGen;
    }

    public final Project getProject() {
        return this.project;
    }

    /**
     * Returns a flat list with three entries per parser that is required, used or executed: name,
     * description, then "true" or "false" for required. One required parser therefore yields three
     * strings. It returns null when the class is not an Element, or when the new instance cannot
     * be created through its no-argument constructor.
     */
    public final LinkedList<String> getPluginFields(String pluginName) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        LinkedList<String> fields = null;
        Class<? extends Object> pluginClass = ElementFactory.instance().getElementInstance(pluginName).getClass();
        
        if (StaticHelper.isSubClassOf(pluginClass, Element.class)) {
            try {
                // A fresh instance is created from the class rather than using the one the factory
                // returned.
                Element< ?> pluginInstance = (Element< ?>) pluginClass.newInstance();
                fields = new LinkedList<String>();
                ListIterator<AbstractParser> iterator = pluginInstance.getNodeParserList().listIterator();
                while (iterator.hasNext()) {
                    AbstractParser< ?> parser = iterator.next();
                    if (parser.isRequired() || parser.isUsed() || parser.isExecuted()) { 
                        fields.add(parser.getName());
                        fields.add(parser.getDescription());
                        fields.add(parser.isRequired()+"");
                    } 
                }
            } catch (InstantiationException ex) {
                log.error("Cannot find specified plugin.");
            } catch (IllegalAccessException ex) {
                log.error("This plugin does not exist. ");
            }

        } else if (StaticHelper.isSubClassOf(pluginClass, AbstractPDGFRandom.class)) {
            log.error("No further information available for Random Plugins");
        } else {
            log.error("No information available for Class " +
                    pluginClass.getSimpleName() + ". Class has to be subclass of " +
                    Element.class.getSimpleName());
        }
        return fields;
    }
    
    public final String getProgramName() {
        return PROGRAM_NAME_SHORT;
    }

    public final char getCmdPrefix() {
        // Used by parseCMDArguments and the banner; executeCommand strips '-' on its own, so
        // changing this value does not change it.
        return '-';
    }

    
    public final List<Class> getPlugins(Class c) {
        // Resolves through ResourceManager.instance(), not the static resouceManager field.
        return getResourceManager().findSubclasses(c);
    }
    
    public final ResourceManager getResourceManager() {
       return ResourceManager.instance();
    }

    public final BufferedReader getConsoleInputStream() {
        return consoleInputStream;
    }
    
    public final void setInputStream(BufferedReader bufferedReader) {
        this.consoleInputStream = bufferedReader;
    }

    @Override
    public final void update(MyObserverable o, Object arg) {
        // Observable.notifyObservers does nothing unless the changed flag is set first, so this
        // call is required for the relay to reach observers.
        setChanged();
        notifyObservers(arg);
    }
    
    public final String[] getStartArguments() {
        // Arguments of the most recent start call, or null before start has run.
        return startArguments;
    }

  
    public final Integer getExitCode() {
        return exitCode;
    }

   
   
    /**
    *
    * Class loader that defines every requested class from an empty buffer.
    *
    */
    private static final class RestrictingClassLoader extends ClassLoader {

       RestrictingClassLoader() {
           super();
       }

        @Override
        public Class<?> loadClass(String name) throws ClassNotFoundException {
           ByteArrayOutputStream buffer = new ByteArrayOutputStream();
          byte[] classData = buffer.toByteArray();
          return defineClass("reflection.MyObject",
                classData, 0, classData.length);
       }
    }
    
    /**
     * Installs itself as the JVM security manager when this class is initialized, keeping any
     * previous manager as next. checkMemberAccess and the single-argument checkPermission enforce
     * caller whitelists by looking at fixed stack-frame positions; the other overridden checks
     * only delegate to next and allow the operation when there is none.
     */
    static final class PDGFSecurityManager extends SecurityManager {

        private static PDGFSecurityManager instance;
        private static final RuntimePermission CHECK_MEMBER_ACCESS_PERMISSION = new RuntimePermission(
                "accessDeclaredMembers");
        private static final RuntimePermission SET_SECURITY_MANAGER_PERMISSION = new RuntimePermission(
                "setSecurityManager");
        /**
         * The wrapped previous manager; when null, the delegating checks allow the operation.
         */
        private final SecurityManager next;
        private boolean inCheck;

        static {

            // First, install a SecurityManager.
            SecurityManager manager = System.getSecurityManager();
            // With no manager present it installs itself without a parent; a different existing
            // manager is always wrapped, because securityManagerIsSuitableReplacement returns
            // false.
            if (manager == null) { 
                installSecurityManagerWithParent(null);
            } else {
                // Check if the current SecurityManager is already this manager
                // or may stay in place.
                if (!manager.getClass().equals(PDGFSecurityManager.class) &&
                    !securityManagerIsSuitableReplacement(manager)) {
                    // Wrap the current Security Manager.
                    installSecurityManagerWithParent(manager);
                }
            }
        }
        
        /**
         * Always false, so any foreign manager is wrapped and never left in place.
         */
        protected static boolean securityManagerIsSuitableReplacement(SecurityManager securityManager) { 
           return false;
        }

        /**
         * If the existing manager refuses the replacement, the SecurityException is rethrown
         * unchecked, which fails initialization of this class.
         */
        private static void installSecurityManagerWithParent(SecurityManager parent) {
            try {
                instance = new PDGFSecurityManager(parent);
                System.setSecurityManager(instance);
            } catch (SecurityException e) {
                throw new RuntimeException(e);
            }
        }

        private PDGFSecurityManager(SecurityManager next) {
            this.next = next;
        }

        /**
         * For non-public access to classes in packages starting with "pdgf.", the caller in frame
         * 4 must be the reflected class itself, Thread's subclass audit, or
         * Class.getEnclosingMethod on Project called from one of the listed Project methods. The
         * frame offsets assume the JDK's current call depth into this method.
         */
        public void checkMemberAccess(Class<?> reflectionClass, int memberAccessType) {
           if (reflectionClass == null) {
              throw new IllegalArgumentException("Parameter reflectionClass cannot be null.");
           }
           inCheck = true;
           try {
            if (memberAccessType != Member.PUBLIC) {
                Package packageObject = reflectionClass.getPackage();
                if (packageObject != null && packageObject.getName().startsWith("pdgf.")) { 
                    StackTraceElement[] st = Thread.currentThread().getStackTrace();
                    String callerClass = st[4].getClassName();
                    String callerName = st[4].getClassName() + "." + st[4].getMethodName();
                    if (!reflectionClass.getName().equals(callerClass) && 
                        !(callerName.equals("java.lang.Thread$1.run") && st[7].getClassName().equals("java.lang.Thread") && st[7].getMethodName().equals("auditSubclass")) &&
                        !(reflectionClass.getName().equals("pdgf.core.dbSchema.Project") && callerName.equals("java.lang.Class.getEnclosingMethod") && 
                         st[5].getClassName().equals("pdgf.core.dbSchema.Project") && 
                        (st[5].getMethodName().equals("getConf") || 
                         st[5].getMethodName().equals("parseSchemaConfig") ||
                         st[5].getMethodName().equals("parseGenerationXMLTree") ||
                         st[5].getMethodName().equals("clone") ||
                         st[5].getMethodName().equals("<init>")))
                       ) {
                       StringBuilder sb = new StringBuilder();
                       sb.append("~~ILLEGAL~~Reflection access to non-public members of ").append(" class: [").append(reflectionClass.getName())
                         .append("]\npackage: ").append(packageObject.getName()).append(" prohibited.\nreflectionClass.getName().equals(\"")
                         .append(reflectionClass.getName()).append("\") && callerName.equals(\"").append(callerName).append("\")");
                        SecurityException ex = new SecurityException(sb.toString());
                        ex.printStackTrace();
                   throw ex;
                }
            }
               
                // Non-public reflection on Class or System is allowed only when frame 3 of the
                // class context belongs to a java.* package.
                if (reflectionClass == Class.class || reflectionClass == System.class ) {
                    Class[] stack = getClassContext();
                    if(stack.length < 4 || !stack[3].getPackage().getName().startsWith("java."))
                        throw new SecurityException("Reflection access to non-public members of java.lang.Class and java.lang.System prohibited.");
                }

                // With a wrapped manager, access across class loaders also needs
                // accessDeclaredMembers, which goes through this class's own checkPermission.
                if (next != null) {
                    Class[] stack = getClassContext();
                    if (stack.length < 4 || stack[3].getClassLoader() != reflectionClass.getClassLoader()) {
                        checkPermission(CHECK_MEMBER_ACCESS_PERMISSION);
                    }
                }
            }
            } catch (Throwable e) {
                ft("Access restricted", e);
            } finally {
                inCheck = false;
            }
        }

        @Override
        public void checkPermission(Permission perm) {
            inCheck = true;
            try {
            // Compared by name alone, so any permission named setSecurityManager is refused
            // whatever its class.
            if (perm.getName().equals("setSecurityManager") ) {
                throw new SecurityException("Setting a SecurityManager other than the LicenseSecurityManager is prohibited.");
            } else { 
                String permName;
                StackTraceElement[] st = Thread.currentThread().getStackTrace();
                if(st == null || st.length <= 3) {
                    throw new SecurityException("denied: " + perm + "\n" + getStackTrace(st));
                } else if(perm instanceof MBeanTrustPermission) { 
                    throw new SecurityException("denied: " + perm + "\n" + getStackTrace(st)); 
                } else if(perm instanceof MBeanPermission) { 
                    throw new SecurityException("denied: " + perm + "\n" + getStackTrace(st)); 
                } else if(perm instanceof MBeanServerPermission) { 
                    throw new SecurityException("denied: " + perm + "\n" + getStackTrace(st)); 
                } else if(perm instanceof ManagementPermission) { 
                    // The Controller$2 frame is the watchdog thread; anonymous classes are
                    // numbered in declaration order, so adding an anonymous class earlier in
                    // Controller renumbers it and breaks this match.
                    if(!(st[5].getClassName().equals("pdgf.common.jmx.SelfMonitoring") ||
                         st[6].getClassName().equals("pdgf.common.jmx.SelfMonitoring") || 
                         (st[5].getClassName().equals("pdgf.Controller$2") && 
                          st[5].getMethodName().equals("checkJVMArgs") ) || 
                          ( st[5].getClassName().equals("pdgf.common.jmx.ThreadMonitor") && 
                            st[5].getMethodName().equals("findDeadlock") &&
                            st[6].getClassName().equals("pdgf.common.jmx.PDGFDebugger") && 
                            st[6].getMethodName().equals("getThreadDump") && 
                            st[7].getClassName().equals("pdgf.common.jmx.PDGFDebugger") && 
                            st[7].getMethodName().equals("fullDump")) ||
                            ( st[6].getClassName().equals("pdgf.common.jmx.ThreadMonitor") && 
                              st[6].getMethodName().equals("dumpThreadInfoWithLocks") && 
                              st[7].getClassName().equals("pdgf.common.jmx.ThreadMonitor") && 
                              st[7].getMethodName().equals("threadDump"))
                        )
                       ) {
                        throw new SecurityException("denied: " + perm + "\n" + getStackTrace(st));
                    }
                } else if (perm instanceof PropertyPermission) {
                    
                    // Reads are allowed everywhere; write or read,write actions are allowed only
                    // when frame 4 is PDGFDebugger.getControllerConfigAndCommandHistory.
                    if(!((PropertyPermission)perm).getActions().equals("read") &&
                            (st.length < 4 || !st[4].getClassName().equals("pdgf.common.jmx.PDGFDebugger") || !st[4].getMethodName().equals("getControllerConfigAndCommandHistory"))) {
                        throw new SecurityException("denied: " + perm + "\n" + getStackTrace(st));
                    }
                } else if (perm instanceof ReflectPermission) {
                    ReflectPermission rp = (ReflectPermission) perm;
                    String rpName = rp.getName();
                    // Only suppressAccessChecks can pass, and only from the listed frames; every
                    // other reflect permission is denied.
                    if (rpName.equals("suppressAccessChecks")) {
                        if(!(st[3].getClassName().equals("org.apache.lucene.util.Constants") && st[3].getMethodName().equals("<clinit>")) &&
                           !(st[3].getClassName().equals("javassist.ClassPool") && 
                             st[3].getMethodName().equals("toClass2")
                            ) && 
                            !st[2].getClassName().equals("sun.management.Util") &&
                             !st[3].getClassName().equals("java.io.ObjectStreamClass") && !(st[3].getClassName().equals("java.lang.Class$1") && st[3].getMethodName().equals("run"))) {
                            throw new SecurityException("denied: " + perm + "\n" + getStackTrace(st));
                        }
                    } else {
                        throw new SecurityException("denied: " + perm + "\n" + getStackTrace(st));
                    }
                } else if (perm instanceof RuntimePermission) {
                    RuntimePermission runtimeperm = (RuntimePermission)perm; 
                    permName = runtimeperm.getName();
                    // These names and modifyThread pass without any frame check.
                    if (permName.equals("reflectionFactoryAccess") || permName.equals("charsetProvider")) { 
                        // always allowed
                    } else if (permName.equals("shutdownHooks")) {
                        // Registering shutdown hooks is accepted only from the DataGenerator
                        // constructor at frame 3.
                        if (st.length < 3 || !st[3].getClassName().equals("pdgf.core.dataGenerator.DataGenerator")
                                || !st[3].getMethodName().equals("<init>")) {
                            throw new SecurityException("denied: " + perm + "\n" + getStackTrace(st));
                        }
                    } else if (permName.equals("accessDeclaredMembers")) {
                        // Accepted only on the path where the Controller constructor calls
                        // createNewProject, at frames 6 and 5.
                        if (!st[5].getClassName().equals("pdgf.Controller")
                                || !st[5].getMethodName().equals("createNewProject")
                                || !st[6].getClassName().equals("pdgf.Controller")
                                || !st[6].getMethodName().equals("<init>")) {
                            throw new SecurityException("denied: " + perm + "\n" + getStackTrace(st));
                        }
                    } else if (permName.equals("modifyThread")) {
                        // always allowed
                    } else {
                        throw new SecurityException("denied: " + perm + "\n" + getStackTrace(st));
                    }
                } 
                // Reached only after the checks above allow the permission, so the wrapped manager
                // can still refuse it.
                if (next != null) { 
                    next.checkPermission(perm);
                }
                }
            } catch (Throwable e) {
               ft("Access restricted", e);
            } finally { 
                inCheck = false;
            }
        }
        
        /**
         * Prints one line per frame in the same form as the frame conditions above, which makes
         * the caller chain of a denied request easy to read.
         */
        private String getStackTrace(StackTraceElement[] st) { 
            if(st == null) 
                return "-stacktrace was null-";
            StringBuilder sb = new StringBuilder();
            for(int i = 0; i < st.length; i++) { 
                sb.append("&& st[" + i + "].getClassName().equals(\"" + st[i].getClassName() + "\") && st[" + i + "].getMethodName().equals(\"" + st[i].getMethodName() + "\")\n");
            }
            return sb.toString();
        }

        @Override
        public void checkPackageAccess(String packageName) {
            if (next != null) {
                next.checkPackageAccess(packageName);
            }
        }

        @Override
        public void checkPermission(Permission permission, Object context) {
            if (next != null) {
                next.checkPermission(permission, context);
            }
        }

        @Override
        public void checkCreateClassLoader() {
            if (next != null) {
                next.checkCreateClassLoader();
            }
        }

        @Override
        public void checkAccess(Thread thread) {
            if (next != null) {
                next.checkAccess(thread);
            }
        }

        @Override
        public void checkAccess(ThreadGroup threadGroup) {
            if (next != null) {
                next.checkAccess(threadGroup);
            }
        }

        @Override
        public void checkExit(int status) {
            if (next != null) {
                next.checkExit(status);
            }
        }

        @Override
        public void checkExec(String command) {
            if (next != null) {
                next.checkExec(command);
            }
        }

        @Override
        public void checkLink(String library) {
            if (next != null) {
                next.checkLink(library);
            }
        }

        @Override
        public void checkRead(FileDescriptor fileDescriptor) {
            if (next != null) {
                next.checkRead(fileDescriptor);
            }
        }

        @Override
        public void checkRead(String file) {
            if (next != null) {
                next.checkRead(file);
            }
        }

        @Override
        public void checkRead(String file, Object context) {
            if (next != null) {
                next.checkRead(file);
            }
        }

        @Override
        public void checkWrite(FileDescriptor fileDescriptor) {
            if (next != null) {
                next.checkWrite(fileDescriptor);
            }
        }

        @Override
        public void checkWrite(String file) {
            if (next != null) {
                next.checkWrite(file);
            }
        }

        @Override
        public void checkDelete(String file) {
            if (next != null) {
                next.checkDelete(file);
            }
        }

        @Override
        public void checkConnect(String host, int port) {
            if (next != null) {
                next.checkConnect(host, port);
            }
        }

        @Override
        public void checkConnect(String host, int port, Object context) {
            if (next != null) {
                next.checkConnect(host, port, context);
            }
        }

        @Override
        public void checkListen(int port) {
            if (next != null) {
                next.checkListen(port);
            }
        }

        @Override
        public void checkAccept(String host, int port) {
            if (next != null) {
                next.checkAccept(host, port);
            }
        }

        @Override
        public void checkMulticast(InetAddress inetAddress) {
            if (next != null) {
                next.checkMulticast(inetAddress);
            }
        }

        @Override
        public void checkMulticast(InetAddress inetAddress, byte ttl) {
            if (next != null) {
                next.checkMulticast(inetAddress, ttl);
            }
        }

        @Override
        public void checkPropertiesAccess() {
            if (next != null) {
                next.checkPropertiesAccess();
            }
        }

        @Override
        public void checkPropertyAccess(String key) {
            if (next != null) {
                next.checkPropertyAccess(key);
            }
        }

        @Override
        public void checkPrintJobAccess() {
            if (next != null) {
                next.checkPrintJobAccess();
            }
        }

        @Override
        public void checkPackageDefinition(String packageName) {
            if (next != null) {
                next.checkPackageDefinition(packageName);
            }
        }

        @Override
        public void checkSetFactory() {
            if (next != null) {
                next.checkSetFactory();
            }
        }

        @Override
        public void checkSecurityAccess(String target) {
            if (next != null) {
                next.checkSecurityAccess(target);
            }
        }

        @Override
        public ThreadGroup getThreadGroup() {
            // Without a wrapped manager this falls back to SecurityManager's default thread group.
            return next != null ? next.getThreadGroup() : super.getThreadGroup();
        }

        @Override
        public Object getSecurityContext() {
            return next != null ? next.getSecurityContext() : super.getSecurityContext();
        }
        
        /**
         * Returns the manager installed by this class's static initializer.
         */
        protected static PDGFSecurityManager getInstance() {
            return instance;
        }
    }
    

}
