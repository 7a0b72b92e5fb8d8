/*
 * Declares the four callbacks a field listener receives when a field is entered, exited, changed
 * or selected, each given a ScreenHostEvent.
 */
package fenvaza.emulator;

import java.util.EventListener;

/**
  * Listener for field events.
  */

public interface FieldListener extends EventListener
{
  public static final String COPYRIGHT = "Copyright 1999, 2006 Example Vendor Ltd. All rights reserved.";

  public void onFieldEnter(ScreenHostEvent e);

  public void onFieldExit(ScreenHostEvent e);

  public void onFieldChange(ScreenHostEvent e);

  public void onFieldSelect(ScreenHostEvent e);
}
