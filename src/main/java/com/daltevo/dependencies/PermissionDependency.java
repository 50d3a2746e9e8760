/*
 * A startup step that makes sure a set of runtime permissions is granted, first by showing a
 * prompt dialog and then by making the system permission request. onStartTask checks the
 * permissions and, if any is missing, shows the dialog and leaves the step pending. The host must
 * call onPromptDialogComplete when the dialog finishes and forward onRequestPermissionsResult,
 * which ends the step as complete or failed. The step's state is saved and restored through the
 * base class, so a restored step that is already prompting does not prompt again.
 */
package com.daltevo.dependencies;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.daltevo.common.Utility;

import java.util.ArrayList;

public abstract class PermissionDependency extends StartupDependency {
    private final int ridPrompt;
    private final FragmentActivity mActivity;
    private final int dialogCompletionRequestCode;

    private int requestCode;
    private State state = State.Init;
    private String[] mPermissions;
    private String[] requestedPermissions;

    public PermissionDependency(FragmentActivity activity, int ridPrompt, int dialogCompletionRequestCode, String[] permissionsToRequest) {
        super(activity);
        this.ridPrompt = ridPrompt;
        mActivity = activity;
        mPermissions = permissionsToRequest;
        this.dialogCompletionRequestCode = dialogCompletionRequestCode;
    }
    @Override
    protected boolean onStartTask(int requestCode) {
        // The code is kept for the later permission request in onPromptDialogComplete.
        this.requestCode = requestCode;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Returning true once Complete, and false while a dialog or request is outstanding,
            // stops repeated or restored starts from prompting twice.
            if (state== State.Complete)
                return true;

            if (state == State.PromptingForPermissions) {
                return false;
            }
            if (state == State.DialogShown) {
                return false;
            }

            boolean permissionsNeeded = false;
            for (int i = 0; i < mPermissions.length; ++i) {
                if (ContextCompat.checkSelfPermission(mActivity, mPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    permissionsNeeded = true;
                    break;
                }
            }

            if (permissionsNeeded == false) {
                // nothing needs to be asked for.
                return true;
            }
            else {
                state = State.DialogShown;
                Utility.AlertDialogFragment.show(mActivity.getSupportFragmentManager(), mActivity.getString(ridPrompt), dialogCompletionRequestCode);
                return false;
            }
        }
        else {
            // pre-6.0 automatically granted permission
            return true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // The state is stored as an ordinal, so reordering State changes what a saved bundle
        // restores to, and a bundle without the key restores Init.
        bundle.putInt("state", state.ordinal());
        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        state = State.values()[bundle.getInt("state")];
        super.onRestoreInstanceState(bundle);
    }

    public void onPromptDialogComplete() {
        state = State.PromptingForPermissions;
        mActivity.requestPermissions(mPermissions, requestCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, which Android delivers when the request is interrupted, counts as
        // failure, and the subclass is told through onCancelled.
        if (grantResults == null || grantResults.length == 0) {
            setFailed();
            onCancelled();
            return;
        }

        ArrayList<String> notGranted = null;
        // Collects the permissions whose result is neither granted nor denied. Those are requested
        // again, and if there are none the step completes.
        for (int i = 0; i < grantResults.length; ++i) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED &&
                grantResults[i] != PackageManager.PERMISSION_DENIED)
            {
                if (notGranted == null) {
                    notGranted = new ArrayList<>();
                }
                notGranted.add(permissions[i]);
            }
        }
        if (notGranted == null) {
            state = State.Complete;
            // setComplete takes effect here because the base state is still checking from the
            // onStartTask call that returned false.
            setComplete();
        }
        else {
            requestedPermissions = new String[notGranted.size()];
            requestedPermissions = notGranted.toArray(requestedPermissions);
            mActivity.requestPermissions(requestedPermissions, requestCode);
        }
    }

    protected abstract void onCancelled();

    private enum State {
        Init,
        DialogShown,
        PromptingForPermissions,
        Complete
    }
}
