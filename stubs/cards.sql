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
		('WS_WITHD', 0.00), ('SW_DEPOSIT', 0.00)) fee(s, f);
insert into switch_resp_codes values ('SPARK', '51', '51', 'Insufficient funds at the switch');
insert into system_variables values ('MCP', 'localhost', 'admin@localhost,ops@localhost');
-- ACH withdrawal 1368 on a local card, which TransferAPI.main processes and confirms.
insert into transfer_achs (trans_id, user_id, device_type, ach_type, card_no, account_title, account_no,
	account_type, bank_name, amount, routing_no, status_id, is_recurring, continue_on_fail, nretries_done,
	max_retries, transfer_date)
	values (1368, 'U1', 'W', '2', '4000000000000001', 'John Doe', '77001', 'CHECKING', 'First Bank', 100,
		'021000021', 'S', 'N', 'N', 0, 2, current_date);
alter sequence transfer_achs_trans_id_seq restart with 1369;
