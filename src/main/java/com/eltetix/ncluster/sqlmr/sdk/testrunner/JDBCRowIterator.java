package com.eltetix.ncluster.sqlmr.sdk.testrunner;

import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.data.ValueHolder;
import com.eltetix.ncluster.sqlmr.util.internal.AbstractRowIterator;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;

/**
 * A RowIterator that obtains data from a JDBC Connection.<br>
 * If you want to test your functions on an existing data, you can use this
 * to create a direct connection to nCluster.
 */
public class JDBCRowIterator extends AbstractRowIterator {
    public JDBCRowIterator(SqlType[] columnTypes,
                           String host,
                           String database,
                           String username,
                           String password,
                           String query) {
        this(Arrays.asList(columnTypes), host, database, username, password, query);
    }

    /**
     * Constructor that creates a new JDBCRowIterator that returns data from a nCluster connection
     *
     * @param columnTypes the expected column types of the data
     * @param host host of the nCluster
     * @param database database to connect to
     * @param username user name of the connection
     * @param password password of the connection
     * @param query the select statement that will select the data to iterate
     */
    public JDBCRowIterator(List<SqlType> columnTypes,
                           String host,
                           String database,
                           String username,
                           String password,
                           String query) {
        super(columnTypes);
        this.connection_ = getJDBCConnection(host, database, username, password);
        try {
            this.statement_ = this.connection_.createStatement();
            this.resultSet_ = this.statement_.executeQuery(query);

            // The number of columns returned must equal the number of given types. On a mismatch,
            // resources are closed before throwing.
            if (resultSet_.getMetaData().getColumnCount() != columnTypes.size()) {
                close();
                throw new RuntimeException("given column types don't match those returned from database");
            }
        } catch (SQLException e) {
            e.printStackTrace();
            try {
                this.connection_.close(); // also releases a statement created on it
            } catch (SQLException closeException) {
                e.addSuppressed(closeException);
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * Closes the result set, then the statement, then the connection; an SQLException is rethrown
     * unchecked.
     */
    public void close() {
        try {
            resultSet_.close();
            statement_.close();
            connection_.close();
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    private static Connection getJDBCConnection(String host,
                                                String database,
                                                String username,
                                                String password) {
        try {
            // Loading the driver class by name lets it register itself with DriverManager.
            Class.forName("com.eltetix.ncluster.Driver");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }

        try {
            String url = "jdbc:ncluster://" + host + ":2406/" + database;
            return DriverManager.getConnection(url, username, password);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean advanceToNextRow() {
        try {
            // Returns false once the last row has been passed.
            return resultSet_.next();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.eltetix.ncluster.sqlmr.util.internal.AbstractRowIterator#getValueCore(int, com.eltetix.ncluster.sqlmr.data.ValueHolder)
     */
    protected void getValueCore(int column, ValueHolder out) {
        try {
            // JDBC columns are 1-based, hence column + 1. NULL is checked through getObject first,
            // because the primitive getters return 0 for SQL NULL.
            if (this.resultSet_.getObject(column + 1) == null) {
                out.setNull();
                return;
            }
            // Dispatches on the type the database reports, not the declared column types. Any
            // unlisted type is read as a string.
            int type = this.resultSet_.getMetaData().getColumnType(column + 1);

            if (type == Types.SMALLINT) {
                out.setShort(resultSet_.getShort(column + 1));
            } else if (type == Types.INTEGER) {
                out.setInt(resultSet_.getInt(column + 1));
            } else if (type == Types.BIGINT) {
                out.setLong(resultSet_.getLong(column + 1));
            } else if (type == Types.BLOB) {
                out.setBytes(resultSet_.getBytes(column + 1));
            } else if (type == Types.DOUBLE) {
                out.setDouble(resultSet_.getDouble(column + 1));
            } else if (type == Types.FLOAT) {
                out.setFloat(resultSet_.getFloat(column + 1));
            } else {
                out.setString(resultSet_.getString(column + 1));
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

    }

    private ResultSet resultSet_;
    private Statement statement_;
    private Connection connection_;
}
