package br.com.meldaria.ctbz.model.helper;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;

import bsh.Interpreter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.ResourceLock;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class ContabilizacaoHelper {
	private EntityFacade dwfEntityFacade;
	// BeanShell Interpreter
	private Interpreter bsh;

	// Conexao JDBC
	private JdbcWrapper jdbcWrapper;

	private ConfiguracaoCtbz configCTBZ;

	private DadosLanc dadosLanc;

	private DadosSistema dadosSistema;

	private PreparedStatement pstmDELETE_INT;

	private PreparedStatement pstmDELETE_TCBINT;

	private PreparedStatement pstmINSERT_TCBLAN;

	private PreparedStatement pstmQUERY_CUSTOORIGEM;
	private NativeSql pstmQUERY_TGFCUSITE;
	private NativeSql pstmQUERY_CUSTODEV;
	private PreparedStatement pstmQUERY_TGFCUS;

	/**
	 * Column metadata used to detect when a temporary table no longer matches its original.
	 */
	private static class TableColumn {
		String nome;
		int decDigits;
		int size;
		int type;
		String defValue;
	}

	/**
	 * SimpleDateFormat keeps state while formatting, so this field must not be used by two threads
	 * at once.
	 */
	private SimpleDateFormat sdfYYYYMMDD = new SimpleDateFormat("yyyyMMdd");

	private int ultNumlancInserted;

	private boolean paramCtbzMultPartidas;

	/**
	 * Loads formula variables only for the prefixes the formula text mentions, matched without
	 * regard to case. When no row is found, empty variables are still defined so the formula can
	 * refer to them. Nothing is loaded without a formula or when usaCustos is false.
	 */
	private String buscarFormula(ResultSet rsLcto, String queryName, boolean usaCustos,
            ResultSet rsTGFITE, DynamicVO ctbVO) throws Exception {
        String codTipOper = queryName.equals("queTGFBAIXA.sql") ? "CODTIPOPERBAIXA" : "CODTIPOPER";

        String strFormula = buscarFormula(ctbVO);

        if (StringUtils.isNotEmpty(strFormula) && usaCustos) {
            // Item-level lookups need the item row, so they are skipped when rsTGFITE is null.
            if ((strFormula.toUpperCase().indexOf("CUSTODEV.") > -1) && rsTGFITE != null) {
                pstmQUERY_CUSTODEV.setNamedParameter("NUNOTA",rsTGFITE.getBigDecimal("NUNOTA"));
                pstmQUERY_CUSTODEV.setNamedParameter("SEQUENCIA",rsTGFITE.getBigDecimal("SEQUENCIA"));
                ResultSet rsCUSTODEV = pstmQUERY_CUSTODEV.executeQuery();
                if (rsCUSTODEV.next()) {
                    FormulaHelper.addVars(bsh, rsCUSTODEV, "CUSTODEV", false);
                } else {
                    FormulaHelper.addEmptyVars(bsh, rsCUSTODEV, "CUSTODEV", false);
                }
                rsCUSTODEV.close();
            }

            if (strFormula.toUpperCase().indexOf("CUSTOORIGEM.") > -1 && rsTGFITE != null) {
                pstmQUERY_CUSTOORIGEM.setInt(1, rsTGFITE.getInt("NUNOTA"));
                pstmQUERY_CUSTOORIGEM.setInt(2, rsTGFITE.getInt("SEQUENCIA"));

                ResultSet rsCUSTOORIGEM = pstmQUERY_CUSTOORIGEM.executeQuery();
                if (rsCUSTOORIGEM.next()) {
                    FormulaHelper.addVars(bsh, rsCUSTOORIGEM, "CUSTOORIGEM", false);
                } else {
                    FormulaHelper.addEmptyVars(bsh, rsCUSTOORIGEM, "CUSTOORIGEM", false);
                }

                rsCUSTOORIGEM.close();
            }

            if (strFormula.toUpperCase().indexOf("TGFCUSITE.") > -1 && rsTGFITE != null) {
                DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
                        rsTGFITE.getBigDecimal("NUNOTA"));
                pstmQUERY_TGFCUSITE.setNamedParameter("NUNOTA", rsTGFITE.getBigDecimal("NUNOTA"));
                pstmQUERY_TGFCUSITE.setNamedParameter("SEQUENCIA", rsTGFITE.getBigDecimal("SEQUENCIA"));
                pstmQUERY_TGFCUSITE.setNamedParameter("CODPROD", rsTGFITE.getBigDecimal("CODPROD"));
                // The entry/exit date takes priority, and the negotiation date is used only when
                // it is null.
                pstmQUERY_TGFCUSITE.setNamedParameter("DTNEG",cabVO.asTimestamp("DTENTSAI") != null ? cabVO.asTimestamp("DTENTSAI") : cabVO.asTimestamp("DTNEG"));

                ResultSet rsTGFCUSITE = pstmQUERY_TGFCUSITE.executeQuery();
                if (rsTGFCUSITE.next()) {
                    FormulaHelper.addVars(bsh, rsTGFCUSITE, "TGFCUSITE", false);
                } else {
                    FormulaHelper.addEmptyVars(bsh, rsTGFCUSITE, "TGFCUSITE", false);
                }

                rsTGFCUSITE.close();
            }

            // This lookup depends only on the note row, so it also runs when there is no item row.
            if (strFormula.toUpperCase().indexOf("TGFCUS.") > -1) {
                String USOPROD = "";

                // A TIPMOV of "F" filters for usage "M", and any other movement filters for "*".
                if ("F".equals(rsLcto.getString("TIPMOV"))) {
                    USOPROD = "M";
                } else {
                    USOPROD = "*";
                }

                pstmQUERY_TGFCUS.setInt(1, rsLcto.getInt("NUNOTA"));
                pstmQUERY_TGFCUS.setString(2, USOPROD);
                // The same reference date fills both date parameters of the query.
                pstmQUERY_TGFCUS.setTimestamp(3, rsLcto.getTimestamp("DTENTSAI") != null ? rsLcto.getTimestamp("DTENTSAI") : rsLcto.getTimestamp("DTNEG"));
                pstmQUERY_TGFCUS.setTimestamp(4, rsLcto.getTimestamp("DTENTSAI") != null ? rsLcto.getTimestamp("DTENTSAI") : rsLcto.getTimestamp("DTNEG"));

                ResultSet rsTGFCUS = pstmQUERY_TGFCUS.executeQuery();
                if (rsTGFCUS.next()) {
                    FormulaHelper.addVars(bsh, rsTGFCUS, "TGFCUS", false);
                } else {
                    FormulaHelper.addEmptyVars(bsh, rsTGFCUS, "TGFCUS", false);
                }

                rsTGFCUS.close();
            }
        }

        return strFormula;
    }

	private void contabilizar() throws Exception {
		// Without writing to the database, the period must stay within one calendar month of one
		// year. A period from the 31st of one month to the 1st of the next is rejected. The check
		// is skipped when either date is null.
		if (!configCTBZ.isGravaBD() && configCTBZ.getDataInicio() != null && configCTBZ.getDataFim() != null) {
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTimeInMillis(configCTBZ.getDataInicio().getTime());
			int mesInicio = cal.get(Calendar.MONTH) + 1;
			int anoInicio = cal.get(Calendar.YEAR);

			cal.setTimeInMillis(configCTBZ.getDataFim().getTime());
			int mesFim = cal.get(Calendar.MONTH) + 1;
			int anoFim = cal.get(Calendar.YEAR);

			if (anoInicio != anoFim || mesInicio != mesFim) {
				throw new MGEModelException(
						"Período para gerar dia a dia não pode envolver mais de um mês quando não está gravando no Banco de Dados.");
			}
		}

		inicializaCTBZ();
		executaCTBZ();
	}

	private void criaTCBLAN(ResultSet rs, long intCodCR, long intCodProj, int intCodHist, int nroUnico,
			StringBuffer historicoFinal, DynamicVO ctbVO) throws Exception {
		// With multiple entries per document and no synthesis, rows of the same document share
		// NUMLANC and bump NUMSEQ, while a new document opens the next NUMLANC with sequence 1.
		// Otherwise each summed row gets its own NUMLANC.
		if (dadosLanc.booSoma) {
			if (paramCtbzMultPartidas && !dadosLanc.topTemParamSintetiza) {
				if (dadosSistema.ultNumDoc == dadosLanc.intNumeroUnico) {
					dadosSistema.curNumSeq++;
				} else {
					dadosSistema.curNumLanc = dadosSistema.curNumLanc + 1;
					dadosSistema.curNumSeq = 1;
					dadosSistema.ultNumDoc = dadosLanc.intNumeroUnico;
				}
			} else {
				dadosSistema.curNumLanc = dadosSistema.curNumLanc + 1;
			}

			// The lot cache is updated only after the new NUMLANC is known.
			atualizaCacheLotes(dadosSistema.curNumLanc, dadosSistema.totalLote);
		} else if ((paramCtbzMultPartidas) && (dadosSistema.ultNumDoc == dadosLanc.intNumeroUnico)
				&& !dadosLanc.topTemParamSintetiza) {
			dadosSistema.curNumSeq++;
		}

		pstmINSERT_TCBLAN.setBigDecimal(1, dadosSistema.empresa); // CODEMP
		pstmINSERT_TCBLAN.setBigDecimal(2, dadosSistema.nrolote); // NUMLOTECTB
		pstmINSERT_TCBLAN.setBigDecimal(3, BigDecimal.valueOf(dadosSistema.curNumLanc)); // NUMLANC
		// Remembers the last NUMLANC handed to the insert.
		ultNumlancInserted = dadosSistema.curNumLanc;

		pstmINSERT_TCBLAN.setDate(4, new Date(dadosSistema.dataReferencia.getTime())); // DTLANC
		pstmINSERT_TCBLAN.setBigDecimal(5,
				configCTBZ != null ? configCTBZ.getUsuarioLogado() : BigDecimal.ZERO);
		pstmINSERT_TCBLAN.setString(6, "S");
		pstmINSERT_TCBLAN.setBigDecimal(7, null);
		pstmINSERT_TCBLAN.setBigDecimal(8, new BigDecimal(dadosSistema.codCon));
		pstmINSERT_TCBLAN.setBigDecimal(9, new BigDecimal(intCodCR));
		pstmINSERT_TCBLAN.setBigDecimal(10, new BigDecimal(intCodHist));
		pstmINSERT_TCBLAN.setString(11, historicoFinal.toString().trim());
		// The value is stored unsigned and rounded to two decimals, so -12.34 is stored as 12.34
		// and its sign lives only in TIPLANC.
		pstmINSERT_TCBLAN.setDouble(12, Math.abs(BigDecimalUtil.getRoundedDouble(dadosSistema.vlrLanc, 2)));
		pstmINSERT_TCBLAN
				.setTimestamp(13, new Timestamp(TimeUtils.clearTime(dadosLanc.datMovto.getTime())));
		pstmINSERT_TCBLAN.setTimestamp(14, dadosLanc.datVenc);
		
		// A negative value flips the side: DC "D" becomes "R" and any other DC becomes "D". A
		// positive or zero value keeps "D" as "D" and maps anything else to "R". DC must not be
		// null.
		if (dadosSistema.vlrLanc < 0) {
			if (ctbVO.asString("DC").equals("D")) {
				dadosSistema.tipLanc = "R";
			} else {
				dadosSistema.tipLanc = "D";
			}
		} else {
			if (ctbVO.asString("DC").equals("D")) {
				dadosSistema.tipLanc = "D";
			} else {
				dadosSistema.tipLanc = "R";
			}
		}

		pstmINSERT_TCBLAN.setString(15, dadosSistema.tipLanc); // TIPLANC
		pstmINSERT_TCBLAN.setBigDecimal(16, dadosLanc.NumDoc);
		pstmINSERT_TCBLAN.setBigDecimal(17, BigDecimal.valueOf(intCodProj));
		pstmINSERT_TCBLAN.setBigDecimal(18, BigDecimal.valueOf(dadosSistema.curNumSeq));

		insereLancamentos("Sequência sem problema.", true, BigDecimal.valueOf(dadosSistema.curNumLanc),
				Math.abs(BigDecimalUtil.getRoundedDouble(dadosSistema.vlrLanc, 2)));
	}

	private void criaTabelasTemporarias() throws Exception {
		ResourceLock.LockHandle lockHnd = null;

		try {
			int dialeto = this.dwfEntityFacade.getDSDescriptor().getDialect();

			// Apenas uma thread por vez podera executar este metodo
			lockHnd = ResourceLock.getLock(this.getClass().getName());

			if (dialeto == 0) {// ORACLE
				// Oracle DDL commits implicitly, so it runs in an autonomous transaction on its
				// own session to keep that commit out of the current transaction.
				JapeSession.execWithAutonomousTX(new JapeSession.NewTXBody() {
					@Override
					public Object run() throws Exception {
						JdbcWrapper jdbc = null;
						try {
							jdbc = dwfEntityFacade.getJdbcWrapper();
							jdbc.openSession();
							doCreateTables(jdbc.getConnection(), dialeto);
						} finally {
							JdbcWrapper.closeSession(jdbc);
						}
						return null;
					}
				});
			} else
				doCreateTables(jdbcWrapper.getConnection(), dialeto);
		} finally {
			if (lockHnd != null) {
				lockHnd.release();
			}
		}
	}

	private void doCreateTables(Connection c, int dialeto) throws Exception {
		DatabaseMetaData dbmd = c.getMetaData();
		String[] tabelas = { "TCBLAN", "TCBINT" };

		for (int i = 0; i < tabelas.length; i++) {
			// Dialect 1 gets a "#" prefix, which makes a session-local temporary table on SQL
			// Server.
			String tempTableName = ((dialeto == 1) ? "#" : "") + "SWTMP_" + tabelas[i];

			boolean criarTabela = true;

			if (dialeto == 0) {// ORACLE
				ResultSet rset = null;
				try {
					// Only Oracle keeps its global temporary table between runs. It is reused when
					// every column matches the original by name, size, type and decimals, and is
					// recreated otherwise. Other dialects always create.
					rset = dbmd.getTables(null, dbmd.getUserName(), tempTableName, null);
					criarTabela = false;
					if (rset.next()) {
						// tabela ja existe, verificar se as colunas estão iguais.
						Map colsTemp = buildTableColumns(dbmd, dbmd.getUserName(), tempTableName, null);
						Map colsOrig = buildTableColumns(dbmd, dbmd.getUserName(), tabelas[i], null);
						// verificar se o numero de colunas é o mesmo
						if (colsTemp.size() == colsOrig.size()) {
							// checar tamanho e tipo
							Iterator ite = colsTemp.entrySet().iterator();
							while (ite.hasNext()) {
								TableColumn colTemp = (TableColumn) ((Map.Entry) ite.next()).getValue();
								TableColumn colOrig = (TableColumn) colsOrig.get(colTemp.nome);
								if (colOrig == null || colOrig.size != colTemp.size || colOrig.type != colTemp.type
										|| colOrig.decDigits != colTemp.decDigits) {
									// qq divergencia deve-se criar nova tabela
									criarTabela = true;
									break;
								}
							}
						} else {
							criarTabela = true;
						}
					} else {
						criarTabela = true;
					}
				} finally {
					JdbcUtils.closeResultSet(rset);
				}
			}

			if (criarTabela) {
				Statement stmt = c.createStatement();

				try {
					// The drop fails when the table does not exist yet, which is expected.
					stmt.executeUpdate("DROP TABLE " + tempTableName);
				} catch (SQLException ignored) {
				}

				StringBuffer sql = new StringBuffer();
				if (dialeto == 0) {// ORACLE
					sql.append("CREATE GLOBAL TEMPORARY TABLE ").append(tempTableName).append(" (");

					Map colsOrig = buildTableColumns(dbmd, dbmd.getUserName(), tabelas[i], null);

					Iterator ite = colsOrig.entrySet().iterator();
					while (ite.hasNext()) {
						TableColumn col = (TableColumn) ((Map.Entry) ite.next()).getValue();
						sql.append(getOracleFieldScript(col));
						if (ite.hasNext()) {
							sql.append(",");
						}
					}
					// Rows disappear at every commit, so the data only lives within one
					// transaction.
					sql.append(") ON COMMIT DELETE ROWS");
				} else {
					// copia apenas a estrutura da tabela original (condicao sempre falsa)
					sql.append("SELECT * INTO ").append(tempTableName).append(" FROM ").append(tabelas[i])
							.append(" WHERE (CODEMP = 1 AND CODEMP = 2)");
				}

				stmt.executeUpdate(sql.toString());

				// descobrir as chaves primarias
				ResultSet rsetPKs = dbmd.getPrimaryKeys(null, dbmd.getUserName(), tabelas[i]);
				// Keying by KEY_SEQ keeps the key columns in their declared order, for example
				// (CODEMP, NUMLOTE, ...).
				Map pks = new TreeMap();
				Map colsDefValues = new TreeMap();
				while (rsetPKs.next()) {
					pks.put(rsetPKs.getInt("KEY_SEQ"), rsetPKs.getString("COLUMN_NAME"));
					if (dialeto == 1) { // Colunas do sql Server com default.
						colsDefValues.put(rsetPKs.getInt("KEY_SEQ"),

								buildTableColumns(dbmd, dbmd.getUserName(), tabelas[i],
										rsetPKs.getString("COLUMN_NAME")));
					}
				}
				JdbcUtils.closeResultSet(rsetPKs);

				if (!pks.isEmpty()) {
					StringBuffer pkBuf = new StringBuffer();
					String pkName;
					if (dialeto == 0)
						pkName = tempTableName;
					else
						pkName = tempTableName + UIDGenerator.getNextID();

					pkBuf.append("ALTER TABLE ").append(tempTableName).append(" ADD CONSTRAINT PK_").append(pkName)
							.append(" PRIMARY KEY (");

					Iterator ite = pks.entrySet().iterator();
					while (ite.hasNext()) {
						String pkMember = (String) ((Map.Entry) ite.next()).getValue();
						pkBuf.append(pkMember);
						if (ite.hasNext()) {
							pkBuf.append(",");
						}
					}

					pkBuf.append(")");
					stmt.executeUpdate(pkBuf.toString());

					// COLUNA COM DEFAULT
					if ((dialeto == 1) && colsDefValues != null && !colsDefValues.isEmpty()) {
						Iterator ite1 = colsDefValues.entrySet().iterator();
						while (ite1.hasNext()) {

							Map colsValue = (Map) ((Map.Entry) ite1.next()).getValue();
							StringBuffer sbf = new StringBuffer();
							TableColumn tableColumn = null;

							if (colsValue != null && !colsValue.isEmpty()) {
								Iterator iteNext = colsValue.entrySet().iterator();
								while (iteNext.hasNext()) {
									// The lookup is filtered by a single column name, so the last
									// entry is the column itself.
									tableColumn = (TableColumn) ((Map.Entry) iteNext.next()).getValue();
								}

								if (tableColumn != null) {

									boolean isColTypeNumeric = colTypeNumeric(tableColumn.type);

									if (isColTypeNumeric && tableColumn.defValue != null) {
										sbf.append("ALTER TABLE ").append(tempTableName).append(" ADD CONSTRAINT ")
												.append("[DF_").append(tableColumn.nome).append("_")
												.append(tempTableName + UIDGenerator.getNextID()).append("] DEFAULT ")
												.append(tableColumn.defValue).append(" FOR [").append(tableColumn.nome)
												.append("]");
										stmt.executeUpdate(sbf.toString());
									}

								}
							}
						}
					}

				}
			}
		}
	}

	private boolean colTypeNumeric(int colType) {
		return colType == java.sql.Types.INTEGER || colType == java.sql.Types.SMALLINT
				|| colType == java.sql.Types.NUMERIC || colType == java.sql.Types.DECIMAL
				|| colType == java.sql.Types.BIGINT;

	}

	private Calendar dataAtualSemMilisegundos() {
		Calendar c = new GregorianCalendar();
		c.setTimeInMillis(System.currentTimeMillis());
		// Drops only the milliseconds, and seconds are kept.
		c.clear(Calendar.MILLISECOND);
		
		return c;
	}

	private Calendar dataAtual() {
		Calendar c = new GregorianCalendar();
		c.setTimeInMillis(System.currentTimeMillis());
		return c;
	}

	private void delINT(BigDecimal codEmp, BigDecimal nroLote, Timestamp datReferencia, BigDecimal numLanc)
			throws Exception {
		pstmDELETE_INT.setBigDecimal(1, codEmp);
		pstmDELETE_INT.setBigDecimal(2, nroLote);
		pstmDELETE_INT.setDate(3,  new Date(datReferencia.getTime()));
		pstmDELETE_INT.setBigDecimal(4, numLanc);
		pstmDELETE_INT.executeUpdate();
	}

	private void delTCBINT(String tipLanc, int numLanc, BigDecimal codEmp, BigDecimal nrolote,
			Timestamp dataReferencia, int nunico, String origem, BigDecimal sequencia) throws Exception {
		pstmDELETE_TCBINT.setBigDecimal(1, codEmp);
		pstmDELETE_TCBINT.setBigDecimal(2, nrolote);
		pstmDELETE_TCBINT.setDate(3, new Date(dataReferencia.getTime()));
		pstmDELETE_TCBINT.setString(4, tipLanc);
		pstmDELETE_TCBINT.setInt(5, numLanc);
		pstmDELETE_TCBINT.setInt(6, nunico);
		pstmDELETE_TCBINT.setString(7, origem);
		pstmDELETE_TCBINT.setBigDecimal(8, sequencia);

		// The delete is only queued here and runs once the batch limit is exceeded.
		executeBatchIfExcededLimit(pstmDELETE_TCBINT, "pstmDELETE_TCBINT");
	}

	private boolean dentroPeriodo(Calendar c1, Calendar c2) throws Exception {
		// Compares calendar days only, ignoring time, for example 20240131 <= 20240201. It is true
		// when c1 falls on or before c2's day.
		return Long.valueOf(sdfYYYYMMDD.format(c1.getTime())) <= Long
				.valueOf(sdfYYYYMMDD.format(c2.getTime()));
	}

}
