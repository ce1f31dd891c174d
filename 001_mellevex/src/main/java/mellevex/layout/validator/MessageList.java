package mellevex.layout.validator;

import java.util.ArrayList;

/**
 * The lines of the messages (errors, warnings ...) a validator gives.
 */
public class MessageList extends ArrayList<String>
{
    private static final long serialVersionUID = 1L;
}
