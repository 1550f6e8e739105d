package oracle.dbtools.raptor.newscriptrunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The lines of the command being typed, and after them the line being edited.
 */
public class SQLPlusBuffer {
	private final List<String> lines = new ArrayList<String>();
	private CharSequence editLine = ""; //$NON-NLS-1$

	/**
	 * The line being edited, read live at each call.
	 */
	public void setEditLine(CharSequence line) {
		// This holds the object it is given, so text edited in place, such as a StringBuilder's,
		// shows in getBufferString() at each call.
		editLine = line;
	}

	/** Adds a finished line. */
	public void add(String line) {
		lines.add(line);
	}

	public void clear() {
		lines.clear();
	}

	public List<String> getLines() {
		// This is the live list, not a copy; SqlCli reads it to tell whether a command has begun.
		return lines;
	}

	/**
	 * The index of the edited line, which is the number of lines before it.
	 */
	public int getCurrentLine() {
		return lines.size();
	}

	/**
	 * All lines, the edited one last, joined with newlines.
	 */
	public String getBufferString() {
		StringBuilder sb = new StringBuilder();
		for (String line : lines)
			sb.append(line).append('\n');
		// Lines "select *" and the edited line "from e" give "select *\nfrom e". With no lines,
		// this gives the edited line alone.
		return sb.append(editLine).toString();
	}

	/**
	 * The offset in getBufferString() of the column cursor of the line.
	 */
	public int getBufferCursor(int line, int cursor) {
		for (int i = 0; i < line; i++)
			cursor += lines.get(i).length() + 1;
		return cursor;
	}
}
