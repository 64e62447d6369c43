/*
 * Plays a list of local audio files in a started service and mirrors play state to an optional
 * activity's views and to a foreground notification. The song list, the player and the instance
 * pointer are static, so other code reaches the running service through getInstance, and playList
 * is public for others to fill, as nothing here adds to it. Playback starts lazily: a toggle from
 * a registered button or from the notification's play_pause intent calls prepareToStart for
 * currentSongIndex when isPrepared is false, then flips between start and pause. onCompletion
 * moves on to the next song, while a Handler tick keeps the seek bar in step and dragging the bar
 * seeks the player.
 */
package com.pelnotra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import solvoLix.base.R;

@SuppressLint("NewApi")
public class MusicService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, SeekBar.OnSeekBarChangeListener
{
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null while no service
     * exists.
     */
    private static MusicService mInstance = null;
    /**
     * Shared by all instances; prepareToStart and playSong remove entries whose file no longer
     * exists.
     */
    public static ArrayList<PlayListData> playList = new ArrayList<PlayListData>();
    
    /**
     * Null after close, onError, restartMusic or onDestroy; getMediaPlayer builds a new one on
     * demand.
     */
    private static MediaPlayer mMediaPlayer = null;

    public MusicService()
    {

    }

    @Override
    public void onCreate()
    {
        mInstance = this;
        // Builds the player at once with this service as its completion, prepared and error
        // listener.
        mMediaPlayer = getMediaPlayer();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported; callers reach the service through getInstance.
        return null;
    }

    /**
     * Acts on only two actions, both sent by the notification's buttons: close releases the player
     * and stops the service, play_pause toggles playback. Any other intent, including a null one,
     * just returns START_NOT_STICKY, so the system does not recreate the service on its own after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            Bundle bundle = intent.getExtras();
            if (bundle != null)
            {
                String action = bundle.getString("action");
                if (action != null && action.trim().length() != 0)
                {
                    if (action.equalsIgnoreCase("close"))
                    {
                        try
                        {
                            // A null player makes release throw, which the catch absorbs, so close
                            // still reaches stopSelf.
                            mMediaPlayer.release();
                            mMediaPlayer = null;
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                        
                        // Leads to onDestroy, which clears mInstance.
                        stopSelf();
                    }
                    else if (action.equalsIgnoreCase("play_pause"))
                    {
                        try
                        {
                            if (playList.size() > 0)
                            {
                                try
                                {

                                    // The first toggle prepares the current song lazily; after
                                    // that, each toggle flips pause and start and posts the
                                    // notification again with its icon swapped to match.
                                    if (isPrepared == false)
                                    {
                                        isPrepared = prepareToStart();
                                    }
                                    
                                    if (isPrepared)
                                    {
                                        if (mMediaPlayer != null && mMediaPlayer.isPlaying())
                                        {
                                            mMediaPlayer.pause();
                                            remoteViews.setInt(R.id.playPauseViewImg, "setImageResource", R.drawable.play_selector);
                                        }
                                        else if (mMediaPlayer != null)
                                        {
                                            mMediaPlayer.start();
                                            remoteViews.setInt(R.id.playPauseViewImg, "setImageResource", R.drawable.pause_selector);
                                            remoteViews.setImageViewResource(R.id.playPauseViewImg, R.drawable.pause_selector);
                                        }
                                        // Posting again under the same id replaces the shown
                                        // notification with the updated play or pause image.
                                        startForeground(NOTIFICATION_ID, mNotification);
                                    }
                                }
                                catch (Exception ex)
                                {
                                    mMediaPlayer.release();
                                    // Clearing the flag makes the next toggle prepare the song
                                    // again.
                                    isPrepared = false;
                                    ex.printStackTrace();
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            isPrepared = false;
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
        
        return Service.START_NOT_STICKY;
    }

    public int getMusicDuration()
    {
        // 0 while no player exists; otherwise milliseconds as MediaPlayer reports them.
        if (mMediaPlayer != null)
            return mMediaPlayer.getDuration();
        else
            return 0;
    }

    public int getCurrentPosition()
    {
        if (mMediaPlayer != null)
            return mMediaPlayer.getCurrentPosition();
        else
            return 0;
    }

    /**
     * Returns the last value given to setBufferPosition, 0 until then.
     */
    public int getBufferPercentage()
    {
        return mBufferPosition;
    }

    public void seekMusicTo(int position)
    {
        if (mMediaPlayer != null)
            mMediaPlayer.seekTo(position);
    }

    /**
     * Null before onCreate and after onDestroy.
     */
    public static MusicService getInstance()
    {
        return mInstance;
    }

    public void pauseMusic()
    {
        if (mMediaPlayer != null)
            mMediaPlayer.pause();
    }

    public void startMusic()
    {
        if (mMediaPlayer != null)
            mMediaPlayer.start();
    }

    public boolean isPlaying()
    {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    private Notification mNotification = null;
    /**
     * Every startForeground call here uses this id, so each new notification replaces the previous
     * one.
     */
    private final int NOTIFICATION_ID = 1;
    
    /**
     * An idle player is released and dropped through restartMusic, so the next toggle prepares
     * again, and no notification is shown; only a playing song gets a foreground notification. On
     * any exception the service stops itself.
     */
    public void prepareNotificaiton()
    {
        try
        {
            // getMediaPlayer creates a player if none exists, and a new player is not playing, so
            // with no player this takes the restart branch rather than showing a notification.
            MediaPlayer mp = getMediaPlayer();
            if (mp != null && mp.isPlaying() == false)
            {
                try
                {
                    restartMusic();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                // A null or blank currentSongName makes setUpAsForeground stop the service instead
                // of posting.
                showNotification(currentSongName);
            }
        }
        catch (Exception e)
        {
            try
            {
                stopSelf();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            e.printStackTrace();
        }
    }
    
    public void showNotification(String songName)
    {
        setUpAsForeground(songName);
    }
    
    private RemoteViews remoteViews;
    
    /**
     * Posts a notification with empty text and no click intent directly, bypassing
     * setUpAsForeground's blank-name check, so the service stays in the foreground while naming no
     * song.
     */
    public void clearNotification()
    {
        try
        {
            mNotification = plainNotification("", null);
            startForeground(NOTIFICATION_ID, mNotification);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The app name over the text, opening intent on a click: what Notification.setLatestEventInfo
     * gave before API 23 removed it.
     */
    @SuppressWarnings("deprecation")
    private Notification plainNotification(String text, PendingIntent intent)
    {
        return new Notification.Builder(getApplicationContext()).setSmallIcon(R.drawable.icon).setContentTitle(getResources().getString(R.string.app_name)).setContentText(text).setContentIntent(intent).build();
    }

    /**
     * Builds one of two notifications depending on platform level and posts it as foreground. A
     * null or blank song name stops the service instead of posting.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private void setUpAsForeground(String text)
    {
        if (text == null || text.trim().length() == 0)
        {
            stopSelf();
            return;
        }
        
        // Below Honeycomb a plain notification opens an activity found by class name, falling back
        // to PlayListActivity when Class.forName fails.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            PendingIntent pendingIntent;
            try
            {
                pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), Class.forName("solvoLix.base.TempleActivity")), 
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }
            catch (Exception e2)
            {
                pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), PlayListActivity.class), 
                        PendingIntent.FLAG_UPDATE_CURRENT);
                e2.printStackTrace();
            }

            mNotification = plainNotification(text, pendingIntent);
            mNotification.tickerText = text;
            mNotification.icon = R.drawable.icon;
            // The ongoing flag keeps the notification from being dismissed by the user while the
            // song plays.
            mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
            startForeground(NOTIFICATION_ID, mNotification);
        }
        else
        {
            // Kept in a field so the play_pause action can swap the button image and repost the
            // same notification.
            remoteViews = new RemoteViews(getPackageName(), R.layout.notification_layout);
            Intent intent = null;
            try
            {
                intent = new Intent(this, Class.forName("solvoLix.base.TempleActivity"));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
            remoteViews.setOnClickPendingIntent(R.id.appIconViewImg, pIntent);

            intent = new Intent(this, MusicService.class);
            intent.putExtra("action", "play_pause");
            pIntent = PendingIntent.getService(this, 0, intent, 0);
            remoteViews.setOnClickPendingIntent(R.id.playPauseViewImg, pIntent);
            
            intent = new Intent(this, PlayListActivity.class);
            pIntent = PendingIntent.getActivity(this, 0, intent, 0);
            remoteViews.setOnClickPendingIntent(R.id.playListViewImg, pIntent);

            // The two service intents differ only in extras, which PendingIntent matching ignores,
            // so they need distinct request codes, 0 and 10; with equal codes the close button
            // would reuse the play_pause intent.
            intent = new Intent(this, MusicService.class);
            intent.putExtra("action", "close");
            pIntent = PendingIntent.getService(this, 10, intent, 0);
            remoteViews.setOnClickPendingIntent(R.id.closeViewImg, pIntent);

            remoteViews.setTextViewText(R.id.songTitleViewTxt, text);
            // Only a playing song is shown here, so the button starts as pause.
            remoteViews.setImageViewResource(R.id.playPauseViewImg, R.drawable.pause_selector);
            
            mNotification = new Notification.Builder(this).setContent(remoteViews).setSmallIcon(R.drawable.icon).setContentTitle(getString(R.string.app_name)).build();
            
            mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
            startForeground(NOTIFICATION_ID, mNotification);
        }
    }

    /**
     * True only after prepareToStart succeeds; cleared when the last song ends, on a player error,
     * by restartMusic or by a failed toggle. Toggles test it to decide whether to prepare first.
     */
    private boolean isPrepared = false;
    private ImageView playPauseViewBt = null;
    private SeekBar musicSeekbar = null;
    private TextView songNameViewTxt = null;
    /**
     * Set by registerActivityAndViewObjects and checked with isFinishing before views are touched;
     * the view fields above come from the same registration and stay until another replaces them.
     */
    private Activity activity;

    /**
     * Attaches an activity's views, any of which may be null. A seek bar gets this service as its
     * listener and starts the progress ticks, the play button shows play or pause to match the
     * player and toggles it on click, and the play list image opens PlayListActivity. The song
     * name is shown only when a play button is given.
     */
    public void registerActivityAndViewObjects(Activity activity, TextView songNameViewTxt, ImageView playBt, ImageView playListImg, SeekBar seekbar)
    {
        synchronized (this)
        {
            this.activity = activity;
            
            this.songNameViewTxt = songNameViewTxt;
            
            this.playPauseViewBt = playBt;
            
            this.musicSeekbar = seekbar;
            if (musicSeekbar != null)
            {
                musicSeekbar.setOnSeekBarChangeListener(this);
                updateProgressBar();
            }
            
            if (playBt != null && mMediaPlayer != null)
            {
                try
                {
                    // The pause image appears only when a song is prepared and actually playing; a
                    // paused or unprepared player shows play.
                    if (isPrepared && mMediaPlayer.isPlaying())
                    {
                        playBt.setImageResource(R.drawable.pause_selector);
                    }
                    else
                    {
                        playBt.setImageResource(R.drawable.play_selector);
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            if (playBt != null)
            {
                if (songNameViewTxt != null && currentSongName != null && currentSongName.trim().length() != 0)
                    songNameViewTxt.setText(currentSongName);

                playBt.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // An empty list makes the click do nothing.
                        if (playList.size() > 0)
                        {
                            try
                            {
                                mInstance = MusicService.getInstance();
                                // startService only queues creation; onCreate runs after this
                                // click handler returns, so mInstance stays null here when no
                                // service was running, and the toggle below goes on with the
                                // static player.
                                if (mInstance == null)
                                {
                                    Intent musicService = new Intent(activity, MusicService.class);
                                    startService(musicService);

                                    mInstance = MusicService.getInstance();
                                }
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                            try
                            {
                                if (isPrepared == false)
                                {
                                    isPrepared = prepareToStart();
                                }
                                if (isPrepared)
                                {
                                    if (mMediaPlayer != null && mMediaPlayer.isPlaying())
                                    {
                                        mMediaPlayer.pause();
                                        playBt.setImageResource(R.drawable.play_selector);
                                    }
                                    else if (mMediaPlayer != null)
                                    {
                                        mMediaPlayer.start();
                                        playBt.setImageResource(R.drawable.pause_selector);
                                    }
                                }
                            }
                            catch (Exception ex)
                            {
                                mMediaPlayer.release();
                                isPrepared = false;
                                ex.printStackTrace();
                            }
                        }
                    }
                });
            }
            
            if (playListImg != null)
            {
                playListImg.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent i = new Intent(getApplicationContext(), PlayListActivity.class);
                        activity.startActivity(i);
                    }
                });
            }
        }
    }

    private int mBufferPosition = 0;
    

    /**
     * Runs on the main thread when the current song ends.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        
        // Advances only when a later song exists; after the last song the index returns to 0 and
        // nothing more starts until the next toggle prepares that song.
        if (currentSongIndex < playList.size() - 1)
        {
            // The index is advanced before the call, and playSong starts the song at once. On
            // success the name goes to the notification when no live activity is registered,
            // otherwise to its text view. With three songs, index 1 moves to 2, and index 2 takes
            // the else branch.
            boolean isPlaying = playSong(++currentSongIndex);
            if (isPlaying)
            {
                if (activity == null || activity.isFinishing())
                {
                    showNotification(currentSongName);
                }
                else
                {
                    if (songNameViewTxt != null)
                        songNameViewTxt.setText(currentSongName);
                }
            }
        }
        else
        {
            currentSongIndex = 0;
            isPrepared = false;
        }
        
        // The bar is reset to 0 of 100 whichever branch ran.
        if (activity != null && activity.isFinishing() == false)
        {
            if (musicSeekbar != null)
            {
                musicSeekbar.setProgress(0);
                musicSeekbar.setMax(100);
            }
        }
    }

    protected void setBufferPosition(int progress)
    {
        mBufferPosition = progress;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        Log.println(Log.ASSERT, "log", "prepared");
    }

    /**
     * Releases and drops the player and clears isPrepared, so the next toggle builds and prepares
     * a new one; returning false marks the error as not handled.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        try
        {
            mediaPlayer.release();
            mMediaPlayer = null;
            isPrepared = false;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Drops the player entirely rather than rewinding; playback starts again only when a toggle
     * calls prepareToStart. A live registered activity's button is reset to play.
     */
    public void restartMusic()
    {
        if (mMediaPlayer != null)
        {
            try
            {
                mMediaPlayer.release();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        mMediaPlayer = null;
        isPrepared = false;

        if (activity != null && activity.isFinishing() == false && playPauseViewBt != null)
        {
            playPauseViewBt.setImageResource(R.drawable.play_selector);
        }
    }

    /**
     * Clearing the static player and instance lets getInstance report that no service exists.
     */
    @Override
    public void onDestroy()
    {
        if (mMediaPlayer != null)
        {
            try
            {
                mMediaPlayer.release();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        mMediaPlayer = null;
        mInstance = null;
    }
    
    /**
     * Returns the existing player, or creates one with this service as its listener; the listeners
     * stay those of the instance that created the player.
     */
    public MediaPlayer getMediaPlayer()
    {
        if (mMediaPlayer == null)
        {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnCompletionListener(this);
        }
        
        return mMediaPlayer;
    }

    /**
     * Prepares, without starting, the song at currentSongIndex on a new player and returns whether
     * that worked. A missing file is removed and the first song is tried instead, repeating until
     * a file exists; for example, with index 1 and that file missing, entry 1 is dropped and entry
     * 0 is prepared. Once the list is empty, get throws, and the result is false.
     */
    public boolean prepareToStart()
    {
        boolean retVal = false;
        try
        {
            // Releasing and nulling first forces getMediaPlayer to build a new player rather than
            // reuse the current one.
            if (mMediaPlayer != null)
                mMediaPlayer.release();
            mMediaPlayer = null;
            mMediaPlayer = getMediaPlayer();

            currentSongLocation = playList.get(currentSongIndex).songLocation;
            File f = new File(currentSongLocation);
            if (f.exists() == false)
            {
                playList.remove(currentSongIndex);
                currentSongIndex = 0;
                retVal = prepareToStart();
            }
            else
            {
                // prepare blocks until the file is ready; the song name changes only after it
                // succeeds, so a failed prepare keeps the old name.
                mMediaPlayer.setDataSource(currentSongLocation);
                mMediaPlayer.prepare();
                
                currentSongName = playList.get(currentSongIndex).songName;
                if (activity != null && !activity.isFinishing())
                {
                    if (songNameViewTxt != null)
                    {
                        songNameViewTxt.setText(currentSongName);
                    }
                    if (musicSeekbar != null)
                    {
                        updateProgressBar();
                    }
                }
                
                retVal = true;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            retVal = false;
        }
        
        return retVal;
    }

    /**
     * Unlike prepareToStart, reuses the current player through reset and starts playback at once,
     * and does not change isPrepared or currentSongIndex when the file exists. A missing file is
     * removed and the first song is played instead, with currentSongIndex set to 0; any exception
     * gives false.
     */
    public boolean playSong(int songIndex)
    {
        boolean retVal = false;
        try
        {
            mMediaPlayer.reset();
            currentSongLocation = playList.get(songIndex).songLocation;
            File f = new File(currentSongLocation);
            if (f.exists() == false)
            {
                playList.remove(songIndex);
                currentSongIndex = 0;
                retVal = playSong(currentSongIndex);
            }
            else
            {
                mMediaPlayer.setDataSource(currentSongLocation);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
                
                currentSongName = playList.get(songIndex).songName;
                if (activity != null && activity.isFinishing() == false)
                {
                    if (songNameViewTxt != null)
                        songNameViewTxt.setText(currentSongName);
                    if (musicSeekbar != null)
                        updateProgressBar();
                }
                
                retVal = true;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            retVal = false;
        }
        return retVal;
    }

    /**
     * Created on the thread that constructs the service, the main thread, so ticks run there and
     * may touch views.
     */
    private Handler mHandler = new Handler();
    public String currentSongLocation;
    /**
     * Set by prepareToStart and playSong; this name is what the notification and song text show.
     */
    public String currentSongName;

    /**
     * Updates the seek bar with the playback progress.
     * */
    private Runnable mUpdateTimeTask = new Runnable()
    {
        // While prepared, pushes the playback percentage to the seek bar and re-posts itself every
        // 200 ms; a finishing activity or no seek bar ends the ticks until the next registration
        // with a seek bar, and an exception clears isPrepared, which ends them too.
        public void run()
        {
            if (mMediaPlayer != null && isPrepared)
            {
                try
                {
                    long totalDuration = mMediaPlayer.getDuration();
                    long currentDuration = mMediaPlayer.getCurrentPosition();
    
                    // Updating progress bar
                    int progress = utils.getProgressPercentage(currentDuration, totalDuration);
                    // activity is dereferenced without a null check, so ticks must only start
                    // after a registration has set it.
                    if (activity.isFinishing() == false && musicSeekbar != null)
                    {
                        musicSeekbar.setProgress(progress);
                    }
                    else
                    {
                        mHandler.removeCallbacks(mUpdateTimeTask);
                        return;
                    }
    
                    // Running this again after 200 milliseconds
                    mHandler.postDelayed(this, 200);
                }
                catch (Exception e)
                {
                    isPrepared = false;
                    e.printStackTrace();
                }
            }
        }
    };
    
    public void updateProgressBar()
    {
        // A pending tick is dropped first, so one chain of ticks runs; the first tick runs 100 ms
        // after this call.
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        // remove message Handler from updating progress bar
        if (mMediaPlayer != null && isPrepared)
        {
            mHandler.removeCallbacks(mUpdateTimeTask);
        }
    }

    /**
     * Converts the released bar position back to milliseconds through Utilities.progressToTimer,
     * seeks there and restarts the ticks that onStartTrackingTouch stopped. Before the first song
     * is prepared this does nothing.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        try
        {
            if (mMediaPlayer != null && isPrepared)
            {
                mHandler.removeCallbacks(mUpdateTimeTask);
                int totalDuration = mMediaPlayer.getDuration();
                int currentPosition = utils.progressToTimer(seekBar.getProgress(), totalDuration);

                // forward or backward to certain seconds
                mMediaPlayer.seekTo(currentPosition);

                // update timer progress again
                updateProgressBar();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Index into playList of the song prepareToStart prepares; reset to 0 when a missing file is
     * dropped or the last song ends.
     */
    public int currentSongIndex = 0;
    private Utilities utils = new Utilities();
}
