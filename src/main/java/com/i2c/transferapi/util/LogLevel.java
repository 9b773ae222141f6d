package com.i2c.transferapi.util;

import java.util.logging.Level;

/**
 * Maps the numeric levels of TransferConstants (1 most severe to 7 finest) to java.util.logging
 * levels.
 */
public class LogLevel {
	
	private	static	final	Level	LEVELS[] = {Level.SEVERE, Level.WARNING, Level.INFO, Level.CONFIG, Level.FINE, Level.FINER, Level.FINEST};
	
	/**
	 * A level past either end is taken as the nearest one.
	 */
	public	static	Level	getLevel(int level)
	{
		// Clamps to 1..7 and shifts to a zero-based index, so 0 gives SEVERE and 9 gives FINEST.
		return LEVELS[Math.max(1, Math.min(level, LEVELS.length)) - 1];
	}
}
