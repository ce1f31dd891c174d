package mellevex.dicom;

import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

/**
 * A DICOM item (or the dataset) kept as a sorted set of elements. Create a
 * DicomItem and read it with this.read(), it will go through the Dicom dump
 * lines and read them in until the item delimiter is found
 */
public class DicomItem extends TreeSet <DicomElement>
{
    private static final long serialVersionUID = 1L;

	/** DICOM Item delimiter is [0xfffe, 0xe000] */
    static final DicomTag
        ITEM_DELIMITER = new DicomTag(0xfffe, 0xe000); 

    /**
     * Decides what read() reports: a dataset is expected to end at end of input, an item at its
     * item delimiter.
     */
    boolean
        m_isDataset = false;

    /**
     * Bits 8-15 of this object's private group A elements, or 0 while no reservation has been
     * read. Example: "PB group A" at (f215,0011) sets 0x1100.
     */
    int
        m_pbBlock = 0; // PB Group A block

    /**
     * Stays null until a custom field sequence is read, so getCustomField returns null for every
     * name until then.
     */
    Properties
        m_customFields = null ;

    public DicomItem()
    {
        super();
    }

    public DicomItem(boolean isDataset)
    {
        super();
        m_isDataset = isDataset;
        m_customFields = null ;
    }

    /**
     * Turns backslash-r and backslash-n into CR and LF. Any other escaped character is kept
     * without its backslash. A trailing lone backslash throws inside the loop, so the whole value
     * comes back as "". Null gives "".
     */
    String unescapeNewLines(String value)
    {
        if (value == null)
            return "";

        int
            i ;
        StringBuffer
            retval;

        retval = new StringBuffer(256);
        try
        {
            for (i = 0; i < value.length(); i++)
            {
                char c = value.charAt(i);
                if (c == '\\')
                {
                    i++;
                    c = value.charAt(i);
                    
                    if (c == 'r') // return
                    {
                        c = '\r';
                    }
                    else if (c == 'n') // newline
                    {
                        c = '\n';
                    }
                }
                retval.append(c);
            }
        }
        catch (Throwable exc)
        {
            Helper.ERRORLOG("unescapeNewLines", Helper.throwable2String(exc));
            return "";
        }
        return retval.toString();
    }

    /**
     * Reads in DicomElements it finds and encounters optionally sequences of them
     *
     * @param dumpReader dump reader of locally relevant data
     *
     * @return false in case of errors
     *
     * @throws IOException file IO errors
     */
    public boolean read(BufferedReader dumpReader)
        throws IOException
    {
        DicomElement  
            element = null;
        DicomSequence 
            sequence = null;
        String    
            line;

        // Lines without a tag are skipped. Lines of a nested sequence are consumed by that
        // sequence's own read, so this loop resumes after them.
        while (null != (line = dumpReader.readLine()))
        {
            DicomTag
                tag = new DicomTag();
            int
                pos;

            if (-1 == (pos = tag.read(line)))
                continue; // No DicomTag -> no relevant line

            // An item ends here with true. A dataset should never see this tag, so it returns
            // false.
            if (tag.equals(ITEM_DELIMITER))
                return !m_isDataset; // Either ok (Item) or unexpected (Dataset)

            // The VR and value sit at fixed offsets behind the tag. A line shorter than pos + 14
            // characters throws StringIndexOutOfBoundsException out of read.
            String
                VR  = line.substring(pos + 12, pos + 12 + 2);

            if (VR.equals("SQ"))
            {
                sequence = new DicomSequence(tag);
                sequence.read(dumpReader);
                add(sequence);

                // The custom field sequence is element 0xa0 of the current block, e.g. (f215,10a0)
                // for block 0x1000. It only matches if the reservation line came before the
                // sequence.
                if (tag.equals(new DicomTag(PB_GROUP, 0xa0 | m_pbBlock)))
                    readCustomFields(sequence);
            }
            else
            {
                String
                    value  = line.substring(pos + 15);

                // The dump shows the no value text instead of an 
                // empty string, store it as an empty string
                if ("Empty Value".equals(value))
                    value = "";
                
                value  = unescapeNewLines(value);
                
                element = new DicomElement(tag, VR, value);
                if (contains(element))
                {
                }
                if (!add(element))
                {
                }

                // Reservation elements are (f215,00xx); the low byte xx becomes the block's high
                // byte.
                if (tag.getGroup() == PB_GROUP
                    && 0 == (tag.getElement() & 0xff00))
                {
                    if (PB_PRIVATE_GROUP_A.equals(value))
                        m_pbBlock = (tag.getElement() & 0xff) << 8;
                }
            }
        }

        // Reaching end of input is normal for a dataset, but an item without a delimiter yields
        // false.
        return m_isDataset;
    }

    public static final String
        PB_PRIVATE_GROUP_A = "PB group A";
    public static final int
        PB_GROUP = 0xf215;
    /**
     * Collects the name/value pairs of the sequence items as custom fields
     */
    void readCustomFields(DicomSequence sequence)
    {
        // Replaces any earlier map. Items without a name or value are skipped, and a repeated name
        // keeps the last value.
        m_customFields = new Properties();
        Helper.DEBUG("DicomItem","readCustomFields start");
        for (DicomItem cf : sequence.getItems())
        {
            Helper.DEBUG("DicomItem","NEXT ITEM");
            // The lookup goes through the item's own m_pbBlock remapping, not this object's.
            String
                name = cf.getElementValue(PB_GROUP, 0x10a1);

            if (null == name) {
                Helper.DEBUG("DicomItem","  Name is NULL");
                continue;
            }

            String
                value = cf.getElementValue(PB_GROUP, 0x10a2);
            Helper.DEBUG("DicomItem","  Name: ["+name+"] Value ["+value+"]");
            if (value != null) {
                m_customFields.setProperty(name, value);
            }
        } 
        Helper.DEBUG("DicomItem","readCustomFields end");
    }

    /**
     * Retrieve attribute with DicomTag from this specific object
     *
     * @param tag DicomTag to be searched for
     *
     * @return DicomElement that is found or null
     */
    public DicomElement getElement(DicomTag tag)
    {
        try
        {
            DicomTag  
                t = tag;

            // Only the low byte of the element is kept. Example: block 0x1100 turns (f215,1031)
            // into (f215,1131).
            if (tag.getGroup() == PB_GROUP && m_pbBlock != 0)
                t = new DicomTag(PB_GROUP, m_pbBlock | (tag.getElement() & 0xff));

            // The first element at or after the probe; any other element means the tag is absent.
            // An empty tail set throws and ends up as null.
            DicomElement  
                e = tailSet(new DicomElement(t)).first() ;
                
            if (!e.equals(t)) {
               return null;
            }
               
            return e;
        }
        catch (Throwable thr)
        {
            return null; // no matching element found
        }
    }

    /**
     * Retrieve attribute with DicomTag from this or any contained sequence
     *
     * @param tag DicomTag to be searched for
     *
     * @return DicomElement that is found or null
     */
    public DicomElement getElementRecursively(DicomTag tag)
    {
        DicomElement
            element;

        element = getElement(tag);
        if (null != element)
            return element;

        // Depth first: own elements first, then each sequence item in set order. The first match
        // wins.
        for (Iterator <DicomElement> i = iterator(); i.hasNext(); )
        {
            DicomElement
                current;

            current = i.next();
            if (!(current instanceof DicomSequence))
                continue;

            Vector <DicomItem>
                items;
            items = ((DicomSequence) current).getItems();
            if (null == items)
                continue;

            for (Iterator < ? > j = items.iterator(); j.hasNext(); )
            {
                DicomItem
                    item;

                item = (DicomItem) (j.next());
                element = item.getElementRecursively(tag);
                if (null != element)
                    return element;
            }
        }
        return null;
    }

    /**
     * Find and return the element with group and element index
     *
     * @param group tag group part of tag
     * @param element tag element part of tag
     *
     * @return DicomElement found or null
     */
    public DicomElement getElement(int group, int element)
    {
        return getElement(new DicomTag(group, element));
    }

    /**
     * Find and return the element with group and element index
     *
     * @param group tag group part of tag
     * @param element tag element part of tag
     *
     * @return DicomElement found or null
     */
    public DicomElement getElementRecursively(int group, int element)
    {
        return getElementRecursively(new DicomTag(group, element));
    }

    /**
     * Find and return the value of the element
     *
     * @param tag DicomTag to be searched for
     *
     * @return value of node or null if node or value not present
     */
    public String getElementValue(DicomTag tag)
    {
        DicomElement
            e;

        e = getElement(tag);
        if (e == null)
            return null;
        
        return e.getValue();
    }

    /**
     * Find and return the value of the element
     *
     * @param tag DicomTag to be searched for
     *
     * @return value of node or null if node or value not present
     */
    public String getElementValueRecursively(DicomTag tag)
    {
        DicomElement
            e;

        e = getElementRecursively(tag);
        if (e == null)
            return null;
        return e.getValue();
    }

    /**
     * Find and return the value of the element
     *
     * @param group tag group part of tag
     * @param element tag element part of tag
     *
     * @return value of node or null if node or value not present
     */
    public String getElementValue(int group, int element)
    {
        return getElementValue(new DicomTag(group, element));
    }

    /**
     * Find and return the value of the element
     *
     * @param group tag group part of tag
     * @param element tag element part of tag
     *
     * @return value of node or null if node or value not present
     */
    public String getElementValueRecursively(int group, int element)
    {
        return getElementValueRecursively(new DicomTag(group, element));
    }

    /**
     * Find and return the value of the element
     *
     * @param tag DicomTag to be searched for
     *
     * @return value of node or def if node or value not present
     */
    public String getElementValue(DicomTag tag, String def)
    {
        String
            value;
        
        // The default is also returned for an element whose value is null.
        value = getElementValue(tag);
        if (null == value)
            return def;
        
        return value;
    }

    /**
     * Find and return the value of the element
     *
     * @param tag DicomTag to be searched for
     *
     * @return value of node or def if node or value not present
     */
    public String getElementValueRecursively(DicomTag tag, String def)
    {
        String
            value;
        
        value = getElementValueRecursively(tag);
        if (null == value)
            return def;
        
        return value;
    }

    /**
     * Find and return the value of the element
     *
     * @param group tag group part of tag
     * @param element tag element part of tag
     *
     * @return value of node or def if node or value not present
     */
    public String getElementValue(int group, int element, String def)
    {
        return getElementValue(new DicomTag(group, element), def);
    }

    /**
     * Find and return the value of the element
     *
     * @param group tag group part of tag
     * @param element tag element part of tag
     *
     * @return value of node or def if node or value not present
     */
    public String getElementValueRecursively(int group, int element, String def)
    {
        return getElementValueRecursively(new DicomTag(group, element), def);
    }

    /**
     * Get a field defined as non-standard Dicom field
     *
     * @param name name of custom field option to return
     *
     * @return value of this custom field
     */
    public String getCustomField(String name)
    {
        if (null == m_customFields)
            return null;
        return m_customFields.getProperty(name);
    }
}
/* EOF */
