package com.i2c.transferapi;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.i2c.transferapi.util.DatabaseHandler;

/**
 * Reaches the database stand-in that stubs/start-db.sh started, as the program does, and makes
 * the rows a test needs.
 */
public class TestDb {
	private static boolean started;
	/**
	 * Clock milliseconds mod 10^9 times 1000 keep card numbers of separate runs apart; added to
	 * 9000000000000000 the number stays at 16 digits.
	 */
	private static long lastCard = System.currentTimeMillis() % 1000000000L * 1000;

	public static synchronized Connection connect() throws SQLException {
		// Initialises the pool only once per JVM.
		if (!started) {
			DatabaseHandler.init("jdbc:informix-sqli://localhost:5432/cards", "root", "DB_PASSWORD", "com.informix.jdbc.IfxDriver", 1);
			started = true;
		}
		return DatabaseHandler.getConnection();
	}

	/** A new active card on the program, with a funds row and an account. */
	public static synchronized String card(Connection conn, String cardPrgId, double balance, String userId) throws SQLException {
		String cardNo = String.valueOf(9000000000000000L + ++lastCard);
		update(conn, "insert into cards values (?, ?, ?, 'A')", cardNo, cardPrgId, userId);
		update(conn, "insert into card_funds values (?, ?)", cardNo, balance);
		// The account number is "A" and the card's last eight digits.
		update(conn, "insert into card_accounts values (?, ?)", cardNo, "A" + cardNo.substring(8));
		return cardNo;
	}

	public static int update(Connection conn, String sql, Object... params) throws SQLException {
		try (PreparedStatement stmt = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			return stmt.executeUpdate();
		}
	}

	public static String value(Connection conn, String sql, Object... params) throws SQLException {
		try (PreparedStatement stmt = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			ResultSet rs = stmt.executeQuery();
			// Gives null when no row matches; balance() then throws, since Double.parseDouble
			// rejects null.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	public static double balance(Connection conn, String cardNo) throws SQLException {
		return Double.parseDouble(value(conn, "select card_balance from card_funds where card_no=?", cardNo));
	}

	/** The card's balance at the switch, read by a posting that nets to zero. */
	public static double switchBalance(Connection conn, String cardNo) {
		// An amount of 0.5 less a fee of 0.5 posts zero, so the switch balance is read unchanged;
		// an amount of 0 posts nothing and gives no balance.
		return Double.parseDouble(new TransferAPI().solsparkDebitOnly(conn, cardNo, 0.5, 0.5).getBalance());
	}
}
