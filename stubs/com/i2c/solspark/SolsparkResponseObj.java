/*
 * Stand-in for the payment switch client's response object, which cannot be had here: it holds
 * only the fields that TransferAPI and CardToCard set and read.
 */
package com.i2c.solspark;

public class SolsparkResponseObj {
	private	String			auditNo;
	private	String			transID;
	private	String			respCode;
	private	String			respDesc;
	private	boolean			error;
	private	String			balance;
	private	String			balanceTo;
	private	String			feeAmount;

	public String getAuditNo() {
		return auditNo;
	}

	public String getBalance() {
		return balance;
	}

	public String getBalanceTo() {
		return balanceTo;
	}

	public String getFeeAmount() {
		return feeAmount;
	}

	public String getRespCode() {
		return respCode;
	}

	public String getRespDesc() {
		return respDesc;
	}

	public String getTransID() {
		return transID;
	}

	public boolean isError() {
		return error;
	}

	public void setAuditNo(String auditNo) {
		this.auditNo = auditNo;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	public void setBalanceTo(String balanceTo) {
		this.balanceTo = balanceTo;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public void setFeeAmount(String feeAmount) {
		this.feeAmount = feeAmount;
	}

	public void setRespCode(String respCode) {
		this.respCode = respCode;
	}

	public void setRespDesc(String respDesc) {
		this.respDesc = respDesc;
	}

	public void setTransID(String transID) {
		this.transID = transID;
	}
}
