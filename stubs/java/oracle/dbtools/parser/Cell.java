/*
 * Stand-in for the parser library's Earley cell, which cannot be had here.
 */
package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.util.Service;

/**
 * The items, each a rule and a position in it, that began at one token and have read up to another.
 */
public class Cell {
	private final List<Long> items = new ArrayList<Long>();

	public int size() {
		return items.size();
	}

	public int getRule(int k) {
		return Service.lX(items.get(k));
	}

	public int getPosition(int k) {
		return Service.lY(items.get(k));
	}

	boolean contains(int rule, int position) {
		return items.contains(Service.lPair(rule, position));
	}

	/** False when the item was there already. */
	boolean add(int rule, int position) {
		if (contains(rule, position)) return false;
		return items.add(Service.lPair(rule, position));
	}
}
