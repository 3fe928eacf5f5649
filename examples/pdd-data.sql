-- Example data for the doubtful-debt provision (examples/pdd.xml): company 1 with accounting, the
-- helper's system parameters and two receivable titles (1002 carries an NFS-e number). MERGE, so
-- the script can be run again (it puts the titles back in PDD).
MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('ctbz.contabiliza.rateio.por.valor', 0, 'L', 'N');
MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('maximo.batch.size.pstm', 0, 'I', 500);
MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('ctbz.var.cambial.conforme.mge47', 0, 'L', 'N');
MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('ctbz.contabiliza.multiplas.partidas', 0, 'L', 'N');
MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('ctbz.contabiliza.autualiza.saldo.em.separado', 0, 'L', 'N');
MERGE INTO TSIEMP (CODEMP, NOMEFANTASIA, RAZAOSOCIAL) KEY (CODEMP) VALUES (1, 'Matriz', 'Matriz Ltda');
MERGE INTO TCBEMP (CODEMP, UTILCENCUS) KEY (CODEMP) VALUES (1, 'N');
MERGE INTO TGFPAR (CODPARC, NOMEPARC, RAZAOSOCIAL) KEY (CODPARC) VALUES (10, 'Cliente Um', 'Cliente Um Ltda');
MERGE INTO TGFFIN (NUFIN, CODEMP, NUMNOTA, NUMNFSE, CODPARC, CODNAT, RECDESP, DTNEG, DTVENC, VLRDESDOB, VLRVENDOR, PDD) KEY (NUFIN)
  VALUES (1001, 1, 501, NULL, 10, 3001, 1, DATE '2024-01-05', DATE '2024-02-05', 100.00, NULL, 'S');
MERGE INTO TGFFIN (NUFIN, CODEMP, NUMNOTA, NUMNFSE, CODPARC, CODNAT, RECDESP, DTNEG, DTVENC, VLRDESDOB, VLRVENDOR, PDD) KEY (NUFIN)
  VALUES (1002, 1, 502, 'NFS-77', 10, 3001, 1, DATE '2024-01-10', DATE '2024-02-10', 250.00, 5.50, 'S');
