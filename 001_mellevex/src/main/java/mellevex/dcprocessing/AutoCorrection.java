/*
 * Static methods that decide whether study-table rows for orders and a study belong together, and
 * merge them when they do. Rows are read by STYIUID into Properties, and the Matching rules loaded
 * from matching.cfg propose candidates in one direction. Each proposal is confirmed by matching
 * back the other way before Merge.mergeStudies is called. correctExpiredOrders is the batch entry
 * used by both runCommand and main: it selects rows with negative MAINST, groups them by PSTYIUID
 * and passes each group to correctOrder. All collaborators are static and built once when the
 * class loads.
 */
package mellevex.dcprocessing;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imtables.IMFieldManager;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.Syslog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Properties;
import java.util.Vector;

/**
 * The auto-correction tries to identify incomplete studies.  To do
 * that, two methods can be used: a) for each order, check if a study
 * exists (correctOrder()), b) for each study, check if orders exist
 * (correctStudy()).  If a match is found, the orders are merged into
 * the study.
 *
 * The matching rules are read from matching.cfg.
 */
public class AutoCorrection extends IMScript {
    /**
     * Read from the environment when the class loads and concatenated straight into every query
     * below.
     */
    final static String m_studyTableName = IMEnvBase.getEnv("STUDYTBL");
    static Matching m_matching;
    static Merge m_merge;
    static IMFieldManager m_fm;
    static Syslog m_genLogger;
    static Syslog m_operLogger;

    static {
        // The general logger traces the matching steps, while the operational logger is only
        // handed to Merge.mergeStudies.
        m_genLogger = new Syslog("autocorrection", 0, IMEnvBase.getEnv("LOG_FACILITY"));
        m_operLogger = new Syslog("autocorrection", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));
        // Rules are loaded once per JVM, so changes to matching.cfg take effect only after a
        // restart.
        m_matching = new Matching(IMEnvBase.getEnv("CONF")+"/matching.cfg");
        m_merge = new Merge();
        m_fm = new IMFieldManager(IMEnvBase.getEnv("FIELDSTBL"),IMEnvBase.getEnv("TYPESTBL"),IMEnvBase.getEnv("STUDYTBL"));
    }
    /**
     * Get matching study orders (properties of Orders)
     * @param aOrderProps is valid pool order
     */
    static String[] findMatchingOrders(Properties aOrderProps) throws SQLException {
        // The match must hold both ways: the study's candidate orders must map back to this same
        // study. For example, if study S yields orders O1 and O2 and getMatchingStudy on their
        // rows returns S, the ids [O1, O2] are returned; if it returns T, the result is null.
        String[] foundOrders = m_matching.getMatchingOrders(aOrderProps, m_studyTableName, m_genLogger);
        if (foundOrders == null) {
            return null;
        }
        Vector aOrderVec = new Vector();
        for (int oI = 0; oI < foundOrders.length; oI++) {
            Properties otherProps = getStudyAttributes(foundOrders[oI]);
            // A single candidate without a row in the study table rejects the whole match, not
            // just that candidate.
            if (otherProps == null) {
                return null;
            }
            aOrderVec.add(otherProps);
        }
        Properties[] orderProps = (Properties [])aOrderVec.toArray(new Properties[0]);      
        String aStudyId = m_matching.getMatchingStudy(orderProps,m_studyTableName,m_genLogger);
        if (aStudyId == null) {
            return null;
        }                              
        // A study without STYIUID never equals the matched id, so it yields null.
        if (aStudyId.equals(aOrderProps.getProperty("STYIUID"))) {
           return foundOrders; 
        }       
        else {
            return null;
        }
    }
    /**
     * Get matching study Id for studies orders (attributes of studies)
     */
    static String findMatchingStudy(Properties[] orderProps) throws SQLException {
        // Returns the confirmed study id or null. Confirmation needs a parsable receive time at
        // least 15 minutes old and an exact round-trip of the order set.
        String aStudyId = m_matching.getMatchingStudy(orderProps,m_studyTableName,m_genLogger);
        if (aStudyId == null) {
            return null;
        }
        Properties otherProps = getStudyAttributes(aStudyId);
        if (otherProps == null) {
            return null;
        }
        //check receive date
        m_genLogger.syslog(7,"Matching study "+aStudyId+" Checking receive date");
        String rcvDate = otherProps.getProperty("RCVDATE","");
        String rcvTime = otherProps.getProperty("RCVTIME","");
        // The age check runs only when both RCVDATE and RCVTIME are present; a study missing
        // either skips it.
        if(!("".equals(rcvDate)||"".equals(rcvTime))) {
           long now = System.currentTimeMillis();
           long rcvDateLong;
           try {
              rcvDateLong = (new SimpleDateFormat("yyyyMMdd HHmmss")).parse(rcvDate+" "+rcvTime).getTime();
           } catch (ParseException pE) {return null;}//quit
           // The limit is 900000 ms, which is 15 minutes. A study received 10 minutes ago gives a
           // difference of 600000, so no match is made and a later run can retry.
           if((now - rcvDateLong) < 900000) {
              //receive date too near now
              return null;
           }
        }

        m_genLogger.syslog(7,"Get Matching orders to "+aStudyId);
        // Reverse step: the orders that the found study itself matches.
        String[] otherOrders = m_matching.getMatchingOrders(otherProps, m_studyTableName, m_genLogger);
        if ((otherOrders == null) || (otherOrders.length == 0)) {
            return null;
        }
        else {//check if same orders (original and studyId match)
           m_genLogger.syslog(7,"Matching Orders found for "+aStudyId+" check if the same as original ones");
           HashSet cmp1 = new HashSet();
           HashSet cmp2 = new HashSet();

           int oI = 0;
           while(oI < orderProps.length) {
              m_genLogger.syslog(7,"original order"+orderProps[oI].getProperty("STYIUID",""));
              cmp1.add(orderProps[oI].getProperty("STYIUID",""));
              oI++;
           }
           oI = 0;
           while(oI < otherOrders.length) {
              m_genLogger.syslog(7,"found order"+otherOrders[oI]);
              cmp2.add(otherOrders[oI]);
              oI++;
           }
           // Compared as sets, so order and duplicates are ignored. Originals {A, B} against found
           // {B, A} match, but against {A} they do not. An original order lacking STYIUID
           // contributes "".
           if(cmp1.equals(cmp2)) {
              m_genLogger.syslog(6,"Return matching study "+aStudyId);
              return aStudyId;
           }
           else {m_genLogger.syslog(6,"NOT matching study");
           }
        }
        return null;
    }
    /**
     * Form the study folder for the order given.
     */
    static boolean correctOrder(Properties[] orderProps) throws SQLException {
        // Returns true only when a study was matched and the merge succeeded.
        if ((orderProps == null) || (orderProps.length == 0)) {
            return false;
        }
        int oI = 0;
        String aLogStr = "";
        Vector aOldV = new Vector();
        // Collects the order ids both for the merge and for a comma-joined log text.
        while(oI < orderProps.length) {
            String aStyIUId = orderProps[oI].getProperty("STYIUID");
            aOldV.add(aStyIUId);
            aLogStr += ","+aStyIUId;
            oI++;
        }
        // Drops the leading comma; this is safe because the guard above ensures at least one
        // order.
        aLogStr = aLogStr.substring(1);
        //get potentially suitable studyid
        String[] oldUids = (String[])aOldV.toArray(new String[0]);
        String stUId = findMatchingStudy(orderProps);
        if (stUId == null) {
           m_genLogger.syslog(6, "No matching study found for orders"+aLogStr);
           return false;
        }
        else {
           m_genLogger.syslog(6, "Matching study found for orders ("+
                            "orders: "+aLogStr+"; "+
                            "study: "+stUId+")");           
        }
        // The orders' ids are merged into the matched study; the operational logger records the
        // merge.
        if (m_merge.mergeStudies(stUId,oldUids,m_fm, m_operLogger)) {
           m_genLogger.syslog(6,"Study has been autocorrected ("+
                            "order: "+aLogStr+"; "+
                            "study: "+stUId+")");           
           return true;
        }
        else {
           m_genLogger.syslog(3,"Autocorrecting study failed ("+
                            "order: "+aLogStr+"; "+
                            "study: "+stUId+")");           
           return false;
        }
    }
    /**
     * Form the study folder for the order given.
     */
    public static boolean correctOrder(String[] orderStyId) throws SQLException {
        // Looks up each id's row; one missing row returns false before any matching is tried.
        if ((orderStyId == null) || (orderStyId.length == 0)) {
            return false;
        }
        Properties prop;
        Vector aVec = new Vector();
        int oI = 0;
        while(oI < orderStyId.length) {
            prop = getStudyAttributes(orderStyId[oI]);
            if (prop == null) {
               return false;
            }
            aVec.add(prop);
            oI++;
        }
        return correctOrder((Properties[])aVec.toArray(new Properties[0]));
    }
    /**
     * Correct study with the given study properties
     */
    public static boolean correctStudy(Properties aStyProp) throws SQLException {
        String aStyUId = aStyProp.getProperty("STYIUID");
        // A null or empty result both mean no merge is attempted.
        String[] foundOrders = findMatchingOrders(aStyProp);
        String aLogStr = "";
        if ((foundOrders == null) || (foundOrders.length == 0)) {
           m_genLogger.syslog(6,"No matching orders found for study "+aStyUId);           
           return false;
        }
        else {
           int oI = 0;
           while(oI < foundOrders.length) {
              aLogStr += ","+foundOrders[oI];
              oI++;
           }           
           // Safe because the branch is only reached with at least one found order.
           aLogStr = aLogStr.substring(1);
           m_genLogger.syslog(6,"Matching orders found for study ("+
                            "order: "+aLogStr+"; "+
                            "study: "+aStyUId+")");           
        }        
        // Unlike correctOrder, the study here is the caller's own STYIUID, already confirmed by
        // findMatchingOrders.
        if (m_merge.mergeStudies(aStyUId,foundOrders, m_fm, m_operLogger)) {
           m_genLogger.syslog(6,"Study has been autocorrected ("+
                            "order: "+aLogStr+"; "+
                            "study: "+aStyUId+")");           
           return true;
        }
        else {
           m_genLogger.syslog(3,"Autocorrecting study failed ("+
                            "order: "+aLogStr+"; "+
                            "study: "+aStyUId+")");           
           return false;
        }
    }
    /**
     * Correct study with the given study id
     */
    public static boolean correctStudy(String aStyUId) throws SQLException {
        // An unknown study id returns false instead of throwing.
        Properties aStyProps = getStudyAttributes(aStyUId);
        if (aStyProps == null) {
            return false;
        }
        return correctStudy(aStyProps); 
    }
    /**
     * Get property set for study with id aStyId.
     */
    static Properties getStudyAttributes(String aStyId) throws SQLException {
        // Returns the first row's columns as Properties, or null when no row has this STYIUID.
        Properties aStyPrpt = null;        
        String queryStr = "select * from "+
              m_studyTableName+
              " WHERE STYIUID=?";        
        PreparedStatement stmt = IMEnv.getDB().prepareStatement(queryStr);
        try {
            stmt.setString(1, aStyId);
            ResultSet othRS = stmt.executeQuery();
            if (othRS.next()) {
                aStyPrpt = makePropFromRow(othRS);
            }
            othRS.close();
        } finally {
            // The statement is closed in finally, so it is released even when the query throws.
            stmt.close();
        }
        return aStyPrpt;
    }
    public static String createWhereClauseForExpiredOrders() {
        // Today's date as formatted by Helper.longToDate, compared as text against THEDATE in the
        // SQL.
        String theDate = Helper.longToDate(System.currentTimeMillis());
        // Selects orders, which have a negative MAINST, whose THEDATE is missing or not later than
        // today.
        return " WHERE MAINST<0 AND (THEDATE IS NULL OR THEDATE<='"+theDate+"')";
    }


    /**
     * Make properties from current row in resultset.
     */
    public static Properties makePropFromRow(ResultSet aRs) throws SQLException {
            Properties aPr;
            ResultSetMetaData rsMeta;
            if (aRs == null) {
                return null;
            }

            aPr = new Properties();
            rsMeta = aRs.getMetaData();
            // JDBC columns are numbered from 1, so the loop runs from 1 through the column count
            // inclusive.
            for(int fI=1;fI<=rsMeta.getColumnCount();fI++) {
                String rsCN = rsMeta.getColumnName(fI);
                String fieldVS = aRs.getString(fI);
                // SQL NULL columns are left out because Properties cannot store null values;
                // callers read them through getProperty defaults.
                if (rsCN == null || fieldVS == null) continue;
                aPr.setProperty(rsCN,fieldVS);
            }
            return aPr;
    }
    
    public static void correctExpiredOrders() throws SQLException {
        // orders with the same PSTYIUID are corrected together
        String queryStr = "select * from "+m_studyTableName + createWhereClauseForExpiredOrders() + " order by PSTYIUID"; 
        m_genLogger.syslog(7,"correctExpiredOrders(): "+queryStr);
        PreparedStatement patSbStmt = IMEnv.getDB().prepareStatement(queryStr);
        try {
        ResultSet patSbRS = patSbStmt.executeQuery();
        Vector patSbV = null;
        String lastPSTYIUID = null;
        // Example trace with rows P1, P1, P2: the first row starts group [r1], the second joins
        // it, the third flushes [r1, r2] to correctOrder and starts [r3], and the flush after the
        // loop handles [r3]. lastPSTYIUID starts as null, so the first row always starts a group.
        while (patSbRS.next()) {
            Properties styProp = makePropFromRow(patSbRS);
            if (styProp == null) continue;
            if (styProp.getProperty("PSTYIUID","").equals(lastPSTYIUID)) {
                    if (patSbV == null) continue;
                    patSbV.add(styProp);
                    continue;
            }
            else {
                if ((patSbV != null) && (!patSbV.isEmpty())) {
                    // The boolean result is ignored, so a failed group does not stop the batch; an
                    // SQLException does end it.
                    correctOrder((Properties[])patSbV.toArray(new Properties[0]));
                    patSbV.clear();
                }
                // A row without PSTYIUID is grouped under "" together with other such rows.
                lastPSTYIUID = styProp.getProperty("PSTYIUID","");
                if (patSbV == null) {
                    patSbV = new Vector();
                }
                patSbV.add(styProp);
            }
        } 
        patSbRS.close(); 
        // Flushes the last group, which has no following row to trigger it.
        if ((patSbV != null) && (!patSbV.isEmpty())) {
            correctOrder((Properties[])patSbV.toArray(new Properties[0])); 
            patSbV.clear();
        }
        } finally {
            patSbStmt.close();
        }
    }

    @Override
    protected boolean parseArguments(String[] args, Properties params) {
        // Takes no arguments and accepts any it is given.
        return true;
    }

    @Override
    protected int runCommand(Properties params, int id, IMScriptContext context) {
        try {
            // Any Throwable becomes exit code 1; normal completion gives 0.
            correctExpiredOrders();
        } catch (Throwable e) {
            return 1;
        }
        return 0;
    }

    @Override
    protected String getDisplayName(Properties params) {
        String message = "Checks if studies have been created for expired orders";
        
        return message;
    }

    /**
     * Command-line entry that runs the same batch, printing the outcome and exiting with status 1
     * on failure.
     */
    public static void main(String [] args) {
        try {
           correctExpiredOrders();
           System.out.println("Return: OK");
        } catch (Throwable eT) { System.out.println("Exception caught: "+eT.toString()); System.exit(1);}
    }

}
