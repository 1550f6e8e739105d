package oracle.dbtools.raptor.newscriptrunner.commands;

import java.util.ResourceBundle;

/**
 * The help of the commands, from commandshelp.properties beside this class.
 */
public class CommandsHelp {
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("oracle.dbtools.raptor.newscriptrunner.commands.commandshelp"); //$NON-NLS-1$

	public static String getString(String key) {
		// A key not in the bundle throws MissingResourceException.
		return BUNDLE.getString(key);
	}
}
