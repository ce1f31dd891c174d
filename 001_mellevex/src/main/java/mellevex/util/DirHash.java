package mellevex.util;

import java.util.zip.CRC32;

/**
 * Spreads study folders over two levels of sub folders, so that no single folder holds every
 * study. The hashed form of a study is "<h1>/<h2>/<study>", h1 and h2 being two hex digits each,
 * taken from the CRC32 of the study name: the same study always gives the same path.
 */
public class DirHash
{
    /**
     * Returns the hashed relative path of the given name, e.g. "3f/a0/1.2.3". A null name gives
     * null.
     */
    public static String getHashed(String study)
    {
        if (study == null)
        {
            return null;
        }
        CRC32 crc = new CRC32();
        crc.update(study.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        long value = crc.getValue();
        return String.format("%02x/%02x/%s", value & 0xff, (value >> 8) & 0xff, study);
    }
}
