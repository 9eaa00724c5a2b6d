package unnamed;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.ServletException;
import javax.swing.JTextArea;

import lombok.SneakyThrows;

/**
 * One JDBC connection to the MySQL-style database, opened when first used.
 */
public class DbConnection {

    public String host = "127.0.0.1";
    public String port = "3306";
    public String database = "";
    private String user = "root";
    private String password = "";
    /**
     * Shared by every call until closeConnection runs or the connection closes; it is reopened on
     * the next use.
     */
    private Connection connection;
    private String lastQuery = "";
    private int affectedRows = 0;
    private JTextArea messageArea;

    static {
        try {
            // a driver inside a web app is not found by DriverManager on its own
            Class.forName("org.mariadb.jdbc.Driver");
        } catch (ClassNotFoundException e) {
        }
    }

    public DbConnection() {
    }

    public DbConnection(String host, String port, String database, String sessionId) throws ServletException, IOException {
        this.host = host;
        this.port = port;
        this.database = database;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    private Connection open(String server, String extra) throws Exception {
        // allowMultiQueries lets one string hold several statements, as executeMultiple passes
        // them. extra adds more URL options starting with &, and a null database leaves the path
        // empty.
        return DriverManager.getConnection("jdbc:mariadb://" + server + ":" + port + "/" + (database == null ? "" : database)
                + "?allowMultiQueries=true" + extra, user, password);
    }

    @SneakyThrows
    private Connection getConnection() {
        // A closed connection is replaced rather than reused.
        if (connection == null || connection.isClosed()) {
            connection = open(host, "");
        }
        return connection;
    }

    @SneakyThrows
    public QueryResult executeQuery(String sql) {
        lastQuery = sql;
        // Scroll-insensitive and read-only, so the wrapped result can be scrolled over rows that
        // do not change.
        Statement statement = getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        return new QueryResult(statement.executeQuery(sql));
    }

    /** A SELECT whose {@code ?} placeholders take the given values in order. */
    @SneakyThrows
    public QueryResult executeQuery(String sql, Object... values) {
        lastQuery = sql;
        PreparedStatement statement = getConnection().prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        bind(statement, values);
        return new QueryResult(statement.executeQuery());
    }

    /** An INSERT, UPDATE or DELETE whose {@code ?} placeholders take the given values in order; returns the affected rows. */
    @SneakyThrows
    public int executeUpdate(String sql, Object... values) {
        lastQuery = sql;
        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            bind(statement, values);
            affectedRows = statement.executeUpdate();
        }
        return affectedRows;
    }

    private static void bind(PreparedStatement statement, Object[] values) throws Exception {
        for (int i = 0; i < values.length; i++) {
            // JDBC parameters are numbered from 1, so values[0] fills the first ?.
            statement.setObject(i + 1, values[i]);
        }
    }

    @SneakyThrows
    public int executeUpdate(String sql) {
        lastQuery = sql;
        try (Statement statement = getConnection().createStatement()) {
            statement.execute(sql);
            // getUpdateCount is -1 when the statement returns a result set or nothing, so the
            // count floors at 0.
            affectedRows = Math.max(statement.getUpdateCount(), 0);
        }
        return affectedRows;
    }

    public int executeStatement(String sql) {
        try {
            // Any failure becomes -1 instead of an exception.
            return executeUpdate(sql);
        } catch (Exception e) {
            return -1;
        }
    }

    public void executeMultiple(String sql) {
        executeUpdate(sql);
    }

    public int getAffectedRows() {
        return affectedRows;
    }

    public int getLastInsertId() {
        // Runs on the same shared connection as the insert, which LAST_INSERT_ID needs because it
        // is kept per connection.
        QueryResult rs = executeQuery("SELECT LAST_INSERT_ID()");
        rs.next();
        int id = rs.getInt("LAST_INSERT_ID()");
        rs.close();
        return id;
    }

    public String getLastQuery() {
        return lastQuery;
    }

    public void closeConnection() {
        try {
            // Errors on close are ignored and the field is cleared, so the next call opens a fresh
            // connection.
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
        }
        connection = null;
    }

    /**
     * Connects the launcher to the database server it started, on this machine.
     */
    public void connect(OsType osType, JTextArea messageArea, boolean debugMode, String workingDir, String binPath) {
        this.messageArea = messageArea;
        closeConnection();
        host = "127.0.0.1";
        try {
            // Connects right away so that a failure shows in the message area now rather than on
            // the first query.
            getConnection();
        } catch (Exception e) {
            log("Could not connect to the database: " + e.getMessage());
        }
    }

    public void runSql(String sql) {
        try {
            executeUpdate(sql);
        } catch (Exception e) {
            log("SQL failed: " + e.getMessage());
        }
    }

    public void runScript(String script, String separator) {
        if (script == null) {
            return;
        }
        // The separator is a regular expression for String.split, and blank pieces are skipped.
        for (String sql : script.split(separator)) {
            if (!sql.trim().isEmpty()) {
                runSql(sql);
            }
        }
    }

    public boolean ping() {
        // A separate connection with a two-second timeout, closed after the check, so the shared
        // connection is untouched.
        try (Connection c = open("127.0.0.1", "&connectTimeout=2000")) {
            return c.isValid(2);
        } catch (Exception e) {
            return false;
        }
    }

    public void stop(OsType osType, JTextArea messageArea, boolean debugMode, String workingDir, String binPath) {
        // SHUTDOWN goes over a fresh connection, which is then dropped because the server is going
        // away.
        connect(osType, messageArea, debugMode, workingDir, binPath);
        runSql("SHUTDOWN");
        closeConnection();
    }

    private void log(String message) {
        // Without a message area, the message is dropped.
        if (messageArea != null) {
            messageArea.append("\n" + message);
        }
    }
}
