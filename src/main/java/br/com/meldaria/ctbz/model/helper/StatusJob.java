/*
 * Groups one-letter status codes as String constants. Because the interface extends Serializable,
 * any class implementing it is serializable too.
 */
package br.com.meldaria.ctbz.model.helper;

import java.io.Serializable;


public interface StatusJob extends Serializable {
    /**
     * Each constant is a distinct single letter, so a stored one-character status maps back to
     * exactly one name.
     */
    public static final String EM_EXECUCAO       = "E";
    public static final String AGUARDANDO_EXECUCAO      = "A";
    public static final String INICIANDO         = "I";
    public static final String FINALIZANDO       = "X";
    public static final String FINANCEIRO        = "F";
    public static final String SINTETIZANDO      = "S";
    public static final String BAIXA             = "B";
    public static final String MBC               = "M";
    public static final String NOTA              = "N";
    public static final String REDZ              = "Z";
    public static final String RENEG             = "R";
    public static final String JURO_MULTA        = "J";
    public static final String JURO_AVP          = "P";
}
