/*
 * Logs into a classifieds site over HTTP, uploads ad images, submits ads, and lists, deletes and
 * toggles the user's ads by posting forms and matching the returned HTML or JSON against
 * configurable regex patterns. All URLs, form keys and patterns are static fields filled by
 * updateConfig: first from ParserConfig in the constructor, then again whenever a PropertiesHolder
 * event arrives through EventBus. One shared instance holds the login flag, the login time and a
 * CSRF token scraped during login. It sends every request through the inherited httpClient and
 * httpContext, so cookies carry over from login to later calls. Methods that need a session log in
 * again once isLoggedIn reports the nine-minute window has passed, and pages that match no known
 * pattern are saved as timestamped debug files.
 */
package de.jaldanex.kleinanzeigen.category;

import android.content.Context;
import android.text.Html;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import de.jaldanex.kleinanzeigen.exception.ConfigException;
import de.jaldanex.kleinanzeigen.exception.GeneralException;
import de.jaldanex.kleinanzeigen.exception.LoadException;
import de.jaldanex.kleinanzeigen.exception.NetworkException;
import de.jaldanex.kleinanzeigen.exception.RequestException;
import de.jaldanex.kleinanzeigen.exception.ServiceException;
import de.jaldanex.kleinanzeigen.exception.ServiceUnavailableException;
import de.jaldanex.kleinanzeigen.model.AdDraft;
import de.jaldanex.kleinanzeigen.model.AdForm;
import de.jaldanex.kleinanzeigen.model.AdState;
import de.jaldanex.kleinanzeigen.model.AdditionalField;
import de.jaldanex.kleinanzeigen.model.Category;
import de.jaldanex.kleinanzeigen.model.Platform;
import de.jaldanex.kleinanzeigen.model.PriceType;
import de.jaldanex.kleinanzeigen.model.SellerType;
import de.jaldanex.kleinanzeigen.model.UploadResult;
import de.jaldanex.kleinanzeigen.model.UploadedImage;
import de.jaldanex.kleinanzeigen.storage.ParserConfig;
import de.jaldanex.kleinanzeigen.storage.PropertiesHolder;
import de.jaldanex.kleinanzeigen.util.FileUtils;
import de.jaldanex.kleinanzeigen.util.IndexCallback;
import timber.log.Timber;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Implements the SearchApi operations on top of the inherited HTTP client, so callers can use this
 * platform's client through that interface.
 */
public class EbayWebClient extends WebClient implements SearchApi {

	/**
	 * Builds the timestamp part of debug file names, giving names of the form
	 * prefix_yyyy-MM-dd_HH-mm-ss.html; one formatter is shared by all debug writes.
	 */
	private static final SimpleDateFormat debugFileDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static EbayWebClient instance;

	/**
	 * Set by prepareSession after its first successful request; while true, prepareSession sends
	 * nothing.
	 */
	private boolean sessionReady = false;
	/**
	 * Holds group 1 of loginMobileIdPattern from the last login-init page that matched. It is sent
	 * in the submit form and in the upload, delete and toggle headers. It stays null until a login
	 * page matches, and a later page that does not match keeps the previous value.
	 */
	private String csrfToken;

	/**
	 * Only meaningful together with loginTimeMillis; isLoggedIn needs both.
	 */
	private boolean loggedIn = false;
	/**
	 * Set when a login succeeds and again after each successful image upload, which restarts the
	 * nine-minute window.
	 */
	private long loginTimeMillis = 0;

	/**
	 * The configuration is applied before registering on EventBus, so a sticky PropertiesHolder
	 * that is already posted, and is delivered on registration, overrides the values loaded from
	 * ParserConfig.
	 */
	private EbayWebClient(final Context context) {
		super(context);
		httpClient.setCookieStore(new DelegatingCookieStore(new BasicCookieStore()));
		updateConfig(ParserConfig.getInstance(context).getProperties());
		EventBus.getDefault().register(this);
	}

	/**
	 * The context is used only on the first call; later calls return the existing instance
	 * whatever context they pass.
	 */
	public static EbayWebClient getInstance(final Context context) {
		if (instance == null) {
			instance = new EbayWebClient(context);
		}
		return instance;
	}

	// opens the create-offer page once so the session cookies are set
	private void prepareSession() throws IOException {
		if (sessionReady) {
			return;
		}

		// Only the cookies set by this response are needed, so the body is never read.
		final HttpGet getCreateOffer = new HttpGet(createOfferUrl);
		httpClient.execute(getCreateOffer, httpContext);
		// Aborting releases the connection without consuming the unread body.
		getCreateOffer.abort();
		// Set only after execute returns; if it throws IOException the flag stays false, so the
		// next call tries again.
		sessionReady = true;
	}

	/**
	 * These three patterns are compiled in updateConfig and stay null until it runs.
	 * loginMobileIdPattern serves both CSRF extraction and the mobile login id.
	 */
	private static Pattern loginMobileIdPattern = null;
	private static Pattern loginSuccessPattern = null;
	private static Pattern loginErrorPattern = null;

	/**
	 * Leaves csrfToken unchanged when the page has no match.
	 */
	private void extractCsrfToken(final String response) {
		final Matcher matcher = loginMobileIdPattern.matcher(response);
		if (matcher.find()) {
			csrfToken = matcher.group(1);
		}
	}

	/**
	 * Runs the desktop login and returns the text of its response page. It fetches the login-init
	 * page to get cookies and the CSRF token, posts the credentials with that token, and
	 * classifies the reply. It then tries the mobile login and copies all cookies into the
	 * platform CookieManager. Every IOException, including UnsupportedEncodingException and
	 * ClientProtocolException, is rethrown as ConfigException.
	 */
	private String loginWithCredentials(final String user, final String password, final IndexCallback callback) throws ConfigException, GeneralException {
		try {
			final HttpGet getLoginInit = new HttpGet(loginInitCookiesUrl);
			// Sends the login page as Referer along with the init request.
			getLoginInit.setHeader("referer", "https://www.ebay-kleinanzeigen.de/m-einloggen.html");
			final String pageLogin = readUtf8Text(getLoginInit, httpClient.execute(getLoginInit, httpContext), callback);
			// This token must be read before the POST is built, because the form below includes it
			// under csrfKey.
			extractCsrfToken(pageLogin);

			// The form has four fields: the CSRF token, the user name, the password, and a target
			// URL taken from the configuration.
			final HttpPost postLogin = new HttpPost(loginPostUrl);
			final List<NameValuePair> postLoginFields = new ArrayList<NameValuePair>();
			postLoginFields.add(new BasicNameValuePair(csrfKey, csrfToken));
			postLoginFields.add(new BasicNameValuePair(loginUsernameKey, user));
			postLoginFields.add(new BasicNameValuePair(loginPasswordKey, password));
			postLoginFields.add(new BasicNameValuePair(loginTargetUrlKey, loginTargetUrlDefault));
			postLogin.setEntity(new UrlEncodedFormEntity(postLoginFields, "UTF-8"));
			final HttpResponse loginResponse = httpClient.execute(postLogin, httpContext);
			final String loginResponseText = readUtf8Text(postLogin, loginResponse, callback);
			// The error pattern is checked first, so a page that matches both the error and the
			// success pattern counts as a failed login. Group 1 becomes the exception message.
			final Matcher matcherError = loginErrorPattern.matcher(loginResponseText);
			if (matcherError.find()) {
				loggedIn = false;
				throw new ConfigException(matcherError.group(1));
			} else {
				// A page that matches neither pattern leaves loggedIn false, is saved as a debug
				// file, and ends the login with a ConfigException.
				loggedIn = loginSuccessPattern.matcher(loginResponseText).find();
				if (!loggedIn) {
					FileUtils.writeDebugFile("ebay_login_unknown_" + debugFileDateFormat.format(new Date()) + ".html",
							loginResponseText);
					throw new ConfigException("Login Status konnte nicht ermittelt werden");
				}
				// Starts the nine-minute window that isLoggedIn checks.
				loginTimeMillis = System.currentTimeMillis();

				// The boolean result is ignored. A failed mobile login is only logged and does not
				// fail this login, but a GeneralException from it still propagates.
				loginMobile(user, password, callback);

				// hand the session cookies over to the WebView
				final List<Cookie> cookies = httpClient.getCookieStore().getCookies();
				// Each cookie becomes a string of the form name=value; domain=D and is set under
				// its own domain. For example, a cookie a with value b on domain .host.tld gives
				// "a=b; domain=.host.tld". A sync follows each cookie.
				if (!cookies.isEmpty()) {
					final CookieManager manager = CookieManager.getInstance();
					for (final Cookie cookie : cookies) {
						final String s = cookie.getName() + "=" + cookie.getValue() + "; domain="
								+ cookie.getDomain();
						manager.setCookie(cookie.getDomain(), s);
						CookieSyncManager.getInstance().sync();
					}
				}
				return loginResponseText;
			}
		} catch (final UnsupportedEncodingException exception) {
			throw new ConfigException(exception.getMessage(), exception);
		} catch (final ClientProtocolException exception) {
			throw new ConfigException(exception.getMessage(), exception);
		} catch (final IOException exception) {
			throw new ConfigException(exception.getMessage(), exception);
		}
	}

	/**
	 * Fetches the mobile login page, reads the id from group 1 of loginMobileIdPattern, and posts
	 * the user, password and that id. True only means the POST completed, because the response
	 * body is read but never checked. A page without an id is saved as a debug file and gives
	 * false, and an IOException is logged and gives false.
	 */
	private boolean loginMobile(final String user, final String password, final IndexCallback callback) throws GeneralException {
		try {
			final HttpGet getLoginInit = new HttpGet(loginMobileInitUrl);
			final String pageLogin = readUtf8Text(getLoginInit, httpClient.execute(getLoginInit, httpContext), callback);
			final Matcher matcherId = loginMobileIdPattern.matcher(pageLogin);
			if (matcherId.find()) {
				final HttpPost postLogin = new HttpPost(loginMobilePostUrl);
				final List<NameValuePair> postLoginFields = new ArrayList<NameValuePair>();
				postLoginFields.add(new BasicNameValuePair(loginMobileUsernameKey, user));
				postLoginFields.add(new BasicNameValuePair(loginMobilePasswordKey, password));
				postLoginFields.add(new BasicNameValuePair(loginMobileCsrfIdKey, matcherId.group(1)));

				postLogin.setEntity(new UrlEncodedFormEntity(postLoginFields, "UTF-8"));
				final HttpResponse loginResponse = httpClient.execute(postLogin, httpContext);

				// The body is read to consume the response and free the connection; its content is
				// discarded.
				readUtf8Text(postLogin, loginResponse, callback);
				Timber.d("Logged in mobile");
				return true;
			} else {
				FileUtils.writeDebugFile("ebay_login_mobile_unknown_" + debugFileDateFormat.format(new Date()) + ".html",
						pageLogin);
				Timber.d("Logged in failed, no ID");
				return false;
			}
		} catch (final IOException exception) {
			Timber.e(exception, "Mobile login failed");
			return false;
		}
	}

	/**
	 * A successful upload shows the session is alive, so its minutes count from now.
	 */
	private void afterImageUpload() {
		loginTimeMillis = System.currentTimeMillis();
	}

	/**
	 * Fills the image's URLs from the upload JSON and returns the same object. A status equal to
	 * jsonOkValue, ignoring case, takes the X-large URL as the original and the CPS URL as the
	 * thumbnail. Any other status throws with the server's error message. A missing key raises
	 * JSONException, which saves the response as a debug file and throws
	 * ServiceUnavailableException.
	 */
	private UploadedImage applyUploadResponse(final UploadedImage image, final String responseText)
			throws ServiceUnavailableException {
		try {
			final JSONObject container = new JSONObject(responseText);
			final String status = container.getString(jsonStatusKey);
			if (jsonOkValue.equalsIgnoreCase(status)) {
				// The values are trimmed before they are stored, so a whitespace-only URL fails
				// the emptiness check below.
				image.setOriginalUrl(container.getString(jsonXLargeUrlKey).trim());
				image.setThumbnailUrl(container.getString(jsonCpsUrlKey).trim());
				if (image.getOriginalUrl() == null || image.getOriginalUrl().trim().length() == 0
						|| image.getThumbnailUrl() == null || image.getThumbnailUrl().trim().length() == 0) {
					FileUtils.writeDebugFile("ebay_upload_img_unknown_" + debugFileDateFormat.format(new Date()) + ".html",
							responseText);
					throw new ServiceUnavailableException("Fehlerhafte Server-Antwort! " + responseText);
				}
				// The session timer is refreshed before the image is marked as uploaded to the
				// platform.
				afterImageUpload();
				image.markUploadedTo(Platform.EBAY);
				return image;
			} else {
				// Reading the error message can itself throw JSONException when the key is
				// missing; that falls into the catch below.
				throw new ServiceUnavailableException(container.getString(jsonErrMsgKey));
			}
		} catch (final JSONException exception) {
			FileUtils.writeDebugFile("ebay_upload_img_unknown_" + debugFileDateFormat.format(new Date()) + ".html",
					responseText);
			throw new ServiceUnavailableException(
					"Fehlerhafte Server-Antwort! [" + exception.getMessage() + "] " + responseText);
		}
	}

	public boolean isLoggedIn() {
		// 1000 * 60 * 9 = 540,000 ms, or nine minutes. After a login at time t, a check at t +
		// 8:59 returns true and one at t + 9:00 returns false.
		return loggedIn && (System.currentTimeMillis() - loginTimeMillis) < (1000 * 60 * 9);
	}

	/**
	 * Replaces every URL, key and pattern from the given properties. It is synchronized on the
	 * instance but writes static fields. A missing key gives null from getProperty, and for
	 * pattern keys Pattern.compile(null) throws NullPointerException. In that case the fields
	 * assigned before the failing line keep their new values and the rest keep their old ones.
	 */
	public synchronized void updateConfig(final Properties config) {
		loginInitCookiesUrl = config.getProperty("EBAY_URL_LOGIN_INIT_COOKIES");
		loginPostUrl = config.getProperty("EBAY_URL_LOGIN_POST");
		loginMobileInitUrl = config.getProperty("EBAY_URL_LOGIN_MOB_INIT");
		loginMobilePostUrl = config.getProperty("EBAY_URL_LOGIN_MOB_POST");

		loginUsernameKey = config.getProperty("EBAY_POST_KEY_LOGIN_USERNAME");
		loginPasswordKey = config.getProperty("EBAY_POST_KEY_LOGIN_PASSWORD");
		loginMobileUsernameKey = config.getProperty("EBAY_POST_KEY_LOGIN_MOB_USERNAME");
		loginMobilePasswordKey = config.getProperty("EBAY_POST_KEY_LOGIN_MOB_PASSWORD");
		loginMobileCsrfIdKey = config.getProperty("EBAY_POST_KEY_LOGIN_MOB_CSRF_ID");

		loginTargetUrlKey = config.getProperty("EBAY_POST_KEY_LOGIN_TARGETURL");
		loginTargetUrlDefault = config.getProperty("EBAY_POST_KEY_LOGIN_TARGETURL_DEFAULT");

		// DOTALL lets "." match line breaks, so a pattern can span several lines of HTML.
		// CASE_INSENSITIVE ignores letter case in tags and attributes.
		loginMobileIdPattern = Pattern.compile(config.getProperty("EBAY_PATTERN_LOGIN_MOB_INIT_ID"),
				Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
		loginErrorPattern = Pattern.compile(config.getProperty("EBAY_PATTERN_LOGIN_ERROR"),
				Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
		loginSuccessPattern = Pattern.compile(config.getProperty("EBAY_PATTERN_LOGIN_SUCCESS"),
				Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

		manageItemViewUrl = config.getProperty("EBAY_URL_MANAGE_ITEM_VIEW");
		deleteItemUrl = config.getProperty("EBAY_URL_MANAGE_ITEM_DELETE");
		myItemsUrl = config.getProperty("EBAY_URL_MY_ITEMS");
		deactivateItemUrl = config.getProperty("EBAY_URL_DEACTIVATE_ITEM");
		activateItemUrl = config.getProperty("EBAY_URL_ACTIVATE_ITEM");
		manageItemPattern = Pattern.compile(config.getProperty("EBAY_PATTERN_MANAGE_ITEM"),
				Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
		manageItemImgPattern = Pattern.compile(config.getProperty("EBAY_PATTERN_MANAGE_ITEM_IMG"),
				Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
		manageItemIdTitlePattern = Pattern.compile(config.getProperty("EBAY_PATTERN_MANAGE_ITEM_ID_AND_TITLE"),
				Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
		manageItemIdTitleOldPattern = Pattern.compile(config.getProperty("EBAY_PATTERN_MANAGE_ITEM_ID_AND_TITLE_OLD"),
				Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
		manageItemCategoryPattern = Pattern.compile(config.getProperty("EBAY_PATTERN_MANAGE_ITEM_CATEGORY"),
				Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
		priceVbAndTypePattern = Pattern.compile(config.getProperty("EBAY_PATTERN_MANAGE_ITEM_PRICEVB_AND_TYPE"),
				Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
		priceFixAndTypePattern = Pattern.compile(config.getProperty("EBAY_PATTERN_MANAGE_ITEM_PRICEFIX_AND_TYPE"),
				Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
		priceFreeAndTypePattern = Pattern.compile(config.getProperty("EBAY_PATTERN_MANAGE_ITEM_PRICEFREE_AND_TYPE"),
				Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
		manageItemVisitsPattern = Pattern.compile(config.getProperty("EBAY_PATTERN_MANAGE_ITEM_VISITS"),
				Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
		manageItemPausedPattern = Pattern.compile(config.getProperty("EBAY_PATTERN_MANAGE_ITEM_PAUSED"),
				Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

		// Overwrites the built-in default pattern declared with the fields.
		manageItemUnderReviewPattern = Pattern
				.compile(config.getProperty("EBAY_PATTERN_MANAGE_ITEM_UNDER_REVIEW"),
						Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
		deleteItemSuccessPattern = Pattern.compile(config.getProperty("EBAY_PATTERN_DELETE_ITEM_SUCCESS"),
				Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

		postFilenameKey = config.getProperty("EBAY_POST_KEY_FILENAME");
		postFileKey = config.getProperty("EBAY_POST_KEY_FILE");
		showLocationKey = config.getProperty("EBAY_POST_KEY_SHOW_LOCATION");
		showLocation2Key = config.getProperty("EBAY_POST_KEY_SHOW_LOCATION2");
		adTypeKey = config.getProperty("EBAY_POST_KEY_AD_TYPE");
		catIdKey = config.getProperty("EBAY_POST_KEY_CAT_ID");
		descriptionKey = config.getProperty("EBAY_POST_KEY_DESCRIPTION");
		emailKey = config.getProperty("EBAY_POST_KEY_EMAIL");
		galleryImgIndexKey = config.getProperty("EBAY_POST_KEY_GALLERY_IMG_INDEX");
		houseNrKey = config.getProperty("EBAY_POST_KEY_HOUSE_NR");
		imagesKey = config.getProperty("EBAY_POST_KEY_IMAGES");
		imprintKey = config.getProperty("EBAY_POST_KEY_IMPRINT");
		config.getProperty("EBAY_POST_KEY_LATITUDE");
		config.getProperty("EBAY_POST_KEY_LOCATION_ID");
		config.getProperty("EBAY_POST_KEY_LONGITUDE");
		nicknameKey = config.getProperty("EBAY_POST_KEY_NICKNAME");
		phoneKey = config.getProperty("EBAY_POST_KEY_PHONE");
		posterTypeKey = config.getProperty("EBAY_POST_KEY_POSTER_TYPE");
		priceKey = config.getProperty("EBAY_POST_KEY_PRICE");
		priceTypeKey = config.getProperty("EBAY_POST_KEY_PRICE_TYPE");
		streetNameKey = config.getProperty("EBAY_POST_KEY_STREET_NAME");
		titleKey = config.getProperty("EBAY_POST_KEY_TITLE");
		zipCodeKey = config.getProperty("EBAY_POST_KEY_ZIP_CODE");
		passwordKey = config.getProperty("EBAY_POST_KEY_PASSWORD");
		recaptchaResponseKey = config.getProperty("EBAY_POST_KEY_RECAPTCHA_RESPONSE");
		recaptchaChallengeKey = config.getProperty("EBAY_POST_KEY_RECAPTCHA_CHALLENGE");
		// Names the form field that carries csrfToken in the login and submit forms.
		csrfKey = config.getProperty("EBAY_POST_KEY_CSRF");

		uploadImageUrl = config.getProperty("EBAY_URL_UPLOAD_IMAGE");

		// The status value that applyUploadResponse treats as success, compared ignoring case.
		jsonOkValue = config.getProperty("EBAY_JSON_VALUE_OK");

		jsonXLargeUrlKey = config.getProperty("EBAY_JSON_KEY_X_LARGE_URL");
		jsonCpsUrlKey = config.getProperty("EBAY_JSON_KEY_CPS_URL");
		jsonErrMsgKey = config.getProperty("EBAY_JSON_KEY_ERRMSG");
		jsonStatusKey = config.getProperty("EBAY_JSON_KEY_STATUS");

		createOfferUrl = config.getProperty("EBAY_URL_CREATE_OFFER");
		submitOfferUrl = config.getProperty("EBAY_URL_SUBMIT_OFFER");
		confirmOfferUrl = config.getProperty("EBAY_URL_CONFIRM_OFFER");

		captchaChallengeUrl = config.getProperty("EBAY_URL_CAPTCHA_CHALLENGE");
		captchaImgUrl = config.getProperty("EBAY_URL_CAPTCHA_IMG");
		showAdUrl = config.getProperty("EBAY_URL_SHOW_AD");

		emailVerificationPattern = Pattern.compile(config.getProperty("EBAY_PATTERN_EMAIL_VERIFICATION"),
				Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

		submitSuccessPattern = Pattern.compile(config.getProperty("EBAY_PATTERN_SUBMIT_SUCCESS"),
				Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
		submitErrorsPattern = Pattern.compile(config.getProperty("EBAY_PATTERN_SUBMIT_ERRORS"),
				Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

		recaptchaIdPattern = Pattern.compile(config.getProperty("EBAY_PATTERN_RECAPTCHA_ID"),
				Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
		recaptchaChallengePattern = Pattern.compile(config.getProperty("EBAY_PATTERN_RECAPTCHA_CHALLANGE"),
				Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
		showAdUrlPattern = Pattern.compile(config.getProperty("EBAY_PATTERN_SHOW_AD_URL"),
				Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

		Timber.d("%s: Parser update received!", getClass().getSimpleName());
	}

	/**
	 * Like the fields below, it is assigned in updateConfig and shared across instances.
	 */
	public static String loginInitCookiesUrl = null;

	private static String loginPostUrl = null;
	private static String loginMobileInitUrl = null;
	private static String loginMobilePostUrl = null;

	private static String loginUsernameKey = null;
	private static String loginPasswordKey = null;
	private static String loginMobileUsernameKey;
	private static String loginMobilePasswordKey;
	private static String loginMobileCsrfIdKey;
	private static String loginTargetUrlKey = null;
	private static String loginTargetUrlDefault = null;

	private static Pattern manageItemPattern = null;
	private static Pattern manageItemImgPattern = null;
	private static Pattern manageItemIdTitlePattern = null;
	private static Pattern manageItemIdTitleOldPattern = null;
	private static String manageItemViewUrl = null;
	private static Pattern manageItemCategoryPattern = null;
	private static Pattern priceVbAndTypePattern = null;
	private static Pattern priceFixAndTypePattern = null;
	private static Pattern priceFreeAndTypePattern = null;
	private static Pattern manageItemVisitsPattern = null;
	private static Pattern manageItemPausedPattern = null;
	/**
	 * Default used until updateConfig replaces it. It matches a class attribute whose value
	 * contains adtable-ad-under-review, with any other classes before or after it.
	 */
	private static Pattern manageItemUnderReviewPattern = Pattern.compile(
			"class=\"[^\"]*adtable-ad-under-review[^\"]" + "*\"",
			Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

	private static Pattern deleteItemSuccessPattern = null;
	private static String deleteItemUrl = null;
	private static String myItemsUrl = null;
	private static String deactivateItemUrl = null;
	private static String activateItemUrl = null;

	private static String postFilenameKey = null;
	private static String postFileKey = null;
	private static String showLocationKey = null;
	private static String showLocation2Key = null;
	private static String adTypeKey = null;
	private static String catIdKey = null;
	private static String descriptionKey = null;
	private static String emailKey = null;
	private static String galleryImgIndexKey = null;
	private static String houseNrKey = null;
	private static String imagesKey = null;
	private static String imprintKey = null;

	/**
	 * The constructor's updateConfig call overwrites this default, with null if the property is
	 * absent.
	 */
	private static String nicknameKey = "nickname";
	private static String phoneKey = null;
	private static String posterTypeKey = null;
	private static String priceKey = null;
	private static String priceTypeKey = null;
	private static String streetNameKey = null;
	private static String titleKey = null;
	private static String zipCodeKey = null;
	private static String passwordKey = null;
	private static String recaptchaResponseKey = null;
	private static String recaptchaChallengeKey = null;
	private static String csrfKey = null;

	private static String jsonOkValue = null;
	private static String jsonXLargeUrlKey = null;
	private static String jsonCpsUrlKey = null;
	private static String jsonErrMsgKey = null;
	private static String jsonStatusKey = null;

	private static String uploadImageUrl = null;

	private static String createOfferUrl = null;
	private static String submitOfferUrl = null;
	private static String confirmOfferUrl = null;

	private static String captchaChallengeUrl = null;
	private static String captchaImgUrl = null;
	private static String showAdUrl = null;

	private static Pattern emailVerificationPattern = null;
	private static Pattern submitSuccessPattern = null;
	private static Pattern submitErrorsPattern = null;
	private static Pattern recaptchaIdPattern = null;
	private static Pattern recaptchaChallengePattern = null;
	private static Pattern showAdUrlPattern = null;

	/**
	 * The subscription is sticky, so the latest posted PropertiesHolder is applied at registration
	 * and on every later post.
	 */
	@Subscribe(sticky = true)
	public void onEvent(final PropertiesHolder holder) {
		updateConfig(holder.getProperties());
	}

	/**
	 * Posts a complete ad form and returns the parsed result. It logs in first only when the
	 * session is stale and a password is given. It then prepares the session, builds the form from
	 * the AdForm, and posts it to the submit or confirm URL. A result of UNKNOWN is retried once
	 * over https. Any IOException becomes a LoadException.
	 */
	public UploadResult submitAd(final AdForm ad, final String password) throws LoadException, ConfigException, GeneralException {
		try {
			// Logs in only when the session is stale and a non-empty password is given. Otherwise
			// the current cookies are relied on. The user name passed is
			// ad.getPlatformEmail(Platform.EBAY).
			if (!isLoggedIn() && password != null && password.length() > 0) {
				loginWithCredentials(ad.getPlatformEmail(Platform.EBAY), password, null);
				// Storing the password on the ad makes the checks below choose the confirm URL and
				// add passwordKey.
				ad.setPassword(password);
			}
			// Must run before the post so the create-offer cookies exist; it sends its request
			// only once per instance.
			prepareSession();
			HttpPost postAdvert;
			// A blank password posts to the submit URL. A non-blank one posts to the confirm
			// URL and also sends it under passwordKey further down.
			if (ad.getPassword() == null || ad.getPassword().trim().length() == 0) {
				postAdvert = new HttpPost(submitOfferUrl);
			} else {
				postAdvert = new HttpPost(confirmOfferUrl);
			}

			final List<NameValuePair> postFields = new ArrayList<NameValuePair>();
			// Uses the token from the last login; it is null if no login in this process found
			// one.
			postFields.add(new BasicNameValuePair(csrfKey, csrfToken));
			// showLocationKey is always "on", while showLocation2Key is added only when the map is
			// shown.
			postFields.add(new BasicNameValuePair(showLocationKey, "on"));
			if (ad.isShowMap()) {
				postFields.add(new BasicNameValuePair(showLocation2Key, "true"));
			}
			postFields.add(new BasicNameValuePair(adTypeKey, ad.getAdType().name()));
			// The level-2 category gives the main category id. The optional levels 3 and 4 below
			// post their ids under their own parameter names.
			postFields.add(new BasicNameValuePair(catIdKey, ad.getCategory(Platform.EBAY, 2).getId()));
			// The footer is appended directly with no separator; for example, "Bike" and "Footer"
			// give "BikeFooter".
			postFields.add(new BasicNameValuePair(descriptionKey, ad.getDescription() + ad.getFooter()));
			postFields.add(new BasicNameValuePair(emailKey, ad.getPlatformEmail(Platform.EBAY)));
			// Adds one imagesKey entry per image, each holding the thumbnail URL set by
			// applyUploadResponse.
			for (final UploadedImage image : ad.getImages()) {
				postFields.add(new BasicNameValuePair(imagesKey, image.getThumbnailUrl()));
			}
			postFields.add(new BasicNameValuePair(galleryImgIndexKey, ad.getGalleryImageIndex() + ""));
			if (ad.getSellerType() == SellerType.COMMERCIAL) {
				postFields.add(new BasicNameValuePair(imprintKey, ad.getImprint()));
			}
			// Prefix "030" with phone "123" sends "030/123". A blank prefix with phone "123" sends
			// "123". A blank phone sends an empty value even when a prefix is set.
			if (ad.getPhonePrefix() != null && ad.getPhone() != null && ad.getPhonePrefix().trim().length() > 0
					&& ad.getPhone().trim().length() > 0) {
				postFields.add(new BasicNameValuePair(phoneKey, ad.getPhonePrefix() + "/" + ad.getPhone()));
			} else if (ad.getPhone() != null && ad.getPhone().trim().length() > 0) {
				postFields.add(new BasicNameValuePair(phoneKey, ad.getPhone()));
			} else {
				postFields.add(new BasicNameValuePair(phoneKey, ""));
			}
			postFields.add(new BasicNameValuePair(posterTypeKey, ad.getSellerType().name()));
			// A give-away ad sends an empty price. Any other type sends the price as a decimal
			// string, for example 150 becomes "150".
			if (ad.getPriceType() == PriceType.GIVE_AWAY) {
				postFields.add(new BasicNameValuePair(priceKey, ""));
			} else {
				postFields.add(new BasicNameValuePair(priceKey, ad.getPrice() + ""));
			}
			postFields.add(new BasicNameValuePair(priceTypeKey, ad.getPriceType().name()));
			// The street field is always sent, but the house number is added only when the street
			// is not blank.
			postFields.add(new BasicNameValuePair(streetNameKey, ad.getStreet()));
			if (ad.getStreet() != null && ad.getStreet().trim().length() > 0) {
				postFields.add(new BasicNameValuePair(houseNrKey, ad.getHouseNumber()));
			}
			postFields.add(new BasicNameValuePair(titleKey, ad.getTitle()));
			postFields.add(new BasicNameValuePair(zipCodeKey, ad.getZipCode()));

			Category tempCategory = ad.getCategory(Platform.EBAY, 3);
			if (tempCategory != null) {
				postFields.add(new BasicNameValuePair(tempCategory.getPostParam(), tempCategory.getId()));
			}
			tempCategory = ad.getCategory(Platform.EBAY, 4);
			if (tempCategory != null) {
				postFields.add(new BasicNameValuePair(tempCategory.getPostParam(), tempCategory.getId()));
			}

			// Follows the same non-blank rule that chose the confirm URL above.
			if (ad.getPassword() != null && ad.getPassword().trim().length() > 0) {
				postFields.add(new BasicNameValuePair(passwordKey, ad.getPassword()));
			}

			if (ad.getCaptchaResponse() != null) {
				// The answer is sent as typed; UrlEncodedFormEntity encodes it once.
				postFields.add(new BasicNameValuePair(recaptchaResponseKey, ad.getCaptchaResponse()));
			}
			if (ad.getCaptchaChallenge() != null) {
				postFields.add(new BasicNameValuePair(recaptchaChallengeKey, ad.getCaptchaChallenge()));
			}
			// Additional fields with blank values are left out entirely.
			for (final AdditionalField field : ad.getAdditionalFields(Platform.EBAY)) {
				if (field.getValue() != null && field.getValue().trim().length() > 0) {
					postFields.add(new BasicNameValuePair(field.getKey(), field.getValue()));
				}
			}
			postFields.add(new BasicNameValuePair(nicknameKey, ad.getContactName()));

			// UrlEncodedFormEntity is repeatable, so the same entity can be sent again by the
			// https retry.
			final UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postFields, "UTF-8");
			postAdvert.setEntity(formEntity);
			final HttpResponse postAdvertResponse = httpClient.execute(postAdvert, httpContext);
			final UploadResult result = parseSubmitResponse(postAdvert, postAdvertResponse);
			// an unrecognized answer is retried once over https
			if (result.getStatus() == UploadResult.UploadStatus.UNKNOWN) {
				if (ad.getPassword() == null || ad.getPassword().trim().length() == 0) {
					postAdvert = new HttpPost(submitOfferUrl.replace("http:", "https:"));
				} else {
					postAdvert = new HttpPost(confirmOfferUrl.replace("http:", "https:"));
				}
				postAdvert.setEntity(formEntity);
				final HttpResponse httpsPostAdvertResponse = httpClient.execute(postAdvert, httpContext);
				// The retry's result is returned as it is, even if it is UNKNOWN again.
				return parseSubmitResponse(postAdvert, httpsPostAdvertResponse);
			} else {
				return result;
			}
		} catch (final IOException e) {
			throw new LoadException("Netzwerkfehler beim Inserieren!", e);
		}
	}

	private UploadResult parseSubmitResponse(final HttpPost postedAdvert, final HttpResponse postAdvertResponse)
			throws IOException, GeneralException, LoadException {
		// A non-200 status returns ERROR without reading the body (the request is aborted to
		// release the connection), so the result is never UNKNOWN and no https retry happens.
		if (postAdvertResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			// Patterns are tried in order: success, then email verification, then captcha, then
			// form errors. The first one that matches sets the status. The result stays UNKNOWN
			// only when none of them match, and that is what triggers the https retry in submitAd.
			final String page = readUtf8Text(postedAdvert, postAdvertResponse, null);
			final UploadResult result = new UploadResult(UploadResult.UploadStatus.UNKNOWN);
			if (submitSuccessPattern.matcher(page).find()) {
				result.setStatus(UploadResult.UploadStatus.OK);
				final Matcher showAdUrlMatcher = showAdUrlPattern.matcher(page);
				if (showAdUrlMatcher.find()) {
					// The ad URL is the configured showAdUrl followed by group 1 of
					// showAdUrlPattern. Without a match the status is still OK but no URL is set.
					result.setAdUrl(showAdUrl + showAdUrlMatcher.group(1));
				}
			} else if (emailVerificationPattern.matcher(page).find()) {
				result.setStatus(UploadResult.UploadStatus.VERIFICATION);
			} else {
				final Matcher matcher = recaptchaIdPattern.matcher(page);
				if (matcher.find()) {
					final String captchaId = matcher.group(1).trim();
					// Fetches the challenge from the captcha service; this can throw LoadException
					// on a non-200 status.
					result.setCaptchaChallenge(solveCaptcha(captchaId));
					// The captcha challenge is the string from solveCaptcha, and the
					// image URL is captchaImgUrl with that challenge appended.
					result.setCaptchaUrl(captchaImgUrl + result.getCaptchaChallenge());
					result.setStatus(UploadResult.UploadStatus.CAPTCHA);
					final Matcher errorsMatcher = submitErrorsPattern.matcher(page);
					if (errorsMatcher.find()) {
						// Here the error text is converted from HTML to plain text, whereas the
						// ERROR branch below stores the raw trimmed markup.
						result.setErrorMessage(Html.fromHtml(errorsMatcher.group(1).trim()).toString());
					}
				} else {
					final Matcher errorsMatcher = submitErrorsPattern.matcher(page);
					if (errorsMatcher.find()) {
						result.setStatus(UploadResult.UploadStatus.ERROR);
						result.setErrorMessage(errorsMatcher.group(1).trim());
					}
				}
				// Every page that is neither a success nor a verification is saved, including
				// captcha and error pages.
				FileUtils.writeDebugFile(
						"ebay_submit_unknown_" + debugFileDateFormat.format(new Date()) + ".html", page);
			}
			return result;
		}
		postedAdvert.abort();
		return new UploadResult(UploadResult.UploadStatus.ERROR);
	}

	/**
	 * Uploads one image as multipart form data and fills the same UploadedImage from the JSON
	 * reply. The file part is wrapped in ProgressRequestEntity along with the callback and this
	 * client. The filename is also sent as a separate string part, and the CSRF token goes in a
	 * header. A non-200 status aborts the request and throws ServiceException, and an IOException
	 * from prepareSession or the request is also turned into ServiceException.
	 */
	public UploadedImage uploadImage(final UploadedImage image, final String mimeType, final String filename,
			final IndexCallback callback) throws GeneralException, ServiceException, ServiceUnavailableException {
		final HttpPost postImage = new HttpPost(uploadImageUrl);
		try {
			// Ensures the create-offer cookies exist before the first upload.
			prepareSession();
			final MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			final ByteArrayBody fileBody = new ByteArrayBody(image.getOriginalBinary(), mimeType, filename);
			final ProgressRequestEntity countingBody = new ProgressRequestEntity(mimeType, fileBody, callback, this);
			multipartEntity.addPart(postFileKey, countingBody);

			multipartEntity.addPart(postFilenameKey, new StringBody(filename));
			postImage.setEntity(multipartEntity);
			// HTTP header names are case-insensitive, so this header and the upper-case one in
			// deleteItem reach the server as the same header.
			postImage.setHeader("x-csrf-token", csrfToken);

			final HttpResponse postImageResponse = httpClient.execute(postImage, httpContext);
			if (postImageResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// applyUploadResponse may throw ServiceUnavailableException, which propagates
				// unchanged.
				applyUploadResponse(image, readUtf8Text(postImage, postImageResponse, null));
				return image;
			} else {
				postImage.abort();
				throw new ServiceException("Netzwerkfehler beim Bild-Upload! HTTP Status:"
						+ postImageResponse.getStatusLine().getStatusCode());
			}
		} catch (final NetworkException exception) {
			// Aborts only if the request is still open, then rethrows the exception wrapped in
			// GeneralException.
			if (!postImage.isAborted()) {
				postImage.abort();
			}
			throw new GeneralException(exception);
		} catch (final ClientProtocolException exception) {
			throw new ServiceException("Network error while uploading image!", exception);
		} catch (final IOException exception) {
			throw new ServiceException("Network error while uploading image!", exception);
		}
	}

	/**
	 * Fetches a fixed captcha script and discards its body, then requests the challenge page for
	 * the given id and returns group 1 of recaptchaChallengePattern, trimmed. Both requests run
	 * without httpContext. A non-200 challenge response is aborted and throws LoadException. A
	 * page without a match is logged and gives null.
	 */
	private String solveCaptcha(final String captchaId) throws IOException, GeneralException, LoadException {
		final HttpGet scriptGet = new HttpGet("http://www.google.com/recaptcha/api/js/recaptcha_ajax.js");
		// The script body is consumed so the connection is released before the next request.
		httpClient.execute(scriptGet).getEntity().consumeContent();
		final HttpGet challengeGet = new HttpGet(captchaChallengeUrl + captchaId);
		final HttpResponse captchaResponse = httpClient.execute(challengeGet);
		if (captchaResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			challengeGet.abort();
			throw new LoadException("Netzwerkfehler beim Captcha Abruf! HTTP Status: "
					+ captchaResponse.getStatusLine().getStatusCode());
		}

		final String challengePage = readUtf8Text(challengeGet, captchaResponse, null);
		final Matcher matcher = recaptchaChallengePattern.matcher(challengePage);
		if (matcher.find()) {
			return matcher.group(1).trim();
		}
		Timber.e("dialog_captcha challenge not found! %s", challengePage);
		return null;
	}

	@Override
	public void reset() {
		// After this, isLoggedIn is false and the next login starts with an empty cookie store.
		loggedIn = false;
		httpClient.getCookieStore().clear();
		clearAbort();
	}

	@Override
	public void login(final String user, final String password, final IndexCallback callback) throws ConfigException, GeneralException {
		// The returned login page is discarded.
		loginWithCredentials(user, password, callback);
	}

	@Override
	protected long getExpectedLength() {
		return 3500;
	}

	@Override
	protected String getLogTag() {
		return "Kleinanzeigen";
	}

	@Override
	protected String getMotdUrl() {
		return "http://www.app-vendor.example/android/kleinanzeigen/motd.txt";
	}

	/**
	 * Deletes one ad and returns a message for the user. It logs in with the given credentials
	 * when the session is stale, posts to the draft's delete URL with the CSRF and XMLHttpRequest
	 * headers, and returns group 1 of the success pattern as plain text. An unrecognized reply is
	 * saved as a debug file and returns a fixed message instead of throwing.
	 */
	@Override
	public String deleteItem(final AdDraft ad, final String user, final String password, final IndexCallback callback) throws GeneralException, LoadException, ConfigException {
		try {
			if (!isLoggedIn()) {
				loginWithCredentials(user, password, callback);
			}
			// The URL comes from getDeleteUrl(), which loadMyItems fills with deleteItemUrl + item id.
			final HttpPost postDelete = new HttpPost(ad.getDeleteUrl());
			// Upper-casing gives "X-CSRF-TOKEN"; the server sees the same header as the lower-case
			// form used elsewhere.
			postDelete.setHeader("x-csrf-token".toUpperCase(), csrfToken);
			postDelete.setHeader("X-Requested-With", "XMLHttpRequest");
			final HttpResponse response = httpClient.execute(postDelete, httpContext);
			final String page = readUtf8Text(postDelete, response, callback);
			final Matcher m = deleteItemSuccessPattern.matcher(page);
			if (m.find()) {
				return Html.fromHtml(m.group(1)).toString();
			} else {
				FileUtils.writeDebugFile("ebay_delete_unknown_" + debugFileDateFormat.format(new Date()) + ".html", page);
				return "Antwort fehlerhaft";
			}
		} catch (final ClientProtocolException exception) {
			throw new LoadException(exception);
		} catch (final IOException exception) {
			throw new LoadException(exception);
		}
	}

	@Override
	public Platform getPlatform() {
		return Platform.EBAY;
	}

	/**
	 * Logs in when the session is stale, fetches the my-items page, and builds one AdDraft for
	 * each match of manageItemPattern, using group 1 as that item's HTML. Sub-patterns fill in the
	 * image, id, title, category, price, view count, paused flag and review state. Drafts are
	 * returned in page order.
	 */
	@Override
	public List<AdDraft> loadMyItems(final String user, final String password, final IndexCallback callback) throws GeneralException, LoadException, RequestException, ConfigException {
		try {
			if (!isLoggedIn()) {
				loginWithCredentials(user, password, callback);
			}
			final List<AdDraft> drafts = new ArrayList<AdDraft>();
			final HttpGet getItemsPage = new HttpGet(myItemsUrl);
			final HttpResponse response = httpClient.execute(getItemsPage, httpContext);
			final String page = readUtf8Text(getItemsPage, response, callback);
			final Matcher m = manageItemPattern.matcher(page);
			while (m.find()) {
				final AdDraft draft = new AdDraft();
				final String itemHtml = m.group(1);

				Matcher mI = manageItemImgPattern.matcher(itemHtml);
				if (mI.find()) {
					// A missing image is only logged, and the draft is still added.
					draft.setImageUrl(mI.group(1));
				} else {
					Timber.d("MyItems img not found: %s", itemHtml);
				}

				Matcher mIT = manageItemIdTitlePattern.matcher(itemHtml);
				if (mIT.find()) {
					draft.setAdId(mIT.group(1));
					draft.setTitle(Html.fromHtml(mIT.group(2)).toString());
					// The view and delete URLs are the configured prefixes followed by the item
					// id. deleteItem later posts to the delete URL.
					draft.setViewUrl(manageItemViewUrl + draft.getAdId());
					draft.setDeleteUrl(deleteItemUrl + draft.getAdId());
				} else {
					// Falls back to the older id/title layout. If neither pattern matches, the
					// whole page is saved and a RequestException ends the call, discarding the
					// drafts collected so far.
					mIT = manageItemIdTitleOldPattern.matcher(itemHtml);
					if (mIT.find()) {
						draft.setAdId(mIT.group(1));
						draft.setTitle(Html.fromHtml(mIT.group(2)).toString());
						draft.setViewUrl(manageItemViewUrl + draft.getAdId());
						draft.setDeleteUrl(deleteItemUrl + draft.getAdId());
					} else {
						FileUtils.writeDebugFile("ebay_myitems_" + debugFileDateFormat.format(new Date()) + ".html", page);
						throw new RequestException("eBay Kl.: Fehlerhafte Server-Antwort! Artikel-ID nicht gefunden!");
					}
				}

				mI = manageItemCategoryPattern.matcher(itemHtml);
				if (mI.find()) {
					draft.setCategory(Html.fromHtml(mI.group(1)).toString());
				}

				// Price patterns are tried in the order negotiable, free, fixed, and each match
				// overwrites the previous one, so fixed wins when several match. Dots and commas
				// are removed before parsing, for example "1.250" becomes 1250. Integer.parseInt
				// throws an uncaught NumberFormatException for anything that is not digits after
				// that removal.
				mI = priceVbAndTypePattern.matcher(itemHtml);
				if (mI.find()) {
					draft.setPrice(Integer.parseInt(mI.group(1).replaceAll("[\\.,]", "")));
					draft.setPriceType(PriceType.NEGOTIABLE);
				}
				mI = priceFreeAndTypePattern.matcher(itemHtml);
				if (mI.find()) {
					draft.setPrice(0L);
					draft.setPriceType(PriceType.GIVE_AWAY);
				}
				mI = priceFixAndTypePattern.matcher(itemHtml);
				if (mI.find()) {
					draft.setPrice(Integer.parseInt(mI.group(1).replaceAll("[\\.,]", "")));
					draft.setPriceType(PriceType.FIXED);
				}
				mI = manageItemVisitsPattern.matcher(itemHtml);
				if (mI.find()) {
					draft.setViewCount(mI.group(1));
				}

				// A match marks the draft disabled; without a match the draft keeps its default.
				mI = manageItemPausedPattern.matcher(itemHtml);
				if (mI.find()) {
					draft.setEnabled(false);
				}

				mI = manageItemUnderReviewPattern.matcher(itemHtml);
				if (mI.find()) {
					draft.setState(AdState.REVIEWING);
				}
				drafts.add(draft);
			}
			return drafts;
		} catch (final ClientProtocolException exception) {
			throw new LoadException(exception);
		} catch (final IOException exception) {
			throw new LoadException(exception);
		}
	}

	/**
	 * Chooses the URL from the ad's current isEnabled state: an enabled ad posts to the deactivate
	 * URL and a disabled one to the activate URL, each with the ad id appended. It posts adId with
	 * the CSRF header and does not log in first. The body is read before the status is checked,
	 * and any status of 400 or above throws LoadException.
	 */
	@Override
	public void setItemActive(final AdDraft ad, final boolean active) throws LoadException {
		final String url = (ad.isEnabled() ? deactivateItemUrl : activateItemUrl) + ad.getAdId();
		try {
			final HttpPost postToggle = new HttpPost(url);
			final List<NameValuePair> editParams = new ArrayList<NameValuePair>();
			editParams.add(new BasicNameValuePair("adId", ad.getAdId()));
			postToggle.setHeader("x-csrf-token", csrfToken);
			postToggle.setEntity(new UrlEncodedFormEntity(editParams, "UTF-8"));
			final HttpResponse response = httpClient.execute(postToggle, httpContext);
			readUtf8Text(postToggle, response, null);
			if (response.getStatusLine().getStatusCode() >= HttpStatus.SC_BAD_REQUEST) {
				throw new LoadException("Unexpected response code: " + response.getStatusLine().getStatusCode());
			}
		} catch (final ClientProtocolException exception) {
			throw new LoadException(exception);
		} catch (final IOException exception) {
			throw new LoadException(exception);
		} catch (final GeneralException exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Code using this client shares its cookie store, so it sees the logged-in session.
	 */
	public DefaultHttpClient getHttpClient() {
		return httpClient;
	}

	/**
	 * The context passed to nearly every request; sharing it carries the same request state.
	 */
	public BasicHttpContext getHttpContext() {
		return httpContext;
	}
}
