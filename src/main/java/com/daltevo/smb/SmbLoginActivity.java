/*
 * Dialog-style activity that asks for SMB credentials for one server UUID and path. It checks them
 * with SmbProvider.verifyPassword on an AsyncTask, and on success stores them in
 * SmbPasswordRegistry and returns RESULT_OK. Callers start it either through a PendingIntent or
 * with startActivityForResult from a Fragment. Both put the UUID and path into extras as strings,
 * which onCreate parses. The started flag, set in onStart and cleared in onStop, keeps the
 * background result from touching the UI or finishing while the activity is stopped.
 */
package com.daltevo.smb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.daltevo.common.ProtectedPasswordBehavior;
import com.daltevo.netcaster.R;

import java.util.UUID;

public class SmbLoginActivity extends AppCompatActivity {

    private String callingPackage;

    /**
     * This is a fixed request code. With FLAG_CANCEL_CURRENT, a new pending intent for this
     * activity cancels and replaces any earlier one, so only the latest path and UUID stay live.
     */
    private static final int DUMMY_REQUEST_CODE = 91;

    private static final String TAG = "SmbLogin";
    private SmbPasswordRegistry passwordRegistry;

    boolean started;
    private static final String REQUESTING_PACKAGE_EXTRA = ".com.daltevo.package";
    private static final String DOCUMENT_PATH_EXTRA = ".com.daltevo.smb_path";
    private static final String SERVER_UUID_EXTRA = ".com.daltevo.smb_uuid";


    public SmbLoginActivity() {

    }

    /**
     * FLAG_IMMUTABLE stops whoever holds the PendingIntent from filling in or changing the extras.
     */
    public static PendingIntent getPendingIntent(Context context, UUID serverUuid, SmbPath smbPath, String extraCallingPackage) {
        Intent intent = new Intent(context, SmbLoginActivity.class);
        intent.putExtra(SERVER_UUID_EXTRA, serverUuid.toString());
        intent.putExtra(DOCUMENT_PATH_EXTRA, smbPath.toString());
        return PendingIntent.getActivity(
                context,
                DUMMY_REQUEST_CODE,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    /**
     * The result comes back to the fragment's onActivityResult with requestCode. It is RESULT_OK
     * only after the credentials were verified and stored.
     */
    public static void launchForResult (Fragment fragment, UUID serverUuid, SmbPath filePath, int requestCode)
    {
        Intent intent = new Intent(fragment.getContext(), SmbLoginActivity.class);

        intent.putExtra(DOCUMENT_PATH_EXTRA, filePath.toString());
        intent.putExtra(SERVER_UUID_EXTRA, serverUuid.toString());
        fragment.startActivityForResult(intent, requestCode);
    }



    private EditText userIdEditText;
    private EditText domainEditText;
    private EditText passwordEditText;
    private CheckBox savePasswordCheckbox;
    private TextView errorIndictator;
    private SmbPath smbPath;
    private UUID serverUid;
    private ProtectedPasswordBehavior protectedPasswordBehavior;


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Set first so that a back press, a finish on a bad extra, or any exit other than a
        // successful verify reports cancellation.
        setResult(RESULT_CANCELED);

        passwordRegistry  = SmbPasswordRegistry.getInstance(this);

        setContentView(R.layout.activity_smb_share);
        // Sizes the window after setContentView: the computed width and a content-fitted height.
        getWindow().setLayout(calculateWidth(),ViewGroup.LayoutParams.WRAP_CONTENT);


        Intent intent = this.getIntent();


        userIdEditText = (EditText)this.findViewById(R.id.user_id);
        passwordEditText = (EditText)this.findViewById(R.id.password);

        savePasswordCheckbox = (CheckBox) findViewById(R.id.save_password);
        errorIndictator = (TextView)findViewById(R.id.error_indicator);

        this.callingPackage = intent.getStringExtra(REQUESTING_PACKAGE_EXTRA);

        // An exception while parsing the path closes the activity at once with RESULT_CANCELED,
        // and nothing below runs.
        try {
            this.smbPath = SmbPath.parse(intent.getStringExtra(DOCUMENT_PATH_EXTRA));
        } catch (Exception ex){
            Log.e(TAG,"Invalid smb path: " + intent.getStringExtra(DOCUMENT_PATH_EXTRA));
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // UUID.fromString throws on malformed text, which likewise cancels and finishes.
        try {
            this.serverUid = UUID.fromString(intent.getStringExtra(SERVER_UUID_EXTRA));
        } catch (Exception ex){
            Log.e(TAG,"Invalid smb path: " + smbPath.toString());
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ((TextView)this.findViewById(R.id.path_name)).setText(String.format(getString(R.string.for_path_1smbpath), smbPath.toString()));
        setTitle(getString(R.string.sign_in_dlg_title));


        setRoundCornerBackground();


        protectedPasswordBehavior = new ProtectedPasswordBehavior();
        // Passing savedInstanceState lets the behavior take back the state it wrote in saveState.
        protectedPasswordBehavior.attach((TextInputLayout)findViewById(R.id.password_layout),savedInstanceState);

        // The form is prefilled from the registry only on a first launch. After recreation, the
        // restored views and password behavior keep the user's edits.
        if (savedInstanceState == null) {
            SmbPasswordRegistry.PasswordEntry pe = passwordRegistry.getPassword(this.serverUid, this.smbPath,false);
            if (pe != null) {

                this.userIdEditText.setText(pe.getUserId());
                if (this.domainEditText != null) {
                    this.domainEditText.setText(pe.getDomain());
                }
                this.protectedPasswordBehavior.setPassword(pe.getPassword());
                this.savePasswordCheckbox.setChecked(pe.isSavePassword());
            }
        }


        this.findViewById(R.id.cancel_button).setOnClickListener(
                (view) -> onCancel()
        );
        this.findViewById(R.id.ok_button).setOnClickListener(
                (view) -> onOk()
        );

    }

    /**
     * Width is 85% then 95% of the screen width, capped at 80% of 600dp. On a 1080px screen at
     * density 3: 1080*85/100 = 918, 918*95/100 = 872.1 → 872, and the cap is 1440, so the width is
     * 872. On a 2560px screen at density 2: 2176 → 2067, which exceeds the cap of 960, so the
     * width is 960.
     */
    private int calculateWidth()
    {
        final int MAX_WIDTH_DP = 600;
        int maxWidthPixels = (int) (this.getResources().getDisplayMetrics().density * (float)MAX_WIDTH_DP *8 / 10);

        int screenWidth = this.getResources().getDisplayMetrics().widthPixels;
        // The first step is int division before widening to double. The second step runs in double
        // and is truncated by the cast.
        double width = screenWidth * 85 / 100;
        width = width * 95/100;
        int result = (int)width;
        if (result > maxWidthPixels)
        {
            result = maxWidthPixels;
        }
        return result;
    }


    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both save overloads forward to the password behavior, so its state lands in the same
        // bundle that onCreate later hands to attach.
        protectedPasswordBehavior.saveState(outState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState, @NonNull PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        protectedPasswordBehavior.saveState(outState);

    }

    private void setRoundCornerBackground()
    {
        getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.round_corner_dlg,getTheme()));
    }

    /**
     * Reads the fields on the UI thread before the task starts, so the background work uses a
     * snapshot of the form. The domain used for verification and storage is the empty string.
     */
    private void onOk()
    {
        String userId = userIdEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        boolean savePassword = savePasswordCheckbox.isChecked();
        Context context = this.getApplicationContext();

        new AsyncTask<Void,Void,Void>(){
            private Exception exceptionResult;
            private UUID deviceUuid;

            @Override
            protected Void doInBackground(Void[] param)
            {
                // Runs off the UI thread. Any exception from verifyPassword is kept rather than
                // thrown, so onPostExecute can show its message.
                SmbProvider provider = SmbProvider.getCurrentInstance(context);
                try {
                    // The stored entry is keyed by the UUID that verifyPassword returns, not by
                    // serverUid from the intent.
                    deviceUuid = provider.verifyPassword(
                            new AuthenticationContext(userId,password.toCharArray(),""),
                            smbPath
                    );
                } catch (Exception e) {
                    exceptionResult = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result)
            {
                // If the activity is stopped when the task ends, the result is dropped: nothing is
                // saved and the activity does not finish.
                if (!started) return;
                if (exceptionResult == null) {
                    SmbPasswordRegistry.PasswordEntry entry = new SmbPasswordRegistry.PasswordEntry(
                            deviceUuid,
                            smbPath,
                            userId,password,"",savePassword
                    );

                    // The save-password choice travels inside the entry, leaving it to the
                    // registry what to persist.
                    passwordRegistry.addPassword(entry);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // On failure the dialog stays open and shows the exception message, so the
                    // user can correct the input and press OK again.
                    errorIndictator.setText(exceptionResult.getMessage());
                    errorIndictator.setVisibility(View.VISIBLE);
                }
            }
        }.execute();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Marks the activity as able to take the verification result; onStop clears it before the
        // superclass stops.
        this.started =  true;
    }
    @Override
    protected void onStop()
    {
        this.started = false;
        super.onStop();
    }

    /**
     * Reports cancellation explicitly and closes without touching the registry.
     */
    private void onCancel()
    {
        setResult(RESULT_CANCELED);
        finish();
    }
}
