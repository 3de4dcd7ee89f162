package com.solvanor.service.parser;

import android.os.Bundle;

import java.util.List;

/**
 * What one parse step gives back: the text, the downloads to run before the next step, and the
 * next step (0 or more: run the sub-requests, then parse that step; -1: done; -2: failed).
 */
public class ResultBundle {

	private String mContent;
	/**
	 * Read only when the next step is 0 or more.
	 */
	private List<SubRequest> mSubRequests;
	private int mNextStep;

	/** bundle is the info Bundle that the caller handed to parse, and so already holds. */
	public ResultBundle(String content, List<SubRequest> subRequests, Bundle bundle, int nextStep) {
		mContent = content;
		mSubRequests = subRequests;
		mNextStep = nextStep;
	}

	public String getContent() {
		return mContent;
	}

	public List<SubRequest> getSubRequests() {
		return mSubRequests;
	}

	public int getNextStep() {
		return mNextStep;
	}
}
