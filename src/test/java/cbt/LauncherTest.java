/*
 * Exercises the desktop launcher's own classes without opening any window. The tests cover
 * settings files (loading, saving under a new name, exporting to the web app, refusing a file that
 * cannot be parsed), the single-instance lock that tells the running copy when a second one
 * starts, and SQL scripts split on a separator and run one part at a time against a scratch
 * database.
 */
package cbt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.AppConfig;
import unnamed.DbConnection;
import unnamed.ManagerListener;
import unnamed.OsType;
import unnamed.QueryResult;
import unnamed.SingleInstanceLock;

/** The rules the desktop launcher rests on, through its own classes, without a display. */
class LauncherTest {

    @Test
    void freshInstallCopiesDefaultsStoresAndExports(@TempDir Path wd) throws Exception {
        // Only the bundled defaults are present at first, so loading config.properties finds no
        // isInitial setting at all.
        Files.copy(Path.of("src/main/bundle/config.default"), wd.resolve("config.default"));
        AppConfig config = new AppConfig(wd.resolve("config.properties").toFile());
        assertNull(config.getProperty("isInitial"));

        config = new AppConfig(wd.resolve("config.default").toFile());
        // After saveAs, store writes to config.properties; the assertions below confirm that the
        // defaults file still says true.
        config.saveAs(wd.resolve("config.properties").toString());
        config.setProperty("isInitial", "false");
        config.store();
        File online = wd.resolve("t/webapps/ROOT/WEB-INF/conf/online.config").toFile();
        // The export goes to a path under directories that did not exist, and the test expects to
        // read the file back from there.
        config.exportTo(online.getPath());

        assertEquals("false", new AppConfig(wd.resolve("config.properties").toFile()).getProperty("isInitial"));
        assertEquals("true", new AppConfig(wd.resolve("config.default").toFile()).getProperty("isInitial"));
        AppConfig exported = new AppConfig(online);
        assertEquals("erprev_s_cbt", exported.getProperty("DBName"));
        assertTrue(exported.containsKey("DBPass"));
    }

    @Test
    void settingsThatCannotBeReadAreAnErrorNotEmpty(@TempDir Path wd) throws Exception {
        Path file = wd.resolve("config.properties");
        Files.writeString(file, "isInitial=false\nbackup=C:\\users\\school\n");
        assertThrows(IllegalStateException.class, () -> new AppConfig(file.toFile()));
    }

    @Test
    void secondInstanceTellsTheRunningOne() throws Exception {
        CountDownLatch told = new CountDownLatch(1);
        // This JVM takes the lock first; the second tryAcquire in the same JVM must fail and fire
        // onNewInstance on the listener registered here.
        assertTrue(SingleInstanceLock.tryAcquire());
        SingleInstanceLock.addListener(new ManagerListener() {
            public void onNewInstance() {
                told.countDown();
            }

            public void onShutdownRequest() {
            }

            public void onSocketAccepted(Socket client) {
            }

            public void onSocketClosed(Socket client) {
            }
        });
        assertFalse(SingleInstanceLock.tryAcquire());
        // The notice may arrive on another thread, so the test waits on the latch for up to five
        // seconds.
        assertTrue(told.await(5, TimeUnit.SECONDS));
    }

    @Test
    void scriptRunsEachPartAndFailedDropDoesNotStop() throws Exception {
        DbConnection db = WebTestBase.db("");
        JTextArea log = new JTextArea();
        db.connect(OsType.Linux, log, false, "", "");
        // The last step of this test drops the scratch database, so a later run finds it gone and
        // this drop fails. The failure is only logged, which is what the check on the log text at
        // the end depends on.
        db.runSql("drop database `cbt_script_test`");
        db.runSql("create database `cbt_script_test`");
        db.runSql("use `cbt_script_test`");
        // Splits the script on ";;;" into three statements, one of them after a CRLF, and a row
        // count of 2 proves that both inserts ran.
        db.runScript("create table `t` (`a` int);;;\r\ninsert into `t` values (1);;;insert into `t` values (2)", ";;;");
        // A null script must do nothing instead of failing.
        db.runScript(null, ";;;");
        QueryResult rs = db.executeQuery("select count(*) as `n` from `t`");
        rs.next();
        assertEquals(2, rs.getInt("n"));
        db.runSql("drop database `cbt_script_test`");
        db.closeConnection();
        assertTrue(log.getText().contains("Can't drop database"), log.getText());
    }
}
