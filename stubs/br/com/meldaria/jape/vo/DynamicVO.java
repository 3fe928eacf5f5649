/* Stand-in for the platform's DynamicVO: row value object addressed by property name (dotted names
 * navigate relations, e.g. 'Empresa.NOMEFANTASIA'). */
package br.com.meldaria.jape.vo;

import br.com.meldaria.jape.dao.EntityPrimaryKey;

import java.math.BigDecimal;
import java.sql.Timestamp;

public interface DynamicVO extends EntityVO {
	BigDecimal asBigDecimal(String name);

	BigDecimal asBigDecimalOrZero(String name);

	String asString(String name);

	Timestamp asTimestamp(String name);

	int asInt(String name);

	long asLong(String name);

	double asDouble(String name);

	boolean asBoolean(String name);

	char[] asClob(String name);

	DynamicVO asDymamicVO(String relation);

	Object getProperty(String name);

	void setProperty(String name, Object value);

	void setPrimaryKey(EntityPrimaryKey pk);

	void setAceptTransientProperties(boolean accept);
}
