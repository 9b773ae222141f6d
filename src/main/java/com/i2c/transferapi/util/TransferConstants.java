/*
 * Public, non-final static settings shared across the transfer module: transaction type codes, log
 * file naming and rotation, numeric log levels and mail defaults. Log sizes its rotating files
 * from LOG_FILE_SIZE and LOG_FILE_NO. CommonUtilities passes the level numbers to
 * LogLevel.getLevel and checks logOnFile and logOnConsole on every log call.
 */
package com.i2c.transferapi.util;

public class TransferConstants {
	
	public	static	String ACH_WITHD 				=	"ACH_WITHD";
	public	static	String ACH_DEBIT_NSF 		=	"ACH_DR_NSF";
	public	static	String ACH_BOUNCE = "ACH_BUNC";
	public	static	String WEB_WITHDRAWAL = "WS_WITHD";
	public	static	String WEB_DEPOSIT 			=	"SW_DEPOSIT";
	
	public	static	String NSF_RET_CODE		=	"R01";
	
	public	static	String WS_DEVICE_TYPE	=	"H";
	
	public	static	String LOG_FILE_PATH = "";
	public	static	String HSM_LOG_FILE_PATH = "";
	public	static	String LOG_FILE_NAME = "transferapi-log";
	public	static	String LOG_CONTEXT_NAME = "com.i2c.transferapi";
	public	static	int LOG_FILE_SIZE = 1000000;
	public	static	int LOG_FILE_NO = 10;
	public	static	int LOG_DEBUG_LEVEL = 7;
	/**
	 * Numbered from 1 for LOG_SEVERE to 7 for LOG_FINEST. LOG_DEBUG_LEVEL has the same value as
	 * LOG_FINEST.
	 */
	public	static	int LOG_SEVERE = 1;
	public	static	int LOG_WARNING = 2;
	public	static	int LOG_INFO = 3;
	public	static	int LOG_CONFIG = 4;
	public	static	int LOG_FINE = 5;
	public	static	int LOG_FINER = 6;
	public	static	int LOG_FINEST = 7;
	/**
	 * Read on every call to CommonUtilities.log rather than cached, so a change at runtime applies
	 * to later calls.
	 */
	public	static	boolean logOnConsole = false;
	public	static	boolean logOnFile = true;
	
	public	static	String MAIL_SUBJECT = "Error in Transfer Module";
	public	static	String MAIL_FROM	= "Administrator <support@mail.example>";
}
