/*
 * Two string cleaners for chapter HTML. commonReplace drops head, script, style and similar
 * blocks, then removes every tag except p, br and img, which it shields by escaping them first.
 * format turns paragraph tags and line breaks into <br> and collapses repeats. It then joins lines
 * that don't end in closing punctuation and turns the remaining <br> into newlines.
 */
package com.solvanor.service.parser.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentFormatter {
	public static String format(String contentStr) {
		contentStr = contentStr.replaceAll("<pre>|<PRE>|&nbsp;|\\s{4}|\\ua3a0|\\x09", "");
		contentStr = contentStr.replaceAll("\\n|\\r|</p>|<p>|<br/>|<br />", "<br>").
				replace("　　", "").replace("&#12290;", "。").
				replace("&rdquo;","”").replace("&ldquo;", "“").
				replace("&#65281;", "！").replaceAll("<br><br>", " <br>");

		// A single replace can leave new doubles when three or more <br> occur in a row, so it
		// repeats until none are left.
		while (contentStr.contains("<br><br>")) {
			contentStr = contentStr.replace("<br><br>", "<br>");
			
		}
		System.gc();
		// A <br> is removed, joining the lines, whenever the character before it is not
		// sentence-ending punctuation or a space: "他说<br>" loses the break, while "。<br>" keeps
		// it.
		contentStr = contentStr.replaceAll("(?<=[^。？！’”…．）─」※〓—\\x2e\\x3f\\x21\\x27\\x22\\x7e\\x2d\\x3d\\x2a\\x20>])<br>", "");
		
		contentStr = contentStr.replace("<br>", "\n");
		return contentStr;
	}
	
	public static String commonReplace(String contentStr) {
		contentStr = contentStr.replaceAll("<html[\\s\\S]*?</head>|<head[\\s\\S]*?</head>|<script[\\s\\S]*?</script>|<noscript[\\s\\S]*?</noscript>" +
				"|<style[\\s\\S]*?</style>|<option[\\s\\S]*?</option>|<iframe[\\s\\S]*?</iframe>|<embed[\\s\\S]*?</embed>" +
				"|<object[\\s\\S]*?</object>|<%[\\s\\S]*?%>", "");
		// Existing escaped brackets are parked as "[[lt;"/"[[gt;". This keeps them apart from the
		// &lt;/&gt; markers used below to protect p, br and img tags.
		contentStr = contentStr.replace("&lt;", "[[lt;").replace("&gt;", "[[gt;");
		contentStr = contentStr.replace("<<;", "&lt;&lt;").replace(">>;", "&gt;&gt;").replace("<>", "&lt;&gt;");
		
		// p and br tags are rewritten as &lt;…&gt; so the generic tag strip below doesn't remove
		// them.
		contentStr = contentStr.replaceAll("<p[^>]*>", "&lt;p&gt;");
		contentStr = contentStr.replaceAll("</p>", "&lt;/p&gt;");
		contentStr = contentStr.replaceAll("<br>|<BR>|<br[\\s\\S]+?>", "&lt;br&gt;");
		
		Pattern p = Pattern.compile("(<(?i)img[^>]+>)");
		Matcher m = p.matcher(contentStr);
		// Each img tag found is escaped wherever that exact text occurs in the content.
		while (m.find()) {
			String imgStr = m.group(0);
			String newImgStr = imgStr.replaceAll("<(?i)img", "&lt;img");
			newImgStr = newImgStr.replace(">", "&gt;");
			contentStr = contentStr.replace(imgStr, newImgStr);
		}
		contentStr = contentStr.replaceAll("<[\\s\\S]+?>", "");
		// The markers turn back into real brackets before the parked "[[lt;"/"[[gt;" return to
		// entities, so original entities are not turned into tags.
		contentStr = contentStr.replace("&lt;", "<").replace("&gt;", ">").replace("[[gt;", "&gt;").replace("[[lt;", "&lt;");
		contentStr = contentStr.replaceAll("<td[\\s\\S]+?>|\\[返回\\]|【上一页】|【 目录 】|【下一页】", "");
		contentStr = contentStr.replaceFirst("^\\s*", "");
		return contentStr;
	}
}
