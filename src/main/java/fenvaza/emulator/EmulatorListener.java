package fenvaza.emulator;

import java.util.EventListener;

/**
 * Listener registered with Screen3270.addEmulatorListener.
 */
public interface EmulatorListener extends EventListener {
}
