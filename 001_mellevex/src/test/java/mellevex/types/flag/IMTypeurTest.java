package mellevex.types.flag;

import mellevex.TestSupport;
import mellevex.util.Helper;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * User rights: the rights tree of the user and group pages (bin/run mellevex.types.flag.IMTypeur
 * builds it), without the rights whose licence is missing (TabBean answers "not licensed"), and
 * the forced rights of $CONF/rightsForce.cfg.
 */
public class IMTypeurTest
{
    @Test
    public void mainBuildsTheRightsTree() throws Exception
    {
        assertEquals("", TestSupport.runMain(IMTypeur.class));
        String html = new IMTypeur().createRightsTree(false).toHTML("qi_URGT", "A@O");
        assertTrue(html.contains("<INPUT type=\"checkbox\" name=\"qi_URGT_r\" id=\"ur_A\" value=\"A\" CHECKED> Admin"));
        assertTrue(html.contains("id=\"ur_D\" value=\"D\"> Delete"));
        assertTrue(html.contains("value=\"g\"> Use Group Rights"));
        assertTrue(html.contains("addRightsDependencies('O', new Array('P'));"));
        // licensed rights (report 512, scheduler 32) are left out
        assertFalse(html.contains("Approve"));
        assertFalse(html.contains("Edit Orders"));
        assertFalse(new IMTypeur().createRightsTree(true).toHTML("qi_URGT", "").contains("Use Group Rights"));
    }

    @Test
    public void forcedRightsAreAddedOrRemovedAndLicencesWin() throws Exception
    {
        File cfg = new File(TestSupport.dir("CONF"), "rightsForce.cfg");
        try
        {
            Helper.writeTextFile(cfg.getPath(), "D = on\nU = off\nE = =AO\nC = ~A\nR = on\n");
            assertEquals("ADOE", IMTypeur.applyForcedRights("AOU"));
            assertEquals("DOC", IMTypeur.applyForcedRights("ORT"));
            assertEquals(IMTypeur.FORCEDOFF, IMTypeur.getRightForcedState(null, "R"));
        }
        finally
        {
            cfg.delete();
        }
        assertEquals("AOU", IMTypeur.applyForcedRights("UAOX"));
    }
}
