/*
 * Stand-in for the tcEXPRESS DRDA JDBC driver (not served by any registry): accepts the URLs the
 * Ivory server builds, "jdbc:tcEXPRESS  /DS:source[ /LT:lifetime][ /ID:dir]", and hands the SQL on
 * to an H2 database in memory named after the data source. Like a driver, it refuses getBytes on
 * columns that are not character columns.
 */

package tcEXPRESS;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DrdaDriver extends jdbcbridge.BridgeDriver {

    private static final Pattern URL = Pattern.compile("jdbc:tcEXPRESS  /DS:(\\S+)( /LT:\\S+)?( /ID:.*)?");

    static {
        register(new DrdaDriver());
    }

    public DrdaDriver() {
        super("jdbc:tcEXPRESS ");
    }

    protected Connection open(String url, Properties info) throws SQLException {
        Matcher m = URL.matcher(url);
        if (!m.matches()) {
            throw new SQLException("Invalid tcEXPRESS connection string: " + url);
        }
        return jdbcbridge.H2Bridge.connect("tce_" + m.group(1), info, ResultSet.class, ResultSetMetaData.class, null, true);
    }
}
