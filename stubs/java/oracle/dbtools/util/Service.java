/*
 * Stand-in for the parser library's utility class, which cannot be had here.
 */
package oracle.dbtools.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Service {
	/**
	 * The text of the resource named beside the class.
	 */
	public static String readFile(Class<?> c, String name) throws IOException {
		try (InputStream in = c.getResourceAsStream(name)) {
			if (in == null) throw new IOException("no resource " + name); //$NON-NLS-1$
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Packs two ints in a long: x in the high half, y in the low half.
	 */
	public static long lPair(int x, int y) {
		return ((long) x << 32) | (y & 0xFFFFFFFFL);
	}

	public static int lX(long pair) {
		return (int) (pair >> 32);
	}

	public static int lY(long pair) {
		return (int) pair;
	}
}
