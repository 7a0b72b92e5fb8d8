/*
 * Stand-in for the TCA JDBC driver (not served by any registry): accepts the URLs the Ivory server
 * builds, "jdbc:TCAJDBC /D:[DB2 |SQL ]/H:host /P:port[ /Y:dir]", and hands the SQL on to an H2
 * database in memory named after host and port.
 */
package TcaJdbc;

public interface ResultSetMetaData extends java.sql.ResultSetMetaData {

    /** Reads the field descriptions; returns their count. */
    int getFields() throws java.sql.SQLException;

    /** The column's size in the host record. */
    int getColumnSize(int column) throws java.sql.SQLException;
}
