/*
 * Checks DotcomConfig, the tree of servers that this server builds from its local targets and from
 * its children's configuration pages (served here by Peer), along with the text form the servers
 * exchange. Each test sets a tree with Peer.tree, and tearDown clears it so the next test starts
 * without peers. The tests cover routing towards a server, keeping a collected tree while the
 * child is down, the local-only config page, circle detection, and a write, read and write-again
 * round trip of the configuration text.
 */
package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.util.IMProperties;
import org.junit.After;
import org.junit.Test;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Stack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The remote configuration: this server collects its neighbours' configuration (DotcomDevice.collect
 * through their /dotcom/getconfig.jsp) into the tree DotcomConfig answers from, and the text the
 * servers hand each other.
 */
public class DotcomConfigTest
{
    static final String SELF = DotcomConfig.selfId();

    @After
    public void tearDown() throws Exception
    {
        Peer.tree(null);
    }

    @Test
    public void collectsTheChildsConfigurationAndRoutesTowardsIt() throws Exception
    {
        // this server is a DB-only parent of B, and B of C
        Peer.tree("ProcessMode = Database\n", new String[] {"B", "C", Peer.HOST});
        // B reports itself as not DB-only, with this server as its parent and C as its child.
        String answer = Peer.config("B", false, SELF, "C");
        try (Peer b = new Peer().page("/dotcom/getconfig.jsp", r -> answer))
        {
            DotcomConfig config = DotcomConfig.getConfig();
            assertArrayEquals(new String[] {"B"}, DotcomConfig.selfChildren());
            assertNull(DotcomConfig.selfParent());
            assertTrue(DotcomConfig.selfDevice().isDbOnly());
            assertEquals("B", config.getServerNameTowards("C"));
            assertNull(config.getServerNameTowards(SELF));
            assertEquals(SELF, config.getTopMostDevice().getId());
            Stack<String> route = config.getRoute(config.getTopMostDevice(), config.getDevice("C"));
            // The route stack pops from this server down to C.
            assertEquals(Arrays.asList(SELF, "B", "C"), Arrays.asList(route.pop(), route.pop(), route.pop()));
            // False although this server is DB-only; a DB-only B makes it true in the next test.
            assertFalse(config.isDbOnlyServerOnRouteTo("C"));
            // B is asked only once across all these lookups.
            assertEquals(1, b.requests.size());
        }
    }

    @Test
    public void keepsTheLastCollectedTreeWhileTheChildIsDownAndTheLocalOneBefore() throws Exception
    {
        Peer.tree(null, new String[] {"B", "C", Peer.HOST});
        String answer = Peer.config("B", true, SELF, "C");
        try (Peer b = new Peer().page("/dotcom/getconfig.jsp", r -> answer))
        {
            assertEquals("B", DotcomConfig.getConfig().getServerNameTowards("C"));
        }
        Peer.expire();
        // Once B no longer answers, the tree collected from it still routes towards C.
        assertEquals("B", DotcomConfig.getConfig().getServerNameTowards("C"));
        assertTrue(DotcomConfig.getConfig().isDbOnlyServerOnRouteTo("C"));
        // Setting the local tree again drops what was collected and leaves only the local child B.
        Peer.tree(null, new String[] {"B", "C", Peer.HOST});
        assertNull(DotcomConfig.getConfig().getServerNameTowards("C"));
        assertArrayEquals(new String[] {"B"}, DotcomConfig.selfChildren());
    }

    /** getconfig.jsp: this server's neighbours are named, none of them is asked. */
    @Test
    public void theConfigPageAnswersFromTheLocalStateOnly() throws Exception
    {
        Peer.tree(null, new String[] {"P", "P", Peer.DOWN}, new String[] {"D1", "D", Peer.DOWN});
        StringWriter out = new StringWriter();
        DotcomConfig.writeLocalConfig(out);
        DCRoot root = new DCRoot("RemoteConfig");
        root.parseFrom(out.toString());
        Hashtable<String, Device> devices = new Hashtable<String, Device>();
        // The first subfield holds this server's id and the second its devices.
        for (DCField f : Device.getSubFieldsFrom(root.getSubFields()[1]))
        {
            Device dev = (Device) Device.createDCSerializableObjectFrom(f);
            devices.put(dev.getId(), dev);
        }
        assertEquals(SELF, Device.getStringFrom(root.getSubFields()[0]));
        assertEquals("P", ((DotcomDevice) devices.get(SELF)).getParent());
        assertTrue(((DotcomDevice) devices.get("P")).isChild(SELF));
        // D1, of type D, is read back as a plain Device.
        assertFalse(devices.get("D1") instanceof DotcomDevice);
    }

    /** A, B and C are each other's parents in a loop: a route to an unknown server finds the circle. */
    @Test
    public void aLoopOfThreeServersIsACircle() throws Exception
    {
        Hashtable<String, Device> devices = new Hashtable<String, Device>();
        String[] ids = { "A", "B", "C" };
        for (int i = 0; i < ids.length; i++)
        {
            DotcomDevice dev = new DotcomDevice(ids[i]);
            // Each server's parent is the next one (A to B, B to C, C back to A), so walking up
            // never reaches a top.
            dev.setParent(ids[(i + 1) % ids.length]);
            devices.put(ids[i], dev);
        }
        try
        {
            ((DotcomDevice) devices.get("A")).getRouteTo("X", devices, new Stack<String>());
            fail("no circle found");
        }
        catch (IMException e)
        {
            assertEquals("There is a circle in the dotcom tree", e.getMessage());
        }
    }

    @Test
    public void theConfigurationTextReadsBackAsWritten() throws Exception
    {
        DotcomDevice dev = new DotcomDevice("A b");
        dev.setParent("P");
        dev.setChild("C");
        DicomInterface dicom = new DicomInterface("Q", "Q", "q.host", "10.0.0.5", 104, "QR=1", "T");
        dicom.addService("QR_P");
        dicom.addService("ARtv");
        dev.addInterface(dicom);
        IMProperties archive = new IMProperties();
        archive.setProperty("Archive", "yes");
        // The value holds '=', braces and a newline, which must survive the round trip.
        archive.setProperty("Note", "a b=c{d}\n}");
        dev.m_archiveSettings = new DeviceProperties("ArchiveSettings", archive);
        Hashtable<String, Device> devices = new Hashtable<String, Device>();
        devices.put(dev.getId(), dev);
        StringWriter first = new StringWriter();
        DotcomDevice.writeRemoteConfig(first, dev.getId(), devices);

        DCRoot root = new DCRoot("RemoteConfig");
        // Newlines before and after the text are accepted by the parser.
        root.parseFrom("\n" + first + "\n");
        DotcomDevice back = (DotcomDevice) Device.createDCSerializableObjectFrom(Device.getSubFieldsFrom(root.getSubFields()[1])[0]);
        assertEquals("P", back.getParent());
        assertArrayEquals(new String[] {"C"}, back.getChildren());
        assertArrayEquals(new String[] {"Q"}, back.getQRDevices(true));
        assertEquals("a b=c{d}\n}", back.getArchiveSettings().getProperty("Note"));
        devices.put(dev.getId(), back);
        StringWriter second = new StringWriter();
        DotcomDevice.writeRemoteConfig(second, back.getId(), devices);
        // Writing the read-back device gives the same text as the first write.
        assertEquals(first.toString(), second.toString());
        try
        {
            // Dropping the last closing brace leaves the text incomplete, and parsing must throw
            // DCException.
            root.parseFrom(first.toString().substring(0, first.toString().lastIndexOf('}')));
            fail("an incomplete text is read");
        }
        catch (DCException e)
        {
            // expected
        }
    }
}
