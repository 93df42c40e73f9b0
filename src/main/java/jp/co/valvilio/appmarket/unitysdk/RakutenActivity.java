package jp.co.valvilio.appmarket.unitysdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.valvilio.appmarket.billing.IRakutenLicensingService;
import jp.co.valvilio.appmarket.common.android.IabHelper;
import jp.co.valvilio.appmarket.common.android.IabResult;
import jp.co.valvilio.appmarket.common.android.Inventory;
import jp.co.valvilio.appmarket.common.android.LogUtil;
import jp.co.valvilio.appmarket.common.android.Purchase;
import jp.co.valvilio.appmarket.common.android.SkuDetails;
import jp.co.valvilio.appmarket.common.android.TimeUtil;
import jp.co.valvilio.appmarket.license.AESObfuscator;
import jp.co.valvilio.appmarket.license.LicenseChecker;
import jp.co.valvilio.appmarket.license.LicenseCheckerCallback;
import jp.co.valvilio.appmarket.license.Policy;
import jp.co.valvilio.appmarket.license.ServerManagedPolicy;
import jp.co.valvilio.appmarket.license.StrictPolicy;
import jp.co.valvilio.appmarket.license.util.Base64DecoderException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Static bridge between Unity and the licensing / in-app billing classes.
 * All state is kept in static fields; results are sent back to Unity
 * through UnityPlayer.UnitySendMessage.
 */
public class RakutenActivity {
  /**
   * salt for the obfuscator used by ServerManagedPolicy
   */
  private static final byte[] SALT = new byte[] {
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0
      };
  
  /**
   * Passed to both purchase flows. onActivityResult forwards every result to the helper, which
   * picks out the results carrying this code.
   */
  private static final int RC_REQ_PURCHASE = 10001; // application defined
  
  // instance fields
  private static IRakutenLicensingService mService = null;
  private static LicenseChecker mChecker = null;
  private static IabHelper mHelper = null;
  private static String mGameObjectName = null;
  private static String mMethodName = null;
  /**
   * Start time of the current guarded request, as returned by TimeUtil.now(). 0 means nothing is
   * pending.
   */
  private static long mBlockStartAt = 0L;
  private static String mLicenseKey = null;
  /**
   * Keyed by sku. It is filled only by a successful inventory query or a finished purchase, and a
   * later entry for the same sku replaces the earlier one. consume() can only find items stored
   * here in this process.
   */
  private static Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();
  /**
   * Set on the UI thread just before each inventory query. The listener reads it to decide whether
   * the result goes out as QUERY_INVENTORY or QUERY_SKU_DETAILS. The shared block keeps a second
   * query from overwriting it while one is pending, for up to 15000 msec.
   */
  private static QueryInventorySpec mQueryInventorySpec = QueryInventorySpec.INVENTORY;
  private static PurchaseSpec mPurchaseSpec = PurchaseSpec.IN_APP;
  private static boolean mIsDebugBuild = false;
  /**
   * The payload of the latest purchase launch. The purchase listener compares the returned
   * developer payload against this value.
   */
  private static String mPayload = null;
  
  /**
   * to start library
   * 
   * @param bundle
   *          received from android
   * 
   * @throws {@link java.lang.RuntimeException}
   */
  public static void onCreate(final Bundle bundle) {
    try {
      // serviceIntent that will server as the Intent for the binding
      // for the LicenseChecker
      final Intent serviceIntent = new Intent("jp.co.valvilio.appmarket.billing.CHECK_LICENSE");
      // The package makes the bind intent explicit. bindService rejects implicit intents on newer
      // Android versions.
      serviceIntent.setPackage("jp.co.valvilio.appmarket");
      
      // Bound through the application context, so the binding does not depend on the current
      // activity instance.
      UnityPlayer.currentActivity.getApplicationContext().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    } catch (final Exception e) {
      debugLogError(e);
      throw new RuntimeException(e);
    }
  }
  
  public static void onDestroy() {
    debugLogInfo("onDestroy");
    debugLogInfo("Destroying helper.");
    
    if (mHelper != null) {
      mHelper.dispose();
      mHelper = null;
    }
    
    // This must use the same context as the bind in onCreate. unbindService throws
    // IllegalArgumentException for a connection that was never bound.
    if (mServiceConn != null) {
      // unbind from the same context the service was bound with
      UnityPlayer.currentActivity.getApplicationContext().unbindService(mServiceConn);
    }
  }
  
  public static void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    debugLogInfo("onActivityResult " + requestCode + ", " + resultCode + ", " + data);
    
    // Pass on the activity result to the helper for handling
    if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
      // not handled, so handle it ourselves (here's where you'd
      // perform any handling of activity results not related to in-app
      // billing...
    } else {
      debugLogInfo("onActivityResult handled by IABUtil.");
    }
  }
  
  /**
   * Get application information.
   * call this first.
   * 
   * @param base64EncodedPublicKey
   *          application's Base64 encoded public key.
   * @param gameObjectName
   *          Game object name which will receive callbacks.
   * @param methodName
   *          Method name to send callbacks.
   * 
   * @throws {@link java.lang.RuntimeException}
   */
  public static void setUp(final String base64EncodedPublicKey, final String gameObjectName, final String methodName) {
    debugLogInfo("setUp " + LogUtil.extract(base64EncodedPublicKey) + ", " + LogUtil.extract(gameObjectName) + ", "
        + LogUtil.extract(methodName));
        
    try {
      // Without a receiver name no callback can be delivered, so this returns without any callback
      // and leaves the earlier fields unchanged.
      if (gameObjectName == null) {
        debugLogWarn("null gameObjectName");
        return; // check no set
      }
      
      // A null methodName is still stored. Every later call that checks setUp then returns with
      // only a warning.
      if (methodName == null) {
        debugLogWarn("null methodName");
      }
      
      // check blocking first
      if (checkBlocking(CallbackSpec.SET_UP)) {
        // initialize member fields for callbacks
        mLicenseKey = base64EncodedPublicKey;
        // These fields must be set before callbackUnity, which addresses its messages with them.
        mGameObjectName = gameObjectName;
        mMethodName = methodName;
        
        // short pause before the callback
        Thread.sleep(20);
        
        // empty
        final JSONArray arr = new JSONArray();
        
        // callback to unity
        callbackUnity(CallbackSpec.SET_UP, arr);
      }
    } catch (final Exception e) {
      debugLogError(e);
      throw new RuntimeException(e);
    }
  }
  
  /**
   * create the billing helper and start its setup.
   * the result is sent to unity when setup finishes.
   */
  public static void initBilling() {
    debugLogInfo("initBilling");
    
    try {
      // initialize and check
      if (mGameObjectName == null || mMethodName == null) {
        // Returns without a callback, because Unity's receiver is not known yet.
        debugLogWarn("setUp has not done.");
        return;
      }
      
      // check blocking first
      if (checkBlocking(CallbackSpec.INIT_BILLING)) {
        // publish helper
        mHelper = new IabHelper(UnityPlayer.currentActivity, mLicenseKey);
        
        // if running as debug, switch log levels
        mHelper.enableDebugLogging(mIsDebugBuild);
        
        // setup on ui thread
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // startSetup runs on the UI thread. The result comes back through
            // mSetUpFinishedListener as INIT_BILLING.
            mHelper.startSetup(mSetUpFinishedListener);
          }
        });
      }
    } catch (final Exception e) {
      debugLogError(e);
      
      try {
        final JSONArray paramsJson = new JSONArray();
        // The ERROR params are always [label of the failing call, message].
        paramsJson.put(CallbackSpec.INIT_BILLING.LABEL);
        paramsJson.put("unexpected error " + e.getMessage());
        
        // callback error with what method.
        callbackUnity(CallbackSpec.ERROR, paramsJson);
      } catch (final Exception e2) {
        debugLogError(e2);
      }
    }
  }
  
  /**
   * create the license checker.
   * the result is sent to unity from another thread.
   * 
   * @param policyName
   *          policy class name. "StrictPolicy" or "ServerManagedPolicy"
   */
  public static void initLicense(final String policyName) {
    debugLogInfo("initLicense " + policyName);
    
    try {
      // initialize and check
      if (mGameObjectName == null || mMethodName == null) {
        debugLogWarn("setUp has not done.");
        return;
      }
      
      // check blocking first
      if (checkBlocking(CallbackSpec.INIT_LICENSE)) {
        // find policy
        final Policy policy = policyByName(policyName);
        // This throw is caught below and becomes an ERROR callback labelled initLicense. That
        // callback also clears the block taken above.
        if (policy == null) {
          throw new RuntimeException("invalid policyName " + policyName);
        }
        
        // construct checker
        mChecker = new LicenseChecker(UnityPlayer.currentActivity, policy, mLicenseKey);
        
        // The INIT_LICENSE callback is sent from a new thread after a 20 msec pause, with an empty
        // array.
        new Thread(new Runnable() {
          @Override
          public void run() {
            try {
              // empty
              Thread.sleep(20);
              final JSONArray arr = new JSONArray();
              
              // callback to unity
              callbackUnity(CallbackSpec.INIT_LICENSE, arr);
            } catch (final Exception e) {
              debugLogError(e);
            }
          }
        }).start();
      }
    } catch (final Exception e) {
      debugLogError(e);
      
      try {
        final JSONArray paramsJson = new JSONArray();
        paramsJson.put(CallbackSpec.INIT_LICENSE.LABEL);
        paramsJson.put("unexpected error " + e.getMessage());
        
        // callback error with what method.
        callbackUnity(CallbackSpec.ERROR, paramsJson);
      } catch (final Exception e2) {
        debugLogError(e2);
      }
    }
  }
  
  /**
   * to check current package have license with current user or not.
   * start checking task.
   * 
   * @throws {@link org.json.JSONException}, RemoteException, Base64DecoderException
   */
  public static void checkLicense() throws JSONException, RemoteException, Base64DecoderException {
    debugLogInfo("checkLicense");
    
    // check null
    if (mChecker == null) {
      // A call before a successful initLicense answers with ERROR instead of throwing.
      try {
        final JSONArray paramsJson = new JSONArray();
        paramsJson.put(CallbackSpec.CHECK_LICENSE.LABEL);
        paramsJson.put("initLicense has not called successfully.");
        
        // callback error with what method.
        callbackUnity(CallbackSpec.ERROR, paramsJson);
      } catch (final Exception e2) {
        debugLogError(e2);
      }
    } else {
      // check blocking first
      if (!checkBlocking(CallbackSpec.CHECK_LICENSE)) {
        // A blocked call has already sent its ERROR from checkBlocking, so nothing more is sent
        // here.
        debugLogInfo("checkLicense blocked");
        return; // not throw error.
      }

      debugLogInfo("start checkAccess");

      // Every outcome sends CHECK_LICENSE as [no application error, licensed]. allow gives [true,
      // true], dontAllow gives [true, false], and applicationError gives [false, false].
      mChecker.checkAccess(new LicenseCheckerCallback() {
        @Override
        public void allow(final int reason) {
          debugLogInfo("allow " + reason);
          
          final JSONArray params = new JSONArray();
          params.put(true); // checked without application error
          params.put(true); // licence
          
          try {
            callbackUnity(CallbackSpec.CHECK_LICENSE, params);
          } catch (final JSONException e) {
            debugLogError(e);
          }
        }

        @Override
        public void dontAllow(final int reason) {
          debugLogInfo("dontAllow " + reason);

          final JSONArray params = new JSONArray();
          params.put(true); // checked without application error
          params.put(false); // licence
          
          try {
            callbackUnity(CallbackSpec.CHECK_LICENSE, params);
          } catch (final JSONException e) {
            debugLogError(e);
          }
        }

        @Override
        public void applicationError(final int errorCode) {
          debugLogInfo("applicationError " + errorCode);

          final JSONArray params = new JSONArray();
          params.put(false); // application error
          params.put(false); // licence
          
          try {
            callbackUnity(CallbackSpec.CHECK_LICENSE, params);
          } catch (final JSONException e) {
            debugLogError(e);
          }
        }
      });
    }
  }
  
  /**
   * to query inventory which can access this application.
   * the query runs on the ui thread.
   * 
   * @throws {@link org.json.JSONException}
   */
  public static void queryInventory() throws JSONException {
    debugLogInfo("queryInventory");
    
    // check null
    if (mHelper == null) {
      try {
        final JSONArray paramsJson = new JSONArray();
        paramsJson.put(CallbackSpec.QUERY_INVENTORY.LABEL);
        paramsJson.put("helper is null");
        
        // callback error with what method.
        callbackUnity(CallbackSpec.ERROR, paramsJson);
      } catch (final Exception e2) {
        debugLogError(e2);
      }
    } else if (checkBlocking(CallbackSpec.QUERY_INVENTORY)) {
      // query on ui thread
      UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Must be set before the async query starts, because the listener reads it when the
          // query finishes.
          mQueryInventorySpec = QueryInventorySpec.INVENTORY;
          mHelper.queryInventoryAsync(true, mGotInventoryListener);
        }
      });
    }
  }
  
  /**
   * to start buying item.
   * the purchase flow is launched on the ui thread.
   * 
   * @param itemId
   *          string product item id.
   * @param payload
   *          developer payload which is verified on completion.
   * 
   * @throws {@link org.json.JSONException}
   */
  public static void launchPurchaseFlow(final String itemId, final String payload) throws JSONException {
    debugLogInfo("launchPurchaseFlow " + itemId + ", " + payload);
    
    // check null
    if (mHelper == null) {
      try {
        final JSONArray paramsJson = new JSONArray();
        paramsJson.put(CallbackSpec.LAUNCH_PURCHASE_FLOW.LABEL);
        paramsJson.put("initBilling has not called successfully.");
        
        // callback error with what method.
        callbackUnity(CallbackSpec.ERROR, paramsJson);
      } catch (final Exception e2) {
        debugLogError(e2);
      }
    } else if (checkBlocking(CallbackSpec.LAUNCH_PURCHASE_FLOW)) {
      // purchase on ui thread
      UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Both fields are written on the UI thread before the flow starts. The purchase listener
          // uses them to pick the callback label and to check the payload.
          mPurchaseSpec = PurchaseSpec.IN_APP;
          mPayload = payload;
          
          mHelper.launchPurchaseFlow(UnityPlayer.currentActivity,
              itemId, RC_REQ_PURCHASE, mPurchaseFinishedListener, payload);
        }
      });
    }
  }
  
  /**
   * to start subscribe item.
   * the purchase flow is launched on the ui thread.
   * 
   * @param itemId
   *          string product item id.
   * @param payload
   *          developer payload which is verified on completion.
   * 
   * @throws {@link org.json.JSONException}
   */
  public static void launchSubscriptionPurchaseFlow(final String itemId, final String payload) throws JSONException {
    debugLogInfo("launchSubscriptionPurchaseFlow " + itemId + ", " + payload);
    
    // check null
    if (mHelper == null) {
      try {
        final JSONArray paramsJson = new JSONArray();
        paramsJson.put(CallbackSpec.LAUNCH_SUBSCRIPTION_PURCHASE_FLOW.LABEL);
        paramsJson.put("initBilling has not called successfully.");
        
        // callback error with what method.
        callbackUnity(CallbackSpec.ERROR, paramsJson);
      } catch (final Exception e2) {
        debugLogError(e2);
      }
    } else if (checkBlocking(CallbackSpec.LAUNCH_SUBSCRIPTION_PURCHASE_FLOW)) {
      // purchase on ui thread
      UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          mPurchaseSpec = PurchaseSpec.SUBSCRIPTION;
          mPayload = payload;
          
          mHelper.launchSubscriptionPurchaseFlow(UnityPlayer.currentActivity,
              itemId, RC_REQ_PURCHASE, mPurchaseFinishedListener, payload);
        }
      });
    }
  }
  
  /**
   * to query item informations.
   * 
   * @throws {@link org.json.JSONException}
   */
  public static void querySkuDetails(final String[] itemIds) throws JSONException {
    debugLogInfo("consume " + LogUtil.extract(itemIds));
    
    // check null
    if (mHelper == null) {
      try {
        final JSONArray paramsJson = new JSONArray();
        paramsJson.put(CallbackSpec.QUERY_SKU_DETAILS.LABEL);
        paramsJson.put("initBilling has not called successfully.");
        
        // callback error with what method.
        callbackUnity(CallbackSpec.ERROR, paramsJson);
      } catch (final Exception e2) {
        debugLogError(e2);
      }
    } else if (checkBlocking(CallbackSpec.QUERY_SKU_DETAILS)) {
      // query on ui thread
      UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          final List<String> moreSkus = new ArrayList<String>();
          // Copies the ids into the list type that queryInventoryAsync takes.
          for (final String sku : itemIds) {
            moreSkus.add(sku);
          }
          
          mQueryInventorySpec = QueryInventorySpec.SKU_DETAILS;
          mHelper.queryInventoryAsync(true, moreSkus, mGotInventoryListener);
        }
      });
    }
  }
  
  /**
   * to consume item.
   * 
   * @param itemId
   *          consuming item id.
   * 
   * @throws {@link org.json.JSONException}
   */
  public static void consume(final String itemId) throws JSONException {
    debugLogInfo("consume " + itemId);
    
    // check null
    if (mHelper == null) {
      try {
        final JSONArray paramsJson = new JSONArray();
        paramsJson.put(CallbackSpec.CONSUME.LABEL);
        paramsJson.put("initBilling has not called successfully.");
        
        // callback error with what method.
        callbackUnity(CallbackSpec.ERROR, paramsJson);
      } catch (final Exception e2) {
        debugLogError(e2);
      }
    } else if (checkBlocking(CallbackSpec.CONSUME)) {
      // check purchase
      final Purchase purchase = mPurchases.get(itemId);
      // An itemId with no stored purchase still answers through CONSUME, not ERROR, with an
      // IabResult of code 8 and a message naming the item.
      if (purchase == null) {
        try {
          // callback error with what method.
          final IabResult result = new IabResult(8, "null purchase for " + itemId);
          final JSONArray paramsJson = new JSONArray();
          paramsJson.put(result.toJSON());
          callbackUnity(CallbackSpec.CONSUME, paramsJson);
        } catch (final Exception e2) {
          debugLogError(e2);
        }
      } else {
        // consume on ui thread
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Consumption finishes in mConsumeFinishedListener, which sends CONSUME with the
            // result and, if present, the purchase.
            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
          }
        });
      }
    }
  }
  
  /**
   * Must be called before initBilling to affect the helper's logging, because enableDebugLogging
   * reads this flag only there. The debugLog helpers read it on every call.
   */
  public static void setRunningAsDebug() {
    mIsDebugBuild = true;
  }
  
  /**
   * Unity callback utilities.
   */
  
  private static void callbackUnity(final CallbackSpec callbackSpec, final JSONArray paramsJsonArr) throws JSONException {
    // Sends one result to Unity in two phases: first "LABEL:count", then each packet as a separate
    // message. Unity has to collect exactly count packets and join them in order to get the JSON
    // array back. Any call here also sets mBlockStartAt to 0, including the ERROR sent by
    // checkBlocking, so the next guarded call always passes.
    debugLogInfo("callbackUnity " + callbackSpec + ", " + paramsJsonArr);
    
    // construct return value
    final String body = paramsJsonArr.toString(0);
    final List<String> packets = new ArrayList<String>();
    
    // The JSON text is cut into chunks of at most 1024 characters. A 2500-character body gives
    // three packets of 1024, 1024 and 452 characters. An empty array still gives one packet, "[]".
    final int maxparams = 1024;
    
    // split message into packets
    for (int pos = 0; pos < body.length(); pos += maxparams) {
      int len = body.length() - pos;
      if (maxparams < len) {
        len = maxparams;
      }
      packets.add(body.substring(pos, pos + len));
    }
    
    // send count
    final String firstMessage = callbackSpec.LABEL + ":" + packets.size();
    debugLogInfo("firstMessage " + firstMessage);
    
    // send result values
    debugLogInfo("body: " + body);
    // The count message is sent on the calling thread before the packet thread starts, so it
    // always comes ahead of the packets. For example, a consume result of three packets is
    // announced as "consume:3".
    UnityPlayer.UnitySendMessage(mGameObjectName, mMethodName, firstMessage);
    
    // send all packets from one background thread
    new Thread(new Runnable() {
      @Override
      public void run() {
        // A single thread sends the packets in list order, 50 msec apart. An interrupt only skips
        // the pause, not the packet.
        for (final String packet : packets) {
          try {
            debugLogInfo("packet: " + packet);
            UnityPlayer.UnitySendMessage(mGameObjectName, mMethodName, packet);
            // small interval to avoid processing bottleneck
            Thread.sleep(50);
          } catch (final InterruptedException e) {
            debugLogError(e);
          }
        }
      }
    }).start();
    
    // release blocking
    mBlockStartAt = 0L;
  }
  
  /**
   * timeout in msec.
   */
  private static final long BLOCK_MSEC = 15000L;
  
  /**
   * to avoid duplicated request.
   * 
   * @param spec
   *          method spec which is guarded.
   * @return true if passable, false if blocked
   * @throws JSONException
   */
  private static boolean checkBlocking(final CallbackSpec spec) throws JSONException {
    // check time based blocking
    final long diff = TimeUtil.now() - mBlockStartAt;
    // Guards every request kind with one shared timestamp, so only one request of any kind is in
    // flight at a time. A value of 0 gives a huge diff, so the call passes. If the block starts at
    // t=1000, a call at t=9000 sees diff 8000, which is less than 15000, and is blocked. A call at
    // t=17000 passes even if no callback came back.
    boolean result = true;
    
    // blocking
    if (diff < BLOCK_MSEC) {
      // A blocked call gets an ERROR callback labelled with the caller's spec instead of its own
      // callback, and the caller returns without doing the work.
      debugLogInfo("blocked. elapsed " + diff + " / " + BLOCK_MSEC + " msec");
      
      // update result
      result = false;
      
      // create errors
      final JSONArray arr = new JSONArray();
      arr.put(spec.LABEL);
      arr.put("blocked. duplicated request.");
      
      // send error
      callbackUnity(CallbackSpec.ERROR, arr);
    } else {
      // update for blocking
      mBlockStartAt = TimeUtil.now();
    }
    
    return result;
  }
  
  /**
   * Log utilities.
   */
  
  private static void debugLogInfo(final String message) {
    if (mIsDebugBuild) {
      LogUtil.i(UnityPlayer.currentActivity, message);
    }
  }
  
  private static void debugLogWarn(final Exception e) {
    if (mIsDebugBuild) {
      LogUtil.w(UnityPlayer.currentActivity, e);
    }
  }
  
  private static void debugLogWarn(final String message) {
    if (mIsDebugBuild) {
      LogUtil.w(UnityPlayer.currentActivity, message);
    }
  }
  
  private static void debugLogError(final Exception e) {
    if (mIsDebugBuild) {
      LogUtil.e(e);
    }
  }
  
  private static Policy policyByName(final String policyName) {
    if (StrictPolicy.class.getSimpleName().equals(policyName)) {
      return new StrictPolicy();
    }
    if (ServerManagedPolicy.class.getSimpleName().equals(policyName)) {
      final ServerManagedPolicy p = new ServerManagedPolicy(UnityPlayer.currentActivity,
          new AESObfuscator(SALT, UnityPlayer.currentActivity.getApplication().getPackageName(), "android_id"));
      return p;
    }
    return null;
  }
  
  /**
   * Unity callback messaging types.
   */
  private static enum CallbackSpec {
    /**
     * Each LABEL is the prefix of the count message and the first item of ERROR params. Unity
     * matches on these exact strings.
     */
    SET_UP("setUp"),
    INIT_LICENSE("initLicense"),
    INIT_BILLING("initBilling"),
    CHECK_LICENSE("checkLicense"),
    QUERY_INVENTORY("queryInventory"),
    QUERY_SKU_DETAILS("querySkuDetails"),
    LAUNCH_PURCHASE_FLOW("launchPurchaseFlow"),
    LAUNCH_SUBSCRIPTION_PURCHASE_FLOW("launchSubscriptionPurchaseFlow"),
    CONSUME("consume"),
    ERROR("error");

    public final String LABEL;
    
    CallbackSpec(final String _LABEL) {
      this.LABEL = _LABEL;
    }
  }
  
  /**
   * Enumeration of queryInventory behaviour.
   */
  private enum QueryInventorySpec {
    INVENTORY,
    SKU_DETAILS,
  };
  
  /**
   * Enumeration of purchase behaviour.
   */
  private enum PurchaseSpec {
    IN_APP,
    SUBSCRIPTION,
  };
  
  /**
   * Android SDK event interfaces.
   */
  private static final ServiceConnection mServiceConn = new ServiceConnection() {
    @Override
    public void onServiceDisconnected(final ComponentName name) {
      debugLogInfo("onServiceDisconnected " + name);
      mService = null;
    }
    
    /**
     * Called when the IRakutenLicensingService is first connected
     */
    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
      debugLogInfo("onServiceConnected " + name);
      // Set when the service connects, and cleared in onServiceDisconnected.
      mService = IRakutenLicensingService.Stub.asInterface(service);
    }
  };
  
  private static IabHelper.OnIabSetupFinishedListener mSetUpFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
    @Override
    public void onIabSetupFinished(final IabResult result) {
      debugLogInfo("onIabSetupFinished " + result);
      
      try {
        // After onDestroy has cleared mHelper, late helper results are dropped without a callback.
        // The other listeners do the same.
        if (mHelper == null) {
          debugLogWarn("mHelper is null");
          return;
        }
        
        final JSONArray paramsJson = new JSONArray();
        paramsJson.put(result.toJSON());
        
        // callback to unity
        callbackUnity(CallbackSpec.INIT_BILLING, paramsJson);
      } catch (final Exception e) {
        debugLogError(e);
      }
    }
  };
  
  private static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
    @Override
    public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
      debugLogInfo("onQueryInventoryFinished.");

      try {
        if (mHelper == null) {
          debugLogWarn("mHelper is null");
          return;
        }
        
        final JSONArray paramsJson = new JSONArray();
        paramsJson.put(result.toJSON());

        // mQueryInventorySpec picks the payload format. Inventory results also refresh mPurchases,
        // while sku detail results do not.
        if (QueryInventorySpec.INVENTORY.equals(mQueryInventorySpec)) {
          if (inventory != null) {
            // store purchase
            for (final Purchase p : inventory.getAllPurchases()) {
              // Stored before the callback so that consume() can find these items by sku.
              mPurchases.put(p.getSku(), p);
            }

            paramsJson.put(inventory.toJSON());
          }

          // callback to unity
          callbackUnity(CallbackSpec.QUERY_INVENTORY, paramsJson);
        } else if (QueryInventorySpec.SKU_DETAILS.equals(mQueryInventorySpec)) {
          if (inventory != null) {
            final Map<String, SkuDetails> skus = inventory.getSkuMap();
            final JSONObject o = new JSONObject();

            // Builds one JSON object that maps each sku to its details. A null inventory sends
            // only the result.
            for (final String k : skus.keySet()) {
              o.put(k, skus.get(k).toJSON());
            }

            paramsJson.put(o);
          }

          // callback to unity
          callbackUnity(CallbackSpec.QUERY_SKU_DETAILS, paramsJson);
        }
      } catch (final Exception e) {
        debugLogError(e);
      }
    }
  };

  private static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
    @Override
    public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
      debugLogInfo("onIabPurchaseFinished: " + result + ", purchase: " + purchase);
      
      try {
        if (mHelper == null) {
          // no need to callback
          return;
        }
        
        // check payload
        if (result.isSuccess() && purchase != null
            && !purchase.getDeveloperPayload().equals(mPayload)) {
          // payload was altered
          debugLogWarn("payload not match " + mPayload + ", " + purchase.getDeveloperPayload());

          // error
          final JSONArray arr = new JSONArray();
          
          // Reached only when the purchase succeeded but its developer payload differs from
          // mPayload. The purchase is not stored in mPurchases, and Unity gets ERROR with the flow
          // label and no purchase data.
          if (mPurchaseSpec == PurchaseSpec.SUBSCRIPTION) {
            arr.put(CallbackSpec.LAUNCH_SUBSCRIPTION_PURCHASE_FLOW.LABEL);
          } else {
            arr.put(CallbackSpec.LAUNCH_PURCHASE_FLOW.LABEL);
          }
          
          arr.put("invalid payload");

          // callback to unity
          callbackUnity(CallbackSpec.ERROR, arr);
        } else {
          // normal
          final JSONArray paramsJson = new JSONArray();
          // Also covers failed purchases. The result JSON always goes first, and the purchase JSON
          // is added only when a purchase came back.
          paramsJson.put(result.toJSON());
          
          if (purchase != null) {
            // store purchase
            mPurchases.put(purchase.getSku(), purchase);
            paramsJson.put(purchase.toJSON());
          }
          
          if (mPurchaseSpec == PurchaseSpec.SUBSCRIPTION) {
            // callback to unity
            callbackUnity(CallbackSpec.LAUNCH_SUBSCRIPTION_PURCHASE_FLOW, paramsJson);
          } else {
            // callback to unity
            callbackUnity(CallbackSpec.LAUNCH_PURCHASE_FLOW, paramsJson);
          }
        }
      } catch (final Exception e) {
        debugLogError(e);
      }
    }
  };

  /**
   * Callback for when consumption is completed.
   */
  private static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
    @Override
    public void onConsumeFinished(final Purchase purchase, final IabResult result) {
      LogUtil.d(this, "Consumption finished. Purchase: " + purchase + ", result: " + result);
      
      try {
        if (mHelper == null) {
          // no need to callback
          return;
        }
        
        final JSONArray paramsJson = new JSONArray();
        paramsJson.put(result.toJSON());
        
        // A null purchase leaves only the result in the array.
        if (purchase != null) {
          paramsJson.put(purchase.toJSON());
        }
        
        // callback to unity
        callbackUnity(CallbackSpec.CONSUME, paramsJson);
      } catch (final Exception e) {
        debugLogError(e);
      }
    }
  };
}
