/*
 * Reads one terminal line through a new jline ConsoleReader, pausing SqlCli.ExitThread's listening
 * during the read; one overload echoes a mask character instead of typed input.
 */
package oracle.dbtools.raptor.scriptrunner.cmdline.handlers;

import java.io.IOException;

import jline.console.ConsoleReader;

import oracle.dbtools.raptor.scriptrunner.cmdline.SqlCli;

public class UseNewConsoleReader {

	public static String readLine(String prompt, char hide) throws IOException {
		SqlCli.ExitThread.stopListening();
		try {
		ConsoleReader consoleReader = new ConsoleReader();
		return consoleReader.readLine(prompt, hide);
		} finally {
			// Runs even when the read throws, so listening always resumes.
			SqlCli.ExitThread.resumeListening();
		}
	}

	public static String readLine(String prompt) throws IOException {
		SqlCli.ExitThread.stopListening();
		try {
		ConsoleReader consoleReader = new ConsoleReader();
		return consoleReader.readLine(prompt);
		} finally {
			SqlCli.ExitThread.resumeListening();
		}
	}
	
}
