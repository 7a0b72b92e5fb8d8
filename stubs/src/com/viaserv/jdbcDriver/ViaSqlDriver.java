/*
 * Stand-in for the ViaSQL JDBC driver (not served by any registry), which the Data Hub support
 * loads by name: it registers itself and hands "jdbc:viasql:NAME" connections on to an H2
 * database in memory; other URLs, H2's own among them, go to their own drivers.
 */

package com.viaserv.jdbcDriver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class ViaSqlDriver extends jdbcbridge.BridgeDriver {

    private static final String PREFIX = "jdbc:viasql:";

    static {
        register(new ViaSqlDriver());
    }

    public ViaSqlDriver() {
        super(PREFIX);
    }

    protected Connection open(String url, Properties info) throws SQLException {
        return DriverManager.getConnection("jdbc:h2:mem:" + url.substring(PREFIX.length()) + ";DB_CLOSE_DELAY=-1", info);
    }
}
