/*
 * Produces a per-device identifier string and keeps it in the static ID field. getID first returns
 * an OpenUDID value from shared preferences if one exists. Otherwise it hashes the Android ID with
 * getHash, or falls back to a random long that is hashed once and saved in its own prefs file. The
 * static context must be assigned before getID is first called.
 */
package games.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class DeviceID
{
	protected static final String PREFS_FILE = "device_id.xml";
	protected static final String PREFS_DEVICE_ID = "device_id";
	
	public static final String PREFS_OPENUDID_NAME = "openudid_prefs";
	public static final String PREF_OPENUDID_KEY = "openudid"; 

	/**
	 * Cached result; it stays null until getID takes the Android ID path or the device-prefs path.
	 */
	private static String ID = null;
	static Context context;

	static public String getID()
	{
		if(ID == null)
		{
			try
			{
				// Try to get OpenUDID from shared preferences.
				SharedPreferences prefs = context.getSharedPreferences(PREFS_OPENUDID_NAME, Context.MODE_PRIVATE);
				String UDID = prefs.getString(PREF_OPENUDID_KEY, null);
				if(UDID != null)
				{
					// Returned without being cached in ID, so each call reads these preferences
					// again while a value is stored.
					return UDID;
				}
			}
			catch(Exception e)
			{
				Log.d("DeviceID",e.getLocalizedMessage());
			}
			
			final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

			// Use the Android ID unless it's broken, in which case fallback
			// on a stored device id, unless it's not available, then fallback
			// on a random number which we store to a prefs file.
			if (!"9774d56d682e549c".equals(androidId) && androidId != null)
			{
				ID = getHash(androidId);
			}
			else
			{
				final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
				String deviceId = prefs.getString(PREFS_DEVICE_ID, null);
				if (deviceId != null)
				{
					// The stored value was hashed before it was saved, so it is used as is.
					ID = deviceId;
				}
				else
				{
					if(deviceId == null)
					{
						deviceId = String.valueOf(new Random().nextLong());
					}
					
					ID = getHash(deviceId);
					// apply writes asynchronously; later calls in this process use the cached ID
					// instead.
					prefs.edit().putString(PREFS_DEVICE_ID, ID).apply();
				}
			}
		}
		
		return ID;
	}

	public static String getHash(String stringToHash)
	{
		MessageDigest digest = null;
		try
		{
			digest = MessageDigest.getInstance("SHA-1");
		}
		catch (NoSuchAlgorithmException e1)
		{

			e1.printStackTrace();
		}

		byte[] result = null;
		try
		{
			result = digest.digest(stringToHash.getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{

			e.printStackTrace();
		}

		StringBuilder sb = new StringBuilder();
		for (byte b : result)
		{
			// Each byte becomes two uppercase hex digits, so SHA-1's 20 bytes give a 40-character
			// string.
			sb.append(String.format("%02X", b));
		}

		return sb.toString();
	}
}
