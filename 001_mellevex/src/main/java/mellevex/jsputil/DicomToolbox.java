package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The coercion (mapping) text of the study actions: the DICOM attributes set in the objects of a
 * study, one a line, in the edit line form the order cancel file uses as well:
 * <pre>
 *   -t "(gggg,eeee)" [-s "(gggg,eeee)"] -r VR [-v "value"]
 * </pre>
 * -t the attribute, -s the sequence in whose first item it lies, -r its value representation,
 * -v its value (none: empty). A line with -r SQ makes the sequence with one empty item and has no
 * value. Blank lines and lines starting with '#' are skipped. Values are quoted with double
 * quotes when they hold blanks; inside quotes a backslash before '"' or '\' escapes it (other
 * backslashes, e.g. between the values of a multi-valued attribute, stay).
 */
public class DicomToolbox
{
    static final Set<String> VRS = new HashSet<String>(Arrays.asList(new String[] {
        "AE", "AS", "AT", "CS", "DA", "DS", "DT", "FL", "FD", "IS", "LO", "LT", "OB", "OD", "OF", "OL",
        "OV", "OW", "PN", "SH", "SL", "SQ", "SS", "ST", "SV", "TM", "UC", "UI", "UL", "UN", "UR", "US",
        "UT", "UV" }));

    static final String SAMPLE = "-t \"(0010,0010)\" -r PN -v \"DOE^JOHN\"";

    /**
     * The form part for the coercion text of an action: a text area named "content" holding the
     * text of the file, with a note when that text is wrong.
     *
     * @param name the action's name, the form part's title
     * @param formName the name of the HTML form the part is in
     * @param readOnly the text can't be changed
     * @param showSample show a sample line (with a link adding it to the text)
     * @param fileName the file holding the coercion text (missing: empty)
     */
    public static String getMappingForm(IMSession session, String name, String formName, boolean readOnly,
        boolean showSample, String fileName)
    {
        String text = Helper.readTextFile(fileName);
        if (text == null)
        {
            text = "";
        }
        StringBuffer sb = new StringBuffer();
        sb.append("<TABLE border=0 cellpadding=2 cellspacing=0 width=\"100%\">\n");
        sb.append("<TR><TD class=BgContrast><B>").append(Helper.htmlEncode(name))
            .append(": DICOM attributes to set</B></TD></TR>\n");
        String error = checkSyntax(text);
        if (error != null)
        {
            sb.append("<TR><TD class=BgLight><FONT color=red>").append(Helper.htmlEncode(error))
                .append("</FONT></TD></TR>\n");
        }
        sb.append("<TR><TD class=BgShadow><TEXTAREA name=\"content\" rows=8 cols=70 wrap=off")
            .append(readOnly ? " readonly" : "").append(">").append(Helper.htmlEncode(text))
            .append("</TEXTAREA></TD></TR>\n");
        if (showSample)
        {
            sb.append("<TR><TD class=BgShadow>Sample: <TT>").append(Helper.htmlEncode(SAMPLE, true)).append("</TT>");
            if (!readOnly)
            {
                String js = "document.forms['" + jsEscape(formName) + "'].content.value+='" + jsEscape(SAMPLE) + "\\n'";
                sb.append("&nbsp;<A href=\"javascript:void(").append(Helper.htmlEncode(js)).append(")\">Add</A>");
            }
            sb.append("</TD></TR>\n");
        }
        sb.append("</TABLE>\n");
        return sb.toString();
    }

    /**
     * @return true when the file's coercion text is right (a missing file is an empty text)
     */
    public static boolean isSyntaxOK(String fileName, IMSession session)
    {
        String text = Helper.readTextFile(fileName);
        String error = (text == null) ? null : checkSyntax(text);
        if (error != null)
        {
            Helper.DEBUG("DicomToolbox.isSyntaxOK", fileName + ((session == null) ? "" : " (" + session.regID + ")")
                + ": " + error);
        }
        return error == null;
    }

    /** @return the first error of the text ("Line n: ..."), or null when it is right */
    static String checkSyntax(String text)
    {
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++)
        {
            try
            {
                parseMappingLine(lines[i]);
            }
            catch (IMException e)
            {
                return "Line " + (i + 1) + ": " + e.getMessage();
            }
        }
        return null;
    }

    /**
     * Reads one line of a coercion text.
     *
     * @return { tag, sequence or null, VR, value or null }, or null for a blank or comment line
     * @throws IMException when the line is wrong
     */
    static String[] parseMappingLine(String line) throws IMException
    {
        line = line.trim();
        if (line.length() == 0 || line.startsWith("#"))
        {
            return null;
        }
        List<String> tokens = tokenize(line);
        String[] result = new String[4];
        for (int i = 0; i < tokens.size(); i += 2)
        {
            String option = tokens.get(i);
            int index = "-t-s-r-v".indexOf(option);
            if (option.length() != 2 || index < 0 || index % 2 != 0)
            {
                throw new IMException("unknown option " + option);
            }
            if (i + 1 >= tokens.size())
            {
                throw new IMException("no value for " + option);
            }
            result[index / 2] = tokens.get(i + 1);
        }
        // order in the array: tag, sequence, VR, value
        if (result[0] == null || !isTag(result[0]))
        {
            throw new IMException("-t \"(gggg,eeee)\" is missing or wrong");
        }
        if (result[1] != null && !isTag(result[1]))
        {
            throw new IMException("-s \"(gggg,eeee)\" is wrong");
        }
        if (result[2] == null || !VRS.contains(result[2]))
        {
            throw new IMException("-r VR is missing or unknown");
        }
        if ("SQ".equals(result[2]) && result[3] != null)
        {
            throw new IMException("a sequence (-r SQ) takes no value");
        }
        return result;
    }

    static boolean isTag(String tag)
    {
        return tag.matches("\\([0-9a-fA-F]{4},[0-9a-fA-F]{4}\\)");
    }

    /** The words of a modify or mapping line; a word in double quotes may hold \" and \\. */
    public static List<String> tokenize(String line) throws IMException
    {
        List<String> tokens = new ArrayList<String>();
        int i = 0;
        while (i < line.length())
        {
            char c = line.charAt(i);
            if (Character.isWhitespace(c))
            {
                i++;
                continue;
            }
            StringBuffer token = new StringBuffer();
            if (c == '"')
            {
                for (i++; i < line.length() && line.charAt(i) != '"'; i++)
                {
                    if (line.charAt(i) == '\\' && i + 1 < line.length()
                        && (line.charAt(i + 1) == '"' || line.charAt(i + 1) == '\\'))
                    {
                        i++;
                    }
                    token.append(line.charAt(i));
                }
                if (i >= line.length())
                {
                    throw new IMException("unclosed quote");
                }
                i++;
            }
            else
            {
                for (; i < line.length() && !Character.isWhitespace(line.charAt(i)); i++)
                {
                    token.append(line.charAt(i));
                }
            }
            tokens.add(token.toString());
        }
        return tokens;
    }

    static String jsEscape(String s)
    {
        return Helper.replace(Helper.replace(s, "\\", "\\\\"), "'", "\\'");
    }
}
