package br.com.meldaria.ctbz.model.helper;

import br.com.meldaria.ctbz.model.job.MonitorCTBZ;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;

import bsh.Interpreter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;

public class ContabilizacaoHelper {
    private static Date NULL_DTMOV;
    private ConfiguracaoCtbz configCTBZ;
    private DadosLanc dadosLanc;
    private DadosSistema dadosSistema;
    private String msgErroHistorico;
    private EntityFacade dwfEntityFacade;
    private Interpreter bsh;
    private MonitorCTBZ.JobInfo infoAgendamento;
    private Map colTGFCAB                        = null;
    private Map colTGFMBC                        = null;
    private Map ctbsPorTop;
    private PreparedStatement pstmQUERY_TGFCAB;
    private PreparedStatement pstmQUERY_TGFMBC;
    private SimpleDateFormat sdfDDMMYYYY    = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * True only when the system property debug-ctbz is set to "true".
     */
    private boolean debugctbz = Boolean.getBoolean("debug-ctbz");

    /**
     * Cache of chart-of-accounts company by company code, kept for the life of this helper.
     */
    private Map<BigDecimal, BigDecimal> empresaPlanoDeContasPorEmpresa = new HashMap<>();
    private boolean temErroPlanosContasDiferentes;

    private class ConjuntoCTB {
        Collection ctbVOs;
        boolean    possuiTotServicos;
        boolean    possuiTotProdutos;
    }
    private class Lancamento{
        private BigDecimal numlanc;
        private BigDecimal seqCtb;
        private String descricao;
        private String origem;
        private String tipoLanc;
        private Timestamp dtNeg;
        private boolean contabilizado ;
        private double vlrlanc;
        private int codParc;
        private int codtipoper;
        private int nunico;
    }

    private class CencusProjeto {
        long cenCus = -1;
        long projeto = -1;
    }

    private void lancMBC() throws Exception {
        ResultSet rsTGFMBC = null;
        try {
            int nextParam = 1;
            // setParamDataIterator returns the next free parameter index. The company is then
            // bound to the two placeholders that follow the date filters.
            nextParam = setParamDataIterator(pstmQUERY_TGFMBC, configCTBZ.getFiltroMBC(), "BANCARIO", nextParam);
            pstmQUERY_TGFMBC.setBigDecimal(nextParam++, dadosSistema.empresa);
            pstmQUERY_TGFMBC.setBigDecimal(nextParam++, dadosSistema.empresa);
            rsTGFMBC = executaQueryMovimento(pstmQUERY_TGFMBC, "queTGFMBC");
            // The map of column labels is built on the first call and reused on later calls. Each
            // label is stored as both key and value.
            if (colTGFMBC == null) {
                colTGFMBC = new HashMap();
                int numColumns = rsTGFMBC.getMetaData().getColumnCount();
                for (int j = 0; j < numColumns; j++) {
                    String coluna = rsTGFMBC.getMetaData().getColumnLabel(j+1);
                    colTGFMBC.put(coluna,coluna);
                }
            }

            //retorna true se houve algum registro na query acima
            boolean hasRegister = rsTGFMBC.next();
            // With no rows, the status, the executed flag and dadosLanc are all left untouched.
            if (!hasRegister)
                return;

            if (infoAgendamento != null) {
                infoAgendamento.setStatusCtbz("M");
            }

            dadosSistema.executouMovBancario = true;

            dadosLanc                 = new DadosLanc();
            dadosLanc.origemMovto     = "M";
            dadosLanc.strQueryName    = "Movimentação Bancária. ";
            dadosLanc.booSoma         = true;
            inicializaVariaveis();

            // -9999 holds until a TOP line is found. After that it keeps the LANCAMENTO of the
            // last row for the grouping test.
            int lancamento = -9999;
            while (hasRegister) {
                FormulaHelper.addVars(bsh, rsTGFMBC, "queTGFMBC", true);

                dadosLanc.intCodParc                        = 0;
                dadosLanc.datNegocia                        = rsTGFMBC.getTimestamp("DTLANC");
                dadosLanc.intNumeroUnico                    = rsTGFMBC.getInt("NUBCO");
                dadosLanc.intNumTransf                      = BigDecimalUtil.getValueOrZero(rsTGFMBC
                    .getBigDecimal("NUMTRANSF"));
                dadosLanc.natEmp                            = rsTGFMBC.getBigDecimal("CTACODEMP");
                validaPlanoConta();

                variaveis("queTGFMBC.sql", rsTGFMBC);

                dadosLanc.datVenc                           = rsTGFMBC.getTimestamp("PREDATA");

                dadosLanc.NumDoc                            = rsTGFMBC.getBigDecimal("NUMDOC");

                BigDecimal numTransfNumber = BigDecimalUtil.getValueOrZero(rsTGFMBC.getBigDecimal("NUMTRANSF"));
                // A NUMTRANSF shorter than six characters goes through stringZero with width 6.
                // Longer ones go into the history text unchanged. A null NUMTRANSF is read as zero
                // first.
                String     numTransf       = String.valueOf(numTransfNumber).length() < 6 ? StringUtils.stringZero(numTransfNumber, 6)
                        : String.valueOf(numTransfNumber);
                dadosLanc.historico = rsTGFMBC.getString("DESCRLANCBCO")
                                      + " NRO " + numTransf;

                    Collection ctbs = getLinhasContabilizacao(
                    		rsTGFMBC.getBigDecimal("CODTIPOPER"),
                    		rsTGFMBC.getBigDecimal("SEQUENCIA"));
                
                //verifica se a top possui algum parametro 'sintetiza' nas linhas de contabilização, se possuir irá trabalhar de forma especial
                dadosLanc.topTemParamSintetiza = verificaTopSintetiza(ctbs);

                Iterator ctbIte = ctbs.iterator();

                dadosSistema.ultNumLanc     = dadosSistema.curNumLanc;
                dadosSistema.ultTotalLote   = dadosSistema.ultTotalLote;

                antesDeProcessarTGFCTB(rsTGFMBC);

                DynamicVO ctbVO = null;
                // Only the first contabilization line of the TOP is used for a bank movement. Any
                // further lines are never read here.
                if (ctbIte.hasNext()) {
                    ctbVO = (DynamicVO)ctbIte.next();
                    // Analisando If que confirma o tipo de movimento binário (C/D) nas Top's
                    lancamento = rsTGFMBC.getInt("LANCAMENTO");
                    // A row passes only as D with MBRECDESP 1, or as C with MBRECDESP -1. Any
                    // other mix of TOP line and movement sign stops the whole run.
                    if (!("D".equals(ctbVO.asString("DC")) && rsTGFMBC.getInt("MBRECDESP") == 1)
                            && !("C".equals(ctbVO.asString("DC")) && rsTGFMBC.getInt("MBRECDESP") == -1)) {
											
                        throw new IllegalStateException("TOP para Contabilização não posicionada corretamente para contabilização de movimento bancário.");
                     }
                        FormulaHelper.addVars(this.bsh, getCamposCTB(ctbVO), "queTGFMBC", true);

                        dadosSistema.intVezes += 1; /* contador de execucao */
                        dadosLanc.intLancamento     = ctbVO.asInt("LANCAMENTO");
                        dadosLanc.strParametro      = "Conta Reduzida " + ctbVO.asString("CODCTACTB");
                        dadosLanc.booSemHistCTB     = (StringUtils.getEmptyAsNull(ctbVO.asString("HISTORICO")) == null);
                        dadosLanc.codTipoPer        = ctbVO.asInt("CODTIPOPER");
                        dadosLanc.seqCtb            = ctbVO.asBigDecimal("SEQUENCIA");
                        dadosLanc.tipLanc           = ctbVO.asString("DC");

                        if ("C".equals(ctbVO.asString("TIPDT"))) {
                            dadosLanc.datMovto      = rsTGFMBC.getDate("DTCONCILIACAO");
                            dadosLanc.tipoDataMov   = 6; /* 6 = conciliação */
                        } else {
                            dadosLanc.datMovto      = rsTGFMBC.getDate("DTLANC");
                            dadosLanc.tipoDataMov   = 7; /* 7 = lançamento */
                        }
                        // A missing movement date is replaced by NULL_DTMOV before inclui.
                        if (dadosLanc.datMovto == null) {
                            dadosLanc.datMovto      = NULL_DTMOV;
                        }

                        inclui(rsTGFMBC, rsTGFMBC.getInt("NUBCO"), true, "queTGFMBC.sql", null, null, false, colTGFMBC,
                                ctbVO, null);
                        if (infoAgendamento != null)
                            infoAgendamento.addQtdeTotalMov( 1);
                        analisaMovNaoContabilizado();
                }

                // These values are read before next() moves the cursor, so they can be compared
                // with the following row.
                BigDecimal oldNumTransf = BigDecimalUtil.getValueOrZero(rsTGFMBC.getBigDecimal("NUMTRANSF"));
                String oldOrigem = rsTGFMBC.getString("ORIGMOV");
                hasRegister = rsTGFMBC.next();
                if (ctbVO != null) {
                    // atualiza o débito e crédito
                    atualizarDebCred(ctbVO);
                    validarIncNumLanc();

                    // Consecutive rows with the same LANCAMENTO, NUMTRANSF and ORIGMOV form one
                    // entry. The continue skips validarDebCred and the reset, so their debits and
                    // credits keep adding up until the group changes. The hasRegister test must
                    // come first, because the cursor has already moved and there may be no row
                    // left to read.
                    if (hasRegister && lancamento == rsTGFMBC.getInt("LANCAMENTO") && BigDecimalUtil
                            .getValueOrZero(rsTGFMBC.getBigDecimal("NUMTRANSF")).compareTo(oldNumTransf) == 0
                            && StringUtils.safelyEquals(oldOrigem, rsTGFMBC.getString("ORIGMOV")))
                        continue;
                    validarDebCred();

                    inicializaVariaveis();
                    dadosLanc.booSoma = true;
                }
            }
        } finally {
            if (rsTGFMBC != null)
                rsTGFMBC.close();
        }
    }

    private void lancNota() throws Exception {
        int j;
        ResultSet rsTGFCAB = null;
        try {
            // The returned index is not needed, because no parameter is bound after the date
            // filters of the notes query.
            setParamDataIterator(pstmQUERY_TGFCAB, configCTBZ.getFiltroNotas(), "NOTA", 1);

            rsTGFCAB = executaQueryMovimento(pstmQUERY_TGFCAB, "queTGFCAB");
            if (colTGFCAB == null) {
                colTGFCAB = new HashMap();
                int numColumns = rsTGFCAB.getMetaData().getColumnCount();
                for (j = 0; j < numColumns; j++) {
                    String coluna = rsTGFCAB.getMetaData().getColumnLabel(j+1);
                    colTGFCAB.put(coluna,coluna);
                }
            }

            //retorna true se houve algum registro na query acima
            boolean hasRegister = rsTGFCAB.next();
            if (debugctbz) {
                log("lancNota "+sdfDDMMYYYY.format(configCTBZ.getDataIterator())+", hasRegister="+hasRegister);
            }
            if (!hasRegister)
                return;

            if (infoAgendamento != null) {
                infoAgendamento.setStatusCtbz("N");
            }

            dadosSistema.executouNota   = true;

            dadosLanc                   = new DadosLanc();
            dadosLanc.origemMovto       = "E"; /* notas */
            dadosLanc.strQueryName      = "Nota. ";
            dadosLanc.intNumTransf      = BigDecimal.ZERO;

            double aliquota;
            int natFin;
            Collection ctbs;
            // This flag is declared outside the row loop, so whether the last entry came from the
            // rateio carries over into the next note.
            boolean ultimoInseridoPeloRateio = false;
            ConjuntoCTB ctb;
            while (hasRegister) {
                // Unlike bank movements, every note starts a fresh sum and a fresh set of
                // variables.
                dadosLanc.booSoma           = true;
                inicializaVariaveis();
                FormulaHelper.addVars(bsh, rsTGFCAB, "queTGFCAB", true);
                FormulaHelper.addVars(bsh, rsTGFCAB, "queTGFCAB", false);

                dadosLanc.natEmp            = BigDecimalUtil.getValueOrZero(rsTGFCAB.getBigDecimal("CABCODEMP"));
                validaPlanoConta();

                dadosLanc.intCodParc        = rsTGFCAB.getInt("CODPARC");
                dadosLanc.datNegocia        = rsTGFCAB.getTimestamp("DTNEG");
                dadosLanc.intNumeroUnico    = rsTGFCAB.getInt("NUNOTA");

                variaveis("queTGFCAB.sql", rsTGFCAB);

                injetaConsultasAuxiliares(rsTGFCAB.getBigDecimal("CODTIPOPER"),bsh, rsTGFCAB.getBigDecimal("NUNOTA"));

                dadosLanc.datVenc = null;

                dadosLanc.NumDoc        = rsTGFCAB.getBigDecimal("NUMNOTA");
                dadosLanc.historico     = (String.valueOf(BigDecimalUtil.getValueOrZero(rsTGFCAB.getBigDecimal("NUMNOTA")))
                        .length() < 6
                                ? StringUtils.stringZero(BigDecimalUtil
                                        .getValueOrZero(rsTGFCAB.getBigDecimal("NUMNOTA")), 6)
                                : String.valueOf(
                                        BigDecimalUtil.getValueOrZero(rsTGFCAB.getBigDecimal("NUMNOTA"))))
                                                + " " + rsTGFCAB.getString("PARCEIRO");
                dadosLanc.codEmpNegoc   = rsTGFCAB.getBigDecimal("CODEMPNEGOC");


                aliquota    = getAliquota(rsTGFCAB.getInt("UFEMP"));
                natFin      = getNatFin(rsTGFCAB.getInt("NUNOTA"), rsTGFCAB.getInt("CODPARC"));
                CencusProjeto cabFinCenCusProj = getCencusProjCabFinan(rsTGFCAB.getInt("NUNOTA"), rsTGFCAB.getInt("CODPARC"));

                ctbs        = getLinhasContabilizacao(rsTGFCAB.getBigDecimal("CODTIPOPER"));
                //verifica se a top possui algum parametro 'sintetiza' nas linhas de contabilização, se possuir irá trabalhar de forma especial
                dadosLanc.topTemParamSintetiza = verificaTopSintetiza(ctbs);
                // The key has the form CODTIPOPER:0:E, for example 1100:0:E. The map must hold an
                // entry for it, or the total test below fails on null.
                ctb         = (ConjuntoCTB)ctbsPorTop.get(
                        rsTGFCAB.getBigDecimal("CODTIPOPER")+":"+BigDecimal.ZERO+":"+dadosLanc.origemMovto);

                double TOTSERV = 0;
                // The service total is queried only when the TOP's lines use totals for services
                // or products.
                if (ctb.possuiTotServicos || ctb.possuiTotProdutos) {
                    TOTSERV = getTotalServico(rsTGFCAB.getInt("NUNOTA"));
                }

                Iterator ctbIte = ctbs.iterator();

                dadosSistema.ultNumLanc     = dadosSistema.curNumLanc;
                dadosSistema.ultTotalLote   = dadosSistema.ultTotalLote;

                antesDeProcessarTGFCTB(rsTGFCAB);

                if (ctbIte.hasNext()) {
                	DynamicVO ctbVO = (DynamicVO)ctbIte.next();

                    // ctbVO always points at the current line and proxCtbVO at the one after it.
                    // The next line is read in advance so verificaIntegridade can see it, and the
                    // loop ends when no line follows.
                    do {
                    	verificaJobCtbz();
                        DynamicVO proxCtbVO = null;
                        if (ctbIte.hasNext()) {
                        	proxCtbVO = (DynamicVO) ctbIte.next();
                        }
                        
                        // A line whose company differs from the note's is logged as an error and
                        // skipped. ctbVO must be advanced before continue, or the loop would test
                        // the same line again.
                        if (ignorarContabilizacao(ctbVO, rsTGFCAB.getInt("CABCODEMP"))) {
                            br.com.meldaria.ctbz.model.helper.ContabilizacaoHelper.Lancamento lancamento = new Lancamento();
                            lancamento.nunico = rsTGFCAB.getInt("NUNOTA");
                            lancamento.codtipoper = ctbVO.asInt("CODTIPOPER");
                            lancamento.tipoLanc = ctbVO.asString("DC");
                            lancamento.descricao = "Empresa (" + ctbVO.asInt("CODEMP") + ") da TOP de contabilização (" 
                                + ctbVO.asInt("CODTIPOPER") 
                                + ") é diferente da empresa (" 
                                + rsTGFCAB.getInt("CABCODEMP") 
                                + ") da nota (NUNOTA=" + rsTGFCAB.getInt("NUNOTA") + ")";
                            lancamento.origem = dadosLanc.origemMovto;
                            lancamento.seqCtb = ctbVO.asBigDecimal("SEQUENCIA");
                            gravaErroCtbz(lancamento);
                            ctbVO = proxCtbVO;
                            continue;
                        }

                        FormulaHelper.addVars(bsh,
                                getCamposCTB(ctbVO), "queTGFCAB", true);

                        resolveCampoCalculado(rsTGFCAB, "queTGFCAB.sql", ctbVO, TOTSERV, aliquota, natFin);
                        FormulaHelper.addVars(bsh,        buildCampoCalculadoFromMap(), "queTGFCAB", true);

                        dadosSistema.intVezes += 1; /* contador de execucao */
                        dadosLanc.intLancamento     = ctbVO.asInt("LANCAMENTO");
                        dadosLanc.strParametro      = "Conta Reduzida " + ctbVO.asString("CODCTACTB");
                        dadosLanc.booSemHistCTB     = (StringUtils.getEmptyAsNull(ctbVO.asString("HISTORICO")) == null);
                        dadosLanc.codTipoPer        = ctbVO.asInt("CODTIPOPER");
                        dadosLanc.seqCtb            = ctbVO.asBigDecimal("SEQUENCIA");
                        dadosLanc.tipLanc           = ctbVO.asString("DC");

                        if ("E".equals(ctbVO.asString("TIPDT"))) {
                            dadosLanc.datMovto      = rsTGFCAB.getDate("DTENTSAI");
                            dadosLanc.tipoDataMov   = 3; /* 3 = entrada/saída */
                        } else if ("M".equals(ctbVO.asString("TIPDT"))) {
                            dadosLanc.datMovto      = rsTGFCAB.getDate("DTMOV");
                            dadosLanc.tipoDataMov   = 4; /* 4 = movimentação */
                        } else {
                            dadosLanc.datMovto      = rsTGFCAB.getDate("DTNEG");
                            dadosLanc.tipoDataMov   = 5; /* 5 = negociação */
                        }
                        if (dadosLanc.datMovto == null)
                            dadosLanc.datMovto  = NULL_DTMOV;
                        
                        boolean lancouPeloRateio = false;
                        // Verifica se este DC irá utilizar o rateio.
                        String formula = StringUtils.getNullAsEmpty(ctbVO.asString("FORMULA")).toUpperCase();
                        // indexOf against "N-R" matches any part of that string. So N, R, "-", N-,
                        // -R and N-R in CODCENCUS or CODPROJ all send the line to the rateio.
                        if ("RAT".equals(ctbVO.asString("CODCTACTB")) ||
                            (StringUtils.isNotEmpty(ctbVO.asString("CODCENCUS")) && "N-R".indexOf(ctbVO.asString("CODCENCUS")) != -1) || 
                            (StringUtils.isNotEmpty(ctbVO.asString("CODPROJ")) && "N-R".indexOf(ctbVO.asString("CODPROJ")) != -1)) {
                            this.addFirstTGFITE(rsTGFCAB.getBigDecimal("NUNOTA"), formula);
                            lancouPeloRateio = this.lancRateio(rsTGFCAB, "queTGFCAB.sql", this.colTGFCAB, ctbVO, cabFinCenCusProj);
                            ultimoInseridoPeloRateio = lancouPeloRateio;
                        }
                        if (!lancouPeloRateio){
                            // CODCTACTB is checked for null before indexOf. A part of
                            // "CFO-PROD-PRO2-PRO3-PRO4", such as PRO, also matches. The regex
                            // takes AD_PRO, one or more D, then two digits, for example AD_PROD01.
                            // The formula tests stand alone under the || and need no null check,
                            // because formula is never null.
                            if ( StringUtils.getEmptyAsNull(ctbVO.asString("CODCTACTB")) != null &&
                                (("CFO-PROD-PRO2-PRO3-PRO4".indexOf(ctbVO.asString("CODCTACTB")) != -1) || ctbVO.asString("CODCTACTB").matches("AD_PROD+[0-9]{2}")) || 
                                formula.indexOf("PROCTA") > -1 ||  formula.indexOf("QUETGFITE") > -1 ||
                                formula.indexOf("TGFCUSITE") > -1 || formula.indexOf("CUSTODEV") > -1 || formula.indexOf("CUSTOORIGEM") > -1 ) {

                                this.lancProduto(rsTGFCAB, this.colTGFCAB, ctbVO, cabFinCenCusProj);
                            } else {
                                // After an entry made by the rateio, summing starts again for this
                                // plain entry.
                                if (ultimoInseridoPeloRateio)
                                    dadosLanc.booSoma = true;
                                addFirstTGFITE(rsTGFCAB.getBigDecimal("NUNOTA"), formula);
                                inclui(rsTGFCAB, rsTGFCAB.getInt("NUNOTA"), true, "queTGFCAB.sql", null, null, false, colTGFCAB, ctbVO, cabFinCenCusProj);
                            }
                            // Cleared after every line not handled by the rateio.
                            ultimoInseridoPeloRateio = false;
                        }

                        verificaIntegridade(rsTGFCAB, ctbVO, proxCtbVO, rsTGFCAB.getInt("CABCODEMP"));
                        ctbVO = proxCtbVO;
                    } while (ctbVO != null);
                }

                if (infoAgendamento != null)
                    infoAgendamento.addQtdeTotalMov( 1);
                analisaMovNaoContabilizado();

                hasRegister = rsTGFCAB.next();
            } // while
        } finally {
            // The finally block removes the interpreter variable and the calculated fields even
            // when processing fails, so they do not leak into the next run.
            bsh.unset("__xqueries__");
            if (rsTGFCAB != null)
                rsTGFCAB.close();
            
            resetCampoCalculado();
        }
    }

    /**
     * Compares the chart of accounts of the contabilization company with that of the movement's
     * company. A null chart on either side skips the check.
     */
    private void validaPlanoConta() throws Exception {
        // Once a mismatch has been found, later rows are not checked again in this run.
        if (this.temErroPlanosContasDiferentes) {
            return;
        }
        BigDecimal codEmpPlanoCtaCtbz = buscaEmpresaPlanoDeContas(this.configCTBZ.getEmpresa());
        if (codEmpPlanoCtaCtbz == null) {
            return;
        }
        BigDecimal codEmpPlanoCtaMovimento = buscaEmpresaPlanoDeContas(this.dadosLanc.natEmp);
        if (codEmpPlanoCtaMovimento == null) {
            return;
        }
        if (codEmpPlanoCtaCtbz.compareTo(codEmpPlanoCtaMovimento) != 0) {
            // a mensagem é registrada uma única vez por execução
            this.temErroPlanosContasDiferentes = true;
            final String msg = "A empresa da Contabilização " + this.configCTBZ.getEmpresa() + " possui o plano de contas diferente da empresa da origem " + this.dadosLanc.natEmp + " dos documentos fiscais. Isso pode ser incompatível com EFD Contribuições e ECD/ECF. Verifique!";
            // The message is appended to any earlier history error on a new line.
            if (StringUtils.isEmpty(msgErroHistorico)) {
                msgErroHistorico = msg;
            } else {
                msgErroHistorico = msgErroHistorico + "\n" + msg;
            }
        }
    }

    /**
     * Returns the CODEMPPLACTA of the company, or null when codEmp is null or no
     * EmpresaContabilidade exists for it.
     */
    private BigDecimal buscaEmpresaPlanoDeContas(BigDecimal codEmp) throws Exception {
        if (codEmp == null) {
            return null;
        }
        // containsKey is used instead of a null test from get, so a company whose CODEMPPLACTA is
        // null is also served from the cache.
        if (this.empresaPlanoDeContasPorEmpresa.containsKey(codEmp)) {
            return this.empresaPlanoDeContasPorEmpresa.get(codEmp);
        }
        try {
            DynamicVO empPlanoCtbzVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaContabilidade", codEmp);
            this.empresaPlanoDeContasPorEmpresa.put(codEmp, empPlanoCtbzVO.asBigDecimal("CODEMPPLACTA"));
            return empPlanoCtbzVO.asBigDecimal("CODEMPPLACTA");
        } catch (FinderException ignored) {
        }
        return null;
    }
}
