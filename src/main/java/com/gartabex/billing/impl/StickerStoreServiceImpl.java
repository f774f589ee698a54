/*
 * Loads sticker entitlements on a background executor, preferring the locally cached copy and
 * otherwise fetching from the network with the last sync timestamp, then keeps the result in a
 * volatile field and hands it to one registered listener on the UI thread. Other methods read that
 * shared field to decide whether an entitlement or product belongs to a sticker pack and whether
 * the logged-in user owns any pack. Downloaded packs are checked on disk by matching file names in
 * a per-pack directory against SHA-1 hashes of the pack's sticker URLs. Analytics events are built
 * into a nested JSON shape with Gson and sent from the executor, and a map of sticker details is
 * stored as a JSON string. When no user is available at construction, an authentication listener
 * calls getStickers after login, and destroy unregisters it.
 */
package com.gartabex.billing.impl;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.gartabex.billing.Product;
import com.gartabex.billing.StickerStoreListener;
import com.gartabex.billing.StickerStoreService;
import com.gartabex.billing.StoreService;
import com.gartabex.data.Entitlement;
import com.gartabex.data.MyStickerDetails;
import com.gartabex.data.User;
import com.gartabex.multimedia.MultiMediaDiskCacheService;
import com.gartabex.network.NetworkService;
import com.gartabex.network.responses.StickersResponse;
import com.gartabex.npi.Destroyable;
import com.gartabex.npi.UIHandler;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.user.AuthenticationListener;
import com.gartabex.user.UserService;
import com.gartabex.util.CryptoUtils;
import com.gartabex.util.EntitlementUtil;
import com.gartabex.util.Logger;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/***
 * Implementation of the StickerStoreService interface.
 */
public class StickerStoreServiceImpl implements StickerStoreService, Destroyable {

  private final static String TAG = "StickerStoreServiceImpl";
  private StorageWrapper storageWrapper;
  private NetworkService networkService;
  private StoreService storeService;
  private UserService userService;
  /**
   * Shared by sticker loading and analytics sending; both skip scheduling work once this executor
   * is shut down.
   */
  private final ExecutorService executorService;
  /**
   * Used so listener callbacks for stickers loaded in the background run on the UI thread.
   */
  private final UIHandler uiHandler;
  private final MultiMediaDiskCacheService multimediaCacheService;

  public StickerStoreServiceImpl(UserService userService,
                                 StorageWrapper storageWrapper,
                                 NetworkService networkService,
                                 StoreService storeService,
                                 ExecutorService executorService,
                                 UIHandler uiHandler,
                                 MultiMediaDiskCacheService multimediaCacheService) {
    this.storageWrapper = storageWrapper;
    this.networkService = networkService;
    this.storeService = storeService;
    this.userService = userService;
    this.executorService = executorService;
    this.uiHandler = uiHandler;
    this.multimediaCacheService = multimediaCacheService;

    // Field initializers run before the constructor body, so authenticationListener is already set
    // here; registering only when no user is available makes the first sticker load happen after
    // login.
    if (!userService.isLoggedIn() || userService.getLoggedInUser() == null) {
      userService.registerAuthenticationListener(authenticationListener);
    }
  }

  private static final long ONE_HOUR = 3600000;
  /**
   * Written on the executor thread and by doesUserOwnStickerPacks, read from caller threads;
   * volatile makes each write visible to those readers. It stays null until the first load or
   * cache read succeeds.
   */
  private volatile StickersResponse.StickersEntitlement finalStickers;
  /**
   * Holds a single listener, so each registration replaces the previous one.
   */
  private StickerStoreListener stickerStoreListener = null;

  private ConcurrentHashMap<String, ArrayList<MyStickerDetails>> myStickerDetailsHashMap;

  @Override
  public void registerListener(StickerStoreListener stickerStoreListener) {
    this.stickerStoreListener = stickerStoreListener;
  }

  @Override
  public void removeListener() {
    this.stickerStoreListener = null;
  }

  @Override
  public void getStickers() {
    if (stickerStoreListener != null && finalStickers != null) {
      // deliver the already loaded stickers while the cached ones are read.
      this.stickerStoreListener.onStickerLoaded(finalStickers);
    }

    if (!executorService.isShutdown()) {
      executorService.execute(new Runnable() {
        @Override
        public void run() {
          // The timestamp is only used when nothing is cached, as the argument to the network
          // fetch.
          long lastStickerSync = storageWrapper.getLasStickersTimeStamp();

            StickersResponse.StickersEntitlement cachedStickers = storageWrapper.getCachedStickers();
            // The stored copy wins whenever it exists; the network is asked only when the cache
            // returns null, and the network result is not written back to storage here.
            if (cachedStickers == null) {
              cachedStickers = networkService.getStickers(lastStickerSync);
            }
            final StickersResponse.StickersEntitlement finalCachedStickers = cachedStickers;

            if (finalCachedStickers != null) {
              Logger.debug(TAG, "STICKERS cache hit size " + finalCachedStickers.getStickerEntitlements().length);
              // The listener is read again when the posted task runs, so a removeListener call
              // made in the meantime means nothing is delivered.
              uiHandler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  if (stickerStoreListener != null) {
                    stickerStoreListener.onStickerLoaded(finalCachedStickers);
                  }
                }
              });

              StickersResponse.StickersEntitlement stickers = finalCachedStickers;
              // Assigned after the UI task is posted, so isStickerProduct and
              // doesUserOwnStickerPacks see the new data only from this point on.
              finalStickers = stickers;
            }
        }
      });
    }
  }


  @Override
  public boolean isStickersDownloaded(StickersResponse.StickerEntitlement stickerEntitlement) {
    ArrayList<String> fileNames = new ArrayList<String>();

    //grab the list of files from the sticker directory
    if (this.multimediaCacheService.getStickerDirectory() != null) {
      String internalStickerUrl = this.multimediaCacheService.getStickerDirectory().getAbsolutePath() +
          File.separator + stickerEntitlement.getStickerAsset().getStickerInformation().getPackId();
      File parent = new File(internalStickerUrl);

      if (!parent.exists()) {
        //this file must exist
        return false;
      } else {
        for (File file : parent.listFiles()) {
          fileNames.add(file.getName());
        }

        ArrayList<String> hashedUrls = new ArrayList<String>();
        //hashes of the sticker urls of the pack
        for(String url : stickerEntitlement.getStickerAsset().getStickerInformation().getStickerUrls()){
          hashedUrls.add(CryptoUtils.sha1Hash(url));
        }

        //sort both lists for comparison
        Collections.sort(fileNames);
        Collections.sort(hashedUrls);

        //compare our sorted lists and see if they are equal
        if(hashedUrls.size() != fileNames.size()){
          Logger.debug(TAG, "hashedUrls.size() != fileNames.size()");
          Logger.debug(TAG, "fileNames.size()"+ fileNames.size());
          Logger.debug(TAG, "hashedUrls.size()"+ hashedUrls.size());
          return false;
        } else if (!fileNames.equals(hashedUrls)){
          Logger.debug(TAG, "!fileNames.equals(hashedUrls)");
          return false;
        } else {
          return true;
        }
      }
    } else {
      return false;
    }
  }

  @Override
  public File getStickersLocalUrl(String remoteUrl, String packId) {
    File stickerDirectory = multimediaCacheService.getStickerDirectory();
    if(stickerDirectory != null && (stickerDirectory.exists())){
      File stickerPacks = new File(stickerDirectory + File.separator + packId);
      if(stickerPacks.exists()){
        for(File file : stickerPacks.listFiles()){
          if(file.getName().equalsIgnoreCase(CryptoUtils.sha1Hash(remoteUrl))){
            return file;
          }
        }
      }

    }

    return null;
  }


  @Override
  public boolean isStickerProduct(Entitlement entitlement) {
    if (finalStickers != null) {
      StickersResponse.StickerEntitlement[] stickerEntitlements = finalStickers.getStickerEntitlements();
      for (StickersResponse.StickerEntitlement stickerEntitlement : stickerEntitlements) {
        if (entitlement.getCode().equalsIgnoreCase(stickerEntitlement.getCode())) {
          return true;
        }
      }
    }

    return false;
  }

  @Override
  public boolean isStickerProduct(Product product) {
    if (finalStickers != null) {
      StickersResponse.StickerEntitlement[] stickerEntitlements = finalStickers.getStickerEntitlements();
      for (StickersResponse.StickerEntitlement stickerEntitlement : stickerEntitlements) {
        // Only the first entry of the product's entitlements is compared, and a product with no
        // entitlements never matches.
        if(product.getProductEntitlements().length > 0 && stickerEntitlement.getCode().equalsIgnoreCase(product.getProductEntitlements()[0].getCode())){
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Starts a sticker load after a successful login; every other authentication event is ignored.
   */
  private final AuthenticationListener authenticationListener = new AuthenticationListener() {
    @Override
    public void onLoginSuccess(User user, boolean loggedinUserChanged, boolean savedProfile) {
      // A success callback without a user does not trigger a load.
      if(user != null){
        getStickers();
      }
    }

    @Override
    public void onLoggedOut(User loggedInUser, int status) {}

    @Override
    public void onLoginFailed(int error, int message) {}

    @Override
    public void onRegistrationFailed(int errorMessage, int errorMessageTitle) {}

    @Override
    public void onRegistrationSuccess() {}
  };


  @Override
  public void processSwyftMediaEvent(final SwyftMediaAnalytics swyftMediaAnalytics) {
    Logger.debug(TAG, "Sending Swyft Media Analytics Out");
    if (!executorService.isShutdown()) {
      executorService.execute(new Runnable() {
        @Override
        public void run() {
          // Gson walks the private fields, using SerializedName values where present and the field
          // names as spelled otherwise.
          JsonElement jsonElement = new Gson().toJsonTree(swyftMediaAnalytics);
          // Only an object tree is sent; the tree is turned back into a string for the network
          // call and the debug log.
          if (jsonElement.isJsonObject()) {
            JsonObject outerJsonObject = jsonElement.getAsJsonObject();

            String jsonObject = new Gson().toJson(outerJsonObject);
            Logger.debug(TAG, "JsonObject " + jsonObject);

            networkService.reportSwyftMediaEvent(jsonObject);
          }
        }
      });
    }
  }

  @Override
  public SwyftMediaAnalytics generateSwyftMediaEvent(String content, String brand, String event, String userId, String time, String dob, String gender, String model, String os, double lat, double lon,
                                                     String itemId, String recipient, String price, String currency, String appStore) {
    // Token and app come from the two getters below; every other value is passed through from the
    // arguments unchanged.
    SwyftMediaAnalytics.Builder swyftAnalyticsBuilder = new SwyftMediaAnalytics.Builder();
    swyftAnalyticsBuilder.token(getSwyftMediaToken())
        .app(getSwyftMediaApp())
        .content(content)
        .brand(brand)
        .event(event)
        .userId(userId)
        .itemId(itemId)
        .recipient(recipient)
        .price(price)
        .currency(currency)
        .appStore(appStore)
        .time(time)
        .dob(dob)
        .gender(gender)
        .model(model)
        .os(os)
        .lat(lat)
        .lon(lon);

    return swyftAnalyticsBuilder.build();
  }

  @Override
  public String getSwyftMediaToken() {
    return "YOUR_SWYFT_MEDIA_TOKEN";
  }

  @Override
  public String getSwyftMediaApp() {
    return "YOUR_SWYFT_MEDIA_APP";
  }

  /**
   * Serializes to an object with token, app, data and geo; data holds the event strings plus
   * nested device (model, OS) and user (dob, gender) objects, and geo is a two-element array.
   */
  public static class SwyftMediaAnalytics {

    @SerializedName("token")
    private String token;

    @SerializedName("app")
    private String app;

    @SerializedName("data")
    private Data data;

    @SerializedName("geo")
    private double[] geo;

    public SwyftMediaAnalytics(Builder builder) {
      this.token = builder.token;
      this.app = builder.app;
      this.data = new Data(builder);
      // The array order is latitude then longitude; coordinates never set on the builder default
      // to 0.0.
      this.geo = new double[]{builder.lat, builder.lon};
    }


    /**
     * Each setter stores one value and returns the same builder for chaining; string values not
     * set stay null, and a default Gson instance leaves null fields out of the JSON.
     */
    public static class Builder {
      private String token;
      private String app;
      private String content;
      private String brand;
      private String event;
      private String userId;
      private String itemId;
      private String recipient;
      private String price;
      private String currency;
      private String appStore;
      private String time;
      private String dob;
      private String gender;
      private String model;
      private String os;
      private double lat;
      private double lon;

      public Builder() {

      }

      public Builder token(String token) {
        this.token = token;
        return this;
      }

      public Builder app(String app) {
        this.app = app;
        return this;
      }

      public Builder content(String content) {
        this.content = content;
        return this;
      }

      public Builder brand(String brand) {
        this.brand = brand;
        return this;
      }

      public Builder event(String event) {
        this.event = event;
        return this;
      }

      public Builder userId(String userId) {
        this.userId = userId;
        return this;
      }

      public Builder itemId(String itemId) {
        this.itemId = itemId;
        return this;
      }

      public Builder recipient(String recipient) {
        this.recipient = recipient;
        return this;
      }

      public Builder price(String price) {
        this.price = price;
        return this;
      }

      public Builder currency(String currency) {
        this.currency = currency;
        return this;
      }

      public Builder appStore(String appStore) {
        this.appStore = appStore;
        return this;
      }

      public Builder time(String time) {
        this.time = time;
        return this;
      }

      public Builder dob(String dob) {
        this.dob = dob;
        return this;
      }

      public Builder gender(String gender) {
        this.gender = gender;
        return this;
      }

      public Builder lat(double lat) {
        this.lat = lat;
        return this;
      }

      public Builder lon(double lon) {
        this.lon = lon;
        return this;
      }

      public Builder model(String model) {
        this.model = model;
        return this;
      }

      public Builder os(String os) {
        this.os = os;
        return this;
      }

      public SwyftMediaAnalytics build() {
        return new SwyftMediaAnalytics(this);
      }
    }


    /**
     * Collects the event fields under the data key; keys without SerializedName follow the field
     * names, so the user and item ids appear as userID and itemID.
     */
    private class Data {
      private String content;
      private String brand;
      private String event;
      private String userID;
      private String time;
      private String itemID;
      private String recipient;
      private String price;
      private String currency;
      private String appStore;

      @SerializedName("device")
      private SwyftDevice device;

      @SerializedName("user")
      private SwyftUser user;

      public Data(Builder builder) {
        this.content = builder.content;
        this.brand = builder.brand;
        this.event = builder.event;
        this.userID = builder.userId;
        this.time = builder.time;
        this.itemID = builder.itemId;
        this.recipient = builder.recipient;
        this.price = builder.price;
        this.currency = builder.currency;
        this.appStore = builder.appStore;
        // Device and user details are split into their own nested objects from the same builder
        // values.
        this.device = new SwyftDevice(builder);
        this.user = new SwyftUser(builder);
      }
    }


    private class SwyftUser {

      @SerializedName("dob")
      private String dob;


      @SerializedName("gender")
      private String gender;


      public SwyftUser(Builder builder) {
        this.dob = builder.dob;
        this.gender = builder.gender;
      }
    }


    private class SwyftDevice {

      @SerializedName("model")
      private String model;

      /**
       * The JSON key is uppercase OS even though the builder method is os.
       */
      @SerializedName("OS")
      private String OS;

      public SwyftDevice(Builder builder) {
        this.model = builder.model;
        this.OS = builder.os;
      }
    }


  }

  @Override
  public ConcurrentHashMap<String, ArrayList<MyStickerDetails>> getMyStickerDetailsHashmap() {
    // A new map is built from storage on each call, so edits to the returned map persist only
    // after saveStickerDetailsHashMap is called with it.
    String stickerString = storageWrapper.getMyStickerDetails();

    ConcurrentHashMap<String, ArrayList<MyStickerDetails>> myStickerDetailsHashMap;
    // A null or empty stored string yields an empty map instead of parsing.
    if (stickerString != null && stickerString.length() > 0) {
      // The TypeToken keeps the generic element type, so list entries are parsed as
      // MyStickerDetails rather than generic maps.
      Type type = new TypeToken<Map<String, ArrayList<MyStickerDetails>>>() {
      }.getType();
      Gson gson = new Gson();
      Map<String, ArrayList<MyStickerDetails>> map = gson.fromJson(stickerString, type);
      myStickerDetailsHashMap = new ConcurrentHashMap<>(map);
    } else {
      myStickerDetailsHashMap = new ConcurrentHashMap<>();
    }
    Logger.debug(TAG, "getMyStickerDetailsHashmap() myStickerDetailsHashMap: " + myStickerDetailsHashMap);

    return myStickerDetailsHashMap;
  }

  @Override
  public void saveStickerDetailsHashMap(ConcurrentHashMap<String, ArrayList<MyStickerDetails>> stickerDetailsHashMap) {
    Logger.debug(TAG, "saveStickerDetailsHashMap() myStickerDetailsHashMap: " + stickerDetailsHashMap);
    Gson gson = new Gson();
    // The whole map is written as one JSON string, replacing the earlier stored value;
    // getMyStickerDetailsHashmap reads it back.
    storageWrapper.saveMyStickerDetails(gson.toJson(stickerDetailsHashMap));
  }

  @Override
  public boolean doesUserOwnStickerPacks() {
    Logger.debug(TAG, "finalStickers " + (finalStickers == null));
    // Stays false unless a loaded sticker code is one of the logged-in user's entitlements.
    boolean result = false;
    //if user logs in but we have not cached the sticker entitlements yet
    if (finalStickers == null) {
      // The cached value read here is kept in the shared field, so later calls and
      // isStickerProduct reuse it.
      finalStickers = (storageWrapper.getCachedStickers());
    }

    // Returns false when there are no sticker entitlements or no logged-in user, without checking
    // any codes.
    if (finalStickers != null && finalStickers.getStickerEntitlements() != null && finalStickers.getStickerEntitlements().length > 0
        && userService != null && userService.getLoggedInUser() != null) {
      StickersResponse.StickerEntitlement[] entitlements = finalStickers.getStickerEntitlements();
      for (StickersResponse.StickerEntitlement stickerEntitlement : entitlements) {
        if (EntitlementUtil.hasEntitlement(userService.getLoggedInUser(), stickerEntitlement.getCode())) {
          result = true;
          // Stops at the first owned pack, because one is enough for a true result.
          break;
        }
      }
    }

    return result;
  }

  /**
   * Deletes the sticker directory and unregisters the authentication listener so logins no longer
   * start loads; File.delete removes a directory only when it is empty.
   */
  @Override public void destroy() {
    Logger.debug(TAG, "DESTROY");

    if(multimediaCacheService != null && multimediaCacheService.getStickerDirectory() != null){
      multimediaCacheService.getStickerDirectory().delete();
    }

    if (userService != null) {
      userService.unRegisterAuthenticationListener(authenticationListener);
    }
  }
}
