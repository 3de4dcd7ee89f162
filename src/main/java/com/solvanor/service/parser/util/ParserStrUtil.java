package com.solvanor.service.parser.util;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParserStrUtil {

	public static boolean isNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/** The first match's whole text, or null when nothing matches. */
	public static String findString(String regex, String content) {
		Matcher m = Pattern.compile(regex).matcher(content);
		return m.find() ? m.group() : null;
	}

	/** For each match, or for the first alone, the given groups in order. */
	public static ArrayList<String> findStrings(String regex, String content, int[] groups, boolean onlyFirst) {
		ArrayList<String> ret = new ArrayList<String>();
		Matcher m = Pattern.compile(regex).matcher(content);
		while (m.find()) {
			for (int group : groups) {
				// A group that took no part in the match adds null.
				ret.add(m.group(group));
			}
			if (onlyFirst) {
				break;
			}
		}
		return ret;
	}
}
