/*
 * Wraps a JDBC ResultSet so callers handle no checked SQLException. Each getter forwards to the
 * matching ResultSet method, and Lombok's @SneakyThrows rethrows any failure unchecked.
 */
package unnamed;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;

import lombok.SneakyThrows;

/**
 * The rows of one query, scrollable, kept valid while the connection runs further statements.
 */
public class QueryResult {

    private final ResultSet resultSet;

    /**
     * The constructor is package-private, so only classes in unnamed can create one.
     */
    QueryResult(ResultSet resultSet) {
        this.resultSet = resultSet;
    }

    @SneakyThrows
    public boolean next() {
        return resultSet.next();
    }

    @SneakyThrows
    public boolean first() {
        return resultSet.first();
    }

    @SneakyThrows
    public String getString(String column) {
        return resultSet.getString(column);
    }

    @SneakyThrows
    public String getString(int column) {
        return resultSet.getString(column);
    }

    @SneakyThrows
    public int getInt(String column) {
        return resultSet.getInt(column);
    }

    @SneakyThrows
    public Timestamp getTimestamp(String column) {
        return resultSet.getTimestamp(column);
    }

    @SneakyThrows
    public ResultSetMetaData getMetaData() {
        return resultSet.getMetaData();
    }

    @SneakyThrows
    public Statement getStatement() {
        return resultSet.getStatement();
    }

    @SneakyThrows
    public boolean isClosed() {
        return resultSet.isClosed();
    }

    /**
     * Closes the owning Statement, which under JDBC also closes this result; any error, including
     * a null statement, is swallowed.
     */
    public void close() {
        try {
            resultSet.getStatement().close();
        } catch (Exception e) {
        }
    }
}
