package oracle.dbtools.raptor.newscriptrunner;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

/**
 * The console's state: its settings, its connection and the command being typed.
 */
public class ScriptRunnerContext {
	private final Map<String, Object> properties = new HashMap<String, Object>();
	private final SQLPlusBuffer buffer = new SQLPlusBuffer();
	/**
	 * This stays null until set. SqlCli leaves it null when login fails and checks for null before
	 * closing it.
	 */
	private Connection baseConnection = null;

	public Object getProperty(String key) {
		return properties.get(key);
	}

	public void putProperty(String key, Object value) {
		properties.put(key, value);
	}

	/**
	 * Prints to standard output as is; no newline is added.
	 */
	public void write(String s) {
		// This flushes at each call, so text without a newline shows at once. Tests override this
		// method to capture the text.
		System.out.print(s);
		System.out.flush();
	}

	public Connection getBaseConnection() {
		return baseConnection;
	}

	public void setBaseConnection(Connection conn) {
		baseConnection = conn;
	}

	public SQLPlusBuffer getSQLPlusBuffer() {
		// This is one buffer for the context's whole life; SqlCli clears it after each command
		// rather than replacing it.
		return buffer;
	}
}
