package oracle.dbtools.raptor.newscriptrunner;

/**
 * A finished command.
 */
public interface ISQLCommand {
	/** The command, trimmed. */
	String getSql();

	/** The command as typed. */
	String getSQLOrig();

	static ISQLCommand of(String orig) {
		return new ISQLCommand() {
			public String getSql() {
				// This trims at each call. A null text throws here, not in of().
				return orig.trim();
			}

			public String getSQLOrig() {
				return orig;
			}
		};
	}
}
