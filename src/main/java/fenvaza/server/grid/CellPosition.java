/*
 * Holds a 1-based row and column on a character grid, along with its own copy of the grid's size,
 * and converts between that pair and a 0-based linear cell offset. The size is needed for the
 * conversions and for range checks, so a position without one is never valid. It also moves values
 * to and from XPlainPosition and XPlainSize.
 */
package fenvaza.server.grid;

import Ivory.XPlainPosition;
import Ivory.XPlainSize;

/**
 * 用于描述字符屏幕中的位置。
 */
public class CellPosition {
	
	private int row;
	private int column;
	private GridSize size;
	
	
	/**
	 * 初始化一个含有无效的行列值和网格大小的单元格位置。
	 */
	public CellPosition() {
		this(-1, -1, null);
	}

	/**
	 * 使用指定的行、列和网格大小创建一个单元格位置。
	 */
	public CellPosition(int row, int column, GridSize size) {
		this.row = row;
		this.column = column;
		// The size is copied so that later changes to the caller's GridSize do not move this
		// position, and so that clear resets only this instance's copy.
		this.size = size != null ? size.copy() : null;
	}
	
	/**
	 * 根据网格中的线性偏移量计算行和列（从1开始）。
	 */
	public CellPosition(int pos, GridSize size) {
		if (size != null && size.isNonNegative() && pos > -1) {
			// Offsets past the last cell wrap around: on an 80x24 grid, 1925 becomes 5, which
			// gives row 1, column 6.
			pos %= size.getWidth() * size.getHeight();
			if (pos >= 0 && pos < size.getWidth() * size.getHeight()) {
				// Example: with width 80, offset 85 gives row 85/80+1 = 2 and column 85%80+1 = 6.
				this.row = pos / size.getWidthValue() + 1;
				this.column = pos % size.getWidthValue() + 1;
			}
			this.size = size.copy();
		}
		else {
			this.row = -1;
			this.column = -1;
			this.size = null;
		}
	}


	/**
	 * 复制本实例，返回其值相等的一个新对象。
	 */
	public CellPosition copy() {
		return new CellPosition(row, column, size);
	}
	
	/**
	 * 重置本实例，取消所有引用。
	 */
	public void clear() {
		if (size != null) {
			size.reset();
		}
		size = null;
		row = -1;
		column = -1;
	}
	
	/**
	 * 比较指定对象的值和本实例的值是否相同。
	 */
	public boolean equals(Object obj) {
		boolean b = false;
		if (obj != null && obj instanceof CellPosition) {
			boolean d = false;
			if (size != null && size.equals(((CellPosition)obj).size)) {
				d = true;
			}
			else if (size == null && ((CellPosition)obj).size == null) {
				d = true;
			}
			if (row == ((CellPosition)obj).row
					&& column == ((CellPosition)obj).column
					&& d == true) {
				b = true;
			}
		}
		return b;
	}
	
	public int getRow() {
		return row;
	}
	
	public void setRow(int n) {
		row = n;
	}
	
	public int getColumn() {
		return column;
	}

	public void setColumn(int n) {
		column = n;
	}
	
	public int getIndex() {
		int pos = -1;
		if (isValid()) {
			// Inverse of the offset constructor: row 2, column 6 on width 80 gives 1*80+5 = 85; an
			// invalid position gives -1.
			pos = (row - 1) * size.getWidthValue() + column - 1;
		}
		return pos;
	}
	
	public boolean isValid() {
		boolean b = false;
		if (size != null) {
			if (size.isNonNegative()) {
				if (row >= 1 && row <= size.getHeightValue()) {
					if (column >= 1 && column <= size.getWidthValue()) {
						b = true;
					}
				}
			}
		}
		return b;
	}

	public XPlainPosition toPosition() {
		XPlainPosition pos = new XPlainPosition();
		pos.row = row;
		pos.column = column;
		return pos;
	}
	
	public void set(XPlainPosition pos, XPlainSize size) {
		// Null arguments leave the cleared state of -1, -1 and no size.
		clear();
		if (pos != null && size != null) {
			row = pos.row;
			column = pos.column;
			this.size = new GridSize();
			this.size.copyFrom(size);
		}
	}
	
	public static boolean isPositionValid(XPlainPosition pos) {
		boolean b = false;
		// Checks only that both values are at least 1, because no grid size is known here.
		if (pos != null && pos.row > 0 && pos.column > 0) {
			b = true;
		}
		return b;
	}

}
