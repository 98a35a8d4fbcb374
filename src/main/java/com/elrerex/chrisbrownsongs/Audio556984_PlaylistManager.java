package com.elrerex.chrisbrownsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService: onHandleIntent runs one queued intent at a time on a single worker thread,
 * while onStartCommand runs on the main thread. That split lets a cancel request reach a task that
 * is already running. Status is kept both in a field and in shared preferences so other components
 * can read it through readStatus.
 */
public class Audio556984_PlaylistManager extends IntentService {
    /**
     * Volatile because these fields are written on the main thread by onStartCommand and onDestroy
     * and read on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    
    /**
     * Static so the playlist outlives this service instance, since an IntentService stops itself
     * once its queue is empty. Only a successful load or expand, or setCurrentPlaylist, replaces
     * it.
     */
    private static Playlist currentPlaylist;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Sends the local broadcasts that report the results of this
     * service's work.
     */
    private LocalBroadcastManager broadcastManager;

    //***********************************************************
    // Setters and Getters
    //***********************************************************
    /**
     * Sets the static currentPlaylist member (even if null).
     * @param playlist The Playlist to store as currentPlaylist
     * (or null).
     */
    static void
    setCurrentPlaylist(final Playlist playlist) {
        // Null is accepted; a later expand then reports ERROR_EXPANDING.
        Audio556984_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Returns the static currentPlaylist member.
     * @return This instance's static currentPlaylist.
     */
    static Playlist
    getCurrentPlaylist() {
        return Audio556984_PlaylistManager.currentPlaylist;
    }

    //***********************************************************
    // Service Life Cycle Methods
    //***********************************************************
    /**
     * Constructor called by the Android platform with a name for the
     * worker thread.
     */
    public
    Audio556984_PlaylistManager() {
        // Used to name the worker thread.
        super("Audio556984_PlaylistManager");
    }

    /**
     * Sets up the instance's local broadcast manager.
     * @see android.app.Service#onCreate()
     */
    @Override
    public void
    onCreate() {
        super.onCreate();
        // Set up here because onCreate runs before any intent is handled; LocalBroadcastManager
        // delivers only within this app's process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels any load or expansion that is still pending or running.
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void
    onDestroy() {
        // If a playlist is loading...
        if (this.status != LoadStatus.SAVING && this.loadTask != null &&
            (this.loadTask.isPending() || this.loadTask.isRunning()))
        {
            // A save reuses loadTask, so while the status is SAVING the task is left untouched and
            // the write is not marked cancelled.
            this.loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        
        // If a playlist is expanding...
        if (expandTask != null && (this.expandTask.isPending() || this.expandTask.isRunning())) {
            this.expandTask.cancel();
        }
        
        super.onDestroy();
    }

    /**
     * Handles a cancel request at once, before any queued work, and
     * stops the service.
     * @see android.app.Service#onStartCommand(Intent, int, int)
     */
    @Override
    public int
    onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancel is handled here, on the main thread, because onHandleIntent would only see it
        // after the running load or expand had finished.
        if (intent != null &&
            Audio556984_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
        {
            this.cancelled = true;
            
            // If a playlist is loading...
            if (this.loadTask != null) {
                this.loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            
            // If a playlist is expanding...
            if (this.expandTask != null) {
                this.expandTask.cancel();
            }
            
            // Stop the service
            stopSelf();
        }
        // Every intent, cancel included, still goes to super so IntentService queues it and stops
        // when the queue drains; a queued cancel does nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * To perform long tasks as needed on a worker thread.
     * @see android.app.IntentService#onHandleIntent(Intent)
     */
    @Override
    protected void
    onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (Audio556984_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the work starts so isLoadingOrExpanding reports it
                // to other components during the load.
                this.setStatus(LoadStatus.LOADING);
                
                // Get the name of the playlist to load. If present, load
                // the playlist.
                final String playlistFileName =
                    intent.getStringExtra(Audio556984_PlaylistManager.EXTRA_FILENAME);
                // Without the extra, a file older than one day (86,400,000 ms) is treated as
                // stale; createLoadIntent passes 0 to turn the check off.
                final long maxAge = intent.getLongExtra(
                    Audio556984_PlaylistManager.EXTRA_MAX_AGE,
                    Audio556984_PlaylistManager.DEFAULT_MAX_AGE);
                
                // A null or empty file name fails at once; a null name is left out of the error
                // broadcast.
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    // Notify the app(s) of the failure via the stored status.
                    this.setStatus(LoadStatus.ERROR_LOADING);

                    // Notify the app(s) of the failure via broadcast.
                    this.broadcastError(playlistFileName, null);
                    return;
                }
                
                // Try to load the playlist.
                final Playlist loadedPlaylist =
                    this.loadPlaylist(playlistFileName, maxAge);
                
                // Cancellation is checked after loadPlaylist returns and wins over its result,
                // even when the load itself succeeded.
                if (this.cancelled || (this.loadTask != null && this.loadTask.isCancelled()) ||
                    (this.expandTask != null && this.expandTask.isCancelled()))
                {
                    // Notify the app(s) of the cancellation via the stored status.
                    this.setStatus(LoadStatus.CANCELLED_LOADING);

                    // Notify the app(s) of the cancellation via broadcast.
                    this.broadcastError(playlistFileName, null);
                    return;
                }
                
                // If the playlist was successfully loaded...
                if (loadedPlaylist != null) {
                    // Notify the app(s) of the successful load via broadcast.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio556984_PlaylistManager.ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is set before the broadcast so receivers can read it
                    // through getCurrentPlaylist.
                    Audio556984_PlaylistManager.currentPlaylist = loadedPlaylist;
                    broadcastIntent.putExtra(Audio556984_PlaylistManager.EXTRA_FILENAME,
                        playlistFileName);
                    broadcastIntent.putExtra(Audio556984_PlaylistManager.EXTRA_PLAYLIST_ID,
                            loadedPlaylist.id);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
                // If the playlist could not be loaded...
                else {
                    // Notify the app(s) of the problem via broadcast.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio556984_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name lets receivers tell why the load failed, for example STALE
                    // or NOT_FOUND as set by loadPlaylist.
                    broadcastIntent.putExtra(Audio556984_PlaylistManager.EXTRA_STATUS,
                            this.status.name());
                    broadcastIntent.putExtra(Audio556984_PlaylistManager.EXTRA_FILENAME,
                            playlistFileName);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;

            }
            
            if (Audio556984_PlaylistManager.ACTION_EXPAND.equals(action)) {
                this.setStatus(LoadStatus.EXPANDING);
                
                // Expansion works on the static playlist, so a load must have succeeded first in
                // this process.
                final Playlist playlist = Audio556984_PlaylistManager.currentPlaylist;
                // If there is no current playlist...
                if (playlist == null) {
                    // Notify the app(s) of the problem via the stored status.
                    this.setStatus(LoadStatus.ERROR_EXPANDING);
                    // Notify the app(s) of the problem via broadcast.
                    this.broadcastError(null, null);
                    return;
                }
                
                // Populate Playlist Expander and tell it to expand.
                // Get shared data, and intent extras, if any.
                final String playlistId = playlist.id;
                // All four resource IDs must be supplied: 0 is not a valid resource ID, and
                // getStringArray throws Resources.NotFoundException for it.
                final int filesId = intent.getIntExtra(Audio556984_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                final int titlesId = intent.getIntExtra(Audio556984_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int descsId = intent.getIntExtra(Audio556984_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackIconsId = intent.getIntExtra(Audio556984_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(
                        Audio556984_PlaylistManager.EXTRA_FILENAME);
                // Saving needs the boolean extra set; a missing file name passes this check but
                // then makes savePlaylist report ERROR_SAVING.
                final boolean save = !"".equals(fileName) &&
                        intent.getBooleanExtra(Audio556984_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                Playlist expandedPlaylist = null;
                
                if (this.cancelled) {
                    // Notify the app(s) of the cancellation via the stored status.
                    this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                    // Notify the app(s) of the cancellation via broadcast.
                    this.broadcastError(null, playlist.id);
                    return;
                }
                else {
                    final Resources resources = this.getResources();
                    // If resources are available, create and populate the
                    // expansion task.
                    if (resources != null) {
                        this.expandTask = new Playlist.PlaylistExpander(
                            playlist.id,
                            playlist.name);
                        if (this.expandTask != null) {
                            final String[] files = resources.getStringArray(filesId);
                            final String[] titles = resources.getStringArray(titlesId);
                            final String[] descs = resources.getStringArray(descsId);
                            final String[] trackIcons = resources.getStringArray(trackIconsId);
                            this.expandTask.url = playlist.url;
                            this.expandTask.baseUrl = playlist.baseUrl;
                            this.expandTask.baseDir = playlist.baseDir;
                            this.expandTask.coverArtBase = playlist.coverArtBase;
                            this.expandTask.version = playlist.version;
                            this.expandTask.tracks = playlist.tracks;
                            this.expandTask.description = playlist.description;
                            this.expandTask.extras = playlist.extras;
                            expandedPlaylist = this.expandTask.setTrackArrays(files,
                                    titles,
                                    descs,
                                    trackIcons).expand();
                        }
                    }
                }
                
                
                // If the expansion was cancelled...
                if (this.expandTask != null && this.expandTask.isCancelled()) {
                    // Notify the app(s) of the cancellation via the stored status.
                    this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                    // Notify the app(s) of the cancellation via broadcast.
                    this.broadcastError(null, playlistId);
                    // A cancelled expansion returns before currentPlaylist is touched, so the
                    // unexpanded playlist stays current.
                    return;
                }
                
                // If the expansion was successful...
                if (expandedPlaylist != null) {
                    // Notify the app(s) of the successful expansion via
                    // the stored status.
                    this.setStatus(LoadStatus.EXPANDED);
                    AudioService.setExpandedPlaylist(expandedPlaylist);
                    
                    // If the expansion was successful...
                    if (expandedPlaylist != null) {
                        // Notify the app(s) of the successful expansion
                        // via broadcast.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio556984_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers find the expanded playlist through
                        // getCurrentPlaylist.
                        Audio556984_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(Audio556984_PlaylistManager.EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // If saving after expansion was requested...
                    if (save) {
                        // Save the now expanded current playlist.
                        this.savePlaylist(expandedPlaylist, fileName);
                    }
                }
                // If the expansion was unsuccessful...
                else {
                    // Notify the app(s) of the problem via the stored status.
                    this.setStatus(LoadStatus.ERROR_EXPANDING);
                    // Notify the app(s) of the problem via broadcast.
                    this.broadcastError(null, playlistId);
                }
                return;
            }
            
            if (Audio556984_PlaylistManager.ACTION_SAVE.equals(action)) {
                this.setStatus(LoadStatus.SAVING);
                
                // Save the current playlist to the requested file.
                final String fileName = intent.getStringExtra(
                    Audio556984_PlaylistManager.EXTRA_FILENAME);
                
                // Saves the static playlist; if it is null or the file name is missing, an
                // ERROR_SAVING broadcast is sent instead.
                this.savePlaylist(Audio556984_PlaylistManager.currentPlaylist, fileName);
                return;
            }
            
            if (Audio556984_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancellation already happened in onStartCommand; nothing is left to do once the
                // queued intent arrives.
                return;
            }
        }
    }

    private Playlist
    loadPlaylist(final String playlistFileName, final long maxLoadAge) {
        // A new loader per load, so a cancel from onStartCommand reaches the one currently
        // running.
        this.loadTask = new Playlist.PlaylistLoader();
        if (this.loadTask == null) {
            return null;
        }
        
        // Try to load the playlist.
        Playlist loadedPlaylist = null;
        try {
            
            // The system time before the file is loaded
            final long loadTime = System.currentTimeMillis();
            this.loadTask.load(this, playlistFileName);
            // On cancel the status is left unchanged here; onHandleIntent checks for cancellation
            // next. A failure sets ERROR_LOADING.
            if (this.loadTask.hasFailed()) {
                this.setStatus(LoadStatus.ERROR_LOADING);
            }
            if (this.loadTask.isCancelled() || this.loadTask.hasFailed()) return null;
            
            // Determine its age -- the difference between the current time
            // and the time recorded by the loader.
            final long age = loadTime - this.loadTask.timestamp;

            // If the age was not determined or is older than allowed...
            if (maxLoadAge > 0 && (age < 0 || age > maxLoadAge)) {
                // Notify the app(s) of the problem via the stored status.
                this.setStatus(LoadStatus.STALE);
                // Example: with the default max age of 86,400,000 ms, a timestamp 25 hours
                // (90,000,000 ms) before loadTime is stale. A negative age, meaning a timestamp
                // after loadTime, is stale too. A max age of 0 or less skips the check.
                loadedPlaylist = null;
            }
            else {
                // FRESH is set only after toPlaylist returns, so an IOException from it still ends
                // in ERROR_LOADING.
                loadedPlaylist = this.loadTask.toPlaylist(this);
                // Notify the app(s) of the fresh playlist via the stored status.
                this.setStatus(LoadStatus.FRESH);
                AudioService.setLoadedPlaylist(loadedPlaylist);
            }
        } catch (final FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // report NOT_FOUND instead of ERROR_LOADING.
            loadedPlaylist = null;
            // Notify the app(s) of the problem via the stored status.
            this.setStatus(LoadStatus.NOT_FOUND);
        } catch (final IOException e) {
            loadedPlaylist = null;
            e.printStackTrace();
            // Notify the app(s) of the problem via the stored status.
            this.setStatus(LoadStatus.ERROR_LOADING);
        }
        
        return loadedPlaylist;
    }

    private void
    savePlaylist(final Playlist playlist, final String fileName) {
        // If the playlist and its file name are present...
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(LoadStatus.SAVING);
            // From here on, cancel and onDestroy act on this save loader rather than on the last
            // load.
            this.loadTask = new Playlist.PlaylistLoader(playlist);
            if (this.loadTask != null) {
                try {
                    this.loadTask.save(this, fileName);
                    // Notify the app(s) of the successful save via
                    // the stored status.
                    this.setStatus(LoadStatus.SAVED);
                    // Notify the app(s) of the successful save via
                    // broadcast.
                    this.broadcastPlaylistSaved(fileName);
                    // Returning skips the error reporting below; every other path, including an
                    // IOException, ends in ERROR_SAVING.
                    return;
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Could not save the current playlist.
        // Notify the app(s) of the problem via the stored status.
        this.setStatus(LoadStatus.ERROR_SAVING);
        // Notify the app(s) of the problem via broadcast.
        this.broadcastError(fileName, null);
    }

    //***********************************************************
    // LoadStatus Shared Preferences Methods
    //***********************************************************
    private void
    setStatus(final LoadStatus status) {
        // Remember the current status.
        this.status = status;
        // Store the current status in preferences as a backup.
        this.persistStatus(Audio556984_PlaylistManager.STATUS_PREFERENCE_NAME, status);
    }

    /**
     * commit writes synchronously, so the value is stored when setStatus returns and readStatus in
     * another component sees it.
     */
    private void
    persistStatus(final String preferenceName, final LoadStatus preferenceValue) {
        final SharedPreferences
            prefs = this.getSharedPreferences(Audio556984_PlaylistManager.SHARED_PREFS_NAME,
                ContextWrapper.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // Update the named value, persist the changes, and end.
                prefsEditor.putString(preferenceName, preferenceValue.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reads the persisted copy rather than a service field, so callers need no reference to the
     * service; UNKNOWN if nothing was ever stored.
     */
    static LoadStatus
    readStatus(final ContextWrapper context) {
        // The default status value.
        LoadStatus status = LoadStatus.UNKNOWN;
        final SharedPreferences
            prefs = context.getSharedPreferences(Audio556984_PlaylistManager.SHARED_PREFS_NAME,
                ContextWrapper.MODE_PRIVATE);
        if (prefs != null && prefs.contains(Audio556984_PlaylistManager.STATUS_PREFERENCE_NAME)) {
            // valueOf throws IllegalArgumentException if the stored string is not a LoadStatus
            // name, for example after a constant is renamed.
            status = LoadStatus.valueOf(prefs.getString(
                Audio556984_PlaylistManager.STATUS_PREFERENCE_NAME, LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean
    isExpanding(final ContextWrapper context) {
        return Audio556984_PlaylistManager.readStatus(context) == LoadStatus.EXPANDING;
    }

    static boolean
    isLoadingOrExpanding(final ContextWrapper context) {
        final LoadStatus status = Audio556984_PlaylistManager.readStatus(context);
        return status == LoadStatus.LOADING ||
               status == LoadStatus.EXPANDING;
    }

    static boolean
    isSavingOrExpanding(final ContextWrapper context) {
        final LoadStatus status = Audio556984_PlaylistManager.readStatus(context);
        return status == LoadStatus.SAVING ||
               status == LoadStatus.EXPANDING;
    }

    static Intent
    createLoadIntent(final Context context, final String filename) {
        // Make it action and data specific.
        final Intent loadIntent = new Intent(
                Audio556984_PlaylistManager.ACTION_LOAD, null, context,
                Audio556984_PlaylistManager.class);
        loadIntent.putExtra(Audio556984_PlaylistManager.EXTRA_FILENAME,
            filename);
        // A max age of 0 disables the staleness check.
        loadIntent.putExtra(Audio556984_PlaylistManager.EXTRA_MAX_AGE, 0L);
        
        return loadIntent;
    }

    private void
    broadcastPlaylistSaved(final String playlistFileName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio556984_PlaylistManager.ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio556984_PlaylistManager.EXTRA_FILENAME, playlistFileName);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void
    broadcastError(final String playlistFileName, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio556984_PlaylistManager.ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name at send time; receivers can turn it back with LoadStatus.valueOf.
        broadcastIntent.putExtra(Audio556984_PlaylistManager.EXTRA_STATUS, this.status.name());
        // Null values are left out, so receivers get null from getStringExtra for them.
        if (playlistFileName != null) {
            broadcastIntent.putExtra(Audio556984_PlaylistManager.EXTRA_FILENAME,
                playlistFileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Audio556984_PlaylistManager.EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }


    //***********************************************************
    // String Constants
    //***********************************************************
    private static final String
        SHARED_PREFS_NAME = "com.elrerex.chrisbrownsongs.Audio556984.PlaylistManager",
        // [broadcast] action prefix [then constant-specific qualifiers]
        ACTION_PREFIX = "com.elrerex.chrisbrownsongs.Audio556984.PlaylistManager.";
    /** [status] preference */
    private static final String STATUS_PREFERENCE_NAME = "STATUS";

    /**
     * The service expects this action to start loading (a playlist
     * file).
     */
    private static final String ACTION_LOAD = Audio556984_PlaylistManager.ACTION_PREFIX + "action.LOAD";
    /**
     * The service expects this action to start expanding (a Playlist
     * shared static variable).
     */
    private static final String ACTION_EXPAND = Audio556984_PlaylistManager.ACTION_PREFIX + "action.EXPAND",
    /**
     * The service expects this action to start saving (a Playlist
     * shared static variable).
     */
        ACTION_SAVE = Audio556984_PlaylistManager.ACTION_PREFIX + "action.SAVE",
    /**
     * The service expects this action to try to stop any current
     * operation.
     */
        ACTION_CANCEL = Audio556984_PlaylistManager.ACTION_PREFIX + "action.CANCEL",
    /** Broadcast sent when an operation failed or was cancelled. */
        ACTION_ERROR = Audio556984_PlaylistManager.ACTION_PREFIX + "broadcast.ERROR",
    /** Broadcast sent when the playlist loaded successfully. */
        ACTION_PLAYLIST_LOADED = Audio556984_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
    /** Broadcast sent when the playlist failed to load. */
        ACTION_PLAYLIST_NOT_LOADED = Audio556984_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
    /** Broadcast sent when the playlist expanded successfully. */
        ACTION_PLAYLIST_EXPANDED = Audio556984_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
    /** Broadcast sent when the playlist saved its file successfully. */
        ACTION_PLAYLIST_SAVED = Audio556984_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    // extras names
    /** Extra specifying the file to load or save. */
    private static final String
        EXTRA_FILENAME = "com.elrerex.chrisbrownsongs.PlaylistManager.extra.FILENAME",
    /** The max age in milliseconds for the loaded file (if any) to use. */
        EXTRA_MAX_AGE = "com.elrerex.chrisbrownsongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
    /** The optional request to save the playlist after it expands. */
        EXTRA_SAVE_AFTER_EXPANDING = "com.elrerex.chrisbrownsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
    /** Extra identifying the last known status. */
        EXTRA_STATUS = "com.elrerex.chrisbrownsongs.PlaylistManager.extra.STATUS",
    /** Extra specifying the ID of the playlist. */
        EXTRA_PLAYLIST_ID = "com.elrerex.chrisbrownsongs.PlaylistManager.extra.PLAYLIST_ID",
    /** Extra holding the string-array resource ID of the track files. */
        EXTRA_FILES_RES_ID = "com.elrerex.chrisbrownsongs.PlaylistManager.extra.FILES_RES_ID",
    /** Extra holding the string-array resource ID of the track titles. */
        EXTRA_TITLES_RES_ID = "com.elrerex.chrisbrownsongs.PlaylistManager.extra.TITLES_RES_ID",
    /** Extra holding the string-array resource ID of the track descriptions. */
        EXTRA_DESCRIPTIONS_RES_ID = "com.elrerex.chrisbrownsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
    /** Extra holding the string-array resource ID of the track types. */
        EXTRA_TRACK_TYPES_RES_ID = "com.elrerex.chrisbrownsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** The default maximum age allowed for a loaded file -- 1 day. */
    private static final long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24;

    /**
     * Returns the prefix used for intent actions.
     * @return The prefix used for intent actions.
     */
    public static String
    getActionPrefix() {
        return Audio556984_PlaylistManager.ACTION_PREFIX;
    }
}
