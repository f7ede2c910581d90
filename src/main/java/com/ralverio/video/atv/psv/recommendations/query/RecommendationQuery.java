/*
 * Holds one query string, read and replaced through a plain getter and setter.
 */
package com.ralverio.video.atv.psv.recommendations.query;

public class RecommendationQuery {

	private String query;

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}
}
