/* Stand-in for the platform's PersistentLocalEntity: handle on one stored row of an entity. */
package br.com.meldaria.jape.bmp;

import br.com.meldaria.jape.vo.EntityVO;

import java.sql.SQLException;

public interface PersistentLocalEntity {
	/** The row's current value object. */
	EntityVO getValueObject();

	/** Writes the value object back to the row (update by the row's primary key). */
	void setValueObject(EntityVO vo) throws SQLException;
}
