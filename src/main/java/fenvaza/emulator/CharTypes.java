package fenvaza.emulator;

/**
 * Character classes used when selecting, copying and typing screen text: the SO/SI shift
 * characters, word delimiters, and the Thai (WTT 2.0) rules for which characters may follow which.
 */
public class CharTypes {

    /** SO or SI, the shift characters around double-byte data. */
    public static boolean isSpecial(char ch) {
        return ch == '\u000e' || ch == '\u000f';
    }

    /** Word delimiters: blanks, '?', '&', '>' in single and full width, and SO/SI. */
    public static boolean isDelimiter(char ch) {
        switch (ch) {
        case 0xFF1F:
        case 0x3f:
        case 0xFF06:
        case 0x26:
        case 0xFF1E:
        case 0x3e:
        case 0x3000:
        case 0x20:
            return true;
        default:
            return isSpecial(ch);
        }
    }

    /** A Thai non-spacing mark (above or below vowel, tone or other sign), which needs a base. */
    public static boolean isBlank(char ch) {
        return ch == '\u0E31' || (ch >= '\u0E34' && ch <= '\u0E3A') || (ch >= '\u0E47' && ch <= '\u0E4E');
    }

    /** Whether ch may follow the character held at position prevIdx of the screen. */
    public static boolean allowedAt(Screen3270 screen, int prevIdx, char ch) {
        char prev = screen.getCharacters()[prevIdx];
        EmuField field = screen.getFieldList().fieldAt((short) prevIdx);
        if (field != null && field.getIndex() == prevIdx) {
            prev = ' ';
        }
        return matches(prev, ch);
    }

    /**
     * Whether next may follow cur: a non-spacing mark only after a consonant, and a tone mark or
     * the sign above also after an above or below vowel; anything else may follow anything.
     */
    public static boolean matches(char cur, char next) {
        if (!isBlank(next)) {
            return true;
        }
        if (cur >= '\u0E01' && cur <= '\u0E2E') {
            return true;
        }
        boolean vowelMark = cur == '\u0E31' || (cur >= '\u0E34' && cur <= '\u0E3A');
        return vowelMark && next >= '\u0E48' && next <= '\u0E4C';
    }
}
