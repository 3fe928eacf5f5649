/*
 * Stand-in for the platform's FieldMetadataInterceptor: extension point called while the metadata
 * of a field is built, so an interceptor can add options to it.
 */
package br.com.meldaria.modelcore.metadata.interceptor;

import br.com.meldaria.modelcore.metadata.FieldMetadata;

public interface FieldMetadataInterceptor {

	void interceptMetadata(FieldMetadata field) throws Exception;
}
