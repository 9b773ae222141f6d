/*
 * Tests ACH processing and confirmation through TransferAPI against the shared test database. Each
 * test makes fresh cards with TestDb.card and inserts ACH rows through the ach helper. It then
 * checks response codes, balances in card_funds or at the switch, and the status and comments left
 * on the transfer_achs row. employerAch and withoutFee edit a row after it is inserted, so they
 * must run after ach and before processAchTransfer. The worked balances fix the fees: 2 on a
 * withdrawal and 1.5 on a completed deposit.
 */
package com.i2c.transferapi;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.i2c.solspark.SolsparkResponseObj;

class AchJobsTest {
	/**
	 * One connection and one API object serve every test; conn is set once in connect.
	 */
	private static Connection conn;
	private static TransferAPI api = new TransferAPI();

	@BeforeAll
	static void connect() throws Exception {
		conn = TestDb.connect();
	}

	/**
	 * Returns the new trans id as a string, the form processAchTransfer and confirmAchTransfer
	 * take. In these tests achType "1" is a deposit and "2" a withdrawal.
	 */
	private static String ach(String cardNo, String achType, double amount) {
		return api.insertAchTransfer(achType, cardNo, "John Doe", "77001", "CHECKING", "First Bank", "021000021", amount, "12/01/2026", "W", null, null, null, conn) + "";
	}

	/** An ACH row whose fee is charged to the employer card of its funds batch. */
	private static String employerAch(String cardNo, String employer, String achType, double amount) throws Exception {
		// The employer card's last six digits become the funds batch number, so each employer card
		// has its own batch; 9000001234567890 gives 567890.
		int batch = Integer.parseInt(employer.substring(10));
		TestDb.update(conn, "insert into funds_load_batchs values (?, ?)", batch, employer);
		String id = ach(cardNo, achType, amount);
		// Tying the row to the batch with sr_no 1 is what points its fee at the employer card.
		TestDb.update(conn, "update transfer_achs set funds_batch_no=?, sr_no=1 where trans_id=?", batch, Integer.parseInt(id));
		return id;
	}

	/** Makes the ACH row a web-service request whose log switches its fees off. */
	private static void withoutFee(String id) throws Exception {
		// The serial is the id plus 700000, so each row's request chain has its own key; id 42
		// gives 700042.
		int serial = Integer.parseInt(id) + 700000;
		// The chain runs from the row's dr_trace_audit_no, T followed by the id, to
		// trans_requests, then by serial to iso_finance_msgs and ws_req_logs, whose N flag turns
		// the fees off.
		TestDb.update(conn, "update transfer_achs set dr_trace_audit_no=? where trans_id=?", "T" + id, Integer.parseInt(id));
		TestDb.update(conn, "insert into trans_requests values (?, ?)", "T" + id, serial);
		TestDb.update(conn, "insert into iso_finance_msgs values (?, 'H')", serial);
		TestDb.update(conn, "insert into ws_req_logs values (?, 'N')", serial);
	}

	/**
	 * Status and comments joined by a bar, as in F|Insufficient funds.
	 */
	private static String row(String transId) throws Exception {
		return TestDb.value(conn, "select status_id||'|'||comments from transfer_achs where trans_id=?", Integer.parseInt(transId));
	}

	@Test
	void localWithdrawalIsDebitedWithFee() throws Exception {
		String card = TestDb.card(conn, "PRG_L", 500, "A1");
		String id = ach(card, "2", 100);
		CardToCard ctc = api.processAchTransfer(conn, id);
		assertEquals("00", ctc.getStatus());
		// 500 less 100 and a fee of 2 leaves 398.
		assertEquals(398, Double.parseDouble(ctc.getFromCardBalance()));
		// processAchTransfer hands the connection back in auto-commit mode.
		assertTrue(conn.getAutoCommit());
		assertEquals("P|ACH transfer sent to the bank", row(id));
		// A short balance is refused and the row marked failed.
		String shortId = ach(card, "2", 397);
		// 397 plus the fee of 2 is 399, one more than the 398 left, so it is declined with 51.
		assertEquals("51", api.processAchTransfer(conn, shortId).getStatus());
		assertEquals("F|Insufficient funds", row(shortId));
		// An id with no ACH row answers 12, and none of these failures moved the balance.
		assertEquals("12", api.processAchTransfer(conn, "999999").getStatus());
		assertEquals(398, TestDb.balance(conn, card));
	}

	@Test
	void switchWithdrawalChargesCardOrEmployer() throws Exception {
		String card = TestDb.card(conn, "PRG_S", 400, "A2");
		String id = ach(card, "2", 100);
		assertEquals("00", api.processAchTransfer(conn, id).getStatus());
		// The switch card pays the same 100 plus 2: 400 becomes 298.
		assertEquals(298, TestDb.balance(conn, card));
		String employer = TestDb.card(conn, "PRG_S", 50, "A3");
		id = employerAch(card, employer, "2", 100);
		// With the employer batch the card pays only the amount, 298 to 198, and the employer card
		// pays the fee of 2, 50 to 48.
		CardToCard ctc = api.processAchTransfer(conn, id, true);
		assertEquals("00", ctc.getStatus());
		assertEquals(2, Double.parseDouble(ctc.getFeeAmount()));
		assertEquals(198, TestDb.balance(conn, card));
		assertEquals(48, TestDb.balance(conn, employer));
		// An employer that cannot pay the fee fails the transfer, and the card is posted back once.
		String poorEmployer = TestDb.card(conn, "PRG_S", 1, "A9");
		id = employerAch(card, poorEmployer, "2", 100);
		// The employer holds 1, short of the fee of 2, so the whole transfer fails with 51.
		assertEquals("51", api.processAchTransfer(conn, id, true).getStatus());
		assertEquals("F|Insufficient funds", row(id));
		// Read at the switch, the card is back at 198, its balance before this transfer, so its
		// debit was reversed exactly once.
		assertEquals(198, TestDb.switchBalance(conn, card));
		assertEquals(1, TestDb.switchBalance(conn, poorEmployer));
		// A failure in the transfer marks the row failed, kept past the rollback.
		String noAmount = ach(card, "2", 100);
		// With no amount the processing throws, yet the F status must still be stored afterwards.
		TestDb.update(conn, "update transfer_achs set amount=null where trans_id=?", Integer.parseInt(noAmount));
		assertThrows(Exception.class, () -> api.processAchTransfer(conn, noAmount));
		assertEquals("F", TestDb.value(conn, "select status_id from transfer_achs where trans_id=?", Integer.parseInt(noAmount)));
	}

	@Test
	void processAchTransferFromAccountDetails() throws Exception {
		String card = TestDb.card(conn, "PRG_L", 200, "A4");
		// Inserts and processes in one call. The new row's trans id comes back as the audit
		// number, and 200 less 50 and 2 gives 148.
		SolsparkResponseObj resp = api.processAchTransfer("2", card, "John Doe", "77001", "CHECKING", "First Bank", "021000021", 50, null, conn);
		assertEquals("00", resp.getRespCode());
		assertEquals(148, Double.parseDouble(resp.getBalance()));
		assertEquals("P", TestDb.value(conn, "select status_id from transfer_achs where trans_id=?", Integer.parseInt(resp.getAuditNo())));
		// A row that cannot be stored, here a ten-digit routing number, is not processed.
		assertThrows(Exception.class, () -> api.processAchTransfer("2", card, "John Doe", "77001", "CHECKING", "First Bank", "0210000210", 50, null, conn));
		// The failed insert left the balance untouched.
		assertEquals(148, TestDb.balance(conn, card));
	}

	@Test
	void confirmCompletesOrReturnsLocalTransfers() throws Exception {
		String card = TestDb.card(conn, "PRG_L", 500, "A5");
		String deposit = ach(card, "1", 100);
		api.processAchTransfer(conn, deposit);
		CardToCard done = api.confirmAchTransfer(conn, deposit, "R00");
		assertEquals("C", done.getStatus());
		// The completed deposit credits 100 less 1.5: 500 becomes 598.5.
		assertEquals(598.5, Double.parseDouble(done.getFromCardBalance()));
		String withdrawal = ach(card, "2", 100);
		api.processAchTransfer(conn, withdrawal);
		// 598.5 less 100 and the fee of 2 is 496.5.
		assertEquals(496.5, TestDb.balance(conn, card));
		assertEquals("R", api.confirmAchTransfer(conn, withdrawal, "R01").getStatus());
		// The returned withdrawal gives back 85, from 496.5 to 581.5, which is less than the 102
		// taken.
		assertEquals(581.5, TestDb.balance(conn, card));
		String bounced = ach(card, "1", 100);
		api.processAchTransfer(conn, bounced);
		api.confirmAchTransfer(conn, bounced, "R02");
		// Across processing and the R02 return the balance falls by 10, from 581.5 to 571.5. The
		// row is left R with the return code in its comments.
		assertEquals(571.5, TestDb.balance(conn, card));
		assertEquals("R|ACH transfer returned by the bank (R02)", row(bounced));
	}

	@Test
	void webServiceRequestWithoutFee() throws Exception {
		String card = TestDb.card(conn, "PRG_L", 0, "A6");
		String id = ach(card, "1", 100);
		withoutFee(id);
		api.processAchTransfer(conn, id);
		api.confirmAchTransfer(conn, id, "R00");
		// Without fees the deposit credits the full 100 to a card that held 0.
		assertEquals(100, TestDb.balance(conn, card));
		// A returned withdrawal at the switch gives the whole amount back.
		String remote = TestDb.card(conn, "PRG_S", 400, "A10");
		String withdrawal = ach(remote, "2", 100);
		withoutFee(withdrawal);
		api.processAchTransfer(conn, withdrawal, false);
		// There is no withdrawal fee, so 400 becomes 300, and the R01 return restores the whole
		// 400, unlike the 85 given back on the fee-charged return.
		assertEquals(300, TestDb.balance(conn, remote));
		assertEquals("R", api.confirmAchTransfer(conn, withdrawal, "R01").getStatus());
		assertEquals(400, TestDb.balance(conn, remote));
	}

	@Test
	void confirmAtTheSwitch() throws Exception {
		String card = TestDb.card(conn, "PRG_S", 5, "A7");
		String deposit = ach(card, "1", 100);
		api.processAchTransfer(conn, deposit);
		assertEquals("C", api.confirmAchTransfer(conn, deposit, "R00").getStatus());
		// 5 plus 100 less the 1.5 fee is 103.5.
		assertEquals(103.5, TestDb.balance(conn, card));
		String poor = TestDb.card(conn, "PRG_S", 5, "A8");
		String bounced = ach(poor, "1", 100);
		api.processAchTransfer(conn, bounced);
		// The return fee does not fit the switch balance, so the switch declines it.
		CardToCard declined = api.confirmAchTransfer(conn, bounced, "R02");
		// The confirm answers F while the row is still marked R with the reason in its comments,
		// and the balance stays 5.
		assertEquals("F", declined.getStatus());
		assertEquals("R|Insufficient funds at the switch", row(bounced));
		assertEquals(5, TestDb.balance(conn, poor));
		// An employer that cannot pay the load fee returns the deposit, and the card's credit is posted back.
		String poorEmployer = TestDb.card(conn, "PRG_S", 1, "A11");
		String employed = employerAch(card, poorEmployer, "1", 100);
		api.processAchTransfer(conn, employed);
		// The employer's 1 cannot cover the load fee, so the confirm fails, and at the switch the
		// card is back at 103.5, its balance before this deposit.
		assertEquals("F", api.confirmAchTransfer(conn, employed, "R00").getStatus());
		assertEquals(103.5, TestDb.switchBalance(conn, card));
	}
}
