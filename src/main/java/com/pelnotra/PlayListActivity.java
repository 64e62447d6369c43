package com.pelnotra;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.library.CommonFunctions;
import com.android.library.SuperActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import solvoLix.base.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the server play list. Each row downloads one song into the SolvoLix folder on external
 * storage. Checked rows make up the shared MusicService.playList, which is kept in shared
 * preferences between runs.
 */
public class PlayListActivity extends SuperActivity {

	/**
	 * Name of the preference file. Each key is a song's file path and each value is its song name.
	 */
	private final static String slectedSongsListPreference = "slectedSongsListPreference";
	
	private LinearLayout serverListView;
	private MusicService musicService;
	private ImageView playListViewImg;
	private ImageView playPauseViewImg;
	private TextView songNameViewTxt;
	private View notificationLayout;
	private View appIconViewImg;
	
	private AdView adView;
	private InterstitialAd interstitial;
	/**
	 * Shared by every instance of this screen. onPause shows the interstitial only while
	 * interstitialCounter/3 is 0: starting at 2, the first pause shows it and raises the counter to
	 * 3, so later pauses skip it.
	 */
	private static int interstitialCounter=2;
	/** Set when a fetch brought no play list, so the next call offers the retry button. */
	private boolean fetchFailed;
	/** True from onResume to onPause: the wait for the music service goes on only meanwhile. */
	private volatile boolean resumed;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.playlist);

		// Look up the AdView as a resource and load a request.
	    adView = this.findViewById(R.id.adView);
	    // The emulator is registered as a test device so it receives test ads.
	    AdRequest adRequest = new AdRequest.Builder()
	    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
	    .build();
	    adView.loadAd(adRequest);

	    // A failure while setting up the interstitial is only logged, so the screen still opens.
	    try
	    {
	    
		    // Prepare an Interstitial Ad
		    interstitial = new InterstitialAd(this);
		    interstitial.setAdUnitId(getString(R.string.interstitial_ads_id));
		    
		    // Begin loading your interstitial.
		    //Request For Interstitial Ad
		    adRequest = new AdRequest.Builder().build();
		    interstitial.loadAd(adRequest);
	
	    }catch(Exception e){
	    	e.printStackTrace();
	    }

	    //load the preference list to the PlayList
	    loadPlayListFromPreference(this);
	    
	    // The play list was loaded from preferences before any row is built, so the checkbox
	    // states and playButtonCheck below see the saved selection.
	    notificationLayout = findViewById(R.id.notificationLayout);
		playPauseViewImg = findViewById(R.id.playPauseViewImg); 
		playListViewImg = findViewById(R.id.playListViewImg);
		songNameViewTxt = findViewById(R.id.songTitleViewTxt);	
		appIconViewImg = findViewById(R.id.appIconViewImg);
		
		// On this screen the notification bar keeps only the song title and play/pause.
		findViewById(R.id.closeViewImg).setVisibility(View.GONE);
		appIconViewImg.setVisibility(View.GONE);
		playListViewImg.setVisibility(View.GONE);
		
		serverListView = findViewById(R.id.serverListLayout);
		
		LoadAllServerData loadAllServerData = new LoadAllServerData();
		
		String playListStr = loadAllServerData.getPlayList(this);
		
		//handle download songs list to show both downloaded and downloading
		handlePlayData(playListStr);
		
		playButtonCheck();
	}
	
	/**
	 * A list string rebuilds the rows. Null with a network fetches on a worker thread and
	 * re-enters here on the UI thread. Null without a network, or after a fetch that brought no
	 * list, turns the waiting button into a retry that calls this again with null, so the network
	 * is checked anew.
	 */
	private void handlePlayData(String playListStr) {
		
		if(activity.isFinishing()==false)
		if(playListStr != null)
		{
			// Clearing also removes the waiting button and its progress bar, which the other
			// branches look up inside this layout.
			serverListView.removeAllViews();
			showServerContentList(playListStr);
		}else if(CommonFunctions.isNetworkAvailable(this) && fetchFailed == false)
		{
			Button serverContentWaitingViewTxt = serverListView.findViewById(R.id.serverContentWaitingViewTxt);
			serverContentWaitingViewTxt.setText("Please wait, Fetching the content from the server.");
			serverContentWaitingViewTxt.setClickable(false);
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					LoadAllServerData loadAllServerData = new LoadAllServerData();
					loadAllServerData.loadPlayListData(activity,false);
					final String playListStr = loadAllServerData.getPlayList(activity);
					
					if(activity.isFinishing()==false)
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							
							fetchFailed = playListStr == null;
							handlePlayData(playListStr);
						}
					});
					
				}
			}).start();
			
		}else{
			Button serverContentWaitingViewTxt = serverListView.findViewById(R.id.serverContentWaitingViewTxt);
			serverContentWaitingViewTxt.setText(R.string.internet_not_available);
			serverContentWaitingViewTxt.setClickable(true);
			
			serverContentWaitingViewTxt.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					fetchFailed = false;
					handlePlayData(null);
				}
			});
			
			serverListView.findViewById(R.id.serverContentWaitingViewProgressBar).setVisibility(View.GONE);
		}
		
	}

	/**
	 * Builds one row per entry of the "records" array, each read from "name", "file" and "url". A
	 * parse error is logged and stops adding rows, but rows added before it stay.
	 */
	private void showServerContentList(String playList){
		
		try{
			JSONObject jsonObject = new JSONObject(playList);
			
			JSONArray jsonArray = jsonObject.getJSONArray("records");
			
			final ServerMusicData[] serverMusicData = new ServerMusicData[jsonArray.length()];
			
			for (int i = 0; i < jsonArray.length(); i++) {
				
				// Copied into a final local so this row's listeners use this row's record.
				final int index = i;
				
				JSONObject dataOb = jsonArray.getJSONObject(i);
				
				serverMusicData[i] = new ServerMusicData();
				serverMusicData[i].songName = dataOb.getString("name");
				serverMusicData[i].fileName = dataOb.getString("file");
				serverMusicData[i].url = dataOb.getString("url");
				
				final ManageDownload downloadManager = new ManageDownload(this);
				
				LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View serverDownloadRow = layoutInflater.inflate(R.layout.server_download_row, null);
				
				final TextView songNameViewTxt = serverDownloadRow.findViewById(R.id.songNameViewTxt);
				songNameViewTxt.setText(serverMusicData[i].songName);
				
				final View downloadViewImg = serverDownloadRow.findViewById(R.id.downloadViewImg);
				
				final View staticProgressBar = serverDownloadRow.findViewById(R.id.staticProgressBar);
				staticProgressBar.setVisibility(View.GONE);
				
				final CheckBox selectMusicCheckBox = serverDownloadRow.findViewById(R.id.selectMusicCheckBox);
				// Hidden until the progress thread finds no active download or a finished one.
				selectMusicCheckBox.setVisibility(View.INVISIBLE);
				
				final File file = new File(Environment.getExternalStorageDirectory()+"/SolvoLix/" + serverMusicData[i].fileName);
				
				// The file name comes from the server. A name that resolves outside the SolvoLix
				// folder, such as "../x.mp3", gets no row.
				if(!isInsideFolder(new File(Environment.getExternalStorageDirectory()+"/SolvoLix/"), file))
				{
					continue;
				}
				
				// Set before the listener is attached, so restoring the saved state does not add
				// or remove play list entries. A song whose file is gone starts unchecked, as it
				// leaves the play list below.
				boolean checkboxStatus = file.exists() && containSongLocationInPlayList(file.getPath());
				
				selectMusicCheckBox.setChecked(checkboxStatus);
				
				selectMusicCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						
						if(isChecked)
						{
							addSongToPlayList(serverMusicData[index].songName, file.getPath());
				       	}else{
				       		removeSongFromPlayList(file.getPath());
				       	}
						
					}
				});
				
				final ProgressBar downloadingProgress = serverDownloadRow.findViewById(R.id.downloadingProgress);
				
				downloadViewImg.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// This so the button is disabled and doesn't start
				        // another download.

						downloadViewImg.setVisibility(View.GONE);
						
						//start to download files
						downloadManager.startDownload(activity,serverMusicData[index].url, 
								serverMusicData[index].songName,serverMusicData[index].fileName);
				        
						//handling whether the still is downloading or 
						handlingDownloadingProgressForEachFile(downloadManager,serverMusicData[index],
								downloadViewImg,selectMusicCheckBox,downloadingProgress,staticProgressBar,file);
				        
					}
				});
				
				//checking whether the file already exist and already downloaded
				//if file not downloaded yet
				if(file.exists()==false)
				{
					// not on the SD card: drop it from the play list and reset its download status
					removeSongFromPlayList(file.getPath());
					downloadManager.setDownloadStatus(activity, serverMusicData[i].fileName, -1L);
				}
				else
				{
			        // Downloaded
			        //File exists on the SD Card, show downloaded text
					downloadViewImg.setVisibility(View.GONE);
					
					//handling whether the still is downloading or not
					//it will automatically  show progress
					handlingDownloadingProgressForEachFile(downloadManager,serverMusicData[index],
							downloadViewImg,selectMusicCheckBox,downloadingProgress,staticProgressBar,file);
				}
				
				serverListView.addView(serverDownloadRow);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
			
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links. The separator is appended so that
	 * "/sd/SolvoLixX/a.mp3" is not taken as inside "/sd/SolvoLix". A path that cannot be
	 * resolved counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String folderPath = folder.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Polls this row's download every 200 ms on a worker thread until the activity finishes or the
	 * download ends. No cursor, or any status other than "fail" or "doing", shows the checkbox.
	 * "fail" deletes the file, sets the status to -1 and shows the download button again. "doing"
	 * updates the progress bar. Any exception ends polling as if finished. Each poll's cursor is
	 * closed once read.
	 */
	private void handlingDownloadingProgressForEachFile(final ManageDownload downloadManager,
			final ServerMusicData serverMusicDataOb,final View downloadViewImg,final View selectMusicCheckBox,
			final ProgressBar downloadingProgress,final View staticProgressBar,final File file){
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				while(isFinishing()==false)
				{
					Cursor downloadingCursor = null;
					try{
						Thread.sleep(200);
						
						//getting the downloading cursor for current file
						downloadingCursor = downloadManager.getDownloadingCursor(activity, serverMusicDataOb.fileName);
						
						// No cursor is taken to mean no download in progress for this file.
						if(downloadingCursor == null)
						{
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									
									downloadViewImg.setVisibility(View.GONE);
									selectMusicCheckBox.setVisibility(View.VISIBLE);
									staticProgressBar.setVisibility(View.GONE);
								}
							});
							
							break;
						}
						
						// Moves to the row of this download before its columns are read.
						downloadingCursor.moveToFirst();
						
						final long totalBytes = downloadingCursor.getLong(downloadingCursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
						
						if(downloadingCursor==null)
							continue;
						
						String statusMessage = downloadManager.statusMessage(downloadingCursor);
						
						downloadingCursor.moveToFirst(); //just to make sure the cursor is at previous position
						
						if(statusMessage.equalsIgnoreCase("fail"))
						{
							//if download failed and file exist then delete it
							file.delete();
							//set downloadable status failed
							downloadManager.setDownloadStatus(activity, serverMusicDataOb.fileName, -1L);
							
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									//enable the download button
									downloadViewImg.setVisibility(View.VISIBLE);
									
									downloadingProgress.setVisibility(View.VISIBLE);
									staticProgressBar.setVisibility(View.GONE);
								}
							});
							
							//do not need anymore, so break it
							break;
						}
						else if (statusMessage.equalsIgnoreCase("doing"))
						{
							long bytesSoFar = downloadingCursor.getLong(downloadingCursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
					        
							// Example: 512,000 of 2,048,000 bytes gives 25. A total of 0 makes the
							// float quotient infinite or NaN, which the int cast turns into
							// Integer.MAX_VALUE or 0.
							final int progress = (int)(((float) bytesSoFar / (float) totalBytes) * 100);
							
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									
									downloadingProgress.setProgress(progress);
									staticProgressBar.setVisibility(View.VISIBLE);
								}
							});
					        
						}else{
					        
					        runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									downloadViewImg.setVisibility(View.GONE);
									selectMusicCheckBox.setVisibility(View.VISIBLE);
									staticProgressBar.setVisibility(View.GONE);
								}
							});
					        
							//do not need anymore, so break it
							break;
						}
						
						
					}catch(Exception e){
						e.printStackTrace();
						
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								
								downloadViewImg.setVisibility(View.GONE);
								selectMusicCheckBox.setVisibility(View.VISIBLE);
								staticProgressBar.setVisibility(View.GONE);
							}
						});
						
						break;
					}finally{
						if(downloadingCursor != null)
							downloadingCursor.close();
					}
				}//end of while
				
			}
		}).start();
		
	}
	
	/**
	 * Any entry with the same path is removed first, so a path appears at most once and a re-added
	 * song moves to the end.
	 */
	public void addSongToPlayList(String songName,String songLocation) {
		
		removeSongFromPlayList(songLocation);
		
		PlayListData playListData = new PlayListData();
		playListData.songName = songName;
		playListData.songLocation  = songLocation;
		
		MusicService.playList.add(playListData);
		
		playButtonCheck();
	}

	/**
	 * Removes only the first entry with this path. Stopping right after the removal avoids
	 * stepping past a shifted element, and the bar is refreshed only when something was removed.
	 */
	public void removeSongFromPlayList(String songLocation) {
		
		for (int i = 0; i < MusicService.playList.size(); i++) {
			
			PlayListData playListData = MusicService.playList.get(i);
			
			if(playListData.songLocation.equals(songLocation))
			{
				MusicService.playList.remove(playListData);
				playButtonCheck();
				break;
			}
		}
		
	}
	
	/**
	 * An empty play list hides and disables the notification bar and calls restartMusic on a
	 * running service. Otherwise the bar is shown and enabled.
	 */
	public void playButtonCheck() {

		if (MusicService.playList.size() == 0) {

			notificationLayout.setVisibility(View.GONE);
			notificationLayout.setEnabled(false);
			
			MusicService musicService = MusicService.getInstance();

			if (musicService != null) {
				musicService.restartMusic();
			}

		} else {
			notificationLayout.setVisibility(View.VISIBLE);
			notificationLayout.setEnabled(true);

		}
	}
	
	/**
	 * Clears the preference file before writing, so songs removed from the play list do not
	 * linger. commit writes before returning.
	 */
	public static void savePlayListTOPreference(Context context) {
		
		SharedPreferences sharedPreferences = context.getSharedPreferences(slectedSongsListPreference, Context.MODE_MULTI_PROCESS);
		
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.clear();
		
 		for (int i = 0; i < MusicService.playList.size(); i++) {
 			PlayListData playListData = MusicService.playList.get(i);
 			edit.putString(playListData.songLocation, playListData.songName);
 		}
 		
 		edit.commit();
	
	}
	
	/**
	 * Replaces the play list with the saved entries. Their order follows the preference map's
	 * iteration, which need not match the saved order. Every value is a String because saving
	 * writes only with putString.
	 */
	public static void loadPlayListFromPreference(Context context) {
		MusicService.playList.clear();

		SharedPreferences sharedPreferences = context.getSharedPreferences(slectedSongsListPreference, Context.MODE_MULTI_PROCESS);

		Map<String, ?> all = sharedPreferences.getAll();
		
		for (String key : all.keySet()) {
			PlayListData playListData = new PlayListData();
			playListData.songLocation  = key;
			playListData.songName = (String) all.get(key);
			
			Log.println(Log.ASSERT, "Log", playListData.songLocation+"   "+playListData.songName);
			
			MusicService.playList.add(playListData);
		}
	}

	/**
	 * The selection is saved on every pause, so the next loadPlayListFromPreference sees it.
	 */
	@Override
	protected void onPause() {

		super.onPause();

		resumed = false;
		savePlayListTOPreference(this);
		
		musicService = MusicService.getInstance();
		
		if (musicService != null) {
			musicService.prepareNotificaiton();
		}
		
		if((interstitialCounter/3) == 0)
		{
			interstitialCounter++;
        	
			interstitial.show();
			
			interstitial.setAdListener(new AdListener() {
				
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					
					if(isFinishing()==false)
					{
					}
					
				}
			});
		
        }
	}
	
	private boolean containSongLocationInPlayList(String songLocation) {
		for (int i = 0; i < MusicService.playList.size(); i++) {
			
			PlayListData playListData = MusicService.playList.get(i);
			
			if(playListData.songLocation.equals(songLocation))
			{
				return true;
			}
			
		}
		return false;
	}

	/**
	 * Checks every 100 ms until the music service exists, then hands it this screen's title and
	 * play/pause views on the UI thread. Exceptions are logged and the waiting goes on until the
	 * screen pauses; the next resume waits again.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		resumed = true;
		new Thread(new Runnable() {

			@Override
			public void run() {

				while (resumed) {
					try {
						Thread.sleep(100);
						final MusicService musicService = MusicService
								.getInstance();

						if (musicService != null) {

							runOnUiThread(new Runnable() {

								@Override
								public void run() {

									if(activity.isFinishing()==false)
									musicService.registerActivityAndViewObjects(activity,songNameViewTxt,
											playPauseViewImg, null, null);
								}
							});
							break;
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				} // end of while

			}
		}).start();


	}
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		try {
			
		     // Destroy the AdView.
		     if (adView != null) {
		       adView.destroy();
		     }
		   } catch (Exception e) {
		     e.printStackTrace();
		   }
	}
	
}
