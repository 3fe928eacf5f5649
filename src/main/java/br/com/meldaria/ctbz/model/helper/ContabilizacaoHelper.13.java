package br.com.meldaria.ctbz.model.helper;

import br.com.meldaria.ctbz.model.job.MonitorCTBZ;
import br.com.meldaria.jape.vo.DynamicVO;

import bsh.Interpreter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ContabilizacaoHelper {
	private static Date NULL_DTMOV;
	private ConfiguracaoCtbz configCTBZ;
	private DadosLanc dadosLanc;
	private DadosSistema dadosSistema;
	private Interpreter bsh;
	private MonitorCTBZ.JobInfo infoAgendamento;

	private Map colTGFLIV = null;
	private Map colTGFJUM = null;
	private Map colTGFAVP = null;

	private Map ctbsPorTop;
	
	private PreparedStatement pstmRAT_AD_VALOR_INFORMADO;
	private PreparedStatement pstmQUERY_TGFJUM;
	private PreparedStatement pstmQUERY_TGFAVP;
	private PreparedStatement pstmQUERY_TGFLIV;

	private boolean paramCtbzRateioPorAD_Valor;
	private boolean temColunaTGFRAT_AD_VALOR;

	/**
	 * Holds one TOP's CTB lines and flags telling whether any of them uses the services or
	 * products total. lancLivro looks it up in ctbsPorTop by "CODTIPOPER:0:origin".
	 */
	private class ConjuntoCTB{
		Collection ctbVOs;
		boolean possuiTotServicos;
		boolean possuiTotProdutos;
	}
	/**
	 * Runs once per movement row, before that row's CTB lines are iterated. It resets the AD_VALOR
	 * flag first, so one row's result never carries into the next.
	 */
	private void antesDeProcessarTGFCTB(ResultSet rsetMov) throws Exception{
		dadosSistema.lancPorRateio_AD_VALOR = false;
		if (paramCtbzRateioPorAD_Valor && temColunaTGFRAT_AD_VALOR){
			// The rateio table is queried only when VLRDESDOB is exactly zero.
			if (rsetMov.getDouble("VLRDESDOB")==0){
				// Sem valor desdobrado: verifica se o título tem rateio marcado por AD_VALOR
				pstmRAT_AD_VALOR_INFORMADO.setBigDecimal(1,rsetMov.getBigDecimal("NUFIN"));
				ResultSet rset = pstmRAT_AD_VALOR_INFORMADO.executeQuery();
				// Any returned row marks the entry as apportioned by AD_VALOR. The row's contents
				// are not read.
				dadosSistema.lancPorRateio_AD_VALOR = rset.next();
				rset.close();
			}
		}
		dadosLanc.qtdFormulasProcessadas = 0;
		dadosLanc.statusRateio = 0;
	}
	/**
	 * Posts interest/fine movements (origin "J"). Each row posts every CTB line of its operation
	 * type, either directly or through apportionment.
	 */
	private void lancJuroMulta() throws Exception {
		System.currentTimeMillis();
		ResultSet rsTGFJUM = null;
		try{
			//pega queries
			setParamDataIterator(pstmQUERY_TGFJUM, configCTBZ.getFiltroJuroMulta(),"JUROMULTA",1);
			rsTGFJUM = executaQueryMovimento(pstmQUERY_TGFJUM, "queTGFJUM");

			// Column labels are captured only on the first call and reused afterwards, so the
			// query must keep the same columns between calls.
			if (colTGFJUM == null){
				colTGFJUM = new HashMap();
				int numColumns = rsTGFJUM.getMetaData().getColumnCount();
				for(int j=0; j < numColumns; j++){
					String coluna = rsTGFJUM.getMetaData().getColumnLabel(j+1);
					colTGFJUM.put(coluna, coluna);
				}
			}
			// An empty result returns before the job status is set or executouJuroMulta is marked.
			boolean hasRegister = rsTGFJUM.next();
			if (!hasRegister) return;
			if (infoAgendamento!=null)
				infoAgendamento.setStatusCtbz("J");
			dadosSistema.executouJuroMulta = true;
			// One DadosLanc serves every row of this run. Per-row fields are overwritten inside
			// the loop.
			dadosLanc = new DadosLanc();
			dadosLanc.origemMovto = "J"; 
			dadosLanc.strQueryName = "Financeiro. ";
			dadosLanc.intNumTransf = BigDecimal.ZERO;

			//movimentacao
			while (hasRegister){
				dadosLanc.booSoma = true;
				inicializaVariaveis();
				FormulaHelper.addVars(bsh, rsTGFJUM,"queTGFJUM", true);

				dadosLanc.natEmp = BigDecimalUtil.getValueOrZero(rsTGFJUM.getBigDecimal("FINCODEMP"));

				validaPlanoConta();

				dadosLanc.intCodParc = rsTGFJUM.getInt("CODPARC");
				dadosLanc.datNegocia = rsTGFJUM.getTimestamp("DTNEG");
				dadosLanc.intNumeroUnico = rsTGFJUM.getInt("NUFIN");

				variaveis("queTGFJUM.sql", rsTGFJUM);

				dadosLanc.datVenc = rsTGFJUM.getTimestamp("DTVENC");
				dadosLanc.NumDoc = rsTGFJUM.getBigDecimal("NUMNOTA");

				// A null NUMNOTA counts as zero. A number under 6 characters goes through
				// stringZero with width 6 and gets no partner name. Otherwise the number is
				// followed by a space and PARCEIRO, e.g. 1234567 gives "1234567 " plus the
				// partner.
				dadosLanc.historico = (String.valueOf(BigDecimalUtil.getValueOrZero(rsTGFJUM.getBigDecimal("NUMNOTA"))).length() < 6 ? 
						StringUtils.stringZero(BigDecimalUtil.getValueOrZero(rsTGFJUM.getBigDecimal("NUMNOTA")), 6) :
							String.valueOf(BigDecimalUtil.getValueOrZero(rsTGFJUM.getBigDecimal("NUMNOTA")))+" "+(rsTGFJUM.getString("PARCEIRO")));

				Collection ctbs = getLinhasContabilizacao(rsTGFJUM.getBigDecimal("CODTIPOPER"));
				dadosLanc.topTemParamSintetiza = verificaTopSintetiza(ctbs);

				Iterator ctbIte = ctbs.iterator();
				dadosSistema.ultNumLanc = dadosSistema.curNumLanc;
				dadosSistema.ultTotalLote = dadosSistema.ultTotalLote;

				antesDeProcessarTGFCTB(rsTGFJUM);

				// The next CTB line is fetched before the current one is handled, so
				// verificaIntegridade can tell the last line (proxCtbVO null). Skipped lines also
				// advance through proxCtbVO, and continue re-tests ctbVO != null.
				if (ctbIte.hasNext()){
					DynamicVO ctbVO = (DynamicVO)(ctbIte.next());
					do{
						verificaJobCtbz();
						DynamicVO proxCtbVO = null;
						if (ctbIte.hasNext()) proxCtbVO = (DynamicVO)(ctbIte.next());
						if (ignorarContabilizacao( ctbVO, rsTGFJUM.getInt("FINCODEMP") ) ) {
							ctbVO = proxCtbVO;
							continue;
						}
						FormulaHelper.addVars(bsh, getCamposCTB(ctbVO),"queTGFJUM", true);
						dadosSistema.intVezes++;

						dadosLanc.intLancamento = ctbVO.asInt("LANCAMENTO");
						dadosLanc.strParametro = "Conta Reduzida "+ctbVO.asString("CODCTACTB");
						dadosLanc.booSemHistCTB = (StringUtils.getEmptyAsNull(ctbVO.asString("HISTORICO")) ==  null);
						dadosLanc.codTipoPer = ctbVO.asInt("CODTIPOPER");
						dadosLanc.seqCtb = ctbVO.asBigDecimal("SEQUENCIA");
						dadosLanc.tipLanc = ctbVO.asString("DC");
						dadosLanc.datMovto = rsTGFJUM.getDate("REFERENCIA");
						dadosLanc.tipoDataMov = 10;

						// A missing REFERENCIA date falls back to NULL_DTMOV.
						if (dadosLanc.datMovto == null){
							dadosLanc.datMovto = NULL_DTMOV;
						}

						// A line is posted directly unless its account is "RAT", or its cost
						// center or non-empty project is a substring of "N-R" (such as "N" or
						// "R"). Those lines go to lancRateio, and if it returns false they are
						// still posted directly.
						if ( !"RAT".equals(ctbVO.asString("CODCTACTB")) 
								&& "N-R".indexOf(ctbVO.asString("CODCENCUS")) == -1
								&& (!StringUtils.isNotEmpty(ctbVO.asString("CODPROJ")) || "N-R".indexOf(ctbVO.asString("CODPROJ")) == -1 ) ){
							inclui(rsTGFJUM,rsTGFJUM.getInt("NUFIN"),true,"queTGFJUM.sql",null,null,false,colTGFJUM,ctbVO,null);
						} 
						else if (!lancRateio(rsTGFJUM, "queTGFJUM.sql", colTGFJUM, ctbVO, null))
							inclui(rsTGFJUM,rsTGFJUM.getInt("NUFIN"),true,"queTGFJUM.sql",null,null,false,colTGFJUM,ctbVO,null);
						verificaIntegridade(rsTGFJUM,ctbVO,proxCtbVO,rsTGFJUM.getInt("FINCODEMP"));

						ctbVO = proxCtbVO;
					}while(ctbVO != null);
				}
				if (infoAgendamento!=null)
					infoAgendamento.addQtdeTotalMov(1);
				analisaMovNaoContabilizado();
				hasRegister = rsTGFJUM.next();
			}
		}finally{
			if (rsTGFJUM != null) {rsTGFJUM.close();}
		}
	}
	/**
	 * Same flow as lancJuroMulta, for AVP interest (origin "P"), dated by REFCTBZ.
	 */
	private void lancJuroAVP() throws Exception {
			System.currentTimeMillis();
			ResultSet rsTGFAVP = null;
			try{
				//pega queries
				setParamDataIterator(pstmQUERY_TGFAVP, configCTBZ.getFiltroJurosAVP(),"JUROSAVP",1);
				rsTGFAVP = executaQueryMovimento(pstmQUERY_TGFAVP, "queTGFAVP");

				if (colTGFAVP == null){
					colTGFAVP = new HashMap();
					int numColumns = rsTGFAVP.getMetaData().getColumnCount();
					for(int j=0; j < numColumns; j++){
						String coluna = rsTGFAVP.getMetaData().getColumnLabel(j+1);
						colTGFAVP.put(coluna, coluna);
					}
				}
				boolean hasRegister = rsTGFAVP.next();
				if (!hasRegister) return;
				if (infoAgendamento!=null)
					infoAgendamento.setStatusCtbz("P");
				dadosSistema.executouJuroAVP = true;
				dadosLanc = new DadosLanc();
				dadosLanc.origemMovto = "P"; 
				dadosLanc.strQueryName = "Financeiro. ";
				dadosLanc.intNumTransf = BigDecimal.ZERO;

				//movimentacao
				while (hasRegister){
					dadosLanc.booSoma = true;
					inicializaVariaveis();
					FormulaHelper.addVars(bsh, rsTGFAVP,"queTGFAVP", true);

					dadosLanc.natEmp =BigDecimalUtil.getValueOrZero(rsTGFAVP.getBigDecimal("FINCODEMP"));

					validaPlanoConta();

					dadosLanc.intCodParc = rsTGFAVP.getInt("CODPARC");
					dadosLanc.datNegocia = rsTGFAVP.getTimestamp("DTNEG");
					dadosLanc.intNumeroUnico = rsTGFAVP.getInt("NUFIN");

					variaveis("queTGFAVP.sql", rsTGFAVP);

					dadosLanc.datVenc = rsTGFAVP.getTimestamp("DTVENC");
					dadosLanc.NumDoc = rsTGFAVP.getBigDecimal("NUMNOTA");

					dadosLanc.historico = (String.valueOf(BigDecimalUtil.getValueOrZero(rsTGFAVP.getBigDecimal("NUMNOTA"))).length() < 6 ? 
							StringUtils.stringZero(BigDecimalUtil.getValueOrZero(rsTGFAVP.getBigDecimal("NUMNOTA")), 6) :
								String.valueOf(BigDecimalUtil.getValueOrZero(rsTGFAVP.getBigDecimal("NUMNOTA")))+" "+(rsTGFAVP.getString("PARCEIRO")));

					Collection ctbs = getLinhasContabilizacao(rsTGFAVP.getBigDecimal("CODTIPOPER"));
					dadosLanc.topTemParamSintetiza = verificaTopSintetiza(ctbs);

					Iterator ctbIte = ctbs.iterator();
					dadosSistema.ultNumLanc = dadosSistema.curNumLanc;
					dadosSistema.ultTotalLote = dadosSistema.ultTotalLote;

					antesDeProcessarTGFCTB(rsTGFAVP);

					if (ctbIte.hasNext()){
						DynamicVO ctbVO = (DynamicVO)(ctbIte.next());
						do{
							verificaJobCtbz();
							DynamicVO proxCtbVO = null;
							if (ctbIte.hasNext()) proxCtbVO = (DynamicVO)(ctbIte.next());
							if (ignorarContabilizacao( ctbVO, rsTGFAVP.getInt("FINCODEMP") )){
								ctbVO = proxCtbVO;
								continue;
							}
							FormulaHelper.addVars(bsh, getCamposCTB(ctbVO),"queTGFAVP", true);
							dadosSistema.intVezes++;

							dadosLanc.intLancamento = ctbVO.asInt("LANCAMENTO");
							dadosLanc.strParametro = "Conta Reduzida "+ctbVO.asString("CODCTACTB");
							dadosLanc.booSemHistCTB = (StringUtils.getEmptyAsNull(ctbVO.asString("HISTORICO")) ==  null);
							dadosLanc.codTipoPer = ctbVO.asInt("CODTIPOPER");
							dadosLanc.seqCtb = ctbVO.asBigDecimal("SEQUENCIA");
							dadosLanc.tipLanc = ctbVO.asString("DC");
							dadosLanc.datMovto = rsTGFAVP.getDate("REFCTBZ");
							dadosLanc.tipoDataMov = 11;

							if (dadosLanc.datMovto == null){
								dadosLanc.datMovto = NULL_DTMOV;
							}

							if ( !"RAT".equals(ctbVO.asString("CODCTACTB")) 
									&& "N-R".indexOf(ctbVO.asString("CODCENCUS")) == -1
									&& (!StringUtils.isNotEmpty(ctbVO.asString("CODPROJ")) || "N-R".indexOf(ctbVO.asString("CODPROJ")) == -1 ) ){
								inclui(rsTGFAVP,rsTGFAVP.getInt("NUFIN"),true,"queTGFAVP.sql",null,null,false,colTGFAVP,ctbVO,null);
							} 
							else if (!lancRateio(rsTGFAVP, "queTGFAVP.sql", colTGFAVP, ctbVO, null))
								inclui(rsTGFAVP,rsTGFAVP.getInt("NUFIN"),true,"queTGFAVP.sql",null,null,false,colTGFAVP,ctbVO,null);
							verificaIntegridade(rsTGFAVP,ctbVO,proxCtbVO,rsTGFAVP.getInt("FINCODEMP"));

							ctbVO = proxCtbVO;
						}while(ctbVO != null);
					}
					if (infoAgendamento!=null)
						infoAgendamento.addQtdeTotalMov(1);
					analisaMovNaoContabilizado();
					hasRegister = rsTGFAVP.next();
				}
			}finally{
				if (rsTGFAVP != null) {rsTGFAVP.close();}
			}		
		}
	
	/**
	 * Posts fiscal book movements. Origin is "L" when LIVSEQUENCIA is greater than zero, otherwise
	 * "S". Book lines never go through apportionment.
	 */
	private void lancLivro() throws Exception {
		ResultSet rsTGFLIV = null;
		try{
			//pega queries
			setParamDataIterator(pstmQUERY_TGFLIV, configCTBZ.getFiltroLivro(),"LIVRO",1);
			rsTGFLIV = executaQueryMovimento(pstmQUERY_TGFLIV, "queTGFLIV");
			if (colTGFLIV == null){
				colTGFLIV = new HashMap();
				int numColumns = rsTGFLIV.getMetaData().getColumnCount();
				for(int j=0; j < numColumns; j++){
					String coluna = rsTGFLIV.getMetaData().getColumnLabel(j+1);
					colTGFLIV.put(coluna, coluna);
				}
			}
			boolean hasRegister = rsTGFLIV.next();
			if (!hasRegister) return;
			dadosSistema.executouLivro = true;
			dadosLanc = new DadosLanc();
			dadosLanc.strQueryName = "Livro. ";
			dadosLanc.intNumTransf = BigDecimal.ZERO;

			//movimentacao
			while (hasRegister){
				dadosLanc.booSoma = true;
				inicializaVariaveis();
				FormulaHelper.addVars(bsh, rsTGFLIV,"queTGFLIV", true);

				dadosLanc.natEmp = BigDecimalUtil.getValueOrZero(rsTGFLIV.getBigDecimal("CABCODEMP"));

				validaPlanoConta();

				if (rsTGFLIV.getInt("LIVSEQUENCIA")>0)
					dadosLanc.origemMovto = "L";
				else
					dadosLanc.origemMovto = "S";

				dadosLanc.intCodParc = rsTGFLIV.getInt("CODPARC");
				dadosLanc.datNegocia = rsTGFLIV.getTimestamp("DTNEG");
				dadosLanc.intNumeroUnico = rsTGFLIV.getInt("NUNOTA");
				dadosLanc.intLivSequencia = rsTGFLIV.getInt("LIVSEQUENCIA");

				variaveis("queTGFLIV.sql", rsTGFLIV);

				dadosLanc.datVenc = null;
				dadosLanc.NumDoc = rsTGFLIV.getBigDecimal("NUMNOTA");

				dadosLanc.historico = (String.valueOf(BigDecimalUtil.getValueOrZero(rsTGFLIV.getBigDecimal("NUMNOTA"))).length() < 6 ? 
						StringUtils.stringZero(BigDecimalUtil.getValueOrZero(rsTGFLIV.getBigDecimal("NUMNOTA")), 6) :
							String.valueOf(BigDecimalUtil.getValueOrZero(rsTGFLIV.getBigDecimal("NUMNOTA")))+" "+(rsTGFLIV.getString("PARCEIRO")));

				double aliquota = getAliquota(rsTGFLIV.getInt("UFEMP"));
				int  natFin=getNatFin(rsTGFLIV.getInt("NUNOTA"), rsTGFLIV.getInt("CODPARC"));

				Collection ctbs = getLinhasContabilizacao(rsTGFLIV.getBigDecimal("CODTIPOPER"));
				dadosLanc.topTemParamSintetiza = verificaTopSintetiza(ctbs);
				// The key joins CODTIPOPER, a literal 0 and the origin just set, e.g. "5:0:L".
				ConjuntoCTB ctb = (ConjuntoCTB)this.ctbsPorTop.get(rsTGFLIV.getBigDecimal("CODTIPOPER")+":0:"+dadosLanc.origemMovto);

				// getTotalServico is queried only when a line of this TOP uses the services or
				// products total. Otherwise 0 is passed on.
				double TOTSERV = 0;
				if (ctb.possuiTotServicos || ctb.possuiTotProdutos){
					//só executa getTotalServico se necessário 
					TOTSERV = getTotalServico(rsTGFLIV.getInt("NUNOTA")); 
				}

				Iterator ctbIte = ctbs.iterator();
				dadosSistema.ultNumLanc = dadosSistema.curNumLanc;
				dadosSistema.ultTotalLote = dadosSistema.ultTotalLote;

				antesDeProcessarTGFCTB(rsTGFLIV);

				if (ctbIte.hasNext()){
					DynamicVO ctbVO = (DynamicVO)(ctbIte.next());
					do{
						verificaJobCtbz();
						DynamicVO proxCtbVO = null;
						if (ctbIte.hasNext()) proxCtbVO = (DynamicVO)(ctbIte.next());

						// With costs enabled, a formula reading TGFCUSITE stops the whole book
						// posting. The remaining lines and rows are left unprocessed, while
						// finally still closes the result set and resets calculated fields.
						if (configCTBZ.isUsaCustos()){
							String strFormula =buscarFormula(ctbVO).toUpperCase();
							if (strFormula.indexOf("TGFCUSITE.")>-1 ){
								relatar("Não pode usar custos dos itens na contabilização do Livro.");
								return;
							}
						}

						if (ignorarContabilizacao(ctbVO, rsTGFLIV.getInt("CABCODEMP"))) {
							ctbVO = proxCtbVO;
							continue;
						}

						FormulaHelper.addVars(bsh, getCamposCTB(ctbVO),"queTGFLIV", true);

						// Calculated fields are resolved per CTB line and added to the interpreter
						// after the CTB fields, so formulas see both.
						resolveCampoCalculado(rsTGFLIV,"queTGFLIV.sql",ctbVO, TOTSERV, aliquota,natFin);
						FormulaHelper.addVars(bsh, buildCampoCalculadoFromMap(),"queTGFLIV", false);
						dadosSistema.intVezes++;

						dadosLanc.intLancamento = ctbVO.asInt("LANCAMENTO");
						dadosLanc.strParametro = "Conta Reduzida "+ctbVO.asString("CODCTACTB");
						dadosLanc.booSemHistCTB = (StringUtils.getEmptyAsNull(ctbVO.asString("HISTORICO")) ==  null);
						dadosLanc.codTipoPer = ctbVO.asInt("CODTIPOPER");
						dadosLanc.seqCtb = ctbVO.asBigDecimal("SEQUENCIA");
						dadosLanc.tipLanc = ctbVO.asString("DC");

						// TIPDT picks the movement date: "E" uses DTENTSAI, "M" uses DTMOV,
						// anything else uses DTNEG. A null date falls back to NULL_DTMOV.
						if ("E".equals(ctbVO.asString("TIPDT"))){
							dadosLanc.datMovto = rsTGFLIV.getDate("DTENTSAI");
							dadosLanc.tipoDataMov = 3;
						}
						else if ("M".equals(ctbVO.asString("TIPDT"))){
							dadosLanc.datMovto = rsTGFLIV.getDate("DTMOV");
							dadosLanc.tipoDataMov = 4;
						}
						else{
							dadosLanc.datMovto = rsTGFLIV.getDate("DTNEG");
							dadosLanc.tipoDataMov = 5;
						}

						if (dadosLanc.datMovto == null)
							dadosLanc.datMovto = NULL_DTMOV;

						inclui(rsTGFLIV,rsTGFLIV.getInt("NUNOTA"),true,"queTGFLIV.sql",null,null,false,colTGFLIV,ctbVO,null);
						verificaIntegridade(rsTGFLIV,ctbVO,proxCtbVO,rsTGFLIV.getInt("CABCODEMP"));

						ctbVO = proxCtbVO;
					}while(ctbVO != null);
				}
				if (infoAgendamento!=null)
					infoAgendamento.addQtdeTotalMov(1);
				analisaMovNaoContabilizado();
				hasRegister = rsTGFLIV.next();
			}
		}finally{
			if (rsTGFLIV != null) {rsTGFLIV.close();}
			// Runs on early return and on exceptions alike, so calculated fields from this run
			// never reach the next one.
			resetCampoCalculado();
		}
	}
}
