/*
 * Requests one ad from the ad server and maps the XML reply onto AdRoot, a tree of banner,
 * expanded-content and tracker fields read by the Simple XML framework. The no-argument update
 * always throws, so callers use update(context, appId). That method builds the request in
 * getFeedURL, hands it to the inherited updateByURL, and rejects replies with a zero banner id.
 * getFeedURL gathers screen metrics, build and network details, a timestamp, frequency-cap data
 * and a device identifier. The identifier comes from getADID when the manifest allows it;
 * otherwise it comes from the telephony device id or from a MAC address read by getMACAddress.
 */
package com.elmefen;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import java.io.IOException;
import java.io.Serializable;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public final class CommonXMLHandler extends SimpleBasedHandler<CommonXMLHandler.AdRoot> {

    /**
     * strict=false lets the parser skip reply elements that have no matching field. Every element
     * here is optional except tracker.
     */
    @Root(name = "ad", strict = false)
    public static final class AdRoot implements Serializable {
        /**
         * Creative metadata for one ad. Primitive fields missing from the XML keep their Java
         * defaults, so a reply without bannerid leaves it 0, which update rejects.
         */
        public static final class Banner implements Serializable {
            enum ContentType {
                bannerad, splashad, crazyad, audioad, videoad, overlayad, nativevideoad, UNKNOWN
            }

            /**
             * Looks up banner_type by exact, case-sensitive enum name. A null field or an
             * unmatched string makes valueOf throw; the message is logged and UNKNOWN is returned.
             * For example, "bannerad" yields bannerad, while "BannerAd" yields UNKNOWN.
             */
            ContentType getBannerType() {
                ContentType ret = null;
                try {
                    ret = ContentType.valueOf(banner_type);
                } catch (Exception ex) {
                    Config.LogDebug(getClass().getName(), ex.getMessage());
                }
                if (ret == null) {
                    ret = ContentType.UNKNOWN;
                }
                return ret;
            }

            @Element(required = false)
            public String banner_type;
            @Element(required = false)
            public String banner_content_type;
            @Element(required = false)
            public String banner_content_zip;
            @Element(required = false)
            public String banner_content_url;
            @Element(required = false)
            public int bannerid;
            @Element(required = false)
            public short banner_width;
            @Element(required = false)
            public short banner_height;
            @Element(required = false)
            public int autodismiss;
            @Element(required = false)
            public int mraid;
            @Element(required = false)
            public String adalignment;
            @Element(required = false)
            public String transition_style;
            @Element(required = false)
            public int fc_dura;
            @Element(required = false)
            public String user_interaction;
            @Element(required = false)
            public String close_button;
            @Element(required = false)
            public String channel;
            @Element(required = false)
            public String space_tag;
            @Element(required = false)
            public String app_name;
            @Element(required = false)
            public String advertiser_name;
            @Element(required = false)
            public String campaign_name;
            @Element(required = false)
            public String banner_name;
            @Element(required = false)
            public String order_name;
            @Element(required = false)
            public String order_category;
            @Element(required = false)
            public String order_subcategory;
            /**
             * Stays false when the reply has no isCached element.
             */
            @Element(required = false)
            public boolean isCached = false;

        }

        /**
         * Target content of the ad, classified by getExpendedContentType, with its own cache flag.
         */
        public static final class ExpendedContent implements Serializable {
            enum ContentType {
                internal, external, phonelink, media, video, internal_splash, UNKNOWN
            }

            /**
             * Rewrites three older names on the field itself before the lookup, so later calls and
             * other readers see the new name; for example, "weblink" becomes "external". A null
             * field throws at the first equals and ends as UNKNOWN, as does any name not in the
             * enum.
             */
            ContentType getExpendedContentType() {
                ContentType ret = null;

                // map legacy content type names onto the current ones
                try {
                    if (expended_content_type.equals("internal_crazy")) {
                        expended_content_type = "internal";
                    }
                    if (expended_content_type.equals("weblink")) {
                        expended_content_type = "external";
                    }
                    if (expended_content_type.equals("audio")) {
                        expended_content_type = "media";
                    }
                    ret = ContentType.valueOf(expended_content_type);
                } catch (Exception ex) {
                    Config.LogDebug(getClass().getName(), ex.getMessage());
                }
                if (ret == null) {
                    ret = ContentType.UNKNOWN;
                }
                return ret;
            }

            @Element(required = false)
            public String expended_content_type;
            @Element(required = false)
            public String expended_content_url;
            @Element(required = false)
            public String expended_content_zip;
            @Element(required = false)
            public boolean isCached = false;
        }

        /**
         * Tracking URLs for view, viewability, click, activity and third-party reporting; each one
         * is optional inside the tracker element.
         */
        static final class Tracker implements Serializable {
            @Element(required = false)
            public String view_tracker_url;
            @Element(required = false)
            public String viewability_tracker_url;

            @Element(required = false)
            public String click_tracker_url;
            @Element(required = false)
            public String activity_tracker_url;
            @Element(required = false)
            public String thirdparty_url;
            @Element(required = false)
            public String comscore_url;
        }

        /**
         * The one required element: a reply without tracker fails to parse, and the exception
         * leaves update.
         */
        @Element
        public Tracker tracker;
        @Element(required = false)
        public Banner banner = null;
        /**
         * Package-private, unlike banner, so only code in com.elmefen reads it directly.
         */
        @Element(required = false)
        ExpendedContent expended_content = null;
    }


    /**
     * Always throws, because building the feed URL needs a Context and an app id; use the
     * two-argument overload instead.
     */
    @Override
    public AdRoot update()
            throws Exception {
        throw new ParameterNeededException();
    }

    /**
     * Fetches and parses the feed, then rejects a reply whose bannerid is 0. This also covers a
     * missing bannerid, since the int defaults to 0. A reply without a banner element leaves
     * banner null, so the dereference in the log line throws and the call fails.
     */
    AdRootAndAdjxml<AdRoot> update(Context context, String appId)
            throws Exception {
        Config.LogDebug("CommonXMLHandler", "XML Data Feed Start");
        AdRootAndAdjxml<AdRoot> adrootAndAdjxml = super.updateByURL(AdRoot.class, context, getFeedURL(context, appId)
                .toString());
        AdRoot result = adrootAndAdjxml.getAdrootValue();
        Config.LogDebug("CommonXMLHandler", "XML Stream Completed Banner ID: " + result.banner.bannerid);
        if (result.banner.bannerid == 0) {
            throw new Exception("Zero Banner ID");
        }

        return adrootAndAdjxml;
    }

    /**
     * Builds the GET request on top of Config.URL_ADJXML. Uri.Builder encodes each value, and
     * parameters appear in the URL in the order they are appended.
     */
    private Uri getFeedURL(Context context, String appid) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Fills dm with the default display's size in pixels, used for screensize; for example,
        // 1080 by 1920 gives "1080x1920".
        display.getMetrics(dm);
        // setup the url
        String baseUrl = Config.URL_ADJXML;
        Uri.Builder build = Uri.parse(baseUrl).buildUpon();
        build.appendQueryParameter("sid", appid);
        build.appendQueryParameter("banner_sdk", Config.VERSION());
        build.appendQueryParameter("platform", "Android");
        build.appendQueryParameter("osversion", android.os.Build.VERSION.RELEASE);
        // Formatted as brand, manufacturer in parentheses, then model, e.g. "Brand(Maker) Model".
        build.appendQueryParameter("deviceModel", String.format("%s(%s) %s", android.os.Build.BRAND,
                android.os.Build.MANUFACTURER,
                android.os.Build.MODEL));
        build.appendQueryParameter("screensize", String.format("%dx%d", dm.widthPixels, dm.heightPixels));
        build.appendQueryParameter("camera", Commons.cameraAccessInManifest + "");
        build.appendQueryParameter("microphone", Commons.recordAudioInManifest + "");
        build.appendQueryParameter("wifi", Commons.checkConnectedToWifi(context) + "");
        build.appendQueryParameter("gps", Commons.gpsLocation);
        // for the timestamp
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        build.appendQueryParameter("ts", df.format(new Date()));
        build.appendQueryParameter("fc", FrequencyCapHandler.loadAll(context, appid));

        //for the device identification
        String uuid = "";
        String cname = "";
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // The device id is read only when Commons.foundReadPhoneState is set. An exception from
        // getDeviceId is logged and leaves uuid empty.
        if (Commons.foundReadPhoneState) {
            try {
                uuid = (telephonyManager.getDeviceId()) == null ? "" : telephonyManager.getDeviceId();//imei
            } catch (Exception e) {
                Config.LogDebug("permission", "error: " + e);
            }

        }
        //carrier name
        cname = telephonyManager.getNetworkOperatorName();

        // When the manifest flag allows it, the advertising id replaces any device id. Otherwise a
        // device id that is empty or made only of zeros, or the text "null" while
        // Commons.foundAccessNetworkState is set, is replaced by the wlan0 MAC. The eth0 MAC is
        // used if wlan0 gave an empty result.
        if (EnableADID(context)) {
            uuid = getADID(context);
            Log.v("uuid ADID:", uuid);
        } else {
            if (uuid.replaceAll("0", "").equals("") || (uuid.equals("null") && Commons.foundAccessNetworkState)) {
                uuid = getMACAddress("wlan0");
                if (uuid.equals(""))
                    uuid = getMACAddress("eth0");
            }

            Log.v("uuid MAC:", uuid);
        }

        build.appendQueryParameter("uuid", uuid);
        build.appendQueryParameter("carrierName", cname);
        // getADID returns this same zero string both when tracking is limited and when no
        // advertising info was obtained, so either case sends limit_ad_tracking=1. A MAC or device
        // id sends 0.
        if (uuid.equals("00000000000000000000000000000000")) {
            build.appendQueryParameter("limit_ad_tracking", "1");
        } else {
            build.appendQueryParameter("limit_ad_tracking", "0");
        }


        // Expects "width" and "height" keys; a missing key appends the text "null" as the
        // parameter value.
        HashMap<String, Integer> dpWidthHeight = Commons.getDpHeightWidth(context);
        build.appendQueryParameter("dpwidth", dpWidthHeight.get("width") + "");
        build.appendQueryParameter("dpheight", dpWidthHeight.get("height") + "");

        build.appendQueryParameter("tablet", Commons.isTabletDevice(context) + "");
        Config.LogDebug("isTabletDevice", "is tablet? = " + Commons.isTabletDevice(context));
        Config.LogDebug("isTabletDevice", "dpwidth = " + dpWidthHeight.get("width"));
        Config.LogDebug("isTabletDevice", "dpheight = " + dpWidthHeight.get("height"));


        Config.LogDebug("CommonXMLHandler", "XML Data URL: " + build.toString());
        return build.build();
    }

    /**
     * Asks for READ_PHONE_STATE with request code 1. A context that is not an Activity fails the
     * cast, which is caught and logged. The user's answer arrives in the Activity's
     * onRequestPermissionsResult, not here.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestPhoneStatePermission(Context context) {
        try {
            Activity activity = (Activity) context;
            activity.requestPermissions(new String[] {Manifest.permission.READ_PHONE_STATE},
                    1);
        } catch (Exception e) {
            Config.LogDebug("permission", "problem requesting permission: " + e);
        }
    }


    /**
     * Scans the network interfaces, keeping those named interfaceName (ignoring case), or all of
     * them when it is null. Each match overwrites macaddress, so the last one wins, and no match
     * returns "". Bytes become two upper-case hex digits joined by colons, then the whole string
     * is lower-cased: bytes 0x02, 0x1A give "02:1a". A match with no hardware address returns ""
     * at once, and any exception returns "getMACAddressError".
     */
    @SuppressLint("NewApi")
    public static String getMACAddress(String interfaceName) {
        String macaddress = "";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (interfaceName != null) {
                    if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
                }
                byte[] mac = intf.getHardwareAddress();
                if (mac == null) return "";
                StringBuilder buf = new StringBuilder();
                for (int idx = 0; idx < mac.length; idx++)
                    buf.append(String.format("%02X:", mac[idx]));
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                macaddress = buf.toString().toLowerCase();
            }
            return macaddress;
        } catch (Exception ex) {
            return "getMACAddressError";
        }
    }

    /**
     * Blocking call into Google Play services. On the main thread the client throws
     * IllegalStateException, which is caught here, so call it from a background thread. Any caught
     * failure leaves adInfo null. The real id is returned only when info was obtained and
     * limit-ad-tracking is off; otherwise the zero string is returned.
     */
    public String getADID(final Context context) {
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());


        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            // Encountered a recoverable error connecting to Google Play services.
            e.printStackTrace();

        } catch (GooglePlayServicesNotAvailableException e) {
            // Google Play services is not available entirely.
            e.printStackTrace();
        } catch (IOException e) {
            // Unrecoverable error connecting to Google Play services (e.g.,
            // the old version of the service doesn't support getting AdvertisingId).
            e.printStackTrace();
        }
        if (adInfo != null) {

            if (!adInfo.isLimitAdTrackingEnabled()) {
                return adInfo.getId();
            } else
                return "00000000000000000000000000000000";

        } else {
            return "00000000000000000000000000000000";
        }
    }

    /**
     * Reads the boolean manifest meta-data key PixelSDKEnableADID and defaults to true in three
     * cases: the key is absent, the package lookup fails, or there is no meta-data bundle, since a
     * null metaData raises the caught NullPointerException. The context must be an Activity
     * because the cast runs before the try.
     */
    private Boolean EnableADID(Context context) {
        final Activity activity = (Activity) context;
        ApplicationInfo ai = null;
        try {
            ai = context.getPackageManager().getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            return bundle.getBoolean("PixelSDKEnableADID", true);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return true;
        } catch (NullPointerException e) {
            return true;
        }

    }
}
