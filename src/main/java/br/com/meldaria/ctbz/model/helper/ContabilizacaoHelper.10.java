package br.com.meldaria.ctbz.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import bsh.Interpreter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.FinderException;

public class ContabilizacaoHelper
{
	private static Date NULL_DTMOV;
	
	private CampoCalculado campoCalculado;
	private ConfiguracaoCtbz configCTBZ;
	private DadosLanc dadosLanc;
	private DadosSistema dadosSistema;
	private EntityFacade dwfEntityFacade;
	private Interpreter bsh;
	
    private java.util.Map lisCRs = null;         // Lista de CRs.
    private java.util.Map lisContas = null;      // Lista de Contas.
    private java.util.Map planoContasPorEmpresa; // Plano de Contas de Empresas (chave: CODEMPPLACTA).
    private ParametrosSistema paramSistema;

    /**
     * Inputs for building one accounting entry from the current movement row and the configuration
     * record ctbVO.
     */
    private class InclusaoLctoInfo
    {
    	ResultSet rsetMov;
    	int nroUnico;
    	boolean booPost;
    	String queryName;
    	ResultSet rsTGFRAT;
    	ResultSet rsTGFITE;
    	boolean TGFRATactive;
    	Map colunas;
    	DynamicVO ctbVO;
    	CencusProjeto cenCusProjCabFin;
    	long cabFinProj;
    	boolean usa_AD_VALOR;
    }
    
    /**
     * Account code and error text returned by getConta; an empty code means msgErro explains why.
     */
    private class DadosConta
    {
		String codConta = "";
		String msgErro = "";
    }

    // Linha de centro de resultado: CODCENCUS, DESCRCENCUS, ATIVO, ANALITICO.
    private static class CentroResultado
    {
        /**
         * Positional row: index 0 CODCENCUS, 1 DESCRCENCUS, 2 ATIVO, 3 ANALITICO. The getters
         * cast, so the order and types must match the query.
         */
        Object[] vet;

        CentroResultado(Object[] vet) {
            this.vet = vet;
        }

        BigDecimal getCODCENCUS() {
            return (BigDecimal) vet[0];
        }

        String getDESCRCENCUS() {
            return (String) vet[1];
        }

        String getATIVO() {
            return (String) vet[2];
        }

        String getANALITICO() {
            return (String) vet[3];
        }
    }

    /**
     * Builds and, when booPost is set, inserts one entry. It returns false after reporting through
     * relatar whenever the value, date, account, CR or project is rejected.
     */
    private boolean inclui(InclusaoLctoInfo inf) throws Exception
    {
    	String nomeColCODPROJ = getNomeColunaAmbiguaPorQuery(inf.queryName, "CODPROJ");
    	String nomeColCODNAT = getNomeColunaAmbiguaPorQuery(inf.queryName, "CODNAT");
    	
    	verificaNroLote();
    	
    	// Reset so an entry rejected early does not carry the previous entry's value.
    	dadosSistema.vlrLanc = 0;
    	
    	// AD_VALOR keeps its sign here while the formula sees only the absolute value; the sign is
    	// applied again after the formula runs. For example, AD_VALOR -150.00 sets VLRDESDOB and
    	// VLRBAIXA to 150.0, a formula returning 150 then gives vlrLanc -150.
    	int sinal = 0;
    	// Ajusta valor para o configurado em AD_VALOR
        if(inf.TGFRATactive && inf.usa_AD_VALOR) 
        {
        	BigDecimal adValor = new BigDecimal(inf.rsTGFRAT.getDouble("AD_VALOR"));
    		sinal = adValor.signum();
        	double douAdValor = adValor.abs().doubleValue();
        	bsh.set("VLRDESDOB", douAdValor);
        	bsh.set("VLRBAIXA", douAdValor);
    	}

    	// Executa fórmula.
        String formula = buscarFormula(inf.rsetMov, inf.queryName, configCTBZ.isUsaCustos(), inf.rsTGFITE, inf.ctbVO);
    	// Must run after the bsh.set calls above, because the formula reads VLRDESDOB and VLRBAIXA
    	// from the interpreter.
    	dadosSistema.vlrLanc = executaFormula(formula, inf.ctbVO);
	    
	    // Counted even when the formula yields zero and the entry is rejected.
	    dadosLanc.qtdFormulasProcessadas++;
	    
	    if (sinal != 0) {
	    	dadosSistema.vlrLanc *= sinal;
	    }
	    
    	if (dadosSistema.vlrLanc == 0) {
    		relatarFormulaZERO();
    		return false;
    	} else {
    		if (inf.TGFRATactive && !inf.usa_AD_VALOR) {
    			// Percentage apportionment applies only without AD_VALOR, since AD_VALOR already
    			// holds this row's share. For example, 1000 at PERCRATEIO 33.33 gives 333.30.
    			dadosSistema.vlrLanc = BigDecimalUtil.getRoundedDouble(dadosSistema.vlrLanc * inf.rsTGFRAT.getDouble("PERCRATEIO") / 100, 2);
    		}
    		
    		// Checked again because rounding to 2 places can reach zero: 0.01 at 10 percent gives
    		// 0.001, which rounds to 0.00.
    		if (dadosSistema.vlrLanc == 0) {
	    		relatarFormulaZERO();
	    		return false;
    		}
    	}

	    if (dadosSistema.booTemEmpresa)
	    {
    		 GregorianCalendar dataLancAtual = new GregorianCalendar();
    	     dataLancAtual.setTimeInMillis(dadosLanc.datMovto.getTime());

    	     GregorianCalendar dataIterator = new GregorianCalendar();
    	     dataIterator.setTimeInMillis(configCTBZ.getDataIterator().getTime());

    	     int mesMovto          =  dataLancAtual.get(Calendar.MONTH) + 1;
    	     int mesMovtoAtual     =  dataIterator.get(Calendar.MONTH)  + 1;

	    	 // Both month and year must match the iterated reference date; comparing months alone
	    	 // would accept the same month of another year.
	    	 if (mesMovto != mesMovtoAtual || dataLancAtual.get(Calendar.YEAR) != dataIterator.get(Calendar.YEAR))
	         {
	    		 DateFormat ddmmyyyyyFormat = new SimpleDateFormat("dd/MM/yyyy");

		         // "[vazia]" is shown only when datMovto is the very object NULL_DTMOV.
		         dadosLanc.strParametro  = getDescricaoTipodataMov() + 
		                                     " " + (dadosLanc.datMovto == NULL_DTMOV ? "[vazia]" : ddmmyyyyyFormat.format(dadosLanc.datMovto));
	             
		         relatar("Data n\u00e3o est\u00e1 dentro do m\u00eas de refer\u00eancia.");
	             return false;
	         }
	    }

	    // Obtém natureza direto da tabela TGFRAT ou, então, do movimento principal.
	    int intCodNat; 
	    if (inf.TGFRATactive) {
	    	intCodNat = inf.rsTGFRAT.getInt("CODNAT");
	    } else {
	        
	        // Column names are resolved per query. For queTGFCAB.sql and queTGFLIV.sql without
	        // such a column, CODNAT comes from campoCalculado; for other queries it is 0.
	        if (inf.colunas.containsKey(nomeColCODNAT)) {
	        	intCodNat = inf.rsetMov.getInt(nomeColCODNAT);
	        } else {
	        	if ("queTGFCAB.sql".equals(inf.queryName) || "queTGFLIV.sql".equals(inf.queryName)) {
					intCodNat = campoCalculado.CODNAT;
	        	} else {
	        		intCodNat = 0;
	        	}
	        }
	    }

	    long intCodProj;
	    if (inf.TGFRATactive) {
	    	intCodProj = inf.rsTGFRAT.getLong("CODPROJ");
	    } else {
	        if (inf.colunas.containsKey(nomeColCODPROJ)) {
	        	intCodProj = inf.rsetMov.getLong(nomeColCODPROJ);
	        } else {
	        	intCodProj = 0;
	        }
	    }
	    
        // Two projects are kept apart. intCodProj comes from the apportionment or movement and
        // feeds getConta and traducao. codProjLanc follows the configured CODPROJ rule and is
        // validated and written to the entry.
        long intCodCR = 0;

        // Projeto

        long codProjLanc = 0;

	    // With a constant project, CODPROJ holds the code itself. Empty leaves 0, and a
	    // non-numeric value rejects the entry.
	    if ("S".equals(inf.ctbVO.asString("PROJCONST"))) // Projeto constante
	    {
            try {
                if (StringUtils.getEmptyAsNull(inf.ctbVO.asString("CODPROJ")) != null)
                	codProjLanc = Long.valueOf(inf.ctbVO.asString("CODPROJ"));
            }
            catch (Exception e) {
                dadosLanc.strParametro  = "";
                relatar("Projeto Constante inv\u00e1lido.");
                return false;
            }
	    }
	    else if ("C".equals(inf.ctbVO.asString("CODPROJ"))) // campo do item
	    { 
	    	codProjLanc = obtemProjetoSeTiver(inf, nomeColCODPROJ);
	    }
        else if ("F".equals(inf.ctbVO.asString("CODPROJ"))) // campo do financeiro
        {
	    	// Se for queTGFCAB sem projeto, usa o projeto do financeiro. Se não, usa o projeto do movimento.
        	if (inf.queryName.equals("queTGFCAB.sql") && inf.rsetMov.getLong(nomeColCODPROJ) == 0)
        	{
                if (inf.cenCusProjCabFin != null) {
                    codProjLanc = inf.cenCusProjCabFin.projeto;
                }
        	}
        	else {
        		codProjLanc = inf.rsetMov.getLong(nomeColCODPROJ);
        	}
        }
        else if ("R".equals(inf.ctbVO.asString("CODPROJ")))  	// Rateio do rateio por item ou rateio por cabeçalho
        {
        	if (inf.TGFRATactive) {
        		codProjLanc = inf.rsTGFRAT.getLong("CODPROJ");  // Rateio por item.
        	} else if (inf.queryName.equals("queTGFLIV")) {
        		
        		if (inf.rsetMov.getLong("EMPCENCUS") != 0) {
        			codProjLanc = 0;
        		} else {
        			codProjLanc = inf.rsetMov.getLong(nomeColCODPROJ);
        		}
        	} else {
        		
        		if (inf.queryName.equals("queTGFITE.sql") || inf.queryName.equals("queTGFCAB.sql")) {
        			if (inf.rsetMov.getLong("EMPCENCUS") != 0) {
        				codProjLanc = 0;
        			} else {
        				codProjLanc = inf.rsetMov.getLong(nomeColCODPROJ);
        			}
        		} else {
        			codProjLanc = inf.rsetMov.getLong(nomeColCODPROJ);
        		}
        	}
        }
        else if ("N".equals(inf.ctbVO.asString("CODPROJ")))
        { 
        	// Order of precedence: apportionment project, then the financial header project (item
        	// and header queries only), then the movement's own column.
        	if (inf.TGFRATactive) {
        		codProjLanc = inf.rsTGFRAT.getLong("CODPROJ");
        	}
        	
        	if (codProjLanc == 0)
        	{
        		// Pega o projeto do financeiro.
                if (inf.queryName.equals("queTGFITE.sql") || inf.queryName.equals("queTGFCAB.sql")) {
                	if (inf.cenCusProjCabFin != null) {
                		codProjLanc = inf.cenCusProjCabFin.projeto;
                	} 
                	
                	if (codProjLanc == 0) {
                		codProjLanc = inf.rsetMov.getLong(nomeColCODPROJ);
                	}
                }
        	}
        	
        	if (codProjLanc == 0) {
        		codProjLanc = inf.rsetMov.getLong(nomeColCODPROJ); // código do projeto do item/cabeçalho
        	}
        }
	    
	    // Centro de Resultado
        
	    if ("S".equals(inf.ctbVO.asString("CENCUSCONST"))) // centro de resultado constante
	    {
	    	try {
				intCodCR = Long.valueOf(inf.ctbVO.asString("CODCENCUS"));
			} catch (Exception e) {
                dadosLanc.strParametro  = "";
                relatar("Centro De Resultado Constante inv\u00e1lido.");
                return false;
			}
	    }
	    else if (((!inf.ctbVO.asString("CODCENCUS").equals("O")) && (!inf.ctbVO.asString("CODCENCUS").equals("D"))))
	    {
            if ((inf.ctbVO.asString("CODCENCUS").equals("E")) || (inf.ctbVO.asString("CODCENCUS").equals("S")))
            {
            	intCodCR = inf.rsetMov.getLong("EMPCENCUS2");
            }
            else
            {
	            if (inf.ctbVO.asString("CODCENCUS").equals("1")) // CR da Empresa (parâmetro EMPCENCUS) 
	            {
	                // For origin "E" the CR comes from the company record; a missing record gives
	                // 0.
	                if ("E".equals(dadosLanc.origemMovto)) {
	                  DynamicVO empVO = findCenCusEmpresa(dadosLanc.codEmpNegoc);
	                  intCodCR = empVO == null ? 0 : empVO.asBigDecimalOrZero("CODCENCUS").longValue();
	                }
	                else {
	                	intCodCR = inf.rsetMov.getLong("EMPCENCUS");
	                }
	            }
	            else if (inf.ctbVO.asString("CODCENCUS").equals("2")) // CR de despesas da Empresa (parâmetro EMPCENCUSDESP) 
		        { 
	                if ("E".equals(dadosLanc.origemMovto)) {
	                  DynamicVO empVO = findCenCusEmpresa(dadosLanc.codEmpNegoc);
	                  intCodCR = empVO == null ? 0 : empVO.asBigDecimalOrZero("CODCENCUSDESP").longValue();
	                }
	                else {
	                	intCodCR = inf.rsetMov.getLong("EMPCENCUS2");
	                }
	            }
	            else if (inf.ctbVO.asString("CODCENCUS").equals("C")) // CR do financeiro
	            {
	            	intCodCR = inf.rsetMov.getLong("FINCENCUS");
	            }
	            else if (inf.ctbVO.asString("CODCENCUS").equals("F")) // CR do financeiro
	            {
	            	if (inf.queryName.equals("queTGFCAB.sql") && inf.rsetMov.getLong("FINCENCUS") == 0)
	        		{
	        			// Usa o CR do financeiro.
	                    if (inf.cenCusProjCabFin != null)  {
	                        intCodCR = inf.cenCusProjCabFin.cenCus;
	                    }
	        		} 
	            	else {
	            		intCodCR = inf.rsetMov.getLong("FINCENCUS");
	            	}
	            }
	            else if (inf.ctbVO.asString("CODCENCUS").equals("R")) // rateio
	            {
	            	if (inf.TGFRATactive) {
	            		intCodCR = inf.rsTGFRAT.getLong("FINCENCUS");
	            	} else {
	            		// queTGFLIV
	            		if (inf.queryName.equals("queTGFLIV"))
	            		{
	            			if (inf.rsetMov.getLong("EMPCENCUS") != 0) {
	            				intCodCR = inf.rsetMov.getLong("EMPCENCUS");
	            			} else {
	            				intCodCR = inf.rsetMov.getLong("FINCENCUS");
	            				intCodCR = inf.rsetMov.getLong(nomeColCODPROJ);
	            			}
	            		}
	            		else
	            		{
	            			if (inf.queryName.equals("queTGFITE.sql") || inf.queryName.equals("queTGFCAB.sql")) {
	            				if (inf.rsetMov.getLong("EMPCENCUS") != 0) {
	            					intCodCR = inf.rsetMov.getLong("EMPCENCUS");
	            				} else {
	            					intCodCR = inf.rsetMov.getLong("FINCENCUS");
	            				}
	            			} else {
	            				intCodCR = inf.rsetMov.getLong("FINCENCUS");
	            			}
	            		}
	            	}
	            }
	            else if (inf.ctbVO.asString("CODCENCUS").equals("N"))
	            {
	            	// Same precedence as the "N" project rule: apportionment, then financial
	            	// header, then FINCENCUS.
	            	intCodCR = 0;
	            	if (inf.TGFRATactive) {
	            		intCodCR = inf.rsTGFRAT.getLong("FINCENCUS");
	            	}
                
	            	if (intCodCR == 0) 
	            	{
	            		// Pega o CR do financeiro.
	                    if (inf.queryName.equals("queTGFITE.sql") || inf.queryName.equals("queTGFCAB.sql"))
	                    {
	                    	if (inf.cenCusProjCabFin != null) {
	                    		intCodCR = inf.cenCusProjCabFin.cenCus;
	                    	} 
	                    	
	                    	if (intCodCR == 0) {
	                    		intCodCR = inf.rsetMov.getLong("FINCENCUS");
	                    	}
	                    }
	                }
	            	if (intCodCR == 0) {
	            		intCodCR = inf.rsetMov.getLong("FINCENCUS");
	            	}
	            }
            }
	    }
	    else { // CR da Empresa (parâmetro EMPCENCUS) - constante
            intCodCR = inf.rsetMov.getLong("EMPCENCUS");
	    }

	    // Conta.
	    
	    DadosConta dadosConta = null;
	    if (inf.ctbVO.asString("CTACTBCONST").equals("S")) { // Conta fixa.
	    	dadosSistema.codCon = inf.ctbVO.asString("CODCTACTB") == null ? "" : inf.ctbVO.asString("CODCTACTB");
	    }
	    else {
	        // Obtém código da conta através de um código.
        	dadosConta = getConta(inf.rsetMov, inf.ctbVO.asString("CODCTACTB"), intCodCR, intCodProj, inf.queryName, inf.rsTGFRAT, inf.rsTGFITE, inf.TGFRATactive, inf.colunas, inf.ctbVO);
    		dadosSistema.codCon = dadosConta.codConta == null ? "" : dadosConta.codConta.trim();
	    }

	    // The message depends on whether getConta ran: a fixed empty account has no error text of
	    // its own.
	    if (dadosSistema.codCon.trim().equals(""))
	    {
	    	if (dadosConta == null) {
                dadosLanc.strParametro  = "Conta Reduzida " + inf.ctbVO.asString("CODCTACTB");
                relatar("N\u00e3o foi informada a conta: " + dadosLanc.strParametro);
	    	} else {
	             dadosLanc.strParametro  = "Conta Reduzida " + inf.ctbVO.asString("CODCTACTB") + 
	                    													" - " + ajustaMensagem(inf.ctbVO.asString("CODCTACTB"));
	            relatar(dadosConta.msgErro);
	    	}
            return false;
	    }

	    dadosSistema.codCon = StringUtils.getEmptyAsNull(dadosSistema.codCon);
	    if (dadosSistema.codCon == null) {
	    	dadosSistema.codCon = "0";
	    }
	    
	    // A non-numeric account code throws NumberFormatException out of this method. "0",
	    // including the value set just above for an empty code, is rejected.
	    int intConta = Integer.valueOf(dadosSistema.codCon);
	    if (intConta == 0) {
            dadosLanc.strParametro  = "Conta Reduzida " + dadosSistema.codCon.trim();
	        relatar("N\u00e3o foi informada a conta: " + dadosLanc.strParametro);
	        return false;
	    }
	    
	    DynamicVO empCtbVO = getEmpCTB();
		if (dadosSistema.booTemEmpresa
				&& paramSistema.booValidarConta)
		{
			// Accounts already found are reused without another query. planoContasPorEmpresa is
			// keyed by CODEMPPLACTA, then by account code. Only analytic, active accounts are
			// accepted, and the first match is taken.
			if (!lisContas.containsKey(dadosSistema.codCon)) {

				try {
					// Obtém conta pra esta empresa.
					Map porConta = (Map) planoContasPorEmpresa.get(empCtbVO.asBigDecimal("CODEMPPLACTA"));
					if (porConta == null) {
						porConta = new HashMap();
						planoContasPorEmpresa.put(empCtbVO.asBigDecimal("CODEMPPLACTA"), porConta);
					}

					DynamicVO plaVO = (DynamicVO) porConta.get(dadosSistema.codCon);
					if (plaVO == null) {
						Collection c2 = dwfEntityFacade
								.findByDynamicFinderAsVO(new FinderWrapper("PlanoContaEmpresa",
										"this.CODEMP = ? AND this.CODCTACTB = ? AND this.ANALITICA = 'S' AND this.ATIVA = 'S'",

										new Object[] { empCtbVO.asBigDecimal("CODEMPPLACTA"),
												new BigDecimal(dadosSistema.codCon) }));

						if (c2.isEmpty())
						{
							relatar("Conta " + dadosSistema.codCon + " n\u00e3o existe para esta empresa.");
							return false;
						}

						plaVO = (DynamicVO) c2.iterator().next();
						porConta.put(dadosSistema.codCon, plaVO);
					}
					lisContas.put(dadosSistema.codCon, plaVO);
				} catch ( FinderException e) {
					relatar("Conta " + dadosSistema.codCon + " n\u00e3o existe para esta empresa.");
					return false;
				}
			}

			DynamicVO planoContaVO = (DynamicVO) lisContas.get(dadosSistema.codCon);

			boolean crObrigatorio  = planoContaVO.asBoolean("CENCUSOBRIG"); // pega no plano de contas por empresa.
			boolean prjObrigatorio = planoContaVO.asBoolean("PROJOBRIG");   // pega no plano de contas por empresa.

			// Mandatory CR and project are checked against codProjLanc before UTILPROJ can zero it
			// below.
			if (intCodCR == 0 && crObrigatorio)
			{
				dadosLanc.strParametro  = "Conta Reduzida " + dadosSistema.codCon;
				relatar("CR obrigat\u00f3rio n\u00e3o informado.");
				return false;
			}

			if (codProjLanc == 0 && prjObrigatorio) {
				dadosLanc.strParametro  = "Conta Reduzida " + dadosSistema.codCon;
				relatar("Projeto obrigat\u00f3rio n\u00e3o informado.");
				return false;
			}
		}
	
	    // Zero means no CR or project, so nothing is validated.
	    if (intCodCR != 0) {
	        if (!validaCR(intCodCR)) {
	            return false;
	        }
	    }
	    
	    if (codProjLanc != 0) {
		    if (!validaPRJ(codProjLanc)) {
		        return false;
		    }
	    }

	    // When the company uses projects, the history translation gets the final project.
	    // Otherwise the entry is written with no project.
	    if (empCtbVO.asBoolean("UTILPROJ"))
	    	intCodProj = codProjLanc;
	    else
	    	codProjLanc = 0;
	    
	    // Trata histórico.
	    int intCodHist = inf.ctbVO.asInt("CODHISTCTB");

	    StringBuffer historicoFinal = new StringBuffer();
	    // Without isConsidHist the history is only the marker "SINTETIZA". With it, the marker is
	    // prefixed to the built history with no space, for example "SINTETIZA" + "Pagto NF 123"
	    // gives "SINTETIZAPagto NF 123".
	    if (inf.ctbVO.asString("SINTETIZA").equals("S") && !configCTBZ.isConsidHist())
	    {
	        historicoFinal.append("SINTETIZA");
	    }
	    else
	    { 
	        if (intCodHist == 0)
	        {
	            if (("RAT".equals(inf.ctbVO.asString("CODCTACTB"))) && (inf.TGFRATactive)) {
	            	intCodHist = inf.rsTGFRAT.getInt("CODHISTCTB");
	            }
	            else if ("NAT".equals(inf.ctbVO.asString("CODCTACTB")))
	            {
	        		if (!"queTGFCAB.sql".equals(inf.queryName) && !"queTGFLIV.sql".equals(inf.queryName)) {
	        			intCodHist = inf.rsetMov.getInt("CODHISTNAT");
	        		}
	        		else {
	        			intCodHist = campoCalculado.CODHISTNAT;
	        		}               
            	}
            	else if (("NAT2").equals(inf.ctbVO.asString("CODCTACTB")))
            	{
            		if ((inf.ctbVO.asString("CENCUSCONST").equals("N") || inf.ctbVO.asString("CENCUSCONST").equals("R")) && (inf.TGFRATactive) && (inf.rsTGFRAT.getInt("NATCTA2") != 0)) {
            			intCodHist = inf.rsTGFRAT.getInt("CODHISTCTB2");
            		}
            		else {
                		if (!"queTGFCAB.sql".equals(inf.queryName) && !"queTGFLIV.sql".equals(inf.queryName)) {
                			intCodHist = inf.rsetMov.getInt("CODHISTNAT2");
                		}
                		else {
                			intCodHist = campoCalculado.CODHISTNAT2;
                		}               
            		}
            	} 
	        }
	        
	        // Falls back to the movement's CODHISTNAT column whenever no history code was found
	        // and that column exists.
	        if ((intCodHist == 0) && (inf.colunas.containsKey("CODHISTNAT")))
	        {
	        	intCodHist = inf.rsetMov.getInt("CODHISTNAT"); 
	        }

	    	// Obtém histórico padrão e o original, se houver.
	        historicoFinal.append(historicoPadrao(intCodHist));
    
	        if (dadosLanc.booSemHistCTB)
	        {
	        	historicoFinal.append(" ").append(dadosLanc.historico);
	        }
	        else
	        {
	        	historicoFinal.append(" ").append(traducao(inf.ctbVO.asString("HISTORICO"), intCodNat, intCodProj, inf.rsetMov.getLong("EMPCENCUS")));
	        }
	
	        // The financial history is never appended for the header, book or REDZ queries.
	        if (configCTBZ.isUsaHistFinanceiro() && !inf.queryName.equals("queTGFCAB.sql") && !inf.queryName.equals("queTGFLIV.sql") && !inf.queryName.equals("queREDZ.sql"))
	        {
	        	historicoFinal.append(" ").append(StringUtils.getNullAsEmpty(inf.rsetMov.getString("HISTORICO")));
	        }
        
	        if(inf.ctbVO.asString("SINTETIZA").equals("S") && configCTBZ.isConsidHist())
	    	{
	    		StringBuffer bufSintetiza = new StringBuffer("SINTETIZA");
	    		bufSintetiza.append(historicoFinal.toString().trim());
	    		historicoFinal = bufSintetiza;
	    	}
   	    }
    	// The entry is built before the optional post, which inserts what this call prepared.
    	criaTCBLAN(inf.rsetMov, intCodCR, codProjLanc, intCodHist, inf.nroUnico, historicoFinal, inf.ctbVO);


	    // Se configurado POST, já insere lcto na TCBLAN.
        if (inf.booPost)
        {
        	try 
        	{
        		BigDecimal seqNota = BigDecimal.ZERO;
        		// SEQNOTA stays zero when there is no item result set.
        		if (inf.rsTGFITE != null) seqNota =  inf.rsTGFITE.getBigDecimal("SEQNOTA");
        		queTCBLANBeforePost();
	            execTCBLANInsert();
	            queTCBLANAfterPost(seqNota);
        	} catch (Exception e) {
        		queTCBLANPostError(e);
			}
        }

        return true;
    }
    
	/**
	 * Only valid CRs are cached in lisCRs, so an invalid CR is looked up and reported again on
	 * every call. strParametro is set first so the report names the CR.
	 */
	private boolean validaCR(long intCodCR) throws Exception
    {
        dadosSistema.strCR = String.valueOf(intCodCR);

        if (!lisCRs.containsKey(dadosSistema.strCR))
	    {
            dadosLanc.strParametro              = "CR " + dadosSistema.strCR;

            // Valida existência, tipo e situação do CR.
            CentroResultado centroResultado = getCentroResultado(BigDecimal.valueOf(intCodCR));
        	if (centroResultado == null) {
                relatar("CR inexistente.");
                return false;
            } else if ("N".equals(centroResultado.getANALITICO())) {
                relatar("CR sint\u00e9tico.");
                return false;
            } else if ("N".equals(centroResultado.getATIVO())) {
                relatar("CR inativo.");
                return false;
            }
            lisCRs.put(dadosSistema.strCR, dadosSistema.strCR);
	    }

        return true;
    }
    
}
