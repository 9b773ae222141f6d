/*
 * Builds TransferAPI with a temporary log folder at INFO. It checks that a WARNING message reaches
 * transferapi-log-0.log while a FINEST one is dropped.
 */
package com.i2c.transferapi.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.i2c.transferapi.TransferAPI;

class LogTest {

	@Test
	void fileLogKeepsMessagesAtItsLevel(@TempDir Path dir) throws Exception {
		new TransferAPI(dir + "/", TransferConstants.LOG_INFO, 2, 100000);
		CommonUtilities.log(TransferConstants.LOG_WARNING, "kept message");
		CommonUtilities.log(TransferConstants.LOG_FINEST, "dropped message");
		String text = Files.readString(dir.resolve("transferapi-log-0.log"));
		assertTrue(text.contains("kept message"));
		assertFalse(text.contains("dropped message"));
	}
}
