package com.i2c.transferapi.util;

/**
 * Holds the log folder and level that Log is built with, taken from TransferConstants, which the
 * TransferAPI constructors set.
 */
public class LogAttributes {
	
	private	static	String	logFilePath = null;
	
	private	static	int		debugLevel = TransferConstants.LOG_DEBUG_LEVEL;
	
	/**
	 * Reads the constants when called, so run it after a TransferAPI constructor sets them; until
	 * then logFilePath stays null.
	 */
	public	static	void	execute()
	{
		logFilePath = TransferConstants.LOG_FILE_PATH;
		debugLevel = TransferConstants.LOG_DEBUG_LEVEL;
	}
	
	public	static	String	getLogFilePath()
	{
		return logFilePath;
	}
	
	public	static	int		getDebugLevel()
	{
		return debugLevel;
	}
}
