package fenvaza.ivory.server.jca.cci;

import fenvaza.ivory.server.config.AdapterInfo;
import fenvaza.ivory.server.config.ServerUtil;

import javax.resource.cci.ResourceAdapterMetaData;

/**
 * <p>Title: IvoryResourceAdapterMetaData</p>
 * <p>Description: Describes information about the Ivory resource adapter.  A container that 
 *                 uses the resource adapter can use this information to describe the adapter 
 *                 to application server administrators and developers.</p>
 */
public class IvoryResourceAdapterMetaData implements ResourceAdapterMetaData {


    /**
     * This method returns a string that indicates the version of the resource adapter.
     * 
     * @return
     *        The version of the current resource adapter.
     */
    public String getAdapterVersion() { return AdapterInfo.version; }


    /**
     * This method returns a string that indicates the name of the vendor of the resource 
     * adapter, as provided by the server messages.
     * 
     * @return
     *        The name of the vendor of the resource adapter.
     */
    public String getAdapterVendorName() { return ServerUtil.getMessages().getVendorName(); }


    /**
     * This method returns the name of the resource adapter, as provided by the server 
     * messages.
     * 
     * @return
     *        The name of the resource adapter.
     */
    public String getAdapterName() { return ServerUtil.getMessages().getResourceAdapterName(); }


    /**
     * This method returns a string that describes the resource adapter, as provided by the 
     * server messages.
     * 
     * @return
     *        A description that describes the resource adapter.
     */
    public String getAdapterShortDescription() { return ServerUtil.getMessages().getJcaDescription(); }


    /**
     * This method returns a string that indicates the version of the JCA specification that 
     * the resource adapter complies with, as provided by the server messages.
     * 
     * @return
     *        A string that indicates which JCA specification version is supported.
     */
    public String getSpecVersion() { return ServerUtil.getMessages().getJcaDescriptionAlt(); }


    /**
     * This method returns the fully qualified names of the Java interfaces and classes that 
     * implementing an Ivory adapter supports as InteractionSpec interfaces.  Since the adapter 
     * only supports a single IvoryInteractionSpec class, this is the only class returned by 
     * this method.
     * 
     * @return
     *        An array of strings that includes only one classname:  IvoryInteractionSpec.
     */
    public String[] getInteractionSpecsSupported() {
        // A new array is returned on every call.
        String[] interactSpecs = {IvoryInteractionSpec.class.getName()};
        return interactSpecs;
    }


    /**
     * This method determines whether a Interaction.execute method that takes both Input Record 
     * and Output Record is supported by the adapter.  This Interaction.execute method is 
     * supported by the adapter, so this method will always return "true".
     * 
     * @return
     *        A boolean that is always true, since the adapter supports an Interaction.execute 
     *        method that takes both Input Record and Output Record.
     */
    public boolean supportsExecuteWithInputAndOutputRecord() { return true; }

    
    /**
     * This method determines whether a Interaction.execute method that takes only an Input 
     * Record is reported as supported by the adapter.  This method always returns "true".
     * 
     * @return
     *        A boolean that is always true.
     */
    public boolean supportsExecuteWithInputRecordOnly() { return true; }

    
    /**
     * This method checks whether or not Resource Adapter uses LocalTransaction for providing 
     * response to the application component. If the Resource Adapter uses LocalTransaction, 
     * then this returns true, else this returns false.
     * @return Returns whether or not Resource Adapter uses LocalTransaction.
     */
    public boolean supportsLocalTransactionDemarcation() { return false; }

}
