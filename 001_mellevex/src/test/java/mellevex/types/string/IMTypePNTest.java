/*
 * Checks IMTypePN directly: the list and ordinary name formats, canonising to five parts, a list
 * format written to nameformat.cfg and deleted again, and how "^"-separated filters are shown,
 * become DICOM query lines and match values.
 */
package mellevex.types.string;

import mellevex.TestSupport;
import mellevex.types.IMType;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Person names: the list and default name formats ($CONF/nameformat.cfg), the stored form, and the
 * person name filters ("family^first^...") as text, DICOM query and in-memory match.
 */
public class IMTypePNTest
{
    /**
     * Cast to IMTypePN to reach the name format methods.
     */
    final IMTypePN pn = (IMTypePN) IMType.getTypeFor("PN");

    @Test
    public void namesAreShownInTheFormatsOfTheConfiguration()
    {
        assertEquals("Doe, Jane Q Jr.", pn.displayText("Doe^Jane^Q^Dr^Jr"));
        // The ordinary form puts the prefix first and adds periods after the middle initial and
        // the prefix.
        assertEquals("Dr. Jane Q. Doe Jr.", pn.displayOrdinaryText("Doe^Jane^Q^Dr^Jr"));
        // An initial already ending in "." gets no second period.
        assertEquals("Jane Q. Doe", pn.displayOrdinaryText("Doe^Jane^Q."));
        // Parts after the fifth are dropped.
        assertEquals("a^b^c^d^e", pn.canonize("a^b^c^d^e^f"));
        assertEquals("^^^^", pn.canonize(""));
        File cfg = new File(TestSupport.dir("CONF"), "nameformat.cfg");
        try
        {
            // $1 then $0 give "Jane Doe"; deleting the file in finally brings the default back, as
            // the last assertion checks.
            pn.setNameFormat(IMTypePN.LISTNAMEFORMAT, new String[] { "$1", "", "$0", "", "", "", "", "", "", "" });
            assertEquals("Jane Doe", pn.displayText("Doe^Jane^Q"));
            // An unknown format name falls back to the ordinary form.
            assertEquals("Dr. Jane Doe", pn.displayNameByFormat("Doe^Jane^^Dr", "NoSuchFormat"));
        }
        finally
        {
            cfg.delete();
        }
        assertEquals("Doe, Jane Q", pn.displayText("Doe^Jane^Q"));
    }

    @Test
    public void personNameFiltersHaveOneConditionPerNamePart()
    {
        // "!" wraps the whole filter in NOT, and ";" inside a part is shown as OR.
        assertEquals("<b>NOT (family name: </b>Doe<b>, first name: </b>J*<b> OR </b>Ann<b>)</b>", pn.displayFilter("!Doe^J*;Ann"));
        // Each part is sent with "*" around it.
        assertEquals("(0010,0010) PN [*Doe*^*J*]\n", pn.createQRClause("0010,0010", "Doe^J*"));
        // Quoted parts are sent exactly, without "*".
        assertEquals("(0010,0010) PN [Doe^Jane]\n", pn.createQRClause("0010,0010", "\"Doe\"^\"Jane\""));
        // A negated name is not sent, and the value stays empty.
        assertEquals("(0010,0010) PN []\n", pn.createQRClause("0010,0010", "!Doe^J"));
        assertTrue(pn.isMatching("Doe^J*", "Doe^Jane", false));
        assertFalse(pn.isMatching("Doe^J*", "Roe^Jane", false));
        assertTrue(pn.isMatching("!Doe^J*", "Roe^Jane", false));
        // Empty parts set no condition; the quoted fifth part must equal Jr.
        assertTrue(pn.isMatching("^^^^\"Jr\"", "Doe^Jane^^^Jr", false));
    }
}
