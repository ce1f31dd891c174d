package mellevex.layout.macro;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * A part of a layout that renders data (labels, inputs, buttons ...). A macro is described by its
 * signature: the class name (plain for the macro packages, else fully qualified) followed by its
 * properties as name:value words, e.g. "RecordButtonMacro oper:Add table:dicomGSPS". A value
 * holding blanks is written in double quotes: expression:"age(0PBD)".
 */
public abstract class Macro extends LayoutPart
{
    private static final String[] PACKAGES = {
        "mellevex.layout.macro.label.", "mellevex.layout.macro.input.", "mellevex.layout.macro.button.",
        "mellevex.layout.macro.counter.", "mellevex.layout.macro.misc.", "mellevex.layout.macro."
    };

    public Macro(LayoutPart parent)
    {
        super(parent);
    }

    /**
     * Creates the macro of a signature, with parent as its parent, and adds it to out. The macro
     * is not checked yet.
     *
     * @throws IMException if the signature is malformed or names no macro
     */
    public static Macro getMacro(String signature, List<Macro> out, LayoutPart parent) throws IMException
    {
        List<String> words = split(signature);
        if (words.size() == 0)
        {
            throw new IMException("Empty macro signature.");
        }
        Class<?> cl = null;
        String name = words.get(0);
        if (name.indexOf('.') > -1)
        {
            cl = load(name);
        }
        for (int i = 0; cl == null && i < PACKAGES.length; i++)
        {
            cl = load(PACKAGES[i] + name);
        }
        if (cl == null || !Macro.class.isAssignableFrom(cl))
        {
            throw new IMException("Unknown macro: " + name);
        }
        Macro macro;
        try
        {
            Constructor<?> ctor = cl.getConstructor(LayoutPart.class);
            macro = (Macro) ctor.newInstance(parent);
        }
        catch (Exception e)
        {
            throw new IMException("The macro " + name + " could not be created: " + e);
        }
        for (int i = 1; i < words.size(); i++)
        {
            String word = words.get(i);
            int where = word.indexOf(':');
            if (where < 1)
            {
                throw new IMException("Invalid property \"" + word + "\" of macro " + name);
            }
            String value = word.substring(where + 1);
            if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
            {
                value = value.substring(1, value.length() - 1);
            }
            macro.setProperty(word.substring(0, where), value);
        }
        out.add(macro);
        return macro;
    }

    private static Class<?> load(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            return null;
        }
    }

    /**
     * Splits at blanks outside double quotes.
     */
    private static List<String> split(String s)
    {
        List<String> words = new ArrayList<String>();
        StringBuffer word = new StringBuffer();
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '"')
            {
                quoted = !quoted;
            }
            if (!quoted && Character.isWhitespace(c))
            {
                if (word.length() > 0)
                {
                    words.add(word.toString());
                }
                word.setLength(0);
            }
            else
            {
                word.append(c);
            }
        }
        if (word.length() > 0)
        {
            words.add(word.toString());
        }
        return words;
    }
}
