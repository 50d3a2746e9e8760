/*
 * Represents one device the app can browse or play to, built from a parsed UPnP description, the
 * local device, a Cast device or a MediaRouter route, and passed between components as a
 * Parcelable. The device ID carries a prefix naming its source ("upnp:", "chromecast:",
 * "mediaRouter:" or the fixed "$localDevice$"), and the is* checks and getMediaRouterDeviceId read
 * that prefix back. Only the UPnP constructor fills the ServiceInfo array, which getServiceInfo
 * and getServiceUrl search by service type. writeToParcel and CREATOR must handle the fields in
 * the same order. Fixed model URLs, user-agent prefixes and device-type prefixes are compared to
 * recognise particular products.
 */
package com.daltevo.twoplayerservice;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.images.WebImage;
import com.daltevo.media.ArtworkResource;
import com.daltevo.media.LocalMediaItemProvider;
import com.daltevo.media.ResourceIconUrls;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.OkHttpClientInstance;
import com.daltevo.upnp.UpnpDeviceDescription;
import com.daltevo.upnp.UpnpServiceDescription;

import java.text.Collator;
import java.util.Comparator;

public class ClientDeviceInfo implements Parcelable {

    /**
     * One UPnP service: its type URN plus its control, SCPD and event-subscription URLs. The
     * fields are package-private so the UPnP constructor and CREATOR can fill them directly.
     */
    public static class ServiceInfo {
        String serviceType;
        String serviceUrl;
        String scpdUrl;
        String eventSubUrl;
        public String getServiceType(){
            return serviceType;
        }
        public String getServiceUrl(){
            return serviceUrl;
        }
        public String getScpdUrl(){
            return scpdUrl;
        }
        public String getEventSubUrl(){
            return eventSubUrl;
        }
    }

    /**
     * The ID is "upnp:" plus the UDN. There is one ServiceInfo per service description, in the
     * same order, so a device with no services gets an empty array.
     */
    public ClientDeviceInfo(UpnpDeviceDescription deviceDescription){
        this.deviceID = "upnp:" + deviceDescription.getUDN();
        // Calling this instance check from the constructor works because it reads only its
        // argument, not any field of the object being built.
        if (isWindows10UpnpMediaRenderer(deviceDescription)) {
            this.friendlyName = rewriteWindows10RendererName(deviceDescription.getFriendlyName());
        } else {
            this.friendlyName = deviceDescription.getFriendlyName();
        }
        this.userAgent = deviceDescription.getUserAgent();
        this.manufacturer = deviceDescription.getManufacturer();
        this.manufacturerUrl = deviceDescription.getManufacturerURL();
        this.modelName = deviceDescription.getModelName();
        this.modelNumber = deviceDescription.getModelNumber();
        this.urlBase  = deviceDescription.getURLBase();
        this.iconResource = deviceDescription.getIconResource(160);
        this.modelUrl = deviceDescription.getModelURL();

        UpnpServiceDescription serviceDescriptions[] = deviceDescription.getServiceDescriptions();
        this.serviceInfos = new ServiceInfo[serviceDescriptions.length];
        for (int i = 0; i < serviceInfos.length; ++i) {
            ServiceInfo serviceInfo = new ServiceInfo();
            serviceInfo.serviceType = serviceDescriptions[i].getServiceType();
            serviceInfo.serviceUrl = serviceDescriptions[i].getControlURL();
            serviceInfo.scpdUrl = serviceDescriptions[i].getScpdURL();
            serviceInfo.eventSubUrl = serviceDescriptions[i].getEventSubURL();
            serviceInfos[i] = serviceInfo;
        }
    }

    /**
     * Moves the text inside the last parentheses to the front. For example, "Living Room (TV)"
     * becomes "TV (Living Room)". A name without both '(' and ')' is returned unchanged.
     */
    private static String rewriteWindows10RendererName(String prettyName) {
        int startPostfix = prettyName.lastIndexOf('(');
        int endPostfix = prettyName.lastIndexOf(')');

        if (startPostfix != -1 && endPostfix != -1) {
            String postfix = prettyName.substring(startPostfix+1, endPostfix);
            int startPrefix = startPostfix;
            // Walks back over spaces before '(' so that the prefix keeps no trailing blanks. In
            // the example, index 12 steps back to 11 and the prefix is "Living Room".
            while (startPrefix > 0 && prettyName.charAt(startPrefix-1) == ' ')
                --startPrefix;
            String prefix = prettyName.substring(0, startPrefix);
            prettyName = postfix + " (" + prefix + ")";
        }
        return prettyName;
    }

    public boolean isWDTvLive() {
        return this.modelUrl != null && WDTVLIVE_MODEL_URL.contentEquals(this.modelUrl);
    }

    public boolean isMediaRouterDevice() {
        return deviceID.startsWith(MEDIA_ROUTER_DEVICE_PREFIX);
    }

    /**
     * Null-safe form for a raw ID string; it returns false on null instead of throwing.
     */
    public static boolean isMediaRouterDevice(String udn) {
        return udn != null && udn.startsWith(MEDIA_ROUTER_DEVICE_PREFIX);
    }

    public boolean isMediaPlayerDevice() {
        return getModelUrl() != null && MEDIACENTER_MODEL_URL.contentEquals(getModelUrl());
    }

    public boolean isGalaxyTabServer() {
        return getModelUrl() != null && GALAXY_TAB_SERVER_MODEL_URL.contentEquals(getModelUrl());
    }


    /**
     * Built once and cached in a static field, so the context is used only on the first call.
     * Manufacturer, URL base and services stay null, and writeToParcel writes -1 for the missing
     * service array.
     */
    public static ClientDeviceInfo getLocalDeviceInfo(Context context) {
        if (sLocalDeviceInfoForRemoteUse == null) {
            String deviceName = Build.MODEL;

            ClientDeviceInfo device = new ClientDeviceInfo();
            device.deviceID = "$localDevice$";
            device.friendlyName = context.getString(R.string.local_device_display_name);
            device.userAgent = OkHttpClientInstance.getUserAgentString(context);
            device.modelName = deviceName;
            device.iconResource = LocalMediaItemProvider.getLocalDeviceIconUrl(context);
            device.modelUrl = "local://./";
            sLocalDeviceInfoForRemoteUse = device;
        }
        return sLocalDeviceInfoForRemoteUse;
    }

    /**
     * Asks for a 160x160 icon. Any exception while turning it into an artwork resource falls back
     * to the stock cast icon, including a null icon, where getUrl throws. modelUrl is then set to
     * the icon URL, so for Cast devices the model-URL checks compare against that URL.
     */
    public static ClientDeviceInfo makeCastDevice(Context context, CastDevice castDevice) {
        ClientDeviceInfo device = new ClientDeviceInfo();
        device.deviceID = CHROMECAST_DEVICE_PREFIX + castDevice.getDeviceId();
        device.friendlyName = castDevice.getFriendlyName();
        device.modelName = castDevice.getModelName();
        WebImage webImage= castDevice.getIcon(160, 160);
        try {
            device.iconResource = ArtworkResource.fromWebUrl(context, webImage.getUrl(), ArtworkResource.Type.Small);
        } catch (Exception e) {
            device.iconResource = ResourceIconUrls.CAST_DEVICE_ICON;
        }
        device.modelUrl = device.iconResource.getUrl();
        return device;
    }

    public String getDeviceId() {
        return deviceID;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
    public String getUserAgent() { return userAgent; }

    /**
     * Returns modelName, not the deviceFriendlyName field. The comparator uses it as its
     * tie-breaker.
     */
    public String getDeviceFriendlyName() {
        return modelName;
    }
    public ArtworkResource getIconResource() { return iconResource; }
    public String getModelUrl() { return modelUrl; }

    /**
     * Builds a "upnp" URI whose authority is the device ID. appendPath encodes pathReference as a
     * single path segment.
     */
    public String makeUpnpUrl(String pathReference) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("upnp")
                .authority(getDeviceId())
                .appendPath(pathReference);
        return builder.build().toString();
    }

    public Uri getDeviceUri() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("upnp")
                .authority(getDeviceId());
        return builder.build();
    }

    /**
     * Both the ID and urlBase are "mediaRouter:" plus the route ID. If the route has no icon URI,
     * or loading it throws, the icon falls back to the stock TV icon. modelUrl records the route
     * provider's component name. No services are set, so serviceInfos stays null.
     */
    public static ClientDeviceInfo createMediaRouteDeviceInfo(Context context, MediaRouter.RouteInfo routeInfo) {
        ClientDeviceInfo device = new ClientDeviceInfo();
        device.deviceID = MEDIA_ROUTER_DEVICE_PREFIX + routeInfo.getId();
        if (routeInfo.getIconUri() != null) {
            try {
                device.iconResource = ArtworkResource.fromWebUrl(context, routeInfo.getIconUri(), ArtworkResource.Type.Small);
            } catch (Exception e) {
                // ignore...we'll get the default icon
            }
        }
        if (device.iconResource == null) {
            device.iconResource = ResourceIconUrls.IC_TV_BLACK_24DP;
        }

        device.modelUrl = "mediaRoute:" + routeInfo.getProvider().getComponentName();
        device.friendlyName = routeInfo.getName();
        device.modelName = "MediaRoute";
        device.manufacturer = "Unknown";
        device.manufacturerUrl = "Unknown";
        device.modelNumber = "Unknown";
        device.urlBase = MEDIA_ROUTER_DEVICE_PREFIX + routeInfo.getId();
        return device;
    }

    /**
     * getMediaRouterDeviceId returns null for devices from other sources, so equals(null) makes
     * this false for them.
     */
    public boolean isMediaRoute(MediaRouter.RouteInfo route) {
        String deviceId = getMediaRouterDeviceId();
        if (route.getId().equals(deviceId))
            return true;
        return false;
    }

    /**
     * Strips the prefix. For example, "mediaRouter:abc" gives "abc"; a device without the prefix
     * gives null.
     */
    public String getMediaRouterDeviceId() {
        if (isMediaRouterDevice())
            return deviceID.substring(MEDIA_ROUTER_DEVICE_PREFIX.length());
        return null;
    }

    /**
     * Matches by prefix and returns the first hit in array order. A versionless type such as
     * "urn:schemas-upnp-org:service:AVTransport:" therefore matches any version of that service.
     * Returns null when nothing matches.
     */
    public ServiceInfo getServiceInfo(String serviceType) {
        for (ServiceInfo serviceInfo : serviceInfos) {
            if (serviceInfo.serviceType.startsWith(serviceType)) {
                return serviceInfo;
            }
        }
        return null;
    }

    public ServiceInfo[] getServiceInfo() {
        return serviceInfos;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order of writes here is the order CREATOR reads in, so adding a field means changing
     * both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceID);
        dest.writeString(friendlyName);
        dest.writeString(userAgent);
        dest.writeString(deviceFriendlyName);
        dest.writeParcelable(iconResource, 0);
        dest.writeString(modelUrl);

        dest.writeString(manufacturer);
        dest.writeString(manufacturerUrl);
        dest.writeString(modelName);
        dest.writeString(modelNumber);
        dest.writeString(urlBase);

        if (serviceInfos != null) {
            dest.writeInt(serviceInfos.length);
            for (int i = 0; i < serviceInfos.length; i++) {
                dest.writeString(serviceInfos[i].serviceType);
                dest.writeString(serviceInfos[i].serviceUrl);
                dest.writeString(serviceInfos[i].scpdUrl);
                dest.writeString(serviceInfos[i].eventSubUrl);
            }
        } else {
            // -1 marks a null service array, which keeps it apart from an empty array (count 0)
            // when reading back.
            dest.writeInt(-1);
        }
    }

    public String getUrlBase() {
        return urlBase;
    }

    /**
     * Unlike getServiceInfo(String), this needs an exact type match and returns only the control
     * URL.
     */
    public String getServiceUrl(String serviceType) {
        for (ServiceInfo si : serviceInfos) {
            if (serviceType.equals(si.serviceType))
                return si.serviceUrl;
        }
        return null;
    }

    /**
     * Each call makes a new comparator with its own Collator for the default locale. PRIMARY
     * strength ignores case and accent differences, so "tv" and "TV" sort as equal on the first
     * key.
     */
    public static Comparator<ClientDeviceInfo> getComparator() {
        return new Comparator<ClientDeviceInfo>() {

            private Collator collator = Collator.getInstance();
            {
                collator.setStrength(Collator.PRIMARY);
            }

            @Override
            public int compare(ClientDeviceInfo lhs, ClientDeviceInfo rhs) {
                int result = collator.compare(lhs.getFriendlyName(), rhs.getFriendlyName());
                if (result != 0)
                    return result;
                // Names that are equal at primary strength are ordered by model name.
                return collator.compare(lhs.getDeviceFriendlyName(), rhs.getDeviceFriendlyName());
            }
        };
    }

    public boolean isLocalDevice() { return this.deviceID.equals("$localDevice$"); }
    /**
     * Roku matches by model-URL prefix, while the Fritz, Tizzbird and Philips checks need an exact
     * URL.
     */
    public boolean isRokuSoundbridge() { return this.getModelUrl() != null && this.getModelUrl().startsWith(ROKU_SOUNDBRIDGE_MODEL_URL); }
    public boolean isFritzRepeater() { return this.getModelUrl() != null && this.getModelUrl().equals(FRITZ_WLAN_REPEATER_NG_MODEL_URL); }
    public boolean isTizzbird() { return this.getModelUrl() != null && this.getModelUrl().equals(TIZZBIRD_MODEL_URL); }
    /**
     * A Philips model URL alone is not enough; the model name must also be exactly "NP".
     */
    public boolean isPhilipsStreamium() { return this.getModelUrl() != null && this.getModelUrl().equals(PHILIPS_STREAMIUM_MODEL_URL)
            && this.getDeviceFriendlyName() != null && this.getDeviceFriendlyName().equals("NP"); }
    public boolean isWindows10Server() { return this.userAgent != null && this.userAgent.startsWith(WINDOWS_10_USER_AGENT); }
    /**
     * Both the user agent and the device type are checked by prefix. The device-type prefix leaves
     * out the version number, so MediaRenderer:1, :2 and so on all match.
     */
    public boolean isWindows10UpnpMediaRenderer(UpnpDeviceDescription description) {
        return description.getUserAgent() != null && description.getUserAgent().startsWith(WINDOWS_10_USER_AGENT)
                && description.getDeviceType() != null && description.getDeviceType().startsWith(UPNP_MEDIA_RENDERER_DEVICE_TYPE);
    }

    /**
     * Package-private so other classes in this package can build or recognise IDs with these
     * prefixes.
     */
    static final String CHROMECAST_DEVICE_PREFIX = "chromecast:";
    static final String MEDIA_ROUTER_DEVICE_PREFIX = "mediaRouter:";
    private static final String WDTVLIVE_MODEL_URL = "http://www.wdtvlive.com/";
    private static final String MEDIACENTER_MODEL_URL = "http://go.microsoft.com/fwlink/?LinkId=105926";
    private static final String ROKU_SOUNDBRIDGE_MODEL_URL = "http://www.rokulabs.com/products/soundbridge";
    private static final String GALAXY_TAB_SERVER_MODEL_URL = "http://www.sec.co.kr";

    private static final String FRITZ_WLAN_REPEATER_NG_MODEL_URL = "http://fritz.repeater";

    private static final String TIZZBIRD_MODEL_URL = "http://www.tizzbird.com";

    // Philips Streamium
    private static final String PHILIPS_STREAMIUM_MODEL_URL = "http://www.philips.com";

    private static final String WINDOWS_10_USER_AGENT = "Microsoft-Windows/10.0 UPnP/";
    private static final String UPNP_MEDIA_RENDERER_DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:";

    private String deviceID;
    private String friendlyName;
    private String userAgent;
    /**
     * Carried through the parcel only; getDeviceFriendlyName reads modelName instead.
     */
    private String deviceFriendlyName;
    private ArtworkResource iconResource;
    private String modelUrl;
    private String manufacturer;
    private String manufacturerUrl;
    private String modelName;
    private String modelNumber;
    private String urlBase;
    /**
     * Stays null for devices built by the factory methods; only the UPnP constructor and CREATOR
     * assign it.
     */
    ServiceInfo[] serviceInfos;

    /**
     * Reads fields in the order writeToParcel writes them. ArtworkResource's class loader is
     * passed so the icon can be unparcelled.
     */
    public static Parcelable.Creator<ClientDeviceInfo> CREATOR =
            new Parcelable.Creator<ClientDeviceInfo>() {
                public ClientDeviceInfo createFromParcel(Parcel source) {
                    ClientDeviceInfo device = new ClientDeviceInfo();
                    device.deviceID = source.readString();
                    device.friendlyName = source.readString();
                    device.userAgent = source.readString();
                    device.deviceFriendlyName = source.readString();
                    device.iconResource = source.readParcelable(ArtworkResource.class.getClassLoader());
                    device.modelUrl = source.readString();
                    device.manufacturer = source.readString();
                    device.manufacturerUrl = source.readString();
                    device.modelName = source.readString();
                    device.modelNumber = source.readString();
                    device.urlBase = source.readString();
                    int count = source.readInt();
                    // A count of -1 leaves serviceInfos null, matching a null array on the writing
                    // side.
                    if (count != -1) {
                        device.serviceInfos = new ServiceInfo[count];
                        for (int i = 0; i < device.serviceInfos.length; i++) {
                            ServiceInfo si = new ServiceInfo();
                            si.serviceType = source.readString();
                            si.serviceUrl = source.readString();
                            si.scpdUrl = source.readString();
                            si.eventSubUrl = source.readString();
                            device.serviceInfos[i] = si;
                        }
                    }

                    return device;
                }

                public ClientDeviceInfo[] newArray(int size) {
                    return new ClientDeviceInfo[size];
                }
            };

    /**
     * Cache filled by getLocalDeviceInfo on its first call.
     */
    private static ClientDeviceInfo sLocalDeviceInfoForRemoteUse;

    /**
     * Used by the factories and CREATOR; every field starts null and the caller fills in what its
     * source provides.
     */
    private ClientDeviceInfo() { }
}
