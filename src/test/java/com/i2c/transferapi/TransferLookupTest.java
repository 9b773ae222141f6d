/*
 * Tests TransferAPI's balance, fee, service, masking and ACH-info lookups and the rows that
 * insertTransfer and insertAchTransfer write, all on fresh cards from TestDb.
 */
package com.i2c.transferapi;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TransferLookupTest {
	private static Connection conn;
	private static TransferAPI api = new TransferAPI();

	@BeforeAll
	static void connect() throws Exception {
		conn = TestDb.connect();
	}

	@Test
	void balanceFeeAndServiceLookUps() throws Exception {
		String card = TestDb.card(conn, "PRG_L", 250.5, "LU1");
		assertEquals(250.5, Double.parseDouble(api.getCardBalance(conn, card)));
		// A card with no row gives a null balance, not an error.
		assertNull(api.getCardBalance(conn, "1"));
		assertEquals(1.0, api.getFee(conn, "PRG_L", "CTC"));
		// An unknown service costs 0. With an amount, the CTC fee stays 1 at 10, and a non-numeric
		// amount gives 0.
		assertEquals(0.0, api.getFee(conn, "PRG_L", "NO_SUCH_SERVICE"));
		assertEquals(1.0, api.getFee(conn, "PRG_L", "CTC", "10"));
		assertEquals(0.0, api.getFee(conn, "PRG_L", "CTC", "abc"));
		assertTrue(api.isServiceAllowed(conn, card, "ACH"));
		assertFalse(api.isServiceAllowed(conn, card, "NO_SUCH_SERVICE"));
		// Twelve asterisks, then the last four digits of the 16-digit card.
		assertEquals("************" + card.substring(12), api.maskCardNo(conn, card));
	}

	@Test
	void achInfoOfTheLatestRow() throws Exception {
		String card = TestDb.card(conn, "PRG_L", 100, "LU2");
		api.insertAchTransfer("1", card, "Old Title", "555", "SAVINGS", "Old Bank", "011000015", 5, "01/02/2026", "W", null, null, null, conn);
		api.insertAchTransfer("2", card, "Jane Roe", "555", "CHECKING", "Second Bank", "021000021", 5, "01/03/2026", "W", null, null, null, conn);
		// Both rows share account 555; the one inserted second is returned, with the status S that
		// insertAchTransfer leaves.
		AchObject ach = api.getAchInfo(conn, card, "555");
		assertEquals("S", ach.getStatus());
		assertEquals("2", ach.getAchType());
		assertEquals("CHECKING", ach.getAccountType());
		assertEquals("021000021", ach.getRoutingNo());
		assertEquals("Jane Roe", ach.getAccountTitle());
		assertEquals("Second Bank", ach.getBankName());
		// An unmatched account still returns an object, with its fields null.
		assertNull(api.getAchInfo(conn, card, "no such account").getStatus());
	}

	@Test
	void insertsReturnTheNewTransId() throws Exception {
		String from = TestDb.card(conn, "PRG_L", 100, "LU3");
		// It has the same user id as from, so the request is marked as same owner.
		String sameOwner = TestDb.card(conn, "PRG_L", 100, "LU3");
		String other = TestDb.card(conn, "PRG_L", 100, "LU4");
		// Null retry arguments give continue_on_fail N and max_retries 2. The date is stored as
		// 2026-12-31 and the amount as 12.50.
		long dated = api.insertTransfer(conn, from, sameOwner, 12.5, "W", "12/31/2026", null, null, "gift");
		// A blank date gives today, and Y and 5 are stored as given.
		long undated = api.insertTransfer(conn, from, other, 3, "W", " ", "Y", "5", null);
		assertEquals("Y|2026-12-31|12.50|S|N|2|gift", TestDb.value(conn, "select is_same_owner||'|'||transfer_date||'|'||amount||'|'||status_id||'|'||continue_on_fail||'|'||max_retries||'|'||comments from transfer_reqs where trans_id=?", dated));
		assertEquals("N|true|Y|5", TestDb.value(conn, "select is_same_owner||'|'||(transfer_date=current_date)||'|'||continue_on_fail||'|'||max_retries from transfer_reqs where trans_id=?", undated));
		long ach = api.insertAchTransfer("2", from, "John Doe", "777", "CHECKING", "First Bank", "021000021", 40, "12/30/2026", "W", null, null, "rent", conn);
		// The ACH row takes its user id, LU3, from the card.
		assertEquals("LU3|2|777|40.00|S|2026-12-30|rent", TestDb.value(conn, "select user_id||'|'||ach_type||'|'||account_no||'|'||amount||'|'||status_id||'|'||transfer_date||'|'||comments from transfer_achs where trans_id=?", ach));
	}
}
