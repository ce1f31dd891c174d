package mellevex.types.enumeration;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

/**
 * Column type of CHGD (STUDYTBL.CHANGED): whether the images of a study changed since its report
 * (see StudyToolbox.getChangedState).
 */
public class IMTypeCHGD extends IMTypeEnum
{
    /** Unchanged, objects changed (same object, other acquisition time), objects added. */
    public static final String[] CHANGEDSTATES = { "0", "1", "2" };
    private static final String[] TEXTS = { "", "Changed", "New objects" };

    /**
     * Which studies the worklist marks as changed: "anyChange" (states 1 and 2) or "newOnly"
     * (state 2); key ChangedPresentation of $CONF/system.rec, default anyChange.
     */
    public static String getChangedPresentation()
    {
        return IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/system.rec", "ChangedPresentation", "anyChange");
    }

    public String[] enumValues()
    {
        return CHANGEDSTATES;
    }

    public String displayText(String value)
    {
        for (int i = 0; i < CHANGEDSTATES.length; i++)
            if (CHANGEDSTATES[i].equals(value))
                return TEXTS[i];
        return value == null ? "" : value;
    }
}
