/*
 * Collects a user id, password and remember-password choice for a subtitle account login, and
 * reports the outcome to the parent fragment through InteractionListener: login, create account,
 * or cancel. Initial values and any error message come in through the arguments. Because the
 * dialog's custom views are only reachable after it is shown, onCreateDialog defers binding to
 * onStart, which fills the fields from the arguments on first creation. The submitted flag is set
 * by every outcome, so onCancelLogin is reported at most once and never after a login or
 * create-account request.
 */
package com.daltevo.netplayer.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.daltevo.common.Utility;
import com.daltevo.netcaster.R;

public class SubtitleLoginDialogFragment extends DialogFragment {

	/**
	 * Uses the child fragment manager, so the calling fragment becomes the parent and must
	 * implement InteractionListener.
	 */
	public static void show(Fragment fragment, String userid, String password, boolean rememberPassword, String error) {

		SubtitleLoginDialogFragment frag = new SubtitleLoginDialogFragment();
		frag.setArguments(makeStateBundle(userid, password, rememberPassword, error));
		frag.show(fragment.getChildFragmentManager(), "SubtitleLoginDlg");
	}

	/**
	 * These keys are shared by the arguments bundle and the saved instance state.
	 */
	private static final String USERID_ARG = "userid";
	private static final String PASSWORD_ARG = "password";
	private static final String ERROR_ARG = "error";
	private static final String REMEMBER_PASSWORD_ARG = "remember_password";

	/**
	 * Null strings are stored as "", so restoreStateBundle never sees a null value from these
	 * arguments.
	 */
	private static Bundle makeStateBundle(String userid, String password, boolean rememberPassword, String error) {
		Bundle bundle = new Bundle();
		bundle.putString(USERID_ARG, (userid == null) ? "" : userid);
		bundle.putString(PASSWORD_ARG, (password == null) ? "" : password);
		bundle.putBoolean(REMEMBER_PASSWORD_ARG, rememberPassword);
		bundle.putString(ERROR_ARG, (error == null) ? "" : error);
		return bundle;
	}

	/**
	 * Applies the bundle to the bound views, so it must run after bindViews has assigned them.
	 */
	private void restoreStateBundle(Bundle savedInstanceState) {
		userIdView.setText(savedInstanceState.getString(USERID_ARG, ""));
		passwordView.setText(savedInstanceState.getString(PASSWORD_ARG, ""));
		// Remember-password defaults to checked when the key is absent.
		rememberPasswordView.setChecked(savedInstanceState.getBoolean(REMEMBER_PASSWORD_ARG, true));
		String error = savedInstanceState.getString(ERROR_ARG, "");

		// Example: an error of "Bad password" shows that text under the password field and a
		// single space under the user id, so both fields are marked as in error but the message
		// appears once. An empty error clears both.
		if (error.length() == 0) {
			passwordLayoutView.setError(null);
			userIdLayoutView.setError(null);
		} else {
			passwordLayoutView.setError(error);
			userIdLayoutView.setError(" ");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Each key below is written only if its view is bound; otherwise it is left as the
		// superclass saved it.
		super.onSaveInstanceState(savedInstanceState);

		// These views may be null if the dialog's views have not been bound yet.
		// In that case, do not update the state Bundle.

		if (userIdView != null)
			savedInstanceState.putString(USERID_ARG, userIdView.getText().toString());

		if (passwordView != null)
			savedInstanceState.putString(PASSWORD_ARG, passwordView.getText().toString());

		if (rememberPasswordView != null)
			savedInstanceState.putBoolean(REMEMBER_PASSWORD_ARG, rememberPasswordView.isChecked());

		if (passwordLayoutView != null) {
			CharSequence error = passwordLayoutView.getError();
			if (error == null)
				error = "";
			// No error is saved as "", which restoreStateBundle treats as "clear errors".
			savedInstanceState.putString(ERROR_ARG, error.toString());
		}
	}

	/**
	 * Implemented by the parent fragment, which getListener casts to this type.
	 */
	public interface InteractionListener {
		void onLogin(String userid, String password, boolean rememberPassword);
		void onCreateAccount(String userid, String password, boolean rememberPassword);
		void onCancelLogin();
	}

	private TextInputEditText userIdView;
	private TextInputEditText passwordView;
	private TextInputLayout userIdLayoutView;
	private TextInputLayout passwordLayoutView;
	private CheckBox rememberPasswordView;
	/**
	 * Holds onCreateDialog's saved state until onStart can use it for binding.
	 */
	private Bundle deferredSavedInstanceState;

	@Override
	public void onCancel(@NonNull DialogInterface dialog) {
		// Skipped when a login, create-account or cancel has already been reported, so cancelling
		// after those does not also report onCancelLogin.
		if (! submitted)
			cancelLogin();

		super.onCancel(dialog);
	}

	private InteractionListener getListener() {
		return (InteractionListener) getParentFragment();
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		// Cleared so that the early return in bindViews does not skip binding to this new dialog's
		// views.
		userIdView = null;

		boolean landscape = Utility.isLandscape(getContext());

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setView(R.layout.dlg_subtitle_login);

		// In landscape, "create account" is offered as a neutral dialog button.

		builder.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// submit sets submitted first, so the cancel() that follows does not report
				// onCancelLogin through onCancel.
				submit();
				getDialog().cancel();
			}
		});

		builder.setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// cancelLogin sets submitted, so a later onCancel cannot report a second cancel.
				cancelLogin();
			}
		});

		// The landscape layout gets the create-account action as a neutral button; other layouts
		// may supply a create_account view, which bindViews wires up if found.
		if (landscape) {
			builder.setNeutralButton(R.string.create_account, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onCreateAccount();
				}
			});
		}

		AlertDialog dialog = builder.create();
		// The views are not reachable yet, so only the request to bind is recorded here.
		deferViewBindings(savedInstanceState);
		return dialog;
	}

	/**
	 * Set by submit, onCreateAccount and cancelLogin; once true, no cancel is reported.
	 */
	private boolean submitted;

	private void cancelLogin() {
		if (! submitted) {
			submitted = true;
			getListener().onCancelLogin();
		}
	}

	private boolean viewBindingsDeferred;

	/**
	 * The dialog's views are not accessible until the dialog has been shown,
	 * so binding them is deferred until onStart().
	 */
	private void deferViewBindings(Bundle savedInstanceState) {
		viewBindingsDeferred = true;
		deferredSavedInstanceState = savedInstanceState;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs only on the first onStart after onCreateDialog; the flag is cleared so later
		// restarts do not bind again.
		if (viewBindingsDeferred) {
			viewBindingsDeferred = false;
			// Dialog object has been instantiated at this point, and shown.
			bindViews(getDialog(), deferredSavedInstanceState);
			// Dropped once used, so the bundle is not held for the dialog's lifetime.
			deferredSavedInstanceState = null;
			// View objects are accessible at this point.
		}
	}

	// Called from onStart() when it is safe to access dialog view components.
	private void bindViews(Dialog dialog, Bundle savedInstanceState) {

		// Already bound to this dialog's views; onCreateDialog nulls userIdView to force a fresh
		// bind.
		if (userIdView != null) {
			return;
		}

		userIdView = dialog.findViewById(R.id.user_id);
		userIdLayoutView = dialog.findViewById(R.id.user_id_layout);
		passwordView = dialog.findViewById(R.id.password);
		passwordLayoutView = dialog.findViewById(R.id.password_layout);
		rememberPasswordView = dialog.findViewById(R.id.remember_password);

		// The keyboard's Send action on the password field submits the login; returning true marks
		// the action as handled.
		passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent ignore) {
				boolean rc = false;
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					submit();
					rc = true;
				}
				return rc;
			}
		});

		Button createAccountButton = dialog.findViewById(R.id.create_account);
		// Null when the inflated layout has no create_account view, so no handler is attached.
		if (createAccountButton != null) {
			createAccountButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onCreateAccount();
					submitted = true;
					// submitted is set before cancel(), so onCancel does not also report
					// onCancelLogin.
					getDialog().cancel();
				}
			});
		}

		// Fields are filled from the arguments only on first creation; when saved state exists,
		// the arguments are not applied.
		if (savedInstanceState == null)
			restoreStateBundle(getArguments());
	}

	/**
	 * Reads the bound views, so it is valid only after bindViews has run in onStart.
	 */
	private void onCreateAccount() {
		submitted = true;
		String userid = userIdView.getText().toString();
		String password = passwordView.getText().toString();
		boolean rememberPassword = rememberPasswordView.isChecked();
		getListener().onCreateAccount(userid, password, rememberPassword);
	}

	/**
	 * Like onCreateAccount, it needs bound views and sets submitted before notifying the listener.
	 */
	private void submit() {
		submitted = true;
		String userid = userIdView.getText().toString();
		String password = passwordView.getText().toString();
		boolean rememberPassword = rememberPasswordView.isChecked();
		getListener().onLogin(userid, password, rememberPassword);
	}

	@Override
	public void onResume() {

		// Checked on every resume, so the dialog is widened whenever it resumes in landscape.
		if (Utility.isLandscape(getContext()))
			forceWideDialog();

		super.onResume();
	}

	private void forceWideDialog() {
		// Try to force dialog to take up full width
		WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
		// Attributes are written back only when the width actually changes.
		if (lp.width != WindowManager.LayoutParams.MATCH_PARENT) {
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			getDialog().getWindow().setAttributes(lp);
		}
	}
}
