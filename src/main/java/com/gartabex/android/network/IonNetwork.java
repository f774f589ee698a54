/*
 * Implements the app's network wrapper on OkHttp. JSON calls go through a synchronous, retrying
 * request method, and media uploads encrypt the file, POST it as multipart and refresh the session
 * ticket on 401/403. Images load through a memory cache, then a disk cache, then an OkHttp
 * download or Picasso. Two clients are kept: `client` does not follow redirects, so doRequest
 * handles a 302 itself, while `imageClient` follows redirects and adds the session ticket to
 * media-server requests through an interceptor. Device and app identity values are computed once
 * in the constructor and sent as headers on every doRequest call; results and errors for views are
 * delivered on the main thread through a shared Handler.
 */
package com.gartabex.android.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.interfaces.Callback;
import com.gartabex.android.multimedia.MultiMediaDiskCacheServiceImpl;
import com.gartabex.android.util.AndroidTimeTrackingHelper;
import com.gartabex.android.util.CryptoUtils;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.android.util.MediaUtil;
import com.gartabex.android.util.PackageUtils;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.impl.ContactMethodImpl;
import com.gartabex.data.impl.ImageUpload;
import com.gartabex.exceptions.MultiMediaException;
import com.gartabex.exceptions.GartabexAuthorizationException;
import com.gartabex.multimedia.ImageLoaderService;
import com.gartabex.multimedia.MultiMediaDiskCacheService;
import com.gartabex.network.NetworkWrapper;
import com.gartabex.network.UrlHelper;
import com.gartabex.network.requests.GartabexRequest;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.util.Logger;
import com.gartabex.util.TimeTrackingUtil;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class IonNetwork implements NetworkWrapper {

	private static final String TAG = IonNetwork.class.getSimpleName();

	/**
	 * Milliseconds. Used as the connect, read and write timeout of both base clients and as the
	 * initial value of requestTimeout, which doRequest applies per call.
	 */
	private static final int REQUEST_TIMEOUT = 60000;
	/**
	 * Initial attempt count for doRequest. It also caps the upload re-attempts after an
	 * authorization failure, since those compare multiMediaRetry against this constant rather than
	 * against `retries`.
	 */
	private static final int RETRY_COUNT = 3;
	/**
	 * A 2xx or 409 body equal to this text, compared ignoring case, leaves the response body unset
	 * instead of being parsed.
	 */
	private static final String EMPTY_SERVER_JSON = "{ }";

	/**
	 * Used only by doRequest. Redirects are disabled so that a 302 reaches doRequest, which
	 * rewrites the Location before following it.
	 */
	private final OkHttpClient client;

	/**
	 * Used for uploads, image downloads and Picasso. It follows redirects, and its interceptor
	 * adds the stored ticket to media-server URLs that carry no Authorization header.
	 */
	private final OkHttpClient imageClient;

	private final StorageWrapper storage;
	private final UrlHelper urlHelper;

	private Context context;
	/**
	 * Stays null if Picasso construction fails in initPicasso; both image-loading methods call
	 * initPicasso again when they find it null.
	 */
	private Picasso picasso;

	/**
	 * Has the ContactMethod adapter registered. The upload methods parse their replies with a
	 * plain `new Gson()`, so that adapter does not apply there.
	 */
	private Gson gson;

	/**
	 * Read and written only through synchronized methods, so doRequest sees a value set from
	 * another thread.
	 */
	private int retries = RETRY_COUNT;
	/**
	 * Counts consecutive 401/403 upload attempts and is shared by uploadImage, uploadFile and
	 * uploadVideo. With RETRY_COUNT 3 the counter reaches 1, then 2, allowing two refreshed
	 * retries; on the third rejection it reaches 3, so it is reset to 0 and
	 * GartabexAuthorizationException is thrown, giving at most three POSTs. Any non-401/403 reply
	 * also resets it.
	 */
	private AtomicInteger multiMediaRetry = new AtomicInteger(0);

	private int requestTimeout = REQUEST_TIMEOUT;

	/**
	 * Bound to the main looper, so posted runnables run on the UI thread; OkHttp's enqueue
	 * callbacks run on background threads and use this to reach views and listeners.
	 */
	private static final Handler uiHandler = new Handler(Looper.getMainLooper());

	/**
	 * The eight values below are computed once in the constructor and added as request headers on
	 * every doRequest attempt; `network` is also sent as a form field in SMS uploads.
	 */
	private final String platform;
	private final String market;
	private final String version;
	private final String network;
	private final String carrier;
	private final String udid;
	private final String device;
	private final String sku;

	/**
	 * Order matters: imageClient must be built before initPicasso, because the Picasso downloader
	 * wraps that client.
	 */
	public IonNetwork(Context context, StorageWrapper storage, UrlHelper urlHelper) {
		this.context = context;
		this.urlHelper = urlHelper;
		this.storage = storage;

		ContactMethodDeserializer contactMethodDeserializer = new ContactMethodDeserializer();
		// Any ContactMethod in a parsed response body is then built by ContactMethodDeserializer
		// as a ContactMethodImpl.
		gson = new GsonBuilder().registerTypeAdapter(ContactMethod.class, contactMethodDeserializer).create();

		// Base JSON client. doRequest derives a client from it with newBuilder for each call, so
		// these timeouts are only defaults.
		client = new OkHttpClient().newBuilder()
				.connectTimeout(REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
				.readTimeout(REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
				.writeTimeout(REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
				.retryOnConnectionFailure(true)
				.followRedirects(false)
				.followSslRedirects(false)
				.build();

		imageClient = new OkHttpClient().newBuilder()
				.connectTimeout(REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
				.readTimeout(REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
				.writeTimeout(REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
				.retryOnConnectionFailure(true)
				.followRedirects(true)
				.followSslRedirects(true)
				.addInterceptor(new Interceptor() {
					@Override
					public Response intercept(Interceptor.Chain chain) throws IOException {
						// Only URLs that urlHelper classifies as the media server get the ticket;
						// every other host passes through unchanged.
						if (urlHelper.isNexplusMediaServer(chain.request().url().toString())) {
							Request originalRequest = chain.request();

							// Add the session ticket to media server requests that have no authorization yet
							if (TextUtils.isEmpty(originalRequest.headers().get("Authorization"))) {
								// Looked up from storage on each intercepted request, so a ticket
								// saved later is used without rebuilding the client.
								String ticket = storage.getTicket(storage.getLastLoggedInPersonaIdentifier());
								Request authorizedRequest = originalRequest.newBuilder()
										.addHeader("Authorization", String.format("CASST %s", ticket))
										.build();
								return chain.proceed(authorizedRequest);
							} else {
								return chain.proceed(chain.request());
							}
						} else {
							return chain.proceed(chain.request());
						}
					}
				})
				.build();

		initPicasso(context);

		platform = PackageUtils.getMetaDataAsString(context, "platform");
		market = PackageUtils.getMetaDataAsString(context, "market");
		// version is the version name plus the last five digits of the version code; for example,
		// name "2.1" and code 1234567 give "2.1.34567". The code string needs at least five
		// characters for the substring.
		String versionCodeString = String.valueOf(PackageUtils.getVersion(context));
		version = GeneralUtil.getAppVersionName(context) + "."
				+ versionCodeString.substring(versionCodeString.length() - 5, versionCodeString.length());
		// Secure.ANDROID_ID for this device, sent as the udid header.
		udid = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		device = Build.DEVICE;
		sku = PackageUtils.getPackageName(context);
		// Derived by urlHelper from the package name; besides the header, it is the "network" form
		// field of SMS uploads.
		network = urlHelper.getNetwork(PackageUtils.getPackageName(context));
		TelephonyManager telephonyManager =  ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		String operatorName = telephonyManager.getNetworkOperatorName();
		// An empty operator name becomes "none", so the carrier header never has an empty value.
		carrier = operatorName.isEmpty() ? "none" : operatorName;

        // Installs the Android helper that TimeTrackingUtil uses; doRequest later feeds it with
        // the server time parsed from each response.
        TimeTrackingUtil.setTimeTrackingHelper(new AndroidTimeTrackingHelper());
    }

    /**
     * Errors are logged and swallowed, leaving picasso as it was (null on the first call); the
     * image methods call this again when they find picasso null.
     */
    private void initPicasso(Context context) {
		try {
			this.picasso = new Picasso.Builder(context)
					.downloader(new OkHttp3Downloader(imageClient))
					.build();
		}catch(Exception e){
			Logger.error(TAG, e);
		}
	}

	@Override
	public void destroy() {
	}

	/**
	 * Values below 1 become 3. For example, setRetryCount(0) makes doRequest try three times, and
	 * setRetryCount(5) makes it try five times.
	 */
	@Override
	public synchronized void setRetryCount(int count) {
		if(count < 1) {
			count = 3;
		}
		this.retries = count;
	}

	/**
	 * Negative values become 60000 ms; zero is kept, and OkHttp treats a zero timeout as no
	 * timeout.
	 */
	@Override
	public synchronized void setRequestTimeout(int timeout) {
		if(timeout < 0) {
			timeout = 60000;
		}
		this.requestTimeout = timeout;
	}

	/**
	 * Returns the current number of retries this library will do if a request
	 * fails to receive a response.
	 * 
	 * @return the retry count
	 */
	private synchronized int getRetryCount() {
		return this.retries;
	}

	/**
	 * Returns the current timeout value for a request call.
	 * 
	 * @return The current request timeout.
	 */
	private synchronized int getRequestTimeout() {
		return this.requestTimeout;
	}

	/**
	 * Blocks the calling thread. The retry count and timeout are read once, then up to retryCount
	 * attempts are made. An attempt that gets any HTTP status returns at once, so only thrown
	 * exceptions (I/O errors, JSON parse errors and others) lead to another attempt. If every
	 * attempt throws, the same response object is returned with whatever the last attempt had set.
	 * For example, with three retries and three timeouts there are three calls, and then the
	 * response is returned.
	 */
	@Override
	public <T extends GartabexRequest, U extends com.gartabex.network.responses.Response> U doRequest(T request, U response) {
		int retryCount = getRetryCount();
		int timeout = getRequestTimeout();
		// newBuilder shares the base client's connection pool and settings, so only the timeouts
		// differ per call.
		OkHttpClient requestClient = client.newBuilder()
				.connectTimeout(timeout, TimeUnit.MILLISECONDS)
				.readTimeout(timeout, TimeUnit.MILLISECONDS)
				.writeTimeout(timeout, TimeUnit.MILLISECONDS)
				.build();
		int count = 0;
		// Declared outside the loop so the JsonSyntaxException handler can log the body that
		// failed to parse.
		String rawResponseBody = "";
		while (count < retryCount) {
			try {

				Request.Builder requestBuilder = new Request.Builder()
						.url(request.getUrl());

				request.getRequestBody();
				// The request's own headers go first and the identity headers are appended after
				// them; addHeader adds rather than replaces, so a name can appear twice.
				for (GartabexRequest.Header header : request.getHeaders()) {
					requestBuilder.addHeader(header.getKey(), header.getValue());
				}

				// The method string is compared exactly with "GET". Every other method, including
				// DELETE, gets a JSON body from getRequestBody.
				if (!request.getMethod().equals("GET")) {
					requestBuilder.method(request.getMethod(), getRequestBody(request));
				} else {
					requestBuilder.get();
				}

				requestBuilder.addHeader("platform", platform);
				requestBuilder.addHeader("market", market);
				requestBuilder.addHeader("appversion", version);
				requestBuilder.addHeader("udid", udid);
				requestBuilder.addHeader("device", device);
				requestBuilder.addHeader("sku", sku);
				requestBuilder.addHeader("network", network);
				requestBuilder.addHeader("carrier", carrier);

                Request rawRequest = requestBuilder.build();

                Logger.debug(TAG, " request url: "+ request.getUrl());
                Logger.debug(TAG, " method: "+ request.getMethod() + ",");
                Logger.debug(TAG, " requestBody: "+ request.getRequestBody());
                Logger.debug(TAG," requestBodyAsJson: "+gson.toJson(request.getRequestBody()));
                Logger.debug(TAG, " request Headers "+ Arrays.toString(request.getHeaders().toArray()));

				// Synchronous execute. The body below is read fully and decoded as UTF-8 before
				// the status check, so error bodies can be parsed too.
				okhttp3.Response rawResponse = requestClient.newCall(rawRequest).execute();

                rawResponseBody = new String(rawResponse.body().bytes(), "UTF-8");

				// A 302 is followed here by hand, because `client` does not follow redirects. Only
				// one hop is taken; a second 302 falls into the non-2xx branch below.
				if(rawResponse.code() == 302)
				{
                    Logger.debug(TAG, "redirect response-body: "+ rawResponseBody);
                    Logger.debug(TAG, "redirect response-code: "+ rawResponse.code() + "redirect response-message: "+ rawResponse.message());

					String location = rawResponse.headers().get("Location");
                    // Ensures the query asks for projection=inline. For example, "/items/7"
                    // becomes "/items/7?projection=inline", and "/items/7?a=1" becomes
                    // "/items/7?a=1&projection=inline".
                    if(!location.contains("projection=inline")){
                        location += location.contains("?") ? "&projection=inline" : "?projection=inline";
                    }

                    Logger.debug(TAG, "redirection url: "+ location);

                    // The Location is resolved against the URL that answered, so relative
                    // redirects work. Reusing requestBuilder keeps the method, body and all
                    // headers for the second call.
                    Request newRequest = requestBuilder.url(rawResponse.request().url().resolve(location)).build();
					rawResponse = requestClient.newCall(newRequest).execute();
                    rawResponseBody = new String(rawResponse.body().bytes(), "UTF-8");
				}

                Logger.debug(TAG, "response-body: url ["+ request.getUrl()+"] "+ rawResponseBody);
                Logger.debug(TAG, "response-code: url ["+ request.getUrl()+"] "+ rawResponse.code()+ " response-message: "+ rawResponse.message());

				// Code and message are set before branching, so every response returned from
				// inside the loop carries them.
				response.setResponseCode(rawResponse.code());
				response.setResponseMessage(rawResponse.message());

				// parseServerTimeStamp gives -1 when the Date header is missing or unparsable, and
				// that -1 is passed on to both TimeTrackingUtil and the response.
				long serverTime = parseServerTimeStamp(rawResponse.headers().get("Date"));
                TimeTrackingUtil.updateLastServerTime(serverTime);
                response.setServerTimeStamp(serverTime);

				// On 2xx, JSON bodies are kept raw and also parsed into the response's body class,
				// while plain-text bodies are stored as the string. A "{ }" body skips both, and
				// the headers, Location and ETag are copied only in this branch.
				if(rawResponse.code() >= 200 && rawResponse.code() < 300) {
					if(!rawResponseBody.equalsIgnoreCase(EMPTY_SERVER_JSON)) {
						if (!request.isResponsePlainText()) {
							response.setRawResponseBody(rawResponseBody);
							response.setResponseBody(gson.fromJson(rawResponseBody, response.getResponseBodyClass()));
						} else {
							response.setResponseBody(rawResponseBody);
						}
					}

					if(rawResponse.headers() != null) {
						response.setResponseHeaders(rawResponse.headers().toMultimap());
						response.setHeaderLocation(rawResponse.headers().get("Location"));
						response.setHeaderETag(rawResponse.headers().get("ETag"));

                        Logger.debug(TAG, "response-header-location: "+ rawResponse.headers().get("Location"));
                        Logger.debug(TAG, "response-header-location: "+ rawResponse.headers().get("ETag"));
                        Logger.debug(TAG, "response-set-cookie: "+ rawResponse.headers().get("Set-Cookie"));
					}

					return response;
				} else if (rawResponse.code() == 409) {
					if(!rawResponseBody.equalsIgnoreCase(EMPTY_SERVER_JSON)) {
						if (!request.isResponsePlainText()) {
							response.setRawResponseBody(rawResponseBody);
							response.setResponseBody(gson.fromJson(rawResponseBody, response.getResponseBodyClass()));
							return response;
						} else {
							response.setResponseBody(rawResponseBody);
						}
					}
					return response;
				}
				else {
					// For every other status the body is still parsed into the body class. If that
					// body is not valid JSON for the class, the JsonSyntaxException below causes
					// the whole request to be sent again.
					if(!request.isResponsePlainText()) {
						response.setRawResponseBody(rawResponseBody);
						response.setResponseBody(gson.fromJson(rawResponseBody, response.getResponseBodyClass()));
						return response;
					} else {
						response.setResponseBody(rawResponseBody);
						return response;
					}
				}
			} catch (JsonSyntaxException e) {
				Logger.error(TAG, "url : "+ request.getUrl() +" "+ e.toString() +"\n"+ rawResponseBody);
			} catch (IllegalStateException e) {
				Logger.error(TAG, e);
			} catch (Exception e) {
				Logger.error(TAG, e);
			}
			count++;
		}

		return response;
	}

	/**
	 * A String body is sent verbatim; any other object is serialized with the instance Gson,
	 * including its ContactMethod adapter. Both are labelled application/json; for example, a map
	 * {a=1} is sent as {"a":1}.
	 */
	private <T extends GartabexRequest> RequestBody getRequestBody(T request) {
		MediaType JSON = MediaType.parse("application/json");
		if (request.getRequestBody() instanceof String) {
			String bodyRequest = (String) request.getRequestBody();
			return RequestBody.create(JSON, bodyRequest);
		} else {
			String bodyRequest = gson.toJson(request.getRequestBody());
			return RequestBody.create(JSON, bodyRequest);
		}
	}

	/**
	 * Given a string representation of a date, this will convert it to a
	 * timestamp (in milliseconds).
	 * 
	 * @param serverTime
	 *            the date string received from the server as the timestamp.
	 * @return in milliseconds, the time parsed from the serverTime
	 */
	private long parseServerTimeStamp(String serverTime) {
		if (TextUtils.isEmpty(serverTime)) {
			return -1;
		}
		SimpleDateFormat sdf;
		sdf = new SimpleDateFormat("EEE, dd MMM yyy HH:mm:ss zzz", Locale.US);
		try {
			Date serverTimeStamp = sdf.parse(serverTime);
			return serverTimeStamp.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * A non-SMS upload with empty thread, toJid and sender id.
	 */
	@Override
	public ImageUpload uploadImage(String url, String contentUri, ImageLoaderService.MultiMediaAssetType assetType, String mimeType, String cipherKey, String ticket) throws InterruptedException, ExecutionException, Exception {
		return uploadImage(url, contentUri, assetType, mimeType, cipherKey,
				false, "", "", "", ticket);
	}

	/**
	 * Downscales and encrypts the image into a temporary file, then POSTs it as multipart with the
	 * ticket. On 401/403 the temp file is deleted, a new ticket is fetched synchronously, and the
	 * method calls itself, which rebuilds the file from contentUri. Any other status, including
	 * server errors, deletes the file and parses the body as ImageUpload. The SMS branch differs
	 * from the other only by isSms "true" and the extra "network" part.
	 */
	@Override
	public ImageUpload uploadImage(String url, String contentUri, ImageLoaderService.MultiMediaAssetType assetType, String mimeType, String cipherKey,
								   boolean isSMS, String thread, String toJid, String gartabexId, String ticket)
			throws Exception {
		File tempFile;
		tempFile = MediaUtil.downscaleAndEncryptBitmap(this.context, contentUri, assetType, mimeType, cipherKey);
		if(isSMS){
			Logger.debug(TAG, "uploadImage "+tempFile.getName());

			RequestBody requestBody = new MultipartBody.Builder()
					.addFormDataPart("mediaFile", tempFile.getName(), RequestBody.create(MediaType.parse(mimeType), tempFile))
					.addFormDataPart("mimeType", mimeType)
					.addFormDataPart("assetType", assetType.toString())
					.addFormDataPart("raw", (cipherKey != null && cipherKey.length() > 0 ? String.valueOf(true) : String.valueOf(false)))
					.addFormDataPart("cipherKey", cipherKey)
					.addFormDataPart("isSms", "true")
					.addFormDataPart("thread", thread)
					.addFormDataPart("toJid", toJid)
					.addFormDataPart("fromJid", gartabexId)
					.addFormDataPart("network", this.network)
					.build();

			Request request = new Request.Builder()
					.addHeader("Authorization", String.format("CASST %s", ticket))
					.url(url)
					.post(requestBody)
					.build();

			// Synchronous, so this blocks the caller until the upload completes.
			Response response = imageClient.newCall(request).execute();

			if(response.code() == 403 || response.code() == 401) {
				// Retries and refreshing the ticket.
				Logger.debug(TAG, "retrying and refreshing the ticket.");
				response.close();
				tempFile.delete();
				// Without a context no refresh is possible, so the else branch resets the counter
				// and throws immediately.
				if(this.context != null && multiMediaRetry.addAndGet(1) < RETRY_COUNT){
					// The new ticket comes from the application object's network service; it is
					// passed down explicitly, because the interceptor leaves an existing
					// Authorization header alone.
					String newTicket = ((GartaBexApplication)this.context.getApplicationContext()).getGartaBexAPI().getNetworkService().refreshTicketSync();
					// The recursive call re-runs downscaleAndEncryptBitmap from contentUri and
					// produces a fresh temp file. The temp file from this attempt has already been
					// deleted above.
					return uploadImage(url, contentUri, assetType, mimeType, cipherKey, isSMS, thread, toJid, gartabexId, newTicket);
				}else{
					multiMediaRetry.set(0);
					throw new GartabexAuthorizationException("");
				}
			} else {
				multiMediaRetry.set(0);
				tempFile.delete();

				String responseStr = response.body().string();

				Logger.debug(TAG, "uploadImage "+responseStr);

				// A plain Gson without the ContactMethod adapter parses the reply.
				return (new Gson()).fromJson(responseStr, ImageUpload.class);
			}
		} else {
			// The non-SMS form omits the "network" part; otherwise the request and retry logic
			// match the SMS branch.
			Logger.debug(TAG, "uploadImage "+tempFile.getName());

			RequestBody requestBody = new MultipartBody.Builder()
					.addFormDataPart("mediaFile", tempFile.getName(), RequestBody.create(MediaType.parse(mimeType), tempFile))
					.addFormDataPart("mimeType", mimeType)
					.addFormDataPart("assetType", assetType.toString())
					.addFormDataPart("raw", (cipherKey != null && cipherKey.length() > 0 ? String.valueOf(true) : String.valueOf(false)))
					.addFormDataPart("cipherKey", cipherKey)
					.addFormDataPart("isSms", "false")
					.addFormDataPart("thread", thread)
					.addFormDataPart("toJid", toJid)
					.addFormDataPart("fromJid", gartabexId)
					.build();

			Request request = new Request.Builder()
					.addHeader("Authorization", String.format("CASST %s", ticket))
					.url(url)
					.post(requestBody)
					.build();

			Response response = imageClient.newCall(request).execute();

			if(response.code() == 403 || response.code() == 401) {
				// Retries and refreshing the ticket.
				Logger.debug(TAG, "retrying and refreshing the ticket.");
				response.close();
				tempFile.delete();
				if(this.context != null && multiMediaRetry.addAndGet(1) < RETRY_COUNT){
					String newTicket = ((GartaBexApplication)this.context.getApplicationContext()).getGartaBexAPI().getNetworkService().refreshTicketSync();
					return uploadImage(url, contentUri, assetType, mimeType, cipherKey, isSMS, thread, toJid, gartabexId, newTicket);
				}else{
					multiMediaRetry.set(0);
					throw new GartabexAuthorizationException("");
				}
			} else {
				multiMediaRetry.set(0);
				tempFile.delete();

				String responseStr = response.body().string();

				Logger.debug(TAG, "uploadImage "+responseStr);

				return (new Gson()).fromJson(responseStr, ImageUpload.class);
			}
		}
	}

	/**
	 * Passes a null key and animated false, so the request never takes the keyed-download branch.
	 */
	@Override
	public void retrieveImageMediaMessage(Object context, String rawUrl, Object imageView,
			String ticket, Object listener, MultiMediaDiskCacheService multiDiskCacheService) {
		retrieveImageMediaMessage(context, rawUrl, imageView, null, false, ticket, listener, multiDiskCacheService);
	}

	/**
	 * Passes a null key, so a cache miss is fetched by Picasso or by the unkeyed download.
	 */
	@Override
	public void retrieveImageMediaMessage(Object context, String rawUrl, Object imageView,
										  boolean animated, String ticket, Object listener, MultiMediaDiskCacheService multiDiskCacheService) {
		retrieveImageMediaMessage(context, rawUrl, imageView, null, animated, ticket, listener, multiDiskCacheService);
	}

	/**
	 * Synchronized on the instance. The lookup order is: memory cache, disk cache path, keyed
	 * download saved through the disk cache, then an unkeyed load. The first two arguments must be
	 * a Context and an ImageView, or IllegalArgumentException is thrown. The listener is cast to
	 * Callback, and the cache service to MultiMediaDiskCacheServiceImpl.
	 */
	@Override
	public synchronized void retrieveImageMediaMessage(Object contextParam, String rawUrl, Object imageViewParam,
													   String privateKey, boolean animated, String ticket, Object listener,
													   MultiMediaDiskCacheService multiDiskCacheService) {
		if(!(contextParam instanceof Context) || !(imageViewParam instanceof ImageView)) {
			throw new IllegalArgumentException("{retrieveImageMediaMessage} The parameters are not correct.");
		}
		final Context context = (Context) contextParam;
		if (picasso == null)
			initPicasso(context);

		final ImageView imageView = (ImageView) imageViewParam;

		final String key = privateKey;

		// A weak reference, so a pending download does not keep the listener reachable; if it has
		// been collected, error callbacks are skipped.
		final WeakReference<Callback> callbackReference = new WeakReference<>((Callback) listener);

		final MultiMediaDiskCacheServiceImpl diskCache = (MultiMediaDiskCacheServiceImpl) multiDiskCacheService;

        //Get cached image from memory
        final Bitmap bitmap = diskCache.getCachedImage(rawUrl);

        if (bitmap != null) {
            // The view can only be touched on the main thread, so a hit found on another thread is
            // posted through uiHandler.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                imageView.setImageBitmap(bitmap);
                if (listener != null) {
                    ((Callback) listener).onSuccess();
                }
            } else {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(bitmap);
                        if (listener != null) {
                            ((Callback) listener).onSuccess();
                        }
                    }
                });
            }
            // A memory hit ends the method, and no network or disk work is done.
            return;
        }

		String localPath = multiDiskCacheService.getLocalPath(rawUrl);

		//Use cached image from disk
		if(!TextUtils.isEmpty(localPath)) {
			// The disk cache service loads the image into the view and calls the listener itself.
			diskCache.loadCachedImage(rawUrl, localPath, imageView, (Callback) listener);
		}
		//Download with the key and save to the disk cache
		else if(key != null && key.trim().length() > 0) {
			final WeakReference<ImageView> imageViewReference = new WeakReference<>(imageView);

			// The view shows a transparent drawable until the download completes, and the same
			// drawable is handed to saveImageData.
			final Drawable drawable = new ColorDrawable(Color.TRANSPARENT);
			imageView.setImageDrawable(drawable);

			Request request = new Request.Builder()
					.url(rawUrl)
					.addHeader("Authorization", String.format("CASST %s", ticket))
					.build();
			// Asynchronous: the callbacks run on an OkHttp thread, so errors reach the listener by
			// posting to uiHandler.
			imageClient.newCall(request).enqueue(new okhttp3.Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					Logger.error(TAG, e);
					final Callback imageLoaderListener = callbackReference.get();
					if (imageLoaderListener != null) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								imageLoaderListener.onError();
							}
						});
					}
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					if (response.isSuccessful()) {
						// The view is passed as a weak reference, so the download does not hold
						// the view if it is discarded meanwhile.
						diskCache.saveImageData(rawUrl, key, response.body().bytes(), drawable, imageViewReference, callbackReference, null);
					} else {
						Logger.error(TAG, "retrieveImageMediaMessage " + response);
						Logger.error(TAG, "retrieveImageMediaMessage " + response.body().string());
						Logger.error(TAG, "retrieveImageMediaMessage " + call.request().headers().names());
						final Callback imageLoaderListener = callbackReference.get();
						if (imageLoaderListener != null) {
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									imageLoaderListener.onError();
								}
							});
						}
					}
				}
			});
		} else {
			final WeakReference<ImageView> imageViewReference = new WeakReference<>(imageView);
			final Drawable drawable = new ColorDrawable(Color.TRANSPARENT);
			if (rawUrl.startsWith("content://") || rawUrl.startsWith("file://")) {
				picasso.load(rawUrl)
						.noFade()
						.fit()
						.into(imageView);
			} else {
				Request request;
				// The ticket is set explicitly for the media server; the interceptor then sees the
				// Authorization header and leaves the request unchanged.
				if (urlHelper.isNexplusMediaServer(rawUrl)) {
					request = new Request.Builder()
							.url(rawUrl)
							.addHeader("Authorization", String.format("CASST %s", ticket))
							.build();
				} else {
					request = new Request.Builder()
							.url(rawUrl)
							.build();
				}
				imageClient.newCall(request).enqueue(new okhttp3.Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						Logger.error(TAG, e);
						// Here the listener is resolved inside the posted runnable, on the main
						// thread, whereas the keyed branch resolves it before posting.
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								final Callback imageLoaderListener = callbackReference.get();
								if (imageLoaderListener != null) {
									imageLoaderListener.onError();
								}
							}
						});
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						if (response.isSuccessful()) {
							// bytes() has already consumed the body; the body is then closed.
							diskCache.saveImageData(rawUrl, key, response.body().bytes(), drawable, imageViewReference, callbackReference, null);
							response.body().close();
						} else {
							Logger.error(TAG, "retrieveImageMediaMessage " + response);
							Logger.error(TAG, "retrieveImageMediaMessage " + response.body().string());
							Logger.error(TAG, "retrieveImageMediaMessage " + call.request().headers().names());
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									final Callback imageLoaderListener = callbackReference.get();
									if (imageLoaderListener != null) {
										imageLoaderListener.onError();
									}
								}
							});
						}
					}
				});
			}
		}
	}

	/**
	 * Encrypts the file at contentUri's path into a new output file, then uploads it as multipart
	 * with the same retry and ticket-refresh handling as uploadImage. Each recursive retry
	 * encrypts again into a fresh output file, because the previous one was deleted.
	 */
	@Override
	public ImageUpload uploadFile(String url, String contentUri, ImageLoaderService.MultiMediaAssetType assetType, String mimeType,
			String cipherKey, boolean isSMS, String thread,
			String toJid, String gartabexId, String ticket) throws Exception {
		File tempFile, outputFile;
		Uri uri = Uri.parse(contentUri);
		// Only the URI's path is used, so the check passes only for URIs whose path names an
		// existing file, for example file URIs.
		tempFile = new File(uri.getPath());
		if(!tempFile.exists()){
			throw new IOException("File doesn't exist");
		}

		// The name is a prefix plus the current time in milliseconds, and the extension is the
		// MIME subtype; for example, "audio/mp4" gives ".mp4". The MIME type must contain a "/",
		// or the [1] index throws.
		outputFile = new File(MediaUtil.createOutputUri("gartaBex_audio_"+String.valueOf(System.currentTimeMillis()), "Audio").getPath()+"."+mimeType.split("/")[1]);
		try {
			// Any Throwable from encryption, including errors, is wrapped in MultiMediaException.
			CryptoUtils.encryptFile(tempFile, outputFile, cipherKey);
		} catch (Throwable e) {
			throw new MultiMediaException(e);
		}

		// The size limit is checked against the source file, after encryption; if the source is
		// too large, the encrypted copy is deleted before throwing.
		if(tempFile.length() >= MediaUtil.maxImageSize){
			outputFile.delete();
			throw new MultiMediaException();
		}
		if(isSMS){
			Logger.debug(TAG, "uploadFile "+outputFile.getName());

			RequestBody requestBody = new MultipartBody.Builder()
					.addFormDataPart("mediaFile", outputFile.getName(), RequestBody.create(MediaType.parse(mimeType), outputFile))
					.addFormDataPart("mimeType", mimeType)
					.addFormDataPart("assetType", assetType.toString())
					.addFormDataPart("raw", (cipherKey != null && cipherKey.length() > 0 ? String.valueOf(true) : String.valueOf(false)))
					.addFormDataPart("cipherKey", cipherKey)
					.addFormDataPart("isSms", "true")
					.addFormDataPart("thread", thread)
					.addFormDataPart("toJid", toJid)
					.addFormDataPart("fromJid", gartabexId)
					.addFormDataPart("network", this.network)
					.build();

			Request request = new Request.Builder()
					.addHeader("Authorization", String.format("CASST %s", ticket))
					.url(url)
					.post(requestBody)
					.build();

			Response response = imageClient.newCall(request).execute();

			if(response.code() == 403 || response.code() == 401) {
				// Retries and refreshing the ticket.
				Logger.debug(TAG, "retrying and refreshing the ticket.");
				response.close();
				outputFile.delete();
				// Same counter and RETRY_COUNT cap as the image uploads, so their attempts count
				// together.
				if(this.context != null && multiMediaRetry.addAndGet(1) < RETRY_COUNT){
					String newTicket = ((GartaBexApplication)this.context.getApplicationContext()).getGartaBexAPI().getNetworkService().refreshTicketSync();
					return uploadFile(url, contentUri, assetType, mimeType, cipherKey, isSMS, thread, toJid, gartabexId, newTicket);
				}else{
					multiMediaRetry.set(0);
					throw new GartabexAuthorizationException("");
				}
			} else {
				multiMediaRetry.set(0);
				// The encrypted copy is deleted once a response arrives.
				outputFile.delete();

				String responseStr = response.body().string();

				Logger.debug(TAG, "uploadAudio "+responseStr);

				return (new Gson()).fromJson(responseStr, ImageUpload.class);
			}
		} else {
			// The non-SMS form has no "network" part; the retry path below re-enters uploadFile
			// with the refreshed ticket.
			Logger.debug(TAG, "uploadFile "+outputFile.getName());

			RequestBody requestBody = new MultipartBody.Builder()
					.addFormDataPart("mediaFile", outputFile.getName(), RequestBody.create(MediaType.parse(mimeType), outputFile))
					.addFormDataPart("mimeType", mimeType)
					.addFormDataPart("assetType", assetType.toString())
					.addFormDataPart("raw", (cipherKey != null && cipherKey.length() > 0 ? String.valueOf(true) : String.valueOf(false)))
					.addFormDataPart("cipherKey", cipherKey)
					.addFormDataPart("isSms", "false")
					.addFormDataPart("thread", thread)
					.addFormDataPart("toJid", toJid)
					.addFormDataPart("fromJid", gartabexId)
					.build();

			Request request = new Request.Builder()
					.addHeader("Authorization", String.format("CASST %s", ticket))
					.url(url)
					.post(requestBody)
					.build();

			Response response = imageClient.newCall(request).execute();

			if(response.code() == 403 || response.code() == 401) {
				// Retries and refreshing the ticket.
				Logger.debug(TAG, "retrying and refreshing the ticket.");
				response.close();
				outputFile.delete();
				if(this.context != null && multiMediaRetry.addAndGet(1) < RETRY_COUNT){
					String newTicket = ((GartaBexApplication)this.context.getApplicationContext()).getGartaBexAPI().getNetworkService().refreshTicketSync();
					return uploadFile(url, contentUri, assetType, mimeType, cipherKey, isSMS, thread, toJid, gartabexId, newTicket);
				}else{
					multiMediaRetry.set(0);
					throw new GartabexAuthorizationException("");
				}
			} else {
				multiMediaRetry.set(0);
				outputFile.delete();

				String responseStr = response.body().string();

				Logger.debug(TAG, "uploadImage "+responseStr);

				return (new Gson()).fromJson(responseStr, ImageUpload.class);
			}
		}
	}

	/**
	 * Same flow as uploadFile, but the output goes under the "Videos" location with a video
	 * prefix, and retries re-enter uploadVideo.
	 */
	@Override
	public ImageUpload uploadVideo(String url, String contentUri, ImageLoaderService.MultiMediaAssetType assetType, String mimeType,
								   String cipherKey, boolean isSMS, String thread, String toJid,
								   String gartabexId, String ticket) throws Exception {
		File tempFile, outputFile;
		Uri uri = Uri.parse(contentUri);
		tempFile = new File(uri.getPath());
		if(!tempFile.exists()){
			throw new IOException("File doesn't exist");
		}
		// The extension is again the MIME subtype; for example, "video/mp4" gives ".mp4".
		outputFile = new File(MediaUtil.createOutputUri("gartaBex_video_"+String.valueOf(System.currentTimeMillis()), "Videos").getPath()+"."+mimeType.split("/")[1]);
		try {
			CryptoUtils.encryptFile(tempFile, outputFile, cipherKey);
		} catch (Throwable e) {
			throw new MultiMediaException(e);
		}
		// Checks the source length against the same maxImageSize limit used for audio files.
		if(tempFile.length() >= MediaUtil.maxImageSize){
			outputFile.delete();
			throw new MultiMediaException();
		}
		if(isSMS){
			Logger.debug(TAG, "uploadFile "+outputFile.getName());

			RequestBody requestBody = new MultipartBody.Builder()
					.addFormDataPart("mediaFile", outputFile.getName(), RequestBody.create(MediaType.parse(mimeType), outputFile))
					.addFormDataPart("mimeType", mimeType)
					.addFormDataPart("assetType", assetType.toString())
					.addFormDataPart("raw", (cipherKey != null && cipherKey.length() > 0 ? String.valueOf(true) : String.valueOf(false)))
					.addFormDataPart("cipherKey", cipherKey)
					.addFormDataPart("isSms", "true")
					.addFormDataPart("thread", thread)
					.addFormDataPart("toJid", toJid)
					.addFormDataPart("fromJid", gartabexId)
					.addFormDataPart("network", this.network)
					.build();

			Request request = new Request.Builder()
					.addHeader("Authorization", String.format("CASST %s", ticket))
					.url(url)
					.post(requestBody)
					.build();

			Response response = imageClient.newCall(request).execute();

			if(response.code() == 403 || response.code() == 401) {
				// Retries and refreshing the ticket.
				Logger.debug(TAG, "retrying and refreshing the ticket.");
				response.close();
				outputFile.delete();
				// Retry path for SMS video uploads: the encrypted copy is already deleted, and the
				// recursive call re-encrypts from the source file.
				if(this.context != null && multiMediaRetry.addAndGet(1) < RETRY_COUNT){
					String newTicket = ((GartaBexApplication)this.context.getApplicationContext()).getGartaBexAPI().getNetworkService().refreshTicketSync();
					return uploadVideo(url, contentUri, assetType, mimeType, cipherKey, isSMS, thread, toJid, gartabexId, newTicket);
				}else{
					multiMediaRetry.set(0);
					throw new GartabexAuthorizationException("");
				}
			} else {
				multiMediaRetry.set(0);
				outputFile.delete();

				String responseStr = response.body().string();

				Logger.debug(TAG, "uploadVideo "+responseStr);

				return (new Gson()).fromJson(responseStr, ImageUpload.class);
			}
		} else {
			// The non-SMS form has no "network" part, as in the other upload methods.
			Logger.debug(TAG, "uploadFile "+outputFile.getName());

			RequestBody requestBody = new MultipartBody.Builder()
					.addFormDataPart("mediaFile", outputFile.getName(), RequestBody.create(MediaType.parse(mimeType), outputFile))
					.addFormDataPart("mimeType", mimeType)
					.addFormDataPart("assetType", assetType.toString())
					.addFormDataPart("raw", (cipherKey != null && cipherKey.length() > 0 ? String.valueOf(true) : String.valueOf(false)))
					.addFormDataPart("cipherKey", cipherKey)
					.addFormDataPart("isSms", "false")
					.addFormDataPart("thread", thread)
					.addFormDataPart("toJid", toJid)
					.addFormDataPart("fromJid", gartabexId)
					.build();

			Request request = new Request.Builder()
					.addHeader("Authorization", String.format("CASST %s", ticket))
					.url(url)
					.post(requestBody)
					.build();

			Response response = imageClient.newCall(request).execute();

			if(response.code() == 403 || response.code() == 401) {
				// Retries and refreshing the ticket.
				Logger.debug(TAG, "retrying and refreshing the ticket.");
				response.close();
				outputFile.delete();
				if(this.context != null && multiMediaRetry.addAndGet(1) < RETRY_COUNT){
					String newTicket = ((GartaBexApplication)this.context.getApplicationContext()).getGartaBexAPI().getNetworkService().refreshTicketSync();
					return uploadVideo(url, contentUri, assetType, mimeType, cipherKey, isSMS, thread, toJid, gartabexId, newTicket);
				}else{
					multiMediaRetry.set(0);
					throw new GartabexAuthorizationException("");
				}
			} else {
				multiMediaRetry.set(0);
				outputFile.delete();

				String responseStr = response.body().string();

				Logger.debug(TAG, "uploadVideo "+responseStr);

				return (new Gson()).fromJson(responseStr, ImageUpload.class);
			}
		}
	}

	/**
	 * Requires an ImageView and a Callback listener, otherwise IllegalArgumentException is thrown.
	 * An animated request into a GifImageView downloads the raw bytes and decodes them as a GIF;
	 * every other case is handed to Picasso with centerInside.
	 */
	@Override
	public void retrieveSquareAvatar(String rawUrl, Object imageViewParam, boolean animated, String ticket, Object listener) {
		if(!(imageViewParam instanceof ImageView) || !(listener instanceof Callback)) {
			throw new IllegalArgumentException("We need an imageview as receiver and a drawable as placeholder.");
		}

		final ImageView imageView = (ImageView) imageViewParam;
		if (picasso == null)
			initPicasso(imageView.getContext());

		if (animated && imageView instanceof GifImageView) {
			Request request;
			// The ticket is added only for media-server URLs; other hosts get a request without
			// Authorization.
			if (urlHelper.isNexplusMediaServer(rawUrl)) {
				request = new Request.Builder()
						.addHeader("Authorization", String.format("CASST %s", ticket))
						.url(rawUrl)
						.build();
			} else {
				request = new Request.Builder()
						.url(rawUrl)
						.build();
			}


			imageClient.newCall(request).enqueue(new okhttp3.Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							((Callback) listener).onError();
						}
					});
				}

				@Override
				public void onResponse(Call call, final Response response) throws IOException {
					// The body is read here, off the main thread, and the response is closed.
					byte[] data = null;
					try {
						if (response.isSuccessful()) {
							data = response.body().bytes();
						}
					} catch (IOException e) {
						Logger.error(TAG, e);
					} finally {
						response.close();
					}
					final byte[] bytes = data;
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							// Decoding and setting the drawable happen on the main thread, because
							// GifImageView is a view.
							if (bytes != null) {
								((Callback) listener).onSuccess();

								GifDrawable gifDrawable;
								try {
									gifDrawable = new GifDrawable(bytes);
									((GifImageView) imageView).setImageDrawable(gifDrawable);
								} catch (Exception e) {
									Logger.error(TAG, e);
									((Callback) listener).onError();
								}
							} else {
								((Callback) listener).onError();
							}
						}
					});
				}
			});
		}
		else {
			// Picasso loads through imageClient, so media-server URLs still get the ticket from
			// the interceptor.
			picasso.load(rawUrl)
					.centerInside()
					.into(imageView);
		}
	}

	/**
	 * Builds a ContactMethodImpl by reflection, writing its private fields address,
	 * contactMethodType and jid from the JSON keys of the same names. If any of those fields is
	 * renamed, NoSuchFieldException is logged and null is returned. The catches cover only
	 * reflection failures, so all three keys must be present in the JSON object.
	 */
	private static class ContactMethodDeserializer implements JsonDeserializer<ContactMethod> {
		@Override
		public ContactMethod deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
				throws JsonParseException {
			try {
				// The element must be a JSON object; any other element makes this cast throw.
				JsonObject jsonObject = (JsonObject) json;
				// Needs a no-argument constructor that this class can reach.
				ContactMethodImpl contactMethodImpl = ContactMethodImpl.class.newInstance();
				Field address = contactMethodImpl.getClass().getDeclaredField("address");
				address.setAccessible(true);
				address.set(contactMethodImpl, jsonObject.get("address").getAsString());

				Field contactMethodType = contactMethodImpl.getClass().getDeclaredField("contactMethodType");
				contactMethodType.setAccessible(true);
				// The JSON integer is mapped to the enum by getType, not by Gson's default enum
				// handling.
				contactMethodType.set(contactMethodImpl, getType(jsonObject.get("contactMethodType").getAsInt()));

				Field jid = contactMethodImpl.getClass().getDeclaredField("jid");
				jid.setAccessible(true);
				jid.set(contactMethodImpl, jsonObject.get("jid").getAsString());

				return contactMethodImpl;
			} catch (InstantiationException e) {
				Logger.error("ION_ERROR", e.getMessage());
			} catch (IllegalAccessException e) {
				Logger.error("ION_ERROR", e.getMessage());
			} catch (NoSuchFieldException e) {
				Logger.error("ION_ERROR", e.getMessage());
			}
			return null;
		}

		/**
		 * Maps 0 to EMAIL, 1 to PSTN_MOBILE, 2 to TPTN and 3 to JID. Any other value, including
		 * negatives, falls back to JID; for example, 7 gives JID.
		 */
		private ContactMethod.ContactMethodType getType(int index) {
			switch (index) {
				case 0:
					return ContactMethod.ContactMethodType.EMAIL;
				case 1:
					return ContactMethod.ContactMethodType.PSTN_MOBILE;
				case 2:
					return ContactMethod.ContactMethodType.TPTN;
				case 3:
					return ContactMethod.ContactMethodType.JID;
				default:
					return ContactMethod.ContactMethodType.JID;
			}
		}
	}
}
