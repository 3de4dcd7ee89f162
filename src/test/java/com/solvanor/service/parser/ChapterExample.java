/*
 * Replays one chapter offline the way the reader app drives a parser. The first page and every
 * sub-request are read from files in -Ddir, and each step's output feeds the next step until the
 * step is negative. Sub-requests without a file name replace the next step's content. Those with
 * one are copied to their target and listed url → path in a new bundleToReplace. The same info
 * Bundle goes to every step, so what a parser stores there carries over and is printed at the end.
 */
package com.solvanor.service.parser;

import static org.junit.Assert.assertNotNull;

import android.os.Bundle;

import com.solvanor.service.parser.parsers.CommonParser;
import com.solvanor.service.parser.parsers.DuXiaoShuoParser;
import com.solvanor.service.parser.parsers.JiuAiParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.http.client.methods.HttpUriRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the reader app's part for one chapter: picks the parser of -Dsite, runs its steps from
 * -Durl and takes each download from the folder -Ddir in place of the network. Run it with
 * mvn -B test -Dtest=ChapterExample -Dsite=.. -Durl=.. -Ddir=.. [-DbookId=..] [-DchapterSeq=..]
 */
@RunWith(RobolectricTestRunner.class)
public class ChapterExample {

	private int mSite;
	private File mDir;

	@Test
	public void run() throws Exception {
		mSite = Integer.parseInt(System.getProperty("site"));
		mDir = new File(System.getProperty("dir"));
		String url = System.getProperty("url");
		Parser parser = null;
		// There is no break, so when several candidates list the site, the last one in this array
		// is used.
		for (Parser candidate : new Parser[] {new CommonParser(mSite), new DuXiaoShuoParser(mSite), new JiuAiParser(mSite)}) {
			for (int id : candidate.getSiteIds()) {
				if (id == mSite) {
					parser = candidate;
				}
			}
		}
		assertNotNull("no parser for site " + mSite, parser);

		Bundle info = new Bundle();
		info.putString("url", url);
		info.putInt("bookId", Integer.parseInt(System.getProperty("bookId", "1")));
		info.putInt("chapterSeq", Integer.parseInt(System.getProperty("chapterSeq", "1")));

		String content = download(parser, parser.getRequest(url));
		int step = 0;
		ResultBundle result;
		do {
			result = parser.parse(content, step, info);
			System.out.println("step " + step);
			content = result.getContent();
			step = result.getNextStep();
			if (step >= 0) {
				// Built anew each step, so it replaces the previous step's map rather than adding
				// to it.
				Bundle bundleToReplace = new Bundle();
				for (SubRequest sub : result.getSubRequests()) {
					System.out.println("  sub-request " + sub.getRequest().getURI() + " -> " + sub.getFileName());
					if (sub.getFileName() == null) {
						// This text becomes the next step's content in place of the parser's own;
						// with several such requests the last one wins.
						content = download(parser, sub.getRequest());
						continue;
					}
					File saved = saved(parser, sub.getRequest());
					// A missing download copies nothing, yet the url → path entry is still
					// recorded, so the parser finds the path absent.
					if (saved.exists()) {
						File file = new File(sub.getFileName());
						file.getParentFile().mkdirs();
						Files.copy(saved.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
					bundleToReplace.putString(sub.getUrl(), sub.getFileName());
				}
				info.putBundle("bundleToReplace", bundleToReplace);
			}
		} while (step >= 0);

		System.out.println("next step " + step + " (-1 done, -2 failed)");
		System.out.println("info " + info);
		System.out.println("text:\n" + result.getContent());
	}

	private String download(Parser parser, HttpUriRequest request) throws Exception {
		return new String(Files.readAllBytes(saved(parser, request).toPath()), StandardCharsets.UTF_8);
	}

	/** After the site's interval, the saved download named by the last segment of the request's path. */
	private File saved(Parser parser, HttpUriRequest request) throws InterruptedException {
		// Every read, the first page and each sub-request, waits the site's interval first, so a
		// step with three sub-requests waits three times.
		Thread.sleep(parser.getInterval(mSite));
		String path = request.getURI().getPath();
		return new File(mDir, path.substring(path.lastIndexOf('/') + 1));
	}
}
