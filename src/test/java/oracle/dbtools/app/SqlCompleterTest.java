/*
 * Tests SqlCompleter with a null context, so no console settings or typed lines are in play. The
 * complete helper puts the returned index and the candidate list into one string, so each
 * assertion checks both where the completion starts and what is offered. The cases cover keywords,
 * NetEntries connect entries, tables, schemas, columns and DESC targets, and colored candidates
 * that HiddenParameters switches on. The tests that list database objects need a reachable
 * database holding the HR objects.
 */
package oracle.dbtools.app;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import oracle.dbtools.raptor.newscriptrunner.commands.HiddenParameters;
import oracle.dbtools.raptor.newscriptrunner.commands.net.NetEntries;

public class SqlCompleterTest {
	/** The returned index and the candidates of completing at the end of the line. */
	private static String complete(String line) {
		List<CharSequence> candidates = new ArrayList<CharSequence>();
		// The cursor is always at the end of the line.
		int index = new SqlCompleter(null).complete(line, line.length(), candidates);
		return index + " " + candidates;
	}

	@Test
	public void keywordsFromPredictions() {
		assertEquals("0 [SELECT]", complete("sel"));
		// The index 9 is where "fr" starts: the line is 11 characters long, minus the 2 typed.
		assertEquals("9 [FROM]", complete("select * fr"));
		// An empty line gives index 0 and no candidates.
		assertEquals("0 []", complete(""));
	}

	@Test
	public void connectEntries() {
		// NetEntries is a shared singleton, so this entry stays for later tests; "qa" matches
		// "QA1" because names are compared as substrings, ignoring case.
		NetEntries.getInstance().add("QA1", "localhost:1521/QA1");
		// The index 14 is just past '@'.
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
		// The \r characters are removed so the check holds whatever line separator the platform
		// prints.
		assertEquals("15\n[DBCompleted]\n", bytes.toString().replace("\r", ""));
	}

	@Test
	public void tablesAndSchemas() throws Exception {
		assertEquals("14 [DEPARTMENTS, EMPLOYEES, EMP_DETAILS_VIEW, HR.]", complete("select * from "));
		assertEquals("14 [EMPLOYEES, EMP_DETAILS_VIEW]", complete("select * from emp"));
		// After "hr." the index moves past the dot, to 17.
		assertEquals("17 [DEPARTMENTS, EMPLOYEES, EMP_DETAILS_VIEW]", complete("select * from hr."));
		assertEquals("17 [EMPLOYEES, EMP_DETAILS_VIEW]", complete("select * from hr.em"));
		assertEquals("33 [LAST_NAME]", complete("select * from hr.employees where la"));
		// without a context, each query's own connection is closed: only this one stays open
		try (Connection con = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521/DB12PERF", "hr", "<password>");
				ResultSet rs = con.createStatement().executeQuery("select count(*) from information_schema.sessions")) {
			rs.next();
			assertEquals(1, rs.getInt(1));
		}
	}

	@Test
	public void columnsOfTheStatementsTables() {
		assertEquals("34 [DEPARTMENT_ID, EMAIL, EMPLOYEE_ID, FIRST_NAME, LAST_NAME, SALARY]",
				complete("select * from employees e where e."));
		assertEquals("30 [LAST_NAME]", complete("select * from employees where la"));
	}

	@Test
	public void describedObjects() {
		assertEquals("5 [EMPLOYEES, EMP_DETAILS_VIEW]", complete("desc emp"));
		assertEquals("8 [DEPARTMENTS]", complete("desc hr.dep"));
	}

	@Test
	public void coloredCandidates() {
		// This is shared static state, so the finally block removes the key again.
		HiddenParameters.parameters.put("coloredComplete", "true");
		try {
			assertEquals("14 [\u001B[0mEMP\u001B[1mLOYEES\u001B[0m, \u001B[0mEMP\u001B[1m_DETAILS_VIEW\u001B[0m]",
					complete("select * from emp"));
			// Once the prefix narrows the list to one candidate, the expected text has no escape
			// sequences.
			assertEquals("14 [EMPLOYEES]", complete("select * from empl"));
		} finally {
			HiddenParameters.parameters.remove("coloredComplete");
		}
	}
}
