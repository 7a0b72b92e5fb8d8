/*
 * Stand-in for the tcEXPRESS DRDA JDBC driver (not served by any registry): accepts the URLs the
 * Ivory server builds, "jdbc:tcEXPRESS  /DS:source[ /LT:lifetime][ /ID:dir]", and hands the SQL on
 * to an H2 database in memory named after the data source.
 */
package tcEXPRESS;

public interface ResultSet extends java.sql.ResultSet {
}
