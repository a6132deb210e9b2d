/*
 * Records one image for an ad: the thumbnail and the original as URLs and as raw bytes, two
 * platform id strings, and the exception if preparing the image failed. uploadedTo tracks, per
 * platform, whether the image was sent there, so callers can check isUploadedTo before sending it
 * again.
 */
package de.jaldanex.kleinanzeigen.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;

public class UploadedImage implements Serializable {
	@Override
	public String toString() {
		// Prints every byte of both binaries via Arrays.toString, so the text grows with the image
		// size.
		return "UploadedImage [mThumbnailUrl=" + thumbnailUrl + ", mOriginalUrl=" + originalUrl + ", mQuokaId="
				+ quokaId + ", mQuokaHash=" + quokaHash + ", mThumbnailBinary=" + Arrays.toString(thumbnailBinary) + ", mOriginalBinary="
				+ Arrays.toString(originalBinary) + ", mException=" + exception + "]";
	}

	private String thumbnailUrl;
	private String originalUrl;
	private String quokaId;
	private String quokaHash;
	
	private byte[] thumbnailBinary;

	private byte[] originalBinary;
	
	private HashMap<Platform, Boolean> uploadedTo = new HashMap<Platform, Boolean>();
	
	private Exception exception;

	public UploadedImage() {}

	/**
	 * A failed image keeps only the exception; all URLs and binaries stay null.
	 */
	public UploadedImage(Exception exception) {
		this.exception = exception;
	}

	public Exception getException() {
		return exception;
	}

	public byte[] getOriginalBinary() {
		return originalBinary;
	}

	public String getOriginalUrl() {
		return originalUrl;
	}

	public String getQuokaHash() {
		return quokaHash;
	}

	public String getQuokaId() {
		return quokaId;
	}

	public byte[] getThumbnailBinary() {
		return thumbnailBinary;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
	
	public boolean isUploadedTo(Platform platform) {
		// Using equals on Boolean.TRUE makes a missing entry read as false.
		return Boolean.TRUE.equals(uploadedTo.get(platform));
	}

	public void setOriginalBinary(byte[] binary) {
		this.originalBinary = binary;
	}

	public void setOriginalUrl(String originalUrl) {
		this.originalUrl = originalUrl;
	}

	public void setQuokaHash(String quokaHash) {
		this.quokaHash = quokaHash;
	}

	public void setQuokaId(String quokaId) {
		this.quokaId = quokaId;
	}

	public void setThumbnailBinary(byte[] thumbnailBinary) {
		this.thumbnailBinary = thumbnailBinary;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public void markUploadedTo(Platform platform) {
		// No code here clears an entry, so once marked, a platform stays uploaded for this object.
		uploadedTo.put(platform, Boolean.TRUE);
	}

}
