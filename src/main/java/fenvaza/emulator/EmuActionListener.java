/*
 * Callback interface through which listeners receive each EmuActionEvent in onEmuAction.
 */
package fenvaza.emulator;

import java.util.EventListener;

public interface EmuActionListener extends EventListener {

    public static final String COPYRIGHT = "Copyright 1999, 2006 Example Vendor Co. All rights reserved.";

    void onEmuAction(EmuActionEvent event);
}
