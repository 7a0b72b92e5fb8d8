package fenvaza.emulator;

import java.util.EventListener;

/**
 * Listener that is notified when list items are added,
 * removed or changed.
 */
public interface ItemListener extends EventListener
{
  public static final String COPYRIGHT = "Copyright 1999, 2006 Example Vendor Ltd. All rights reserved.";
  /**
   * Invoked when an item has been added.
   */
  public void onItemAdded(ListItem e);
  /**
   * Invoked when an item has been removed.
   */
  public void onItemRemoved(ListItem e);
  /**
   * Invoked when an item has been changed.
   */
  public void onItemChanged(ListItem e);
}
