/*
 * Describes a character screen as it is expected to look: a map name, grid size, the count and
 * cell offsets of attribute positions, text items at fixed cells, a send number and a flag for
 * screens without attributes. fromVerifyItem and toVerifyItem move it to and from
 * XPlainVerifyItem, whose offsets and text items are comma-separated strings built and read by the
 * format and parse helpers here. The five-argument constructor takes such a template and rebuilds
 * its fields from a live screen's characters and attribute offsets, reading each text item's text
 * from the cells it covers. The compare methods check one field against another instance and
 * return 0, 1 or 2 instead of a boolean.
 */
package fenvaza.server.grid;

import Ivory.XPlainPosition;
import Ivory.XPlainTextItem;
import Ivory.XPlainVerifyItem;

import java.util.Vector;

/**
 * 用于描述屏幕数据。
 */
public class ScreenData {

	private String mapName;
	private GridSize screenSize;
	private int attributeNumber;
	private int[] attributeOffsets;
	/**
	 * Holds ScreenTextItem entries; copy drops elements of any other type, and toVerifyItem leaves
	 * a null slot for them.
	 */
	private Vector textItems;
	private int sendNumber;
	/**
	 * Set when a verify item carries an attribute count of -1; equality and the compare methods
	 * then skip the count and offsets when both sides have it.
	 */
	private boolean noAttributes = false;
	
	public ScreenData() {
		super();
	}
	
	public ScreenData(ScreenData screen, char[] text, short[] attributeOffsets, int screenWidth, int screenHeight) {
		super();
		copyFrom(screen, text, attributeOffsets, screenWidth, screenHeight);
	}
	
	/**
	 * 复制本实例。
	 */
	public ScreenData copy() {
		ScreenData obj = new ScreenData();
		obj.mapName = mapName;
		obj.screenSize = screenSize != null ? screenSize.copy() : null;
		obj.attributeNumber = attributeNumber;
		// clone gives the copy its own array, and text items are copied one by one, so the two
		// instances share no mutable parts except the map name string.
		obj.attributeOffsets = attributeOffsets != null ? (int[])attributeOffsets.clone() : null;
		obj.sendNumber = sendNumber;
		obj.noAttributes = noAttributes;
		if (textItems != null) {
			obj.textItems = new Vector();
			for (int i = 0; i < textItems.size(); i++) {
				Object item = textItems.elementAt(i);
				if (item instanceof ScreenTextItem) {
					ScreenTextItem newItem = ((ScreenTextItem)item).copy();
					obj.textItems.addElement(newItem);
					newItem = null;
				}
			}
		}
		return obj;
	}
	
	/**
	 * 重置本实例。
	 */
	public void reset() {
		mapName = null;
		attributeNumber = 0;
		sendNumber = 0;
		attributeOffsets = null;
		// Items are cleared before the vector reference is dropped below.
		clearTextItems();
		if (screenSize != null) {
			screenSize.reset();
		}
		screenSize = null;
		textItems = null;
		noAttributes = false;
	}
	
	/**
	 * 比较指定对象值和本实例的值是否相同。
	 */
	public boolean equals(Object obj) {
		boolean b = false;
		if (obj != null && obj instanceof ScreenData) {
			b = true;
			// Fields are compared in order and the first mismatch stops the chain; the
			// noAttributes flags must still match at the end, even when the count and offset
			// checks were skipped.
			if (b) {
				b = equalsMapName((ScreenData)obj);
			}
			if (b) {
				b = equalsScreenSize((ScreenData)obj);
			}
			if (b) {
				b = equalsAttributeNumber((ScreenData)obj);
			}
			if (b) {
				b = equalsAttributeOffsets((ScreenData)obj);
			}
			if (b) {
				b = equalsTextItems((ScreenData)obj);
			}
			if (b) {
				b = equalsSendNumber((ScreenData)obj);
			}
			if (b) {
				b = noAttributes == ((ScreenData)obj).noAttributes;
			}
		}
		return b;
	}
	
	private boolean equalsMapName(ScreenData obj) {
		boolean b = false;
		if (obj != null) {
			if (mapName != null && mapName.equals(obj.mapName)) {
				b = true;
			}
			else if (mapName == null && obj.mapName == null) {
				b = true;
			}
		}
		return b;
	}
	
	private boolean equalsScreenSize(ScreenData obj) {
		boolean b = false;
		if (obj != null) {
			if (screenSize != null && screenSize.equals(obj.screenSize)) {
				b = true;
			}
			else if (screenSize == null && obj.screenSize == null) {
				b = true;
			}
		}
		return b;
	}

	private boolean equalsAttributeNumber(ScreenData obj) {
		boolean b = false;
		if (obj != null) {
			// Counts are skipped only when both sides lack attributes; otherwise they must be
			// equal, even if only the other side lacks attributes.
			if (noAttributes && noAttributes == obj.noAttributes) {
				b = true;
			}
			else if (attributeNumber == obj.attributeNumber) {
				b = true;
			}
		}
		return b;
	}
	
	private boolean equalsAttributeOffsets(ScreenData obj) {
		boolean b = false;
		if (obj != null) {
			// Arrays match only when both are null, or when both have the same length and the same
			// values.
			if (noAttributes && noAttributes == obj.noAttributes) {
				b = true;
			}
			else {
				boolean a = false;
				if (attributeOffsets != null && obj.attributeOffsets != null
						&& attributeOffsets.length == obj.attributeOffsets.length) {
					a = true;
					b = true;
					for (int i = 0; i < attributeOffsets.length; i++) {
						if (attributeOffsets[i] != obj.attributeOffsets[i]) {
							b = false;
							a = false;
							break;
						}
					}
				}
				else if (attributeOffsets == null && obj.attributeOffsets == null) {
					a = true;
					b = true;
				}
				if (a == false) {
					b = false;
				}
			}
		}
		return b;
	}

	private boolean equalsTextItems(ScreenData obj) {
		boolean b = false;
		if (obj != null) {
			boolean a = false;
			if (textItems != null && obj.textItems != null
					&& textItems.size() == obj.textItems.size()) {
				a = true;
				b = true;
				// Items are matched by position in the vector using their own equals, and a null
				// entry matches only a null entry.
				for (int i = 0; i < textItems.size(); i++) {
					Object item = textItems.elementAt(i);
					if (item != null) {
						if (!item.equals(obj.textItems.elementAt(i))) {
							b = false;
							a = false;
							break;
						}
					}
					else if (obj.textItems.elementAt(i) != null) {
						b = false;
						a = false;
						break;
					}
				}
			}
			else if (textItems == null && obj.textItems == null) {
				a = true;
				b = true;
			}
			if (a == false) {
				b = false;
			}
		}
		return b;
	}

	private boolean equalsSendNumber(ScreenData obj) {
		boolean b = false;
		if (obj != null && sendNumber == obj.sendNumber) {
			b = true;
		}
		return b;
	}
	
	public int compareScreenSize(ScreenData obj) {
		// Returns 1 when both sizes are equal, 0 when this instance has no size to check, and 2
		// otherwise, including for a null argument.
		int i = 2;
		if (obj != null) {
			if (screenSize != null && screenSize.equals(obj.screenSize)) {
				i = 1;
			}
			else if (screenSize == null) {
				i = 0;
			}
		}
		return i;
	}
	
	public int compareAttributeNumber(ScreenData obj) {
		// Example: a count of -1 from fromVerifyItem, paired with an instance that has attributes,
		// is neither positive nor 0 and so gives 2.
		int i = 2;
		if (obj != null) {
			if (noAttributes && noAttributes == obj.noAttributes) {
				i = 0;
			}
			else if (attributeNumber > 0 && attributeNumber == obj.attributeNumber) {
				i = 1;
			}
			else if (attributeNumber == 0) {
				i = 0;
			}
		}
		return i;
	}
	
	public int compareAttributeOffsets(ScreenData obj) {
		int i = 2;
		if (obj != null) {
			if (noAttributes && noAttributes == obj.noAttributes) {
				i = 0;
			}
			else {
				boolean a = false;
				if (attributeOffsets != null && obj.attributeOffsets != null
						&& attributeOffsets.length == obj.attributeOffsets.length) {
					a = true;
					i = 1;
					// Matching empty arrays give 0, not 1, because the loop below never runs.
					if (attributeOffsets.length <= 0) {
						i = 0;
					}
					for (int n = 0; n < attributeOffsets.length; n++) {
						if (attributeOffsets[n] != obj.attributeOffsets[n]) {
							i = 2;
							a = false;
							break;
						}
					}
				}
				else if (attributeOffsets == null) {
					// A missing offset list on this side gives 0, whatever the other side holds.
					a = true;
					i = 0;
				}
				if (a == false) {
					i = 2;
				}
			}
		}
		return i;
	}
	
	public int compareTextItems(ScreenData obj) {
		int i = 2;
		if (obj != null) {
			boolean a = false;
			if (textItems != null && obj.textItems != null
					&& textItems.size() == obj.textItems.size()) {
				a = true;
				i = 1;
				if (textItems.size() <= 0) {
					i = 0;
				}
				for (int n = 0; n < textItems.size(); n++) {
					Object item = textItems.elementAt(n);
					if (item != null) {
						if (!item.equals(obj.textItems.elementAt(n))) {
							i = 2;
							a = false;
							break;
						}
					}
					else if (obj.textItems.elementAt(n) != null) {
						i = 2;
						a = false;
						break;
					}
				}
			}
			else if (textItems == null) {
				// A missing item list on this side gives 0; matching empty lists also give 0.
				a = true;
				i = 0;
			}
			if (a == false) {
				i = 2;
			}
		}
		return i;
	}

	public int compareSendNumber(int n) {
		int i = 2;
		// Example with sendNumber 3: n of 5 gives 1, n of 2 gives 2 and n of -1 gives 0; a
		// sendNumber of 0 gives 0 for any n.
		if (sendNumber > 0 && n >= sendNumber) {
			i = 1;
		}
		else if (sendNumber == 0 || n < 0) {
			i = 0;
		}
		return i;
	}
	
	public String getMapName() {
		return mapName;
	}
	
	/**
	 * These getters return the internal objects themselves, so a caller that changes them changes
	 * this instance.
	 */
	public GridSize getScreenSize() {
		return screenSize;
	}
	
	public int getAttributeNumber() {
		return attributeNumber;
	}
	
	public int[] getAttributeOffsets() {
		return attributeOffsets;
	}
	
	public Vector getTextItems() {
		return textItems;
	}
	
	public int getSendNumber() {
		return sendNumber;
	}
	
	public boolean isNoAttributes() {
		return noAttributes;
	}

	public void setNoAttributes(boolean b) {
		noAttributes = b;
	}

	public XPlainVerifyItem toVerifyItem() {
		XPlainVerifyItem item = new XPlainVerifyItem();
		item.mapName = mapName;
		item.screenSize = screenSize != null ? screenSize.toSize() : null;
		item.attributeNumber = attributeNumber;
		// A null or empty offset array becomes null, not an empty string.
		item.attributeOffsetsString = formatIntList(attributeOffsets);
		item.sendNumber = sendNumber;
		if (textItems != null && textItems.size() > 0) {
			XPlainTextItem[] items = new XPlainTextItem[textItems.size()];
			for (int i = 0; i < textItems.size(); i++) {
				Object obj = textItems.elementAt(i);
				if (obj != null && obj instanceof ScreenTextItem) {
					// Slots for entries that are not ScreenTextItem stay null, and formatTextItems
					// skips them.
					items[i] = ((ScreenTextItem)obj).toTextItem();
				}
			}
			item.textItemsString = formatTextItems(items);
		}
		else {
			item.textItemsString = null;
		}
		item.instanceValid = true;
		return item;
	}
	
	public void fromVerifyItem(XPlainVerifyItem item) {
		reset();
		if (item != null && item.screenSize != null) {
			mapName = item.mapName;
			screenSize = new GridSize();
			screenSize.copyFrom(item.screenSize);
			attributeNumber = item.attributeNumber;
			// An attribute count of -1 marks a screen without attributes.
			if (attributeNumber == -1) {
				noAttributes = true;
			}
			else {
				noAttributes = false;
			}
			sendNumber = item.sendNumber;
			// A malformed string yields null offsets or no text items rather than an exception.
			attributeOffsets = parseIntList(item.attributeOffsetsString);
			XPlainTextItem[] items = parseTextItems(item.textItemsString);
			if (items != null) {
				textItems = new Vector();
				for (int i = 0; i < items.length; i++) {
					ScreenTextItem t = new ScreenTextItem();
					// Each item gets its cell position against the verify item's own screen size.
					t.fromTextItem(items[i], item.screenSize);
					textItems.addElement(t);
				}
			}
		}
		else if (item != null && item.screenSize == null) {
			// Without a screen size, only the name, attribute count and send number are kept;
			// noAttributes stays false from reset, even for a count of -1.
			mapName = item.mapName;
			attributeNumber = item.attributeNumber;
			sendNumber = item.sendNumber;
		}
	}
	
	private void copyFrom(ScreenData obj, char[] text, short[] attrOffsets, int screenWidth, int screenHeight) {
		// The template decides which fields exist and the live screen supplies their values;
		// fields absent from the template stay unset.
		if (obj != null) {
			mapName = obj.mapName;
			sendNumber = obj.sendNumber;
			noAttributes = obj.noAttributes;
			if (obj.screenSize != null) {
				// The size comes from the live screen dimensions, not from the template.
				screenSize = new GridSize(screenWidth, screenHeight);
			}
			if (obj.attributeNumber > 0) {
				if (attrOffsets != null && attrOffsets.length > 0) {
					// Example: 3 live offsets give a count of 3; no live offsets give 1.
					attributeNumber = attrOffsets.length;
				}
				else {
					attributeNumber = 1;
				}
			}
			if (obj.attributeOffsets != null) {
				if (attrOffsets != null && attrOffsets.length > 0) {
					attributeOffsets = new int[attrOffsets.length];
					for (int i = 0; i < attrOffsets.length; i++) {
						attributeOffsets[i] = attrOffsets[i];
					}
				}
				else {
					attributeOffsets = new int[1];
					// With no live offsets, a single offset at the last cell is used, which is
					// 1919 on an 80x24 screen.
					attributeOffsets[0] = screenWidth * screenHeight - 1;
				}
			}
			if (obj.textItems != null) {
				short[] sn = null;
				sn = new short[1];
				// The same last-cell offset gives renderTextItem a non-empty list to scan when the
				// live screen has no offsets.
				sn[0] = (short)(screenWidth * screenHeight - 1);
				if (attrOffsets != null && attrOffsets.length > 0) {
					sn = attrOffsets;
				}
				textItems = new Vector();
				for (int i = 0; i < obj.textItems.size(); i++) {
					Object objItem = obj.textItems.elementAt(i);
					if (objItem != null && objItem instanceof ScreenTextItem) {
						// Only the template item's index and text length are used; the text itself
						// is read fresh from the live characters.
						ScreenTextItem item = renderTextItem((ScreenTextItem)objItem, text, sn, screenWidth, screenHeight);
						textItems.addElement(item);
					}
				}
			}
		}
	}
	
	private void clearTextItems() {
		if (textItems != null) {
			for (int i = 0; i < textItems.size(); i++) {
				Object obj = textItems.elementAt(i);
				if (obj != null && obj instanceof ScreenTextItem) {
					((ScreenTextItem)obj).clear();
				}
			}
			textItems.removeAllElements();
		}
	}
	
	/**
	 * 从屏幕字符中取出文本项所在区域的文字，空字符和属性位置替换为空格。
	 */
	private static ScreenTextItem renderTextItem(ScreenTextItem item, char[] text, short[] attributes, int width, int height) {
		ScreenTextItem obj = null;
		int offset = item.getIndex();
		int length = item.getText().length();
		char[] str = new char[length];
		int size = width * height;
		int index = 0;
		// Cells past the end wrap to the start of the screen, and the attribute scan restarts at
		// index 0 when that happens.
		for (int i = offset; i < length + offset; i++) {
			if (i % size == 0) {
				index = 0;
			}
			// Advances to the first attribute offset that is not below the current cell; because
			// the scan never moves back, the offsets must be in ascending order.
			for (; (index + 1) < attributes.length && (i % size) > attributes[index]; index++);
			char c = text[i % size];
			// Example with attributes {5, 20} and an item at offset 3 of length 4: cell 5 equals
			// attributes[0] and becomes a space, while cell 6 moves the scan on to 20 and keeps
			// its character.
			if (c == 0 || attributes[index] == (i % size)) {
				c = ' ';
			}
			str[i - offset] = c;
		}
		GridSize size1 = new GridSize(width, height);
		// The offset constructor turns the 0-based offset back into a 1-based row and column.
		CellPosition pos = new CellPosition(offset, size1);
		obj = new ScreenTextItem(pos);
		obj.setText(new String(str));
		return obj;
	}

	/**
	 * Example: {3, 17, 42} becomes "3,17,42"; null or empty input gives null.
	 */
	private String formatIntList(int[] array) {
		String s = null;
		if (array != null && array.length > 0) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; i++) {
				sb.append(array[i]);
				if ((i + 1) < array.length) {
					sb.append(',');
				}
			}
			if (sb.length() > 0) {
				s = sb.toString();
			}
		}
		return s;
	}
	
	private int[] parseIntList(String data) {
		int[] array = null;
		if (data != null && data.length() > 0) {
			// Entries beyond this buffer's capacity are not read, because the loop stops once it
			// is full.
			int[] obj = new int[3440];
			int n = 0;
			boolean b = false;
			String s = new String(data);
			int idx;
			do {
				idx = s.indexOf(',', 0);
				String item = null;
				if (idx != -1) {
					item = s.substring(0, idx);
					s = s.substring(item.length() + 1);
				}
				else {
					item = s;
				}
				int o = parseInt(item);
				// Any blank, non-numeric or negative entry discards the whole list, so "3,x" and
				// "3," both give null.
				if (o >= 0) {
					obj[n] = o;
				}
				else {
					b =true;
					break;
				}
				n++;
			} while (n < obj.length && idx != -1);
			if (n > 0 && b == false) {
				array = new int[n];
				System.arraycopy(obj, 0, array, 0, array.length);
			}
		}
		return array;
	}

	/**
	 * 解析以逗号分隔的“行,列,长度,文本”序列。
	 */
	private XPlainTextItem[] parseTextItems(String data) {
		XPlainTextItem[] array = null;
		if (data != null && data.length() > 0) {
			Vector vector = new Vector();
			int m = 0;
			int n = 0;
			int q = 0;
			String obj = null;
			int p = 0;
			int b = 0;
			boolean f = false;
			String s = new String(data);
			// State b cycles through row, column, length and text; after the text, a new group
			// starts again at state 0.
			do {
				switch(b) {
				case 0:
					p = s.indexOf(',', 0);
					break;
				case 1:
					p = s.indexOf(',', 0);
					break;
				case 2:
					p = s.indexOf(',', 0);
					break;
				case 3:
					// The search for the end of the text starts at its declared length, so commas
					// inside the text are kept: in "2,5,3,a,b,1,1,2,hi" the text is "a,b" and the
					// next group is 1, 1, "hi".
					p = s.indexOf(',', q);
					break;
				}
				String item = null;
				if (p != -1) {
					item = s.substring(0, p);
					s = s.substring(item.length() + 1);
				}
				else {
					item = s;
				}
				switch(b) {
				case 0:
					m = parseInt(item);
					// parseInt reports bad input as -1, so a literal -1 field also ends parsing
					// and makes the whole result null.
					if (m == -1) {
						f = true;
					}
					break;
				case 1:
					n = parseInt(item);
					if (n == -1) {
						f = true;
					}
					break;
				case 2:
					q = parseInt(item);
					if (q == -1) {
						f = true;
					}
					break;
				case 3:
					// Text longer than its declared length is cut to that length.
					if (item.length() > q) {
						obj = item.substring(0, q);
					}
					else {
						obj = item;
					}
					break;
				}
				if (f == true) {
					break;
				}
				if (b == 3) {
					XPlainTextItem itm = new XPlainTextItem();
					itm.position = new XPlainPosition();
					itm.position.row = m;
					itm.position.column = n;
					itm.text = obj;
					vector.addElement(itm);
					itm = null;
					b = 0;
				}
				else {
					b++;
				}
			} while (p != -1);
			// A trailing group with fewer than four fields is dropped without an error.
			if (f == false && vector.size() > 0) {
				array = new XPlainTextItem[vector.size()];
				for (int i = 0; i < vector.size(); i++) {
					array[i] = (XPlainTextItem)vector.elementAt(i);
				}
			}
		}
		return array;
	}
	
	private String formatTextItems(XPlainTextItem[] array) {
		String s = null;
		if (array != null && array.length > 0) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; i++) {
				XPlainTextItem item = array[i];
				// Entries that lack a position or text are left out.
				if (item != null && item.position != null && item.text != null) {
					sb.append(item.position.row);
					sb.append(',');
					sb.append(item.position.column);
					sb.append(',');
					// The length is written before the text so that parseTextItems can find where
					// a text containing commas ends.
					sb.append(item.text.length());
					sb.append(',');
					sb.append(item.text);
					if ((i + 1) < array.length) {
						sb.append(',');
					}
				}
			}
			if (sb.length() > 0) {
				s = sb.toString();
			}
		}
		return s;
	}
	
	private int parseInt(String sn) {
		int n = -1;
		// Surrounding spaces are trimmed; blank or unparsable input gives -1.
		if (sn != null && sn.trim().length() > 0) {
			try {
				n = Integer.parseInt(sn.trim());
			}
			catch (Exception ex) {
				n = -1;
			}
		}
		return n;
	}
	
	public static XPlainVerifyItem normalizeVerifyItem(XPlainVerifyItem item) {
		XPlainVerifyItem obj = null;
		// Changes the given item in place and returns it, or returns null when the item is null or
		// not marked valid.
		if (item != null && item.instanceValid == true) {
			obj = item;
			obj.mapName = nullIfBlank(item.mapName);
			obj.attributeOffsetsString = nullIfBlank(item.attributeOffsetsString);
			obj.textItemsString = nullIfBlank(item.textItemsString);
			// A size without a positive width and height is removed, which sends fromVerifyItem
			// down its branch that keeps only the name and the counts.
			if (!GridSize.isPositiveSize(obj.screenSize)) {
				obj.screenSize = null;
			}
		}
		return obj;
	}

	private static String nullIfBlank(String str) {
		String s = null;
		if (str != null && str.trim().length() > 0) {
			s = str;
		}
		return s;
	}
}
