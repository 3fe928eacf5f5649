/*
 * Parses a set of run settings from the children of one XML element in the constructor and then
 * exposes them through getters and setters. Only usuarioLogado has no setter; it is taken from the
 * current authentication when one exists. Optional values such as datamov stay null when blank,
 * while nrolote and agruparLancamentos need integer text.
 */
package br.com.meldaria.ctbz.model.helper;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

import org.jdom.Element;

public class ConfiguracaoCtbzPDD {

	private BigDecimal empresa;

	private BigDecimal nrolote;

	private Timestamp dataMov = null;

	private boolean gravaBD = false;

	private int agruparLancamentos = 0;
	
	private BigDecimal contaCredito = null;
	
	private BigDecimal contaDebito = null;

	private BigDecimal diasAtraso = null;
	
	private BigDecimal historico = null;
	
	private String complemento = null;
	
	private boolean recuperacaoPdd = false;
	
	private Collection<BigDecimal> nufins = null;
	
	/**
	 * Stays zero when the constructor runs with no current authentication.
	 */
	private BigDecimal usuarioLogado = BigDecimal.ZERO;

	public ConfiguracaoCtbzPDD(Element parametros) throws Exception {

		empresa = XMLUtils.getContentAsBigDecimal(parametros.getChild("empresa"));
		// Integer.valueOf accepts only whole-number text. For example, "12" gives 12, but "12.5"
		// throws NumberFormatException and aborts construction.
		nrolote = new BigDecimal(Integer.valueOf(XMLUtils.getContentAsString(parametros.getChild("nrolote"))).intValue());
		// The BigDecimal round trip returns the same int that Integer.valueOf parsed. For example,
		// "1" becomes 1, and non-integer text throws as it does for nrolote.
		agruparLancamentos = new BigDecimal(Integer.valueOf(XMLUtils.getContentAsString(parametros.getChild("agruparLancamentos"))).intValue()).intValue();

		// Blank or empty datamov text becomes null here, so dataMov keeps its null default instead
		// of being parsed.
		String strDataMov = StringUtils.getEmptyAsNull(XMLUtils.getContentAsString(parametros.getChild("datamov")));
		if (strDataMov != null) {
			dataMov = TimeUtils.buildTimestamp(strDataMov);
		}

		// Boolean.valueOf gives true only for "true" in any letter case. Any other text, including
		// null, leaves gravaBD false.
		gravaBD = Boolean.valueOf(XMLUtils.getContentAsString(parametros.getChild("gravaBD")));
		
		contaCredito = XMLUtils.getContentAsBigDecimal(parametros.getChild("contaCredito"));
		contaDebito = XMLUtils.getContentAsBigDecimal(parametros.getChild("contaDebito"));
		diasAtraso = XMLUtils.getContentAsBigDecimal(parametros.getChild("diasAtraso"));
		historico = XMLUtils.getContentAsBigDecimal(parametros.getChild("historico"));
		complemento = XMLUtils.getContentAsString(parametros.getChild("complemento"));
		
		// Collects the content of each NUFIN child under the financeiros element as a BigDecimal.
		nufins = XMLUtils.getChildrenContentAsBigDecimalCollection(parametros.getChild("financeiros"), "NUFIN");
		recuperacaoPdd = Boolean.valueOf(XMLUtils.getContentAsString(parametros.getChild("recuperacaoPdd"))); 
		
		// Checking getCurrentOrNull first means getCurrent is called only when an authenticated
		// user is present.
		if(AuthenticationInfo.getCurrentOrNull() != null){
			usuarioLogado = AuthenticationInfo.getCurrent().getUserID();
		}
	}

	public boolean isRecuperacaoPdd() {
		return recuperacaoPdd;
	}

	public void setRecuperacaoPdd(boolean recuperacaoPdd) {
		this.recuperacaoPdd = recuperacaoPdd;
	}

	public Collection<BigDecimal> getNufins() {
		return nufins;
	}

	public void setNufins(Collection<BigDecimal> nufins) {
		this.nufins = nufins;
	}

	public BigDecimal getContaCredito() {
		return contaCredito;
	}

	public void setContaCredito(BigDecimal contaCredito) {
		this.contaCredito = contaCredito;
	}

	public BigDecimal getContaDebito() {
		return contaDebito;
	}

	public void setContaDebito(BigDecimal contaDebito) {
		this.contaDebito = contaDebito;
	}

	public BigDecimal getDiasAtraso() {
		return diasAtraso;
	}

	public void setDiasAtraso(BigDecimal diasAtraso) {
		this.diasAtraso = diasAtraso;
	}

	public BigDecimal getHistorico() {
		return historico;
	}

	public void setHistorico(BigDecimal historico) {
		this.historico = historico;
	}

	public String getComplemento() {
		return complemento;
	}

	public void setComplemento(String complemento) {
		this.complemento = complemento;
	}

	public BigDecimal getEmpresa() {
		return empresa;
	}

	public void setEmpresa(BigDecimal empresa) {
		this.empresa = empresa;
	}

	public BigDecimal getNrolote() {
		return nrolote;
	}

	public void setNrolote(BigDecimal nrolote) {
		this.nrolote = nrolote;
	}

	public Timestamp getDataMov() {
		return dataMov;
	}

	public void setDataMov(Timestamp dataMov) {
		this.dataMov = dataMov;
	}

	public boolean isGravaBD() {
		return gravaBD;
	}

	public void setGravaBD(boolean gravaBD) {
		this.gravaBD = gravaBD;
	}

	public int getAgruparLancamentos() {
		return agruparLancamentos;
	}

	public void setAgruparLancamentos(int agruparLancamentos) {
		this.agruparLancamentos = agruparLancamentos;
	}

	public BigDecimal getUsuarioLogado() {
		return usuarioLogado;
	}
	
}
