package fenvaza.ivory.server.hfp;

/**
 * Converts a decimal number string to IBM hexadecimal floating point.
 */
public interface IString2HFP {

    /**
     * Clears the last result and error message.
     */
    public void reset();

    /**
     * On failure the result is null and getErrorMessage says why.
     */
    public void genHFP(String src, boolean encloseInPercentSigns);

    /** The result of the last genHFP, or null when it failed. */
    public byte[] getHFPByteArray();

    /** Why the last genHFP failed, or null. */
    public String getErrorMessage();
}
