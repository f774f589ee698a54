/*
 * Downloads, caches and uploads media for the app: avatars, message images, GIFs, videos, audio,
 * voicemail, stickers and emojitones. One OkHttp client, with 15-second timeouts and an HTTP disk
 * cache, fetches raw bytes. Those bytes usually go to the disk cache service, which then calls the
 * caller's callback. A second client built from the first adds the Authorization header to every
 * request and backs a Picasso instance that decodes bitmaps into views or Targets. The
 * serviceTicket field feeds both paths and is replaced by onServiceTicketChanged. Network failures
 * are posted to the main thread through uiHandler, and sticker and emojitone lookups run on a
 * single-thread executor.
 */
package com.gartabex.android.multimedia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.interfaces.AudioCallBack;
import com.gartabex.android.interfaces.GifCallback;
import com.gartabex.android.interfaces.VideoCallback;
import com.gartabex.android.notification.NotificationHandler;
import com.gartabex.android.util.CryptoUtils;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.android.util.MvnoUtil;
import com.gartabex.android.util.UIUtils;
import com.gartabex.data.Emojitone;
import com.gartabex.data.GameMessage;
import com.gartabex.data.Message;
import com.gartabex.data.MultiMediaMessage;
import com.gartabex.data.NpConvoMessage;
import com.gartabex.data.VoiceMailCallLog;
import com.gartabex.data.impl.ImageUpload;
import com.gartabex.multimedia.ImageLoaderListener;
import com.gartabex.multimedia.ImageLoaderService;
import com.gartabex.multimedia.ImageLoaderWrapper;
import com.gartabex.multimedia.MultiMediaDiskCacheService;
import com.gartabex.network.NetworkWrapper;
import com.gartabex.network.StickerBulkDownloadListener;
import com.gartabex.network.responses.StickersResponse;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.util.Logger;
import com.gartabex.util.Util;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * The Class ImageLoaderWrapperImpl, this class is responsible for image 
 * based operations including upload and download of images.
 */
public class ImageLoaderWrapperImpl implements ImageLoaderWrapper, StorageWrapper.StorageListener {
	
	/**
	 * Log tag passed to every Logger call in this class, including the callbacks of the inner
	 * classes.
	 */
	private final String TAG = ImageLoaderWrapperImpl.class.getSimpleName();
	
	/**
	 * Receives the image retrieval and upload requests; each call passes serviceTicket and the
	 * disk cache along with it.
	 */
	private final NetworkWrapper networkWrapper;
	
	private final Context context;
	
	/**
	 * Held as the concrete implementation because the constructor casts the interface argument, so
	 * any other implementation fails with ClassCastException at construction.
	 */
	private final MultiMediaDiskCacheServiceImpl multiMediaDiskCacheService;
	
	private final StorageWrapper storageWrapper;
	
	/**
	 * Picasso instance that downloads through picassoClient, so every bitmap load sends the
	 * Authorization header built from the current ticket.
	 */
	private final Picasso picasso;
	
	/**
	 * Bound to the main looper; OkHttp callbacks run on its own threads, so view updates and most
	 * failure callbacks are posted through this handler.
	 */
	private final Handler uiHandler;
	
	/**
	 * A single worker thread, so sticker and emojitone runnables run one at a time in the order
	 * they were submitted.
	 */
	private final ExecutorService threadpool;
	
	/**
	 * Circle transformation, created lazily by getCircleTransform and set back to null by destroy.
	 */
	private Transformation transform;
	
	/**
	 * Read when each request is built and inside the Picasso interceptor at send time, so a new
	 * ticket affects requests from then on, not ones already enqueued with a built header.
	 */
	private String serviceTicket = "";
	
    /** The client. */
    private final OkHttpClient client;
    
    /**
     * Picasso holds Targets only weakly, so an anonymous Target with no other reference could be
     * collected before its load finishes; each Target added here removes itself in onBitmapLoaded
     * or onBitmapFailed. The set is synchronized because callers add from their own threads while
     * callbacks remove on the main thread.
     */
    final Set<Target> protectedFromGarbageCollectorTargets = Collections.synchronizedSet(new HashSet<Target>());
    
	/**
	 * Constructor
	 * 
	 * @param context the {@link Context}
	 * @param networkWrapper {@link NetworkWrapper} that performs network operations
	 */
	public ImageLoaderWrapperImpl(Context context, NetworkWrapper networkWrapper, 
			MultiMediaDiskCacheService multiMediaDiskCacheService, StorageWrapper storageWrapper) {
		this.networkWrapper = networkWrapper;
		this.context = context;
		this.multiMediaDiskCacheService = (MultiMediaDiskCacheServiceImpl) multiMediaDiskCacheService;
		this.storageWrapper = storageWrapper;
		// The initial ticket belongs to the last logged-in persona; later changes arrive through
		// onServiceTicketChanged.
		this.serviceTicket = storageWrapper.getTicket(storageWrapper.getLastLoggedInPersonaIdentifier());
		// One worker thread, which serializes getSticker and getEmojitone work.
		threadpool = Executors.newFixedThreadPool(1);
		this.uiHandler = new Handler(Looper.getMainLooper());
        // Shared client: 15000 ms connect, read and write timeouts, retry on connection failure,
        // redirects followed, and an HTTP response cache in the app cache directory capped at
        // 100000000 bytes (about 100 MB). It has no auth interceptor, so every direct request in
        // this class adds the Authorization header by hand.
        client = new OkHttpClient.Builder()
				.connectTimeout(15000, TimeUnit.MILLISECONDS)
				.readTimeout(15000, TimeUnit.MILLISECONDS)
				.writeTimeout(15000, TimeUnit.MILLISECONDS)
				.retryOnConnectionFailure(true)
				.followRedirects(true)
				.followSslRedirects(true)
				.cache(new Cache(context.getCacheDir(), 100000000))
				.build();
        
        // newBuilder keeps the same connection pool and cache as client but adds an interceptor;
        // requests sent through client itself do not pass through it.
        OkHttpClient picassoClient = client.newBuilder()
				.addInterceptor(new Interceptor() {
					@Override
					public Response intercept(Chain chain) throws IOException {
						
						Request request = chain.request();
						// The ticket is read on every request, so Picasso loads pick up a ticket
						// changed after construction. A ticket "abc" produces the header value
						// "CASST abc".
						Request.Builder newRequest = request.newBuilder()
								.addHeader("Authorization", String.format("CASST %s", serviceTicket));
						return chain.proceed(newRequest.build());
					}
				})
				.build();
        
        // Built with debug indicators and logging off, and with OkHttp3Downloader wrapping
        // picassoClient so Picasso shares the HTTP cache and headers.
        picasso = new Picasso.Builder(context)
				.indicatorsEnabled(false)
				.loggingEnabled(false)
				.downloader(new OkHttp3Downloader(picassoClient))
				.build();
        // setSingletonInstance throws IllegalStateException once a singleton already exists, for
        // example when a second instance of this class is built. The error is logged and this
        // class keeps using its own picasso field, while the global Picasso instance stays the
        // earlier one.
        try {
			Picasso.setSingletonInstance(picasso);        	
        } catch (Exception e) {
        	Logger.error(TAG, e);
        }
	}
	
	/**
	 * @param url
	 * @param receiver
	 * @param circular
	 * @param width
	 * @param height
	 * @param imageLoaderListener
	 */
	@Override
	public void getAvatarImpl(final List<String> url, final Object placeholder, final Object receiver,
							  final boolean circular, final int width, final int height,
							  final ImageLoaderListener imageLoaderListener) {

		// Delegates with allowGif false, so the animated GIF branch is never taken through this
		// overload.
		getAvatarImpl(url, placeholder, receiver, circular, false, width, height, imageLoaderListener);
	}

	@Override
	public void getAvatarImpl(final List<String> url, final Object placeholder, final Object receiver,
							  final boolean circular, final boolean allowGif, final int width,
							  final int height, ImageLoaderListener imageLoaderListener) {

		// The listener is told of the failure before the exception is thrown, so callers get both
		// a failure callback and an IllegalArgumentException.
		if (! (placeholder instanceof Drawable) || !(receiver instanceof ImageView)) {
			imageLoaderListener.onGetAvatarFailed(-1, receiver);
			throw new IllegalArgumentException("We need an Imageview as receiver and a Drawable as placeholder.");
		}

		// Set once a load has been started for one URL, not when it succeeds; an asynchronous
		// failure does not fall back to the next URL in the list.
		boolean avatarFound = false;

		if (url != null && url.size() >= 1) {
			for (final String uri : url) {
				if (Util.isEmpty(uri)) {
					imageLoaderListener.onGetAvatarFailed(-1, receiver);
					continue;
				}

				// Taken only when the load is not circular, allowGif is true, the receiver is a
				// GifImageView and the URL ends in ".gif" in any case. Raw bytes are fetched here
				// so GifDrawable can decode the animation instead of a single Picasso bitmap.
				if (!circular && allowGif && receiver instanceof GifImageView && uri.toLowerCase().endsWith(".gif")) {
					// A weak reference lets the view be collected while the network call is
					// pending; the callbacks re-read it and pass null to the listener when it is
					// gone.
					final WeakReference<GifImageView> gifImageViewRef = new WeakReference<GifImageView>((GifImageView) receiver);

					// client has no interceptor, so the Authorization header is added here with
					// the same format the Picasso path uses.
					Request request = new Request.Builder().url(uri)
							.addHeader("Authorization", String.format("CASST %s", serviceTicket))
							.build();

					client.newCall(request).enqueue(new Callback() {

						@Override
						public void onFailure(Call call, IOException e) {
							// OkHttp calls onFailure off the main thread, so the listener is
							// reached through uiHandler.
							uiHandler.post(new Runnable() {

								@Override
								public void run() {
									Logger.debug(TAG, "getAvatarImpl gif 1");
									GifImageView view = gifImageViewRef.get();
									if (view != null) {
										imageLoaderListener.onGetAvatarFailed(-1, view);
									} else {
										imageLoaderListener.onGetAvatarFailed(-1, null);
									}
								}
							});
						}

						@Override
						public void onResponse(Call call, final Response response) throws IOException {
							Logger.debug(TAG, "getAvatarImpl gif 2 " + response);
							// Decoding runs on the OkHttp thread to keep work off the main thread;
							// any decode exception leaves decoded null, which leads to the failure
							// branch below.
							GifDrawable decoded = null;
							try {
								// bytes() reads the whole body into memory and closes it, so the
								// GIF size bounds memory use.
								decoded = new GifDrawable(response.body().bytes());
							} catch (Exception e) {
								Logger.error(TAG, e);
							}
							final GifDrawable drawable = decoded;
							uiHandler.post(new Runnable() {

								@Override
								public void run() {

									final GifImageView view = gifImageViewRef.get();

									// An HTTP error status or a failed decode both report failure,
									// with the view or null depending on whether the weak
									// reference still holds it.
									if (response.isSuccessful() && drawable != null) {
										try {
											view.setImageDrawable(drawable);
											// The tag records which URL the view now shows; the
											// Picasso branches below set the same tag.
											view.setTag(uri);
											imageLoaderListener.onGetAvatarSuccess(view);
										} catch (Exception e) {
											Logger.error(TAG, e);
											imageLoaderListener.onGetAvatarFailed(-1, view);
										} catch (Error e) {
											Logger.debug(TAG, e.toString());
											imageLoaderListener.onGetAvatarFailed(-1, view);
										}
									} else {
										if (view != null) {
											imageLoaderListener.onGetAvatarFailed(-1, view);
										} else {
											imageLoaderListener.onGetAvatarFailed(-1, null);
										}
									}
								}
							});
						}
					});
					avatarFound = true;
				} else {

					// Four Picasso variants, chosen by whether both dimensions are positive and
					// whether the result is circular. For width 64, height 64 and circular true,
					// the chain is resize(64,64), centerCrop, then the circle transform.
					if (width > 0 && height > 0) {
						if (circular) {
							// Picasso calls Target methods on the main thread, so the view is
							// updated directly without posting.
							final Target target = new Target() {
								@Override
								public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
									protectedFromGarbageCollectorTargets.remove(this);

									((ImageView) receiver).setImageBitmap(bitmap);
									((ImageView) receiver).setTag(uri);
									imageLoaderListener.onGetAvatarSuccess(receiver);
								}

								@Override
								public void onBitmapFailed(Drawable errorDrawable) {
									protectedFromGarbageCollectorTargets.remove(this);

									imageLoaderListener.onGetAvatarFailed(-1, receiver);
								}

								@Override
								public void onPrepareLoad(Drawable placeHolderDrawable) {
								}
							};

							// The target is added before into() because Picasso can deliver a
							// memory-cache hit synchronously inside into(), and the removal in the
							// callback must find it.
							protectedFromGarbageCollectorTargets.add(target);

							// centerCrop fills the exact width by height box, and the circle is
							// cut from that cropped bitmap; noFade skips the fade-in animation.
							picasso.load(uri).resize(width, height).centerCrop().noFade().transform(getCircleTransform()).into(target);
							avatarFound = true;
						} else {
							final Target target = new Target() {
								@Override
								public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
									protectedFromGarbageCollectorTargets.remove(this);

									Logger.debug(TAG, "onBitmapLoaded 2");

									((ImageView) receiver).setImageBitmap(bitmap);
									((ImageView) receiver).setTag(uri);
									imageLoaderListener.onGetAvatarSuccess(receiver);
								}

								@Override
								public void onBitmapFailed(Drawable errorDrawable) {
									protectedFromGarbageCollectorTargets.remove(this);

									imageLoaderListener.onGetAvatarFailed(-1, receiver);
								}

								@Override
								public void onPrepareLoad(Drawable placeHolderDrawable) {
								}
							};

							protectedFromGarbageCollectorTargets.add(target);

							// resize without centerCrop scales the bitmap to exactly width by
							// height, so a 200x100 source at 64x64 is stretched rather than
							// cropped.
							picasso.load(uri).resize(width, height).noFade().into(target);
							avatarFound = true;
						}
					} else {
						// With a zero or negative dimension no resize is requested and the bitmap
						// keeps its decoded size.
						if (circular) {
							final Target target = new Target() {
								@Override
								public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
									Logger.debug(TAG, "onBitmapLoaded 3");

									protectedFromGarbageCollectorTargets.remove(this);

									ImageView view = (ImageView) receiver;
									// A null bitmap is reported as a failure rather than applied
									// to the view.
									if (bitmap != null) {
										view.setImageBitmap(bitmap);
										view.setTag(uri);
										imageLoaderListener.onGetAvatarSuccess(view);
									} else {
										imageLoaderListener.onGetAvatarFailed(-1, view);
									}

								}

								@Override
								public void onBitmapFailed(Drawable errorDrawable) {
									protectedFromGarbageCollectorTargets.remove(this);

									ImageView view = (ImageView) receiver;
									imageLoaderListener.onGetAvatarFailed(-1, view);
								}

								@Override
								public void onPrepareLoad(Drawable placeHolderDrawable) {

								}
							};
							protectedFromGarbageCollectorTargets.add(target);
							// Without a resize, the circle transform receives the full decoded
							// bitmap, so the circle's diameter equals the source width.
							picasso.load(uri).noFade().transform(getCircleTransform()).into(target);
							avatarFound = true;
						} else {
							Target target = new Target() {
								@Override
								public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
									Logger.debug(TAG, "onBitmapLoaded 4");

									protectedFromGarbageCollectorTargets.remove(this);

									ImageView view = (ImageView) receiver;
									if (bitmap != null) {
										view.setImageBitmap(bitmap);
										view.setTag(uri);
										imageLoaderListener.onGetAvatarSuccess(view);
									} else {
										imageLoaderListener.onGetAvatarFailed(-1, view);
									}
								}

								@Override
								public void onBitmapFailed(Drawable errorDrawable) {
									protectedFromGarbageCollectorTargets.remove(this);

									ImageView view = (ImageView) receiver;
									imageLoaderListener.onGetAvatarFailed(-1, view);
								}

								@Override
								public void onPrepareLoad(Drawable placeHolderDrawable) {

								}
							};
							protectedFromGarbageCollectorTargets.add(target);
							picasso.load(uri).noFade().into(target);
							avatarFound = true;
						}
					}
				}

				// Stops after the first URL for which a load was started; later URLs are ignored.
				if (avatarFound) {
					break;
				}
			}
		} else {
			((ImageView)receiver).setImageDrawable((Drawable) placeholder);
			imageLoaderListener.onGetAvatarFailed(-1, receiver);
			return;
		}

	}
	
	/**
	 * Creates the transform once and reuses it. Its key "circle" becomes part of Picasso's cache
	 * key, so circular and plain loads of the same URL are cached separately.
	 */
	private Transformation getCircleTransform() {
		if (transform == null) {
			transform = new Transformation() {
				@Override
				public Bitmap transform(Bitmap source) {
					if (source == null) {
						return null;
					}
					// The output has the same size as the source, with an alpha channel so the
					// corners can be transparent.
					Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(output);
					
					// Only the circle's alpha matters under SRC_IN, so the colour itself never
					// shows in the result.
					int color = context.getResources().getColor(android.R.color.white);
					final Paint paint = new Paint();
					final Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());
					
					paint.setAntiAlias(true);
					// Clears the canvas to fully transparent before the mask is drawn.
					canvas.drawARGB(0, 0, 0, 0);
					paint.setColor(color);
					
					// The circle is centred at (w/2, h/2) with radius w/2. A 100x100 source gives
					// a circle touching every edge. A 100x60 source gives radius 50 centred at
					// (50, 30), which the top and bottom edges clip, so only the left and right
					// sides are rounded.
					canvas.drawCircle(source.getWidth() / 2, source.getHeight() / 2, source.getWidth() / 2, paint);
					
					// SRC_IN keeps the bitmap only where the circle was drawn, giving transparent
					// corners.
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					canvas.drawBitmap(source, rect, rect, paint);
					// Picasso's Transformation contract requires recycling the source when a new
					// bitmap is returned; the source must not be used after this line.
					source.recycle();
					
					return output;
				}
			
				@Override
				public String key() {
					// The cache-key suffix that keeps transformed results apart from untransformed
					// ones.
					return "circle";
				}
			};
		}
		return transform;
	}
	
	/**
	 * Method to get the imaged from the url and set the bitmap in to the receiver imageview, this is
	 * an async operation
	 * 
	 * @param url 		the url of the image that needs to be fetched
	 * @param receiver 	the receiving object which should be of type ImageView
	 * @param imageLoaderListener an instance of {@link ImageLoaderListener} for callback
	 * 
	 */
	@Override
	public void getImageImpl(final String url, final Object receiver, final ImageLoaderListener imageLoaderListener) throws IllegalArgumentException{
		
		// Unlike getAvatarImpl, the listener is not notified before the exception.
		if (!(receiver instanceof ImageView)) {
			throw new IllegalArgumentException("We need an imageview as receiver and a drawable as placeholder.");
		}
		
		// Adapts the network layer's callback to the listener; every failure is reported with code
		// -1 and the original receiver.
		com.gartabex.android.interfaces.Callback callback = new com.gartabex.android.interfaces.Callback() {
			
			@Override
			public void onSuccess() {
				imageLoaderListener.onGetImageSuccess(receiver);
			}
			
			@Override
			public void onError() {
				imageLoaderListener.onGetImageFailed(-1, receiver);
			}
		};
		// Passes true where the isThumbnail overload passes its flag; the network wrapper loads
		// the image into the view and uses the disk cache service.
		networkWrapper.retrieveImageMediaMessage(context, url, (ImageView) receiver, true , 
				serviceTicket, callback, multiMediaDiskCacheService);
	}
    
    /**
     * 
     * @param url
     * @param receiver
     * @param width
     * @param height
     * @param imageLoaderListener
     */
    @Override
    public void getImageImpl(final String url, final Object receiver, int width, int height, final ImageLoaderListener imageLoaderListener) {
      
      if (!(receiver instanceof ImageView)) {
          throw new IllegalArgumentException("We need an imageview as receiver and a drawable as placeholder.");
      }
      
     com.gartabex.android.interfaces.Callback callback = new com.gartabex.android.interfaces.Callback() {
    
        @Override
        public void onSuccess() {
           imageLoaderListener.onGetImageSuccess(receiver);
        }

        @Override
        public void onError() {
           imageLoaderListener.onGetImageFailed(-1, receiver);
        }
     };
    // Makes the same retrieval call as the three-argument overload.
    networkWrapper.retrieveImageMediaMessage(context, url, (ImageView) receiver, true ,
                 serviceTicket, callback, multiMediaDiskCacheService);
    }
    
    /**
     * 
     * @param url
     * @param receiver
     * @param width
     * @param height
     * @param isThumbnail
     * @param imageLoaderListener
     */
    @Override
    public void getImageImpl(final String url, final Object receiver, final int width, final int height, 
                          final boolean isThumbnail, final ImageLoaderListener imageLoaderListener) {
      if (!(receiver instanceof ImageView)) {
          throw new IllegalArgumentException("We need an imageview as receiver and a drawable as placeholder.");
      }

      com.gartabex.android.interfaces.Callback callback = new com.gartabex.android.interfaces.Callback() {
    
        @Override
        public void onSuccess() {
           imageLoaderListener.onGetImageSuccess(receiver);
        }

        @Override
        public void onError() {
           imageLoaderListener.onGetImageFailed(-1, receiver);
        }
      };
    // Forwards isThumbnail in the fourth position, the only difference from the other getImageImpl
    // overloads.
    networkWrapper.retrieveImageMediaMessage(context, url, (ImageView) receiver, isThumbnail , 
                 serviceTicket, callback, multiMediaDiskCacheService);
    }
	
	/**
	 * Method to get the image from the url and set the bitmap in to the receiver image view, this is 
	 * an async operation
	 * 
	 * @param url the url of the image that needs to be fetched
	 * @param receiver the receiving object which should be of type ImageView
	 * @param callback the callback implementtion of {@link com.gartabex.android.interfaces.Callback} 
	 */
	@Override
	public void getImageImpl(final String url, final Object receiver, Object callback) throws IllegalArgumentException {
		if (!(receiver instanceof ImageView)) {
			throw new IllegalArgumentException("We need an imageview as receiver and a drawable as placeholder.");
		}
		// A callback of any other type fails this cast with ClassCastException, not
		// IllegalArgumentException.
		com.gartabex.android.interfaces.Callback imageLoaderCallback = (com.gartabex.android.interfaces.Callback) callback;
		networkWrapper.retrieveImageMediaMessage(context, url, (ImageView) receiver, true, 
				serviceTicket, imageLoaderCallback, multiMediaDiskCacheService);
	}
	
	/**
	 * Method to get the gif from the given MultiMediaMessage 
	 * 
	 * @param message an instance of {@link MultiMediaMessage} which contains the url - the location is url and the key is the hash 
	 * @param callback the callback implementtion of {@link GifCallback}
	 */
	 @Override
	 public void getImageGifFromMessageImpl(final MultiMediaMessage message, final Object callback){
		
		// Tries four sources in order: the disk cache, then the data status check, then content
		// URIs, then a network download. Results from the first three are delivered synchronously
		// on the calling thread.
		if(!(callback instanceof GifCallback)) {
			throw new IllegalArgumentException("We need a gif callback");
		} else {
			GifCallback gifCallback = (GifCallback) callback;
			
			// check if the gif exists in the disk cache given the media url.
			if(!TextUtils.isEmpty(multiMediaDiskCacheService.getLocalPath(message.getMediaUrl()))) {
				File gifFile = new File(multiMediaDiskCacheService.getLocalPath(message.getMediaUrl()));
				gifCallback.onSuccess(gifFile);
            // make sure the user's mvno status is not set to "No Data" before continueing to download data from backend
			} else if(MvnoUtil.getMvnoStatus((((GartaBexApplication) context.getApplicationContext()).getGartaBexAPI()),context) == MvnoUtil.Status.NO_DATA) {
                gifCallback.onFailure();
   			} else if (message.getMediaUrl().startsWith("content://")) {
				// content URIs are not downloaded
				gifCallback.onFailure();
			}
			else {
				
				Request request = new Request.Builder().url(message.getMediaUrl())
						.addHeader("Authorization", String.format("CASST %s", serviceTicket))
						.build();
				
				client.newCall(request).enqueue(new Callback() {
					
					@Override
					public void onFailure(Call call, IOException e) {
						uiHandler.post(new Runnable() {								
							@Override
							public void run() {
								// gifCallback is never null at this point because of the
								// instanceof check, so this guard always passes.
								if (gifCallback != null) {
									gifCallback.onFailure();
								}
							}
						});
					}
					
					@Override
					public void onResponse(Call call, Response response) throws IOException {
						if (response.isSuccessful()) {
							// saveGifData receives the callback and reports the outcome itself;
							// this class does not call onSuccess on the network path.
							multiMediaDiskCacheService.saveGifData(message.getMediaUrl(), message.getKey(), response.body().bytes(), gifCallback);
						} else {
							// The body is not read on an error status, so closing releases the
							// connection back to the pool.
							response.close();
							uiHandler.post(new Runnable() {								
								@Override
								public void run() {
									if (gifCallback != null) {
										gifCallback.onFailure();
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
	 * Method to get the gif from the given URL  
	 * 
	 * @param mediaUrl the location to obtain the gif
	 * @param callback the callback implementtion of {@link GifCallback}
	 */
	@Override
	public void getImageGifFromMessageImpl(final String mediaUrl, final Object callback) {
		
		// This overload skips the data status check and the content URI check, and saves under a
		// null key.
		if(!(callback instanceof GifCallback)) {
			throw new IllegalArgumentException("We need a gif callback");
		} else {
			
			final GifCallback gifCallback = (GifCallback) callback;
			
			// check if the gif exists in the disk cache given the media url.
			if(!TextUtils.isEmpty(multiMediaDiskCacheService.getLocalPath(mediaUrl))) {
				File gifFile = new File(multiMediaDiskCacheService.getLocalPath(mediaUrl));
				gifCallback.onSuccess(gifFile);
			} else {
				
				Request request = new Request.Builder().url(mediaUrl)
						.addHeader("Authorization", String.format("CASST %s", serviceTicket))
						.build();
				
				client.newCall(request).enqueue(new Callback() {
					
					@Override
					public void onFailure(Call call, IOException e) {
						uiHandler.post(new Runnable() {								
							@Override
							public void run() {
								if (gifCallback != null) {
									gifCallback.onFailure();
								}
							}
						});
					}
					
					@Override
					public void onResponse(Call call, Response response) throws IOException {
						if (response.isSuccessful()) {
							// Saved with a null key, unlike the message overload, which passes
							// message.getKey().
							multiMediaDiskCacheService.saveGifData(mediaUrl, null, response.body().bytes(), gifCallback);
						} else {
							response.close();
							uiHandler.post(new Runnable() {								
								@Override
								public void run() {
									if (gifCallback != null) {
										gifCallback.onFailure();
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
	 * Method to get the video from the given MultiMediaMessage
	 * 
	 * @param message an instance of mediamessage
	 * @param callback the implementation of the videocallback
	 */
	@Override
	public void getVideoFromMessageImpl(final MultiMediaMessage message, final Object callback) throws IllegalArgumentException {
		
		// The same cache-then-network pattern as the GIFs, but a cache hit also hands back the
		// poster image file.
		if (!(callback instanceof VideoCallback)) {
			throw new IllegalArgumentException("We need a video callback");
		} else {
			final VideoCallback videoCallback = (VideoCallback) callback;
			final String mediaUrl = message.getMediaUrl();
			String path = multiMediaDiskCacheService.getLocalPath(mediaUrl);
			// check if the video exists in the disk cache given the media url.
			if(!TextUtils.isEmpty(path)) {
				File videoFile = new File(path);
				// The poster path is derived by the cache service from the cached video's path;
				// this code does not check that the file exists.
				File posterImage = new File(multiMediaDiskCacheService.getVideoPosterImagePath(videoFile.getPath()));
				videoCallback.onSuccess(videoFile, posterImage);

			} else {
				// HttpUrl.parse returns null for strings that are not http or https URLs, so only
				// those reach the network request.
				HttpUrl httpUrl = HttpUrl.parse(mediaUrl);
				if(httpUrl != null) {
					
					Request request = new Request.Builder().url(mediaUrl)
							.addHeader("Authorization", String.format("CASST %s", serviceTicket))
							.build();
					
					client.newCall(request).enqueue(new Callback() {
						
						@Override
						public void onFailure(Call call, IOException e) {
							uiHandler.post(new Runnable() {								
								@Override
								public void run() {
									if (videoCallback != null) {
										videoCallback.onFailure();
									}
								}
							});
						}
						
						@Override
						public void onResponse(Call call, Response response) throws IOException {
							if (response.isSuccessful()) {
								// The whole video body is held in memory before being passed to
								// the cache service.
								byte[] data;
								data = response.body().bytes();
								
								multiMediaDiskCacheService.saveVideoData(mediaUrl, message.getKey(), data, videoCallback);
							} else {
								response.close();
								uiHandler.post(new Runnable() {								
									@Override
									public void run() {
										if (videoCallback != null) {
											videoCallback.onFailure();
										}
									}
								});
							}
						}
					});
				}
			}
		}
	}
	
	/**
	 * Method to get the image for notification from the given MultiMediaMessage 
	 * 
	 * @param message an instance of MultiMediaMessage
	 * @param callback the implementation of the{@link com.gartabex.android.notification.NotificationHandler.ImageNotificationCallback}
	 */
	@Override
	public void getImageBitmapFromMessageImplForNotification(final Message message, final Object callback) {
		// Both the callback type and the message type are required. This method always downloads
		// and never consults the cache first.
		if (!(callback instanceof NotificationHandler.ImageNotificationCallback) || !(message instanceof MultiMediaMessage)) {
			throw new IllegalArgumentException("We need a gif callback");
		} else {
			
			final NotificationHandler.ImageNotificationCallback callbackRef = (NotificationHandler.ImageNotificationCallback) callback;
			final MultiMediaMessage mediaMessage = (MultiMediaMessage) message; 
			
			Request request = new Request.Builder().url(mediaMessage.getMediaUrl())
					.addHeader("Authorization", String.format("CASST %s", serviceTicket))
					.build();
			
			client.newCall(request).enqueue(new Callback() {
				
				@Override
				public void onFailure(final Call call, final IOException e) {
					Logger.error(TAG, e);
					uiHandler.post(new Runnable() {								
						@Override
						public void run() {
							if (callbackRef != null) {
								callbackRef.onFailure();
							}
						}
					});
				}
				
				@Override
				public void onResponse(Call call, Response response) throws IOException {
					if (response.isSuccessful()) {
						// The cache service stores the bytes and delivers the bitmap to the
						// notification callback; the three nulls are the optional arguments this
						// call leaves unset.
						multiMediaDiskCacheService.saveImageData(mediaMessage.getMediaUrl(), mediaMessage.getKey(), response.body().bytes(), null, null, null, callbackRef);
					} else {
						response.close();
						Logger.error(TAG, "getImageBitmapFromMessageImplForNotification error ");
						uiHandler.post(new Runnable() {								
							@Override
							public void run() {
								if (callbackRef != null) {
									callbackRef.onFailure();
								}
							}
						});
					}
				}
			});
		}
	}
	
	
	@Override
	public void getImageBitmapForNotificationImpl(final String mediaUrl, final String key, final Object callback) {
		
		// A null callback is allowed: casting null succeeds, and every use below checks for null.
		if(callback != null && !(callback instanceof NotificationHandler.ImageNotificationCallback)) {
			throw new IllegalArgumentException("We need a gif callback");
		} else {
			final NotificationHandler.ImageNotificationCallback imageCallback = (NotificationHandler.ImageNotificationCallback) callback;
			
			// Looks in three tiers: the in-memory cache, then the file recorded by the disk cache,
			// then getImageBitmapFromRemote. A memory hit calls back synchronously.
			Bitmap image = multiMediaDiskCacheService.getCachedImage(mediaUrl);
			
			if(image != null) {
				if(imageCallback != null) {
					imageCallback.onSuccess(image);
				}
			} else {
				// check if the image exists in the disk cache given the media url.
				String path = multiMediaDiskCacheService.getLocalPath(mediaUrl);
				
				if(!TextUtils.isEmpty(path)) {
					
					// If the recorded file fails to load, the method falls back to the remote
					// fetch with the same key and callback.
					multiMediaDiskCacheService.loadCachedImage(mediaUrl, path, new NotificationHandler.ImageNotificationCallback() {
						
						@Override
						public void onSuccess(Bitmap bitmap) {
							if(imageCallback != null) {
								imageCallback.onSuccess(bitmap);
							}
						}
						
						@Override
						public void onFailure() {
							getImageBitmapFromRemote(mediaUrl, key, imageCallback);
						}
					});
					
				} else {
					getImageBitmapFromRemote(mediaUrl, key, imageCallback);
				}
			}
		}
	}
	
	private void getImageBitmapFromRemote(final String url, final String key, final NotificationHandler.ImageNotificationCallback callback) {
		
		// Paths starting with "/storage" are treated as local files and decoded by Picasso with
		// onlyScaleDown. A 1000x500 file is scaled to 250x250, while a 100x100 file is left as it
		// is.
		if(url.startsWith("/storage")) {
			Target target = new Target() {
				
				@Override
				public void onPrepareLoad(Drawable placeHolderDrawable) {}
				
				@Override
				public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
					Logger.debug(TAG, "onBitmapLoaded " + from);
					// Removed first so the target is released even if the callback throws.
					protectedFromGarbageCollectorTargets.remove(this);
					if (callback != null) {
						callback.onSuccess(bitmap);
					}
				}
				
				@Override
				public void onBitmapFailed(Drawable errorDrawable) {
					Logger.debug(TAG, "onBitmapFailed getImageBitmapFromRemote " + url);
					protectedFromGarbageCollectorTargets.remove(this);
					uiHandler.post(new Runnable() {								
						@Override
						public void run() {
							if (callback != null) {
								callback.onFailure();
							}
						}
					});
				}
			};
			
			// Added before into() so a synchronous memory-cache delivery can still remove it.
			protectedFromGarbageCollectorTargets.add(target);
			
			picasso.load(Uri.fromFile(new File(url))).resize(250, 250).onlyScaleDown().into(target);
		} else {	
			// Any other string is fetched over HTTP and passed through the disk cache, which calls
			// the callback.
			Request request = new Request.Builder().url(url)
					.addHeader("Authorization", String.format("CASST %s", serviceTicket))
					.build();
			
			client.newCall(request).enqueue(new Callback() {
				
				@Override
				public void onFailure(final Call call, final IOException e) {
					Logger.error(TAG, e);
					uiHandler.post(new Runnable() {								
						@Override
						public void run() {
							if (callback != null) {
								callback.onFailure();
							}
						}
					});
				}
				
				@Override
				public void onResponse(Call call, Response response) throws IOException {
					if (response.isSuccessful()) {
						// Stored under the given key; the cache service decodes the bytes and
						// reports to the callback.
						multiMediaDiskCacheService.saveImageData(url, key, response.body().bytes(), null, null, null, callback);
					} else {
						response.close();
						Logger.error(TAG, "getImageBitmapFromRemote ");
						uiHandler.post(new Runnable() {								
							@Override
							public void run() {
								if (callback != null) {
									callback.onFailure();
								}
							}
						});
					}
				}
			});
		}
	}
	
	/**
	 * Method which uploads the file
	 * 
	 * @param authToken 		- the auth token to be used for authorization
	 * @param key 				- the key of the image asset
	 * @param type				- the type of the asset. 
	 * @param url				- the location of the file in the device
	 * @param messageType		- the message type for the image to be uploaded
	 * @param isTranscode		- whether to transcode the image or not
	 * @param customUser1		- custom user1 header value
	 * @param customUser2		- custom user2 header value
	 * @param customUser3		- custom user3 header value
	 * @param callbackReceiver	- the callback receiver
	 * @param imageLoaderListener	- listener for getting callbacks from image uploads
	 * 
	 * @return an instance of {@link ImageUpload} containing the key and media url, where the url can be used as the media url of the message
	 */
	@Override
	public ImageUpload uploadAudio(final String authToken, final String key, final ImageLoaderService.MultiMediaAssetType type, final String url, 
			final String messageType, final String customUser1, final String customUser2, final String customUser3, final boolean isTranscode, 
			Object callbackReceiver, ImageLoaderListener imageLoaderListener) {
		
		// networkWrapper.uploadFile returns its result directly, so this method runs on the
		// calling thread for the whole upload.
		ImageUpload upload = null;
		try {
			upload = networkWrapper.uploadFile(authToken, key, type, url, messageType, isTranscode, customUser1,
					customUser2, customUser3, serviceTicket);
			
			// remove the local file once it has been uploaded
			if (new File(Uri.parse(key).getPath()).exists()) {
				new File(Uri.parse(key).getPath()).delete();
			}
			
		} catch (Exception e) {
			Logger.error(TAG, e);
		} finally {
			// The finally block notifies the listener exactly once: success when an upload object
			// came back, otherwise failure with -1 and the same callbackReceiver. The return value
			// may be null.
			if (upload != null) {
				imageLoaderListener.onUploadImageSuccess(upload, callbackReceiver);
			} else {
				imageLoaderListener.onUploadImageFailed(-1, callbackReceiver);
			}
		}
		
		return upload;
	}
	
	/**
	 * Method which uploads the file
	 * 
	 * @param authToken 		- the auth token to be used for authorization
	 * @param key 				- the key of the image asset
	 * @param type				- the type of the asset. 
	 * @param url				- the location of the file in the device
	 * @param messageType		- the message type for the image to be uploaded
	 * @param isTranscode		- whether to transcode the image or not
	 * @param customUser1		- custom user1 header value
	 * @param customUser2		- custom user2 header value
	 * @param customUser3		- custom user3 header value
	 * @param callbackReceiver	- the callback receiver
	 * @param imageLoaderListener	- listener for getting callbacks from image uploads
	 * 
	 * @return an instance of {@link ImageUpload} containing the key and media url, where the url can be used as the media url of the message
	 */
	@Override
	public ImageUpload uploadVideo(final String authToken, final String key, final ImageLoaderService.MultiMediaAssetType type, final String url, 
			final String messageType, final String customUser1, final String customUser2, final String customUser3, final boolean isTranscode, 
			Object callbackReceiver, ImageLoaderListener imageLoaderListener) {
		// Same flow as uploadAudio, but through networkWrapper.uploadVideo.
		ImageUpload upload = null;
		try {
			upload = networkWrapper.uploadVideo(authToken, key, type, url, messageType, isTranscode, customUser1,
					customUser2, customUser3, serviceTicket);
			
			// remove the local file once it has been uploaded
			if (new File(Uri.parse(key).getPath()).exists()) {
				new File(Uri.parse(key).getPath()).delete();
			}
			
		} catch (Exception e) {
			Logger.error(TAG, e);
		} finally {
			// Exactly one listener callback per call, decided only by whether upload is non-null.
			if (upload != null) {
				imageLoaderListener.onUploadImageSuccess(upload, callbackReceiver);
			} else {
				imageLoaderListener.onUploadImageFailed(-1, callbackReceiver);
			}
		}
		
		return upload;
	}

	/**
	 * @param message
	 */
	@Override
	public void getAudioFromMessage(final MultiMediaMessage message, final Object callback) {
		
		final String mediaUrl = message.getMediaUrl();
		// The callback is cast without an instanceof check, so another type fails with
		// ClassCastException.
		final AudioCallBack audioCallbackReference = (AudioCallBack) callback;
		
		if(!TextUtils.isEmpty(multiMediaDiskCacheService.getLocalPath(mediaUrl))) {
			// onSuccess gets both the original URL and the local file path.
			audioCallbackReference.onSuccess(mediaUrl, new File(multiMediaDiskCacheService.getLocalPath(mediaUrl)).getPath());
        } else if(mediaUrl.startsWith("file://")){
            File file = new File(Uri.parse(mediaUrl).getPath());
            RandomAccessFile f = null;
            byte[] filebytes = null;
            try {
                f = new RandomAccessFile(file , "r");
                filebytes = new byte[(int) f.length()];
                f.readFully(filebytes);
                multiMediaDiskCacheService.saveAudioData(mediaUrl, message.getKey(), filebytes, audioCallbackReference);
            } catch(FileNotFoundException e) {
                // These failures are reported synchronously on the calling thread, unlike the
                // network failures, which are posted to the main thread.
                e.printStackTrace();
                audioCallbackReference.onFailure();
            } catch (IOException e) {
                e.printStackTrace();
                audioCallbackReference.onFailure();
            } finally {
                // Closed in finally so the file handle is released whether the read succeeded or
                // not.
                if(f != null) {
                    try {
                        f.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
		} else 
		{
			// Remote audio carries the Authorization header because client has no interceptor.
			Request request = new Request.Builder().url(mediaUrl)
					.addHeader("Authorization", String.format("CASST %s", serviceTicket))
					.build();
			
			client.newCall(request).enqueue(new Callback() {
				
				@Override
				public void onFailure(Call call, final IOException e) {
					Logger.error(TAG, e);
					uiHandler.post(new Runnable() {								
						@Override
						public void run() {
							if (audioCallbackReference != null) {
								audioCallbackReference.onFailure();
							}
						}
					});
				}
				
				@Override
				public void onResponse(Call call, Response response) throws IOException {
					if (response.isSuccessful()) {
						// saveAudioData writes the bytes and calls the callback with the stored
						// path.
						multiMediaDiskCacheService.saveAudioData(mediaUrl, message.getKey(), response.body().bytes(), audioCallbackReference);
					} else {
						response.close();
						Logger.error(TAG, "getAudioFromMessage ");
						uiHandler.post(new Runnable() {								
							@Override
							public void run() {
								if (audioCallbackReference != null) {
									audioCallbackReference.onFailure();
								}
							}
						});
					}
				}
			});
		}
	}	
	
	/**
	 * @param voiceMailCallLog
	 */
	@Override
	public void getVoiceMail(final VoiceMailCallLog voiceMailCallLog, final Object callback) {
		
		final String mediaUrl = voiceMailCallLog.getVoicemailUrl();
		final AudioCallBack audioCallbackReference = (AudioCallBack) callback;
		
		if(!TextUtils.isEmpty(multiMediaDiskCacheService.getLocalPath(mediaUrl))) {
			audioCallbackReference.onSuccess(mediaUrl, new File(multiMediaDiskCacheService.getLocalPath(mediaUrl)).getPath());
		} else 
		{
			
			Request request = new Request.Builder().url(mediaUrl)
					.addHeader("Authorization", String.format("CASST %s", serviceTicket))
					.build();
			
			client.newCall(request).enqueue(new Callback() {
				
				@Override
				public void onFailure(Call call, IOException e) {
					Logger.error(TAG, e);
					uiHandler.post(new Runnable() {								
						@Override
						public void run() {
							if (audioCallbackReference != null) {
								audioCallbackReference.onFailure();
							}
						}
					});
				}
				
				@Override
				public void onResponse(Call call, Response response) throws IOException {
					if (response.isSuccessful()) {
						multiMediaDiskCacheService.saveAudioData(mediaUrl, voiceMailCallLog.getKey(), 
								response.body().bytes(), audioCallbackReference);
					} else {
						response.close();
						Logger.error(TAG, "getVoiceMail ");
						uiHandler.post(new Runnable() {								
							@Override
							public void run() {
								if (audioCallbackReference != null) {
									audioCallbackReference.onFailure();
								}
							}
						});
					}
				}
			});
		}
	}	
	
	
	/**
	 * @param entitlement
	 * @param progressBar
	 */
	@Override
	public void downloadBulkStickers(final StickersResponse.StickerEntitlement entitlement, final Object progressBar, final StickerBulkDownloadListener listener) {
		// The progress bar is optional; null disables progress tracking, and StickerFutureCallBack
		// then relies on indexes instead.
		ProgressBar bar = null;
		if(progressBar != null) {
			bar = (ProgressBar) progressBar;
		}
		// The filter keeps only entries whose name equals the pack id, so at most one entry
		// matches.
		File downloadDirectory = multiMediaDiskCacheService.getStickerDirectory();
		File[] files = downloadDirectory.listFiles(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String filename) {
				
				try {
					Logger.debug(TAG, "dir " + dir + " filename " + filename);
					// With a missing entitlement, asset or sticker information, the filter returns
					// false and nothing matches.
					if(entitlement != null 
							&& entitlement.getStickerAsset() != null 
							&& entitlement.getStickerAsset().getStickerInformation() != null){
						return filename.equals(entitlement.getStickerAsset().getStickerInformation().getPackId());
					} else {
						return false;
					}
				} catch (Exception e) {
					Logger.error(TAG, e);
				}
				
				return false;
			}
		});
		
		// A fresh download starts when nothing matches, or when the number of files in the matching
		// pack directory differs from the number of sticker URLs. Any matching entries are deleted
		// first, together with the files inside them.
		if(files == null 
				|| files.length <= 0 
				|| files[0].list() == null
				|| files[0].list().length != entitlement.getStickerAsset().getStickerInformation().getStickerUrls().size()) {
			
			// Files are deleted before their directory because File.delete fails on a non-empty
			// directory.
			if(files != null && files.length > 0) {
				for(File file : files) {
					try {
						File[] stickers = file.listFiles();
						if(stickers != null) {
							for(File sticker : stickers) {
								sticker.delete();
							}
						}
						file.delete();
					} catch (Exception e) {
						Logger.error(TAG, e);
					}
				}
			}
			
			// The pack directory is named by the pack id, which is the same name the filter above
			// matches on.
			File packs = new File(downloadDirectory.getAbsolutePath() + File.separator + entitlement.getStickerAsset().getStickerInformation().getPackId());
			
			// mkdir returns false if the directory already exists or cannot be created, and in
			// that case no download starts.
			if(packs.mkdir()) {
				
				if(bar != null) {
					// The bar's maximum equals the number of URLs, so each successful file adds
					// one step.
					bar.setMax(entitlement.getStickerAsset().getStickerInformation().getStickerUrls().size());
				}
				
				int count = 0;	
				
				
				for(String url : entitlement.getStickerAsset().getStickerInformation().getStickerUrls()) {
					// Each file is named by the SHA-1 hash of its URL, which is the name
					// searchStickerOnDirectory looks for.
					File stickerFile = new File(packs + File.separator +  CryptoUtils.sha1Hash(url));
					// Sticker URLs are requested without the Authorization header.
					Request request = new Request.Builder().url(url).build();
					
					// Each call gets its own callback carrying its position and the total count;
					// completion is judged from these in StickerFutureCallBack.
					client.newCall(request).enqueue(
							new StickerFutureCallBack(stickerFile, bar, count, listener, entitlement.getStickerAsset().getStickerInformation().getStickerUrls().size()));
					count++;
				}
			}
		}
	}
	
	/**
	 * @param url
	 * @param stickerGroup
	 * @param placeholder
	 * @param imageView
	 */
	@Override
	public void getSticker(final String url, final String stickerGroup,  final Object placeholder, final Object imageView) {
		// Checked on the caller's thread; the disk lookup then runs on threadpool.
		if(!(imageView instanceof ImageView)) {
			throw new IllegalArgumentException("We need an imageview as receiver and a drawable as placeholder.");
		}
		
		threadpool.execute(new StickerRunnable(url, stickerGroup, placeholder, imageView));
	}

	/**
	 * @param receiver
	 * @param message
	 * @param fromSender
	 * @param imageView
	 */
	@Override
	public void getImageBitmapFromGameMessage(final Object receiver,final GameMessage message,final boolean fromSender
		,final Object imageView, final Object callback) {
	  
	  // message instanceof GameMessage is false only for null, so it acts as a null check on the
	  // declared type.
	  if(!(receiver instanceof Context) || !(message instanceof GameMessage)
	        || !(imageView instanceof ImageView) || !(callback instanceof com.gartabex.android.interfaces.Callback)){
	    
	    throw new IllegalArgumentException("[ImageLoaderWrapperImpl]"
	          + "Error trying ro retreive the multimedia message");
	  } 
	  
	 com.gartabex.android.interfaces.Callback callbackReference = (com.gartabex.android.interfaces.Callback) callback;
	 
	  // The sender side loads the receiver URL and key; otherwise the message's own image URL and
	  // media key are used. Both pass false in the thumbnail position.
	  if(fromSender) {
	    
	    networkWrapper.retrieveImageMediaMessage(receiver, message.getReceiverUrl(),
	          imageView, message.getReceiverKey(), false, serviceTicket, 
	          callbackReference, multiMediaDiskCacheService);
	  } else {
	    
	    networkWrapper.retrieveImageMediaMessage(receiver, message.getImageUrl(), imageView, 
	                               message.getMediaKey(), false, serviceTicket, callbackReference, 
	                               multiMediaDiskCacheService);
	  } 
	}

    /**
     * Retrieve a thumbnail from the message
     * @param emojitone
     * @param receiver
     */
    @Override
    public void getEmojitone(Emojitone emojitone, Object receiver) {
        // Only the receiver type is checked; a null emojitone fails later on the worker thread.
        if(!(receiver instanceof ImageView)) {
            throw new IllegalArgumentException("We need an imageview as receiver and a drawable as placeholder.");
        }

        Logger.debug(TAG, "getEmojitone");

        // The cache lookup runs on the single worker thread, and the image is loaded on the main
        // thread later.
        threadpool.execute(new EmojitoneRunnable(emojitone, (ImageView)receiver));
    }
	
	/**
	 * @param url
	 * @param directory
	 * @return
	 */
	private File searchStickerOnDirectory(String url, File directory) {
		// Returns the first regular file whose name matches the SHA-1 of url, ignoring case, or
		// null when there is none.
		File response = null;
		CopyOnWriteArrayList<File> files = null;
		
		if(directory.listFiles() != null) {
		
			try {
				// A copy of the listing; an exception while copying is logged and treated as an
				// empty directory.
				files = new CopyOnWriteArrayList<File>(directory.listFiles());
			} catch (Exception e) {
				Logger.error(TAG, e);
			}
			
			if(files == null || files.isEmpty()) {
				return response;
			}
			
			for(File file : files) {
				if(!file.isDirectory()) {
					// The hash is recomputed for every file; files written by downloadBulkStickers
					// use the same hash, so they match here.
					if(file.exists() && file.getName().equalsIgnoreCase(com.gartabex.util.CryptoUtils.sha1Hash(url))) {
						return file;
					}
				}
			}
		} else {
			Logger.error(TAG, "No files in directory. " + directory.getAbsolutePath());
		}
		
		return response;
	}

    /**
     *
     * @param url
     * @param directory
     * @return
     */
    private File searchEmojitoneOnDirectory(String url, File directory, String postfix) {
        // Like searchStickerOnDirectory, but the expected name is the hash plus postfix; ".png"
        // and ".wav" match the names EmojitoneRunnable and downloadEmojitoneAudio write.
        File response = null;
        CopyOnWriteArrayList<File> files = null;

        if(directory.listFiles() != null) {

            try {
                files = new CopyOnWriteArrayList<File>(directory.listFiles());
            } catch (Exception e) {
                Logger.error(TAG, e);
            }

            if(files == null || files.isEmpty()) {
                return response;
            }

            for(File file : files) {
                if(!file.isDirectory()) {
                    if(file.exists()) {
                        // For postfix ".png", the expected name is the 40-hex-character SHA-1 of
                        // the URL followed by ".png".
                        String checkName = CryptoUtils.sha1Hash(url).concat(postfix);
                        if(file.getName().equalsIgnoreCase(checkName)) {
                            return file;
                        }
                    }
                }
            }
        } else {
            Logger.error(TAG, "No files in directory. " + directory.getAbsolutePath());
        }

        return response;
    }


	@Override
	public void getAvatarBitmapImpl (final String url, final Object cookie, final ImageLoaderListener imageLoaderListener) {
		// Delivers a bitmap rather than filling a view; both outcomes are posted to the main
		// thread and carry the caller's cookie back.
		final Target target = new Target() {
			@Override
			public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
				protectedFromGarbageCollectorTargets.remove(this);

				uiHandler.post(new Runnable() {

					@Override
					public void run() {
						if (bitmap != null) {
							imageLoaderListener.onGetAvatarBitmapSuccess(bitmap, cookie);
						} else {
							imageLoaderListener.onGetAvatarBitmapFailed(-1, cookie);
						}
					}
				});

			}

			@Override
			public void onBitmapFailed(Drawable errorDrawable) {

				protectedFromGarbageCollectorTargets.remove(this);

				uiHandler.post(new Runnable() {

					@Override
					public void run() {
						imageLoaderListener.onGetAvatarBitmapFailed(-1, cookie);
					}
				});
			}

			@Override
			public void onPrepareLoad (Drawable placeHolderDrawable){

			}
		};
		// Held strongly until a callback fires, because Picasso keeps only a weak reference to the
		// target.
		protectedFromGarbageCollectorTargets.add(target);
		// Captured so the lambda reaches the outer fields explicitly, since its parameter is also
		// named picasso.
		final ImageLoaderWrapperImpl impl = this;

		// observeOn(mainThread) moves the into() call onto the main thread, which Picasso requires
		// for loading into a Target, so callers may invoke this from any thread.
		Observable.just(picasso).observeOn(AndroidSchedulers.mainThread()).subscribe((picasso) -> {
			// Both dimensions come from convertDpToPx(context, 64), and centerCrop fills that
			// square.
			impl.picasso.load(url).resize(UIUtils.convertDpToPx(impl.context, 64), UIUtils.convertDpToPx(impl.context, 64)).centerCrop().into(target);
		});
	}

	/**
	 * @param authToken
	 * @param key
	 * @param type
	 * @param url
	 * @param imageType
	 * @param callbackReceiver
	 * @param imageLoaderListener
	 * @return
	 */
	@Override
	public ImageUpload uploadImageImpl(final String authToken, final String key, final ImageLoaderService.MultiMediaAssetType type,
									   final String url, final String imageType, Object callbackReceiver,
									   ImageLoaderListener imageLoaderListener) {

		// Runs the upload synchronously on the calling thread and calls the listener exactly once
		// in finally.
		ImageUpload upload = null;

		try {
			upload = networkWrapper.uploadImage(authToken, key, type, url, imageType, serviceTicket);

		} catch (Exception e) {
			Logger.error(TAG, e);
		} finally {
			if (upload != null) {
				imageLoaderListener.onUploadImageSuccess(upload, callbackReceiver);
			} else {
				imageLoaderListener.onUploadImageFailed(-1, callbackReceiver);
			}
		}

		return upload;
	}

	/**
	 * @param authToken
	 * @param key
	 * @param type
	 * @param url
	 * @param imageType
	 * @param isTranscode
	 * @param customUser1
	 * @param customUser2
	 * @param customUser3
	 * @param callbackReceiver
	 * @param imageLoaderListener
	 * @return
	 */
	@Override
	public ImageUpload uploadImageImpl(final String authToken, final String key, final ImageLoaderService.MultiMediaAssetType type,
									   final String url, final String imageType, final boolean isTranscode ,final String customUser1, final String customUser2,
									   final String customUser3, Object callbackReceiver, ImageLoaderListener imageLoaderListener) {

		// Same as the other uploadImageImpl, with the transcode flag and the three custom header
		// values forwarded.
		ImageUpload upload = null;

		try {
			upload = networkWrapper.uploadImage(authToken, key, type, url, imageType, isTranscode, customUser1,
					customUser2, customUser3, serviceTicket);

		} catch (Exception e) {
			Logger.error(TAG, e);
		} finally {
			if (upload != null) {
				imageLoaderListener.onUploadImageSuccess(upload, callbackReceiver);
			} else {
				imageLoaderListener.onUploadImageFailed(-1, callbackReceiver);
			}
		}

		return upload;
	}

	/**
	 * @param receiver
	 * @param message
	 * @param imageView
	 * @param shouldRetrieveThumbnail
	 * @param callback
	 */
	@Override
	public void getImageBitmapFromMessageImpl(Object receiver, Message message, Object imageView,
											  boolean shouldRetrieveThumbnail, Object callback) {
		// Any type mismatch among the four arguments throws before anything is loaded.
		if(!(receiver instanceof Context) || !(message instanceof MultiMediaMessage)
				|| !(imageView instanceof ImageView) || !(callback instanceof com.gartabex.android.interfaces.Callback)){

			throw new IllegalArgumentException("[ImageLoaderWrapperImpl]"
					+ "Error trying ro retreive the multimedia message");
		}

		MultiMediaMessage multiMediaMessage = (MultiMediaMessage) message;
		com.gartabex.android.interfaces.Callback callbackReference = (com.gartabex.android.interfaces.Callback) callback;

		// A key that is blank after trimming counts as absent: a key of "  " takes the keyless
		// overload.
		if(multiMediaMessage.getKey() != null && multiMediaMessage.getKey().trim().length() > 0) {

			networkWrapper.retrieveImageMediaMessage(receiver, multiMediaMessage.getMediaUrl(),
					imageView, multiMediaMessage.getKey(), false, serviceTicket,
					callbackReference, multiMediaDiskCacheService);

		} else {

			networkWrapper.retrieveImageMediaMessage(receiver, multiMediaMessage.getMediaUrl(),
					imageView, serviceTicket, callbackReference, multiMediaDiskCacheService);
		}
	}

	/**
	 * @param receiver
	 * @param message
	 * @param imageView
	 * @param shouldRetrieveThumbnail
	 * @param callback
	 */
	@Override
	public void getImageBitmapFromNpConvoMessageImpl(Object receiver, NpConvoMessage message, Object imageView,
											  boolean shouldRetrieveThumbnail, Object callback) {
		// The message is not type-checked here because its declared type is already
		// NpConvoMessage.
		if(!(receiver instanceof Context)
				|| !(imageView instanceof ImageView) || !(callback instanceof com.gartabex.android.interfaces.Callback)){

			throw new IllegalArgumentException("[ImageLoaderWrapperImpl]"
					+ "Error trying ro retreive the multimedia message");
		}


		com.gartabex.android.interfaces.Callback callbackReference = (com.gartabex.android.interfaces.Callback) callback;

			// Debug traces of which URL is chosen for this message.
			Logger.debug(TAG, "np convo " + message);
			Logger.debug(TAG, "np convo 2 " + message.getIconImageUrl());
			Logger.debug(TAG, "np convo 3 " + !TextUtils.isEmpty(message.getIconImageUrl()));
			// The icon URL is preferred whenever it is non-empty; otherwise the message's image
			// URL is loaded.
			networkWrapper.retrieveImageMediaMessage(receiver, !TextUtils.isEmpty(message.getIconImageUrl())?message.getIconImageUrl() :
							message.getImageUrl(), imageView, serviceTicket, callbackReference,
					multiMediaDiskCacheService);
	}

	@Override
	public void destroy() {
		// Drops the cached circle transform; the next circular load creates a new one through
		// getCircleTransform.
		transform = null; 
	}
	
	@Override
	public void onServiceTicketChanged(String serviceTicket) {
		// A storage listener callback; later hand-built requests and the Picasso interceptor use
		// the new ticket.
		this.serviceTicket = serviceTicket;
	}
	
	/**
	 * The Class DecryptTransformation, this is used by picasso to decrypt the images
	 */
	public final class DecryptTransformation implements Transformation {

		/** The key. */
		private String key;
		
		/**
		 * Instantiates a new decrypt transformation.
		 * 
		 * @param key the key
		 */
		private DecryptTransformation(String key) {
			// The constructor is private, so instances can be created only inside this class.
			this.key = key;
		}
		
		/* (non-Javadoc)
		 * @see com.squareup.picasso.Transformation#transform(android.graphics.Bitmap)
		 */
		@Override
		public Bitmap transform(Bitmap source) {
			// Re-encodes the decoded bitmap as JPEG at quality 100, decrypts those bytes with key
			// through CryptoUtils, and decodes the result as a new bitmap. Any exception is
			// printed and null is returned.
			ByteArrayOutputStream stream = null;
			try {
				stream = new ByteArrayOutputStream();
				source.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				byte[] data = stream.toByteArray();
				data = CryptoUtils.decrypt(key, data);
				return BitmapFactory.decodeByteArray(data, 0, data.length);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		/* (non-Javadoc)
		 * @see com.squareup.picasso.Transformation#key()
		 */
		@Override
		public String key() {
			// A fixed cache-key suffix for this transformation in Picasso's memory cache.
			return "AES decrypt";
		}

		public String getKey() {
			return key;
		}
	}
    
    /**
     * Load emo from file to view
     * @param emoFile
     * @param imageView
     */
    private void loadEmojitoneFromFile(final File emoFile, final ImageView imageView) {

        // Posted because Picasso's into(ImageView) must run on the main thread, while callers run
        // on threadpool or OkHttp threads.
        uiHandler.post(new Runnable() {
           
            @Override
            public void run() {
                
                Logger.debug(TAG, "loadEmojitoneFromFile " + emoFile);
                picasso.load(emoFile).into(imageView);
            }
        });
     }

    /**
     * Download the audio
     * @param emojitone
     * @param audioDirectory
     */
    private void downloadEmojitoneAudio(Emojitone emojitone, File audioDirectory) {

        // The audio file name is the SHA-1 of the audio URL plus ".wav", matching the lookup in
        // EmojitoneRunnable.
        final File audioFile = new File(audioDirectory.getAbsolutePath() + File.separator + CryptoUtils.sha1Hash(emojitone.getAudioUrl()) + ".wav");

        // Sent without the Authorization header.
        Request request = new Request.Builder().url(emojitone.getAudioUrl()).build();

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (response.isSuccessful()) {

                    // try-with-resources closes the stream even if the write fails; bytes() also
                    // closes the response body.
                    try (FileOutputStream out = new FileOutputStream(audioFile)) {
                        out.write(response.body().bytes());
                    }
                } else {
                    response.close();
                }

            }
        });
    }

    /**
     * Runs on threadpool: it finds or downloads the emojitone image, shows it in the view, and
     * makes sure the audio file is cached too.
     */
    private class EmojitoneRunnable implements Runnable {

        private final Emojitone emojitone;
        private final ImageView emojitoneImageView;

        public EmojitoneRunnable(Emojitone emojitone, ImageView imageView) {

            this.emojitone = emojitone;
            this.emojitoneImageView = imageView;
        }

        @Override
        public void run() {

            Logger.debug(TAG, "EmojitoneRunnable 1");

            File emojitoneImageDirectory = multiMediaDiskCacheService.getEmojitoneImageCache();
            File emojitoneAudioDirectory = multiMediaDiskCacheService.getEmojitoneAudioCache();

            // A cache hit needs a regular file named by the hash of the asset URL plus ".png".
            File emoFile = searchEmojitoneOnDirectory(emojitone.getAssetUrl(), emojitoneImageDirectory, ".png");


            // A zero-length file does not count as a hit, so an empty file from an interrupted
            // write is downloaded again.
            if(emoFile != null && emoFile.exists() && emoFile.length() > 0) {

                Logger.debug(TAG, "Cache hit on local store for asset emojitone.");
                loadEmojitoneFromFile(emoFile, emojitoneImageView);

                // The audio is checked only on an image hit; on a miss, the network callback below
                // downloads it.
                File audioFile = searchEmojitoneOnDirectory(emojitone.getAudioUrl(), emojitoneAudioDirectory, ".wav");

                if (audioFile != null && audioFile.exists() && audioFile.length() != 0) {
                    Logger.debug(TAG, "Cache hit on local store for audio emojitone.");
                } else {
                    downloadEmojitoneAudio(emojitone, emojitoneAudioDirectory);
                }
            } else {

                // Sent without the Authorization header, like the other emojitone and sticker
                // downloads.
                Request request = new Request.Builder().url(emojitone.getAssetUrl()).build();

                client.newCall(request).enqueue(new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {

                        Logger.error(TAG, e);

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        Logger.debug(TAG, "response " + response);

                        if (response.isSuccessful()) {

                            // Written under the same hash-plus-".png" name that
                            // searchEmojitoneOnDirectory looks for.
                            final File emojitoneImageFile = new File(emojitoneImageDirectory.getAbsolutePath() + File.separator + CryptoUtils.sha1Hash(emojitone.getAssetUrl()) + ".png");

                            try (OutputStream out = new FileOutputStream(emojitoneImageFile)) {
                                out.write(response.body().bytes());
                                out.flush();
                            }

                            // loadEmojitoneFromFile posts again, so the image load runs on a later
                            // pass of the main thread.
                            uiHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    loadEmojitoneFromFile(emojitoneImageFile, emojitoneImageView);
                                }
                            });
                        }


                        // Closes the response on every path; on success, bytes() has already
                        // consumed the body.
                        response.close();
                        // The audio download starts whether or not the image was fetched.
                        downloadEmojitoneAudio(emojitone, emojitoneAudioDirectory);
                    }
                });
            }
        }
    }

	
	/**
	 * The Class StickerRunnable, this class is responsible for getting stickers
	 */
	private class StickerRunnable implements Runnable {

		/** The gif imageview. */
		private final ImageView gifImageview;
		
		/** The url. */
		private final String url;
		
		/** The sticker group. */
		private final String stickerGroup;
		
		/** The placeholder drawable. */
		private final Drawable placeholderDrawable;
		
		/**
		 * Instantiates a new sticker runnable.
		 * 
		 * @param url 		the url
		 * @param stickerGroup 	the sticker group
		 * @param drawable the drawable
		 * @param imageview the imageview
		 */
		public StickerRunnable(String url, String stickerGroup, Object drawable, Object imageview) {
			// The placeholder and view casts fail with ClassCastException for other types;
			// getSticker checks only the view.
			this.url = url;
			this.stickerGroup = stickerGroup;
			this.placeholderDrawable = (Drawable) drawable;
			this.gifImageview = (ImageView) imageview;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			
			// A null group directory means nothing is loaded and the view is left unchanged.
			File stickerDirectory = multiMediaDiskCacheService.getStickerDirectory(stickerGroup);
			
			if(stickerDirectory != null) {
			
				// Defaults to the remote URL and switches to a file URI only for a cached,
				// non-empty file.
				String fileUrl = url;
				File stickerFile = searchStickerOnDirectory(url, stickerDirectory);
				
				if(stickerFile != null && stickerFile.exists() && stickerFile.length() > 0) {
					Logger.debug(TAG, "Cache hit on local store for sticker.");
					fileUrl = Uri.fromFile(stickerFile).toString();
				}
				
				final String finalStickerUrl = fileUrl;
				
				// Posted because Picasso's into(ImageView) must be called on the main thread.
				uiHandler.post(new Runnable() {
					
					@Override
					public void run() {
						
						picasso.load(finalStickerUrl)
							.placeholder(placeholderDrawable)
							.error(placeholderDrawable)
							.into(gifImageview);
					}
				});
			}
		}
	}
	
	/**
	 * The Class StickerFutureCallBack.
	 */
	private class StickerFutureCallBack implements Callback {
		
		/** The count. */
		private int count = 0;
		
		/** The file. */
		private final File file;
		
		/** The progress bar. */
		private final ProgressBar progressBar;
		
		/** The index. */
		private final int index;
		
		/** The listener. */
		private StickerBulkDownloadListener listener;
		
		/** The size. */
		private final int size;
		
		/**
		 * Instantiates a new sticker future call back.
		 * 
		 * @param file the file
		 * @param progressBar the progress bar
		 * @param index the index
		 * @param listener the listener
		 * @param bulkSize the bulk size
		 */
		public StickerFutureCallBack(File file, ProgressBar progressBar, int index, StickerBulkDownloadListener listener, int bulkSize) {
			// Each instance handles one sticker file; index is its position in the URL list.
			this.file = file;
			this.progressBar = progressBar;
			this.index = index;
			this.listener = listener;
			// The index of the last URL: for 10 URLs this is 9, and it is the threshold both
			// completion checks use.
			this.size = bulkSize - 1;
		}
		
		@Override
		public void onFailure(Call call, IOException e) {

			// Failures are logged only when the debug flag is on and do not advance the progress
			// bar.
			if (GeneralUtil.shouldOverrideDebug) {
				Logger.debug(TAG, "e " + e);
				Logger.debug(TAG, "result " + e);
			}
		}
		
		@Override
		public void onResponse(Call call, Response response) throws IOException {
			// An error response is closed here and skipped by the success branch below.
			if (!response.isSuccessful()) {
				response.close();
			}
			if (response.isSuccessful()) {
				// Written to the pack directory under the hashed URL name chosen in
				// downloadBulkStickers.
				try (FileOutputStream out = new FileOutputStream(file)) {
					out.write(response.body().bytes());
				}
				
				// A per-instance counter that starts at 0 for each file.
				count++;
				
				if (progressBar != null) {
					progressBar.incrementProgressBy(1);
					Logger.debug(TAG, "onCompleted size " + size + " count " + index);
					// Fires once progress passes size: with 10 URLs and a bar starting at 0,
					// onStickerLoaded runs when the tenth successful file raises progress to 10.
					if(progressBar.getProgress() > size) {
						uiHandler.post(new Runnable() {
							
							@Override
							public void run() {
								listener.onStickerLoaded();
							}
						});
					} 
				} else {
					Logger.debug(TAG, "onCompleted size " + size + " count " + index);
					// Without a bar, completion is signalled when the callback for the last index
					// succeeds, for example index 9 of 10, whether or not the earlier files have
					// finished.
					if(index >= size) {
						uiHandler.post(new Runnable() {
							
							@Override
							public void run() {
								listener.onStickerLoaded();
							}
						});
					} 
				}
			}
		}
	}
}
