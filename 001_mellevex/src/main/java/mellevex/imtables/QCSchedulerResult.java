package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.scheduler.SchedulerInterface;
import mellevex.tables.SQLResult;
import mellevex.tables.TableDescriptor;
import mellevex.util.Syslog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Lists the studies that match the where clause and classifies each by its scheduler orders. Only
 * the study UID and status are kept per row; the full record is read again for each row in
 * fillStudyPrp.
 */
public class QCSchedulerResult extends SQLResult {

    /**
     * Status codes stored in each ResultItem and exposed per row under the key "=ORM".
     */
    public static final int SCH_ORDER_NONE = 1;
    public static final int SCH_ORDER_MULTIPLE = 2;
    public static final int SCH_ORDER_NOPACS = 3;
    public static final int SCH_ORDER_STUDY = 4;

    protected static final boolean DEBUG = false;
    protected static Syslog LOGGER = new Syslog("QCMergeResult", 0, IMEnvBase.getEnv("LOG_FACILITY"));
    protected void debug(String str) { if(DEBUG) LOGGER.syslog(7, toString() + " " + str); }

    Vector<ResultItem> m_result;
    private int m_firstRow;
    private int m_countRows;
    private int m_rowCounter;
    private final Properties m_rowValues;


    /**
     * Create a QCSchedulerResult descriptor.
     * @param td TableDescriptor for a new QCSchedulerResult.
     */
    public QCSchedulerResult(TableDescriptor td)
    {
        super(td);
        
        m_sqlTable = m_fieldManager.getTableName(); // tablename
        m_result = null;
        m_rowValues = new Properties();
    }


    /**
     * @see mellevex.tables.SQLResult#createSelectFields()
     */
    protected String createSelectFields()
    {
        // all fields are selected
        return "*";
    }


    /**
     * @see mellevex.tables.SQLResult#createWhereClause()
     */
    protected String createWhereClause()
    {
        StringBuffer whereClause = new StringBuffer(256);

        // Correct for non_primary study records
        whereClause.append(" WHERE MAINST>=0 AND FOLDER='' AND (ORDERNUM IS NULL OR ORDERNUM='')");

        // Filter (filter is created within SQLFilter)
        String filterClause = "";
        Properties filters = m_tableParams.getFilters();
        // If the cast or the access filter throws, the clause built so far is still used; if
        // createFilterClause throws, no filter is added.
        try {
            filterClause = m_sqlFilter.createFilterClause(filters);
            WorklistTableParams qwtp = (WorklistTableParams) m_tableParams;
            filterClause += qwtp.getAccessFilterClause();
        } catch(Throwable t) {}   // in case of problems
        if(!"".equals(filterClause)) whereClause.append(filterClause);

        debug("WhereClause=" + whereClause);
        return whereClause.toString();
    }


    /**
     * Create the query.
     */
    protected void createQuery()
    {
        String orderClause = createOrderClause();
        String whereClause = createWhereClause();
        // Only the study UID and accession number are selected; paging is done in nextRow, not in
        // SQL.
        m_selectQuery = "select STYIUID, ACCNO from " + m_sqlTable + whereClause + orderClause;
        debug("m_selectQuery=" + m_selectQuery);

        int page = m_tableParams.getPage();
        int pageSize = m_tableParams.getPageSize();
        // Page is 1-based: page 3 with size 20 gives first row 40 and 20 rows. Without paging, -1
        // means no row limit.
        if( (page > 0) && (pageSize > 0) ) {
            m_firstRow = (page - 1) * pageSize;
            m_countRows = pageSize;
        } else {
            m_firstRow = 0;
            m_countRows = -1;
        }
        m_rowCounter = 0;
    }


    /**
     * Generate the result.
     * Execute the query and create a result vector holding the
     * scheduler order status of each study.
     * @return true if a query could be generated, otherwise false.
     */
    protected boolean generateResult()
    {
        createQuery();  // uses m_tableParams
        // -1 stays when the query fails, so the method returns false.
        m_numOfResult = -1;
        if (m_selectQuery == null) return false;

        try {
            runQuery();

            // Returns all studies which matches the where clause
            m_result = new Vector<ResultItem>(50);

            // build the vector of results:
            while (m_rs.next()) {
                String myStudy = m_rs.getString("STYIUID");
                String accessionNo = m_rs.getString("ACCNO");

                // One order lookup per listed study.
                List<String> orders = SchedulerInterface.getExistingOrders(accessionNo, null, false);

                // no orders from PACS
                if((orders != null) && (orders.size() == 0)) {
                    ResultItem packed = new ResultItem(myStudy, null, SCH_ORDER_NONE);
                    m_result.add(packed);
                    continue;
                }

                // the orders could not be read: the study is left out
                if(orders == null) continue;

                // multiple orders in PACS
                if(orders.size() > 1) {
                    ResultItem packed = new ResultItem(myStudy, orders, SCH_ORDER_MULTIPLE);
                    m_result.add(packed);
                    continue;
                }

                // one order in PACS:
                PreparedStatement stmt = IMEnv.getDB().prepareStatement("select STYIUID, MAINST from " + IMEnvBase.getEnv("STUDYTBL") + " where ORDERNUM=?");
                stmt.setString(1, orders.get(0));
                ResultSet rs = stmt.executeQuery();
                boolean other = false;
                boolean me = false;
                while(rs.next()) {
                    String studyInRs = rs.getString("STYIUID");
                    // Records with negative MAINST count as this study, as does the study itself.
                    if ((rs.getInt("MAINST") < 0) || myStudy.equals(studyInRs))
                        me = true;  // my study - doesn't count
                    else
                        other = true;  // at least one other study with this order
                }
                rs.close();
                stmt.close();

                // A study appears at most once. Another study with the order gives STUDY, no
                // record at all gives NOPACS. If only this study holds the order, no item is added
                // and the study is left out.
                if(other) {
                    ResultItem packed = new ResultItem(myStudy, orders, SCH_ORDER_STUDY);
                    m_result.add(packed);
                    continue;
                }
                
                if(!me) {
                    ResultItem packed = new ResultItem(myStudy, orders, SCH_ORDER_NOPACS);
                    m_result.add(packed);
                }
            }
            m_rs.close();

            // set the real number of studies.
            try {
                // The count is taken after studies were left out, so paging in nextRow runs over
                // this list.
                m_numOfResult = m_result.size();
            }
            catch ( java.lang.NullPointerException npe ) {
                ;
            }
        }
        // Sql exception:
        catch (SQLException sqle) {
            return false;
        }

        if(m_numOfResult < 0) return false;

        return true;
    }


    /**
     * Fill the row values of the given study.
     * @return false if no study is given, otherwise true
     */
    boolean fillStudyPrp(String study, int status)
    {
        // A null study makes nextRow return false.
        if(study==null) { DEBUG("fillStudyPrp returns null"); return false; }
        m_rowValues.clear();

        DEBUG("getStudyPrp " + study);
        DEBUG("select * from " + m_sqlTable + " where STYIUID='" + study + "'");
        Set<String> keys = IMBaseFieldManager.getColidSet(m_sqlTable);
        PreparedStatement stmt = null;
        try {
            stmt = IMEnv.getDB().prepareStatement("select * from " + m_sqlTable + " where STYIUID=?");
            stmt.setString(1, study);
            ResultSet rss = stmt.executeQuery();
            if(rss.next()) {  // for main studies this should be always true
                DEBUG("getStudyPrp next");
                for( String colId : keys) {
                    String dbKey = m_sqlFilter.getDbName(colId);    // DB Key for the column
                    // A column may map to several comma-separated DB fields. Their values are
                    // joined with underscores and null counts as empty, e.g. "x" and null give
                    // "x_".
                    StringTokenizer st = new StringTokenizer(dbKey, ",");   // Take care on multiple-field values!
                    String vs = "";
                    while(st.hasMoreTokens()) {
                        String vi = rss.getString(st.nextToken());
                        if(vi==null) vi="";
                        vs += "_" + vi;
                    }
                    if(vs.length()>0) vs = vs.substring(1);         // remove the beginning underscore
                    // Empty values are not stored, so getFieldValue returns the caller's default
                    // for them.
                    if(!"".equals(vs)) {
                        DEBUG("getStudyPrp add " + colId + " := " + vs);
                        m_rowValues.setProperty(colId, vs);
                    }
                }
            }
            rss.close();
            // The status is set even when no record was found, but not after an SQLException.
            m_rowValues.setProperty("=ORM", "" + status);
        }
        catch(SQLException sqe) { DEBUG(sqe.toString()); }
        finally {
            if(stmt != null) try { stmt.close(); } catch(SQLException sqe) { DEBUG(sqe.toString()); }
        }

        // True even if the query failed or found nothing.
        return true;
    }


    /**
     * @see mellevex.tables.SQLResult#nextRow()
     */
    protected boolean nextRow()
    {
        if(m_result==null) return false;

        boolean nextVal = false;

        // skip not interesting records
        while(m_rowCounter<m_firstRow) m_rowCounter++;

        if(m_rowCounter>=m_numOfResult) return false;
        if((m_countRows!=-1)&&(m_rowCounter>=(m_firstRow+m_countRows))) return false;

        m_rowValues.clear();
        try{
            ResultItem ri = m_result.get(m_rowCounter);
            nextVal = fillStudyPrp(ri.getStudy(), ri.getStatus());
        }
        catch(Throwable tr) { nextVal = false; } 
        // The counter advances even when filling the row fails.
        m_rowCounter++;
   
        return nextVal;
    }


    /**
     * @see mellevex.tables.SQLResult#getFieldValue(String, String)
     */
    protected String getFieldValue(String key, String defValue)
    {
        // Before a query has run, null is returned regardless of the row values.
        if(m_rs == null) return null;
        String value = m_rowValues.getProperty(key);
        return (value == null) ? defValue : value;
    }


    /**
     * @see mellevex.tables.SQLResult#getFieldValues(String)
     */
    protected String[] getFieldValues(String key)
    {
        String value = getFieldValue(key, null);
        if(value == null) return null;
        return new String[]{value};
    }


    /**
     * @see mellevex.tables.AbstractResult#getDebug()
     */
    public String getDebug()
    {
        return super.getDebug() + "[" + m_selectQuery + "]";
    }


    /**
     * @see mellevex.tables.AbstractResult#getIDFields()
     */
    public String[] getIDFields()
    {
        return new String[] {"SYUI"};
    }
    

    /**
     * The class represents a member of the result vector.
     */
    class ResultItem {
        String m_study;             // StudyUID, key for the result
        List<String> m_orders;      // list of orders
        int m_status;               // status as explained above
        
        ResultItem(String myStudy, List<String> orders, int status) {
            m_study = myStudy;
            m_orders = orders;
            m_status = status;
        }
        
        public String getStudy() { return m_study; }

        public List<String> getOrders() { return m_orders; }
        
        public int countOrders() { return (m_orders==null)?0:m_orders.size(); }
        
        public int getStatus() { return m_status; }
    }
}
