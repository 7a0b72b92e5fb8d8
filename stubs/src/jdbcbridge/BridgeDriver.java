/*
 * Shared part of the stand-in JDBC drivers (TCA, tcEXPRESS, ViaSQL), which are not served by any
 * registry: a driver that accepts the URLs starting with its prefix and opens them on H2.
 */
package jdbcbridge;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public abstract class BridgeDriver implements Driver {

    private final String prefix;

    protected BridgeDriver(String prefix) {
        this.prefix = prefix;
    }

    /** Registers a driver with the DriverManager, as loading its class should. */
    protected static void register(Driver driver) {
        try {
            DriverManager.registerDriver(driver);
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Opens a URL that starts with the prefix. */
    protected abstract Connection open(String url, Properties info) throws SQLException;

    /**
     * A null URL gives false here, and connect then gives null, where java.sql.Driver has both
     * throw an SQLException.
     */
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(prefix);
    }

    public Connection connect(String url, Properties info) throws SQLException {
        return acceptsURL(url) ? open(url, info) : null;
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
