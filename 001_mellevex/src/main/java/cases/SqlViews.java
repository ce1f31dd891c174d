/*
 * Drops every view listed in information_schema.views, then rebuilds views from
 * $CASES_HOME/cfg/Views.prp. Property keys are grouped by the text after their first underscore,
 * giving one ViewDesc per view name. Views are then created in ascending level order, with name
 * breaking ties. A generated view takes its column list from the Dcfields rows linked to its name
 * in Dctables; a plain view runs its configured query unchanged. Failed drops and failed creates
 * are printed and skipped, but an invalid definition thrown by ViewDesc ends the run.
 */
package cases;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class SqlViews {

    public static void main(String[] args) {
        // Out with the old.
        try (Statement stmt = IMEnv.getDB().createStatement()) {
            ResultSet rs = stmt.executeQuery("SELECT table_name FROM information_schema.views");
            while (rs.next())
            {
                String view = rs.getString("table_name");
                try (Statement drop = IMEnv.getDB().createStatement())
                {
                    drop.executeUpdate("Drop View "+view);
                } catch (SQLException e)
                {
                    System.out.println("SqlViews: failed to drop view " + view);
                }
            }
            rs.close();
        } catch (SQLException e)
        {
            System.out.println("SqlViews: failed to query views");
        }
        // In with the new.
        String sFile = IMEnvBase.getEnv("CASES_HOME")+"/cfg/Views.prp";
        IMProperties props = new IMProperties();
        props.recRead(sFile);
        Set<String> fNames = new HashSet<String>();
        SortedSet<ViewDesc> todo = new TreeSet<ViewDesc>(); // Ordered by level, then name.
        for (Object key : props.keySet()) {
            String property = key.toString();
            int underscore = property.indexOf('_');
            if (underscore <0) {
                System.out.println("SqlViews: Skipping malformed property: " + property);
                continue;
            }
            // For example, "query_LogView" and "level_LogView" both give "LogView", and "type_A_B"
            // gives "A_B".
            String viewname = property.substring(underscore+1);
            if (fNames.contains(viewname)) {
                // Every key of one view maps to the same name, so the definition is built once
                // from all its keys together.
                continue; // Make sure each view is checked only once.
            }
            fNames.add(viewname);
            todo.add(new ViewDesc(props, viewname));
        }
        for (ViewDesc view : todo) {
            System.out.println("SqlViews: Creating view " + view.m_sName);
            String sQuery = view.m_sQuery;
            try (Statement stmt = IMEnv.getDB().createStatement()) {
                // The column list is every DBNAME from the natural join of Dcfields and Dctables
                // whose TABLENAME equals the view name. For example, DBNAMEs X and Y with source
                // Orders give "CREATE VIEW v AS SELECT X,Y FROM Orders".
                if (view.m_bGenerated) {
                    StringBuffer sbNames = new StringBuffer();
                    sQuery = "SELECT DBNAME FROM Dcfields natural join Dctables where TABLENAME='" + view.m_sName + "'";
                    ResultSet rs = stmt.executeQuery(sQuery);
                    if (!rs.next()) {
                        System.out.println("SqlViews: Creating view " + view.m_sName
                                           + " (" + sQuery +") failed: no fields in Dctables found.");
                        continue;
                    }
                    sbNames.append(rs.getString("DBNAME"));
                    while(rs.next()) {
                        sbNames.append("," + rs.getString("DBNAME"));
                    }
                    rs.close();
                    sQuery = "CREATE VIEW " + view.m_sName + " AS "
                            + "SELECT " + sbNames + " FROM " + view.m_sQuery;
                }
                // For a plain view the configured query is executed as the whole statement, so it
                // must be the complete CREATE VIEW command.
                stmt.executeUpdate(sQuery);
            } catch (SQLException e)
            {
                // sQuery holds the last statement tried, so for a generated view it may be either
                // the column lookup or the CREATE VIEW.
                System.out.println("SqlViews: Creating view " + view.m_sName
                                   + " (" + sQuery +") failed:");
                e.printStackTrace();

            }
        }
    }

}
