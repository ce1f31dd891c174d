package mellevex.layout.datasource;

/**
 * A cached field value; the wrapper lets a null value be cached too.
 */
class ValueWrapper
{
    final String m_sValue;

    ValueWrapper(String value)
    {
        m_sValue = value;
    }
}
