/*
 * Holds one recommendation from the feed as plain fields with setters; the service reads the
 * title, URL, image URL and description back to build a card.
 */
package com.ralverio.video.atv.psv.recommendations.query;

/**
 * One feed item as RecommendationParser reads it; the service adds the description and posts
 * a card from it. Fields the feed does not carry stay null.
 */
public class Recommendation {

	private String id;
	private String title;
	private String subtitle;
	private String bucket;
	private String url;
	private String imageUrl;
	private String description;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public void setBucket(String bucket) {
		this.bucket = bucket;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
