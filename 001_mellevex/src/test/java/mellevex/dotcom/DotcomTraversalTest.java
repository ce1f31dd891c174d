/*
 * Checks traversals that run on this server and on its child B, whose /dotcom/traverse.jsp the
 * Peer serves, and the page's own handling on a leaf. child sets this server, DB-only or not, over
 * B and gives B a config page and a traverse page; that page answers either with fixed text or,
 * through echo, with the known parameters it received. Study traversals go to the server holding
 * the study, and the log and validation traversals join B's answer with this server's own. The
 * last test runs the traversal a request names here, as traverse.jsp would.
 */
package mellevex.dotcom;

import mellevex.TestSupport;
import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.MultipartRequest;
import mellevex.util.StoreState;
import org.junit.After;
import org.junit.Test;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Traversals from this server down to its child B (/dotcom/traverse.jsp there), the joining of
 * the results, and the page's side on a leaf.
 */
public class DotcomTraversalTest
{
    static final String SELF = DotcomConfig.selfId();
    /**
     * The request parameters that echo repeats, in this order, when present.
     */
    static final String[] ECHOED = {"cTraversalType", "cStudy", "cOper", "cUserID", "cUser", "cTarget", "cKeepHubs", "cTargetDevice"};

    final String m_study = "1.2.10." + System.currentTimeMillis();

    @After
    public void tearDown() throws Exception
    {
        Peer.tree(null);
    }

    /** B's traverse.jsp, answering with the parameters it got */
    static String echo(Peer.Request r)
    {
        try
        {
            MultipartRequest p = r.params();
            // Each echoed reply starts with OWNERD=B, as a leaf's GetNameTraversal answer starts
            // with OWNERD and its id.
            StringBuilder sb = new StringBuilder("OWNERD=B");
            for (String name : ECHOED)
                if (p.getParameter(name) != null)
                    sb.append(' ').append(name).append('=').append(p.getParameter(name));
            return sb.append('\n').toString();
        }
        catch (IOException e)
        {
            // A failure to read the parameters yields null as the page's answer.
            return null;
        }
    }

    /** This server (DB-only or not) with its child B, and B's pages */
    static Peer child(boolean dbOnly, String answer) throws Exception
    {
        Peer.tree(dbOnly ? "ProcessMode = Database\n" : null, new String[] {"B", "C", Peer.HOST});
        // B reports itself as not DB-only, with this server as parent and C as child.
        String config = Peer.config("B", false, SELF, "C");
        return new Peer().page("/dotcom/getconfig.jsp", r -> config)
            .page("/dotcom/traverse.jsp", r -> answer == null ? echo(r) : answer);
    }

    void state(String... flags) throws Exception
    {
        // The state change must succeed before the test goes on.
        assertTrue(new StoreState(m_study).modify(new Vector<String>(Arrays.asList(flags))));
    }

    @Test
    public void studyTraversalsGoDownToTheChildHoldingTheStudy() throws Exception
    {
        state("--setowner", "B");
        try (Peer b = child(true, null))
        {
            // The traversal's class name travels as cTraversalType and the study as cStudy.
            String type = "cTraversalType=mellevex.dotcom.";
            String study = " cStudy=" + m_study;
            assertEquals("OWNERD=B " + type + "GetNameTraversal" + study + "\n",
                new GetNameTraversal(m_study).doAndCall(new IMSession()));
            assertEquals("OWNERD=B " + type + "GetStudyDataTraversal" + study + "\n",
                new GetStudyDataTraversal(m_study).doAndCall(new IMSession()));
            assertEquals("OWNERD=B " + type + "LockStudyTraversal" + study + " cOper=Lock cUserID=u1\n",
                new LockStudyTraversal(m_study, "Lock", "s1", false, "u1").doAndCall(new IMSession()));
            // A null user is sent as an empty cUser, and the kept hubs as the id B.
            assertEquals("OWNERD=B " + type + "ObsoleteStudyTraversal" + study + " cUser= cTarget=C cKeepHubs=B\n",
                new ObsoleteStudyTraversal(m_study, "s1", null, "C", Collections.singleton("B")).doAndCall(new IMSession()));
            // Each of the four traversals made exactly one call to B's traverse page.
            assertEquals(4, b.requests.stream().filter(r -> r.path.equals("/dotcom/traverse.jsp")).count());
        }
    }

    @Test
    public void setOwnerMakesTheNextServerTowardsTheTargetTheOwner() throws Exception
    {
        // Before the traversal, B is only staged, not the owner.
        state("--setstaged", "B");
        try (Peer b = child(true, null))
        {
            assertEquals("OWNERD=B cTraversalType=mellevex.dotcom.SetOwnerTraversal cStudy=" + m_study + " cTargetDevice=C\n",
                new SetOwnerTraversal(m_study, "C").doAndCall(new IMSession()));
            StoreState ss = new StoreState(m_study);
            ss.load();
            // B, the next server towards C, becomes the owner and is removed from the staged
            // devices.
            assertEquals("B", ss.getAttribute("OwnerDevice"));
            assertEquals("", ss.getAttribute("StagedDevices"));
        }
    }

    /** doPostJob joins the children's results with this server's own findings */
    @Test
    public void validateReportsCwlServersUnderOtherServers() throws Exception
    {
        try (Peer b = child(false, "foundCWL:B\n"))
        {
            // This server is not DB-only, so B's CWL finding under it becomes a problem line
            // appended after B's lines.
            assertEquals("foundCWL:B\nProblem: 'B' is a CWL server under a non-CWL server: '" + SELF + "'\n",
                new ValidateTraversal().doAndCall(new IMSession()));
        }
        try (Peer b = child(true, "foundCWL:B\nfoundMultiple:B\n"))
        {
            // A DB-only server here counts as a single enterprise CWL server: it reports B's
            // multiple finding as a problem and adds its own foundCWL line.
            assertEquals("foundCWL:B\nfoundMultiple:B\nProblem: 'B' is a Multiple Enterprise CWL server under a Single "
                + "Enterprise CWL server: '" + SELF + "'\nfoundCWL:" + SELF + "\n", new ValidateTraversal().doAndCall(new IMSession()));
        }
    }

    /** Parallel traversals join the children's answers, a child that can't be reached gives none */
    @Test
    public void dbLogsOfTheChildrenJoinTheLocalOnes() throws Exception
    {
        // Creates the tables and views the log query needs, then leaves one local log row.
        TestSupport.runMain(cases.SqlUserFieldsAndCopiedTables.class);
        TestSupport.runMain(cases.SqlViews.class);
        TestSupport.clear("SchedulerLog", "SchedulerLogArchive");
        TestSupport.sql("insert into SchedulerLog (LOGEVENTDATE, LOGEVENTTIME, LOGACTION) values ('20240105', '101500', 'Created')");
        try (Peer b = child(false, "DEVICE=B\nSTARTTIME=19700101_000000\n- 20240105_090000 Arrived\n"))
        {
            // D is added as a child at an address that can't be reached, and Peer.expire is called
            // so the tree includes it; D's answer is absent from the join.
            TestSupport.sql("insert into Target (ID, TYPE, HOST) values ('D', 'C', ?)", Peer.DOWN);
            Peer.expire();
            IMSession is = new IMSession();
            is.regID = "admin";
            is.regRights = "A";
            String logs = new GetDBLogsTraversal(new String[] {"0LED", "0LAC"}).doAndCall(is);
            // This server's block comes first, with its row formatted as date_time and action,
            // then B's answer unchanged.
            assertEquals("DEVICE=" + SELF + "\nSTARTTIME=19700101_000000\n20240105_101500 Created\n"
                + "DEVICE=B\nSTARTTIME=19700101_000000\n- 20240105_090000 Arrived\n", logs);
            // The field names are passed to B joined by commas.
            assertEquals("0LED,0LAC", b.requests.get(b.requests.size() - 1).params().getParameter("cFields"));
        }
    }

    @Test
    public void logsOfTheChildrenJoinTheLocalOnes() throws Exception
    {
        try (Peer b = child(false, "DEVICE=B\nSTARTTIME=20240105_100530\nB's line\n"))
        {
            // The command's arguments are echoed locally, while B gets the whole command, one
            // argument per line, as cCommand.
            String logs = new GetLogsTraversal(Arrays.asList("echo", "-s", "2024-01-05 10:00:00", "-e", "2024-01-05 11:00:00"))
                .doAndCall(new IMSession());
            assertEquals("DEVICE=" + SELF + "\nSTARTTIME=20240105_100530\n-s 2024-01-05 10:00:00 -e 2024-01-05 11:00:00\n"
                + "DEVICE=B\nSTARTTIME=20240105_100530\nB's line\n", logs);
            assertEquals("echo\n-s\n2024-01-05 10:00:00\n-e\n2024-01-05 11:00:00",
                b.requests.get(b.requests.size() - 1).params().getParameter("cCommand"));
        }
    }

    @Test
    public void aChildThatCantBeReachedFailsASequentialTraversal() throws Exception
    {
        state("--setowner", "B");
        // Here B's host can't be reached.
        Peer.tree("ProcessMode = Database\n", new String[] {"B", "C", Peer.DOWN});
        try
        {
            new GetNameTraversal(m_study).doAndCall(new IMSession());
            fail("no answer of B");
        }
        catch (IMException e)
        {
            // The failure names the page that could not be reached.
            assertTrue(e.getMessage(), e.getMessage().contains("/dotcom/traverse.jsp"));
        }
    }

    /** What traverse.jsp does on a leaf: the traversal the request names, run here */
    @Test
    public void theTraversePageRunsTheTraversalHere() throws Exception
    {
        Peer.tree(null);
        state("--owner", "yes");
        assertEquals("OWNERD=" + SELF + "\n", page(GetNameTraversal.class.getName()));
        String lock = page(LockStudyTraversal.class.getName(), "cOper", "Lock", "cSession", "s1", "cUserID", "u1");
        // On a leaf that owns the study, the lock succeeds and its id is the session s1.
        assertTrue(lock, lock.startsWith("OWNERD=" + SELF + "\n") && lock.contains("IMLock=OK\n") && lock.contains("IMLockID=s1\n"));
        lock = page(LockStudyTraversal.class.getName(), "cOper", "Lock", "cSession", "s2", "cUserID", "u2");
        // A second session by another user is refused, and the reply names u1.
        assertTrue(lock, lock.contains("IMLock=FAILED\n") && lock.contains("IMLockerID=u1\n"));
        // A class that isn't a traversal gives no traversal.
        assertNull(DotcomTraversal.createTraversal(request(String.class.getName())));
    }

    IMSession request(String type, String... params) throws IOException
    {
        IMSession is = new IMSession();
        // Every request carries the traversal type and the study; extra params follow as name,
        // value pairs.
        is.getMpRequest().addParam("cTraversalType", type, 0);
        is.getMpRequest().addParam("cStudy", m_study, 0);
        for (int i = 0; i < params.length; i += 2)
            is.getMpRequest().addParam(params[i], params[i + 1], 0);
        return is;
    }

    String page(String type, String... params) throws Exception
    {
        IMSession is = request(type, params);
        DotcomTraversal t = DotcomTraversal.createTraversal(is);
        // The parameters are read from the request before the traversal runs here.
        t.readParams(is);
        return t.doAndCall(is, false);
    }
}
