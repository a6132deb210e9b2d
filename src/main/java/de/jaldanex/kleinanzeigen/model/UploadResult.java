package de.jaldanex.kleinanzeigen.model;

import java.io.Serializable;

/**
 * Outcome of one upload attempt. Which of message, token, captcha and verification URL get set is
 * up to the caller.
 */
public class UploadResult implements Serializable {

	private String message;

	private String token;

	private String captchaUrl;

	private String verificationUrl;

	private byte[] rawBody;

	private UploadStatus status;

	public byte[] getRawBody() {
		return rawBody;
	}

	public String getVerificationUrl() {
		return verificationUrl;
	}

	public String getCaptchaUrl() {
		return captchaUrl;
	}

	public String getToken() {
		return token;
	}

	public String getMessage() {
		return message;
	}

	public UploadStatus getStatus() {
		return status;
	}

	public void setRawBody(byte[] rawBody) {
		this.rawBody = rawBody;
	}

	public void setVerificationUrl(String verificationUrl) {
		this.verificationUrl = verificationUrl;
	}

	public void setCaptchaUrl(String captchaUrl) {
		this.captchaUrl = captchaUrl;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setMessage(String message) {
		this.message = message;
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
	 * The errorMessage argument is stored as the token, not as captchaUrl or verificationUrl.
	 */
	public UploadResult(UploadStatus status, String errorMessage) {
		this.status = status;
		this.token = errorMessage;
	}

}
