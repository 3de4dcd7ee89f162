/*
 * Reads a chapter from a JSON response whose "result" field holds the text and returns it as the
 * chapter content in a single step. parse accepts only step 0, and the ResultBundle carries no
 * sub-requests; its state is -1 on success or on a missing result and -2 when the body is not
 * valid JSON.
 */
package com.solvanor.service.parser.parsers;

import android.os.Bundle;
import android.util.Log;

import com.solvanor.service.parser.Parser;
import com.solvanor.service.parser.ResultBundle;
import com.solvanor.service.parser.util.ParserStrUtil;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class DuXiaoShuoParser extends Parser {

	private static final int PARSER_VERSION = 0x1;
	
	public static final int SITE_ID_DUXIAOSHUO = 36; 
	
	private static final int[] SITE_IDS = {SITE_ID_DUXIAOSHUO}; 
	
	public DuXiaoShuoParser(int siteId){
		super(siteId);
	}

	/**
	 * Requests carry no extra headers, and getInterval reports 0 for every site.
	 */
	public HttpUriRequest getRequest(String url) {
		return new HttpGet(url);
	}

	public int getInterval(int siteId) {
		return 0;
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
	public ResultBundle parse(String content, int step, Bundle infoList)
			throws Exception {
		ResultBundle ret = null;

		switch (step) {	
		case 0:
			ret = firstHandle(content, infoList);
			break;
		default:
			throw new IllegalArgumentException();
		}
		return ret;
	}
	
	private ResultBundle firstHandle(String data,Bundle chapterInfo){
		    //章节内容html
		    String html = "";
		    //状态码：JSON解析失败时为-2
		    int state = -1;
		    
			try {
				JSONObject jsnObj = new JSONObject(data);
				// A missing or empty "result" leaves html empty while state stays -1.
				String resultContent = jsnObj.optString("result",null);
				if(!ParserStrUtil.isNullOrEmpty(resultContent)){
					//合并连续的换行
					html = resultContent.replaceAll("[\\r\\n]+", "\n"); 
					 Log.d("service","html content is:"+html);
				}
				
			}  
			catch (JSONException e) {
				e.printStackTrace();
				state = -2;
			}
			
		return new ResultBundle(html,null,chapterInfo,state);
		
	}

}
