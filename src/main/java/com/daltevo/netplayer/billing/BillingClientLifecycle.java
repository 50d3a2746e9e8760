/*
 * Keeps one shared billing connection, works out when the trial ends and whether the license is
 * owned, and turns that into a DialogState for listeners. On create it finds the earliest install
 * time, connects the BillingClient and schedules a timer for the trial end. Once setup succeeds it
 * fetches SKU details and existing purchases. Purchases from queries or the purchase flow go
 * through processPurchases, which acknowledges them, publishes them and recomputes the trial and
 * pending flags. A purchase started before SKU details are known waits on one stored callback that
 * the details response later runs or fails. Each state change is posted on the handler to all
 * listeners.
 */
package com.daltevo.netplayer.billing;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps the BillingClient, tracks the app's license purchase and the trial period, and tells
 * listeners which billing dialog should be shown.
 */
public class BillingClientLifecycle implements LifecycleObserver, PurchasesUpdatedListener,
		BillingClientStateListener, SkuDetailsResponseListener {

	private static final String TAG = "BillingLifecycle";

	private static final boolean DEBUG_CONSUME_PURCHASES = false;
	/**
	 * Set once by getInstance; volatile so the double-checked lock there never hands out a
	 * half-built object.
	 */
	private static volatile BillingClientLifecycle INSTANCE;

	private Application app;
	private BillingClient billingClient;
	public MutableLiveData<List<Purchase>> purchases = new MutableLiveData<>();
	/**
	 * Both flags start at false and are set here only from updateTrialState, so getDialogState can
	 * unbox them without a null check.
	 */
	public MutableLiveData<Boolean> hasTrialExpired = new MutableLiveData<>(false);
	public MutableLiveData<Boolean> isPurchasePending = new MutableLiveData<>(false);
	public MutableLiveData<Map<String, SkuDetails>> skusWithSkuDetails = new MutableLiveData<>();
	private List<Listener> listeners = new ArrayList<>();
	/**
	 * True once processPurchases has published a list; until then the trial timer does nothing,
	 * since no purchase data can yet rule out a license.
	 */
	private boolean hasPurchaseData;
	/**
	 * Earliest known install time in epoch milliseconds; the trial ends TRIAL_MILLISECONDS after
	 * it.
	 */
	private long firstInstallTime;
	/**
	 * Built with the default constructor, so posted work runs on the looper of the thread that
	 * first calls getInstance; listener calls and the trial timer both run there.
	 */
	private Handler handler = new Handler();
	private Runnable trialExpiredRunnable = new Runnable() {
		@Override
		public void run() {
			checkForTrialExpired();
		}
	};
	/**
	 * True from launchBillingFlow until a purchase result or a failure clears it; it wins over
	 * every other dialog state.
	 */
	private boolean purchaseRequestPending;
	/**
	 * Only shown when the trial has expired; cleared at the start of each purchase attempt and
	 * each purchase result.
	 */
	private boolean failedToContactServer;
	/**
	 * The one purchase waiting for SKU details; a later forceRequestSku replaces it, and both
	 * success and failure paths clear it before calling it, so it runs at most once.
	 */
	private OnSkuDetailsResult onSkuDetailsResult;

	public void addListener(Listener listener) {
		listeners.add(listener);
		// Sends the current state at once, so a new listener does not wait for the next change.
		listener.requestDialog(getDialogState());
	}

	/**
	 * Checks in priority order: running purchase request, then pending purchase, then expired
	 * trial. Example: trial expired with failedToContactServer true gives CannotContactServer, but
	 * if purchaseRequestPending is also true the result is Purchasing.
	 */
	private DialogState getDialogState() {
		if (purchaseRequestPending) {
			return DialogState.Purchasing;
		}
		if (isPurchasePending.getValue()) {
			return DialogState.PurchasePending;
		}
		if (hasTrialExpired.getValue()) {
			if (failedToContactServer) {
				return DialogState.CannotContactServer;
			}
			return DialogState.TrialExpired;
		}
		return DialogState.None;
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	private void fireDialogStateChanged() {
		// The state is read inside the posted task, so listeners get the state at delivery time,
		// not at the time of the call.
		handler.post(() -> {
			for (Listener listener : listeners) {
				listener.requestDialog(getDialogState());
			}
		});
	}

	private static final long TRIAL_HOURS = 30;
	/**
	 * The trial ends this long after firstInstallTime; connect and updateTrialState both add it.
	 */
	private static final long TRIAL_MILLISECONDS = 110592000L;

	/**
	 * Consumes a purchase.
	 */
	public void consumePurchase(String purchaseToken) {
		// Consuming makes the license purchasable again; the result is only logged.
		ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
		billingClient.consumeAsync(params, (billingResult, outToken) -> {
			Log.d(TAG, "acknowledgePurchase: " + billingResult.getResponseCode() + " "
				+ billingResult.getDebugMessage());
		});
	}

	/**
	 * Creating a static singleton instance so that the client may outlive the lifecycle of an
	 * Activity or Fragment.
	 */
	public static BillingClientLifecycle getInstance(Application app) {
		// The outer test skips the lock once the instance exists; the inner one stops two threads
		// from both constructing. The app passed on later calls is ignored.
		if (INSTANCE == null) {
			synchronized (BillingClientLifecycle.class) {
				if (INSTANCE == null) {
					INSTANCE = new BillingClientLifecycle(app);
				}
			}
		}
		return INSTANCE;
	}

	private BillingClientLifecycle(Application app) {
		this.app = app;
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
	public void create() {
		Log.d(TAG, "ON_CREATE");
		// Must run before connect, which schedules the trial timer from this value.
		firstInstallTime = getFirstInstallTime();
		connect();
	}

	/**
	 * Returns the earliest of the package's first install time, the creation time of the app's
	 * private files directory and the time of a marker file in shared storage.
	 * A failed package lookup leaves the time at 0.
	 */
	private long getFirstInstallTime() {
		// First get the time from PackageManager.
		long firstInstallTime = 0;
		try {
			firstInstallTime =
				app.getPackageManager().getPackageInfo(app.getPackageName(), 0).firstInstallTime;
		} catch (PackageManager.NameNotFoundException ignored) {
		}

		// Get the time from the app's private directory.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				File privateDir = app.getFilesDir();
				long creationTime = getCreationTime(privateDir.toString());
				if (creationTime != -1) {
					// A time of 0 means the package lookup failed, so any directory time replaces
					// it.
					if (firstInstallTime == 0 || creationTime < firstInstallTime) {
						firstInstallTime = creationTime;
					}
				}
			} catch (IOException ignored) {
			}
		}

		// Get the time from the external public directory
		try {
			File externalDir =
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS);
			// Marker file in the shared Alarms directory, outside the app's own storage; it is
			// created on the first run and its time is read on later ones.
			File file = new File(externalDir, ".com.daltevo.twoplayer");
			if (!file.exists()) {
				file.createNewFile();
			}
			long createTime = -1;
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					createTime = getCreationTime(file.toString());
				}
			} catch (IOException ignored) {
			}
			// -1 means no creation time was read (older Android or no FileTime attribute), so the
			// modification time is used instead.
			if (createTime == -1) {
				createTime = file.lastModified();
			}
			// Keeps the earliest time. A failure in createNewFile jumps to the catch and keeps the
			// result so far.
			if (createTime < firstInstallTime) {
				firstInstallTime = createTime;
			}
		} catch (IOException ignored) {
		}
		return firstInstallTime;
	}

	/**
	 * Returns the creation time in epoch milliseconds, or -1 when the attribute is not a FileTime;
	 * java.nio.file needs Android O, hence the callers' version checks.
	 */
	private long getCreationTime(String path) throws IOException {
		Object attr =  Files.getAttribute(Paths.get(path), "creationTime");
		if (attr instanceof FileTime) {
			return ((FileTime) attr).toMillis();
		}

		return -1;
	}

	/**
	 * Builds the billing client, starts its connection and schedules a check for the end of
	 * the trial period.
	 */
	private void connect() {
		// enablePendingPurchases lets purchases arrive in the PENDING state that isPurchasePending
		// looks for.
		billingClient = BillingClient.newBuilder(app)
			.setListener(this)
			.enablePendingPurchases()
			.build();
		if (!billingClient.isReady()) {
			Log.d(TAG, "BillingClient: Start connection...");
			billingClient.startConnection(this);
		}

		// Example: installed at time T, now T + TRIAL_MILLISECONDS - 5000 gives 5000, so the check
		// runs in five seconds. Zero or less posts nothing; the expired state is then found when
		// purchases arrive.
		long millisUntilTrialExpires = firstInstallTime + TRIAL_MILLISECONDS - System.currentTimeMillis();
		if (millisUntilTrialExpires > 0) {
			handler.postDelayed(trialExpiredRunnable, millisUntilTrialExpires);
		}
	}


	@OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
	public void destroy() {
		// Stops the trial timer so it cannot fire after the client is closed.
		handler.removeCallbacks(trialExpiredRunnable);
		Log.d(TAG, "ON_DESTROY");
		disconnect();
	}

	/**
	 * Close the billing client and release resources
	 */
	private void disconnect() {
		if (billingClient != null) {
			if (billingClient.isReady()) {
				Log.d(TAG, "BillingClient can only be used once -- closing connection");
				billingClient.endConnection();
			}
		}
	}

	/**
	 * Receipt of a response to startConnection().
	 */
	@Override
	public void onBillingSetupFinished(BillingResult billingResult) {
		int responseCode = billingResult.getResponseCode();
		Log.d(TAG,
			"onBillingSetupFinished: " + responseCode + " " + billingResult.getDebugMessage());
		// SKU details and purchases are queried only after a successful connection; on failure a
		// waiting purchase is told at once.
		if (responseCode == BillingResponseCode.OK) {
			querySkuDetails();
			queryPurchases();
		} else {
			failSkuDetailResult(responseCode);
		}
	}

	@Override
	public void onBillingServiceDisconnected() {
		Log.d(TAG, "onBillingServiceDisconnected");
	}

	/**
	 * Receipt of a response to querySkuDetailsAsync().
	 */
	@Override
	public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
		if (billingResult == null) {
			Log.wtf(TAG, "onSkuDetailsResponse: null BillingResult");
			return;
		}

		int responseCode = billingResult.getResponseCode();
		String debugMessage = billingResult.getDebugMessage();
		switch (responseCode) {
			case BillingResponseCode.SERVICE_DISCONNECTED:
			case BillingResponseCode.SERVICE_UNAVAILABLE:
			case BillingResponseCode.BILLING_UNAVAILABLE:
			case BillingResponseCode.ITEM_UNAVAILABLE:
			case BillingResponseCode.DEVELOPER_ERROR:
			case BillingResponseCode.ERROR:
				Log.e(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
				break;
			case BillingResponseCode.OK:
				// Posts an empty map, not null, so a waiting purchase takes its not-found path.
				if (skuDetailsList == null) {
					Log.w(TAG, "onSkuDetailsResponse: null SkuDetails list");
					skusWithSkuDetails.postValue(Collections.emptyMap());
				} else {
					// Keyed by SKU; if the list repeats a SKU, the later entry wins.
					Map<String, SkuDetails> newSkusDetailList = new HashMap<>();
					for (SkuDetails skuDetails : skuDetailsList) {
						newSkusDetailList.put(skuDetails.getSku(), skuDetails);
					}
					skusWithSkuDetails.postValue(newSkusDetailList);
				}
				break;
			case BillingResponseCode.USER_CANCELED:
				break;
			default:
				Log.wtf(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
		}
		// Any code other than OK, USER_CANCELED included, fails the waiting purchase.
		if (responseCode != BillingResponseCode.OK) {
			failSkuDetailResult(responseCode);
		} else if (onSkuDetailsResult != null) {
			// Runs after the posted SKU map is set, so the waiting purchase finds it.
			OnSkuDetailsResult onSkuDetailsResult = this.onSkuDetailsResult;
			this.onSkuDetailsResult = null;
			handler.post(onSkuDetailsResult::onSkuDetaisUpdated);
		}
	}

	/**
	 * Query Google Play Billing for existing in-app purchases.
	 * <p>
	 * New purchases will be provided to onPurchasesUpdated().
	 */
	public void queryPurchases() {
		if (!billingClient.isReady()) {
			Log.e(TAG, "queryPurchases: BillingClient is not ready");
		}
		Log.d(TAG, "queryPurchases: SUBS");
		// Reads cached purchases synchronously; a null result or null list is passed on as null,
		// which processPurchases treats as owning nothing.
		Purchase.PurchasesResult result = billingClient.queryPurchases(SkuType.INAPP);
		if (result == null) {
			processPurchases(null);
		} else if (result.getPurchasesList() == null) {
			processPurchases(null);
		} else {
			processPurchases(result.getPurchasesList());
		}
	}

	private void onPurchasesUpdated(int responseCode) {
		List<Purchase> purchasesList = purchases.getValue();
		processPurchases(purchasesList);
	}

	/**
	 * Receipt of a response to launchBillingFlow()
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchasesList) {
		if (billingResult == null) {
			Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
			return;
		}

		int responseCode = billingResult.getResponseCode();
		String debugMessage = billingResult.getDebugMessage();
		Log.d(TAG, "onPurchasesUpdated: $responseCode $debugMessage");

		onPurchasesUpdated(responseCode, purchasesList);
	}

	private void onPurchasesUpdated(int responseCode, List<Purchase> purchasesList) {
		// Each purchase result clears the server-failure flag first, so only this result decides
		// it.
		failedToContactServer = false;
		switch (responseCode) {
			case BillingResponseCode.OK:
				// The request is finished; processPurchases then fires the new dialog state
				// through updateTrialState.
				purchaseRequestPending = false;
				if (purchasesList == null) {
					Log.d(TAG, "onPurchasesUpdated: null purchase list");
					processPurchases(null);
				} else {
					processPurchases(purchasesList);
				}
				break;
			case BillingResponseCode.USER_CANCELED:
				break;
			case BillingResponseCode.ITEM_ALREADY_OWNED:
				break;
			case BillingResponseCode.DEVELOPER_ERROR:
				Log.e(TAG,
					"onPurchasesUpdated: Developer error means that Google Play " +
						"does not recognize the configuration. If you are just getting started, " +
						"make sure you have configured the application correctly in the " +
						"Google Play Console. The SKU product ID must match and the APK you " +
						"are using must be signed with release keys."
				);
				break;
		}
		if (responseCode != BillingResponseCode.OK) {
			// Only a failure during a running purchase request sets the flag. Example:
			// USER_CANCELED or ERROR leaves it false, so an expired trial shows TrialExpired
			// again; any other code, such as SERVICE_UNAVAILABLE, gives CannotContactServer.
			if (purchaseRequestPending) {
				purchaseRequestPending = false;

				switch (responseCode) {
					case BillingResponseCode.USER_CANCELED:
					case BillingResponseCode.ERROR:
						break;
					default:
						failedToContactServer = true;
						break;
				}
			}
			// OK results notify through updateTrialState instead, so each path notifies listeners.
			fireDialogStateChanged();
		}
	}

	private void processPurchases(List<Purchase> purchasesList) {
		if (purchasesList != null) {
			Log.d(TAG, "processPurchases: " + purchasesList.size() + " purchase(s)");
		} else{
			Log.d(TAG, "processPurchases: with no purchases");
		}

		if (purchasesList != null) {
			// Each purchase not yet acknowledged is acknowledged here, whether it came from a
			// query or the purchase flow.
			for (Purchase purchase  : purchasesList) {
				if (!purchase.isAcknowledged()) {
					acknowledgePurchase(purchase.getPurchaseToken());
				}
			}
		}

		if (isUnchangedPurchaseList(purchasesList)) {
			Log.d(TAG, "processPurchases: Purchase list has not changed");
			return;
		}
		// postValue updates the LiveData later, so the trial state below is computed from the list
		// argument, not from purchases.getValue().
		purchases.postValue(purchasesList);
		hasPurchaseData = true;
		updateTrialState(purchasesList);
	}

	private void updateTrialState(List<Purchase> purchasesList) {
		// Expired only when the trial end has passed and no license purchase is PURCHASED; a
		// PENDING license does not count. Example: past the end with a pending license gives both
		// flags true, shown as PurchasePending.
		boolean trialExpired =
			System.currentTimeMillis() >= firstInstallTime + TRIAL_MILLISECONDS &&
				!hasLicense(purchasesList);
		boolean purchasePending = isPurchasePending(purchasesList);
		// setValue, unlike postValue, must run on the main thread, so callers of this method need
		// to be on it.
		hasTrialExpired.setValue(trialExpired);
		isPurchasePending.setValue(purchasePending);
		fireDialogStateChanged();
	}

	private void checkForTrialExpired() {
		// Uses the list last published; before any data the state waits for processPurchases.
		if (hasPurchaseData) {
			List<Purchase> purchasesList = purchases.getValue();
			updateTrialState(purchasesList);
		}
	}

	private boolean isPurchasePending(List<Purchase> purchasesList) {
		// Only the first purchase holding the license SKU is looked at.
		Purchase purchase = getPurchase(purchasesList);
		return purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING;
	}

	public Purchase getPurchase() {
		List<Purchase> list = purchases.getValue();
		return getPurchase(list);
	}

	private Purchase getPurchase(List<Purchase> purchasesList) {
		// A null list or no match returns null.
		if (purchasesList != null) {
			for (int i = 0; i < purchasesList.size(); i++) {
				Purchase purchase = purchasesList.get(i);
				if (purchase.getSkus().contains(Constants.TWOPLAYER_LICENSE_SKU)) {
					return purchase;
				}
			}
		}
		return null;
	}

	private boolean hasLicense(List<Purchase> purchasesList) {
		Purchase purchase = getPurchase(purchasesList);
		return purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
	}

	/**
	 * Always reports a change, so every purchase list is posted.
	 */
	private boolean isUnchangedPurchaseList(List<Purchase> purchasesList) {
		// TODO: Optimize to avoid updates with identical data.
		return false;
	}

	private void logAcknowledgementStatus(List<Purchase> purchasesList) {
		int ack_yes = 0;
		int ack_no = 0;
		for (Purchase purchase : purchasesList) {
			if (purchase.isAcknowledged()) {
				ack_yes++;
			} else {
				ack_no++;
			}
		}
		Log.d(TAG, "logAcknowledgementStatus: acknowledged=" + ack_yes +
			" unacknowledged=" + ack_no);
	}

	/**
	 * In order to make purchases, you need the SkuDetails for the item or subscription.
	 * This is an asynchronous call that will receive a result in onSkuDetailsResponse().
	 */
	public void querySkuDetails() {
		Log.d(TAG, "querySkuDetails");
		List<String> skuList = new ArrayList<>();
		// Every SKU in Constants.BILLING_SKUS is requested as an in-app product.
		for (String sku : Constants.BILLING_SKUS) {
			skuList.add(sku);
		}
		SkuDetailsParams params = SkuDetailsParams.newBuilder()
			.setType(SkuType.INAPP)
			.setSkusList(skuList)
			.build();
		billingClient.querySkuDetailsAsync(params, this);
	}

	private SkuDetails getSkuDetails(String sku) {
		// The map is null until the first successful SKU details response.
		Map<String, SkuDetails> skuDetailsMap = skusWithSkuDetails.getValue();
		if (skuDetailsMap == null) {
			return null;
		}
		return skuDetailsMap.get(Constants.TWOPLAYER_LICENSE_SKU);
	}

	/**
	 * Launching the billing flow.
	 * <p>
	 * Launching the UI to make a purchase requires a reference to the Activity.
	 */
	public void launchBillingFlow(Activity activity) {
		// Set before the SKU check so the dialog shows Purchasing while the details are fetched.
		purchaseRequestPending = true;
		SkuDetails skuDetails = getSkuDetails(Constants.TWOPLAYER_LICENSE_SKU);
		if (skuDetails == null) {
			forceRequestSku(new OnSkuDetailsResult() {
				@Override
				public void onSkuDetaisUpdated() {
					// Reads the map again, since onSkuDetailsResponse posts it before this
					// callback.
					SkuDetails skuDetails = getSkuDetails(Constants.TWOPLAYER_LICENSE_SKU);
					if (skuDetails != null) {
						launchBillingFlow(activity, skuDetails);
					} else {
						// Cleared so getDialogState no longer returns Purchasing once the failure
						// is reported.
						purchaseRequestPending = false;
						onFailedToContactServer();
					}
				}

				@Override
				public void onFailedToContactServer() {
					BillingClientLifecycle.this.onFailedToContactServer();
				}
			});
			fireDialogStateChanged();
		} else {
			launchBillingFlow(activity, skuDetails);
		}
	}

	private void onFailedToContactServer() {
		failedToContactServer = true;
		fireDialogStateChanged();
	}

	private void launchBillingFlow(Activity activity, SkuDetails skuDetails) {
		// A new attempt starts without the old failure.
		failedToContactServer = false;
		BillingFlowParams params = BillingFlowParams.newBuilder()
			.setSkuDetails(skuDetails)
			.build();
		String sku = skuDetails.getSku();
		String oldSku = null; // billing 4: the params no longer give their SKUs back; no old SKU is set here
		if (!billingClient.isReady()) {
			Log.e(TAG, "launchBillingFlow: BillingClient is not ready");
		}
		// OK only means the flow opened; the outcome arrives in onPurchasesUpdated, and
		// purchaseRequestPending stays true until then.
		BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
		int responseCode = billingResult.getResponseCode();
		if (responseCode != BillingResponseCode.OK) {
			Log.e(
				TAG,
				String.format(
					"Billing error: " +
						responseCode + " " +
						billingResult.getDebugMessage()
				)
			);
			onFailedToContactServer();
		} else {
			fireDialogStateChanged();
		}
	}

	/**
	 * Acknowledge a purchase.
	 */
	public void acknowledgePurchase(String purchaseToken) {
		Log.d(TAG, "acknowledgePurchase");
		AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
			.setPurchaseToken(purchaseToken)
			.build();
		// The result is only logged; an unacknowledged purchase is tried again whenever it next
		// passes through processPurchases.
		billingClient.acknowledgePurchase(params,
			new AcknowledgePurchaseResponseListener() {
				@Override
				public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
					Log.d(TAG,
						"acknowledgePurchase: "
							+ billingResult.getResponseCode() + " "
							+ billingResult.getDebugMessage()
					);
				}
			}
		);
	}

	/**
	 * Told which dialog to show on each state change, on the handler's thread, and once when
	 * added.
	 */
	public interface Listener {
		void requestDialog(DialogState dialogState);
	}

	/**
	 * Callbacks for a purchase waiting on SKU details; at most one of them runs per stored
	 * request.
	 */
	public interface OnSkuDetailsResult {
		void onSkuDetaisUpdated();
		void onFailedToContactServer();
	}

	private void failSkuDetailResult(int responseCode) {
		if (onSkuDetailsResult != null) {
			// Cleared before the call so a new request made inside the callback is not wiped out.
			OnSkuDetailsResult onSkuDetailsResult  = this.onSkuDetailsResult;
			this.onSkuDetailsResult = null;
			// Called directly, not posted on the handler as the success path is.
			onSkuDetailsResult.onFailedToContactServer();
		}
	}

	private void forceRequestSku(OnSkuDetailsResult onSkuDetailsResult) {
		// Stored before the query so the response can find it.
		this.onSkuDetailsResult = onSkuDetailsResult;
		querySkuDetails();
	}
}
