package fenvaza.emulator;

/**
 * TimeoutListener is a callback interface for watchdog timeouts.
 */
public interface TimeoutListener {
    /**
     * Called when the watchdog times out.
     */
    public void onTimeout();
}
