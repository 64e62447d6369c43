/*
 * Wraps the system DownloadManager. startDownload queues a file into a folder under external
 * storage and records the download id in shared preferences keyed by the save name; the other
 * methods turn that name back into an id, a query cursor and a short status word. The id is also
 * kept in lastDownload, which queryStatus reads, so it reflects whichever of startDownload or
 * getDownloadId ran last. getDownloadingCursor produces the cursor that statusMessage reads.
 */
package com.pelnotra;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class ManageDownload
{
    private final String manageDownloadPreference;
    
    private DownloadManager mgr = null;
    /**
     * -1 means no download is known; the same value is the default when a name has no stored id.
     */
    private long lastDownload = -1L;
    
    public ManageDownload(Context context)
    {
        manageDownloadPreference = "manageDownloadPreference";
        mgr = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }
    
    /**
     * Registered for download-complete broadcasts in startDownload.
     */
    BroadcastReceiver onComplete = new BroadcastReceiver()
    {
        public void onReceive(Context ctxt, Intent intent)
        {
        }
    };
    
    /** Enqueues the download and saves its id under the file name. */
    public void startDownload(Context context, String url, String nameOfFile, String saveFileName)
    {
        try
        {
            context.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            context.registerReceiver(onNotificationClick, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
            Uri uri = Uri.parse(url);
            // Makes sure the public downloads directory exists; the file itself goes to a folder
            // one level under the root of external storage, created next.
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
            File saveFolder = new File(Environment.getExternalStorageDirectory() + "/SolvoLix");
            saveFolder.mkdir();
            File saveFile = new File(Environment.getExternalStorageDirectory() + "/SolvoLix/" + saveFileName);
            // Rejects save names that resolve outside the SolvoLix folder, such as "../x.mp3".
            // The trailing separator also keeps a sibling like "SolvoLixX" from passing the
            // prefix test.
            if (!saveFile.getCanonicalPath().startsWith(saveFolder.getCanonicalPath() + File.separator))
            {
                throw new IllegalArgumentException("Invalid file name: " + saveFileName);
            }
            // Removes any earlier file at the target path so the download starts from an empty
            // destination.
            saveFile.delete();
            // Allows Wi-Fi or mobile data, roaming included, and uses the display name as both
            // title and description; enqueue returns the id every later lookup depends on.
            lastDownload = mgr.enqueue(new DownloadManager.Request(uri).setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE).setAllowedOverRoaming(true).setTitle(nameOfFile).setDescription(nameOfFile).setDestinationUri(Uri.fromFile(saveFile)));
            
            SharedPreferences sharedPref = context.getSharedPreferences(manageDownloadPreference, Activity.MODE_PRIVATE | Activity.MODE_MULTI_PROCESS);
            // Keyed by save name, so a second download to the same name overwrites the earlier id.
            sharedPref.edit().putLong(saveFileName, lastDownload).commit();
        }
        catch (Exception e)
        {
            // A rejected name or any other exception is only printed; no id is stored and
            // lastDownload keeps its old value.
            e.printStackTrace();
        }
    }
    
    /**
     * Returns -1 when no id was stored under the name, and overwrites lastDownload as a side
     * effect, which changes what queryStatus reports.
     */
    public long getDownloadId(Context context, String saveFileName)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(manageDownloadPreference, Activity.MODE_PRIVATE | Activity.MODE_MULTI_PROCESS);
        lastDownload = sharedPref.getLong(saveFileName, -1L);
        return lastDownload;
    }
    
    BroadcastReceiver onNotificationClick = new BroadcastReceiver()
    {
        public void onReceive(Context ctxt, Intent intent)
        {
        }
    };
    
    /**
     * Logs the columns of the lastDownload row and returns nothing; with lastDownload still -1 the
     * query matches no row.
     */
    public void queryStatus()
    {
        Cursor c = mgr.query(new DownloadManager.Query().setFilterById(lastDownload));
        
        // An empty cursor, for an unknown or removed download, has no row to log.
        if (c != null && c.moveToFirst())
        {
            Log.d(getClass().getName(), "COLUMN_ID: " + c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)));
            Log.d(getClass().getName(), "COLUMN_BYTES_DOWNLOADED_SO_FAR: " + c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
            Log.d(getClass().getName(), "COLUMN_LAST_MODIFIED_TIMESTAMP: " + c.getLong(c.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP)));
            Log.d(getClass().getName(), "COLUMN_LOCAL_URI: " + c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
            Log.d(getClass().getName(), "COLUMN_STATUS: " + c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)));
            Log.d(getClass().getName(), "COLUMN_REASON: " + c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON)));
        }
        if (c != null)
            c.close();
    }
    
    /**
     * Returns null when no id is stored or the query throws; otherwise closing the cursor falls to
     * the caller, as statusMessage leaves it open.
     */
    public Cursor getDownloadingCursor(Context context, String saveFileName)
    {
        long downloadId = getDownloadId(context, saveFileName);

        if (downloadId == -1)
        {
            return null;
        }
        
        Cursor c = null;
        try
        {
            c = mgr.query(new DownloadManager.Query().setFilterById(downloadId));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return c;
    }
    
    /**
     * Reads only the first row, so c must be non-null. Paused, pending and running all map to
     * "doing"; any other status, or no row for a removed download, leaves the default text.
     */
    public String statusMessage(Cursor c)
    {
        String msg = "noting";

        if (c.moveToFirst() == false)
            return msg;
        // For example a row with STATUS_SUCCESSFUL gives "done", and STATUS_PENDING gives "doing".
        switch (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)))
        {
        case DownloadManager.STATUS_FAILED:
            msg = "fail";
            break;
        
        case DownloadManager.STATUS_PAUSED:
        case DownloadManager.STATUS_PENDING:
            msg = "doing";
            break;
        
        case DownloadManager.STATUS_RUNNING:
            msg = "doing";
            break;
        
        case DownloadManager.STATUS_SUCCESSFUL:
            msg = "done";
            break;
        }

        return msg;
    }
    
    /**
     * Writes into the same preference file as the download ids, so for a given file name it
     * replaces the id that getDownloadId and getDownloadingCursor would use.
     */
    public void setDownloadStatus(Context context, String file, long code)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(manageDownloadPreference, Activity.MODE_PRIVATE | Activity.MODE_MULTI_PROCESS);
        sharedPref.edit().putLong(file, code).commit();
    }
}
