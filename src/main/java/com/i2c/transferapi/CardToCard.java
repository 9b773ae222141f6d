/*
 * Holds the result of one card-to-card transfer as plain strings and turns it into a
 * SolsparkResponseObj. Callers fill the fields through the setters, or give the transfer id to the
 * constructor, and then call cloneObj, which reads every field through its getter.
 */
package com.i2c.transferapi;

import com.i2c.solspark.SolsparkResponseObj;

public class CardToCard {
	/**
	 * Copied into the response's transaction id; this is a different value from transferId.
	 */
	private	String			transId;
	private	String			feeAmount;
	/**
	 * Response code. It must be non-null before cloneObj runs, because cloneObj calls
	 * equalsIgnoreCase on it.
	 */
	public	String			status;
	public	String			toCardbalance;
	public	String			fromCardBalance;
	public	String			comments;
	/**
	 * Copied into the response's audit number, not into its transaction id.
	 */
	private String			transferId;

	public	CardToCard(String transferId)
	{
		this.transferId = transferId;
	}
	
	public	CardToCard()
	{

	}
	
	/**
	 * Builds a new response object on each call and never changes this object.
	 */
	public	SolsparkResponseObj		cloneObj()
	{
		SolsparkResponseObj		ret = new SolsparkResponseObj();
		ret.setAuditNo(getTransferId());
		ret.setTransID(getTransId());
		ret.setRespCode( getStatus() );
		ret.setRespDesc( getComments() );
		// The error flag is true exactly when status is not "00", case-insensitively.
		ret.setError( !getStatus().equalsIgnoreCase("00") );
		// The from-card balance fills the main balance field, and the to-card balance fills the
		// separate BalanceTo field.
		ret.setBalance(getFromCardBalance());
		ret.setBalanceTo(getToCardbalance());
		ret.setFeeAmount( getFeeAmount() );
		
		return	ret;
	}
	
	public String getComments() {
		return comments;
	}

	public String getFeeAmount() {
		return feeAmount;
	}

	public String getFromCardBalance() {
		return fromCardBalance;
	}

	public String getStatus() {
		return status;
	}

	public String getToCardbalance() {
		return toCardbalance;
	}
	
	public String getTransId() {
		return transId;
	}
	
	public String getTransferId() {
		return transferId;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public void setFeeAmount(String feeAmount) {
		this.feeAmount = feeAmount;
	}

	public void setFromCardBalance(String fromCardBalance) {
		this.fromCardBalance = fromCardBalance;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setToCardbalance(String toCardbalance) {
		this.toCardbalance = toCardbalance;
	}
	
	public void setTransId(String transId) {
		this.transId = transId;
	}
	
	public void setTransferId(String transferId) {
		this.transferId = transferId;
	}
}
