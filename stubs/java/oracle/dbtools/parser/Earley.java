/*
 * Stand-in for the parser library's Earley recognizer, which cannot be had here.
 */
package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads a grammar of rules "head: a b | c ;" with no empty rules. Quoted symbols such as 'SELECT'
 * match a token ignoring case; identifier, digits and string_literal match token classes.
 */
public class Earley {
	public static class Rule {
		public int head;
		public int[] rhs;
	}

	public Rule[] rules;
	public String[] allSymbols;
	public Map<String, Integer> symbolIndexes = new HashMap<String, Integer>();
	private final List<List<Integer>> rulesByHead = new ArrayList<List<Integer>>();
	private final Set<String> keywords = new HashSet<String>();
	private final String[] tops;

	public Earley(String grammar, String[] tops) {
		this.tops = tops;
		List<Rule> ruleList = new ArrayList<Rule>();
		List<Integer> rhs = new ArrayList<Integer>();
		List<LexerToken> tokens = LexerToken.parse(grammar);
		int head = -1;
		for (int k = 0; k < tokens.size(); k++) {
			String s = tokens.get(k).content;
			if (k + 1 < tokens.size() && ":".equals(tokens.get(k + 1).content)) { //$NON-NLS-1$
				head = symbol(s);
				k++;
			} else if ("|".equals(s) || ";".equals(s)) { //$NON-NLS-1$ //$NON-NLS-2$
				Rule rule = new Rule();
				rule.head = head;
				rule.rhs = rhs.stream().mapToInt(Integer::intValue).toArray();
				rulesByHead.get(head).add(ruleList.size());
				ruleList.add(rule);
				rhs.clear();
			} else
				rhs.add(symbol(s));
		}
		rules = ruleList.toArray(new Rule[0]);
		allSymbols = new String[symbolIndexes.size()];
		for (Map.Entry<String, Integer> e : symbolIndexes.entrySet())
			allSymbols[e.getValue()] = e.getKey();
	}

	private int symbol(String name) {
		if (name.startsWith("'")) //$NON-NLS-1$
			keywords.add(name.substring(1, name.length() - 1).toUpperCase());
		Integer index = symbolIndexes.get(name);
		if (index == null) {
			index = symbolIndexes.size();
			symbolIndexes.put(name, index);
			rulesByHead.add(new ArrayList<Integer>());
		}
		return index;
	}

	boolean isTerminal(int symbol) {
		return rulesByHead.get(symbol).isEmpty();
	}

	boolean matches(int symbol, LexerToken token) {
		String s = allSymbols[symbol];
		if (s.startsWith("'")) //$NON-NLS-1$
			return s.substring(1, s.length() - 1).equalsIgnoreCase(token.content);
		switch (s) {
		case "identifier": //$NON-NLS-1$
			return token.type == Token.IDENTIFIER && !keywords.contains(token.content.toUpperCase())
					|| token.type == Token.DQUOTED_STRING;
		case "digits": //$NON-NLS-1$
			return token.type == Token.DIGITS;
		case "string_literal": //$NON-NLS-1$
			return token.type == Token.QUOTED_STRING;
		}
		return false;
	}

	/**
	 * Fills the matrix. Where the input stops fitting the grammar, the items found up to there stay.
	 */
	public void parse(List<LexerToken> tokens, Matrix matrix) {
		int n = tokens.size();
		// the items (origin, rule, position) that have read up to each token
		List<List<int[]>> sets = new ArrayList<List<int[]>>();
		for (int j = 0; j <= n; j++)
			sets.add(new ArrayList<int[]>());
		for (String top : tops)
			for (int r : rulesByHead.get(symbolIndexes.get(top)))
				add(matrix, sets, 0, 0, r, 0);
		for (int j = 0; j <= n && !sets.get(j).isEmpty(); j++) {
			List<int[]> set = sets.get(j);
			for (int k = 0; k < set.size(); k++) {
				int[] item = set.get(k);
				Rule rule = rules[item[1]];
				if (item[2] < rule.rhs.length) {
					int next = rule.rhs[item[2]];
					for (int r : rulesByHead.get(next))
						add(matrix, sets, j, j, r, 0);
					if (isTerminal(next) && j < n && matches(next, tokens.get(j)))
						add(matrix, sets, j + 1, item[0], item[1], item[2] + 1);
				} else
					// no empty rules, so the origin's set is finished
					for (int[] waiting : sets.get(item[0])) {
						Rule w = rules[waiting[1]];
						if (waiting[2] < w.rhs.length && w.rhs[waiting[2]] == rule.head)
							add(matrix, sets, j, waiting[0], waiting[1], waiting[2] + 1);
					}
			}
		}
	}

	private static void add(Matrix matrix, List<List<int[]>> sets, int j, int origin, int rule, int position) {
		if (matrix.cell(origin, j).add(rule, position))
			sets.get(j).add(new int[] { origin, rule, position });
	}
}
