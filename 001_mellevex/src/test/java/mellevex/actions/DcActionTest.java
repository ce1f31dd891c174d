/*
 * Exercises the actions of a saved list end to end. Each test registers CT studies through
 * cases.Dcreg, enables an action by posting its form through processInput, then calls checkAction
 * and reads the page text for a "Call <name> for studies:" line. setUp gives user doc rights in
 * group radio, removes the user's and group's directories and writes list cts with filter
 * qf_MODY=CT, so each test starts from an empty list. The action's study file is a snapshot of the
 * list members, and it decides which studies count as new. runOnNewStudy fixes the order receive,
 * enable, receive, check, which makes exactly one study new.
 */
package mellevex.actions;

import cases.CheckActions;
import cases.Dcreg;
import mellevex.TestSupport;
import mellevex.dicom.DicomParserTest;
import mellevex.imsession.IMEnvBase;
import mellevex.lists.GenericUserList;
import mellevex.tables.PageSession;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Actions on a saved list (the CT studies of "doc"): enabled as the list's action form posts it
 * (processInput), and run by checkAction on the studies that entered the list since the last check.
 */
public class DcActionTest
{
    /**
     * UID prefix made different on every run by the current time, so this run's studies and
     * directories don't meet those left by earlier runs.
     */
    static final String ROOT = "1.2.15." + System.currentTimeMillis();
    static final String USERS = IMEnvBase.getEnv("USERS_DATA");

    @Before
    public void setUp() throws Exception
    {
        TestSupport.clear("Dcstudy", "Dcobject", "Access", "Target");
        // User doc with rights ACDEFI in group radio; each PageSession below opens a session with
        // the same user and rights.
        TestSupport.sql("insert into Access (ID, RIGHTS, AGROUP) values ('doc', 'ACDEFI', 'radio')");
        // The group's directory carries a # before its name. Removing both directories drops
        // snapshots, .add notes and .cfg files from earlier tests before the filters directory is
        // made again.
        Helper.runCommand(new String[] { "rm", "-rf", USERS + "/doc", USERS + "/#radio" });
        new File(USERS + "/doc/filters").mkdirs();
        // List cts of doc has a single criterion, modality CT, which the studies made by receive
        // are meant to match.
        Helper.writeTextFile(GenericUserList.getListFileName(0, "doc", "cts"), "qf_MODY=CT\n");
    }

    /** A CT study received and registered (one image, complete enough to be encoded and rendered). */
    static void receive(String study) throws Exception
    {
        // One object per study: series study + ".1", instance study + ".1.1". The forward and
        // transfer-syntax checks below build these names themselves.
        String sop = study + ".1.1";
        // The file goes into the incoming study directory (STUDY_DATA), with three pixel elements
        // added to the plain test image so that actions can encode and render it.
        DicomParserTest.dcm(new File(IMEnvBase.getEnv("STUDY_DATA"), study), sop, DicomParserTest.image(study, study + ".1", sop)
            + "(0028,0002) US 1\n(0028,0102) US 11\n(0028,0103) US 0\n");
        // Gives the object the 'dcreg' reference an incoming object holds before registration
        // runs.
        assertTrue(ReferenceCounter.createReference("OBJECTFILE", study + "/" + sop, "dcreg"));
        String[] args = { "-s", study, "-f", sop };
        Dcreg reg = new Dcreg();
        // Registration runs as a task with job and subjob 1; only after return code 0 does cleanup
        // run, as it does after a successful queued task.
        assertEquals(0, reg.run(args, 0, "1", "1"));
        reg.cleanup(args);
    }

    static DcAction action(String name)
    {
        DcAction a = DcActionManager.getActionForName(name);
        // Binds the action to list cts of doc; its study file, .add and .cfg files then live in
        // that user's filters directory.
        a.setList("doc", "cts");
        return a;
    }

    /** The action form posted: name, value, ... */
    static DcAction enable(String name, String... params) throws Exception
    {
        // The posted form as a servlet parameter map with a single value per name. cEnabled=on is
        // what enables the action; the rename step posts an empty map and gets it disabled.
        Map<String, String[]> form = new HashMap<String, String[]>();
        form.put("cEnabled", new String[] { "on" });
        // Names and values are read two at a time; the i + 1 bound drops a trailing name that has
        // no value.
        for (int i = 0; i + 1 < params.length; i += 2)
        {
            form.put(params[i], new String[] { params[i + 1] });
        }
        DcAction a = action(name);
        // Enabling also snapshots the current list members into the study file, which is why a
        // study received before this call is not run later.
        a.processInput(new PageSession("doc", "ACDEFI").session, form, "doc");
        assertTrue(a.isEnable());
        return a;
    }

    static String check(String name) throws Exception
    {
        PageSession p = new PageSession("doc", "ACDEFI");
        // checkAction compares the list with the study file and prints to the session's page,
        // which text() returns.
        action(name).checkAction(p.session);
        return p.text();
    }

    /** Enables the action on the list holding one study (study + "0"), then the new study enters: it alone is run, once. */
    static String runOnNewStudy(String name, String study, String... params) throws Exception
    {
        // The study with suffix 0 enters the snapshot, so tests can check it stayed untouched
        // beside the new one.
        receive(study + "0");
        enable(name, params);
        receive(study);
        String out = check(name);
        // The output names the new study alone before <BR>, which rules out the older one being
        // run with it.
        assertTrue(out, out.contains("Call " + name + " for studies: " + study + "<BR>"));
        // The first check appended the study to the snapshot, so a second check finds nothing new.
        assertFalse(check(name).contains("Call "));
        return out;
    }

    @Test
    public void theSnapshotHoldsTheListAndOnlyNewStudiesAreRun() throws Exception
    {
        String a = ROOT + ".1", b = ROOT + ".2", c = ROOT + ".3";
        receive(a);
        // The content string is the edit to apply. At this point the snapshot holds only a.
        DcAction edit = enable("Edit", "content", "-t \"(0008,1030)\" -r LO -v \"x\"");
        assertEquals(a, Helper.readTextFile(edit.getStudyFileName()).trim());
        // The study file is named by list, server address and action, inside the user's filters
        // directory.
        assertTrue(edit.getStudyFileName().endsWith("/doc/filters/cts." + IMEnvBase.getEnv("SERVERIP") + ".edit"));
        assertFalse(check("Edit").contains("Call "));

        receive(b);
        String out = check("Edit");
        assertTrue(out, out.contains("Call Edit for studies: " + b + "<BR>"));
        // After the run, b is appended to the snapshot, one UID per line after a.
        assertEquals(a + "\n" + b, Helper.readTextFile(edit.getStudyFileName()).trim());
        assertFalse(check("Edit").contains("Call "));

        // studies noted for the next check are run with it
        Helper.writeTextFile(edit.getStudyFileName() + ".add", c + "\n");
        assertTrue(check("Edit").contains("Call Edit for studies: " + c + "<BR>"));
        assertFalse(new File(edit.getStudyFileName() + ".add").exists());

        // "apply to current content": the list is run as if all of it were new
        enable("Edit", "cApplyToCurrent", "true");
        assertTrue(check("Edit").contains("Call Edit for studies: " + a + "\n" + b + "<BR>"));

        // renamed with its list, then disabled
        String cfg = edit.getStudyFileName() + ".cfg";
        // A .cfg file next to the study file is one of the files rename has to carry along.
        Helper.writeTextFile(cfg, "SCHEDULE=immediately\n");
        String[] names = action("Edit").rename("cts2");
        // rename returns the old and new path of the .cfg. The new path swaps "cts." for "cts2.",
        // and the study file is moved in the same way.
        assertArrayEquals(new String[] { cfg, cfg.replace("/cts.", "/cts2.") }, names);
        assertTrue(new File(names[1]).exists() && new File(edit.getStudyFileName().replace("/cts.", "/cts2.")).exists());
        DcAction renamed = DcActionManager.getActionForName("Edit");
        renamed.setList("doc", "cts2");
        // A form without cEnabled turns the action off for the renamed list.
        renamed.processInput(new PageSession("doc", "ACDEFI").session, new HashMap<String, String[]>(), "doc");
        assertFalse(renamed.isEnable());
    }

    @Test
    public void aDailyActionChecksOnceInItsHour() throws Exception
    {
        // Hour of day without a leading zero, in the form cSchedTime is posted in (for example
        // "7").
        String hour = new SimpleDateFormat("H").format(new Date());
        receive(ROOT + ".10");
        // Scheduled for the next hour, wrapping 23 to 0. The check below falls outside that hour
        // and runs nothing, although .11 is new.
        enable("Edit", "cSchedule", "daily", "cSchedTime", String.valueOf((Integer.parseInt(hour) + 1) % 24));
        receive(ROOT + ".11");
        assertFalse(check("Edit").contains("Call "));
        // Moved to the current hour, the same pending study is run by the next check.
        enable("Edit", "cSchedule", "daily", "cSchedTime", hour);
        assertTrue(check("Edit").contains("Call Edit for studies: " + ROOT + ".11<BR>"));
        receive(ROOT + ".12");
        String out = check("Edit");
        // A study entering later in the same hour is not run; the output reports the daily run as
        // done.
        assertTrue(out, out.contains(" -- has run already") && !out.contains("Call "));
    }

    @Test
    public void purgeDeletesTheNewStudy() throws Exception
    {
        String s = ROOT + ".4";
        runOnNewStudy("Purge", s);
        // Dcstudy_D is "yes" only on the study that entered after enabling.
        assertEquals("yes", TestSupport.rows("select Dcstudy_D from Dcstudy where STYIUID=?", s).get(0)[0]);
        assertEquals("no", TestSupport.rows("select Dcstudy_D from Dcstudy where STYIUID=?", s + "0").get(0)[0]);
    }

    @Test
    public void forwardQueuesTheNewStudyForTheDevice() throws Exception
    {
        String s = ROOT + ".5";
        // Target PACS1 at the local address. The forward is only queued here, so nothing has to
        // listen on that port.
        TestSupport.sql("insert into Target (ID, TYPE, HOST, PORT, AE) values ('PACS1', 'D', '127.0.0.1', 11112, 'PACS1')");
        String out = runOnNewStudy("Forward", s, "cTarget", "PACS1");
        assertTrue(out, out.contains("forward of " + s + " to PACS1 queued"));
        int queued = 0;
        // Counts task files in the global queue whose command forwards the study's single object
        // to PACS1 for doc. Matches are deleted so that the queue doesn't keep them.
        for (File f : new File(IMEnvBase.getEnv("TASKD_GLOBALQUEUE")).listFiles())
        {
            if (f.isFile() && new String(Files.readAllBytes(f.toPath())).startsWith("cases.ObjectForward -s \"" + s + "\" -o \""
                + s + ".1.1\" -H \"PACS1\" -u \"doc\"\n"))
            {
                queued++;
                f.delete();
            }
        }
        assertEquals(1, queued);
    }

    @Test
    public void copyPutsACoercedCopyIntoTheFolder() throws Exception
    {
        String s = ROOT + ".6";
        // The folder has to exist to be accepted as cTargetFolder.
        new File(USERS + "/doc/folders/teach").mkdirs();
        // The content string sets the study description on the copy, which the STYDESC column
        // shows below.
        runOnNewStudy("Copy", s, "cTargetFolder", "doc/teach", "content", "-t \"(0008,1030)\" -r LO -v \"Teaching file\"");
        List<String[]> copies = TestSupport.rows("select STYIUID, STYDESC from Dcstudy where FOLDER='doc/teach'");
        assertEquals(1, copies.size());
        assertEquals("Teaching file", copies.get(0)[1]);
        // The copy is registered under a UID of its own.
        assertFalse(s.equals(copies.get(0)[0]));
    }

    @Test
    public void compressEncodesTheNewStudyLossless() throws Exception
    {
        String s = ROOT + ".7";
        String out = runOnNewStudy("Compress", s);
        assertTrue(out, out.contains("1 objects of " + s + " compressed"));
        // The compressed study is expected in another transfer syntax than the snapshot's study,
        // which keeps the one it was received in.
        assertEquals("1.2.840.10008.1.2.4.70", transferSyntax(s));
        assertEquals("1.2.840.10008.1.2.1", transferSyntax(s + "0"));
    }

    static String transferSyntax(String study)
    {
        // dcmdump prints only element (0002,0010) of the study's single object, read from
        // DICOM_DATA, where registered objects are kept.
        String dump = Helper.runCommandEx(new String[] { "dcmdump", "-q", "-M", "+P", "0002,0010", "-Un",
            IMEnvBase.getEnv("DICOM_DATA") + "/" + study + "/" + study + ".1.1" }).getOutput();
        // The greedy lead finds the last '[' before a ']', and the text between them is kept: a
        // line "(0002,0010) UI [1.2.3]" yields "1.2.3".
        return dump.replaceAll("(?s).*\\[(.*?)\\].*", "$1");
    }

    /** lpr is a fake that notes its arguments, on the PATH of printrep.sh (from $HOME/env.sh) for this test only. */
    @Test
    public void printReportSendsTheNewStudyToThePrinter() throws Exception
    {
        String s = ROOT + ".8";
        // The fake lpr's directory under TMP; args is deleted first so that only this run's call
        // is recorded.
        File bin = new File(TestSupport.dir("TMP"), "fakelpr");
        bin.mkdirs();
        File args = new File(bin, "args");
        args.delete();
        Helper.writeTextFile(bin + "/lpr", "#!/bin/sh\nfor a; do echo \"${a##*/}\"; done >> " + args + "\n");
        new File(bin, "lpr").setExecutable(true);
        String envFile = IMEnvBase.getEnv("HOME") + "/env.sh";
        String env = Helper.readTextFile(envFile);
        try
        {
            // Adding the fake's directory to the start of PATH makes printrep.sh find it. The
            // finally block restores env.sh even when the run fails.
            Helper.writeTextFile(envFile, env + "export PATH=" + bin + ":$PATH\n");
            String out = runOnNewStudy("Print Report", s, "cPrint", "yes", "cPrinter", "ward3");
            assertTrue(out, out.contains("report of " + s + " printed"));
        }
        finally
        {
            Helper.writeTextFile(envFile, env);
        }
        // lpr received the printer option -P ward3 and one image, 1.png.
        assertEquals("-P\nward3\n1.png", Helper.readTextFile(args.getPath()).trim());
    }

    /** The form the list's actions page shows (createInput) and takes back (processInput). */
    @Test
    public void theFormShowsTheSettingsItSaves() throws Exception
    {
        new File(USERS + "/doc/folders/teach").mkdirs();
        PageSession p = new PageSession("doc", "ACDEFI");
        // Before anything is saved, the enable box is unchecked and doc/teach is offered as a
        // folder.
        String form = action("Copy").createInput(p.session);
        assertTrue(form, form.contains("name=\"cEnabled\">") && form.contains("<OPTION VALUE=\"doc/teach\">doc/teach"));
        enable("Copy", "cTargetFolder", "doc/teach", "cSchedule", "daily", "cSchedTime", "7");
        form = action("Copy").createInput(p.session);
        // After saving, the form shows each saved value: the box checked, the folder selected,
        // daily selected and the hour filled in.
        assertTrue(form, form.contains("name=\"cEnabled\" checked>") && form.contains("<OPTION VALUE=\"doc/teach\" selected >")
            && form.contains("<OPTION selected>daily") && form.contains("value='7'"));
        // Purge carries an enable warning, which the page can show before it is enabled.
        assertTrue(action("Purge").getEnableWarning().startsWith("Warning: enabling Purge"));
    }

    /**
     * The hourly check as the task daemon runs it: the actions of the user's list and, for each
     * member who has it, of the group's list run on the new study, once.
     */
    @Test
    public void theHourlyCheckRunsTheActionsOfUserAndGroupLists() throws Exception
    {
        String s = ROOT + ".20";
        new File(USERS + "/doc/folders/teach").mkdirs();
        new File(USERS + "/doc/folders/ward").mkdirs();
        // Group radio keeps its lists under #radio; list gct also selects CT.
        new File(USERS + "/#radio/filters").mkdirs();
        Helper.writeTextFile(GenericUserList.getListFileName(0, "#radio", "gct"), "qf_MODY=CT\n");
        receive(s + "0");
        // The user's own list copies into doc/teach with description Teach.
        enable("Copy", "cTargetFolder", "doc/teach", "content", "-t \"(0008,1030)\" -r LO -v \"Teach\"");
        Map<String, String[]> form = new HashMap<String, String[]>();
        form.put("cEnabled", new String[] { "on" });
        form.put("cTargetFolder", new String[] { "doc/ward" });
        form.put("content", new String[] { "-t \"(0008,1030)\" -r LO -v \"Ward\"" });
        DcAction copy = DcActionManager.getActionForName("Copy");
        // Binds Copy to group radio's list gct as seen by member doc. The study file is per
        // member, ending in .usr.doc, so each member keeps its own snapshot.
        copy.setGroupList("doc", "gct", "radio");
        copy.processInput(new PageSession("doc", "ACDEFI").session, form, "doc");
        assertTrue(copy.getStudyFileName().endsWith("/#radio/filters/gct." + IMEnvBase.getEnv("SERVERIP") + ".copy.usr.doc"));
        receive(s);
        CheckActions check = new CheckActions();
        // The first call, with step 1, must return 1. Only then does the call with step 2 run,
        // after which the copies are checked.
        assertEquals(1, check.run(new String[0], 1, "1", "1"));
        check.run(new String[0], 2, "1", "1");
        // One copy from each list, each with its own folder and description: each list's action
        // ran on the new study.
        assertEquals("[doc/teach Teach, doc/ward Ward]", copies());
        // again at the next full hour
        long due = System.currentTimeMillis() / 1000 + check.getRetrySec(2);
        assertTrue(due % 3600 <= 1 || due % 3600 == 3599);
    }

    /** The folder and description of each copy. */
    static String copies() throws Exception
    {
        List<String> copies = new java.util.ArrayList<String>();
        // Received studies have an empty FOLDER and are left out; only copies are listed, ordered
        // by folder.
        for (String[] r : TestSupport.rows("select FOLDER, STYDESC from Dcstudy where FOLDER<>'' order by FOLDER"))
        {
            copies.add(r[0] + " " + r[1]);
        }
        return copies.toString();
    }

    @Test
    public void notifyAndFaxAreRefusedByTheirLicence() throws Exception
    {
        // Without a licence the manager hands out no action for these names, so they are built
        // directly.
        assertNull(DcActionManager.getActionForName("Notify"));
        assertNull(DcActionManager.getActionForName("Fax Report"));
        for (DcAction a : new DcAction[] { new DcNotify(), new DcFaxRep() })
        {
            a.setList("doc", "cts");
            PageSession p = new PageSession("doc", "ACDEFI");
            // Even run on a UID that was never received, each action refuses before doing
            // anything, and no notifications directory appears.
            a.runActions(p.session, ROOT + ".9");
            assertTrue(p.text(), p.text().contains("No license for "));
        }
        assertFalse(new File(USERS + "/doc/notifications").exists());
    }
}
