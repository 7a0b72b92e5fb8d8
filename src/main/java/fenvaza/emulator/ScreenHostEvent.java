/*
 * Event from a Screen3270 source in which the kind decides where the integer goes: KIND_VALUE uses
 * value, KIND_SECOND uses secondValue, and other kinds keep neither. The constructors, copy and
 * setValue all follow that routing, and isEnter and isClear read only secondValue.
 */
package fenvaza.emulator;

import java.util.EventObject;

public class ScreenHostEvent extends EventObject {

	public static final int KIND_CHAR   = 0;
    public static final int KIND_VALUE  = 1;
    public static final int KIND_SECOND = 2;
    public static final int KIND_TEXT   = 3;

	public static final int NO_VALUE    = -1;
	public static final int DEFAULT_SECOND  = 10;
	public static final int SECOND_CLEAR    = 11;
	public static final int SECOND_ENTER    = 12;
    public static final int TYPE_NONE       = 0;
    public static final int TYPE_ONE        = 1;
    public static final int TYPE_TWO        = 2;
    public static final int TYPE_THREE      = 3;
    public static final int TYPE_FOUR       = 4;

    private int kind;
    private int value = NO_VALUE;
    private int secondValue = NO_VALUE;
    private String text;

    public ScreenHostEvent(Object source, int kind) {
		this(source, kind, NO_VALUE);
	}

	public ScreenHostEvent(Object source, int kind, int value) {
		this(source, kind, value, null);
	}

    /**
     * For KIND_VALUE, NO_VALUE is replaced by 0, and for KIND_SECOND by DEFAULT_SECOND (10); for
     * any other kind the value argument is dropped and both fields stay NO_VALUE.
     */
    public ScreenHostEvent(Object source, int kind, int value, String text) {
        super(source);
        this.kind = kind;

        if (kind == KIND_VALUE) {
            if (value == NO_VALUE) {
                value = 0;
            }
            this.value = value;
        } else if (kind == KIND_SECOND) {
            if (value == NO_VALUE) {
                value = DEFAULT_SECOND;
            }
            secondValue = value;
		}

        this.text = text;
    }

	public int getKind() {
		return kind;
    }

    public int getValue() {
		return value;
	}

    public int getSecondValue() {
		return secondValue;
	}

	public Screen3270 getScreen(){
		return (Screen3270) source;
	}

    public String getText(){
        return text;
    }

    public boolean isEnter() {
        return secondValue == SECOND_ENTER;
    }

	public boolean isClear() {
        return secondValue == SECOND_CLEAR;
	}

	/**
	 * Rebuilds the event through the main constructor using the stored value for its kind, so a
	 * KIND_CHAR or KIND_TEXT copy gets NO_VALUE but keeps its text.
	 */
	public ScreenHostEvent copy() {
        int current = NO_VALUE;
        if (kind == KIND_VALUE) {
            current = value;
        } else if (kind == KIND_SECOND) {
            current = secondValue;
        }
		return new ScreenHostEvent(source, kind, current, text);
	}

	/**
	 * Does nothing for kinds other than KIND_VALUE and KIND_SECOND.
	 */
	public void setValue(int value) {
        if (kind == KIND_VALUE) {
            this.value = value;
        } else if (kind == KIND_SECOND) {
            secondValue = value;
        }
	}

    @Override
    public String toString() {
        return "EmuScreenHostEvent[" + kind + "]";
    }
}
