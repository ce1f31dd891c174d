/*
 * Date-time type whose display shows the time through IMTypeTM_NoSeconds. It greys out a value
 * when the row's "0ZST" value is "-80" by wrapping it in a FontDisabled span.
 */
package mellevex.types.date;

import mellevex.imsession.IMSession;
import mellevex.tables.Result;

import java.util.Properties;

public class IMTypeDA_TMColoredNoSeconds extends IMTypeDA_TM {
	
	public IMTypeDA_TMColoredNoSeconds() {
	}
	
	/**
	 * The inherited displayText calls this override, so the time half is shown without seconds.
	 */
	public String displayTextFromTypes(String datePart, String timePart){
		IMTypeDA type_da = new IMTypeDA();
		IMTypeTM_NoSeconds type_tm = new IMTypeTM_NoSeconds();
		return type_da.displayText(datePart) + " " + type_tm.displayText(timePart);
	}	

    public String displayField( String fieldname, String fieldValue, Result res, Properties prop, IMSession session) {
    	String displayString = super.displayField( fieldname, fieldValue, res, prop, session);
        // Empty and "&nbsp;" placeholders are left unwrapped.
        if ( !"".equals( displayString ) && !"&nbsp;".equals( displayString ) ) {
        	// Calling equals on the literal keeps a missing value from throwing; any other value
        	// leaves the text unchanged.
        	if("-80".equals(res.getValue("0ZST"))) {
        		displayString = "<span class=FontDisabled>"+displayString+"</span>";
        	}
        }
        return displayString;
    }

}
