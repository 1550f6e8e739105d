package oracle.dbtools.raptor.newscriptrunner;

/**
 * A command that has help text.
 */
public interface IHelp {
	String getCommand();

	String getHelp();

	boolean isSqlPlus();
}
