/*
 * Unit tests for the three chapter parsers that call parse directly at chosen steps, with no
 * network. Where the reader would download pictures, replace() puts a url → path bundleToReplace
 * into info and file() or png() makes the files, so each test sets exactly what the picture step
 * finds on disk. The tests pin exact output text, the next step (-1 done, -2 failed), the
 * sub-requests built, and which small pictures are deleted.
 */
package com.solvanor.service.parser.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;

import com.solvanor.common.Constants;
import com.solvanor.service.parser.Parser;
import com.solvanor.service.parser.ResultBundle;
import com.solvanor.service.parser.SubRequest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

	private static final String URL = "http://www.example.com/book/7.html";

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private static Bundle info() {
		Bundle info = new Bundle();
		info.putString("url", URL);
		info.putInt("bookId", 7);
		info.putInt("chapterSeq", 3);
		return info;
	}

	/**
	 * Takes url, path pairs; an odd count throws ArrayIndexOutOfBoundsException. It overwrites any
	 * earlier bundleToReplace, so one info can be reused across parse calls.
	 */
	private static Bundle replace(Bundle info, String... urlsAndPaths) {
		Bundle bundleToReplace = new Bundle();
		for (int i = 0; i < urlsAndPaths.length; i += 2) {
			bundleToReplace.putString(urlsAndPaths[i], urlsAndPaths[i + 1]);
		}
		info.putBundle("bundleToReplace", bundleToReplace);
		return info;
	}

	/**
	 * Zero bytes of an exact length, to sit either side of the size limits: 1999 is expected to be
	 * dropped and deleted, while 20001 and 30000 are expected to be kept although they are no
	 * valid image.
	 */
	private File file(String name, int size) throws Exception {
		File file = mFolder.newFile(name);
		Files.write(file.toPath(), new byte[size]);
		return file;
	}

	/** A real PNG of this width, a few kilobytes of noise. */
	private File png(String name, int width) throws Exception {
		// Four rows of noise seeded by the width, so the file repeats run to run and compression
		// cannot shrink it; the assertion below checks it lands in the 2000 to 20000 byte band.
		BufferedImage image = new BufferedImage(width, 4, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(width);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < 4; y++) {
				image.setRGB(x, y, random.nextInt());
			}
		}
		File file = new File(mFolder.getRoot(), name);
		ImageIO.write(image, "png", file);
		assertTrue(file.length() > 2000 && file.length() <= 20000);
		return file;
	}

	@Test
	public void commonParserTextChapter() throws Exception {
		Bundle info = info();
		ResultBundle result = new CommonParser(CommonParser.SITE_ID_3KXS).parse(
				"<html><head><title>t</title></head><body><div id=\"nav\">目录</div>"
				+ "<div id=\"content\">&#20320;&#x597d;，<br>世界sprtermark{ad}<br>第二行。<br>结束。</div><div id=\"content\">下一</div>",
				0, info);
		// Only the first content div's text is expected, with numeric references turned into
		// characters.
		assertEquals("你好，世界第二行。\n结束。", result.getContent());
		// chapterType is written into info: 0 for text here, 1 for a picture chapter below.
		assertEquals(0, info.getShort("chapterType"));
		assertEquals(-1, result.getNextStep());
		assertTrue(result.getSubRequests().isEmpty());
	}

	@Test
	public void commonParserPictureChapter() throws Exception {
		CommonParser parser = new CommonParser(CommonParser.SITE_ID_3KXS);
		Bundle info = info();
		ResultBundle first = parser.parse("<div id=\"content\"><img src=\"/pics/p1.jpg\" /></div>", 0, info);
		assertEquals(1, info.getShort("chapterType"));
		assertEquals(CommonParser.STEP_IMAGE, first.getNextStep());
		List<SubRequest> subs = first.getSubRequests();
		assertEquals(1, subs.size());
		// The relative src is resolved against the page URL's host, the page URL is the Referer,
		// getUrl keeps the raw src as the bundleToReplace key, and the target is
		// bookId/contents/chapterSeq_index under the book path, here 7/contents/3_0.jpg.
		assertEquals("http://www.example.com/pics/p1.jpg", subs.get(0).getRequest().getURI().toString());
		assertEquals(URL, subs.get(0).getRequest().getFirstHeader("Referer").getValue());
		assertEquals("/pics/p1.jpg", subs.get(0).getUrl());
		assertEquals(Constants.getSdBookPath() + "7/contents/3_0.jpg", subs.get(0).getFileName());

		String big = file("3_0.jpg", 20001).getPath();
		ResultBundle kept = parser.parse(first.getContent(), 1, replace(info, "/pics/p1.jpg", big));
		// The tag's src becomes the saved file's name alone, not its full path.
		assertEquals("<img src=\"3_0.jpg\" />", kept.getContent());
		assertEquals(-1, kept.getNextStep());

		ResultBundle missing = parser.parse(first.getContent(), 1, replace(info, "/pics/p1.jpg", big + ".none"));
		// Unlike JiuAiParser below, a missing picture here fails the whole chapter with -2.
		assertEquals("<error img>", missing.getContent());
		assertEquals(-2, missing.getNextStep());
	}

	@Test
	public void duXiaoShuoParserMergesLineBreaksAndFailsOnOtherBodies() throws Exception {
		DuXiaoShuoParser parser = new DuXiaoShuoParser(DuXiaoShuoParser.SITE_ID_DUXIAOSHUO);
		ResultBundle result = parser.parse("{\"result\":\"一\\r\\n\\r\\n二\\n三\"}", 0, info());
		// The JSON result field is unescaped and the blank line between 一 and 二 collapses to one
		// newline; a non-JSON body gives -2.
		assertEquals("一\n二\n三", result.getContent());
		assertEquals(-1, result.getNextStep());
		assertEquals(-2, parser.parse("<html>busy</html>", 0, info()).getNextStep());
	}

	@Test
	public void jiuAiParserTextChapter() throws Exception {
		JiuAiParser parser = new JiuAiParser(JiuAiParser.SITE_ID_92TO);
		Bundle info = info();
		ResultBundle first = parser.parse("<a href=\"javascript:addcase('12345','678')\">+</a>", 0, info);
		assertEquals(JiuAiParser.STEP_JS, first.getNextStep());
		assertEquals(1, first.getSubRequests().size());
		SubRequest txt = first.getSubRequests().get(0);
		// The text URL is built from the two addcase arguments; with no file name the reader
		// passes the downloaded text back as the STEP_JS content.
		assertEquals("http://www.92to.com/txt/12/12345/678.txt", txt.getRequest().getURI().toString());
		assertNull(txt.getFileName());

		ResultBundle text = parser.parse("第一段(来自92小说)\r\n\r\n第二段", JiuAiParser.STEP_JS, info);
		// The marker in parentheses is removed and the blank line collapses.
		assertEquals("第一段\n第二段", text.getContent());
		assertEquals(-1, text.getNextStep());
	}

	@Test
	public void jiuAiParserPictureChapter() throws Exception {
		JiuAiParser parser = new JiuAiParser(JiuAiParser.SITE_ID_92TO);
		Bundle info = info();
		ResultBundle first = parser.parse(
				"article_pic=\"a.jpg|b.jpg\" <a href=\"javascript:addcase('12345','678')\">+</a>", 0, info);
		assertEquals(JiuAiParser.STEP_IMAGE, first.getNextStep());
		List<SubRequest> subs = first.getSubRequests();
		assertEquals(2, subs.size());
		assertEquals("http://pic.92to.com/12/12345/678/a.jpg", subs.get(0).getUrl());
		assertEquals(Constants.getSdBookPath() + "7/contents/3_0.jpg", subs.get(0).getFileName());
		assertEquals(Constants.getSdBookPath() + "7/contents/3_1.jpg", subs.get(1).getFileName());

		File kept = file("3_0.jpg", 30000);
		File small = file("3_1.jpg", 1999);
		ResultBundle images = parser.parse("", JiuAiParser.STEP_IMAGE,
				replace(info, subs.get(0).getUrl(), kept.getPath(), subs.get(1).getUrl(), small.getPath()));
		assertEquals("<img src=\"3_0.jpg\">\n<error img>\n", images.getContent());
		assertEquals(-1, images.getNextStep());
		assertFalse(small.exists());

		// Eleven pictures stay in page order: 10.jpg does not come before 2.jpg.
		file("3_1.jpg", 30000);
		String names = "1.jpg";
		for (int i = 2; i <= 11; i++) {
			names += "|" + i + ".jpg";
		}
		subs = parser.parse("article_pic=\"" + names + "\" <a href=\"javascript:addcase('12345','678')\">+</a>", 0, info)
				.getSubRequests();
		String[] urlsAndPaths = new String[2 * subs.size()];
		for (int i = 0; i < subs.size(); i++) {
			urlsAndPaths[2 * i] = subs.get(i).getUrl();
			// Each path points into the temporary folder under the target's own name; only 3_0.jpg
			// and 3_1.jpg exist there, so the other nine give <error img>.
			urlsAndPaths[2 * i + 1] = new File(mFolder.getRoot(), new File(subs.get(i).getFileName()).getName()).getPath();
		}
		assertEquals("<img src=\"3_0.jpg\">\n<img src=\"3_1.jpg\">\n" + "<error img>\n".repeat(9),
				parser.parse("", JiuAiParser.STEP_IMAGE, replace(info, urlsAndPaths)).getContent());

		// article_pic without the addcase link fails with -2.
		assertEquals(-2, parser.parse("article_pic=\"a.jpg\"", 0, info()).getNextStep());
	}

	@Test
	public void picturesOf2000To20000BytesAreKeptOnlyWhenWiderThan500() throws Exception {
		File wide = png("3_0.png", 501);
		// 501 and 500 pixels bracket the width limit; both files are inside the size band, so
		// width alone decides.
		File narrow = png("3_1.png", 500);
		ResultBundle common = new CommonParser(CommonParser.SITE_ID_3KXS).parse(
				"<img src=\"w.png\" /><img src=\"n.png\" />", CommonParser.STEP_IMAGE,
				replace(info(), "w.png", wide.getPath(), "n.png", narrow.getPath()));
		assertEquals("<img src=\"3_0.png\" /><error img>", common.getContent());
		assertFalse(narrow.exists());

		// Made again because the CommonParser run deleted it.
		narrow = png("3_1.png", 500);
		ResultBundle jiuAi = new JiuAiParser(JiuAiParser.SITE_ID_92TO).parse("", JiuAiParser.STEP_IMAGE,
				replace(info(), "a", wide.getPath(), "b", narrow.getPath()));
		assertEquals("<img src=\"3_0.png\">\n<error img>\n", jiuAi.getContent());
		assertFalse(narrow.exists());
	}

	@Test
	public void unknownStepsThrow() throws Exception {
		Parser[] parsers = {new CommonParser(CommonParser.SITE_ID_3KXS),
				new DuXiaoShuoParser(DuXiaoShuoParser.SITE_ID_DUXIAOSHUO), new JiuAiParser(JiuAiParser.SITE_ID_92TO)};
		for (Parser parser : parsers) {
			try {
				// No parser defines step 3; anything but IllegalArgumentException fails the test.
				parser.parse("", 3, info());
				fail(parser.getClass().getSimpleName());
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
