/*
 * Stand-in for the parser library's keyword statistics, which cannot be had here. No documentation
 * can be harvested here, so the map of frequencies is empty.
 */
package oracle.dbtools.parser.plsql.doc;

import java.util.Collections;
import java.util.Map;

public class HarvestDoc {
	/**
	 * Keyed by Service.lPair(symbol, head); empty here.
	 */
	public static Map<Long, Integer> getFrequencies() {
		return Collections.emptyMap();
	}
}
