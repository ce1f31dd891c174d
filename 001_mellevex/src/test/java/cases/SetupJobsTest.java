/*
 * Runs the installation's command-line jobs through their main method on the test database and
 * checks the rows and files they leave. Each test first clears or seeds the tables and writes the
 * conf files the job reads, because the database is shared with other tests. The rights job is run
 * twice to show that Env.RIGHTSVERSION keeps it from applying more than once. The user-field test
 * deletes its conf files at the end, so later jobs do not load them.
 */
package cases;

import mellevex.TestSupport;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import org.junit.Test;

import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The installation's command-line jobs, run through their main on the test database.
 */
public class SetupJobsTest
{
    @Test
    public void updateRightsAddsTheNewRightsOnce() throws Exception
    {
        // Env starts at RIGHTSVERSION 0, so the rights upgrade is due.
        TestSupport.clear("Env", "Access");
        TestSupport.sql("insert into Env (RIGHTSVERSION) values (0)");
        TestSupport.sql("insert into Access (ID, RIGHTS) values ('reader', 'R'), ('admin', 'A')");
        // The second run must change nothing: reader ends as RJKT rather than having the letters
        // added twice, admin keeps A, and RIGHTSVERSION becomes 1.
        TestSupport.runMain(UpdateRights.class);
        TestSupport.runMain(UpdateRights.class);
        assertEquals("RJKT", TestSupport.rows("select RIGHTS from Access where ID='reader'").get(0)[0]);
        assertEquals("A", TestSupport.rows("select RIGHTS from Access where ID='admin'").get(0)[0]);
        assertEquals("1", TestSupport.rows("select RIGHTSVERSION from Env").get(0)[0]);
    }

    @Test
    public void updateRightsOnAnEmptyEnvAddsTheNewRightsOnce() throws Exception
    {
        TestSupport.clear("Env", "Access");
        // Env has no row at all here; the job still upgrades once and leaves an Env row with
        // RIGHTSVERSION 1.
        TestSupport.sql("insert into Access (ID, RIGHTS) values ('reader', 'R')");
        TestSupport.runMain(UpdateRights.class);
        TestSupport.runMain(UpdateRights.class);
        assertEquals("RJKT", TestSupport.rows("select RIGHTS from Access where ID='reader'").get(0)[0]);
        assertEquals("1", TestSupport.rows("select RIGHTSVERSION from Env").get(0)[0]);
    }

    @Test
    public void archiveTablesMovesOldLogRows() throws Exception
    {
        TestSupport.clear("Env", "SchedulerLog", "SchedulerLogArchive");
        TestSupport.sql("insert into Env (RIGHTSVERSION) values (1)");
        // SchedulerLog = 10 keeps ten days of log rows: the 20000101 row moves to
        // SchedulerLogArchive and today's row stays.
        Helper.writeTextFile(TestSupport.dir("CONF") + "/archivetables.conf", "SchedulerLog = 10\n");
        TestSupport.sql("insert into SchedulerLog (LOGEVENTDATE, LOGACTION) values ('20000101', 'old'), (?, 'new')",
                        Helper.calcDayStr(new GregorianCalendar()));
        TestSupport.runMain(ArchiveTables.class);
        assertEquals("new", TestSupport.rows("select LOGACTION from SchedulerLog").get(0)[0]);
        List<String[]> archived = TestSupport.rows("select LOGACTION from SchedulerLogArchive");
        assertEquals(1, archived.size());
        assertEquals("old", archived.get(0)[0]);
        GregorianCalendar cut = new GregorianCalendar();
        cut.add(GregorianCalendar.DAY_OF_YEAR, -10);
        // The cutoff, today minus 10 days written by calcDayStr, ends up in Env.LOGTIMESTAMP.
        assertEquals(Helper.calcDayStr(cut), TestSupport.rows("select LOGTIMESTAMP from Env").get(0)[0]);
    }

    @Test
    public void userFieldsAreLoadedAndViewsMade() throws Exception
    {
        // Removes rows left by earlier runs: site fields have COLIDs starting with 9, and the job
        // recreates the archive and view table entries and the WARD index.
        TestSupport.sql("delete from Dcfields where COLID like '9%'");
        TestSupport.sql("delete from Dctables where COLID like '9%' or TABLENAME in ('SchedulerLogArchive', 'LogView', 'LogArchiveView')");
        TestSupport.sql("delete from Dcfldndx where NAME='WARD'");
        String conf = TestSupport.dir("CONF").getPath();
        // One field line in the dcfields.conf column layout, preceded by a # comment line.
        Helper.writeTextFile(conf + "/dcfields.conf", "# ward\nNULL,'9WRD','Ward','STYDESC2','LO',64,'0038,0300','','',0,'',''\n");
        Helper.writeTextFile(conf + "/dctables.conf", "'Dcstudy','9WRD'\n");
        Helper.writeTextFile(conf + "/dcfldndx.conf", "'WARD','STYDESC2','Dcstudy','INDEX'\n");
        TestSupport.runMain(SqlUserFieldsAndCopiedTables.class);
        assertEquals("STYDESC2", TestSupport.rows("select DBNAME from Dcfields where COLID='9WRD'").get(0)[0]);
        assertEquals(1, TestSupport.rows("select * from Dctables where TABLENAME='Dcstudy' and COLID='9WRD'").size());
        // LogView is given as many Dctables rows as SchedulerLog has.
        assertEquals(TestSupport.rows("select * from Dctables where TABLENAME='SchedulerLog'").size(),
                     TestSupport.rows("select * from Dctables where TABLENAME='LogView'").size());

        // SqlViews' System.out is captured. Each view is then checked against its base by row
        // count, with Dcobject_Serie holding one row per distinct study and series pair.
        String out = TestSupport.runMain(SqlViews.class);
        assertTrue(out, out.contains("Creating view LogView"));
        assertEquals(TestSupport.rows("select * from SchedulerLogArchive").size(),
                     TestSupport.rows("select * from LogArchiveView").size());
        assertEquals(TestSupport.rows("select distinct STYIUID, SERIUID from Dcobject").size(),
                     TestSupport.rows("select STYIUID, SERIUID from Dcobject_Serie").size());

        // A field whose COLID is not a site one stops the load.
        TestSupport.sql("delete from Dcfields where COLID like '9%'");
        // PANM does not start with 9, so the load must throw; main is invoked by reflection, so
        // the exception arrives wrapped in InvocationTargetException.
        Helper.writeTextFile(conf + "/dcfields.conf", "NULL,'PANM','Name','PNAME2','PN',64,'','','',0,'',''\n");
        try
        {
            TestSupport.runMain(SqlUserFieldsAndCopiedTables.class);
            fail("a system colid was accepted");
        }
        catch (java.lang.reflect.InvocationTargetException e)
        {
            assertTrue(e.getCause() instanceof RuntimeException);
        }
        // The conf files are deleted so that later runs of the job do not load these fields.
        new java.io.File(conf + "/dcfields.conf").delete();
        new java.io.File(conf + "/dctables.conf").delete();
        new java.io.File(conf + "/dcfldndx.conf").delete();
    }

    @Test
    public void setDefaultCategoriesMarksLocalHosts() throws Exception
    {
        TestSupport.clear("Target");
        TestSupport.sql("insert into Target (ID, HOST, TYPE) values ('near', '10.1.2.3', 'D'), ('far', '192.168.7.7', 'D'), ('named', 'pacs.example', 'D')");
        Helper.writeTextFile(IMEnvBase.getEnv("CONF") + "/localIPs.cfg", "# local nets\n10.1.0.0/16\n");
        TestSupport.runMain(SetDefaultCategories.class);
        // A host in a listed local net gets category 2; the others, including the host name, get
        // 1.
        assertEquals("2", TestSupport.rows("select CATEGORYID from Target where ID='near'").get(0)[0]);
        assertEquals("1", TestSupport.rows("select CATEGORYID from Target where ID='far'").get(0)[0]);
        assertEquals("1", TestSupport.rows("select CATEGORYID from Target where ID='named'").get(0)[0]);
    }
}
