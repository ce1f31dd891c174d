package mellevex.dcprocessing;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.Syslog;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Matches orders (study table rows with MAINST&lt;0) with received studies (MAINST&gt;=0) by the
 * rules of a config file (matching.cfg). Each line of it is a rule: the columns of the study
 * table, separated by commas, whose values must be equal, e.g. "PID,ACCNO"; '#' starts a
 * comment. The rules are tried in their order; a rule applies to a record that has a value in
 * each of its columns, and the first applying rule that finds something decides. Only worklist
 * rows count (FOLDER='', not deleted). Without the file the shipped default
 * ($CLASSES_HOME/mellevex/dcprocessing/matching.cfg) is used.
 */
public class Matching
{
    File m_configFile;
    long m_configFileTime;
    List<String[]> m_rules;

    public Matching(String configFile)
    {
        m_configFile = new File(configFile);
        if (!m_configFile.exists())
        {
            m_configFile = new File(IMEnvBase.getEnv("CLASSES_HOME") + "/mellevex/dcprocessing/matching.cfg");
        }
        m_rules = new ArrayList<String[]>();
    }

    /** (Re)reads the rules when the file changed. */
    synchronized List<String[]> getRules()
    {
        if (m_configFile.lastModified() != m_configFileTime)
        {
            List<String[]> rules = new ArrayList<String[]>();
            String text = Helper.readTextFile(m_configFile.getAbsolutePath());
            if (text == null)
            {
                Helper.ERRORLOG("Matching", "Cannot read " + m_configFile);
            }
            else
            {
                StringTokenizer lines = new StringTokenizer(text, "\n");
                while (lines.hasMoreTokens())
                {
                    String line = lines.nextToken();
                    if (line.indexOf('#') != -1)
                    {
                        line = line.substring(0, line.indexOf('#'));
                    }
                    List<String> columns = new ArrayList<String>();
                    StringTokenizer st = new StringTokenizer(line, ", \t\r");
                    while (st.hasMoreTokens())
                    {
                        String column = st.nextToken();
                        if (!column.matches("[A-Za-z0-9_]+"))
                        {
                            Helper.ERRORLOG("Matching", "Invalid column " + column + " in " + m_configFile);
                            columns.clear();
                            break;
                        }
                        columns.add(column);
                    }
                    if (!columns.isEmpty())
                    {
                        rules.add(columns.toArray(new String[0]));
                    }
                }
            }
            m_rules = rules;
            m_configFileTime = m_configFile.lastModified();
        }
        return m_rules;
    }

    /**
     * @param study the columns of a study row
     * @return the STYIUIDs of the orders matching the study, or null if none
     */
    public String[] getMatchingOrders(Properties study, String table, Syslog log) throws SQLException
    {
        for (String[] rule : getRules())
        {
            TreeSet<String> found = find(rule, study, table, "MAINST<0", log);
            if (found != null && !found.isEmpty())
            {
                return found.toArray(new String[0]);
            }
        }
        return null;
    }

    /**
     * @param orders the columns of order rows
     * @return the STYIUID of the one study matching the orders, or null if there is none or more
     *         than one
     */
    public String getMatchingStudy(Properties[] orders, String table, Syslog log) throws SQLException
    {
        for (String[] rule : getRules())
        {
            TreeSet<String> found = new TreeSet<String>();
            for (int i = 0; i < orders.length; i++)
            {
                TreeSet<String> studies = find(rule, orders[i], table, "MAINST>=0", log);
                if (studies != null)
                {
                    found.addAll(studies);
                }
            }
            if (found.size() == 1)
            {
                return found.first();
            }
            if (found.size() > 1)
            {
                log.syslog(6, "Orders match several studies by " + String.join(",", rule) + ": " + found);
                return null;
            }
        }
        return null;
    }

    /**
     * @return the STYIUIDs of the rows of the kind given that equal the record in the rule's
     *         columns; null if the record lacks a value for the rule
     */
    TreeSet<String> find(String[] rule, Properties record, String table, String kind, Syslog log) throws SQLException
    {
        StringBuffer sql = new StringBuffer("select STYIUID from " + table + " where " + kind
            + " and FOLDER='' and Dcstudy_D='no' and STYIUID<>?");
        for (int i = 0; i < rule.length; i++)
        {
            String value = record.getProperty(rule[i], "");
            if (value.length() == 0)
            {
                return null;
            }
            sql.append(" and ").append(rule[i]).append("=?");
        }
        log.syslog(7, "Matching: " + sql + " for " + record.getProperty("STYIUID"));
        PreparedStatement ps = IMEnv.getDB().prepareStatement(sql.toString());
        ps.setString(1, record.getProperty("STYIUID", ""));
        for (int i = 0; i < rule.length; i++)
        {
            ps.setString(i + 2, record.getProperty(rule[i]));
        }
        TreeSet<String> found = new TreeSet<String>();
        ResultSet rs = ps.executeQuery();
        while (rs.next())
        {
            found.add(rs.getString(1));
        }
        rs.close();
        ps.close();
        return found;
    }
}
