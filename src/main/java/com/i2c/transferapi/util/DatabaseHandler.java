package com.i2c.transferapi.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Static pool mapping each Connection to a busy flag: TRUE means lent out and FALSE means free.
 * Connections are handed out by getConnection and must come back through returnConnection.
 */
public class DatabaseHandler {

	/**
	 * Field connections
	 */
	private	static Hashtable 	connections	=	null;
	
	/**
	 * Field increment
	 */
	private	static int				increment = 2;
	
	/**
	 * Field initialConnections
	 */
	private	static int				initialConnections = 5;

	/**
	 * Field user
	 */
	private	static String			user = null; 
	
	/**
	 * Field password
	 */
	private	static String			password = null;
	
	/**
	 * Field driver
	 */
	private	static String			driver = null;
	
	/**
	 * Field port
	 */
	private static String			port = null;
	
	/**
	 * Field connectionString
	 */
	private	static String			connectionString = null;
	
	static	{
		System.out.println("Connections Hashtable is being created ...");
		connections  =	new  Hashtable();
	}
	
	/**
	 * Probes the connection with a real query. Any SQL failure is reported as "Invalid
	 * Connection", and the original cause is dropped.
	 */
	public	static	void	checkConnection(Connection	con) throws SQLException
	{
		Statement	 	 smt	=	null;
		ResultSet		 rs		=	null;
		try
		{
			System.out.println("<------- Before Creating Ctatment from Connection  --->");
			smt = con.createStatement();
			
			System.out.println("<------- Before Creating Resultset from Connection  --->");
			rs	=	smt.executeQuery(" select count(*) from card_programs");
			
			System.out.println("<------- After Closing Stmt and ResultSet  --->");
			rs.close();
		}
		catch(SQLException	e)
		{
			throw new SQLException("Invalid Connection");
		}
		finally
		{
			 try 
			 {
				if( smt != null )  
				{
					smt.close(); 
				}
			 	}catch(Exception	e) {	}
		}
	}

	/**
	 * Closes every pooled connection, busy or not, but leaves the entries in the map. The first
	 * SQLException stops the loop.
	 */
	public void destroy() {
		int i = 0;
		Enumeration cons  =	connections.keys();
		System.out.println("Closing connections ...");
		try {
			while (cons.hasMoreElements()) {
				System.out.println("Closing connection # " + i++);
				Connection con = (Connection)cons.nextElement();
				con.close();
			}
		} catch (SQLException e) { System.out.println(e);}
	}

	/**
	 * Method getConnection
	 * @param servletName 
	 */
	public	static Connection getConnection(String	servletName) throws SQLException 
	{	
		Connection 		con =	null;
		Enumeration 	cons =	null;
		// The key enumeration is taken before the lock is entered.
		cons =	connections.keys();
		//get the first free connection
		synchronized (connections) 
		{	
			//look for an existing connection
			while (cons.hasMoreElements()) 
			{
				con =	(Connection)cons.nextElement();
				Boolean b =	(Boolean)connections.get(con);
				// Identity comparison works because only the Boolean.TRUE and Boolean.FALSE
				// constants are ever stored as values.
				if (b ==	Boolean.FALSE) 
				{
					//this connection is  free, make it busy so no other request will  use it
					try 
					{
						con.setAutoCommit(true);
					} 
					catch (SQLException e) 
					{
						//can not reset autocommit, close it and create  a new connection
						connections.remove(con);
						try { con.close(); } catch (SQLException e1) { }
						// If the replacement cannot be opened, the stale entry has already been
						// removed and the exception propagates.
						con =	DriverManager.getConnection(connectionString, user, password);
					}
					
					connections.put(con, Boolean.TRUE);
					System.out.println(servletName + " is getting a connection from a pool of " + connections.size() + " connections ...");
					return con;
				}
			}
		}
		//no free connection found, add some
		System.out.println("Creating " + increment + " new connections for a request from " + servletName + " ...");
		
		// Defaults apply only when init has not set these fields; the user and password come from
		// the settings db.user and db.password.
		if(driver==null)
		{
			driver = "com.informix.jdbc.IfxDriver";
		}
		
		if(connectionString==null)
		{
			connectionString = System.getProperty("db.url", "jdbc:informix-sqli://192.168.0.226:9001/cards:informixserver=ids_net_mcp10");
		}
		
		if(user==null)
		{
			user = System.getProperty("db.user");
		}
		
		if(password==null)
		{
			password = System.getProperty("db.password");
		}
		try
		{
			 Class.forName(driver);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		int	i=0;
		// Adds increment free connections, two by default, and then recurses to claim one. If a
		// connection cannot be opened, the exception ends the recursion.
		for  (i = 0; i < increment; i++) 
		{
		
			connections.put(DriverManager.getConnection(connectionString,  user, password),  Boolean.FALSE);
		}
	
		//get the recently added connection
		return getConnection(servletName);
	}
	
	/**
	 * Method getConnection
	 */
	public	static Connection getConnection() throws SQLException 
	{
		Connection 		con =	null;
		Enumeration		cons = null;
		cons =	connections.keys();
		//get the first free connection
		synchronized (connections) 
		{	
			//look for an existing connection
			while (cons.hasMoreElements()) 
			{
				con =	(Connection)cons.nextElement();
				Boolean b =	(Boolean)connections.get(con);
				if (b ==	Boolean.FALSE) 
				{
					//this connection is  free, make it busy so no other request will  use it
					try 
					{
						con.setAutoCommit(true);
					} 
					catch (SQLException e) 
					{
						//can not reset autocommit, close it and create  a new connection
						connections.remove(con);
						try { con.close(); } catch (SQLException e1) { }
						con =	DriverManager.getConnection(connectionString, user, password);
					}
					
					connections.put(con, Boolean.TRUE);
					System.out.println("Getting a connection from a pool of " + connections.size() + " connections ...");
					return con;
				}
			}
		}
		//no free connection found, add some
		System.out.println("Creating " + increment + " new connections ...");
		
		// Unlike the named overload, this one neither applies defaults nor loads the driver, so it
		// relies on init or an earlier call having set them.
		for  (int i = 0; i < increment; i++) 
		{
		
			connections.put(DriverManager.getConnection(connectionString,  user, password),  Boolean.FALSE);
		}
	
		//get the recently added connection
		return getConnection();
	}

	/**
	 * Method init
	 */
	public	static void init(	String	dbURL, 
								String	userName, 
								String	userPass,
								String	driverName,
								int		initConnections) {
		try {
			System.out.println(" Initializing Database Handler");
			System.out.println("->DbUrl: " + dbURL);
			System.out.println("->User: " + userName);
			System.out.println("->Password: ****");
			System.out.println("->Driver Name: " + driverName);
			System.out.println("->Increment: " + initConnections);
			user = userName;
			password = userPass;
			connectionString = dbURL;
			driver = driverName;
			Class.forName(driverName);
			for (int i = 0; i < initConnections; i++) 
			{
				System.out.println("Creating Connection # " + i);
				connections.put(DriverManager.getConnection(dbURL, userName,	userPass), Boolean.FALSE);
			}
		} catch (Exception e) {	System.out.println(e);}
	}

	/**
	 * Method returnConnection
	 * @param returned 
	 * @param servletName 
	 */
	public	static	void returnConnection(Connection returned, String servletName) {
		//make this connection free for use
		Enumeration cons  =	connections.keys();
		while (cons.hasMoreElements()) 
		{
			Connection con =	(Connection)cons.nextElement();
			if (con ==	returned) 
			{
				connections.put(con, Boolean.FALSE);
				System.out.println(servletName + " is returning a connection ...");
				break;
			}
		}
	}
	
	/**
	 * Method returnConnection
	 * @param returned 
	 */
	public	static	void returnConnection(Connection returned) {
		//make this connection free for use
		Enumeration cons  =	connections.keys();
		while (cons.hasMoreElements()) 
		{
			Connection con =	(Connection)cons.nextElement();
			if (con ==	returned) 
			{
				connections.put(con, Boolean.FALSE);
				System.out.println("Returning a connection ...");
				break;
			}
		}
	}
}
