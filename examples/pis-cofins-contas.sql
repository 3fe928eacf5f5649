-- Sets the missing COFINS credit account of asset 20/B2 (see pis-cofins-data.sql).
UPDATE TCIBEM SET CTACTB_CRED_COFINS = 2102 WHERE CODPROD = 20 AND CODBEM = 'B2';
