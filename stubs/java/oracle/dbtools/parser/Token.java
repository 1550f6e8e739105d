/*
 * Stand-in for the parser library's token types, which cannot be had here.
 */
package oracle.dbtools.parser;

public enum Token {
	IDENTIFIER, DQUOTED_STRING, QUOTED_STRING, DIGITS, OPERATION
}
