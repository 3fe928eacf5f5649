/*
 * Supplies the rows for HistoricoContabilizacao by running its own query over TCBHCT, newest DHCTZ
 * first and capped at 30 rows unless a session property lifts the cap. It builds dialect-specific
 * SQL containing a {where} placeholder, fills that placeholder from the finder and binds the
 * finder's values. Each row then becomes a DynamicVO with a three-part key and every mapped field
 * read through the entity's DAO. The JDBC session is opened here and closed in finally.
 */
package br.com.meldaria.ctbz.model.listener;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class HistoricoAgendamentoCRUDListener  extends CRUDServiceListenerAdapter {
    public Collection loadCustomData(FinderWrapper finder) throws Exception {

        Collection<DynamicVO> result = new ArrayList<DynamicVO>();
        JdbcWrapper jdbc = null;
        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            NativeSql sql = new NativeSql(jdbc);

            // Any non-null value of the property removes the 30-row cap; the cap holds only while
            // the property is absent.
            boolean limitSize = JapeSession.getProperty("mostrar.todos.os.historicos") == null;

            // dialeto 0: Oracle (limita com ROWNUM); demais usam TOP
            if (jdbc.getDialect() == 0) {
                    if (limitSize) {
                        // ROWNUM is applied outside the ordered subquery so the 30 rows are the
                        // newest; applying it at the same level would take 30 rows before sorting.
                        sql.appendSql("SELECT * FROM (SELECT this.* FROM TCBHCT this {where} ORDER BY this.DHCTZ DESC)");
                        sql.appendSql(" WHERE ROWNUM <= 30");
                    } else {
                        sql.appendSql("SELECT this.* FROM TCBHCT this {where} ORDER BY this.DHCTZ DESC");
                    }
            } else {
                sql.appendSql("SELECT ");
                if (limitSize) {
                    // TOP together with ORDER BY in one statement returns the 30 newest rows.
                    sql.appendSql(" TOP 30 ");
                }
                sql.appendSql(" this.* FROM TCBHCT this {where} ORDER BY this.DHCTZ DESC");

            }

            if(StringUtils.getEmptyAsNull(finder.getWhere()) != null) {
                // The finder's condition is pasted in as text, so it must use the alias "this".
                // Its ? placeholders are bound in order from getValues, so the two counts must
                // match.
                StringUtils.replaceString("{where}", " WHERE " + finder.getWhere(), sql.getSqlBuf(), true);

                for(int i = 0; i < finder.getValues().length; i++) {
                    sql.addParameter(finder.getValues()[i]);
                }
            } else {
                // The placeholder must be removed even without a filter; otherwise the literal
                // {where} would remain in the SQL.
                StringUtils.replaceString("{where}", "", sql.getSqlBuf(), true);
            }

            ResultSet rset = sql.executeQuery();
            EntityDAO dao = dwfFacade.getDAOInstance("HistoricoContabilizacao");
            Map fields = dao.getSQLProvider().getAllFieldsByName();

            while (rset.next()) {
                // recupera o valueObject completo
                DynamicVO historicoVO = (DynamicVO) dwfFacade
                        .getDefaultValueObjectInstance("HistoricoContabilizacao");

                // The key is built from NUAGENDCTZ, TIPO and DHCTZ, in that order.
                EntityPrimaryKey pk = new
                        EntityPrimaryKey(new Object[]{
                        rset.getBigDecimal("NUAGENDCTZ"), rset.getString("TIPO"), rset.getTimestamp("DHCTZ")});

                historicoVO.setPrimaryKey(pk);
                buildVoFromResultSet(historicoVO, rset, fields, dao);
                result.add(historicoVO);
            }
            NativeSql.releaseResources(sql);
        } finally {
            // Runs on both success and failure, closing the session opened above.
            JdbcWrapper.closeSession(jdbc);
        }

        return result;
    }
    /**
     * Fills the VO with every field the DAO maps, by field name, letting the DAO read and convert
     * each column from the current row.
     */
    private void buildVoFromResultSet(DynamicVO historicoVO, ResultSet rset, Map fields, EntityDAO dao)
            throws Exception {
        Iterator ite = fields.entrySet().iterator();
        while (ite.hasNext()) {
            EntityPropertyDescriptor epd = (EntityPropertyDescriptor) ((Map.Entry) ite.next()).getValue();
            String name = epd.getField().getName();
            historicoVO.setProperty(name, dao.getColumnFromResultSet(rset, epd, name));
        }
    }
}
