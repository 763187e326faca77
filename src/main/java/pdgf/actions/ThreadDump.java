/*
 * Writes the current thread dump to the log at warn level, then a hint about verbosity mode, then
 * a fuller debug dump. Each call takes a fresh snapshot, so every run of the action logs the
 * threads as they are at that moment.
 */
package pdgf.actions;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import pdgf.common.jmx.PDGFDebugger;
import pdgf.common.util.xml.XmlException;
import pdgf.core.exceptions.ActionRunPreconditionException;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.exceptions.InvalidElementException;

public class ThreadDump extends Action {

	public ThreadDump()
	{
		super("dump", "d", "", "creates a thread dump", 0, 0);
	}
	
	@Override
	public void execute(String[] tokens) throws XmlException,
			ConfigurationException, ActionRunPreconditionException,
			FileNotFoundException, ParserConfigurationException, SAXException,
			IOException, ClassNotFoundException, InvalidElementException,
			ActionRunPreconditionException, InstantiationException,
			IllegalAccessException {
		log.warn(PDGFDebugger.getThreadDump());
		log.warn("Saved a full debug dump to logfile. Enable verbosity mode with command 'v' to see the full dump in the console.");
		// The full dump goes out at debug level, so whether it appears depends on the logger's
		// configured level, not on this method.
		log.debug(PDGFDebugger.fullDump());
	}

}
