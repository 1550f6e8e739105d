package oracle.dbtools.raptor.newscriptrunner.commands.net;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The named connect entries.
 */
public class NetEntries {
	private static final NetEntries instance = new NetEntries();
	private final Map<String, String> entries = new LinkedHashMap<String, String>();

	public static NetEntries getInstance() {
		return instance;
	}

	public void add(String name, String value) {
		// A name added again replaces its value but keeps its first place in the order.
		entries.put(name, value);
	}

	/**
	 * The values of the entries whose name contains the text, ignoring case, in the order added.
	 */
	public static List<String> getMatching(String text) {
		List<String> values = new ArrayList<String>();
		for (Map.Entry<String, String> e : instance.entries.entrySet())
			if (e.getKey().toUpperCase().contains(text.toUpperCase())) values.add(e.getValue());
		return values;
	}
}
