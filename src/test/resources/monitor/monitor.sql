-- Besides examples/monitor-data.sql: the older run of schedule 12 also has a lot above the newest run's.
INSERT INTO TCBHLT (NUAGENDCTZ, TIPO, DHCTZ, NUMLOTE, REFERENCIA, CODEMP) VALUES (12, 'CTZ', TIMESTAMP '2024-03-14 02:00:00', 3099, DATE '2024-03-14', 1);
