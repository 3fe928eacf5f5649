package br.com.meldaria.ctbz.model.helper;

import br.com.meldaria.ctbz.model.job.MonitorCTBZ;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import bsh.Interpreter;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Map;

import javax.ejb.FinderException;

public class ContabilizacaoHelper {

	private ConfiguracaoCtbz configCTBZ = null;
	private ConfiguracaoCtbzPDD configCtbzPDD = null;
	private DadosSistema dadosSistema = null;
	private EntityFacade dwfEntityFacade = null;
	private Interpreter bsh = null;
	private JdbcWrapper jdbcWrapper = null;
	private MonitorCTBZ.JobInfo infoAgendamento = null;
	private Map empresaContabilidade;
	private Map historicos;
	private PreparedStatement pstmINSERT_TCBHLT = null;
	private PreparedStatement pstmINSERT_TCBLOT = null;
	private PreparedStatement pstmQUERY_TCBHLT = null;
	private PreparedStatement pstmQUERY_TCBLOT = null;
	private PreparedStatement pstmDELETE_TCBLOT = null;
	private PreparedStatement pstmDELETE_TCBHLT;
	private Timestamp startTime = null;
	private String sqlInsertTcbhlt;
	private String sqlDeleteTcbhlt;

	/**
	 * Grava o historico de contabilizacao com o erro ocorrido, posicionando no registro para este agendamento.
	 * Este metodo pega as informacoes a atualizar dentro do objeto InfoAgendamento.
	 */
	private void gravaHistoricoDeErro(Exception e) throws Exception {
		// Without an agendamento number there is no key for the history row, so the error is not
		// recorded at all.
		if (configCTBZ.getNuAgendamento() == null)
			return;
		PersistentLocalEntity historicoCtbzEntity = null;
		DynamicVO historicoCtbzVO = null;
		Timestamp now = new Timestamp(System.currentTimeMillis());
		StackTraceElement[] stackElement = e.getStackTrace();
		StringBuffer stackBuf = new StringBuffer();
		String message = e.getMessage();
		// A null message is replaced by a fixed text, so the stored text always starts with one
		// message line followed by one line per stack frame.
		stackBuf.append((message == null) ? "Sem mensagem de erro." : message).append("\n");
		for (int i = 0; i < stackElement.length; i++) {
			stackBuf.append(stackElement[i].toString()).append("\n");
		}
		try {
			// The row is keyed by agendamento, type "CTZ" and the startTime of this run, the same
			// values that key the lote history in TCBHLT.
			historicoCtbzEntity = (PersistentLocalEntity) dwfEntityFacade.findEntityByPrimaryKey("HistoricoContabilizacao", new Object[] { configCTBZ.getNuAgendamento(), "CTZ", startTime } );
			historicoCtbzVO = (DynamicVO) historicoCtbzEntity.getValueObject();
		} catch (FinderException fe) { // pode ser que, por algum motivo, quando
										// este metodo for chamado nao tenha sido
										// gravado ainda, entao vamos grava-lo.
			historicoCtbzVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("HistoricoContabilizacao");
			// A row created here takes the current time as DHCTZ, not startTime.
			historicoCtbzVO.setProperty("NUAGENDCTZ", configCTBZ.getNuAgendamento());
			historicoCtbzVO.setProperty("TIPO", "CTZ");
			historicoCtbzVO.setProperty("DHCTZ", new Timestamp(System.currentTimeMillis()));
		}
		// The counters are copied from infoAgendamento as they stand when the error happens, so
		// partial progress is kept in the history.
		historicoCtbzVO.setProperty("TIPOEXEC", (configCTBZ.isExecAutomatica() ? "A" : "M"));
		historicoCtbzVO.setProperty("QTDLANCTOT", BigDecimal.valueOf(infoAgendamento.getQtdeTotalMov()));
		historicoCtbzVO.setProperty("QTDLANCCTZ", BigDecimal.valueOf(infoAgendamento.getQtdeContabilizados()));
		historicoCtbzVO.setProperty("QTDLANCNCTZ", BigDecimal.valueOf(infoAgendamento.getQtdeNaoContabilizados()));
		historicoCtbzVO.setProperty("MINUTOSCTZ", BigDecimal.valueOf(now.getTime() - infoAgendamento.getDataInicio().getTime()));
		historicoCtbzVO.setProperty("ERROEXEC", stackBuf.toString().toCharArray());
		if (historicoCtbzEntity != null)
			historicoCtbzEntity.setValueObject((EntityVO) historicoCtbzVO);
		else
			historicoCtbzEntity = (PersistentLocalEntity) dwfEntityFacade.createEntity("HistoricoContabilizacao", (EntityVO) historicoCtbzVO);
	}

	/**
	 * Grava o lote atual no historico de lotes (TCBHLT) deste agendamento, caso ainda nao esteja gravado.
	 */
	private void gravaHistoricoLotes() throws Exception {
		if (configCTBZ == null || configCTBZ.getNuAgendamento() == null)
			return;
		// The insert statement is prepared again on every call and closed in the finally, while
		// the query statement is reused across calls.
		pstmINSERT_TCBHLT = jdbcWrapper.getPreparedStatementForSearch(sqlInsertTcbhlt);
		ResultSet rs = null;
		try {
			// The query and the insert bind the same six values in the same order: agendamento,
			// "CTZ", startTime, lote, reference date and empresa. The insert runs only when the
			// query finds no row, so repeated calls for one lote leave a single history row.
			pstmQUERY_TCBHLT.setBigDecimal(1, configCTBZ.getNuAgendamento());
			pstmQUERY_TCBHLT.setString(2, "CTZ");
			pstmQUERY_TCBHLT.setTimestamp(3, startTime);
			pstmQUERY_TCBHLT.setBigDecimal(4, dadosSistema.nrolote);
			pstmQUERY_TCBHLT.setDate(5, new java.sql.Date(dadosSistema.dataReferencia.getTime()));
			pstmQUERY_TCBHLT.setBigDecimal(6, dadosSistema.empresa);
			rs = pstmQUERY_TCBHLT.executeQuery();
			if (!rs.next()) {
				pstmINSERT_TCBHLT.setBigDecimal(1, configCTBZ.getNuAgendamento());
				pstmINSERT_TCBHLT.setString(2, "CTZ");
				pstmINSERT_TCBHLT.setTimestamp(3, startTime);
				pstmINSERT_TCBHLT.setBigDecimal(4, dadosSistema.nrolote);
				pstmINSERT_TCBHLT.setDate(5, new java.sql.Date(dadosSistema.dataReferencia.getTime()));
				pstmINSERT_TCBHLT.setBigDecimal(6, dadosSistema.empresa);
				pstmINSERT_TCBHLT.executeUpdate();
			}
		} finally {
			if (rs != null)
				rs.close();
			pstmINSERT_TCBHLT.close();
		}
	}

	/**
	 * Grava os dados de um novo lote.
	 */
	private void gravaLote() throws Exception {
		ResultSet rs = null;
		// Only negative numbers are rejected here; zero passes.
		if (dadosSistema.nrolote.intValue() < 0)
			throw new Exception("Erro interno: N\u00famero do lote menor que zero!");
		try {
			pstmQUERY_TCBLOT.setBigDecimal(1, dadosSistema.empresa);
			pstmQUERY_TCBLOT.setBigDecimal(2, dadosSistema.nrolote);
			pstmQUERY_TCBLOT.setDate(3, new java.sql.Date(dadosSistema.dataReferencia.getTime()));
			rs = pstmQUERY_TCBLOT.executeQuery();
			if (!rs.next()) {
				pstmINSERT_TCBLOT.setBigDecimal(1, dadosSistema.empresa);
				pstmINSERT_TCBLOT.setBigDecimal(2, dadosSistema.nrolote);
				// The lote date comes from the configuration's date iterator when a configuration
				// exists. The reference date is always bound at position 9.
				pstmINSERT_TCBLOT.setDate(3, new java.sql.Date((configCTBZ != null ? configCTBZ
						.getDataIterator().getTime() : dadosSistema.dataReferencia.getTime())));
				pstmINSERT_TCBLOT.setBigDecimal(4, BigDecimal.ZERO);
				// SimpleDateFormat without a locale uses the JVM default locale, so the day and
				// month names follow that locale.
				String comentario = "Lote Importado em "
						+ new SimpleDateFormat("EEEE',' dd',' MMMM', de 'yyyy', as ' HH:mm")
								.format(System.currentTimeMillis());
				pstmINSERT_TCBLOT.setString(5, comentario);
				pstmINSERT_TCBLOT.setString(6, "A");

				pstmINSERT_TCBLOT.setBigDecimal(7, BigDecimal.ZERO);
				// The creating user is taken from the configuration's logged user, then from the
				// PDD configuration, and is zero when neither gives one.
				pstmINSERT_TCBLOT
						.setBigDecimal(
								8,
								configCTBZ != null && configCTBZ.getUsuarioLogado() != null ? configCTBZ
										.getUsuarioLogado()
										: configCtbzPDD != null ? configCtbzPDD
												.getUsuarioLogado() : BigDecimal.ZERO);
				pstmINSERT_TCBLOT.setDate(9, new java.sql.Date(dadosSistema.dataReferencia.getTime()));
				pstmINSERT_TCBLOT.executeUpdate();
				// The lote is read again after the insert to load TOTLOTE and ULTLANC as stored.
				// If that read finds no row, totalLote and the lancamento counters keep their
				// earlier values.
				rs.close();
				rs = pstmQUERY_TCBLOT.executeQuery();
				if (rs.next()) {
					FormulaHelper.addVars(bsh, rs, "queLote", false);
					dadosSistema.totalLote = rs.getBigDecimal("TOTLOTE").doubleValue();
					dadosSistema.curNumLanc = rs.getBigDecimal("ULTLANC").intValue();
					// iniNumLanc is set only for a lote created here. An existing lote leaves it
					// unchanged.
					dadosSistema.iniNumLanc = rs.getBigDecimal("ULTLANC").intValue();
				}
			} else {
				dadosSistema.totalLote = rs.getBigDecimal("TOTLOTE").doubleValue();
				dadosSistema.curNumLanc = rs.getBigDecimal("ULTLANC").intValue();
				FormulaHelper.addVars(bsh, rs, "queLote", false);
			}
			if (this.infoAgendamento != null)
				this.infoAgendamento.setNrolote(dadosSistema.nrolote);

			// The cache and TCBHLT are updated for both new and existing lotes.
			this.atualizaCacheLotes(dadosSistema.curNumLanc, dadosSistema.totalLote);
			// Grava dados na tabela de historico de lotes - TCBHLT.
			gravaHistoricoLotes();
		} finally {
			if (rs != null)
				rs.close();
		}
	}

	/**
	 * Apaga um lote (cabecalho) em TCBLOT e o seu historico em TCBHLT.
	 */
	private void deletaLote(BigDecimal empresa, BigDecimal nrolote, java.sql.Timestamp dataReferencia)
			throws Exception {
		ResultSet rs = null;
		try {
			pstmQUERY_TCBLOT.setBigDecimal(1, empresa);
			pstmQUERY_TCBLOT.setBigDecimal(2, nrolote);
			pstmQUERY_TCBLOT.setDate(3, new java.sql.Date(dataReferencia.getTime()));
			rs = pstmQUERY_TCBLOT.executeQuery();
			if (rs.next()) {
				// The TCBHLT delete is prepared only when the lote exists, and it is closed in the
				// finally.
				pstmDELETE_TCBHLT = jdbcWrapper.getPreparedStatementForSearch(sqlDeleteTcbhlt);
				pstmDELETE_TCBLOT.setBigDecimal(1, empresa);
				pstmDELETE_TCBLOT.setBigDecimal(2, nrolote);
				pstmDELETE_TCBLOT.setDate(3, new java.sql.Date(dataReferencia.getTime()));
				pstmDELETE_TCBLOT.executeUpdate();
				// The history is removed only for the current run key. Without an agendamento
				// number, only the TCBLOT row is deleted.
				if (configCTBZ != null && configCTBZ.getNuAgendamento() != null) {
					pstmDELETE_TCBHLT.setBigDecimal(1, configCTBZ.getNuAgendamento());
					pstmDELETE_TCBHLT.setString(2, "CTZ");
					pstmDELETE_TCBHLT.setTimestamp(3, startTime);
					pstmDELETE_TCBHLT.setBigDecimal(4, empresa);
					pstmDELETE_TCBHLT.setBigDecimal(5, nrolote);
					pstmDELETE_TCBHLT.setDate(6, new java.sql.Date(dataReferencia.getTime()));
					pstmDELETE_TCBHLT.executeUpdate();
				}
			}
		} finally {
			if (rs != null)
				rs.close();
			if (pstmDELETE_TCBHLT != null)
				pstmDELETE_TCBHLT.close();
		}
	}

	/**
	 * Returns the historico padrao description for the given history code.
	 * Text between | delimiters is removed.
	 */
	private String historicoPadrao(int codHist) throws Exception {
		String hisPad = "";

		// Code 0 returns empty and is neither cached nor looked up.
		if (codHist == 0)
			return "";
		if (historicos.containsKey(codHist))
			hisPad = (String) historicos.get(codHist);
		else {
			try {
				DynamicVO hisVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("HistoricoPadrao", new Object[] { new BigDecimal(codHist) });
				hisPad = StringUtils.getNullAsEmpty(hisVO.asString("HISTORICO"));
			} catch (FinderException ignored) {
				hisPad = "";
			}
			// Each pair of pipes is removed together with the text between them. For example,
			// "Venda |X| de bens" becomes "Venda  de bens", and an unpaired pipe stays. A code
			// that is not found is cached as empty, so it is not looked up again.
			hisPad = hisPad.replaceAll("\\|[^|]*\\|", "").trim();
			historicos.put(codHist, hisPad);
		}
		return hisPad.trim();
	}

	// Carrega os dados de contabilidade da empresa atual, guardando-os em
	// cache por empresa.
	private DynamicVO getEmpCTB() throws Exception {
		// BigDecimal keys compare by value and scale, so 1 and 1.0 are separate cache entries.
		DynamicVO empCtbVO = (DynamicVO) empresaContabilidade.get(dadosSistema.empresa);

		if (empCtbVO == null) {
			empCtbVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaContabilidade", new Object[] { dadosSistema.empresa });
			empresaContabilidade.put(dadosSistema.empresa, empCtbVO);
		}
		return empCtbVO;
	}

	/**
	 * Agrupa os parametros em um InclusaoLctoInfo e delega para inclui(InclusaoLctoInfo).
	 */
	private boolean inclui(ResultSet rs, int nroUnico, boolean booPost, String queryName, ResultSet rsTGFRAT,
			ResultSet rsTGFITE, boolean TGFRATactive, Map colunas, DynamicVO ctbVO, CencusProjeto cenCusProjCabFin)
			throws Exception {
		InclusaoLctoInfo inc = new InclusaoLctoInfo();
		inc.rsetMov = rs;
		inc.nroUnico = nroUnico;
		inc.booPost = booPost;
		inc.queryName = queryName;
		inc.rsTGFRAT = rsTGFRAT;
		inc.rsTGFITE = rsTGFITE;
		inc.TGFRATactive = TGFRATactive;
		inc.colunas = colunas;
		inc.ctbVO = ctbVO;
		inc.cenCusProjCabFin = cenCusProjCabFin;
		return this.inclui(inc);
	}

	/**
	 * Classe que visa concentrar as informacoes a serem utilizadas no metodo
	 * <code>inclui</code>.
	 */
	private class InclusaoLctoInfo {
		ResultSet rsetMov;
		int nroUnico;
		boolean booPost;
		String queryName;
		ResultSet rsTGFRAT;
		ResultSet rsTGFITE;
		boolean TGFRATactive; // Usa TGFRAT ?
		boolean usa_AD_VALOR;
		Map colunas;
		DynamicVO ctbVO;
		CencusProjeto cenCusProjCabFin;
		long cabFinProj;
	}

	private class CencusProjeto {
		long cenCus = -1;
		long projeto = -1;
	}
	
}
