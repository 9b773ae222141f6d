/*
 * Carries one card's ACH account details as plain strings, each with a getter and a setter and no
 * checks. getAchInfo fills it, and an account with no ACH row leaves every field null.
 */
package com.i2c.transferapi;

/**
 * Holds the details of a card's ACH account as GETACHINFO gives them.
 */
public class AchObject {
	/**
	 * S for a row in the state insertAchTransfer stores it.
	 */
	private	String			status;
	private	String			achType;
	private	String			accountType;
	private	String			routingNo;
	private	String			accountTitle;
	private	String			bankName;
	
	public String getAccountTitle() {
		return accountTitle;
	}

	public String getAccountType() {
		return accountType;
	}

	public String getAchType() {
		return achType;
	}

	public String getBankName() {
		return bankName;
	}

	public String getRoutingNo() {
		return routingNo;
	}

	public String getStatus() {
		return status;
	}

	public void setAccountTitle(String accountTitle) {
		this.accountTitle = accountTitle;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	public void setAchType(String achType) {
		this.achType = achType;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	public void setRoutingNo(String routingNo) {
		this.routingNo = routingNo;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
