-- Stand-in for the card system's Informix database, on PostgreSQL: the tables and columns that
-- the library reads and writes, its stored procedures as PL/pgSQL functions, and a few sample
-- rows. stubs/start-db.sh loads it into a fresh database "cards".

create table iso_switches (switch_id varchar(10) primary key, bat_trans_allowed varchar(1));
create table card_programs (card_prg_id varchar(10) primary key, switch_id varchar(10) references iso_switches);
create table cards (card_no varchar(19) primary key, card_prg_id varchar(10) references card_programs,
	user_id varchar(20), card_status varchar(1) default 'I');
create table card_accounts (card_no varchar(19) references cards, account_number varchar(20));
create table card_funds (card_no varchar(19) primary key references cards, card_balance numeric(12,2));
create table card_program1s (card_prg_id varchar(10), service_id varchar(20));
create table card_prg_fees (card_prg_id varchar(10), service_id varchar(20), fee numeric(12,2),
	primary key (card_prg_id, service_id));
create table funds_load_batchs (funds_batch_no integer primary key, card_no varchar(19));
create table switch_resp_codes (switch_id varchar(10), switch_resp_code varchar(4), resp_code varchar(4),
	switch_resp_desc varchar(100));
create table iso_finance_msgs (i_serial_no integer primary key, device_type varchar(1));
create table trans_requests (trace_audit_no varchar(20), iso_serial_no integer);
create table ws_req_logs (i_serial_no integer, apply_fee varchar(1));
create table system_variables (institution_abrv varchar(20), smtp_server varchar(100), email_admin varchar(200));
create table transfer_reqs (trans_id serial primary key, user_id varchar(20), device_type varchar(1),
	card_no_from varchar(19), card_no_to varchar(19), is_same_owner varchar(1), transfer_time timestamp,
	transfer_date date, amount numeric(12,2), status_id varchar(1), is_recurring varchar(1),
	continue_on_fail varchar(1), nretries_done integer, max_retries integer, comments varchar(255),
	fee_amount numeric(12,2), from_balance numeric(12,2), to_balance numeric(12,2),
	from_ref varchar(20), to_ref varchar(20));
create table transfer_achs (trans_id serial primary key, user_id varchar(20), device_type varchar(1),
	ach_type varchar(1), card_no varchar(19), account_title varchar(60), account_no varchar(20),
	account_type varchar(10), bank_name varchar(60), amount numeric(12,2), routing_no varchar(9),
	status_id varchar(1), is_recurring varchar(1), continue_on_fail varchar(1), nretries_done integer,
	max_retries integer, comments varchar(255), transfer_date date, funds_batch_no integer, sr_no integer,
	dr_trace_audit_no varchar(20), switch_ref varchar(20), fee_ref varchar(20), switch_balance numeric(12,2));

-- Informix's dbinfo('sqlca.sqlerrd1'): the serial of the last insert on this connection.
create function dbinfo(pname text) returns bigint language sql as $$ select lastval() $$;

create function cal_fee(pcard_prg_id varchar, pservice_id varchar) returns table (fee numeric)
language sql as $$
	select f.fee from card_prg_fees f where f.card_prg_id = pcard_prg_id and f.service_id = pservice_id
$$;

create function get_cardno(pcard_no varchar) returns table (masked_no varchar)
language sql as $$ select repeat('*', length(pcard_no) - 4) || right(pcard_no, 4) $$;

create function getachinfo(pcard_no varchar, paccount_no varchar)
returns table (status_id varchar, ach_type varchar, account_type varchar, routing_no varchar,
	account_title varchar, bank_name varchar)
language sql as $$
	select a.status_id, a.ach_type, a.account_type, a.routing_no, a.account_title, a.bank_name
	from transfer_achs a where a.card_no = pcard_no and a.account_no = paccount_no
	order by a.trans_id desc limit 1
$$;

-- A card is local when its program's switch does not allow batch transfers.
create function card_is_local(pcard_no varchar) returns boolean language sql as $$
	select coalesce((select upper(s.bat_trans_allowed) from cards c join card_programs p on p.card_prg_id = c.card_prg_id
		join iso_switches s on s.switch_id = p.switch_id where c.card_no = pcard_no), 'N') <> 'Y'
$$;

-- The fee of a service for the card's program, 0 when there is none.
create function card_fee(pcard_no varchar, pservice_id varchar) returns numeric language sql as $$
	select coalesce((select fee from cal_fee((select card_prg_id from cards where card_no = pcard_no), pservice_id)), 0)
$$;

create function ctc_trans(ptrans_id integer, pfee_flag integer, pcharge_fee integer)
returns table (status text, comments text, from_balance numeric, to_balance numeric, trans_id integer, fee numeric)
language plpgsql as $$
#variable_conflict use_column
declare
	req transfer_reqs%rowtype;
	vfee numeric := 0;
	vfrom numeric;
	vto numeric;
	vcomments text;
begin
	select * into req from transfer_reqs where trans_id = ptrans_id;
	if not found or req.status_id <> 'S' then
		return query select 'F'::text, 'Transfer request is not pending'::text, vfrom, vto, ptrans_id, vfee;
		return;
	end if;
	if pfee_flag = 1 or pcharge_fee = 1 then
		vfee := card_fee(req.card_no_from, 'CTC');
	end if;
	select card_balance into vfrom from card_funds where card_no = req.card_no_from;
	select card_balance into vto from card_funds where card_no = req.card_no_to;
	if vfrom is null or vto is null then
		vcomments := 'Unknown card';
	elsif vfrom < req.amount + vfee then
		vcomments := 'Insufficient funds';
	end if;
	if vcomments is not null then
		update transfer_reqs set status_id = 'F', comments = vcomments where trans_id = ptrans_id;
		return query select 'F'::text, vcomments, vfrom, vto, ptrans_id, vfee;
		return;
	end if;
	update card_funds set card_balance = card_balance - req.amount - vfee where card_no = req.card_no_from returning card_balance into vfrom;
	update card_funds set card_balance = card_balance + req.amount where card_no = req.card_no_to returning card_balance into vto;
	update transfer_reqs set status_id = 'P', comments = 'Transfer done', fee_amount = vfee, from_balance = vfrom,
		to_balance = vto where trans_id = ptrans_id;
	return query select 'P'::text, 'Transfer done'::text, vfrom, vto, ptrans_id, vfee;
end $$;

create function check_ctc_trans(ptrans_id integer, pcheck_bal integer, papply_fee integer)
returns table (code text, comments text, debit_fee numeric, credit_fee numeric, ctc_fee numeric)
language plpgsql as $$
#variable_conflict use_column
declare
	req transfer_reqs%rowtype;
	vctc numeric := 0;
begin
	select * into req from transfer_reqs where trans_id = ptrans_id;
	if not found or req.status_id <> 'S' then
		return query select '12'::text, 'Transfer request is not pending'::text, 0::numeric, 0::numeric, 0::numeric;
	elsif not exists (select 1 from cards where card_no = req.card_no_from)
			or not exists (select 1 from cards where card_no = req.card_no_to) then
		return query select '14'::text, 'Unknown card'::text, 0::numeric, 0::numeric, 0::numeric;
	else
		if papply_fee = 1 then
			vctc := card_fee(req.card_no_from, 'CTC');
		end if;
		if pcheck_bal = 1 and (select card_balance from card_funds where card_no = req.card_no_from) < req.amount + vctc then
			return query select '51'::text, 'Insufficient funds'::text, 0::numeric, 0::numeric, vctc;
		else
			return query select '00'::text, 'Transfer allowed'::text, card_fee(req.card_no_from, 'WS_WITHD'),
				card_fee(req.card_no_to, 'SW_DEPOSIT'), vctc;
		end if;
	end if;
end $$;

-- pcontinue_proc: 1 both postings done at the switch, 2 the debit failed, 3 the credit failed and
-- the debit was posted back.
create function confirm_ctc_trans(ptrans_id integer, pcontinue_proc integer, pfrom_fee numeric, pfrom_bal numeric,
	pfrom_ref varchar, pto_fee numeric, pto_bal numeric, pto_ref varchar, pctc_fee numeric, perr_code varchar,
	perr_desc varchar, papply_fee integer)
returns table (status text, comments text) language plpgsql as $$
#variable_conflict use_column
declare
	vfrom varchar;
	vto varchar;
begin
	if pcontinue_proc <> 1 then
		update transfer_reqs set status_id = 'F', comments = perr_desc where trans_id = ptrans_id;
		return query select 'F'::text, perr_desc::text;
		return;
	end if;
	update transfer_reqs set status_id = 'P', comments = 'Transfer done', from_balance = pfrom_bal, to_balance = pto_bal,
		from_ref = pfrom_ref, to_ref = pto_ref, fee_amount = case when papply_fee = 1 then pctc_fee else 0 end
		where trans_id = ptrans_id and status_id = 'S' returning card_no_from, card_no_to into vfrom, vto;
	if not found then
		return query select 'F'::text, 'Transfer request is not pending'::text;
		return;
	end if;
	update card_funds set card_balance = pfrom_bal where card_no = vfrom;
	update card_funds set card_balance = pto_bal where card_no = vto;
	return query select 'P'::text, 'Transfer done'::text;
end $$;

create function check_activate_card(pcard_no varchar) returns table (result text) language sql as $$
	select case when c.card_status is null then 'Card not found' when c.card_status = 'A' then 'Card is already active'
		else 'Y' end
	from (select (select coalesce(card_status, 'I') from cards where card_no = pcard_no) card_status) c
$$;

create function activate_card(pcard_no varchar) returns table (result text) language plpgsql as $$
begin
	result := (select c.result from check_activate_card(pcard_no) c);
	if result = 'Y' then
		update cards set card_status = 'A' where card_no = pcard_no;
	end if;
	return next;
end $$;

create function confirm_activate_card(pcard_no varchar, pbalance numeric) returns table (result text) language sql as $$
	update cards set card_status = 'A' where card_no = pcard_no;
	update card_funds set card_balance = pbalance where card_no = pcard_no;
	select 'Y'::text;
$$;

create function check_card(pcard_no varchar, pamount numeric) returns table (code text, descr text, fee numeric)
language sql as $$
	select case when c.card_no is null then '14' else '00' end,
		case when c.card_no is null then 'Unknown card' else 'Card can be debited' end, card_fee(pcard_no, 'WS_WITHD')
	from (select (select card_no from cards where card_no = pcard_no) card_no) c
$$;

-- The amount to post with the service fee; 0 and '51' for a local card short of it.
create function cal_service_fee(pcard_no varchar, pamount numeric, pservice_id varchar)
returns table (total numeric, code text, descr text) language sql as $$
	select case when short then 0 else total end, case when short then '51' else '00' end,
		case when short then 'Insufficient funds' else 'Service fee added' end
	from (select total, card_is_local(pcard_no)
			and coalesce((select card_balance from card_funds where card_no = pcard_no), 0) < total short
		from (select pamount + card_fee(pcard_no, pservice_id) total) a) b
$$;

-- Without a switch reference the local balance is debited the amount and the service fee;
-- otherwise the switch's balance is stored.
create function confirm_debit(pcard_no varchar, pswitch_ref varchar, pservice_id varchar, pamount numeric,
	pbalance numeric, pflag integer, pdesc varchar) returns table (code text, descr text) language sql as $$
	update card_funds set card_balance = case when pswitch_ref is null
		then card_balance - pamount - card_fee(pcard_no, pservice_id) else pbalance end where card_no = pcard_no;
	select '00'::text, coalesce(pdesc, 'Debit done')::text;
$$;

create function check_ach_trans(ptrans_id integer, pcheck_bal integer, papply_fee integer)
returns table (code text, descr text) language plpgsql as $$
declare
	ach transfer_achs%rowtype;
begin
	select * into ach from transfer_achs a where a.trans_id = ptrans_id;
	if not found or ach.status_id <> 'S' then
		return query select '12'::text, 'ACH transfer is not pending'::text;
	elsif not exists (select 1 from cards c where c.card_no = ach.card_no) then
		return query select '14'::text, 'Unknown card'::text;
	elsif ach.ach_type = '2' and pcheck_bal = 1 and (select f.card_balance from card_funds f where f.card_no = ach.card_no)
			< ach.amount + (case when papply_fee = 1 then card_fee(ach.card_no, 'ACH_WITHD') else 0 end) then
		return query select '51'::text, 'Insufficient funds'::text;
	else
		return query select '00'::text, 'ACH transfer allowed'::text;
	end if;
end $$;

-- "00" sends the transfer to the bank: a local withdrawal is debited here, a switch card's
-- balance (and the employer card's, when its fee was posted) is stored.
create function confirm_ach_trans(ptrans_id integer, presp_code varchar, presp_desc varchar, papply_fee integer,
	porg_ref varchar, pfee_ref varchar, porg_switch_bal numeric, pfee_switch_bal numeric, pdevice_type varchar)
returns table (code text, descr text, balance numeric, trans_id integer) language plpgsql as $$
#variable_conflict use_column
declare
	ach transfer_achs%rowtype;
begin
	select * into ach from transfer_achs where trans_id = ptrans_id;
	if not found or ach.status_id <> 'S' then
		return query select '12'::text, 'ACH transfer is not pending'::text, null::numeric, ptrans_id;
		return;
	end if;
	if presp_code <> '00' then
		update transfer_achs set status_id = 'F', comments = presp_desc where trans_id = ptrans_id;
	else
		update transfer_achs set status_id = 'P', comments = 'ACH transfer sent to the bank', switch_ref = porg_ref,
			fee_ref = pfee_ref, switch_balance = porg_switch_bal, device_type = pdevice_type where trans_id = ptrans_id;
		if not card_is_local(ach.card_no) then
			update card_funds set card_balance = coalesce(porg_switch_bal, card_balance) where card_no = ach.card_no;
			update card_funds set card_balance = coalesce(pfee_switch_bal, card_balance)
				where card_no = (select card_no from funds_load_batchs where funds_batch_no = ach.funds_batch_no);
		elsif ach.ach_type = '2' then
			update card_funds set card_balance = card_balance - ach.amount
				- case when papply_fee = 1 then card_fee(ach.card_no, 'ACH_WITHD') else 0 end where card_no = ach.card_no;
		end if;
		presp_desc := 'ACH transfer sent to the bank';
	end if;
	return query select presp_code::text, presp_desc::text, f.card_balance, ptrans_id from card_funds f
		where f.card_no = ach.card_no;
end $$;

-- The bank's answer on a transfer sent to it: "R00" completes it, any other code returns it. On a
-- local card a completed deposit is credited less 'ACH_USE', a returned withdrawal is credited
-- back less the return fee, and a returned deposit is charged that fee.
create function ach_confirm(ptrans_id integer, presp_code varchar, pswitch_ref varchar, papply_fee integer,
	pfee_ref varchar, pswitch_bal numeric) returns table (status text, comments text, balance numeric)
language plpgsql as $$
#variable_conflict use_column
declare
	ach transfer_achs%rowtype;
	vfee numeric := 0;
	vstatus text := case when presp_code = 'R00' then 'C' else 'R' end;
	vcomments text := case when presp_code = 'R00' then 'ACH transfer completed'
		else 'ACH transfer returned by the bank (' || presp_code || ')' end;
begin
	select * into ach from transfer_achs where trans_id = ptrans_id;
	if not found or ach.status_id <> 'P' then
		return query select 'F'::text, 'ACH transfer is not awaiting the bank''s answer'::text, null::numeric;
		return;
	end if;
	if not card_is_local(ach.card_no) then
		update card_funds set card_balance = coalesce(pswitch_bal, card_balance) where card_no = ach.card_no;
	else
		if papply_fee = 1 and (presp_code <> 'R00' or ach.ach_type = '1') then
			vfee := card_fee(ach.card_no, case when presp_code = 'R00' then 'ACH_USE'
				when presp_code = 'R01' then 'ACH_DR_NSF' else 'ACH_BUNC' end);
		end if;
		update card_funds set card_balance = card_balance - vfee
			+ case when (presp_code = 'R00') = (ach.ach_type = '1') then ach.amount else 0 end
			where card_no = ach.card_no;
	end if;
	update transfer_achs set status_id = vstatus, comments = vcomments, switch_ref = coalesce(pswitch_ref, switch_ref),
		fee_ref = coalesce(pfee_ref, fee_ref) where trans_id = ptrans_id;
	return query select vstatus, vcomments, f.card_balance from card_funds f where f.card_no = ach.card_no;
end $$;

-- Sample rows: a local switch and a switch-backed one, a program on each, three cards.
insert into iso_switches values ('LOCAL', 'N'), ('SPARK', 'Y');
insert into card_programs values ('PRG_L', 'LOCAL'), ('PRG_S', 'SPARK');
insert into cards values ('4000000000000001', 'PRG_L', 'U1', 'A'), ('4000000000000002', 'PRG_L', 'U2', 'A'),
	('5000000000000003', 'PRG_S', 'U3', 'A');
insert into card_accounts values ('4000000000000001', '1001'), ('4000000000000002', '1002'), ('5000000000000003', '2003');
insert into card_funds values ('4000000000000001', 500), ('4000000000000002', 300), ('5000000000000003', 400);
insert into card_program1s values ('PRG_L', 'CTC'), ('PRG_L', 'ACH'), ('PRG_S', 'CTC');
insert into card_prg_fees select p, s, f from (values ('PRG_L'), ('PRG_S')) prg(p),
	(values ('CTC', 1.00), ('ACH_WITHD', 2.00), ('ACH_USE', 1.50), ('ACH_DR_NSF', 15.00), ('ACH_BUNC', 10.00),
		('WS_WITHD', 0.00), ('SW_DEPOSIT', 0.00), ('BILL_PAY', 0.75)) fee(s, f);
insert into switch_resp_codes values ('SPARK', '51', '51', 'Insufficient funds at the switch');
insert into system_variables values ('MCP', 'localhost', 'admin@localhost,ops@localhost');
-- ACH withdrawal 1368 on a local card, which TransferAPI.main processes and confirms.
insert into transfer_achs (trans_id, user_id, device_type, ach_type, card_no, account_title, account_no,
	account_type, bank_name, amount, routing_no, status_id, is_recurring, continue_on_fail, nretries_done,
	max_retries, transfer_date)
	values (1368, 'U1', 'W', '2', '4000000000000001', 'John Doe', '77001', 'CHECKING', 'First Bank', 100,
		'021000021', 'S', 'N', 'N', 0, 2, current_date);
alter sequence transfer_achs_trans_id_seq restart with 1369;
