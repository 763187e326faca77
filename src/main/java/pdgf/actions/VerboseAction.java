/*
 * Changes log4j verbosity at run time from the command tokens. A bare command sets the root logger
 * to DEBUG. One argument applies a level to the STDOUT appender, and two arguments name the
 * appender and then the level. setLevelOnAppender maps a level name to appender thresholds and
 * debug console logger settings, and throws on an unknown name.
 */
package pdgf.actions;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import pdgf.Log4jManager;
import pdgf.common.util.xml.XmlException;
import pdgf.core.exceptions.ActionRunPreconditionException;

public class VerboseAction extends Action {

	public VerboseAction() {
		super("v", "verbosity", "<none>; <LogLevel>(optional);  <appenderName> <LogLevel>(optional)", 
				"Without parameters: enables verbose mode. Optionally you can specifiy the desired verbosity level for the STDUOUT appender: ALL, OFF, FATAL, ERROR, WARN, INFO(default), DEBUG, TRACE.",
				0,2,0);
	}

	@Override
	public void execute(String[] tokens) throws XmlException, ActionRunPreconditionException {
		Logger root = Logger.getRootLogger();
		// Turns on the debug console logger after raising the root level, then logs the resulting
		// root level.
		if (tokens.length == 1) { 
			Logger.getRootLogger().setLevel(Level.DEBUG);
			Log4jManager.activateDebugConsoleLogger(Level.DEBUG, Level.DEBUG, true);
			
			log.warn("set verbosity to: " + Logger.getRootLogger().getLevel());
		} else if (tokens.length==2) {
			String level = tokens[1];
			
			// With a single argument the level applies to the appender named STDOUT.
			Appender appender=root.getAppender("STDOUT");
			setLevelOnAppender(appender, level);					
		}else if (tokens.length==3){
			Appender appender=root.getAppender(tokens[1]);
			// An unknown appender name is rejected before any level changes.
			if(appender ==null)
			{
				throw new ActionRunPreconditionException("Appender '" + tokens[1] + "' not found");	
			}
			String level = tokens[2];
			setLevelOnAppender(appender, level);					
		}
	}

	private void setLevelOnAppender(Appender appender, String level)
			throws ActionRunPreconditionException 
	{
		// Names match case-insensitively; e.g. debug passes DEBUG and FATAL to the appender and
		// turns on the debug console logger with DEBUG, DEBUG.
		if (level.equalsIgnoreCase("ALL")) {
			Log4jManager.setLevelOnAppender(appender, Level.ALL, Level.ALL, true);
			Log4jManager.activateDebugConsoleLogger(Level.DEBUG, Level.FATAL, true);
		} else if (level.equalsIgnoreCase("DEBUG")) {
			Log4jManager.setLevelOnAppender(appender, Level.DEBUG, Level.FATAL, true);
			Log4jManager.activateDebugConsoleLogger(Level.DEBUG, Level.DEBUG, true);
		} else if (level.equalsIgnoreCase("ERROR")) {
			Log4jManager.setLevelOnAppender(appender, Level.ERROR, Level.FATAL, true);
			// ERROR, FATAL, INFO and WARN pass false as the last argument to
			// activateDebugConsoleLogger, unlike ALL, DEBUG and TRACE.
			Log4jManager.activateDebugConsoleLogger(Level.ALL, Level.ALL, false);
		} else if (level.equalsIgnoreCase("FATAL")) {
			Log4jManager.setLevelOnAppender(appender, Level.FATAL, Level.FATAL, true);
			Log4jManager.activateDebugConsoleLogger(Level.ALL, Level.ALL, false);
		} else if (level.equalsIgnoreCase("INFO")) {
			Log4jManager.setLevelOnAppender(appender, Level.INFO, Level.FATAL, true);
			Log4jManager.activateDebugConsoleLogger(Level.ALL, Level.ALL, false);
		} else if (level.equalsIgnoreCase("OFF")) {
			// OFF changes only the appender and leaves the debug console logger as it was.
			Log4jManager.setLevelOnAppender(appender, Level.OFF, Level.OFF, true);
		} else if (level.equalsIgnoreCase("TRACE")) {
			Log4jManager.setLevelOnAppender(appender, Level.TRACE, Level.FATAL, true);
			Log4jManager.activateDebugConsoleLogger(Level.TRACE, Level.DEBUG, true);
		} else if (level.equalsIgnoreCase("WARN")){
			Log4jManager.setLevelOnAppender(appender, Level.WARN, Level.FATAL, true);
			Log4jManager.activateDebugConsoleLogger(Level.ALL, Level.ALL, false);
		}else {
			// An unrecognised name throws before any logger setting changes.
			throw new ActionRunPreconditionException("Level '" + level + "' not found");	
		}
		log.warn("set verbosity of "+appender.getName()+" to: " + level);
	}

}
