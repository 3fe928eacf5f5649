/* Stand-in for the platform's EntityVO: value-object type of the ORM signatures. */
package br.com.meldaria.jape.vo;

public interface EntityVO {
}
