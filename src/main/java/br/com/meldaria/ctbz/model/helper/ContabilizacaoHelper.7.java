package br.com.meldaria.ctbz.model.helper;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Map;

import javax.ejb.FinderException;

public class ContabilizacaoHelper {
	
	/**
	 * codProduto stays null when the product is unknown, and the callers above use that to choose
	 * the message text.
	 */
	private class ContaProduto {
		String codConta = "";
		BigDecimal codProduto = null;
	}
	
	/**
	 * Both fields start empty. An unknown token, or a source that is absent, therefore returns an
	 * empty account with no message rather than null.
	 */
	private class DadosConta {
		String codConta = "";
		String msgErro = "";
	}


	/**
	 * Getters cast by position, so the array must hold CODPROJ, IDENTIFICACAO, ATIVO, ANALITICO,
	 * CODCTACTB and CODCTACTB2 in that order, as BigDecimal or String. A different order or type
	 * fails with ClassCastException.
	 */
	private static class Projeto {
		Object[] vet;

		Projeto(Object[] vet){
			this.vet = vet;
		}

		BigDecimal getCODPROJ() {
			return (BigDecimal) vet[0];
		}

		String getIDENTIFICACAO() {
			return (String) vet[1];
		}

		String getATIVO() {
			return (String) vet[2];
		}

		String getANALITICO() {
			return (String) vet[3];
		}

		BigDecimal getCODCTACTB() {
			return (BigDecimal) vet[4];
		}

		BigDecimal getCODCTACTB2() {
			return (BigDecimal) vet[5];
		}
	}
	private CampoCalculado campoCalculado;
	private DadosLanc dadosLanc;
	private DadosSistema dadosSistema;
	private EntityFacade dwfEntityFacade;
	private Map mapSubstituicaoCCPorEmpresa;
	private Map tiposNegociacao;
	private ParametrosSistema paramSistema;
	

	/**
	 * Resolves the ledger account for one account token of the entry. A missing account is never
	 * thrown. It is reported in msgErro, with the entity code included only when that column is
	 * listed in colunas.
	 */
	private DadosConta getConta(ResultSet rs, String conta, long intCodCR, long intCodProj, String queryName, ResultSet rsTGFRAT, ResultSet rsTGFITE, boolean TGFRATactive, Map colunas, DynamicVO ctbVO) throws Exception {
		DadosConta dadosConta = new DadosConta();
		// These columns exist in more than one joined table, so their names depend on the query.
		String nomeColCODPROJ = getNomeColunaAmbiguaPorQuery(queryName, "CODPROJ");
		String nomeColCODNAT = getNomeColunaAmbiguaPorQuery(queryName, "CODNAT");

		if (conta.equals("PARC1")) {
			dadosConta.codConta = rs.getString("PARC1CTA");
			if (StringUtils.isEmpty(dadosConta.codConta)) {
				// getValueOrZero prints 0 when CODPARC is null.
				if (colunas.containsKey("CODPARC"))
					dadosConta.msgErro = "O Parceiro Código: " + BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODPARC")).toString() + " está sem conta contábil 1.";
				else 
					dadosConta.msgErro = "O Parceiro está sem conta contábil 1.";
			}
		} else if (conta.equals("PARC2")) {
			dadosConta.codConta = rs.getString("PARC2CTA");
			if (StringUtils.isEmpty(dadosConta.codConta)) {
				if (colunas.containsKey("CODPARC"))
					dadosConta.msgErro = "O Parceiro Código: " + BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODPARC")).toString() + " está sem conta contábil 2.";
				else 
					dadosConta.msgErro = "O Parceiro está sem conta contábil 2.";
			}
		} else if (conta.equals("PARC3")) {
			dadosConta.codConta = rs.getString("PARC3CTA");
			if (StringUtils.isEmpty(dadosConta.codConta)) {
				if (colunas.containsKey("CODPARC"))
					dadosConta.msgErro = "O Parceiro Código: " + BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODPARC")).toString() + " está sem conta contábil 3.";
				else 
					dadosConta.msgErro = "O Parceiro está sem conta contábil 3.";
			}
		} else if (conta.equals("PARC4")) {
			dadosConta.codConta = rs.getString("PARC4CTA");
			if (StringUtils.isEmpty(dadosConta.codConta)) {
				if (colunas.containsKey("CODPARC"))
					dadosConta.msgErro = "O Parceiro Código: " + BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODPARC")).toString() + " está sem conta contábil 4.";
				else 
					dadosConta.msgErro = "O Parceiro está sem conta contábil 4.";
			}
		} else if (conta.matches("AD_PARC+[0-9]{2}")) {
			// The token is the prefix plus a two-digit suffix. For "AD_PARC05", substring(7,9) is
			// "05", so the dictionary field checked is AD_CODCTACTB05 and the row column read is
			// PARAD_CODCTACTB05. "AD_PARCTR05" does not match this pattern, because digits must
			// follow the C directly. It is handled by the transporter branch further down.
			FieldMetadata campoAdd = DataDictionaryUtils.getFieldMetadata("Parceiro", "AD_CODCTACTB" + conta.substring(7,9));
			// If the Parceiro entity has no such additional field, the column is not read. The
			// empty account then produces the "adicional" message below.
			if (campoAdd == null) {
				dadosConta.codConta = null;
			} else {
				dadosConta.codConta = rs.getString("PARAD_CODCTACTB" + conta.substring(7,9));
			}
			if (StringUtils.isEmpty(dadosConta.codConta)) {
				if (colunas.containsKey("CODPARC"))
					dadosConta.msgErro = "O Parceiro Código: " + BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODPARC")).toString() + " está sem conta contábil adicional.";
				else 
					dadosConta.msgErro = "O Parceiro está sem conta contábil adicional.";
			} 
		} else if (conta.equals("EMP1")) {
			dadosConta.codConta = rs.getString("EMP1CTA");
			if (StringUtils.isEmpty(dadosConta.codConta)) {
				if (colunas.containsKey("CABCODEMP"))
					dadosConta.msgErro = "A Empresa Código: " + BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CABCODEMP")).toString() + " está sem conta contábil 1.";
				else 
					dadosConta.msgErro = "A Empresa está sem conta contábil 1.";
			} 
		} else if (conta.equals("EMP2")) {
			dadosConta.codConta = rs.getString("EMP2CTA");
			if (StringUtils.isEmpty(dadosConta.codConta)) {
				if (colunas.containsKey("CABCODEMP"))
					dadosConta.msgErro = "A Empresa Código: " + BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CABCODEMP")).toString() + " está sem conta contábil 2.";
				else 
					dadosConta.msgErro = "A Empresa está sem conta contábil 2.";
			}
		} else if (conta.equals("EMP3")) {
			dadosConta.codConta = rs.getString("EMP3CTA");
			if (StringUtils.isEmpty(dadosConta.codConta)) {
				if (colunas.containsKey("CABCODEMP"))
					dadosConta.msgErro = "A Empresa Código: " + BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CABCODEMP")).toString() + " está sem conta contábil 3.";
				else 
					dadosConta.msgErro = "A Empresa está sem conta contábil 3.";
			}
		} else if (conta.equals("PROJ")) {
			Projeto proj = getProjeto(rs.getBigDecimal(nomeColCODPROJ));
			// A null project account becomes an empty string, so the check below raises the
			// message. The message shows the project's own code, and 0 when that code is null.
			dadosConta.codConta = StringUtils.getNullAsEmpty(proj.getCODCTACTB());
			if (StringUtils.isEmpty(dadosConta.codConta)) {				
				dadosConta.msgErro = "O Projeto Código: " + BigDecimalUtil.getValueOrZero(proj.getCODPROJ()).toString() + " está sem conta contábil 1.";
			}
		} else if (conta.equals("PROJ2")) {
			Projeto proj = getProjeto(rs.getBigDecimal(nomeColCODPROJ));
			dadosConta.codConta = StringUtils.getNullAsEmpty(proj.getCODCTACTB2());
			if (StringUtils.isEmpty(dadosConta.codConta)) {				
				dadosConta.msgErro = "O Projeto Código: " + BigDecimalUtil.getValueOrZero(proj.getCODPROJ()).toString() + " está sem conta contábil 2.";
			}
		} else if (conta.equals("NAT")) {
			// For queTGFCAB and queTGFLIV, the nature account and code come from campoCalculado
			// rather than from a column of rs.
			dadosConta.codConta = ("queTGFCAB.sql".equals(queryName) || "queTGFLIV.sql".equals(queryName)) ? this.campoCalculado.NATCTA : rs.getString("NATCTA");
			if (StringUtils.isEmpty(dadosConta.codConta)) {
				if (colunas.containsKey("CABCODNAT"))
					dadosConta.msgErro = "A Natureza Código: " + BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CABCODNAT")).toString() + " está sem conta contábil 1.";
				else 
					dadosConta.msgErro = "A Natureza está sem conta contábil 1.";
			} 
		} else if (conta.equals("NAT2")) {
			// The rateio NATCTA2 is preferred only when CENCUSCONST is N or R, the rateio result
			// set is active, and its NATCTA2 is non-zero. Otherwise the nature account comes from
			// the row or from campoCalculado.
			if ((ctbVO.asString("CENCUSCONST").equals("N") || ctbVO.asString("CENCUSCONST").equals("R")) && TGFRATactive && rsTGFRAT.getInt("NATCTA2") != 0) {
				dadosConta.codConta = rsTGFRAT.getString("NATCTA2");
			} else { 
				dadosConta.codConta = ("queTGFCAB.sql".equals(queryName) || "queTGFLIV.sql".equals(queryName)) ? this.campoCalculado.NATCTA2 : rs.getString("NATCTA2");
			} 
			if (StringUtils.isEmpty(dadosConta.codConta)) {
				if (colunas.containsKey("CABCODNAT"))
					dadosConta.msgErro = "A Natureza Código: " + BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CABCODNAT")).toString() + " está sem conta contábil 2.";
				else 
					dadosConta.msgErro = "A Natureza está sem conta contábil 2.";
			} 
		} else if (conta.equals("RAT")) {
			if (TGFRATactive) {
				if (rsTGFRAT.getInt("RATCTA") != 0) {
					dadosConta.codConta = rsTGFRAT.getString("RATCTA");
				} else {
					// The rateio's first nature account is used unless it is empty or "0", in
					// which case NATCTA2 is used.
					String natCta = (!StringUtils.isEmpty(rsTGFRAT.getString("NATCTA")) && !"0".equals(rsTGFRAT.getString("NATCTA"))) ? rsTGFRAT.getString("NATCTA") : rsTGFRAT.getString("NATCTA2");
					// The order of these checks sets the precedence. Nature by company wins
					// whenever booNatEmp is set. Otherwise nature by result center is used, unless
					// booNatProj is the only flag set. With no flag set at all, the CR route is
					// taken because !booNatProj is true.
					if (this.paramSistema.booNatEmp) {
						dadosConta.codConta = AbrirNatEmp(rsTGFRAT.getInt("CODNAT"), natCta);
					} else if (this.paramSistema.booNatCRCta || !this.paramSistema.booNatProj) {
						dadosConta.codConta = AbrirNatCR(rsTGFRAT.getInt("CODNAT"), intCodCR, natCta);
					} else if (this.paramSistema.booNatProj) {
						dadosConta.codConta = AbrirNatProj(rsTGFRAT.getInt("CODNAT"), intCodProj, natCta);
					}
				} 
				if (StringUtils.isEmpty(dadosConta.codConta)) {
					if (colunas.containsKey("NUFIN") && colunas.containsKey("ORIGEM"))
						dadosConta.msgErro = "O Rateio Nro Único: " + BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUFIN")).toString() + " com origem " + StringUtils.getNullAsEmpty(rs.getString("ORIGEM")) + " está sem conta contábil.";
					else 
					dadosConta.msgErro = "O Rateio Nro Único: " + BigDecimalUtil.getValueOrZero(rsTGFRAT.getBigDecimal("NUFIN")).toString() + " com origem " + StringUtils.getNullAsEmpty(rsTGFRAT.getString("ORIGEM")) + " está sem conta contábil.";
				} 
			} 
			// Reached both when the rateio is inactive and when the rateio step found no account.
			// In either case the nature of the main row is tried through the same Emp / CR / Proj
			// choice. When this fallback also finds nothing, its message replaces the rateio
			// message.
			if (dadosConta.codConta.equals("")) {
				int codNat = ("queTGFCAB.sql".equals(queryName) || "queTGFLIV.sql".equals(queryName)) ? this.campoCalculado.CODNAT : rs.getInt(nomeColCODNAT);
				String natCta = getContaDaNatureza(queryName, rs);
				// The same precedence as the rateio branch above applies, so both paths resolve a
				// nature account the same way for the same parameters.
				if (this.paramSistema.booNatEmp) {
					dadosConta.codConta = AbrirNatEmp(codNat, natCta);
					if (StringUtils.isEmpty(dadosConta.codConta))
						dadosConta.msgErro = "A Natureza Código: " + BigDecimal.valueOf(codNat).toString() + " por Empresa Código: " + BigDecimalUtil.getValueOrZero(this.dadosLanc.natEmp).toString() + " está sem conta contábil.";
				} else if (this.paramSistema.booNatCRCta || !this.paramSistema.booNatProj) {
					dadosConta.codConta = AbrirNatCR(codNat, intCodCR, natCta);
					if (StringUtils.isEmpty(dadosConta.codConta))
						dadosConta.msgErro = "A Natureza Código: " + BigDecimal.valueOf(codNat).toString() + " por Centro de Resultado Código: " + BigDecimal.valueOf(intCodCR).toString() + " está sem conta contábil.";
				} else if (this.paramSistema.booNatProj) {
					dadosConta.codConta = AbrirNatProj(codNat, intCodProj, natCta);
					if (StringUtils.isEmpty(dadosConta.codConta))
						dadosConta.msgErro = "A Natureza Código: " + BigDecimal.valueOf(codNat).toString() + " por Projeto Código: " + BigDecimal.valueOf(intCodProj).toString() + " está sem conta contábil.";
				} 
			} 
		} else if (conta.equals("CTABCO")) {
			dadosConta.codConta = rs.getString("BCOCTA");
			if (StringUtils.isEmpty(dadosConta.codConta)) {
				if (colunas.containsKey("CODCTABCOINT"))
					dadosConta.msgErro = "A Conta Bancária Código: " + BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODCTABCOINT")).toString() + " está sem conta contábil.";
				else 
					dadosConta.msgErro = "A Conta Bancária está sem conta contábil.";
			} 
		} else if (conta.equals("CPCTABCO")) {
			if (colunas.containsKey("CPCTABCO")) {
				dadosConta.codConta = rs.getString("CPCTABCO");
				if (StringUtils.isEmpty(dadosConta.codConta)) {
					if (colunas.containsKey("CODCTABCOINTTRANS"))
						dadosConta.msgErro = "A Conta Bancária Código: " + BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODCTABCOINTTRANS")).toString() + " está sem conta contábil.";
					else 
						dadosConta.msgErro = "A Conta Bancária está sem conta contábil.";
				} 
			} else {
				dadosConta.codConta = rs.getString("BCOCTA");
				if (StringUtils.isEmpty(dadosConta.codConta)) {
					if (colunas.containsKey("FINCTABCO"))
						dadosConta.msgErro = "A Conta Bancária Código: " + BigDecimalUtil.getValueOrZero(rs.getBigDecimal("FINCTABCO")).toString() + " está sem conta contábil.";
					else 
						dadosConta.msgErro = "A Conta Bancária está sem conta contábil.";
				} 
			} 
		} else if (conta.equals("TPV1") || conta.equals("TPV2")) {
			// Set only when a negotiation type is found, and used only to put its code in the
			// error message.
			DynamicVO tpvVO = null;
			// Only queTGFCAB brings both type accounts as columns. The other queries fetch
			// TipoNegociacao, and only when the row has a note.
			if (queryName.equals("queTGFCAB.sql")) {
				if (conta.equals("TPV1")) {
					dadosConta.codConta = rs.getString("TPN1CTA");
				} else {
					dadosConta.codConta = rs.getString("TPN2CTA");
				} 
			} else if (rs.getInt("NUNOTA") != 0) {
				try {					
					// The cache key joins the negotiation type code with the milliseconds of its
					// DHTIPVENDA. Different versions of the same code are therefore cached
					// separately. A FinderException leaves codConta empty, and the message below
					// is then written without a code.
					String cachedKey = rs.getBigDecimal("CODTIPVENDA") + ":" + rs.getTimestamp("DHTIPVENDA").getTime();
					tpvVO = (DynamicVO)tiposNegociacao.get(cachedKey);
					if (tpvVO == null) {
						tpvVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoNegociacao", new Object[] { rs.getBigDecimal("CODTIPVENDA"), rs.getTimestamp("DHTIPVENDA") });
						tiposNegociacao.put(cachedKey, tpvVO);
					}
					if (conta.equals("TPV1")) {
						dadosConta.codConta = tpvVO.asString("CODCTACTB_1");
					} else {
						dadosConta.codConta = tpvVO.asString("CODCTACTB_2");
					} 
				} catch (FinderException finderException) {}
			} 
			// "0" counts as no account here, as well as empty. For queTGFCAB the lookup is done
			// only to put the type code in the message. A row with NUNOTA 0 is reported as a
			// financial entry with no note, before any type is considered.
			if (StringUtils.isEmpty(dadosConta.codConta) || "0".equals(dadosConta.codConta)) {
				if (queryName.equals("queTGFCAB.sql"))
					try {
						String cachedKey = rs.getBigDecimal("CODTIPVENDA") + ":" + rs.getTimestamp("DHTIPVENDA").getTime();
						tpvVO = (DynamicVO)tiposNegociacao.get(cachedKey);
						if (tpvVO == null) {
							tpvVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoNegociacao", new Object[] { rs.getBigDecimal("CODTIPVENDA"), rs.getTimestamp("DHTIPVENDA") });
							tiposNegociacao.put(cachedKey, tpvVO);
						}
					} catch (FinderException finderException) {}
				if (rs.getInt("NUNOTA") == 0) {
					if (colunas.containsKey("NUFIN"))
						dadosConta.msgErro = "Contabilização do financeiro Nro Único: " + BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUFIN")).toString() + " pelo Tipo de Negociação está sem vínculo a uma nota.";
					else 
						dadosConta.msgErro = "Contabilização do financeiro pelo Tipo de Negociação está sem vínculo a uma nota.";
				} else if (tpvVO != null) {
					dadosConta.msgErro = "O Tipo de Negociação Código: " + tpvVO.asBigDecimalOrZero("CODTIPVENDA").toString() + " está sem conta contábil " + ("TPV1".equals(conta) ? "1" : "2") + ".";
				} else {
					dadosConta.msgErro = "O Tipo de Negociação está sem conta contábil " + ("TPV1".equals(conta) ? "1" : "2") + ".";
				} 
			} 
		} else if (conta.equals("CFO")) {
			// The open item result set takes priority. Only queTGFLIV has CFOCTA on the main row,
			// and every other case reports that neither source is active.
			if (rsTGFITE != null && !rsTGFITE.isClosed()) {
				dadosConta.codConta = rsTGFITE.getString("CFOCTA");
				if (StringUtils.isEmpty(dadosConta.codConta)) {
					dadosConta.msgErro = "O CFOP: " + BigDecimalUtil.getValueOrZero(rsTGFITE.getBigDecimal("CODCFO")).toString() + " está sem conta contábil.";
				}
			} else if ("queTGFLIV.sql".equals(queryName)) {
				dadosConta.codConta = rs.getString("CFOCTA");
				if (StringUtils.isEmpty(dadosConta.codConta)) {
					if (colunas.containsKey("CODCFO"))
						dadosConta.msgErro = "O CFOP: " + BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODCFO")).toString() + " está sem conta contábil.";
					else 
						dadosConta.msgErro = "O CFOP está sem conta contábil.";
				}
			} else {
				// codConta stays empty here, so the substitution below is skipped.
				dadosConta.msgErro = "Não foi possível executar a Contabilização pelo CFOP. As tabelas TGFITE e TGFLIV não estão ativas.";
			}
		} else if (conta.equals("PROD")) {
			// Without an open item result set, only queTGFLIV and queTGFCAB are resolved, through
			// getContaProduto. For any other query, codConta and msgErro both stay empty, with no
			// error.
			if (rsTGFITE != null && !rsTGFITE.isClosed()) {
				dadosConta.codConta = rsTGFITE.getString("PROCTA");
				if (StringUtils.isEmpty(dadosConta.codConta)) {
					dadosConta.msgErro = "O Produto Código: " + BigDecimalUtil.getValueOrZero(rsTGFITE.getBigDecimal("CODPROD")).toString() + " está sem conta contábil 1.";
				}
			} else if ("queTGFLIV.sql".equals(queryName) || "queTGFCAB.sql".equals(queryName)) {
				ContaProduto contaProduto = getContaProduto(conta, rs, queryName);
				dadosConta.codConta = contaProduto.codConta;
				if (StringUtils.isEmpty(dadosConta.codConta)) {
					// codProduto is null when no product could be identified, so the message omits
					// the code.
					if (contaProduto.codProduto != null)
						dadosConta.msgErro = "O Produto Código: " + BigDecimalUtil.getValueOrZero(contaProduto.codProduto).toString() + " está sem conta contábil 1.";
					else 
						dadosConta.msgErro = "O Produto está sem conta contábil 1.";
				}
			}
		} else if (conta.equals("PRO2")) {
			if (rsTGFITE != null && !rsTGFITE.isClosed()) {
				dadosConta.codConta = rsTGFITE.getString("PRO2CTA");
				if (StringUtils.isEmpty(dadosConta.codConta)) {
					dadosConta.msgErro = "O Produto Código: " + BigDecimalUtil.getValueOrZero(rsTGFITE.getBigDecimal("CODPROD")).toString() + " está sem conta contábil 2.";
				}
			} else if ("queTGFLIV.sql".equals(queryName) || "queTGFCAB.sql".equals(queryName)) {
				ContaProduto contaProduto = getContaProduto(conta, rs, queryName);
				dadosConta.codConta = contaProduto.codConta;
				if (StringUtils.isEmpty(dadosConta.codConta)) {
					if (contaProduto.codProduto != null)
						dadosConta.msgErro = "O Produto Código: " + BigDecimalUtil.getValueOrZero(contaProduto.codProduto).toString() + " está sem conta contábil 2.";
					else 
						dadosConta.msgErro = "O Produto está sem conta contábil 2.";
				}
			}
		} else if (conta.equals("PRO3")) {
			if (rsTGFITE != null && !rsTGFITE.isClosed()) {
				dadosConta.codConta = rsTGFITE.getString("PRO3CTA");
				if (StringUtils.isEmpty(dadosConta.codConta)) {
					dadosConta.msgErro = "O Produto Código: " + BigDecimalUtil.getValueOrZero(rsTGFITE.getBigDecimal("CODPROD")).toString() + " está sem conta contábil 3.";
				}
			} else if ("queTGFLIV.sql".equals(queryName) || "queTGFCAB.sql".equals(queryName)) {
				ContaProduto contaProduto = getContaProduto(conta, rs, queryName);
				dadosConta.codConta = contaProduto.codConta;
				if (StringUtils.isEmpty(dadosConta.codConta)) {
					if (contaProduto.codProduto != null)
						dadosConta.msgErro = "O Produto Código: " + BigDecimalUtil.getValueOrZero(contaProduto.codProduto).toString() + " está sem conta contábil 3.";
					else 
						dadosConta.msgErro = "O Produto está sem conta contábil 3.";
				}
			}
		} else if (conta.equals("PRO4")) {
			if (rsTGFITE != null && !rsTGFITE.isClosed()) {
				dadosConta.codConta = rsTGFITE.getString("PRO4CTA");
				if (StringUtils.isEmpty(dadosConta.codConta)) {
					dadosConta.msgErro = "O Produto Código: " + BigDecimalUtil.getValueOrZero(rsTGFITE.getBigDecimal("CODPROD")).toString() + " está sem conta contábil 4.";
				}
			} else if ("queTGFLIV.sql".equals(queryName) || "queTGFCAB.sql".equals(queryName)) {
				ContaProduto contaProduto = getContaProduto(conta, rs, queryName);
				dadosConta.codConta = contaProduto.codConta;
				if (StringUtils.isEmpty(dadosConta.codConta)) {
					if (contaProduto.codProduto != null)
						dadosConta.msgErro = "O Produto Código: " + BigDecimalUtil.getValueOrZero(contaProduto.codProduto).toString() + " está sem conta contábil 4.";
					else 
						dadosConta.msgErro = "O Produto está sem conta contábil 4.";
				}
			}
		} else if (conta.matches("AD_PROD+[0-9]{2}")) {
			if (rsTGFITE != null && !rsTGFITE.isClosed()) {
				// Same suffix rule as the partner case: "AD_PROD07" gives field AD_CODCTACTB07 and
				// column PROAD_CODCTACTB07. Unlike the partner case, a missing field gets its own
				// message.
				FieldMetadata campoAdd = DataDictionaryUtils.getFieldMetadata("Produto", "AD_CODCTACTB" + conta.substring(7,9));
				if (campoAdd == null) {
					dadosConta.codConta = null;
					dadosConta.msgErro = "Não foi possível identificar a conta contábil, pois não foi encontrado campo adicional no Produto.";
				} else {
					dadosConta.codConta = rsTGFITE.getString("PROAD_CODCTACTB" + conta.substring(7,9));
					if (StringUtils.isEmpty(dadosConta.codConta)) {
						dadosConta.msgErro = "O Produto Código: " + BigDecimalUtil.getValueOrZero(rsTGFITE.getBigDecimal("CODPROD")).toString() + " está sem conta contábil no campo adicional AD_CODCTACTB" + conta.substring(7,9) + ".";
					}
				}
			} else if ("queTGFLIV.sql".equals(queryName) || "queTGFCAB.sql".equals(queryName)) {
				ContaProduto contaProduto = getContaProduto(conta, rs, queryName);
				dadosConta.codConta = contaProduto.codConta;
				if (StringUtils.isEmpty(dadosConta.codConta)) {
					if (contaProduto.codProduto == null) {
						dadosConta.msgErro = "Não foi possível identificar a conta contábil, pois não foi encontrado campo adicional no Produto.";
					} else {
						dadosConta.msgErro = "O Produto Código: " + BigDecimalUtil.getValueOrZero(contaProduto.codProduto).toString() + " está sem conta contábil no campo adicional AD_CODCTACTB" + conta.substring(7,9) + ".";
					}
				}
			}
		} else if (conta.equals("NATXEMP")) {
			int codNat = ("queTGFCAB.sql".equals(queryName) || "queTGFLIV.sql".equals(queryName)) ? this.campoCalculado.CODNAT : rs.getInt(nomeColCODNAT);
			String natCta = getContaDaNatureza(queryName, rs);
			dadosConta.codConta = AbrirNatEmp(codNat, natCta);
			if (StringUtils.isEmpty(dadosConta.codConta)) {
				dadosConta.msgErro = "A Natureza Código: " + BigDecimal.valueOf(codNat).toString() + " por Empresa Código: " + BigDecimalUtil.getValueOrZero(this.dadosLanc.natEmp).toString() + " está sem conta contábil.";
			}
		} else if (conta.equals("NATXCR")) {
			int codNat = ("queTGFCAB.sql".equals(queryName) || "queTGFLIV.sql".equals(queryName)) ? this.campoCalculado.CODNAT : rs.getInt(nomeColCODNAT);
			String natCta = getContaDaNatureza(queryName, rs);
			dadosConta.codConta = AbrirNatCR(codNat, intCodCR, natCta);
			if (StringUtils.isEmpty(dadosConta.codConta)) {
				dadosConta.msgErro = "A Natureza Código: " + BigDecimal.valueOf(codNat).toString() + " por C.R. Código: " + BigDecimal.valueOf(intCodCR).toString() + " está sem conta contábil.";
			}
		} else if (conta.equals("NATXPROJ")) {
			int codNat = ("queTGFCAB.sql".equals(queryName) || "queTGFLIV.sql".equals(queryName)) ? this.campoCalculado.CODNAT : rs.getInt(nomeColCODNAT);
			String natCta = getContaDaNatureza(queryName, rs);
			dadosConta.codConta = AbrirNatProj(codNat, intCodProj, natCta);
			if (StringUtils.isEmpty(dadosConta.codConta)) {
				dadosConta.msgErro = "A Natureza Código: " + BigDecimal.valueOf(codNat).toString() + " por Projeto Código: " + BigDecimal.valueOf(intCodProj).toString() + " está sem conta contábil.";
			}
		} else if (conta.equals("TITCTA") && colunas.containsKey("TITCTA")) {
			dadosConta.codConta = rs.getString("TITCTA");
			if (StringUtils.isEmpty(dadosConta.codConta)) {
				if (colunas.containsKey("CODTIPTIT"))
					dadosConta.msgErro = "O Tipo de Título Código: " + BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODTIPTIT")).toString() + " está sem conta contábil 1.";
				else 
					dadosConta.msgErro = "O Tipo de Título está sem conta contábil 1.";
			} 
		} else if (conta.equals("TIT2CTA") && colunas.containsKey("TIT2CTA")) {
			dadosConta.codConta = rs.getString("TIT2CTA");
			if (StringUtils.isEmpty(dadosConta.codConta)) {
				if (colunas.containsKey("CODTIPTIT"))
					dadosConta.msgErro = "O Tipo de Título Código: " + BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODTIPTIT")).toString() + " está sem conta contábil 2.";
				else 
					dadosConta.msgErro = "O Tipo de Título está sem conta contábil 2.";
			} 
		} else if (conta.equals("TIT3CTA") && colunas.containsKey("TIT3CTA")) {
			dadosConta.codConta = rs.getString("TIT3CTA");
			if (StringUtils.isEmpty(dadosConta.codConta)) {
				if (colunas.containsKey("CODTIPTIT"))
					dadosConta.msgErro = "O Tipo de Título Código: " + BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODTIPTIT")).toString() + " está sem conta contábil 3.";
				else 
					dadosConta.msgErro = "O Tipo de Título está sem conta contábil 3.";
			} 
		} else if ((conta.equals("PARCTR1") || conta.equals("PARCTR2") || conta.equals("PARCTR3") || conta.equals("PARCTR4") || conta.matches("AD_PARCTR+[0-9]{2}")) && colunas.containsKey("NUNOTA") && !BigDecimalUtil.isEmpty(rs.getBigDecimal("NUNOTA"))) {
			DynamicVO parcTranspVO = findParceiroTransportadoraNota(rs.getBigDecimal("NUNOTA"));
			if (parcTranspVO != null) {
				if (conta.equals("PARCTR1")) {
					dadosConta.codConta = StringUtils.getNullAsEmpty(parcTranspVO.asBigDecimal("CODCTACTB"));
					if (StringUtils.isEmpty(dadosConta.codConta)) {
						dadosConta.msgErro = "O Parceiro Transportadora Código: " + parcTranspVO.asBigDecimalOrZero("CODPARC").toString() + " está sem conta contábil 1.";
					} 
				} else if (conta.equals("PARCTR2")) {
					dadosConta.codConta = StringUtils.getNullAsEmpty(parcTranspVO.asBigDecimal("CODCTACTB2"));
					if (StringUtils.isEmpty(dadosConta.codConta)) {
						dadosConta.msgErro = "O Parceiro Transportadora Código: " + parcTranspVO.asBigDecimalOrZero("CODPARC").toString() + " está sem conta contábil 2.";
					}
				} else if (conta.equals("PARCTR3")) {
					dadosConta.codConta = StringUtils.getNullAsEmpty(parcTranspVO.asBigDecimal("CODCTACTB3"));
					if (StringUtils.isEmpty(dadosConta.codConta)) {
						dadosConta.msgErro = "O Parceiro Transportadora Código: " + parcTranspVO.asBigDecimalOrZero("CODPARC").toString() + " está sem conta contábil 3.";
					} 
				} else if (conta.equals("PARCTR4")) {
					dadosConta.codConta = StringUtils.getNullAsEmpty(parcTranspVO.asBigDecimal("CODCTACTB4"));
					if (StringUtils.isEmpty(dadosConta.codConta)) {
						dadosConta.msgErro = "O Parceiro Transportadora Código: " + parcTranspVO.asBigDecimalOrZero("CODPARC").toString() + " está sem conta contábil 4.";
					}
				} else if (conta.matches("AD_PARCTR+[0-9]{2}")) {
					// The suffix starts two characters later than in the partner tokens:
					// "AD_PARCTR03" gives substring(9,11) = "03".
					FieldMetadata campoAdd = DataDictionaryUtils.getFieldMetadata("Parceiro", "AD_CODCTACTB" + conta.substring(9,11));
					if (campoAdd == null) {
						dadosConta.codConta = null;
						dadosConta.msgErro = "Não foi possível identificar a conta contábil, pois não foi encontrado campo adicional no Parceiro.";
					} else {
						dadosConta.codConta = StringUtils.getNullAsEmpty(parcTranspVO.asBigDecimal("AD_CODCTACTB" + conta.substring(9,11)));
						if (StringUtils.isEmpty(dadosConta.codConta)) {
							dadosConta.msgErro = "O Parceiro Transportadora Código: " + parcTranspVO.asBigDecimalOrZero("CODPARC").toString() + " está sem conta contábil no campo adicional AD_CODCTACTB" + conta.substring(9,11) + ".";
						}
					}
				}
			} 
		} 
		// Substitui a conta encontrada pela conta configurada para a empresa, se houver
		if (!this.mapSubstituicaoCCPorEmpresa.isEmpty() && StringUtils.isNotEmpty(dadosConta.codConta)) {
			// Runs after every branch, so a configured replacement overrides any source, including
			// rateio and transporter accounts. The outer map is keyed by dadosSistema.empresa and
			// the inner map by the account as BigDecimal. BigDecimal.equals compares scale, so a
			// key of 10 does not match an account read as 10.0. Empty or null accounts are never
			// replaced, so their error messages stay intact.
			Map<BigDecimal, BigDecimal> mapEmpresa = (Map)this.mapSubstituicaoCCPorEmpresa.get(this.dadosSistema.empresa);
			if (mapEmpresa != null) {
				BigDecimal ccSubst = mapEmpresa.get(BigDecimalUtil.valueOf(dadosConta.codConta));
				if (ccSubst != null) {
					dadosConta.codConta = String.valueOf(ccSubst);
				}
			}
		}
		return dadosConta;
	}
}
