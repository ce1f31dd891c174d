/*
 * Bridges an LDAP directory and the local access table by running the ldapsearch command and
 * parsing its LDIF-style output into Properties. Right attributes whose value is TRUE map to
 * one-letter codes through RIGHTSMAP, and those letters become the RIGHTS column that updateUser
 * writes. getUserInfo handles a login: an anonymous search finds the entry's DN, then a second
 * search binds as that DN with the password, and a hit refreshes the user's row. main runs a full
 * sync that deletes, updates and inserts rows so the table follows getAllUsers, while printSchema
 * and printSampleUser print LDAP text built from the same map.
 */
package mellevex.jsputil;

import mellevex.exception.IMUserAdminException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.types.flag.IMTypeur;
import mellevex.util.Helper;
import mellevex.util.RunCommandResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class LdapToolbox {
    // keys are ldap attribute names, values are rights strings
    private static final Map<String, String> RIGHTSMAP = new HashMap<String, String>();
    /**
     * Letter-to-attribute inverse of RIGHTSMAP. It keeps all 34 entries because each letter
     * assigned below is distinct; printSchema walks its keys.
     */
    private static final Map<String, String> INVRIGHTSMAP;

    /**
     * LDAP base DN and server URI from the environment. When one is null or empty, its -b or -H
     * option is left off and ldapsearch falls back to its own configured defaults.
     */
    private static final String COMMONPOSTFIX;
    private static final String HOSTURI;
    /**
     * True only when USE_LDAP is exactly the lowercase string true; main returns at once
     * otherwise.
     */
    public static final boolean isLdap;

    static {
        RIGHTSMAP.put("pbAdminRight", "A");
        RIGHTSMAP.put("pbArchiveRight", "S");
        RIGHTSMAP.put("pbBillingRight", "B");
        RIGHTSMAP.put("pbCorrectionRight", "Q");
        RIGHTSMAP.put("pbDeleteRight", "D");
        RIGHTSMAP.put("pbEditRight", "E");
        RIGHTSMAP.put("pbForwardRight", "F");
        RIGHTSMAP.put("pbOpenRight", "O");
        RIGHTSMAP.put("pbReportRight", "R");
        RIGHTSMAP.put("pbTranscribeRight", "T");
        RIGHTSMAP.put("pbSchedulingRight", "H");
        RIGHTSMAP.put("pbDICOMPrintRight", "P");
        RIGHTSMAP.put("pbSupportRight", "@");
        RIGHTSMAP.put("pbCopyRight", "C");
        RIGHTSMAP.put("pbSetStatusRight", "G");
        RIGHTSMAP.put("pbListSavingRight", "I");
        RIGHTSMAP.put("pbDictateRight", "J");
        RIGHTSMAP.put("pbNoteRight", "K");
        RIGHTSMAP.put("pbImportCDRight", "M");
        RIGHTSMAP.put("pbScanRight", "N");
        RIGHTSMAP.put("pbDumpRight", "U");
        RIGHTSMAP.put("pbViewModifyRight", "W");

        RIGHTSMAP.put("pbSchedulerDoubleBookingRight", "b");
        RIGHTSMAP.put("pbSchedulerCheckInOutRight", "c");
        RIGHTSMAP.put("pbSchedulerDeleteOrderPatientRight", "d");
        RIGHTSMAP.put("pbSchedulerBillingRight", "e");
        RIGHTSMAP.put("pbSchedulerCreateEditInsurerRight", "i");
        RIGHTSMAP.put("pbSeeLogsRight", "l");
        RIGHTSMAP.put("pbSchedulerCreateEditOrderRight", "o");
        RIGHTSMAP.put("pbSchedulerCreateEditPatientRight", "p");
        RIGHTSMAP.put("pbSchedulerCreateEditReferrerRight", "r");
        RIGHTSMAP.put("pbSchedulerScheduleUnscheduleRight", "s");
        RIGHTSMAP.put("pbSchedulerCancelRight", "x");
        RIGHTSMAP.put("pbSchedulerViewCalendarRight", "v");

        INVRIGHTSMAP = new HashMap<String, String>();
        for (String key : RIGHTSMAP.keySet()) {
            INVRIGHTSMAP.put(RIGHTSMAP.get(key), key);
        }

        isLdap = "true".equals(IMEnvBase.getEnv("USE_LDAP"));
        COMMONPOSTFIX = IMEnvBase.getEnv("LDAP_BASE_DN");
        HOSTURI = IMEnvBase.getEnv("LDAP_SERVER_URI");
    }

    /**
     * Splits the output on newlines and lets parseLine store each attribute. A repeated attribute
     * keeps only its last value, so for two cn lines only the second survives.
     */
    public static Properties parseSearchResult(String ldapResult) {
        Properties u = new Properties();
        StringTokenizer st = new StringTokenizer(ldapResult, "\n");
        while (st.hasMoreTokens()) {
            parseLine(st.nextToken(), u);
        }
        return u;
    }

    private static void parseLine(String line, Properties p) {
        if (line == null || line.length() == 0 || line.startsWith("#")) {
            return;
        }
        // Splits at the first colon only, so a value such as a URL keeps its own colons. For a
        // line like userPassword:: X the key is userPassword and the value keeps a leading colon,
        // ': X'.
        int i = line.indexOf(":");
        if (i < 0) {
            return;
        }
        p.setProperty(line.substring(0, i).trim(), line.substring(i + 1).trim());
    }

    /**
     * Appends the letter of every right attribute whose value is exactly TRUE, case-sensitive.
     * Letters come in HashMap iteration order, so the order within the string is not fixed. A user
     * with no such attribute gets an empty string.
     */
    public static String getRights(Properties userProperties) {
        String rights = "";
        for (String key : RIGHTSMAP.keySet()) {
            if ("TRUE".equals(userProperties.getProperty(key))) {
                rights += RIGHTSMAP.get(key);
            }
        }
        return rights;
    }

    // escapes the special characters of an LDAP search filter value
    private static String escapeFilterValue(String value) {
        // A null input returns null, and the callers' string concatenation then puts the literal
        // text null into the uid filter.
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Each filter metacharacter becomes a backslash plus two hex digits. For example, a*b
        // becomes a\2ab, which matches only that exact uid instead of acting as a wildcard.
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the user's directory attributes only when the password binds. An unknown uid, output
     * without a uid line or a temp-file error all yield an empty Properties. On success, the
     * user's row is also written through updateUser.
     */
    public static Properties getUserInfo(String username, String userPassword) throws NoSuchAlgorithmException {
        // An empty password would make the second search an unauthenticated bind.
        if (userPassword == null || userPassword.length() == 0) {
            return new Properties();
        }
        List<String> cmd = new ArrayList<String>();

        // The first search runs without credentials (-x for simple auth, -LLL for plain LDIF). Its
        // only purpose is to find the entry's DN for the uid.
        cmd.add("ldapsearch");
        cmd.add("-x");
        cmd.add("-LLL");
        if (COMMONPOSTFIX != null && COMMONPOSTFIX.length() > 0) {
            cmd.add("-b");
            cmd.add(COMMONPOSTFIX);
        }
        if (HOSTURI != null && HOSTURI.length() > 0) {
            cmd.add("-H");
            cmd.add(HOSTURI);
        }
        cmd.add("(&(uid=" + escapeFilterValue(username) + ")(objectclass=practiceBuilderUser))");
        String searchString = Helper.runCommandEx(cmd.toArray(new String[0]), new String[]{}).getOutput();
        Properties searchResult = parseSearchResult(searchString);
        // Without a dn line there is no matching entry, so the bind is never attempted.
        String dn = searchResult.getProperty("dn");
        if (null == dn) {
            return new Properties();
        }

        // The password goes to ldapsearch in a file only this user may read (-y), not on its command line.
        File pwdFile = null;
        try {
            // The file is removed on a write failure and in the finally block after the bind, so
            // it exists only for the span of the second search.
            pwdFile = Files.createTempFile("ldappw", null).toFile();
            Files.write(pwdFile.toPath(), userPassword.getBytes("UTF-8"));
        } catch (IOException e) {
            if (pwdFile != null) {
                pwdFile.delete();
            }
            return new Properties();
        }

        cmd.clear();
        // The second search binds as the found DN (-D) with the password file (-y). Output without
        // a uid line, whatever the cause, is turned into an empty result below.
        cmd.add("ldapsearch");
        cmd.add("-x");
        cmd.add("-D");
        cmd.add(dn);
        cmd.add("-y");
        cmd.add(pwdFile.getAbsolutePath());
        cmd.add("-LLL");
        if (COMMONPOSTFIX != null && COMMONPOSTFIX.length() > 0) {
            cmd.add("-b");
            cmd.add(COMMONPOSTFIX);
        }
        if (HOSTURI != null && HOSTURI.length() > 0) {
            cmd.add("-H");
            cmd.add(HOSTURI);
        }
        cmd.add("(&(uid=" + escapeFilterValue(username) + ")(objectclass=practiceBuilderUser))");
        try {
            searchString = Helper.runCommandEx(cmd.toArray(new String[0]), new String[]{}).getOutput();
        } finally {
            pwdFile.delete();
        }
        Properties u = parseSearchResult(searchString);
        if (!u.containsKey("uid")) {
            u.clear();
        } else {
            // The password is passed so that updateUser also stores its encoded form in PASSWD.
            updateUser(username, userPassword, u);
        }

        return u;
    }

    /**
     * Returns every directory user keyed by uid, or an empty map when none are found. It returns
     * null when ldapsearch reports that the server cannot be reached, which lets main tell an
     * outage from an empty directory.
     */
    public static Map<String, Properties> getAllUsers() {
        Map<String, Properties> users = new HashMap<String, Properties>();

        List<String> cmd = new ArrayList<String>();

        cmd.add("ldapsearch");
        cmd.add("-x");
        cmd.add("-LLL");
        if (COMMONPOSTFIX != null && COMMONPOSTFIX.length() > 0) {
            cmd.add("-b");
            cmd.add(COMMONPOSTFIX);
        }
        if (HOSTURI != null && HOSTURI.length() > 0) {
            cmd.add("-H");
            cmd.add(HOSTURI);
        }
        cmd.add("objectclass=practiceBuilderUser");

        RunCommandResult rc = Helper.runCommandEx(cmd.toArray(new String[0]), new String[]{});
        BufferedReader br = new BufferedReader(new StringReader(rc.getOutput()));
        try {
            String userString = "";
            // Only the first stdout line and the error text are checked for the unreachable
            // message.
            String line = br.readLine();
            // ldapsearch reports this on stderr
            if ((line != null && line.indexOf("Can't contact LDAP server") >= 0)
                    || (rc.getError() != null && rc.getError().indexOf("Can't contact LDAP server") >= 0)) {
                return null;
            }

            // Entries in the output are separated by blank lines. Lines collect in userString
            // until a blank line, and then that block is parsed as one user. A block without uid
            // is dropped, and a repeated uid replaces the earlier entry.
            while (line != null) {
System.out.println("  processing line: " + line);
                if (line.length() == 0) {
                    if (userString.length() > 0) {
                        Properties u = parseSearchResult(userString);
                        String uid = u.getProperty("uid");
                        if (uid != null) {
                            users.put(uid, u);
                        }
                        userString = "";
                    }
                } else {
                    userString += line + "\n";
                }
                line = br.readLine();
            }
            // Flushes the final block when the output does not end with a blank line.
            if (userString.length() > 0) {
                Properties u = parseSearchResult(userString);
                String uid = u.getProperty("uid");
                if (uid != null) {
                    users.put(uid, u);
                }
            }
        } catch (IOException e) {
            // do nothing
        }

        return users;
    }

    /**
     * Writes one row of the access table for username: RIGHTS from getRights, userName from cn
     * (the text null when cn is absent), PASSWD only when a password is given, and ID as the key.
     * If the existence check throws, isNewUser stays false and an update is tried. SQL errors are
     * dropped.
     */
    private static void updateUser(String username, String userPassword, Properties u) throws NoSuchAlgorithmException {
        boolean isNewUser = false;
        try {
            isNewUser = !IMAdminToolbox.existUser(username, IMEnvBase.getEnv("ACCESSTBL"));
        } catch (IMUserAdminException e) {
            // do nothing
        }
        String rights = getRights(u);
        String name = u.getProperty("cn");

        String sql = "update " + IMEnvBase.getEnv("ACCESSTBL") + " set ";
        if (isNewUser) {
            sql = "insert into " + IMEnvBase.getEnv("ACCESSTBL") + " set ";
        }
        // For a login of an existing user this builds update T set RIGHTS=?,userName=?,PASSWD=?
        // where ID=? with four parameters. For a new user from the sync it builds insert into T
        // set RIGHTS=?,userName=?,ID=? with three, using the INSERT ... SET form.
        sql += "RIGHTS=?,userName=?";
        String encodedPassword = null;
        if (userPassword != null) {
            sql += ",PASSWD=?";
            encodedPassword = Helper.encodePwd(userPassword);
        }
        if (isNewUser) {
            sql += ",ID=?";
        } else {
            sql += " where ID=?";
        }
        PreparedStatement ps = null;
        try {
            ps = IMEnv.getDB().prepareStatement(sql);
            int index = 1;
            ps.setString(index++, rights);
            ps.setString(index++, String.valueOf(name));
            if (encodedPassword != null) {
                ps.setString(index++, encodedPassword);
            }
            // ID is always the last placeholder, whether it sits in the SET list or the WHERE
            // clause, so this one index fits both statement shapes.
            ps.setString(index, String.valueOf(username));
            ps.executeUpdate();
        } catch (SQLException e) {
            // do nothing
        } finally {
            Helper.closeStatement(ps);
        }
    }

    /**
     * Prints an LDAP schema: a header, then one Boolean attribute per right, then the object class
     * that requires all of them.
     */
    public static final void printSchema() {
        System.out.println(
"# Examplecorp Practice Builder user schema\n" +
"# $OpenLDAP: pkg/ldap/servers/slapd/schema/pbuser.schema,v 0.1 2004/04/15 11:47:13 jdoe exp $\n" +
"# depends upon core.schema\n" +
"\n" +
"# Schema representing a user of the Examplecorp PACS of Examplecorp\n" +
"#\n" +
"# OID:\n" +
"#\tstandard base = 1.3.6.1.4.1\n" +
"#\t\texamplecorp = 12358\n" +
"#\t\t\tattribute = 0\n" +
"#\t\t\t\trights = 0\n" +
"#\t\t\tobjectclass = 1\n" +
"#\n" +
"# 1.3.6.1.4.1.1466.115.121.1.7  -> Boolean\n" +
"#\n" +
"# regenerate this file using the helper method \"printSchema()\" in class LdapToolbox\n"
        );

        // Orders the right letters by their display name from IMTypeur, ignoring case, so
        // attributes print alphabetically by that name rather than by letter.
        SortedSet<String> rightsByName = new TreeSet<String>(
                new Comparator<String>() {
                    public int compare(String s1, String s2) {
                        return IMTypeur.getRightName(s1).compareToIgnoreCase(IMTypeur.getRightName(s2));
                    }
                }
        );
        rightsByName.addAll(INVRIGHTSMAP.keySet());

        String attributes = "";
        int i = 0;
        // The last OID component is the attribute's position in that sorted order, so adding or
        // renaming a right can renumber every attribute after it.
        for (String s : rightsByName) {
            String ims = INVRIGHTSMAP.get(s);
            System.out.println(
                    "attribute ( 1.3.6.1.4.1.12358.15.0.0." + i++ + "\n" +
                    "\tNAME '" + ims + "'\n" +
                    "\tDESC '" + IMTypeur.getRightName(s) + " Right'\n" +
                    "\tSYNTAX 1.3.6.1.4.1.1466.115.121.1.7 )\n");

            // Collects ' $ name' for each attribute to form the MUST list of the object class.
            attributes += " $ " + ims;
        }
        System.out.println(
                "objectclass ( 1.3.6.1.4.1.12358.15.1.0\n" +
                "\tNAME  'practiceBuilderUser'\n" +
                "\tDESC 'user of Examplecorp PACS (www.examplecorp.example)'\n" +
                "\tSUP person STRUCTURAL\n" +
                "\tMUST ( userid" + attributes + " $ userPassword) )\n"
        );
    }

    /**
     * Prints a sample directory entry followed by every right attribute set to TRUE, which
     * getRights would read as all 34 letters.
     */
    public static void printSampleUser() {
        System.out.println(
"# regenerate this file using the helper method \"printSampleUser()\" in class LdapToolbox\n" +
"dn: cn=jdoe, o=examplecorp,c=hu\n" +
"sn: Doe\n" +
"telephoneNumber: +1 (555) 010 0000\n" +
"userPassword:: PASSWORD_HASH_PLACEHOLDER\n" +
"objectClass: person\n" +
"objectClass: practiceBuilderUser\n" +
"uid: jdoe\n" +
"cn: jdoe\n" +
"cn: John Doe");
        for (String key : RIGHTSMAP.keySet()) {
            System.out.println(key + ": TRUE");
        }
    }

    /**
     * Syncs the access table with the directory. Each row whose ID has no directory entry is
     * deleted, and each matching row is updated without touching PASSWD. Directory users without a
     * row are then inserted.
     */
    public static void main(String[] args) throws NoSuchAlgorithmException {
        if (!isLdap) {
            return;
        }

        Statement st = null;
        try {
            st = IMEnv.getDB().createStatement();
            ResultSet rs = st.executeQuery("select * from " + IMEnvBase.getEnv("ACCESSTBL"));

System.out.println("calling getAllUsers...");
            Map<String, Properties> map = getAllUsers();
System.out.println("finished.");
            // A null map means the server was unreachable. Returning here keeps every row instead
            // of deleting them all as missing.
            if (map == null) {
                return;
            }

            while (rs.next()) {
                String username = rs.getString("ID");
System.out.println("processing " + username);

                Properties u = map.get(username);
                // Removing each seen uid leaves in map only those directory users that have no row
                // yet, and the loop below inserts them.
                map.remove(username);
                if (u == null) {
                    // delete user
System.out.println("  deleting user " + username);
                    // The deletion runs under a session whose regID is @system-ldap.
                    IMSession ims = new IMSession();
                    ims.regID = "@system-ldap";
                    IMAdminToolbox.deleteUser(ims, username);
                } else {
                    // update user
System.out.println("  updating user " + username);
                    // A null password leaves PASSWD out of the statement, so stored passwords stay
                    // as earlier logins set them.
                    updateUser(username, null, u);
                }
            }

            // add remaining in map as users
            for (String username : map.keySet()) {
System.out.println("  adding user " + username);
                updateUser(username, null, map.get(username));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
