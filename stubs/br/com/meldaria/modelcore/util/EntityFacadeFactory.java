/* Stand-in for the platform's facade factory: both facades are the stand-in ORM over the entity dictionary. */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;

public class EntityFacadeFactory {
	private static final EntityFacade FACADE = new EntityFacade();

	public static EntityFacade getDWFFacade() {
		return FACADE;
	}

	/** Facade of the core/data-dictionary entities ('dd.Campo' over TDDCAM); same dictionary. */
	public static EntityFacade getCoreFacade() {
		return FACADE;
	}
}
