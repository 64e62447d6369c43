/*
 * Fetches a play list from a server over HTTP and caches the raw response text in shared
 * preferences, where getPlayList reads it back. loadPlayListData skips the network when a
 * non-blank cached value exists and no reload is asked for. Both methods open the same preference
 * file and read the same key, so a successful load is what getPlayList later returns.
 */
package com.pelnotra;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class LoadAllServerData
{
    /**
     * Used both as the preference file name and as the key inside that file, so the load and read
     * paths agree only while these stay the same value.
     */
    private final String playListPreference;
    
    public LoadAllServerData()
    {
        playListPreference = "playListPreference";
    }
    
    /**
     * Returns true only when a fresh response was fetched and stored; false covers both a kept
     * cache and a failed fetch. The network read happens on the calling thread.
     */
    @SuppressWarnings("deprecation")
    public boolean loadPlayListData(Context context, boolean shouldLoadThePlayListAgain)
    {
        try
        {
            SharedPreferences sharedPref = context.getSharedPreferences(playListPreference, Activity.MODE_PRIVATE | Activity.MODE_MULTI_PROCESS);
            if (shouldLoadThePlayListAgain == false)
            {
                String data = sharedPref.getString(playListPreference, null);
                // A blank cached string counts as absent, so whitespace-only data leads to a fresh
                // fetch rather than an early return.
                if (data != null && data.trim().length() != 0)
                {
                    Log.println(Log.ASSERT, "Log", data);
                    return false;
                }
            }
            
            // Only the last package segment picks the server folder, e.g. "com.torlania.maaLuxmi"
            // gives ".../SolvoLix/maaLuxmi/PlayList.php"; a name without dots is used whole.
            String packageNames[] = context.getPackageName().split("\\.");

            String targetURL = "http://music-server.example/SolvoLix/" + packageNames[packageNames.length - 1] + "/PlayList.php";

            URL url = new URL(targetURL);
            HttpURLConnection cn = (HttpURLConnection) url.openConnection();
            // A POST with no body written; redirects are not followed, and caches are bypassed so
            // each call reaches the server.
            cn.setDoOutput(true);
            cn.setDoInput(true);
            cn.setInstanceFollowRedirects(false);
            cn.setRequestMethod("POST");
            cn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            cn.setRequestProperty("charset", "utf-8");
            cn.setUseCaches(false);
            
            // The server sends UTF-8, so names outside ASCII arrive whole.
            InputStreamReader rd = new InputStreamReader(cn.getInputStream(), "UTF-8");
            String resLine = "";
            int character;
            // Reads one character at a time until end of stream; an empty body stores an empty
            // string, which later reads treat as no data.
            while ((character = rd.read()) != -1)
            {
                resLine += ((char) character);
            }
            rd.close();
            cn.disconnect();
            
            Log.println(Log.ASSERT, "log", "Data: " + resLine);
            // commit writes synchronously, so the new value is persisted before true is returned.
            sharedPref.edit().putString(playListPreference, resLine).commit();
            
            return true;
        }
        catch (Exception ex)
        {
            // Any failure, such as a network error or a 4xx or 5xx response making getInputStream
            // throw, ends at return false with the earlier cache untouched.
            ex.printStackTrace();
        }
        
        return false;
    }
    
    /**
     * Only reads the cache and never fetches; returns null when nothing non-blank is stored.
     */
    public String getPlayList(Context context)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(playListPreference, Activity.MODE_PRIVATE | Activity.MODE_MULTI_PROCESS);
        String data = sharedPref.getString(playListPreference, null);
        if (data != null && data.trim().length() != 0)
        {
            return data;
        }
        else
        {
            return null;
        }
    }
}
