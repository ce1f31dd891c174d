/*
 * Checks three settings readers against files and table rows the test writes itself. The volume
 * test seeds Dcstudy and a partial day cache, then expects VolumeChecker to count and sum each
 * recent day it lacks and rewrite the cache. The preferences test migrates a legacy quickview.rec
 * into a user's preferences and reads them back. The QR test builds qr.cfg.gui from pb-scp.cfg and
 * checks SystemConfig's promiscuous mode with and without a device.
 */
package mellevex.util;

import mellevex.TestSupport;
import mellevex.imsession.IMEnvBase;
import org.junit.Test;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Settings as the pages use them: the study volume of the last 14 days (VolumeChecker, filled by
 * $LOG_HOME/collectstudies.sh), a user's preferences and the system's DICOM settings in the Q/R
 * configuration (ConfigQR over SystemConfig).
 */
public class SiteSettingsTest
{
    /**
     * Multiplying by the long 86400000L avoids int overflow: 30 days is 2,592,000,000 ms, above
     * the int maximum of 2,147,483,647.
     */
    static String daysBack(int days, String format)
    {
        return new SimpleDateFormat(format).format(new Date(System.currentTimeMillis() - days * 86400000L));
    }

    @Test
    public void volumeOfTheLast14DaysIsCollectedAndCached() throws Exception
    {
        TestSupport.clear("Dcstudy");
        // Only v1, v2 and v3 should count: v4 is from today, v5 has MAINST -1, v6 has a folder and
        // v7 is 20 days old, past the 14-day window.
        Object[][] rows = { { "v1", 0, "", daysBack(1, "yyyyMMdd"), 1000 }, { "v2", 0, "", daysBack(1, "yyyyMMdd"), 500 },
            { "v3", 0, "", daysBack(5, "yyyyMMdd"), 250 }, { "v4", 0, "", daysBack(0, "yyyyMMdd"), 9000 },
            { "v5", -1, "", daysBack(5, "yyyyMMdd"), 9000 }, { "v6", 0, "doc/f", daysBack(5, "yyyyMMdd"), 9000 },
            { "v7", 0, "", daysBack(20, "yyyyMMdd"), 9000 } };
        for (Object[] r : rows)
        {
            TestSupport.sql("insert into Dcstudy (STYIUID, MAINST, FOLDER, RCVDATE, SUMSIZE) values (?,?,?,?,?)", r);
        }
        String file = IMEnvBase.getEnv("VAR") + "/volume_info.prp";
        // a cached day is not collected again
        Helper.writeTextFile(file, daysBack(3, "yyyy-MM-dd") + " 7 700\n" + daysBack(30, "yyyy-MM-dd") + " 1 1\n");

        // 3 collected studies (1000 + 500 + 250 = 1750) plus the cached day's 7 studies and 700
        // give 10 studies and 2450.
        assertEquals(10, VolumeChecker.getCount());
        assertEquals(2450.0, VolumeChecker.getVolume(), 0.0);
        // 10 studies in 14 days scaled to 365 days is about 260.7, expected as 260.
        assertEquals(260, VolumeChecker.predictAnnualCount());
        String cache = Helper.readTextFile(file);
        // The cache is expected to hold one line per day, from 14 days back up to yesterday; the
        // 30-day-old line is dropped.
        assertEquals(14, cache.split("\n").length);
        assertTrue(cache, cache.startsWith(daysBack(14, "yyyy-MM-dd") + " 0 0\n")
            && cache.contains(daysBack(1, "yyyy-MM-dd") + " 2 1500\n") && cache.contains(daysBack(3, "yyyy-MM-dd") + " 7 700\n"));
    }

    @Test
    public void preferencesAreKeptPerUser() throws Exception
    {
        String dir = IMEnvBase.getEnv("USERS_DATA") + "/pref";
        Helper.runCommand(new String[] { "rm", "-rf", dir });
        new File(dir).mkdirs();
        // A legacy per-user file with only the thumbnail size, which load is expected to take over
        // and delete.
        Helper.writeTextFile(dir + "/quickview.rec", "cSet=256x256\n");

        UserPreferences p = new UserPreferences("pref");
        p.load();
        assertEquals("256x256", p.getQVThumbnailSize());
        // The burn media type, never set, falls back to "CD".
        assertEquals("CD", p.getBurnMediaType());
        assertFalse(new File(dir + "/quickview.rec").exists());
        p.setBurnMediaType("DVD");
        p.save();

        UserPreferences q = new UserPreferences("pref", true);
        q.load();
        assertEquals("256x256", q.getQVThumbnailSize());
        assertEquals("DVD", q.getBurnMediaType());
        // Burn compression has no default and stays null.
        assertNull(q.getBurnCompression());
    }

    @Test
    public void theSystemsDicomSettingsGoIntoTheQRConfiguration() throws Exception
    {
        TestSupport.clear("Target");
        String dicomVar = TestSupport.dir("DICOM_VAR").getPath();
        // PDU_SIZE is not a number, so the config is expected to fall back to a MaxPDUSize of
        // 65536.
        Helper.writeTextFile(dicomVar + "/pb-scp.cfg", "PORT=11112\nAE_TITLE=SITEAE\nPDU_SIZE=bad\n");
        assertTrue(ConfigQR.generateQRConfig());
        String cfg = Helper.readTextFile(dicomVar + "/qr.cfg.gui");
        assertTrue(cfg, cfg.startsWith("NetworkTCPPort = 11112\nNetworkTLSPort = " + IMEnvBase.getEnv("DICOM_TLS_PORT")
            + "\nMaxPDUSize = 65536\nMaxAssociations = 16\n"));
        // The AE title from pb-scp.cfg is expected to appear with the TMP directory as its storage
        // path.
        assertTrue(cfg, cfg.contains("\nSITEAE " + IMEnvBase.getEnv("TMP") + " RW (0,0mb) ANY\n"));
        // With no rows in Target the mode is expected to be 1; adding one device changes it to 2.
        assertEquals(1, new SystemConfig().getPromiscuousMode());

        // with a device, promiscuous mode is off
        TestSupport.sql("insert into Target (ID, TYPE, HOST, PORT, AE) values ('mod1', 'D', '127.0.0.1', 104, 'MOD1')");
        assertEquals(2, new SystemConfig().getPromiscuousMode());
        Helper.writeTextFile(dicomVar + "/pb-scp.cfg", null);
    }
}
