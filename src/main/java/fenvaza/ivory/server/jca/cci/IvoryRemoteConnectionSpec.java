package fenvaza.ivory.server.jca.cci;

/**
 * <p>Title: IvoryRemoteConnectionSpec</p>
 * <p>Description: Defines configuration settings for using HTTP calls to the Ivory server 
 *                 plugin.  Methods are available to setup or query the remote URI prefix 
 *                 value in code.</p>
 */
public class IvoryRemoteConnectionSpec extends IvoryConnectionSpec 
{

    // This member variable stores the remote URI prefix value.
    private String remoteUriPrefix = null;

    /**
     * This method gets the current remote URI prefix.
     * 
     * @return
     *        The current remote URI prefix string.
     */
    public String getRemoteUriPrefix() { return remoteUriPrefix; }

    /**
     * This method sets the current remote URI prefix.
     * 
     * @param prefix
     *        The new remote URI prefix string.
     */
    public void setRemoteUriPrefix(String prefix) { remoteUriPrefix = prefix; }

    /**
     * This method compares one object to another to determine whether the two objects 
     * should be considered identical.
     * 
     * @param other
     *        Another object, to which this object will be compared.
     * @return
     *        True if the objects are considered identical, false otherwise.
     */
    public boolean equals(Object other)
    {
        // Specs match only when the prefixes compare equal under stringMatch and the base class
        // also agrees.
        boolean result = false;
        if (other instanceof IvoryRemoteConnectionSpec) {
            IvoryRemoteConnectionSpec is = (IvoryRemoteConnectionSpec)other;
            if (stringMatch(remoteUriPrefix, is.getRemoteUriPrefix())) result = true;
        }
        // The base-class check runs only after the prefixes have matched.
        if (result) result = super.equals(other);
        return result;
    }

}
