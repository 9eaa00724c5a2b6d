/*
 * Drives the administrator's sign-in through the web pages and checks both the replies and the
 * rows left in the `session` table. Each test starts its own Browser, so cookies and failure
 * counts from one test do not reach another. The tests cover a good sign-in, a wrong password, the
 * image code asked for after repeated failures, sign-out, and the licence check that starts once
 * the install is older than a day.
 */
package cbt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class AdminSignInTest extends WebTestBase {

    @Test
    void signInWritesSessionAndOpensDashboard() throws Exception {
        Browser browser = new Browser();
        // The sign-in page must post its form to loginexec.jsp, and fetching it first also gives
        // the browser a session id to compare against after signing in.
        assertTrue(browser.get("admin").contains("loginexec.jsp"));
        String before = browser.sessionId();
        // The third argument is the image code; null sends none, which is all a fresh browser
        // needs before any failures.
        String reply = browser.signIn("1", "admin", null);
        assertTrue(reply.contains("window.location=\"adminhome.jsp\""), reply);
        // A good sign-in leaves exactly one `session` row for admin UID 1, and the next check
        // shows that row holds the browser's current session id.
        assertEquals("1", sql("select count(*) from `session` where `UID`=1"));
        // signed in under a new session id, so that one known before the sign-in is of no use
        assertNotEquals(before, browser.sessionId());
        assertEquals(browser.sessionId(), sql("select `SessionID` from `session` where `UID`=1"));
        String home = browser.get("adminhome");
        assertTrue(home.contains("Total E-Assessments"), home);
    }

    @Test
    void wrongPasswordGoesBackAndSaysWhy() throws Exception {
        Browser browser = new Browser();
        String reply = browser.signIn("1", "wrong", null);
        // A failed sign-in redirects back to the sign-in page with query flags, and the reason
        // only shows up on the next load of admin.
        assertTrue(reply.contains("admin.jsp?dt=1&_rl=1"), reply);
        assertTrue(browser.get("admin").contains("Given ID is unknown or password is invalid"));
        // Without a signed-in session, the dashboard replies only with a script that sends the top
        // window back to admin.jsp.
        assertTrue(browser.get("adminhome").contains("top.window.location=\"admin.jsp\""));
    }

    @Test
    void captchaAfterThreeFailures() throws Exception {
        Browser browser = new Browser();
        // Three failures from one browser are what make the sign-in page start asking for the
        // image code.
        for (int i = 0; i < 3; i++) {
            browser.signIn("1", "wrong", null);
        }
        assertTrue(browser.get("admin").contains("<img src='captcha.jsp' />"));
        HttpResponse<byte[]> image = browser.send("captcha.png", null);
        assertEquals("image/png", image.headers().firstValue("Content-Type").orElse(""));
        // The image must really be a PNG: the first four bytes are checked against the standard
        // PNG signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(image.body(), 4));
        browser.signIn("1", "admin", "not-the-code");
        assertTrue(browser.get("admin").contains("Wrong security code"));
        // Once the code is required, a right password with no code is still refused and the user
        // is asked to enter the code.
        browser.signIn("1", "admin", null);
        assertTrue(browser.get("admin").contains("please enter the codes specified by the image"));
    }

    @Test
    void signOutRemovesSession() throws Exception {
        Browser browser = new Browser().signedIn();
        assertTrue(browser.get("adminhome").contains("Total E-Assessments"));
        browser.get("adminlogout");
        assertNull(sql("select `UID` from `session` where `UID`=1"));
        assertTrue(browser.get("adminhome").contains("top.window.location=\"admin.jsp\""));
    }

    @Test
    void licenceIsCheckedAfterTheFirstDay() throws Exception {
        String installed = sql("select `InstallDateTime` from `config`");
        // Moves the install time three days into the past so the licence check applies; the saved
        // value is written back in finally so later tests are unaffected.
        update("update `config` set `InstallDateTime`=NOW() - INTERVAL 3 DAY");
        try {
            Browser browser = new Browser().signedIn();
            assertTrue(browser.get("Class_TypeView").contains("Software activation key is needd"));
        } finally {
            update("update `config` set `InstallDateTime`='" + installed + "'");
        }
        // With the install time restored, the same page shows its normal listing again instead of
        // asking for a key.
        assertTrue(new Browser().signedIn().get("Class_TypeView").contains("Graduated"));
    }
}
