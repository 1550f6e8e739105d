package oracle.dbtools.raptor.newscriptrunner;

import java.util.HashMap;
import java.util.Map;

public class SQLStatementTypes {
	/**
	 * The words that start a SQL statement, in lower case, each with its upper-case spelling.
	 */
	public static final Map<String, String> spaceRequiredTokens = new HashMap<String, String>();
	static {
		// Keys are lower case, so a look-up must lower-case the word first. Each value is the same
		// word upper-cased: select gives SELECT.
		for (String word : new String[] { "select", "insert", "update", "delete", "merge", "create", "alter", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
				"drop", "truncate", "grant", "revoke", "commit", "rollback" }) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			spaceRequiredTokens.put(word, word.toUpperCase());
	}
}
