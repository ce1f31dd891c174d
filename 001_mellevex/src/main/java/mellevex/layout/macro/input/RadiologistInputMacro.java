/*
 * Edits or shows the author of the addendum table. In "editonly" mode with an editable author, it
 * queries the distinct user names in the ACCESSTBL table whose group is Radiologist and builds a
 * select list with the current author preselected. In any other case it shows the author formatted
 * as a person name. The macro reads no properties and never offers a focus id.
 */
package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.types.IMType;
import mellevex.types.string.IMTypePN;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class RadiologistInputMacro extends InputMacro {
    /**
     * A single fixed pointer that reading, editing, naming and the field pointer copy all use.
     */
    private static final FieldPointer AUTHOR = new FieldPointer("addendum", "author");

    public RadiologistInputMacro(LayoutPart parent) {
        super(parent);
    }

    public void checkProperties() throws IMException {

    }

    public void init() throws IMException {
    }

    public String getHtml(String indent, String mode, LayoutDataSource ds, String renderStuff) {
        String author = ds.getValue(AUTHOR);

        if (mode.equals("editonly") && ds.isEditable(AUTHOR)) {
            String out = indent + "<select name=\"" + ds.getFormInputName(AUTHOR)
                    + "\" onChange=\"valueChanged();\">\n";

            // matched records whether the current author has already received a selected option. A
            // null author counts as matched because the blank option is then selected.
            boolean noAuthor = false;
            boolean matched = false;
            String i = indent(indent);
            if (author == null) {
                noAuthor = true;
                matched = true;
            }
            // The blank first option lets the author be cleared.
            out += i + "<option value=\"\"" + (noAuthor ? " selected" : "") + "> ------------\n";

            try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select distinct USERNAME from "
                        + IMEnvBase.getEnv("ACCESSTBL")
                        + " where AGROUP='Radiologist' order by USERNAME"
                )) {
                ResultSet t = ps.executeQuery();

                while (t.next()) {
                    String s = t.getString("USERNAME");
                    if (s != null) {

                        // The comparison is exact and case-sensitive; a null author never matches.
                        boolean b = s.equals(author);
                        matched |= b;

                        out += (i + "<option value=\"" + Helper.htmlEncode(s) + "\"");

                        if (b) {
                            out += " selected";
                        }

                        // The option value keeps the raw user name while the label is formatted as
                        // a person name.
                        out += ("> " + ((IMTypePN) IMType.getTypeFor("PN")).displayOrdinaryText(s) + "\n");
                    }

                }
                t.close();
            }
            catch (SQLException e) {
                // On a database error, the options built so far are kept and the select is still
                // closed, so the page renders with a shorter list.
                Helper.ERRORLOG("RadiologistInputMacro", Helper.throwable2String(e));
            }

            // An author who is not among the listed radiologists is appended as a selected option,
            // so the existing value is still shown and submitted unchanged.
            if (!matched) {
                out += i + "<option value=\"" + Helper.htmlEncode(author) + "\" selected> ";
                out += ((IMTypePN) IMType.getTypeFor("PN")).displayOrdinaryText(author) + "\n";
            }
            // unIndent steps back to the outer indentation level for the closing tag.
            out += unIndent(i) + "</select>\n";
            return out;
        }
        // A missing author is shown as empty text.
        if (author == null) {
            author = "";
        }
        return ((IMTypePN) IMType.getTypeFor("PN")).displayOrdinaryText(author);
    }

    protected String getFieldName() {
        return "radiologist";
    }

    protected String getValue(LayoutDataSource ds) {
        return ds.getValue(AUTHOR);
    }

    public FieldPointer getFieldPointer() {
        return new FieldPointer(AUTHOR);
    }

    public String getFocusID(DBLayoutDataSource ds) {
        return null;
    }
}
