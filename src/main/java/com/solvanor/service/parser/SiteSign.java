package com.solvanor.service.parser;

/**
 * A site's marks: the regex whose first match is the chapter's block, and the regex of the
 * site's marks and ads to remove from it (may be "").
 */
public class SiteSign {

	private String mContentReg;
	private String mNeedDelete;

	/**
	 * Both are kept as given; neither regex is compiled or checked here.
	 */
	public SiteSign(String contentReg, String needDelete) {
		mContentReg = contentReg;
		mNeedDelete = needDelete;
	}

	public String getContentReg() {
		return mContentReg;
	}

	public String getNeedDelete() {
		return mNeedDelete;
	}
}
