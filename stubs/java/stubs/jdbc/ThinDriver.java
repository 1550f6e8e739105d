/*
 * Stand-in for the database server and its JDBC driver, which cannot be had here. It takes
 * jdbc:oracle:thin: URLs and opens no network connection: each service name (the URL's last part)
 * is an in-memory H2 database in Oracle mode, made on the first connection from hr.sql beside this
 * class, owned by the user that connects first and kept while the program runs.
 */
package stubs.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

public class ThinDriver implements Driver {
	private static final String PREFIX = "jdbc:oracle:thin:"; //$NON-NLS-1$
	private static final Set<String> made = new HashSet<String>();

	static {
		try {
			DriverManager.registerDriver(new ThinDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) return null;
		String service = url.substring(Math.max(url.lastIndexOf('/'), Math.max(url.lastIndexOf(':'), url.lastIndexOf('@'))) + 1);
		Connection h2 = DriverManager.getConnection("jdbc:h2:mem:" + service + ";MODE=Oracle;DB_CLOSE_DELAY=-1", info); //$NON-NLS-1$ //$NON-NLS-2$
		synchronized (made) {
			if (made.add(service))
				h2.createStatement().execute("RUNSCRIPT FROM 'classpath:stubs/jdbc/hr.sql'"); //$NON-NLS-1$
		}
		// the driver takes :name binds, H2 takes ?
		return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class }, (proxy, method, args) -> {
			if ("prepareStatement".equals(method.getName())) //$NON-NLS-1$
				args[0] = ((String) args[0]).replaceAll(":\\w+", "?"); //$NON-NLS-1$ //$NON-NLS-2$
			try {
				return method.invoke(h2, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	@Override
	public boolean acceptsURL(String url) {
		return url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		// Fixed at 1 here; the real driver reports its own release number.
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		// Always false in this stub, while the real thin driver reports true.
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
