/*
 * Handles SET NOHISTORY by storing a comma-separated list of command keywords in two places: a
 * context property named after the command and the shared MultiLineHistory instance. handleEvent
 * checks each keyword against the parser's space-required tokens or against the set and show
 * command names, and csv joins the accepted ones. handleShow reads the same context property back
 * for SHOW NOHISTORY.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.raptor.console.MultiLineHistory;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.SQLStatementTypes;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.CommandsHelp;
import oracle.dbtools.raptor.newscriptrunner.commands.show.IShowCommand;

public class SetNoHistory extends CommandListener implements IHelp, IShowCommand {

	public SetNoHistory() {
	}

	@Override
	public String getCommand() {
		return "NOHISTORY"; //$NON-NLS-1$
	}

	@Override
	public String getHelp() {
		return CommandsHelp.getString(getCommand());
	}

	@Override
	public boolean isSqlPlus() {
		return false;
	}

	@Override
	public boolean handleEvent(Connection conn, ScriptRunnerContext ctx,
			ISQLCommand cmd) {
		// The match ignores case and every space, but the arguments below come from the original
		// text split on single spaces, so the keyword lists start at token index 2.
		if (cmd.getSql().trim().toLowerCase().replaceAll(" ", "").startsWith("setnohistory")) { // remove all spaces for processing
			String orig = cmd.getSQLOrig();
			String[] parameters = orig.split(" "); //$NON-NLS-1$
			// Plain "set nohistory" has only two tokens, so it clears the list the same way
			// DEFAULT does.
			if (parameters.length < 3) {
				// default
				ctx.putProperty(getCommand(), ""); //$NON-NLS-1$
				MultiLineHistory.getInstance().setNoHistory("");
				ctx.write(Messages.getString("SetNoHistory.5")); //$NON-NLS-1$
			} else {
				// if only default then reset all
				if (parameters.length == 3
						&& parameters[2].equalsIgnoreCase("default")) { //$NON-NLS-1$
					// reset to default
					ctx.putProperty(getCommand(), ""); //$NON-NLS-1$
					MultiLineHistory.getInstance().setNoHistory("");
					ctx.write(Messages.getString("SetNoHistory.5")); //$NON-NLS-1$
				} else
				// arguments needed
				{
					// Keywords build up across tokens. For example, "set nohistory select, insert"
					// gives the tokens "select," and "insert", and once both are accepted the
					// stored value is "select,insert".
					List<String> keywords = new ArrayList<String>();
					for (int i = 2; i < parameters.length; i++) {
						// list of keywords to skip history for
						String[] args = parameters[i].split(","); //$NON-NLS-1$
						boolean ok = true;
						if (args.length > 0) {
							for (String arg: args) {
								// check args against the keywords from the parser, or the set and show commands
								if (SQLStatementTypes.spaceRequiredTokens.containsKey(arg.toLowerCase()) || matches("set",arg.toLowerCase()) || matches("show",arg.toLowerCase())) {
									keywords.add(arg);
								} else {
									ctx.write(MessageFormat.format(
											Messages.getString("SetNoHistory.9"),
											arg));
									ok = false;
								}
							}
						}

						// The value is stored again after each token whose arguments all passed. A
						// rejected argument in a later token therefore leaves the value stored by
						// the earlier tokens.
						if (ok) {
							ctx.putProperty(getCommand(),
									csv(keywords, ',')); //$NON-NLS-1$
							MultiLineHistory.getInstance().setNoHistory(csv(keywords, ','));
						}

					}
				}
			}
			return true;
		}
		return false;

	}

	/**
	 * Puts the separator only between elements. A null or empty list gives "", and [a, b] with ','
	 * gives "a,b".
	 */
	public String csv(List<?> str, char separator) {
		StringBuilder sb = new StringBuilder();
		if ((str != null)) {
			for (int i = 0; i < str.size(); i++) {
				sb.append(str.get(i).toString());
				if (i != str.size() - 1)
					sb.append(separator);
			}
		}
		return sb.toString();
	}

	@Override
	public void beginEvent(Connection conn, ScriptRunnerContext ctx,
			ISQLCommand cmd) {

	}

	@Override
	public void endEvent(Connection conn, ScriptRunnerContext ctx,
			ISQLCommand cmd) {

	}

	@Override
	public String[] getShowAliases() {
		return new String[] { "nohistory" };
	}

	@Override
	public boolean handleShow(Connection conn, ScriptRunnerContext ctx,
			ISQLCommand cmd) {
		// The property stays null until SET NOHISTORY runs, which shows as default. After a reset
		// it holds "" instead.
		if (ctx.getProperty(getCommand()) != null) {
			ctx.write("NOHISTORY: " + ctx.getProperty(getCommand()) + "\n");
		} else {
			ctx.write("NOHISTORY: default" + "\n");
		}
		return true;
	}

	@Override
	public boolean needsDatabase() {
		return false;
	}

	@Override
	public boolean inShowAll() {
		return true;
	}
}
