/*
 * Handles PIS/COFINS credit accounting on fixed assets for one company and month. contabilizar
 * parses the JSON body and derives the month bounds from dtMovimento. It then fills the
 * BensSemConta report over the open JDBC connection. On success it stores the file in the parent
 * HTTP session and answers contabilizado N with the file's key. A ReportException instead makes it
 * post through ContabilizacaoHelper and answer contabilizado S.
 */
package br.com.meldaria.ctbz.model.facades;

import br.com.meldaria.ctbz.model.helper.ContabilizacaoHelper;
import br.com.meldaria.ctbz.model.helper.DadosCtbzPisCofinsImob;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportException;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.meldaria.util.SessionFile;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;

import java.io.InputStream;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;

public class CtbzCredPisCofinsAtivoImobSPBean implements SessionBean {

    private SessionContext ctx;

    @Override
    public void ejbActivate() throws EJBException, RemoteException {}

    public void ejbCreate() throws CreateException {}

    @Override
    public void ejbPassivate() throws EJBException, RemoteException {}

    @Override
    public void ejbRemove() throws EJBException, RemoteException {}

    public void contabilizar(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            // The key is the runtime class name, so an instance of
            // CtbzCredPisCofinsAtivoImobSPSession caches under that subclass's name.
            String chaveServletContext = this.getClass().getName();
            // Gson fills ContabilizarRequest by field name; JSON fields that are absent stay null.
            ContabilizarRequest request = new Gson().fromJson(ctx.getJsonRequestBody(), ContabilizarRequest.class);
            Timestamp dtMovimento = TimeUtils.buildTimestamp(request.dtMovimento);

            // The start and end of the month containing dtMovimento, as TimeUtils computes them,
            // become DTINI and DTFIM.
            Timestamp dtInicio = TimeUtils.getInicioPeriodo(dtMovimento, TimeUtils.TipoPeriodo.MES);
            Timestamp dtFinal = TimeUtils.getFinalPeriodo(dtMovimento, TimeUtils.TipoPeriodo.MES);


            // Looked up by empresaMovimento. This row's RAZAOSOCIAL becomes the EMPRESA report
            // parameter.
            DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKey("Empresa", request.empresaMovimento).getValueObject();

            Map<String, Object> parametrosRelatorio = new HashMap<>();
            parametrosRelatorio.put("CODEMP", request.empresaMovimento);
            parametrosRelatorio.put("DTINI", dtInicio);
            parametrosRelatorio.put("DTFIM", dtFinal);
            parametrosRelatorio.put("EMPRESA", empresaVO.asString("RAZAOSOCIAL"));

            // The template bytes are read once and kept in the servlet context, where later calls
            // in the same web application reuse them. They are held in a list because Report.load
            // takes a collection.
            Collection<byte[]> colecaoArquivos = (Collection<byte[]>) ctx.getServletContext().getAttribute(chaveServletContext);
            if(colecaoArquivos == null){
                String dirRelatorios = "WEB-INF/resources/report/BensSemConta/";
                colecaoArquivos = new ArrayList<>();
                // try-with-resources closes the resource stream even if reading it throws.
                try (InputStream modelo = ctx.getServletContext().getResourceAsStream(dirRelatorios + "bensSemConta.jrxml")) {
                    colecaoArquivos.add(IOUtils.toByteArray(modelo));
                }
                ctx.getServletContext().setAttribute(chaveServletContext, colecaoArquivos);
            }

            Report report = Report.load(colecaoArquivos);
            report.setUseVirtualization(true);
            report.getVirtualData().setNomeVisualizacao("BensSemConta");

            try{
                // fill uses the connection opened by jdbc.openSession above, so it must run before
                // the finally block closes that session.
                report.fill(parametrosRelatorio, jdbc.getConnection());
                SessionFile arquivoRelatorio = report.getVirtualData().getFileReport();

                // UIDGenerator makes each key distinct, so repeated calls in one session do not
                // overwrite earlier report files.
                String chave = "bem_sem_conta" + UIDGenerator.getNextID();
                // The file goes into the parent session under chave, the same key that is returned
                // to the caller in the body.
                HttpSession httpSessionPai = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
                httpSessionPai.setAttribute(chave, arquivoRelatorio);

                // N means nothing was posted and chave names the stored report.
                ctx.getBodyElement().setAttribute("contabilizado", "N");
                ctx.getBodyElement().setAttribute("chave", chave);


            }catch(ReportException e){
                // Reached only when fill or getFileReport throws ReportException. The posting uses
                // the request's own values, with dtMovimento itself rather than the month bounds.
                DadosCtbzPisCofinsImob dadosCtbzPisCofinsImob = new DadosCtbzPisCofinsImob();
                dadosCtbzPisCofinsImob.setCodEmpMovimento(request.empresaMovimento);
                dadosCtbzPisCofinsImob.setDtMovimento(dtMovimento);
                dadosCtbzPisCofinsImob.setCodEmpContabilidade(request.empresaContabilidade);
                dadosCtbzPisCofinsImob.setNumLote(request.numLote);
                dadosCtbzPisCofinsImob.setUsarCR(request.isUsarCR());
                ContabilizacaoHelper contabilizacaoHelper = new ContabilizacaoHelper();
                contabilizacaoHelper.procCtbCredPisCofinsAtivImob(dadosCtbzPisCofinsImob);

                // S is sent without a chave attribute, since no report file was stored.
                ctx.getBodyElement().setAttribute("contabilizado", "S");
            }

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            // Closed in reverse order of opening: the JDBC session first, then the JAPE session.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    @Override
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.ctx = ctx;
    }

    /**
     * Mirror of the JSON request body. usarCR arrives as a text flag and is turned into a boolean
     * by isUsarCR.
     */
    private static class ContabilizarRequest{
        BigDecimal empresaMovimento;
        BigDecimal empresaContabilidade;
        String dtMovimento;
        BigDecimal numLote;
        String usarCR;

        /**
         * True only for exactly "S"; null, "N" or a lowercase "s" give false.
         */
        public boolean isUsarCR(){
            if("S".equals(usarCR)){
                return true;
            }
            return false;
        }
    }
}
