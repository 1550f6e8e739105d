/*
 * Stand-in for the parser library's parse tree node, which cannot be had here.
 */
package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Tokens from to to (exclusive), with every symbol that derives them.
 */
public class ParseNode {
	public int from;
	public int to;
	final Set<Integer> symbols = new TreeSet<Integer>();
	final List<ParseNode> children = new ArrayList<ParseNode>();

	ParseNode(int from, int to) {
		this.from = from;
		this.to = to;
	}

	public List<ParseNode> children() {
		return children;
	}

	public boolean contains(int symbol) {
		return symbols.contains(symbol);
	}
}
