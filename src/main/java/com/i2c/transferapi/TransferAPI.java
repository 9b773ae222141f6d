/*
 * Runs card-to-card transfers, ACH transfers and their confirmations, service debits and card
 * activations against database stored procedures, posting money through SolsparkHandler when the
 * card's switch has bat_trans_allowed 'Y'. Most operations follow one order: a check procedure
 * validates the request and supplies fees, switch postings go through solsparkDebitOnly or
 * addCardFunds, and a confirm procedure records the outcome, with switch postings reversed by
 * posting the negated amount when a later step fails. Requests are stored first in transfer_reqs
 * or transfer_achs, and later steps find everything by the generated serial. The caller owns the
 * connection: processAchTransfer manages auto-commit and commits, the card-to-card router commits
 * only its failure mark, most other failures roll back, and stored-procedure calls are serialized
 * per instance with synchronized blocks.
 */
package com.i2c.transferapi;

import com.i2c.solspark.SolsparkHandler;
import com.i2c.solspark.SolsparkResponseObj;
import com.i2c.transferapi.util.CommonUtilities;
import com.i2c.transferapi.util.DatabaseHandler;
import com.i2c.transferapi.util.DateUtil;
import com.i2c.transferapi.util.TransferConstants;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds no per-call state besides three query fragments, so one instance can serve many calls;
 * callers sharing one instance across threads have their stored-procedure calls ordered by the
 * instance lock, while reading the returned rows happens outside it.
 */
public class TransferAPI {
	/**
	 * Prefix for reading back the serial that the last insert generated; insertValues appends the
	 * table name taken from the insert text, and dbinfo('sqlca.sqlerrd1') is the database's value
	 * for that serial on the current session.
	 */
	String SERIAL_QUERY = " select dbinfo('sqlca.sqlerrd1') from ";
	/**
	 * insertValues takes the table name as the text between the first "into" and the first "(" of
	 * the insert, so inserts passed to it must name the table before any parenthesis.
	 */
	String INSERT_QUERY_INTO_VALUE = "into";
	String INSERT_QUERY_COLUMN_START_VALUE = "(";

	/**
	 * Logs to the console only.
	 */
	public TransferAPI(){
		this(true);
	}
	
	/**
	 * Switches to file logging with the given path, level, file count and size. These are static
	 * fields of TransferConstants, so each construction changes logging for every instance in the
	 * process.
	 */
	public TransferAPI(String logPath, int logLevel, int noOfLogFiles, int maxFileSize){
		this(false);
		TransferConstants.LOG_FILE_PATH = logPath;
		TransferConstants.LOG_DEBUG_LEVEL = logLevel;
		TransferConstants.LOG_FILE_NO = noOfLogFiles;
		TransferConstants.LOG_FILE_SIZE = maxFileSize;
	}
		
	/**
	 * Console and file logging are made exclusive: true logs only to the console, false only to
	 * file.
	 */
	public TransferAPI(boolean logOnConsole){
		TransferConstants.logOnConsole = logOnConsole;
		TransferConstants.logOnFile = !logOnConsole;
	}
	
	/**
	 * File logging at the given path; level, file count and size keep their current static values.
	 */
	public TransferAPI(String logPath){
		this(false);
		TransferConstants.LOG_FILE_PATH = logPath;
	}

	/**
	 * Chooses the activation path by the card's switch: when the switch does not allow batch
	 * transactions, or the card has no switch, the database procedure activates the card;
	 * otherwise the switch does. Any failure is logged, mailed, rolled back and rethrown with a
	 * wrapped message, so callers see only the message text of the cause.
	 */
	public String activateCard(Connection dbConn, String cardNo) throws Exception{
		String ret=null;
		try{
			String switch_id=getSwitchId(dbConn, cardNo);
			if (!isSwitchAllowed(dbConn, switch_id)){
				ret=oltpCardActivate(dbConn, cardNo);
			}else{
				ret=solsparkActivateCard(dbConn, cardNo, switch_id);
			}
			return ret;
		}catch(Exception ex){
			CommonUtilities.log(TransferConstants.LOG_SEVERE,"--> Exception in Card Activation: "+ex.getMessage());
			CommonUtilities.sendEmail(dbConn, "Error in Activate Card", ex);
			ex.printStackTrace();
			try{
				dbConn.rollback();
			}catch(Exception ex1){
			}
			throw new Exception("Exception in Card Activation: "+ex.getMessage());
		}
	}
	
	/**
	 * Routes a stored card-to-card request by both cards' switches: the switch path is used only
	 * when the source and destination switches both have bat_trans_allowed 'Y' (any case); a
	 * missing switch or flag sends it to the database procedure. The returned status is then
	 * translated through the destination card's switch response mapping.
	 */
	public CardToCard cardToCardTransfer(Connection dbConn, String transferId, boolean applyFee) throws Exception{
		String query=null;
		CardToCard obj=null;
		String cardNo=null;
		try{
			CommonUtilities.log(TransferConstants.LOG_FINEST,"-(2)->cardToCardTransfer():"+transferId);
			// Destination card, used after the try block to map the response code through its
			// switch.
			cardNo=getParamValue(dbConn, "select card_no_to from transfer_reqs where trans_id=?", transferId);
		
			query="select switch_id from card_programs where card_prg_id in (select card_prg_id from cards where card_no in (select card_no_from from transfer_reqs where trans_id=?) ) ";
			String switch_id_from=getParamValue(dbConn, query, transferId);
			CommonUtilities.log(TransferConstants.LOG_FINEST,"->SwitchFrom: "+switch_id_from);
		
			query="select switch_id from card_programs where card_prg_id in (select card_prg_id from cards where card_no in (select card_no_to from transfer_reqs where trans_id=?) ) ";
			String switch_id_to=getParamValue(dbConn, query, transferId);
			CommonUtilities.log(TransferConstants.LOG_FINEST,"->tswitch_id: "+switch_id_to);			
			String tswitch_allowed=getParamValue(dbConn, "select bat_trans_allowed from iso_switches where switch_id=?", switch_id_to);
			CommonUtilities.log(TransferConstants.LOG_FINEST,"tswitch_allowed: "+tswitch_allowed);
			String fswitch_allowed=getParamValue(dbConn, "select bat_trans_allowed from iso_switches where switch_id=?", switch_id_from);
			CommonUtilities.log(TransferConstants.LOG_FINEST,"->fswitch_allowed: "+fswitch_allowed);		
			if (fswitch_allowed!=null && tswitch_allowed!=null && fswitch_allowed.equalsIgnoreCase("Y") && tswitch_allowed.equalsIgnoreCase("Y") ){
				CommonUtilities.log(TransferConstants.LOG_FINEST,"->Solspark Transfer in Progress");
				obj=solsparkCardToCardTransfer(dbConn, transferId, switch_id_from, switch_id_to, applyFee);
			} else {
				CommonUtilities.log(TransferConstants.LOG_FINEST,"->Oltp Transfer in Progress");
				obj=oltpCardToCardTransfer(dbConn, transferId, applyFee);
			}			
		}
		catch(Exception ex){
			CommonUtilities.log(TransferConstants.LOG_SEVERE,"--> Exception in Card to Card Transfer: "+ex.getMessage());
			// The request is marked failed after the rollback and, with auto-commit off,
			// committed, so that the mark is kept.
			try{
				dbConn.rollback();
			}catch(Exception ex1){
			}
			executeParamUpdate(dbConn, "update transfer_reqs set status_id='F' , comments=(comments|| '....System Malfunction') where trans_id=?", transferId);
			try{
				dbConn.commit();
			}catch(Exception ex1){
			}
			CommonUtilities.sendEmail(dbConn, "Error in Card to Card Transfer (trans_id="+transferId+")", ex);
			ex.printStackTrace();
			throw new Exception("Exception in Card to Card Fund Transfer: "+ex.getMessage());
		}
		// Reached only when no exception was thrown, so obj is the result of one of the two paths.
		obj.setStatus(getMappedResponse(dbConn, obj.getStatus(), cardNo));
		return obj;
	}
	
	/**
	 * Applies fees by default.
	 */
	public CardToCard cardToCardTransfer(Connection dbConn, String transferId) throws Exception{
		return cardToCardTransfer(dbConn, transferId, true);
	}
	
	/**
	 * Inserts a new transfer_reqs row, then runs it by its generated serial through the routing
	 * overload above. A null device type becomes "W". The result is returned as a clone;
	 * exceptions are mailed and rethrown with a "(ctc-1)" prefix.
	 */
	public SolsparkResponseObj cardToCardTransfer(Connection dbConn, String fromCard, String toCard, double amount, String deviceType, String transferDate, String retryOnFailure, String maxTries, String comments, boolean applyFee) throws Exception{
		SolsparkResponseObj ret=null;
		CardToCard ctc=null;
		long transferId=-1;
		try{
			CommonUtilities.log(TransferConstants.LOG_FINEST,"->Conn: "+dbConn);			
			CommonUtilities.log(TransferConstants.LOG_FINEST,"->From Card: "+fromCard);
			CommonUtilities.log(TransferConstants.LOG_FINEST,"->To Card: "+toCard);
			CommonUtilities.log(TransferConstants.LOG_FINEST,"->Amount: "+amount);	
			CommonUtilities.log(TransferConstants.LOG_FINEST,"->Device Type: "+deviceType);
			if (deviceType==null){
				deviceType="W";
			}
			transferId=insertTransfer(dbConn, fromCard, toCard, amount, deviceType, transferDate, retryOnFailure, maxTries, comments);
			ctc=cardToCardTransfer(dbConn, transferId+"", applyFee);
			ret=ctc.cloneObj();
			return ret;
		}catch(Exception ex){
			CommonUtilities.sendEmail(dbConn, "Error in Card to Card Transfer", ex);			
			throw new Exception("Exception in transfering funds(ctc-1): "+ex.getMessage());
		}
	}
	
	/**
	 * Runs with today's date from DateUtil, default retry settings, no comments, and fees applied.
	 */
	public SolsparkResponseObj cardToCardTransfer(Connection dbConn, String fromCard, String toCard, double amount, String deviceType) throws Exception{
		return cardToCardTransfer(dbConn, fromCard, toCard, amount, deviceType, DateUtil.getCurrentDate(), null, null, null, true);
	}

	/**
	 * Decides whether fees apply to an ACH transfer. It looks for the finance message of the
	 * transaction whose trace audit number matches the transfer's debit trace number and whose
	 * device type is the web-service type; if none is found, fees apply. If one is found, fees
	 * apply only when the matching ws_req_logs row has apply_fee 'Y' (any case), so a missing log
	 * row or any other value turns them off.
	 */
	private boolean checkAppplyFeeForTrans(Connection con, String transferId)throws Exception {
		String value=getParamValue(con, "select i.i_serial_no from iso_finance_msgs i,transfer_achs a,trans_requests t where a.dr_trace_audit_no = t.trace_audit_no and t.iso_serial_no = i.i_serial_no and a.trans_id =? and i.device_type='"+TransferConstants.WS_DEVICE_TYPE+"'", transferId);
		if(value!=null && !value.trim().equals("")){
			String applyFee=getParamValue(con, "select apply_fee from ws_req_logs where i_serial_no=?", value);
			if(applyFee!=null && applyFee.equalsIgnoreCase("Y")){
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Confirms an ACH transfer with a response code, where "R00" is handled as the accepted case.
	 * For cards on a switch that allows batch transactions, it first posts settlement amounts and
	 * fees to the switch, charging the employer card when the transfer came from a funds-load
	 * batch; if the switch rejects, the transfer_achs row is set to 'R' and the mapped switch
	 * description is returned without calling ACH_CONFIRM. Otherwise ACH_CONFIRM records the
	 * outcome and its first row supplies status, comments and balance.
	 */
	public CardToCard confirmAchTransfer(Connection dbConn, String transferId, String responseCode)throws Exception{
		CardToCard retObj=null;
		CallableStatement stmt=null;
		ResultSet rs=null;
		
		double nsf_fee=0;
		double debit_fee=0;
		double ach_fee=0;
		double effectiveAmount=0;
		
		String cardNo=null;
		String cardPrgId=null;
		String empCardNo=null;
				
		SolsparkResponseObj resp=null;
		String transId=null;
		String achType=null;
		String amount=null;
		String feeTransId=null;		
		String switchBal=null;
		// Stays true for cards not on an allowed switch, so those go straight to ACH_CONFIRM with
		// null switch references and a null balance.
		boolean doProcess=true;
                
		try {			
			CommonUtilities.log(TransferConstants.LOG_FINEST, "->confirmAchTransfer():["+transferId+"-"+responseCode+"]");
			cardNo=getCardNumber(dbConn, transferId);
			empCardNo=getEmployerCardNo(dbConn, transferId);
			CommonUtilities.log(TransferConstants.LOG_FINEST, "->CardNo: "+cardNo);
			CommonUtilities.log(TransferConstants.LOG_FINEST, "->Employer CardNo: "+empCardNo);
			// Decided before any posting; it controls which fees are charged here and is passed to
			// ACH_CONFIRM as 1 or 0.
			boolean applyFee=checkAppplyFeeForTrans(dbConn, transferId);
			
			if (isSwitchAllowed(dbConn, getSwitchId(dbConn, cardNo))){
				cardPrgId=getCardProgId(dbConn, cardNo);				
				// Only type "2" (withdrawal) and "1" (deposit) set amounts; any other type leaves
				// effectiveAmount at zero, so the switch call below answers "00" without posting.
				achType=getParamValue(dbConn, "select ach_type from transfer_achs where trans_id=?", transferId);
				amount=getParamValue(dbConn, "select amount from transfer_achs where trans_id=?", transferId);
				CommonUtilities.log(TransferConstants.LOG_FINEST, "->Response Code: "+responseCode);
				// Withdrawal: on a return, the amount goes back to the card (negative effective
				// amount) minus the return fee when fees apply; an accepted withdrawal posts
				// nothing here because the amount stays zero.
				if (achType.equalsIgnoreCase("2")){//withdrawal
					debit_fee=getFee(dbConn, cardPrgId,TransferConstants.WEB_WITHDRAWAL);
					if(!responseCode.equals("R00")){
						// Example: a returned withdrawal of 40.00 gives -40.0 here; a negative
						// amount makes solsparkDebitOnly send a positive value to addCardFunds.
						effectiveAmount=Double.parseDouble(amount)*-1;
						if(applyFee){
							// The return fee is the NSF fee when the code equals NSF_RET_CODE (any
							// case), otherwise the bounce fee.
							nsf_fee=getFee(dbConn, cardPrgId, responseCode.equalsIgnoreCase(TransferConstants.NSF_RET_CODE) ? TransferConstants.ACH_DEBIT_NSF : TransferConstants.ACH_BOUNCE);
							if(empCardNo==null){
								// ach_fee is still zero in this branch, so this adds nsf_fee to
								// the card's amount: a 40.00 return with a 5.00 fee gives -40 + 5
								// = -35. With an employer card the fee stays in nsf_fee for the
								// employer charge below.
								effectiveAmount+=((ach_fee-nsf_fee)*-1);
							}
							CommonUtilities.log(TransferConstants.LOG_FINEST, "->Effective Amount : "+effectiveAmount);
							// Trace: with -35 and a 1.00 withdrawal fee made -1, solsparkDebitOnly
							// sends (-35 - -1) * -1 = 34.
							debit_fee=(debit_fee*-1);
						}
					}
				}else if (achType.equals("1")){//deposit
					if(applyFee){
						// The load fee; it stays zero when fees do not apply.
						ach_fee=getFee(dbConn, cardPrgId, "ACH_USE");
					}
					CommonUtilities.log(TransferConstants.LOG_FINEST, "->Ach Fee (Load Fee): "+ach_fee);
					if (responseCode.equals("R00")){
						// A null amount counts as zero.
						effectiveAmount=Double.parseDouble(amount!=null?amount:"0");
						CommonUtilities.log(TransferConstants.LOG_FINEST, "->Effective Amount : "+effectiveAmount);						
						// Example with amount 100, load fee 3 and no employer card:
						// effectiveAmount becomes -100, nsf_fee becomes (0 - 3) * -1 = 3,
						// effectiveAmount becomes -97, and with a zero deposit fee the switch is
						// sent 97. With an employer card the card gets the full amount and nsf_fee
						// (3) is charged to the employer below.
						effectiveAmount*=-1;
						if(empCardNo==null){//apply fee at card
							nsf_fee-=ach_fee;
							nsf_fee*=-1;
							effectiveAmount+=nsf_fee;								
						}else{//apply fee at account
							nsf_fee=ach_fee;								
						}						
						debit_fee=getFee(dbConn,cardPrgId, TransferConstants.WEB_DEPOSIT);
						CommonUtilities.log(TransferConstants.LOG_FINEST, "->Deposit Fee (Deposit): "+debit_fee);
					} else if(!responseCode.equals("R00")){
						if(applyFee){
							nsf_fee=getFee(dbConn, cardPrgId, responseCode.equalsIgnoreCase(TransferConstants.NSF_RET_CODE) ? TransferConstants.ACH_DEBIT_NSF : TransferConstants.ACH_BOUNCE);
							CommonUtilities.log(TransferConstants.LOG_FINEST, "->Nsf Fee (Amount): "+nsf_fee);
							nsf_fee+=ach_fee;
							if(empCardNo==null){	//apply fee at card
								effectiveAmount=nsf_fee;
							}
							debit_fee=getFee(dbConn, cardPrgId, TransferConstants.WEB_WITHDRAWAL);
						}
					}
				}	
				
				CommonUtilities.log(TransferConstants.LOG_FINEST, "->Calling Solspark: ["+cardNo+"-("+effectiveAmount+")-("+debit_fee+")]");
				// Always called on this path; a zero effectiveAmount answers "00" without
				// contacting the switch, so doProcess then stays true.
				resp=solsparkDebitOnly(dbConn, cardNo, effectiveAmount, debit_fee);
				transId=resp.getTransID();
				switchBal=resp.getBalance();
				doProcess=resp.getRespCode().equals("00");
				
				// The employer card is only charged when the card posting succeeded and fees
				// apply; if that charge fails, the card posting is reversed.
				if (doProcess && (empCardNo!=null && applyFee)){//will have to apply fee at employer's card
					// Kept so that a failed employer charge can be reversed with the same fee used
					// for the card posting.
					double card_debit_fee=debit_fee;
					// The employer charge uses the withdrawal fee of the cardholder's program
					// (cardPrgId), not a program looked up for the employer card.
					debit_fee=getFee(dbConn, cardPrgId, TransferConstants.WEB_WITHDRAWAL);
					CommonUtilities.log(TransferConstants.LOG_FINEST, "->Calling Solspark to apply fee at Employer's Card: ["+empCardNo+"-("+nsf_fee+")-("+debit_fee+")]");
					resp=solsparkDebitOnly(dbConn, empCardNo, nsf_fee,debit_fee);
					CommonUtilities.log(TransferConstants.LOG_FINEST, "->Response From SOLSPARK: Code -> "+resp.getRespCode()+" && Desc -> "+resp.getRespDesc());					
					feeTransId=resp.getTransID();
					doProcess=resp.getRespCode().equals("00");
					if (!doProcess){
						// The reversal result is only logged; doProcess stays false either way.
						SolsparkResponseObj revert=solsparkDebitOnly(dbConn, cardNo, (effectiveAmount*-1), card_debit_fee);
						CommonUtilities.log(TransferConstants.LOG_FINEST, "->Response From SOLSPARK after reverting back: Code -> "+revert.getRespCode()+" && Desc -> "+revert.getRespDesc());
					}
				}
								
				if (!doProcess){//deffer from solspark					
					CommonUtilities.log(TransferConstants.LOG_FINEST,"->Defferred from Solspark: "+resp.getRespCode());
					// transId is the card posting's reference, even when the failure came from the
					// employer charge.
					retObj=new CardToCard(transId);
					retObj.setStatus("F");
					// Uses the code from resp, which is the employer charge's response when that
					// call ran.
					retObj.setComments(getMappedRespDesc(dbConn, getSwitchId(dbConn, cardNo), resp.getRespCode()));
					String query="update transfer_achs set status_id='R' , comments=? where trans_id = ?";
					CommonUtilities.log(TransferConstants.LOG_FINEST,"->Update transfer_req: "+query);
					// No commit is issued in this method, so whether this update persists follows
					// the connection's auto-commit setting and the caller.
					executeParamUpdate(dbConn, query, retObj.getComments(), transferId);					
				}				
			}
                        
			if(doProcess){
				synchronized (this) {
	                 // The fee flag is written into the call text; the other five values are bound
	                 // in order: transfer id, response code, card reference, employer fee
	                 // reference and switch balance, with nulls bound as VARCHAR.
	                 String query="EXECUTE PROCEDURE ACH_CONFIRM(?,?,?,"+(applyFee?1:0)+",?,?)";					
                     CommonUtilities.log(TransferConstants.LOG_FINEST,"->Calling Confirm Debit : "+query);
	                 stmt=dbConn.prepareCall(query);
	                 bindParams(stmt, transferId, responseCode, transId, feeTransId, switchBal);
	                 rs=stmt.executeQuery();
				}
	            if (rs.next()) {
	                retObj=new CardToCard();
	                if (rs.getString(1)!=null){
	                    retObj.setStatus(rs.getString(1));
	                }
	                if (rs.getString(2)!=null){
	                    retObj.setComments(rs.getString(2));
	                }
	                if (rs.getString(3)!=null){
	                    retObj.setFromCardBalance(rs.getString(3));
	                }
	            }
			}
		} catch (Exception ex) {
			CommonUtilities.log(TransferConstants.LOG_SEVERE, "--> Exception in ACH Transfer Confirm: "+ex.getMessage());			
			CommonUtilities.sendEmail(dbConn,"Error in ACH Confirmation (trans_id="+transferId+")", ex);	
			ex.printStackTrace();
			try {
				dbConn.rollback();
			} catch (Exception ex1) {
			}
			throw new Exception("Exception in ACH Transfer Confirm: "+ex.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs=null;
				}
				if (stmt != null) {
					stmt.close();
					stmt=null;
				}
			} catch (Exception e) {
			}			
		}
		CommonUtilities.log(TransferConstants.LOG_SEVERE, "->Returning Response: ["+retObj.getStatus()+" = "+retObj.getComments()+"]");
        return retObj;
	}
	
	/**
	 * Charges a service debit to a card. CHECK_CARD validates the card and amount and supplies the
	 * switch debit fee; only on "00" does CAL_SERVICE_FEE compute the amount to take, and a
	 * non-"00" code or a zero amount from it is returned at once. The debit is then posted to the
	 * switch when the card's switch allows batch transactions, and CONFIRM_DEBIT records it; a
	 * switch rejection is returned as the mapped code and description instead. Returns null when
	 * CHECK_CARD gives no row.
	 */
	public SolsparkResponseObj debitSolspark(Connection dbConn, String cardNo, String amount, String isoSerialNo,String debitServiceId, String debitServiceDescription) throws Exception{		
		CallableStatement stmt=null;
		ResultSet rs=null;
		SolsparkHandler solspark=null;
		double debit_fee=0;
		double tmp_amount=0;
		String query=null;
		SolsparkResponseObj respObj=null;
		SolsparkResponseObj ret=null;
			
		try {
			synchronized (this) {
				CommonUtilities.log(TransferConstants.LOG_FINEST,"Calling Procedure CHECK_CARD.........");
				stmt=dbConn.prepareCall("EXECUTE PROCEDURE CHECK_CARD(?,?)");
				stmt.setString(1,cardNo);
				stmt.setString(2,amount);
				rs=stmt.executeQuery();
			}
			
			if(rs.next()){
				ret=new SolsparkResponseObj();
				if(rs.getString(1)!=null)
					ret.setRespCode(rs.getString(1));
				
				if(rs.getString(2)!=null)
					ret.setRespDesc(rs.getString(2));
				if (rs.getString(3)!=null){
					// Read only when non-null; otherwise the fee stays zero.
					debit_fee=rs.getDouble(3);
				}
			}
			
			rs.close();
			rs=null;
			stmt.close();
			stmt=null;
			
			if(ret!=null && ret.getRespCode().equalsIgnoreCase("00")){				
				synchronized (this) {
					CommonUtilities.log(TransferConstants.LOG_FINEST,"Calling procedure CAL_SERVICE_FEE ...");
					stmt=dbConn.prepareCall("EXECUTE PROCEDURE CAL_SERVICE_FEE(?,?,?)");
					stmt.setString(1,cardNo);
					stmt.setString(2,amount);
					stmt.setString(3,debitServiceId);
					rs=stmt.executeQuery();
				}
				
				if (rs.next()){
					// The amount to post, as computed by the procedure from the requested amount
					// and the service.
					tmp_amount=rs.getDouble(1);
					if (rs.getString(2)!=null && !rs.getString(2).equals("00")){ //fetch code
						ret.setRespCode(rs.getString(2));
						if (rs.getString(3)!=null){//fetch desc
							ret.setRespDesc(rs.getString(3));
						}
						return ret;
					}else if(tmp_amount==0){
						ret.setRespCode(rs.getString(2));//fetch code
						ret.setRespDesc(rs.getString(3));//fetch desc
						return ret;
					}
				}				
				rs.close();rs=null;stmt.close();stmt=null;
				
				String switchId=getSwitchId(dbConn, cardNo);
				if (isSwitchAllowed(dbConn, switchId)){
					// The switch posting uses the computed amount and CHECK_CARD's fee; respObj
					// stays null when the switch does not allow batch transactions.
					respObj=solsparkDebitOnly(dbConn, cardNo, tmp_amount, debit_fee);
				}				
	            query = "EXECUTE PROCEDURE CONFIRM_DEBIT (?,?,?,?,?,?,?)";

				// No switch involved: the confirmation gets a null reference and the balance held
				// in card_funds.
				if(respObj==null){
					CommonUtilities.log(TransferConstants.LOG_FINEST,"->Debit Confirm Query: "+query);
	                stmt=dbConn.prepareCall(query);
	                stmt.setString(1,cardNo);
	                stmt.setString(2,null);
	                stmt.setString(3,debitServiceId);
	                // CONFIRM_DEBIT receives the requested amount string in both branches, not the
	                // computed one.
	                stmt.setString(4,amount);
	                stmt.setString(5,getCardBalance(dbConn, cardNo));
	                stmt.setString(6,"1");
	                stmt.setString(7,debitServiceDescription);
	                rs=stmt.executeQuery();
	                
	                if (rs.next()) {
	                	if (rs.getString(1)!=null)
	                		ret.setRespCode(rs.getString(1));
	                	if (rs.getString(2)!=null)
	                		ret.setRespDesc(rs.getString(2));
		            }
	                rs.close();rs=null;stmt.close();stmt=null;
				}else if(respObj!=null && respObj.getRespCode().equals("00")){
					ret.setTransID(respObj.getTransID());					
					synchronized (this) {
						CommonUtilities.log(TransferConstants.LOG_FINEST,"->Debit Confirm Query: "+query);
		                stmt=dbConn.prepareCall(query);
		                stmt.setString(1,cardNo);
		                stmt.setString(2,respObj.getTransID());
		                stmt.setString(3,debitServiceId);
		                stmt.setString(4,amount);
		                stmt.setString(5,respObj.getBalance());
		                stmt.setString(6,"1");
		                stmt.setString(7,debitServiceDescription);
		                rs=stmt.executeQuery();
					}//synch
	                
					if (rs.next()) {
	                	if (rs.getString(1)!=null)
	                		ret.setRespCode(rs.getString(1));
	                	if (rs.getString(2)!=null)
	                		ret.setRespDesc(rs.getString(2));
		            }
					rs.close();rs=null;stmt.close();stmt=null;
				}else{
					// Switch rejection: no confirmation is made, and the code and description are
					// mapped through the card's switch.
					String mappedCode=getMappedResponse(dbConn, respObj.getRespCode(), cardNo); 
					String mappedDesc=getMappedRespDesc(dbConn, getSwitchId(dbConn, cardNo), respObj.getRespCode());

					ret.setRespCode(mappedCode);
					ret.setRespDesc(mappedDesc);
				}
			}

		} catch (Exception ex) {
			CommonUtilities.log(TransferConstants.LOG_SEVERE, "--> Exception in Debit: "+ex.getMessage());
			ex.printStackTrace();
			try {
				dbConn.rollback();
			} catch (Exception ex1) {
			}
			
			throw new Exception("Exception in Debit : "+ ex.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();rs=null;
				}
				if (stmt != null) {
					stmt.close();stmt=null;
				}
				if (solspark!=null) {
					solspark=null;
				}
			} catch (Exception e) {
			}						
		}
		return ret;
	}
	
	/**
	 * Runs a statement as an update and returns its update count, or -1 after logging any failure;
	 * nothing is thrown.
	 */
	int executeQuery(String queryString, Connection dbConn){
        Statement smt=null;
        int ret=-1;
        try{
            smt=dbConn.createStatement();
            ret=smt.executeUpdate(queryString);
        }
        catch(Exception e){
        	CommonUtilities.log(TransferConstants.LOG_SEVERE, "Exception (executeQuery()): "+e);
        }
        finally{
            try{
            	if (smt!=null){
            		smt.close();
            	}
            }
            catch(Exception ex){}
        }
        return ret;            
    }
	
	/**
	 * Reads the ACH details for a card and account through GETACHINFO, trimming each non-null
	 * column. When it returns normally the result is never null: with no row, the finally block
	 * supplies an empty AchObject. Failures roll the connection back and are rethrown wrapped.
	 */
	public AchObject getAchInfo(Connection dbConn, String cardNo, String accountNo)throws Exception{
		AchObject ret=null;
		CallableStatement stmt=null;
		ResultSet rs=null;
		try
		{
			synchronized (this) {
				stmt=dbConn.prepareCall("EXECUTE PROCEDURE GETACHINFO(?,?)");
				stmt.setString(1,cardNo);
				stmt.setString(2,accountNo);
				rs=stmt.executeQuery();
			}
			
            if (rs.next()){
            	ret=new AchObject();
            	if (rs.getString(1)!=null){
            		ret.setStatus(rs.getString(1).trim());
            	}            	
            	if (rs.getString(2)!=null){
            		ret.setAchType(rs.getString(2).trim());
            	}
            	if (rs.getString(3)!=null){
            		ret.setAccountType(rs.getString(3).trim());
            	}
            	if (rs.getString(4)!=null){
            		ret.setRoutingNo(rs.getString(4).trim());
            	}
            	if (rs.getString(5)!=null){
            		ret.setAccountTitle(rs.getString(5).trim());
            	}
            	if (rs.getString(6)!=null){
            		ret.setBankName(rs.getString(6).trim());
            	}            	
            }
 			rs.close();
 			stmt.close();			
		}catch (Exception ex){
			CommonUtilities.log(TransferConstants.LOG_SEVERE, "--> Exception in Get ACH Info: "+ex.getMessage());			
			ex.printStackTrace();
			try {
				dbConn.rollback();
			} catch (Exception ex1) {
			}
			throw new Exception("Exception in Get ACH Info: "+ ex.getMessage());
		}finally	{
			try	{
				if (rs!=null)	{
					rs.close();
					rs=null;
				}				
				if(stmt!=null)	{
					stmt.close();
					stmt=null;
				}
				if(ret==null){
					ret=new AchObject();
				}
			}catch(Exception ex){}
		}
		return ret;
	}
	
	/**
	 * Returns card_funds.card_balance as text, or null when the card has no row; errors are logged
	 * and rethrown as they are.
	 */
	public String getCardBalance(Connection dbConn, String cardNo) throws Exception{
		String query="select card_balance from card_funds where card_no=?";
		PreparedStatement pstmt=null;
		ResultSet rs=null;
		try
		{
			pstmt=dbConn.prepareStatement(query);
			pstmt.setString(1, cardNo);
			rs=pstmt.executeQuery();
			if(rs.next()){
				return rs.getString(1);
			}
			return null;
		}catch (Exception ex){
			CommonUtilities.log(TransferConstants.LOG_SEVERE,"Exception in getCardBalance -- > "+ex.getMessage());		
			throw ex;
		}finally	{
			try	{
				if	(rs!=null){rs.close();}
				if(pstmt!=null)	{	pstmt.close();}
			}catch(Exception ex){}
		}		
	}

	/**
	 * A null transfer id gives null without a query; otherwise the card of the transfer_achs row,
	 * or null when there is none.
	 */
	String getCardNumber(Connection dbConn, String transferId){
		String cardNo=null;
		if (transferId!=null){
			cardNo=getParamValue(dbConn, "select card_no from transfer_achs where trans_id=?", transferId);
		}
		return cardNo;
	}
	
	/**
	 * A null card gives null without a query.
	 */
	String getCardProgId(Connection dbConn, String cardNo){		
		String cardPrgId=null;
		if (cardNo!=null){
			cardPrgId=getParamValue(dbConn, "select card_prg_id from cards where card_no=?", cardNo);
		}
		return cardPrgId;
	}

	/**
	 * The employer card is the card of the funds-load batch named by the transfer's
	 * funds_batch_no, looked up only when both funds_batch_no and sr_no are set; otherwise null,
	 * which the callers take to mean fees are charged at the cardholder's card.
	 */
	String getEmployerCardNo(Connection dbConn, String transferId){
		CommonUtilities.log(TransferConstants.LOG_FINEST,"->getEmployerCardNo("+transferId+")");
		String empCardNo=null;
		if (transferId!=null){
			String fundsBatchNo=getParamValue(dbConn, "select funds_batch_no from transfer_achs where trans_id = ?", transferId);			
			CommonUtilities.log(TransferConstants.LOG_FINEST,"->Got Funds Batch No -- > "+fundsBatchNo);			
			if (fundsBatchNo!=null){
				String srNo=getParamValue(dbConn, "select sr_no from transfer_achs where trans_id = ?", transferId);	
				CommonUtilities.log(TransferConstants.LOG_FINEST,"->Serial No -- > "+srNo);	
				if (srNo!=null){
					empCardNo=getParamValue(dbConn, "select card_no from funds_load_batchs where funds_batch_no= ?", fundsBatchNo);					
					CommonUtilities.log(TransferConstants.LOG_FINEST,"-> Employer Card No -- > "+empCardNo);
				}				
			}			
		}
		return empCardNo;
	}

	/**
	 * Calls CAL_FEE with the program and service and returns its first column as a double; no row
	 * or a null value gives 0. A failure is printed, rolls the connection back and also gives 0,
	 * so callers cannot tell a failure from a zero fee.
	 */
	double getFee(Connection dbConn, String cardProgramId, String serviceId, double amount){
		double ret=0;
		CallableStatement stmt=null;
		ResultSet rs=null;
		try{
			synchronized (this) {
				stmt=dbConn.prepareCall("EXECUTE PROCEDURE CAL_FEE(?,?)");
				bindParams(stmt, cardProgramId, serviceId);
				rs=stmt.executeQuery();
			}
			if(rs.next()){
				if (rs.getString(1)!=null){
					ret=rs.getDouble(1);
				}
			}
		}catch (Exception ex){
			ex.printStackTrace();
			try {
				dbConn.rollback();
			} catch (Exception e) {
			}
		}finally{
			try {
				if (rs != null) {
					rs.close();
					rs=null;
				}
				if (stmt != null) {
					stmt.close();
					stmt=null;
				}
			} catch (Exception e) {
			}			
		}		
		return ret;
	}
	
	/**
	 * An amount that does not parse, including null, returns 0 without a database call.
	 */
	public double getFee(Connection dbConn, String cardProgramId, String serviceId, String amount){
		double amt=0;
		try{
			amt=Double.parseDouble(amount);
		}catch(Exception ex){
			CommonUtilities.log(TransferConstants.LOG_SEVERE,"->Exception in GetFee: "+ex.getMessage());
			return amt;
		}	
		return getFee(dbConn, cardProgramId, serviceId, amt);		
	}

	public double getFee(Connection dbConn, String cardProgramId, String serviceId){
		return getFee(dbConn, cardProgramId, serviceId, 0);		
	}
	
	/**
	 * Looks up the switch's description for a response code; a missing or empty row yields a
	 * generic message naming both the code and the switch.
	 */
	String getMappedRespDesc(Connection dbConn, String switchId, String respCode)	{
		String query="select switch_resp_desc from switch_resp_codes where switch_id=? and switch_resp_code=?";
		String comments=getParamValue(dbConn, query, switchId, respCode);
		if (comments==null || comments.length()<1){
			comments="Error occurred (Error Code: "+respCode+") while communicating with Switch ("+switchId+")";
		}		
		return comments;
	}

	/**
	 * Translates a switch response code into the code stored for the card's switch in
	 * switch_resp_codes; when there is no mapping, or it is blank, the switch code comes back
	 * unchanged, including null.
	 */
	String getMappedResponse(Connection dbConn, String switchRespCode, String cardNo){
		String respCode=null;
		respCode=getParamValue(dbConn, "select resp_code from switch_resp_codes where switch_id=? "+
				  "and switch_resp_code=?", getSwitchId(dbConn, cardNo), switchRespCode);
		if (respCode==null || respCode.trim().length()<1){
			respCode=switchRespCode;
		}
		return respCode;
	}

    /**
     * Returns the first column of the first row plus one, or 1 when there is no row or the query
     * fails. insertValues subtracts the one again to get the inserted serial.
     */
    long getMaxValue(String queryString,Connection dbConn)
    {
		CommonUtilities.log(TransferConstants.LOG_FINEST,"getMax: "+queryString);
        Statement smt=null;
        ResultSet rs=null;
        long seqcount =1;
        try
        {
            smt=dbConn.createStatement();
            rs=smt.executeQuery(queryString);
            if(rs.next())
            {
                seqcount=rs.getLong(1)+1;

            }
        }
        catch(SQLException e)
        {
        	CommonUtilities.log(TransferConstants.LOG_SEVERE,"SQLException in Getting Maximum Sequence Counter ----> "+e);
        }
        catch(Exception e)
        {
        	CommonUtilities.log(TransferConstants.LOG_SEVERE,"Exception in Getting Maximum Sequence Counter ----> "+e);
        }

        finally
        {
            try
            {
                if(rs!=null)rs.close();
                if(smt!=null)smt.close();
            }
            catch(Exception ex)
            {

            }
        }
        return seqcount;

    }

	/**
	 * Finds the card's switch through its card program. A null or unknown card gives a null
	 * program id, which matches no row, so the result is null.
	 */
	String getSwitchId(Connection dbConn, String cardNo){
		String query=null;		
		String retSwitchId=null;
		query="select switch_id from card_programs where card_prg_id in (?) ";
		retSwitchId=getParamValue(dbConn, query, getCardProgId(dbConn, cardNo));
		return retSwitchId;
	}
	
	/**
	 * Loads one transfer_achs row into a CardToCard used as a record: status holds card_no,
	 * comments ach_type, fromCardBalance amount and toCardbalance user_id, and processAchTransfer
	 * reads them back by these fields. On no row or an SQL error the object is returned without
	 * them being set.
	 */
	CardToCard getTransferAchInfo(Connection dbConn, String transferId){
		PreparedStatement stmt=null;
		ResultSet rs=null;
		CardToCard obj=new CardToCard();
		try	{
			stmt=dbConn.prepareStatement("select card_no, ach_type, amount, user_id  from transfer_achs where trans_id = ?");
			stmt.setString(1, transferId);
			rs=stmt.executeQuery();						
			if (rs.next()){
				obj.setStatus(rs.getString("card_no"));
				obj.setComments(rs.getString("ach_type"));
				obj.setFromCardBalance(rs.getString("amount"));
				obj.setToCardbalance(rs.getString("user_id"));				
			}
		}catch(SQLException ex)	{
			CommonUtilities.log(TransferConstants.LOG_SEVERE,"->Exception (getTransferAchInfo()): "+ex.getMessage());
		}finally{	
			try	{
				if (rs!=null){rs.close();rs=null;}
				if(stmt!=null){stmt.close();stmt=null;}
			}catch(Exception ex){}
		}
		return obj;		
	}
	
	String getValue(String queryString, Connection dbConn){
		return CommonUtilities.getValue(queryString, dbConn);
	}

	/**
	 * Binds values in order from index 1; null is bound with setNull as VARCHAR, since a bare null
	 * carries no type for setObject.
	 */
	private void bindParams(PreparedStatement stmt, Object... params) throws SQLException{
		for (int i=0;i<params.length;i++){
			if (params[i]==null){
				stmt.setNull(i+1, Types.VARCHAR);
			}else{
				stmt.setObject(i+1, params[i]);
			}
		}
	}

	/**
	 * Returns the first column of the first row as a string. Errors are logged and give null, so
	 * null covers no row, a null value and a failed query alike.
	 */
	private String getParamValue(Connection dbConn, String queryString, Object... params){
		PreparedStatement pstmt=null;
		ResultSet rs=null;
		try{
			pstmt=dbConn.prepareStatement(queryString);
			bindParams(pstmt, params);
			rs=pstmt.executeQuery();
			if(rs.next()){
				return rs.getString(1);
			}
		}catch(Exception ex){
			CommonUtilities.log(TransferConstants.LOG_SEVERE,"Exception (getValue()): "+ex.getMessage());
		}finally{
			try{
				if(rs!=null){rs.close();}
				if(pstmt!=null){pstmt.close();}
			}catch(Exception ex){}
		}
		return null;
	}

	/**
	 * Runs a parameterized update and returns the row count, or -1 after logging any failure;
	 * nothing is thrown and no commit is issued.
	 */
	private int executeParamUpdate(Connection dbConn, String queryString, Object... params){
		PreparedStatement pstmt=null;
		int ret=-1;
		try{
			pstmt=dbConn.prepareStatement(queryString);
			bindParams(pstmt, params);
			ret=pstmt.executeUpdate();
		}catch(Exception e){
			CommonUtilities.log(TransferConstants.LOG_SEVERE, "Exception (executeQuery()): "+e);
		}finally{
			try{
				if(pstmt!=null){pstmt.close();}
			}catch(Exception ex){}
		}
		return ret;
	}
	
	/**
	 * Inserts a new transfer_achs request with status 'S', not recurring and no retries done, the
	 * retry flag defaulting to "N" and max retries to "2"; user_id comes from the card. Returns
	 * the new serial, or -1 after logging any failure, so errors do not propagate.
	 */
	public long insertAchTransfer(String achType,String cardNo, String accountTitle, String accountNumber,String accountType,String bankName,String rountingNumber,double amount,String transferDate,
									String deviceType, String retryOnFailure,String maxTries,String comments,Connection dbConn){
		StringBuffer query=null;
		long retValue=-1;
		
		try	{			
			String userId=getParamValue(dbConn, "select user_id from cards where card_no=?", cardNo);
			query=new StringBuffer();
			query.append("insert into transfer_achs (user_id, device_type, ach_type, ");
			query.append("card_no, account_title, account_no, account_type, ");
			query.append("bank_name, amount, routing_no, status_id, is_recurring, ");
			query.append("continue_on_fail, nretries_done, max_retries, comments, transfer_date) values ( ");
			query.append("?, ?, ?,?,");
			query.append("?, ?, ?, ?, ");
			query.append("?,?, 'S', 'N', ?, 0,?, ?,?)");
			// The array order must match the placeholders: amount before routing number, then
			// retry flag, max retries, comments and transfer date. The amount is bound as the text
			// of the double, e.g. 25.5 becomes "25.5".
			Object[] params=new Object[]{userId, deviceType, achType, cardNo,
					accountTitle, accountNumber, accountType, bankName,
					amount+"", rountingNumber, (retryOnFailure!=null?retryOnFailure:"N"), (maxTries!=null?maxTries:"2"), comments, transferDate};

			CommonUtilities.log(TransferConstants.LOG_FINEST,"->AchInsertQuery: "+query.toString());
			retValue=insertValues(query.toString(),dbConn,params);				
		} catch (Exception ex) {
			CommonUtilities.log(TransferConstants.LOG_SEVERE,"->Exception in InsertValue: "+ex.getMessage());
		}
		return retValue;
	}
	
	/**
	 * Inserts a transfer_reqs row for a card-to-card transfer and returns its serial. The owner is
	 * the source card's user, and is_same_owner is 'Y' only when both cards have the same non-null
	 * user. transfer_time is always the database's Today, and transfer_date is too when no date is
	 * given. Failures are logged and rethrown.
	 */
	public long insertTransfer(Connection dbConn, String fromCard, String toCard, double amount, String deviceType, String transferDate, String retryOnFailure, String maxTries, String comments) throws Exception{
		StringBuffer query=null;
 		String fromOwner=null;	
 		String toOwner=null;
 		boolean isSameOwner=false;		
		long retValue=-1;		
		try	{			
			fromOwner=getParamValue(dbConn, "select user_id from cards where card_no=?", fromCard);
			toOwner=getParamValue(dbConn, "select user_id from cards where card_no=?", toCard);

			CommonUtilities.log(TransferConstants.LOG_FINEST,"fromOwner: "+fromOwner);			
			CommonUtilities.log(TransferConstants.LOG_FINEST,"toOwner: "+toOwner);			
			
			isSameOwner=(fromOwner!=null && toOwner!=null && fromOwner.equals(toOwner));
			
			query=new StringBuffer();
			query.append("insert into transfer_reqs (");
			query.append("user_id, device_type, card_no_from, card_no_to, ");
			query.append("is_same_owner, transfer_time, transfer_date, ");
			query.append("amount, status_id, is_recurring, ");
			query.append("continue_on_fail, nretries_done, max_retries,comments) values ( ");
			
			List<Object> params=new ArrayList<Object>();
			query.append("?,?,?,?,");
			params.add(fromOwner);
			params.add(deviceType);
			params.add(fromCard);
			params.add(toCard);
			// The date placeholder is emitted only for a non-blank date, and the matching
			// parameter is added just below, keeping the list in step with the placeholders; a
			// blank date gives Today for both date columns and one fewer parameter.
			query.append((isSameOwner?"'Y'":"'N'")+", Today, "+(transferDate!=null && !transferDate.trim().equals("")?"?":"Today")+" , ");
			if (transferDate!=null && !transferDate.trim().equals("")){
				params.add(transferDate);
			}
			query.append("?, 'S', 'N', ?, '0', ?,? )");
			params.add(amount);
			params.add(retryOnFailure!=null?retryOnFailure:"N");
			params.add(maxTries!=null?maxTries:"2");
			params.add(comments);

			retValue=insertValues(query.toString(),dbConn,params.toArray());
			
		} catch (Exception ex) {
			CommonUtilities.log(TransferConstants.LOG_SEVERE,"->Exception in InsertValue: "+ex.getMessage());
			throw ex;
		}
		return retValue;
	}
	
	/**
	 * Uses today's date from DateUtil with default retries and no comments.
	 */
	long insertTransfer(Connection dbConn, String fromCard, String toCard, double amount, String deviceType)throws Exception{
		return insertTransfer(dbConn, fromCard, toCard, amount, deviceType, DateUtil.getCurrentDate(), null, null, null);
	}
	
	/**
	 * Inserts with no bound parameters.
	 */
	long insertValues(String insertquery,Connection dbConn) throws Exception{
		return insertValues(insertquery, dbConn, new Object[0]);
	}

	/**
	 * Executes the insert, then reads the generated serial of the table named between "into" and
	 * the first "(". Example: an insert starting "insert into transfer_reqs (" gives a select of
	 * dbinfo('sqlca.sqlerrd1') from transfer_reqs, and getMaxValue's value minus one is the
	 * serial. When the text has no "into", -1 is returned after the insert; if the serial query
	 * fails, getMaxValue gives 1 and the result is 0.
	 */
	private long insertValues(String insertquery, Connection dbConn, Object[] params) throws Exception{
		CommonUtilities.log(TransferConstants.LOG_FINEST, "--> Insert Values");
        long serialNo=-1;
		PreparedStatement smt=null;
		String serialQuery = "";
		CommonUtilities.log(TransferConstants.LOG_FINEST, " Query for inseting values -->"+insertquery);
		try{
			smt=dbConn.prepareStatement(insertquery);
			bindParams(smt, params);

			smt.executeUpdate();
			smt.close();
			if (insertquery.toLowerCase().indexOf(INSERT_QUERY_INTO_VALUE.toLowerCase()) > -1){
				serialQuery=SERIAL_QUERY+" "+insertquery.substring(insertquery.toLowerCase().indexOf(INSERT_QUERY_INTO_VALUE.toLowerCase())+INSERT_QUERY_INTO_VALUE.length(),insertquery.toLowerCase().indexOf(INSERT_QUERY_COLUMN_START_VALUE.toLowerCase()));
				CommonUtilities.log(TransferConstants.LOG_FINEST, " Serail Number Query --> "+serialQuery);
				serialNo = getMaxValue(serialQuery,dbConn)-1;
	        }
			CommonUtilities.log(TransferConstants.LOG_FINEST, " Serial Number for insert record -->"+serialNo);
			return serialNo;
        }
		catch(SQLException e){
			CommonUtilities.log(TransferConstants.LOG_SEVERE,"SQLException in storing values in database ---> "+e);
			throw e;
		}
		catch(Exception e){
			CommonUtilities.log(TransferConstants.LOG_SEVERE,"Exception in storing values in database ---> "+e);
			throw e;
		}
		finally{			
            try{                
               if(smt!=null)smt.close();
            }
            catch(Exception ex){}
        }
    }

	/**
	 * True when card_program1s has a row for the card's program and the service; errors are logged
	 * and rethrown.
	 */
	public boolean isServiceAllowed(Connection con, String cardNo, String serviceId)throws Exception{
		String query="select service_id from card_program1s s, cards c where s.card_prg_id=c.card_prg_id and c.card_no=? and s.service_id=?";
		PreparedStatement pstmt=null;
		ResultSet rs=null;
		try
		{
			pstmt=con.prepareStatement(query);
			pstmt.setString(1, cardNo);
			pstmt.setString(2, serviceId);
			rs=pstmt.executeQuery();
			if(rs.next()){
				return true;
			}
			return false;
		}catch (Exception ex){
			CommonUtilities.log(TransferConstants.LOG_SEVERE,"Exception in isServiceAllowed -- > "+ex.getMessage());		
			throw ex;
		}finally	{
			try	{
				if	(rs!=null){rs.close();}
				if(pstmt!=null)	{	pstmt.close();pstmt=null;}
			}catch(Exception ex){}
		}		
	}
	
	/**
	 * True only when the switch id is non-blank and iso_switches marks it 'Y' (any case); a failed
	 * lookup counts as not allowed.
	 */
	boolean isSwitchAllowed(Connection dbConn, String switchId){
		boolean ret=false;
		if (switchId!=null && switchId.trim().length()>0){
			String allowed=getParamValue(dbConn, "select bat_trans_allowed from iso_switches where switch_id=?", switchId);
			ret=(allowed!=null && allowed.equalsIgnoreCase("Y"));
		}
		return ret;
	}

	/**
	 * Runs a sample ACH process and confirm for one fixed transfer id with the "R00" code,
	 * printing only the exception message.
	 */
	public static void main(String[] arg){
		TransferAPI transfer = new TransferAPI();
		Connection dbConn = null;
		try{
			dbConn=DatabaseHandler.getConnection("Hello");
			transfer.processAchTransfer(dbConn,"1368");
			transfer.confirmAchTransfer(dbConn, "1368", "R00");
		}catch (Exception ex){
			System.out.println("->Exception in Main: "+ex.getMessage());	
		}
	}
		
	/**
	 * Asks get_cardno for the masked form of the card number; null when it returns no row, errors
	 * logged and rethrown.
	 */
	public String maskCardNo(Connection con, String cardNo) throws Exception{
		CommonUtilities.log(TransferConstants.LOG_FINEST,"Card No -- > "+cardNo);
		CallableStatement cstmt=null;
		ResultSet rs=null;
		try	{
			String qry="Execute procedure get_cardno(pcard_no=?)";
			CommonUtilities.log(TransferConstants.LOG_FINEST,"Query -- > "+qry);
			cstmt=con.prepareCall(qry);
			bindParams(cstmt, cardNo);
			rs=cstmt.executeQuery();
			if(rs.next()){
				CommonUtilities.log(TransferConstants.LOG_FINEST,"Masked Card No Got -- > "+(rs.getString(1)));
				return rs.getString(1);
			}
			return null;
		}catch (Exception ex){
			CommonUtilities.log(TransferConstants.LOG_SEVERE,"Exception -- > "+ex.getMessage());			
			throw ex;
		}finally	{
			try	{
				if	(rs!=null){rs.close();}
				if(cstmt!=null)	{	cstmt.close();}
			}catch(Exception ex){}
		}
	}
	
	/**
	 * Activates through ACTIVATE_CARD and returns its first column, or null when there is no row
	 * or the value is null. Failures are rethrown wrapped without a rollback here; activateCard
	 * rolls back.
	 */
	String oltpCardActivate(Connection dbConn, String cardNo) throws Exception{
		String ret=null;
		CallableStatement stmt=null;
		ResultSet rs=null;
		try{
			synchronized (this) {
				stmt=dbConn.prepareCall("EXECUTE PROCEDURE ACTIVATE_CARD(?)");
				bindParams(stmt, cardNo);
				rs=stmt.executeQuery();
			}
			if(rs.next()){
				if (rs.getString(1)!=null){
					ret=rs.getString(1);
				}
			}
		}catch (Exception ex){
			CommonUtilities.log(TransferConstants.LOG_SEVERE,"--> Exception in Card to Card Transfer: "+ex.getMessage());
			ex.printStackTrace();
			throw new Exception("Exception in transfering funds: "+ ex.getMessage());
		}finally{
			try {
				if (rs != null) {
					rs.close();
					rs=null;
				}
				if (stmt != null) {
					stmt.close();
					stmt=null;
				}
			} catch (Exception e) {
			}		
		}		
		
		return ret;
	}

	/**
	 * Runs the whole transfer in CTC_TRANS, passing the fee flag as both its second and third
	 * arguments, and copies status, comments, both balances, transaction id and fee from its row.
	 * The procedure's "P" status becomes "00"; any other status, or null, becomes "06".
	 */
	CardToCard oltpCardToCardTransfer(Connection dbConn, String transferId, boolean applyFee) throws Exception{
		CardToCard retObj=null;
		CallableStatement stmt=null;
		ResultSet rs=null;
		try{
			synchronized (this) {
				stmt=dbConn.prepareCall("EXECUTE PROCEDURE CTC_TRANS(?,"+(applyFee?1:0)+","+(applyFee?1:0)+")");
				bindParams(stmt, transferId);
				rs=stmt.executeQuery();
			}
			if(rs.next()){
				retObj=new CardToCard();
				if (rs.getString(1)!=null){
					retObj.setStatus(rs.getString(1));
				}
				if (rs.getString(2)!=null)	{
					retObj.setComments(rs.getString(2));
				}
				if (rs.getString(3)!=null){
					retObj.setFromCardBalance(rs.getString(3));
				}
				if (rs.getString(4)!=null){
					retObj.setToCardbalance(rs.getString(4));
				}
				if (rs.getString(5)!=null){
					retObj.setTransId(rs.getString(5));
				}	
				if (rs.getString(6)!=null){
					retObj.setFeeAmount(rs.getString(6));
				}
			}
		}catch (Exception ex){
			CommonUtilities.log(TransferConstants.LOG_SEVERE,"--> Exception in Card to Card Transfer: "+ex.getMessage());
			ex.printStackTrace();
			try {
				dbConn.rollback();
			} catch (Exception ex1) {
			}
			throw new Exception("Exception in transfering funds: "+ ex.getMessage());
		}finally{
			try {
				if (rs != null) {
					rs.close();
					rs=null;
				}
				if (stmt != null) {
					stmt.close();
					stmt=null;
				}
			} catch (Exception e) {
			}		
		}
		
		if(retObj.getStatus()!=null && retObj.getStatus().equals("P")){
			retObj.setStatus("00");
		}else{
			retObj.setStatus("06");
		}
		
		CommonUtilities.log(TransferConstants.LOG_FINEST,"->Returning Response: ["+retObj.getStatus()+" = "+retObj.getComments()+"]");		
		return retObj;
	}

	/**
	 * Processes a stored ACH request. CHECK_ACH_TRANS validates it; when that gives "00" and the
	 * card's switch allows batch transactions, a withdrawal is debited at the switch, with the ACH
	 * fee added to the card or charged to the employer card instead, and CONFIRM_ACH_TRANS then
	 * records the result with the switch references and balances. Deposits and cards not on such a
	 * switch reach the confirm call with no switch posting. Auto-commit is turned off for the run
	 * and restored in finally.
	 */
	public CardToCard processAchTransfer(Connection dbConn, String transferId, boolean applyFee)throws Exception {
		// Saved so the finally block can restore the caller's setting.
		boolean conAutoCommit=dbConn.getAutoCommit();
		if(dbConn.getAutoCommit()){
			dbConn.setAutoCommit(false);
		}
		CardToCard retObj=new CardToCard(transferId);
		CallableStatement stmt=null;
		ResultSet rs=null;
		
		double amount=0;
		double ach_fee=0;
		double debit_fee=0;
		double effectiveAmount=0;		
		int checkBalance=1;
		
		String cardNo=null;
		String empCardNo=null;
		String empTransId=null;		
		String deviceType=null;
		String respCode=null;
		String respDesc=null;
		String retRefNo=null;
		String orgSwitchBal=null;
		String empSwitchBal=null;
		
		SolsparkResponseObj resp=null;
		boolean doneTransAtSolspark=false;
		boolean doneFeeTransAtSolspark=false;
		String switchId=null;
		
		try{			
			cardNo=getParamValue(dbConn, "select card_no from transfer_achs where trans_id=?", transferId);
			deviceType=getParamValue(dbConn, "select device_type from transfer_achs where trans_id=?", transferId);
			switchId=getSwitchId(dbConn, cardNo);
			CommonUtilities.log(TransferConstants.LOG_FINEST,"Switch Id -- > "+switchId);
			CommonUtilities.log(TransferConstants.LOG_FINEST,"->processAchTransfer(): "+transferId);
			empCardNo=getEmployerCardNo(dbConn, transferId);
						
			CommonUtilities.log(TransferConstants.LOG_FINEST,"->CardNo: "+cardNo);
			CommonUtilities.log(TransferConstants.LOG_FINEST,"->EmpCardNo: "+empCardNo);
			
			// balance is checked by the switch when it handles the transfer
			synchronized (this) {	
				if(isSwitchAllowed(dbConn, switchId)){
					checkBalance=0;
				}				
				
				CommonUtilities.log(TransferConstants.LOG_FINEST, "Check Balance Value passing to CHECK_ACH_TRANS -- > "+checkBalance);
				// Balance and fee flags are written into the call text as 0 or 1; only the
				// transfer id is bound.
				String query="EXECUTE PROCEDURE CHECK_ACH_TRANS(ptrans_id=?,"+"pcheck_bal="+checkBalance+","+"papply_fee="+(applyFee?1:0)+")";
				CommonUtilities.log(TransferConstants.LOG_FINEST,"->"+query);
				stmt=dbConn.prepareCall(query);
				bindParams(stmt, transferId);
				rs=stmt.executeQuery();
			}
			
			// With no row, respCode stays null, so the switch branch is skipped and the confirm
			// call gets a null code.
			if (rs.next()){
				CommonUtilities.log(TransferConstants.LOG_FINEST,"Response from CHECK_ACH_TRANS :: Code -- > " +rs.getString(1)+ " && Desc -- > "+rs.getString(2));
				if (rs.getString(1)!=null){
					respCode=rs.getString(1);
					retObj.setStatus(rs.getString(1));
				}
				if (rs.getString(2)!=null){
					respDesc=rs.getString(2);
					retObj.setComments(rs.getString(2));
				}
			}
			rs.close();rs=null;stmt.close();stmt=null;
			
			// Card, type and amount are read from this record's reused fields: status is the card,
			// comments the ACH type, fromCardBalance the amount.
			CardToCard tran=getTransferAchInfo(dbConn, transferId);
			
			
			if(isSwitchAllowed(dbConn, switchId) && (respCode!=null && respCode.trim().equalsIgnoreCase("00")) ){
				String cardPrgId=getCardProgId(dbConn, tran.getStatus());
				String achType=tran.getComments();
				// A missing row leaves the amount unset, so parsing fails here and control goes to
				// the catch block.
				amount=Double.parseDouble(tran.getFromCardBalance());
				effectiveAmount=amount;
				// The cardholder program's withdrawal fee is used for every switch posting in this
				// method, including the employer charge and all reversals.
				debit_fee=getFee(dbConn, cardPrgId, TransferConstants.WEB_WITHDRAWAL);
				
				if (achType.equalsIgnoreCase("2")){//withdrawal
					if(applyFee){
						if(empCardNo==null){
							ach_fee=getFee(dbConn, cardPrgId, TransferConstants.ACH_WITHD);
							// Example: amount 100 and an ACH fee of 2 give effectiveAmount 102;
							// with a withdrawal fee of 1, solsparkDebitOnly sends (102 - 1) * -1 =
							// -101.
							effectiveAmount=ach_fee + amount;
						}else{
							String empCardPrgId=getCardProgId(dbConn, empCardNo);
							// With an employer card the card is debited only the amount, and the
							// fee comes from the employer card's own program.
							ach_fee=getFee(dbConn, empCardPrgId, TransferConstants.ACH_WITHD);
						}						
					}						

					CommonUtilities.log(TransferConstants.LOG_FINEST,"->Calling Solspark: ["+cardNo+"-("+effectiveAmount+")-("+debit_fee+")]");
					resp=solsparkDebitOnly(dbConn, tran.getStatus(), effectiveAmount, debit_fee);
					// Only a trimmed "00" (any case) marks the debit as done, which decides
					// whether later reversals run.
					if(resp.getRespCode() !=null && resp.getRespCode().trim().equalsIgnoreCase("00")){
						doneTransAtSolspark=true;
					}
					// These replace the CHECK_ACH_TRANS code and description, so the confirm call
					// gets the switch's result.
					retRefNo=resp.getTransID();
					respCode=resp.getRespCode();
					respDesc=resp.getRespDesc();
					orgSwitchBal=resp.getBalance();
					retObj.setFeeAmount(ach_fee+"");
					
					CommonUtilities.log(TransferConstants.LOG_FINEST,"Response from SOLSPARK:: Code -- > "+resp.getRespCode()+" && Desc -- > "+resp.getRespDesc());
					// The employer charge runs whenever the card posting returned a reference,
					// whatever its code; without fees ach_fee is 0 and solsparkDebitOnly answers
					// "00" without calling the switch.
					if(empCardNo!=null && retRefNo!=null){
						CommonUtilities.log(TransferConstants.LOG_FINEST,"->Calling SOLSPARK to apply Fee at Employer's Card: ["+empCardNo+"-("+ach_fee+")-("+debit_fee+")]");
						resp=solsparkDebitOnly(dbConn, empCardNo, ach_fee, debit_fee);
						CommonUtilities.log(TransferConstants.LOG_FINEST,"Response from SOLSPARK after applying Fee at Employer's Card :: Code -- > "+resp.getRespCode()+" && Desc -- > "+resp.getRespDesc());
						// If the employer fee fails, the card debit is reversed by sending the
						// negated amount, and the failure code is kept for the confirm call; a
						// reversed debit no longer counts as done at the switch.
						if (resp.getRespCode() !=null && !resp.getRespCode().trim().equalsIgnoreCase("00")){
							respCode=resp.getRespCode();
							respDesc=resp.getRespDesc();
							CommonUtilities.log(TransferConstants.LOG_FINEST,"Going to revert back the amount deducted from card::  Card No -- > "+tran.getStatus()+" && Amount -- > "+effectiveAmount);
							resp=solsparkDebitOnly(dbConn, tran.getStatus(), (effectiveAmount*-1), debit_fee);
							CommonUtilities.log(TransferConstants.LOG_FINEST,"Response from SOLSPARK after reverting back ::  Code -- > "+resp.getRespCode()+ " && Desc -- > "+resp.getRespDesc());
							if (resp.getRespCode() !=null && !resp.getRespCode().trim().equalsIgnoreCase("00")){
								// Reversal failed: the employer's failure code stays in respCode
								// while the description reports the amount left on the card, and
								// doneTransAtSolspark stays true.
								respDesc="Unable to revert back the amount("+effectiveAmount+") deducted from Card No("+tran.getStatus()+")";
							}else{
								doneTransAtSolspark=false;
							}
						}else{
							// The employer balance is recorded only when the fee posting
							// succeeded.
							empSwitchBal=resp.getBalance();
							doneFeeTransAtSolspark=true;
						}
						// Taken from the last response, which after a reversal is the reversal's
						// reference.
						empTransId=resp.getTransID();
					}					
				} 
			}
			
			CommonUtilities.log(TransferConstants.LOG_FINEST,"Calling CONFIRM_ACH_TRANS.....");

			String query="Execute procedure CONFIRM_ACH_TRANS(ptrans_id=?,";
			query+="presp_code=?,";
            query+="presp_desc=?,";			
            query+="papply_fee="+(applyFee?1:0)+",";
            query+="porg_ref=?,";
            query+="pfee_ref=?,";
            query+="porg_switch_bal=?,";
            query+="pfee_switch_bal=?,";
            query+="pdevice_type=?)";

			CommonUtilities.log(TransferConstants.LOG_FINEST,"->CONFIRM_ACH_TRANS <-\n"+query);
			stmt=dbConn.prepareCall(query);
			// A null description is replaced by the mapped one for the switch; a null device type
			// is sent as "W".
			bindParams(stmt, transferId, respCode, (respDesc!=null?respDesc:getMappedRespDesc(dbConn, switchId, respCode)), retRefNo, empTransId, orgSwitchBal, empSwitchBal, (deviceType!=null?deviceType:"W"));
			rs=stmt.executeQuery();
			
			if(rs.next()){
				CommonUtilities.log(TransferConstants.LOG_FINEST,"Response from CONFIRM_ACH_TRANS :: code -- > "+rs.getString(1)+" && Desc -- > "+rs.getString(2));
				// When the database confirm rejects a transfer already done at the switch, both
				// switch postings are reversed; a reversal that fails is still committed and
				// returned at once, else the procedure's rejection is.
				if(rs.getString(1)!=null && !rs.getString(1).trim().equalsIgnoreCase("00") && doneTransAtSolspark){
					CommonUtilities.log(TransferConstants.LOG_FINEST,"Going to revert back the transactions at SOLSPARK....");
					resp=solsparkDebitOnly(dbConn, tran.getStatus(), (effectiveAmount*-1), debit_fee);
					CommonUtilities.log(TransferConstants.LOG_FINEST,"Response from SOSLPARK after reverting back ::  Code -- > "+resp.getRespCode()+" && Desc -- > "+resp.getRespDesc());
					if(resp.getRespCode()!=null && !resp.getRespCode().trim().equalsIgnoreCase("00")){
						retObj.setStatus(resp.getRespCode());
						retObj.setComments("Unable to revert back the transaction amount("+effectiveAmount+") at SOLSPARK for Card No("+tran.getStatus()+")");
						// Committed even though the procedure rejected, so whatever the confirm
						// call wrote stays along with the failed reversal's status.
						dbConn.commit();
						return retObj;
					}else{
						if(doneFeeTransAtSolspark){
							CommonUtilities.log(TransferConstants.LOG_FINEST,"Going to revert back the Employer transaction at SOLSPARK...");
							resp=solsparkDebitOnly(dbConn, empCardNo, (ach_fee*-1), debit_fee);
							CommonUtilities.log(TransferConstants.LOG_FINEST,"Response from SOLSPARK:: Code -- > "+resp.getRespCode()+ "Desc -- > "+resp.getRespDesc());
							if(resp.getRespCode()!=null && !resp.getRespCode().trim().equalsIgnoreCase("00")){
								retObj.setStatus(resp.getRespCode());
								retObj.setComments("Transaction amount revert successfully but unable to revert back the fee("+ach_fee+") at SOLSPARK for Card No("+empCardNo+")");
								dbConn.commit();
								return retObj;
							}
						}
						// Both reversals succeeded, so the procedure's rejection code and text are
						// returned.
						retObj.setStatus(rs.getString(1));
						retObj.setComments(rs.getString(2));
						dbConn.commit();
					}					
				}else{
					// On acceptance, or when nothing was done at the switch, the code and
					// description gathered earlier take precedence over the procedure's; the
					// procedure's code and text are used only when respCode is null, while balance
					// and transaction id always come from its row.
					retObj.setStatus(((respCode!=null)?respCode:rs.getString(1)));
					retObj.setComments(((respCode!=null)?respDesc:rs.getString(2)));
					retObj.setFromCardBalance(rs.getString(3));
					retObj.setTransId(rs.getString(4));
					dbConn.commit();
				}
			}
		} catch (Exception ex) {
			CommonUtilities.log(TransferConstants.LOG_SEVERE,"--> Exception in ACH Transfer: "+ex.getMessage());
			// The work so far is rolled back first, so that the failure mark is kept.
			try {
				dbConn.rollback();
				executeParamUpdate(dbConn, "update transfer_achs set status_id='F' , comments=(comments|| '....System Malfunction') where trans_id=?", transferId);
				dbConn.commit();
			} catch (Exception ex1) {
			}
			CommonUtilities.sendEmail(dbConn,"Error in ACH Transfer (trans_id="+transferId+")", ex);
			ex.printStackTrace();
			try {
				// On an exception, the switch debit and then the employer fee are reversed, and
				// each failed reversal returns status "96" instead of throwing.
				if(doneTransAtSolspark){
					CommonUtilities.log(TransferConstants.LOG_FINEST,"Going to revert back the transactions at SOLSPARK....");
					resp=solsparkDebitOnly(dbConn, cardNo, (effectiveAmount*-1), debit_fee);
					CommonUtilities.log(TransferConstants.LOG_FINEST,"Response from SOLSPARK::  Code -- > "+resp.getRespCode()+" && Desc -- > "+resp.getRespDesc());
					if(resp.getRespCode()!=null && !resp.getRespCode().trim().equalsIgnoreCase("00")){
						retObj.setStatus("96");
						retObj.setComments("Unable to revert back amount("+effectiveAmount+") at SOLSPARK for Card No("+cardNo+")");
						// Rolled back rather than committed, so only the failure mark committed
						// above remains.
						dbConn.rollback();
						return retObj;
					}else{
						if(doneFeeTransAtSolspark){
							CommonUtilities.log(TransferConstants.LOG_FINEST,"Going to revert back the fee transaction at Employer's Card -- > "+empCardNo);
							resp=solsparkDebitOnly(dbConn, empCardNo, (ach_fee*-1), debit_fee);
							CommonUtilities.log(TransferConstants.LOG_FINEST,"Response from SOLSPARK:: Code -- > "+resp.getRespCode()+" && Desc --> "+resp.getRespDesc());
							if(resp.getRespCode()!=null && !resp.getRespCode().trim().equalsIgnoreCase("00")){
								retObj.setStatus("96");
								retObj.setComments("Transaction amount reverted successfully but unable to revert back fee amount("+ach_fee+") at SOLSPARK for Employer Card No("+empCardNo+")");
								dbConn.rollback();
								return retObj;
							}
						}
					}
				}
				
				// Reached when no reversal was needed or all reversals succeeded; the original
				// exception is still rethrown below.
				retObj.setStatus("96");
				dbConn.rollback();
			} catch (Exception ex1) {
			}
			throw new Exception("Exception in ACH Transfer: "+ ex.getMessage());
		} finally {
			if (rs != null) {
				rs.close();
				rs=null;
			}
			if (stmt != null) {
				stmt.close();
				stmt=null;
			}
				
			dbConn.setAutoCommit(conAutoCommit);	
		}
		if(retObj==null){
			retObj=new CardToCard(transferId);
		}
		
		// Maps the final status through the card's switch responses, so callers get codes from
		// switch_resp_codes when a mapping exists.
		retObj.setStatus(getMappedResponse(dbConn, retObj.getStatus(), cardNo));
		return retObj;
	}

	/**
	 * Applies fees by default.
	 */
	public CardToCard processAchTransfer(Connection dbConn, String transferId)throws Exception {
		return processAchTransfer(dbConn, transferId, true);
		}
	
	/**
	 * Uses today's date, default retries, no comments and fees applied.
	 */
	public SolsparkResponseObj processAchTransfer(String achType,String cardNo, String accountTitle, String accountNumber,String accountType,String bankName,String routingNumber,double amount, String deviceType, Connection dbConn)throws Exception{
		return processAchTransfer(achType, cardNo, accountTitle, accountNumber, accountType, bankName, routingNumber, amount, DateUtil.getCurrentDate(), deviceType, null, null, null, true,dbConn);		
	}
	
	/**
	 * Creates the transfer_achs request and processes it by its serial. A null device type becomes
	 * "W" and a null date today's date; an insert that returns -1 is turned into an exception.
	 * Every failure is rethrown with the "(ctc-1)" prefix, and the result is a clone of the
	 * processed transfer.
	 */
	public SolsparkResponseObj processAchTransfer(String achType,String cardNo, String accountTitle, String accountNumber,String accountType,String bankName,String routingNumber,double amount,String transferDate, String deviceType, String retryOnFailure, String maxTries, String comments, boolean applyFee, Connection dbConn)throws Exception{
		SolsparkResponseObj ret=null;
		CardToCard ctc=null;
		long transferId=-1;
		try{
			CommonUtilities.log(TransferConstants.LOG_FINEST,"->Conn: "+dbConn);
			CommonUtilities.log(TransferConstants.LOG_FINEST,"->achType: "+achType);
			CommonUtilities.log(TransferConstants.LOG_FINEST,"->accountTitle: "+accountTitle);
			CommonUtilities.log(TransferConstants.LOG_FINEST,"->accountNumber: "+accountNumber);
			CommonUtilities.log(TransferConstants.LOG_FINEST,"->bankName: "+bankName);
			CommonUtilities.log(TransferConstants.LOG_FINEST,"->RoutingNumber: "+routingNumber);
			CommonUtilities.log(TransferConstants.LOG_FINEST,"->amount: "+amount);
			CommonUtilities.log(TransferConstants.LOG_FINEST,"->DeviceType: "+deviceType);
			
			if (deviceType==null){
				deviceType="W";
			}
			if(transferDate==null){
				transferDate=DateUtil.getCurrentDate();
			}
			transferId=insertAchTransfer(achType, cardNo, accountTitle, accountNumber, accountType, bankName, routingNumber, amount, transferDate, deviceType, retryOnFailure, maxTries, comments, dbConn);
			if (transferId==-1){
				throw new Exception("ACH transfer could not be inserted");
			}
			ctc=processAchTransfer(dbConn, transferId+"", applyFee);
			ret=ctc.cloneObj();
			
		}catch(Exception ex){			
			throw new Exception("Exception in transfering funds(ctc-1): "+ex.getMessage());
		}
		return ret;
		}

	/**
	 * Activates a card at its switch. CHECK_ACTIVATE_CARD must answer "Y" (any case) for the
	 * switch to be called; any other answer is returned as is. After the switch answers "00",
	 * CONFIRM_ACTIVATE_CARD records the switch balance and its first column is returned; otherwise
	 * the switch's description is returned.
	 */
	String solsparkActivateCard(Connection dbConn, String cardNo, String switch_id) throws Exception{
		String ret=null;
		CallableStatement stmt=null;
		ResultSet rs=null;
		SolsparkHandler solspark=null;
		String query=null;
		SolsparkResponseObj respObj=null;
		try	{
		
			synchronized (this) {
				stmt=dbConn.prepareCall("EXECUTE PROCEDURE CHECK_ACTIVATE_CARD(?)");
				bindParams(stmt, cardNo);
				rs=stmt.executeQuery();	
			}
			
			if(rs.next()){
				if (rs.getString(1)!=null){
					ret=rs.getString(1);
				}
			}
			
			rs.close();rs=null;stmt.close();stmt=null;
			if(!ret.equalsIgnoreCase("Y"))
			{//not allowed to proceed
				return ret;
			}
			
			String acct_no=getParamValue(dbConn, "select account_number  from card_accounts where card_no=?", cardNo);
			
			solspark=new SolsparkHandler(dbConn);
			respObj=solspark.activateCard(switch_id, cardNo);
			
			if(respObj.getRespCode().equals("00")){
				
	        synchronized (this) {
	            query="EXECUTE PROCEDURE CONFIRM_ACTIVATE_CARD(?,?)";
	            stmt=dbConn.prepareCall(query);
	            bindParams(stmt, cardNo, respObj.getBalance());
	            rs=stmt.executeQuery();
	        }
			
			if (rs.next()) 
            {
                if (rs.getString(1)!=null)
                {   
                	ret=rs.getString(1);
                } 
            }
            
            rs.close();rs=null;stmt.close();stmt=null;
        }else
        {	//fails to activate successfully
        	ret=respObj.getRespDesc();
        }			
		} catch (Exception ex) {
			CommonUtilities.log(TransferConstants.LOG_SEVERE,"--> Exception in Card Activation: "+ex.getMessage());
			ex.printStackTrace();
			try {
				dbConn.rollback();
			} catch (Exception ex1) {
			}
			throw new Exception("Exception in Card Activation: "+ ex.getMessage());
		}	finally {
			try	{
				if (rs!=null){rs.close();rs=null;}
				if(stmt!=null){stmt.close();stmt=null;}
				if(solspark!=null){	solspark=null;}
				if(respObj!=null){respObj=null;}
			}catch(Exception ex){}
	}
		return ret;
	}
	
	/**
	 * Moves funds between two cards held on switches. CHECK_CTC_TRANS, with the balance check off
	 * and the fee flag passed, must return "00" along with the debit, credit and transfer fees;
	 * then the source card is debited and, only if that succeeds, the destination credited.
	 * CONFIRM_CTC_TRANS records the outcome as stage 1 (both done), 2 (debit failed) or 3 (credit
	 * failed and reverted) along with both references and balances.
	 */
	CardToCard solsparkCardToCardTransfer(Connection dbConn, String transferId, String from_switch, String to_switch, boolean applyFee) throws Exception{
		CardToCard retObj=null;
		CallableStatement stmt=null;
		ResultSet rs=null;
		SolsparkHandler solspark=null;
		double debit_fee=0;
		double credit_fee=0;
		double ctc_fee=0;
		String query=null;
		SolsparkResponseObj respObjfrom=null;
		SolsparkResponseObj respObjto=null;
		String continue_proc="1";
		String error_desc="";
		String errorRespCode=null;
		try {			
			synchronized (this) {
				stmt=dbConn.prepareCall("EXECUTE PROCEDURE CHECK_CTC_TRANS(?,"+"0"+","+(applyFee?"1":"0")+")");
				bindParams(stmt, transferId);
				rs=stmt.executeQuery();
			}

			if (rs.next()) {
				retObj=new CardToCard();
				if (rs.getString(1)!=null){
					retObj.setStatus(rs.getString(1));
				}						
				if (rs.getString(2)!=null){
					retObj.setComments(rs.getString(2));
				}						
				if (rs.getString(3)!=null){
					debit_fee=rs.getDouble(3);
				}
				if (rs.getString(4)!=null){
					credit_fee=rs.getDouble(4);
				}	
				if (rs.getString(5)!=null){
					ctc_fee=rs.getDouble(5);
				}	
            }
			
			rs.close();rs=null;stmt.close();stmt=null;
			if (retObj==null){
				retObj=new CardToCard();
			}
			CommonUtilities.log(TransferConstants.LOG_FINEST,"-->["+retObj.getStatus()+",'"+retObj.getComments()+"',"+debit_fee+","+credit_fee+","+ctc_fee+"]");
			// Rejected checks, or no row, mark the request 'F' and return "06" to the caller.
			if (!"00".equalsIgnoreCase(retObj.getStatus())){
				CommonUtilities.log(TransferConstants.LOG_FINEST,"->Returning 1");
				query="update transfer_reqs set status_id='F' , comments=? where trans_id = ?";
				CommonUtilities.log(TransferConstants.LOG_FINEST,"->Update transfer_req: "+query);
				executeParamUpdate(dbConn, query, retObj.getComments(), transferId);
				retObj.setStatus("06");
				return retObj;
			}
			
			query="select amount from transfer_reqs where trans_id=?";
			// A missing request amount makes parseDouble fail and goes to the catch block.
			double amount=Double.parseDouble(getParamValue(dbConn, query, transferId));
			
			
			String f_card_no=getParamValue(dbConn, "select card_no_from from transfer_reqs where trans_id=?", transferId);
			String f_acc_no=getParamValue(dbConn, "select account_number from card_accounts where card_no=?", f_card_no);
			
			String t_card_no=getParamValue(dbConn, "select card_no_to from transfer_reqs where trans_id=?", transferId);
			String t_acc_no=getParamValue(dbConn, "select account_number from card_accounts where card_no=?", t_card_no);			
			
			// Example: amount 50, debit fee 0.5 and transfer fee 1 with fees applied give -50 +
			// 0.5 - 1 = -50.5, the value sent for the source card; the destination is sent amount
			// plus credit fee.
			double tmp_amount=(amount*-1)+debit_fee;
			
			if (applyFee){
				tmp_amount-=ctc_fee;
			}
			
			solspark=new SolsparkHandler(dbConn);
			respObjfrom=solspark.addCardFunds(from_switch, tmp_amount+"",f_card_no,f_acc_no);

			if (respObjfrom.getRespCode().equals("00")){
				// The destination credit uses its card's account number looked up above; both
				// postings go through the same handler.
				respObjto=solspark.addCardFunds(to_switch, (amount+credit_fee)+"", t_card_no, t_acc_no);
				
				if (respObjto.getRespCode().equalsIgnoreCase("00")){
					continue_proc="1";//everything ok
				}else{
					errorRespCode=respObjto.getRespCode();
					// The credit failed, so the source is posted back the negation of its debit.
					respObjfrom=solspark.addCardFunds(from_switch, (tmp_amount*-1)+"", f_card_no, f_acc_no);
					continue_proc="3";//Credit Revert
					// The error text uses the destination card's switch mapping followed by its
					// masked number.
					error_desc=getMappedRespDesc(dbConn, getParamValue(dbConn, "select s.switch_id from iso_switches s, card_programs p, cards c where s.switch_id=p.switch_id and p.card_prg_id=c.card_prg_id and c.card_no=?", t_card_no), errorRespCode);
					error_desc += " ("+maskCardNo(dbConn, t_card_no)+")";
					// The reversal's reference is recorded as the destination reference for the
					// confirm call.
					respObjto.setTransID(respObjfrom.getTransID());

				}				
			}else{
				continue_proc="2";//Debit Transfer Failure	
				errorRespCode=respObjfrom.getRespCode();
				// A source failure with code "28" gets a fixed connection message instead of the
				// switch's description.
				if(respObjfrom!=null && !respObjfrom.getRespCode().equals("28"))
					error_desc= respObjfrom.getRespDesc();
				else					
					error_desc="System has encountered problem while connection with Solspark. Please contact network support person";			
			}
			
			// CONFIRM_CTC_TRANS is skipped when the last source response has code "28"; in stage 3
			// that response is the reversal's.
			if (respObjfrom!=null && !respObjfrom.getRespCode().equals("28")){
				if (error_desc==null){
					error_desc=getMappedRespDesc(dbConn, getParamValue(dbConn, "select s.switch_id from iso_switches s, card_programs p, cards c where s.switch_id=p.switch_id and p.card_prg_id=c.card_prg_id and c.card_no=?", f_card_no), respObjfrom.getRespCode());
					error_desc += " ("+maskCardNo(dbConn, f_card_no)+")";
				}			
				if (respObjfrom==null){
					respObjfrom=new SolsparkResponseObj();			
				}
				if (respObjto==null){
					respObjto=new SolsparkResponseObj();
				}
				
				synchronized (this) {
					// Stage and transfer fee are written into the call text; the nine bound values
					// are transfer id, the source fee, balance and reference, the destination fee,
					// balance and reference, the error code and the error text.
					query="EXECUTE PROCEDURE CONFIRM_CTC_TRANS(?,"+continue_proc+",?,?,?,"+
						  "?,?,?,"+ctc_fee+",?,?,"+(applyFee?"1":"0")+")";
					CommonUtilities.log(TransferConstants.LOG_FINEST,"--> 123 - Query: "+query);
		            stmt=dbConn.prepareCall(query);
		            bindParams(stmt, transferId, respObjfrom.getFeeAmount(), respObjfrom.getBalance(), respObjfrom.getTransID(),
		            		respObjto.getFeeAmount(), respObjto.getBalance(), respObjto.getTransID(), errorRespCode, error_desc);
		            rs=stmt.executeQuery();
				}
	            if (rs.next()) {
	                retObj=new CardToCard();
	                 if (rs.getString(1)!=null)
	                 {   
	                     retObj.setStatus(rs.getString(1));
	                 } 
	                 if (rs.getString(2)!=null)
	                 {   
	                	 retObj.setComments(rs.getString(2));
	                 }
	                                                 
	             } 	          
	            
	            rs.close();rs=null;stmt.close();stmt=null;
			}
			
			// For stages 2 and 3 the switch's code and the error text override the procedure's
			// result; in stage 1 only a "P" from the procedure is turned into "00" with the
			// balances, reference and fee, and any other status is returned as the procedure gave
			// it.
			if (continue_proc.equals("2")) {
				retObj.setTransferId(respObjfrom.getTransID());
				retObj.setStatus(respObjfrom.getRespCode());
				retObj.setComments(error_desc);				
			}else if (continue_proc.equals("3")){
				retObj.setTransferId(respObjto.getTransID());
				retObj.setStatus(respObjto.getRespCode());
				retObj.setComments(error_desc);
			}else{				
				if(retObj.getStatus().equalsIgnoreCase("P")){
					retObj.setStatus("00");
					retObj.setTransferId(respObjfrom.getTransID());
					retObj.setFromCardBalance(respObjfrom.getBalance());
					retObj.setToCardbalance(respObjto.getBalance());
					retObj.setFeeAmount(ctc_fee+"");
					retObj.setTransId(respObjfrom.getTransID());
				}
			}
		} catch (Exception ex) {
			CommonUtilities.log(TransferConstants.LOG_SEVERE,"--> Exception in Card to Card Transfer: "+ex.getMessage());
			ex.printStackTrace();
			try {
				dbConn.rollback();
			} catch (Exception ex1) {
			}
			throw new Exception("Exception in transfering funds: "+ ex.getMessage());
		} finally {
			try	{
				if (rs!=null){rs.close();rs=null;}
				if(stmt!=null){stmt.close();stmt=null;}
				if(solspark!=null){	solspark=null;}
				if(respObjfrom!=null){	respObjfrom=null;}
				if(respObjto!=null){respObjto=null;}
			}catch(Exception ex){}
		}
		return retObj;
	}
	
	/**
	 * Posts one amount to the card's switch through addCardFunds, sending the negation of amount
	 * minus fee: amount 100 with fee 2 sends -98, and amount -100 with fee 2 sends 102. A zero
	 * amount skips the switch and answers "00" with "Zero Amount", whatever the fee. Exceptions
	 * from the switch call become code "06" with the message, so that call never throws out of
	 * this method.
	 */
	public SolsparkResponseObj solsparkDebitOnly(Connection dbConn, String cardNo, double amount, double debit_fee) {
		SolsparkResponseObj ret=null;
		SolsparkHandler solspark=new SolsparkHandler(dbConn);
		double tmp_amount=(amount-debit_fee)*-1;
		
		if (amount!=0){
			try {
				ret=solspark.addCardFunds(getSwitchId(dbConn, cardNo), tmp_amount+"", cardNo, null);
			}catch (Exception ex) {
				CommonUtilities.log(TransferConstants.LOG_SEVERE,"->Exception (SolsparkDebitOnly): "+ex.getMessage());
				ret=new SolsparkResponseObj();
				ret.setRespCode("06");
				ret.setRespDesc("An exception occurred while debit :"+ex.getMessage());				
			}
		}else{
			ret=new SolsparkResponseObj();
			ret.setRespCode("00");
			ret.setRespDesc("Zero Amount");	
		}
		return ret;
	}				
}
