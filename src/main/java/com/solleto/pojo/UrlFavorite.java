package com.solleto.pojo;

/**
 * A site on the navigation page. icon is the path of its saved favicon, possibly "".
 */
public class UrlFavorite {
	private int id;
	private String name;
	private String url;
	private String icon;

	public UrlFavorite() {
		this.id = -1;
		this.name = "";
		this.url = "";
		this.icon = "";
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
}
