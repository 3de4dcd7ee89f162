/*
 * Turns a downloaded chapter page from one of a fixed set of novel sites into cleaned chapter
 * HTML, then, in a second pass, reconciles the images it found with the files saved for them. Each
 * site id in SITE_IDS maps to a SiteSign holding a pattern that cuts the chapter body out of the
 * page and a pattern of inline text to strip. parse with step 0 extracts and cleans the body. When
 * that body contains img tags, the same pass returns one SubRequest per found URL and next step
 * STEP_IMAGE. A call with STEP_IMAGE then reads a "bundleToReplace" bundle from the info bundle.
 * The site id given to the constructor selects the SiteSign used by every call.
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
import com.solvanor.service.parser.util.ContentFormatter;
import com.solvanor.service.parser.util.HTMLDecoder;
import com.solvanor.service.parser.util.ParserStrUtil;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class CommonParser extends Parser {

	/**
	 * Indexed by site id; image requests get a Referer only for sites whose bit is clear here, and
	 * the size of 256 covers every id in SITE_IDS.
	 */
	private static final BitSet mNoNeedReferer = new BitSet(256);
	/**
	 * Per-site value returned by getInterval; a site without an entry gets 0.
	 */
	private static final HashMap<Integer, Integer> mSiteInterval;
	
	public static final int SITE_ID_ZONGHENG = 24;          //纵横小说  
	public static final int SITE_ID_HUAIXIU = 32;           //沸腾小说网  
	public static final int SITE_ID_DZ88 = 35;              //耽美小说  
	public static final int SITE_ID_WENXUEDU = 62;          //文学度  
	public static final int SITE_ID_YJXS = 56;              //逸剑小说网  
	public static final int SITE_ID_33XS = 58;              //33小说  
	public static final int SITE_ID_BJAISHU = 59;           //北京爱书网  
	public static final int SITE_ID_XSMM = 65;              //小说漫漫  
	public static final int SITE_ID_UCTXT = 64;             //提前看存阅读网    
	public static final int SITE_ID_DOCIN = 63;             //豆丁  
	public static final int SITE_ID_LINGDIANKS = 66;        //零点看书网 
	public static final int SITE_ID_LUOQIU = 68;            //裸球小说网  
	public static final int SITE_ID_03WX = 53;              //03小说网  
	public static final int SITE_ID_59TO = 69;              //59图书网  
	public static final int SITE_ID_WDXS = 70;              //我的小说网  
	public static final int SITE_ID_LSXS = 71;              //乐书小说网  
	public static final int SITE_ID_SKXS = 72;              //水库小说网  
	public static final int SITE_ID_3KXS = 73;              //3k小说  
	public static final int SITE_ID_BAISHUKU = 74;          //百书库  
	public static final int SITE_ID_CYXS = 75;              //辰烨小说  
	public static final int SITE_ID_XWDXS = 76;             //旭文斋小说  
	public static final int SITE_ID_XSQS = 77;              //小说群书  
	public static final int SITE_ID_SMXS = 78;              //随梦小说网  
	public static final int SITE_ID_JXXS = 79;              //吉祥文学网  
	public static final int SITE_ID_QDWX = 80;              //青滴文学网  
	public static final int SITE_ID_RUYUNGE = 81;           //如云阁  
	public static final int SITE_ID_SCXS = 82;              //蔬菜文学网  
	public static final int SITE_ID_XSXIU = 83;             //小说秀  
	public static final int SITE_ID_QUDD = 84;              //去读读小说网  
	public static final int SITE_ID_RWXS = 85;              //热文小说网  
	public static final int SITE_ID_BAYUEJU = 87;           //八月居  
	public static final int SITE_ID_WCSY = 88;              //我存书院    
	public static final int SITE_ID_YDWX = 90;              //一点文学网
	public static final int SITE_ID_SWSK = 91;              //闪文书库  
	public static final int SITE_ID_JAZW = 92;              //笔趣阁 
	
	
	private static final int PARSER_VERSION = 0x01;
	
	/**
	 * Ids this parser serves; each one has an entry in mSiteSignMap, which firstHandle looks up
	 * without a null check, so a new id needs both a constant here and a SiteSign below.
	 */
	private static final int[] SITE_IDS = {
			SITE_ID_ZONGHENG, SITE_ID_HUAIXIU, SITE_ID_DZ88, SITE_ID_03WX, SITE_ID_WENXUEDU,
			SITE_ID_YJXS, SITE_ID_33XS, SITE_ID_BJAISHU, SITE_ID_XSMM, SITE_ID_UCTXT,
			SITE_ID_DOCIN,SITE_ID_LINGDIANKS,SITE_ID_LUOQIU,SITE_ID_59TO,SITE_ID_WDXS,
			SITE_ID_LSXS, SITE_ID_SKXS, SITE_ID_3KXS, SITE_ID_BAISHUKU, SITE_ID_CYXS,
			SITE_ID_XWDXS, SITE_ID_XSQS, SITE_ID_SMXS, SITE_ID_JXXS, SITE_ID_QDWX,
			SITE_ID_RUYUNGE, SITE_ID_SCXS, SITE_ID_XSXIU, SITE_ID_QUDD, SITE_ID_RWXS,
			SITE_ID_BAYUEJU, SITE_ID_WCSY, SITE_ID_YDWX, SITE_ID_SWSK, SITE_ID_JAZW
	};
	
	/**
	 * Site id to SiteSign: the first pattern selects the chapter body from the raw page, and the
	 * second is removed from that body with replaceAll; an empty second pattern means nothing is
	 * removed.
	 */
	private static final HashMap<Integer, SiteSign> mSiteSignMap;
	
	static {
		// Only UCTXT gets a non-zero interval, 1000.
		mSiteInterval = new HashMap<Integer, Integer>();
		mSiteInterval.put(SITE_ID_UCTXT, 1000);
		
		mSiteSignMap = new HashMap<Integer, SiteSign>();
		// 32 沸腾小说
		mSiteSignMap.put(
				SITE_ID_HUAIXIU,
				new SiteSign(
						"<div id=\"content\">[\\s\\S]+?<div class=\"jubao\">",
						"([.]?+沸腾文学网[\\s\\S]+?)|-<.{0,20}?沸腾文学(.{2,40}?net)?"));
	
		//纵横小说 24
		mSiteSignMap.put(
				SITE_ID_ZONGHENG, 
				new SiteSign(
						"<div class=\"readtext\">[\\s\\S]+?<div class=\"tc lan\">|<div class=\"book_con\">[\\s\\S]+?<div class=\"addition\">",
						"<span[\\s\\S]{1,50}(纵.?横.{1,5}?网|www.zongheng.com){1,2}?[^>]+?</span>|<span class=\"watermark\">[\\s\\S]+?</span>"
						));
		//dz88 35
		mSiteSignMap.put(
				SITE_ID_DZ88, 
				new SiteSign(
						"<div id=\"topad\">[\\S\\s]+?<div id=\"footlink\" align=\"center\">",
						""
						));
		//03小说网 
		mSiteSignMap.put(
				SITE_ID_03WX, 
				new SiteSign(
						"<div class=\"text\" id=\"fontsize\" style=\"font-size:14px;\">[\\s\\S]+?<div align=\"center\">",
						"理.{0,5}想.{1,12}提供|(ht|ｗ|w|W).{1,20}(提供|m|M|ｍ|cn)(?!\\/)|<a href.{20,60}</a>|书友整理上传|更新及"
						));
		
		//文学度
		mSiteSignMap.put(
				SITE_ID_WENXUEDU, 
				new SiteSign(
						"<div class=\"Content\" id=\"content\">[\\s\\S]+?</div>",
						"\\(?文学大[\\s\\S]{0,10}www.wenxueda.com\\)?"
						));
		
		//逸剑小说网
		mSiteSignMap.put(
				SITE_ID_YJXS, 
				new SiteSign(
						"<div id=\"content\">[\\s\\S]+?<div id=\"adbottom\">",
						"<center>[\\s\\S]{50,200}</center>"
						));
		//33小说
		mSiteSignMap.put(
				SITE_ID_33XS, 
				new SiteSign(
						"<div id=content>[\\s\\S]+?<div align=center>",
						"\\(.{10,30}）|逆龙道.{20,40}起点原创"
						));	
		
		//北京爱书
		mSiteSignMap.put(
				SITE_ID_BJAISHU,
				new SiteSign(
						"<.{0,10}div.{0,10}align.{0,10}=.{0,10}center.{0,10}>[\\s\\S]+?<.{0,10}div.{0,10}id.{0,10}=.{0,10}\"adbottom\".{0,10}>",
						".(非常文学|feichangwenxue.com).|\\(.{5,40}qidian.{5,40}\\)|更多.{0,20}北京爱书.{0,20}阅读"
						));
		//小说漫漫65
		mSiteSignMap.put(
				SITE_ID_XSMM,
				new SiteSign(
						 "<div id=\"content\">[\\s\\S]+?</div>",
						 "(跟.{0,20}我.{0,20}读.{0,20})?点.{0,20}点.{0,20}小说(.{0,20}广告)?"
						));
		//提前看存阅读网
		mSiteSignMap.put(
				SITE_ID_UCTXT,
				new SiteSign(
						"<div [^>]{5,20}id=\"fontsize\"[^>]{5,30}\">[\\s\\S]+?<a href=\"http[^>]{5,50}>",
						"(?i)(（w.{10,30}）|www.{5,20}更新超快.{5,40}阅读|搜索UC.{5,30}w.{5,20}com)"
						));
		//豆丁 63
		mSiteSignMap.put(
				SITE_ID_DOCIN,
				new SiteSign(
						 "<div[^<]{0,40}?id=\"content\"[^>]{0,40}?>[\\s\\S]+?<div class=\"tit_sx\">",
						 "\\(\\([\\S ]{0,100}豆丁[\\S ]{0,200}\\)\\)|<a[^<].{20,}?</a>"
						));
		
		//零点看书网66
         mSiteSignMap.put(
                 SITE_ID_LINGDIANKS,
                 new SiteSign(
                          "(?i)<Div id=\"BookText\">[\\s\\S]+?<div id=\"LinkMenu\">",
            		      "本书首发 。|BAIDU_CLB_fillSlot\\(\"384094\"\\);|<img[^>]+?images/front.gif[^>]+?/>"
                        ));
         
         //裸球小说网68
         mSiteSignMap.put(
                  SITE_ID_LUOQIU,
                  new SiteSign(
                           "(?i)<DIV id=content name=\"content\">[\\s\\S]+?</DIV>",
                           "百度搜索.{0,20}小说|http.{5,30}com|泡.{1,10}吧|.(w|W).{0,30}m."
                          ));
		
		//59图书网
		mSiteSignMap.put(
				SITE_ID_59TO,
				new SiteSign(
						 "<div class=\"myleft\">[\\s\\S]+?register.php\">",
						 "(〖|【).{10,60}(〗|】)|\\*\\*\\*.{20,50}\\*\\*\\*"
						));
		
		//我的小说网
		mSiteSignMap.put(
				SITE_ID_WDXS,
				new SiteSign(
						 "<!--章节内容开始-->[\\s\\S]+?<!--章节内容结束-->",
						 "\\(.{0,100}href.{0,100}\\)"
						));
		
		//乐书小说网
		mSiteSignMap.put(
				SITE_ID_LSXS,
				new SiteSign(
						"<td.{1,20}txt_td\".{1,20}read\">[\\s\\S]+?</td>",
						"<span.{0,100}</span>|<a.{1,100}</a>"
						));
		
		//水库小说网
		mSiteSignMap.put(
				SITE_ID_SKXS,
				new SiteSign(
						"<div id=\"content\">[\\s\\S]+?</div>",
						"<a.{0,100}凡人修仙传.{0,20}a>"
						));
		
		//3k小说网
		mSiteSignMap.put(
				SITE_ID_3KXS,
				new SiteSign(
						"<div id=\"content\">[\\s\\S]+?</div>",
						"sprtermark\\{.{0,50}\\}"
						));
		
		//百书库
		mSiteSignMap.put(
				SITE_ID_BAISHUKU,
				new SiteSign(
						"<div[^>]{0,20}id=\"adtop2\"[^>]{0,20}>[\\s\\S]+?<div id=\"footlink\">",
						""
						));
		
		//辰烨小说
		mSiteSignMap.put(
				SITE_ID_CYXS,
				new SiteSign(
						"<div[^>]{0,20}id=\"htmlContent\"[^>]{0,20}>[\\s\\S]+?</div>",
						"\\*.{0,50}分割线.{0,50}\\*"
						));
		
		//旭文斋小说
		mSiteSignMap.put(
				SITE_ID_XWDXS,
				new SiteSign(
						"<!--章节内容开始-->[\\s\\S]+?<!--章节内容结束-->",
						"\\(.{0,100}href.{0,100}\\)"
						));
		
		//小说群书网
		mSiteSignMap.put(
				SITE_ID_XSQS,
				new SiteSign(
						"<div id=\"booktext\">[\\s\\S]+?<!--over-->",
						"是由】|\\*J"
						));
		
		//随梦小说网    78 
		mSiteSignMap.put(
				SITE_ID_SMXS,
				new SiteSign(
						"<!--章节内容开始-->[\\s\\S]+?<!--章节内容结束-->",
						"\\(.{0,50}www.suimeng.com.{0,50}\\)|\\(.{0,50}随梦小说网.{0,50}\\)"
						));
		
		//吉祥文学网   79 
		mSiteSignMap.put(
				SITE_ID_JXXS,
				new SiteSign(
						"<div class=\"novel_content\">[\\s\\S]+?<div class=\"novel_bottom\">",
						"\\[.{0,50}吉祥小说网.{0,50}\\]"
						));
		
		//青滴文学网   80 
		mSiteSignMap.put(
				SITE_ID_QDWX,
				new SiteSign(
						"<div id=\"content\">[\\s\\S]+?</div>",
						"更多.{0,30}青帝文学网.{0,30}www.qingdi.com"
						));
		
		//如云阁    81
		mSiteSignMap.put(
				SITE_ID_RUYUNGE,
				new SiteSign(
						"<div id=\"content\">[\\s\\S]+?<div id=\"thumb\">",
						"（.{0,100}如云阁小说网.{0,100}）|如云阁小说网.{0,1000}如云阁.{0,100}(参与！|全本!)"
						));
		
		//蔬菜文学网  82
		mSiteSignMap.put(
				SITE_ID_SCXS,
				new SiteSign(
						"<div id=\"BookText\">[\\s\\S]+?</div>",
						"\\(.{0,100}欢迎您来手机网.{0,100}\\)|彩@虹\\*文￥学%网|\\[.{0,100}.com.{0,100}\\]"
						));
		
		//小说秀   83 
		mSiteSignMap.put(
				SITE_ID_XSXIU,
				new SiteSign(
						"<div id=\"zhengwen\">[\\s\\S]+?</div>",
						"百度.{0,50}小说秀.{0,50}最新章节|(w|W).{0,100}小说秀.{0,100}最新小说|鼎天小说居.dtxsj.|艾拉书屋.26book.|群书院.qunshuyuan.|(w|W).{0,100}猪猪岛.{0,100}最新小说"
						));
		
		//去读读小说网  84 
		mSiteSignMap.put(
				SITE_ID_QUDD,
				new SiteSign(
						"<DIV[^>]{0,20}id=content[^>]{0,20}>[\\s\\S]+?</DIV>",
						"(〖|【|\\().{0,50}去读读.{0,50}(〗|】|\\))|\\[.{0,100}吾读.{0,100}\\]|去读读小说网|非常文学|【.{0,20}\\*.{0,20}】"
						));
		
		//热文小说    85 
		mSiteSignMap.put(
				SITE_ID_RWXS,
				new SiteSign(
						"<DIV[^>]{0,20}id=content[^>]{0,20}>[\\s\\S]+?</DIV>",
						"鼎天小说居|.dtxsj.|艾拉书屋|.26book.|【.{0,20}\\*.{0,20}?】|群书院|.qunshuyuan.|\\[.{0,200}燃.{0,200}?\\]"
						));
		
		//八月居（8月居）  87 
		mSiteSignMap.put(
				SITE_ID_BAYUEJU,
				new SiteSign(
						"<div class=\"txt\".{0,50}>[\\s\\S]+?<div class=\"pages\">",
						""
						));
		
		//我存书院    88 
		mSiteSignMap.put(
				SITE_ID_WCSY,
				new SiteSign(
						"<div id=\"text_c\">[\\s\\S]+?</div>",
						"\\(.{0,20}创.{0,20}客.{0,20}小.{0,20}说.{0,20}网.{0,20}\\)|跟-我-读WEN文-XUE学-LOU楼.{0,20}记住哦！"
						));
		
		//一点文学网  90 
		mSiteSignMap.put(
				SITE_ID_YDWX,
				new SiteSign(
						"<div id=\"BookText\">[\\s\\S]+?<div align=\"center\">",
						""
						));
		
		//闪文书库   91 
		mSiteSignMap.put(
				SITE_ID_SWSK,
				new SiteSign(
						"<DIV id=\"content\">[\\s\\S]+?<div id=\"dibude\">",
						"闪文.{0,100}ShanWen.Com.{0,100}！"
						));
		
		//笔趣阁   92 
		mSiteSignMap.put(
				SITE_ID_JAZW,
				new SiteSign(
						"<DIV id=\"content\">[\\s\\S]+?</DIV>|<div id=\"list\">[\\s\\S]+?</div>",
						"www.92zw.com"
						));
		
	}

	public CommonParser(int siteId) {
		super(siteId);
	}

	@Override
	public int[] getSiteIds() {
		return SITE_IDS;
	}

	@Override
	public HttpUriRequest getRequest(String url) {
		// Page requests send the page's own URL as Referer.
		HttpUriRequest ret = new HttpGet(url);
		ret.addHeader("Referer", url);
		return ret;
	}
	
	@Override
	public int getInterval(int siteId) {
		// Falls back to 0 when the id has no entry, so 64 gives 1000 and 24 gives 0.
		return mSiteInterval.containsKey(siteId) ? mSiteInterval.get(siteId) : 0;
	}

	@Override
	public int getVersion() {
		return PARSER_VERSION;
	}

	/**
	 * Step returned by firstHandle when images were found; parse routes it to imageHandle.
	 */
	public static final int STEP_IMAGE = 0x01;
	@Override
	public ResultBundle parse(String content, int step, Bundle infoList)
			throws Exception { 
		ResultBundle ret = null;
		
		// Only steps 0 and STEP_IMAGE exist; any other value throws IllegalArgumentException.
		switch (step) {
		case 0:
			ret = firstHandle(content, infoList);
			break;
		case STEP_IMAGE:
			ret = imageHandle(content, infoList);
			break;
		default:
			throw new IllegalArgumentException();
		}
		
		return ret;
	}
	
	/**
	 * Rewrites each image reference in data according to the file saved for it, keeping large or
	 * wide images and replacing the rest with an "<error img>" marker.
	 */
	private ResultBundle imageHandle(String data, Bundle infoList) {
		int modified = 0;
		// Maps each image URL, as written in data, to a local file path; infoList must hold this
		// bundle because it is dereferenced without a null check.
		Bundle bundleToReplace = infoList.getBundle("bundleToReplace");
		if(! bundleToReplace.isEmpty()) {
			for(String url: bundleToReplace.keySet()) {
				String path = bundleToReplace.getString(url);
				File imageFile = new File(path);
				
				// With no file at the path the tag is replaced; the pattern spans from <img
				// src="URL to the next >, and it needs at least one character between the URL and
				// that >, such as the closing quote.
				if(! imageFile.exists()) {
					// 如果图片不存在，则替换掉html中图片引用
					data = data.replaceAll("<img src=\"" + Pattern.quote(url) + "[^>]+?>", "<error img>");
				}
				else {
					// Size thresholds are in bytes. Above 20000 the image is kept without
					// decoding. From 2001 to 20000 it is decoded and kept only if wider than 500
					// pixels. At 2000 or less it is dropped and its file deleted. For example, a
					// 15000-byte image 400 pixels wide is dropped, while one 800 pixels wide is
					// kept.
					if(imageFile.length() > 20000) {
						modified++;
						// A kept image's URL is replaced at every occurrence by the bare file name
						// after the last '/', so a path ending in "/12/contents/3_0.jpg" becomes
						// "3_0.jpg".
						data = data.replace(url, path.substring(path.lastIndexOf("/") + 1));
					}
					else if(imageFile.length() > 2000) {
						// decodeFile returns null when the file cannot be decoded, which is
						// handled like a too-narrow image.
						Bitmap image = BitmapFactory.decodeFile(path);
						if(image == null || image.getWidth() <= 500) {
							data = data.replaceAll("<img src=\"" + Pattern.quote(url) + "[^>]+?>", "<error img>");
							imageFile.delete();
						}
						else {
							modified++;
							data = data.replace(url, path.substring(path.lastIndexOf("/") + 1));
						}
					}
					else {
						data = data.replaceAll("<img src=\"" + Pattern.quote(url) + "[^>]+?>", "<error img>");
						imageFile.delete();
					}
				}
			}
		}
		
		// The step is -1 if at least one image was kept and -2 if none were, which includes an
		// empty bundleToReplace.
		return new ResultBundle(data, null, infoList, modified > 0 ? -1 : -2);
	}
	

	/**
	 * First pass: extracts and cleans the chapter body for mSiteId and queues a download for each
	 * image URL it references.
	 */
	private ResultBundle firstHandle(String data,Bundle chapterInfo){		
		//提取body中的内容html  
		  String regex = mSiteSignMap.get(mSiteId).getContentReg();
		  // The site's body pattern picks the chapter block out of the whole page before any
		  // decoding is done.
		  String html = ParserStrUtil.findString(regex, data);
		  //内容做处理
		  html= HTMLDecoder.decode(html);
		  
		  //去掉一些广告
		  String delete = mSiteSignMap.get(mSiteId).getNeedDelete();
		  // Ad removal runs after entity decoding, so the delete patterns match decoded text
		  // rather than HTML entities.
		  if(!ParserStrUtil.isNullOrEmpty(delete)){
			  html = html.replaceAll(delete, "");
		  }
		
	      // commonReplace runs first and format second, both on the already stripped body.
	      html = ContentFormatter.format(ContentFormatter.commonReplace(html));
	      
		  
		// Group 1 is the src value up to the next quote or space. The lookahead requires one of
		// those after it, so '<img src="a/b.jpg" />' yields "a/b.jpg", while an unquoted src
		// directly followed by > is not captured.
		List<String> urls = ParserStrUtil.findStrings(
				 "<img[^>]+src=['\"]?([^'\" ]+)(?=['\" ])",
				 html, new int[]{1}, false); // <img标签在content中查找url地址
		ArrayList<SubRequest> requests = new ArrayList<SubRequest>(); // 用于返回需要继续下载的图片请求
		int nextStep = -1;
		int imgIndex = 0;
		
		// chapterType is 0 for a text-only chapter and is set to 1 below when any image URL is
		// found; in the text-only case nextStep stays -1 and the request list stays empty.
		chapterInfo.putShort("chapterType", (short) 0);
		if(! (urls == null || urls.isEmpty())) {
			nextStep = STEP_IMAGE;
			chapterInfo.putShort("chapterType", (short) 1);
			for(String url: urls) {
				// imgIndex gives each image of the chapter its own number, which becomes part of
				// its saved file name.
				requests.add(getRequest(url, chapterInfo, imgIndex++));
			}
		}

		return new ResultBundle(html, requests, chapterInfo, nextStep);
	}
	
	/**
	 * Builds the download for one image: resolves its URL against the chapter page, chooses the
	 * local file name and sets the Referer.
	 */
	private SubRequest getRequest(String url, Bundle chapterInfo, int index) {
		String refer = chapterInfo.getString("url");
		int bookId = chapterInfo.getInt("bookId");
		int chapterSeq = chapterInfo.getInt("chapterSeq");
		// Kept unresolved, as the exact text found in the chapter HTML, because url may be
		// rewritten below.
		String fileUrl = url;
		String name = url.replaceAll("[?#].*", "").replaceAll(".*/", "");
		String suffix = name.contains(".") ? name.substring(name.lastIndexOf(".")).toLowerCase() : "";

		if(! url.startsWith("http://")) {
			url = URI.create(refer).resolve(url).toString();
		}
		
		Log.d("Parser", CommonParser.class.getName() + ",ImageUrl:" + url);
		String file = null;
		// The target is <book dir><bookId>/contents/<chapterSeq>_<index><suffix>, so book 12,
		// chapter 3, first image, ".jpg" gives ".../12/contents/3_0.jpg". If getSdBookPath throws
		// an Error, a fixed path under /sdcard with the same layout is used instead.
		try {
			file = Constants.getSdBookPath() + bookId + "/contents/" + chapterSeq + "_" + index + suffix;
		} catch (Error e) {
			file = "/sdcard/mybook66/books/" + bookId + "/contents/" + chapterSeq + "_" + index + suffix;
		}
		
		HttpGet get = new HttpGet(url);
		// Sites flagged in mNoNeedReferer get no Referer; all others send the chapter page URL.
		if(! mNoNeedReferer.get(mSiteId)) {
			get.addHeader("Referer", refer);
		}
		
		// fileUrl is the unresolved URL and file the local target, while the HTTP request itself
		// uses the resolved URL.
		return new SubRequest(get, fileUrl, file);
	}

}
