/*
 * Supplies tab-completion candidates for a SQL console by implementing the jline Completer
 * interface. complete() lexes and partially parses the text with a shared Earley recognizer, finds
 * the token under the cursor, and then branches. For connect lines it offers network entry names,
 * for desc/ddl lines it offers object names, and for other lines an Arbori program finds table
 * aliases so columns or table names can be read from the data dictionary. When none of these yield
 * a candidate, it falls back to the most frequent keywords the grammar predicts. queryObjects and
 * queryColumns share getConnection, and the recognizer, approximateIndex and the lazily built
 * program are static, so all instances and calls share them.
 */
package oracle.dbtools.app;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import jline.console.completer.Completer;

import oracle.dbtools.arbori.MaterializedPredicate;
import oracle.dbtools.arbori.SqlProgram;
import oracle.dbtools.parser.Cell;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.Token;
import oracle.dbtools.parser.plsql.SqlEarley;
import oracle.dbtools.parser.plsql.doc.HarvestDoc;
import oracle.dbtools.raptor.console.HistoryItem;
import oracle.dbtools.raptor.console.MultiLineHistory;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.HiddenParameters;
import oracle.dbtools.raptor.newscriptrunner.commands.net.NetEntries;
import oracle.dbtools.util.Service;

public class SqlCompleter implements Completer {
	/**
	 * ANSI escape sequences for green text, bold and reset; completions use them to mark the part
	 * beyond the typed prefix, and discolor strips them again.
	 */
	private static final String color32 = "\u001B[32m";
	private static final String color1 = "\u001B[1m";
	private static final String color0 = "\u001B[0m";

	/**
	 * Built once for the sql_statements start symbol; predict and topKWsuggestions index its rules
	 * and allSymbols arrays.
	 */
	static SqlEarley earley = SqlEarley.partialRecognizer(new String[] {
			"sql_statements" });

	/**
	 * Token index of the cursor as computed by the latest complete call; being static, it is
	 * overwritten by every call on any instance.
	 */
	static int approximateIndex = -1;

	/**
	 * Runs one completion over the test.sql resource with no context, so any dictionary lookup
	 * opens its own connection through getConnection.
	 */
	public static void main(String[] args) throws Exception {
		SqlCompleter completer = new SqlCompleter(null);
		ArrayList candidates = new ArrayList();
		NetEntries.getInstance().add("DB", "DBCompleted");

		String text = Service.readFile(SqlCompleter.class, "test.sql");
		System.out.println(text.length());
		completer.complete(text, text.length(), candidates);
		System.out.println(candidates);
	}

	/**
	 * Created from completion.prg on the first complete call that reaches alias lookup, then
	 * reused.
	 */
	static IProgram programInstance = null;
	private ScriptRunnerContext _ctx = null;

	public SqlCompleter(ScriptRunnerContext ctx) {
			_ctx=ctx;
	}


	/* Collects the symbols predicted at the given token position, each paired
	 * with the head of the rule that predicts it.
	 */
	public static Set<Long> predict(int approximateIndex, Matrix proofs) {
		Set<Long> predicted = new HashSet<Long>();		
		for (int i=0; i<= approximateIndex ; i++) {
			Cell cell = proofs.get(i, approximateIndex);
			if (null != cell) 
				for (int j = 0; j < cell.size(); j++) {
					int rule = cell.getRule(j);
					int position = cell.getPosition(j);
					if (position < earley.rules[rule].rhs.length) {
						predicted.add(Service.lPair(earley.rules[rule].rhs[position], earley.rules[rule].head));						
					}
				}
		}
		return predicted;
	}

	/**
	 * Returns keyword completions for the typed prefix, ranked by how often each predicted symbol
	 * appears under its head in HarvestDoc's frequency table.
	 */
	public static Set<String> topKWsuggestions(Set<Long> predicted, LexerToken approximateToken) {		
		Map<Long, Integer> topK = new TreeMap<Long, Integer>();		
		for (Long pair : predicted) {
			String pattern;
			// Terminals are spelled in quotes and upper case, so prefix "sel" becomes the pattern
			// "'SEL", which matches "'SELECT'".
			if (approximateToken != null) 
				pattern = "'"+approximateToken.content; 
			else pattern = "'";  // upper case terminals start with '
			String predictedSpelling = earley.allSymbols[Service.lX(pair)];
			if (!predictedSpelling.startsWith(pattern.toUpperCase())) continue;
			if (earley.allSymbols[Service.lY(pair)].endsWith("]\"") && predictedSpelling.length()+2 < earley.allSymbols[Service.lY(pair)].length()) continue; 
			// Finds the entry with the lowest frequency in topK, in case it must be evicted below.
			long key = -1;
			int lowest = Integer.MAX_VALUE;
			for (long k : topK.keySet()) {
				int curFreq = topK.get(k);
				if (curFreq < lowest) {
					key = k;
					lowest = curFreq;
				}
			} 
			Integer newValue = HarvestDoc.getFrequencies().get(pair);
			// Pairs missing from the frequency table count as zero.
			if (newValue == null) newValue = 0;
			// keep only the 7 most frequent candidates
			if (topK.size() == 7) {
					if (newValue!=null && lowest < newValue) {						
					  topK.remove(key);
					  topK.put(pair, newValue);
					}
				continue;
			}
			topK.put(pair, newValue);
		}
		List<Map.Entry<Long, Integer>> entryList = new ArrayList<Map.Entry<Long, Integer>>();
		for (Map.Entry<Long, Integer> candEntry : topK.entrySet()) {
			entryList.add(candEntry);
		}
		// Sorts by frequency, highest first, before the spellings are collected.
		Collections.sort(entryList, new Comparator<Map.Entry<Long,Integer>>() {

			@Override
			public int compare(Map.Entry<Long, Integer> o1, Map.Entry<Long, Integer> o2) {
				return  o2.getValue().compareTo(o1.getValue());
			}
		});
		int prefixLength = 0;
		if (approximateToken!=null) 
		 prefixLength = approximateToken.content.length();
		// A TreeSet, so the returned keywords come out in alphabetical order rather than frequency
		// order.
		Set<String> suggestions = new TreeSet<String>();
		int j = 0;
		for (Map.Entry<Long, Integer> entry :entryList) {
			if (7 < j) break;
			 String spelling = earley.allSymbols[Service.lX(entry.getKey())];
			// Drops the surrounding quotes of the terminal spelling.
			String keyword = spelling.substring(1, spelling.length()-1);
			
			if ("true".equals(HiddenParameters.parameters.get("coloredComplete"))) {
				// The keyword starts with the prefix, so it is at least prefixLength long; the
				// typed part stays plain and the rest is green.
				String firstPart = keyword.substring(0, prefixLength);
		        String secondPart = keyword.substring(prefixLength);
		        suggestions.add(color0+firstPart + color32 + secondPart+color0);
			} else 
				suggestions.add(keyword);
			j++;
		}

		return suggestions;	
	}

	/**
	 * Adds history entries whose joined text starts with lastLine (ignoring case), skips entries
	 * longer than 150 characters, and stops once eight have been added.
	 */
	private static void lookupHistory(List<CharSequence> candidates, String lastLine) {
		lastLine = lastLine.trim();
		
		List<HistoryItem> items = MultiLineHistory.getInstance().getHistory();
		int counter = 0;
		for (HistoryItem item : items) {
			if (7 < counter) break;	
			List<String> buffer = item.getBuffer();
			StringBuilder sb = new StringBuilder();
			for (String string : buffer) {
				sb.append(string);
				if (150 < sb.length()) {
					sb = null;
					break;
				}
			}
			if (sb == null) continue;
			String bigLine = sb.toString();
			if (bigLine.toLowerCase().startsWith(lastLine.toLowerCase()) && !contains(candidates, bigLine))  {
				candidates.add(bigLine);
				counter++;
			}
		}
	}
	
	/**
	 * Compares trimmed, upper-cased text; every candidate is cast to String.
	 */
	private static boolean contains(List<CharSequence> candidates, String bigLine) {
		for (CharSequence charSequence : candidates) {
			String string = (String) charSequence;
			if (string.toUpperCase().trim().equals(bigLine.toUpperCase().trim())) return true;
		}
		return false;
	}
	static class IProgram extends SqlProgram {
		public IProgram(String arboriProgram) throws IOException {			
			super(arboriProgram);
			}
		/**
		 * complete sets this to the cursor token index before each eval.
		 */
		int offset = -1;
	}	

	@Override
	public int complete(String lastLine, int cursor, List<CharSequence> candidates) {
		// When no hidden parameter is set and the context has colour coding ON, the setting is
		// stored globally, so later calls keep it even without a context.
		String colored = ((String) HiddenParameters.parameters.get("coloredComplete"));
		if (colored==null && this._ctx!=null && "ON".equals(this._ctx.getProperty("script.runner.color.coding"))) {
			colored = "true";
			HiddenParameters.parameters.put("coloredComplete", colored);
		}
		
		try {
			if ("true".equals(HiddenParameters.parameters.get("debugComplete"))) {
				System.out.println(color32);
			System.out.println("lastLine="+lastLine+"");
			System.out.println("cursor="+cursor);				
			}
		String line = "";	
		int pos = cursor;
		// With a context, the whole multi-line buffer is parsed and the line cursor is turned into
		// a buffer offset; otherwise only lastLine is parsed.
		if (this._ctx!=null) {
			line = this._ctx.getSQLPlusBuffer().getBufferString();
			pos = this._ctx.getSQLPlusBuffer().getBufferCursor(this._ctx.getSQLPlusBuffer().getCurrentLine(), cursor);					
		} else {	
			line = lastLine;
		} 

			if ("true".equals(HiddenParameters.parameters.get("debugComplete"))) {
			System.out.println("line="+line);
			System.out.println("pos="+pos);
			}
		Parsed parsed = new Parsed(line, earley, null);
		List<LexerToken> src = parsed.getSrc();
		if (0 == src.size()) return 0;
		// Maps the character offset to a token index, which may equal src.size() past the last
		// token.
		approximateIndex = LexerToken.char2lex(src, pos);
		LexerToken approximateToken = null;
		// the token counts as a prefix only if the cursor sits right at its end
		if (approximateIndex < src.size() && src.get(approximateIndex).end == pos) {
			approximateToken = src.get(approximateIndex);
		}
		// Operator tokens other than ":", "!" and "^" are not prefixes, so completion targets the
		// token after them.
		if (approximateToken != null && approximateToken.type==Token.OPERATION && !approximateToken.content.equals(":") &&
				!approximateToken.content.equals("!") &&  !approximateToken.content.equals("^") ) {
			approximateToken = null;
			approximateIndex++;
		}		

		// Example: "connect sc" with cursor 10 has the prefix "sc" and returns 8, so the chosen
		// entry replaces "sc".
		if (src.get(0).content.equalsIgnoreCase("connect")) {
			String connContainsString = "";
			if (approximateToken!=null) connContainsString = approximateToken.content;

			List<String> relevantEntries = NetEntries.getMatching(connContainsString);
			for (String s : relevantEntries) {
				candidates.add(s);
			}
			return cursor - connContainsString.length();
		}
		// Matches first tokens that begin with "desc" or "ddl"; for "desc hr.em" token 2 is ".",
		// so HR is the schema and "em" the name prefix.
		if ((4 <= src.get(0).content.length()) && src.get(0).content.substring(0, 4).equalsIgnoreCase("desc") ||
				(3 <= src.get(0).content.length()) && src.get(0).content.substring(0, 3).equalsIgnoreCase("ddl")) {
			String containsString = "";
			if (approximateToken!=null) containsString = approximateToken.content;
			String schema = null;
			String table = containsString;
			if (2 < src.size() && ".".equals(src.get(2).content)) {
				 schema = src.get(1).content.toUpperCase();
			}
			List<String> relevantEntries = queryObjects(schema, table.toUpperCase(), "");
			for (String s : relevantEntries) {
				candidates.add(s);
			}
			return cursor - containsString.length();
		}
		
		int prefixLength = 0;
		if (approximateToken!=null) 
		 prefixLength = approximateToken.content.length();		
		// Uses the index after any operator adjustment above.
		Set<Long> predicted = predict(approximateIndex, parsed.getMatrix());

		/* Spellings of the predicted symbols
		 */
		Set<String> spellings = new TreeSet<String>();
		// These spellings are tested below for "column", "table_reference" and names starting with
		// "query_table_expression".
		for (Long pair : predicted) 
				spellings.add(SqlEarley.getInstance().allSymbols[Service.lX(pair)]);		
		
		if (programInstance==null) {
			String program = Service.readFile(SqlCompleter.class, "completion.prg");
			programInstance = new IProgram(program);
		}
		programInstance.offset = approximateIndex;
		  MaterializedPredicate tableAliases;
		  // Each tuple of this relation carries a "table" node and an "alias" node; the two are
		  // the same node when the table has no separate alias.
		  tableAliases = programInstance.eval(parsed).get("\"table_alias in narrowest qb\"");
		  
		  for (int i=0; i < tableAliases.cardinality(); i++) {
			  int fromT = -1;
			int toT = -1;
				ParseNode thatTableNode = tableAliases.getAttribute(i, "table");
				ParseNode thatAliasNode = tableAliases.getAttribute(i, "alias");
				// The node's to is exclusive, so the text spans from its first token's begin to
				// its last token's end.
				fromT = src.get(thatTableNode.from).begin;
				toT = src.get(thatTableNode.to-1).end;
				
				String containsString = parsed.getInput().substring(fromT, toT);
				String schema = null;
				String table = containsString;
				// "hr.emp" splits into schema "hr" and table "emp"; a leading dot (index 0) does
				// not split.
				if (0 < containsString.indexOf('.')) {
					schema = containsString.substring(0,containsString.indexOf('.'));
					table = containsString.substring(containsString.indexOf('.')+1);
				}
				// A table followed directly by "." is a schema qualifier still being typed, so
				// objects of that schema are listed and the replacement starts at the cursor.
				if (thatTableNode == thatAliasNode && thatTableNode.to < src.size() && ".".equals(src.get(thatTableNode.to).content)) {
					schema = containsString;
					table = "";
					approximateToken = null;
				}
				// complete columns
				if (spellings.contains("column")) {
					List<String> relevantColumns = queryColumns(schema, table,approximateToken!=null?approximateToken.content:null);				
					for (String s : relevantColumns) {
						if ("true".equals(colored)) {
							String firstPart = s.substring(0, prefixLength);
					        String secondPart = s.substring(prefixLength);
					        candidates.add(color0+firstPart + color1 + secondPart+color0);
						} else
							candidates.add(s);
					}
				}
			  // Only the first spelling starting with query_table_expression is handled, and only
			  // for tables without a separate alias.
			  for (String spelling:spellings) {
				 if (!spelling.startsWith("query_table_expression")) continue;
				 if (!containsString.equals(table) && schema==null) break;
				 if (thatTableNode != thatAliasNode) continue;
				 List<String> relevantEntries = queryObjects(schema, table.toUpperCase(), "object_type in ('TABLE','VIEW','SYNONYM') and");
				 for (String spelled : relevantEntries) {
					if ("true".equals(colored)) {
					String firstPart = spelled.substring(0, prefixLength);
			        String secondPart = spelled.substring(prefixLength);
			        candidates.add(color0+firstPart + color1 + secondPart+color0);			        
					} else						
				 candidates.add(spelled);
				}
				 
			  break;
			  }
		  }
		  // No aliases found but a table reference is expected: the current user's tables, views
		  // and synonyms are listed in bold, with no prefix filter.
		  if (tableAliases.cardinality()==0 && spellings.contains("table_reference")) {
		
			 List<String> relevantEntries = queryObjects(null, "", "object_type in ('TABLE','VIEW','SYNONYM') and");
					for (String string : relevantEntries) {
						if ("true".equals(colored)) {							
						 candidates.add(color1+string+color0);
						} else						
						candidates.add(string);
					}
		  }		  

		// Keywords are offered only when a prefix exists and nothing else was found.
		if ((candidates.size() == 0) && approximateToken != null) {
			Set<String> topKsuggestions = topKWsuggestions(predicted, approximateToken);
			for (String spelling : topKsuggestions) {
				if (!candidates.contains(spelling)) candidates.add(spelling);
			}
		}
		// A single candidate with a space after its first character returns 0 and leaves the list
		// as it is.
		if (candidates.size() == 1 && 0<candidates.get(0).toString().indexOf(' ')) {
			return 0;
		}		
		
		// A lone candidate is stripped of colour so that the inserted text has no escape codes.
		if (candidates.size() == 1) {
			String bestCand = null;
			for (CharSequence cand : candidates) {
				bestCand = discolor(cand.toString());
			}
				candidates.clear();
				candidates.add(bestCand);
		}
		  // The returned offset is where the candidates start, which is the cursor minus the
		  // prefix length.
		  int cBegin = cursor;
		  if (approximateToken!=null) cBegin = cursor - approximateToken.content.length();

		  if ("true".equals(HiddenParameters.parameters.get("debugComplete"))) {
		    System.out.println("return="+cBegin+color0);	
		  }
		return cBegin;
	}
	catch (SQLRecoverableException srx) {
		
	}
	catch (Throwable th) {
		th.printStackTrace();
	}
	// Reached after any exception; a SQLRecoverableException is dropped silently and anything else
	// is printed first.
	return 0;
	}

	/**
	 * Strips the colour codes that complete() adds.
	 */
	public static String discolor(String s) {
		return s.replace(color0, "").replace(color1, "").replace(color32, "");
	}

	/**
	 * Queries object names of the current user (or of the given schema) that start with the given prefix.
	 * Without a schema, matching user names followed by '.' are appended as well.
	 * @param schemaName
	 * @param nameContainsString
	 * @param additionalContraints
	 * @return List of matching object names
	 * @throws SQLException 
	 */
	private List<String> queryObjects(String schemaName, String nameContainsString,  String additionalContraints) throws SQLException {
		
		// Without a schema, both binds get prefix+'%', and user names ending in '.' are unioned in
		// so a schema can be completed.
		String returnTables = "select /*distinct*/ object_name from all_objects \n"
			+"where "+additionalContraints+" owner=user \n"
			+"and object_name like :1 and rownum < 50\n"
			+"union all \n"
			+"select username||'.' from all_users where username like :2 and rownum <= "+20+" \n"
			+"order by object_name";
		if (schemaName!=null)	{
			returnTables = "select object_name from all_objects \n"
			+"where "+additionalContraints+" owner = :1 and object_name like :2 \n"
			+"and rownum < 50 order by object_name";
						
		}
		
		Connection queryCon=getConnection();

		if ((null == queryCon)) {return new LinkedList<String>();}
		
		// Prefixes longer than three characters also search PUBLIC objects; the replace only
		// matches the no-schema query text.
		if (3 < nameContainsString.length()) 
			returnTables = returnTables.replace("owner=user","owner in ('PUBLIC',user)");
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
		statement = queryCon.prepareStatement(returnTables);
		int par = 1;
		if (schemaName!=null) 
			statement.setObject(par++, schemaName.toUpperCase());
		else
		statement.setObject(par++, nameContainsString.toUpperCase()+'%');	

		statement.setObject(par++, nameContainsString.toUpperCase()+'%');
		rs = statement.executeQuery();
			List<String> relevantEntries = new LinkedList<String>();
			List<String> lastEntries = new LinkedList<String>();
			
		// User names are kept apart and appended after the objects, but only when fewer than 20
		// came back; the query caps them at 20, so a full set is dropped.
		while (rs.next()) {
			String foundKey = rs.getString(1);
			if (foundKey.endsWith(".")) {
				lastEntries.add(foundKey);
			} else
			relevantEntries.add(rs.getString(1));
		}
		if (lastEntries.size()<20)
			relevantEntries.addAll(lastEntries);
		return relevantEntries;
		} finally {
			if(rs != null) {
				try { rs.close(); } catch(Exception e) { } 
			}
			if(statement != null) {
				try { statement.close(); } catch(Exception e) { } 
			}
			// A connection is closed only when it was opened without a context; the context's
			// connection stays open.
			if(this._ctx == null) {
				try { queryCon.close(); } catch(Exception e) { } 
			}
		}
	}
			
	private List<String> queryColumns(String schemaName, String tableName, final String containsThis) throws SQLException {
		
		// Without a schema the current user's columns are searched; the binds are set in order:
		// owner if any, table, then the pattern.
		String returnColumns = "select column_name from user_tab_columns where table_name = :1 \n"
				+"and column_name like :2 and rownum < 50 order by column_name\n";
		if (schemaName!=null) returnColumns = "select column_name from all_tab_columns where owner = :1 and table_name = :2 \n"
				+"and column_name like :2 and rownum < 50 order by column_name\n";

		Connection queryCon=getConnection();
		if ((null == queryCon)) {return new LinkedList<String>();}	
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
		statement = queryCon.prepareStatement(returnColumns);
		int pos = 1;
		if (schemaName!=null) statement.setObject(pos++, schemaName.toUpperCase());
		statement.setObject(pos++, tableName.toUpperCase());

		// A null prefix binds "%", which matches every column of the table.
		if (containsThis!=null)
		statement.setObject(pos++, containsThis.toUpperCase()+'%');
		else
			statement.setObject(pos++, "%");
			
		rs = statement.executeQuery();
			List<String> relevantEntries = new LinkedList<String>();
			while (rs.next()) {
				relevantEntries.add(rs.getString(1));
			}
			return relevantEntries;
			} finally {
				if(rs != null) {
					try { rs.close(); } catch(Exception e) { } 
				}
				if(statement != null) {
					try { statement.close(); } catch(Exception e) { } 
				}
				if(this._ctx == null) {
					try { queryCon.close(); } catch(Exception e) { } 
				}
			}
	}	

	/**
	 * With a context, its base connection is used. When that is null the queries return empty
	 * lists. Without a context a new connection is opened, which the query closes.
	 */
	private Connection getConnection() throws SQLException {
		Connection queryCon=null;
		if (this._ctx!=null) {
			queryCon = this._ctx.getBaseConnection();
		} else {
		 String service = "DB12PERF";
		 String url = "jdbc:oracle:thin:@db.example:1521/"+service;
		 String user = "hr";
		 String password = "<password>";
		 queryCon = DriverManager.getConnection(url, user, password);
		}
		return queryCon;
	}
}
