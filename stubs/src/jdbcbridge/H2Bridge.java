/*
 * Shared part of the stand-in TCA and tcEXPRESS JDBC drivers (not served by any registry): hands
 * the SQL on to an H2 database in memory and wraps what comes back, so that result sets and their
 * metadata carry the driver's own types.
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
import java.util.Properties;

public class H2Bridge implements InvocationHandler {

    private final Object target;
    private final Class<?> resultSetType;
    private final Class<?> metaDataType;

    private H2Bridge(Object target, Class<?> resultSetType, Class<?> metaDataType) {
        this.target = target;
        this.resultSetType = resultSetType;
        this.metaDataType = metaDataType;
    }

    /** Opens the named in-memory database, kept until the JVM ends. */
    public static Connection connect(String database, Properties info, Class<?> resultSetType, Class<?> metaDataType)
            throws SQLException {
        Connection h2 = DriverManager.getConnection("jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1", info);
        return (Connection) wrap(h2, Connection.class, resultSetType, metaDataType);
    }

    private static Object wrap(Object target, Class<?> type, Class<?> resultSetType, Class<?> metaDataType) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                new H2Bridge(target, resultSetType, metaDataType));
    }


    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getName().equals("getFields")) {
            return ((ResultSetMetaData) target).getColumnCount();
        }
        if (method.getName().equals("getColumnSize")) {
            return ((ResultSetMetaData) target).getColumnDisplaySize((Integer) args[0]);
        }
        Object result;
        try {
            result = method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        Class<?> returned = method.getReturnType();
        if (result instanceof Statement && Statement.class.isAssignableFrom(returned)) {
            return wrap(result, returned, resultSetType, metaDataType);
        }
        if (result instanceof ResultSet) {
            return wrap(result, resultSetType, resultSetType, metaDataType);
        }
        if (result instanceof ResultSetMetaData) {
            return wrap(result, metaDataType, resultSetType, metaDataType);
        }
        return result;
    }
}
