/*
 * Defines six status labels, each stored as its own display string, and lists them through
 * enumValues by returning the LEVELS array itself, in the order Running, Scheduled, Not Scheduled,
 * Retry, Failed, Suspended.
 */
package mellevex.types.enumeration;

public final class IMTypequ extends IMTypeEnum {
    public static final String FAILED = "Failed";
    public static final String SUSPENDED = "Suspended";
    public static final String NOTSCHEDULED = "Not Scheduled";
    public static final String SCHEDULED = "Scheduled";
    public static final String RUNNING = "Running";
    public static final String RETRY = "Retry";

    public static final String[] LEVELS = { RUNNING, SCHEDULED, NOTSCHEDULED,
        RETRY, FAILED, SUSPENDED };

    public String[] enumValues() {
        return LEVELS;
    }

}
