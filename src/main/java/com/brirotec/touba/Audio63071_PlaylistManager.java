package com.brirotec.touba;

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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio63071_PlaylistManager extends IntentService
{
	/**
	 * Action names are built from PREFIX, while extra keys use EXTRA_PREFIX. Senders and receivers
	 * must use the same constants, because the two prefixes differ.
	 */
	private static String PREFIX = "com.brirotec.touba.Audio63071.PlaylistManager.";
	private static String EXTRA_PREFIX = "com.brirotec.touba.PlaylistManager.";
	private static final String PREFERENCES_NAME =
			"com.brirotec.touba.Audio63071.PlaylistManager";

	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000. This is the maximum playlist age used when a
	 * load intent carries no max-age extra.
	 */
	private static final long MILLISECS_PER_DAY = 86400000L;
	
	private static final String ACTION_LOAD = PREFIX
			+ "action.LOAD";
	private static final String ACTION_CANCEL = PREFIX
			+ "action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";

    private static final String ACTION_EXPAND = PREFIX
            + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
            + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
            + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "extra.SAVE_AFTER_EXPANDING";
    
    private static final String ACTION_SAVE = PREFIX
            + "action.SAVE";

	private static final String EXTRA_STATUS = EXTRA_PREFIX
			+ "extra.STATUS";

	private static final String ACTION_PLAYLIST_LOADED = PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";

    private static final String ACTION_PLAYLIST_EXPANDED = PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = PREFIX
            + "broadcast.ERROR";
    private static final String ACTION_PLAYLIST_SAVED = PREFIX
            + "broadcast.PLAYLIST_SAVED";

    /**
     * Static, so it is shared by every instance and outlives the service. It is set after a load
     * or an expand, and read by expand and save.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist()
	{
        return currentPlaylist;
	}
    /**
     * Sets the current {@link Playlist} to the given one.
     *
     * @param playlist The {@link Playlist} to set as current
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist=playlist;
    }

    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Creates an intent for loading the playlist from the given file.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio63071_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so a playlist of any age is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * Tries to load a playlist from a filesystem file. If unsuccessful,
	 * returns null; otherwise, returns a <code>Playlist</code>. Stores
	 * the current status in <code>status</code>.
	 * 
	 * @param filename The path and name of the filesystem file to load
	 * @param maxAgeMilliSecs The maximum age allowed, in milliseconds
	 */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
    	Playlist playlist=null;
    	
		loader=new Playlist.PlaylistLoader();
    	if (loader!=null)
    	{
    		try 
    		{
    			long start=System.currentTimeMillis();
				loader.load(this,filename);
				// A cancelled load returns null and leaves the status as the caller set it, which
				// is LOADING.
				if (!loader.isCancelled())
				{
					if (!loader.hasFailed())
					{
						// A timestamp later than start gives a negative age, which also counts as
						// stale. Example: max age 86,400,000 and a file saved 25 h earlier gives
						// age 90,000,000, so the status is STALE and the result is null.
						long age=start-loader.timestamp;
						if (
								maxAgeMilliSecs>0 
								&& (age<0 || age>maxAgeMilliSecs)
							)
						{
							setStatus(PlaylistStatus.STALE);
						}
						else
						{
							// The playlist is returned only when the status is FRESH.
							playlist=loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							
							// make this playlist available to the AudioService
							AudioService.onPlaylistLoaded(playlist);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			}
    		catch (FileNotFoundException e)
    		{
    			// the file does not exist
    			setStatus(PlaylistStatus.NOT_FOUND);
			}
    		catch (IOException e)
    		{
				e.printStackTrace();
    			// there was a problem loading the file
    			setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	
    	return playlist;
    }

	/**
	 * Returns the current status, stored in the preferences.
	 * 
	 * @param context The current {@link ContextWrapper} 
	 */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
		// get the status from the shared preferences
    	PlaylistStatus status=PlaylistStatus.UNKNOWN;
		SharedPreferences sp=context.
				getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// The stored value must be a PlaylistStatus name, because valueOf throws
		// IllegalArgumentException for any other string.
		if (
				sp!=null
				&& sp.contains("STATUS")
			)
			status=PlaylistStatus.valueOf(sp.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		
		return status;
    }

	/**
	 * Indicates if a playlist is being loaded or expanded
	 * 
	 * @param context The current {@link ContextWrapper}
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status=readStatus(context);
		
        return 
        		(status==PlaylistStatus.LOADING 
        		|| status==PlaylistStatus.EXPANDING);
	}
    
    /**
	 * Indicates if a playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status=readStatus(context);
		
        return status==PlaylistStatus.EXPANDING;
	}
    
    /**
	 * Indicates if a playlist is being saved or expanded
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status=readStatus(context);
		
        return 
        		(status==PlaylistStatus.SAVING 
        		|| status==PlaylistStatus.EXPANDING);
	}
    
    /**
     * This returns only the action prefix. Extra keys use EXTRA_PREFIX.
     */
    public static String getPrefix()
	{
        return PREFIX;
	}

    public Audio63071_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio63071_PlaylistManager");
        
        status=PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate()
    {
    	super.onCreate();
    	
    	// onCreate runs before any onHandleIntent, so broadcastManager is set by the time a
    	// broadcast is sent.
    	broadcastManager=LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// This runs on the main thread before the intent is queued, so a cancel reaches a load or
    	// expand that is already running on the worker thread.
    	if ( 
    			intent!=null
    			&& ACTION_CANCEL.equals(intent.getAction()) 
    		)
    	{
    		cancelled=true;
    		if (loader!=null)
    		{
    			loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if (expander!=null)
    		{
    			expander.cancel();
    		}
    		
    		stopSelf();
    	}
    	// The cancel intent is still queued, but onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the maximum age defaults to one day.
                final long maxAgeMilliSecs = 
                		intent.getLongExtra(
                				EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY
                			);
	        	if (filename == null || "".equals(filename))
	        	{
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        	}
	        	else
	        	{
	        		Playlist playlist=loadPlaylist(filename, maxAgeMilliSecs);
	        		// A cancellation is reported even if a playlist was loaded, and the loaded
	        		// playlist is then not published.
	        		if(
	        				cancelled
	        				|| loader!=null && loader.isCancelled()
	        				|| this.expander!=null && this.expander.isCancelled()
	        			)
	        		{
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	        		}
	        		else 
	        		{
	        			if (playlist != null)
	        			{
	        				if (playlist!=null)
	        				{
	        					// make the playlist available to any observers
		        				Intent playlistLoadedIntent=new Intent();
		        				playlistLoadedIntent.setAction(
		        						ACTION_PLAYLIST_LOADED);
		        				playlistLoadedIntent.addCategory(
		        						Intent.CATEGORY_DEFAULT);
		        				this.currentPlaylist=playlist;
			        			playlistLoadedIntent.putExtra(
										EXTRA_FILENAME, filename);
			        			playlistLoadedIntent.putExtra(
										EXTRA_PLAYLIST_ID, 
										playlist.id);
			        			
		        				broadcastManager.sendBroadcast(playlistLoadedIntent);
	        				}
	        			}
	        			else
	        			{
	    	        		Intent playlistNotLoadedIntent=new Intent();
	    	        		playlistNotLoadedIntent.setAction(
	    	        				ACTION_PLAYLIST_NOT_LOADED);
	    	        		playlistNotLoadedIntent.addCategory(
	    	        				Intent.CATEGORY_DEFAULT);
		        			// The status name tells receivers why no playlist came back, for
		        			// example STALE or NOT_FOUND.
		        			playlistNotLoadedIntent.putExtra(
									EXTRA_STATUS, status.name());
		        			playlistNotLoadedIntent.putExtra(
									EXTRA_FILENAME, filename);
	    	        		
							broadcastManager.sendBroadcast(playlistNotLoadedIntent);
	    	        	}
	        		}
	        	}
            }
            else if (ACTION_EXPAND.equals(action)) 
            {
                setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist=this.currentPlaylist;
            	if (playlist!=null)
            	{
	            	String playlistId=playlist.id;
	            	Playlist expandedPlaylist=null;
	            	
	            	// Each resource id defaults to 0, which getStringArray cannot resolve, so
	            	// senders must supply all four ids.
	            	int filesResId=
	            			intent.getIntExtra(
	            					EXTRA_FILES_RES_ID, 0
	            				);
	            	int titlesResId=
	            			intent.getIntExtra(
	            					EXTRA_TITLES_RES_ID, 0
	            				);
	            	int descriptionsResId=
	            			intent.getIntExtra(
	            					EXTRA_DESCRIPTIONS_RES_ID, 0
	            				);
	            	int trackTypesResId=
	            			intent.getIntExtra(
	            					EXTRA_TRACK_TYPES_RES_ID, 0
	            				);
	            	String filename=
	            			intent.getStringExtra(
	            					EXTRA_FILENAME
	            				);
	            	// A null filename passes this test, and savePlaylist then reports
	            	// ERROR_SAVING.
	            	boolean saveAfterExpanding=
	            			!"".equals(filename)
		            		&& intent.getBooleanExtra(
		        					EXTRA_SAVE_AFTER_EXPANDING,false
		        				);
	 	        	if (this.cancelled)
	        		{
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlist.id);
	        			return;
	        		}
	 	        	else if (playlist!=null)
	            	{
	            		Resources resources=getResources();
	            		if (resources!=null)
	            		{
	            	    	this.expander=new Playlist.PlaylistExpander(
	            	    			playlist.id,
	            	    			playlist.title
	            				);
	            			if (this.expander!=null)
	            			{
	            				String[] files=
	            						resources.getStringArray(filesResId);
	            				String[] titles=
	            						resources.getStringArray(titlesResId);
	            				String[] descriptions=
	            						resources.getStringArray(
	            								descriptionsResId
	            							);
	            				String[] trackTypes=
	            						resources.getStringArray(
	            								trackTypesResId
	            							);
	            				expander.author=playlist.author;
	            				expander.description=playlist.description;
	            				expander.artwork=playlist.artwork;
	            				expander.category=playlist.category;
	            				expandedPlaylist=
	            					expander.expand(
	            						files, 
	            						titles, 
	            						descriptions, 
	            						trackTypes
	            					).build();
	            			}
	            		}
	            	}
	            	if(
	        			this.expander!=null
	        			&& this.expander.isCancelled()
	        		)
	        		{
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistId);
	        		}
	        		else if (expandedPlaylist!=null)
	        		{
	        			setStatus(PlaylistStatus.EXPANDED);
	        			
	        			// make the expanded playlist available to the AudioService
	        			AudioService.onPlaylistExpanded(expandedPlaylist);
	        			
	        			if (expandedPlaylist!=null)
	        			{
	        				// make the playlist available to any observers
		        			Intent playlistExpandedIntent=new Intent();
		        			playlistExpandedIntent.setAction(
	        						ACTION_PLAYLIST_EXPANDED);
		        			playlistExpandedIntent.addCategory(
	        						Intent.CATEGORY_DEFAULT);
		        			// A later ACTION_SAVE therefore writes the expanded playlist.
		        			this.currentPlaylist=expandedPlaylist;
		        			playlistExpandedIntent.putExtra(
		        					EXTRA_PLAYLIST_ID, 
		        					expandedPlaylist.id
	        					);
		        			
		        			broadcastManager.sendBroadcast(playlistExpandedIntent);
	        			}
	        			// Saving happens after the EXPANDED broadcast, so the status then moves on
	        			// to SAVING and then SAVED or ERROR_SAVING.
	        			if (saveAfterExpanding)
	            		{
	            			this.savePlaylist
	            					(expandedPlaylist, filename);
	            		}
	        		}
	        		else
	        		{
	        			setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, playlistId);
	        		}
            	}
            	else
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
            	}
            }
            else if (ACTION_SAVE.equals(action)) 
            {
                setStatus(PlaylistStatus.SAVING);
            	Playlist playlist=this.currentPlaylist;
            	String filename=
            			intent.getStringExtra(
            					EXTRA_FILENAME
            				);
            	// If no playlist is current, the result is ERROR_SAVING and an error broadcast.
            	savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) 
            {
            	// already taken care of in onStartCommand()
            }
        }
    }
    
    /**
     * Saves the given {@link Playlist} to the given filesystem file.
     * 
     * @param playlist The {@link Playlist} to save
     * @param filename The path and name of the filesystem file to save 
     * 	to
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	if (
    			playlist==null
    			|| filename==null || "".equals(filename)
    		)
    	{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    	}
    	else
    	{
	        setStatus(PlaylistStatus.SAVING);
	    	// This replaces loader, which is why onDestroy checks for SAVING before cancelling it.
	    	loader=new Playlist.PlaylistLoader(playlist);
	        if (loader!=null)
	        {
	        	try
	        	{
					loader.save(this, filename);
		        	setStatus(PlaylistStatus.SAVED);
	                // make the playlist available to any observers
	        		broadcastPlaylistSaved(filename);
				}
	        	catch (IOException ex)
	        	{
					ex.printStackTrace();
					
	    			setStatus(PlaylistStatus.ERROR_SAVING);
	    			broadcastError(filename, null);
				}
	        }
    	}
    }
    
    /**
     * Indicates the given status in the preferences
     * 
     * @param key The key passed to the shared preferences
     * @param status The status to store
     */
    private void saveStatus(String key, PlaylistStatus status)
    {
		SharedPreferences sp=
				getSharedPreferences(
						PREFERENCES_NAME, Context.MODE_PRIVATE
				);
		if (sp!=null)
		{
			SharedPreferences.Editor editor=
					sp.edit();
			if (editor!=null)
			{
				editor.putString(key, status.name());
				// commit() writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
    }
    
    /**
     * Stores the given status in <code>status</code>.
     * 
     * @param status The status to store
     */
    private void setStatus(PlaylistStatus status)
    {
    	// Callers must call this before broadcastError, which sends status.name().
    	this.status=status;
    	// store the status in the preferences as well
    	this.saveStatus("STATUS", status);
    }
    
    /**
     * Broadcasts a notice that a playlist was saved
     * 
     * @param filename The filename of the saved playlist
     */
    private void broadcastPlaylistSaved(String filename)
    {
        Intent savedIntent=new Intent();
        savedIntent.setAction(
				ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(
				Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(
					EXTRA_FILENAME, filename
				);

        // LocalBroadcastManager delivers only to receivers registered in this process.
        broadcastManager.sendBroadcast(savedIntent);
    }
    
    /**
     * Broadcasts a notice that an error occurred
     * 
     * @param filename The filename of the playlist, if one was involved
     * @param playlistId The id of the playlist that was being expanded,
     * 	if applicable 
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent errorIntent=new Intent();
        errorIntent.setAction(
        		ACTION_ERROR
    		);
        errorIntent.addCategory(
    			Intent.CATEGORY_DEFAULT
			);
        // The status sent is whatever was set last, so setStatus must come first.
        errorIntent.putExtra(
    			EXTRA_STATUS, status.name()
			);
        if (filename!=null)
        {
        	errorIntent.putExtra(
        			EXTRA_FILENAME, filename
    			);
        }
        if (playlistId!=null)
        {
        	errorIntent.putExtra(
        			EXTRA_PLAYLIST_ID, playlistId
    			);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }
    
    @Override
    public void onDestroy()
    {
        // The loader is not cancelled while a save is running, so an interrupted destroy does not
        // cut off a file write.
        if (
        		status!=PlaylistStatus.SAVING
        		&& loader!=null 
        		&& (loader.isRunning() || loader.isPending())
        	)
        {
			loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Only an expander that is starting or running is cancelled.
		if (
				this.expander!=null
				&& (expander.isPending() || expander.isRunning())
		)
		{
			this.expander.cancel();
		}
		
        super.onDestroy();
    }
}
