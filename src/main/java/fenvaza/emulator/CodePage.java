/*
 * Holds named short and char code values plus static helpers that translate between them: lookups
 * through two 64-entry tables, packing of two-byte buffer addresses, and integer remapping
 * switches. The address helpers depend on the table helpers: writeTranslated splits an address
 * into two 6-bit halves and sends each through toEbcdicCode, while encodeAddress reads the same
 * 6+6 layout when the first byte's top two bits are set. isSpecialCode checks a value against a
 * fixed list that matches a group of the constants. The toGraphicCode and normalizeChar switches
 * share one set of case labels, and each has two variants that first rewrite 933 and 937.
 */
package fenvaza.emulator;

import fenvaza.terminal.common.ShapeTable;

/**
 * Every member declared here is static, so callers use the class through its constants and
 * helpers; it declares no instance fields.
 */
public class CodePage extends ShapeTable {


	public static final String 	COPYRIGHT 	= "Copyright 1999, 2006 Example Vendor Co. All rights reserved.";
	/**
	 * CODE_241, CODE_242, CODE_243, CODE_245, CODE_246, CODE_126 and CODE_110 hold the same values
	 * as the public CODE_..._B constants further down, but they are separate constants, so
	 * changing one leaves its twin untouched.
	 */
	protected static final short  CODE_241       = 0xF1;
	protected static final short  CODE_242       = 0xF2;
	protected static final short  CODE_245       = 0xF5;
	protected static final short  CODE_126       = 0x7E;
	protected static final short  CODE_111       = 0x6F;
	protected static final short  CODE_246       = 0xF6;
	protected static final short  CODE_110       = 0x6E;
	protected static final short  CODE_243       = 0xF3;

	/**
	 * Public values in steps of 16 from 0 to 48; CODE_48_B repeats 0x30 as a constant of its own.
	 */
	public static final short  CODE_48        = 0x000030;
	public static final short  CODE_0         = 0x000000;
	public static final short  CODE_16        = 0x000010;
	public static final short  CODE_32        = 0x000020;

	public static final short  CODE_48_B         = 0x000030;

	protected static final short  CODE_8         = 0x000008;
	protected static final short  CODE_4         = 0x000004;
	protected static final short  CODE_2         = 0x000002;
	protected static final short  CODE_1         = 0x000001;

	protected static final short  CODE_21        = 0x000015;
	protected static final short  CODE_13        = 0x00000D;
	protected static final short  CODE_25        = 0x000019;

	protected static final short  CODE_12        = 0x00000C;

	/**
	 * These ten constants, together with CODE_40 below, hold exactly the eleven values listed in
	 * SPECIAL_CODES; CODE_28 and CODE_30 are not in that list.
	 */
	protected static final short  CODE_5         = 0x000005;
	protected static final short  CODE_41        = 0x000029;
	protected static final short  CODE_8_B       = 0x000008;
	protected static final short  CODE_17        = 0x000011;
	protected static final short  CODE_18        = 0x000012;
	protected static final short  CODE_19        = 0x000013;
	protected static final short  CODE_60        = 0x00003C;
	protected static final short  CODE_25_B      = 0x000019;
	protected static final short  CODE_29        = 0x00001D;
	protected static final short  CODE_44        = 0x00002C;

	protected static final short  CODE_40        = 0x000028;
	protected static final short  CODE_28        = 0x00001C;
	protected static final short  CODE_30        = 0x00001E;

	/**
	 * Upper bound for isSpecialCode: any code at or above 0x40 is rejected before the list is
	 * searched, which loses nothing because every entry of SPECIAL_CODES is below it.
	 */
	public static final short  CODE_64        = 0x000040;

	public static final short  CODE_32_B      = 0x000020;
	public static final short  CODE_16_B      = 0x000010;
	public static final short  CODE_8_C       = 0x000008;
	public static final short  CODE_1_B       = 0x000001;



	public static final short  CODE_12_B         = 0x00000C;

	public static final char CHAR_00          = 0x000000;

	public static final char CHAR_F0          = 0x0000F0;
	public static final char CHAR_F1          = 0x0000F1;
	public static final char CHAR_F2          = 0x0000F2;
	public static final char CHAR_F4          = 0x0000F4;

	public static final char CHAR_00_B           = 0x000000;
	public static final char CHAR_F1_B           = 0x0000F1;
	public static final char CHAR_F2_B           = 0x0000F2;
	public static final char CHAR_F3             = 0x0000F3;
	public static final char CHAR_F4_B           = 0x0000F4;
	public static final char CHAR_F5             = 0x0000F5;
	public static final char CHAR_F6             = 0x0000F6;
	public static final char CHAR_F7             = 0x0000F7;

	protected static final short  CODE_192       = 0x0000C0;
	protected static final short  CODE_0_B       = 0x000000;
	protected static final short  CODE_67        = 0x000043;
	protected static final short  CODE_66        = 0x000042;
	protected static final short  CODE_69        = 0x000045;
	protected static final short  CODE_65        = 0x000041;
	protected static final short  CODE_194       = 0x0000C2;
	protected static final short  CODE_254       = 0x0000FE;
	protected static final short  CODE_193       = 0x0000C1;
	protected static final short  CODE_70        = 0x000046;

	protected static final short  CODE_1_C       = 0x000001;
	protected static final short  CODE_2_B       = 0x000002;
	protected static final short  CODE_3         = 0x000003;
	protected static final short  CODE_9         = 0x000009;
	protected static final short  CODE_64_B      = 0x000040;
	protected static final short  CODE_15        = 0x00000F;
	protected static final short  CODE_133       = 0x000085;
	protected static final short  CODE_129       = 0x000081;
	protected static final short  CODE_134       = 0x000086;
	protected static final short  CODE_135       = 0x000087;
	protected static final short  CODE_128       = 0x000080;
	protected static final short  CODE_166       = 0x0000A6;
	protected static final short  CODE_136       = 0x000088;
	protected static final short  CODE_129_B     = 0x000081;
	protected static final short  CODE_133_B     = 0x000085;
	protected static final short  CODE_145       = 0x000091;
	protected static final short  CODE_159       = 0x00009F;
	protected static final short  CODE_255       = 0x0000FF;

	/**
	 * EmuActionEvent tests its key against CODE_96, CODE_109, CODE_107 and CODE_108 from this
	 * group, plus the protected CODE_110 declared above.
	 */
	public static final short  CODE_96        = 0x000060;
	public static final short  CODE_232       = 0x0000E8;
	public static final short  CODE_109       = 0x00006D;
	public static final short  CODE_106       = 0x00006A;
	public static final short  CODE_125       = 0x00007D;
	public static final short  CODE_231       = 0x0000E7;
	public static final short  CODE_64_C      = 0x000040;
	public static final short  CODE_230       = 0x0000E6;
	public static final short  CODE_108       = 0x00006C;
	public static final short  CODE_110_B     = 0x00006E;
	public static final short  CODE_107       = 0x00006B;
	public static final short  CODE_126_B     = 0x00007E;
	public static final short  CODE_241_B     = 0x0000F1;
	public static final short  CODE_242_B     = 0x0000F2;
	public static final short  CODE_243_B     = 0x0000F3;
	public static final short  CODE_244       = 0x0000F4;
	public static final short  CODE_245_B     = 0x0000F5;
	public static final short  CODE_246_B     = 0x0000F6;
	public static final short  CODE_247       = 0x0000F7;
	public static final short  CODE_248       = 0x0000F8;
	public static final short  CODE_249       = 0x0000F9;


	public static final short CODE_122         = 0x00007A;
	public static final short CODE_123         = 0x00007B;
	public static final short CODE_124         = 0x00007C;



	public static final short  CODE_193_B        = 0x0000C1;
	public static final short  CODE_194_B        = 0x0000C2;
	public static final short  CODE_195          = 0x0000C3;
	public static final short  CODE_196          = 0x0000C4;
	public static final short  CODE_197          = 0x0000C5;
	public static final short  CODE_198          = 0x0000C6;
	public static final short  CODE_199          = 0x0000C7;
	public static final short  CODE_200          = 0x0000C8;
	public static final short  CODE_201          = 0x0000C9;

	public static final short  CODE_74         = 0x00004A;
	public static final short  CODE_75         = 0x00004B;
	public static final short  CODE_76         = 0x00004C;



	public static final short  CODE_136_B        = 0x000088;
	public static final short  CODE_127          = 0x00007F;
	public static final short  CODE_254_B        = 0x0000FE;


	/**
	 * Sixty-four entries in four groups of sixteen, reached through toAsciiCode with an index
	 * 0..63; position carries the meaning, so inserting or removing a value shifts every later
	 * index.
	 */
	protected static final short ASCII_TABLE[] = {

		0x00000020, 0x00000041, 0x00000042, 0x00000043,
		0x00000044, 0x00000045, 0x00000046, 0x00000047,
		0x00000048, 0x00000049, 0x0000005B, 0x0000002E,
		0x0000003C, 0x00000028, 0x0000002B, 0x00000021,

		0x00000026, 0x0000004A, 0x0000004B, 0x0000004C,
		0x0000004D, 0x0000004E, 0x0000004F, 0x00000050,
		0x00000051, 0x00000052, 0x0000005D, 0x00000024,
		0x0000002A, 0x00000029, 0x0000003B, 0x0000005E,


		0x0000002D, 0x0000002F, 0x00000053, 0x00000054,
		0x00000055, 0x00000056, 0x00000057, 0x00000058,
		0x00000059, 0x0000005A, 0x0000007C, 0x0000002C,
		0x00000025, 0x0000005F, 0x0000003E, 0x0000003F,


		0x00000030, 0x00000031, 0x00000032, 0x00000033,
		0x00000034, 0x00000035, 0x00000036, 0x00000037,
		0x00000038, 0x00000039, 0x0000003A, 0x00000023,
		0x00000040, 0x00000027, 0x0000003D, 0x00000022
	};



	/**
	 * Sixty-four entries reached through toEbcdicCode and, through writeTranslated, by each 6-bit
	 * half of an address; those halves are masked with 0x3f first, so that path never indexes past
	 * 63.
	 */
	protected static final short EBCDIC_TABLE[] = {

		0x00000040, 0x000000C1, 0x000000C2, 0x000000C3,
		0x000000C4, 0x000000C5, 0x000000C6, 0x000000C7,
		0x000000C8, 0x000000C9, 0x0000004A, 0x0000004B,
		0x0000004C, 0x0000004D, 0x0000004E, 0x0000004F,

		0x00000050, 0x000000D1, 0x000000D2, 0x000000D3,
		0x000000D4, 0x000000D5, 0x000000D6, 0x000000D7,
		0x000000D8, 0x000000D9, 0x0000005A, 0x0000005B,
		0x0000005C, 0x0000005D, 0x0000005E, 0x0000005F,

		0x00000060, 0x00000061, 0x000000E2, 0x000000E3,
		0x000000E4, 0x000000E5, 0x000000E6, 0x000000E7,
		0x000000E8, 0x000000E9, 0x0000006A, 0x0000006B,
		0x0000006C, 0x0000006D, 0x0000006E, 0x0000006F,

		0x000000F0, 0x000000F1, 0x000000F2, 0x000000F3,
		0x000000F4, 0x000000F5, 0x000000F6, 0x000000F7,
		0x000000F8, 0x000000F9, 0x0000007A, 0x0000007B,
		0x0000007C, 0x0000007D, 0x0000007E, 0x0000007F
	};


	/**
	 * The eleven values isSpecialCode accepts; their order does not matter because the search is
	 * linear and stops at the first match.
	 */
	private static short[] SPECIAL_CODES = {
		0x0005, 0x0029, 0x0008, 0x0011, 0x0012, 0x0013,
		0x003c, 0x0019, 0x001d, 0x002c, 0x0028
	};



	/**
	 * Returns true only for a value below 0x40 that appears in SPECIAL_CODES. Example: 0x29 passes
	 * the bound and matches the second entry, so true; 0x40 fails the bound at once; 0x1C is below
	 * the bound but not listed, so false. Negative values pass the bound but match nothing, so
	 * they also give false.
	 */
	public static boolean isSpecialCode(short code) {
		if (code >= CODE_64) {
            return false;
        }
        for (int i = 0; i < SPECIAL_CODES.length; i++) {
			if (SPECIAL_CODES[i] == code) {
                return true;
            }
        }
        return false;
	}




	/**
	 * Combines two bytes into one buffer address, in one of two layouts chosen by the first byte's
	 * top two bits.
	 */
	protected static short encodeAddress(short high, short low) {

		short hi = high;
		short lo = low;
		short addr;

		// the two high-order bits of the first byte select 14-bit or 12-bit addressing

		if (hi >> 6 == 0) {

			// In the 14-bit form the low 6 bits of high become bits 8-13 and low is ORed in
			// unmasked, so low has to stay within 0..255 to keep out of those bits. Example: high
			// 0x01 and low 0x10 give 0x0110, which is 272.
			addr = (short) (((hi & 0x3f) << 8) | lo); 					// = 14bits
			return addr;

		} else {

			// In the 12-bit form only the low 6 bits of each byte are kept: high's go to bits 6-11
			// and low's to bits 0-5. Example: high 0xC1 and low 0xC2 give (1 << 6) | 2 = 66. A
			// negative high also lands here, because its shift is nonzero.
			addr = (short) (((hi & 0x3f) << 6) | (lo & 0x3f)); 		// = 12bits
			return addr;
		}
	}



	/**
	 * Writes the address as two table codes at buffer[index] and buffer[index + 1], so the buffer
	 * needs room for both; bits above 11 of the address are dropped. Example: address 66 splits
	 * into halves 1 and 2, stored as EBCDIC_TABLE[1] and EBCDIC_TABLE[2].
	 */
	protected static void writeTranslated(short[] buffer, int index, short address) {

		short first  = toEbcdicCode((short) ((address >> 6) & 0x3f)); 		// higher-order 6-bits
		short second = toEbcdicCode((short) (address & 0x3f)); 				// lower-order 6-bits

		buffer[index] = first;
		buffer[index + 1] = second;
	}



	/**
	 * Direct table lookup: a code outside 0..63 throws ArrayIndexOutOfBoundsException instead of
	 * returning a default.
	 */
	protected static short toAsciiCode(short code) {
		return ASCII_TABLE[code];
	}



	/**
	 * Same contract as toAsciiCode, but over EBCDIC_TABLE.
	 */
	protected static short toEbcdicCode(short code) {
		return EBCDIC_TABLE[code];
	}



	/**
	 * Maps an int code to another int. Only 833→1173, 834→934, 835→935, 838→1176, 870 and
	 * 1153→959, 875→1159, 1025→1150 and 28709→1175 give their own results; every other input,
	 * whether listed or not, yields 697.
	 */
	protected static int toGraphicCode(int code) {
        int result = 0;
        switch (code) {
            case 37:
                result = 697;
                break;
            case 273:
                result = 697;
                break;
            case 274:
                result = 697;
                break;
            case 277:
                result = 697;
                break;
            case 278:
                result = 697;
                break;
            case 280:
                result = 697;
                break;
            case 284:
                result = 697;
                break;
            case 285:
                result = 697;
                break;
            case 297:
                result = 697;
                break;
            case 500:
                result = 697;
                break;
            case 833:
                result = 1173;
                break;
            case 834:
                result = 934;
                break;
            case 835:
                result = 935;
                break;
            case 838:
                result = 1176;
                break;
            case 870:
                result = 959;
                break;
            case 875:
                result = 1159;
                break;
            case 924:
                result = 697;
                break;
            case 1025:
                result = 1150;
                break;
            case 1140:
                result = 697;
                break;
            case 1141:
                result = 697;
                break;
            case 1142:
                result = 697;
                break;
            case 1143:
                result = 697;
                break;
            case 1144:
                result = 697;
                break;
            case 1145:
                result = 697;
                break;
            case 1146:
                result = 697;
                break;
            case 1147:
                result = 697;
                break;
            case 1153:
                result = 959;
                break;
            case 28709:
                result = 1175;
                break;
            // An unlisted code gets the same 697 as the listed 697 cases, so callers cannot tell
            // the two apart.
            default:
                result = 697;
        }
		return result;
	}



	/**
	 * Rewrites 933 to 833 and 937 to 28709 before the lookup; neither 933 nor 937 is a case label,
	 * so without this step they would fall to the default. Example: 933 becomes 833 and gives
	 * 1173, and 937 becomes 28709 and gives 1175.
	 */
	protected static int toGraphicCodeAlt(int code) {

		if (code == 933) {
            code = 833;
        }
        if (code == 937) {
            code = 28709;
        }
        return toGraphicCode(code);
	}



	/**
	 * Like toGraphicCodeAlt, but rewrites 933 to 834 and 937 to 835, so 933 gives 934 and 937
	 * gives 935.
	 */
	protected static int toGraphicCodeAlt2(int code) {
		if (code == 933) {
            code = 834;
        }
        if (code == 937) {
            code = 835;
        }
        return toGraphicCode(code);
	}



	/**
	 * Returns the input unchanged when it is one of the 28 case labels, which are the same labels
	 * toGraphicCode uses; every other input becomes 37.
	 */
	protected static int normalizeChar(int code) {
        int result = 0;
        switch (code) {
            case 37:
                result = 37;
                break;
            case 273:
                result = 273;
                break;
            case 274:
                result = 274;
                break;
            case 277:
                result = 277;
                break;
            case 278:
                result = 278;
                break;
            case 280:
                result = 280;
                break;
            case 284:
                result = 284;
                break;
            case 285:
                result = 285;
                break;
            case 297:
                result = 297;
                break;
            case 500:
                result = 500;
                break;
            case 833:
                result = 833;
                break;
            case 834:
                result = 834;
                break;
            case 835:
                result = 835;
                break;
            case 838:
                result = 838;
                break;
            case 870:
                result = 870;
                break;
            case 875:
                result = 875;
                break;
            case 924:
                result = 924;
                break;
            case 1025:
                result = 1025;
                break;
            case 1140:
                result = 1140;
                break;
            case 1141:
                result = 1141;
                break;
            case 1142:
                result = 1142;
                break;
            case 1143:
                result = 1143;
                break;
            case 1144:
                result = 1144;
                break;
            case 1145:
                result = 1145;
                break;
            case 1146:
                result = 1146;
                break;
            case 1147:
                result = 1147;
                break;
            case 1153:
                result = 1153;
                break;
            case 28709:
                result = 28709;
                break;
            // Unlisted codes collapse to 37, which toGraphicCode maps to 697 just as its own
            // default does, so toGraphicCode(normalizeChar(x)) equals toGraphicCode(x) for every
            // x.
            default:
                result = 37;
        }
		return result;
	}



	/**
	 * Applies the same rewrites as toGraphicCodeAlt, so 933 yields 833 and 937 yields 28709
	 * instead of 37.
	 */
	protected static int normalizeCharAlt(int code) {

		if (code == 933) {
            code = 833;
        }
        if (code == 937) {
            code = 28709;
        }
        return normalizeChar(code);
	}



	/**
	 * Applies toGraphicCodeAlt2's rewrites: 933 yields 834 and 937 yields 835.
	 */
	protected static int normalizeCharAlt2(int code) {

		if (code == 933) {
            code = 834;
        }
        if (code == 937) {
            code = 835;
        }
        return normalizeChar(code);
	}

}
