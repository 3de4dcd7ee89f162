package com.solvanor.service.parser.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns numeric character references, decimal (&#20320;) and hexadecimal (&#x4f60;), into their
 * characters. Named entities are left to ContentFormatter.
 */
public class HTMLDecoder {

	/**
	 * The digit limits keep parseInt within int range: 6 hex digits reach at most 0xFFFFFF, and 7
	 * decimal digits reach 9999999.
	 */
	private static final Pattern mReference = Pattern.compile("&#(?:[xX]([0-9a-fA-F]{1,6})|([0-9]{1,7}));");

	public static String decode(String html) {
		Matcher m = mReference.matcher(html);
		StringBuffer ret = new StringBuffer();
		while (m.find()) {
			int codePoint = m.group(1) != null ? Integer.parseInt(m.group(1), 16) : Integer.parseInt(m.group(2));
			// A number past U+10FFFF, such as &#x110000;, is left as written.
			String text = Character.isValidCodePoint(codePoint) ? new String(Character.toChars(codePoint)) : m.group();
			// Quoted because a decoded '$' or '\' would otherwise be read as a group reference.
			m.appendReplacement(ret, Matcher.quoteReplacement(text));
		}
		m.appendTail(ret);
		return ret.toString();
	}
}
