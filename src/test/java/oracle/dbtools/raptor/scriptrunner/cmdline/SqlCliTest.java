/*
 * Runs a whole piped session through SqlCli.main by swapping System.in and System.out, then reads
 * what the singleton MultiLineHistory kept. A second test puts a command over two lines into the
 * context's buffer and completes its second line. Both tests log in to a database.
 */
package oracle.dbtools.raptor.scriptrunner.cmdline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import oracle.dbtools.app.SqlCompleter;
import oracle.dbtools.raptor.console.HistoryItem;
import oracle.dbtools.raptor.console.MultiLineHistory;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class SqlCliTest {
	@Test
	public void pipedSessionKeepsFilteredHistory() throws Exception {
		MultiLineHistory history = MultiLineHistory.getInstance();
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// SET and SHOW run on their own line. "select *" waits in the buffer until the ';' line
		// and is then kept as one entry. "drop table x;" runs, but the history drops it. "exit"
		// ends the loop because the buffer is empty.
		System.setIn(new ByteArrayInputStream(
				"set nohistory drop\nshow nohistory\nselect *\nfrom employees;\ndrop table x;\nexit\n".getBytes()));
		System.setOut(new PrintStream(bytes, true));
		try {
			history.clear();
			SqlCli.main(new String[] { "hr/hr@localhost:1521/XE" });
		} finally {
			System.setIn(in);
			System.setOut(out);
			// The keyword list is reset so that later tests in the same JVM are not filtered.
			history.setNoHistory("");
		}
		assertTrue(bytes.toString().contains("NOHISTORY: drop"));
		List<String> kept = new ArrayList<String>();
		for (HistoryItem item : history.getHistory())
			kept.add(String.join("\n", item.getBuffer()));
		assertEquals(List.of("set nohistory drop", "show nohistory", "select *\nfrom employees;"), kept);
	}

	@Test
	public void completesCommandTypedOverTwoLines() {
		ScriptRunnerContext ctx = SqlCli.login("hr/hr@localhost:1521/XE");
		String line = "from employees e where e.";
		// The earlier line is a finished buffer line, so the completer can see employees and its
		// alias e.
		ctx.getSQLPlusBuffer().add("select *");
		ctx.getSQLPlusBuffer().setEditLine(line);
		List<CharSequence> candidates = new ArrayList<CharSequence>();
		// The expected index is 25, the length of the edited line alone and not its offset in the
		// whole buffer.
		assertEquals(line.length(), new SqlCompleter(ctx).complete(line, line.length(), candidates));
		assertEquals("[DEPARTMENT_ID, EMAIL, EMPLOYEE_ID, FIRST_NAME, LAST_NAME, SALARY]", candidates.toString());
	}
}
