package fenvaza.ivory.server.jca.cci;

/**
 * <p>Title: IvoryLocalConnectionSpec</p>
 * <p>Description: Defines configuration settings for using JNI method calls to the Ivory server plugin, 
 *                 which the adapter accesses via a Java JNI shared library interface.</p>
 */
public class IvoryLocalConnectionSpec extends IvoryConnectionSpec {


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
        // Any two local specs are equal as far as this class is concerned; the result then rests
        // entirely on the base-class comparison.
        boolean result = false;
        if (other instanceof IvoryLocalConnectionSpec) { result = true; }
        // The base-class check runs only after the type test has passed.
        if (result) { result = super.equals(other); }
        return result;
    }


}
