/*
 * Sends messages to the system log through a native library loaded from UTILS_HOME, either by a
 * static call that takes every parameter or through instances that fix ident, option and facility.
 * The static call keeps one shared native connection and reopens it only when facility, option or
 * ident differ from the last open. Debug-priority messages are dropped while the /etc/syslog.conf
 * line that mentions /var/log/debug.log is commented out. That file is checked only on every
 * eleventh debug message and read again only when its modification time has changed. Finalizing an
 * instance closes the shared connection.
 */
package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class Syslog
{
    /**
     * Option bits passed as opt to openLog; each is a distinct power of two, so they can be
     * combined with OR.
     */
    public static final int LOG_PID = 0x01;
    public static final int LOG_CONS = 0x02;
    public static final int LOG_ODELAY = 0x04;
    public static final int LOG_NDELAY = 0x08;
    public static final int LOG_NOWAIT = 0x10;
    public static final int LOG_PERROR = 0x20;


    /**
     * Facility codes are multiples of 8, so they sit above the three priority bits and LOG_FACMASK
     * selects them; for example LOG_MAIL combined with LOG_ERR gives 0x10 | 3 = 0x13.
     */
    public static final int LOG_KERN = 0x0000;
    public static final int LOG_USER = 0x0008;
    public static final int LOG_MAIL = 0x0010;
    public static final int LOG_DAEMON = 0x0018;
    public static final int LOG_AUTH = 0x0020;
    public static final int LOG_SYSLOG = 0x0028;
    public static final int LOG_LPR = 0x0030;
    public static final int LOG_NEWS = 0x0038;
    public static final int LOG_UUCP = 0x0040;
    public static final int LOG_CRON = 0x0048;
    public static final int LOG_AUTHPRIV = 0x0050;
    public static final int LOG_FTP = 0x0058;

    public static final int LOG_LOCAL0 = 0x0080;
    public static final int LOG_LOCAL1 = 0x0088;
    public static final int LOG_LOCAL2 = 0x0090;
    public static final int LOG_LOCAL3 = 0x0098;
    public static final int LOG_LOCAL4 = 0x00A0;
    public static final int LOG_LOCAL5 = 0x00A8;
    public static final int LOG_LOCAL6 = 0x00B0;
    public static final int LOG_LOCAL7 = 0x00B8;

    public static final int LOG_FACMASK = 0x03f8;

    public static final int LOG_EMERG = 0;
    /* system is unusable */
    public static final int LOG_ALERT = 1;
    /* action must be taken immediately */
    public static final int LOG_CRIT = 2;
    /* critical conditions */
    public static final int LOG_ERR = 3;
    /* error conditions */
    public static final int LOG_WARNING = 4;
    /* warning conditions */
    public static final int LOG_NOTICE = 5;
    /* normal but signification condition */
    public static final int LOG_INFO = 6;
    /* informational */
    public static final int LOG_DEBUG = 7;
    /* debug-level messages */

    public static final int LOG_PRIMASK = 0x0007;
    /**
     * Maps facility names to codes for the String constructor; both "kern" and "kernel" map to
     * LOG_KERN.
     */
    private static Hashtable<String, Integer> FACILITIES = new Hashtable<String, Integer>(20);

    static
    {
        FACILITIES.put("kern",new Integer(LOG_KERN));
        FACILITIES.put("kernel",new Integer(LOG_KERN));
        FACILITIES.put("user",new Integer(LOG_USER));
        FACILITIES.put("mail",new Integer(LOG_MAIL));
        FACILITIES.put("daemon",new Integer(LOG_DAEMON));
        FACILITIES.put("auth",new Integer(LOG_AUTH));
        FACILITIES.put("syslog",new Integer(LOG_SYSLOG));
        FACILITIES.put("lpr",new Integer(LOG_LPR));
        FACILITIES.put("news",new Integer(LOG_NEWS));
        FACILITIES.put("uucp",new Integer(LOG_UUCP));
        FACILITIES.put("cron",new Integer(LOG_CRON));
        FACILITIES.put("authpriv",new Integer(LOG_AUTHPRIV));
        FACILITIES.put("ftp",new Integer(LOG_FTP));
        FACILITIES.put("local0",new Integer(LOG_LOCAL0));
        FACILITIES.put("local1",new Integer(LOG_LOCAL1));
        FACILITIES.put("local2",new Integer(LOG_LOCAL2));
        FACILITIES.put("local3",new Integer(LOG_LOCAL3));
        FACILITIES.put("local4",new Integer(LOG_LOCAL4));
        FACILITIES.put("local5",new Integer(LOG_LOCAL5));
        FACILITIES.put("local6",new Integer(LOG_LOCAL6));
        FACILITIES.put("local7",new Integer(LOG_LOCAL7));
        // If the library cannot be loaded, System.load throws and the class fails to initialize,
        // so no Syslog method can be used.
        System.load(IMEnvBase.getEnv("UTILS_HOME")+"/lib/libSyslogNative.so");


    }

    private static native void openLog(String ident, int opt, int facility);

    private static native void sysLog(int priority, String message);

    private static native void closeLog();

    /**
     * State of the single shared connection, read and changed only inside the block synchronized
     * on LOGCONF_FILE.
     */
    private static boolean s_isConnected=false;
    private static String s_lastIdent=null;
    private static int s_lastFacility=-1;
    private static int s_lastOpt=-1;

    /**
     * Null and empty values both become "-", so fromLogValue turns an empty original into "-"
     * rather than "".
     */
    public static String logValue(String val)
    {
        if (null==val || "".equals(val)) return "-";
        return LogEncoder.encode(val);
    }

    public static String fromLogValue(String val)
    {
        if ("-".equals(val)) return val;
        return LogEncoder.decode(val);
    }

    //debug control
    static long DEBUGLOG_COUNTER=0;
    /**
     * DEBUGLOG_COUNTER counts down the debug messages left before the next config check, and
     * LOGCONF_TIMESTAMP holds the modification time last read. Both start at 0, so the first debug
     * message always triggers a check.
     */
    static long LOGCONF_TIMESTAMP=0;
    static boolean DEBUGLOG_ENABLED=true;
    static final File LOGCONF_FILE = new File("/etc/syslog.conf");
    /**
     * With close true, message and ident may be null and only the shared connection is closed;
     * otherwise a null message or ident throws NullPointerException.
     */
    public static void syslog(int priority, String message,int facility,int opt,String ident,boolean close)
    {
        if(!close){
            if (message==null) throw new NullPointerException("syslog was called with null message");
            if (ident==null) throw new NullPointerException("syslog was called with null ident");
        }
        if(priority==LOG_DEBUG){
            if(Syslog.DEBUGLOG_COUNTER<=0){
                // Reset to 10, then counted down by one per debug message, so the check runs on
                // the 1st, 12th, 23rd debug message and so on.
                Syslog.DEBUGLOG_COUNTER=10; //recheck the config only after a number of debug messages
                //check if /var/log/debug.log is active now
                if(Syslog.LOGCONF_FILE.lastModified()!=Syslog.LOGCONF_TIMESTAMP){
                    // lastModified returns 0 for a missing file, which equals the starting
                    // timestamp, so a missing file is never read and debug logging stays enabled.
                    Syslog.LOGCONF_TIMESTAMP=Syslog.LOGCONF_FILE.lastModified();
                    StringTokenizer st=new StringTokenizer(Helper.readTextFile(Syslog.LOGCONF_FILE.getAbsolutePath()),"\n");
                    while(st.hasMoreTokens()){
                        String line=st.nextToken();
                        // Only the first line that names the debug log decides: it is enabled
                        // unless that line starts with "#". If no line names it, the previous
                        // setting is kept.
                        if(line.indexOf("/var/log/debug.log")!=-1){
                            DEBUGLOG_ENABLED=!line.trim().startsWith("#");
                            break;
                            }
                        }
                    }
                }
            else{
                Syslog.DEBUGLOG_COUNTER--;
                }
            if(!Syslog.DEBUGLOG_ENABLED){
                return;
                }
            }
        synchronized(Syslog.LOGCONF_FILE){
            if(close){
                if (s_isConnected)
                {
                    closeLog();
                    s_isConnected=false;
                }
                return;
            }


            // Reopens whenever any of facility, option or ident differs from the open connection,
            // so alternating callers with different idents cause a close and open per message.
            if (!s_isConnected || !((s_lastFacility==facility) && (s_lastOpt==opt) && (ident.equals(s_lastIdent))))
            {
               // The open connection is closed first, so only one native connection exists at a
               // time.
               if (s_isConnected) closeLog();
               openLog(ident, opt, facility);
               s_isConnected=true;
               s_lastIdent=ident;
               s_lastFacility=facility;
               s_lastOpt=opt;
            }
            sysLog(priority, message);
        }
    }



    private final String m_Ident;
    private final int m_Facility;
    private final int m_Opt;

    public Syslog(String ident,int opt,String facility)
    {
        // An unknown facility name gives null from the table, and unboxing it into the int field
        // throws NullPointerException.
        Integer fac=FACILITIES.get(facility);
        m_Ident = ident;
        m_Facility = fac;
        m_Opt = opt;
    }

    public Syslog(String ident,int opt,int facility)
    {
        m_Ident = ident;
        m_Facility = facility;
        m_Opt = opt;
    }

    public void syslog(int priority, String message)
    {
        syslog(priority, message, m_Facility, m_Opt, m_Ident, false);
    }

    protected void finalize() throws Throwable
    {
        // Priority 0 and the null message are ignored because close is true. This closes the
        // shared connection even if other instances still log through it.
        syslog(0, null, m_Facility, m_Opt, m_Ident, true);
        super.finalize();
    }


}
