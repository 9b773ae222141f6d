/*
 * Static helpers for padding and splitting strings, reformatting dates, reading single SQL values,
 * logging and emailing the administrator about errors. sendEmail uses most of the others. It reads
 * the SMTP server and admin addresses from system_variables through getValue, splits the addresses
 * with convertStringArray, builds the body with prepareMsg and passes it all to TransferMail. Log
 * output goes through getLogger, which takes the logger from the Log singleton and returns null if
 * that lookup throws.
 */
package com.i2c.transferapi.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Logger;

public class CommonUtilities {
	
	/**
	 * Returns text cut or padded to exactly totallength characters. Longer text is cut from the
	 * right whatever the direction. For example, LEFT with length 5, "42" and pad "0" inserts
	 * zeros at the front: "042", "0042", then "00042". Any direction other than RIGHT or LEFT
	 * leaves shorter text unchanged.
	 */
	public	static	String	addPadding(int	direction, int totallength, String text, String pad)
	{
		getLogger().log(LogLevel.getLevel(TransferConstants.LOG_FINEST), "addPadding -- > Direction : " + direction + "Total Length : " + totallength	+ "Text : " + text + "Pad : " + pad);
		
		StringBuffer	returnString = null;
		if(text.length() > totallength)
			return ( text.substring(0, totallength));
		
		returnString = new StringBuffer(text);
		switch(direction)
		{
			case Padding.RIGHT :
				while (returnString.length() != totallength)returnString.append(pad);
				break;
			case Padding.LEFT :
				while (returnString.length() != totallength)returnString.insert(0,pad);
		}
		
		getLogger().log(LogLevel.getLevel(TransferConstants.LOG_FINEST), "Returning String --> " + returnString.toString());
		
		return returnString.toString();
	}
	
	/**
	 * Parses dateValue with the formatDate pattern and renders it again with newformat. Any parse
	 * or format failure is logged and rethrown wrapped in a plain Exception, so no partial value
	 * is returned.
	 */
	public	static	String	convertDateFormat(String	newformat, String formatDate, String	dateValue) throws Exception
	{
		String					formattedDate = dateValue;
		try{
			getLogger().log(LogLevel.getLevel(TransferConstants.LOG_FINEST), " Convert Date Format Method  ");
			getLogger().log(LogLevel.getLevel(TransferConstants.LOG_FINEST), "The Original Date is  --->"+ dateValue);
			Date	orgdate = new SimpleDateFormat(formatDate).parse(dateValue);
			formattedDate  = new SimpleDateFormat(newformat).format(orgdate);
			
			getLogger().log(LogLevel.getLevel(TransferConstants.LOG_FINEST), "The Formatted Date is  --->" + formattedDate);
	   		
		}catch(Exception	e){
			getLogger().log(LogLevel.getLevel(TransferConstants.LOG_WARNING), "Exception in converting date format --->"+ e);
			throw new Exception(e);
		}
		return	formattedDate;
	}
	
	/**
	 * Splits on any single character of the delimiter string and skips empty tokens, so "a,,b"
	 * with "," gives {"a","b"}. It returns null rather than an empty array when there are no
	 * tokens or when an exception is caught.
	 */
	public static String[]	convertStringArray(String value, String delimeter)
	{
		String valueList[] =	null;
	
		try 
		{
			Vector valueVec = new Vector();
		    
		    StringTokenizer   stk = new  StringTokenizer(value, delimeter);
		    
		    while(stk.hasMoreTokens())
		    	valueVec.addElement(stk.nextToken());
	
		    if(valueVec.size()>0)
		    {
		    	valueList = new String[valueVec.size()];
		    	valueVec.toArray(valueList);
		    }
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return	valueList;
	}
	
	/*
	 * @return        String        commaSeparatedList    List of comma separated items passed in the list.
	 */
	public static String getCommaSeperatedList(ArrayList list)
	{
	       String commaSepList = "";
	      
	       for (int i = 0; i < list.size(); i++)
	       {
	             String item = (String)list.get(i);
	             commaSepList = commaSepList+item;
	             // Puts the separator only between items, so {"a","b"} gives "a, b" with no
	             // trailing comma, and an empty list gives "". Every element must be a String, or
	             // the cast throws.
	             if((i+1) < list.size())
	                    commaSepList = commaSepList+", ";
	       }
	      
	       return commaSepList;
	}
	
	/**
	 * Only parses and returns a Date, not text. Failures are logged and rethrown the same way as
	 * in convertDateFormat.
	 */
	public	static	Date	getFormatDate	(String	newformat, String	dateValue) throws Exception
	{
		Date	newdate = null;
		try{
			getLogger().log(LogLevel.getLevel(TransferConstants.LOG_FINEST), " Convert Date Format Method  ");
			getLogger().log(LogLevel.getLevel(TransferConstants.LOG_FINEST), "The Original Date is  --->" + dateValue);
			newdate = new SimpleDateFormat(newformat).parse(dateValue);
			
			getLogger().log(LogLevel.getLevel(TransferConstants.LOG_FINEST), "The Formatted Date is  --->" + newdate.toString());
	   		
		}catch(Exception	e){
			getLogger().log(LogLevel.getLevel(TransferConstants.LOG_WARNING), "Exception in converting date format --->" + e);
			throw new Exception(e);
		}
		
		return	newdate;
	}
	 
	/**
	 * Yields "" when system_variables has no rows or the query fails, because getValue returns
	 * that default.
	 */
	public	static String	getInstanceName(Connection dbConn) 
	{
		return	getValue("select institution_abrv from system_variables", dbConn);
	}

	public	static	Logger	getLogger()
	{
		Logger			l = null;

		try
		{
			Log	log = Log.getLogObj();
			l = log.getLogger();
		}
		catch(Exception e)
		{
			System.out.println("Exception in Logging information --->" + e);
		}
		
		return	l;
	}
	
	/**
	 * Returns the trimmed first column of the first row. It returns "" when there are no rows or
	 * the query throws, and null when the column holds SQL NULL. The statement and result set are
	 * closed in finally, but dbConn stays open for the caller.
	 */
	public	static String getValue(String queryString, Connection dbConn)
	{
		Statement	 	 smt	=	null;
		ResultSet		 rs		=	null;
		String			ret	=	"";

		try
		{
			smt = dbConn.createStatement();
			
			rs	=	smt.executeQuery(queryString);
			
			if (rs.next())
				ret	=	rs.getString(1);
			
			if(ret != null)
				ret	=	ret.trim();
		}
		catch(Exception e)
		{
			getLogger().log(LogLevel.getLevel(TransferConstants.LOG_SEVERE), "Exception in Getting Value ----> " + e);
		}
		finally
		{
			try
			{
				if ( rs != null )
					rs.close();
				
				if ( smt != null )
					smt.close();
			}
			catch(Exception ex)
			{			
			}
		}
		
		return ret;
	}
	
	public static void	log(int level, String message)
	{
		// File and console output are separate switches, so both, one or neither may fire.
		if(TransferConstants.logOnFile)
			getLogger().log(LogLevel.getLevel(level), message);
		
		if(TransferConstants.logOnConsole)
			System.out.println(message);
	}
	
	public	static String	prepareMsg(	String 	instanceName,
										Exception	exception)
	{
		StringBuffer str = new StringBuffer();

		str.append("Dear Administrator \n\n");
		str.append("An error has been found while doing transfer today (" + new Date() + ")");
		str.append("\n\n");
		str.append("Instance Name: " + instanceName + "\n\n");
		str.append("Error Details: " + exception.toString());
		str.append("\n\n");
		str.append("The transfer transaction is marked failed. ");
		str.append("Please do not reply to this email.");
		str.append("\n\n");
		str.append("\n\n");
		str.append("Regards, \n");
		str.append("MCP Support Team");

		return str.toString();
	}
	
	/**
	 * Mail is tried only when both settings are non-null. An empty string still passes this check,
	 * because getValue returns "" for a missing row. Any exception, including one from sending, is
	 * printed and swallowed, so callers never see a failure.
	 */
	public static void sendEmail(	Connection 	dbConn, 
									String  	emailSubject,
									Exception	ex)
	{
       try
        {
            String smtp     = getValue("select smtp_server from system_variables", dbConn);
			String to_mail  = getValue("select email_admin from system_variables", dbConn);

			if(smtp!=null && to_mail!=null)
            {
            	String emailMsg = prepareMsg(getInstanceName(dbConn), ex);
        		if(emailMsg == null) emailMsg = ex + "";

                TransferMail	svrMailObj = new TransferMail();
                
                svrMailObj.setSMTPServer(smtp);
                svrMailObj.setFrom(TransferConstants.MAIL_FROM);
                // The admin setting may hold several comma-separated addresses.
                svrMailObj.setRecipientsTO(convertStringArray(to_mail, ","));
                // A null subject falls back to MAIL_SUBJECT. The two-argument overload always
                // passes null.
                svrMailObj.setSubject((emailSubject == null ? TransferConstants.MAIL_SUBJECT:emailSubject));
                svrMailObj.setMessage(emailMsg);
                svrMailObj.sendMail();     
			}
        }
        catch(Exception err)
        {
         err.printStackTrace();
        }
	}
	
	public static void sendEmail(	Connection 	dbConn, 
									Exception	ex)
	{
		sendEmail(dbConn, null, ex);
	}
	
	/**
	 * Direction codes accepted by addPadding.
	 */
	public interface	Padding
	{
		public	static	final	int RIGHT	=	1;
		public	static	final	int LEFT	=	2;
	}
}
