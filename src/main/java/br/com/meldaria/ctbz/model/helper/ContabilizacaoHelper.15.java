package br.com.meldaria.ctbz.model.helper;

import br.com.meldaria.ctbz.model.job.MonitorCTBZ;
import br.com.meldaria.jape.dao.CachedResultPreparedStatement;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;

import bsh.Interpreter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ContabilizacaoHelper {
	private CachedResultPreparedStatement pstmQUERY_TGFITE;
	private CachedResultPreparedStatement pstmQUERY_TGFITEFIRSTITEM;
	private CachedResultPreparedStatement pstmQUERY_TGFRAT;
	private CachedResultPreparedStatement pstmQUERY_TGFRAT_AUTO;
	private CachedResultPreparedStatement pstmQUERY_TGFRAT_FIN;
	private ConfiguracaoCtbz configCTBZ;
	private DadosLanc dadosLanc;
	private DadosSistema dadosSistema;
	private Interpreter bsh;
	private MonitorCTBZ.JobInfo infoAgendamento;
	private Map chavePorQuery;
	private Map colTGFREDZ = null;
	private ParametrosSistema paramSistema;
	private PreparedStatement pstmQUERY_TGFREDZ;
	private boolean temCriterioRateio = false;
	private Map<String, ConsultaAuxiliar> consultasAuxiliares = new HashMap<String, ConsultaAuxiliar>();
	private Map<BigDecimal, String> mapTopsConsultasAuxiliares = new HashMap<BigDecimal, String>();

	/**
	 * Bundles the arguments of inclui for the per-row rateio path.
	 */
	private class InclusaoLctoInfo {
		ResultSet rsetMov;
		int nroUnico;
		boolean booPost;
		String queryName;
		ResultSet rsTGFRAT;
		ResultSet rsTGFITE;
		boolean TGFRATactive;
		Map colunas;
		DynamicVO ctbVO;
		ContabilizacaoHelper.CencusProjeto cenCusProjCabFin;
		long cabFinProj;
		boolean usa_AD_VALOR;
	}

	private class CencusProjeto {
		long cenCus = -1;
		long projeto = -1;
	}

	/**
	 * A null chaveAuxiliar means a single-row query; otherwise rows are indexed by that column.
	 */
	private static class ConsultaAuxiliar {
		String chaveAuxiliar;
		NativeSql sql;
	}

	private void injetaConsultasAuxiliares(BigDecimal codTop, Interpreter interpreter, BigDecimal chave)
			throws Exception {
		if (mapTopsConsultasAuxiliares.containsKey(codTop)) {
			String consultasDaTop = StringUtils.getEmptyAsNull(mapTopsConsultasAuxiliares.get(codTop));

			// The variable is cleared before each record's queries, so a TOP with an empty list
			// sees no results from the previous record. TOPs absent from the map leave the
			// variable as it was.
			interpreter.unset("__xqueries__");
			if (consultasDaTop != null) {
				String[] nomesArquivos = consultasDaTop.split(",");
				Map consultas = new HashMap();
				interpreter.set("__xqueries__", consultas);
				for (String nomeArq : nomesArquivos) {
					// Names are trimmed and upper-cased before lookup, so keys in
					// consultasAuxiliares must be upper-case to match.
					nomeArq = nomeArq.toUpperCase().trim();
					ConsultaAuxiliar consulta = consultasAuxiliares.get(nomeArq);
					if (consulta == null) {
						throw new IllegalStateException("Consulta auxiliar '" + nomeArq + "' da TOP " + codTop
								+ " n\u00e3o existe. Verifique a pasta 'Sistema/ctbz/consultas' no repositorio de arquivos.");
					}
					consulta.sql.setNamedParameter("CHAVE", chave);
					ResultSet rset = consulta.sql.executeQuery();
					Map valores = new HashMap();
					consultas.put(nomeArq, valores);
					rset.getMetaData();
					// Without an auxiliary key only the first row is kept, as a flat column map.
					// With one, every row is stored under key.toString(), and a repeated key keeps
					// the later row.
					if (consulta.chaveAuxiliar == null) {
						if (rset.next()) {
							preencheColunasConsultaAuxiliar(valores, rset);
						}
					} else {
						while (rset.next()) {
							Map row = new HashMap();
							Object key = null;
							try {
								// A missing column raises SQLException, which is swallowed, so it
								// ends in the null-key error below.
								key = rset.getObject(consulta.chaveAuxiliar);
							} catch (SQLException ignored) {
							}
							if (key == null) {
								throw new IllegalStateException("Consulta auxiliar '" + nomeArq + "' da TOP " + codTop
										+ " retornou a chave auxiliar '" + consulta.chaveAuxiliar + "' nula");
							}
							valores.put(key.toString(), row);
							preencheColunasConsultaAuxiliar(row, rset);
						}
					}
					rset.close();
				}
			}
		}
	}

	private void preencheColunasConsultaAuxiliar(Map row, ResultSet rset) throws Exception {
		ResultSetMetaData rsmd = rset.getMetaData();
		for (int i = 1; i <= rsmd.getColumnCount(); i++) {
			// Column names are upper-cased, so scripts must use upper-case keys.
			String name = rsmd.getColumnName(i).toUpperCase();
			int type = rsmd.getColumnType(i);
			switch (type) {
			case Types.VARCHAR:
			case Types.CHAR:
			case Types.NCHAR:
			case Types.NVARCHAR:
				row.put(name, rset.getString(i));
				break;
			case Types.DOUBLE:
			case Types.FLOAT:
			case Types.REAL:
			case Types.INTEGER:
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.NUMERIC:
			case Types.DECIMAL:
				// Every numeric type, integers included, reaches the script as a Double. SQL NULL
				// reads as 0.0 here, while null strings stay null.
				row.put(name, rset.getDouble(i));
				break;
			default:
				row.put(name, rset.getObject(i));
			}
		}
	}

	/**
	 * True as soon as one line has SINTETIZA set; an empty collection gives false.
	 */
	private boolean verificaTopSintetiza(Collection ctbs) {
		boolean topSintetiza = false;
		if (!ctbs.isEmpty()) {
			Iterator iterator = ctbs.iterator();
			boolean ctbSintetiza;
			do {
				if (!iterator.hasNext()) {
					return topSintetiza;
				}
				Object ctb = iterator.next();
				DynamicVO ctbVO = (DynamicVO) ctb;
				ctbSintetiza = ctbVO.asBoolean("SINTETIZA");
			} while (!ctbSintetiza);
			topSintetiza = true;
		}
		return topSintetiza;
	}

	private void lancProduto(ResultSet rsTGFCAB, Map colunas, DynamicVO ctbVO,
			ContabilizacaoHelper.CencusProjeto cabfinCencusProj) throws Exception {
		ResultSet rsTGFITE = null;
		try {
			this.pstmQUERY_TGFITE.setBigDecimal(1, rsTGFCAB.getBigDecimal("NUNOTA"));
			rsTGFITE = this.pstmQUERY_TGFITE.executeQuery();
			boolean hasRegister = rsTGFITE.next();
			this.dadosLanc.booSoma = true;
			// One entry per item of the note. After advancing, somaCredDeb is told whether another
			// item follows.
			while (hasRegister) {
				FormulaHelper.addVars(this.bsh, rsTGFITE, "queTGFITE", false);
				FormulaHelper.addVars(this.bsh, rsTGFITE, "queTGFITE", true);
				this.dadosSistema.strDI = rsTGFITE.getString("DESCRPROD");
				this.dadosSistema.strCP = rsTGFITE.getString("CODPROD");
				inclui(rsTGFCAB, rsTGFCAB.getInt("NUNOTA"), true, "queTGFCAB.sql", (ResultSet) null, rsTGFITE,
						false, colunas, ctbVO, cabfinCencusProj);
				hasRegister = rsTGFITE.next();
				somaCredDeb(hasRegister, ctbVO);
			}
		} finally {
			if (rsTGFITE != null) {
				rsTGFITE.close();
			}
		}
	}

	private void addFirstTGFITE(BigDecimal nunota, String formula) throws Exception {
		// Items are read only when the formula text contains CODPROD, case-sensitive, and only the
		// first item's values are loaded.
		if (formula.indexOf("CODPROD") < 0) {
			return;
		}
		ResultSet rsTGFITE = null;
		try {
			this.pstmQUERY_TGFITEFIRSTITEM.setBigDecimal(1, nunota);
			rsTGFITE = this.pstmQUERY_TGFITEFIRSTITEM.executeQuery();
			boolean hasRegister = rsTGFITE.next();

			if (hasRegister) {
				FormulaHelper.addVars(this.bsh, rsTGFITE, "queTGFITE", true);
			}
		} finally {
			if (rsTGFITE != null) {
				try {
					rsTGFITE.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	private boolean lancRateio(ResultSet rsetLcto, String queryName, Map colunas, DynamicVO ctbVO,
			ContabilizacaoHelper.CencusProjeto cabfinCencusProj) throws Exception {
		boolean result = false;
		ResultSet rsTGFRAT = null;
		double curSoma = 0.0D;
		double curValor = 0.0D;
		this.dadosSistema.vlrLanc = 0.0D;
		// Status 2 means an earlier call for this entry found no rateio, so the queries are not
		// run again.
		if (this.dadosLanc.statusRateio == 2) {
			return result;
		}
		this.dadosLanc.booSoma = true;
		boolean podeIncluir = false;
		boolean TGFRATactive = false;
		try {
			// When rateio criteria exist and the record has a NUFIN, both the F and E lookups run
			// on the AUTO statement.
			CachedResultPreparedStatement pstmQUERY_RATEIO = this.pstmQUERY_TGFRAT;
			boolean hasRegister = false;
			boolean temNUFIN = (colunas.containsKey("NUFIN")) && (rsetLcto.getInt("NUFIN") != 0);
			if (this.temCriterioRateio && temNUFIN) {
				pstmQUERY_RATEIO = this.pstmQUERY_TGFRAT_AUTO;
			}
			// Lookup order is NUFIN with origin F, then NUNOTA with origin E. Only with rateio
			// criteria does a third lookup follow, by NUFIN through the financial statement. The
			// first lookup that returns a row is used.
			if (temNUFIN) {
				pstmQUERY_RATEIO.setString(1, "F");
				pstmQUERY_RATEIO.setInt(2, rsetLcto.getInt("NUFIN"));
				rsTGFRAT = pstmQUERY_RATEIO.executeQuery();
				hasRegister = rsTGFRAT.next();
				if (!hasRegister) {
					rsTGFRAT.close();
					TGFRATactive = false;
				} else {
					TGFRATactive = true;
				}
			}
			if ((!TGFRATactive)
					&& (colunas.containsKey("NUNOTA")) && (rsetLcto.getInt("NUNOTA") != 0)) {
				pstmQUERY_RATEIO.setString(1, "E");
				pstmQUERY_RATEIO.setInt(2, rsetLcto.getInt("NUNOTA"));
				rsTGFRAT = pstmQUERY_RATEIO.executeQuery();
				hasRegister = rsTGFRAT.next();
				if (!hasRegister) {
					rsTGFRAT.close();
					TGFRATactive = false;
				} else {
					TGFRATactive = true;
				}
			}
			if (this.temCriterioRateio && temNUFIN && (!TGFRATactive) && (temNUFIN)) {
				pstmQUERY_RATEIO = this.pstmQUERY_TGFRAT_FIN;
				// This statement takes the number first and the origin second, the reverse of the
				// other two.
				pstmQUERY_RATEIO.setInt(1, rsetLcto.getInt("NUFIN"));
				pstmQUERY_RATEIO.setString(2, "C");
				rsTGFRAT = pstmQUERY_RATEIO.executeQuery();
				hasRegister = rsTGFRAT.next();
				if (!hasRegister) {
					rsTGFRAT.close();
					TGFRATactive = false;
				} else {
					TGFRATactive = true;
				}
			}
			result = TGFRATactive;
			if (TGFRATactive) {
				this.dadosLanc.statusRateio = 1;
				if (this.dadosSistema.lancPorRateio_AD_VALOR) {
					// In this mode each rateio row is posted right after it is built, so no
					// remainder adjustment follows.
					for (; hasRegister; hasRegister = rsTGFRAT.next()) {
						FormulaHelper.addVars(this.bsh, rsTGFRAT, "queTGFRAT", false);

						ContabilizacaoHelper.InclusaoLctoInfo inf = new ContabilizacaoHelper.InclusaoLctoInfo();
						inf.rsetMov = rsetLcto;
						inf.nroUnico = rsetLcto.getInt((String) this.chavePorQuery.get(queryName));
						inf.booPost = false;
						inf.queryName = queryName;
						inf.rsTGFRAT = rsTGFRAT;
						inf.TGFRATactive = true;
						inf.colunas = colunas;
						inf.ctbVO = ctbVO;
						inf.cenCusProjCabFin = cabfinCencusProj;
						inf.usa_AD_VALOR = true;

						podeIncluir = inclui(inf);

						somaCredDeb(hasRegister, ctbVO);
						if (podeIncluir) {
							try {
								queTCBLANBeforePost();
								execTCBLANInsert();
								queTCBLANAfterPost();
								podeIncluir = false;
							} catch (Exception e) {
								queTCBLANPostError(e);
							}
						}
					}
				} else {
					verificaNroLote();
					String formula = buscarFormula(rsetLcto, queryName, this.configCTBZ.isUsaCustos(), null,
							ctbVO);
					FormulaHelper.addVars(this.bsh, rsTGFRAT, "queTGFRAT", false);
					// The formula is evaluated once, with the first rateio row loaded, to get the
					// total to split. A zero total skips the row loop, and nothing is posted.
					curValor = executaFormula(formula, ctbVO);
					if (curValor != 0.0D) {
						while (hasRegister) {
							// The entry built in the previous pass is posted only here, at the
							// start of the next pass. After the loop the last entry is still
							// pending, so it can take the rounding difference below.
							if (podeIncluir) {
								try {
									queTCBLANBeforePost();
									execTCBLANInsert();
									queTCBLANAfterPost();
									podeIncluir = false;
								} catch (Exception e) {
									queTCBLANPostError(e);
								}
							}
							podeIncluir = inclui(rsetLcto, rsetLcto.getInt((String) this.chavePorQuery.get(queryName)), false,
									queryName, rsTGFRAT, (ResultSet) null, TGFRATactive, colunas, ctbVO,
									cabfinCencusProj);
							curSoma = BigDecimalUtil.getRoundedDouble(curSoma + this.dadosSistema.vlrLanc, 2);
							hasRegister = rsTGFRAT.next();
							somaCredDeb(hasRegister, ctbVO);
							if (hasRegister) {
								FormulaHelper.addVars(this.bsh, rsTGFRAT, "queTGFRAT", false);
							}
						}
						// The loop always ends with no row left. So this extra entry is built with
						// TGFRATactive false, without rateio row data.
						if (curSoma == 0.0D) {
							if (!hasRegister) {
								rsTGFRAT.close();
								TGFRATactive = false;
							} else {
								TGFRATactive = true;
							}
							podeIncluir = inclui(rsetLcto, rsetLcto.getInt((String) this.chavePorQuery.get(queryName)), false,
									queryName, rsTGFRAT, (ResultSet) null, TGFRATactive, colunas, ctbVO,
									cabfinCencusProj);
							curSoma = BigDecimalUtil.getRoundedDouble(curSoma + this.dadosSistema.vlrLanc, 2);
						}
					}
					// Each rateio row is rounded to two places, so the rows can add up to less or
					// more than the formula total, and the gap goes onto the last entry. With
					// 100.00 split in thirds, each row gives 33.33, curSoma is 99.99, and 0.01 is
					// added to the last entry, which ends at 33.34.
					if (curSoma != curValor) {
						curSoma = BigDecimalUtil.getRoundedDouble(curValor - curSoma, 2);
						curSoma = BigDecimalUtil.getRoundedDouble(curSoma, 2);
						if (podeIncluir) {
							try {
								queTCBLANBeforePost();
								execTCBLANInsert();
								queTCBLANAfterPost();
								podeIncluir = false;
							} catch (Exception e) {
								queTCBLANPostError(e);
							}
						}
						this.dadosSistema.vlrLanc += BigDecimalUtil.getRoundedDouble(curSoma, 2);
						this.dadosSistema.vlrLanc = BigDecimalUtil.getRoundedDouble(this.dadosSistema.vlrLanc, 2);
						// Only debit entries add the difference to the lot total and its cache.
						if (this.dadosSistema.tipLanc.equals("D")) {
							this.dadosSistema.totalLote = BigDecimalUtil
									.getRoundedDouble(this.dadosSistema.totalLote + curSoma, 2);

							atualizaCacheLotes(this.dadosSistema.curNumLanc, this.dadosSistema.totalLote);
						}
						updateTCBLAN(curSoma);
						updTCBINTSoma(this.dadosSistema.tipLanc, this.dadosSistema.curNumLanc,
								BigDecimalUtil.getRoundedDouble(curSoma, 2), this.dadosSistema.empresa,
								this.dadosSistema.nrolote, this.dadosSistema.dataReferencia);
					} else if (podeIncluir) {
						try {
							queTCBLANBeforePost();
							execTCBLANInsert();
							queTCBLANAfterPost();
							podeIncluir = false;
						} catch (Exception e) {
							queTCBLANPostError(e);
						}
					}
				}
			} else {
				this.dadosLanc.statusRateio = 2;
			}
		} finally {
			// Result sets closed earlier are closed again here; closing a closed JDBC ResultSet
			// has no effect.
			if (rsTGFRAT != null) {
				rsTGFRAT.close();
			}
		}
		return result;
	}

	private void lancRedZ() throws Exception {
		ResultSet rsTGFREDZ = null;
		try {
			// The same TOP is bound to the first three placeholders, and the date filter
			// parameters start at position 4.
			this.pstmQUERY_TGFREDZ.setInt(1, this.paramSistema.intTOPCtbzLF);
			this.pstmQUERY_TGFREDZ.setInt(2, this.paramSistema.intTOPCtbzLF);
			this.pstmQUERY_TGFREDZ.setInt(3, this.paramSistema.intTOPCtbzLF);
			setParamDataIterator(this.pstmQUERY_TGFREDZ, this.configCTBZ.getFiltroRedZ(), "REDZ", 4);
			rsTGFREDZ = executaQueryMovimento(this.pstmQUERY_TGFREDZ, "queTGFREDZ");
			// Column labels are collected from the first result only and reused on later calls.
			// They serve as the colunas map for inclui.
			if (this.colTGFREDZ == null) {
				this.colTGFREDZ = new HashMap();
				int numColumns = rsTGFREDZ.getMetaData().getColumnCount();
				for (int j = 0; j < numColumns; j++) {
					String coluna = rsTGFREDZ.getMetaData().getColumnLabel(j + 1);
					this.colTGFREDZ.put(coluna, coluna);
				}
			}
			boolean hasRegister = rsTGFREDZ.next();
			// With no Z reduction records, the job status and executouReducaoZ are left untouched.
			if (!hasRegister) {
				return;
			}
			if (this.infoAgendamento != null) {
				this.infoAgendamento.setStatusCtbz("Z");
			}
			this.dadosSistema.executouReducaoZ = true;
			// One DadosLanc is shared by all records of this run.
			this.dadosLanc = new DadosLanc();
			this.dadosLanc.origemMovto = "Z";
			this.dadosLanc.strQueryName = "RedZ. ";
			this.dadosLanc.intNumTransf = BigDecimal.ZERO;
			while (hasRegister) {
				this.dadosLanc.booSoma = true;
				inicializaVariaveis();
				this.dadosLanc.natEmp = rsTGFREDZ.getBigDecimal("LIVCODEMP");
				validaPlanoConta();
				FormulaHelper.addVars(this.bsh, rsTGFREDZ, "queREDZ", true);

				this.dadosLanc.intCodParc = 0;
				this.dadosLanc.datNegocia = rsTGFREDZ.getTimestamp("DTDOC");
				this.dadosLanc.intNumeroUnico = rsTGFREDZ.getInt("NUNOTA");
				variaveis("queREDZ.sql", rsTGFREDZ);

				injetaConsultasAuxiliares(rsTGFREDZ.getBigDecimal("CODTIPOPER"), this.bsh,
						rsTGFREDZ.getBigDecimal("NUNOTA"));

				this.dadosLanc.datVenc = null;
				this.dadosLanc.NumDoc = rsTGFREDZ.getBigDecimal("NUMNOTA");
				// A NUMNOTA shorter than six characters goes through StringUtils.stringZero with
				// width 6; longer values are used as they are.
				this.dadosLanc.historico = ((String.valueOf(
						BigDecimalUtil.getValueOrZero(rsTGFREDZ.getBigDecimal("NUMNOTA"))).length() < 6)
								? StringUtils.stringZero(
										BigDecimalUtil.getValueOrZero(rsTGFREDZ.getBigDecimal("NUMNOTA")), 6)
								: String
										.valueOf(BigDecimalUtil.getValueOrZero(rsTGFREDZ.getBigDecimal("NUMNOTA"))));
				Collection ctbs = getLinhasContabilizacao(rsTGFREDZ.getBigDecimal("CODTIPOPER"));
				this.dadosLanc.topTemParamSintetiza = verificaTopSintetiza(ctbs);
				Iterator ctbIte = ctbs.iterator();
				this.dadosSistema.ultNumLanc = this.dadosSistema.curNumLanc;
				this.dadosSistema.ultTotalLote = this.dadosSistema.ultTotalLote;
				antesDeProcessarTGFCTB(rsTGFREDZ);
				if (ctbIte.hasNext()) {
					DynamicVO ctbVO = (DynamicVO) ctbIte.next();
					do {
						verificaJobCtbz();
						// The next line is fetched ahead so verificaIntegridade can see the
						// current line together with the following one. Ignored lines just
						// advance.
						DynamicVO proxCtbVO = null;
						if (ctbIte.hasNext()) {
							proxCtbVO = (DynamicVO) ctbIte.next();
						}
						if (ignorarContabilizacao(ctbVO, rsTGFREDZ.getInt("LIVCODEMP"))) {
							ctbVO = proxCtbVO;
						} else {
							if (this.configCTBZ.isUsaCustos()) {
								String strFormula = buscarFormula(ctbVO);
								// A formula using costs ends the whole Z reduction run, not just
								// this line. The finally block still clears __xqueries__ and
								// closes the result set.
								if (strFormula.toUpperCase().indexOf("TGFCUS.") > -1) {
									relatar("Não pode usar custos na contabilização de Redução Z.");
									return;
								}
							}
							FormulaHelper.addVars(this.bsh, getCamposCTB(ctbVO), "queREDZ", true);

							this.dadosSistema.intVezes++;
							this.dadosLanc.intLancamento = ctbVO.asInt("LANCAMENTO");
							this.dadosLanc.strParametro = ("Conta Reduzida " + ctbVO.asString("CODCTACTB"));
							this.dadosLanc.booSemHistCTB = (StringUtils
									.getEmptyAsNull(ctbVO.asString("HISTORICO")) == null);
							this.dadosLanc.codTipoPer = ctbVO.asInt("CODTIPOPER");
							this.dadosLanc.seqCtb = ctbVO.asBigDecimal("SEQUENCIA");
							this.dadosLanc.tipLanc = ctbVO.asString("DC");
							// TIPDT M takes DHMOV; any other value uses DTDOC.
							if ("M".equals(ctbVO.asString("TIPDT"))) {
								this.dadosLanc.datMovto = rsTGFREDZ.getDate("DHMOV");
							} else {
								this.dadosLanc.datMovto = rsTGFREDZ.getDate("DTDOC");
							}
							inclui(rsTGFREDZ, rsTGFREDZ.getInt("NUNOTA"), true, "queREDZ.sql", (ResultSet) null, null,
									false, this.colTGFREDZ, ctbVO, null);

							verificaIntegridade(rsTGFREDZ, ctbVO, proxCtbVO, rsTGFREDZ.getInt("LIVCODEMP"));
							ctbVO = proxCtbVO;
						}
					} while (ctbVO != null);
				}
				// Counted once per record, even when every line was ignored.
				if (this.infoAgendamento != null) {
					this.infoAgendamento.addQtdeTotalMov(1);
				}
				analisaMovNaoContabilizado();
				hasRegister = rsTGFREDZ.next();
			}
		} finally {
			// Clears the auxiliary query results so they do not outlive this run.
			this.bsh.unset("__xqueries__");
			if (rsTGFREDZ != null) {
				rsTGFREDZ.close();
			}
		}
	}

}
