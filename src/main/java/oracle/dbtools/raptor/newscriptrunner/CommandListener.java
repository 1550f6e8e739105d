package oracle.dbtools.raptor.newscriptrunner;

import java.sql.Connection;

/**
 * A command of the console; handleEvent returns true when it took the command.
 */
public abstract class CommandListener {
	/**
	 * When this returns true, SqlCli.run offers the command to no later listener.
	 */
	public abstract boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

	public abstract void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

	public abstract void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

	/**
	 * Whether the word is the command, ignoring case.
	 */
	public boolean matches(String command, String word) {
		// A null word gives false; a null command throws NullPointerException.
		return command.equalsIgnoreCase(word);
	}
}
