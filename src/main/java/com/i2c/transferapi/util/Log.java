/*
 * Lazily creates one Log object, which attaches a rotating file handler to the logger named
 * LOG_CONTEXT_NAME. The constructor loads LogAttributes when no path is set yet, creates the
 * directory and writes up to LOG_FILE_NO files of LOG_FILE_SIZE bytes, with %g standing for the
 * generation number. close releases the handler and clears the singleton, so the next getLogObj
 * call builds a new one.
 */
package com.i2c.transferapi.util;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class Log {
	
	private static Logger logger = null;
	
	private static Log log = null;
	
	private static FileHandler fh = null;
	
	private Log() throws IOException{
		
		if (LogAttributes.getLogFilePath()==null)
			LogAttributes.execute();
		
		File f = new File(LogAttributes.getLogFilePath());
		if(!f.exists()) f.mkdir();
		
		// The file name is appended straight onto the configured path with no separator added.
		String logFile = LogAttributes.getLogFilePath() + TransferConstants.LOG_FILE_NAME + "-%g.log";
		System.out.println("Using log file = " + logFile);
		
		logger = Logger.getLogger(TransferConstants.LOG_CONTEXT_NAME);
		fh = new FileHandler(logFile, TransferConstants.LOG_FILE_SIZE, TransferConstants.LOG_FILE_NO);
		SimpleFormatter simpleFormatter = new SimpleFormatter();
		fh.setFormatter(simpleFormatter);
		logger.addHandler(fh);
		logger.setLevel(LogLevel.getLevel(LogAttributes.getDebugLevel()));
	}
	
	public void close(){
		fh.close();
		logger = null;
		log = null;
	}
	
	/**
	 * Returns the log.
	 * @return Log
	 */
	public static Log getLogObj(){
		if (log!=null)
			return log;
		
		// If construction throws, the exception is dropped and null is returned, and a later call
		// tries again.
		try{
			log = new Log();
		}catch(Exception e){
		}
		return log;
	}
	
	/**
	 * Returns the logger.
	 * @return Logger
	 */
	public Logger getLogger() {
		return logger;
	}
}
