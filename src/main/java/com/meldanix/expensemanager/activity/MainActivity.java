/*
 * Hosts the React Native UI and runs a Google Play Billing flow for a single product, passing the
 * purchase state to JS through the root view's app properties. onCreate asks for notification
 * permission, builds the BillingClient and starts its connection, registers the reminder channel,
 * and shows the splash, and only then calls super.onCreate. Once billing connects, and again on
 * each resume, queryPurchases reads the owned in-app purchases, sets purchased and
 * purchaseQueried, fetches SkuDetails when nothing is owned, and pushes the status to the root
 * view. launchBillingFlow needs that SkuDetails; its promise is parked in pendingPromise and
 * settled by purchasesUpdatedListener when Play reports the outcome.
 */
package com.meldanix.expensemanager.activity;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.meldanix.expensemanager.R;
import com.meldanix.expensemanager.rnmodules.RNNotification;

import java.util.ArrayList;
import java.util.List;

import splash.SplashScreen;

public class MainActivity extends ReactActivity {

  /**
   * Set in initBillingClient during onCreate. Its connection completes later, so callers check
   * isReady before querying.
   */
  private BillingClient billingClient = null;
  /**
   * Becomes true when Play reports a PURCHASED purchase. JS receives it as purchaseStatus, and
   * launchBillingFlow uses it to resolve at once.
   */
  private boolean purchased = false;
  /**
   * Until the first purchase query answers, getLaunchOptions leaves purchaseStatus out, so JS can
   * tell "unknown" apart from "not purchased".
   */
  private boolean purchaseQueried = false;
  /**
   * Filled only by querySkuDetails, which runs only when queryPurchases finds no purchases.
   * launchBillingFlow rejects while this is null.
   */
  private SkuDetails skuDetails = null;
  /**
   * Holds the promise from the last launchBillingFlow call whose sheet opened.
   * purchasesUpdatedListener resolves or rejects it once Play reports back.
   */
  private Promise pendingPromise = null;

  /**
   * Captured in createRootView so pushPurchaseStatus can update the running app's props after
   * launch.
   */
  private ReactRootView reactRootView = null;

  /**
   * The acknowledgement result is not inspected.
   */
  private AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
    @Override
    public void onAcknowledgePurchaseResponse(@NonNull com.android.billingclient.api.BillingResult billingResult) {}
  };

  private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
    @Override
    public void onPurchasesUpdated(
      @NonNull com.android.billingclient.api.BillingResult billingResult,
      @Nullable List<Purchase> purchases
    ) {
      // Trace: a PURCHASED entry with a waiting promise sets purchased, pushes it, and resolves
      // "success". A PENDING entry resolves "pending" and leaves purchased false. Every entry then
      // goes to acknowledgePurchase, which acts only on PURCHASED ones.
      if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
        for (Purchase purchase : purchases) {
          if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // The flag is set and pushed only when a promise from launchBillingFlow is waiting.
            if (pendingPromise != null) {
              purchased = true;
              pushPurchaseStatus();
              pendingPromise.resolve("success");
            }
          } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            if (pendingPromise != null) {
              pendingPromise.resolve("pending");
            }
          }
          acknowledgePurchase(purchase);
        }
      } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
        System.out.println("BILLING_TEST:User Cancelled");
        if (pendingPromise != null) {
          pendingPromise.reject("error", "Failed to purchase");
        }
      } else {
        System.out.println("BILLING_TEST:Some other error:" + billingResult.getResponseCode());
        if (pendingPromise != null) {
          pendingPromise.reject("error", "Unknown Error, Please try later");
        }
      }
    }
  };

  protected String getMainComponentName() {
    return "ExpenseManager";
  }

  @NonNull
  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new com.facebook.react.defaults.DefaultReactActivityDelegate(
      this,
      getMainComponentName(),
      com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.getFabricEnabled()
    ) {
      @Override
      protected Bundle getLaunchOptions() {
        // SplashActivity sets this extra from the deep-link path.
        String shortcutId = MainActivity.this.getIntent().getStringExtra("SHORTCUT_ID_HOME_SCREEN");
        Bundle initialProps = new Bundle();
        // If the billing query has not answered yet, the key is left out rather than sent as
        // false.
        if (purchaseQueried) {
          initialProps.putBoolean("purchaseStatus", purchased);
        }
        if (shortcutId != null) {
          initialProps.putString("shortcutId", shortcutId);
        }
        return initialProps;
      }

      @Override
      protected ReactRootView createRootView(Bundle initialProperties) {
        // The delegate creates the root view, and keeping it here is what lets pushPurchaseStatus
        // reach it later.
        reactRootView = super.createRootView(initialProperties);
        return reactRootView;
      }
    };
  }

  /**
   * Acts only on PURCHASED purchases not yet acknowledged. PENDING ones are skipped until a later
   * update reports them as PURCHASED.
   */
  void acknowledgePurchase(Purchase purchase) {
    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
      if (!purchase.isAcknowledged()) {
        com.android.billingclient.api.AcknowledgePurchaseParams acknowledgePurchaseParams = com.android.billingclient.api.AcknowledgePurchaseParams
          .newBuilder()
          .setPurchaseToken(purchase.getPurchaseToken())
          .build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
      }
    }
  }

  public void launchBillingFlow(final Promise promise) {
    // Guard order: an existing purchase resolves "success" without opening Play. No client, no
    // connection or no SkuDetails yet all reject as not ready.
    if (purchased || billingClient == null || !billingClient.isReady() || skuDetails == null) {
      if (purchased) {
        promise.resolve("success");
      } else {
        promise.reject("error", "Billing not yet ready");
      }
      return;
    }
    com.android.billingclient.api.BillingFlowParams billingFlowParams = com.android.billingclient.api.BillingFlowParams
      .newBuilder()
      .setSkuDetails(skuDetails)
      .build();
    com.android.billingclient.api.BillingResult billingResult = billingClient.launchBillingFlow(this, billingFlowParams);
    // OK only means the Play sheet opened. The real result comes later in
    // purchasesUpdatedListener, so the promise is stored instead of settled.
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
      pendingPromise = promise;
    } else {
      promise.reject("error", "Failed to launch billing");
    }
  }

  /**
   * The promise may be null: the connection callback and onResume pass null because they only want
   * the state refreshed.
   */
  public void queryPurchases(final Promise promise) {
    if (
      billingClient == null || !billingClient.isReady()
    ) {
      if (promise != null) {
        promise.reject("error", "Please try later");
      }
    } else {
      billingClient.queryPurchasesAsync(
        BillingClient.SkuType.INAPP,
        new PurchasesResponseListener() {
          @Override
          public void onQueryPurchasesResponse(
            @NonNull com.android.billingclient.api.BillingResult billingResult,
            @NonNull List<Purchase> purchases
          ) {
            purchaseQueried = true;
            // An empty list resets purchased to false and fetches SkuDetails, so a later
            // launchBillingFlow can proceed.
            if (purchases.size() == 0) {
              purchased = false;
              if (promise != null) {
                promise.reject("error", "Purchase not found");
              }
              querySkuDetails();
            } else {
              // Example: a list holding one PENDING purchase rejects the promise, leaves purchased
              // at its previous value, and skips the SkuDetails query.
              for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                  purchased = true;
                  if (promise != null) {
                    promise.resolve("success");
                  }
                  if (!purchase.isAcknowledged()) {
                    acknowledgePurchase(purchase);
                  }
                } else if (promise != null) {
                  promise.reject("error", "Purchase not found");
                }
              }
            }
            // Runs in both branches, so the root view always gets the latest flag.
            pushPurchaseStatus();
          }
        }
      );
    }
  }

  private void querySkuDetails() {
    // The single product queried, as an INAPP type.
    String SKU_ID = "product_id_coffee";
    List<String> skuList = new ArrayList<>();
    skuList.add(SKU_ID);
    com.android.billingclient.api.SkuDetailsParams.Builder queryBuilder = com.android.billingclient.api.SkuDetailsParams.newBuilder();
    queryBuilder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
    billingClient.querySkuDetailsAsync(
      queryBuilder.build(),
      new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(@NonNull com.android.billingclient.api.BillingResult billingResult, List<SkuDetails> skuDetailsList) {
          // Keeps the last element of the list. An empty list leaves any earlier skuDetails in
          // place.
          for (SkuDetails details : skuDetailsList) {
            skuDetails = details;
          }
        }
      }
    );
  }

  private void startBillingConnection() {
    // The connection completes asynchronously, and purchases are queried only on an OK setup. A
    // disconnect does nothing here, so the isReady guards reject while the client is not ready.
    billingClient.startConnection(
      new com.android.billingclient.api.BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(@NonNull com.android.billingclient.api.BillingResult billingResult) {
          if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            queryPurchases(null);
          }
        }

        @Override
        public void onBillingServiceDisconnected() {}
      }
    );
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Refreshes the status each time the activity comes forward. If billing is not ready yet, the
    // null promise means nothing happens.
    queryPurchases(null);
  }

  @Override
  public void onConfigurationChanged(@NonNull Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // The mask keeps only the night-mode bits. Both cases apply the same colour resource, and an
    // undefined mode leaves the bar untouched.
    int nightModeFlags = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
    switch (nightModeFlags) {
      case Configuration.UI_MODE_NIGHT_YES:
        getWindow().setNavigationBarColor(androidx.core.content.ContextCompat.getColor(this, R.color.navigation_bar_color));
        break;

      case Configuration.UI_MODE_NIGHT_NO:
        getWindow().setNavigationBarColor(androidx.core.content.ContextCompat.getColor(this, R.color.navigation_bar_color));
        break;
    }
    // Forwards the change so the React side sees the new configuration too.
    getReactInstanceManager().onConfigurationChanged(this, newConfig);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    System.out.println("Called:: onCreate");

    // Request Notification Permission
    requestNotificationPermission();

    // Init Billing Client (Google Play Billing)
    initBillingClient();

    // Create Notification Channel for SDK Version >= Oreo
    createNotificationChannel();

    // The splash is set up before super.onCreate. Passing null there drops any saved instance
    // state, so the activity always starts fresh.
    SplashScreen.init(this, R.style.SplashScreenTheme);
    super.onCreate(null);
  }

  private void initBillingClient() {
    // enablePendingPurchases lets Play report PENDING states. The listener receives the outcome of
    // every billing flow.
    billingClient =
      BillingClient
        .newBuilder(this)
        .setListener(purchasesUpdatedListener)
        .enablePendingPurchases()
        .build();
    startBillingConnection();
  }

  private void requestNotificationPermission() {
    if (
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
    ) {
      if (
        checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
      ) {
        // Request code 1001 is matched in onRequestPermissionsResult.
        requestPermissions(
          new String[] { Manifest.permission.POST_NOTIFICATIONS },
          1001
        );
      }
    }
  }

  private void createNotificationChannel() {
    // Create the NotificationChannel, but only on API 26+ because
    // the NotificationChannel class is new and not in the support library
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Must equal the channel id used by NotificationReceiver's builder.
      String NOTIFICATION_CHANNEL_ID = "MONEY_MANAGER_CUSTOM_ID";
      // High importance lets reminders appear as heads-up notifications.
      int importance = NotificationManager.IMPORTANCE_HIGH;
      @NonNull NotificationChannel channel = new NotificationChannel(
        NOTIFICATION_CHANNEL_ID,
        RNNotification.NOTIFICATION_NAME,
        importance
      );
      channel.setDescription("Money Manager");

      // Register the channel with the system; you can't change the importance
      // or other notification behaviors after this
      NotificationManager notificationManager = getSystemService(NotificationManager.class);
      notificationManager.createNotificationChannel(channel);
    }
  }

  @Override
  public void onRequestPermissionsResult(
    int requestCode,
    String[] permissions,
    int[] grantResults
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // A grant is only logged. A denial keeps NotificationReceiver from posting.
    if (requestCode == 1001) {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        System.out.println("Notification Permission Granted");
      }
    }
  }

  private void pushPurchaseStatus() {
    // Skipped until the root view exists. getLaunchOptions then supplies the status when the view
    // is created, provided the query has answered.
    if (reactRootView != null && reactRootView.getAppProperties() != null) {
      runOnUiThread(
        new Runnable() {
          @Override
          public void run() {
            // setAppProperties re-renders the root component with the new props, so it is posted
            // to the UI thread.
            Bundle params = reactRootView.getAppProperties();
            params.putBoolean("purchaseStatus", purchased);
            reactRootView.setAppProperties(params);
          }
        }
      );
    }
  }
}
