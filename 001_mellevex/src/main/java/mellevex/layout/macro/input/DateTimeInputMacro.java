/*
 * Renders one date and time input from two fields of the same table, both named by the "content"
 * property: "visit_day+hour" gives table "visit", date field "day" and time field "hour".
 * checkProperties has to run first, because it builds the two pointers that every other method
 * reads. getHtml joins the canonized date and time into one "date_time" string. In "editonly" mode
 * with an editable date field it emits a report format hint, a short date input and a time input.
 * Otherwise it shows the joined value through the "DA_TM" type.
 */
package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.types.date.IMTypeTM;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 *   Date and time input.
 *   The "content" property has the form table_datefield+timefield.
 */

public class DateTimeInputMacro extends InputMacro {
    protected static final Map<String, Object> PROPERTYMAP = new HashMap<>();

    private FieldPointer m_dateField;
    private FieldPointer m_timeField;

    public DateTimeInputMacro(LayoutPart parent) {
        super(parent);
    }

    public void checkProperties() throws IMException {
        String suffix = this.getID() == null ? "" : (" " + this.getID());
        String content = this.getProperty("content");
        if (content == null) {
            throw new IMException("Required property \"content\" missing in DateTimeInputMacro" + suffix + "!");
        }

        // The split is at the first underscore, so the table name cannot contain one but the field
        // part can: "a_b_c+d" gives table "a", date field "b_c" and time field "d". The time field
        // is everything after the first "+".
        int underscorePos = content.indexOf("_");
        if (underscorePos < 0) {
            throw new IMException("Property \"content\" is malformed in DateTimeInputMacro" + suffix + ": " + content);
        } else {
            String st = content.substring(0, underscorePos);
            String colis = content.substring(underscorePos + 1);
            int i = colis.indexOf("+");

            if (i < 0) {
                throw new IMException("Property \"content\" is malformed in DateTimeInputMacro" + suffix + ": " + content);
            }

            m_dateField = new FieldPointer(st, colis.substring(0, i));
            m_timeField = new FieldPointer(st, colis.substring(i + 1));
        }
    }

    public void init() throws IMException {
    }

    public String getHtml(String indent, String mode, LayoutDataSource ds, String unused) {

        // The date lookup defaults to empty but the time lookup has no default. When the time is
        // null, the "_" separator and time part are left off, and datetime is just the canonized
        // date.
        String dateval = ds.getValue(m_dateField, "");
        String timeval = ds.getValue(m_timeField);
        IMType dt = IMType.getTypeFor("DA");
        String datetime = dt.canonize(dateval);
        if (timeval != null) {
            datetime += ("_" + IMType.getTypeFor("TM").canonize(timeval));
        }

        String html = "";

        // Only the date field's editability is checked; the time input is rendered along with it.
        if (mode.equals("editonly") && ds.isEditable(m_dateField)) {
            try {
                html += (indent + IMTypeDA_TM.getReportDateTimeFormat());
                html += "&nbsp;";

                // parseDateTime splits the joined string back into the date ([0]) and the time
                // ([1]). When this block throws an IOException, control falls through to the
                // read-only display below.
                String[] dateandtime = IMTypeDA_TM.parseDateTime(datetime);
                html += ((IMTypeDA)dt).inputShort(ds.getFormInputName(m_dateField), dateandtime[0], false, null);
                html += "&nbsp;";
                html += IMTypeTM.getReportTimeInput(ds.getFormInputName(m_timeField), dateandtime[1]);
                return html;
            } catch (IOException e) {
            }

        }

        return IMType.getTypeFor("DA_TM").displayReport(datetime);

    }

    public String getFocusID(DBLayoutDataSource ds) {
        // Focus goes to the date input, because it is the first control in the edit form.
        if (ds.isEditable(m_dateField)) {
            return ((IMTypeDA)IMType.getTypeFor("DA")).getInputFocusID(ds.getFormInputName(m_dateField));
        } else {
            return null;
        }
    }

    protected String getFieldName() {
        return IMBaseFieldManager.staticGetUiName(this.m_dateField.m_sfieldID);
    }

    protected String getValue(LayoutDataSource ds) {
        // Date and time are joined with no separator; a missing one counts as empty.
        return ds.getValue(this.m_dateField, "") + ds.getValue(this.m_timeField, "");
    }

    public FieldPointer getFieldPointer() {
        // Only the date field is reported as this macro's field pointer; a new pointer is built
        // from it on each call.
        return new FieldPointer(m_dateField);
    }
}
