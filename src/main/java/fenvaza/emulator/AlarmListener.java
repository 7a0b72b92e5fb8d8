package fenvaza.emulator;

import java.util.EventListener;

/**
 * Listener told when the terminal sounds its alarm, for example at the end of a transfer.
 */
public interface AlarmListener extends EventListener {

    /**
     * Called when the terminal sounds its alarm; the call carries no details.
     */
    public void onAlarm();
}
