/*
 * Holds the outcome of a verify request: an ordered list of VerifyStatus items, which item is
 * selected, and whether the request timed out. The state is converted to and from
 * XPlainVerifyStatus with toVerifyStatus and loadStatus, and it supports deep copy, reset and
 * equality. Item positions are kept through every conversion, with null placeholders, so the
 * selected index keeps pointing at the same slot.
 */
package fenvaza.server.grid;

import Ivory.XPlainVerifyStatus;
import Ivory.XPlainVerifyStatusItem;

import java.util.Vector;

public class VerifyState
{
  //
  // Members
  //
  public static final int STATE_NEW = 0;
  public static final int STATE_FIRST = 1;
  public static final int STATE_SECOND = 2;
  /**
   * -1 means no item is selected; the shown code never checks this index against the size of
   * items.
   */
  private int selectedItemIndex;
  /**
   * Slots may hold null, for example where loadStatus met an invalid entry.
   */
  private Vector items; // containing VerifyStatus items (could be null)
  private boolean requestTimedout = false;

  //
  // Constructors
  //
  /**
   * Constructor
   */
  public VerifyState()
  {
    selectedItemIndex = -1;
  }

  //
  // Methods
  //
  public VerifyState copy()
  {
    VerifyState dup = new VerifyState();

    if(this.items != null)
    {
      dup.items = new Vector();
      VerifyStatus vs;
      Object obj;

      for(int i = 0; i < this.items.size(); ++i)
      {
        obj = this.items.elementAt(i);
        // Any non-VerifyStatus entry becomes a null slot rather than being dropped, so the copy
        // has the same length and indexes as the original.
        if(obj instanceof VerifyStatus)
        {
          vs = ((VerifyStatus)obj).copy();
          dup.items.addElement(vs);
          vs = null;
        }
        else
          dup.items.addElement(null);
      }
    }

    dup.requestTimedout = this.requestTimedout;
    dup.selectedItemIndex = this.selectedItemIndex;

    return dup;
  }

  public void reset()
  {
    this.requestTimedout = false;
    // Because setItems stores the caller's vector, clearing here also clears and empties that
    // vector for the caller.
    clearItems();
    this.items = null;
    this.selectedItemIndex = -1;
  }

  public boolean equals(Object obj)
  {
    boolean result = false;

    if(obj != null && obj instanceof VerifyState)
    {
      VerifyState that = (VerifyState)obj;
      boolean bItemsEqual = false;
      Object obj1;

      // A null list and an empty vector are unequal; two lists are equal only when both are null,
      // or when they have the same size and equal elements in order.
      if(this.items != null && that.items != null && this.items.size() == that.items.size())
      {
        bItemsEqual = true;

        for(int i = 0; i < this.items.size(); ++i)
        {
          obj1 = this.items.elementAt(i);

          if(obj1 != null)
            bItemsEqual = obj1.equals(that.items.elementAt(i));
          else
            bItemsEqual = that.items.elementAt(i) == null;

          if(!bItemsEqual)
            break;
        }
      }
      else if(this.items == null && that.items == null)
        bItemsEqual = true;

      result = this.requestTimedout == that.requestTimedout
        && this.selectedItemIndex == that.selectedItemIndex
        && bItemsEqual;
    }

    return result;
  }

  public void setItems(Vector vItems)
  {
    // Keeps a reference to the caller's vector, so later changes on either side are shared.
    this.items = vItems;
  }

  public Vector getItems()
  {
    return this.items;
  }

  public boolean isTimedout()
  {
    return this.requestTimedout;
  }

  public void setTimedout(boolean bTimedout)
  {
    this.requestTimedout = bTimedout;
  }

  public int getSelectedItemIndex()
  {
    return this.selectedItemIndex;
  }

  public void setSelectedItemIndex(int selectedIndex)
  {
    this.selectedItemIndex = selectedIndex;
  }

  // Always returns null.
  public static XPlainVerifyStatus wrapStatus(XPlainVerifyStatus status)
  {
    XPlainVerifyStatus wrapped = null;

    return wrapped;
  }

  // Convert to XPlain status.
  public XPlainVerifyStatus toVerifyStatus()
  {
    XPlainVerifyStatus status = new XPlainVerifyStatus();
    int i;

    // An empty vector converts to a null array, so after a round trip through loadStatus the items
    // field is null rather than empty.
    if(this.items != null && this.items.size() > 0)
    {
      status.verifyStatusItems = new XPlainVerifyStatusItem[this.items.size()];
      Object obj;

      for(i = 0; i < this.items.size(); ++i)
      {
        obj = this.items.elementAt(i);

        // Entries that are not VerifyStatus leave a null in the array, which keeps positions
        // aligned with selectedItemIndex.
        if(obj != null && obj instanceof VerifyStatus)
          status.verifyStatusItems[i] = ((VerifyStatus)obj).toVerifyStatusItem();
      }
    }
    else
      status.verifyStatusItems = null;

    status.selectedItemIndex = this.selectedItemIndex;
    status.requestTimedout = this.requestTimedout;

    return status;
  }

  // Load the XPlain status into this object.
  public void loadStatus(XPlainVerifyStatus status)
  {
    // Resetting first means a null status leaves the defaults: index -1, no timeout and no items.
    this.reset();

    if(status != null)
    {
      int i;

      this.requestTimedout = status.requestTimedout;
      this.selectedItemIndex = status.selectedItemIndex;

      if(status.verifyStatusItems != null)
      {
        this.items = new Vector();
        VerifyStatus vs;

        for(i = 0; i < status.verifyStatusItems.length; ++i)
        {
          vs = null;
          // Null or invalid entries become null placeholders, so an array of 3 whose second entry
          // is invalid gives [status, null, status].
          if(status.verifyStatusItems[i] != null &&
              status.verifyStatusItems[i].instanceValid)
          {
            vs = new VerifyStatus();
            vs.copyFrom(status.verifyStatusItems[i]);
          }
          this.items.addElement(vs);
        }
      }
    }
  }

  //
  // Internal methods
  //
  private void clearItems()
  {
    if(this.items != null)
    {
      Object obj;

      for(int i = 0; i < this.items.size(); ++i)
      {
        obj = this.items.elementAt(i);
        if(obj != null && obj instanceof VerifyStatus)
          ((VerifyStatus)obj).clear();
      }

      this.items.removeAllElements();
    }
  }
}
