/*
 * Checks how PriorRetrieveConfig reads a rules file written to the TMP directory and then answers
 * for each rule. It answers whether a rule may be used for a study's values, and whether a given
 * prior, wrapped as a one-row result, meets the rule's criteria once the study's values are put
 * in. values builds the property sets, prior turns them into rows, and the single test runs the
 * load, the usability checks and the matching in that order.
 */
package mellevex.dcprocessing;

import mellevex.TestSupport;
import mellevex.tables.SingleRowResult;
import mellevex.util.Helper;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The prior retrieve rules of $CONF/priorRetrieve.cfg as PriorRetrieveConfig loads them: which
 * studies a rule applies to (its conditions, PriorConfigEntry.isUsableFor) and which priors it
 * picks (its criteria with the study's values put in, PriorConfigEntry.isMatching).
 */
public class PriorConfigEntryTest
{
    static Properties values(String... kv)
    {
        Properties p = new Properties();
        for (int i = 0; i < kv.length; i += 2)
            p.setProperty(kv[i], kv[i + 1]);
        return p;
    }

    static SingleRowResult prior(String... kv)
    {
        SingleRowResult r = new SingleRowResult(null, null, values(kv));
        // Advanced onto its one row so the matcher reads these values.
        r.next();
        return r;
    }

    @Test
    public void aRuleAppliesByItsConditionsAndPicksByItsCriteria() throws Exception
    {
        File f = new File(TestSupport.dir("TMP"), "priorRules.cfg");
        // Rule CT: for a study with MODY=CT, $$MODY$$ becomes CT, so a prior needs MODY=CT and a
        // PANM starting with Doe. The rule holds for CT studies only and is limited to one prior.
        // Rule ALL has criteria only.
        Helper.writeTextFile(f.getPath(), "MatchingCriteriaCT=qf_MODY=$$MODY$$, qf_PANM=Doe*, MODY=MR\n"
            + "MatchingConditionCT=qf_MODY=CT\nMatchingNumCT=1\nMatchingCriteriaALL=qf_MODY=MR\n");
        PriorRetrieveConfig config = new PriorRetrieveConfig();
        assertTrue(config.load(f));
        assertEquals(Arrays.asList("CT", "ALL"), config.getConfigEntryNames());
        assertEquals(1, config.getEntryLimit("CT"));
        // A rule without a MatchingNum line reports -1.
        assertEquals(-1, config.getEntryLimit("ALL"));
        // With no global limit line the global limit reads as 0.
        assertEquals(0, config.getGlobalLimit());
        assertEquals("SYUI", config.getFields()[0]);
        assertEquals(3, config.getFields().length);

        Properties ct = values("MODY", "CT");
        Properties mr = values("MODY", "MR");
        assertTrue(config.isEntryUsableFor("CT", ct));
        assertFalse(config.isEntryUsableFor("CT", mr));
        assertTrue(config.isEntryUsableFor("ALL", mr));

        StringBuffer log = new StringBuffer();
        assertTrue(config.isEntryMatching("CT", ct, prior("MODY", "CT", "PANM", "Doe^Jane"), log));
        assertFalse(config.isEntryMatching("CT", ct, prior("MODY", "MR", "PANM", "Doe^Jane"), log));
        assertTrue(log.toString(), log.toString().contains("criterion MODY=CT fails for MR"));
        // A null log is accepted; the PANM Roe^Jim fails the Doe* criterion.
        assertFalse(config.isEntryMatching("CT", ct, prior("MODY", "CT", "PANM", "Roe^Jim"), null));
        assertFalse(config.isEntryMatching("CT", mr, prior("MODY", "MR", "PANM", "Doe^Jane"), log));
        assertTrue(log.toString().contains("condition MODY=CT fails for MR"));
        assertTrue(config.isEntryMatching("ALL", ct, prior("MODY", "MR"), null));
    }
}
