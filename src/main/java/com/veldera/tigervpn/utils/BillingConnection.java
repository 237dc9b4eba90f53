/*
 * Talks to the in-app billing service through its binder to list products, start a purchase and
 * consume purchases. Bound as a ServiceConnection, it stores the binder in a static field, and one
 * lazily created static instance with a static MainActivity reference is shared. runThread reads
 * the saved session token into HASH_KEY and then runs one command. GET_AVAILABLE_ITEMS fills the
 * static objects list and broadcasts GET_ITEMS_OP, BUY launches the purchase flow answered to
 * MainActivity with REQUEST_PAY_CODE, and the consume commands release purchases. Every command
 * needs the service to be connected first.
 */
package com.veldera.tigervpn.utils;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.veldera.tigervpn.Constants;
import com.veldera.tigervpn.activities.MainActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingConnection implements ServiceConnection{

	public static final String TAG = "InAppPurchase";
	
	public static final int BUY = 1;
    public static final int GET_AVAILABLE_ITEMS = 3;
    public static final int CONSUME_ITEM = 4;
    public static final int CONSUME_ALL = 5;

	/**
	 * Static and overwritten by each constructor call; supplies the package name, the preferences
	 * and the activity that launches the buy flow.
	 */
	private static MainActivity ctx;
	/**
	 * Null until onServiceConnected runs and again after a disconnect; every command dereferences
	 * it directly.
	 */
	public static IInAppBillingService mService;
	public static BillingConnection instance;

	public static final int REQUEST_PAY_CODE = 1001;
	/**
	 * Replaced with a fresh list on each GET_AVAILABLE_ITEMS run and read by whoever handles
	 * GET_ITEMS_OP; null before the first run.
	 */
	public static ArrayList<PaymentObject> objects = null;
    /**
     * The stored session token as of the last runThread call; BUY sends it as the developer
     * payload.
     */
    static String HASH_KEY = "";

	public BillingConnection(MainActivity context) {
		ctx = context;
	}
	
    /**
     * The context argument is only used when no instance exists, so a later call with another
     * activity keeps the first one until destroyInstance clears it.
     */
    public static BillingConnection getInstance(MainActivity ctx) {
        if (instance == null)
            instance = new BillingConnection(ctx);
        return instance;
    }

    public static void destroyInstance() {
        instance = null;
    }

    public void onServiceConnected(ComponentName name, IBinder service) {
        mService = IInAppBillingService.Stub.asInterface(service);
    }

    public void onServiceDisconnected(ComponentName name) {
        mService = null;
    }

    /**
     * Only token[0] is read: for BUY it is the product id and for CONSUME_ITEM the purchase token;
     * without it an empty string is sent.
     */
    public void runThread(final int command, final String ... token) {
        HASH_KEY = ctx.getSharedPreferences(Constants.SHARED_PREFS,
                Context.MODE_PRIVATE).getString(Constants.SHARED_PREFS_TOKEN, "");

		Thread th = new Thread() {

			public void run() {
				super.run();

				switch(command) {
                    case CONSUME_ALL:
                        try {
                            // Every call uses billing API version 3, and the null continuation
                            // token fetches only the first page of owned items.
                            Bundle ownedItems = mService.getPurchases(3, ctx.getPackageName(), "inapp", /*continueToken*/ null);

                            int response = ownedItems.getInt("RESPONSE_CODE");
                            if (response != 0) {
                                try {
                                    throw new Exception("Error");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                            if(purchaseDataList != null && purchaseDataList.size() > 0) {
                                Log.d("purchase data list: " + purchaseDataList);
                                for (String purchaseData : purchaseDataList) {
                                    try {
                                        JSONObject o = new JSONObject(purchaseData);
                                        // Reads the purchase token from a "token" field, falling
                                        // back to "purchaseToken"; a parse error skips only that
                                        // one purchase.
                                        String purchaseToken = o.optString("token", o.optString("purchaseToken"));
                                        mService.consumePurchase(3, ctx.getPackageName(), purchaseToken);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        break;
					case BUY : // Go to payment activity
                        try {
                            String t = "";
                            if (token != null && token.length > 0) {
                                t = token[0];
                                Log.d("token: " + t);
                            }
                            // The arguments are the API version, the package, the product id, the
                            // item type and the developer payload.
                            Bundle buyIntentBundle = mService.getBuyIntent(3, ctx.getPackageName(),t, "inapp", HASH_KEY);
                            Log.d("pending intent" + String.valueOf(buyIntentBundle.getParcelable("BUY_INTENT")));
                            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                            // Opens the purchase UI, whose result comes back to MainActivity's
                            // onActivityResult with request code 1001.
                            ctx.startIntentSenderForResult(pendingIntent.getIntentSender(),
                                    REQUEST_PAY_CODE, new Intent(), 0, 0, 0);
                        } catch(RemoteException | IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                        break;
					case GET_AVAILABLE_ITEMS: // Get available items from Billing API
						ArrayList<String> skuList = new ArrayList<String>();
                        objects = new ArrayList<PaymentObject>();
                        objects.clear();
						skuList.add("premium.year");
						skuList.add("premium.month");
						skuList.add("premium.6months");
		
						Bundle querySkus = new Bundle();
		
						querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		
						try {
							Bundle skuDetails = mService.getSkuDetails(3, 
									ctx.getPackageName(), "inapp", querySkus);
		
							int response = skuDetails.getInt("RESPONSE_CODE");
							// Only response code 0 fills the list and broadcasts; on any other
							// code objects stays empty and nothing is sent.
							if (response == 0) {
								ArrayList<String> responseList
										= skuDetails.getStringArrayList("DETAILS_LIST");
                                Log.d("Available items");
								
								for (String thisResponse : responseList) {
									JSONObject object;
									object = new JSONObject(thisResponse);
									String sku = object.getString("productId");
									String price = object.getString("price");
									String title = object.getString("title");
                                    // Removes that exact suffix from the title; titles without it
                                    // stay unchanged.
                                    title = title.replace(" (tigerVPN)", "");
									String description = object.getString("description");
									PaymentObject obj = new PaymentObject(title, description, sku, price);
		
                                    objects.add(obj); // Add item to list
                                    Log.d(obj.toString());
								}
                                // Reached only if every entry parsed; a JSON error on any entry
                                // ends the loop, skips this broadcast and leaves objects partly
                                // filled.
                                ctx.sendBroadcast(new Intent(Constants.GET_ITEMS_OP));
							}
						} catch (RemoteException | JSONException e) {
							e.printStackTrace();
						}
						break;
                    case CONSUME_ITEM:
                        try {
                            String t = "";
                            if (token != null && token.length > 0)
                                t = token[0];
                            Log.d("Consumed item: " + t);
                            mService.consumePurchase(3, BillingConnection.ctx.getPackageName(), t);
                        } catch(RemoteException e) {
                            e.printStackTrace();
                        }
                        break;
				}
			}
		};
		
		th.run();
	}
}
