package oracle.dbtools.raptor.newscriptrunner.commands.show;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * A setting that SHOW prints.
 */
public interface IShowCommand {
	/** The words after SHOW that name it. */
	String[] getShowAliases();

	/**
	 * SqlCli ignores the result and calls every setting whose aliases hold the word.
	 */
	boolean handleShow(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

	boolean needsDatabase();

	boolean inShowAll();
}
