package fenvaza.ivory.server.jca.cci;

import javax.resource.cci.Record;

/**
 * <p>Title: IvoryBaseRecord</p>
 * <p>Description: Common part of the adapter's records: the record name and short description
 *                 that every CCI record carries; subclasses hold the data.</p>
 */
public abstract class IvoryBaseRecord implements Record, IvoryRecord
{
    private String recordName = null;
    private String recordShortDescription = null;

    public String getRecordName() { return recordName; }

    public void setRecordName(String name) { recordName = name; }

    public String getRecordShortDescription() { return recordShortDescription; }

    public void setRecordShortDescription(String description) { recordShortDescription = description; }

    /**
     * A shallow copy. The name and description strings are shared with the clone.
     */
    public Object clone() throws CloneNotSupportedException { return super.clone(); }
}
