/*
 * Tests card-to-card transfers, card activation and Solspark debits through TransferAPI on fresh
 * cards from TestDb. Transfers are either inserted as transfer_reqs rows with insertTransfer and
 * then run by trans id, or inserted and run in one call. The tests check response codes, balances
 * in card_funds or at the switch, and the status and comments left on the request row.
 */
package com.i2c.transferapi;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.i2c.solspark.SolsparkResponseObj;

class CardJobsTest {
	private static Connection conn;
	private static TransferAPI api = new TransferAPI();

	@BeforeAll
	static void connect() throws Exception {
		conn = TestDb.connect();
		// A local switch of the tests' own that maps the transfer's failure code.
		TestDb.update(conn, "insert into iso_switches values ('T_LOCAL', 'N') on conflict do nothing");
		// T_PRG cards are handled by the T_LOCAL switch.
		TestDb.update(conn, "insert into card_programs values ('T_PRG', 'T_LOCAL') on conflict do nothing");
		// Code 06 from T_LOCAL is answered as 51, which localShortBalanceFailsWithMappedCode
		// expects.
		TestDb.update(conn, "insert into switch_resp_codes values ('T_LOCAL', '06', '51', 'Declined')");
	}

	/**
	 * Status and comments of the request row joined by a bar.
	 */
	private static String request(long transId) throws Exception {
		return TestDb.value(conn, "select status_id||'|'||comments from transfer_reqs where trans_id=?", transId);
	}

	@Test
	void localCardToCardMovesAmountAndFee() throws Exception {
		String from = TestDb.card(conn, "PRG_L", 500, "C1");
		String to = TestDb.card(conn, "PRG_S", 300, "C2");
		long id = api.insertTransfer(conn, from, to, 100, "W", null, null, null, null);
		CardToCard ctc = api.cardToCardTransfer(conn, id + "", true);
		assertEquals("00", ctc.getStatus());
		// The source pays 100 and a fee of 1, so 500 becomes 399; the target gets the 100 alone,
		// 300 to 400.
		assertEquals(399, Double.parseDouble(ctc.getFromCardBalance()));
		assertEquals(400, Double.parseDouble(ctc.getToCardbalance()));
		assertEquals(1, Double.parseDouble(ctc.getFeeAmount()));
		assertEquals(399, TestDb.balance(conn, from));
		assertEquals(400, TestDb.balance(conn, to));
		// A request that is no longer pending moves nothing.
		assertEquals("06", api.cardToCardTransfer(conn, id + "", false).getStatus());
		// The rerun answers 06 and leaves the source at 399.
		assertEquals(399, TestDb.balance(conn, from));
	}

	@Test
	void localShortBalanceFailsWithMappedCode() throws Exception {
		String from = TestDb.card(conn, "T_PRG", 50, "C3");
		String to = TestDb.card(conn, "T_PRG", 0, "C4");
		long id = api.insertTransfer(conn, from, to, 100, "W", null, null, null, null);
		// 50 cannot cover 100, and the failure reaches the caller as 51 through the T_LOCAL
		// mapping; the source keeps its 50.
		assertEquals("51", api.cardToCardTransfer(conn, id + "").getStatus());
		assertEquals("F|Insufficient funds", request(id));
		assertEquals(50, TestDb.balance(conn, from));
	}

	@Test
	void switchCardToCardPostsBothCards() throws Exception {
		String from = TestDb.card(conn, "PRG_S", 400, "C5");
		String to = TestDb.card(conn, "PRG_S", 10, "C6");
		// The response's audit number is the request row's from_ref, which the query below finds
		// it by.
		SolsparkResponseObj resp = api.cardToCardTransfer(conn, from, to, 100, null);
		assertEquals("00", resp.getRespCode());
		assertFalse(resp.isError());
		// 400 less 100 and the fee of 1 is 299; the target goes from 10 to 110.
		assertEquals(299, Double.parseDouble(resp.getBalance()));
		assertEquals(110, Double.parseDouble(resp.getBalanceTo()));
		// The request row stays pending, with both balances to two decimals.
		assertEquals("P|299.00|110.00", TestDb.value(conn, "select status_id||'|'||from_balance||'|'||to_balance from transfer_reqs where from_ref=?", resp.getAuditNo()));
		assertEquals(299, TestDb.balance(conn, from));
	}

	@Test
	void switchDeclinesMarkTheRequestFailed() throws Exception {
		String poor = TestDb.card(conn, "PRG_S", 50, "C7");
		String to = TestDb.card(conn, "PRG_S", 0, "C8");
		long id = api.insertTransfer(conn, poor, to, 100, "W", null, null, null, null);
		CardToCard ctc = api.cardToCardTransfer(conn, id + "");
		assertEquals("51", ctc.getStatus());
		assertEquals("F|Insufficient funds", request(id));
		// A target the switch does not know declines the credit, and the source is posted back.
		String from = TestDb.card(conn, "PRG_S", 400, "C9");
		// The source number with its first digit made 8 gets a cards row but no card_funds row.
		String unknown = "8" + from.substring(1);
		TestDb.update(conn, "insert into cards values (?, 'PRG_S', 'C10', 'A')", unknown);
		id = api.insertTransfer(conn, from, unknown, 100, "W", null, null, null, null);
		assertEquals("14", api.cardToCardTransfer(conn, id + "").getStatus());
		assertTrue(request(id).startsWith("F|Error occurred (Error Code: 14)"));
		// The source gets back all it was debited, the CTC fee too.
		assertEquals(400, TestDb.switchBalance(conn, from));
		// A failure in the transfer marks the request failed, kept past the rollback.
		long noAmount = api.insertTransfer(conn, from, to, 100, "W", null, null, null, null);
		TestDb.update(conn, "update transfer_reqs set amount=null where trans_id=?", noAmount);
		// Auto-commit is off for the call and back on afterwards, so the read below sees only what
		// the transfer code committed itself.
		conn.setAutoCommit(false);
		assertThrows(Exception.class, () -> api.cardToCardTransfer(conn, noAmount + ""));
		conn.setAutoCommit(true);
		assertEquals("F", TestDb.value(conn, "select status_id from transfer_reqs where trans_id=?", noAmount));
	}

	@Test
	void activateCardLocallyAndAtTheSwitch() throws Exception {
		String local = TestDb.card(conn, "PRG_L", 20, "C11");
		String remote = TestDb.card(conn, "PRG_S", 30, "C12");
		TestDb.update(conn, "update cards set card_status='I' where card_no in (?, ?)", local, remote);
		// Activation answers Y once and the already-active message after that, for both cards; the
		// switch card's status becomes A.
		assertEquals("Y", api.activateCard(conn, local));
		assertEquals("Card is already active", api.activateCard(conn, local));
		assertEquals("Y", api.activateCard(conn, remote));
		assertEquals("A", TestDb.value(conn, "select card_status from cards where card_no=?", remote));
		assertEquals("Card is already active", api.activateCard(conn, remote));
	}

	@Test
	void debitSolsparkTakesAmountAndServiceFee() throws Exception {
		String local = TestDb.card(conn, "PRG_L", 100, "C13");
		assertEquals("00", api.debitSolspark(conn, local, "10", "1", "BILL_PAY", "Bill payment").getRespCode());
		// 10 and a service fee of 0.75 take 100 to 89.25; the next 100 exceeds 89.25 and gets 51.
		assertEquals(89.25, TestDb.balance(conn, local));
		assertEquals("51", api.debitSolspark(conn, local, "100", "2", "BILL_PAY", "Bill payment").getRespCode());
		String remote = TestDb.card(conn, "PRG_S", 100, "C14");
		SolsparkResponseObj resp = api.debitSolspark(conn, remote, "10", "3", "BILL_PAY", "Bill payment");
		assertEquals("00", resp.getRespCode());
		assertNotNull(resp.getTransID());
		// The switch card pays the same 10.75 and gets a transaction id.
		assertEquals(89.25, TestDb.balance(conn, remote));
		// A card number with no cards row answers 14.
		assertEquals("14", api.debitSolspark(conn, "1234", "10", "4", "BILL_PAY", "Bill payment").getRespCode());
	}

	@Test
	void solsparkDebitOnlyPostsAmountLessFee() throws Exception {
		String card = TestDb.card(conn, "PRG_S", 100, "C15");
		// A zero amount answers 00 with no balance.
		SolsparkResponseObj zero = api.solsparkDebitOnly(conn, card, 0, 1);
		assertEquals("00", zero.getRespCode());
		assertNull(zero.getBalance());
		// This call debits 50 less its fee of 2, so 100 becomes 52, which also shows the zero call
		// posted nothing.
		assertEquals(52, Double.parseDouble(api.solsparkDebitOnly(conn, card, 50, 2).getBalance()));
		// 60 with no fee exceeds the 52 left, so the answer is 51.
		assertEquals("51", api.solsparkDebitOnly(conn, card, 60, 0).getRespCode());
	}
}
