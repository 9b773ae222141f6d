/*
 * Plain stand-in for the payment switch's client, which cannot be had here. It keeps each card's
 * balance at the switch in memory for the life of the JVM: a card it has not seen starts from its
 * card_funds.card_balance, read through the connection it was given. A posting adds the signed
 * amount and answers "00" with the new balance, a new transaction id and fee "0"; a posting that
 * would take the balance below zero answers "51" and changes nothing; a card with no funds row
 * answers "14".
 */
package com.i2c.solspark;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class SolsparkHandler {
	private	static	final	Map<String, BigDecimal>	balances = new HashMap<String, BigDecimal>();
	private	static	long	lastTransId = 0;
	private	Connection		dbConn;

	public SolsparkHandler(Connection dbConn) {
		this.dbConn = dbConn;
	}

	public SolsparkResponseObj activateCard(String switchId, String cardNo) throws SQLException {
		return post(cardNo, BigDecimal.ZERO);
	}

	public SolsparkResponseObj addCardFunds(String switchId, String amount, String cardNo, String accountNo) throws SQLException {
		return post(cardNo, new BigDecimal(amount));
	}

	private SolsparkResponseObj post(String cardNo, BigDecimal amount) throws SQLException {
		SolsparkResponseObj ret = new SolsparkResponseObj();
		synchronized (balances) {
			BigDecimal balance = balances.containsKey(cardNo) ? balances.get(cardNo) : readBalance(cardNo);
			if (balance == null) {
				ret.setRespCode("14");
				ret.setRespDesc("Unknown card");
				return ret;
			}
			balance = balance.add(amount);
			if (balance.signum() < 0) {
				ret.setRespCode("51");
				ret.setRespDesc("Insufficient funds");
				return ret;
			}
			balances.put(cardNo, balance);
			ret.setRespCode("00");
			ret.setRespDesc("Approved");
			ret.setBalance(balance.toPlainString());
			ret.setTransID(String.valueOf(++lastTransId));
			ret.setFeeAmount("0");
		}
		return ret;
	}

	private BigDecimal readBalance(String cardNo) throws SQLException {
		PreparedStatement stmt = dbConn.prepareStatement("select card_balance from card_funds where card_no=?");
		try {
			stmt.setString(1, cardNo);
			ResultSet rs = stmt.executeQuery();
			return rs.next() ? rs.getBigDecimal(1) : null;
		} finally {
			stmt.close();
		}
	}
}
