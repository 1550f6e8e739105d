package oracle.dbtools.raptor.scriptrunner.commands;

import java.util.ResourceBundle;

/**
 * The texts of the commands, from messages.properties beside this class.
 */
public class Messages {
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("oracle.dbtools.raptor.scriptrunner.commands.messages"); //$NON-NLS-1$

	public static String getString(String key) {
		return BUNDLE.getString(key);
	}
}
