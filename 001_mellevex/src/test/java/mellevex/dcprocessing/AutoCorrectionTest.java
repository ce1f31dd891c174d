/*
 * Checks the auto-correction run that merges expired orders into the received studies they match.
 * receive() writes a DICOM object under STUDY_DATA, registers it with Dcreg and backdates its
 * receive time. order() inserts a bare order row, and row() reads back the deletion flag and the
 * order fields. The test builds four studies and five orders and runs AutoCorrection as a main
 * program. It checks which rows were merged and, with dcmdump, which values reached the stored
 * object, then backdates the recent study and runs the same class again as a task.
 */
package mellevex.dcprocessing;

import cases.Dcreg;
import mellevex.TestSupport;
import mellevex.dicom.DicomParserTest;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The auto-correction (bin/run mellevex.dcprocessing.AutoCorrection, and the same as a task):
 * expired orders are merged into the received study they match by matching.cfg (PID,ACCNO).
 */
public class AutoCorrectionTest
{
    /**
     * Suffixing the current time keeps each run's UIDs distinct, so rows or files left by an
     * earlier run do not collide with this one.
     */
    static final String ROOT = "1.2.15.7" + System.currentTimeMillis();

    /** A study received and registered, its receive time set to the given minutes ago. */
    static void receive(String study, String pid, String accNo, int minutesAgo) throws Exception
    {
        String sop = study + ".1.1";
        // The patient ID (0010,0020) and accession number (0008,0050) are appended to the image
        // text, giving the study the PID and ACCNO that an order is matched on.
        DicomParserTest.dcm(new File(IMEnvBase.getEnv("STUDY_DATA"), study), sop, DicomParserTest.image(study, study + ".1", sop)
            + "(0010,0020) LO [" + pid + "]\n(0008,0050) SH [" + accNo + "]\n");
        assertTrue(ReferenceCounter.createReference("OBJECTFILE", study + "/" + sop, "dcreg"));
        String[] args = { "-s", study, "-f", sop };
        Dcreg reg = new Dcreg();
        // Registration must report 0; cleanup is then called with the same arguments.
        assertEquals(0, reg.run(args, 0, "1", "1"));
        reg.cleanup(args);
        // minutesAgo is scaled by 60000L to milliseconds as a long, so 60 moves the receive time
        // back 3 600 000 ms, one hour, and large values cannot overflow int.
        long rcv = System.currentTimeMillis() - minutesAgo * 60000L;
        TestSupport.sql("update Dcstudy set RCVDATE=?, RCVTIME=? where STYIUID=?", Helper.longToDate(rcv), Helper.longToTime(rcv), study);
    }

    static void order(String uid, String pid, String accNo, String theDate) throws Exception
    {
        // MAINST -1 is used for order rows, as in the other tests here; the group UID is uid +
        // ".0" and the order number "O" + accNo, so accession A1 reads OA1 in the checks.
        TestSupport.sql("insert into Dcstudy (STYIUID, SRCSTUDY, PSTYIUID, MAINST, PNAME, PID, ACCNO, ORDERNUM, THEDATE, STYDESC)"
            + " values (?, ?, ?, -1, 'Doe^John', ?, ?, ?, ?, 'Head CT')", uid, uid, uid + ".0", pid, accNo, "O" + accNo, theDate);
    }

    static String row(String uid) throws Exception
    {
        // Only the first row with that UID is read, printed like [no, <uid>.11.0, OA1, Head CT];
        // get(0) throws if no row has the UID.
        return Arrays.toString(TestSupport.rows("select Dcstudy_D, PSTYIUID, ORDERNUM, STYDESC from Dcstudy where STYIUID=?", uid).get(0));
    }

    @Test
    public void expiredOrdersAreMergedIntoTheirStudies() throws Exception
    {
        TestSupport.clear("Dcstudy", "Dcobject");
        // 86400000 ms is one day, so this is yesterday's date in the form Helper.longToDate
        // returns.
        String yesterday = Helper.longToDate(System.currentTimeMillis() - 86400000L);
        String s1 = ROOT + ".1", s2 = ROOT + ".2", s3 = ROOT + ".3", s4 = ROOT + ".4";
        // s1, s2 and s4 were received an hour ago, s3 only five minutes ago; order .12 has no
        // date, .14 shares s1's patient but not its accession number, and .15 is due tomorrow.
        receive(s1, "P1", "A1", 60);
        receive(s4, "P4", "A4", 60);
        receive(s2, "P2", "A2", 60);
        receive(s3, "P3", "A3", 5);
        order(ROOT + ".11", "P1", "A1", yesterday);
        order(ROOT + ".12", "P2", "A2", null);
        order(ROOT + ".13", "P3", "A3", yesterday);
        order(ROOT + ".14", "P1", "A9", yesterday);
        order(ROOT + ".15", "P4", "A4", Helper.longToDate(System.currentTimeMillis() + 86400000L));

        assertEquals("Return: OK\n", TestSupport.runMain(AutoCorrection.class));
        // After the merge, study s1 carries the order's group UID, order number and description,
        // and the order row itself is flagged deleted (yes).
        assertEquals("[no, " + ROOT + ".11.0, OA1, Head CT]", row(s1));
        assertEquals("[yes, " + ROOT + ".11.0, OA1, Head CT]", row(ROOT + ".11"));
        assertEquals("[no, " + ROOT + ".12.0, OA2, Head CT]", row(s2));
        assertEquals("[yes, " + ROOT + ".12.0, OA2, Head CT]", row(ROOT + ".12"));
        // the study received 5 minutes ago, an order matching no study, one not yet due: they stay
        assertEquals("[no, " + ROOT + ".13.0, OA3, Head CT]", row(ROOT + ".13"));
        assertEquals("[no, null, null, null]", row(s3));
        assertEquals("[no, " + ROOT + ".14.0, OA9, Head CT]", row(ROOT + ".14"));
        assertEquals("[no, " + ROOT + ".15.0, OA4, Head CT]", row(ROOT + ".15"));
        assertEquals("[no, null, null, null]", row(s4));

        // the study's objects carry the values too (the order group UID in the PB block)
        String dump = Helper.runCommandEx(new String[] { "dcmdump", "-q",
            IMEnvBase.getEnv("DICOM_DATA") + "/" + s1 + "/" + s1 + ".1.1" }).getOutput();
        assertTrue(dump, dump.contains("(0008,1030) LO [Head CT]") && dump.contains("(f215,1176) UI [" + ROOT + ".11.0]"));

        // later, run as a task
        long rcv = System.currentTimeMillis() - 3600000L;
        // Moving s3's receive time an hour back makes it as old as s1 and s2 were, so the task run
        // now merges order .13 into it.
        TestSupport.sql("update Dcstudy set RCVDATE=?, RCVTIME=? where STYIUID=?", Helper.longToDate(rcv), Helper.longToTime(rcv), s3);
        assertEquals(0, new AutoCorrection().run(new String[0], 0, "1", "1"));
        assertEquals("[no, " + ROOT + ".13.0, OA3, Head CT]", row(s3));
        assertEquals("[yes, " + ROOT + ".13.0, OA3, Head CT]", row(ROOT + ".13"));
    }
}
