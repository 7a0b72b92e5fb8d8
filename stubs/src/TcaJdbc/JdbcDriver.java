/*
 * Stand-in for the TCA JDBC driver (not served by any registry): accepts the URLs the Ivory server
 * builds, "jdbc:TCAJDBC /D:[DB2 |SQL ]/H:host /P:port[ /Y:dir]", and hands the SQL on to an H2
 * database in memory named after host and port. Character columns come back as host bytes
 * (EBCDIC, code page 037).
 */
package TcaJdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JdbcDriver implements Driver {

    private static final Pattern URL = Pattern.compile("jdbc:TCAJDBC /D:(DB2 |SQL )?/H:(\\S+) /P:(\\d+)( /Y:.*)?");

    static {
        try {
            DriverManager.registerDriver(new JdbcDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith("jdbc:TCAJDBC ");
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Matcher m = URL.matcher(url);
        if (!m.matches()) {
            throw new SQLException("Invalid TCA connection string: " + url);
        }
        return jdbcbridge.H2Bridge.connect("tca_" + m.group(2) + "_" + m.group(3), info, ResultSet.class,
                ResultSetMetaData.class, "IBM037");
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
