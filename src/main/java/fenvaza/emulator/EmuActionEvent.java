/*
 * Event that carries an int id and a short key from a Screen3270 source to EmuActionListener
 * implementations; the isKeyCode predicates compare the key with fixed CodePage constants.
 */
package fenvaza.emulator;

import java.util.EventObject;

public class EmuActionEvent extends EventObject {

	public static final String COPYRIGHT = "Copyright 1999, 2006 Example Vendor Co. All rights reserved.";

    public static final int EVENT_NONE = 0;

    private int id;

    private short key;

	public EmuActionEvent(Object source, int id, short key) {
		super(source);
		this.id = id;
		this.key = key;
    }

	public int getId() {
		return id;
    }

	/**
	 * Casts the source, so it throws ClassCastException if the event was built with a source that
	 * is not a Screen3270.
	 */
	public Screen3270 getScreen() {
		return (Screen3270) source;
	}

	public short getKey() {

	    return key;

	}

    public boolean isKeyCode96() {
		return key == CodePage.CODE_96;
	}

	public boolean isKeyCode109() {
		return key == CodePage.CODE_109;
	}

    public boolean isKeyCode107Group() {
		return key == CodePage.CODE_108 || key == CodePage.CODE_110 || key == CodePage.CODE_107;
	}

	@Override
	public String toString() {
		return "EmuActionEvent[" + id + "][" + key + "]";
	}
}
