package oracle.dbtools.raptor.scriptrunner.cmdline;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import jline.console.ConsoleReader;

import oracle.dbtools.app.SqlCompleter;
import oracle.dbtools.raptor.console.MultiLineHistory;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.SQLPlusBuffer;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.show.IShowCommand;
import oracle.dbtools.raptor.scriptrunner.commands.SetNoHistory;

/**
 * The console: SqlCli [user/password@connect_identifier]
 */
public class SqlCli {
	private static final SetNoHistory noHistory = new SetNoHistory();
	/**
	 * SetNoHistory is both a listener and a show command, so one instance serves SET and SHOW
	 * NOHISTORY.
	 */
	private static final List<CommandListener> listeners = List.of(noHistory);
	private static final List<IShowCommand> showCommands = List.of(noHistory);

	public static void main(String[] args) throws Exception {
		ScriptRunnerContext ctx = login(args.length > 0 ? args[0] : null);
		ConsoleReader reader = new ConsoleReader(System.in, System.out);
		reader.setPrompt("SQL> "); //$NON-NLS-1$
		reader.addCompleter(new SqlCompleter(ctx));
		reader.setHistory(MultiLineHistory.getInstance());
		// The reader adds no typed lines itself; run() adds each whole command, its lines joined,
		// to the history.
		reader.setHistoryEnabled(false);
		SQLPlusBuffer buffer = ctx.getSQLPlusBuffer();
		// The completer's context sees the reader's live edit buffer after the finished lines of
		// the command.
		buffer.setEditLine(reader.getCursorBuffer().buffer);
		String line;
		while ((line = reader.readLine()) != null) {
			// The first word is lower-cased; a blank line gives "".
			String first = line.trim().split("[\\s;]+", 2)[0].toLowerCase(); //$NON-NLS-1$
			// exit and quit end the session only at the start of a command; inside a command they
			// are ordinary lines.
			if (buffer.getLines().isEmpty() && (first.equals("exit") || first.equals("quit"))) break; //$NON-NLS-1$ //$NON-NLS-2$
			// Blank lines before a command are skipped; inside a command they are kept.
			if (buffer.getLines().isEmpty() && first.isEmpty()) continue;
			buffer.add(line);
			// SET and SHOW are commands by themselves; other commands end with ;
			if (buffer.getLines().size() == 1 && (first.equals("set") || first.equals("show")) || line.trim().endsWith(";")) { //$NON-NLS-1$ //$NON-NLS-2$
				// The lines are joined with \n, the separator MultiLineHistory splits entries at.
				run(ctx, String.join("\n", buffer.getLines())); //$NON-NLS-1$
				buffer.clear();
			}
		}
		reader.close();
		reader.getTerminal().restore();
		if (ctx.getBaseConnection() != null) ctx.getBaseConnection().close();
	}

	/**
	 * A context connected as user/password@connect_identifier, or not connected when the login is
	 * null or fails.
	 */
	static ScriptRunnerContext login(String login) {
		ScriptRunnerContext ctx = new ScriptRunnerContext();
		if (login != null) {
			try {
				// For hr/hr@localhost:1521/XE, the user is the text before the first /, the
				// password runs up to the last @, and the URL is
				// jdbc:oracle:thin:@localhost:1521/XE. A login with no / or no @ throws
				// StringIndexOutOfBoundsException, which the catch below handles as a failed
				// login.
				int slash = login.indexOf('/');
				int at = login.lastIndexOf('@');
				ctx.setBaseConnection(DriverManager.getConnection("jdbc:oracle:thin:@" + login.substring(at + 1), //$NON-NLS-1$
						login.substring(0, slash), login.substring(slash + 1, at)));
			} catch (Exception e) {
				// After a failed login a context is still returned, so the console runs
				// unconnected.
				System.out.println("Login failed: " + e.getMessage()); //$NON-NLS-1$
			}
		}
		return ctx;
	}

	/**
	 * SHOW goes to the command that has the alias, any other command to the listeners until one takes
	 * it; then the history keeps it unless SET NOHISTORY lists it.
	 */
	static void run(ScriptRunnerContext ctx, String text) {
		ISQLCommand cmd = ISQLCommand.of(text);
		Connection conn = ctx.getBaseConnection();
		// Only white space separates words here, so words[1] keeps any ; typed after it.
		String[] words = cmd.getSql().toLowerCase().split("\\s+"); //$NON-NLS-1$
		// A bare SHOW goes to the listeners like any other command.
		if (words[0].equals("show") && words.length > 1) { //$NON-NLS-1$
			for (IShowCommand show : showCommands)
				if (List.of(show.getShowAliases()).contains(words[1])) show.handleShow(conn, ctx, cmd);
		} else
			for (CommandListener listener : listeners)
				if (listener.handleEvent(conn, ctx, cmd)) break;
		// Every command that runs reaches the history, whether a listener took it or not;
		// MultiLineHistory drops the listed first words.
		MultiLineHistory.getInstance().add(text);
	}
}
