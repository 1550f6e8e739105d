package oracle.dbtools.raptor.newscriptrunner.commands;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings with no SET command, such as coloredComplete and debugComplete.
 */
public class HiddenParameters {
	/**
	 * This map is static and shared, so a value that is put stays for every later reader; tests
	 * remove what they put.
	 */
	public static Map<String, Object> parameters = new HashMap<String, Object>();
}
