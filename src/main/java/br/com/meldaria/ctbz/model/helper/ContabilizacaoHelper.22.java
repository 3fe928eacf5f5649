package br.com.meldaria.ctbz.model.helper;

import br.com.meldaria.ctbz.model.job.MonitorCTBZ;
import br.com.meldaria.jape.dao.RecordableResultSet;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.Pair;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class ContabilizacaoHelper {
  private ConfiguracaoCtbz configCTBZ;
  private DadosLanc dadosLanc;
  private DadosSistema dadosSistema;
  private String msgErroHistorico;
  private MonitorCTBZ.JobInfo infoAgendamento;

  private PreparedStatement pstmQUERY_TGFCRI;
  private PreparedStatement pstmUPDATE_TCBLAN_VLRLAN;
  private PreparedStatement pstmUPDATE_TCBLAN_VLRLAN_SEQUENCIA;

  private boolean temCriterioRateio = false;
  private boolean paramCtbzMultPartidas;

  private void updateTCBLAN(double curSoma) throws Exception {
    // The sequence variant also binds curNumSeq as a seventh parameter. It is used only when
    // multiple partidas are on and the TOP does not synthesize.
    if (!paramCtbzMultPartidas || dadosLanc.topTemParamSintetiza) {
      // The value is rounded to two decimals before it is written.
      pstmUPDATE_TCBLAN_VLRLAN.setDouble(1, BigDecimalUtil.getRoundedDouble(dadosSistema.vlrLanc, 2));
      pstmUPDATE_TCBLAN_VLRLAN.setBigDecimal(2, dadosSistema.empresa);
      pstmUPDATE_TCBLAN_VLRLAN.setDate(3, new java.sql.Date(dadosSistema.dataReferencia.getTime()));
      pstmUPDATE_TCBLAN_VLRLAN.setBigDecimal(4, dadosSistema.nrolote);
      pstmUPDATE_TCBLAN_VLRLAN.setBigDecimal(5, new BigDecimal(dadosSistema.curNumLanc));
      pstmUPDATE_TCBLAN_VLRLAN.setString(6, dadosSistema.tipLanc);
      pstmUPDATE_TCBLAN_VLRLAN.executeUpdate();
    } else {
      pstmUPDATE_TCBLAN_VLRLAN_SEQUENCIA.setDouble(1, BigDecimalUtil.getRoundedDouble(dadosSistema.vlrLanc, 2));
      pstmUPDATE_TCBLAN_VLRLAN_SEQUENCIA.setBigDecimal(2, dadosSistema.empresa);
      pstmUPDATE_TCBLAN_VLRLAN_SEQUENCIA.setDate(3, new java.sql.Date(dadosSistema.dataReferencia.getTime()));
      pstmUPDATE_TCBLAN_VLRLAN_SEQUENCIA.setBigDecimal(4, dadosSistema.nrolote);
      pstmUPDATE_TCBLAN_VLRLAN_SEQUENCIA.setBigDecimal(5, new BigDecimal(dadosSistema.curNumLanc));
      pstmUPDATE_TCBLAN_VLRLAN_SEQUENCIA.setString(6, dadosSistema.tipLanc);
      pstmUPDATE_TCBLAN_VLRLAN_SEQUENCIA.setInt(7, dadosSistema.curNumSeq);
      pstmUPDATE_TCBLAN_VLRLAN_SEQUENCIA.executeUpdate();
    }
  }

  private Pair validaChequeCompleto(ResultSet rsTGFBAIXA) throws Exception {
    double curVlr = 0;
    double curVlrBaixaOriginal = rsTGFBAIXA.getDouble("VLRLANC");
    double curVlrBaixa = curVlrBaixaOriginal;
    double VLRMOEDALANC = rsTGFBAIXA.getDouble("VLRMOEDALANC");
    if (VLRMOEDALANC > 0) {
      curVlrBaixa = BigDecimalUtil.getRoundedDouble((curVlrBaixa * VLRMOEDALANC), 2);
    }

    BigDecimal nuBco = rsTGFBAIXA.getBigDecimal("NUBCO");
    boolean hasRegister = true;
    Pair p = null;
    // This runs in a finally block, so the check and the error report still happen if reading a
    // row throws.
    try {
      // soma as baixas consecutivas do mesmo lançamento bancário
      do {
        curVlr += rsTGFBAIXA.getDouble("VLRBAIXA");
        // When the loop ends, the cursor sits on the first row of the next NUBCO, or past the end.
        // Callers must not call next() again before handling that row.
        hasRegister = rsTGFBAIXA.next();
      } while (hasRegister && isNUBCOEquals(nuBco, rsTGFBAIXA.getBigDecimal("NUBCO")));
    } finally {
      // A group passes if the summed settlements match either the converted amount or the original
      // amount within 0.0001. For example, with VLRLANC 100 and VLRMOEDALANC 5.2, the converted
      // amount is 520.00, so totals of 520.00 or 100.00 both pass.
      if (Math.abs(curVlr - curVlrBaixa) < 0.0001 || Math.abs(curVlr - curVlrBaixaOriginal)<0.0001) {
        ((RecordableResultSet) rsTGFBAIXA).gotoStartRecording();
        p = new Pair(Boolean.TRUE, Boolean.TRUE);
      } else {
        String numDoc = String.valueOf(dadosLanc.NumDoc).length() < 6 ? StringUtils.stringZero(dadosLanc.NumDoc, 6)
            : String.valueOf(dadosLanc.NumDoc);
        msgErroHistorico = "Cheque com valor incompleto: " + numDoc + " MBC:" + curVlrBaixa + " Tot.Lanctos:" + curVlr;
        if (VLRMOEDALANC > 0) {
          msgErroHistorico += "\nO lançamento bancário está em valor de moeda e a conversão para a moeda padrão pode ter gerado a imprecisão:";
          msgErroHistorico += "\nValor da moeda: " + VLRMOEDALANC;
          msgErroHistorico += "\nValor do Lançamento em moeda: " + curVlrBaixaOriginal;
          msgErroHistorico += "\nValor convertido: " + curVlrBaixa;
          msgErroHistorico += "\nValor da baixa: " + curVlr;
        }
        relatar(msgErroHistorico);
        // On failure, the second element tells the caller whether a row is still available after
        // the skipped group. On success it is always TRUE.
        p = new Pair(Boolean.FALSE, hasRegister);
      }
    }

    return p;
  }

  private void variaveis(String queryName, ResultSet rs) throws Exception {
    // A new formatter is created on each call because SimpleDateFormat is not thread-safe.
    DateFormat ddmmyyyyyFormat = new SimpleDateFormat("dd/MM/yyyy");
    // Every field is cleared first, so a query that does not set a field never keeps the value
    // from the previous row.
    dadosSistema.strHH = "";
    dadosSistema.strNF = "";
    dadosSistema.strDN = "";
    dadosSistema.strDV = "";
    dadosSistema.strDE = "";
    dadosSistema.strDM = "";
    dadosSistema.strDB = "";
    dadosSistema.strNS = "";
    dadosSistema.strNC = "";
    dadosSistema.strNP = "";
    dadosSistema.strRP = "";
    dadosSistema.strNO = "";
    dadosSistema.strRS = "";
    dadosSistema.strND = "";
    dadosSistema.strNT = "";
    dadosSistema.strCC = "";
    dadosSistema.strCD = "";
    dadosSistema.strCR = "";
    dadosSistema.strOB = "";
    dadosSistema.strDI = "";
    dadosSistema.strCP = "";
    dadosSistema.strNA = "";
    dadosSistema.strPR = "";
    dadosSistema.strCT = "";
    dadosSistema.strCE = "";
    dadosSistema.strNE = "";
    dadosSistema.strDD = "";
    dadosSistema.strED = "";
      
    if (queryName.equals("queREDZ.sql")) {
      BigDecimal NUMNOTA = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUMNOTA"));
      Timestamp DTDOC = rs.getTimestamp("DTDOC");
      Timestamp DHMOV = rs.getTimestamp("DHMOV");

      // Numbers shorter than six characters go through stringZero with width 6; longer ones are
      // kept as they are.
      dadosSistema.strNF = String.valueOf(NUMNOTA).length() < 6 ? StringUtils.stringZero(NUMNOTA, 6) : String.valueOf(NUMNOTA);
      dadosSistema.strDN = (DTDOC == null) ? "" : ddmmyyyyyFormat.format(DTDOC);
      dadosSistema.strDM = (DHMOV == null) ? "" : ddmmyyyyyFormat.format(DHMOV);
      dadosSistema.strDE = (DHMOV == null) ? "" : ddmmyyyyyFormat.format(DHMOV);
      String OBSERVACAO = rs.getString("OBSERVACAO");
      // The observation is cut to its first 50 characters and trimmed.
      dadosSistema.strOB = (OBSERVACAO == null) ? "" : StringUtils.padl(OBSERVACAO, 50).substring(0, 50).trim();
    } else if (queryName.equals("queTGFCAB.sql") || queryName.equals("queTGFLIV.sql")) {
      BigDecimal NUMNOTA = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUMNOTA"));

      // For queTGFCAB, a non-empty NUMNFSE replaces the note number.
      if (("queTGFCAB.sql".equals(queryName) && StringUtils.isNotEmpty(rs.getString("NUMNFSE")))) {
        dadosSistema.strNF = StringUtils.trim(rs.getString("NUMNFSE"));
      } else {
        dadosSistema.strNF = String.valueOf(NUMNOTA).length() < 6 ? StringUtils.stringZero(NUMNOTA, 6) : String.valueOf(NUMNOTA);
      }

      Timestamp DTNEG = rs.getTimestamp("DTNEG");
      Timestamp DTMOV = rs.getTimestamp("DTMOV");
      Timestamp DTENTSAI = rs.getTimestamp("DTENTSAI");

      dadosSistema.strDN = (DTNEG == null) ? "" : ddmmyyyyyFormat.format(DTNEG);
      dadosSistema.strDM = (DTMOV == null) ? "" : ddmmyyyyyFormat.format(DTMOV);
      dadosSistema.strDE = (DTENTSAI == null) ? "" : ddmmyyyyyFormat.format(DTENTSAI);
      dadosSistema.strNP = StringUtils.trim(rs.getString("PARCEIRO"));
      dadosSistema.strRP = StringUtils.trim(rs.getString("PARCEIRO"));
      dadosSistema.strNO = StringUtils.trim(rs.getString("NOMEPARC"));
      dadosSistema.strRS = StringUtils.trim(rs.getString("RAZAOSOCIAL"));
      String OBSERVACAO = StringUtils.trim(rs.getString("OBSERVACAO"));
      dadosSistema.strOB = (OBSERVACAO == null) ? "" : StringUtils.padl(OBSERVACAO, 50).substring(0, 50).trim();
      dadosSistema.strCE = StringUtils.trim(rs.getString("CABCodEmp"));
      dadosSistema.strNE = StringUtils.trim(rs.getString("NOMEFANTASIA"));
    } else {
        
      // queTGFMBC reads its own column set. Fields it does not read stay empty.
      if (!queryName.equals("queTGFMBC.sql")) {
        String HISTORICO = StringUtils.trim(rs.getString("HISTORICO"));
        BigDecimal NUMNOTA = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUMNOTA"));

        dadosSistema.strHH = HISTORICO == null ? "" : StringUtils.padl(HISTORICO, 50).trim();

        if (("queTGFFIN.sql".equals(queryName) || "queTGFBAIXA.sql".equals(queryName)) && StringUtils.isNotEmpty(rs.getString("NUMNFSE"))) {
          dadosSistema.strNF = StringUtils.trim(rs.getString("NUMNFSE"));
        } else {
          dadosSistema.strNF = String.valueOf(NUMNOTA).length() < 6 ? StringUtils.stringZero(NUMNOTA, 6) : String.valueOf(NUMNOTA);
        }
        Timestamp DTNEG = rs.getTimestamp("DTNEG");
        Timestamp DTVENC = rs.getTimestamp("DTVENC");
        Timestamp DTMOV = rs.getTimestamp("DTMOV");
        Timestamp DTBAIXA = rs.getTimestamp("DTBAIXA");

        dadosSistema.strDN = (DTNEG == null) ? "" : ddmmyyyyyFormat.format(DTNEG);
        dadosSistema.strDV = (DTVENC == null) ? "" : ddmmyyyyyFormat.format(DTVENC);
        dadosSistema.strDM = (DTMOV == null) ? "" : ddmmyyyyyFormat.format(DTMOV);
        dadosSistema.strDB = (DTBAIXA == null) ? "" : ddmmyyyyyFormat.format(DTBAIXA);
        dadosSistema.strNS = StringUtils.trim(rs.getString("NOSSONUM"));
        // If NOSSONUM cannot be read as a number, the exception is discarded and strNC stays
        // empty.
        try {
          if (StringUtils.getNullAsEmpty(dadosSistema.strNS) == null) {
            dadosSistema.strNC = "";
          } else {
            dadosSistema.strNC = String.valueOf(rs.getLong("NOSSONUM"));
          }
        } catch (Exception ignored) {
        }
        dadosSistema.strNP = StringUtils.trim(rs.getString("PARCEIRO"));
        dadosSistema.strRP = StringUtils.trim(rs.getString("PARCEIRO"));
        dadosSistema.strNO = StringUtils.trim(rs.getString("NOMEPARC"));
        dadosSistema.strRS = StringUtils.trim(rs.getString("RAZAOSOCIAL"));
        dadosSistema.strCC = String.valueOf(rs.getBigDecimal("BCOCTA"));
        dadosSistema.strCD = StringUtils.trim(rs.getString("DESCRICAO"));
        dadosSistema.strCT = StringUtils.trim(rs.getString("NOMECONTATO"));

        // These columns are read one by one; a failed read leaves the field empty.
        try {
          dadosSistema.strCE = String.valueOf(rs.getLong("FINCODEMP"));
        } catch (Exception ignored) {
        }
        try {
          dadosSistema.strDD = StringUtils.trim(rs.getString("DESDOBRAMENTO"));
        } catch (Exception ignored) {
        }
        try {
          dadosSistema.strED = StringUtils.trim(rs.getString("ESPDOC"));
        } catch (Exception ignored) {
        }
      } else {
        String HISTORICO = StringUtils.trim(rs.getString("HISTORICO"));
        dadosSistema.strHH = (HISTORICO == null) ? "" : StringUtils.padl(HISTORICO, 50).trim();
        dadosSistema.strDV = StringUtils.trim(rs.getString("PREDATA"));
        dadosSistema.strND = StringUtils.trim(rs.getString("NUMDOC"));
        dadosSistema.strNT = StringUtils.trim(rs.getString("NUMTRANSF"));
        dadosSistema.strCC = StringUtils.trim(rs.getString("BCOCTA"));
        dadosSistema.strCD = StringUtils.trim(rs.getString("DESCRICAO"));
      }
    }
  }

  private void verificaCriterioAutomatico() throws Exception {
    ResultSet rsTemCriterioAutomatico = null;
    try {
      rsTemCriterioAutomatico = pstmQUERY_TGFCRI.executeQuery();
      if (rsTemCriterioAutomatico.next()) {
        // A non-zero first column sets the flag. If there is no row, the flag keeps its earlier
        // value.
        temCriterioRateio = (rsTemCriterioAutomatico.getInt(1) != 0);
      }
    } finally {
      if (rsTemCriterioAutomatico != null)
        rsTemCriterioAutomatico.close();
    }
  }

  private void verificaDiaADiaLancamentos() throws Exception {
    // The filters are checked in this fixed order, and only the first one found is reported. None
    // are checked when a day-by-day period is configured.
    if (!configCTBZ.isTemPeriodoDiaADia() && temFiltroDataUmDia("FINAN")) {
      throw new Exception("Favor informar Período dia a dia que o filtro do financeiro utiliza!");
    } else if (!configCTBZ.isTemPeriodoDiaADia() && temFiltroDataUmDia("BAIXA")) {
      throw new Exception("Favor informar Período dia a dia que o filtro do baixa utiliza!");
    } else if (!configCTBZ.isTemPeriodoDiaADia() && temFiltroDataUmDia("BANCARIO")) {
      throw new Exception("Favor informar Período dia a dia que o filtro do mov. bancário utiliza!");
    } else if (!configCTBZ.isTemPeriodoDiaADia() && temFiltroDataUmDia("NOTA")) {
      throw new Exception("Favor informar Período dia a dia que que o filtro da nota utiliza!");
    } else if (!configCTBZ.isTemPeriodoDiaADia() && temFiltroDataUmDia("LIVRO")) {
      throw new Exception("Favor informar Período dia a dia que o filtro do livro utiliza!");
    } else if (!configCTBZ.isTemPeriodoDiaADia() && temFiltroDataUmDia("REDZ")) {
      throw new Exception("Favor informar Período dia a dia que o filtro do reduçãoZ utiliza!");
    } else if (!configCTBZ.isTemPeriodoDiaADia() && temFiltroDataUmDia("RENEG")) {
      throw new Exception("Favor informar Período dia a dia que o filtro da renegociação utiliza!");
    } else if (!configCTBZ.isTemPeriodoDiaADia() && temFiltroDataUmDia("JUROMULTA")) {
      throw new Exception("Favor informar Período dia a dia que o filtro da juro/multa utiliza!");
    }
  }

  private void atualizarDebCred(DynamicVO ctbVO) {
    // Any DC other than "D", including null, is added to the credit total.
    if ("D".equals(ctbVO.asString("DC"))) {
      dadosSistema.curDebito = BigDecimalUtil.getRoundedDouble(dadosSistema.curDebito + dadosSistema.vlrLanc, 2);
    } else {
      dadosSistema.curCredito = BigDecimalUtil.getRoundedDouble(dadosSistema.curCredito + dadosSistema.vlrLanc, 2);
    }
  }

  private void validarIncNumLanc() {
    // Any non-zero value clears booSoma. It is set back to true only when the lançamento closes in
    // verificaIntegridade.
    if (dadosSistema.vlrLanc != 0) {
      dadosLanc.booSoma = false;
    }
  }

  private void validarDebCred() throws Exception {
    // The balance check runs only for a numbered lançamento with at least two passes. Both totals
    // are rounded to two decimals on every addition, so they are compared as rounded values.
    if ((dadosSistema.curNumLanc != 0) && (dadosSistema.intVezes >= 2) && (dadosSistema.curDebito != dadosSistema.curCredito)) {
      DecimalFormat dfValor = new DecimalFormat("###,##0.00");
      StringBuffer strDescr = new StringBuffer("Os valores p/ os Lançamentos não conferem:");
      strDescr.append(" Tot. Débito: " + dfValor.format(dadosSistema.curDebito));
      strDescr.append(", Tot. Crédito: " + dfValor.format(dadosSistema.curCredito));
      // An unbalanced lançamento is reported, the batch is flagged as not fully accounted, and its
      // rows are deleted.
      insereLancamentos(strDescr.toString(), false);
      dadosLanc.todosContabilizados = false;
      queDelLan(dadosSistema.empresa, dadosSistema.nrolote, BigDecimal.valueOf(dadosSistema.curNumLanc), dadosSistema.dataReferencia);
    }
  }

  private void verificaIntegridade(ResultSet rsetLcto, DynamicVO curCTBVO, DynamicVO proxCTBVO, int empresaDoLancamento) throws Exception {
    // The current line must be added to the totals before the closing check, or its value would be
    // left out of the balance.
    atualizarDebCred(curCTBVO);
    validarIncNumLanc();

    // A lançamento closes when there is no next row, the next row has another LANCAMENTO, or the
    // next row will be ignored. The totals are checked only then, and then the state is reset for
    // the next one.
    if (proxCTBVO == null || curCTBVO.asInt("LANCAMENTO") != proxCTBVO.asInt("LANCAMENTO") || ignorarContabilizacao(proxCTBVO, empresaDoLancamento)) {
      validarDebCred();
      dadosLanc.booSoma = true;
      inicializaVariaveis();
    }
  }

  private void verificaJobCtbz() throws Exception {
    // Without job info there is nothing to cancel. A finished job means the user cancelled it.
    if (infoAgendamento == null) {
      return;
    }

    if (infoAgendamento.isFinished()) {
      throw new Exception("Operação Cancelada pelo Usuário! Agendamento: " + configCTBZ.getNuAgendamento());
    }
  }
}
