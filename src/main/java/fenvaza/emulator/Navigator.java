/*
 * Callback contract of seven parameterless, result-free handlers: first, last, previous, next,
 * enter, exit and reset.
 */
package fenvaza.emulator;

public interface Navigator
{
    public static final String COPYRIGHT = "Copyright 1999, 2006 Example Corp. All rights reserved.";

    public void onFirst();
    
    public void onLast();
    
    public void onPrevious();
    
    public void onNext();
    
    public void onEnter();
    
    public void onExit(); 
    
    public void onReset(); 
}
