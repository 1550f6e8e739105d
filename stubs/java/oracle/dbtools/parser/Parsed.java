/*
 * Stand-in for the parser library's parse result, which cannot be had here.
 */
package oracle.dbtools.parser;

import java.util.List;

public class Parsed {
	private final String input;
	private final Earley earley;
	private final List<LexerToken> src;
	private final Matrix matrix = new Matrix();
	private ParseNode root;

	/**
	 * The third argument is not used.
	 */
	public Parsed(String input, Earley earley, Object unused) {
		this.input = input;
		this.earley = earley;
		this.src = LexerToken.parse(input);
		earley.parse(src, matrix);
	}

	public String getInput() {
		return input;
	}

	public List<LexerToken> getSrc() {
		return src;
	}

	public Matrix getMatrix() {
		return matrix;
	}

	public Earley getEarley() {
		return earley;
	}

	/**
	 * From token 0, the longest complete item that starts there becomes a node, then the same from
	 * where it ends; a token where nothing complete starts is skipped.
	 */
	public ParseNode getRoot() {
		if (root == null) {
			root = new ParseNode(0, src.size());
			for (int i = 0; i < src.size();) {
				int j = src.size();
				while (i < j && complete(-1, i, j) < 0)
					j--;
				if (i == j) {
					i++;
					continue;
				}
				// the last item completed there is the top of its unit rules
				root.children.add(node(earley.rules[complete(-1, i, j)].head, i, j));
				i = j;
			}
		}
		return root;
	}

	/**
	 * The last complete rule over tokens i to j whose head is the symbol (any, when -1), or -1.
	 */
	private int complete(int symbol, int i, int j) {
		int found = -1;
		Cell cell = matrix.get(i, j);
		for (int k = 0; cell != null && k < cell.size(); k++) {
			Earley.Rule rule = earley.rules[cell.getRule(k)];
			if (cell.getPosition(k) == rule.rhs.length && (symbol < 0 || rule.head == symbol)) found = cell.getRule(k);
		}
		return found;
	}

	private boolean derives(int symbol, int i, int j) {
		if (earley.isTerminal(symbol)) return j == i + 1 && earley.matches(symbol, src.get(i));
		return 0 <= complete(symbol, i, j);
	}

	/**
	 * The symbol's derivation over tokens i to j. A symbol and the one its unit rule names are one
	 * node.
	 */
	private ParseNode node(int symbol, int i, int j) {
		ParseNode node = new ParseNode(i, j);
		int[] rhs = { symbol };
		int chosen = -1;
		while (rhs.length == 1 && node.symbols.add(rhs[0])) {
			if (earley.isTerminal(rhs[0])) return node;
			chosen = complete(rhs[0], i, j);
			rhs = earley.rules[chosen].rhs;
		}
		int end = j;
		for (int p = rhs.length - 1; 0 <= p; p--) {
			// where rhs[p] begins: it derives the tokens up to end, and what comes before it is an item
			int m = p == 0 ? i : end - 1;
			while (!derives(rhs[p], m, end) || 0 < p && (matrix.get(i, m) == null || !matrix.get(i, m).contains(chosen, p)))
				m--;
			node.children.add(0, node(rhs[p], m, end));
			end = m;
		}
		return node;
	}
}
