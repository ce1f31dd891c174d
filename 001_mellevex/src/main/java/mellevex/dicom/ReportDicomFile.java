/*
 * Reads a report DICOM file whose dataset may hold a private results sequence and a private
 * interpretation sequence. It answers database field lookups from whichever of the dataset, the
 * results item or one interpretation item is currently selected. The constructor takes both
 * sequences from the parsed dataset once, and setCurrentItem picks the item that getValueForTag
 * and getValueForDbName read. Field names map to tags through the inherited getTagForDbName, and
 * fields not handled here fall back to the superclass.
 */
package mellevex.dicom;

import java.util.Vector;

public class ReportDicomFile extends DicomFile
{
    /**
     * Private PB sequences holding the results item and the
     * interpretation items of the report
     */
    static final DicomTag
        RESULTS_SEQUENCE = new DicomTag(0xf215, 0x1031),
        INTERPRETATION_SEQUENCE = new DicomTag(0xf215, 0x1032);
    /**
     * Item types for setCurrentItem. The flat index is the type plus the item number, so
     * zero-based interpretation n has index 2 + n.
     */
    public static final int
        DATASET = 0,
        RESULTS_ITEM = 1,
        INTERPRETATION_ITEM = 2;
    /**
     * The selection starts at the dataset; the item number only matters for interpretations, where
     * it indexes m_interpretations.
     */
    int
        m_currentItemType,
        m_currentItemNumber;
    DicomItem
        m_results;
    Vector <DicomItem>
        m_interpretations;

    protected ReportDicomFile(DicomParser parser)
    {
        super(parser);
        m_results = null;
        m_interpretations = null;
        m_currentItemType = DATASET;
        m_currentItemNumber = 0;
        
        try
        {
            Vector <DicomItem>
                items;
            // Only the first item of the results sequence is kept. A missing element makes
            // getItems throw, and an empty sequence makes elementAt throw; either way m_results
            // stays null.
            items = ((DicomSequence) m_parser.getDataset().getElement(RESULTS_SEQUENCE)).getItems();
            m_results = items.elementAt(0);
        }
        catch (Throwable exc)
        {
            // there does not have to be an IR Results Sequence
        }
        try
        {
            m_interpretations = ((DicomSequence) m_parser.getDataset().getElement(INTERPRETATION_SEQUENCE)).getItems();
        }
        catch (Throwable exc)
        {
            // there does not have to be an IR Interpretation Sequence
        }
    }

    /**
     * DICOM comes with datasets, result items and interpretation items
     * for those either the dataset, result item or one of the interpretation item
     * needs to be selected, all using the same method.
     *
     * They are selected in one and only one way, by index, the first is the data set
     * then comes the results item (if available) and finally any interpretations
     * (if available)
     */
    public int setCurrentItem(int itemType, int itemNumber)
    {
        int
            lastItem;

        // Returns the previous selection as a flat index so a caller can restore it with
        // setCurrentItem(int): type 2 with number 3 gives 5, and setCurrentItem(5) selects the
        // same item again.
        lastItem = m_currentItemType + m_currentItemNumber;
        m_currentItemType = itemType;
        m_currentItemNumber = itemNumber;

        return lastItem;
    }

    public int setCurrentItem(int index)
    {
        // Indexes up to 2 map straight to a type with number 0, and higher ones to interpretation
        // index minus 2: 1 selects the results item, and 4 selects interpretation item 2, the
        // third.
        return setCurrentItem(
            (index > INTERPRETATION_ITEM) ? INTERPRETATION_ITEM : index,
            (index > INTERPRETATION_ITEM) ? index - INTERPRETATION_ITEM : 0);
    }

    /*
     * All ReportDicomFiles have their own get value method
     *
     * @param tagName dicom tag name location of value to be retrieved
     * @return String what the dcm file says it is
     */
    @Override
    public String getValueForTag(String tagName)
    {
        DicomItem
            currentItem;

        currentItem = m_parser.getDataset();
        
        if (m_currentItemType == RESULTS_ITEM)
            currentItem = m_results;
        else if (m_currentItemType == INTERPRETATION_ITEM)
            currentItem = m_interpretations.elementAt(m_currentItemNumber);
            
        if (currentItem == null)    
            return null;
            
        return getValueForTagFromItem(currentItem, tagName);
    }

    String getValueFromCurrentInterpretation(String fieldName)
    {
        String
            tagName;

        tagName = getTagForDbName(fieldName);
        // Throws when there are no interpretations or the number is out of range; the callers in
        // getValueForDbName catch this and return null.
        return getValueForTagFromItem(m_interpretations.elementAt(m_currentItemNumber), tagName);
    }

    /*
     * All ReportDicomFiles have their own get value method
     *
     * @param fieldName database field name of the value to be retrieved
     * @return String what the dcm file says it is
     */
    @Override
    public String getValueForDbName(String fieldName)
    {
        // The fields up to IAPPDATE and IAPPTIME ignore the current selection and read the dataset
        // directly. MAINST falls back to "0" when the private element is absent.
        if ("MAINST".equals(fieldName))
        {
            String
                valueDataset;

            valueDataset = m_parser.getDataset().getElementValue(0xF215, 0x1002, "0");
            return valueDataset;
        }

        if ("MINSOPIUID".equals(fieldName))
        {
            return "ZZZZZZZ"; // placeholder value
        }
        
        if ("RCVDATE".equals(fieldName))
        {
            return ""; // placeholder value
        }
        
        if ("RCVTIME".equals(fieldName))
        {
            return ""; // placeholder value
        }
        
        if ("IRECDATE".equals(fieldName))
        {
            return m_parser.getDataset().getElementValue(0x8, 35);
        }
        
        if ("IRECTIME".equals(fieldName))
        {
            return m_parser.getDataset().getElementValue(0x8, 51);
        }
        
        if ("IAPPROVE".equals(fieldName))
        {
            // Checks the dataset itself first, then the items of its nested sequences in tag
            // order.
            return m_parser.getDataset().getElementValueRecursively(0x0040, 0xa075);
        }
        
        if ("IAPPDATE".equals(fieldName)
            || "IAPPTIME".equals(fieldName))
        {
            String
                dateTime;

            // The value is split at character 8: a 14-character value gives its first 8 characters
            // for IAPPDATE and its last 6 for IAPPTIME. A value shorter than 8 characters throws
            // and yields null.
            dateTime = m_parser.getDataset().getElementValueRecursively(0x0040, 0xa030);
            if (null == dateTime)
                return null;
            try
            {
                if ("IAPPDATE".equals(fieldName))
                    return dateTime.substring(0, 8);
                else
                  return dateTime.substring(8);
            }
            catch (Throwable exc)
            {
                return null;
            }
        }
        
        // With an interpretation selected, any exception from a missing results item or
        // interpretation list ends the lookup with null.
        if (m_currentItemType == INTERPRETATION_ITEM)
        {
            try
            {
                if ("SRSOPIUID".equals(fieldName))
                {
                    // Without an interpretation list, the results item's SOP instance UID is used
                    // instead.
                    if (m_interpretations == null)
                    {
                        if (m_results == null)
                            return null;
                        return getValueForTagFromItem(m_results, getTagForDbName("SOPIUID"));
                    }
                    else
                      return getValueFromCurrentInterpretation("SOPIUID");
                }
                
                // SOPIUID, and STYIUID (also used for SRCSTUDY), come from the dataset, not from
                // the interpretation.
                if ("SOPIUID".equals(fieldName))
                    return getValueForTagFromItem(m_parser.getDataset(), getTagForDbName("SOPIUID"));
                    
                if ("STYIUID".equals(fieldName)
                    || "SRCSTUDY".equals(fieldName))
                    return getValueForTagFromItem(m_parser.getDataset(), getTagForDbName("STYIUID"));
                    
                if ("RESID".equals(fieldName))
                    return getValueForTagFromItem(m_results, getTagForDbName("RESID"));
                    
                // RESIUID yields the results item's SOPIUID only when that item has a RESID.
                // Otherwise control leaves this block, and the superclass answers.
                if ("RESIUID".equals(fieldName))
                {
                    String
                        resId = getValueForTagFromItem(m_results, getTagForDbName("RESID"));
                        
                    if (resId != null)
                        return getValueForTagFromItem(m_results, getTagForDbName("SOPIUID"));
                }
                else
                {
                    if ("ITYPE".equals(fieldName))
                    {
                        // Without interpretations, the item type is reported as RESULT when a
                        // results item exists.
                        if (m_interpretations == null)
                        {
                            if (m_results == null)
                                return null;
                            return "RESULT";
                        }
                        else
                          return getValueFromCurrentInterpretation("ITYPE");
                    }
                    
                    // Any other field is read from the selected interpretation item.
                    return getValueFromCurrentInterpretation(fieldName);
                }
            }
            catch (Throwable exc)
            {
                return null;
            }
        }
        
        // With the results item selected, only SOPIUID is answered here; all other fields go to
        // the superclass.
        if (m_currentItemType == RESULTS_ITEM)
        {
            if ("SOPIUID".equals(fieldName))
            {
                try
                {
                    if (m_results == null)
                        return null;
                    return getValueForTagFromItem(m_results, getTagForDbName("SOPIUID"));
                }
                catch (Throwable exc)
                {
                    return null;
                }
            }
        }
        
        return super.getValueForDbName(fieldName);
    }

    /**
     * Ranks the status names in increasing order; null or any other name gives 0.
     */
    public static int convertStatusId(String status)
    {
        if (status == null)
            return 0;
        if ("CREATED".equals(status))
            return 50;
        if ("RECORDED".equals(status))
            return 60;
        if ("TRANSCRIBED".equals(status))
            return 80;
        if ("APPROVED".equals(status))
            return 100;
        return 0;
    }

    /**
     * Returns -1 without a results item. Otherwise it reads ISTATUS from the first interpretation
     * by switching the selection there, then restores the caller's selection. No interpretations
     * give a null status and hence 0.
     */
    public int getReportStatus()
    {
        if (m_results == null)
            return -1;
            
        int
            lastItemNumber,
            lastItemType;

        lastItemNumber = m_currentItemNumber;
        lastItemType = m_currentItemType;
        m_currentItemNumber = 0;
        m_currentItemType = INTERPRETATION_ITEM;
        String status = (m_interpretations == null || m_interpretations.isEmpty())
            ? null : getValueFromCurrentInterpretation("ISTATUS");
        m_currentItemNumber = lastItemNumber;
        m_currentItemType = lastItemType;
        return convertStatusId(status);
    }

    public int getNumberOfInterpretations()
    {
        if (m_interpretations == null)
            return 0;
        return m_interpretations.size();
    }
}
