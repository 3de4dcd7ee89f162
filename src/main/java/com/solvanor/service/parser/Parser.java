package com.solvanor.service.parser;

import android.os.Bundle;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Base of the chapter parsers. The reader downloads getRequest(url), then calls parse from
 * step 0, running the sub-requests of each result before the next step, until the next step
 * is -1 (done) or -2 (failed).
 */
public abstract class Parser {

	protected int mSiteId;

	public Parser(int siteId) {
		mSiteId = siteId;
	}

	public abstract HttpUriRequest getRequest(String url);

	/** Milliseconds to wait before each download from the site. */
	public abstract int getInterval(int siteId);

	/**
	 * The reader picks the parser whose list holds the site's id.
	 */
	public abstract int[] getSiteIds();

	public abstract int getVersion();

	/**
	 * info is the same Bundle for every step of one chapter, so a step can leave values there for
	 * the next one.
	 */
	public abstract ResultBundle parse(String content, int step, Bundle info) throws Exception;
}
