/*
 * Stand-in for the TCA JDBC driver (not served by any registry): accepts the URLs the Ivory server
 * builds, "jdbc:TCAJDBC /D:[DB2 |SQL ]/H:host /P:port[ /Y:dir]", and hands the SQL on to an H2
 * database in memory named after host and port. Character columns come back as host bytes
 * (EBCDIC, code page 037).
 */

package TcaJdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JdbcDriver extends jdbcbridge.BridgeDriver {

    private static final Pattern URL = Pattern.compile("jdbc:TCAJDBC /D:(DB2 |SQL )?/H:(\\S+) /P:(\\d+)( /Y:.*)?");

    static {
        register(new JdbcDriver());
    }

    public JdbcDriver() {
        super("jdbc:TCAJDBC ");
    }

    protected Connection open(String url, Properties info) throws SQLException {
        Matcher m = URL.matcher(url);
        if (!m.matches()) {
            throw new SQLException("Invalid TCA connection string: " + url);
        }
        return jdbcbridge.H2Bridge.connect("tca_" + m.group(2) + "_" + m.group(3), info, ResultSet.class,
                ResultSetMetaData.class, "IBM037", false);
    }
}
