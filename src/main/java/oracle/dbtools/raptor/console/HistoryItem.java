package oracle.dbtools.raptor.console;

import java.util.List;

/**
 * A command that the history keeps.
 */
public class HistoryItem {
	private final List<String> buffer;

	public HistoryItem(List<String> buffer) {
		// Keeps the list it is given, not a copy, so later changes to that list show here.
		this.buffer = buffer;
	}

	/** The command's lines. */
	public List<String> getBuffer() {
		return buffer;
	}
}
