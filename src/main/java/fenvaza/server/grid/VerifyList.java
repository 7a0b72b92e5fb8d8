package fenvaza.server.grid;

import Ivory.XPlainVerify;
import Ivory.XPlainVerifyItem;

import java.util.Vector;

/**
 * A class containing a collection of items to perform data verification.
 * 
 */
public class VerifyList
{
    // The collection of items of the ScreenData type
    private Vector items;
    // The time out period in seconds
    private int timeoutSecs;
    // True if any of the items has no attributes, otherwise false.
    private boolean anyItemFlag;


    /**
     * Creates an empty instance of the <tt>VerifyList</tt> class.
     *
     */
    public VerifyList()
    {
    }

    /**
     * Creates an initialized version of the <tt>VerifyList</tt> class.
     *
     * @param   verifyList  The source verify list.
     * @param   srcChars    The source buffer of characters.
     * @param   srcAttbs    The source buffer of attributes.
     * @param   bufStart    The starting position in the source buffers.
     * @param   bufEnd      The ending position in the source buffers.
     */
    public VerifyList(VerifyList verifyList, char[] srcChars, short[] srcAttbs,
                      int bufStart, int bufEnd)
    {
        // When verifyList is null, copyFrom() leaves this list with null items, a timeout of 0 and
        // the flag false.
        this.copyFrom(verifyList, srcChars, srcAttbs, bufStart, bufEnd);
    }

    /**
     * Creates a copy of this verify list.
     * @return  A new allocated <tt>VerifyList</tt> containing the clone
     *          of this verify list.
     */
    public VerifyList copy()
    {
        VerifyList clone = new VerifyList();
        if (this.items != null)
        {
            clone.items = new Vector();
            ScreenData item = null;
            for (int i = 0; i < this.items.size(); i++)
            {
                Object obj = this.items.elementAt(i);
                // Entries that are not ScreenData become null in the clone, so index positions
                // stay lined up with the source.
                if (obj instanceof ScreenData)
                {
                    item = ((ScreenData)obj).copy();
                    clone.items.addElement(item);
                    item = null;
                }
                else clone.items.addElement(null);
            }
        }
        clone.timeoutSecs = this.timeoutSecs;
        clone.anyItemFlag = this.anyItemFlag;
        return clone;
    }

    /**
     * Resets this verify list to its initial state.
     */
    public void clear()
    {
        // Items are reset before the vector is dropped, so a vector or item also held by another
        // object, through getItems() for example, ends up emptied.
        this.clearItems();
        this.timeoutSecs = 0;
        this.anyItemFlag = false;
        this.items = null;
    }

    /**
     * Compares this verify list against the specified object.
     * @return  True if the specified object is logically equivalent
     *          to this verify list, false otherwise.
     */
    @Override
    public boolean equals(Object obj)
    {
        boolean result = false;
        if (obj != null && obj instanceof VerifyList)
        {
            boolean itemsEq = false;
            // A null item list equals only another null list, never an empty vector.
            if (this.items != null && ((VerifyList)obj).items != null &&
                this.items.size() == ((VerifyList)obj).items.size())
            {
                itemsEq = true;
                for (int i = 0; i < this.items.size(); i++)
                {
                    Object obj1 = this.items.elementAt(i);
                    if (obj1 != null) itemsEq = obj1.equals(((VerifyList)obj).items.elementAt(i)); 
                    else itemsEq = (((VerifyList)obj).items.elementAt(i) == null);  
                    if (!itemsEq) break;
                }
            }
            else if (this.items == null && ((VerifyList)obj).items == null) itemsEq = true;
            result = (this.timeoutSecs == ((VerifyList)obj).timeoutSecs &&
                      this.anyItemFlag == ((VerifyList)obj).anyItemFlag &&
                      itemsEq == true);
        }
        return result;
    }


    //
    // Get/Set methods
    //

    /**
     * Gets the collection of items of the ScreenData type.
     * @return  The collection of items of the ScreenData type.
     */
    public Vector getItems()
    {
        return this.items;
    }

    /**
     * Gets the time out period in seconds.
     * @return  The time out period in seconds.
     */
    public int getTimeoutSecs()
    {
        return this.timeoutSecs;
    }

    /**
     * Gets the flag, which indicates if any of the items has no attributes.
     * @return  The flag, which indicates if any of the items has no attributes.
     */
    public boolean isAnyItemFlag()
    {
        return this.anyItemFlag;
    }


    //
    // Conversion methods
    //

    /**
     * Returns a Ivory representation of this verify list.
     * @return  A new instance of the <tt>Ivory.XPlainVerify</tt> class 
     *          representing the source verify list.
     */
    public XPlainVerify toVerify()
    {
        XPlainVerify verify = new XPlainVerify();
        verify.timeoutSecs = this.timeoutSecs;
        // An empty vector and a null vector both produce null verifyItems.
        if (this.items != null && this.items.size() > 0)
        {
            verify.verifyItems = new XPlainVerifyItem[this.items.size()];
            for (int i = 0; i < this.items.size(); i++)
            {
                Object obj = this.items.elementAt(i);
                if (obj != null && obj instanceof ScreenData)
                    verify.verifyItems[i] = ((ScreenData)obj).toVerifyItem();
                else verify.verifyItems[i] = null;
            }
        }
        else verify.verifyItems = null;
        return verify;
    }

    /**
     * Initializes this verify list with the contents of the specified 
     * Ivory representation.
     *
     * @param   verify  The Ivory representation of the verify list.
     */
    public void fromVerify(XPlainVerify verify)
    {
        this.clear();
        if (verify != null)
        {
            this.timeoutSecs = verify.timeoutSecs;
            ScreenData item = null;
            boolean anyNoAttbs = false;
            if (verify.verifyItems != null)
            {
                this.items = new Vector();
                for (int i = 0; i < verify.verifyItems.length; i++)
                {
                    item = null;
                    // Null or non-instanceValid entries are stored as null to keep the indexes
                    // lined up with the source array.
                    if (verify.verifyItems[i] != null && verify.verifyItems[i].instanceValid == true)
                    {
                        item = new ScreenData();
                        item.fromVerifyItem(verify.verifyItems[i]);
                        // Once an item without attributes is found, the flag stays true for the
                        // rest of the loop.
                        if (anyNoAttbs == false)
                            anyNoAttbs = item.isNoAttributes();
                    }
                    this.items.addElement(item);
                    item = null;
                }
            }
            this.anyItemFlag = anyNoAttbs;
        }
    }


    //
    // Internal methods
    //

    /**
     * Initializes this verify list from the specified source verify list.
     * @param   verifyList      The source verify list.
     * @param   srcChars        The source buffer of characters.
     * @param   srcAttbs        The source buffer of attributes.
     * @param   bufStart        The starting position in the source buffers.
     * @param   bufEnd          The ending position in the source buffers.
     */
    private void copyFrom(VerifyList verifyList, char[] srcChars, short[] srcAttbs,
                          int bufStart, int bufEnd)
    {
        if (verifyList != null)
        {
            if (verifyList.items != null)
            {
                int cnt = verifyList.items.size();
                this.items = new Vector();
                ScreenData item1 = null;
                for (int i = 0; i < cnt; i++)
                {
                    Object obj = verifyList.items.elementAt(i);
                    if (obj != null && obj instanceof ScreenData)
                    {
                        ScreenData item = (ScreenData)obj;
                        // Each item is rebuilt against the given buffers between bufStart and
                        // bufEnd instead of being copied as it is.
                        item1 = new ScreenData(item, srcChars, srcAttbs, bufStart, bufEnd);
                        this.items.addElement(item1);
                    }
                    else this.items.addElement(null);
                    item1 = null;
                }
            }
            this.timeoutSecs = verifyList.timeoutSecs;
            this.anyItemFlag = verifyList.anyItemFlag;
        }
        else
        {
            this.items = null;
            this.timeoutSecs = 0;
            this.anyItemFlag = false;
        }
    }

    /**
     * Clears all the items of data intended for verification on a screen.
     */
    private void clearItems()
    {
        if (this.items != null)
        {
            Object obj = null;
            for (int i = 0; i < this.items.size(); i++)
            {
                obj = this.items.elementAt(i);
                if (obj != null && obj instanceof ScreenData)
                    ((ScreenData)obj).reset();
            }
            this.items.removeAllElements();
        }
    }

    /**
     * Performs normalization of items in the verify collection.
     *
     * @param   verify  The source collection of verifiable items.
     * @return  The resultant collection of normalized verified items.
     */
    public static XPlainVerify normalize(XPlainVerify verify)
    {
        XPlainVerify result = null;
        if (verify != null)
        {
            result = verify;
            if (result.verifyItems != null)
            {
                int count = 0;
                for (int ix = 0; ix < result.verifyItems.length; ix++)
                {
                    // Each entry is replaced in place, and the normalizer may turn an entry into
                    // null.
                    result.verifyItems[ix] =
                            ScreenData.normalizeVerifyItem(result.verifyItems[ix]);
                    if (result.verifyItems[ix] != null) count += 1;
                }
                // If every entry is null after normalization, the array becomes null instead of
                // being left as an array of nulls.
                if (count == 0) result.verifyItems = null;
            }    
        }
        return result;
    }
}

/* eof */
