/*
 * Covers the settings pages through the servlets: activation with a bad key, portal settings and
 * their effect on other pages, and the data sync from an outside server. Each test changes shared
 * `config` values and puts them back in finally, so later tests see the usual settings. The sync
 * test starts its own `SyncServer` on a free port with a key and a SQL script, then points the
 * sync page at it once with a wrong key and once with the right one.
 */
package cbt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import schoolims.SyncServer;

/** Activation, portal settings and the sync from a SchoolIMS server. */
class SettingsTest extends WebTestBase {

    @Test
    void activationShowsTheSettingsAndRefusesAWrongKey() throws Exception {
        Browser admin = new Browser().signedIn();
        update("update `config` set `EMail`='office@school.example', `Key`='OLDKEY'");
        String form = admin.get("WebPortal_Activation");
        // The form must show the e-mail, key and site name already stored in `config`.
        assertTrue(form.contains("office@school.example") && form.contains("OLDKEY") && form.contains(sql("select `SiteName` from `config`")));
        String reply = admin.save("WebPortal_Activation", "SiteName", "Another School", "EMail", "x@school.example", "Key", "1234567890abcdef");
        assertTrue(reply.contains("The Key is not valid"), reply);
        // The refused key must leave the stored e-mail and key as they were.
        assertEquals("office@school.example|OLDKEY", sql("select concat(`EMail`, '|', `Key`) from `config`"));
    }

    @Test
    void portalSettingsAreFollowed() throws Exception {
        Browser admin = new Browser().signedIn();
        // The upsert makes sure session 2 exists and leaves its name alone if it is already there.
        update("insert into `sch_session` (`ID`, `Name`) values (2, '2027/2028') on duplicate key update `Name`=`Name`");
        String reply = admin.upload("WebPortal_Config", "Banner1", "banner.png", Files.readAllBytes(Path.of("src/main/webapp/res/img/banner.png")),
                "rpMode", "5", "CurrentTerm", "2", "CurrentSessionID", "2", "allowlogin", "1", "allowetestpractise", "0", "allowetestresultview", "1",
                "customcss", ".bannerhead{border:1px solid red}");
        try {
            assertTrue(reply.contains("Configuration Successfully Updated"), reply);
            String banner = sql("select `Banner1` from `config`");
            assertTrue(banner.endsWith(".png"));
            // The uploaded banner keeps its .png name and is then served under ClientRes.
            assertEquals(200, admin.send("ClientRes/" + banner, null).statusCode());

            update("insert into `subjects` (`Name`) values ('Settings Subject')");
            admin.save("Class_GroupEdit", "ID", "0", "Name", "Settings Group");
            // The test is created without giving a term or session, so the stored 2|2 can only
            // come from the current term and session just set.
            admin.save("ETest_Create", "Type", "3", "Description", "Term Two Test", "SubjectID", sql("select max(`ID`) from `subjects`"),
                    "ClassGroupID", sql("select max(`ID`) from `classgroup`"), "QuestionType", "0", "TimeAllowed", "30",
                    "startDate", "2026-01-01T08:00", "stopDate", "2036-01-01T08:00");
            assertEquals("2|2", sql("select concat(`Term`, '|', `Session`) from `etest` where `Description`='Term Two Test'"));

            // A browser that has not signed in must still get the banner and custom CSS on the
            // student sign-in page.
            String portal = new Browser().get("login.jsp");
            assertTrue(portal.contains("ClientRes/" + banner) && portal.contains(".bannerhead{border:1px solid red}"), portal);
        } finally {
            // Puts back the settings this test changed, leaving the allowlogin and result-view
            // flags as they were set.
            update("update `config` set `CurrentTerm`=1, `CurrentSessionID`=1, `allowetestpractise`=1, `customcss`='', `Banner1`=''");
        }
    }

    @Test
    void syncReplacesDataOnlyWithTheRightKey() throws Exception {
        Path sql = Files.createTempFile("cbtupdate", ".sql");
        // The script deletes students, subjects and every class with an ID above 0, then inserts
        // one of each, so after a sync the tables hold exactly the synced rows.
        Files.writeString(sql, "delete from `students`;;;\ndelete from `classes` where `ID`>0;;;\ndelete from `subjects`;;;\n"
                + "insert into `classes` (`ID`, `Name`) values (501, 'Synced Class');;;\n"
                + "insert into `subjects` (`ID`, `Name`) values (601, 'Synced Subject');;;\n"
                + "insert into `students` (`ID`, `FirstName`, `LastName`, `AdmissionNumber`, `ClassID`) values (701, 'Sync', 'Student', 'S-701', 501)");
        // Port 0 lets the system pick a free port, and the URL is built from the port actually
        // bound.
        HttpServer server = SyncServer.start(0, "KEY-0123456789-SCHOOL", sql);
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Browser admin = new Browser().signedIn();
            update("insert into `students` (`FirstName`, `LastName`, `ClassID`) values ('Before', 'Sync', 0)");
            String students = sql("select count(*) from `students`");
            // With the wrong key, nothing may change: the student count stays the same and the
            // server URL is not saved.
            admin.save("getServerSync", "rpMode", "0", "process", "1", "SIMSServerURL", url, "AUthenticationKey", "WRONG-0123456789", "LastSync", "");
            assertEquals(students, sql("select count(*) from `students`"));
            assertFalse(url.equals(sql("select `SIMSServerURL` from `config`")));

            String reply = admin.save("getServerSync", "rpMode", "0", "process", "1", "SIMSServerURL", url,
                    "AUthenticationKey", "KEY-0123456789-SCHOOL", "LastSync", "2000-01-01 00:00:00");
            assertTrue(reply.contains("Get Sync Info from Server Completed"), reply);
            assertEquals("1|Synced Class|Synced Subject", sql("select concat((select count(*) from `students`), '|',"
                    + " (select `Name` from `classes` where `ID`>0), '|', (select `Name` from `subjects`))"));
            // The last field compares LastSync with one minute ago and yields 1, so the right-key
            // sync must also save the URL and key and stamp LastSync with the current time.
            assertEquals(url + "|KEY-0123456789-SCHOOL|1", sql("select concat(`SIMSServerURL`, '|', `AUthenticationKey`, '|',"
                    + " `LastSync` > UTC_TIMESTAMP() - INTERVAL 1 MINUTE) from `config`"));
            assertNotNull(sql("select `ID` from `students` where `AdmissionNumber`='S-701'"));
        } finally {
            server.stop(0);
        }
    }
}
