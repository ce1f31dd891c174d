package mellevex.util;

/**
 * A ValTokenizer: splits at a delimiter character and returns empty tokens too.
 */
public class IMStringTokenizer extends ValTokenizer
{
    public IMStringTokenizer(String value, char delimiter)
    {
        super(value, delimiter);
    }
}
