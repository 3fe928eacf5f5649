-- Besides examples/pdd-data.sql: lot 7002 of March 2024, already there.
INSERT INTO TCBLOT (CODEMP, REFERENCIA, NUMLOTE, SITUACAO) VALUES (1, DATE '2024-03-01', 7002, 'A');
