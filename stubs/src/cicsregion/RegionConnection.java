/*
 * Stand-in CICS region (not a real CICS system): a connection to it runs a program by giving the
 * program's COMMAREA or channel containers back unchanged, with return code 0. Used by the
 * stand-ins of the IBM CICS resource adapter (com.ibm.connector2.cics) and the UniKix CCI
 * gateway (com.unikix.cci.eci).
 */
package cicsregion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.naming.Reference;
import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.RecordFactory;
import javax.resource.cci.Record;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.cci.ResultSetInfo;
import javax.resource.cci.ResourceWarning;
import javax.resource.cci.Streamable;

public class RegionConnection implements Connection, Interaction, LocalTransaction {

    /** Opens connections to the region. */
    public static class Factory implements ConnectionFactory {

        private Reference reference;

        public Connection getConnection() {
            return new RegionConnection();
        }

        public Connection getConnection(ConnectionSpec spec) {
            return new RegionConnection();
        }

        public RecordFactory getRecordFactory() throws ResourceException {
            throw new NotSupportedException("no record factory");
        }

        /**
         * Returns null in this stub, where a resource adapter's factory gives its
         * ResourceAdapterMetaData.
         */
        public ResourceAdapterMetaData getMetaData() {
            return null;
        }

        public void setReference(Reference reference) {
            this.reference = reference;
        }

        public Reference getReference() {
            return reference;
        }
    }

    public Interaction createInteraction() {
        return this;
    }

    public LocalTransaction getLocalTransaction() {
        return this;
    }

    public ResultSetInfo getResultSetInfo() throws ResourceException {
        throw new NotSupportedException("no result sets");
    }

    public void close() {
    }

    public Connection getConnection() {
        return this;
    }

    public Record execute(InteractionSpec spec, Record input) throws ResourceException {
        try {
            Record output = (Record) input.clone();
            execute(spec, input, output);
            return output;
        } catch (CloneNotSupportedException e) {
            throw new ResourceException(e.getMessage());
        }
    }

    /** Runs the program: its data comes back as it was sent. */
    @SuppressWarnings("unchecked")
    public boolean execute(InteractionSpec spec, Record input, Record output) throws ResourceException {
        if (input == output) {
            return true;
        }
        try {
            if (input instanceof Map && output instanceof Map) {
                ((Map) output).putAll((Map) input);
            } else if (input instanceof Streamable && output instanceof Streamable) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                ((Streamable) input).write(data);
                ((Streamable) output).read(new ByteArrayInputStream(data.toByteArray()));
            } else {
                throw new NotSupportedException("unsupported record " + input.getClass().getName());
            }
        } catch (IOException e) {
            throw new ResourceException(e.getMessage());
        }
        return true;
    }

    public ResourceWarning getWarnings() {
        return null;
    }

    public void clearWarnings() {
    }

    /**
     * begin, commit and rollback do nothing here, so a rollback leaves earlier interactions in
     * place, unlike a JCA local transaction that ends or discards the work done on the connection.
     */
    public void begin() {
    }

    public void commit() {
    }

    public void rollback() {
    }

    public ConnectionMetaData getMetaData() {
        return null;
    }
}
