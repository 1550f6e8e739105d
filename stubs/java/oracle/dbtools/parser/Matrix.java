/*
 * Stand-in for the parser library's Earley matrix, which cannot be had here.
 */
package oracle.dbtools.parser;

import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.util.Service;

public class Matrix {
	private final Map<Long, Cell> cells = new HashMap<Long, Cell>();

	/**
	 * The items that began at token i and have read up to token j, or null.
	 */
	public Cell get(int i, int j) {
		return cells.get(Service.lPair(i, j));
	}

	Cell cell(int i, int j) {
		return cells.computeIfAbsent(Service.lPair(i, j), k -> new Cell());
	}
}
