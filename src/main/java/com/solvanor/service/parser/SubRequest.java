package com.solvanor.service.parser;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * A download that a parse step asks for. The caller saves it to fileName and puts url → the
 * saved path into the "bundleToReplace" Bundle; without a file name the downloaded text is the
 * next step's content.
 */
public class SubRequest {

	private HttpUriRequest mRequest;
	/**
	 * The key in bundleToReplace. It can be the page's relative link, such as /pics/p1.jpg, while
	 * the request holds the absolute URL.
	 */
	private String mUrl;
	private String mFileName;

	public SubRequest(HttpUriRequest request, String url, String fileName) {
		mRequest = request;
		mUrl = url;
		mFileName = fileName;
	}

	public HttpUriRequest getRequest() {
		return mRequest;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getFileName() {
		return mFileName;
	}
}
