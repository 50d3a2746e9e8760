/*
 * Keeps trial and purchase dialogs on an activity in step with the dialog state reported by the
 * BillingClientLifecycle from getInstance. The constructor adds that object as an observer of the
 * activity's lifecycle and registers a listener whose requestDialog calls are forwarded here. Each
 * state opens its matching dialog and dismisses the other tracked ones. The dialogs' buttons
 * either finish the activity or start the billing flow through launchBillingFlow. close dismisses
 * every tracked dialog and removes the listener, so later state changes show nothing.
 */
package com.daltevo.netplayer.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwner;

import com.android.billingclient.api.Purchase;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.billing.BillingClientLifecycle;
import com.daltevo.netplayer.billing.DialogState;

import java.io.Closeable;

public class MyTrialLicenseChecker implements Closeable {
  private Activity activity;
  private Context context;
  private LifecycleOwner lifecycleOwner;
  private BillingClientLifecycle billingClientState;
  /**
   * Last state passed to requestDialog; None until the billing side first reports one.
   */
  private DialogState dialogState;
  /**
   * Each of these three fields is non-null only while its dialog is open. It is cleared by the
   * dialog's dismiss listener, by requestDialog or by close.
   */
  private AlertDialog expiredDialog;
  private AlertDialog pendingDialog;
  private AlertDialog cannotContactServerDialog;
  private boolean licenseRequestPending;
  private boolean closed;

  /**
   * Forwards state changes from the billing object to the outer requestDialog.
   */
  private BillingClientLifecycle.Listener clientStateListener = new BillingClientLifecycle.Listener() {
    @Override
    public void requestDialog(DialogState dialogState) {
      MyTrialLicenseChecker.this.requestDialog(dialogState);
    }
  };

  public MyTrialLicenseChecker(AppCompatActivity activity) {
    this.dialogState = DialogState.None;
    this.activity = activity;
    // The activity itself serves as context, since the AlertDialogs need a window to show in.
    this.context = activity;
    this.lifecycleOwner = activity;
    setBillingClientState(BillingClientLifecycle.getInstance(activity.getApplication()));
  }

  @Override
  public void close() {
    // Each tracked dialog is dismissed and its field nulled before the listener is dropped.
    if (pendingDialog != null) {
      pendingDialog.dismiss();
      pendingDialog = null;
    }
    if (expiredDialog != null) {
      expiredDialog.dismiss();
      expiredDialog = null;
    }
    if (cannotContactServerDialog != null) {
      cannotContactServerDialog.dismiss();
      cannotContactServerDialog = null;
    }
    closed = true;
    setBillingClientState(null);
  }

  /**
   * Removes the listener from the previous billing object before switching, so the old object no
   * longer drives these dialogs. Passing null just detaches.
   */
  private void setBillingClientState(BillingClientLifecycle billingClientState) {
    if (this.billingClientState != null) {
      this.billingClientState.removeListener(clientStateListener);
    }
    this.billingClientState = billingClientState;
    if (this.billingClientState != null) {
      // Observing the activity's lifecycle lets the billing object react to the activity's
      // lifecycle events.
      lifecycleOwner.getLifecycle().addObserver(this.billingClientState);
      this.billingClientState.addListener(clientStateListener);
    }
  }


  //----------------------------------------------------------------------------
  // Dialogs.
  //----------------------------------------------------------------------------
  private void requestDialog(DialogState dialogState) {
    // Three independent blocks, and at most one of them matches, so at most one tracked dialog
    // stays open. For example, going from TrialExpired to PurchasePending dismisses expiredDialog
    // and opens pendingDialog. Repeating a state keeps the open dialog because its field is
    // non-null, and None closes all three.
    this.dialogState = dialogState;

    if (this.dialogState == DialogState.TrialExpired) {
      if (expiredDialog == null) {
        expiredDialog = showExpiredDialog();
      }
    } else {
      if (expiredDialog != null) {
        expiredDialog.dismiss();
        expiredDialog = null;
      }
    }

    if (this.dialogState == DialogState.CannotContactServer) {
      if (cannotContactServerDialog == null) {
        cannotContactServerDialog = cantReachServerDialog();
      }
    } else {
      if (cannotContactServerDialog != null) {
        cannotContactServerDialog.dismiss();
        cannotContactServerDialog = null;
      }
    }


    if (this.dialogState == DialogState.PurchasePending) {
      if (pendingDialog == null) {
        pendingDialog = showPendingDialog();
      }
    } else {
      if (pendingDialog != null) {
        pendingDialog.dismiss();
        pendingDialog = null;
      }
    }
  }


  /**
   * Not cancelable. Cancel finishes the activity and Purchase starts the billing flow. The dismiss
   * listener clears expiredDialog, so a later TrialExpired request opens a fresh dialog.
   */
  private AlertDialog showExpiredDialog() {
    AlertDialog dlg = new AlertDialog.Builder(context)
        .setMessage(R.string.trial_expired_prompt)
        .setCancelable(false)
        .setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            expiredDialog = null;
          }
        })
        .setNegativeButton(context.getString(R.string.cancel_button_text), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (activity != null)
              activity.finish();
            dialog.dismiss();
          }
        })
        .setPositiveButton(R.string.alert_dialog_purchase, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            startPurchaseSequence();
            dialog.dismiss();
          }
        })
        .show();
    return dlg;
  }

  /**
   * Shows an explanation (and the order id) of a pending order.
   */
  private AlertDialog showPendingDialog() {
    Purchase pendingPurchase = billingClientState.getPurchase();

    // With no purchase available, the fixed text "Unknown order." is shown in place of an order
    // id.
    String orderId = pendingPurchase != null ? pendingPurchase.getOrderId() : "Unknown order.";

    AlertDialog dlg = new AlertDialog.Builder(context)
        .setMessage(R.string.purchase_pending)
        .setCancelable(false)
        .setView(R.layout.dlg_pending_order)
        .setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            pendingDialog = null;
          }
        })
        .setNegativeButton(context.getString(R.string.cancel_button_text), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (activity != null)
              activity.finish();
            dialog.dismiss();
          }
        })
        .show();

    // Looked up after show(), once the dlg_pending_order layout has been inflated into the dialog.
    TextView text = dlg.findViewById(R.id.pending_order_text);
    text.setText(orderId);
    return dlg;
  }

  /**
   * Request the launch of a purchase sequence
   */
  private void startPurchaseSequence() {
    // Shared by the Purchase and Retry buttons; hands the activity to the billing object to launch
    // its flow.
    billingClientState.launchBillingFlow(activity);
  }

  /**
   * This dialog is not stored in any field, so requestDialog and close never dismiss it.
   */
  private void unexpectedErrorDialog(int result) {
    String message = "Unexpected error (" + result + ")";
    new AlertDialog.Builder(context)
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton(R.string.alert_dialog_retry,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                startPurchaseSequence();
                dialog.dismiss();
              }
            })
        .setNegativeButton(R.string.alert_dialog_cancel,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                activity.finish();
                dialog.dismiss();
              }
            }).show();
  }


  /**
   * Retry starts the purchase flow again and Cancel finishes the activity. The dismiss listener
   * clears the field so the next CannotContactServer request builds a new dialog.
   */
  private AlertDialog cantReachServerDialog() {
    AlertDialog dlg = new AlertDialog.Builder(context)
        .setMessage(context.getString(R.string.cant_reach_billing_server))
        .setCancelable(false)
        .setPositiveButton(R.string.alert_dialog_retry,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                startPurchaseSequence();
                dialog.dismiss();
              }
            })
        .setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            cannotContactServerDialog = null;
          }
        })
        .setNegativeButton(R.string.alert_dialog_cancel,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                activity.finish();
                dialog.dismiss();
              }
            })
        .show();
    return dlg;

  }

  /**
   * Returns the last requested state, or None before any request.
   */
  public DialogState getDialogState() {
    return dialogState;
  }

}
