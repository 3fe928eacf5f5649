-- Example schedules (run after examples/ctbz-data.sql, whose parameters, company 1, partners and
-- TOP 1300 they use). Schedule 12, due every day, accounts company 1's titles of today: a
-- receivable and a payable (its formula gives zero: errors of the run). Schedule 13, run by hand
-- only, accounts company 2's.
INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('ctbz.naocontabilizados.maximo.por.pagina', 0, 'I', 50);
INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (2, 'Empresa Dois');
INSERT INTO TGFEMP (CODEMP) VALUES (2);
INSERT INTO TCBEMP (CODEMP, CODEMPPLACTA) VALUES (2, 2);
INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, CODTIPOPER, RECDESP, DTNEG, DTVENC, DHMOV, VLRDESDOB, NURENEG) VALUES
 (301, 1, 10, 1300, 1, CURRENT_DATE, CURRENT_DATE, CURRENT_TIMESTAMP, 80.00, 0),
 (302, 1, 20, 1300, -1, CURRENT_DATE, CURRENT_DATE, CURRENT_TIMESTAMP, 45.00, 0),
 (303, 2, 10, 1300, 1, CURRENT_DATE, CURRENT_DATE, CURRENT_TIMESTAMP, 60.00, 0);
INSERT INTO TSIAGT (NUAGENDAMENTO, TIPOAGE, SEQUENCIA, DESCRICAO, CODEMP, TIPOEXEC, ATIVO, DHPROXEXEC, INTERVALO, CONFIG) VALUES
 (12, 'CTZ', 1, 'Titulos do dia', 1, 'A', 'S', CURRENT_TIMESTAMP - INTERVAL '1' MINUTE, 1440,
  '<config><parametros><empresa>1</empresa><agruparLancamentos>0</agruparLancamentos><gravaBD>true</gravaBD><movimentos><financeiro>true</financeiro></movimentos><filtrosPersonalizados><financeiro entity="Financeiro"><expression>this.CODEMP = 1 AND this.DTNEG &gt;= ?</expression><parameters><parameter type="D" value="01/01/2025"/></parameters></financeiro></filtrosPersonalizados></parametros></config>'),
 (13, 'CTZ', 1, 'Titulos, manual', 2, 'M', 'S', NULL, NULL,
  '<config><parametros><empresa>2</empresa><agruparLancamentos>0</agruparLancamentos><gravaBD>true</gravaBD><movimentos><financeiro>true</financeiro></movimentos><filtrosPersonalizados><financeiro entity="Financeiro"><expression>this.CODEMP = 2 AND this.DTNEG &gt;= ?</expression><parameters><parameter type="D" value="01/01/2025"/></parameters></financeiro></filtrosPersonalizados></parametros></config>');
