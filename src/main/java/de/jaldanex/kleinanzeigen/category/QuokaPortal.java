/*
 * Drives the Quoka classifieds site over HTTP by filling its HTML forms and scraping its
 * responses: logging in, uploading images, submitting ads, listing the account's ads with view
 * counts, and deleting or toggling them. One shared instance holds the login flag, the login time
 * and the nsrtd form token. Form field names, URLs and regular expressions sit in static fields
 * that updateParameters replaces from parser properties, both at construction and whenever a
 * sticky PropertiesHolder event arrives. Account operations first check isSessionValid and call
 * performLogin when needed. Submitting an ad runs prepareOffer for a fresh token, then checkZip
 * for location fields, then posts the form and classifies the reply with parseSubmitResponse.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.jaldanex.kleinanzeigen.exception.ConfigException;
import de.jaldanex.kleinanzeigen.exception.GeneralException;
import de.jaldanex.kleinanzeigen.exception.InvalidInputException;
import de.jaldanex.kleinanzeigen.exception.LoadException;
import de.jaldanex.kleinanzeigen.exception.NetworkException;
import de.jaldanex.kleinanzeigen.exception.RequestException;
import de.jaldanex.kleinanzeigen.exception.ServiceException;
import de.jaldanex.kleinanzeigen.free.R;
import de.jaldanex.kleinanzeigen.model.AdDraft;
import de.jaldanex.kleinanzeigen.model.AdForm;
import de.jaldanex.kleinanzeigen.model.AdState;
import de.jaldanex.kleinanzeigen.model.AdType;
import de.jaldanex.kleinanzeigen.model.AdditionalField;
import de.jaldanex.kleinanzeigen.model.Category;
import de.jaldanex.kleinanzeigen.model.Platform;
import de.jaldanex.kleinanzeigen.model.PriceType;
import de.jaldanex.kleinanzeigen.model.SellerType;
import de.jaldanex.kleinanzeigen.model.UploadResult;
import de.jaldanex.kleinanzeigen.model.UploadResult.UploadStatus;
import de.jaldanex.kleinanzeigen.model.UploadedImage;
import de.jaldanex.kleinanzeigen.storage.ParserConfig;
import de.jaldanex.kleinanzeigen.storage.PropertiesHolder;
import de.jaldanex.kleinanzeigen.util.FileUtils;
import de.jaldanex.kleinanzeigen.util.IndexCallback;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Uses the inherited httpClient, httpContext and readText/readUtf8Text helpers for every request,
 * so cookies set by one call, such as the login, are sent with later calls on the same instance.
 */
public class QuokaPortal extends WebClient implements SearchApi {

	/**
	 * Formats the timestamp in debug file names; updateParameters replaces it with a format taken
	 * from the parser properties.
	 */
	private static SimpleDateFormat debugFileDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd_HH-mm-ss");

	/**
	 * Lazily created by getInstance and then reused, so login state and the form token are shared
	 * by all callers.
	 */
	private static QuokaPortal sharedInstance;

	/**
	 * Static keys and values below are defaults; the constructor calls updateParameters, which
	 * overwrites each of them from the parser properties before any request is made.
	 */
	private static String nsrtdKey = "nsrtd";
	private static String catIdKey = "catid";
	private static String modeKey = "mode";

	private static String pathKey = "path";
	private static String filenameKey = "filename[]";
	private static String pathValue = "";
	private static String uilKey = "uil";
	private static String uilValue = "";
	private static String viewKey = "VIEW";
	private static String viewValue = "quoka";
	private static String naiKey = "nai";
	private static String naiValue = "8";
	private static String aihlKey = "aihl";
	private static String aihlValue = ",,,,,,,";
	private static String ailKey = "ail";
	private static String ailValue = "0,0,0,0,0,0,0,0";
	private static String modeValue = "";
	private static String errorPrefix = "Quoka: ";

	private static String upsellRuntimeKey = "upsellruntime";
	private static String upsellRuntimeValue = "14";

	private static String imgIdKey = "adpicture";
	private static String imgHashKey = "adpicturehash";

	/**
	 * Marks where the image upload reply section starts; applyUploadResponse only searches between
	 * this and uploadSuccessEnd when both are found in order.
	 */
	private static String uploadSuccessStart = "name=\"frmAdImages\"";
	private static String uploadSuccessEnd = "</div>";

	private static String loginPostUrl = "http://www.quoka.de/bo_entry.cfm";

	private static String loginUsernameKey = "nickname";

	private static String loginPasswordKey = "password";

	private static String loginModeKey = modeKey;

	private static String loginModeDefault = "login";

	private static Pattern loginSuccessPattern = Pattern
			.compile(">Meine Anzeigen<", Pattern.MULTILINE
					| Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static Pattern loginErrorPattern = Pattern.compile(
			"<form[^>]+name=\"frmLogin\"", Pattern.MULTILINE
					| Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Both listing URLs stay null until updateParameters loads them from the parser properties.
	 */
	private static String myItemsUrl = null; //$NON-NLS-1$
	private static String myItemsSecondPageUrl = null;
	private static String manageViewsUrl = "http://www.quoka.de/yaqco/countad_json.php?customtext%5B%5D=Aufrufe&view=quoka&viewonly=yes&adno=";
	private static String itemViewUrl = "http://m.quoka.de/show-ad";
	private static String activateUrl = "http://www.quoka.de/bo_myquoka.cfm?dispage=1&dispageact=3&myqaction=select&myqlink=activate,";
	private static String deactivateUrl = "http://www.quoka.de/bo_myquoka.cfm?dispage=1&dispageact=3&myqaction=select&myqlink=deactivate,";
	private static String deleteUrl = "http://www.quoka.de/bo_myquoka.cfm?dispage=1&dispageact=2&myqaction=select&myqlink=delete,";

	/**
	 * Each match is one ad block in the listing page; the item patterns below are then applied to
	 * that block only.
	 */
	private static Pattern manageItemPattern = Pattern.compile(
			"<div class=\"Layout4Column21\">(.+?)<div class=\"clearboth\">",
			Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	// group 1 is image url
	private static Pattern manageItemImgPattern = Pattern
			.compile(
					"(?:data-imgsrc|src)=\"(http://[^\"]*img\\.quoka\\.de[^\"]+)\"",
					Pattern.MULTILINE | Pattern.CASE_INSENSITIVE
							| Pattern.DOTALL);
	private static Pattern manageItemTitlePattern = Pattern.compile(
			"<td[^>]*colspan=\"4\">[^<]*<strong>([^<]+)</strong>",
			Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static Pattern manageItemCategoryPattern = Pattern.compile(
			">Rubrik: ([^<]+)<", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE
					| Pattern.DOTALL);

	/**
	 * Group 1 captures a price such as "1.250", which parseMyItems turns into 1250 by stripping
	 * dots and commas.
	 */
	private static Pattern manageItemPriceVbPattern = Pattern.compile(
			">Angebotspreis:<br>.*?VHB[^\\d]*([\\d\\.]+),-",
			Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static Pattern manageItemPriceFixPattern = Pattern.compile(
			">Angebotspreis:<br>.*?FP[^\\d]*([\\d\\.]+),-",
			Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static Pattern manageItemPriceFreePattern = Pattern.compile(
			">Angebotspreis:<br>.*?zu(&nbsp;|\\s)verschenken",
			Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static Pattern manageItemNegotiablePattern = Pattern.compile(
			">Angebotspreis:<br>[^<]*VHS[^<]*</td>", Pattern.MULTILINE
					| Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static Pattern manageItemIdPattern = Pattern.compile(
			"<a[^>]*name=\"a(\\d+)\"></a>", Pattern.MULTILINE
					| Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * These three patterns, like underReviewPattern, are only compiled in updateParameters, which
	 * the constructor runs before parseMyItems can use them.
	 */
	private static Pattern manageItemDeleteIdPattern = null;
	private static Pattern manageItemActivateIdPattern = null;
	private static Pattern manageItemDeactivateIdPattern = null;

	private static Pattern deleteSuccessPattern = Pattern
			.compile("<div class=\"MessageSuccess\">.*?<strong>([^<]+)</strong>");

	private static Pattern pausedPattern = Pattern.compile(
			"Status:[^<]*<font[^>]*><strong>inaktiv</strong></font>",
			Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static Pattern outdatedPattern = Pattern.compile(
			"Status: <strong>abgelaufen</strong>", Pattern.MULTILINE
					| Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static Pattern underReviewPattern = null;

	private static String viewsJsonIdKey = "adno";
	private static String viewsJsonCountKey = "count";
	private static String viewsUrlDelim = "%2C";

	private static String checkZipUrl = "http://www.quoka.de/services/qai/qac/get_city_info.php?country=D&type=insert&enc=utf8&act=";

	private static String createOfferUrl = "http://www.quoka.de/inserieren/anzeige-aufgeben.html";

	private static String submitOfferUrl = "http://www.quoka.de/inserieren/anzeige-pruefen.html";

	/**
	 * The current nsrtd token is appended to this URL when submitOffer retries through the
	 * confirmation page.
	 */
	private static String submitConfirmUrl = "http://www.quoka.de/inserieren/zusatzoptionen.html?nsrtd=";

	/**
	 * Group 1 is the numeric image id and group 2 the image hash, stored on the UploadedImage by
	 * applyUploadResponse.
	 */
	private static Pattern imgResponsePattern = Pattern
			.compile("initAIForm\\(\\s*\"(\\d+),[0,]*\"[^\"]*\"([^,]+),*\"\\s*\\)");

	private static Pattern submitErrorPattern = Pattern.compile(
			"<div[^>]+class=\"MessageError\">[^<]*<span[^>]*>([^<]*)</span>",
			Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Either a thank-you text or the presence of the follow-up options form counts as a successful
	 * submission.
	 */
	private static Pattern submitOkPattern = Pattern
			.compile(
					"(Vielen Dank, Ihre kostenlose Anzeige ist in K\u00fcrze online|<form[^>]*action=\"/inserieren/zusatzoptionen-pruefen.html\")",
					Pattern.MULTILINE | Pattern.CASE_INSENSITIVE
							| Pattern.DOTALL);

	/**
	 * Session state: loggedIn and loginTimeMillis are set by performLogin and read by
	 * isSessionValid; reset clears loggedIn.
	 */
	private boolean loggedIn = false;
	private long loginTimeMillis = 0;
	/**
	 * Form token scraped by prepareOffer and sent again with the ad form and the confirmation
	 * retry; it keeps its old value if a later scrape finds none.
	 */
	private String nsrtdValue = "";

	private Context context;
	private static String agreedAgbValue = "1";

	private static String adiReferrerValue = "adiform211";

	private static String priceTypeZvValue = "zu verschenken";
	private static String priceTypeFpValue = "FP";
	private static String priceTypeVhbValue = "VHB";

	private static String facebookIdKey = "FACEBOOKID";

	private static String uploadServerNameValue = "ff";
	private static String lPhone2Value = "0049";
	private static String lPhone1Value = "0049";
	private static String limitTextValue = "250";
	private static String lFaxValue = "0049";
	private static String adVideoValue = "0";
	private static String axUsageValue = "1";
	private static String uploadServerNameKey = "uploadServerName";
	private static String urlKey = "url";
	private static String url2Key = "url2";
	private static String urlUseKey = "urluse";
	private static String axSuburbIdKey = "ax_suburbid";
	private static String axSuburbNameKey = "ax_suburbname";
	private static String axUsageKey = "ax_usage";
	private static String axCountryKey = "ax_country";
	private static String axCityNameKey = "ax_cityname";
	private static String axZipCodeKey = "ax_zipcode";
	private static String axZipCodeIdKey = "ax_zipcodeid";
	private static String axCityIdKey = "ax_cityid";
	private static String axCityKey = "ax_city";
	private static String suburbIdKey = "suburb_id";
	private static String suburbNameKey = "suburb_name";
	private static String countryIdKey = "country_id";
	private static String cityNameKey = "city_name";
	private static String zipCodeKey = "zip_code";
	private static String zipCodeIdKey = "zip_code_id";
	private static String cityIdKey = "city_id";
	private static String displayTextKey = "display_text";
	private static String resultSetKey = "result_set";

	private static String agreedAgbKey = "agreedagb";
	private static String adVideoKey = "advideo";
	private static String headlineKey = "headline";
	private static String dealTypeKey = "dealtype";
	/**
	 * Sent as the deal type: the offer value for AdType.OFFER, the wanted value for every other ad
	 * type.
	 */
	private static String dealTypeOfferValue = "80";
	private static String dealTypeWantedValue = "81";
	private static String faxKey = "dfax";
	private static String phone1Key = "dphone1";
	private static String phone2Key = "dphone2";
	private static String textKey = "text";
	private static String emailKey = "email";
	private static String emailProofKey = "emailproof";
	private static String adPriceKey = "adprice";
	private static String adPriceTypeKey = "adpricetype";
	private static String adPriceComKey = "adpricom";
	private static String posterTypeCommValue = "comm";
	private static String posterTypePrivValue = "priv";
	private static String adReferrerKey = "adireferer";

	private static String uploadImageUrl = "http://www.quoka.de/qngmu/upload_image_basic_v2.php?sid=rnd_basic_";

	private static String formXyKey = "form251_xy";
	private static String leftCharsKey = "leftchars";
	private static String lFaxKey = "lfax";
	private static String limitTextKey = "limitext";
	private static String lPhone1Key = "lphone1";
	private static String lPhone2Key = "lphone2";
	private static String newsletterKey = "newsletter";
	private static String oldEmailKey = "oldemail";
	private static String pushUpPlusKey = "pushupplus";
	private static String stopStepKey = "stopstep";
	private static String structMaskObjectTypeKey = "structmaskobjecttype";
	private static String structMaskTypeKey = "structmasktype";
	private static String topAdKey = "topad";
	private static String topAdListKey = "topadlist";
	private static String topAllIncKey = "topallinc";
	private static String topListKey = "toplist";
	private static String leftCharsValue = "0";

	/**
	 * Private so instances come only from getInstance; registering with EventBus after the first
	 * parameter load lets a sticky PropertiesHolder replace the parameters right away if one was
	 * posted earlier.
	 */
	private QuokaPortal(Context ctx) {
		this.context = ctx;
		updateParameters(ParserConfig.getInstance(context).getProperties());

		EventBus.getDefault().register(this);
	}

	/**
	 * Starts a new ad on the site so the server issues a fresh nsrtd token and ties it to the
	 * chosen category; submitOffer and uploadImage call this first.
	 */
	private void prepareOffer(String quokaCategoryId) throws IOException, GeneralException {

		// initial request, aborted without reading the response
		HttpGet cookieGet = new HttpGet(createOfferUrl);
		// This first GET is sent only so the server can set its cookies; aborting it skips reading
		// a body that is not needed.
		this.httpClient.execute(cookieGet, this.httpContext);
		cookieGet.abort();

		HttpGet get = new HttpGet(createOfferUrl);

		HttpResponse response = this.httpClient.execute(get, this.httpContext);
		String html = readUtf8Text(get, response, null);

		// Looks for a JSON-style pair such as "nsrtd":"abc" in the page; without it nothing is
		// posted and the previous token is kept.
		Matcher matcher = Pattern.compile("\"nsrtd\":\"([^\"]+)\"").matcher(
				html);
		if (matcher.find()) {
			this.nsrtdValue = matcher.group(1);
		} else {
			return;
		}
		// Posts the token together with the category id (empty when called from uploadImage) and
		// reads the reply only to finish the exchange.
		HttpPost post = new HttpPost(createOfferUrl);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(nsrtdKey, this.nsrtdValue));
		params.add(new BasicNameValuePair(catIdKey, quokaCategoryId));
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		HttpResponse submitResponse = this.httpClient.execute(post,
				this.httpContext);
		readUtf8Text(post, submitResponse, null);
	}

	/**
	 * Treats a login as expired nine minutes (9 * 60 * 1000 ms) after it succeeded, so a login at
	 * t = 0 is reused until t = 539999 ms and redone afterwards.
	 */
	private boolean isSessionValid() {

		return this.loggedIn
				&& System.currentTimeMillis() - this.loginTimeMillis < 9 * 60 * 1000;
	}

	/**
	 * Logs in and returns the page served after the login post; on success it also records the
	 * login time and copies the session cookies into the WebView cookie store.
	 */
	private String performLogin(String username, String password,
			IndexCallback cb) throws ConfigException, GeneralException {
		try {

			// Fetching the login page first, with the body discarded, lets the server set cookies
			// before the credentials are posted.
			HttpGet getLoginForm = new HttpGet(loginPostUrl);
			HttpResponse httpResponse = this.httpClient.execute(getLoginForm,
					this.httpContext);
			httpResponse.getEntity().consumeContent();

			HttpPost post = new HttpPost(loginPostUrl);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair(loginUsernameKey, username));
			nvps.add(new BasicNameValuePair(loginPasswordKey, password));
			nvps.add(new BasicNameValuePair(loginModeKey, loginModeDefault));
			// The two zero coordinates are sent as the form would send them when its image submit
			// button is clicked.
			nvps.add(new BasicNameValuePair("Einloggen.x", "0"));
			nvps.add(new BasicNameValuePair("Einloggen.y", "0"));
			post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

			HttpResponse response = this.httpClient.execute(post,
					this.httpContext);
			// Decoded as ISO-8859-1 rather than UTF-8, unlike most other pages read here.
			String html = readText(post, response, cb, "ISO-8859-1");
			// The error check runs first: if the login form is shown again the credentials are
			// taken as wrong, before the success marker is even looked for.
			Matcher matcher = loginErrorPattern.matcher(html);
			if (matcher.find()) {
				this.loggedIn = false;
				FileUtils.writeDebugFile("quoka_login_error_"
						+ debugFileDateFormat.format(new Date()) + ".html", html);
				throw new ConfigException("E-Mail und/oder Passwort falsch!");
			}

			// A page matching neither pattern is treated as a failure too, with the page saved to
			// a debug file for inspection.
			this.loggedIn = loginSuccessPattern.matcher(html).find();

			if (!this.loggedIn) {
				FileUtils.writeDebugFile("quoka_login_unknown_"
						+ debugFileDateFormat.format(new Date()) + ".html", html);
				throw new ConfigException("Login Status konnte nicht ermittelt werden");
			}

			this.loginTimeMillis = System.currentTimeMillis();

			// Each cookie is copied as "name=value; domain=..." into the WebView CookieManager and
			// synced, so web views in the app share this login.
			List<Cookie> cookies = this.httpClient.getCookieStore().getCookies();
			if (!cookies.isEmpty()) {
				CookieManager cookieManager = CookieManager.getInstance();
				for (Cookie cookie : cookies) {
					String cookieString = cookie.getName() + "="
							+ cookie.getValue() + "; domain="
							+ cookie.getDomain();
					cookieManager.setCookie(cookie.getDomain(), cookieString);
					CookieSyncManager.getInstance().sync();
				}
			}

			return html;
		} catch (UnsupportedEncodingException e) {
			throw new ConfigException(e.getMessage(), e);
		} catch (ClientProtocolException e) {
			throw new ConfigException(e.getMessage(), e);
		} catch (IOException e) {
			throw new ConfigException(e.getMessage(), e);
		}
	}

	/**
	 * Reads the id and hash of an uploaded image from the upload reply, stores them on the given
	 * image, marks it as uploaded to QUOKA and returns the same object.
	 */
	private UploadedImage applyUploadResponse(UploadedImage image,
			String html) throws ServiceException {
		int start = html.indexOf(uploadSuccessStart);
		int end = html.indexOf(uploadSuccessEnd, start);
		// If either marker is missing, or the end comes before the start, the whole reply is
		// searched instead.
		if (start > -1 && end > start) {
			// restrict matching to the section between the start and end markers
			html = html.substring(start, end);
		}
		Matcher m = imgResponsePattern.matcher(html);
		// No match means the upload was rejected; the reply is logged and saved, and the thrown
		// message asks the user to check the image size and aspect ratio.
		if (!m.find()) {
			timber.log.Timber.e("Response invalid: %s", html);
			FileUtils.writeDebugFile("quoka_upload_img_unknown_"
					+ debugFileDateFormat.format(new Date()) + ".html", html);
			throw new ServiceException(
					errorPrefix
							+ "Fehler beim Bildupload! Bitte Bild pr\u00fcfen! Bild muss min. 320x107 gro\u00df und im Seitenverh\u00e4ltnis 3:1 bzw. 1:3 sein!");
		}
		image.setQuokaId(m.group(1));
		image.setQuokaHash(m.group(2));
		image.markUploadedTo(Platform.QUOKA);
		return image;
	}

	/**
	 * Turns one listing page into AdDrafts, one per ad block; a block without a title or an id
	 * aborts the whole page with a RequestException after saving it to a debug file.
	 */
	private List<AdDraft> parseMyItems(String html)
			throws RequestException {
		List<AdDraft> list = new ArrayList<AdDraft>();
		AdDraft draft;

		Matcher m = manageItemPattern.matcher(html);
		Matcher mPart;
		Matcher mImg;
		while (m.find()) {
			draft = new AdDraft();

			String itemHtml = m.group();
			// image
			mImg = manageItemImgPattern.matcher(itemHtml);
			if (mImg.find()) {
				draft.setImageUrl(new String(mImg.group(1)));
			} else {
				timber.log.Timber.d("MyItems img not found: %s", itemHtml);
			}

			// set status
			if (pausedPattern.matcher(itemHtml).find()) {
				draft.setEnabled(false);
			}
			if (outdatedPattern.matcher(itemHtml).find()) {
				draft.setState(AdState.OUTDATED);
			}
			if (underReviewPattern.matcher(itemHtml).find()) {
				draft.setState(AdState.REVIEWING);
			}

			// title
			mPart = manageItemTitlePattern.matcher(itemHtml);
			if (mPart.find()) {
				// Html.fromHtml decodes entities in the scraped title, e.g. "&amp;" becomes "&".
				draft.setTitle(Html.fromHtml(new String(mPart.group(1)))
						.toString());
			} else {
				FileUtils.writeDebugFile("quoka_myitems_"
						+ debugFileDateFormat.format(new Date()) + ".html", html);
				throw new RequestException(
						errorPrefix
								+ "Fehlerhafte Server-Antwort! Artikelbezeichnung nicht gefunden!");
			}

			// item id
			mPart = manageItemIdPattern.matcher(itemHtml);
			if (mPart.find()) {
				// The view URL is the configured item view URL with the id appended directly.
				draft.setAdId(mPart.group(1).trim());
				draft.setViewUrl(itemViewUrl + draft.getAdId());
			} else {
				FileUtils.writeDebugFile("quoka_myitems_"
						+ debugFileDateFormat.format(new Date()) + ".html", html);
				throw new RequestException(
						errorPrefix
								+ "Fehlerhafte Server-Antwort! Artikel-ID nicht gefunden!");
			}

			// prepare action urls
			if (draft.getState() != AdState.REVIEWING) {
				mPart = manageItemDeleteIdPattern.matcher(itemHtml);
				if (mPart.find()) {
					// A missing delete id is not fatal: it is logged, the page saved for
					// inspection, and the ad keeps a null delete URL.
					draft.setDeleteUrl(deleteUrl + mPart.group(1).trim());
				} else {
					timber.log.Timber.d("Delete-ID not found! %s", itemHtml);
					FileUtils.writeDebugFile("quoka_myitems_"
							+ debugFileDateFormat.format(new Date()) + ".html", html);
				}

				mPart = manageItemActivateIdPattern.matcher(itemHtml);
				if (mPart.find()) {
					draft.setActivateUrl(activateUrl + mPart.group(1).trim());
				} else {
					timber.log.Timber.d("Activate-ID not found! %s", itemHtml);
				}

				mPart = manageItemDeactivateIdPattern.matcher(itemHtml);
				if (mPart.find()) {
					draft.setDeactivateUrl(deactivateUrl + mPart.group(1).trim());
				} else {
					timber.log.Timber.d("Deactivate-ID not found! %s", itemHtml);
				}

			}

			// category
			mPart = manageItemCategoryPattern.matcher(itemHtml);
			if (mPart.find()) {
				draft.setCategory(Html.fromHtml(new String(mPart.group(1)))
						.toString());
			}
			// price
			draft.setPriceType(null);
			draft.setPrice(-1);
			mPart = manageItemPriceVbPattern.matcher(itemHtml);
			if (mPart.find()) {
				// Example: a captured "1.250" becomes "1250" and then the integer 1250.
				draft.setPrice(Integer.parseInt(mPart.group(1).replaceAll(
						"[\\.,]", "")));
				draft.setPriceType(PriceType.NEGOTIABLE);
			}
			if (manageItemPriceFreePattern.matcher(itemHtml).find()) {
				draft.setPrice(0);
				draft.setPriceType(PriceType.GIVE_AWAY);
			}
			mPart = manageItemPriceFixPattern.matcher(itemHtml);
			if (mPart.find()) {
				draft.setPrice(Integer.parseInt(mPart.group(1).replaceAll(
						"[\\.,]", "")));
				draft.setPriceType(PriceType.FIXED);
			}
			// Negotiable without a stated price is stored as price 0 with type NEGOTIABLE.
			if (manageItemNegotiablePattern.matcher(itemHtml).find()) {
				draft.setPrice(0);
				draft.setPriceType(PriceType.NEGOTIABLE);
			}

			list.add(draft);
		}

		return list;
	}

	/**
	 * Builds the AJAX-style POST used for delete and status changes: JSON accept header, the
	 * account listing as Referer, the XMLHttpRequest marker and the ad id as the single myad form
	 * field.
	 */
	private void addItemPostParams(AdDraft draft, HttpPost post)
			throws UnsupportedEncodingException {
		post.addHeader("Accept", "application/json, text/javascript, */*; q=0.01");
		post.addHeader("Referer",
				"http://www.quoka.de/mein-konto/online-anzeigen.html");
		post.addHeader("X-Requested-With", "XMLHttpRequest");
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("myad", draft.getAdId()));
		post.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
	}

	/**
	 * Fetches view counts for all given drafts in one request and stores each count on the draft
	 * with the matching id; any failure is only logged, so counts are best effort.
	 */
	private void loadViewCounts(List<AdDraft> draftList) {
		StringBuffer sb = new StringBuffer();
		String adno;
		String count;

		// Ids are joined with the configured delimiter, e.g. ids 11 and 22 with "%2C" give
		// "11%2C22", appended to the views URL.
		for (AdDraft draft : draftList) {
			if (sb.length() > 0) {
				sb.append(viewsUrlDelim);
			}
			sb.append(draft.getAdId());
		}
		HttpGet get = new HttpGet(manageViewsUrl + sb.toString());
		get.addHeader("Accept", "application/json, text/javascript, */*; q=0.01");
		get.addHeader("Referer",
				"http://www.quoka.de/mein-konto/online-anzeigen.html");
		get.addHeader("X-Requested-With", "XMLHttpRequest");
		String jsonString = null;
		try {
			HttpResponse response = this.httpClient.execute(get,
					this.httpContext);
			jsonString = readUtf8Text(get, response, null);
			// wrap a single object into an array
			if (!jsonString.startsWith("[")) {
				jsonString = "[" + jsonString + "]";
			}
			JSONArray json = new JSONArray(jsonString);

			for (int i = 0; i < json.length(); i++) {
				adno = json.getJSONObject(i).getString(viewsJsonIdKey).trim();
				count = json.getJSONObject(i).getString(viewsJsonCountKey)
						.trim();
				// Every draft with a matching id gets the count, so duplicate ids in the list all
				// receive it; drafts with a null id are skipped.
				for (AdDraft d : draftList) {
					if (d.getAdId() != null
							&& d.getAdId().equals(adno)) {
						d.setViewCount(count);
					}
				}
			}

		} catch (Exception e) {
			timber.log.Timber.e(e, "Unexpected error loading view count! %s", jsonString);
		}
	}

	/**
	 * Classifies a submit reply: an error block wins and yields ERROR with its text, the OK
	 * pattern yields OK, anything else yields UNKNOWN and saves the page to a debug file.
	 */
	private UploadResult parseSubmitResponse(HttpRequestBase request,
			HttpResponse response) throws GeneralException {
		String html = readUtf8Text(request, response, null);

		UploadResult uploadResult = null;
		Matcher matcher = submitErrorPattern.matcher(html);
		if (matcher.find()) {
			return new UploadResult(UploadResult.UploadStatus.ERROR,
					errorPrefix + matcher.group(1));
		} else if (submitOkPattern.matcher(html).find()) {
			uploadResult = new UploadResult(UploadStatus.OK);
		} else {
			FileUtils.writeDebugFile("quoka_submit_unknown_"
					+ debugFileDateFormat.format(new Date()) + ".html", html);
			return new UploadResult(UploadStatus.UNKNOWN);

		}
		return uploadResult;
	}

	/**
	 * Creates the shared instance on first call using the application context, so the singleton
	 * holds that context rather than the caller's.
	 */
	public static QuokaPortal getInstance(Context context) {
		if (sharedInstance == null) {
			sharedInstance = new QuokaPortal(context.getApplicationContext());
		}
		return sharedInstance;
	}

	/**
	 * Looks up a postal code and returns form field names mapped to location values taken from the
	 * first result, ready to be added to the ad form.
	 */
	private HashMap<String, String> checkZip(String zip) throws InvalidInputException, LoadException, RequestException, GeneralException {
		try {
			HashMap<String, String> QAIMap = new HashMap<String, String>();
			HttpGet get = new HttpGet(checkZipUrl + zip);
			HttpResponse response = this.httpClient
					.execute(get, this.httpContext);
			String html = readUtf8Text(get, response, null);
			JSONObject resultJsonObject = new JSONObject(html);
			// If the reply has no result set, the map is returned empty and the form is sent
			// without location fields.
			if (resultJsonObject.has(resultSetKey))
				if (resultJsonObject.getJSONArray(resultSetKey) != null) {
					JSONArray jsonResultArray = resultJsonObject
							.getJSONArray(resultSetKey);
					// An empty result set means the code was not recognized; the reply is saved
					// and an InvalidInputException names the code.
					if (jsonResultArray.length() <= 0) {
						FileUtils.writeDebugFile("quoka_ckeck_zip_"
								+ debugFileDateFormat.format(new Date()) + ".html",
								html);
						throw new InvalidInputException(errorPrefix + "PLZ "
								+ zip + " nicht erkannt!");
					} else {
						JSONObject jsonResults = jsonResultArray
								.getJSONObject(0);
						QAIMap.put(axCityKey,
								jsonResults.getString(displayTextKey));
						QAIMap.put(axCityIdKey, jsonResults.getString(cityIdKey));
						QAIMap.put(axZipCodeIdKey,
								jsonResults.getString(zipCodeIdKey));
						QAIMap.put(axZipCodeKey,
								jsonResults.getString(zipCodeKey));
						QAIMap.put(axCityNameKey,
								jsonResults.getString(cityNameKey));
						QAIMap.put(axCountryKey,
								jsonResults.getString(countryIdKey));
						// The usage field gets the configured constant rather than a value from
						// the lookup.
						QAIMap.put(axUsageKey, axUsageValue);
						QAIMap.put(axSuburbNameKey,
								jsonResults.getString(suburbNameKey));
						QAIMap.put(axSuburbIdKey,
								jsonResults.getString(suburbIdKey));
					}
				}
			return QAIMap;
		} catch (ClientProtocolException e) {
			throw new LoadException(e);
		} catch (IOException e) {
			throw new LoadException(e);
		} catch (JSONException e) {
			throw new RequestException(errorPrefix
					+ "Fehlerhafte Server-Antwort (zip_check)", e);
		}
	}

	/**
	 * Reloads every form key, fixed value, URL and regex from the parser properties; synchronized
	 * so two updates cannot interleave, though the fields themselves are static and read without a
	 * lock.
	 */
	public synchronized void updateParameters(Properties parserProperties) {
		leftCharsValue = parserProperties
				.getProperty("QUOKA_POST_PARAM_LEFTCHARS_VALUE");
		uploadServerNameValue = parserProperties
				.getProperty("QUOKA_POST_PARAM_UPLOAD_SERVER_NAME_VALUE");
		lPhone2Value = parserProperties
				.getProperty("QUOKA_POST_PARAM_LPHONE2_VALUE");
		lPhone1Value = parserProperties
				.getProperty("QUOKA_POST_PARAM_LPHONE1_VALUE");
		limitTextValue = parserProperties
				.getProperty("QUOKA_POST_PARAM_LIMITEXT_VALUE");
		lFaxValue = parserProperties
				.getProperty("QUOKA_POST_PARAM_LFAX_VALUE");
		adVideoValue = parserProperties
				.getProperty("QUOKA_POST_PARAM_ADVIDEO_VALUE");
		agreedAgbValue = parserProperties
				.getProperty("QUOKA_POST_PARAM_AGREEDAGB_VALUE");
		adiReferrerValue = parserProperties
				.getProperty("QUOKA_POST_PARAM_ADIREFERER_VALUE");

		priceTypeZvValue = parserProperties
				.getProperty("QUOKA_POST_PARAM_ADPRICETYPE_ZV");
		priceTypeFpValue = parserProperties
				.getProperty("QUOKA_POST_PARAM_ADPRICETYPE_FP");
		priceTypeVhbValue = parserProperties
				.getProperty("QUOKA_POST_PARAM_ADPRICETYPE_VHB");

		facebookIdKey = parserProperties
				.getProperty("QUOKA_POST_PARAM_FACEBOOKID");

		adReferrerKey = parserProperties
				.getProperty("QUOKA_POST_PARAM_ADIREFERER");
		adPriceKey = parserProperties
				.getProperty("QUOKA_POST_PARAM_ADPRICE");
		adPriceTypeKey = parserProperties
				.getProperty("QUOKA_POST_PARAM_ADPRICETYPE");
		posterTypeCommValue = parserProperties
				.getProperty("QUOKA_POST_PARAM_POSTER_TYPE_COMM");
		posterTypePrivValue = parserProperties
				.getProperty("QUOKA_POST_PARAM_POSTER_TYPE_PRIV");
		dealTypeWantedValue = parserProperties
				.getProperty("QUOKA_POST_PARAM_DEALTYPE_WANTED");
		dealTypeOfferValue = parserProperties
				.getProperty("QUOKA_POST_PARAM_DEALTYPE_OFFER");

		adPriceComKey = parserProperties
				.getProperty("QUOKA_POST_PARAM_ADPRICOM");
		adVideoKey = parserProperties
				.getProperty("QUOKA_POST_PARAM_ADVIDEO");
		agreedAgbKey = parserProperties
				.getProperty("QUOKA_POST_PARAM_AGREEDAGB");
		catIdKey = parserProperties.getProperty("QUOKA_POST_PARAM_CATID");
		dealTypeKey = parserProperties
				.getProperty("QUOKA_POST_PARAM_DEALTYPE");
		faxKey = parserProperties.getProperty("QUOKA_POST_PARAM_DFAX");
		phone1Key = parserProperties
				.getProperty("QUOKA_POST_PARAM_DPHONE1");
		phone2Key = parserProperties
				.getProperty("QUOKA_POST_PARAM_DPHONE2");
		emailKey = parserProperties.getProperty("QUOKA_POST_PARAM_EMAIL");
		emailProofKey = parserProperties
				.getProperty("QUOKA_POST_PARAM_EMAILPROOF");
		formXyKey = parserProperties
				.getProperty("QUOKA_POST_PARAM_FORM251_XY");
		headlineKey = parserProperties
				.getProperty("QUOKA_POST_PARAM_HEADLINE");
		leftCharsKey = parserProperties
				.getProperty("QUOKA_POST_PARAM_LEFTCHARS");
		lFaxKey = parserProperties.getProperty("QUOKA_POST_PARAM_LFAX");
		limitTextKey = parserProperties
				.getProperty("QUOKA_POST_PARAM_LIMITEXT");
		lPhone1Key = parserProperties
				.getProperty("QUOKA_POST_PARAM_LPHONE1");
		lPhone2Key = parserProperties
				.getProperty("QUOKA_POST_PARAM_LPHONE2");
		newsletterKey = parserProperties
				.getProperty("QUOKA_POST_PARAM_NEWSLETTER");
		oldEmailKey = parserProperties
				.getProperty("QUOKA_POST_PARAM_OLDEMAIL");
		pushUpPlusKey = parserProperties
				.getProperty("QUOKA_POST_PARAM_PUSHUPPLUS");
		stopStepKey = parserProperties
				.getProperty("QUOKA_POST_PARAM_STOPSTEP");
		structMaskObjectTypeKey = parserProperties
				.getProperty("QUOKA_POST_PARAM_STRUCTMASKOBJECTTYPE");
		structMaskTypeKey = parserProperties
				.getProperty("QUOKA_POST_PARAM_STRUCTMASKTYPE");
		textKey = parserProperties.getProperty("QUOKA_POST_PARAM_TEXT");
		topAdKey = parserProperties.getProperty("QUOKA_POST_PARAM_TOPAD");
		topAdListKey = parserProperties
				.getProperty("QUOKA_POST_PARAM_TOPADLIST");
		topAllIncKey = parserProperties
				.getProperty("QUOKA_POST_PARAM_TOPALLINC");
		topListKey = parserProperties
				.getProperty("QUOKA_POST_PARAM_TOPLIST");
		uploadServerNameKey = parserProperties
				.getProperty("QUOKA_POST_PARAM_UPLOAD_SERVER_NAME");
		urlKey = parserProperties.getProperty("QUOKA_POST_PARAM_URL");
		url2Key = parserProperties.getProperty("QUOKA_POST_PARAM_URL2");
		urlUseKey = parserProperties.getProperty("QUOKA_POST_PARAM_URLUSE");

		axSuburbIdKey = parserProperties
				.getProperty("QUOKA_POST_PARAM_AX_SUBURBID");
		axSuburbNameKey = parserProperties
				.getProperty("QUOKA_POST_PARAM_AX_SUBURBNAME");
		axUsageKey = parserProperties
				.getProperty("QUOKA_POST_PARAM_AX_USAGE");
		axCountryKey = parserProperties
				.getProperty("QUOKA_POST_PARAM_AX_COUNTRY");
		axCityNameKey = parserProperties
				.getProperty("QUOKA_POST_PARAM_AX_CITYNAME");
		axZipCodeKey = parserProperties
				.getProperty("QUOKA_POST_PARAM_AX_ZIPCODE");
		axZipCodeIdKey = parserProperties
				.getProperty("QUOKA_POST_PARAM_AX_ZIPCODEID");
		axCityIdKey = parserProperties
				.getProperty("QUOKA_POST_PARAM_AX_CITYID");
		axCityKey = parserProperties.getProperty("QUOKA_POST_PARAM_AX_CITY");
		axUsageValue = parserProperties
				.getProperty("QUOKA_POST_PARAM_AX_USAGE_VALUE");

		suburbIdKey = parserProperties.getProperty("QUOKA_JSON_KEY_SUBURB_ID");
		suburbNameKey = parserProperties
				.getProperty("QUOKA_JSON_KEY_SUBURB_NAME");
		countryIdKey = parserProperties
				.getProperty("QUOKA_JSON_KEY_COUNTRY_ID");
		cityNameKey = parserProperties
				.getProperty("QUOKA_JSON_KEY_CITY_NAME");
		zipCodeKey = parserProperties.getProperty("QUOKA_JSON_KEY_ZIP_CODE");
		zipCodeIdKey = parserProperties
				.getProperty("QUOKA_JSON_KEY_ZIP_CODE_ID");
		cityIdKey = parserProperties.getProperty("QUOKA_JSON_KEY_CITY_ID");
		displayTextKey = parserProperties
				.getProperty("QUOKA_JSON_KEY_DISPLAY_TEXT");
		resultSetKey = parserProperties
				.getProperty("QUOKA_JSON_KEY_RESULT_SET");

		pathValue = parserProperties
				.getProperty("QUOKA_POST_PARAM_PATH_VALUE");
		modeValue = parserProperties
				.getProperty("QUOKA_POST_PARAM_MODE_VALUE");
		uilValue = parserProperties
				.getProperty("QUOKA_POST_PARAM_UIL_VALUE");
		viewValue = parserProperties
				.getProperty("QUOKA_POST_PARAM_VIEW_VALUE");
		naiValue = parserProperties
				.getProperty("QUOKA_POST_PARAM_NAI_VALUE");
		aihlValue = parserProperties
				.getProperty("QUOKA_POST_PARAM_AIHL_VALUE");
		ailValue = parserProperties
				.getProperty("QUOKA_POST_PARAM_AIL_VALUE");

		naiKey = parserProperties.getProperty("QUOKA_POST_PARAM_NAI");
		aihlKey = parserProperties.getProperty("QUOKA_POST_PARAM_AIHL");
		ailKey = parserProperties.getProperty("QUOKA_POST_PARAM_AIL");

		uilKey = parserProperties.getProperty("QUOKA_POST_PARAM_UIL");
		viewKey = parserProperties.getProperty("QUOKA_POST_PARAM_VIEW");
		modeKey = parserProperties.getProperty("QUOKA_POST_PARAM_MODE");

		pathKey = parserProperties.getProperty("QUOKA_POST_PARAM_PATH");
		filenameKey = parserProperties
				.getProperty("QUOKA_POST_PARAM_FILENAME");
		nsrtdKey = parserProperties.getProperty("QUOKA_POST_PARAM_NSRTD");
		errorPrefix = parserProperties
				.getProperty("QUOKA_ERROR_MSG_PREFIX");
		// The debug date format is rebuilt from the configured pattern rather than kept from the
		// default.
		debugFileDateFormat = new SimpleDateFormat(parserProperties
				.getProperty("QUOKA_DATE_FORMAT"));
		upsellRuntimeKey = parserProperties
				.getProperty("QUOKA_POST_PARAM_UPSELLRUNTIME");
		upsellRuntimeValue = parserProperties
				.getProperty("QUOKA_POST_PARAM_UPSELLRUNTIME_VALUE");
		uploadImageUrl = parserProperties
				.getProperty("QUOKA_URL_UPLOAD_IMAGE");
		imgHashKey = parserProperties
				.getProperty("QUOKA_POST_KEY_IMG_HASH");
		imgIdKey = parserProperties.getProperty("QUOKA_POST_KEY_IMG_ID");
		uploadSuccessEnd = parserProperties
				.getProperty("QUOKA_IMG_UPLOAD_SUCCESS_END");
		uploadSuccessStart = parserProperties
				.getProperty("QUOKA_IMG_UPLOAD_SUCCESS_START");
		loginPostUrl = parserProperties.getProperty("QUOKA_URL_LOGIN_POST");
		loginUsernameKey = parserProperties
				.getProperty("QUOKA_POST_KEY_LOGIN_USERNAME");
		loginPasswordKey = parserProperties
				.getProperty("QUOKA_POST_KEY_LOGIN_PASSWORD");
		loginModeKey = parserProperties
				.getProperty("QUOKA_POST_KEY_LOGIN_MODE");
		loginModeDefault = parserProperties
				.getProperty("QUOKA_POST_KEY_LOGIN_MODE_DEFAULT");

		myItemsUrl = parserProperties.getProperty("QUOKA_URL_MY_ITEMS");
		myItemsSecondPageUrl = parserProperties.getProperty("QUOKA_URL_MY_ITEMS_2");
		manageViewsUrl = parserProperties
				.getProperty("QUOKA_URL_MANAGE_VIEWS");
		itemViewUrl = parserProperties
				.getProperty("QUOKA_URL_MANAGE_ITEM_VIEW");
		activateUrl = parserProperties
				.getProperty("QUOKA_URL_MANAGE_ITEM_ACTIVATE");
		deactivateUrl = parserProperties
				.getProperty("QUOKA_URL_MANAGE_ITEM_DEACTIVATE");
		deleteUrl = parserProperties
				.getProperty("QUOKA_URL_MANAGE_ITEM_DELETE");
		checkZipUrl = parserProperties.getProperty("QUOKA_URL_CHECK_ZIP");
		createOfferUrl = parserProperties
				.getProperty("QUOKA_URL_CREATE_OFFER");
		submitOfferUrl = parserProperties
				.getProperty("QUOKA_URL_SUBMIT_OFFER");
		submitConfirmUrl = parserProperties
				.getProperty("QUOKA_URL_SUBMIT_CONFIRM");

		// Each pattern is compiled with the same MULTILINE, CASE_INSENSITIVE and DOTALL flags as
		// the defaults, so configured expressions can span lines.
		loginSuccessPattern = Pattern.compile(parserProperties
				.getProperty("QUOKA_PATTERN_LOGIN_SUCCESS"),
				Pattern.MULTILINE | Pattern.CASE_INSENSITIVE
						| Pattern.DOTALL);
		loginErrorPattern = Pattern.compile(parserProperties
				.getProperty("QUOKA_PATTERN_LOGIN_ERROR"),
				Pattern.MULTILINE | Pattern.CASE_INSENSITIVE
						| Pattern.DOTALL);

		manageItemPattern = Pattern.compile(parserProperties
				.getProperty("QUOKA_PATTERN_MANAGE_ITEM"),
				Pattern.MULTILINE | Pattern.CASE_INSENSITIVE
						| Pattern.DOTALL);
		manageItemImgPattern = Pattern.compile(parserProperties
				.getProperty("QUOKA_PATTERN_MANAGE_ITEM_IMG"),
				Pattern.MULTILINE | Pattern.CASE_INSENSITIVE
						| Pattern.DOTALL);
		manageItemTitlePattern = Pattern.compile(parserProperties
				.getProperty("QUOKA_PATTERN_MANAGE_ITEM_TITLE"),
				Pattern.MULTILINE | Pattern.CASE_INSENSITIVE
						| Pattern.DOTALL);
		manageItemCategoryPattern = Pattern.compile(parserProperties
				.getProperty("QUOKA_PATTERN_MANAGE_ITEM_CATEGORY"),
				Pattern.MULTILINE | Pattern.CASE_INSENSITIVE
						| Pattern.DOTALL);
		manageItemPriceVbPattern = Pattern.compile(parserProperties
				.getProperty("QUOKA_PATTERN_MANAGE_ITEM_PRICEVB_AND_TYPE"),
				Pattern.MULTILINE | Pattern.CASE_INSENSITIVE
						| Pattern.DOTALL);
		manageItemPriceFixPattern = Pattern
				.compile(
						parserProperties
								.getProperty("QUOKA_PATTERN_MANAGE_ITEM_PRICEFIX_AND_TYPE"),
						Pattern.MULTILINE | Pattern.CASE_INSENSITIVE
								| Pattern.DOTALL);
		manageItemPriceFreePattern = Pattern
				.compile(
						parserProperties
								.getProperty("QUOKA_PATTERN_MANAGE_ITEM_PRICEFREE_AND_TYPE"),
						Pattern.MULTILINE | Pattern.CASE_INSENSITIVE
								| Pattern.DOTALL);
		manageItemNegotiablePattern = Pattern
				.compile(
						parserProperties
								.getProperty("QUOKA_PATTERN_MANAGE_ITEM_NEGOTIABLE_WO_PRICE"),
						Pattern.MULTILINE | Pattern.CASE_INSENSITIVE
								| Pattern.DOTALL);
		manageItemIdPattern = Pattern.compile(parserProperties
				.getProperty("QUOKA_PATTERN_MANAGE_ITEM_ID"),
				Pattern.MULTILINE | Pattern.CASE_INSENSITIVE
						| Pattern.DOTALL);

		manageItemDeleteIdPattern = Pattern.compile(parserProperties
				.getProperty("QUOKA_PATTERN_MANAGE_ITEM_DELETE_ID"),
				Pattern.MULTILINE | Pattern.CASE_INSENSITIVE
						| Pattern.DOTALL);
		manageItemActivateIdPattern = Pattern.compile(parserProperties
				.getProperty("QUOKA_PATTERN_MANAGE_ITEM_ACTIVATE_ID"),
				Pattern.MULTILINE | Pattern.CASE_INSENSITIVE
						| Pattern.DOTALL);
		manageItemDeactivateIdPattern = Pattern
				.compile(
						parserProperties
								.getProperty("QUOKA_PATTERN_MANAGE_ITEM_DEACTIVATE_ID"),
						Pattern.MULTILINE | Pattern.CASE_INSENSITIVE
								| Pattern.DOTALL);
		deleteSuccessPattern = Pattern.compile(parserProperties
				.getProperty("QUOKA_PATTERN_DELETE_SUCCESS"),
				Pattern.MULTILINE | Pattern.CASE_INSENSITIVE
						| Pattern.DOTALL);

		pausedPattern = Pattern.compile(parserProperties
				.getProperty("QUOKA_PATTERN_MANAGE_ITEM_PAUSED"),
				Pattern.MULTILINE | Pattern.CASE_INSENSITIVE
						| Pattern.DOTALL);
		outdatedPattern = Pattern.compile(parserProperties
				.getProperty("QUOKA_PATTERN_MANAGE_ITEM_OUTDATED"),
				Pattern.MULTILINE | Pattern.CASE_INSENSITIVE
						| Pattern.DOTALL);
		underReviewPattern = Pattern
				.compile(
						parserProperties
								.getProperty("QUOKA_PATTERN_MANAGE_ITEM_UNDER_REVIEW"),
						Pattern.MULTILINE | Pattern.CASE_INSENSITIVE
								| Pattern.DOTALL);

		imgResponsePattern = Pattern.compile(parserProperties
				.getProperty("QUOKA_PATTERN_IMG_RESPONSE"),
				Pattern.MULTILINE | Pattern.CASE_INSENSITIVE
						| Pattern.DOTALL);

		submitErrorPattern = Pattern.compile(parserProperties
				.getProperty("QUOKA_PATTERN_SUBMIT_ERROR"),
				Pattern.MULTILINE | Pattern.CASE_INSENSITIVE
						| Pattern.DOTALL);
		submitOkPattern = Pattern.compile(parserProperties
				.getProperty("QUOKA_PATTERN_SUBMIT_OK"), Pattern.MULTILINE
				| Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		viewsJsonIdKey = parserProperties
				.getProperty("QUOKA_MANAGE_VIEWS_JSON_ID");
		viewsJsonCountKey = parserProperties
				.getProperty("QUOKA_MANAGE_VIEWS_JSON_COUNT");
		viewsUrlDelim = parserProperties
				.getProperty("QUOKA_MANAGE_VIEWS_URL_DELIM");

		timber.log.Timber.d("%s: Parser update received!", this.getClass().getSimpleName());
	}

	/**
	 * Posts a complete ad and returns its result; a network error throws LoadException, while a
	 * rejected postal code or unreadable server reply comes back as an ERROR result instead of an
	 * exception.
	 */
	public UploadResult submitOffer(AdForm form, String quokaPassword) throws LoadException, ConfigException, GeneralException {
		try {
			if (!isSessionValid()) {
				performLogin(form.getPlatformEmail(Platform.QUOKA),
						quokaPassword, null);
			}
			// The last category in the form's QUOKA category list supplies the id sent to the
			// site.
			Category category = form.getCategories(Platform.QUOKA).get(
					form.getCategories(Platform.QUOKA).size() - 1);
			String quokaCategoryId = category.getId();
			// Must run before the form is built, because it refreshes nsrtdValue, which is sent
			// below and reused for the confirmation retry.
			prepareOffer(quokaCategoryId);
			HttpPost post = new HttpPost(submitOfferUrl);
			post.addHeader("Referer",
					"http://www.quoka.de/inserieren/anzeige.html");

			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			int i = 1;
			String imageSuffix;
			for (UploadedImage image : form.getImages()) {
				// The first image uses the bare key and later ones get a number suffix, e.g. with
				// a key of "adpicture" three images give adpicture, adpicture2 and adpicture3.
				imageSuffix = i == 1 ? "" : "" + i;
				postParams.add(new BasicNameValuePair(imgIdKey + imageSuffix, image
						.getQuokaId()));
				postParams.add(new BasicNameValuePair(imgHashKey + imageSuffix,
						image.getQuokaHash()));
				i++;
			}
			final int MAX_QUOKA_PHOTOS = context.getResources().getInteger(
					R.integer.max_photos_quoka);

			// Remaining slots up to the configured maximum are filled with id "0" and an empty
			// hash, so the form always lists that many image slots once the form has no more
			// images than the maximum.
			for (; i <= MAX_QUOKA_PHOTOS; i++) {
				imageSuffix = i == 1 ? "" : "" + i;
				postParams.add(new BasicNameValuePair(imgIdKey + imageSuffix, "0"));
				postParams.add(new BasicNameValuePair(imgHashKey + imageSuffix, ""));
			}

			// additional platform fields with a non-blank value
			for (AdditionalField additionalField : form
					.getAdditionalFields(Platform.QUOKA)) {
				// Additional fields that are null or only whitespace are left out of the form.
				if (additionalField.getValue() != null
						&& additionalField.getValue().trim().length() > 0) {
					postParams.add(new BasicNameValuePair(additionalField.getKey(),
							additionalField.getValue()));
				}
			}

			for (Map.Entry<String, String> entry : checkZip(form.getZipCode())
					.entrySet()) {
				postParams.add(new BasicNameValuePair(entry.getKey(), entry
						.getValue()));
			}
			postParams.add(new BasicNameValuePair(nsrtdKey, nsrtdValue));
			postParams.add(new BasicNameValuePair(facebookIdKey, ""));
			postParams.add(new BasicNameValuePair(adReferrerKey, adiReferrerValue));
			postParams.add(new BasicNameValuePair(adPriceKey, ""
					+ form.getPrice()));
			// A price type outside the three handled cases adds no price type field; the same
			// holds for the seller type below.
			switch (form.getPriceType()) {
			case NEGOTIABLE:
				postParams.add(new BasicNameValuePair(adPriceTypeKey,
						priceTypeVhbValue));
				break;
			case FIXED:
				postParams.add(new BasicNameValuePair(adPriceTypeKey,
						priceTypeFpValue));
				break;
			case GIVE_AWAY:
				postParams.add(new BasicNameValuePair(adPriceTypeKey,
						priceTypeZvValue));
				break;
			default:
				break;
			}
			switch (form.getSellerType()) {
			case PRIVATE:
				postParams.add(new BasicNameValuePair(adPriceComKey,
						posterTypePrivValue));
				break;
			case COMMERCIAL:
				postParams.add(new BasicNameValuePair(adPriceComKey,
						posterTypeCommValue));
				break;
			default:
				break;
			}
			postParams.add(new BasicNameValuePair(adVideoKey, adVideoValue));
			postParams.add(new BasicNameValuePair(agreedAgbKey, agreedAgbValue));
			postParams.add(new BasicNameValuePair(upsellRuntimeKey,
					upsellRuntimeValue));
			postParams.add(new BasicNameValuePair(catIdKey, quokaCategoryId));
			postParams.add(new BasicNameValuePair(dealTypeKey, form.getAdType() == AdType.OFFER ? dealTypeOfferValue
					: dealTypeWantedValue));
			postParams.add(new BasicNameValuePair(faxKey, ""));
			// With a prefix the phone is sent as "prefix/number", e.g. "030" and "12345" give
			// "030/12345"; without a prefix the bare number is sent, and an empty field otherwise.
			if (form.getPhonePrefix() != null && form.getPhone() != null
					&& form.getPhonePrefix().length() > 0
					&& form.getPhone().length() > 0) {
				postParams.add(new BasicNameValuePair(phone1Key, form.getPhonePrefix()
						+ "/" + form.getPhone()));
			} else if (form.getPhone() != null && form.getPhone().length() > 0) {
				postParams.add(new BasicNameValuePair(phone1Key, form.getPhone()));
			} else {
				postParams.add(new BasicNameValuePair(phone1Key, ""));
			}
			postParams.add(new BasicNameValuePair(phone2Key, ""));
			postParams.add(new BasicNameValuePair(emailKey, form
					.getPlatformEmail(Platform.QUOKA)));
			postParams.add(new BasicNameValuePair(emailProofKey, form
					.getPlatformEmail(Platform.QUOKA)));
			postParams.add(new BasicNameValuePair(formXyKey, ""));
			postParams.add(new BasicNameValuePair(headlineKey, form.getTitle()));
			postParams.add(new BasicNameValuePair(leftCharsKey, leftCharsValue));
			postParams.add(new BasicNameValuePair(lFaxKey, lFaxValue));
			postParams.add(new BasicNameValuePair(limitTextKey, limitTextValue));
			postParams.add(new BasicNameValuePair(lPhone1Key, lPhone1Value));
			postParams.add(new BasicNameValuePair(lPhone2Key, lPhone2Value));
			postParams.add(new BasicNameValuePair(newsletterKey, ""));
			postParams.add(new BasicNameValuePair(oldEmailKey, ""));
			postParams.add(new BasicNameValuePair(pushUpPlusKey, ""));
			postParams.add(new BasicNameValuePair(stopStepKey, ""));
			postParams.add(new BasicNameValuePair(structMaskObjectTypeKey, ""));
			postParams.add(new BasicNameValuePair(structMaskTypeKey, ""));
			String text;
			// Commercial sellers get their imprint appended after the description and footer under
			// an "Impressum:" heading.
			if (form.getSellerType() == SellerType.COMMERCIAL) {
				text = form.getDescription() + form.getFooter()
						+ "\n\nImpressum:\n" + form.getImprint();
			} else {
				text = form.getDescription() + form.getFooter();
			}
			// Line breaks are converted to CRLF, so "a\nb" is sent as "a\r\nb".
			text = text.replace("\n", "\r\n");
			postParams.add(new BasicNameValuePair(textKey, text));
			postParams.add(new BasicNameValuePair(topAdKey, ""));
			postParams.add(new BasicNameValuePair(topAdListKey, ""));
			postParams.add(new BasicNameValuePair(topAllIncKey, ""));
			postParams.add(new BasicNameValuePair(topListKey, ""));

			postParams.add(new BasicNameValuePair(uploadServerNameKey,
					uploadServerNameValue));
			postParams.add(new BasicNameValuePair(urlKey, ""));
			postParams.add(new BasicNameValuePair(url2Key, ""));
			postParams.add(new BasicNameValuePair(urlUseKey, ""));

			post.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
			UploadResult uploadResult = parseSubmitResponse(post,
					this.httpClient.execute(post, this.httpContext));
			// Any status other than OK, including UNKNOWN, triggers a GET of the confirmation page
			// with the current token, and that reply decides the final result.
			if (uploadResult.getStatus() != UploadStatus.OK) {
				// retry via the confirmation page
				HttpGet confirmGet = new HttpGet(submitConfirmUrl
						+ nsrtdValue);

				uploadResult = parseSubmitResponse(confirmGet,
						this.httpClient.execute(confirmGet, this.httpContext));

			}
			return uploadResult;
		} catch (IOException e) {
			throw new LoadException(errorPrefix + "Netzwerkfehler!", e);
		} catch (RequestException e) {
			return new UploadResult(UploadResult.UploadStatus.ERROR,
					e.getMessage());
		} catch (InvalidInputException e) {
			return new UploadResult(UploadResult.UploadStatus.ERROR,
					e.getMessage());
		}
	}

	/**
	 * Uploads one image as a multipart form with a progress-reporting file part and stores the
	 * returned id and hash on the given image.
	 */
	public UploadedImage uploadImage(UploadedImage image, String localFilename,
			String mimeType, IndexCallback cb) throws GeneralException, ServiceException {
		String timestamp = System.currentTimeMillis()+"";
		// Inserts a dot before the last four digits of the millisecond clock, e.g. 1234567890123
		// becomes "123456789.0123", appended to the upload URL.
		timestamp = timestamp.substring(0, timestamp.length()-4)+"."+timestamp.substring(timestamp.length()-4);
		HttpPost post = new HttpPost(uploadImageUrl+timestamp);
		try {
			// An empty category id is posted here, only so a current token and session exist
			// before the file is sent.
			prepareOffer("");
			MultipartEntity entity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			ByteArrayBody fileBody = new ByteArrayBody(image.getOriginalBinary(), localFilename, mimeType);
			ProgressRequestEntity progressEntity = new ProgressRequestEntity(
					localFilename, fileBody, cb, this);
			entity.addPart(filenameKey, progressEntity);
			entity.addPart(pathKey, new StringBody(pathValue));
			entity.addPart(modeKey, new StringBody(
					modeValue));
			entity.addPart(viewKey, new StringBody(
					viewValue));
			entity.addPart(uilKey, new StringBody(
					uilValue));
			entity.addPart(ailKey, new StringBody(
					ailValue));
			entity.addPart(aihlKey, new StringBody(
					aihlValue));
			entity.addPart(naiKey, new StringBody(
					naiValue));
			post.setEntity(entity);
			HttpResponse addFileResponse = this.httpClient.execute(post,
					this.httpContext);
			// Any HTTP status other than 200 aborts the request and fails with the status code in
			// the message.
			if (addFileResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				post.abort();
				throw new ServiceException(
						"Netzwerkfehler beim Bild-Upload! HTTP Status: "
								+ addFileResponse.getStatusLine()
										.getStatusCode());
			}
			String html = readText(post, addFileResponse, null,
					"ISO-8859-1");
			applyUploadResponse(image, html);
			return image;
		} catch (NetworkException e) {
			if (!post.isAborted())
				post.abort();
			throw new GeneralException(e);
		} catch (ClientProtocolException e) {
			throw new ServiceException(errorPrefix
					+ "Netzwerkfehler beim Bild-Upload!", e);
		} catch (IOException e) {
			throw new ServiceException(errorPrefix
					+ "Netzwerkfehler beim Bild-Upload!", e);
		}
	}

	/**
	 * Clearing the login flag and cookies makes isSessionValid false, so the next account
	 * operation logs in again.
	 */
	@Override
	public void reset() {
		loggedIn = false;
		httpClient.getCookieStore().clear();
		clearAbort();
	}

	@Override
	public void login(String username, String password,
			IndexCallback indexCallBack) throws ConfigException, GeneralException {
		performLogin(username, password, indexCallBack);
	}

	@Override
	protected long getExpectedLength() {
		return 3500;
	}

	/**
	 * Sticky subscription: the last posted PropertiesHolder is delivered on registration as well
	 * as on each new post, reloading the parameters.
	 */
	@SuppressWarnings("unused")
	@Subscribe(sticky = true)
	public void onEvent(PropertiesHolder holder) {
		updateParameters(holder.getProperties());
	}

	@Override
	protected String getLogTag() {
		return "Kleinanzeigen"; 
	}

	@Override
	protected String getMotdUrl() {
		return "http://www.app-news.example/android/kleinanzeigen/motd.txt";
	}

	/**
	 * Deletes an ad through its scraped delete URL; returns null on success and an error message
	 * when the reply lacks the success marker. Network errors throw LoadException.
	 */
	@Override
	public String deleteItem(AdDraft item, String quokaUser,
			String quokaPassword, IndexCallback callback) throws LoadException, ConfigException, GeneralException {
		// The login happens outside the try, so its ConfigException propagates unchanged instead
		// of being wrapped as a LoadException.
		if (!isSessionValid()) {
			performLogin(quokaUser, quokaPassword, callback);
		}
		try {
			HttpPost post = new HttpPost(item.getDeleteUrl());
			addItemPostParams(item, post);
			HttpResponse response = this.httpClient.execute(post,
					this.httpContext);
			String jsonString = readText(post, response, callback, "ISO-8859-1");
			// The reply is searched with the configured success pattern; a miss saves it to a
			// debug file and falls through to the error message.
			if (deleteSuccessPattern.matcher(jsonString).find()) {
				return null;
			} else {
				FileUtils.writeDebugFile("quoka_delete_unknown_"
						+ debugFileDateFormat.format(new Date()) + ".html", jsonString);

			}
		} catch (ClientProtocolException e) {
			throw new LoadException(e);
		} catch (IOException e) {
			throw new LoadException(e);
		}
		return "Antwort fehlerhaft";

	}

	@Override
	public Platform getPlatform() {
		return Platform.QUOKA;
	}

	/**
	 * Loads both listing pages, parses each into drafts, appends the second page's drafts after
	 * the first and then fills in view counts for the combined list.
	 */
	@Override
	public List<AdDraft> loadMyItems(String quokaUser,
			String quokaPassword, IndexCallback callback) throws LoadException, RequestException, ConfigException, GeneralException {
		try {
			if (!isSessionValid()) {
				performLogin(quokaUser, quokaPassword, callback);
			}
			HttpGet getMyItems = new HttpGet(myItemsUrl);
			HttpResponse myItemsResponse = this.httpClient.execute(getMyItems,
					this.httpContext);
			String myItemsHtml = readUtf8Text(getMyItems,
					myItemsResponse, callback);
			List<AdDraft> itemList = parseMyItems(myItemsHtml);

			// QUOKA shows other part of itemList on second page
			getMyItems = new HttpGet(myItemsSecondPageUrl);
			myItemsResponse = this.httpClient.execute(getMyItems,
					this.httpContext);
			myItemsHtml = readUtf8Text(getMyItems,
					myItemsResponse, callback);
			// A parse error on either page throws a RequestException, so no partial list is
			// returned.
			itemList.addAll(parseMyItems(myItemsHtml));
			loadViewCounts(itemList);
			return itemList;
		} catch (ClientProtocolException e) {
			throw new LoadException(e);
		} catch (IOException e) {
			throw new LoadException(e);
		}
	}

	/**
	 * Toggles the ad's state based on its current enabled flag: an enabled draft is posted to its
	 * deactivate URL and a disabled one to its activate URL.
	 */
	@Override
	public void setItemActive(AdDraft draft, boolean active) throws LoadException, RequestException {
		String actionUrl;
		if (draft.isEnabled()) {
			actionUrl = draft.getDeactivateUrl();
		} else {
			actionUrl = draft.getActivateUrl();
		}
		// A null URL, for example on an ad under review where parseMyItems set none, stops here
		// with a RequestException before any request is sent.
		if (actionUrl == null) {
			throw new RequestException(
					"Unvollst\u00e4ndige Daten! Status-\u00c4nderung nicht m\u00f6glich!");
		}
		try {
			HttpPost post = new HttpPost(actionUrl);
			addItemPostParams(draft, post);
			HttpResponse response = this.httpClient.execute(post,
					this.httpContext);
			// The reply is only logged; its content does not change the outcome of the call.
			String jsonString = readUtf8Text(post, response, null);
			timber.log.Timber.d("setItemActive response: %s", jsonString);
		} catch (ClientProtocolException e) {
			throw new LoadException(e);
		} catch (IOException e) {
			throw new LoadException(e);
		} catch (GeneralException e) {
			return;
		}
	}
}
