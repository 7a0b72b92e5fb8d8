/*
 * Shared part of the stand-in TCA and tcEXPRESS JDBC drivers (not served by any registry): hands
 * the SQL on to an H2 database in memory and wraps what comes back, so that result sets and their
 * metadata carry the driver's own types. Column sizes are the host field lengths; a driver that
 * talks to a host gives character columns as host (EBCDIC) bytes, and a driver may refuse getBytes
 * on columns that are not character columns.
 */
package jdbcbridge;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;

public class H2Bridge implements InvocationHandler {

    private final Object target;
    private final Class<?> resultSetType;
    private final Class<?> metaDataType;
    private final String characterEncoding;
    private final boolean characterBytesOnly;

    private H2Bridge(Object target, Class<?> resultSetType, Class<?> metaDataType, String characterEncoding,
            boolean characterBytesOnly) {
        this.target = target;
        this.resultSetType = resultSetType;
        this.metaDataType = metaDataType;
        this.characterEncoding = characterEncoding;
        this.characterBytesOnly = characterBytesOnly;
    }

    /**
     * Opens the named in-memory database, kept until the JVM ends.
     * @param characterEncoding the encoding of character columns' bytes, null for H2's own
     * @param characterBytesOnly whether getBytes on any other column throws an SQLException
     */
    public static Connection connect(String database, Properties info, Class<?> resultSetType, Class<?> metaDataType,
            String characterEncoding, boolean characterBytesOnly) throws SQLException {
        Connection h2 = DriverManager.getConnection("jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1", info);
        return (Connection) new H2Bridge(h2, resultSetType, metaDataType, characterEncoding, characterBytesOnly)
                .wrap(h2, Connection.class);
    }

    private Object wrap(Object object, Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                new H2Bridge(object, resultSetType, metaDataType, characterEncoding, characterBytesOnly));
    }


    private static boolean isCharacter(int type) {
        return type == Types.CHAR || type == Types.VARCHAR || type == Types.LONGVARCHAR;
    }

    /** The length of a column in a host record. */
    private static int hostSize(ResultSetMetaData metaData, int column) throws SQLException {
        switch (metaData.getColumnType(column)) {
        case Types.SMALLINT:
            return 2;
        case Types.INTEGER:
        case Types.REAL:
            return 4;
        case Types.BIGINT:
        case Types.DOUBLE:
        case Types.FLOAT:
            return 8;
        case Types.DECIMAL:
        case Types.NUMERIC:
            return metaData.getPrecision(column) / 2 + 1;
        default:
            return metaData.getColumnDisplaySize(column);
        }
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getName().equals("getFields")) {
            return ((ResultSetMetaData) target).getColumnCount();
        }
        if (method.getName().equals("getColumnSize")) {
            return hostSize((ResultSetMetaData) target, (Integer) args[0]);
        }
        if (method.getName().equals("getBytes") && target instanceof ResultSet && args[0] instanceof Integer) {
            int type = ((ResultSet) target).getMetaData().getColumnType((Integer) args[0]);
            if (characterBytesOnly && !isCharacter(type)) {
                throw new SQLException("getBytes is not supported for a column of SQL type " + type);
            }
            if (characterEncoding != null && isCharacter(type)) {
                String text = ((ResultSet) target).getString((Integer) args[0]);
                return text == null ? null : text.getBytes(characterEncoding);
            }
        }
        Object result;
        try {
            result = method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        Class<?> returned = method.getReturnType();
        if (result instanceof Statement && Statement.class.isAssignableFrom(returned)) {
            return wrap(result, returned);
        }
        if (result instanceof ResultSet) {
            return wrap(result, resultSetType);
        }
        if (result instanceof ResultSetMetaData) {
            return wrap(result, metaDataType);
        }
        // Only statements, result sets and their metadata are wrapped. A statement's getConnection
        // therefore gives H2's own connection rather than this proxy, unlike JDBC, where it gives
        // the connection that made the statement.
        return result;
    }
}
