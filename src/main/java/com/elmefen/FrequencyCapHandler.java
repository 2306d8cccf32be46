package com.elmefen;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

/**
 * Per-slot impression counts, stored as "<xored timestamp>_<count>_<fc_dura>" under the banner id
 * in the preferences file for each slot.
 */
public class FrequencyCapHandler {

	public static int key = 59823483;

	//Update the frequency cap
	public static void update(Context context, String sid, String bannerid, int fc_dura){
		SharedPreferences freqCapPref = context.getSharedPreferences("pixel_freqCap_encrypt_" + sid, Context.MODE_PRIVATE);
		save(freqCapPref, bannerid, load(freqCapPref, bannerid, fc_dura) + 1, fc_dura);
	}


	//Load the frequency cap data in specific the slot.
	public static String loadAll(Context context, String sid){
		SharedPreferences freqCapPref = context.getSharedPreferences("pixel_freqCap_encrypt_" + sid, Context.MODE_PRIVATE);
		Map<String, ?> freqCapDataMap = freqCapPref.getAll();
		String dataString = "";
		for (String key : freqCapDataMap.keySet()){
			String freqCapDataString = (String) freqCapDataMap.get(key);
			String[] freqCapData = freqCapDataString.split("_");

			// The loop variable key shadows the static field only here; encrypt still uses the
			// field.
			freqCapData[0] = encrypt(freqCapData[0]);
			//fc_dura
			int duration = 0;
			if (freqCapData.length >= 3){
				duration = Integer.parseInt(freqCapData[2]);
			}
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				Calendar cal = Calendar.getInstance();
				Calendar cal2 = Calendar.getInstance();
				cal2.setTime(sdf.parse(freqCapData[0]));
				cal.add(Calendar.SECOND, duration * (-1));
				//If the current time after the duration time, The record is deprecated.
				if (duration > 0 && !cal.after(cal2)){
					dataString += key+","+freqCapData[1]+"|";
				}

			}catch (ParseException ex) {
				ex.printStackTrace();
			}
		}
		return dataString;
	}

	//Write to the frequency cap
	public static void save(SharedPreferences freqCapPref, String bannerid, int count, int fc_dura){
		SharedPreferences.Editor freqEditor = freqCapPref.edit();
		String freqCapDataString = freqCapPref.getString(bannerid, "");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		Calendar cal = Calendar.getInstance();
		//The default date

		String timeencrypt = encrypt(sdf.format(cal.getTime())) + "";
		Calendar cal2 = Calendar.getInstance();
		if (!freqCapDataString.equals("")){
			String[] freqCapData = freqCapDataString.split("_");
			String timeUncrypt = encrypt(freqCapData[0]);

			//fc_dura
			int duration = 0;
			if (freqCapData.length >= 3){
				duration = Integer.parseInt(freqCapData[2]);
			}

			try {
				cal2.setTime(sdf.parse(timeUncrypt));
				cal.add(Calendar.SECOND, duration * (-1));
				//If the current time after the duration time and time equal to the last time, The record is deprecated and save the default date.
				if (duration == fc_dura && !cal.after(cal2)){
					timeencrypt = freqCapData[0];
				}

			}catch (ParseException ex) {
				ex.printStackTrace();
			}
		}

		freqEditor.putString(bannerid, timeencrypt + "_" + count + "_" + fc_dura);
		Config.LogDebug("FrequencyCapHandler", "Save Preferences bannerid:"+bannerid + " count:" + count + " date:" + encrypt(timeencrypt) + " fc_dura:"+fc_dura);
		freqEditor.commit();

	}

	//Load the frequency cap
	public static int load(SharedPreferences freqCapPref, String bannerid, int fc_dura){

		String freqCapDataString = freqCapPref.getString(bannerid, "");
		if (freqCapDataString.equals("")){
			return 0;
		}

		String[] freqCapData = freqCapDataString.split("_");

		freqCapData[0] = encrypt(freqCapData[0]);

		//fc_dura
		int duration = 0;
		if (freqCapData.length >= 3){
			duration = Integer.parseInt(freqCapData[2]);
		}

		int countrecord = 0;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			Calendar cal = Calendar.getInstance();
			Calendar cal2 = Calendar.getInstance();
			cal2.setTime(sdf.parse(freqCapData[0]));

			cal.add(Calendar.SECOND, duration * (-1));

			//If the current time after the duration time and time equal to the last time, The record is deprecated.
			if (duration == fc_dura && !cal.after(cal2)){
				countrecord = Integer.parseInt(freqCapData[1]);
			}
			
		}catch (ParseException ex) {
            ex.printStackTrace();
        }
		return countrecord;
	}

	public static String encrypt(String v){
		// XOR with the same key twice gives back the value, so this both encodes and decodes.
		// Non-numeric input throws NumberFormatException.
		return (Long.parseLong(v) ^ key) + "";
	}
}
