-- Schedules (TSIAGT) and financial titles of today for the scheduler tick, the manual run and
-- the cancel. Companies: 1 for the scheduled runs, 2 for the manual run, 3 for the cancel.
INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO, INTEIRO) VALUES
 ('ctbz.contabiliza.rateio.por.valor', 0, 'L', 'N', NULL),
 ('maximo.batch.size.pstm', 0, 'I', NULL, 100),
 ('ctbz.var.cambial.conforme.mge47', 0, 'L', 'N', NULL),
 ('ctbz.contabiliza.multiplas.partidas', 0, 'L', 'N', NULL),
 ('ctbz.filtra.lancamentos.livro.pela.tgfliv', 0, 'L', 'N', NULL),
 ('ctbz.contabiliza.autualiza.saldo.em.separado', 0, 'L', 'N', NULL),
 ('mge.ctbz.habilita.log.transferencia.tabelas.temporarias', 0, 'I', NULL, 0),
 ('ctbz.naocontabilizados.maximo.por.pagina', 0, 'I', NULL, 50);
INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (1, 'Loja Um'), (2, 'Loja Dois'), (3, 'Loja Tres');
INSERT INTO TGFEMP (CODEMP) VALUES (1), (2), (3);
INSERT INTO TCBEMP (CODEMP, CODEMPPLACTA) VALUES (1, 1), (2, 2), (3, 3);
INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (10, 'Cliente Dez');
INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPMOV) VALUES (500, TIMESTAMP '2020-01-01 00:00:00', 'Titulo', 'F');
-- a receivable goes to 1001 against 2001; the formula gives zero for a payable
INSERT INTO TGFCTB (CODTIPOPER, SEQUENCIA, LANCAMENTO, DC, CODCTACTB, CTACTBCONST, CENCUSCONST, HISTORICO, FORMULA, TIPDT, CODEMP, SINTETIZA) VALUES
 (500, 1, 1, 'D', '1001', 'S', 'S', 'TITULO', 'IF(RECDESP = 1, VLRDESDOB, 0)', 'N', 0, 'N'),
 (500, 2, 1, 'C', '2001', 'S', 'S', 'TITULO', 'IF(RECDESP = 1, VLRDESDOB, 0)', 'N', 0, 'N');
INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, CODTIPOPER, RECDESP, DTNEG, DTVENC, DHMOV, VLRDESDOB, NURENEG) VALUES
 (1, 1, 10, 500, 1, CURRENT_DATE, CURRENT_DATE, CURRENT_TIMESTAMP, 100.00, 0),
 (2, 1, 10, 500, -1, CURRENT_DATE, CURRENT_DATE, CURRENT_TIMESTAMP, 50.00, 0),
 (3, 2, 10, 500, 1, CURRENT_DATE, CURRENT_DATE, CURRENT_TIMESTAMP, 70.00, 0),
 (4, 3, 10, 500, 1, CURRENT_DATE, CURRENT_DATE, CURRENT_TIMESTAMP, 30.00, 0);
-- 12 due, 13 not yet due, 14 inactive, 15 manual only (its period is overridden by the manual
-- run), 16 due but its job already running; CONFIG as the client saves it
INSERT INTO TSIAGT (NUAGENDAMENTO, TIPOAGE, SEQUENCIA, DESCRICAO, CODEMP, TIPOEXEC, ATIVO, DHPROXEXEC, INTERVALO, CONFIG) VALUES
 (12, 'CTZ', 1, 'Devido', 1, 'A', 'S', CURRENT_TIMESTAMP - INTERVAL '1' HOUR, 1440,
  '<config><parametros><empresa>1</empresa><numeracaoLote>1</numeracaoLote><agruparLancamentos>0</agruparLancamentos><gravaBD>true</gravaBD><movimentos><financeiro>true</financeiro></movimentos><filtrosPersonalizados><financeiro entity="Financeiro"><expression>this.CODEMP = 1 AND this.DTNEG &lt;= ?</expression><parameters><parameter type="D" value="31/12/2099"/></parameters></financeiro></filtrosPersonalizados></parametros></config>'),
 (13, 'CTZ', 1, 'Ainda nao devido', 1, 'A', 'S', CURRENT_TIMESTAMP + INTERVAL '1' DAY, 1440,
  '<config><parametros><empresa>1</empresa><numeracaoLote>1</numeracaoLote><agruparLancamentos>0</agruparLancamentos><gravaBD>true</gravaBD><movimentos><financeiro>true</financeiro></movimentos><filtrosPersonalizados><financeiro entity="Financeiro"><expression>this.CODEMP = 1 AND this.DTNEG &lt;= ?</expression><parameters><parameter type="D" value="31/12/2099"/></parameters></financeiro></filtrosPersonalizados></parametros></config>'),
 (14, 'CTZ', 1, 'Inativo', 3, 'A', 'N', CURRENT_TIMESTAMP - INTERVAL '1' HOUR, 60,
  '<config><parametros><empresa>3</empresa><numeracaoLote>1</numeracaoLote><agruparLancamentos>0</agruparLancamentos><gravaBD>true</gravaBD><movimentos><financeiro>true</financeiro></movimentos><filtrosPersonalizados><financeiro entity="Financeiro"><expression>this.CODEMP = 3 AND this.DTNEG &lt;= ?</expression><parameters><parameter type="D" value="31/12/2099"/></parameters></financeiro></filtrosPersonalizados></parametros></config>'),
 (15, 'CTZ', 1, 'Manual', 2, 'M', 'S', CURRENT_TIMESTAMP - INTERVAL '1' HOUR, NULL,
  '<config><parametros><empresa>2</empresa><numeracaoLote>1</numeracaoLote><agruparLancamentos>0</agruparLancamentos><gravaBD>true</gravaBD><periodo datainicio="01/01/2000" datafim="01/01/2000"/><movimentos><financeiro>true</financeiro></movimentos><filtrosPersonalizados><financeiro entity="Financeiro"><expression>this.CODEMP = 2 AND this.DTNEG &lt;= ?</expression><parameters><parameter type="D" value="31/12/2099"/></parameters></financeiro></filtrosPersonalizados></parametros></config>'),
 (16, 'CTZ', 1, 'Em execucao', 1, 'A', 'S', CURRENT_TIMESTAMP - INTERVAL '1' HOUR, 1440,
  '<config><parametros><empresa>1</empresa><numeracaoLote>1</numeracaoLote><agruparLancamentos>0</agruparLancamentos><gravaBD>true</gravaBD><movimentos><financeiro>true</financeiro></movimentos><filtrosPersonalizados><financeiro entity="Financeiro"><expression>this.CODEMP = 1 AND this.DTNEG &lt;= ?</expression><parameters><parameter type="D" value="31/12/2099"/></parameters></financeiro></filtrosPersonalizados></parametros></config>'),
 (17, 'CTZ', 1, 'Inativo e devido', 3, 'A', 'N', CURRENT_TIMESTAMP - INTERVAL '1' HOUR, 60,
  '<config><parametros><empresa>3</empresa><numeracaoLote>1</numeracaoLote><agruparLancamentos>0</agruparLancamentos><gravaBD>true</gravaBD><movimentos><financeiro>true</financeiro></movimentos><filtrosPersonalizados><financeiro entity="Financeiro"><expression>this.CODEMP = 3 AND this.DTNEG &lt;= ?</expression><parameters><parameter type="D" value="31/12/2099"/></parameters></financeiro></filtrosPersonalizados></parametros></config>');
