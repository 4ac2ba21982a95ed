/*
 * Binds to the Play Store in-app billing service and manages one pro-version purchase for the
 * hosting activity. After binding, onServiceConnected checks ownership and then either adjusts the
 * UI or starts ads. A purchase runs through startPurchaseProVersion, which first gets an account
 * email from the account picker if none is stored, and then purchaseProVersion, which launches the
 * buy flow. The stored email and purchase data live in default shared preferences.
 */
package com.evsaro.rdkmobile.service;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.AccountPicker;
import com.google.android.material.navigation.NavigationView;
import com.evsaro.rdkmobile.R;

import java.util.ArrayList;

public class BillingClient implements ServiceConnection {
  public static final int BILLING_RESPONSE_RESULT_OK = 0;
  private static final String PRO_ITEMID = "rdk_pro";
  private static final String QUERY_PURCHASE_TYPE = "inapp";
  public static final String QUERY_RESPONSE_CODE = "QUERY_RESPONSE_CODE";
  public static final int QUERY_PURCHASE = 1;
  private static final String QUERY_PURCHASE_EMAIL = "QUERY_PURCHASE_EMAIL";
  private static final String QUERY_PURCHASED_DATA = "QUERY_PURCHASED_DATA";
  private final Activity mContext;
  public IInAppBillingService mBillingService;
  public boolean isBound;

  public static final int QUERY_ACCOUNT_FOR_PURCHASE = 0;

  public BillingClient(Activity mContext) {
    this.mContext = mContext;
    isBound = false;
  }

  public void startService() {
    if (mContext != null) {
      // The intent names the Play Store package so the bind targets that app's billing service;
      // isBound gates unbindService in stopService.
      Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
      intent.setPackage("com.android.vending");
      isBound = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }
  }

  public void stopService() {
    if (isBound)
      mContext.unbindService(this);
  }

  private String getPurchaseEmail() {
    return PreferenceManager.getDefaultSharedPreferences(mContext).getString(QUERY_PURCHASE_EMAIL, "");
  }

  public void setPurchaseEmail(String purchaseEmail) {
    PreferenceManager.getDefaultSharedPreferences(mContext).edit()
        .putString(QUERY_PURCHASE_EMAIL, purchaseEmail)
        .apply();
  }

  public void startPurchaseProVersion() {
    // An empty stored email means no account has been chosen yet. The picker's result is delivered
    // to the activity's onActivityResult under QUERY_ACCOUNT_FOR_PURCHASE, and setPurchaseEmail is
    // the setter for storing it.
    if (!getPurchaseEmail().isEmpty())
      purchaseProVersion();
    else {
      Intent intentPick = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null);
      mContext.startActivityForResult(intentPick, QUERY_ACCOUNT_FOR_PURCHASE);
    }
  }

  public void savePurchase(String purchaseData) {
    PreferenceManager.getDefaultSharedPreferences(mContext).edit()
        .putString(QUERY_PURCHASED_DATA, purchaseData)
        .apply();
  }

  /**
   * Returns an empty string when the buy dialog was launched, otherwise a short error text naming
   * which bundle was null, or the exception message. The purchase result comes back to the
   * activity under request code QUERY_PURCHASE. Needs mBillingService, which is non-null only
   * after onServiceConnected and until onServiceDisconnected.
   */
  public String purchaseProVersion() {
    String purchaseEmail = getPurchaseEmail();
    try {
      // Uses API version 3; the last argument is the developer payload and carries the chosen
      // email and item id.
      Bundle buyIntentBundle = mBillingService.getBuyIntent(3, mContext.getPackageName(), PRO_ITEMID, QUERY_PURCHASE_TYPE, "{ email: " + purchaseEmail + ", item: " + PRO_ITEMID + "}");
      if (buyIntentBundle != null) {
        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
        if (pendingIntent != null) {
          mContext.startIntentSenderForResult(pendingIntent.getIntentSender(), QUERY_PURCHASE, new Intent(), 0, 0, 0);
          return "";
        }

        return "PENDINGINTENT NULL";
      }

      return "BUYINTENTBUNDLE NULL";
    }
    catch (RemoteException e) {
      return e.getLocalizedMessage();
    }
    catch (IntentSender.SendIntentException e) {
      return e.getLocalizedMessage();
    }
  }

  /**
   * A non-empty saved purchase returns true without contacting the service. Otherwise the owned
   * in-app items are queried, and a RemoteException counts as not purchased. A matching entry is
   * saved, so later checks take the fast path.
   */
  public boolean isProVersionPurchased() {
    String savedPurchase = PreferenceManager.getDefaultSharedPreferences(mContext).getString(QUERY_PURCHASED_DATA, "");
    if (!savedPurchase.isEmpty())
      return true;

    Bundle ownedItems;
    try {
      ownedItems = mBillingService.getPurchases(3, mContext.getPackageName(), QUERY_PURCHASE_TYPE, null);
    }
    catch (RemoteException e) {
      return false;
    }

    ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    if (purchaseDataList != null)
      for (String purchaseData : purchaseDataList)
        if (purchaseData.equals(PRO_ITEMID)) {
          savePurchase(purchaseData);
          return true;
        }

    return false;
  }

  /**
   * Runs once the bind completes. If the pro version is purchased, it hides the purchase menu
   * entry and retitles the activity; otherwise it initializes the ads SDK for the banner.
   */
  public void onServiceConnected(ComponentName name, IBinder service) {
    mBillingService = IInAppBillingService.Stub.asInterface(service);

    if (isProVersionPurchased()) {
      mContext.setTitle("RDK Pro");

      NavigationView navigationView = mContext.findViewById(R.id.nav_view);
      navigationView.getMenu().findItem(R.id.nav_purchase_pro).setVisible(false);

      mContext.invalidateOptionsMenu();
    }
    else
      MobileAds.initialize(mContext, mContext.getString(R.string.main_activity_banner_ad));
  }

  public void onServiceDisconnected(ComponentName name) {
    mBillingService = null;
  }
}
