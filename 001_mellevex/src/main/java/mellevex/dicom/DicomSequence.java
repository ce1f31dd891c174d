package mellevex.dicom;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Vector;

/**
 * A sequence element (VR SQ) and its items. In herelo's dump the lines of each item follow the
 * sequence line and end with the item delimiter (fffe,e000); the line (fffe,e0dd) ends the
 * sequence.
 */
public class DicomSequence extends DicomElement
{
    /** DICOM Sequence delimiter is [0xfffe, 0xe0dd] */
    static final DicomTag
        SEQUENCE_DELIMITER = new DicomTag(0xfffe, 0xe0dd);

    /** Longest line the reader looks ahead over to find the end of the sequence */
    static final int
        MAX_LINE = 1 << 20;

    Vector <DicomItem>
        m_items = new Vector <DicomItem> ();

    public DicomSequence(DicomTag tag)
    {
        super(tag, "SQ", null);
    }

    /**
     * Reads the items up to and including the sequence delimiter line.
     *
     * @param dumpReader dump reader positioned behind the sequence line
     *
     * @return false when the input ends before the sequence or one of its items does
     *
     * @throws IOException file IO errors
     */
    public boolean read(BufferedReader dumpReader)
        throws IOException
    {
        for (;;)
        {
            String
                line;
            DicomTag
                tag = new DicomTag();

            // The line is looked at, then given back to the item unless it ends the sequence.
            dumpReader.mark(MAX_LINE);
            if (null == (line = dumpReader.readLine()))
                return false;
            if (-1 == tag.read(line))
                continue; // No DicomTag -> no relevant line
            if (tag.equals(SEQUENCE_DELIMITER))
                return true;
            dumpReader.reset();

            DicomItem
                item = new DicomItem();

            boolean
                complete = item.read(dumpReader);

            m_items.add(item);
            if (!complete)
                return false;
        }
    }

    public Vector <DicomItem> getItems()
    {
        return m_items;
    }
}
