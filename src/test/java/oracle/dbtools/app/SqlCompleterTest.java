package oracle.dbtools.app;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import oracle.dbtools.raptor.newscriptrunner.commands.net.NetEntries;

public class SqlCompleterTest {
	/** The returned index and the candidates of completing at the end of the line. */
	private static String complete(String line) {
		List<CharSequence> candidates = new ArrayList<CharSequence>();
		int index = new SqlCompleter(null).complete(line, line.length(), candidates);
		return index + " " + candidates;
	}

	@Test
	public void keywordsFromPredictions() {
		assertEquals("0 [SELECT]", complete("sel"));
		assertEquals("9 [FROM]", complete("select * fr"));
		assertEquals("0 []", complete(""));
	}

	@Test
	public void connectEntries() {
		NetEntries.getInstance().add("QA1", "localhost:1521/QA1");
		assertEquals("14 [localhost:1521/QA1]", complete("connect hr/hr@qa"));
	}

	@Test
	public void mainCompletesTestSql() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			SqlCompleter.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("15\n[DBCompleted]\n", bytes.toString().replace("\r", ""));
	}
}
