package com.selbenix;

/**
 * Holds the properties of one file entry, as listFiles reads them from the server.
 */
public class FileInfo {
	private String id;

	private String name;

	private boolean image;

	private String lastModified;

	private String iconUrl;

	/**
	 * 0 for a directory.
	 */
	private long size;

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setImage(boolean image) {
		this.image = image;
	}

	public boolean isImage() {
		return image;
	}

	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	public String getLastModified() {
		return lastModified;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getSize() {
		return size;
	}

}
