package cases;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads dcfields.conf, dctables.conf and dcfldndx.conf from $CONF (copying the defaults from
 * $CASES_HOME/cfg when they are missing) into the field, table and index definition tables.
 * Afterwards the Dctables and Dcfldndx entries of the scheduler log table are copied for the
 * scheduler log archive table and the LogView and LogArchiveView views.
 *
 * Colids in dcfields.conf and dctables.conf must start with '9, except for a fixed set of
 * legacy colids.
 */
public class SqlUserFieldsAndCopiedTables
{


    /**
     * Copies the Dctables and Dcfldndx entries of the original table or view to a new name.
     * The copied Dcfldndx names get the suffix "_A".
     * @param orig name of original table or view
     * @param archive name of new table or view
     */
    private static void createCopiedTables(String orig, String archive)
    {
        String sDctablesFlat = "insert into Dctables (TABLENAME,COLID,AUTO_INC,ID_FIELD,OBSOLETES) ("
            + " select '" + archive + "', COLID, AUTO_INC, ID_FIELD, OBSOLETES"
            + " from Dctables"
            + " where TABLENAME='" + orig + "')";


        // The suffix keeps copied index names apart from the originals, e.g. NAME "LOGDATE" is
        // copied as "LOGDATE_A".
        String sDcfldndxFlat = "insert into Dcfldndx (TABLENAME,NAME,NDX,TYPE) ("
            + " select '" + archive + "', CONCAT( NAME, '_A'), NDX, TYPE"
            + " from Dcfldndx"
            + " where TABLENAME='" + orig + "')";

        try
        {
            // Both inserts use one statement. Any SQL failure aborts the run with an exception
            // that has no message, so details are only in the error log.
            Statement s = IMEnv.getDB().createStatement();
            s.executeUpdate(sDctablesFlat);
            s.executeUpdate(sDcfldndxFlat);
            s.close();
        }
        catch(SQLException e)
        {
            Helper.ERRORLOG("createCopiedTables","EXCEPTION in SQL command: '" + sDctablesFlat + "' : " + Helper.throwable2String(e));
            throw new RuntimeException();
        }



    }

    /**
     * Copies the default only when sFile is missing; an existing sFile is never overwritten. A
     * missing default or a failed copy throws.
     */
    public static void copyDefault(String sDefaultFile, String sFile)
    {
        File f = new File(sFile);
        if(!f.exists())
        {
            f = new File(sDefaultFile);
            if(!f.exists())
            {
                Helper.ERRORLOG("SqlUserFields","Default file doesn't exist: " + sDefaultFile);
                throw new RuntimeException();
            }
            try
            {
                Helper.copy(f, new File(sFile));
            }
            catch(IOException e)
            {
                Helper.ERRORLOG("SqlUserFields","Couldn't copy from: " + sDefaultFile + " to: " + sFile);
                throw new RuntimeException();
            }
        }
    }

    public static void main(String[] argv)
    {
        // Entries keep their surrounding single quotes, the form in which COLID is compared
        // against the '9 prefix. The set ends up with 94 entries: 'UDF0', ten prefixes times nine
        // digits (90), and '0RU1' to '0RU3'.
        Set<String> sUserColids = new HashSet<String>();
        // legacy colids that are accepted besides those starting with '9
        sUserColids.add("'UDF0'");
        for(int i = 1; i < 10; i++)
        {
            sUserColids.add("'UDF" + i + "'");
            sUserColids.add("'0PU" + i + "'");
            sUserColids.add("'0DU" + i + "'");
            sUserColids.add("'0FU" + i + "'");
            sUserColids.add("'0HU" + i + "'");
            sUserColids.add("'0IU" + i + "'");
            sUserColids.add("'0ZU" + i + "'");
            sUserColids.add("'0XU" + i + "'");
            sUserColids.add("'0BU" + i + "'");
            sUserColids.add("'0QU" + i + "'");
        }
        for(int i = 1; i < 4; i++)
        {
            sUserColids.add("'0RU" + i + "'");
        }

        // Start to insert User fields into Dcfields, calls SqlConfigParser
        String sFile = IMEnvBase.getEnv("CONF") + "/dcfields.conf";

        // dcfields.conf is loaded first because the dctables loop below rejects any COLID that has
        // no row in Dcfields yet.
        copyDefault(IMEnvBase.getEnv("CASES_HOME") + "/cfg/dcfields.conf", sFile);

        SqlConfigParser p = new SqlConfigParser(IMEnvBase.getEnv("FIELDSTBL"), sFile,
                                            new String[] { "ID", "COLID", "UINAME", "DBNAME", "VR", "MAXLEN",
                                                           "DICOMTAG", "CUSTOMFIELD", "ENUMVALS", "ISNOTNULL", "DEFSORT", "MODFLAG",});

        int nResult = SqlConfigParser.OK;
        // getNextLine returns OK while it has delivered a row. Any other value ends the loop, and
        // only END_OF_FILE is accepted as a normal end (checked after the loop).
        while(nResult == SqlConfigParser.OK)
        {
            nResult = p.getNextLine();
            if(nResult == SqlConfigParser.OK)
            {
            	String colid = p.getValue("COLID");
                // A missing COLID aborts the whole run, just like one that is neither '9... nor a
                // listed legacy colid.
                if (colid == null || (!colid.startsWith("'9") && !sUserColids.contains(colid)))
                {
                    Helper.ERRORLOG("SqlUserFields","Invalid colid: " + (colid==null?"null":colid) + "in file: " + sFile);
                    Helper.ERRORLOG("SqlUserFields","Colids must start with \'9 (except default legacy fields)");
                    throw new RuntimeException();
                }

                // The row is inserted only when checkIfNotExists passes for ID, DBNAME, DICOMTAG
                // and CUSTOMFIELD. Otherwise the run stops at this line and later lines are not
                // inserted.
                if(!p.checkIfNotExists(new String[] { "ID", "DBNAME", "DICOMTAG", "CUSTOMFIELD" }))
                {
                    throw new RuntimeException();
                }

                if (!p.executeInsertCommand())
                {
                    throw new RuntimeException();
                }
            }
        }
        // Rows inserted before a failure remain in the table; the run still stops here.
        if(nResult != SqlConfigParser.END_OF_FILE)
        {
            throw new RuntimeException();
        }
        Helper.DEBUG("Dcfields User Fields added");

        // Start to insert User fields into Dctables, calls SqlConfigParser
        sFile = IMEnvBase.getEnv("CONF") + "/dctables.conf";

        copyDefault(IMEnvBase.getEnv("CASES_HOME") + "/cfg/dctables.conf", sFile);

        p = new SqlConfigParser(IMEnvBase.getEnv("TABLESTBL"), sFile, new String[] { "TABLENAME", "COLID" });

        nResult = SqlConfigParser.OK;
        while(nResult == SqlConfigParser.OK)
        {
            nResult = p.getNextLine();
            if(nResult == SqlConfigParser.OK)
            {
            	String colid = p.getValue("COLID");
                if (colid == null || (!colid.startsWith("'9") && !sUserColids.contains(colid)))
                {
                    Helper.ERRORLOG("SqlUserFields","Invalid colid: " + (colid==null?"null":colid) + "in file: " + sFile);
                    Helper.ERRORLOG("SqlUserFields","Colids must start with \'9 (except default legacy fields)");
                    throw new RuntimeException();
                }


                try
                {
                    Statement s = IMEnv.getDB().createStatement();
                    boolean found;
                    try
                    {
                        // colid still carries its quotes, so it forms the SQL literal directly, e.g.
                        // COLID='9ABC'.
                        found = s.executeQuery("SELECT * FROM Dcfields where " + "COLID=" + colid).next();
                    }
                    finally
                    {
                        s.close();
                    }
                    if (!found)
                    {
                        Helper.ERRORLOG("SqlUserFields","This colid is in dctables but not in dcfields: "
                                        + colid);
                        throw new RuntimeException();
                    }
                }
                catch(SQLException e)
                {
                    Helper.ERRORLOG("SqlUserFields","EXCEPTION in colid search, colid: " + colid
                                    + ", exception:" + Helper.throwable2String(e));
                    throw new RuntimeException();
                }

                if (!p.executeInsertCommand())
                {
                    throw new RuntimeException();
                }
            }
        }
        if(nResult != SqlConfigParser.END_OF_FILE)
        {
            throw new RuntimeException();
        }
        Helper.DEBUG("Dctables User Fields added");


        // Start to insert User fields into Dcfldndx, calls SqlConfigParser
        sFile = IMEnvBase.getEnv("CONF") + "/dcfldndx.conf";

        copyDefault(IMEnvBase.getEnv("CASES_HOME") + "/cfg/dcfldndx.conf", sFile);

        p = new SqlConfigParser(IMEnvBase.getEnv("FLDNDXTBL"), sFile,
                                new String[] { "NAME", "NDX", "TABLENAME", "TYPE" });

        nResult = SqlConfigParser.OK;
        while(nResult == SqlConfigParser.OK)
        {
            nResult = p.getNextLine();
            if(nResult == SqlConfigParser.OK)
            {
                // Only NAME is checked for clashes in the index definitions.
                if (!p.checkIfNotExists(new String[] { "NAME" }))
                {
                    throw new RuntimeException();
                }

                if (!p.executeInsertCommand())
                {
                    throw new RuntimeException();
                }
            }
        }
        if(nResult != SqlConfigParser.END_OF_FILE)
        {
            throw new RuntimeException();
        }
        Helper.DEBUG("Dcfldndx User Fields added");


        // This runs after the Dcfldndx load, so the copies include the index entries just inserted
        // from dcfldndx.conf.
        createCopiedTables(IMEnvBase.getEnv("SCHEDULERLOGTBL"), IMEnvBase.getEnv("SCHEDULERLOGARCHIVETBL"));
        createCopiedTables(IMEnvBase.getEnv("SCHEDULERLOGTBL"), "LogView");
        createCopiedTables(IMEnvBase.getEnv("SCHEDULERLOGTBL"), "LogArchiveView");

    }
}
