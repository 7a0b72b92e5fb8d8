/*
 * Stores the width and height of a character grid, with copy, reset, value equality and conversion
 * to and from XPlainSize. The ...Value accessors read and write the same two fields as the plain
 * ones.
 */
package fenvaza.server.grid;

import Ivory.XPlainSize;

/**
 * 用于描述字符屏幕单元格网格的大小，即宽度和高度。
 */
public class GridSize {
	
	private int width;
	private int height;
		
	public GridSize() {
		this(0, 0);
	}
	
	public GridSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public GridSize copy() {
		return new GridSize(width, height);
	}
	
	/**
	 * 重置本实例。
	 */
	public void reset() {
		width = 0;
		height = 0;
	}
	
	public boolean equals(Object obj) {
		boolean b = false;
		if (obj != null 
			&& obj instanceof GridSize 
			&& width == ((GridSize)obj).width 
			&& height == ((GridSize)obj).height) {
			b = true;
		}
		return b;
	}

	public int getWidth() {
		return width;
	}
	
	public void setWidth(int n) {
		width = n;
	}
	
	public int getHeight() {
		return height;
	}
	
	public void setHeight(int n) {
		height = n;
	}
	
	public int getWidthValue() {
		return width;
	}
	
	public void setWidthValue(int n) {
		width = n;
	}
	
	public int getHeightValue() {
		return height;
	}
	
	public void setHeightValue(int n) {
		height = n;
	}
	
	public boolean isNonNegative() {
		boolean b = false;
		// Zero is allowed, so an empty 0x0 size passes this check.
		if (width >= 0 && height >= 0) {
			b = true;
		}
		return b;
	}
	
	public XPlainSize toSize() {
		XPlainSize size = new XPlainSize();
		size.width = width;
		size.height = height;
		return size;
	}
	
	public void copyFrom(XPlainSize size) {
		// Resetting first means a null source leaves a 0x0 size rather than the old values.
		reset();
		if (size != null) {
			width = size.width;
			height = size.height;
		}
	}

	public static boolean isPositiveSize(XPlainSize size) {
		boolean b = false;
		// Unlike isNonNegative, both sides must be strictly positive, so a null size or a width or
		// height of 0 is rejected.
		if (size != null && size.width > 0 && size.height > 0) {
			b = true;
		}
		return b;
	}

}
