package fenvaza.emulator;

/**
 * Listener interface for receiving index changes.
 */
public interface IndexListener {

    /**
     * Called with the new index whenever the observed index changes.
     */
    public void onIndex(int index);
}
