/*
 * Stand-in for the parser library's query results, which cannot be had here.
 */
package oracle.dbtools.arbori;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.parser.ParseNode;

/**
 * The tuples of nodes that satisfy one named predicate.
 */
public class MaterializedPredicate {
	final List<Map<String, ParseNode>> tuples = new ArrayList<Map<String, ParseNode>>();

	public int cardinality() {
		return tuples.size();
	}

	public ParseNode getAttribute(int i, String variable) {
		return tuples.get(i).get(variable);
	}
}
