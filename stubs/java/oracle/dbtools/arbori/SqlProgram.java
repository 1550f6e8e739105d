/*
 * Stand-in for the parser library's tree-query language, which cannot be had here. A program is a
 * list of
 *   "name": atom & atom | atom ;
 * where an atom is [x) symbol (node x holds the symbol), x < y (x lies inside y) or x = y.
 */
package oracle.dbtools.arbori;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.Token;

public class SqlProgram {
	/** Each name's alternatives; an atom is { "[", x, symbol } or { "<" or "=", x, y }. */
	private final Map<String, List<List<String[]>>> predicates = new LinkedHashMap<String, List<List<String[]>>>();

	public SqlProgram(String program) throws IOException {
		List<LexerToken> tokens = LexerToken.parse(program);
		List<List<String[]>> alternatives = null;
		for (int k = 0; k < tokens.size(); k++) {
			LexerToken t = tokens.get(k);
			String next = k + 1 < tokens.size() ? tokens.get(k + 1).content : ""; //$NON-NLS-1$
			if (t.type == Token.DQUOTED_STRING && ":".equals(next)) { //$NON-NLS-1$
				alternatives = new ArrayList<List<String[]>>();
				alternatives.add(new ArrayList<String[]>());
				predicates.put(t.content, alternatives);
				k++;
			} else if ("|".equals(t.content)) { //$NON-NLS-1$
				alternatives.add(new ArrayList<String[]>());
			} else if ("[".equals(t.content) && k + 3 < tokens.size()) { //$NON-NLS-1$
				alternatives.get(alternatives.size() - 1).add(new String[] { "[", next, tokens.get(k + 3).content }); //$NON-NLS-1$
				k += 3;
			} else if (("<".equals(next) || "=".equals(next)) && k + 2 < tokens.size()) { //$NON-NLS-1$ //$NON-NLS-2$
				alternatives.get(alternatives.size() - 1).add(new String[] { next, t.content, tokens.get(k + 2).content });
				k += 2;
			} else if (!"&".equals(t.content) && !";".equals(t.content)) //$NON-NLS-1$ //$NON-NLS-2$
				throw new IOException("unexpected " + t.content + " at " + t.begin); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Each name with the bindings of its variables that satisfy one of its alternatives.
	 */
	public Map<String, MaterializedPredicate> eval(Parsed parsed) {
		List<ParseNode> nodes = new ArrayList<ParseNode>();
		collect(parsed.getRoot(), nodes);
		Map<String, MaterializedPredicate> result = new HashMap<String, MaterializedPredicate>();
		for (Map.Entry<String, List<List<String[]>>> predicate : predicates.entrySet()) {
			MaterializedPredicate tuples = new MaterializedPredicate();
			for (List<String[]> atoms : predicate.getValue()) {
				// each variable ranges over the nodes that its [x) atoms allow
				Map<String, List<ParseNode>> domains = new LinkedHashMap<String, List<ParseNode>>();
				for (String[] atom : atoms) {
					domains.computeIfAbsent(atom[1], v -> new ArrayList<ParseNode>(nodes));
					if ("[".equals(atom[0])) { //$NON-NLS-1$
						Integer symbol = parsed.getEarley().symbolIndexes.get(atom[2]);
						domains.get(atom[1]).removeIf(n -> symbol == null || !n.contains(symbol));
					} else
						domains.computeIfAbsent(atom[2], v -> new ArrayList<ParseNode>(nodes));
				}
				bind(new ArrayList<String>(domains.keySet()), domains, atoms, new HashMap<String, ParseNode>(), tuples);
			}
			result.put(predicate.getKey(), tuples);
		}
		return result;
	}

	private static void collect(ParseNode node, List<ParseNode> nodes) {
		for (ParseNode child : node.children()) {
			nodes.add(child);
			collect(child, nodes);
		}
	}

	private static void bind(List<String> variables, Map<String, List<ParseNode>> domains, List<String[]> atoms,
			Map<String, ParseNode> tuple, MaterializedPredicate tuples) {
		if (tuple.size() == variables.size()) {
			for (String[] atom : atoms) {
				ParseNode x = tuple.get(atom[1]);
				ParseNode y = tuple.get(atom[2]);
				if ("=".equals(atom[0]) && x != y) return; //$NON-NLS-1$
				if ("<".equals(atom[0]) && (x == y || x.from < y.from || y.to < x.to)) return; //$NON-NLS-1$
			}
			tuples.tuples.add(new HashMap<String, ParseNode>(tuple));
			return;
		}
		String variable = variables.get(tuple.size());
		for (ParseNode node : domains.get(variable)) {
			tuple.put(variable, node);
			bind(variables, domains, atoms, tuple, tuples);
		}
		tuple.remove(variable);
	}
}
