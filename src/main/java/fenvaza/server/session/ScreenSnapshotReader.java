package fenvaza.server.session;

import fenvaza.connect.TerminalSize;
import fenvaza.emulator.Screen3270;
import fenvaza.server.grid.GridSize;
import fenvaza.server.grid.ScreenField;
import fenvaza.server.grid.ScreenModel;

import java.util.Enumeration;

public class ScreenSnapshotReader {
	
	private TerminalHost host;
	
	public ScreenSnapshotReader(TerminalHost host)
	{
		this.host = host;
	}
	
	public void detach() {
		host = null;
	}
	
	public ScreenModel snapshotScreen() {
		ScreenModel model = null;
		if (host != null) { 
			if (host.isInputPaused()) {
				Screen3270 terminal = host.getTerminal();
				if (terminal != null) {
					char[] chars = null;
					char[] chars2 = null;
					short[] attrs = null;
					short[] attrs2 = null;
					short columns = -1;
					short rows = -1;
					boolean errored = false;
					// Up to five attempts are made, each taking characters, field lengths and
					// size, then reading them again. An attempt is thrown away when the second
					// read differs from the first, because the code treats differing reads as a
					// sign that the emulator is busy.
					for (int attempts = 0; attempts < 5; attempts++) {
						boolean abort = false;
						try {
							chars2 = terminal.getCharacters();
							int length = (chars2 != null) ? chars2.length : 0;
							if (length > 0) {
								chars = new char[length];
								System.arraycopy(chars2, 0, chars, 0, length);
							} else
								chars = chars2;
							attrs = terminal.getFieldLengths();
							columns = terminal.getDisplayColumns();
							rows = terminal.getDisplayRows();
							chars2 = terminal.getCharacters();
							if (!sameAttributes(attrs, terminal.getFieldLengths()) || !sameChars(chars, chars2))
								abort = true;
						} catch (Exception e) {
							abort = true;
							errored = true;
						}
						if (abort == true) {
							// the emulator object is busy, yield to CPU
							// to give the emulator a chance to complete
							Thread.yield();
						} else {
							errored = false;
							break;
						}
					}
					boolean missing = false;
					if (errored == true)
						missing = true;
					if (rows == -1)
						missing = true;
					// When every attempt errored or no size was read, this falls back to a blank
					// 80x24 screen with no attributes.
					if (missing) {
						columns = 80;
						rows = 24;
						chars = new char[columns * rows];
						attrs = null;
					}
					model = new ScreenModel(chars, attrs, columns, rows);
				}
			}
		}
		return model;
	}
	
	public ScreenModel snapshotFrom(ScreenBuffer other) {
		ScreenModel model = null;
		if (other != null) {
			char[] chars = other.getChars();
			short[] attrs = other.getAttributes();
			int columns = other.getColumns();
			int rows = other.getRows();
			boolean valid = true;
			// Buffers smaller than 80x24 or without characters are ignored in favour of a live
			// snapshot.
			if (chars == null || columns < 80 || rows < 24)
				valid = false;
			if (valid)
				model = new ScreenModel(chars, attrs, columns, rows);
		}
		if (model == null)
			model = snapshotScreen();
		return model;
	}
	
	/**
	 * Works on a copy, so the caller's model is never reset.
	 */
	public void applyBuffer(ScreenModel model) {
		ScreenModel buffer = null;
		if (model != null)
			buffer = model.copy();
		if (buffer != null) {
			applyFields(buffer);
			buffer.reset();
			buffer = null;
		}
	}
	
	/**
	 * Returns "" unless input is paused. Otherwise it returns the key followed by comma-separated
	 * field lengths, e.g. "offsets:5,12,3". With no fields it returns the bare key.
	 */
	public String getOffsetsText(String key) {
		String result = "";
		if (host != null) {
			if (host.isInputPaused()) {
				Screen3270 terminal = host.getTerminal();
				if (terminal != null) {
					StringBuffer buffer = new StringBuffer();
					if (key != null)
						buffer.append(key);
					short[] attrs = null;
					try {
						attrs = terminal.getFieldLengths();
					} catch (Exception ex) {
					}
					if (attrs != null && attrs.length > 0) {
						int size = attrs.length;
						for (int ix = 0; ix < size; ix++) {
							buffer.append(attrs[ix]);
							if ((ix + 1) < size) {
								buffer.append(',');
							}
						}
					}
					if (buffer.length() > 0)
						result = buffer.toString();
				}
			}
		}
		return result;
	}
	
	private void applyFields(ScreenModel model) {
		if (host != null) {
			if (model != null) {
				TerminalSize size = host.getDimensions();
				GridSize modelSize = model.getSize();
				boolean same = false;
				if (modelSize != null) {
					// Fields are sent only when the model has the same size as the live terminal,
					// so offsets cannot land in the wrong cell.
					if (modelSize.getWidth() == size.getColumns()) {
						if (modelSize.getHeight() == size.getRows()) {
							same = true;
						}
					}
				}
				if (same == true) {
					// field offsets are sent to the host shifted by one
					int offset = 1;
					Enumeration fields = null;
					if (model.getFields() != null)
						fields = model.getFields().elements();
					if (fields != null) {
						while (fields.hasMoreElements()) {
							ScreenField field = (ScreenField)fields.nextElement();
							if (field != null) {
								// verify the field is not protected
								if (field.isProtected() == false) {
									// verify the field was modified
									if (field.isModified() == true) {
										// verify the field is valid
										if (field.isValid()) {
											// shifted field offset
											int ofs = (field.getIndex() + offset);
											// send the field text to the host
											host.sendString(ofs, field.getText(), true);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	private boolean sameAttributes(short[] attrs1, short[] attrs2) {
		return ScreenBuffer.sameAttributes(attrs1, attrs2);
	}
	
	private boolean sameChars(char[] chars1, char[] chars2) {
		return ScreenBuffer.sameChars(chars1, chars2);
	}
	
}
/**
 *   Source file for capturing screen content and fields.
 */
