package fenvaza.ivory.server.jca.cci;

import javax.resource.cci.ConnectionSpec;
import javax.resource.spi.ConnectionRequestInfo;

/**
 * <p>Title: IvoryConnectionSpec</p>
 * <p>Description: The user and password a connection runs under. Subclasses select a local or a
 *                 remote Ivory server; connections with equal specs can be shared.</p>
 */
public abstract class IvoryConnectionSpec implements ConnectionSpec, ConnectionRequestInfo
{
    private String userid = null;
    private String password = null;

    public String getUserid() { return userid; }

    public void setUserid(String userid) { this.userid = userid; }

    public String getPassword() { return password; }

    public void setPassword(String password) { this.password = password; }

    /**
     * True when both strings are null or both are equal.
     */
    protected static boolean stringMatch(String one, String two)
    {
        return (one == null) ? (two == null) : one.equals(two);
    }

    public boolean equals(Object other)
    {
        boolean result = false;
        // The classes must match exactly, so a local and a remote spec with the same user and
        // password are never equal.
        if (other != null && other.getClass() == getClass()) {
            IvoryConnectionSpec spec = (IvoryConnectionSpec) other;
            result = stringMatch(userid, spec.getUserid()) && stringMatch(password, spec.getPassword());
        }
        return result;
    }

    public int hashCode()
    {
        // Uses the same parts as equals, so equal specs hash alike.
        return getClass().hashCode() ^ (userid == null ? 0 : userid.hashCode()) ^ (password == null ? 0 : password.hashCode());
    }
}
