package pdgf.actions;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps the lower-cased long and short name of every shell command to its Action class. get creates
 * a new Action on each lookup.
 */
public class ActionFactory {

	/**
	 * The order of this array is the order in which help lists the commands.
	 */
	@SuppressWarnings("unchecked")
	static final Class<? extends Action>[] ACTIONS = new Class[] { HelpAction.class, LoadAction.class,
			StartAction.class, StopAction.class, LicenseAction.class, PluginDetailAction.class,
			VerboseAction.class, ThreadDump.class, VisualizeAction.class, ToJavaSparkRddAction.class,
			ToSparkDataFramesAction.class, QuitAction.class, NoShellAction.class, CloseAfterFinishAction.class };

	private static final Map<String, Class<? extends Action>> NAMES = new LinkedHashMap<String, Class<? extends Action>>();

	static {
		// Each class needs a no-argument constructor. One throwaway instance per class supplies
		// its names, and any failure makes ActionFactory unusable.
		for (Class<? extends Action> c : ACTIONS) {
			try {
				Action a = c.getDeclaredConstructor().newInstance();
				NAMES.put(a.getCommandName().toLowerCase(), c);
				// When the short name equals the long one ("stop"), the key is stored once. If two
				// classes share a name, the later class wins.
				NAMES.put(a.getShortCommandName().toLowerCase(), c);
			} catch (ReflectiveOperationException e) {
				throw new ExceptionInInitializerError(e);
			}
		}
	}

	private ActionFactory() {
	}

	/** Returns a new Action for the lower-cased name, or null when no command has that name. */
	@SuppressWarnings("deprecation")
	public static Action get(String lowerCaseName) throws InstantiationException, IllegalAccessException {
		// The key must already be lower case; get does not convert it.
		Class<? extends Action> c = NAMES.get(lowerCaseName);
		return c == null ? null : c.newInstance();
	}

	public static String[] getCommandNames() {
		// LinkedHashMap keeps first insertion order: per action, its long name, then its short
		// name.
		return NAMES.keySet().toArray(new String[NAMES.size()]);
	}
}
