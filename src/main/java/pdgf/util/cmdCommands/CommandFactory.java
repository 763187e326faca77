package pdgf.util.cmdCommands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds commands by name or short name and binds them to the tokens of a command line. Every
 * command class needs a public no-argument constructor; each call gets a new instance.
 */
public class CommandFactory<T> {

	private final List<Command<T>> commands = new ArrayList<>();
	private final Map<String, Command<T>> byName = new HashMap<>();
	private final HelpCommand help = new HelpCommand();

	@SafeVarargs
	public CommandFactory(Class<? extends Command<T>>... cmds) {
		// The help instance is not built by newCommand, so it gets its tokens here. With them it
		// passes the 0-parameter check in execute(T).
		help.tokens = new String[] { help.name };
		for (Class<? extends Command<T>> cmd : cmds) {
			addCommand(cmd);
		}
	}

	public void addCommand(Class<? extends Command<T>> cmd) {
		// A lookup instance without tokens. It only serves find and the help text.
		Command<T> c = newCommand(cmd, null);
		commands.add(c);
		// Names and short names share one map. A later command reusing either one replaces the
		// earlier one in lookups, while commands still lists both.
		byName.put(c.name, c);
		byName.put(c.shortName, c);
	}

	/**
	 * Runs the single command args[0] (a name or short name) with the parameters args[1..].
	 */
	public void exec(String[] args, T invoker) throws Exception {
		// A new instance per call keeps bound tokens out of other calls. An empty args throws
		// ArrayIndexOutOfBoundsException.
		newCommand(find(args[0]).getClass(), args).execute(invoker);
	}

	/**
	 * Splits a command line into its commands, sorted by their order. A command takes at least its
	 * minimum number of parameters, then further ones up to its maximum until a token names a
	 * command.
	 */
	public List<Command<T>> cmdLineArgsToSortedCommandArray(String[] args) throws CommandPreconditionException {
		List<Command<T>> result = new ArrayList<>();
		for (int i = 0, end; i < args.length; i = end) {
			Command<T> c = find(args[i]);
			end = i + 1;
			// The first minParams tokens are taken even if they name a command. With min 1 and max
			// 2, ["a","h","x"] binds all three tokens to a.
			while (end < args.length && end - i - 1 < c.maxParams
					&& (end - i - 1 < c.minParams || !byName.containsKey(args[end]))) {
				end++;
			}
			// If the line runs out before minParams is reached, the short token list is only
			// rejected later by execute(T).
			result.add(newCommand(c.getClass(), Arrays.copyOfRange(args, i, end)));
		}
		// List.sort is stable, so commands with equal order keep their command-line order.
		result.sort(Comparator.comparingInt(c -> c.order));
		return result;
	}

	public HelpCommand getHelpCommand() {
		return help;
	}

	private Command<T> find(String name) throws CommandPreconditionException {
		Command<T> c = byName.get(name);
		if (c == null) {
			throw new CommandPreconditionException("Unknown command '" + name + "'. Commands:\n" + help.getHelpText());
		}
		return c;
	}

	@SuppressWarnings("unchecked")
	private Command<T> newCommand(Class<?> cmd, String[] tokens) {
		try {
			Command<T> c = (Command<T>) cmd.getDeclaredConstructor().newInstance();
			c.tokens = tokens;
			return c;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Command " + cmd.getName() + " needs a public no-argument constructor", e);
		}
	}

	/**
	 * Prints the usage and description of every command.
	 */
	public class HelpCommand extends Command<T> {

		HelpCommand() {
			super("help", "h", "print this help", "", 0, 0);
		}

		@Override
		protected void execute(T invoker, String[] tokens) {
			System.out.println("Commands: <name> (<short name>) <parameters>\n" + getHelpText());
		}

		public String getHelpForCommand(Class<? extends Command<?>> cmd) {
			for (Command<T> c : commands) {
				if (c.getClass() == cmd) {
					return c.getUsage();
				}
			}
			// Falls back to the class name for a command not registered here.
			return cmd.getSimpleName();
		}

		String getHelpText() {
			StringBuilder sb = new StringBuilder();
			for (Command<T> c : commands) {
				sb.append("  ").append(c.getUsage()).append('\n');
				if (!c.description.isEmpty()) {
					sb.append("\t").append(c.description).append('\n');
				}
			}
			return sb.toString();
		}
	}
}
