/*
 * Stand-in for the parser library's lexer, which cannot be had here.
 */
package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.List;

public class LexerToken {
	public String content;
	public Token type;
	/** Character offsets in the input, end exclusive. */
	public int begin;
	public int end;

	LexerToken(String input, int begin, int end, Token type) {
		this.content = input.substring(begin, end);
		this.begin = begin;
		this.end = end;
		this.type = type;
	}

	/**
	 * The tokens of the input; white space and comments are dropped. An unclosed quote runs to the
	 * end.
	 */
	public static List<LexerToken> parse(String input) {
		List<LexerToken> tokens = new ArrayList<LexerToken>();
		int n = input.length();
		int i = 0;
		while (i < n) {
			char c = input.charAt(i);
			int j = i + 1;
			Token type = Token.OPERATION;
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			} else if (input.startsWith("--", i)) { //$NON-NLS-1$
				j = input.indexOf('\n', i);
				i = j < 0 ? n : j;
				continue;
			} else if (input.startsWith("/*", i)) { //$NON-NLS-1$
				j = input.indexOf("*/", i + 2); //$NON-NLS-1$
				i = j < 0 ? n : j + 2;
				continue;
			} else if (Character.isLetter(c)) {
				while (j < n && (Character.isLetterOrDigit(input.charAt(j)) || "_$#".indexOf(input.charAt(j)) >= 0)) //$NON-NLS-1$
					j++;
				type = Token.IDENTIFIER;
			} else if (Character.isDigit(c)) {
				while (j < n && Character.isDigit(input.charAt(j)))
					j++;
				type = Token.DIGITS;
			} else if (c == '\'' || c == '"') {
				j = input.indexOf(c, i + 1);
				j = j < 0 ? n : j + 1;
				type = c == '"' ? Token.DQUOTED_STRING : Token.QUOTED_STRING;
			}
			tokens.add(new LexerToken(input, i, j, type));
			i = j;
		}
		return tokens;
	}

	/**
	 * The index of the first token that ends at or after the position, else the number of tokens.
	 */
	public static int char2lex(List<LexerToken> tokens, int pos) {
		for (int i = 0; i < tokens.size(); i++)
			if (pos <= tokens.get(i).end) return i;
		return tokens.size();
	}
}
