/*
 * Stand-in for the parser library's SQL recognizer, which cannot be had here. Its grammar, sql.grammar
 * beside it, is a small part of SQL.
 */
package oracle.dbtools.parser.plsql;

import java.io.IOException;
import java.io.UncheckedIOException;

import oracle.dbtools.parser.Earley;
import oracle.dbtools.util.Service;

public class SqlEarley extends Earley {
	private static SqlEarley instance;

	private SqlEarley(String[] tops) {
		super(grammar(), tops);
	}

	private static String grammar() {
		try {
			return Service.readFile(SqlEarley.class, "sql.grammar"); //$NON-NLS-1$
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * A recognizer for the given top symbols; input cut off mid-statement keeps its items.
	 */
	public static SqlEarley partialRecognizer(String[] tops) {
		return new SqlEarley(tops);
	}

	public static synchronized SqlEarley getInstance() {
		if (instance == null) instance = new SqlEarley(new String[] { "sql_statements" }); //$NON-NLS-1$
		return instance;
	}
}
