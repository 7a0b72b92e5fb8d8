/*
 * Stand-in for the TCA JDBC driver (not served by any registry): accepts the URLs the Ivory server
 * builds, "jdbc:TCAJDBC /D:[DB2 |SQL ]/H:host /P:port[ /Y:dir]", and hands the SQL on to an H2
 * database in memory named after host and port.
 */
package TcaJdbc;

public interface ResultSet extends java.sql.ResultSet {
}
