package de.jaldanex.kleinanzeigen.model;

import java.io.Serializable;

/**
 * Outcome of one upload attempt. Which of ad URL, error message, captcha URL and captcha challenge
 * get set is up to the caller.
 */
public class UploadResult implements Serializable {

	private String adUrl;

	private String errorMessage;

	private String captchaUrl;

	private String captchaChallenge;

	private byte[] captchaImage;

	private UploadStatus status;

	public byte[] getCaptchaImage() {
		return captchaImage;
	}

	public String getCaptchaChallenge() {
		return captchaChallenge;
	}

	public String getCaptchaUrl() {
		return captchaUrl;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getAdUrl() {
		return adUrl;
	}

	public UploadStatus getStatus() {
		return status;
	}

	public void setCaptchaImage(byte[] captchaImage) {
		this.captchaImage = captchaImage;
	}

	public void setCaptchaChallenge(String captchaChallenge) {
		this.captchaChallenge = captchaChallenge;
	}

	public void setCaptchaUrl(String captchaUrl) {
		this.captchaUrl = captchaUrl;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setAdUrl(String adUrl) {
		this.adUrl = adUrl;
	}

	public void setStatus(UploadStatus status) {
		this.status = status;
	}

	public static enum UploadStatus {
		OK, VERIFICATION, ERROR, UNKNOWN, ABORTED, CAPTCHA
	}

	public UploadResult(UploadStatus status) {
		this.status = status;
	}

	/**
	 * The errorMessage argument is stored as the error message, not as captchaUrl or captchaChallenge.
	 */
	public UploadResult(UploadStatus status, String errorMessage) {
		this.status = status;
		this.errorMessage = errorMessage;
	}

}
