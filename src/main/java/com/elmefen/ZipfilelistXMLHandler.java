/*
 * Fetches the list of zip files to precache for one sid. The two-argument update builds a request
 * URL with the device, screen, timestamp and an identifier, and passes it to updateByURL from the
 * base handler. The XML reply is parsed into a PcRoot that holds ZIP entries, each carrying only
 * its text value.
 */
package com.elmefen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Fetches and parses the list of zip files to precache.
 */
public final class ZipfilelistXMLHandler extends SimpleBasedHandler<ZipfilelistXMLHandler.PcRoot> {
	
    /**
     * Always throws, because the feed needs a context and a sid; callers must use the two-argument
     * overload.
     */
    @Override
    public PcRoot update() throws Exception {
        throw new ParameterNeededException();
    }

    PcRoot update(Context context, String sid) throws Exception {
       
    	Config.LogDebug("zipfilelistXMLHandler", "XML Data Feed Start");
    	AdRootAndAdjxml<PcRoot> adrootAndAdjxml = super.updateByURL(PcRoot.class, context, getFeedURL(context, sid).toString());
        PcRoot result = adrootAndAdjxml.getAdrootValue();
      
        Config.LogDebug("zipfilelistXMLHandler", "XML Stream Completed resulte: " + result.toString());
         
        return result;
    }
    
    /**
     * Builds the feed xml data URL
     * @param context
     * @param sid
     * @return
     */
    private Uri getFeedURL(Context context, String sid) 
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Uri.Builder builder =
                Uri.parse(Config.URL_PRECACHE)
                        .buildUpon();
        builder.appendQueryParameter("sids", sid);
        builder.appendQueryParameter("banner_sdk", "4.0");
        builder.appendQueryParameter("platform", "Android");
        builder.appendQueryParameter("osversion", android.os.Build.VERSION.RELEASE);
        builder.appendQueryParameter("deviceModel", String.format("%s(%s) %s", android.os.Build.BRAND, android.os.Build.MANUFACTURER, android.os.Build.MODEL));
       
        // Uses the raw default display size in pixels, width first, for example "1080x1920".
        builder.appendQueryParameter("screensize", String.format("%dx%d", display.getWidth(), display.getHeight()));

        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyyMMddHHmmss");
        // The timestamp uses the device's local time zone in the yyyyMMddHHmmss pattern.
        builder.appendQueryParameter("ts",
                    sdf.format(new Date()));

        String uuid = "";
        String cname = "";
       // The telephony service is queried only when Commons.foundReadPhoneState is true; any
       // exception leaves uuid and cname empty.
       if (Commons.foundReadPhoneState) {
        try {
            TelephonyManager manager = 
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            uuid = manager.getDeviceId()==null?"":manager.getDeviceId();
            
            cname = manager.getNetworkOperatorName();
        } catch (Exception e) {
        	Config.LogDebug("permission", "error: " + e);
        }
       }
       
        // An id that is empty or made only of zeros, or the literal "null" when network state
        // access was found, is replaced by the wlan0 MAC address, or by the eth0 one if wlan0
        // gives nothing.
        if (uuid.replaceAll("0", "").equals("") || 
        	(uuid.equals("null") && Commons.foundAccessNetworkState)) {
        	// Fall back to the MAC address.
        	uuid = CommonXMLHandler.getMACAddress("wlan0");
        	if (uuid.equals("")) {
        		uuid = CommonXMLHandler.getMACAddress("eth0");
        	}
        }
        builder.appendQueryParameter("uuid", uuid);
        
       
       
        builder.appendQueryParameter("carrierName", cname);
        
        
        Config.LogDebug("zipfilelistXMLHandler", "XML Data URL: " + builder.toString());
        return builder.build();
    }

@TargetApi(Build.VERSION_CODES.M)	
private void requestPhoneStatePermission(Context context) {
        try {
                Activity activity = (Activity) context;
                activity.requestPermissions(new String[] {android.Manifest.permission.READ_PHONE_STATE}, 1 );
        } catch (Exception e) {
        	Config.LogDebug("permission", "problem requesting permission: " + e);
        }
}

	/**
	 * Root of the returned xml data.
	 */
	@Root(name="zips", strict=false)
	final static class PcRoot implements Serializable {

		// There is only a value in element zip
		@ElementList(name="zip", type = ZIP.class, inline = true, required = false)
		ArrayList<ZIP> zips;
		
		public ArrayList<ZIP> getZips()
		{
			return zips;
		}
		
	}

	@Root(name="zip")
	final static class ZIP 
	{
		// only value element
		@Text(required = false)
		String value;
		
		public String getValue()
		{
			return value;
		}
	}

	
}
