/*
 * Compound view holding a cast button whose image state follows the data model's target devices
 * and remote session. A tap opens a session control dialog or a device picker. setDataModel drops
 * the previous session subscription before adding a new one. Without prepare, the view subscribes
 * on attach and unsubscribes on detach; after prepare, the subscription lasts until unprepare.
 * prepare also supplies the FragmentManager that both dialogs need. The nested
 * CastToDialogFragment lists devices through an adapter that observes device additions and
 * removals until it is released.
 */
package com.daltevo.netplayer.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.daltevo.common.GlideHost;
import com.daltevo.common.NetworkHelper;
import com.daltevo.common.Utility;
import com.daltevo.media.ArtworkResource;
import com.daltevo.media.AvailableDevices;
import com.daltevo.media.DataModelFragment;
import com.daltevo.media.ResourceIconUrls;
import com.daltevo.netcaster.R;
import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.twoplayerservice.SmbDeviceInfo;
import com.daltevo.xcontrols.StateImageButton;

import java.util.ArrayList;

public class CastButton extends FrameLayout {

    private StateImageButton castButton;
    private DataModelFragment dataModel;
    private FragmentManager fragmentManager;
    private GlideHost glideHost;
    /**
     * Once true, attach and detach stop managing the data model subscription.
     */
    private boolean prepared;

    /**
     * Last value reported to hasRouteChangedListener; only setHasRoute changes it.
     */
    private boolean hasRoute;
    private HasRouteChangedListener hasRouteChangedListener;

    /**
     * Held in one field so the instance removed in setDataModel is the same one that was added.
     */
    private DataModelFragment.SessionStateListener sessionStateListener = new DataModelFragment.SessionStateListener() {


        @Override
        public void onSessionStateChanged() {
            refreshButtonState();
        }

        @Override
        public void onRouteAdded(ClientDeviceInfo route) {
            refreshButtonState();
        }

        @Override
        public void onRouteRemoved(ClientDeviceInfo route) {
            refreshButtonState();
        }
    };

    public CastButton(Context context) {
        super(context);
        init();
    }

    public CastButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CastButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Called by every constructor; inflates the content directly into this FrameLayout.
     */
    public void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View contentView = inflater.inflate(R.layout.cast_button_content, this, true);


        castButton = contentView.findViewById(R.id.cast_button_image_button);
        castButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(!prepared)
        {
            // Skipped in the layout editor so that preview rendering does not fetch the data
            // model.
            if(!isInEditMode()) {
                setDataModel(DataModelFragment.getInstance(getContext()));
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A prepared button keeps listening after detach until unprepare is called.
        if(!prepared) {
            setDataModel(null);
        }
        super.onDetachedFromWindow();
    }


    /**
     * Requires dataModel, which is set on attach or by prepare. Taps while a session is connecting
     * are ignored, and the method returns true in every case.
     */
    public boolean showDialog() {
        if (!dataModel.isRemoteSessionConnecting()) {
            if (dataModel.isRemoteSessionConnected()) {
                displayCastSessionDialog();
            } else {
                displaySelectCastToDialog();
            }
        }
        return true;
    }



    /**
     * Throws when prepare was never called, even if the view is attached, because attaching sets
     * dataModel but not fragmentManager.
     */
    private void displayCastSessionDialog() {
        if (fragmentManager != null) {
            new CastControlDialogFragment().show(fragmentManager, "CastingDlg");
        } else {
            throw new RuntimeException("Must call prepare()first.");
        }

    }

    /**
     * Checks in order: network first, then device count, and only then opens the picker, so with
     * no network the device count is never shown as the reason.
     */
    private void displaySelectCastToDialog() {

        if (fragmentManager != null) {

            if (!NetworkHelper.hasNetworkConnection(getContext())) {
                Utility.showErrorDialog(fragmentManager, getContext().getString(R.string.no_network_connection_error));
            } else if (dataModel.getTargetDevices().size() == 0) {
                Utility.showErrorDialog(fragmentManager, getContext().getString(R.string.no_devices_message));
            } else {
                new CastToDialogFragment().show(fragmentManager, "CastToDlg");
            }

        } else {
            throw new RuntimeException("Must call prepare()first.");
        }

    }


    /**
     * Sets prepared itself; the public overloads add a GlideHost bound to the same activity or
     * fragment.
     */
    private void prepare(FragmentManager fragmentmanager) {
        fragmentManager = fragmentmanager;
        setDataModel(DataModelFragment.getInstance(getContext()));
        prepared = true;
    }

    /**
     * Dialogs are shown through the activity's support fragment manager.
     */
    public void prepare(AppCompatActivity activity) {
        prepare(activity.getSupportFragmentManager());
        glideHost = new GlideHost(activity, DataModelFragment.getInstance(getContext()));
        prepared = true;
    }

    /**
     * Dialogs become children of the given fragment.
     */
    public void prepare(Fragment fragment) {
        prepare(fragment.getChildFragmentManager());
        glideHost = new GlideHost(fragment, DataModelFragment.getInstance(getContext()));
        prepared = true;
    }

    /**
     * A null argument only unsubscribes; a non-null model is refreshed at once so the button shows
     * the current state without waiting for an event.
     */
    private void setDataModel(DataModelFragment dataModel) {

        if (this.dataModel != null) {
            this.dataModel.removeSessionStateListener(sessionStateListener);
        }

        this.dataModel = dataModel;
        if (this.dataModel != null) {
            this.dataModel.addSessionStateListener(sessionStateListener);
            refreshButtonState();
        }


    }

    /**
     * State 0 means no target devices, 1 devices available, 2 connecting and 3 connected.
     * Connected is tested last, so it wins if both flags are set: with 2 devices and both flags
     * true, the state is 3. hasRoute is true whenever at least one target device exists.
     */
    private void refreshButtonState() {
        castButton.setVisibility(View.VISIBLE);
        int state = 0;
        boolean newHasRoute = false;
        if (dataModel != null && dataModel.getTargetDevices().size() != 0) {
            newHasRoute = true;
            state = 1;
            if (dataModel.isRemoteSessionConnecting()){
                state = 2;
            }
            if (dataModel.isRemoteSessionConnected()){
                state = 3;
            }
        }
        castButton.setState(state);
        setHasRoute(newHasRoute);
    }

    /**
     * Only drops the subscription; prepared stays true, so a later attach does not subscribe
     * again.
     */
    public void unprepare() {
        setDataModel(null);
    }

    public void setHasRouteChangedListener(HasRouteChangedListener listener) {
        hasRouteChangedListener = listener;
    }

    public boolean hasRoute() {
        return hasRoute;
    }


    /**
     * Notifies the listener only when the value actually flips.
     */
    private void setHasRoute(boolean hasRoute) {
        if (hasRoute != this.hasRoute) {
            this.hasRoute = hasRoute;
            if (hasRouteChangedListener != null) {
                hasRouteChangedListener.onHasRouteChanged(this.hasRoute);
            }
        }
    }

    public interface HasRouteChangedListener {
        void onHasRouteChanged(boolean hasRoute);
    }

    public static class CastToDialogFragment extends DialogFragment {

        private MyAdapter myAdapter;

        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppTheme_Dialog);
            builder.setTitle(R.string.cast_to_dialog_title);

            // Releases any adapter left from an earlier onCreateDialog so its device observer is
            // removed before a new one registers.
            if (myAdapter != null) {
                myAdapter.release();
                myAdapter = null;
            }

            myAdapter = new MyAdapter(getContext(), this);

            return builder.setAdapter(myAdapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Reads the tapped device before releaseAdapter clears myAdapter.
                    ClientDeviceInfo routeInfo = myAdapter.getItem(which);
                    DataModelFragment.getInstance(getContext()).setOutputDevice(routeInfo,true);
                    releaseAdapter();
                }
            }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    releaseAdapter();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    myAdapter.release();
                }
            }).create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);  // first
            releaseAdapter();
        }


        /**
         * The null check and clearing let the click, dismiss and cancel paths all call this while
         * each adapter unregisters through here at most once.
         */
        private void releaseAdapter() {
            if (myAdapter != null) {
                myAdapter.release();
                myAdapter = null;
            }

        }


        @Override
        public void onDismiss(final DialogInterface dialog) {
            super.onDismiss(dialog);
            releaseAdapter();
        }

        /**
         * Starts empty and fills only from UPnP add and remove callbacks; SMB callbacks are
         * ignored. getCount and getItem read the local items list, and getView inflates its own
         * row, so the -1 layout id passed to super is never used.
         */
        private class MyAdapter extends ArrayAdapter<ClientDeviceInfo> implements AvailableDevices.DeviceListObserver {


            ArrayList<ClientDeviceInfo> items = new ArrayList<>();
            private final DataModelFragment dataModel;
            private final Fragment dialogFragment;
            private final GlideHost glideHost;

            public MyAdapter(Context context, Fragment dialogFragment) {
                super(context, -1);
                dataModel = DataModelFragment.getInstance(getContext());
                this.glideHost = new GlideHost(dialogFragment, dataModel);
                this.dialogFragment = dialogFragment;
                dataModel.addTargetDeviceObserver(this);
            }

            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                    convertView = inflater.inflate(R.layout.item_cast_to_device, parent, false);
                }
                TextView textView = convertView.findViewById(R.id.text_view);
                ImageView imageView = convertView.findViewById(R.id.image_view);
                ClientDeviceInfo routeInfo = getItem(position);
                textView.setText(routeInfo.getFriendlyName());
                // The device's own icon resource is overwritten by the kind check below; only
                // isMediaRouterDevice decides the icon.
                ArtworkResource artworkResource = routeInfo.getIconResource();
                if (routeInfo.isMediaRouterDevice()) {
                    artworkResource = ResourceIconUrls.IC_TV_BLACK_24DP;
                } else {
                    artworkResource = ResourceIconUrls.IC_UPNP_DEVICE;
                }

                // Resource icon URLs map to a drawable id; any other artwork is loaded from its
                // URL through Glide.
                if (ResourceIconUrls.isResourceIconUrl(artworkResource)) {
                    int resId = ResourceIconUrls.getResourceId(artworkResource);
                    imageView.setImageResource(resId);
                } else {
                    glideHost.with()
                            .load(artworkResource.getUrl())
                            .into(imageView);
                }
                return convertView;
            }

            @Override
            public ClientDeviceInfo getItem(int position) {
                return items.get(position);
            }


            @Override
            public void onSmbDeviceAdded(String key, SmbDeviceInfo deviceInfo) {

            }

            @Override
            public void onSmbDeviceRemoved(String key) {

            }

            @Override
            public void onUpnpDeviceAdded(String deviceId, ClientDeviceInfo deviceInfo) {
                items.add(deviceInfo);
                notifyDataSetChanged();
            }

            /**
             * Removes only the first item whose device id equals key and then stops; an unknown
             * key leaves the list unchanged.
             */
            @Override
            public void onUpnpDeviceRemoved(String key) {
                for (int i = 0; i < items.size(); i++) {
                    String deviceId = items.get(i).getDeviceId();
                    if (deviceId.equals(key)) {
                        items.remove(i);
                        notifyDataSetChanged();
                        break;
                    }
                }
            }

            @Override
            public void onDevicesChanged() {
            }

            /**
             * Stops observing device changes but keeps the current items.
             */
            public void release() {
                dataModel.removeTargetDeviceObserver(this);
            }
        }
    }

}
