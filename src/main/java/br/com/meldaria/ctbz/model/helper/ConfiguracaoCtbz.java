/*
 * Turns an XML parameter element into the settings for one accounting run: the company, how batch
 * numbers are assigned, the date range, which movement kinds to process, output flags and, for
 * each of nine movement kinds, a compiled query filter plus a matching parameter element. All
 * parsing happens in the constructor. It reads scalar values first, then works out the date range,
 * then reads the movement flags, and finally builds filters through buildFilterCriteria and picks
 * parameter elements through criteriaParamCtbz. A movement kind read as enabled is switched off
 * when its filter element is absent. After construction the object is a plain holder read through
 * getters, and its setters overwrite single values without re-deriving the others.
 */
package br.com.meldaria.ctbz.model.helper;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class ConfiguracaoCtbz {
	private BigDecimal	   empresa;						// codigo da empresa
	private BigDecimal	   nrolote;						// numero do lote
	private BigDecimal	   lotefixo;					// numero de lote de acumulo
	private BigDecimal	   nuAgendamento;				// numero do agendamento

	private EntityDAO.CompiledCriteria	filtroBaixa;		// filtro (where) de baixas
	private EntityDAO.CompiledCriteria	filtroFinanceiro;	// filtro (where) de financeiro
	private EntityDAO.CompiledCriteria	filtroLivro;		// filtro (where) de movimentos de livro fiscal
	private EntityDAO.CompiledCriteria	filtroMBC;			// filtro (where) de movimentos bancários
	private EntityDAO.CompiledCriteria	filtroNotas;		// filtro (where) de notas
	private EntityDAO.CompiledCriteria	filtroRedZ;			// filtro (where) de redução Z
	private EntityDAO.CompiledCriteria	filtroReneg;		// filtro (where) de movimentos que irão validar a renegociação
	private EntityDAO.CompiledCriteria	filtroJuroMulta;    // filtro (where) de financeiro para geração de juro ou multa de acordo com a configuração da TGFJUM da empresa

	private EntityDAO.CompiledCriteria	filtroJurosAVP;		//Filtro (where) de movimentos que irão validar o ajuste ao valor presente

	// ///////////////////////////////////////////////////////////////////////
	private Element filtroParamCtbzBaixa;
	/**
	 * Each of these holds the paramCont element that criteriaParamCtbz chose for one movement
	 * kind, or null when there was no list, no filter element, no nameParamCtbz or no matching id.
	 */
	private Element filtroParamCtbzFinanceiro;
	private Element filtroParamCtbzLivro;
	private Element filtroParamCtbzMBC;
	private Element filtroParamCtbzNotas;
	private Element filtroParamCtbzRedZ;
	private Element filtroParamCtbzReneg;
	private Element filtroParamCtbzJuroMulta;
	private Element filtroParamCtbzJurosAVP;
	
	// ///////////////////////////////////////////////////////////////////////

	private Date dataIterator = null;
	private String tipoExec = null; // parametro para identificar se Manual ou em/p Agendamento

	private Timestamp dataFim = null; // data final do período de movimentos a
																		// contabilizar
	private Timestamp dataInicio = null; // data inicial do período de
																			// movimentos a contabilizar
	private Timestamp dataMov = null; // data única para contabilizar em dia-a-dia

	/**
	 * Derived in the constructor from nrolote being exactly -1.
	 */
	private boolean nroLoteAutomatico = false;
	private boolean agrupaTotCheque = false; // agrupar totais por codigo do cheque, destino e tipo de lancamento
	private boolean baixa = false;
	private boolean bancario = false;
	private boolean considHist = false;
	private boolean reOpenLoteAutomatico = false;
	private boolean execAutomatica = false;
	private boolean fRegistrarNroUnico = false;
	private boolean financeiro = false;
	private boolean juroMulta = false;
	private boolean jurosAVP = false;
	private boolean gerarLancLiberados = false;
	private boolean gravaBD = false; // gravar Banco de Dados (S/N)
	private boolean livro = false;
	private boolean nota = false;

	private boolean ocultarAbaTotal = false;
	private boolean reducaoZ = false;
	private boolean renegociacao = false;
	/**
	 * This default is always replaced by whichever date-mode branch the constructor takes.
	 */
	private boolean temPeriodoDiaADia = true; // true - pegar movimentos dia a
																						// dia, false: pegar no período
	private boolean usaCustos = false; // True - inclui Fin/Mov/NF de Custos
	private boolean usaHistFinanceiro = false; // True - Usa histórico do financeiro
																							// para contabilização
	private int agruparLancamentos = 0;
	private int tipoNumeracaoLote = 0; // define tipo de lote; 2 - usa lote fixo

	/**
	 * Stays ZERO unless a usuarioLogado child is present in the parameters.
	 */
	private BigDecimal usuarioLogado = BigDecimal.ZERO;

	/**
	 * Valores no atributo: permanenciaHistContabilizacao 1 - irá excluir apenas o último histórico dos lançamentos selecionados para contabilizar 2 -
	 * irá manter a quantidade de dias no histórico dos lançamento, a quantidade está no atributo a seguir qtdDiasManterHistorico.
	 */
	public static final int SOMENTE_ULTIMA_EXECUCAO = 1;
	/**
	 * Mode values for permanenciaHistContabilizacao; the default 0, used when the XML gives no
	 * mode, matches neither.
	 */
	public static final int MANTER_EXECUCAO_POR_DIAS = 2;
	private int permanenciaHistContabilizacao = 0;

	/**
	 * Read only in MANTER_EXECUCAO_POR_DIAS mode; in any other mode it keeps this ZERO default.
	 */
	private BigDecimal qtdDiasManterHistorico = BigDecimal.ZERO;

	/**
	 * Reads every setting from parametros in a fixed order. It throws when there is no movimentos
	 * child, or when buildFilterCriteria meets an unknown or missing parameter type. The nrolote
	 * and agruparLancamentos values are passed to Integer.valueOf, so each must hold integer text
	 * or construction fails. The filtrosPersonalizados child is read without a null check, so it
	 * must be present.
	 */
	public ConfiguracaoCtbz(Element parametros) throws Exception {
		Element tipoNumeracaoLoteEl = parametros.getChild("numeracaoLote");
		// When getContentAsBigDecimal yields null, tipoNumeracaoLote becomes 0; otherwise its int
		// value is kept.
		this.setTipoNumeracaoLote(XMLUtils.getContentAsBigDecimal(tipoNumeracaoLoteEl) == null ? 0 : XMLUtils.getContentAsBigDecimal(tipoNumeracaoLoteEl).intValue());
		this.setNuAgendamento(XMLUtils.getContentAsBigDecimal(parametros.getChild("nuAgendamento")));

		this.empresa = XMLUtils.getContentAsBigDecimal(parametros.getChild("empresa"));
		// Parsed as an int and then wrapped, so text like 12.5 or an empty value makes
		// Integer.valueOf throw instead of being rounded.
		this.nrolote = new BigDecimal(Integer.valueOf(XMLUtils.getContentAsString(parametros.getChild("nrolote"))).intValue());

		// Only numbering type 2 reads nroLoteFixo; for any other type lotefixo stays null.
		if (this.getTipoNumeracaoLote() == 2) this.setLotefixo(XMLUtils.getContentAsBigDecimal(parametros.getChild("nroLoteFixo")));
		// Only -1 marks automatic numbering; other negatives such as -2 leave it manual but still
		// set fRegistrarNroUnico further down.
		if (this.getNrolote().intValue() == -1) this.setNroLoteAutomatico(true);
		else this.setNroLoteAutomatico(false);

		this.setExecAutomatica(XMLUtils.getContentAsBoolean(parametros.getChild("execautomatica")));
		this.setTipoExec(XMLUtils.getContentAsString(parametros.getChild("tipoexec"))); // parametro para identificar se Manual ou em/p Agendamento

		Element tipoPermanenciaHistContabilizacaoEl = parametros.getChild("permanenciaHistoricoContabilizacao");

		// A missing permanenciaHistoricoContabilizacao gives 0; the content is read twice, once
		// for the null test and once for the value.
		this.setPermanenciaHistContabilizacao(XMLUtils.getContentAsBigDecimal(tipoPermanenciaHistContabilizacaoEl) == null ? 0 : XMLUtils
			.getContentAsBigDecimal(tipoPermanenciaHistContabilizacaoEl).intValue());
		// In mode 2 the day count can end up null if qtdDiasManterHistorico is absent, because the
		// ZERO default is overwritten.
		if (this.getPermanenciaHistContabilizacao() == MANTER_EXECUCAO_POR_DIAS) {
			this.setQtdDiasManterHistorico(XMLUtils.getContentAsBigDecimal(parametros.getChild("qtdDiasManterHistorico")));
		}
		// data de movimentos dia-a-dia (data partícular para rodar um dia)
		String strDataMov = StringUtils.getEmptyAsNull(XMLUtils.getContentAsString(parametros.getChild("datamov")));
		// dataMov is set only when datamov has text. The same string is reused by the single-date
		// branch below.
		if (strDataMov != null) this.setDataMov(TimeUtils.buildTimestamp(strDataMov));

		/*
		 * PARÂMETROS PARA DIA-A-DIA
		 */
		Element periodo = parametros.getChild("periodo");
		// These defaults apply when there is no periodo element: no explicit dates and zero
		// offsets, which leads to the single-date branch.
		String strDataInicio = null;
		String strDataFim = null;
		int qtdeDiasInicial = 0;
		int qtdeDiasFinal = 0;
		if (periodo != null) {
			strDataInicio = StringUtils.getEmptyAsNull(periodo.getAttributeValue("datainicio"));
			strDataFim = StringUtils.getEmptyAsNull(periodo.getAttributeValue("datafim"));

			// A missing diasInicial or diasFinal attribute counts as 0; a non-numeric value makes
			// Integer.valueOf throw NumberFormatException.
			qtdeDiasInicial = Integer.valueOf(periodo.getAttributeValue("diasInicial") == null ? "0" : periodo.getAttributeValue("diasInicial"));
			qtdeDiasFinal = Integer.valueOf(periodo.getAttributeValue("diasFinal") == null ? "0" : periodo.getAttributeValue("diasFinal"));
		}

		// Tratamento para Opção Dia-A-Dia na contabilização
		if (qtdeDiasInicial > 0) {
			// Relative mode wins over explicit dates. dataInicio is today minus diasInicial days,
			// and dataFim is dataInicio plus diasFinal − 1 days, both passed through
			// TimeUtils.clearTime. For example, a run on the 10th with diasInicial 5 and diasFinal
			// 3 gives the 5th to the 7th. With diasFinal 0 or 1 the result is the 5th to the 5th.
			this.setTemPeriodoDiaADia(true);

			GregorianCalendar tDataInicio = new GregorianCalendar();
			// The start comes from the current clock, so the same parameters give a different
			// range on each day the run executes.
			tDataInicio.setTimeInMillis(System.currentTimeMillis());
			if (qtdeDiasInicial != 0) tDataInicio.add(Calendar.DAY_OF_MONTH, qtdeDiasInicial * -1);
			this.setDataInicio(new Timestamp(TimeUtils.clearTime(tDataInicio.getTimeInMillis())));

			GregorianCalendar tDataFim = new GregorianCalendar();
			// dataFim is counted from the already computed dataInicio, not from today.
			tDataFim.setTimeInMillis(this.getDataInicio().getTime());
			if (qtdeDiasFinal > 0) tDataFim.add(Calendar.DAY_OF_MONTH, qtdeDiasFinal - 1);
			this.setDataFim(new Timestamp(TimeUtils.clearTime(tDataFim.getTimeInMillis())));
		} else if ((strDataInicio != null) && (strDataFim != null)) { // Tratamento para Opção Período na contabilização
			// Explicit period mode applies only when both datainicio and datafim are non-empty; a
			// single date alone falls through to the single-date branch.
			this.setTemPeriodoDiaADia(true);
			this.setDataInicio(TimeUtils.buildTimestamp(strDataInicio));
			this.setDataFim(TimeUtils.buildTimestamp(strDataFim));
		} else { // Tratamento para Opção Data especifica na contabilização
			// Single-date mode sets both ends of the range from datamov. This is the only branch
			// that leaves temPeriodoDiaADia false.
			this.setTemPeriodoDiaADia(false);
			this.setDataInicio(TimeUtils.buildTimestamp(strDataMov));
			this.setDataFim(TimeUtils.buildTimestamp(strDataMov));
		}

		/*
		 * FLAGS DE MOVIMENTOS A CONTABILIZAR
		 */
		if (parametros.getChild("movimentos") == null) throw new Exception("Nenhum movimento definido para contabilizar!");

		// getValueOrZero maps a null content to zero, so an empty usuarioLogado child still leaves
		// a non-null value.
		if (parametros.getChild("usuarioLogado") != null) {
			this.usuarioLogado = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(parametros, "usuarioLogado"));
		}

		// Writes the whole parameter element through XMLUtils.printFromDebug before the movement
		// flags are read.
		XMLUtils.printFromDebug(parametros);

		// Boolean.valueOf(String) returns true only for the text "true" in any letter case. A
		// missing child, null content or text such as "S" gives false. These flags can still be
		// cleared below when the kind has no filter element.
		this.setFinanceiro(Boolean.valueOf(XMLUtils.getContentAsString(parametros.getChild("movimentos").getChild("financeiro"))));
		this.setBaixa(Boolean.valueOf(XMLUtils.getContentAsString(parametros.getChild("movimentos").getChild("baixa"))));
		this.setBancario(Boolean.valueOf(XMLUtils.getContentAsString(parametros.getChild("movimentos").getChild("bancario"))));
		this.setNota(Boolean.valueOf(XMLUtils.getContentAsString(parametros.getChild("movimentos").getChild("nota"))));
		this.setLivro(Boolean.valueOf(XMLUtils.getContentAsString(parametros.getChild("movimentos").getChild("livro"))));
		this.setReducaoZ(Boolean.valueOf(XMLUtils.getContentAsString(parametros.getChild("movimentos").getChild("reducaoZ"))));
		this.setRenegociacao(Boolean.valueOf(XMLUtils.getContentAsString(parametros.getChild("movimentos").getChild("renegociacao"))));
		this.setJuroMulta(Boolean.valueOf(XMLUtils.getContentAsString(parametros.getChild("movimentos").getChild("juroMulta"))));
		this.setJurosAVP(Boolean.valueOf(XMLUtils.getContentAsString(parametros.getChild("movimentos").getChild("jurosAVP"))));

		/*
		 * DEMAIS PARAMETROS
		 */
		this.setUsaHistFinanceiro(Boolean.valueOf(XMLUtils.getContentAsString(parametros.getChild("usaHistFinanceiro"))));
		this.setAgrupaTotCheque(Boolean.valueOf(XMLUtils.getContentAsString(parametros.getChild("agrupaTotCheque"))));
		this.setUsaCustos(Boolean.valueOf(XMLUtils.getContentAsString(parametros.getChild("usaCustos"))));
		this.setGerarLancLiberados(Boolean.valueOf(XMLUtils.getContentAsString(parametros.getChild("gerarLancLiberados"))));
		this.setGravaBD(Boolean.valueOf(XMLUtils.getContentAsString(parametros.getChild("gravaBD")))); // gravar BD (S/N)
		this.setConsidHist(Boolean.valueOf(XMLUtils.getContentAsString(parametros.getChild("considHist"))));
		// reOpenLoteAutomatico is read from the openLoteEmpTop child, not from a child named after
		// the field.
		this.setReOpenLoteAutomatico(Boolean.valueOf(XMLUtils.getContentAsString(parametros.getChild("openLoteEmpTop"))));
		this.setOcultarAbaTotal(Boolean.valueOf(XMLUtils.getContentAsString(parametros.getChild("ocultarAbaTotal"))));

		// agruparLancamentos is required: missing or non-numeric content makes Integer.valueOf
		// throw and aborts construction.
		this.setAgruparLancamentos(Integer.valueOf(XMLUtils.getContentAsString(parametros.getChild("agruparLancamentos"))));
		// Any negative nrolote sets this flag. So -1 sets both this flag and nroLoteAutomatico,
		// while -2 sets only this one.
		this.setFRegistrarNroUnico(this.getNrolote().intValue() < 0);

		/*
		 * FILTROS
		 */
		Element filtrosElement = parametros.getChild("filtrosPersonalizados");
		// Each child named here may be absent; an absent one disables its movement kind in the
		// blocks below and leaves its parameter element null.
		Element filtroNotas = filtrosElement.getChild("notas");
		Element filtroFinanceiro = filtrosElement.getChild("financeiro");
		Element filtroBaixa = filtrosElement.getChild("baixa");
		Element filtroMBC = filtrosElement.getChild("bancario");
		Element filtroLivro = filtrosElement.getChild("livro");
		Element filtroRedZ = filtrosElement.getChild("reducaoZ");
		Element filtroReneg = filtrosElement.getChild("renegociacao");
		Element filtroJuroMulta = filtrosElement.getChild("juroMulta");
		Element filtroJurosAVP = filtrosElement.getChild("jurosAVP");

		// dpFlex is optional; without it every paramCont list stays null, and so does every
		// parameter element.
		Element filtrosParamCtbzEl = parametros.getChild("dpFlex");

		// Each list holds the paramCont children of one movement kind under dpFlex, or null when
		// that kind's child is missing.
		List lsFiltroParamCtbzNotas = null;
		List lsFiltroParamCtbzFinanceiro = null;
		List lsFiltroParamCtbzBaixa = null;
		List lsFiltroParamCtbzMBC = null;
		List lsFiltroParamCtbzLivro = null;
		List lsFiltroParamCtbzRedZ = null;
		List lsFiltroParamCtbzReneg = null;
		List lsFiltroParamCtbzJuroMulta = null;
		List lsFiltroParamCtbzJurosAVP = null;

		if (filtrosParamCtbzEl != null) {
			// Notes are looked up as "nota" under dpFlex but as "notas" under
			// filtrosPersonalizados; a rename must keep both in step.
			lsFiltroParamCtbzNotas = (filtrosParamCtbzEl.getChild("nota") != null) ? filtrosParamCtbzEl.getChild("nota").getChildren("paramCont") : null;
			lsFiltroParamCtbzFinanceiro = (filtrosParamCtbzEl.getChild("financeiro") != null) ? filtrosParamCtbzEl.getChild("financeiro").getChildren("paramCont")
				: null;
			lsFiltroParamCtbzBaixa = (filtrosParamCtbzEl.getChild("baixa") != null) ? filtrosParamCtbzEl.getChild("baixa").getChildren("paramCont") : null;
			lsFiltroParamCtbzMBC = (filtrosParamCtbzEl.getChild("bancario") != null) ? filtrosParamCtbzEl.getChild("bancario").getChildren("paramCont") : null;
			lsFiltroParamCtbzLivro = (filtrosParamCtbzEl.getChild("livro") != null) ? filtrosParamCtbzEl.getChild("livro").getChildren("paramCont") : null;
			lsFiltroParamCtbzRedZ = (filtrosParamCtbzEl.getChild("reducaoZ") != null) ? filtrosParamCtbzEl.getChild("reducaoZ").getChildren("paramCont") : null;
			lsFiltroParamCtbzReneg = (filtrosParamCtbzEl.getChild("renegociacao") != null) ? filtrosParamCtbzEl.getChild("renegociacao").getChildren("paramCont")
				: null;
			lsFiltroParamCtbzJuroMulta = (filtrosParamCtbzEl.getChild("juroMulta") != null) ? filtrosParamCtbzEl.getChild("juroMulta").getChildren("paramCont")
				: null;
			lsFiltroParamCtbzJurosAVP = (filtrosParamCtbzEl.getChild("jurosAVP") != null) ? filtrosParamCtbzEl.getChild("jurosAVP").getChildren("paramCont") : null;

		}

		// Every block below follows one pattern. A present filter element is compiled with an
		// alias map of the entity names its expression may use. An absent one prints to System.err
		// and clears the flag, so the run skips that kind. A present element without an expression
		// child yields null criteria while the flag stays as read.
		if (filtroNotas != null) {
			Map aliases = new HashMap();
			aliases.put("CabecalhoNota", "TGFCAB");
			aliases.put("ParametroContabilizacao", "TGFCTB");
			aliases.put("TipoOperacao", "TGFTOP");
			aliases.put("Parceiro", "TGFPAR");
			aliases.put("Empresa", "TSIEMP");
			aliases.put("EmpresaFinanceiro", "TGFEMP");
			aliases.put("TipoNegociacao", "TGFTPV");
			aliases.put("Cidade", "TSICID");
			this.filtroNotas = buildFilterCriteria(filtroNotas, aliases);
		} else if (this.isNota()) {
			// The message and the reset happen only when the kind was requested, so kinds that
			// were off stay silent.
			System.err.println("Contabilizar Notas definido, mas não tem filtro cadastrado!");
			this.setNota(false);
		}

		// The financial alias set; the baixa map below is the same set plus MovimentoBancario.
		if (filtroFinanceiro != null) {
			Map aliases = new HashMap();
			aliases.put("Financeiro", "TGFFIN");
			aliases.put("ParametroContabilizacao", "TGFCTB");
			aliases.put("TipoOperacao", "TGFTOP");
			aliases.put("Parceiro", "TGFPAR");
			aliases.put("EmpresaFinanceiro", "TGFEMP");
			aliases.put("ContaBancaria", "TSICTA");
			aliases.put("Natureza", "TGFNAT");
			aliases.put("TipoTitulo", "TGFTIT");
			this.filtroFinanceiro = buildFilterCriteria(filtroFinanceiro, aliases);
		} else if (this.isFinanceiro()) {
			System.err.println("Contabilizar Financeiro definido, mas não tem filtro cadastrado!");
			this.setFinanceiro(false);
		}

		if (filtroBaixa != null) {
			Map aliases = new HashMap();
			aliases.put("Financeiro", "TGFFIN");
			aliases.put("ParametroContabilizacao", "TGFCTB");
			aliases.put("TipoOperacao", "TGFTOP");
			aliases.put("Parceiro", "TGFPAR");
			aliases.put("EmpresaFinanceiro", "TGFEMP");
			aliases.put("ContaBancaria", "TSICTA");
			aliases.put("MovimentoBancario", "TGFMBC");
			aliases.put("Natureza", "TGFNAT");
			aliases.put("TipoTitulo", "TGFTIT");
			this.filtroBaixa = buildFilterCriteria(filtroBaixa, aliases);
		} else if (this.isBaixa()) {
			System.err.println("Contabilizar Baixas definido, mas não tem filtro cadastrado!");
			this.setBaixa(false);
		}

		// The bank-movement map has neither Financeiro nor Parceiro, unlike the financial maps,
		// and adds HistoricoBancario.
		if (filtroMBC != null) {
			Map aliases = new HashMap();
			aliases.put("HistoricoBancario", "TGFHBC");
			aliases.put("ParametroContabilizacao", "TGFCTB");
			aliases.put("TipoOperacao", "TGFTOP");
			aliases.put("EmpresaFinanceiro", "TGFEMP");
			aliases.put("ContaBancaria", "TSICTA");
			aliases.put("MovimentoBancario", "TGFMBC");
			this.filtroMBC = buildFilterCriteria(filtroMBC, aliases);
		} else if (this.isBancario()) {
			System.err.println("Contabilizar Mov.Bancário definido, mas não tem filtro cadastrado!");
			this.setBancario(false);
		}

		// Fiscal-book movements reuse the invoice aliases and add MovimentoLivroFiscal.
		if (filtroLivro != null) {
			Map aliases = new HashMap();
			aliases.put("CabecalhoNota", "TGFCAB");
			aliases.put("MovimentoLivroFiscal", "TGFLIV");
			aliases.put("ParametroContabilizacao", "TGFCTB");
			aliases.put("TipoOperacao", "TGFTOP");
			aliases.put("Parceiro", "TGFPAR");
			aliases.put("Empresa", "TSIEMP");
			aliases.put("EmpresaFinanceiro", "TGFEMP");
			aliases.put("TipoNegociacao", "TGFTPV");
			aliases.put("Cidade", "TSICID");
			this.filtroLivro = buildFilterCriteria(filtroLivro, aliases);
		} else if (this.isLivro()) {
			System.err.println("Contabilizar Livro Fiscal definido, mas não tem filtro cadastrado!");
			this.setLivro(false);
		}

		// The redução Z map has neither CabecalhoNota nor Parceiro, so it is smaller than the
		// fiscal-book map.
		if (filtroRedZ != null) {
			Map aliases = new HashMap();
			aliases.put("MovimentoLivroFiscal", "TGFLIV");
			aliases.put("ParametroContabilizacao", "TGFCTB");
			aliases.put("TipoOperacao", "TGFTOP");
			aliases.put("Empresa", "TSIEMP");
			aliases.put("EmpresaFinanceiro", "TGFEMP");
			aliases.put("Cidade", "TSICID");

			this.filtroRedZ = buildFilterCriteria(filtroRedZ, aliases);

		} else if (this.isReducaoZ()) {
			System.err.println("Contabilizar Redução Z definido, mas não tem filtro cadastrado!");
			this.setReducaoZ(false);
		}

		// Renegotiation, interest/penalty and AVP use the financial alias set; the last two add
		// JuroMensal and AjustaValorPresente respectively.
		if (filtroReneg != null) {
			Map aliases = new HashMap();
			aliases.put("Financeiro", "TGFFIN");
			aliases.put("ContaBancaria", "TSICTA");
			aliases.put("EmpresaFinanceiro", "TGFEMP");
			aliases.put("ParametroContabilizacao", "TGFCTB");
			aliases.put("TipoOperacao", "TGFTOP");
			aliases.put("Parceiro", "TGFPAR");
			aliases.put("Natureza", "TGFNAT");
			aliases.put("TipoTitulo", "TGFTIT");

			this.filtroReneg = buildFilterCriteria(filtroReneg, aliases);
		} else if (this.isRenegociacao()) {
			System.err.println("Contabilizar Renegociações definido, mas não tem filtro cadastrado!");
			this.setRenegociacao(false);
		}

		if (filtroJuroMulta != null) {
			Map aliases = new HashMap();
			aliases.put("Financeiro", "TGFFIN");
			aliases.put("ContaBancaria", "TSICTA");
			aliases.put("EmpresaFinanceiro", "TGFEMP");
			aliases.put("ParametroContabilizacao", "TGFCTB");
			aliases.put("TipoOperacao", "TGFTOP");
			aliases.put("Parceiro", "TGFPAR");
			aliases.put("Natureza", "TGFNAT");
			aliases.put("TipoTitulo", "TGFTIT");
			aliases.put("JuroMensal", "TGFJUM");

			this.filtroJuroMulta = buildFilterCriteria(filtroJuroMulta, aliases);
		} else if (this.isJuroMulta()) {
			System.err.println("Contabilizar Juro/Multa definido, mas não tem filtro cadastrado!");
			this.setJuroMulta(false);
		}

		if (filtroJurosAVP != null) {
			Map aliases = new HashMap();
			aliases.put("Financeiro", "TGFFIN");
			aliases.put("ContaBancaria", "TSICTA");
			aliases.put("EmpresaFinanceiro", "TGFEMP");
			aliases.put("ParametroContabilizacao", "TGFCTB");
			aliases.put("TipoOperacao", "TGFTOP");
			aliases.put("Parceiro", "TGFPAR");
			aliases.put("Natureza", "TGFNAT");
			aliases.put("TipoTitulo", "TGFTIT");
			aliases.put("AjustaValorPresente", "TGFAVP");
			this.filtroJurosAVP = buildFilterCriteria(filtroJurosAVP, aliases);
		} else if (this.isJurosAVP()) {
			System.err.println("Contabilizar Juros Ajuste ao Valor Presente definido, mas não tem filtro cadastrado!");
			this.setJurosAVP(false);
		}

		// Parameter elements are matched against the raw filter elements, not the compiled
		// criteria. They are therefore resolved even when a filter had no expression, and a kind
		// whose flag was cleared still gets null here.
		this.filtroParamCtbzFinanceiro = criteriaParamCtbz(lsFiltroParamCtbzFinanceiro, filtroFinanceiro);
		this.filtroParamCtbzNotas = criteriaParamCtbz(lsFiltroParamCtbzNotas, filtroNotas);
		this.filtroParamCtbzBaixa = criteriaParamCtbz(lsFiltroParamCtbzBaixa, filtroBaixa);
		this.filtroParamCtbzLivro = criteriaParamCtbz(lsFiltroParamCtbzLivro, filtroLivro);
		this.filtroParamCtbzMBC = criteriaParamCtbz(lsFiltroParamCtbzMBC, filtroMBC);
		this.filtroParamCtbzRedZ = criteriaParamCtbz(lsFiltroParamCtbzRedZ, filtroRedZ);
		this.filtroParamCtbzReneg = criteriaParamCtbz(lsFiltroParamCtbzReneg, filtroReneg);
		this.filtroParamCtbzJuroMulta = criteriaParamCtbz(lsFiltroParamCtbzJuroMulta, filtroJuroMulta);
		this.filtroParamCtbzJurosAVP = criteriaParamCtbz(lsFiltroParamCtbzJurosAVP, filtroJurosAVP);
	}

	/**
	 * This and the other getFiltroParamCtbz getters return the element chosen by criteriaParamCtbz
	 * in the constructor, which may be null.
	 */
	public Element getFiltroParamCtbzBaixa() {
		return this.filtroParamCtbzBaixa;
	}

	public Element getFiltroParamCtbzFinanceiro() {
		return this.filtroParamCtbzFinanceiro;
	}

	public Element getFiltroParamCtbzLivro() {
		return this.filtroParamCtbzLivro;
	}

	public Element getFiltroParamCtbzMBC() {
		return this.filtroParamCtbzMBC;
	}

	public Element getFiltroParamCtbzNotas() {
		return this.filtroParamCtbzNotas;
	}

	public Element getFiltroParamCtbzRedZ() {
		return this.filtroParamCtbzRedZ;
	}

	public Element getFiltroParamCtbzReneg() {
		return this.filtroParamCtbzReneg;
	}

	/**
	 * Retorna o objeto referente as configurações contábeis relacionadas a multa e juros
	 * 
	 * @return
	 */
	public Element getFiltroParamCtbzJuroMulta() {
		return filtroParamCtbzJuroMulta;
	}

	/**
	 * Retorna o objeto referente as configurações contábeis relacionadas à AJUSTA VALOR PRESENTE
	 * 
	 * @return
	 */
	public Element getFiltroParamCtbzJurosAVP() {
		return filtroParamCtbzJurosAVP;
	}

	public int getAgruparLancamentos() {
		return this.agruparLancamentos;
	}

	/**
	 * Set by the constructor in one of three date modes; in single-date mode both ends are built
	 * from the same datamov text.
	 */
	public Timestamp getDataFim() {
		return this.dataFim;
	}

	public Timestamp getDataInicio() {
		return this.dataInicio;
	}

	/**
	 * Not set by the constructor; it stays null until setDataIterator is called.
	 */
	public Date getDataIterator() {
		return this.dataIterator;
	}

	public Timestamp getDataMov() {
		return this.dataMov;
	}

	// Getters/Setters
	public BigDecimal getEmpresa() {
		return this.empresa;
	}

	/**
	 * The compiled criteria getters return null when the kind's filter element was missing or had
	 * no expression child, even if its flag is true.
	 */
	public EntityDAO.CompiledCriteria getFiltroBaixa() {
		return this.filtroBaixa;
	}

	public EntityDAO.CompiledCriteria getFiltroFinanceiro() {
		return this.filtroFinanceiro;
	}

	public EntityDAO.CompiledCriteria getFiltroLivro() {
		return this.filtroLivro;
	}

	public EntityDAO.CompiledCriteria getFiltroMBC() {
		return this.filtroMBC;
	}

	public EntityDAO.CompiledCriteria getFiltroNotas() {
		return this.filtroNotas;
	}

	// ******* REDUCAO Z *******//
	public EntityDAO.CompiledCriteria getFiltroRedZ() {
		return this.filtroRedZ;
	}

	// ***** RENEGOCIAÇÃO ***** //
	public EntityDAO.CompiledCriteria getFiltroReneg() {
		return this.filtroReneg;
	}

	// **** Multa Juros Penalizacao **** //
	public EntityDAO.CompiledCriteria getFiltroJuroMulta() {
		return this.filtroJuroMulta;
	}

	/**
	 * Utilizado para ajuste a valor presente
	 * 
	 * @return
	 */
	public EntityDAO.CompiledCriteria getFiltroJurosAVP() {
		return this.filtroJurosAVP;
	}

	/**
	 * The raw nrolote value: -1 means automatic numbering, and any negative value also sets
	 * isFRegistrarNroUnico.
	 */
	public BigDecimal getNrolote() {
		return this.nrolote;
	}

	public BigDecimal getNuAgendamento() {
		return this.nuAgendamento;
	}

	public String getTipoExec() {
		return this.tipoExec;
	}

	/**
	 * 2 means lotefixo was read from nroLoteFixo; 0 means the XML gave no numbering type.
	 */
	public int getTipoNumeracaoLote() {
		return this.tipoNumeracaoLote;
	}

	public boolean isNroLoteAutomatico() {
		return this.nroLoteAutomatico;
	}

	public boolean isAgrupaTotCheque() {
		return this.agrupaTotCheque;
	}

	public boolean isBaixa() {
		return this.baixa;
	}

	public boolean isBancario() {
		return this.bancario;
	}

	public boolean isConsidHist() {
		return this.considHist;
	}

	public boolean isExecAutomatica() {
		return this.execAutomatica;
	}

	public boolean isFRegistrarNroUnico() {
		return this.fRegistrarNroUnico;
	}

	// **** FINANCEIRO ****//
	public boolean isFinanceiro() {
		return this.financeiro;
	}

	public boolean isJuroMulta() {
		return this.juroMulta;
	}

	/**
	 * Verifica se vai ter intem do Ajuste ao Valor Presente
	 * 
	 * @return
	 */
	public boolean isJurosAVP() {
		return jurosAVP;
	}

	public boolean isGerarLancLiberados() {
		return this.gerarLancLiberados;
	}

	public boolean isGravaBD() {
		return this.gravaBD;
	}

	// **** LIVRO ****//
	public boolean isLivro() {
		return this.livro;
	}

	public boolean isNota() {
		return this.nota;
	}

	public boolean isOcultarAbaTotal() {
		return ocultarAbaTotal;
	}

	public boolean isReducaoZ() {
		return this.reducaoZ;
	}

	public boolean isRenegociacao() {
		return this.renegociacao;
	}

	/**
	 * True in relative-days and explicit-period modes; false only when both dates came from
	 * datamov.
	 */
	public boolean isTemPeriodoDiaADia() {
		return this.temPeriodoDiaADia;
	}

	public boolean isUsaCustos() {
		return this.usaCustos;
	}

	public boolean isUsaHistFinanceiro() {
		return this.usaHistFinanceiro;
	}

	/**
	 * Setters overwrite a single field and re-derive nothing, so changing nrolote-related flags
	 * here does not touch nrolote itself.
	 */
	public void setNroLoteAutomatico(boolean nroLoteAutomatico) {
		this.nroLoteAutomatico = nroLoteAutomatico;
	}

	public void setAgrupaTotCheque(boolean agrupaTotCheque) {
		this.agrupaTotCheque = agrupaTotCheque;
	}

	public void setAgruparLancamentos(int agruparLancamentos) {
		this.agruparLancamentos = agruparLancamentos;
	}

	public void setBaixa(boolean baixa) {
		this.baixa = baixa;
	}

	public void setBancario(boolean bancario) {
		this.bancario = bancario;
	}

	public void setConsidHist(boolean considHist) {
		this.considHist = considHist;
	}

	/**
	 * @return the reOpenLoteAutomatico
	 */
	public boolean isReOpenLoteAutomatico() {
		return reOpenLoteAutomatico;
	}

	/**
	 * @param reOpenLoteAutomatico the reOpenLoteAutomatico to set
	 */
	public void setReOpenLoteAutomatico(boolean reOpenLoteAutomatico) {
		this.reOpenLoteAutomatico = reOpenLoteAutomatico;
	}

	/**
	 * Does not update dataInicio, dataMov or temPeriodoDiaADia; a caller changing the range keeps
	 * those consistent itself.
	 */
	public void setDataFim(Timestamp dataFim) {
		this.dataFim = dataFim;
	}

	public void setDataInicio(Timestamp dataInicio) {
		this.dataInicio = dataInicio;
	}

	public void setDataIterator(Date dataIterator) {
		this.dataIterator = dataIterator;
	}

	public void setDataMov(Timestamp dataMov) {
		this.dataMov = dataMov;
	}

	public void setExecAutomatica(boolean booAgendado) {
		this.execAutomatica = booAgendado;
	}

	public void setFRegistrarNroUnico(boolean registrarNroUnico) {
		this.fRegistrarNroUnico = registrarNroUnico;
	}

	// **** FILTROS ****
	public void setFiltroBaixa(EntityDAO.CompiledCriteria filtroBaixa) {
		this.filtroBaixa = filtroBaixa;
	}

	public void setFiltroFinanceiro(EntityDAO.CompiledCriteria filtroFinanceiro) {
		this.filtroFinanceiro = filtroFinanceiro;
	}

	public void setFiltroLivro(EntityDAO.CompiledCriteria filtroLivro) {
		this.filtroLivro = filtroLivro;
	}

	public void setFiltroMBC(EntityDAO.CompiledCriteria filtroMBC) {
		this.filtroMBC = filtroMBC;
	}

	public void setFiltroNotas(EntityDAO.CompiledCriteria filtroNotas) {
		this.filtroNotas = filtroNotas;
	}

	public void setFiltroRedZ(EntityDAO.CompiledCriteria filtroRedZ) {
		this.filtroRedZ = filtroRedZ;
	}

	public void setFiltroReneg(EntityDAO.CompiledCriteria filtroReneg) {
		this.filtroReneg = filtroReneg;
	}

	/**
	 * Filtro do juros e multa do financeiro
	 * 
	 * @param filtroJuroMulta
	 */
	public void setFiltroJuroMulta(EntityDAO.CompiledCriteria filtroJuroMulta) {
		this.filtroJuroMulta = filtroJuroMulta;
	}

	/**
	 * Filtro do juros Ajuste ao Valor Presente
	 * 
	 * @param filtroJurosAVP
	 */
	public void setFiltroJurosAVP(EntityDAO.CompiledCriteria filtroJurosAVP) {
		this.filtroJurosAVP = filtroJurosAVP;
	}

	/**
	 * Turning a movement flag on here builds no filter, so the matching getFiltro getter may still
	 * return null.
	 */
	public void setFinanceiro(boolean financeiro) {
		this.financeiro = financeiro;
	}

	public void setJuroMulta(boolean juroMulta) {
		this.juroMulta = juroMulta;
	}

	/**
	 * Usada para demarcar se existe alguma configuração de juros e valor presente
	 * 
	 * @param jurosAVP
	 */
	public void setJurosAVP(boolean jurosAVP) {
		this.jurosAVP = jurosAVP;
	}

	public void setGerarLancLiberados(boolean gerarLancLiberados) {
		this.gerarLancLiberados = gerarLancLiberados;
	}

	// gravar no BD (S/N)
	public void setGravaBD(boolean gravaBD) {
		this.gravaBD = gravaBD;
	}

	/* *** MOVIMENTOS **** */
	public void setLivro(boolean livro) {
		this.livro = livro;
	}

	public void setNota(boolean nota) {
		this.nota = nota;
	}

	public void setNuAgendamento(BigDecimal nuAgendamento) {
		this.nuAgendamento = nuAgendamento;
	}

	public void setOcultarAbaTotal(boolean ocultarAbaTotal) {
		this.ocultarAbaTotal = ocultarAbaTotal;
	}

	public void setReducaoZ(boolean reducaoZ) {
		this.reducaoZ = reducaoZ;
	}

	public void setRenegociacao(boolean renegociacao) {
		this.renegociacao = renegociacao;
	}

	public void setTemPeriodoDiaADia(boolean temPeriodoDiaADia) {
		this.temPeriodoDiaADia = temPeriodoDiaADia;
	}

	public void setTipoExec(String tipoExec) {
		this.tipoExec = tipoExec;
	}

	public void setTipoNumeracaoLote(int tipoNumeracaoLote) {
		this.tipoNumeracaoLote = tipoNumeracaoLote;
	}

	public void setUsaCustos(boolean usaCustos) {
		this.usaCustos = usaCustos;
	}

	public void setUsaHistFinanceiro(boolean usaHistFinanceiro) {
		this.usaHistFinanceiro = usaHistFinanceiro;
	}

	/**
	 * Filled only when tipoNumeracaoLote is 2; otherwise null.
	 */
	public BigDecimal getLotefixo() {
		return this.lotefixo;
	}

	public void setLotefixo(BigDecimal lotefixo) {
		this.lotefixo = lotefixo;
	}

	/**
	 * Wraps the field in getValueOrZero, so callers never receive null even though the field is
	 * already zero-defaulted.
	 */
	public BigDecimal getUsuarioLogado() {
		return BigDecimalUtil.getValueOrZero(usuarioLogado);
	}

	/**
	 * 0 when the XML gave no mode; compare against SOMENTE_ULTIMA_EXECUCAO and
	 * MANTER_EXECUCAO_POR_DIAS.
	 */
	public int getPermanenciaHistContabilizacao() {
		return permanenciaHistContabilizacao;
	}

	public void setPermanenciaHistContabilizacao(int permanenciaHistContabilizacao) {
		this.permanenciaHistContabilizacao = permanenciaHistContabilizacao;
	}

	public BigDecimal getQtdDiasManterHistorico() {
		return qtdDiasManterHistorico;
	}

	public void setQtdDiasManterHistorico(BigDecimal qtdDiasManterHistorico) {
		this.qtdDiasManterHistorico = qtdDiasManterHistorico;
	}

	/**
	 * Compiles one filter element into criteria for the DAO of the entity named by its entity
	 * attribute. It returns null when the element has no expression child. Otherwise it reads the
	 * parameter children in document order, converts each by its type attribute, and passes the
	 * expression, the alias map and the values as a positional array to
	 * EntityDAO.buildCompiledCriteria.
	 */
	private EntityDAO.CompiledCriteria buildFilterCriteria(Element filterElement, Map aliases) throws Exception {
		String entityName = XMLUtils.getAttributeAsString(filterElement, "entity");
		Element expressionElement = filterElement.getChild("expression");
		Element parametersElement = filterElement.getChild("parameters");
		EntityDAO.CompiledCriteria compiledCriteria = null;

		// sem expressão não há filtro
		if (expressionElement != null) {
			// montar o filtro de acordo com o DAO personalizado...
			String filterExp = expressionElement.getText();
			// Starts empty, so an expression without a parameters element is compiled with a
			// zero-length array.
			Collection filterExpParams = new ArrayList();

			if (parametersElement != null) {
				if (parametersElement.getChildren("parameter").size() > 0) {
					for (Iterator i = parametersElement.getChildren("parameter").iterator(); i.hasNext();) {
						Element element = (Element) i.next();

						String dataType = element.getAttributeValue("type");

						Object value = null;
						// Types are matched as substrings of "I-F-T" and "D-H". I, F or T give
						// BigDecimal, S gives String, and D or H give Timestamp; for example,
						// type="H" reads its value with getAttributeAsTimestamp. A missing type
						// attribute makes indexOf throw NullPointerException.
						if ("I-F-T".indexOf(dataType) > -1) value = XMLUtils.getAttributeAsBigDecimal(element, "value");
						else if ("S".equals(dataType)) value = XMLUtils.getAttributeAsString(element, "value");
						else if ("D-H".indexOf(dataType) > -1) value = XMLUtils.getAttributeAsTimestamp(element, "value");
						else throw new Exception("Tipo de dado desconhecido: " + dataType);
						// Values are added in the same order as the parameter elements, which
						// fixes their positions in the array handed to buildCompiledCriteria.
						filterExpParams.add(value);
					}
				}
			}

			// The DAO is looked up on each call from the facade by entity name.
			EntityDAO entityDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance(entityName);
			compiledCriteria = entityDAO.buildCompiledCriteria(filterExp, aliases, filterExpParams.toArray());
		}

		return compiledCriteria;
	}

	/**
	 * Picks the paramCont element whose id matches the filter element's nameParamCtbz attribute.
	 * It returns null when the list or filter element is null, when the name is absent or empty,
	 * or when no id matches. Both sides are trimmed before comparing and the first match wins: for
	 * name " CTB1" and ids "CTB1 " then "CTB1", the first element is returned.
	 */
	private Element criteriaParamCtbz(List listaParamCtbzs, Element filtroMovimento) throws Exception {
		if (filtroMovimento == null) return null;

		if (listaParamCtbzs == null) return null;

		String nameParamCtbz = XMLUtils.getAttributeAsString(filtroMovimento, "nameParamCtbz");

		// getNullAsEmpty turns a missing attribute into an empty string, so an absent name and an
		// empty name both end here with null.
		if ("".equals(StringUtils.getNullAsEmpty(nameParamCtbz))) return null;

		Element paramCtbzEl = null;

		for (Iterator i = listaParamCtbzs.iterator(); i.hasNext();) {

			Element candidatoEl = (Element) i.next();

			// A candidate without an id is compared as an empty string after getNullAsEmpty.
			String id = candidatoEl.getAttributeValue("id");

			// só devolve o parâmetro cujo id corresponde ao nome configurado
			if ((StringUtils.getNullAsEmpty(id).trim()).equals(nameParamCtbz.trim())) {
				paramCtbzEl = candidatoEl;
				break;
			}
		}

		// Stays null when the loop finds no match, including for an empty list.
		return paramCtbzEl;
	}

}
