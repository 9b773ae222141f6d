/*
 * Stand-in for the Informix JDBC driver, which cannot be had here: PostgreSQL stands in for the
 * Informix server. It accepts jdbc:informix-sqli://HOST:PORT/DB[:informixserver=NAME], opens
 * jdbc:postgresql://HOST:PORT/DB?stringtype=unspecified with the same user and password, and hands
 * that connection back behind a proxy that rewrites only the SQL given to prepareCall and
 * prepareStatement: EXECUTE PROCEDURE name(args) becomes select * from name(args), with named
 * arguments p=? as p => ?, and the keyword Today becomes current_date.
 */
package com.informix.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IfxDriver implements Driver {
	private static final String PREFIX = "jdbc:informix-sqli://";
	private static final Pattern PROCEDURE = Pattern.compile("(?is)^\\s*execute\\s+procedure\\s+(\\w+)\\s*\\((.*)\\)\\s*$");
	private static final Pattern NAMED_ARGUMENT = Pattern.compile("(\\w+)\\s*=\\s*");
	private static final Pattern TODAY = Pattern.compile("(?i)\\btoday\\b");

	static {
		try {
			DriverManager.registerDriver(new IfxDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String hostAndDb = url.substring(PREFIX.length());
		// The informixserver part after the database name is dropped and never used in this stub,
		// unlike the Informix driver, which uses it to choose the database server instance.
		int server = hostAndDb.indexOf(':', hostAndDb.indexOf('/'));
		if (server > -1) {
			hostAndDb = hostAndDb.substring(0, server);
		}
		final Connection target = DriverManager.getConnection("jdbc:postgresql://" + hostAndDb + "?stringtype=unspecified", info);
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class}, (proxy, method, args) -> {
			if (method.getName().equals("equals")) {
				return proxy == args[0];
			}
			if ((method.getName().equals("prepareCall") || method.getName().equals("prepareStatement")) && args[0] instanceof String) {
				args[0] = rewrite((String) args[0]);
			}
			try {
				return method.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	static String rewrite(String sql) {
		Matcher procedure = PROCEDURE.matcher(sql);
		if (procedure.matches()) {
			sql = "select * from " + procedure.group(1) + "(" + NAMED_ARGUMENT.matcher(procedure.group(2)).replaceAll("$1 => ") + ")";
		}
		return TODAY.matcher(sql).replaceAll("current_date");
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
