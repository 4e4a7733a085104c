/*
 * Hosts the cocos2d-x GL view, whose game logic lives in the native cocos2djs library, and bridges
 * it to Android push registration, in-app billing, Facebook login and sharing, share intents, an
 * overlaid web view and asset extraction. Native code calls the public methods, which mostly post
 * their work to javaHandler (UI thread) or runOnUiThread, because views and dialogs must be
 * touched there. Results mostly return through the native methods declared here, queued with
 * mGLSurfaceView.queueEvent so they run on the GL thread. The fixed storeType picks the billing
 * and push handlers in onCreate, and onCreate must finish before any bridge method runs, since it
 * creates the handlers and the container with id 1000.
 */
package com.lanlanex.sng;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingService;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.OpenGraphAction;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.lanlanex.sng.iap.IAPHandler;
import com.lanlanex.sng.iap.amazon.AmazonIAPHandler;
import com.lanlanex.sng.iap.google.GoogleIAPHandler;
import com.lanlanex.sng.push.PushHandler;
import com.lanlanex.sng.push.amazon.ADMPushHandler;
import com.lanlanex.sng.push.google.GCMPushHandler;
import com.lanlanex.sng.util.FacebookDisplayPicTask;
import com.lanlanex.sng.util.PWSWebview;
import com.lanlanex.sng.util.WebviewProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.plugin.PluginWrapper;

public class MainActivity extends Cocos2dxActivity implements ServiceConnection{
    static {
        // Runs when the class loads, so the library is present before any native method of this
        // class is called.
        System.loadLibrary("cocos2djs");
    }

    /**
     * Created in onCreate on the thread running it, the main thread, so posted runnables run on
     * the UI thread even when native code calls the bridge from the GL thread.
     */
    private Handler javaHandler;
    private Context context;
    /**
     * Holds the last text the page script handed to JFace.print.
     */
    private String HTML_DATA;
    private PWSWebview webview;
    /**
     * Empty means no proxy; otherwise addWebview expects "host:port" and applies it only when it
     * builds a new web view.
     */
    public String HTTP_PROXY = "";
    /**
     * Bottom-anchored layout params last given to the web view; addWebview and moveWebView replace
     * them.
     */
    private RelativeLayout.LayoutParams lp;
    /**
     * Filled by looking up the view with id 1000 in addWebview and onConfigurationChanged;
     * onCreate builds that container in a local variable of the same name, not in this field.
     */
    private RelativeLayout relLayout;
    /**
     * Set in onCreate only for GOOGLE and AMAZON; it stays null otherwise.
     */
    private PushHandler push = null;
    /**
     * Stays null for store types other than GOOGLE and AMAZON, and each use in this class checks
     * for null first.
     */
    private IAPHandler iap = null;
    /**
     * Exact package names that createShareIntent may offer as share targets.
     */
    private ArrayList<String> socialIntentWhitelist = null;
    /**
     * Bound to the Looper of the background thread started in onCreate and assigned from inside
     * that thread; onDestroy quits its looper.
     */
    private Handler nonuiHandler;
    /**
     * Static and read from the "log_tag" string resource in onCreate, so inner classes and
     * delegates can log through MainActivity.LOG_TAG.
     */
    public static String LOG_TAG;

    /******************************** FACEBOOK ********************************/
    /* facebook status callback */
    private UiLifecycleHelper uiHelper;
    /**
     * Given to both UiLifecycleHelper and Session.openActiveSession, so every session state change
     * reaches onSessionStateChange.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    /**
     * Opened sessions send their access token to native; closed sessions report failure only when
     * an exception came with them or the state is CLOSED_LOGIN_FAILED. A plain logout only logs,
     * and states that are neither opened nor closed are ignored.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        if (state.isOpened()) {
            // Read now into a final local because the runnable runs later on the GL thread.
            final String token = session.getAccessToken();
            Log.i(LOG_TAG, "Logged in");
            mGLSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    PassFacebookAccessTokenToJNI(token);
                }
            });
        } else if (state.isClosed()){
            if (exception != null || state.equals(SessionState.CLOSED_LOGIN_FAILED)){
                mGLSurfaceView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        facebookSessionFailed();
                    }
                });
            } else {
                // TODO: does this actually do anything?
                Log.i(LOG_TAG, "Logged out...");
            }
        }
    }

    /***************************** END FACEBOOK ********************************/

    private void setWebViewProxy(String proxy) {
    	// Only stores the value; a web view that already exists keeps its old settings until
    	// addWebview builds a new one.
    	HTTP_PROXY = proxy;
    }

    /**
     * Implemented in the native library; calls queued through mGLSurfaceView run on the GL thread.
     */
    native private void PassTokenToJNI(String registrationID);
    native private void PassInstanceToJNI(String registrationID);

    native private void updateCell(String fbid);
    native private void PassFacebookAccessTokenToJNI(String accessToken);
    native private void sqliteSetItem(String key, String value);
    native private void facebookSessionFailed();
    native private void PassHTMLDataToJNI(String html_data);
    native private void WebviewFailed(String reason);

    /**
     * Billing results for native code; the IAP delegate in onCreate calls these.
     */
    native private void returnValidList(String[] validList, String[] priceList);
    native private void returnInvalidList(String[] invalidList);
    native private void returnPurchasedItemFailed(String item_code, String failure_reason);
    native private void returnPurchasedItemCancelled();
    native private void returnPurchasedItemManaged(String item_code);
    native private void returnPurchasedItemConsumed(String purchase_token);
    native private void validateGoogleReceiptNative(String item_code, String receipt, String data_signature, boolean restorePurchase);
    native private void validateAmazonReceiptNative(String item_code, String receipt, String purchaseToken, boolean isSandboxMode, boolean restorePurchase);

    native private void returnSetupResponse(String status, boolean amazon);
    native private void restorePurchasesCompleted(String message);

    native private boolean verifyDeveloperPayload(String payload);

    native private void receivedDeepLink(String url);

    /**
     * Receives 1 for the positive button, 0 for the negative one and -1 for any other button
     * value, as mapped in displayPromptDialog.
     */
    native private void promptDialogCallback(int button);
    native private void facebookSuccessCallback();

    /**
     * Fixed once in the static block below; it decides the billing and push handlers, how receipts
     * are routed for validation and which store URI openApp builds.
     */
    public static final StoreType storeType;

    static {
        storeType = StoreType.GOOGLE;
    }

    /**
     * Native code gets the enum position as an int: UNKNOWN 0, APPLE 1, GOOGLE 2, FACEBOOK 3,
     * AMAZON 4, so GOOGLE returns 2 and reordering the constants changes what native code sees.
     */
    public int getStoreType() {
        return storeType.ordinal();
    }

    /**
     * Ordinals serve as the numeric form exchanged with native code.
     */
    public enum StoreType {
        UNKNOWN, APPLE, GOOGLE, FACEBOOK, AMAZON;

        /**
         * Cached because values() returns a new array on each call.
         */
        private static StoreType[] allValues = values();
        /**
         * Out-of-range input falls back to the first constant: fromOrdinal(7) and fromOrdinal(-1)
         * both return UNKNOWN, while fromOrdinal(4) returns AMAZON.
         */
        public static StoreType fromOrdinal(int n) {
            if (n > -1 && n < allValues.length) {
                return allValues[n];
            }
            return allValues[0];
        }
    }

    public enum USER_PREFERENCE_NOTIFICATIONS {
    	YES, NO, ASK;
    }

    /**
     * Forwards the data URI of a launch or new intent to native code as a deep link.
     */
    private void dispatchIntentToNative(Intent intent) {
        // Tests the single history bit among the other flags, so an activity reopened from the
        // recent-apps list does not replay the deep link it was first started with.
        if (intent == null || (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) {
            return;
        }

        final Uri data = intent.getData();

        // Intents without a data URI carry no deep link and are dropped.
        if (data == null) {
            return;
        } else {
            Log.d(LOG_TAG, "Sending intent data to native code");
            // Queued so that receivedDeepLink runs on the GL thread with the rest of the native
            // code.
            mGLSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    receivedDeepLink(data.toString());
                }

            });
        }
    }

    /**
     * Reached when the running activity gets a new intent; only ACTION_VIEW intents are treated as
     * deep links.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        String action = intent.getAction();

        if (Intent.ACTION_VIEW.equals(action))
        {
            dispatchIntentToNative(intent);
        }
    }

    /**
     * Fixed order: resources and log tag, plugin init, deep link, Facebook helper, store handlers
     * with push registration and billing setup, the UI and background handlers, the overlay
     * container, the share whitelist, the version name to native, and cookie sync.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Resources res = getResources();
        String package_name = getPackageName();
        // getIdentifier looks the resource up by name, so "project_number" and "log_tag" must
        // exist as string resources or getString fails.
        int project_number_id = res.getIdentifier("project_number", "string", package_name);
        // Passed to push.register below as the project id for registration.
        String projectID = res.getString(project_number_id);
        int log_tag_id = res.getIdentifier("log_tag", "string", package_name);
        LOG_TAG = res.getString(log_tag_id);

        PluginWrapper.init(this);
        context = getApplicationContext();

        // Assess intent for deep link
        Intent intent = getIntent();
        dispatchIntentToNative(intent);

        uiHelper = new UiLifecycleHelper(this, callback);

        // Only GOOGLE and AMAZON get handlers; any other store type leaves iap and push null and
        // only logs a warning.
        switch (storeType) {
            case GOOGLE:
                iap = GoogleIAPHandler.getInstance();
                push = GCMPushHandler.getInstance();
                break;
            case AMAZON:
                iap = AmazonIAPHandler.getInstance();
                push = ADMPushHandler.getInstance();
                break;
            default:
                Log.w(LOG_TAG, "Unknown appstore: " + storeType);
        }
        
        /*
         * Push Handler
         */
        if (push != null){

            // Installed before register is called, so the registration callbacks always have a
            // delegate to reach.
            push.setDelegate(new PushHandler.Delegate(){
                @Override
                public void onRegistered(final String registrationId) {
                    //Placing the token into JNI (c++).
                    mGLSurfaceView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(MainActivity.LOG_TAG, "Passing token to JNI now: (" + registrationId + ")");
                            PassTokenToJNI(registrationId);
                        }
                    });
                }

                //TODO: error communications
                @Override
                public void onUnregistered(String registrationId)
                {
                    Log.d(MainActivity.LOG_TAG, "Unregistered: " + registrationId);
                }

                @Override
                public void onRegistrationError(String error)
                {
                    Log.d(MainActivity.LOG_TAG, "Reg error: " + error);
                }
            });

            push.register(this, projectID);
        }

        /*
         * IAP Handler
         */

        if (iap != null) {
            // The delegate is set before setup below, so setup results can be delivered.
            iap.setDelegate(new IAPHandler.Delegate() {
                @Override
                public void onSetupComplete() {
                    Log.d(LOG_TAG, "IAP setup complete");
                    // Unlike most callbacks here, these two call native code directly on the
                    // calling thread; the second argument is true on success and false on failure
                    // whatever the store type.
                    returnSetupResponse("success", true);
                }

                @Override
                public void onSetupFailed(String error) {
                    returnSetupResponse("error", false);
                }

                @Override
                public void onProductDataResponse(final ArrayList<String> valid, final ArrayList<String> prices, final ArrayList<String> invalid) {
                    // Both lists are converted to arrays sized to their lists and sent in one
                    // GL-thread runnable: invalid items first, then valid items with their prices.
                    mGLSurfaceView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            returnInvalidList(invalid.toArray(new String[invalid.size()]));
                            returnValidList(valid.toArray(new String[valid.size()]), prices.toArray(new String[prices.size()]));
                        }
                    });
                }

                @Override
                public void onRestorePurchasesComplete() {

                    mGLSurfaceView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            // An empty message marks success; the failure path passes a localized
                            // text instead, so native code can tell the two outcomes apart by
                            // whether the message is empty.
                            restorePurchasesCompleted("");
                        }
                    });
                }

                @Override
                public void onRestorePurchasesFailed() {
                    // Resolved on the calling thread before queueing, so the runnable only
                    // captures a finished string; the "restore_failed" string resource must exist.
                    Resources res = getResources();
                    int restoreFailedId = res.getIdentifier("restore_failed", "string", getPackageName());
                    final String restoreFailedMessage = res.getString(restoreFailedId);

                    mGLSurfaceView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            restorePurchasesCompleted(restoreFailedMessage);
                        }
                    });
                }

                @Override
                public void onPurchaseComplete(final String itemCode, final String receipt, final String signature, 
                                               final boolean restorePurchase) {
                    mGLSurfaceView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            // Receipt validation is routed by store: GOOGLE sends the signature as
                            // data_signature, AMAZON sends the same argument as purchaseToken plus
                            // the SDK sandbox flag, and any other store type does nothing.
                            switch (storeType) {
                                case GOOGLE:
                                    validateGoogleReceiptNative(itemCode, receipt, signature, restorePurchase);
                                    break;
                                case AMAZON:
                                    validateAmazonReceiptNative(itemCode, receipt, signature, PurchasingService.IS_SANDBOX_MODE, restorePurchase);
                                    break;
                            }
                        }
                    });
                }

                @Override
                public void onPurchaseFailed(final String itemCode, final String reason) {
                    mGLSurfaceView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            returnPurchasedItemFailed(itemCode, reason);
                        }
                    });
                }

                @Override
                public void onPurchaseCancelled() {
                    mGLSurfaceView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            returnPurchasedItemCancelled();
                        }
                    });
                }
            });

            // Called only after the delegate is installed above.
            iap.setup(this);
        }

        /*
         * Java Handler
         */
        javaHandler = new Handler();
        // Gives nonuiHandler its own Looper thread so addWebview can wait for cookies to clear
        // without blocking the UI thread.
        new Thread(new Runnable(){
        	public void run() {
        		Looper.prepare();
        		nonuiHandler = new Handler();
        		Looper.loop();
        	}
        }).start();

        // Overlay container laid over the content frame; addWebview attaches the web view here,
        // and both addWebview and onConfigurationChanged find it again by id 1000, so that id must
        // stay the same in all three places.
        FrameLayout mainView = this.findViewById(android.R.id.content);
        RelativeLayout relLayout = new RelativeLayout(this);
        relLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        relLayout.setId(1000);
        mainView.addView(relLayout);

        // Twitter clients used for targeted share intents
        socialIntentWhitelist = new ArrayList<String>();
        // createShareIntent compares installed package names for exact equality against these
        // entries.
        socialIntentWhitelist.add("com.twitter.android");
        socialIntentWhitelist.add("com.levelup.touiteur");
        socialIntentWhitelist.add("com.craigmullaney.twitdroid");
        socialIntentWhitelist.add("com.jv.falcon.pro");
        socialIntentWhitelist.add("com.echofon");
        socialIntentWhitelist.add("com.echofonpro2");

        // Get version number as a string
        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;

        // Reads this app's own package info to get the version name; if the lookup fails, info
        // stays null and no version reaches native code.
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(LOG_TAG, "NameNotFoundException: Could not get package name for version name.");
            e.printStackTrace();
        }

        if (info != null) {
            Log.d(LOG_TAG, "Build version number: " + info.versionName);
            // Called directly on the UI thread, not queued on the GL thread.
            PassInstanceToJNI(info.versionName);
        }
        
        // initialize cookie sync manager
        CookieSyncManager.createInstance(this);
        CookieSyncManager.createInstance(this);
        // Started here and stopped and restarted in onPause and onResume.
        CookieSyncManager.getInstance().startSync();
    }


    /**
     * Looks the overlay container up again after a configuration change and invalidates it so it
     * redraws with the new layout; this also refreshes the relLayout field.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.d(LOG_TAG, "Handling configuration change");

        // hook in existing elements from the primary/cocos2dx view
        relLayout = this.findViewById(1000);
        if(relLayout != null) {
            relLayout.invalidate();
        }
    }

    /**
     * Builds one ACTION_SEND text intent for each installed whitelisted app and shows them in a
     * chooser. With three matches, the first becomes the chooser's main intent and the other two
     * go in EXTRA_INITIAL_INTENTS. With none, it opens the web tweet intent instead. If no app
     * handles ACTION_SEND at all, nothing happens.
     */
    public void createShareIntent(String title, String msg) {
        // TODO: Probably should load these up from C++?

        List<Intent> targetedShareIntents = new ArrayList<Intent>();

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent, 0);

        if (!resInfo.isEmpty()) {
            for (ResolveInfo resolveInfo : resInfo) {
                String packageName = resolveInfo.activityInfo.packageName;
                Log.d(LOG_TAG, packageName);
                if(socialIntentWhitelist.contains(packageName)) {
                    Intent targetedShareIntent = new Intent(
                            android.content.Intent.ACTION_SEND);
                    targetedShareIntent.setType("text/plain");
                    targetedShareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
                    targetedShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                    targetedShareIntent.setPackage(packageName);
                    targetedShareIntents.add(targetedShareIntent);
                }
            }

            if(targetedShareIntents.size() > 0) {
                // remove(0) takes the first match out of the list so it is not listed twice, once
                // as the main intent and once among the extra initial intents.
                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select Twitter client");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                startActivity(chooserIntent);
            } else {
                // fallback to browser intent
                String urlEncoded = null;
                try {
                    // Form-encodes the message in UTF-8, e.g. "hi there" becomes "hi+there"; if
                    // encoding fails, urlEncoded stays null and the URL is sent without a text
                    // parameter.
                    urlEncoded = URLEncoder.encode(msg, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
                String url = "https://twitter.com/intent/tweet"
                        + ((urlEncoded != null) ? "?text=" + urlEncoded : "");
                openURL(url);
            }
        }
    }

    /**
     * On the UI thread, builds the Graph picture URL from the id and size (width 50 and height 50
     * give the query width=50&height=50) and starts FacebookDisplayPicTask with that URL. When the
     * task reports back a non-null id, updateCell is queued on the GL thread; a null result sends
     * nothing.
     */
    public void getDisplayPicAndResize(final String fbid, final String path, final int width, final int height) {
        javaHandler.post(new Runnable()
        {
            public void run() {
                String url = "https://graph.facebook.com/" + fbid + "/picture?width=" + width + "&height=" + height;
                new FacebookDisplayPicTask(new FacebookDisplayPicTask.DisplayPicParams(fbid, path, width, height, new FacebookDisplayPicTask.DisplayPicDelegate() {
                    @Override
                    public void onPostExecute(String fbid) {
                        if (fbid != null) {
                            mGLSurfaceView.queueEvent(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(MainActivity.LOG_TAG, "Calling updateCell with fbid: " + fbid);
                                    updateCell(fbid);
                                }
                            });
                        }
                    }
                })).execute(url);
            }
        });
    }

    /**
     * Shows a two-button dialog on the UI thread and reports the choice to native code; before
     * onCreate has created javaHandler, the call does nothing.
     */
    public void displayPromptDialog(final String title, final String message, final String yesTitle, final String noTitle){
        if (javaHandler != null) {
            javaHandler.post(new Runnable() {
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                    builder.setTitle(title);
                    builder.setMessage(message);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Starts at -1 so that a button value other than positive or negative
                            // still reaches native code as a distinct result.
                            int val = -1;
                            switch (which) {
                                case AlertDialog.BUTTON_POSITIVE:
                                    val = 1; // to match common usage
                                    break;
                                case AlertDialog.BUTTON_NEGATIVE:
                                    val = 0; // to match common usage
                                    break;
                            }
                            // Copied into a final local so the GL-thread runnable can capture it.
                            final int i = val;
                            mGLSurfaceView.queueEvent(new Runnable() {
                                @Override
                                public void run() {
                                    promptDialogCallback(i);
                                }
                            });
                        }
                    };

                    builder.setPositiveButton(yesTitle, listener);
                    builder.setNegativeButton(noTitle, listener);

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }
    }

    /**
     * Called directly on the caller's thread, unlike the purchase methods below, which move to the
     * UI thread first.
     */
    public void requestProducts(String[] skus) {
        if (iap != null) {
            iap.requestProducts(skus);
        } else {
            Log.e(LOG_TAG, "Trying to request products with no IAP handler, please check it was assigned in onCreate");
        }
    }

    // Returns the version name of this package
    public String getAppVersion() {
        // Returns an empty string when the package info cannot be read.
        String versionName = "";
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("tag", e.getMessage());
        }
        return versionName;
    }

    /**
     * The billing call is made on the UI thread, and iap is checked for null there, when the
     * runnable actually runs.
     */
    public void restorePurchases() {
        final MainActivity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.iap != null) {
                    activity.iap.restorePurchases();
                } else {
                    Log.e(MainActivity.LOG_TAG, "Trying to restore purchases with no IAP handler, please check it was assigned in onCreate");
                }
            }
        });
    }

    /**
     * Managed items go to the handler as non-consumable purchases, with the payload passed through
     * unchanged.
     */
    public void purchaseManagedItem(final String sku_item_code, final String payload) {
        final MainActivity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.iap != null) {
                    activity.iap.purchaseNonConsumable(sku_item_code, payload);
                } else {
                    Log.e(MainActivity.LOG_TAG, "Trying to purchase managed item with no IAP handler, please check it was assigned in onCreate");
                }
            }
        });
    }

    /**
     * Same pattern as purchaseManagedItem, routed to the subscription purchase.
     */
    public void purchaseSubscriptionItem(final String sku_item_code, final String payload) {
        final MainActivity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.iap != null) {
                    activity.iap.purchaseSubscription(sku_item_code, payload);
                } else {
                    Log.e(MainActivity.LOG_TAG, "Trying to purchase subscription item with no IAP handler, please check it was assigned in onCreate");
                }
            }
        });
    }

    /**
     * Same pattern, routed to the consumable purchase; its result comes back through the IAP
     * delegate set up in onCreate.
     */
    public void purchaseConsumableItem(final String sku_item_code, final String payload) {
        final MainActivity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.iap != null) {
                    activity.iap.purchaseConsumable(sku_item_code, payload);
                } else {
                    Log.e(MainActivity.LOG_TAG,"Attempting to purchase consumable item with no IAP handler, please check it was assigned in onCreate");
                }
            }
        });
    }

    /**
     * The billing handler gets the first chance at every result. When it claims the result by
     * returning true, neither the superclass nor the Facebook helper sees it. Otherwise the
     * Facebook helper finishes any tracked dialog call, and its callbacks only log.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        Log.d(LOG_TAG, "[IAB] onActivityResult said: " + requestCode + "," + resultCode + "," + data);
        
        // Call activity result callback in case the purchase screen is up
        if (iap != null && iap.handleActivityResult(requestCode, resultCode, data)) {
            Log.d(LOG_TAG, "[IAB] onActivityResult was passed to IAB for handling");
            return;
        } else {
            // Not an IAB result, so let Facebook handle it
            super.onActivityResult(requestCode, resultCode, data);
            
            uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
                @Override
                public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                    Log.e(LOG_TAG, String.format("Error: %s", error.toString()));
                }

                @Override
                public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                    Log.i(LOG_TAG, "Success");
                }
            });
        }
    }

    /**
     * Both ServiceConnection callbacks are empty, so a connection made with this activity as the
     * callback has no effect here.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
    }
    
    /**
     * Passes saved state to the Facebook helper along with the activity's own.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    /**
     * Stops cookie syncing and pauses billing; onResume undoes both in the same order.
     */
    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();

        CookieSyncManager.getInstance().stopSync();

        if (iap != null) {
            iap.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        uiHelper.onResume();
        
        CookieSyncManager.getInstance().startSync();
        
        if (iap != null) {
            iap.onResume();
        }
    }
    
    /**
     * Quits the background looper first, which ends the thread started in onCreate, then tears
     * down the Facebook helper and the billing handler.
     */
    @Override
    public void onDestroy() {
        nonuiHandler.getLooper().quit();
        super.onDestroy();
        uiHelper.onDestroy();

        if (iap != null) {
            iap.onDestroy();
        }
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        // The zero alpha size asks for a framebuffer with no alpha channel.
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // RGB565 with 16-bit depth and 8-bit stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        return glSurfaceView;
    }

    /**
     * WEBVIEW SCRIPT
     */
    boolean clear_cookie_flag = false;

    /**
     * Works in three hops. On the UI thread it finds the container and creates the view. On the
     * background thread it clears cookies if clearCookies asked for it. Back on the UI thread it
     * sets the proxy, client, script bridge and layout, then loads the URL. If the container with
     * id 1000 is missing, nothing is created.
     */
    public void addWebview(final String url, final int x, final int y, final int width, final int height) {
        // The webview is created on the UI handler; pending cookie clearing is awaited on the non-UI handler.
        Log.d(LOG_TAG, "[WEB] Attempting to create webview: " + url);
        final MainActivity activity = this;
        javaHandler.post(new Runnable(){
            public void run() {
                relLayout = activity.findViewById(1000);
                if (relLayout != null) {
                    webview	= new PWSWebview(activity);
                    nonuiHandler.post(new Runnable() {
						public void run(){
							if(activity.clear_cookie_flag){
								// actuallyClearCookies only posts the clearing to the UI thread,
								// so this thread polls every 500 ms until CookieManager reports no
								// cookies before the page may load; waiting here keeps the UI
								// thread free to do the clearing.
								activity.actuallyClearCookies();
								while(true){
									try {
										Thread.sleep(500);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									if(!CookieManager.getInstance().hasCookies()){
										break;
									}
								}
							}
							// Back on the UI thread because WebView configuration and view changes
							// must happen there.
							javaHandler.post(new Runnable() {
								public void run(){
				                    if (activity.HTTP_PROXY.length() > 0) {
				                        Log.d(LOG_TAG, "Setting webview proxy to " + activity.HTTP_PROXY);
				                        // Expects "host:port"; for example "myhost:3128" gives
				                        // host "myhost" and port 3128.
				                        String[] p = activity.HTTP_PROXY.split(":"); 		
				                        String host = p[0];
				                        int port = Integer.parseInt(p[1]);
				                        WebviewProxy.setProxy(webview, host, port);                    
				                    }
				        			
				        			webview.setWebViewClient(new WebViewClient() {
				                        @Override
				                        public void onReceivedError(WebView view, int code, String description, String url) {
				                            // On a load error the view shows a blank page and is
				                            // hidden, and the error description goes to native
				                            // code on the GL thread.
				                            view.loadUrl("about:blank");
				                            view.setVisibility(View.INVISIBLE);
				                            mGLSurfaceView.queueEvent(new Runnable() {
				                                @Override
				                                public void run() {
				                                    WebviewFailed(description);
				                                }
				                            });
				                        }

				                        @Override
				                        public void onPageFinished(WebView view, String url) {
				                            super.onPageFinished(view, url);
				                            if (webview != null) {
				                                // After each page loads, injects script that reads
				                                // the innerHTML of the element with id "json" and
				                                // passes it to PageViewer.print, so pages loaded
				                                // here must contain that element for data to reach
				                                // native code.
				                                webview.loadUrl("javascript:window.PageViewer.print(document.getElementById('json').innerHTML);");
				                            }
				                        }
				                    });
				        			
				        			webview.setOnTouchListener(new PWSWebview.TouchListener());
				                    WebSettings webSettings = webview.getSettings();
				                    webSettings.setJavaScriptEnabled(true);
				                    // The name "PageViewer" must match the object used by the
				                    // script injected in onPageFinished.
				                    webview.addJavascriptInterface(new JFace(), "PageViewer");
				                    
				                    // Create webview layout params with bottom corner as anchor.
				                    lp = new RelativeLayout.LayoutParams(width, height);
				                    // Anchored to the container's bottom edge, so y is measured
				                    // upward: x 20 and y 100 put the view 20 px from the left and
				                    // 100 px above the bottom.
				                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				                    lp.leftMargin = x;
				                    lp.bottomMargin = y;
				                    webview.setLayoutParams(lp);
				                    relLayout.addView(webview);
				                    
				                    webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
				                    webview.loadUrl(url);
				        			webview.setFocusableInTouchMode(true);
				        			Log.d(LOG_TAG, "[WEB] Webview initialised with target:[x>" + x + " y>" + y + " width>" + width + " height>" + height + "]");
								}
							});
						}
					});
                }
            }
        });
    }
    
    /**
     * Returns true only when the package has a launch intent and that intent resolves to at least
     * one activity in the default category.
     */
    public boolean canOpenApplicationForPackagename(String packageName) {
    	boolean ret = false;
    	
    	PackageManager packageManager = this.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        
        if(intent == null) {
            Log.d(LOG_TAG, "Launch intent for package "+ packageName +" is null, returning false");
        } else {
        	List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            Log.d(LOG_TAG, "Intent list size: " + list.size());
        	if(list.size() > 0) {
        		ret = true;
        	}  	
        }
        
    	return ret;
    }

    /**
     * Opens the URL with ACTION_VIEW on the UI thread; if no activity can handle it, shows a
     * dialog built from the "no_activity_found_title" and "no_activity_found_msg" string
     * resources.
     */
    public void openURL(final String url) {
        javaHandler.post(new Runnable() {
            public void run() {
                  final MainActivity activity = MainActivity.this;
                  
                  Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                  browserIntent.setData(Uri.parse(url));
                        
                  try {
                        activity.startActivity(browserIntent);
                        
                        } catch (ActivityNotFoundException e) {
                        // no browser installed
                        Resources res = getResources();
                        int no_ac_found_title_id = res.getIdentifier("no_activity_found_title", "string", activity.getPackageName());
                        final String no_ac_found_title_string = res.getString(no_ac_found_title_id);
                        int no_ac_found_msg_id = res.getIdentifier("no_activity_found_msg", "string", activity.getPackageName());
                        final String no_ac_found_msg_string = res.getString(no_ac_found_msg_id);
                        // show a localized popup
                        activity.runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                  activity.showDialog(no_ac_found_title_string, no_ac_found_msg_string);
                              }
                          });
                      }
                  }
            });
    }
    
    /**
     * Launches the app for a subscription name if it is installed, otherwise opens its store page.
     * A name containing "sng" maps to "com.lanlanex.sng." plus the text after the first '-', e.g.
     * "sng-foo" gives "com.lanlanex.sng.foo"; with no '-', indexOf is -1 and the whole name is
     * kept. Any other name maps to a fixed package.
     */
    public void openApp(String app)
    {
        String pkg;
    	
    	//get package name from subscription name
    	//TODO: change to local global lookup table?
    	if (app.contains("sng")) {
			pkg = "com.lanlanex.sng." + app.substring(app.indexOf("-")+1);
    	} else {
            pkg = "com.puzzlermedia.pws";
    	}
    	
    	String intent = null;
    	switch (storeType) {
        case AMAZON:
            // The suffix is added before the installed-app lookup below, so on AMAZON the
            // installed check also uses the suffixed name.
            pkg += ".amazon"; // Hack in the special String for Amazon packages
            intent = "amzn://apps/android?p=" + pkg;
            break;
        case GOOGLE:
    		intent = "market://details?id=" + pkg;
            break;
    	}

    	Log.d(LOG_TAG, "Opening Package: " + pkg);
    	
        // A non-null launch intent means the app is installed, so it is started directly;
        // otherwise the store URI built above is opened. Both paths add FLAG_ACTIVITY_NEW_TASK.
        Intent i = getPackageManager().getLaunchIntentForPackage(pkg);

        if (i != null) {
        	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	startActivity(i);
        } else {
        	i = new Intent(Intent.ACTION_VIEW);
        	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	i.setData(Uri.parse(intent));
        	startActivity(i);
        }
    }
    
    /**
     * Only records the request; the clearing happens at the next addWebview, before its page
     * loads.
     */
    public void clearCookies(){
    	clear_cookie_flag = true;
    }
    
    /**
     * Runs on the UI thread and clears cache, history and cookies only when a web view and
     * container exist. addWebview assigns both before asking for this, so that branch is taken
     * there. Cookie sync and the flag reset happen either way.
     */
    private void actuallyClearCookies(){
    	javaHandler.post(new Runnable() {
            public void run() {
            	Log.d(LOG_TAG, "[WEB] Clearing webview cache data " + webview + " " + relLayout);
    			if (webview != null && relLayout != null){
		    		//clear data
		    		webview.clearCache(true);
		    		webview.clearHistory();
		    		
		    		CookieManager.getInstance().removeAllCookie();
		    		Log.d(LOG_TAG, "[WEB] Clearing webview cache data succeeded");
    			} else {
    				Log.d(LOG_TAG, "[WEB] Clearing webview cache data failed");
    			}
    			CookieSyncManager.getInstance().sync();
    			clear_cookie_flag = false;
            }
        });
    }
    
    /***
     * Public stuff for animations (TODO)
     */
    public void moveWebView(double duration, double delay, final int x, final int y, final int width, final int height) {
    	// Applies new bottom-anchored layout params, the same scheme as addWebview, on the UI
    	// thread; nothing happens if no web view exists.
    	javaHandler.post(new Runnable() {
            public void run()
            {
            	if(webview != null) {
            		lp = new RelativeLayout.LayoutParams(width, height);
	                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	                lp.leftMargin = x;
	                lp.bottomMargin = y;
	                webview.setLayoutParams(lp);
               	}
            }
        });
    }

    public void setWebViewTransparent(double opacity, double duration) {
    	// Hides the view and makes its background and opacity fully transparent; setWebViewOpaque
    	// reverses all three.
    	javaHandler.post(new Runnable() {
            public void run()
            {
            	if (webview != null) {
            		webview.setVisibility(View.GONE);
            		webview.setBackgroundColor(Color.TRANSPARENT);
            		webview.setOpacity(0);
            	}
            }
        });
    }
    
    public void setWebViewOpaque(double opacity, double duration) {
    	// Shows the view again with a white background and full opacity 255.
    	javaHandler.post(new Runnable() {
            public void run()
            {	
            	if(webview != null) {
            		webview.setVisibility(View.VISIBLE);
            		webview.setBackgroundColor(Color.WHITE);
            		webview.setOpacity(255);
            	}
            }
        });
    }
    
    public void removeWebview() {
    	// Detaches and destroys the view, then clears the field so later web view calls find null
    	// and do nothing.
    	javaHandler.post(new Runnable() {
            public void run()
            {
            	Log.d(LOG_TAG, "[WEB] Removing webview");
            	if (webview != null && relLayout != null){
            		relLayout.removeView(webview);
            		webview.destroy();
            		webview = null;
            		Log.d(LOG_TAG, "[WEB] Removing webview succeeded");
            	} else {
            		Log.d(LOG_TAG, "[WEB] Removing webview failed");
            	}
            }
        });
    }
    
    /**
     * true lets the screen sleep by clearing FLAG_KEEP_SCREEN_ON; false sets it. The window flags
     * are changed on the UI thread.
     */
    public void allowScreenToBlank(final boolean allow) {
    	Log.d(LOG_TAG, "allowScreenToBlank: " + allow);
    	final MainActivity activity = this;
    	javaHandler.post(new Runnable() {
            public void run()
            {
            	if (allow) {
                	activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            	} else {
                	activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            	}
            }
    	});
    }

    /**
     * Posts to the UI thread because the dialogs it leads to must be shown from there.
     */
    public void shareToFacebookDefault(final String link) {
        Log.d(LOG_TAG, "shareToFacebookDefault: Link is " + link);
        final MainActivity activity = this;
        javaHandler.post(new Runnable() {
            public void run() {
                activity.displayDefaultFacebookShareDialog(link);
            }
        });
    }

    public void shareToFacebookGraph(final String key, final String val, final String actionName) {
        final MainActivity activity = this;
        javaHandler.post(new Runnable() {
            public void run() {
                activity.displayGraphFacebookShareDialog(key, val, actionName);
            }
        });
    }

    /**
     * Uses the native share dialog when the installed Facebook app supports it and tracks the call
     * so its result arrives through onActivityResult. Otherwise it falls back to a web feed dialog
     * on the active session with the link as its only parameter. Must run on the UI thread.
     */
    public void displayDefaultFacebookShareDialog(final String link) {
        // Check if the Facebook app is installed
        if (FacebookDialog.canPresentShareDialog(getApplicationContext(),
                FacebookDialog.ShareDialogFeature.SHARE_DIALOG)){
            FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this).
                    setLink(link).
                    build();
            uiHelper.trackPendingDialogCall(shareDialog.present());
        } else {
            Log.d(LOG_TAG, "[FACE] Facebook app not installed, falling back to feed dialog");
            Log.d(LOG_TAG, "[FACE] Link is " + link);
            Bundle params = new Bundle();
            params.putString("link", link);

            WebDialog feedDialog = (
                    new WebDialog.FeedDialogBuilder(this,
                            Session.getActiveSession(),
                            params))
                    .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                        @Override
                        public void onComplete(Bundle values,
                                               FacebookException error) {
                            if (error == null) {
                                // TODO: Callback on completion
                            } else if (error instanceof FacebookOperationCanceledException) {
                                // User clicked the "x" button
                            }
                        }

                    }).build();
            feedDialog.show();
        }
    }

    /**
     * Builds an Open Graph action with the single property key=val, of type actionName, and uses
     * key as the preview property. Without app support it shows an error dialog instead.
     */
    public void displayGraphFacebookShareDialog(final String key, final String val, final String actionName) {
        // Check if the Facebook app is installed
        if (FacebookDialog.canPresentOpenGraphActionDialog(getApplicationContext(),
                FacebookDialog.OpenGraphActionDialogFeature.OG_ACTION_DIALOG)){

            OpenGraphAction action = GraphObject.Factory.create(OpenGraphAction.class);
            action.setProperty(key, val);

            FacebookDialog shareDialog = new FacebookDialog.OpenGraphActionDialogBuilder(this,
                    action,
                    actionName,
                    key).build();
            uiHelper.trackPendingDialogCall(shareDialog.present());
        } else {
            showDialog("Error", "Facebook Open Graph sharing currently requires the Facebook app.");
        }
    }

    /**
     * Shows an app request dialog to the given id on the UI thread. A returned request id counts
     * as success and is reported to native code on the GL thread. Cancellation, or no request id,
     * shows "Request cancelled"; any other error shows "Network Error".
     */
    public void displayFacebookRequestDialog(final String fbid, final String message) {
        final MainActivity activity = this;
        javaHandler.post(new Runnable() {
            public void run() {
                Bundle params = new Bundle();
                params.putString("message", message);
                params.putString("to", fbid);

                WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(activity,
                        Session.getActiveSession(),
                        params))
                        .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                            @Override
                            public void onComplete(Bundle values,
                                                   FacebookException error) {
                                if (error != null) {
                                    if (error instanceof FacebookOperationCanceledException) {
                                        Toast.makeText(activity.getApplicationContext(),
                                                "Request cancelled",
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(activity.getApplicationContext(),
                                                "Network Error",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    final String requestId = values.getString("request");
                                    if (requestId != null) {
                                        mGLSurfaceView.queueEvent(new Runnable() {
                                            @Override
                                            public void run() {
                                                facebookSuccessCallback();
                                            }
                                        });
                                    } else {
                                        Toast.makeText(activity.getApplicationContext(),
                                                "Request cancelled",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }

                        }).build();
                requestsDialog.show();
            }
        });
    }

    /*
        EXTRACT PACKAGED RESOURCES
     */

    private void copyFile(InputStream in, OutputStream out) throws IOException {
        // Copies in 1 KB chunks until read returns -1; it closes neither stream, which is left to
        // the caller.
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }
    
    /**
     * Walks an asset folder recursively, treating names without a dot as folders. JSON files are
     * stored through sqliteSetItem under "puzzle_" plus the name without its extension. Other
     * files are copied to download/<last path segment of root> under the writable path. root needs
     * at least two segments, since the second-to-last one is read.
     */
    public void copyBundledResources(String root){
        
        String externalDir =  Cocos2dxHelper.getCocos2dxWritablePath();
        
        String[] splitted = root.split("/");
        String dir = splitted[splitted.length-2];
        boolean bundles = false;
        
        // For root "a/bundles/pack1" the parent segment is "bundles", so the whole copy is skipped
        // when the download folder already exists.
        if(dir.equals("bundles")){
            bundles = true;
        }
        
        File f = new File(externalDir +"/download");
        if (f.isDirectory() && bundles) {
            Log.d("PWSLOG","DOWNLOAD FOLDER ALREADY EXISTS, NOT LOADING DEFAULT BUNDLES");
        } else {
            
            AssetManager assetManager = getAssets();
            String[] files = null;
            try {
                files = assetManager.list(root);
            } catch (IOException e) {
                Log.d("PWSLOG","Failed to get asset file list.", e);
            }
            for(String filename : files) {
                int idx = filename.lastIndexOf(".");
                if(idx == -1){
                    copyBundledResources(root + "/" + filename);
                } else {
                    if(filename.toLowerCase().endsWith(".json")){
                        String str;
                        InputStream input;
                        try {
                            input = assetManager.open(root + "/" + filename);
                            // The whole asset is read into one buffer sized by available(), then
                            // decoded with the platform default charset.
                            int size = input.available();
                            byte[] buffer = new byte[size];
                            input.read(buffer);
                            input.close();

                            str = new String(buffer);
                            // Only the last extension is removed: "level1.json" gives key
                            // "puzzle_level1", and "a.b.json" gives "puzzle_a.b".
                            String fileKey = filename.substring(0, filename.lastIndexOf('.'));
                            sqliteSetItem("puzzle_" + fileKey, str);

                        } catch (IOException e) {
                            Log.e("PWSLOG", "Failed to copy asset file: " + filename, e);
                        }
                    } else {
                        // Taken from this call's root, not from the file, so
                        // "a/bundles/pack1/img.png" is copied to download/pack1/img.png.
                        String currentDir = splitted[splitted.length-1];
                        File g = new File(externalDir +"/download/"+currentDir);
                        if (!g.isDirectory()) {
                            g.mkdirs();
                            Log.e("PWSLOG", "DIRECTORY CREATED: " + externalDir +"/download/"+currentDir );
                        }
                        // copy file from assetManager to local
                        InputStream in;
                        OutputStream out;
                        try {
                            in = assetManager.open(root + "/" + filename);
                            out = new FileOutputStream(externalDir +"/download/"+currentDir+"/"+ filename);
                            copyFile(in, out);
                            in.close();
                            out.flush();
                            out.close();
                            Log.e("PWSLOG", "Copied file correctly");
                        } catch(IOException e) {
                            Log.e("PWSLOG", "Failed to copy asset file: " + filename, e);
                        }
                    }
                    Log.d("PWSLOG",filename);
                }
            }
        }

    }


    /*
	 *  JNI INTERFACE FUNCTIONS (COCOS2DX)
	 */
    //TODO: consider using shareToSocial for Twitter?
    public void shareToTwitter(String msg, String link) {

        // TODO: Need to encode link here?
        // TODO: This probably should just forward to the generic social intent
        final MainActivity activity = this;
        final String msgString = (msg.indexOf("http://") > -1) ? msg : msg + " " + link;
        javaHandler.post(new Runnable() {
            public void run() {
                // Shares through the whitelisted clients with an empty subject.
                activity.createShareIntent("", msgString);
            }
        });
    }

    public void shareToSocial(final String title, final String msg) {
        final MainActivity activity = this;
        javaHandler.post(new Runnable() {
            public void run() {
                activity.createShareIntent(title, msg);
            }
        });
    }

    /**
     * Opens the active session with login UI allowed and these read permissions; the outcome
     * arrives through callback in onSessionStateChange.
     */
    public void loginToFacebook() {
        Log.d(LOG_TAG, "[FACE] Started login");
        final MainActivity activity = this;
        javaHandler.post(new Runnable() {
            public void run() {
                final List<String> permissions = Arrays.asList("public_profile", "email", "user_friends");
                Session.openActiveSession(activity, true, permissions, callback);
            }
        });
    }

    /**
     * Clears the stored token and drops the active session, so the next login starts a fresh
     * session.
     */
    public void logoutFromFacebook() {
        Log.d(LOG_TAG, "[FACE] Started logout");
        javaHandler.post(new Runnable() {
            public void run() {
                Session sess = Session.getActiveSession();
                if (sess != null) {
                    sess.closeAndClearTokenInformation();
                    Session.setActiveSession(null);
                }
            }
        });
    }

    class JFace {
        @JavascriptInterface
        public void print(String data) {
            HTML_DATA = data;
            Log.d(LOG_TAG, "[WEB] Grabbed some HTML data: " + data);
            mGLSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    PassHTMLDataToJNI(data);
                }
            });
        }
    }

}
