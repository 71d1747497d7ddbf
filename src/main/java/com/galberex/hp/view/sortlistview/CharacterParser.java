package com.galberex.hp.view.sortlistview;

import java.nio.charset.Charset;

/**
 * Spells Chinese text with pinyin initials so that lists of names can be grouped and sorted by
 * letter. The first-level characters of GB2312 (0xB0A1-0xD7F9) are laid out in pinyin order, so
 * each character's initial is the letter whose block its GB2312 code falls in. Latin letters and
 * digits are kept; characters outside that block (traditional forms, rare characters) are kept as
 * they are, so the callers file them under "#".
 */
public class CharacterParser {

	/** First GB2312 code of each initial's block; the last entry ends the first level. */
	private static final int[] BLOCK_STARTS = { 0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2,
			0xB8C1, 0xB9FE, 0xBBF7, 0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB,
			0xC8F6, 0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9, 0xD4D1, 0xD7FA };
	private static final char[] INITIALS = "abcdefghjklmnopqrstwxyz".toCharArray();

	private static CharacterParser instance;
	private final Charset gb2312;

	private CharacterParser() {
		Charset cs = null;
		try {
			cs = Charset.forName("GB2312");
		} catch (Exception e) {
			// No GB2312 on this runtime: Chinese characters are then kept as they are.
		}
		gb2312 = cs;
	}

	public static synchronized CharacterParser getInstance() {
		if (instance == null) {
			instance = new CharacterParser();
		}
		return instance;
	}

	/**
	 * @return the text with every first-level Chinese character replaced by its pinyin initial
	 *         (lower case); "" for null.
	 */
	public String getSelling(String chinese) {
		if (chinese == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(chinese.length());
		for (int i = 0; i < chinese.length(); i++) {
			char c = chinese.charAt(i);
			char initial = c < 0x80 ? 0 : initialOf(c);
			sb.append(initial != 0 ? initial : c);
		}
		return sb.toString();
	}

	private char initialOf(char c) {
		if (gb2312 == null) {
			return 0;
		}
		byte[] bytes = String.valueOf(c).getBytes(gb2312);
		if (bytes.length != 2) {
			return 0;
		}
		int code = ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
		for (int i = 0; i < INITIALS.length; i++) {
			if (code >= BLOCK_STARTS[i] && code < BLOCK_STARTS[i + 1]) {
				return INITIALS[i];
			}
		}
		return 0;
	}
}
