/*
 * Holds one link preview as plain data: every field has a getter and setter pair, nothing is
 * checked or derived, so null strings and a type of 0 pass through unchanged.
 */
package com.ba.mobile.android.primo.api.account3;

/**
 * Link preview of a chat message (type, title, description, link and thumbnail), kept with the
 * message in the chat history.
 */
public class EmbedlyResponse {

	/**
	 * type is a plain int, so an unset type reads as 0; no values for it are defined here.
	 */
	private int type;
	private String title;
	private String description;
	private String link;
	private String thumbnailUrl;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}
}
