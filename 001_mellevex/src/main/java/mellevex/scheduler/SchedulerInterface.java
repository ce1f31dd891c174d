package mellevex.scheduler;

import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.types.enumeration.IMTypeos;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;

/**
 * Access to the scheduler's orders (SCHEDULERORDERTBL) for the rest of the program. An order is
 * known by its order number, the ORDERID of the order table (colid 0ZID), which is also the
 * order number (ORDERNUM) that studies carry. Every change is written to the scheduler log
 * (SCHEDULERLOGTBL).
 */
public class SchedulerInterface
{
    /**
     * Deletes the order and its referrer and insurer links.
     *
     * @return false when the order doesn't exist or the database failed
     */
    public static boolean orderDelete(String orderNumber)
    {
        try
        {
            String state = getOrderState(orderNumber);
            delete(IMEnvBase.getEnv("SCHEDULERORDERREFERRERTBL"), orderNumber);
            delete(IMEnvBase.getEnv("SCHEDULERORDERINSURERTBL"), orderNumber);
            if (delete(IMEnvBase.getEnv("SCHEDULERORDERTBL"), orderNumber) == 0)
            {
                Helper.ERRORLOG("SchedulerInterface.orderDelete", "No order " + orderNumber);
                return false;
            }
            log(orderNumber, state, "delete");
            return true;
        }
        catch (SQLException e)
        {
            Helper.ERRORLOG("SchedulerInterface.orderDelete", Helper.throwable2String(e));
            return false;
        }
    }

    /**
     * Sets fields of the order.
     *
     * @param values colid of the order table to new value; a date-time field (VR DA_TM) takes
     *        "date_time" or just the date; the status (0ZST) takes the number or its name
     *        ("Final")
     * @return false when the order doesn't exist, a field is unknown or the database failed
     */
    public static boolean orderChangeState(String orderNumber, Properties values)
    {
        List<String> columns = new ArrayList<String>();
        List<String> params = new ArrayList<String>();
        String state = null;
        for (Enumeration<?> e = values.propertyNames(); e.hasMoreElements();)
        {
            String colid = (String) e.nextElement();
            String value = values.getProperty(colid);
            String dbName = IMBaseFieldManager.staticGetDbName(colid);
            if (dbName == null || dbName.length() == 0 || !dbName.matches("[A-Za-z0-9_]+(,[A-Za-z0-9_]+)?"))
            {
                Helper.ERRORLOG("SchedulerInterface.orderChangeState", "Unknown field " + colid);
                return false;
            }
            if ("0ZST".equals(colid) && !value.matches("-?[0-9]+"))
            {
                String number = IMTypeos.getRealValue(value);
                if (number == null)
                {
                    Helper.ERRORLOG("SchedulerInterface.orderChangeState", "Unknown status " + value);
                    return false;
                }
                value = number;
            }
            if ("0ZST".equals(colid))
            {
                state = value;
            }
            int comma = dbName.indexOf(',');
            if (comma == -1)
            {
                columns.add(dbName);
                params.add(value);
            }
            else
            {
                String[] dateTime = IMTypeDA_TM.parseDateTime(value);
                columns.add(dbName.substring(0, comma));
                params.add(dateTime[0]);
                columns.add(dbName.substring(comma + 1));
                params.add(dateTime[1]);
            }
        }
        if (columns.isEmpty())
        {
            return true;
        }
        PreparedStatement ps = null;
        try
        {
            StringBuffer sql = new StringBuffer("update " + IMEnvBase.getEnv("SCHEDULERORDERTBL") + " set ");
            for (int i = 0; i < columns.size(); i++)
            {
                sql.append(i == 0 ? "" : ", ").append(columns.get(i)).append("=?");
            }
            sql.append(" where ORDERID=?");
            ps = IMEnv.getDB().prepareStatement(sql.toString());
            for (int i = 0; i < params.size(); i++)
            {
                String p = params.get(i);
                ps.setString(i + 1, (p == null || p.length() == 0) ? null : p);
            }
            ps.setString(params.size() + 1, orderNumber);
            if (ps.executeUpdate() == 0)
            {
                ps.close();
                Helper.ERRORLOG("SchedulerInterface.orderChangeState", "No order " + orderNumber);
                return false;
            }
            ps.close();
            log(orderNumber, (state != null) ? state : getOrderState(orderNumber), "update");
            return true;
        }
        catch (SQLException e)
        {
            Helper.ERRORLOG("SchedulerInterface.orderChangeState", Helper.throwable2String(e));
            return false;
        }
        finally
        {
            Helper.closeStatement(ps);
        }
    }

    /**
     * Adds seconds (may be negative) to a date-time "yyyyMMdd_HHmmss" (or with a space instead of
     * "_"); the separator is kept. A value that is no such date-time comes back unchanged.
     */
    public static String addToDateTime(String dateTime, int seconds)
    {
        if (dateTime == null || dateTime.length() != 15 || (dateTime.charAt(8) != '_' && dateTime.charAt(8) != ' '))
        {
            return dateTime;
        }
        GregorianCalendar gc = Helper.getCalendarFromDate(dateTime.substring(0, 8) + "_" + dateTime.substring(9));
        if (gc == null)
        {
            return dateTime;
        }
        gc.add(Calendar.SECOND, seconds);
        String result = Helper.calcDayTimeStr(gc);
        return result.substring(0, 8) + dateTime.charAt(8) + result.substring(9);
    }

    /**
     * The orders with this accession number.
     *
     * @param patientId only the orders of this scheduler patient (PATIENTID); null for all
     * @param includeCancelled also the cancelled orders
     * @return the order numbers, in order; empty for a null or empty accession number; null when
     *         the database failed
     */
    public static List<String> getExistingOrders(String accessionNumber, String patientId, boolean includeCancelled)
    {
        List<String> orders = new ArrayList<String>();
        if (accessionNumber == null || accessionNumber.length() == 0)
        {
            return orders;
        }
        String sql = "select ORDERID from " + IMEnvBase.getEnv("SCHEDULERORDERTBL") + " where ORDERACCNO=?"
            + ((patientId != null) ? " and PATIENTID=?" : "")
            + (includeCancelled ? "" : " and (ORDERSTATE is null or ORDERSTATE<>" + IMTypeos.STATE_CANCELLED + ")")
            + " order by ORDERID";
        PreparedStatement ps = null;
        try
        {
            ps = IMEnv.getDB().prepareStatement(sql);
            ps.setString(1, accessionNumber);
            if (patientId != null)
            {
                ps.setString(2, patientId);
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                orders.add(rs.getString(1));
            }
            rs.close();
            ps.close();
            return orders;
        }
        catch (SQLException e)
        {
            Helper.ERRORLOG("SchedulerInterface.getExistingOrders", Helper.throwable2String(e));
            return null;
        }
        finally
        {
            Helper.closeStatement(ps);
        }
    }

    /** @return the state of the order, or null */
    static String getOrderState(String orderNumber) throws SQLException
    {
        PreparedStatement ps = IMEnv.getDB().prepareStatement("select ORDERSTATE from " + IMEnvBase.getEnv("SCHEDULERORDERTBL") + " where ORDERID=?");
        try
        {
            ps.setString(1, orderNumber);
            ResultSet rs = ps.executeQuery();
            String state = rs.next() ? rs.getString(1) : null;
            rs.close();
            ps.close();
            return state;
        }
        finally
        {
            Helper.closeStatement(ps);
        }
    }

    /** @return the number of rows of the order deleted from the table */
    static int delete(String table, String orderNumber) throws SQLException
    {
        PreparedStatement ps = IMEnv.getDB().prepareStatement("delete from " + table + " where ORDERID=?");
        try
        {
            ps.setString(1, orderNumber);
            int n = ps.executeUpdate();
            ps.close();
            return n;
        }
        finally
        {
            Helper.closeStatement(ps);
        }
    }

    /** Writes a scheduler log entry for the order: now, its state and the action. */
    static void log(String orderNumber, String state, String action) throws SQLException
    {
        GregorianCalendar now = new GregorianCalendar();
        String dateTime = Helper.calcDayTimeStr(now);
        PreparedStatement ps = IMEnv.getDB().prepareStatement("insert into " + IMEnvBase.getEnv("SCHEDULERLOGTBL")
            + " (LOGEVENTDATE, LOGEVENTTIME, LOGSTATE, ORDERID, LOGSERVER, LOGACTION, LOGLOCALDATE, LOGLOCALTIME, LOGTABLE)"
            + " values (?, ?, ?, ?, ?, ?, ?, ?, ?)");
        try
        {
            ps.setString(1, dateTime.substring(0, 8));
            ps.setString(2, dateTime.substring(9));
            ps.setString(3, state);
            ps.setString(4, orderNumber);
            ps.setString(5, DotcomConfig.selfId());
            ps.setString(6, action);
            ps.setString(7, dateTime.substring(0, 8));
            ps.setString(8, dateTime.substring(9));
            ps.setString(9, IMEnvBase.getEnv("SCHEDULERORDERTBL"));
            ps.executeUpdate();
            ps.close();
        }
        finally
        {
            Helper.closeStatement(ps);
        }
    }
}
