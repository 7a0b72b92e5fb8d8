package fenvaza.emulator;

public class BoundaryPredicate implements CharPredicate
{	
    public boolean allowSpecial(Screen3270 screen, int position, char c) 
    {
		return true;  // no effect
	}
	
	public boolean allowChar(Screen3270 screen, int position, char c) 
	{
		return true; // no effect
	}

	public boolean isValidAt(Screen3270 screen, int position) 
	{
		boolean isValidPos = false;
		
		if(screen == null)
			return isValidPos;
		
        char[] chars = screen.getCharacters();
        int[] range = null;
        short size = screen.getDisplaySize();
        
        position = wrapIndex(position, (int) size);
        
        if(!inRange(position, (int) size))
        	return isValidPos;
        
		//check range first: if in range rule is that we must be on same parity range
        range = RangeUtil.rangeOf(screen, position);

        if (range != null) {
            range = RangeUtil.trimRange(screen, range);

            if (range == null)
                isValidPos = false;
            else if ( (range[0] % 2) == (position % 2))
                isValidPos = true;
        } else {
            char c = chars[position];
            char cNext = chars[ (position + 1) % size];

            if ( ( (c == '\u000e') && (cNext != '\u000f')) ||
                ( (c == '\u000f') && (cNext != '\u000e')))
                isValidPos = false;
            else
                isValidPos = true;
        }

        return isValidPos;		
	}
	
    private int previousIndex(int index, int size) {
        int newIndex = 0;

        if (index == 0) {
            newIndex = size - 1;
        } else if (index > 0){
            newIndex = (index % size) - 1;
        }

        return newIndex;
    }

    private int nextIndex(int index, int size){
       return (index + 1) % size;
    }

    private boolean inRange(int index, int size) {
        if(index < 0 || index >= size){
          return false;
        }
        else {
           return true;
        }
    }

    private int wrapIndex(int index, int size) {
        if(index < 0){
          return -1;
        }
        else {
           return index % size;
        }
    }

}
