package mellevex.dicom;

/**
 * Gives the value of a database column (DBNAME of the fields table) for an object or a set of
 * objects.
 */
public interface DataExtractor
{
    /**
     * @param dbName column name, e.g. PNAME
     *
     * @return the value, or null when the source does not hold it
     */
    String getValueForDbName(String dbName);

    /**
     * Works out THEDATE/THETIME, the date and time the study is listed under.
     */
    void calcTheDateTime();
}
