/*
 * Appends a fixed start of 0 and a page size of 4 to a base URL.
 */
package com.ralverio.video.atv.psv.recommendations.query;

public class UrlBuilder {

	private String pageSize;

	public UrlBuilder() {
		this.pageSize = "4";
	}
	
	public String buildUrl(String url) {
		return url + "?start=" + "0" + "&size=" + pageSize;
	}
}
