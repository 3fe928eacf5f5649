/*
 * Adds extra entries to the option list of the CODCTACTB field on the ParametroContabilizacao
 * entity when its metadata is served. It finds the field's number in the data dictionary and
 * fetches that field's option map. It then adds one nature option, chosen from three system
 * parameters, and one option for each partner or product additional column that matches the
 * account pattern. The dataset is returned unchanged whenever the field, the entity's options or
 * the field's option map is absent.
 */
package br.com.meldaria.ctbz.model.listener;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.CRUDUtils;
import br.com.meldaria.modelcore.util.DataSet;
import br.com.meldaria.modelcore.util.DataSetEntity;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class ContabilizacaoTopCRUDListener extends CRUDServiceListenerAdapter {
    /**
     * String.matches tests the whole name, e.g. AD_CODCTACTB07; the twelve-character prefix puts
     * the two digits at indexes 12 and 13.
     */
    private static final String ADICIONAL_CODCTACTB = "AD_CODCTACTB+[0-9]{2}";

    public DataSet interceptMetadata(DataSet dataSetMetadata, Element xmlMetadata)
            throws Exception {

        // Looks up the dictionary entry for column CODCTACTB of table TGFCTB; its number is the
        // key into optionsByField.
        Object[] params = {"TGFCTB", "CODCTACTB"};
        Collection campos = EntityFacadeFactory.getCoreFacade().
                findByDynamicFinderAsVO(new FinderWrapper("dd.Campo", "this.nomeTabela = ? AND this.nome = ?", params));

        if (campos.isEmpty())
            return dataSetMetadata;

        // Only the first matching dictionary entry is used.
        CampoVO campoVO = (CampoVO) campos.iterator().next();

        DataSetEntity entityMetadata = (DataSetEntity) dataSetMetadata.getEntities().get("ParametroContabilizacao");
        Map optionsByField = entityMetadata.getOptionsByField();
        if (optionsByField.isEmpty())
            return dataSetMetadata;

        // This map belongs to the returned dataset and is changed in place, so every put below
        // shows up in the result.
        Map options = (Map) optionsByField.get(campoVO.getNumero());

        if (options == null)
            return dataSetMetadata;

        CRUDUtils.OpcaoCampo opcaoCampo = null;
        String valor = null;
        String opcao = null;

        /*verifica se o cliente utiliza natureza por empresa, por CR/conta bancaria ou por projeto*/
        boolean utilizaNatPorEmpresa = MGECoreParameter
                .getParameterAsBoolean("fin.utiliza.natureza.por.empresa");
        boolean utilizaNatPorCRCtaBancaria = MGECoreParameter
                .getParameterAsBoolean("mgefin.relacao.natureza.conta.bancaria");
        boolean utilizaNatPorProjeto = MGECoreParameter
                .getParameterAsBoolean("mgectbz.usa.relacao.natureza.projeto");

        // Per company takes priority. Per project applies only when per CR/bank account is off.
        // Every other case gets NATXCR: for example, company false, CR true and project true gives
        // NATXCR, and all three false also gives NATXCR.
        if (utilizaNatPorEmpresa) {
            opcaoCampo = new CRUDUtils.OpcaoCampo();
            valor = "NATXEMP";
            opcao = "Natureza por Empresa";

        } else if (!utilizaNatPorCRCtaBancaria && utilizaNatPorProjeto) {
            if(utilizaNatPorProjeto) {
                opcaoCampo = new CRUDUtils.OpcaoCampo();
                valor = "NATXPROJ";
                opcao = "Natureza por Projeto";
            }
        } else {
            opcaoCampo = new CRUDUtils.OpcaoCampo();
            valor = "NATXCR";
            opcao = "Natureza por CR";
        }

        if(opcaoCampo != null) {
            opcaoCampo.setValor(valor);
            opcaoCampo.setOpcao(opcao);
            // Keyed by the value, so an option already present with the same key is replaced.
            options.put(valor, opcaoCampo);
        }

        List<String> camposAdicionaisParceiro = DataDictionaryUtils.buscaCamposAdicionais("TGFPAR");
        // Each partner column yields two options, e.g. AD_CODCTACTB03 gives AD_PARC03 "Conta
        // Adicional 03 do Parceiro" and AD_PARCTR03 "Conta Adicional 03 da Transportadora".
        adicionaCamposAdicionais(camposAdicionaisParceiro, "AD_PARC", "do Parceiro", options);
        adicionaCamposAdicionais(camposAdicionaisParceiro, "AD_PARCTR", "da Transportadora", options);

        List<String> camposAdicionaisProduto = DataDictionaryUtils.buscaCamposAdicionais("TGFPRO");
        adicionaCamposAdicionais(camposAdicionaisProduto, "AD_PROD", "do Produto", options);

        return dataSetMetadata;
    }

    private void adicionaCamposAdicionais(List<String> camposAdicionais, String adCampo, String tipo, Map options) {
        String valor = null;
        for (String campo: camposAdicionais) {
            if (campo.matches(ADICIONAL_CODCTACTB)) {
                CRUDUtils.OpcaoCampo opcao = new CRUDUtils.OpcaoCampo();
                // Appends the column's two-digit suffix to the prefix; names that fail the pattern
                // are skipped, so the substring never runs on a shorter name.
                valor = adCampo + campo.substring(12, 14);
                opcao.setValor(valor);
                opcao.setOpcao("Conta Adicional " + campo.substring(12, 14) + " " + tipo);
                options.put(valor, opcao);
            }
        }
    }

}
