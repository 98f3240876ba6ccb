/*
 * Writes and reads string values in named private SharedPreferences files, opening the file on
 * each call. Both setters commit synchronously, and the int overload stores the decimal text, so
 * it reads back as a string such as "42". A missing key reads as an empty string, or as the
 * caller's default in the four-argument getter.
 */
package com.telririo.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreUtils {
	
	public static void setSharePre(Context context, String sharePreName,
			String key, String value) {
		SharedPreferences share = context.getSharedPreferences(sharePreName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = share.edit();
		edit.putString(key, value);
		// commit blocks until the write finishes and reports success as a boolean.
		edit.commit();
	}

	public static void setSharePre(Context context, String sharePreName,
			String key, int value) {
		SharedPreferences share = context.getSharedPreferences(sharePreName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = share.edit();
		// Stored as a string so that both getters, which use getString, can read it back.
		edit.putString(key, String.valueOf(value));
		edit.commit();
	}
	public static String getSharePre(Context context, String sharePreName,String key)
	{
		SharedPreferences share = context.getSharedPreferences(sharePreName,
				 Context.MODE_PRIVATE);
		return share.getString(key, "");
	}
	public static String getSharePre(Context context, String sharePreName,String key,String def)
	{
		SharedPreferences share = context.getSharedPreferences(sharePreName,
				 Context.MODE_PRIVATE);
		return share.getString(key, def);
	}
}
