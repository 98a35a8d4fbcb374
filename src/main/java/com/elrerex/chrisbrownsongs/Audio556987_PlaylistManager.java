/*
 * Runs playlist jobs one at a time on the IntentService worker thread: it loads a playlist from a
 * file, expands the current playlist with string-array resources, or saves it to a file, as the
 * intent's action says. Each job records a LoadStatus in a volatile field and in
 * SharedPreferences, and reports its outcome as a local broadcast. Other components can poll that
 * status through the static read helpers without binding to the service. A successful load or
 * expand replaces the static current playlist, which later expand and save intents then work on.
 * Cancel intents are handled in onStartCommand on the main thread, so they take effect while the
 * worker is busy, through flags and the loader and expander fields that the worker checks after
 * its blocking calls.
 */
package com.elrerex.chrisbrownsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio556987_PlaylistManager extends IntentService
{
    /**
     * Name of the preferences file that holds the status; readStatus opens the same file, so the
     * two must always agree.
     */
    private static final String PREFS_NAME = "com.elrerex.chrisbrownsongs.Audio556987.PlaylistManager";


    /**
     * Volatile because the main thread (onDestroy, onStartCommand) reads it while the worker
     * thread writes it; broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Preference key under which setStatus stores the status name.
     */
    private static final String STATUS = "STATUS";


    /**
     * Assigned in onCreate; every broadcast helper uses it, so none of them may run before
     * onCreate.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Set only by a cancel intent and never cleared in this class, so expand and load jobs that
     * check it afterwards in this instance report cancellation.
     */
    private volatile boolean  cancelled; // ensure visible to other threads

    /**
     * Most recent loader, replaced by every load and every save; kept in a field so onDestroy and
     * cancel intents can reach the one in progress.
     */
    private volatile Playlist.PlaylistLoader  loader;
    private volatile Playlist.PlaylistExpander  expander;


    public Audio556987_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio556987_PlaylistManager");
    }

    /**
     * Static, so it outlives any one service instance; the load and expand jobs and
     * setCurrentPlaylist all write it.
     */
    private static Playlist currentPlaylist;

    /**
     * Sets the playlist that later ACTION_EXPAND and ACTION_SAVE intents operate on.
     */
    static void setCurrentPlaylist(Playlist p)
    {
        currentPlaylist = p;
    }

    //returns the current playlist.
    static Playlist getCurrentPlaylist ()
    {
        return currentPlaylist;
    }


    // Service lifecycle methods
    @Override
    public void onCreate()
    {
        super.onCreate();
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance (this);
    }


    @Override
    public void onDestroy()
    {
        // A running save is allowed to finish; a running load is cancelled.
        if (status != LoadStatus.SAVING)
        {
            // A loader is marked CANCELLED only while it is loading or saving, the same way a
            // cancel intent marks it.
            if (loader != null && (loader.isLoading() || loader.isSaving()))
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is, even while a save is running.
        if (expander != null && (expander.isStarted() || expander.isRunning()))
        {
            expander.cancel();
        }

        // IntentService's onDestroy quits the worker looper, so intents still waiting in the queue
        // are dropped.
        super.onDestroy();
    }


    // use this to cancel long-running ops
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy with an earlier job.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // Set before touching the loader or expander so the worker sees the cancel even if
                // neither object exists yet.
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels the loader and expander
                // again if they are still active.
                this.stopSelf();
            }
        }
        // The cancel intent still goes to super and is queued; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the filename is checked, so a poll in between already
                // reports a load.
                setStatus(LoadStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the maximum age is 86400000 ms, which is 24 hours;
                // createLoadIntent passes 0 to turn the check off.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 86400000L);
                // A null or empty filename ends the job with ERROR_LOADING; the error broadcast
                // then carries no filename.
                if (filename == null || "".equals(filename))
                {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError (filename, null);
                    return;
                }

                Playlist newPlaylist = loadPlaylist (filename, maxAgeMilliseconds);

                // Checked after loadPlaylist returns because that call blocks; any cancellation
                // wins even if a playlist was read, and currentPlaylist is then left unchanged.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError (filename, null);
                }
                else if (newPlaylist != null)
                {
                    // loadPlaylist has already set the status to FRESH on this path.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast is sent, so receivers calling
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = newPlaylist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                else
                {
                    // Reached without a cancel when loadPlaylist returned null; the status it set
                    // (STALE, NOT_FOUND or ERROR_LOADING) tells the receiver why.
                    Intent err = new Intent();
                    err.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
                    err.addCategory (Intent.CATEGORY_DEFAULT);
                    err.putExtra (EXTRA_STATUS, status.name());
                    err.putExtra (EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast (err);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Expands the current playlist with the string-array resources named by the
                // EXTRA_*_RES_ID extras. If EXTRA_SAVE_AFTER_EXPANDING is true and EXTRA_FILENAME
                // is not empty, the expanded playlist is saved afterwards.
                setStatus(LoadStatus.EXPANDING);

                // Taken once, so a setCurrentPlaylist call during the expand does not change the
                // playlist being expanded.
                Playlist oldPlaylist = currentPlaylist;

                if (oldPlaylist == null)
                {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String oldPlaylistId = oldPlaylist.id;
                // A missing resource extra gives 0, which getStringArray rejects with
                // Resources.NotFoundException, so callers must supply all four ids.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean saveAfterExpanding =false;
                // A null filename passes this test, so saving can still be requested; savePlaylist
                // then rejects the null name and reports ERROR_SAVING.
                if (! "".equals (filename))
                {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                Playlist newPlaylist = null;
                // A cancel that arrived earlier stops the job before any expander is built.
                if (cancelled)
                {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError (null, oldPlaylist.id);
                    return;
                }
                else
                {
                    if (oldPlaylist != null)
                    {
                        Resources r = getResources();
                        if (r != null)
                        {
                            // Stored in the field so a cancel intent or onDestroy can reach it
                            // while expand runs.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null)
                            {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);

                                // The expander starts from the old playlist's fields; the four
                                // resource arrays go through setTrackArrays before expand builds
                                // the new playlist.
                                expander.url = oldPlaylist.url;
                                expander.baseUrl = oldPlaylist.baseUrl;
                                expander.baseDir = oldPlaylist.baseDir;
                                expander.coverArtBase = oldPlaylist.coverArtBase;
                                expander.version = oldPlaylist.version;
                                expander.tracks = oldPlaylist.tracks;
                                expander.description = oldPlaylist.description;
                                expander.extras = oldPlaylist.extras;

                                newPlaylist = expander
                                        .setTrackArrays(files, titles, descriptions, trackTypes)
                                        .expand();
                            }
                        }
                    }
                }

                // Expander cancellation takes priority over a result, and currentPlaylist stays as
                // it was.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
                else if (newPlaylist != null)
                {
                    setStatus(LoadStatus.EXPANDED);

                    // Receives the expanded playlist before currentPlaylist is replaced.
                    AudioService.setExpandedPlaylist(newPlaylist);

                    if (newPlaylist != null)
                    {
                        // Notify interested parties
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Runs after the expanded broadcast on the same worker thread, so SAVED or
                    // ERROR_SAVING then replaces the EXPANDED status.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(newPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(LoadStatus.SAVING);
                // A null current playlist or a null or empty filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // handled in onStartCommand
            }
        }
    }


    /**
     * Returns a playlist only when the load finished, was neither cancelled nor failed, and passed
     * the age check; when the loader reports cancelled, the status stays LOADING and the caller
     * handles the cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        Playlist loadedPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) // in case loader couldn't be constructed
        {
            try
            {
                // Read before load so that the time spent loading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled () && !loader.hasFailed ())
                {
                    // A positive maximum age rejects playlists that are too old or dated in the future.
                    long ttl = now - loader.timestamp;
                    // Example: with a maximum of 86400000 and a timestamp 90000000 ms before now,
                    // ttl is 90000000 and the playlist is STALE; with a maximum of 0 the check is
                    // skipped.
                    if (maxAgeMilliseconds > 0 && (ttl < 0 || ttl > maxAgeMilliseconds))
                    {
                        setStatus(LoadStatus.STALE);
                    }
                    else
                    {
                        // FRESH is set only after the conversion returns, so the status never
                        // claims a playlist that does not exist yet.
                        loadedPlaylist = loader.toPlaylist (this);
                        setStatus(LoadStatus.FRESH);
                        AudioService.setLoadedPlaylist(loadedPlaylist);
                    }
                }
                else if (loader.hasFailed ())
                {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must stay before the IOException catch because FileNotFoundException
                // is a subclass of it; a missing file gives NOT_FOUND rather than ERROR_LOADING.
                setStatus(LoadStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }


    private void savePlaylist(Playlist playlist, String filename)
    {
        // Starts true, so a rejected input or an IOException both end in ERROR_SAVING; only a
        // completed save clears it.
        boolean errorSaving = true;
        if (playlist != null && filename != null && ! "".equals (filename))
        {
            setStatus(LoadStatus.SAVING);
            // Replaces the loader field so a cancel can reach the save; onDestroy leaves it alone
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    errorSaving = false;
                    setStatus(LoadStatus.SAVED);
                    // The saved broadcast is sent only after SAVED is stored, so a receiver that
                    // polls the status sees SAVED.
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        if (errorSaving)
        {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    private void setStatus (LoadStatus newStatus)
    {
        // Every status change goes through here, so the field and the stored preference stay in
        // step.
        status = newStatus;
        writeStatus(STATUS, newStatus);
    }


    private void writeStatus(String key, LoadStatus newStatus)
    {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(key, newStatus.name());
                // commit writes synchronously on the worker thread, so the new status is stored by
                // the time setStatus returns.
                editor.commit();
            }
        }
    }


    /**
     * Reads the status another component can see; gives UNKNOWN when nothing is stored, and
     * valueOf throws IllegalArgumentException for a stored name that is not a LoadStatus.
     */
    static LoadStatus readStatus (ContextWrapper contextWrapper)
    {
        LoadStatus value = LoadStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS))
        {
            value = LoadStatus.valueOf(settings.getString(STATUS, LoadStatus.UNKNOWN.name()));
        }

        return value;
    }


    static boolean isExpanding (ContextWrapper contextWrapper)
    {
        // True only while an expand job is running, or if an expand ended without storing a later
        // status.
        return (readStatus (contextWrapper) == LoadStatus.EXPANDING);
    }


    static boolean isLoadingOrExpanding (ContextWrapper contextWrapper)
    {
        LoadStatus loadStatus = readStatus (contextWrapper);
        // True for a load or expand in progress, for example to avoid starting a second one.
        return (loadStatus == LoadStatus.LOADING || loadStatus == LoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding (ContextWrapper contextWrapper)
    {
        LoadStatus loadStatus = readStatus (contextWrapper);
        // True while a save or expand is in progress; a save that follows an expand passes from
        // EXPANDING through SAVING.
        return (loadStatus == LoadStatus.SAVING || loadStatus == LoadStatus.EXPANDING);
    }


    static Intent createLoadIntent (Context context, String filename)
    {
        // The component class routes the intent to this service; the action selects the load
        // branch.
        Intent intent = new Intent (ACTION_LOAD, null, context, Audio556987_PlaylistManager.class);
        intent.putExtra (EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist accept the file whatever its timestamp.
        intent.putExtra (EXTRA_MAX_AGE_MILLISECONDS, 0L); // no maximum age
        return intent;
    }


    /**
     * Sent only after a save completes; it carries the filename but no playlist id.
     */
    private void broadcastPlaylistSaved (String filename)
    {
        Intent msg = new Intent();
        msg.setAction (BROADCAST_PLAYLIST_SAVED);
        msg.addCategory (Intent.CATEGORY_DEFAULT);
        msg.putExtra (EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast (msg);
    }


    private void broadcastError (String filename, String playlistId)
    {
        Intent errorIntent = new Intent ();
        errorIntent.setAction (BROADCAST_ERROR);
        errorIntent.addCategory (Intent.CATEGORY_DEFAULT);
        // Carries the status stored just before the broadcast, such as CANCELLED_EXPANDING or
        // ERROR_SAVING.
        errorIntent.putExtra (EXTRA_STATUS, status.name());
        // The filename and the playlist id are added only when non-null, so receivers must handle
        // either extra being absent.
        if (filename != null)
        {
            errorIntent.putExtra (EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            errorIntent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast (errorIntent);
    }

    // Service constant definitions.
    public static String getActionPrefix ()
    {
        // Prefix of the action and broadcast names of this service.
        return "com.elrerex.chrisbrownsongs.Audio556987.PlaylistManager.";
    }


    /**
     * Each action string is getActionPrefix followed by "action." and a name; onHandleIntent
     * compares the whole string.
     */
    public static final String ACTION_LOAD = "com.elrerex.chrisbrownsongs.Audio556987.PlaylistManager.action.LOAD";

    public static final String ACTION_EXPAND = "com.elrerex.chrisbrownsongs.Audio556987.PlaylistManager.action.EXPAND";

    public static final String ACTION_SAVE = "com.elrerex.chrisbrownsongs.Audio556987.PlaylistManager.action.SAVE";

    /**
     * Handled in onStartCommand; onHandleIntent does nothing for it.
     */
    public static final String ACTION_CANCEL = "com.elrerex.chrisbrownsongs.Audio556987.PlaylistManager.action.CANCEL";

    /**
     * Sent for cancellations and for expand and save failures; a load failure that was not
     * cancelled uses BROADCAST_PLAYLIST_NOT_LOADED instead.
     */
    public static final String BROADCAST_ERROR = "com.elrerex.chrisbrownsongs.Audio556987.PlaylistManager.broadcast.ERROR";

    /**
     * Carries EXTRA_FILENAME and EXTRA_PLAYLIST_ID; currentPlaylist is already replaced when it is
     * sent.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.elrerex.chrisbrownsongs.Audio556987.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elrerex.chrisbrownsongs.Audio556987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Carries only EXTRA_PLAYLIST_ID, the id of the new current playlist.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.elrerex.chrisbrownsongs.Audio556987.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = "com.elrerex.chrisbrownsongs.Audio556987.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * getActionPrefix covers actions and broadcasts only. Extra names use the shorter
     * "com.elrerex.chrisbrownsongs.PlaylistManager." prefix.
     */
    public static final String EXTRA_MAX_AGE_MILLISECONDS = "com.elrerex.chrisbrownsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Read by the load, expand and save jobs; for expand, an empty value turns off saving
     * afterwards.
     */
    public static final String EXTRA_FILENAME= "com.elrerex.chrisbrownsongs.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_FILES_RES_ID = "com.elrerex.chrisbrownsongs.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = "com.elrerex.chrisbrownsongs.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elrerex.chrisbrownsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.elrerex.chrisbrownsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elrerex.chrisbrownsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Holds a LoadStatus name in the error and not-loaded broadcasts.
     */
    public static final String EXTRA_STATUS = "com.elrerex.chrisbrownsongs.PlaylistManager.extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID = "com.elrerex.chrisbrownsongs.PlaylistManager.extra.PLAYLIST_ID";
}
