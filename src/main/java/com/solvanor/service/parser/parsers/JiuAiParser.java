/*
 * Turns chapter pages from one site into book content over several calls to parse, each given the
 * step number returned by the previous one. Step 0 reads the page's article_pic list. Without one,
 * it builds a single .txt request from the two addcase ids and moves to STEP_JS. With one, it
 * builds one image request per picture name and moves to STEP_IMAGE. STEP_JS cleans the fetched
 * text, and STEP_IMAGE turns the downloaded image files listed in the "bundleToReplace" bundle
 * into img tags. A returned step of -1 comes with finished content; -2 is returned when the ids
 * are missing or no image is kept.
 */
package com.solvanor.service.parser.parsers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.solvanor.common.Constants;
import com.solvanor.service.parser.Parser;
import com.solvanor.service.parser.ResultBundle;
import com.solvanor.service.parser.SiteSign;
import com.solvanor.service.parser.SubRequest;
import com.solvanor.service.parser.util.ParserStrUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class JiuAiParser extends Parser{

	/*
	 * 原理
	 * (1) 在preHandle中找到图片url，使他们加入java下载；
	 * (2) 在imageHandle中，在内容中加入<img src="xxx">， 其中xxx是已下载的图片文件名
	 */
	private static final int PARSER_VERSION = 1;
	public static final int SITE_ID_92TO = 67;

	private static final int[] SITE_IDS = {SITE_ID_92TO};

	private static final HashMap<Integer, SiteSign> mSiteSignMap = new HashMap<Integer, SiteSign>();
	static{
		// jsHandle later removes whatever getNeedDelete returns for this site from the fetched
		// text.
		mSiteSignMap.put(SITE_ID_92TO, new SiteSign("<DIV id=content name=\"content\">[\\s\\S]+?<script>",
				"\\(.{0,10}(92|百度|们的|COM).{0,10}\\)"));
	}
	
	public static final int STEP_JS = 1;
	public static final int STEP_IMAGE = 2;
	
    public JiuAiParser(int siteId) {
    	super(siteId);
	}

	@Override
	public HttpUriRequest getRequest(String url) {
		return new HttpGet(url);
	}

	@Override
	public int getInterval(int siteId) {
		return 2000;
	}
	
	@Override
	public int[] getSiteIds() {
		return SITE_IDS;
	}

	@Override
	public int getVersion() {
		return PARSER_VERSION;
	}

	@Override
	public ResultBundle parse(String content, int step, Bundle infoMap)
			throws Exception {
		ResultBundle result = null;
		// Step 0 is the first call for a page; any step other than 0, STEP_JS or STEP_IMAGE
		// throws.
		switch (step) {
		case 0:
			result = preHandle(content, infoMap);
			break;
		case STEP_JS:
			result = jsHandle(content, infoMap);
			break;
		case STEP_IMAGE:
			result = imageHandle(infoMap);
			break;
		default:
			throw new IllegalArgumentException();
		} 
		return result;
	}

	private ResultBundle preHandle(String content, Bundle infoMap) {
		// The lookbehind and lookahead return only the quoted value of article_pic, which is a
		// '|'-separated list of picture names (split below).
		String pics = ParserStrUtil.findString("(?<=article_pic=['\"])[^'\"]+(?=['\"])", content);		
		ArrayList<SubRequest> subRequests = new ArrayList<SubRequest>();
		int nextStep;
		
		if(ParserStrUtil.isNullOrEmpty(pics)){// txt
			nextStep = STEP_JS;
			
			StringBuilder textUrl = new StringBuilder("http://www.92to.com/txt/");
			
			ArrayList<String> ids = ParserStrUtil.findStrings(
					"javascript:addcase\\(['\"](\\d*)['\"],['\"](\\d*)['\"]\\)", content, new int[]{1,2}, true);
			// With fewer than two ids no sub-request is added, and the result carries step -2.
			if(ids == null || ids.size()<2){
				nextStep = -2;
			}else{
				String id1 = ids.get(0);
				String id2 = ids.get(1);
				textUrl.append(id1.substring(0, 2)).append("/").append(id1).append("/").append(id2).append(".txt");
				
				String orginUrl = infoMap.getString("url");
				SubRequest request = getTxtRequest(textUrl.toString(), orginUrl);
				subRequests.add(request);
			}

		} else { // Images
			nextStep = STEP_IMAGE;
			
			StringBuilder imgUrl = new StringBuilder("http://pic.92to.com/");
			ArrayList<String> ids = ParserStrUtil.findStrings(
					"javascript:addcase\\(['\"](\\d*)['\"],['\"](\\d*)['\"]\\)", content, new int[]{1,2}, true);
			if(ids == null || ids.size()<2){
				nextStep = -2;
			}else{
				String[] picNames = pics.split("\\|");
				String id1 = ids.get(0);
				String id2 = ids.get(1);
				imgUrl.append(id1.substring(0, 2)).append("/").append(id1).append("/").append(id2).append("/");
				
				for (int i = 0; i < picNames.length; i++) {
					// The loop index i becomes the saved file's suffix, which imageHandle reads
					// back through imageIndex to restore page order.
					SubRequest request = getImageRequest(imgUrl.toString() + picNames[i], infoMap, i);
					subRequests.add(request);
				}
			}
		}
		
		for (SubRequest sub : subRequests) {
			Log.d("Parser", JiuAiParser.class.getName() + ", subUrl:" + sub.getRequest().getURI());
		}
		// The content is empty at this step; the text or images arrive through the sub-requests
		// and are handled in the returned next step.
		return new ResultBundle("", subRequests, infoMap, nextStep);
	}
	
	private ResultBundle imageHandle(Bundle infoMap){

		boolean hasValidImage = false;
		// The bundle maps each key to the local path of a downloaded image.
		Bundle bundleToReplace = infoMap.getBundle("bundleToReplace");
		
		StringBuilder imageStr = new StringBuilder();
		if (!bundleToReplace.isEmpty()) {
			Set<String> keys = bundleToReplace.keySet();
			String[] keyStrings = keys.toArray(new String[keys.size()]);
			// Keys are sorted by the image index in the file name, so pictures keep page order.
			Arrays.sort(keyStrings, new Comparator<String>() {
				@Override
				public int compare(String key1, String key2) {
					return imageIndex(bundleToReplace.getString(key1)) - imageIndex(bundleToReplace.getString(key2));
				}
			});

			for (String key : keyStrings) {

				String filePath = bundleToReplace.getString(key);
				File file = new File(filePath);
				if (!file.exists()) {
					imageStr.append("<error img>\n");
				} else if (file.length() > 20000) {
					hasValidImage = true;
					// Only the file name is emitted, so ".../contents/3_0.jpg" becomes <img
					// src="3_0.jpg">.
					imageStr.append("<img src=\"").append(filePath.substring(filePath.lastIndexOf("/") + 1)).append("\">\n");
				} else if (file.length() > 2000) { // if image size is between 2kb and 20kb, check image's width
					Bitmap tempImg = BitmapFactory.decodeFile(filePath);
					if (tempImg != null && tempImg.getWidth() > 500) {
						hasValidImage = true;
						imageStr.append("<img src=\"").append(filePath.substring(filePath.lastIndexOf("/") + 1)).append("\">\n");
					} else {
						imageStr.append("<error img>\n");
						file.delete();
					}

				} else {
					imageStr.append("<error img>\n");
					file.delete();
				}
			}
			
		}
		// An empty bundle, or one where no file passes the checks, yields step -2.
		return new ResultBundle(imageStr.toString(), null, infoMap, hasValidImage?-1:-2);
	}

	private ResultBundle jsHandle(String content, Bundle infoMap){
		int nextStep = -1;
		// 去掉网站标记
		String removeStr = mSiteSignMap.get(mSiteId).getNeedDelete();
		if(!ParserStrUtil.isNullOrEmpty(removeStr))
			content = content.replaceAll(removeStr, "");
		// 调整换行
		content = content.replaceAll("\\r\\n\\r\\n", "\n");
		Log.v("service", "html content is:" + content);
		return new ResultBundle(content, null, infoMap, nextStep);
	}
	
	private SubRequest getImageRequest(String subUrl, Bundle infoMap, int i){
		String orginUrl = infoMap.getString("url");
		int bookId = infoMap.getInt("bookId");
		int chapterSeq = infoMap.getInt("chapterSeq");
		
		// path format is: bookId/contents/chapterSeq_imageIndex.type
		String subFileName;
		
		// Takes the extension of the last segment, before any query, including the dot, e.g.
		// ".jpg"; empty when the name has no '.'.
		String imgName = subUrl.replaceAll("[?#].*", "").replaceAll(".*/", "");
		String imgType = imgName.contains(".") ? imgName.substring(imgName.lastIndexOf(".")).toLowerCase() : "";
		
		if(subUrl.startsWith("http://") == false){
			subUrl = subUrl.substring(subUrl.indexOf("/")+1);
			subUrl = orginUrl.substring(0, orginUrl.indexOf("/", 7) + 1)+ subUrl;
		} 
		// If Constants.getSdBookPath throws an Error, a fixed base path is used; either way the
		// name ends in, for example, "12/contents/5_0.jpg".
		try {
			subFileName = Constants.getSdBookPath() + bookId + "/contents/" + chapterSeq
					+ "_" + i + imgType;
		} catch (Error e) {
			subFileName = "/sdcard/mybook66/books/" + bookId + "/contents/" + chapterSeq
					+ "_" + i + imgType;
		}
		
		HttpGet request = new HttpGet(subUrl);
		// The chapter page URL is sent as Referer for the download.
		request.addHeader("Referer", orginUrl);
		return new SubRequest(request, subUrl, subFileName);
	}
	
	/** The imageIndex of a file named chapterSeq_imageIndex.type. */
	private static int imageIndex(String filePath) {
		// For example, "5_12.jpg" yields 12; a name not shaped like digits_digits makes parseInt
		// throw NumberFormatException.
		return Integer.parseInt(new File(filePath).getName().replaceFirst("^\\d+_(\\d+).*", "$1"));
	}
	
	private SubRequest getTxtRequest(String subUrl, String orginUrl){
		HttpGet request = new HttpGet(subUrl);
		request.addHeader("Referer", orginUrl);
		// Unlike image requests, no file name is given.
		return new SubRequest(request, subUrl, null);
	}
	
}
