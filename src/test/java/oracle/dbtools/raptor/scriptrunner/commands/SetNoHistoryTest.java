/*
 * Tests SetNoHistory directly. Its context collects write output in a StringBuilder instead of
 * printing it, so each command's text can be compared. The tests check the SET and SHOW messages
 * and how MultiLineHistory then filters entries by their first word. Before each test the shared
 * history is emptied and its keyword list is set to "".
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import oracle.dbtools.raptor.console.HistoryItem;
import oracle.dbtools.raptor.console.MultiLineHistory;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class SetNoHistoryTest {
	private final StringBuilder out = new StringBuilder();
	private final ScriptRunnerContext ctx = new ScriptRunnerContext() {
		@Override
		public void write(String s) {
			out.append(s);
		}
	};
	private final SetNoHistory command = new SetNoHistory();
	private final MultiLineHistory history = MultiLineHistory.getInstance();

	@Before
	public void reset() {
		history.setNoHistory("");
		history.clear();
	}

	private String run(String text) {
		out.setLength(0);
		// The prefix check is case-sensitive, so only the upper-case "SHOW" goes to handleShow.
		// Any other text goes to handleEvent, which must accept it.
		if (text.startsWith("SHOW")) command.handleShow(null, ctx, ISQLCommand.of(text));
		else assertTrue(command.handleEvent(null, ctx, ISQLCommand.of(text)));
		return out.toString();
	}

	private List<String> kept() {
		List<String> kept = new ArrayList<String>();
		for (HistoryItem item : history.getHistory())
			kept.add(String.join("\n", item.getBuffer()));
		return kept;
	}

	@Test
	public void setShowAndFilteredHistory() {
		assertEquals("NOHISTORY: default\n", run("SHOW NOHISTORY"));
		run("SET NOHISTORY drop,select");
		assertEquals("NOHISTORY: drop,select\n", run("SHOW NOHISTORY"));
		// This entry is dropped because the history lowercases the first word before comparing.
		// The update entry is kept, newline and all.
		history.add("DROP table x;");
		history.add("update employees\nset salary = 1;");
		assertEquals(List.of("update employees\nset salary = 1;"), kept());
		// handleEvent returns false for a command that is not its own.
		assertFalse(command.handleEvent(null, ctx, ISQLCommand.of("select 1 from dual;")));
		assertTrue(command.getHelp().startsWith("SET NOHISTORY [DEFAULT | keyword[,keyword]...]"));
	}

	@Test
	public void wrongWordIsNotStoredAndDefaultResets() {
		run("SET NOHISTORY drop");
		assertEquals("foo is not a valid keyword for NOHISTORY\n", run("SET NOHISTORY show,foo"));
		assertEquals("NOHISTORY: drop\n", run("SHOW NOHISTORY"));
		assertEquals("NOHISTORY reset to default\n", run("SET NOHISTORY DEFAULT"));
		assertEquals("NOHISTORY: \n", run("SHOW NOHISTORY"));
		// After DEFAULT the list no longer holds drop, so this entry is kept.
		history.add("drop table x;");
		assertEquals(List.of("drop table x;"), kept());
	}
}
