/* Stand-in for the platform's field metadata: the option list of a field can be extended. */
package br.com.meldaria.modelcore.metadata;

public interface FieldMetadata {
	/** Adds (or replaces) the option 'value' with its label. */
	void addOption(String value, String label);
}
