/*
 * Stand-in JNDI provider for the stand-in CICS region: every name looks up a
 * com.ibm.connector2.cics.ECIConnectionFactory. Select it with the system property
 * java.naming.factory.initial=cicsregion.RegionContextFactory.
 */
package cicsregion;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

import com.ibm.connector2.cics.ECIConnectionFactory;

public class RegionContextFactory implements InitialContextFactory {

    public Context getInitialContext(Hashtable<?, ?> environment) {
        return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class },
                (proxy, method, args) -> {
                    // Any name, even one never bound, gives a new ECIConnectionFactory here, where
                    // a JNDI Context throws NameNotFoundException for an unbound name.
                    switch (method.getName()) {
                    case "lookup":
                        return new ECIConnectionFactory();
                    case "close":
                        return null;
                    default:
                        throw new OperationNotSupportedException(method.getName());
                    }
                });
    }
}
