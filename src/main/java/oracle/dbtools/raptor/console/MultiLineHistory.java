package oracle.dbtools.raptor.console;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jline.console.history.MemoryHistory;

/**
 * The console's history. A command's lines are kept as one entry, joined with newlines; a command
 * whose first word is listed by SET NOHISTORY is not kept.
 */
public class MultiLineHistory extends MemoryHistory {
	private static final MultiLineHistory instance = new MultiLineHistory();
	private List<String> noHistory = new ArrayList<String>();

	public static MultiLineHistory getInstance() {
		return instance;
	}

	/**
	 * The comma-separated keywords; empty keeps every command.
	 */
	public void setNoHistory(String keywords) {
		// Keywords are not trimmed, so "drop, select" lists " select", which no first word equals.
		// Null keywords throw NullPointerException. An empty string lists only "", which matches
		// only a blank command.
		noHistory = Arrays.asList(keywords.toLowerCase().split(",")); //$NON-NLS-1$
	}

	@Override
	public void add(CharSequence item) {
		// The split is at white space or ; with a limit of 2, so words[0] is the first word. For
		// example, "DROP table x;" and "drop;" both give drop.
		String[] words = item.toString().trim().toLowerCase().split("[\\s;]+", 2); //$NON-NLS-1$
		if (!noHistory.contains(words[0])) super.add(item);
	}

	/**
	 * The kept commands, oldest first.
	 */
	public List<HistoryItem> getHistory() {
		List<HistoryItem> items = new ArrayList<HistoryItem>();
		// Each entry is split back into lines at \n; split drops trailing empty lines.
		for (Entry entry : this)
			items.add(new HistoryItem(Arrays.asList(entry.value().toString().split("\n")))); //$NON-NLS-1$
		return items;
	}
}
