/*
 * Before a record is inserted or updated, this listener replaces its CONFIG character data with
 * the Base64-decoded text, so both write paths share one decoding step.
 */
package br.com.meldaria.ctbz.model.helper;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.StringUtils;

public class AgendamentoTarefaCrudListener extends CRUDServiceListenerAdapter {

    public AgendamentoTarefaCrudListener() {
        super();
    }

    public void beforeInsert(DynamicVO vo) throws Exception {
        decodeConfig(vo);
    }

    public void beforeUpdate(DynamicVO vo) throws Exception {
        decodeConfig(vo);
    }

    /**
     * A null CONFIG leaves the record untouched, and empty text is written back as is. Otherwise
     * the Base64 text is decoded to bytes and read as ISO-8859-1, which maps each byte to exactly
     * one character.
     */
    private void decodeConfig(DynamicVO vo) throws Exception {
        char[] configCLob = vo.asClob("CONFIG");

        if (configCLob == null) {
            return;
        }
        String config = new String(configCLob);
        if (StringUtils.getEmptyAsNull(config) != null) {
            config = new String(Base64Impl.decode(config), "ISO-8859-1");
        }

        vo.setProperty("CONFIG", config.toCharArray());
    }

}
