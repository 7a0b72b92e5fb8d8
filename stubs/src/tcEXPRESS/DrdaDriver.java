/*
 * Stand-in for the tcEXPRESS DRDA JDBC driver (not served by any registry): accepts the URLs the
 * Ivory server builds, "jdbc:tcEXPRESS  /DS:source[ /LT:lifetime][ /ID:dir]", and hands the SQL on
 * to an H2 database in memory named after the data source.
 */
package tcEXPRESS;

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

public class DrdaDriver implements Driver {

    private static final Pattern URL = Pattern.compile("jdbc:tcEXPRESS  /DS:(\\S+)( /LT:\\S+)?( /ID:.*)?");

    static {
        try {
            DriverManager.registerDriver(new DrdaDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith("jdbc:tcEXPRESS ");
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Matcher m = URL.matcher(url);
        if (!m.matches()) {
            throw new SQLException("Invalid tcEXPRESS connection string: " + url);
        }
        return jdbcbridge.H2Bridge.connect("tce_" + m.group(1), info, ResultSet.class,
                ResultSetMetaData.class, null);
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
