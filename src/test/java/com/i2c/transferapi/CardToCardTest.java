/*
 * Checks that cloneObj copies each CardToCard field to its SolsparkResponseObj counterpart: the
 * constructor value becomes the audit number, status the response code and comments the
 * description. The error flag is clear for status 00 and set for 51.
 */
package com.i2c.transferapi;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.i2c.solspark.SolsparkResponseObj;

class CardToCardTest {

	@Test
	void cloneObjCopiesFieldsAndFlagsErrors() {
		CardToCard ctc = new CardToCard("77");
		ctc.setTransId("5");
		ctc.setStatus("00");
		ctc.setComments("done");
		ctc.setFromCardBalance("90");
		ctc.setToCardbalance("110");
		ctc.setFeeAmount("1");
		SolsparkResponseObj ret = ctc.cloneObj();
		assertEquals("77", ret.getAuditNo());
		assertEquals("5", ret.getTransID());
		assertEquals("00", ret.getRespCode());
		assertEquals("done", ret.getRespDesc());
		assertEquals("90", ret.getBalance());
		assertEquals("110", ret.getBalanceTo());
		assertEquals("1", ret.getFeeAmount());
		assertFalse(ret.isError());
		ctc.setStatus("51");
		assertTrue(ctc.cloneObj().isError());
	}
}
