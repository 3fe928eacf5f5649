package br.com.meldaria.ctbz.model.helper;

import br.com.meldaria.ctbz.model.job.MonitorCTBZ;
import br.com.meldaria.jape.dao.RecordableResultSet;
import br.com.meldaria.jape.dao.RecordableResultSetBuilder;
import br.com.meldaria.jape.vo.DynamicVO;

import bsh.Interpreter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.Pair;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ContabilizacaoHelper {

	// Ambiente de execução
	private ConfiguracaoCtbz configCTBZ;
	private DadosLanc dadosLanc;
	private DadosSistema dadosSistema;
	// Motor de execução de fórmulas que utiliza beanshell
	private Interpreter bsh;
	private MonitorCTBZ.JobInfo infoAgendamento;
	private Map colTGFBAIXA = null;
	private Map colTGFFIN = null;
	private PreparedStatement pstmQUERY_TGFBAIXA;
	private PreparedStatement pstmQUERY_TGFFIN;

	// Executa contabilização da movimentação das tabela TGFBAIXA (Baixas)
	private void lancBaixa() throws Exception {
		DateFormat ddmmyyyyyFormat = new SimpleDateFormat("dd/MM/yyyy");
		ResultSet rsTGFBAIXA = null;
		String formula = "";

		try {
			// The returned index is the next free parameter. The company is bound twice, to the
			// two company placeholders that follow the date filter.
			int nextParam = setParamDataIterator(pstmQUERY_TGFBAIXA, configCTBZ.getFiltroBaixa(), "BAIXA", 1);
			pstmQUERY_TGFBAIXA.setBigDecimal(nextParam, dadosSistema.empresa);
			pstmQUERY_TGFBAIXA.setBigDecimal(++nextParam, dadosSistema.empresa);
			// The recordable wrapper is what allows the rewind done for each NUBCO group.
			rsTGFBAIXA = RecordableResultSetBuilder.build(executaQueryMovimento(pstmQUERY_TGFBAIXA, "queTGFBAIXA"));
			// Obtém uma vez a lista de colunas.
			if (colTGFBAIXA == null) {
				colTGFBAIXA = new HashMap();
				int numColumns = rsTGFBAIXA.getMetaData().getColumnCount();

				for (int j = 0; j < numColumns; j++) {
					String coluna = rsTGFBAIXA.getMetaData().getColumnLabel(j + 1);
					colTGFBAIXA.put(coluna, coluna);
				}
			}

			((RecordableResultSet) rsTGFBAIXA).startRecording();
			boolean hasRegister = rsTGFBAIXA.next();
			if (!hasRegister) {
				return;
			}
			if (infoAgendamento != null) {
				infoAgendamento.setStatusCtbz("B");
			}

			dadosSistema.executouBaixa = true;
			Map varsFormula = new HashMap();

			dadosLanc = new DadosLanc();
			dadosLanc.origemMovto = "B";
			dadosLanc.antNUBco = null;
			dadosLanc.strQueryName = "Baixas. ";
			dadosLanc.intNumTransf = BigDecimal.ZERO;
			int ultimoNUFIN = 0;
			while (hasRegister) {
				// Baixas arrive grouped by NUBCO. On the first row of a new group, the older
				// recording is dropped and the rows are read ahead to find the group's last NUFIN.
				// The cursor is then rewound to where recording started, so this row is processed
				// next.
				if (!isNUBCOEquals(dadosLanc.antNUBco, rsTGFBAIXA.getBigDecimal("NUBCO"))) {
					((RecordableResultSet) rsTGFBAIXA).discardPastRecording();
					ultimoNUFIN = getUltimoNuFinParaNubco(rsTGFBAIXA);
					((RecordableResultSet) rsTGFBAIXA).gotoStartRecording();
				}

				dadosLanc.booSoma = true;
				inicializaVariaveis();
				FormulaHelper.addVars(bsh, rsTGFBAIXA, "queTGFBAIXA", true);
				preparaVariaveisEmpresa(rsTGFBAIXA.getBigDecimal("FINCODEMP"));
				preparaVariaveisEmpresaDaBaixa(rsTGFBAIXA.getBigDecimal("CODEMPBAIXA"));
				dadosLanc.natEmp = BigDecimalUtil.getValueOrZero(rsTGFBAIXA.getBigDecimal("FINCODEMP"));
				validaPlanoConta();
				dadosLanc.intCodParc = rsTGFBAIXA.getInt("CODPARC");
				dadosLanc.datNegocia = rsTGFBAIXA.getTimestamp("DTNEG");
				dadosLanc.intNumeroUnico = rsTGFBAIXA.getInt("NUFIN");
				variaveis("queTGFBAIXA.sql", rsTGFBAIXA);
				injetaConsultasAuxiliares(rsTGFBAIXA.getBigDecimal("CODTIPOPERBAIXA"), bsh, rsTGFBAIXA.getBigDecimal("NUFIN"));
				dadosLanc.datVenc = rsTGFBAIXA.getTimestamp("DTVENC");
				dadosLanc.NumDoc = rsTGFBAIXA.getBigDecimal("NUMNOTA");
				Collection ctbs = getLinhasContabilizacao(rsTGFBAIXA.getBigDecimal("CODTIPOPERBAIXA"));
				dadosLanc.topTemParamSintetiza = verificaTopSintetiza(ctbs);
				if (ctbs != null && !ctbs.isEmpty()) {
					// The first line's type, sequence and D/C are set before the line loop, so the
					// cheque check above already sees them.
					DynamicVO priCtbVO = (DynamicVO) ctbs.iterator().next();
					dadosLanc.codTipoPer = priCtbVO.asInt("CODTIPOPER");
					dadosLanc.seqCtb = priCtbVO.asBigDecimal("SEQUENCIA");
					dadosLanc.tipLanc = priCtbVO.asString("DC");
				}

				// Variáveis que serão utilizadas no agrupamento de cheques.
				varsFormula.put("TOTCHE", 0);
				FormulaHelper.addVars(bsh, varsFormula, "VARS", true);
				// Soma dados para totalização de cheque
				if (dadosSistema.booTemEmpresa) {
					// NumDoc precedence: NUDEV first, then NUCOMPENS when there is no NUBCO. With
					// cheque grouping, NOSSONUM comes before NUMDOC; in the last branch NUMDOC
					// comes first. A failed read keeps NUMNOTA.
					if (rsTGFBAIXA.getInt("NUDEV") > 0) {
						dadosLanc.NumDoc = rsTGFBAIXA.getBigDecimal("NUDEV");
					} else if (rsTGFBAIXA.getInt("NUCOMPENS") > 0 && rsTGFBAIXA.getInt("NUBCO") == 0) {
						dadosLanc.NumDoc = rsTGFBAIXA.getBigDecimal("NUCOMPENS");
					} else if (configCTBZ.isAgrupaTotCheque() && rsTGFBAIXA.getInt("NUBCO") != 0) {
						try {
							if (rsTGFBAIXA.getInt("NOSSONUM") > 0) {
								dadosLanc.NumDoc = rsTGFBAIXA.getBigDecimal("NOSSONUM");
							} else if (rsTGFBAIXA.getInt("NUMDOC") > 0) {
								dadosLanc.NumDoc = rsTGFBAIXA.getBigDecimal("NUMDOC");
							}
						} catch (Exception e) {
							// Não faz nada
						}

						if (!isNUBCOEquals(dadosLanc.antNUBco, rsTGFBAIXA.getBigDecimal("NUBCO"))) {
							Pair statusValidaCheque = validaChequeCompleto(rsTGFBAIXA);
							hasRegister = (Boolean) statusValidaCheque.getSecond();
							if (!(Boolean) statusValidaCheque.getFirst()) {
								// When the cheque is not complete, the rest of this row is
								// skipped, including the next() at the loop end. Where the loop
								// resumes and whether it continues are decided by
								// validaChequeCompleto through the returned pair.
								continue;
							}
						}
						// TOTCHE carries the cheque value only on the group's last NUFIN. Every
						// other row keeps the 0 set above, so the cheque total is posted once per
						// NUBCO.
						if (rsTGFBAIXA.getInt("NUFIN") == ultimoNUFIN) {
							double vlrLanc = rsTGFBAIXA.getDouble("VLRLANC");
							double vlrMoeda = rsTGFBAIXA.getDouble("VLRMOEDALANC");
							varsFormula.put("VLRMOEDACHE", vlrMoeda);
							varsFormula.put("TOTCHE", vlrLanc);
							FormulaHelper.addVars(bsh, varsFormula, "VARS", true);
						}
					} else {
						try {
							if (rsTGFBAIXA.getInt("NUMDOC") > 0) {
								dadosLanc.NumDoc = rsTGFBAIXA.getBigDecimal("NUMDOC");
							} else if (rsTGFBAIXA.getInt("NOSSONUM") > 0) {
								dadosLanc.NumDoc = rsTGFBAIXA.getBigDecimal("NOSSONUM");
							}
						} catch (Exception e) {
							// Não faz nada
						}
					}
				}

				// Número do documento com zeros à esquerda até 6 dígitos; acima disso, seguido do parceiro.
				dadosLanc.historico = String.valueOf(dadosLanc.NumDoc).length() < 6 ? StringUtils.stringZero(dadosLanc.NumDoc, 6)
						: String.valueOf(dadosLanc.NumDoc) + " " + rsTGFBAIXA.getString("PARCEIRO");
				// This is stored only after both NUBCO comparisons, so they always compare against
				// the previous row.
				dadosLanc.antNUBco = rsTGFBAIXA.getBigDecimal("NUBCO");
				Iterator ctbIte = ctbs.iterator();
				dadosSistema.ultNumLanc = dadosSistema.curNumLanc;
				dadosSistema.ultTotalLote = dadosSistema.ultTotalLote;
				antesDeProcessarTGFCTB(rsTGFBAIXA);
				if (ctbIte.hasNext()) {
					DynamicVO ctbVO = (DynamicVO) ctbIte.next();
					DynamicVO proxCtbVO;

					do {
						verificaJobCtbz();
						proxCtbVO = null;
						if (ctbIte.hasNext()) {
							proxCtbVO = (DynamicVO) ctbIte.next();
						}

						// Verifica se deve contabilizar a movimentação.
						if (ignorarContabilizacao(ctbVO, rsTGFBAIXA.getInt("FINCODEMP"))) {
							ctbVO = proxCtbVO;
							continue;
						}

						// strDM is empty when the date is null. TIPDT C uses the reconciliation
						// date and every other type uses DTLANC.
						if ("C".equals(ctbVO.asString("TIPDT"))) {
							dadosSistema.strDM = rsTGFBAIXA.getTimestamp("DTCONCILIACAO") == null ? "" : ddmmyyyyyFormat.format(rsTGFBAIXA.getTimestamp("DTCONCILIACAO"));
						} else {
							dadosSistema.strDM = rsTGFBAIXA.getTimestamp("DTLANC") == null ? "" : ddmmyyyyyFormat.format(rsTGFBAIXA.getTimestamp("DTLANC"));
						}

						FormulaHelper.addVars(bsh, getCamposCTB(ctbVO), "queTGFBAIXA", true);
						dadosSistema.intVezes++;
						dadosLanc.intLancamento = ctbVO.asInt("LANCAMENTO");
						dadosLanc.strParametro = "Conta Reduzida " + ctbVO.asString("CODCTACTB");
						dadosLanc.booSemHistCTB = StringUtils.getEmptyAsNull(ctbVO.asString("HISTORICO")) == null;
						dadosLanc.codTipoPer = ctbVO.asInt("CODTIPOPER");
						dadosLanc.seqCtb = ctbVO.asBigDecimal("SEQUENCIA");
						dadosLanc.tipLanc = ctbVO.asString("DC");

						// Obtendo data de movimentação
						if ("V".equals(ctbVO.asString("TIPDT"))) {
							dadosLanc.datMovto = rsTGFBAIXA.getDate("DTVENC");
							dadosLanc.tipoDataMov = 1;
						} else if ("B".equals(ctbVO.asString("TIPDT"))) {
							dadosLanc.datMovto = rsTGFBAIXA.getDate("DTBAIXA");
							dadosLanc.tipoDataMov = 2;
						} else if ("E".equals(ctbVO.asString("TIPDT"))) {
							dadosLanc.datMovto = rsTGFBAIXA.getDate("DTENTSAI");
							dadosLanc.tipoDataMov = 3;
						} else if ("C".equals(ctbVO.asString("TIPDT"))) {
							dadosLanc.datMovto = rsTGFBAIXA.getDate("DTCONCILIACAO");
							dadosLanc.tipoDataMov = 6;
						} else if ("M".equals(ctbVO.asString("TIPDT"))) {
							dadosLanc.datMovto = rsTGFBAIXA.getDate("DTLANC");
							dadosLanc.tipoDataMov = 7;
						} else {
							dadosLanc.datMovto = rsTGFBAIXA.getDate("DTNEG");
							dadosLanc.tipoDataMov = 5;
						}

						// A missing date falls back to NULL_DTMOV, so later steps always receive a
						// date.
						if (dadosLanc.datMovto == null) {
							dadosLanc.datMovto = NULL_DTMOV;
						}

						// Busca a fórmula para verificar o uso da variável TOTCHE (agrupamento pelo total do cheque).
						formula = buscarFormula(ctbVO);

						// With TOTCHE in the formula but cheque grouping off, the line is only
						// reported and never posted. verificaIntegridade below still runs.
						if (!configCTBZ.isAgrupaTotCheque() && formula.indexOf("TOTCHE") > -1) {
							relatar("Não está marcado 'Agrupar pelo total do cheque?' e tem fórmula usando a variável TOTCHE.");
						} else {
							// RAT - Verifica se é a conta de rateio ou se a conta de contrapartida foi rateada
							if ("RAT".equals(ctbVO.asString("CODCTACTB")) || "N-R".indexOf(ctbVO.asString("CODCENCUS")) > -1 || (StringUtils.isNotEmpty(ctbVO.asString("CODPROJ")) && "N-R".indexOf(ctbVO.asString("CODPROJ")) > -1)) {
								// On false, the line falls back to a normal posting with the full
								// value.
								if (!lancRateio(rsTGFBAIXA, "queTGFBAIXA.sql", colTGFBAIXA, ctbVO, null)) {
									inclui(rsTGFBAIXA, rsTGFBAIXA.getInt("NUFIN"), true, "queTGFBAIXA.sql", null, null, false, colTGFBAIXA, ctbVO, null);
								}
							} else {
								inclui(rsTGFBAIXA, rsTGFBAIXA.getInt("NUFIN"), true, "queTGFBAIXA.sql", null, null, false, colTGFBAIXA, ctbVO, null);
							}
						}

						verificaIntegridade(rsTGFBAIXA, ctbVO, proxCtbVO, rsTGFBAIXA.getInt("FINCODEMP"));
						ctbVO = proxCtbVO;
					} while (ctbVO != null);
				}

				// The job counter goes up by one per movement row, not per accounting line.
				if (infoAgendamento != null) {
					infoAgendamento.addQtdeTotalMov(1);
				}

				analisaMovNaoContabilizado();
				hasRegister = rsTGFBAIXA.next();
			}

		} finally {
			// Runs even on error, so the __xqueries__ variable never carries into the next source.
			bsh.unset("__xqueries__");
			if (rsTGFBAIXA != null) {
				rsTGFBAIXA.close();
			}
		}
	}

	// Executa contabilização da movimentação das tabela TGFFIN (Financeiro)
	private void lancFin() throws Exception {
		System.currentTimeMillis();
		ResultSet rsTGFFIN = null;

		try {
			// The financeiro query takes only the date-filter parameters, so the returned index is
			// not needed.
			setParamDataIterator(pstmQUERY_TGFFIN, configCTBZ.getFiltroFinanceiro(), "FINAN", 1);
			rsTGFFIN = executaQueryMovimento(pstmQUERY_TGFFIN, "queTGFFIN");
			// Obtém uma vez a lista de colunas.
			if (colTGFFIN == null) {
				colTGFFIN = new HashMap();
				int numColumns = rsTGFFIN.getMetaData().getColumnCount();

				for (int j = 0; j < numColumns; j++) {
					String coluna = rsTGFFIN.getMetaData().getColumnLabel(j + 1);
					colTGFFIN.put(coluna, coluna);
				}
			}
			boolean hasRegister = rsTGFFIN.next();
			if (!hasRegister) {
				return;
			}
			if (infoAgendamento != null) {
				infoAgendamento.setStatusCtbz("F");
			}
			dadosSistema.executouFinanceiro = true;

			dadosLanc = new DadosLanc();
			dadosLanc.origemMovto = "F";
			dadosLanc.strQueryName = "Financeiro. ";
			dadosLanc.intNumTransf = BigDecimal.ZERO;

			while (hasRegister) {

				dadosLanc.booSoma = true;
				inicializaVariaveis();

				// Ignora o lançamento quando NURENEG contém uma negociação financeira de receita ou despesa.
				if (!(rsTGFFIN.getInt("NURENEG") != 0 && rsTGFFIN.getInt("RECDESP") != 0)) {
					FormulaHelper.addVars(bsh, rsTGFFIN, "queTGFFIN", true);
					preparaVariaveisEmpresa(rsTGFFIN.getBigDecimal("FINCODEMP"));
					dadosLanc.natEmp = BigDecimalUtil.getValueOrZero(rsTGFFIN.getBigDecimal("FINCODEMP"));
					validaPlanoConta();
					dadosLanc.intCodParc = rsTGFFIN.getInt("CODPARC");
					dadosLanc.datNegocia = rsTGFFIN.getTimestamp("DTNEG");
					dadosLanc.intNumeroUnico = rsTGFFIN.getInt("NUFIN");
					variaveis("queTGFFIN.sql", rsTGFFIN);
					injetaConsultasAuxiliares(rsTGFFIN.getBigDecimal("CODTIPOPER"), bsh, rsTGFFIN.getBigDecimal("NUFIN"));
					dadosLanc.datVenc = rsTGFFIN.getTimestamp("DTVENC");

					dadosLanc.NumDoc = rsTGFFIN.getBigDecimal("NUMNOTA");
					// Número da nota com zeros à esquerda até 6 dígitos; acima disso, seguido do parceiro.
					dadosLanc.historico = String.valueOf(BigDecimalUtil.getValueOrZero(rsTGFFIN.getBigDecimal("NUMNOTA"))).length() < 6 ? StringUtils.stringZero(BigDecimalUtil.getValueOrZero(rsTGFFIN.getBigDecimal("NUMNOTA")), 6)
							: String.valueOf(BigDecimalUtil.getValueOrZero(rsTGFFIN.getBigDecimal("NUMNOTA"))) + " " + rsTGFFIN.getString("PARCEIRO");

					Collection ctbs = getLinhasContabilizacao(rsTGFFIN.getBigDecimal("CODTIPOPER"));
					dadosLanc.topTemParamSintetiza = verificaTopSintetiza(ctbs);
					Iterator ctbIte = ctbs.iterator();
					dadosSistema.ultNumLanc = dadosSistema.curNumLanc;
					dadosSistema.ultTotalLote = dadosSistema.ultTotalLote;
					antesDeProcessarTGFCTB(rsTGFFIN);
					if (ctbIte.hasNext()) {
						DynamicVO ctbVO = (DynamicVO) ctbIte.next();
						DynamicVO proxCtbVO;
						do {
							verificaJobCtbz();
							proxCtbVO = null;
							if (ctbIte.hasNext()) {
								proxCtbVO = (DynamicVO) ctbIte.next();
							}

							// Verifica se deve contabilizar a movimentação.
							if (ignorarContabilizacao(ctbVO, rsTGFFIN.getInt("FINCODEMP"))) {
								ctbVO = proxCtbVO;
								continue;
							}
							FormulaHelper.addVars(bsh, getCamposCTB(ctbVO), "queTGFFIN", true);
							dadosSistema.intVezes++;
							dadosLanc.intLancamento = ctbVO.asInt("LANCAMENTO");
							dadosLanc.strParametro = "Conta Reduzida " + ctbVO.asString("CODCTACTB");
							dadosLanc.booSemHistCTB = StringUtils.getEmptyAsNull(ctbVO.asString("HISTORICO")) == null;
							dadosLanc.codTipoPer = ctbVO.asInt("CODTIPOPER");
							dadosLanc.seqCtb = ctbVO.asBigDecimal("SEQUENCIA");
							dadosLanc.tipLanc = ctbVO.asString("DC");

							if ("V".equals(ctbVO.asString("TIPDT"))) {
								dadosLanc.datMovto = rsTGFFIN.getDate("DTVENC");
								dadosLanc.tipoDataMov = 1;
							} else if ("B".equals(ctbVO.asString("TIPDT"))) {
								dadosLanc.datMovto = rsTGFFIN.getDate("DTBAIXA");
								dadosLanc.tipoDataMov = 2;
							} else if ("E".equals(ctbVO.asString("TIPDT"))) {
								dadosLanc.datMovto = rsTGFFIN.getDate("DTENTSAI");
								dadosLanc.tipoDataMov = 3;
							} else if ("M".equals(ctbVO.asString("TIPDT"))) {
								dadosLanc.datMovto = rsTGFFIN.getDate("DTMOV");
								dadosLanc.tipoDataMov = 4;
							} else {
								dadosLanc.datMovto = rsTGFFIN.getDate("DTNEG");
								dadosLanc.tipoDataMov = 5;
							}

							if (dadosLanc.datMovto == null) {
								dadosLanc.datMovto = NULL_DTMOV;
							}
							// RAT - Verifica se é a conta de rateio ou se a conta de contrapartida foi rateada
							if ("RAT".equals(ctbVO.asString("CODCTACTB")) || "N-R".indexOf(ctbVO.asString("CODCENCUS")) > -1 || (StringUtils.isNotEmpty(ctbVO.asString("CODPROJ")) && "N-R".indexOf(ctbVO.asString("CODPROJ")) > -1)) {
								if (!lancRateio(rsTGFFIN, "queTGFFIN.sql", colTGFFIN, ctbVO, null)) {
									inclui(rsTGFFIN, rsTGFFIN.getInt("NUFIN"), true, "queTGFFIN.sql", null, null, false, colTGFFIN, ctbVO, null);
								}
							} else {
								inclui(rsTGFFIN, rsTGFFIN.getInt("NUFIN"), true, "queTGFFIN.sql", null, null, false, colTGFFIN, ctbVO, null);
							}
							verificaIntegridade(rsTGFFIN, ctbVO, proxCtbVO, rsTGFFIN.getInt("FINCODEMP"));
							ctbVO = proxCtbVO;
						} while (ctbVO != null);
					}

					if (infoAgendamento != null) {
						infoAgendamento.addQtdeTotalMov(1);
					}

					analisaMovNaoContabilizado();
				}

				hasRegister = rsTGFFIN.next();
			}
		} finally {
			bsh.unset("__xqueries__");
			if (rsTGFFIN != null) {
				rsTGFFIN.close();
			}
		}
	}

	private static Date NULL_DTMOV;
}
