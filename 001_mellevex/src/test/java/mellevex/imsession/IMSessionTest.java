/*
 * Exercises login through IMSession for one Access row with rights EF and group staff. An accepted
 * login is seen by a fresh IMSession built on the same HttpSession, and the session id changes at
 * login and reaches the cookie. A refused login leaves no user, and LogForm prints the form again
 * with the entered user and destination. While the flag file exists, both login and the form throw
 * IMLoginDisabledException. Each test starts from the single row that user() writes.
 */
package mellevex.imsession;

import mellevex.TestSupport;
import mellevex.exception.IMLoginDisabledException;
import mellevex.jsputil.LogForm;
import mellevex.tables.PageSession;
import mellevex.util.Helper;
import org.junit.Before;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The login page (/main/login.jsp): its post checks reg_user and reg_passwd through
 * IMSession.login against Access and keeps the user in the HttpSession; a refused login shows
 * LogForm's form again.
 */
public class IMSessionTest
{
    @Before
    public void user() throws Exception
    {
        TestSupport.clear("Access");
        // The password is stored encoded by Helper.encodePwd, so the plain 'secret1' given to
        // login must match that encoding. RIGHTS 'EF' gives right F but not A.
        TestSupport.sql("insert into Access (ID, RIGHTS, USERNAME, PASSWD, AGROUP) values (?, ?, ?, ?, ?)",
                        "alice", "EF", "Alice", Helper.encodePwd("secret1"), "staff");
    }

    @Test
    public void loginAcceptedKeepsTheUserInTheSession() throws Exception
    {
        PageSession page = new PageSession(null, null, "reg_user", "alice", "reg_passwd", "secret1");
        // Building the page alone logs no one in, even with reg_user and reg_passwd in the
        // request.
        assertNull(page.session.regID);
        assertTrue(page.session.login("alice", "secret1"));

        // the next request of the same session
        IMSession next = new IMSession(page.session.request, null, null, page.session.request.getSession());
        assertEquals("alice", next.regID);
        assertEquals("staff", next.regGroup);
        assertTrue(next.hasRight("F"));
        assertFalse(next.hasRight("A"));
        // Login also leaves a directory named after the user ID under USERS_DATA.
        assertTrue(new File(IMEnvBase.getEnv("USERS_DATA"), "alice").isDirectory());
    }

    @Test
    public void loginRenewsTheSessionId() throws Exception
    {
        PageSession page = new PageSession(null, null, "reg_user", "alice", "reg_passwd", "secret1");
        String before = page.session._sid;
        assertTrue(page.session.login("alice", "secret1"));
        // The id must differ after login, then equal both the HttpSession's id and the sessionid
        // cookie property.
        assertFalse(before.equals(page.session._sid));
        assertEquals(page.session.request.getSession().getId(), page.session._sid);
        assertEquals(page.session._sid, page.session.COOKIE.getProperty("sessionid"));
    }

    @Test
    public void loginRefusedShowsTheFormAgain() throws Exception
    {
        PageSession page = new PageSession(null, null, "reg_user", "alice", "reg_passwd", "wrong", "reg_dest", "/x.jsp");
        assertFalse(page.session.login("alice", "wrong"));
        // An unknown user and an empty password are refused just like a wrong password.
        assertFalse(page.session.login("mallory", "secret1"));
        assertFalse(page.session.login("alice", ""));
        assertNull(new IMSession(page.session.request, null, null, page.session.request.getSession()).regID);

        LogForm.writeLogForm(page.session, "mellevex", "/x.jsp");
        // The form refills reg_user from the request and carries the reg_dest value given to
        // writeLogForm.
        assertTrue(page.text(), page.text().contains("name=\"reg_user\" value=\"alice\""));
        assertTrue(page.text().contains("NAME=\"reg_dest\" VALUE=\"/x.jsp\""));
    }

    @Test
    public void loginDisabledWhileTheFlagFileExists() throws Exception
    {
        // The flag's path comes from LOGIN_DISABLED_FLAG and its existence alone disables login.
        // It is deleted in finally so later tests can log in.
        File flag = new File(IMEnvBase.getEnv("LOGIN_DISABLED_FLAG"));
        flag.getParentFile().mkdirs();
        flag.createNewFile();
        PageSession page = new PageSession(null, null);
        try
        {
            page.session.login("alice", "secret1");
            fail("logged in while disabled");
        }
        catch (IMLoginDisabledException e)
        {
            // the page shows its message
        }
        try
        {
            LogForm.writeLogForm(page.session, "mellevex", null);
            fail("form shown while disabled");
        }
        catch (IMLoginDisabledException e)
        {
            // The form throws before writing anything to the page.
            assertEquals("", page.text());
        }
        finally
        {
            flag.delete();
        }
        // The refused attempt left no user in the session.
        assertNull(page.session.regID);
    }
}
