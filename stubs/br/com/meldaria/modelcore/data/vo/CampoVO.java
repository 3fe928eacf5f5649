/* Stand-in for the platform's CampoVO: VO of the data-dictionary entity 'dd.Campo' (one field of a table). */
package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public interface CampoVO extends DynamicVO {
	/** Number of the field in the data dictionary. */
	BigDecimal getNumero();
}
