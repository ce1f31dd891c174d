package mellevex.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Keys handed to the page scripts.
 */
public class IMKey
{
    /**
     * A key for one study within one session: the hex SHA-256 of "studyUid/sid". The same study
     * gets another key in another session.
     * @param sid the session id, may be null
     */
    public static String genStudyKey(String studyUid, String sid)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    (studyUid + "/" + (null == sid ? "" : sid)).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest)
            {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            // every Java platform has SHA-256
            throw new IllegalStateException(e);
        }
    }
}
