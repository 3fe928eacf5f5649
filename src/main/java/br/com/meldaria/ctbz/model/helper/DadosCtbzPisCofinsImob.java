/*
 * Plain mutable data holder. Each of its five fields has a getter and setter with no checks, so
 * unset BigDecimal and Timestamp fields read as null and usarCR reads as false until it is set.
 */
package br.com.meldaria.ctbz.model.helper;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class DadosCtbzPisCofinsImob {

    private BigDecimal codEmpMovimento;
    private Timestamp dtMovimento;
    private BigDecimal codEmpContabilidade;
    private BigDecimal numLote;
    private boolean usarCR;

    public BigDecimal getCodEmpMovimento() {
        return codEmpMovimento;
    }

    public void setCodEmpMovimento(BigDecimal codEmpMovimento) {
        this.codEmpMovimento = codEmpMovimento;
    }

    public Timestamp getDtMovimento() {
        return dtMovimento;
    }

    public void setDtMovimento(Timestamp dtMovimento) {
        this.dtMovimento = dtMovimento;
    }

    public BigDecimal getCodEmpContabilidade() {
        return codEmpContabilidade;
    }

    public void setCodEmpContabilidade(BigDecimal codEmpContabilidade) {
        this.codEmpContabilidade = codEmpContabilidade;
    }

    public BigDecimal getNumLote() {
        return numLote;
    }

    public void setNumLote(BigDecimal numLote) {
        this.numLote = numLote;
    }

    public boolean isUsarCR() {
        return usarCR;
    }

    public void setUsarCR(boolean usarCR) {
        this.usarCR = usarCR;
    }

}
