/*
 * Shows one playlist of audio tracks in a RecyclerView, drives playback through a bound
 * AudioService, and manages downloads through a bound AudioCacheService. onStart binds both
 * services and registers three local broadcast receivers, and onStop undoes all of it. The
 * playlist is built straight from resource arrays when it is fixed. When it is expandable, it
 * arrives through Audio65986_PlaylistManager as PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts,
 * after which refreshPlaylistView attaches it, restores scrolling and runs CacheSyncTask. Shuffle
 * and repeat modes live in shared preferences. Track info goes through dialog 3 (fetching) and
 * then dialog 2 (result), with its text kept in fields that survive recreation.
 */
package com.brirotec.touba;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio65986
 *     Activity that plays the tracks of a playlist.
 * */
public class Audio65986
    extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.ContextMenuListener,
    PlaylistAdapter.ItemClickListener {

// Static members

    private static boolean isFirstRun = true;

    /**
     * Static, so every instance of this activity asks the same gate; shouldShowAds queries it with
     * the key "none" on each call.
     */
    private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();

    // Permission request codes, one per sound type
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * Request code for the system write-settings screen opened with startActivityForResult.
     * onActivityResult reacts only to this value. Codes 1 to 3 instead go through
     * requestPermissions and come back in onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

// Members

    int selectedIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view cannot be found, so it
     * can be saved in the instance state and compared with the no-track string in updateControls
     * and the receiver.
     */
    private String statusText;
    /**
     * Looked up lazily by setTrackTitle. It is set back to null in onStop and after playTrack, and
     * updateControls treats null as a reason to fetch the service's now-playing text again.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * One Toast reused by showToast, which only swaps its text before showing it again.
     */
    private Toast toast = null;
    /**
     * Only set by applyColors when the theme supplies a background color; otherwise the controls
     * keep their layout background.
     */
    private int controlsBackgroundColor;
    /**
     * Tint for the play, pause, previous and next buttons, the title and times, and the active
     * shuffle and repeat indicators. applyThemeColor replaces this starting value.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off. applyThemeColor derives
     * it from accentColor and the toolbar theme.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Request type (1 to 3) and playlist index waiting on a permission answer, with -1 meaning
     * none. Each path that ends a request (grant, refusal, cancel, or acting at once) resets both
     * to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;

    // Audio
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected. bindPending marks a bindService call not
     * yet answered, so onStart does not bind twice. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    /**
     * Set by onStart and playTrack just before they call bindService.
     */
    private boolean bindPending = false;
    /**
     * Play and pause occupy one spot: updatePlayPauseButtons always shows one and hides the other.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Found again by each updateControls and nulled in onStop. progressUpdater and the receiver
     * test it for null before use.
     */
    private SeekBar seekBar;

    /**
     * Rows come from a PlaylistAdapter that refreshPlaylistView creates once and then feeds new
     * playlists.
     */
    protected RecyclerView trackList;
    /**
     * Used by saveScrollPosition and restoreScrollPosition to remember the first fully visible
     * row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * All three receivers below are registered through this manager in onStart and unregistered in
     * onStop. A null receiver field therefore means it is not registered.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set in cacheConnection. While it is null, the download and delete actions start
     * AudioCacheService with intents instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * At most one sync runs: syncCache cancels the running task before starting a new one, and
     * onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private PlaybackTimer playlistTask;

    // Menus and dialogs
    private boolean showRingtoneMenu = false;
    /**
     * These three flags, like showShareMenu, gate both the context-menu entries and their handlers
     * in onContextItemSelected. With them false, groups 1 to 3 are neither offered nor acted on.
     */
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when no refresh action
     * is wanted. startRefreshProgress defers through startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Controls the Share entry in each row's context menu.
     */
    private boolean showShareMenu = true;
    /**
     * When true, the toolbar's share item is forced to show as an action with a share icon; when
     * false, it is removed.
     */
    private boolean showShareAction = true;

    /**
     * Phase of the blink loop: titleBlinker flips it on every tick.
     */
    private boolean titleVisible = false;
    /**
     * A refresh spinner asked for before the menu existed. It is saved across recreation and
     * honoured by onCreateOptionsMenu.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is true whenever the playlist is expandable,
     * and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track arrays describe a playlist the manager must expand. This decides between
     * building the list directly and loading or expanding it through the manager.
     */
    private boolean playlistIsExpandable;

    /**
     * The list on screen. It is replaced whole by loaded or expanded lists, and by the service's
     * own object when both hold the same playlist.
     */
    private Playlist playlist;
    /**
     * Always false after onCreate, so playing track 0 automatically happens only if some other
     * code sets it.
     */
    private boolean autoPlayFirstTrack;
    /**
     * Index from the launching intent's AutoPlayTrack extra, with -1 for none. refreshPlaylistView
     * or onServiceConnected uses it once, whichever gets a playlist and a service first.
     */
    private int pendingAutoPlayTrack = -1;

    // Handler on the main thread
    private final Handler handler = new Handler();

    // Info for track info dialog
    boolean showingTrackInfo;
    /**
     * Text for dialog 2. It is stored in fields and in the saved state so the dialog can be filled
     * again after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog. It is read from the live view in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Inflated anew each time dialog 2 is created; onPrepareDialog looks every section up in it.
     */
    private View trackInfoView;
    /**
     * Stream URL remembered after a metadata fetch failed with code -3 or -1.
     * differsFromLastBadHtml then skips fetching that URL again, and the value survives recreation
     * under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Item whose info is being fetched. It is saved as a parcelable, and a value found in onCreate
     * counts as an interrupted fetch that stops the playlist from being refreshed.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Display rotation taken once in onCreate, or -1 when no display was returned.
     */
    private int initialRotation = -1;

// Overrides

// AndromoActivity

    /**
     * Return human-readable activity name.
     *
     * @return human-readable activity name
     */
    @Override
    protected final String getActivityTitle()
    {
        return getString( R.string.Audio65986_activity_title );
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // Asked on each call instead of cached, so the gate's answer can change while the activity
        // lives.
        return adHelper.isAllowed( this, "none" );
    }

    /**
     * Return type of activity.
     *
     * @return abbreviated name of activity type
     */
    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    /**
     * Set the content layout to use.
     * */
    @Override
    protected final void setContentLayout()
    {
        setContentView( R.layout.audio_main );
    }

    /**
     * Return names of classes representing peer activities.
     *
     * @return array of activity class names
     * */
    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    /**
     * Apply the theme colors to the player controls.
     * */
    @Override
    protected final void applyColors(int themeAccentColor, int accentColor)
    {
        // Background color can be set in theme
        if ( themeAccentColor != -1 )
        {
            // -1 means the theme gives no background color, in which case the controls keep their
            // own.
            controlsBackgroundColor = themeAccentColor;
            LinearLayout controls = (LinearLayout)findViewById( R.id.music_controls );
            if ( controls != null )
                controls.setBackgroundColor( controlsBackgroundColor );
        }

        // The accent is applied whether or not the theme supplied a background.
        applyThemeColor( accentColor );
    }

    @Override
    public final void reloadAds()
    {
        super.reloadAds();

        // Besides the base class's ads, reloads the content ad inside contentAdLayout.
        AdManager.loadContentAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
    }

// End AndromoActivity

// Activity

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Create the menu from the xml resource
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Both the share and the refresh items are inflated from XML and then kept or removed
        // according to the flags, so the same menu resource serves every configuration.
        if ( showShareAction )
        {
            MenuItem item = menu.findItem( R.id.share );
            if ( item != null )
            {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( item != null )
                {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
            menu.removeItem( R.id.share );

        // The refresh item is kept only for expandable playlists. Its reference is cached so the
        // spinner can be set on it later, and a spinner requested before the menu existed starts
        // now.
        if ( needRefreshAction )
        {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( startProgressWhenReady )
                startRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        // Hands the inflater to the base class's createOptionsMenu and returns its answer.
        return super.createOptionsMenu( inflater, menu );
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu opens, so the checked submenu entries always follow modes
        // changed from the indicator buttons.
        MenuItem item = menu.findItem( R.id.shuffle_mode );
        if ( item != null )
        {
            SubMenu subMenu = item.getSubMenu();
            if ( subMenu != null )
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem( itemId );
                if ( subItem != null )
                    subItem.setChecked( true );
            }
        }
        item = menu.findItem( R.id.repeat_mode );
        if ( item != null )
        {
            SubMenu subMenu = item.getSubMenu();
            if ( subMenu != null )
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                int itemId = repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single :
                    repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off;
                MenuItem subItem = subMenu.findItem( itemId );
                if ( subItem != null )
                    subItem.setChecked( true );
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean handled = false;
        switch ( item.getItemId() )
        {
            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                handled = true;
                break;

            // The share text is chosen in order: the service's now-playing text plus the stream
            // URI when the service has a track; else the playlist's current item; else a station
            // name for selectedIndex.
            case R.id.share:
                String text = "";
                if ( audioService != null && audioService.hasTrack() )
                {
                    // Get what's currently playing
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no-track placeholder is never shared as a title.
                    if ( nowPlaying != null && nowPlaying.length() > 0 && ! nowPlaying.equals( getString( R.string.no_track ) ) )
                        text = getString( R.string.listening_to, nowPlaying );

                    AudioItem currentItem = audioService.getCurrentItem();
                    // Only remote items add their URI. For example, now-playing text "Song" and
                    // URI u give the listening-to text for "Song", then a space, then u.
                    if ( currentItem != null && currentItem.isRemote() )
                    {
                        if ( text.length() > 0 )
                            text += " ";
                        text += currentItem.uri;
                    }
                }
                else if ( playlist != null && playlist.getCurrentIndex() != -1 )
                {
                    text = buildNowPlayingText( playlist.getCurrentItem() );
                }

                // Reached when the service had no usable text and the playlist had no current
                // track.
                if ( text.length() == 0 )
                    text = getString( R.string.listening_to, StationNames.getName( this, selectedIndex ) );

                Intent intent = new Intent( android.content.Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( android.content.Intent.EXTRA_TEXT, text );
                startActivity( intent );

                handled = true;
                break;

            // The scroll position is saved first, so that restoreScrollPosition, run when the
            // expanded list arrives, lands on the same row.
            case R.id.refresh:
            {
                // Record current scroll position for later restoration
                saveScrollPosition();

                expandPlaylist();

                getAnalyticsEventName();
                getString( R.string.Audio65986_activity_title );

                handled = true;
                break;
            }

            // The shuffle entries pass no message, so no toast appears. They leave handled false,
            // so the base class also receives the item.
            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                break;

            // The repeat entries count as handled only when a playlist exists; otherwise the base
            // class receives the item.
            case R.id.repeat_mode_single:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    handled = true;
                }
                break;

            // Sends the service's stop action as a start command. With no bound service it still
            // reports the item as handled.
            case R.id.stop:
                if ( audioService != null )
                {
                    Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( stopIntent );
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected( item );
    }

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog = null;
        switch ( dialogId )
        {
            // Dialog 2 is created with an empty view, which onPrepareDialog fills. Both OK and
            // cancel clear showingTrackInfo, so the flag saved in onSaveInstanceState records it
            // as closed.
            case 2: // Track info
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );

                dialog = new AlertDialog.Builder( this )
                        .setTitle( R.string.track_info_dialog_title )
                        .setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        } )
                        .setOnCancelListener( new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        } )
                        .create();
                break;

            // Dialog 3 is the wait shown while a task fetches info. Cancelling stops the task and
            // removes the dialog so it is built fresh next time; with no task running, the cancel
            // does nothing extra.
            case 3: // Getting track info
                ProgressDialog pd = new ProgressDialog( this );
                dialog = pd;
                pd.setMessage( getString( R.string.getting_track_info ) );
                pd.setIndeterminate( true );
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Clearing pendingTrackInfoItem as well keeps a late result from refilling
                        // fields for a fetch the user abandoned.
                        if ( trackInfoTask != null )
                        {
                            trackInfoTask.cancel( true );
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog( 3 );
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog( dialogId );
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // Dialog 2 is filled only while showingTrackInfo is set. Each optional section (heading,
        // divider line, text) is shown when its field is non-empty and hidden with GONE otherwise.
        if ( dialogId == 2 && showingTrackInfo && trackInfoView != null )
        {
            View view;
            TextView textView;

            // Set dialog text
            view = trackInfoView.findViewById( R.id.title_text );
            textView = (TextView)view;
            if ( textView != null )
            {
                CharSequence title = trackInfoTitle;
                // A missing or empty title shows the no-title string instead of a blank line.
                if ( title == null || title.length() == 0 )
                    title = getString( R.string.track_has_no_title );

                textView.setText( title );
            }

            view = trackInfoView.findViewById( R.id.artist_heading );
            View line = trackInfoView.findViewById( R.id.artist_line );
            textView = (TextView)trackInfoView.findViewById( R.id.artist_text );
            // The artist, album, year, stream and description sections below all follow this same
            // show-or-hide pattern.
            if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
            {
                if ( view != null )
                    view.setVisibility( View.VISIBLE );
                if ( line != null )
                    line.setVisibility( View.VISIBLE );
                if ( textView != null )
                {
                    textView.setText( trackInfoArtist );
                    textView.setVisibility( View.VISIBLE );
                }
            }
            else
            {
                if ( view != null )
                    view.setVisibility( View.GONE );
                if ( line != null )
                    line.setVisibility( View.GONE );
                if ( textView != null )
                    textView.setVisibility( View.GONE );
            }

            view = trackInfoView.findViewById( R.id.album_heading );
            line = trackInfoView.findViewById( R.id.album_line );
            textView = (TextView)trackInfoView.findViewById( R.id.album_text );
            if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
            {
                if ( view != null )
                    view.setVisibility( View.VISIBLE );
                if ( line != null )
                    line.setVisibility( View.VISIBLE );
                if ( textView != null )
                {
                    textView.setText( trackInfoAlbum );
                    textView.setVisibility( View.VISIBLE );
                }
            }
            else
            {
                if ( view != null )
                    view.setVisibility( View.GONE );
                if ( line != null )
                    line.setVisibility( View.GONE );
                if ( textView != null )
                    textView.setVisibility( View.GONE );
            }

            view = trackInfoView.findViewById( R.id.year_heading );
            line = trackInfoView.findViewById( R.id.year_line );
            textView = (TextView)trackInfoView.findViewById( R.id.year_text );
            if ( trackInfoYear != null && trackInfoYear.length() > 0 )
            {
                if ( view != null )
                    view.setVisibility( View.VISIBLE );
                if ( line != null )
                    line.setVisibility( View.VISIBLE );
                if ( textView != null )
                {
                    textView.setText( trackInfoYear );
                    textView.setVisibility( View.VISIBLE );
                }
            }
            else
            {
                if ( view != null )
                    view.setVisibility( View.GONE );
                if ( line != null )
                    line.setVisibility( View.GONE );
                if ( textView != null )
                    textView.setVisibility( View.GONE );
            }

            view = trackInfoView.findViewById( R.id.shoutcast_heading );
            line = trackInfoView.findViewById( R.id.shoutcast_line );
            textView = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
            if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
            {
                if ( view != null )
                    view.setVisibility( View.VISIBLE );
                if ( line != null )
                    line.setVisibility( View.VISIBLE );
                if ( textView != null )
                {
                    textView.setText( trackInfoShoutcast );
                    textView.setVisibility( View.VISIBLE );
                }
            }
            else
            {
                if ( view != null )
                    view.setVisibility( View.GONE );
                if ( line != null )
                    line.setVisibility( View.GONE );
                if ( textView != null )
                    textView.setVisibility( View.GONE );
            }

            view = trackInfoView.findViewById( R.id.description_heading );
            line = trackInfoView.findViewById( R.id.description_line );
            textView = (TextView) trackInfoView.findViewById( R.id.description_text );
            if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
            {
                if ( view != null )
                    view.setVisibility( View.VISIBLE );
                if ( line != null )
                    line.setVisibility( View.VISIBLE );
                if ( textView != null )
                {
                    textView.setText( trackInfoDescription );
                    textView.setVisibility( View.VISIBLE );
                    // The scroll is posted so it runs after the new text is laid out. Otherwise
                    // scrollTo would act on the old content height.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
                    if ( scrollView != null )
                    {
                        scrollView.post( new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo( 0, trackInfoScrollY );
                            }
                        } );
                    }
                }
            }
            else
            {
                if ( view != null )
                    view.setVisibility( View.GONE );
                if ( line != null )
                    line.setVisibility( View.GONE );
                if ( textView != null )
                    textView.setVisibility( View.GONE );
            }
        }
        else if ( dialogId == 3 )
        {
            // showDialog(3) from the context menu leads here with pendingTrackInfoItem set, so
            // preparing the dialog is what starts the fetch. Every branch ends in
            // showTrackInfoDialog or the onTrackInfo runnable, which remove dialog 3 and show
            // dialog 2.
            final AudioItem item = pendingTrackInfoItem;
            if ( item != null )
            {
                // Live items query stream metadata, others read asset or stream file info. Every
                // path but an unreadable asset clears the pending state and replaces dialog 3
                // with dialog 2.
                if ( item.type.isLiveStream() )
                {
                    if ( differsFromLastBadHtml( item.uri ) )
                    {
                        pendingTrackInfoItem = item;
                        MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo reply) {
                                // A null reply falls back to ShoutcastInfo.empty().
                                showTrackInfoDialog( item, reply != null ? reply : ShoutcastInfo.empty() );
                            }

                            @Override
                            public void onError(String url, int error) {
                                // Only codes -3 and -1 keep the stream as the last bad one.
                                if ( error == -3 || error == -1 )
                                    lastBadHtml = url;
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask( listener );
                        trackInfoTask = metadataTask;
                        metadataTask.execute( new String[] { item.uri } );
                    }
                    else
                    {
                        // A stream whose fetch failed before gets the item's own info, with no
                        // network request.
                        showTrackInfoDialog( item, ShoutcastInfo.empty() );
                    }
                }
                else    // not live
                {
                    // Non-live items use one shared listener for both asset and stream file info.
                    // The title and description come from the item, and the tags come from the
                    // task.
                    pendingTrackInfoItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // Dialog changes are posted to the main-thread handler instead of
                            // being made in the callback.
                            if ( handler != null )
                            {
                                handler.post( new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog( 3 );
                                        // The title is the item's; a missing tag leaves artist,
                                        // album and year blank.
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = artist != null ? artist : "";
                                        trackInfoAlbum = album != null ? album : "";
                                        trackInfoYear = year != null ? year : "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog( 2 );
                                    }
                                } );
                            }
                        }
                    };
                    // Assets sit under playlist.folder when it is set. For example, folder "a" and
                    // URI "t.mp3" open "a/t.mp3".
                    if ( item.isAsset() )
                    {
                        // Get file info
                        final AssetInfoTask assetInfoTask = new AssetInfoTask( listener );
                        trackInfoTask = assetInfoTask;
                        try
                        {
                            String assetFileName = item.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            if ( folder != null && ! "".equals( folder ) )
                                assetFileName = folder + "/" + assetFileName;
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor. The catch then shows the item's own info.
                            AssetFileDescriptor afd = getAssets().openFd( assetFileName );
                            assetInfoTask.execute( new AssetFileDescriptor[] { afd } );
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if ( handler != null )
                            {
                                handler.post( new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfoDialog( item, ShoutcastInfo.empty() );
                                    }
                                } );
                            }
                        }
                    }
                    else
                    {
                        // Get stream info
                        final StreamInfoTask streamInfoTask = new StreamInfoTask( listener );
                        // Remote and local files go to StreamInfoTask with the item's URI.
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute( new String[] { item.uri } );
                    }
                }
            }
            else
            {
                // With no pending item, the dialog only removes itself. Removal is posted, so it
                // happens after preparation returns.
                if ( handler != null )
                {
                    handler.post( new Runnable() {
                        @Override
                        public void run() {
                            removeDialog( 3 );
                        }
                    } );
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch ( requestCode )
        {
            // requestCode equals the request type given to requestPermissions. Each granted code
            // therefore sets the item at pendingPermissionItem as the matching sound type.
            case REQUEST_SET_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted
                    startSetRingtone( pendingPermissionItem, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            }

            case REQUEST_SET_NOTIFICATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted
                    startSetRingtone( pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            }

            case REQUEST_SET_ALARM:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted
                    startSetRingtone( pendingPermissionItem, RingtoneManager.TYPE_ALARM );
                }
                break;
            }
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        }
        // Pending state is cleared after every answer, including codes that went to the base
        // class.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code is ignored and canWriteSettings is checked directly. If access was
        // granted and a request is pending, the storage-permission step follows; otherwise the
        // pending request is dropped.
        if ( requestCode == REQUEST_WRITE_SETTINGS )
        {
            if ( canWriteSettings() )
            {
                if ( pendingPermissionType != -1 && pendingPermissionItem != -1 )
                    checkStoragePermissionAndSet( pendingPermissionType, pendingPermissionItem );
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // End Activity

// End overrides

    @Override
    public void onClick( View view )
    {
        if ( view != null )
        {
            int id = view.getId();

            // Play gives the service the activity's playlist and starts at its current index, or
            // at 0 without a playlist. startPosition is reset to 0 first. With no bound service
            // the click does nothing.
            if ( id == R.id.play )
            {
                if ( audioService != null )
                {
                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;
                    Intent intent = new Intent( audioService.getPlayAction(), null, Audio65986.this, audioService.getClass() );
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra( "com.brirotec.touba.extra.TRACK_INDEX", trackIndex );
                    intent.putExtra( "com.brirotec.touba.extra.PLAYER_TYPE", 0 );
                    startService( intent );

                    getAnalyticsEventName();
                    getString( R.string.Audio65986_activity_title );
                }
            }
            else if ( id == R.id.pause )
            {
                if ( audioService != null )
                {
                    Intent pauseIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( pauseIntent );
                }
            }
            else if ( id == R.id.stop )
            {
                if ( audioService != null )
                {
                    Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( stopIntent );
                }
            }
            else if ( id == R.id.prev )
            {
                // If current playlist is playing, use audio service, else just change playlist
                if ( isCurrentPlaylistPlaying() )
                {
                    // isCurrentPlaylistPlaying has already checked that audioService is non-null.
                    Intent prevIntent = new Intent( audioService.getPrevAction(), null, this, audioService.getClass() );
                    startService( prevIntent );
                }
                else if ( playlist != null )
                {
                    // Only moves the playlist's cursor and redraws the rows. Nothing starts
                    // playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
            else if ( id == R.id.next )
            {
                // If current playlist is playing, use audio service, else just change playlist
                if ( isCurrentPlaylistPlaying() )
                {
                    Intent nextIntent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                    startService( nextIntent );
                }
                else if ( playlist != null )
                {
                    // Advancing with MANUAL tells the playlist that the user chose the move.
                    playlist.advance( Playlist.AdvanceReason.MANUAL );
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
            else if ( id == R.id.indicator_shuffle )
            {
                // Toggles between the two modes and toasts the new state.
                if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
                    setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                else
                    setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
            }
            else if ( id == R.id.indicator_repeat )
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each new
                // mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch ( repeatMode )
                {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                        break;

                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                        break;

                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                        break;
                }
            }
        }
    }

    /**
     * Fill the context menu for the track at the given position.
     * */
    @Override
    public final void onCreateItemContextMenu( ContextMenu menu, int position )
    {
        // The group id carries the action and the item id carries the row position, so
        // onContextItemSelected gets both back. An invalid position leaves the menu empty.
        if ( playlist == null || ! playlist.isValidIndex( position ) )
            return;

        AudioItem item = playlist.getItem( position );

        if ( item != null )
        {
            menu.setHeaderTitle( item.title );
            // Track info (group 6) is offered for any item.
            menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
            // Cache entries follow the item's copy: play or delete it, cancel it while it
            // downloads, otherwise stream or download it.
            if ( audioCacheService != null && item.isDownloadable() && ! item.type.isLiveStream() )
            {
                CacheItem cacheItem = audioCacheService.getItem( item.uri );
                if ( cacheItem.downloaded )
                {
                    menu.add( 14, position, 0, R.string.audio_context_menu_play );
                    menu.add( 19, position, 0, R.string.audio_context_menu_delete_download );
                }
                else if ( cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING )
                {
                    menu.add( 15, position, 0, R.string.audio_context_menu_play_stream );
                    menu.add( 13, position, 0, R.string.audio_context_menu_cancel_download );
                }
                else
                {
                    menu.add( 15, position, 0, R.string.audio_context_menu_play_stream );
                    menu.add( 11, position, 0, R.string.audio_context_menu_download_and_play );
                    menu.add( 12, position, 0, R.string.audio_context_menu_download );
                }
                // Pause and stop are offered only on the row the service is on, and pause only
                // while it plays. Rewind (group 18) is offered for every downloadable non-live
                // row.
                if ( audioService != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) )
                {
                    if ( audioService.isPlaying() )
                        menu.add( 16, position, 0, R.string.audio_context_menu_pause );
                    menu.add( 17, position, 0, R.string.audio_context_menu_stop );
                }
                menu.add( 18, position, 0, R.string.audio_context_menu_rewind );
            }
        }
        else
        {
            menu.setHeaderTitle( R.string.audio_context_menu_title );
        }

        // A ringtone needs a phone radio; notification and alarm sounds do not. These entries are
        // added even when the item is null.
        if ( showRingtoneMenu && hasPhoneRadio() )
            menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
        if ( showNotificationMenu )
            menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
        if ( showAlarmMenu )
            menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
        if ( showShareMenu )
            menu.add( 4, position, 0, R.string.audio_context_menu_share );
    }

    /**
     * Play the clicked track.
     * */
    @Override
    public final void onItemClick( int position )
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if ( position < 0 )
            return;

        playTrack( position );

        getAnalyticsEventName();
        getString( R.string.Audio65986_activity_title );
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Must be set before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance( this );

        setActivityTitle( R.string.Audio65986_activity_title );

        // Create Player Layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub. setInflatedId(NO_ID) lets the inflated
        // root keep the id from its own layout.
        if ( stub != null )
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId( View.NO_ID );
            View content = stub.inflate();
            if ( content == null )
                stub.setVisibility( View.GONE );
        }

        // Buttons are looked up only if not set yet, and each is wired to this activity's onClick.
        if ( playButton == null )
            playButton = (ImageButton) findViewById(R.id.play);
        if ( playButton != null )
            playButton.setOnClickListener(this);
        if ( pauseButton == null )
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if ( pauseButton != null )
            pauseButton.setOnClickListener(this);

        ImageButton btn = (ImageButton) findViewById( R.id.prev );
        if ( btn != null )
            btn.setOnClickListener( this );
        btn = (ImageButton)findViewById( R.id.next );
        if ( btn != null )
            btn.setOnClickListener( this );

        btn = (ImageButton)findViewById( R.id.indicator_shuffle );
        if ( btn != null )
            btn.setOnClickListener( this );
        btn = (ImageButton)findViewById( R.id.indicator_repeat );
        if ( btn != null )
            btn.setOnClickListener( this );

        // Set up track list
        trackList = (RecyclerView) findViewById( R.id.recycler );

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        trackList.setHasFixedSize( true );

        // use a linear layout manager
        layoutManager = new LinearLayoutManager( this );
        // setHasFixedSize above applies because row changes never resize the list itself.
        trackList.setLayoutManager( layoutManager );

        boolean gettingDescription = false;
        // Restores what onSaveInstanceState wrote. A saved pending item means a fetch was under
        // way, which keeps the saved-playlist check below from reading the file.
        if ( savedInstanceState != null )
        {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
            if ( pendingTrackInfoItem != null )
                gettingDescription = true;
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            if ( statusText != null )
            {
                setTrackTitle( statusText );
            }

            startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistIsExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }

        Intent intent = getIntent();

        // The auto-play extra is read only on a fresh start, so recreating the activity does not
        // replay the track.
        if ( intent != null && savedInstanceState == null )
        {
            // See if we've got a track to auto-play
            pendingAutoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );

            intent.getBooleanExtra( "fromNotification", false );
        }
        // The first track never auto-plays from onCreate; only pendingAutoPlayTrack can start
        // playback without a tap.
        autoPlayFirstTrack = false;

        // While the manager is still loading, nothing is loaded here. The LOADED or EXPANDED
        // broadcast delivers the list later, and this branch only restores the refresh flags and
        // spinner.
        if ( ! Audio65986_PlaylistManager.isLoading( this ) )
        {
            playlistIsExpandable = Playlist.isExpandable(
                this,
                R.array.Audio65986_track_types,
                R.array.Audio65986_track_files );
            if ( playlistIsExpandable )
            {
                needRefreshAction = true;
                // If showing track info we don't want playlist to be updated
                long maxAge;
                // The file is checked only when no track info is showing or being fetched.
                boolean checkFile = ! showingTrackInfo && ! gettingDescription;
                if ( checkFile )
                {
                    // One day: 24 × 60 × 60 × 1000 = 86,400,000 ms. The else branch passes 0.
                    maxAge = 24 * 60 * 60 * 1000;
                }
                else
                {
                    // If coming back from track info, assume list is current
                    maxAge = 0;
                }
                loadSavedPlaylist( maxAge );
            }
            else
            {
                // A fixed playlist is built straight from the four resource arrays, with the saved
                // modes and this class's name as its id, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                expander.key = "Audio65986/playlist_46";
                Playlist.PlaylistExpander withTracks = expander.fromResources( this,
                    R.array.Audio65986_track_files, R.array.Audio65986_track_titles,
                    R.array.Audio65986_track_descriptions, R.array.Audio65986_track_types
                );
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.playlistId = getClass().getName();
                playlist = withTracks.build();
                refreshPlaylistView();
            }
        }
        else
        {
            if ( savedInstanceState == null )
            {
                playlistIsExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio65986_track_types,
                    R.array.Audio65986_track_files );
                needRefreshAction = playlistIsExpandable;
            }
            // Restores the spinner when an expansion is still running in the manager.
            if ( Audio65986_PlaylistManager.isExpanding( this ) )
                startRefreshProgress();
        }

        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // A null display leaves initialRotation at -1.
        Display display = ( (WindowManager) getSystemService( WINDOW_SERVICE ) ).getDefaultDisplay();
        if ( display != null )
            initialRotation = display.getRotation();

        // Start with default color
        applyThemeColor( -1 );
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        // Written only while a fetch is pending. onCreate reads null otherwise.
        if ( pendingTrackInfoItem != null )
            outState.putParcelable( "GettingTrackInfo", pendingTrackInfoItem );
        outState.putString( "LastBad7Html", lastBadHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

        // Save scroll position for restoration later
        if ( showingTrackInfo && trackInfoView != null )
        {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );
        outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
        outState.putBoolean( "NeedRefreshAction", needRefreshAction );
        outState.putBoolean( "PlaylistIsExpandable", playlistIsExpandable );
        outState.putString( "StatusText", statusText );
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is handing over state for a configuration change; onPause clears
        // it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    ///////////////////////////////////////////////////////
    // Activity lifecycle
    ///////////////////////////////////////////////////////

    @Override
    public void onStart()
    {
        super.onStart();

        // Read each time the activity becomes visible, so preference changes made elsewhere apply
        // on return.
        playerType = PodcastPreferences.getPlayerType( this );

        // Get audio service
        if ( ! serviceBound && ! bindPending )
        {
            // BIND_AUTO_CREATE creates AudioService if needed. The START action and player-type
            // extra ride on the binding intent, and the answer arrives in audioConnection.
            bindPending = true;
            Intent startIntent = new Intent( "com.brirotec.touba.audio.action.START", null, this, AudioService.class );
            startIntent.putExtra( "com.brirotec.touba.extra.PLAYER_TYPE", 0 );
            bindService( startIntent, audioConnection, Context.BIND_AUTO_CREATE );
        }
        // The cache service is bound on every start. Its connection runs the first cache sync.
        if ( ! cacheServiceBound )
            bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );

        // Register broadcast receivers if not registered already
        if ( audioServiceReceiver == null )
        {
            // Each receiver is created and registered only when its field is null. onStop
            // unregisters it and nulls the field, so each onStart pairs with one registration.
            IntentFilter filter = new IntentFilter( "com.brirotec.touba.broadcast.STATE_CHANGED" );
            filter.addAction( "com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.brirotec.touba.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.brirotec.touba.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.brirotec.touba.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
                localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
        }

        // Register broadcast receivers if not registered already
        if ( setRingtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.brirotec.touba.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.brirotec.touba.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null )
                localBroadcastManager.registerReceiver( setRingtoneReceiver, filter );
        }

        // Register broadcast receivers if not registered already
        if ( playlistManagerReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.brirotec.touba.Audio65986.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.brirotec.touba.Audio65986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.brirotec.touba.Audio65986.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.brirotec.touba.Audio65986.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.brirotec.touba.Audio65986.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null )
                localBroadcastManager.registerReceiver( playlistManagerReceiver, filter );
        }

        // Reflects whatever service reference exists now. onServiceConnected calls it again once
        // the binding completes.
        updateControls();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists refresh on restart. EXPANDED status expands again, SAVED
        // reloads the file if it is at most a day old, and any other status leaves the list as it
        // is.
        if ( playlistIsExpandable )
        {
            AdManager.refresh();

            // See if we need to populate or refresh
            PlaylistStatus playlistStatus = Audio65986_PlaylistManager.readStatus( this );
            if ( playlistStatus == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if ( playlistStatus == PlaylistStatus.SAVED )
            {
                // 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAgeMillis = 24 * 60 * 60 * 1000;    // One day
                loadSavedPlaylist( maxAgeMillis );
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Runs before every pause, so the row and playback position are stored even if the process
        // is later killed.
        saveScrollPosition();

        // Cleared here so only a pause that follows a retained-config handover sees it true.
        retainingConfig = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // A save already under way in the manager is not started twice.
        if ( playlistIsExpandable && ! Audio65986_PlaylistManager.isSaving( this ) )
        {
            savePlaylist();
        }

        // A background sync must not outlive the visible activity, since it reads the activity's
        // fields.
        if ( cacheTask != null )
        {
            cacheTask.cancel( true );
            cacheTask = null;
        }

        // Stop updating audio service
        if ( serviceBound )
        {
            // Unbinding pairs with the bind in onStart. The audioService reference itself stays
            // until onDestroy.
            unbindService( audioConnection );
            serviceBound = false;
            bindPending = false;
        }
        if ( cacheServiceBound )
        {
            unbindService( cacheConnection );
            cacheServiceBound = false;
        }

        // Stop receiving audio broadcasts
        if ( audioServiceReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        // Stop receiving broadcasts
        if ( setRingtoneReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        // Stop receiving broadcasts
        if ( playlistManagerReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // Clear links to various views just in case
        trackTitleView = null;
        // Forces fresh lookups next time, after the layout may have changed.
        seekBar = null;

        // Also clears startProgressWhenReady, so a restarted activity does not show a stale
        // spinner.
        stopRefreshProgress();
    }

    @Override
    public void onDestroy()
    {
        // A fetch still running would otherwise call back into a destroyed activity.
        if ( trackInfoTask != null )
        {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        // The service reference is dropped here, not in onStop, so a restarted activity can still
        // use it until the new binding answers.
        audioService = null;

        super.onDestroy();
    }

// Implementation

    private void startRefreshProgress()
    {
        // If the menu is not built yet, the request is remembered and onCreateOptionsMenu starts
        // the spinner.
        startProgressWhenReady = false;
        if ( refreshMenuItem != null )
            android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, R.layout.refresh_progress );
        else
            startProgressWhenReady = true;
    }

    private void stopRefreshProgress()
    {
        // Removes the spinner by clearing the action view, restoring the plain refresh icon.
        if ( refreshMenuItem != null )
            android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, null );
        startProgressWhenReady = false;
    }

    /**
     * Syncs the cache entries of the playlist tracks with the files on disk and the state of the audio service.
     * */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by syncCache before execute. doInBackground reads this activity's playlist and
         * services from the background thread.
         */
        Audio65986 activity;

        @Override
        protected final Object doInBackground( Object[] params )
        {
            // True when at least one cache entry changed, which makes onPostExecute redraw the
            // rows.
            boolean result = false;
            Playlist trackList = activity.playlist;
            if ( trackList != null && activity.audioCacheService != null )
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With the audio service bound, entries are also matched to what it is playing.
                // Without it, only the files are checked.
                if ( activity.audioService != null )
                {
                    boolean samePlaylist = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
                    // nowPlayingItem comes from the service only when the service holds this same
                    // playlist; otherwise it is AudioItem.empty().
                    AudioItem nowPlayingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each item, so syncCache or onStop can stop a
                    // long pass early.
                    for ( int i = 0; i < count && ! isCancelled(); ++i )
                    {
                        AudioItem item = activity.playlist.getItem( i );
                        if ( item != null )
                        {
                            String uri = item.uri;
                            boolean sameObj = item.isSameAs( nowPlayingItem );
                            if ( activity.audioCacheService.hasCacheEntry( uri ) )
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem( uri );
                                // Two repairs. An entry flagged downloaded whose file is missing,
                                // or whose cache is disabled, loses the flag. An entry in state
                                // DOWNLOADED without the flag gets the flag when its file exists,
                                // else is reset to NONE.
                                if ( cacheItem.downloaded )
                                {
                                    // A file counts as present only when caching is enabled, the
                                    // entry has a non-empty file name, and that path exists on
                                    // disk.
                                    boolean exists = cacheEnabled &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath( cacheItem.fileName ) ).exists();
                                    if ( ! exists )
                                    {
                                        activity.audioCacheService.setDownloaded( uri, false );
                                        result = true;
                                    }
                                }
                                else
                                {
                                    if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                    {
                                        boolean exists = cacheEnabled &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath( cacheItem.fileName ) ).exists();
                                        // Sync cache to file system
                                        if ( exists )
                                            activity.audioCacheService.setDownloaded( uri, true );
                                        else
                                            activity.audioCacheService.setStatus( uri, CacheItem.CacheState.NONE );
                                        result = true;
                                    }
                                }

                                // Queued entries start downloading when auto-download is on.
                                // Entries still marked PLAYING or STREAMING for a track the
                                // service is not on are set to STOPPED.
                                CacheItem.CacheState state = cacheItem.state;

                                // See if we can now download this
                                if ( autoDownload && state == CacheItem.CacheState.QUEUED )
                                {
                                    if ( item.isDownloadable() && ! item.type.isLiveStream() )
                                        activity.audioCacheService.downloadFile( item.uri );
                                }
                                // Streaming or playing on a different playlist or track
                                else if ( ( state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING ) &&
                                    ( ! samePlaylist || ! sameObj ) )
                                {
                                    activity.audioCacheService.setStatus( uri, CacheItem.CacheState.STOPPED );
                                    result = true;
                                }
                            }

                            // Sync state of item in cache to current state of audio service
                            if ( samePlaylist && sameObj )
                            {
                                // The service's current row becomes STREAMING, PLAYING or PAUSED.
                                // A stopped service leaves the entry as it is.
                                if ( activity.audioService.isPlaying() )
                                {
                                    CacheItem.CacheState state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setStatus( uri, state );
                                    result = true;
                                }
                                else if ( activity.audioService.isPaused() )
                                {
                                    CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
                                    activity.audioCacheService.setStatus( uri, state );
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Same file checks as above, without the player-state steps.
                    int count = activity.playlist.size();
                    for ( int i = 0; i < count && ! isCancelled(); ++i )
                    {
                        AudioItem item = activity.playlist.getItem( i );
                        if ( item != null )
                        {
                            String uri = item.uri;
                            if ( activity.audioCacheService.hasCacheEntry( uri ) )
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem( uri );
                                if ( cacheItem.downloaded )
                                {
                                    boolean exists = cacheEnabled &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath( cacheItem.fileName ) ).exists();
                                    if ( ! exists )
                                    {
                                        activity.audioCacheService.setDownloaded( uri, false );
                                        result = true;
                                    }
                                }
                                else
                                {
                                    if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                    {
                                        boolean exists = cacheEnabled &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath( cacheItem.fileName ) ).exists();
                                        // Sync cache to file system
                                        if ( exists )
                                            activity.audioCacheService.setDownloaded( uri, true );
                                        else
                                            activity.audioCacheService.setStatus( uri, CacheItem.CacheState.NONE );
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute( Object value )
        {
            Boolean result = (Boolean) value;
            // doInBackground always returns a boxed boolean. Rows are redrawn only when an entry
            // changed and the task was not cancelled.
            if ( ! isCancelled() && result && activity.trackList != null )
            {
                // Notify list view
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Update controls to reflect state of audio service.
     */
    private void updateControls()
    {
        // Find any controls needed
        seekBar = (SeekBar) findViewById( R.id.seekbar );
        // Every update below depends on the seek bar; a layout without one leaves all controls
        // untouched.
        if ( seekBar != null )
        {
            // Controls are live only when the service holds this activity's playlist. Otherwise
            // they reset to the no-track state.
            if ( audioService != null && isCurrentPlaylistPlaying() )
            {
                seekBar.setEnabled( true );
                if ( audioService.hasTrack() )
                {
                    // The bar's maximum is the track duration, so progress values map directly to
                    // positions from getPosition and seekTo.
                    seekBar.setMax( audioService.getDuration() );
                    if ( trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) )
                    {
                        setTrackTitle( audioService.getNowPlayingText() );
                    }
                    int currentPosition = audioService.getPosition();
                    String currentTimeStr;
                    // -1 from the service shows 0:00 and progress 0. The duration gets the same
                    // handling below.
                    if ( currentPosition != -1 )
                    {
                        seekBar.setProgress( currentPosition );
                        currentTimeStr = TimeFormatter.format( currentPosition );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );
                        currentTimeStr = "0:00";
                    }
                    setCurrentTimeText( currentTimeStr );
                    int totalMillis = audioService.getDuration();
                    String totalTimeStr = totalMillis != -1 ? TimeFormatter.format( totalMillis ) : "0:00";
                    setTotalTimeText( totalTimeStr );

                    // progressUpdater then reposts itself every 1000 ms while the service keeps
                    // playing.
                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                }
                else
                {
                    seekBar.setProgress( 0 );
                }
                // Set handlers
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
                    {
                        // A user drag seeks only when this playlist is the service's. The time
                        // text follows the thumb either way.
                        if ( fromUser && audioService != null )
                        {
                            if ( isCurrentPlaylistPlaying() )
                            {
                                audioService.seekTo( progress );
                            }
                            setCurrentTimeText( TimeFormatter.format( progress ) );
                        }
                    }

                    @Override
                    public void onStartTrackingTouch( SeekBar seekBar )
                    {
                    }

                    @Override
                    public void onStopTrackingTouch( SeekBar seekBar )
                    {
                    }
                });

                // Set play/pause state
                updatePlayPauseButtons( audioService.isPlaying() );
            }
            else
            {
                // Idle state: disabled bar, play button visible, 0:00 times, no-track title,
                // blinking stopped, rows redrawn.
                seekBar.setEnabled( false );
                seekBar.setProgress( 0 );

                // Set player controls
                updatePlayPauseButtons( false );

                // Set time
                setCurrentTimeText( "0:00" );
                setTotalTimeText( "0:00" );

                // Set track title
                setTrackTitle( getString( R.string.no_track ) );

                stopTitleBlink();

                // Redraws the rows so their per-track state matches the idle service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private static String getAnalyticsEventName()
    {
        // "Audio".toLowerCase() + "_event" gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void expandPlaylist()
    {
        // Asks Audio65986_PlaylistManager to rebuild the list from the resource arrays and save it
        // to Audio65986_playlist.json. A list built from the expander settings is passed through
        // setCurrentPlaylist, and the arrays travel as resource ids. The answer arrives as
        // PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, and the spinner runs until then.
        Intent intent = new Intent(
            "com.brirotec.touba.Audio65986.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio65986_PlaylistManager.class );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.key = "Audio65986/playlist_46";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio65986_PlaylistManager.setCurrentPlaylist( expander.build() );
        intent.putExtra( "com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio65986_track_files );
        intent.putExtra( "com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio65986_track_titles );
        intent.putExtra( "com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio65986_track_descriptions );
        intent.putExtra( "com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio65986_track_types );
        intent.putExtra( "com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio65986_playlist.json" );
        intent.putExtra( "com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );

        startRefreshProgress();
    }

    private void savePlaylist()
    {
        // The list is passed through the manager's setCurrentPlaylist, not inside the intent; only
        // the file name travels with it.
        Intent intent = new Intent(
            "com.brirotec.touba.Audio65986.PlaylistManager.action.SAVE",
            null,
            this,
            Audio65986_PlaylistManager.class );
        intent.putExtra( "com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio65986_playlist.json" );
        Audio65986_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    private void loadSavedPlaylist( long maxAgeMillis )
    {
        // The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
        // receiver expand the playlist instead.
        Intent intent = new Intent( "com.brirotec.touba.Audio65986.PlaylistManager.action.LOAD", null, this, Audio65986_PlaylistManager.class );
        intent.putExtra( "com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio65986_playlist.json" );
        intent.putExtra( "com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
        startService( intent );
    }

    /**
     * Restarts the pass that lines the cache entries up with the files and the player.
     */
    private void syncCache()
    {
        // Restarting instead of queueing means only the newest playlist and service state get
        // synced.
        if ( cacheTask != null )
            cacheTask.cancel( true );
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    private void refreshPlaylistView()
    {
        // Nothing to show into before onCreate has found the RecyclerView.
        if ( trackList == null )
            return;

        // The first call creates the adapter; later calls swap the playlist into the existing one.
        if ( trackList.getAdapter() == null )
        {
            trackList.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio65986 ) );
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if ( adapter != null )
                adapter.setPlaylist( playlist );
        }

        // The scroll is restored before the sync, because the sync's later notifyDataSetChanged
        // keeps the position.
        restoreScrollPosition();
        syncCache();

        // Auto-play needs both a playlist and a service. Without the service, onServiceConnected
        // performs the same step once it binds.
        if ( playlist != null && audioService != null )
        {
            if ( pendingAutoPlayTrack >= 0 )
            {
                boolean currentList = playlist.isSamePlaylist( audioService.getPlaylist() );
                // && binds tighter than ||, so this reads isStopped() || ( isPaused() && !
                // currentList ). A stopped service always gets the pending track; a paused one
                // only when it holds another list.
                if ( audioService.isStopped() || audioService.isPaused() && ! currentList )
                    playTrack( pendingAutoPlayTrack );
                // Cleared even when the state check refused to play, so the request is used only
                // once.
                pendingAutoPlayTrack = -1;
            }
            else if ( autoPlayFirstTrack )
            {
                boolean currentList = playlist.isSamePlaylist( audioService.getPlaylist() );
                if ( audioService.isStopped() || audioService.isPaused() && ! currentList )
                    playTrack( 0 );
            }
            else
                return;
            // Reached only after one of the two auto-play branches.
            autoPlayFirstTrack = false;
        }
    }

    /**
     * Play track at index [index] in current playlist.
     * Makes current playlist audio service playlist, sets current track index and starts AudioService.
     * */
    private void playTrack( final int index )
    {
        // The index is set on the playlist first, then the item is taken from the adapter. With no
        // adapter, no item at that index, or no service, nothing plays.
        if ( playlist != null )
        {
            playlist.setCurrentIndex( index );
        }
        // trackList is assumed set by onCreate, and its adapter must be a PlaylistAdapter for the
        // cast.
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem( index ) : null;
        if ( item != null && audioService != null )
        {
            audioService.setPlaylist( playlist );
            audioService.startPosition = 0;
            audioService.setAutoPlay( false );
            Intent playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            playIntent.putExtra( "com.brirotec.touba.extra.TRACK_INDEX", index );
            startService( playIntent );

            // null trackTitleView so the title is set again
            trackTitleView = null;

            // If the service object exists but the binding is gone (after onStop), it binds again
            // with the play intent, and updateControls waits for onServiceConnected.
            if ( ! serviceBound )
            {
                bindPending = true;
                bindService( playIntent, audioConnection, Context.BIND_AUTO_CREATE );
                return;
            }
            updateControls();
        }
    }

    private boolean isCurrentPlaylistPlaying()
    {
        // True whenever the service holds the same playlist, whether it is playing, paused or
        // stopped.
        return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
    }

    /**
     * Set text of total time view.
     * If timeTotalView is null, try to find R.id.time_total.
     * @param text time string to set on timeTotalView
     * */
    private void setTotalTimeText(String text) {
        if (timeTotalView == null){
            timeTotalView = (TextView) this.findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Set text of current time view.
     * If timeCurrentView is null, try to find R.id.time_current.
     * @param text time string to set on timeCurrentView
     * */
    private void setCurrentTimeText(String text){
        if (timeCurrentView == null){
            timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Set the status text to specified string.
     * If trackTitleView is null, try to get R.id.track_title.
     *
     * @param title string to set to track title view
     */
    private void setTrackTitle( String title )
    {
        // statusText is updated even when no title view exists, so the saved state and later
        // comparisons see the new text.
        statusText = title;

        if ( trackTitleView == null )
            trackTitleView = (TextView) findViewById( R.id.track_title );

        if ( trackTitleView != null )
        {
            trackTitleView.setText( title );
        }
    }

    /**
     * Build the "listening to" text for an item.
     * */
    private String buildNowPlayingText( AudioItem item )
    {
        String text = "";
        if ( item != null )
        {
            String title = item.title;
            if ( title != null && title.length() > 0 )
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details go in parentheses. Title "Song" with artist "A" and year "1999" gives
                // "Song (A, 1999)". Album "B" and year "1999" with no artist gives "Song (B,
                // 1999)". Only a year gives "Song (1999)".
                if ( hasArtist || hasAlbum || hasYear )
                {
                    String details = title + " (";
                    if ( hasArtist )
                    {
                        details = details + artist;
                        if ( hasAlbum )
                            details = details + ", " + album;
                        if ( hasYear )
                            details = details + ", " + year;
                    }
                    else if ( ! hasAlbum )
                    {
                        if ( hasYear )
                            details = details + year;
                    }
                    else
                    {
                        details = details + album;
                        if ( hasYear )
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // A remote item appends a space and its URI after the title built above.
                text = item.isRemote() ? ( title.length() > 0 ? title + " " : title ) + item.uri : title;
            }
            else
            {
                // With no title, the URI alone names the track; with neither, an empty string goes
                // into listening_to.
                String uri = item.uri;
                if ( uri != null && uri.length() > 0 )
                    text = item.uri;
            }
        }
        return getString( R.string.listening_to, text );
    }

    /**
     * Fill in the track info fields and show the track info dialog.
     * */
    private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo shoutcast )
    {
        // The pending state is cleared at once, so a second result or a cancel finds nothing to
        // act on.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if ( handler != null )
        {
            // Dialog changes are posted to the main-thread handler, which swaps dialog 3 for
            // dialog 2.
            handler.post( new Runnable() {
                @Override
                public void run()
                {
                    removeDialog( 3 );

                    String shoutcastInfo;
                    // Identity test against ShoutcastInfo.empty(): only a reply other than that
                    // object counts as stream metadata.
                    if ( shoutcast != null && shoutcast != ShoutcastInfo.empty() )   // We got shoutcast info from radio stream
                    {
                        String newLine = System.getProperty( "line.separator" );
                        // The title becomes the item title, a blank line, then the current song
                        // title.
                        if ( shoutcast.getSongTitle().length() > 0 )
                            trackInfoTitle = item.title + newLine + newLine + shoutcast.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // A non-zero status shows the online string. The other lines fill in
                        // listener counts and bitrate from the reply.
                        shoutcastInfo = getString( shoutcast.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + newLine +
                            getString( R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners ) + newLine +
                            getString( R.string.metadata_peak_listeners, shoutcast.peakListeners ) + newLine +
                            getString( R.string.metadata_max_listeners, shoutcast.maxListeners ) + newLine +
                            getString( R.string.metadata_bitrate, shoutcast.bitrate );
                    }
                    else    // Show predefined info associated with item
                    {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // This path has no tag data, so artist, album and year are cleared and their
                    // sections hide.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog( 2 );

                    differsFromLastBadHtml( item.uri );
                }
            } );
        }
    }

    private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode )
    {
        ImageButton shuffleButton = (ImageButton)findViewById( R.id.indicator_shuffle );
        if ( shuffleButton != null )
        {
            int color;
            // SHUFFLE keeps the current icon and uses the accent tint. SEQUENTIAL resets the icon
            // and uses the inactive tint. Any other value resets it with the inactive tint and
            // returns early.
            switch ( shuffleMode )
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    shuffleButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    shuffleButton.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    return;
            }
            shuffleButton.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Set shuffle mode on player and playlist.
     * If shuffleMode is shuffle and current playlist is not shuffled, shuffle it.
     *
     * @param shuffleMode SHUFFLE to enable shuffling, else SEQUENTIAL
     * @param message message to show in a toast
     * */
    private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String message )
    {
        // The mode goes to both the activity's list and the service's list, which may be different
        // objects. Choosing SHUFFLE reshuffles the activity list.
        AudioService service = audioService;
        Playlist trackList = playlist;
        if ( trackList != null )
        {
            trackList.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
                trackList.shuffle();
        }
        // The service list is reshuffled only when it lacks the activity list's order, or when
        // there is no activity list.
        trackList = service != null ? service.getPlaylist() : null;
        if ( trackList != null )
        {
            trackList.shuffleMode = shuffleMode;
            // If shuffle mode requested and service playlist does not contain all playlist tracks, then shuffle service playlist
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                ( playlist != null ? ! trackList.hasSameOrder( playlist ) : true ) )
                trackList.shuffle();
        }

        updateShuffleIndicator( shuffleMode );

        SharedPreferences.Editor editor = null;
        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            editor = prefs.edit();
            if ( editor != null )
            {
                // Stored by enum name; getSavedShuffleMode reads it back with valueOf. commit
                // writes synchronously, so a later read sees the new mode.
                editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
                editor.commit();
            }
        }
        if ( message != null && message.length() > 0 )
            showToast( message );
    }

    /**
     * Set repeat mode indicator for repeat view.
     * */
    private void updateRepeatIndicator( Playlist.RepeatMode repeatMode )
    {
        ImageView img = (ImageView)findViewById( R.id.indicator_repeat );
        if ( img != null )
        {
            int color;
            // Same pattern as the shuffle indicator. ONE_TRACK switches to the repeat-one icon,
            // and every on-state ends with the accent tint applied at the end.
            switch ( repeatMode )
            {
                case OFF:
                    img.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    // The distinct icon is what tells one-track repeat apart from all-tracks
                    // repeat, since both use the accent tint.
                    img.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    img.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    img.setColorFilter( ThemeUtils.getAttrColor( this, R.attr.colorPrimary ) );
                    color = accentColor;
                    break;

                default:
                    img.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    img.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    return;
            }
            img.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Set repeat mode on playlist and player.
     * */
    private void setRepeatMode( Playlist.RepeatMode repeatMode, String message )
    {
        // Unlike shuffle, repeat goes to the service through its setter, not by writing to the
        // service's list.
        if ( audioService != null )
        {
            audioService.setRepeatMode( repeatMode );
        }
        if ( playlist != null )
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator( repeatMode );

        SharedPreferences.Editor editor = null;
        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                editor.commit();
            }
        }

        if ( message != null && message.length() > 0 )
            showToast( message );
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator( getShuffleMode() );
        updateRepeatIndicator( getRepeatMode() );
    }

    private SharedPreferences getPrefs()
    {
        // Holds PLAYLIST_MODE and REPEAT_MODE. Scroll and track position use getPreferences
        // instead.
        return getSharedPreferences( "com.brirotec.touba.AudioActivity", Context.MODE_PRIVATE );
    }

    /**
     * Repeat mode from preferences, else from playlist or service.
     * */
    private Playlist.RepeatMode getRepeatMode()
    {
        // getSavedRepeatMode returns OFF by default whenever preferences exist, so the playlist
        // and service fallbacks apply only when getSharedPreferences returns null.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if ( repeatMode == null )
        {
            if ( playlist != null )
                repeatMode = playlist.repeatMode;
            else if ( audioService != null )
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Shuffle mode from preferences, else from playlist or service.
     * */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same order as getRepeatMode. With preferences present, an unset value reads as
        // SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if ( shuffleMode == null )
        {
            if ( playlist != null )
                shuffleMode = playlist.shuffleMode;
            else if ( audioService != null )
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
        return prefs != null ? Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) )
            : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        return prefs != null
            ? Playlist.ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) ) : null;
    }

    /**
     * Show a toast.
     *
     * @param message string to display in toast
     */
    private void showToast( String message )
    {
        if ( message != null && message.length() > 0 )
        {
            // Created once with empty text; later calls only swap the message.
            if ( toast == null )
            {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }

            if ( toast != null )
            {
                toast.setText( message );
                toast.show();
            }
        }
    }

    /**
     * Set the accent and inactive colors and apply them to the player controls.
     * -1 takes the accent color from the toolbar theme.
     * */
    private void applyThemeColor( int color )
    {
        // -1 takes the toolbar theme's text color. If the theme attribute is missing, accentColor
        // keeps its earlier value.
        if ( color == -1 )
        {
            int themeResId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
            if ( themeResId != 0 )
            {
                color = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, themeResId ) );
                accentColor = color;
            }
        }
        else
            accentColor = color;

        // The inactive tint defaults to the accent, and becomes the theme's secondary text color
        // when the toolbar theme exists.
        inactiveColor = accentColor;
        int themeResId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
        if ( themeResId != 0 )
            inactiveColor = ThemeUtils.getSecondaryTextColor( ThemeUtils.getThemedContext( this, themeResId ), accentColor );

        ImageView img;
        TextView txt;

        // Controls missing from the layout are skipped one by one, and the mode indicators start
        // in the inactive tint.
        img = (ImageView)findViewById( R.id.play );
        if ( img != null )
            img.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
        img = (ImageView)findViewById( R.id.pause );
        if ( img != null )
            img.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
        txt = (TextView)findViewById( R.id.track_title );
        if ( txt != null )
            txt.setTextColor( accentColor );
        txt = (TextView)findViewById( R.id.time_current );
        if ( txt != null )
            txt.setTextColor( accentColor );
        img = (ImageView)findViewById( R.id.prev );
        if ( img != null )
            img.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
        img = (ImageView)findViewById( R.id.next );
        if ( img != null )
            img.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
        img = (ImageView)findViewById( R.id.indicator_shuffle );
        if ( img != null )
            img.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        img = (ImageView)findViewById( R.id.indicator_repeat );
        if ( img != null )
            img.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        txt = (TextView)findViewById( R.id.time_total );
        if ( txt != null )
            txt.setTextColor( accentColor );
    }

    private boolean canWriteSettings()
    {
        boolean canWrite = false;
        // From API 23, changing system sounds needs the special write-settings grant. Earlier
        // versions always allow it.
        if ( Build.VERSION.SDK_INT >= 23 )
        {
            canWrite = Settings.System.canWrite( this );
        }
        else
            canWrite = true;
        return canWrite;
    }

    private void requestWriteSettingsPermission( int requestType, int itemIndex )
    {
        // Pending state is stored first, because the answer returns later in onActivityResult.
        pendingPermissionType = requestType;
        pendingPermissionItem = itemIndex;

        String message = getString( R.string.write_settings_permission_request );
        showConfirmDialog( message,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( DialogInterface dialog, int which )
                {
                    switch ( which )
                    {
                        case DialogInterface.BUTTON_POSITIVE:   // "OK" button
                        {
                            // Opens this package's page in the system write-settings screen, with
                            // REQUEST_WRITE_SETTINGS as the result code.
                            Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                            intent.setData( Uri.parse( "package:com.brirotec.touba" ) );
                            startActivityForResult( intent, REQUEST_WRITE_SETTINGS );
                            break;
                        }

                        default:   // "Cancel" button
                        {
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
            }
        );
    }

    private boolean hasPhoneRadio()
    {
        // Rule out device with no telephony radio
        boolean hasRadio;
        TelephonyManager tm = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
        // A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE rules it out.
        if ( tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE )
        {
            hasRadio = true;
        }
        else
            hasRadio = false;

        return hasRadio;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
    }

    private void startSetRingtone(int itemIndex, int ringtoneType)
    {
        // Checks run in order: storage mounted, playlist present, valid item, not a live stream,
        // and a radio when setting a ringtone. The first check that fails shows a toast.
        if ( isExternalStorageMounted() )
        {
            if ( playlist != null )
            {
                AudioItem item = playlist.isValidIndex( itemIndex ) ? playlist.getItem( itemIndex ) : null;
                if ( item != null )
                {
                    // Live streams have no file to install, so all three sound types refuse them.
                    if ( item.type.isLiveStream() )
                    {
                        Toast toast = Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG );
                        toast.show();
                    }
                    else if ( ! hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
                    {
                        Toast toast = Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG );
                        toast.show();
                    }
                    else
                    {
                        // Item, folder and type go to SetRingtoneService, which answers with the
                        // local broadcasts SetRingtoneReceiver listens for.
                        Intent intent = new Intent( this, SetRingtoneService.class );
                        intent.putExtra( "com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", item );
                        intent.putExtra( "com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                        intent.putExtra( "com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                        startService( intent );
                    }
                }
                else
                {
                    Toast toast = Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG );
                    toast.show();
                }
            }
            else
            {
                Toast toast = Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG );
                toast.show();
            }
        }
        else
        {
            Toast toast = Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG );
            toast.show();
        }
    }

    private void checkStoragePermissionAndSet( int requestType, int itemIndex )
    {
        // Pending state is stored first, because the permission answer arrives later in
        // onRequestPermissionsResult.
        pendingPermissionType = requestType;
        pendingPermissionItem = itemIndex;

        // Check if there is a permission that needs to be granted
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
        {
            // Was permission denied before, so explain and ask again
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                String message = getString( R.string.file_save_permission_request );
                showConfirmDialog( message,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( DialogInterface dialog, int which )
                        {
                            switch ( which )
                            {
                                case DialogInterface.BUTTON_POSITIVE:   // "OK" button
                                {
                                    // pendingPermissionType equals requestType here, so the
                                    // request code is the request type that
                                    // onRequestPermissionsResult switches on.
                                    ActivityCompat.requestPermissions( Audio65986.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType );
                                    break;
                                }

                                default:   // "Cancel" button
                                {
                                    pendingPermissionType = -1;
                                    pendingPermissionItem = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                        }
                    }
                );
            }
            else
            {
                // Request permission from user
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestType );
            }
        }
        else
        {
            // With the permission already granted, the item is set at once and the pending state
            // cleared. Any request type other than 1 to 3 does nothing.
            switch ( requestType )
            {
                case REQUEST_SET_RINGTONE:
                    startSetRingtone( itemIndex, RingtoneManager.TYPE_RINGTONE );
                    break;

                case REQUEST_SET_NOTIFICATION:
                    startSetRingtone( itemIndex, RingtoneManager.TYPE_NOTIFICATION );
                    break;

                case REQUEST_SET_ALARM:
                    startSetRingtone( itemIndex, RingtoneManager.TYPE_ALARM );
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    private String getRingtoneTypeName( int ringtoneType )
    {
        int resourceId;
        // Any type other than the three RingtoneManager types throws IllegalArgumentException. The
        // callers here pass only those three.
        switch ( ringtoneType )
        {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
        }
        return getString( resourceId );
    }

    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        // The item id is the row position and the group id is the action, both set in
        // onCreateItemContextMenu.
        final int itemIndex = item.getItemId();

        // If we don't have a selected item, let superclass deal with it
        if ( itemIndex == RecyclerView.NO_POSITION )
            return super.onContextItemSelected( item );

        // Every case below ends with true, except the default, which gives unknown groups to the
        // base class.
        int itemGroup = item.getGroupId();
        AudioItem selectedItem = null;

        switch ( itemGroup )
        {
            // The sound types follow one chain: write-settings access first, then storage
            // permission, then startSetRingtone.
            case 1: // Set ringtone
            {
                if ( showRingtoneMenu )
                {
                    if ( canWriteSettings() )
                        checkStoragePermissionAndSet( REQUEST_SET_RINGTONE, itemIndex );
                    else
                        requestWriteSettingsPermission( REQUEST_SET_RINGTONE, itemIndex );
                }
                break;
            }

            case 2: // Set notification sound
            {
                if ( showNotificationMenu )
                {
                    if ( canWriteSettings() )
                        checkStoragePermissionAndSet( REQUEST_SET_NOTIFICATION, itemIndex );
                    else
                        requestWriteSettingsPermission( REQUEST_SET_NOTIFICATION, itemIndex );
                }
                break;
            }

            case 3: // Set alarm sound
            {
                if ( showAlarmMenu )
                {
                    if ( canWriteSettings() )
                        checkStoragePermissionAndSet( REQUEST_SET_ALARM, itemIndex );
                    else
                        requestWriteSettingsPermission( REQUEST_SET_ALARM, itemIndex );
                }
                break;
            }

            case 4: // Share
            {
                // Share builds the listening-to text for the selected row and falls back to the
                // station name when that text is empty.
                if ( showShareMenu )
                {
                    Intent intent = null;
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( itemIndex );
                        if ( audioItem != null )
                        {
                            String title = buildNowPlayingText( audioItem );
                            if ( title.length() == 0 )
                                title = getString( R.string.listening_to, StationNames.getName( this, selectedIndex ) );

                            intent = new Intent( android.content.Intent.ACTION_SEND );
                            intent.setType( "text/plain" );
                            intent.putExtra( android.content.Intent.EXTRA_TEXT, title );
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                    if ( intent != null )
                        startActivity( intent );
                }
                break;
            }

            case 6: // Track info
            {
                // Setting pendingTrackInfoItem before showDialog(3) lets onPrepareDialog start the
                // fetch for this item.
                if ( playlist != null )
                {
                    selectedItem = playlist.getItem( itemIndex );
                    if ( selectedItem != null )
                    {
                        pendingTrackInfoItem = selectedItem;
                        showDialog( 3 );
                    }
                }
                break;
            }

            case 11:    // Download and play
            {
                if ( playlist != null )
                {
                    selectedItem = playlist.getItem( itemIndex );
                    if ( selectedItem != null && selectedItem.isDownloadable() && ! selectedItem.type.isLiveStream() )
                    {
                        // Each PendingIntent gets its own IdGenerator code. PendingIntents that
                        // differ only in extras but share a code would otherwise match an existing
                        // one.
                        int requestCode = IdGenerator.next();
                        Playlist loadPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent(
                            "com.brirotec.touba.audio.action.PLAY",
                            null,
                            Audio65986.this,
                            AudioService.class );
                        playIntent.putExtra( "com.brirotec.touba.extra.TRACK_INDEX", itemIndex );
                        playIntent.putExtra( "com.brirotec.touba.extra.PLAYER_TYPE", 0 );
                        if ( loadPlaylist != null )
                            playIntent.putExtra( "com.brirotec.touba.extra.PLAYLIST_ID", loadPlaylist.id );
                        playIntent.putExtra( "com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX", Audio65986_PlaylistManager.getPrefix() );
                        if ( title != null && ! title.isEmpty() )
                            playIntent.putExtra( "com.brirotec.touba.extra.TITLE", title );

                        // A second PendingIntent lets the player reload the saved playlist file,
                        // and it rides inside the play intent.
                        Intent loadPlaylistIntent = Audio65986_PlaylistManager.createLoadIntent( Audio65986.this, "Audio65986_playlist.json" );
                        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService( Audio65986.this, IdGenerator.next(), loadPlaylistIntent, 0 );
                        playIntent.putExtra( "com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent );

                        // The play intent is wrapped for the cache service to use as its autoplay
                        // intent for this download.
                        PendingIntent autoplayIntent = PendingIntent.getService( Audio65986.this, requestCode, playIntent, 0 );
                        if ( autoplayIntent != null )
                        {
                            // Without a bound cache service, the same request is sent as a
                            // DOWNLOAD intent with AUTOPLAY set.
                            if ( audioCacheService != null )
                                audioCacheService.download( selectedItem.uri, false, true, autoplayIntent );
                            else
                            {
                                Intent downloadIntent = new Intent(
                                    "com.brirotec.touba.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class );
                                downloadIntent.putExtra( "com.brirotec.touba.extra.FROM_URI", selectedItem.uri );
                                downloadIntent.putExtra( "com.brirotec.touba.extra.AUTOPLAY", true );
                                downloadIntent.putExtra( "com.brirotec.touba.extra.AUTOPLAY_INTENT", autoplayIntent );
                                startService( downloadIntent );
                            }

                            getAnalyticsEventName();
                            getString( R.string.Audio65986_activity_title );
                        }
                        else
                        {
                            Toast.makeText( Audio65986.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                        }
                    }
                }
                break;
            }

            case 12: // Download
            {
                if ( playlist != null )
                {
                    selectedItem = playlist.getItem( itemIndex );
                    // Plain download, with no autoplay, through the bound service or else through
                    // a DOWNLOAD intent.
                    if ( selectedItem != null && selectedItem.isDownloadable() && ! selectedItem.type.isLiveStream() )
                    {
                        if ( audioCacheService == null )
                        {
                            Intent downloadIntent = new Intent(
                                "com.brirotec.touba.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class );
                            downloadIntent.putExtra( "com.brirotec.touba.extra.FROM_URI", selectedItem.uri );
                            downloadIntent.putExtra( "com.brirotec.touba.extra.AUTOPLAY", false );
                            startService( downloadIntent );
                        }
                        else
                        {
                            audioCacheService.downloadFile( selectedItem.uri );
                        }
                    }
                }
                break;
            }

            case 13:    // Cancel download
            {
                // Cancelling needs the bound cache service; without it the entry is ignored.
                if ( playlist != null && audioCacheService != null )
                {
                    selectedItem = playlist.getItem( itemIndex );
                    if ( selectedItem != null )
                    {
                        audioCacheService.cancelDownload( selectedItem.uri );
                    }
                }
                break;
            }

            case 14:    // Play
            case 15:
            {
                // Groups 14 (play cached) and 15 (play stream) both call playTrack; this code does
                // not choose between the cached copy and the stream.
                playTrack( itemIndex );

                getAnalyticsEventName();
                getString( R.string.Audio65986_activity_title );
                break;
            }

            case 16: // Pause
            {
                // Pause and stop act only on the row the service is on, matching the rows where
                // those entries were offered.
                if ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemIndex ) )
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay( false );
                    Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                break;
            }

            case 17: // Stop
            {
                if ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemIndex ) )
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay( false );
                    Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                break;
            }

            case 18: // Reset
            {
                if ( audioService != null && playlist != null )
                {
                    boolean trackChanged = false;
                    // The service's current row seeks to 0 and its cached progress is reset. Any
                    // other row only has its cached progress reset, which needs the cache service.
                    // Rows are redrawn when either happened.
                    boolean isCurrentList = playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemIndex );
                    if ( isCurrentList )
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay( false );
                        audioService.seekTo( 0 );
                        if ( audioCacheService != null )
                        {
                            audioCacheService.setProgress( playlist.getUri( itemIndex ), 0 );
                        }
                        trackChanged = true;
                    }
                    else if ( audioCacheService != null )
                    {
                        audioCacheService.setProgress( playlist.getUri( itemIndex ), 0 );
                        trackChanged = true;
                    }
                    if ( trackChanged )
                    {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if ( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case 19: // Delete
            {
                // Deletes the downloaded copy through the bound service, or else through a DELETE
                // intent.
                if ( playlist != null )
                {
                    selectedItem = playlist.getItem( itemIndex );
                    if ( selectedItem != null )
                    {
                        if ( audioCacheService == null )
                        {
                            Intent deleteIntent = new Intent(
                                "com.brirotec.touba.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class );
                            deleteIntent.putExtra( "com.brirotec.touba.extra.FROM_URI", selectedItem.uri );
                            startService( deleteIntent );
                        }
                        else
                            audioCacheService.deleteCachedFile( selectedItem.uri );
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected( item );
        }

        return true;
    }

    private void showConfirmDialog(
        String message,
        final DialogInterface.OnClickListener listener,
        final DialogInterface.OnCancelListener cancelListener )
    {
        // OK and Cancel share one listener, which tells them apart by its which argument. Back-key
        // or outside dismissal goes to cancelListener instead.
        new AlertDialog.Builder( this )
            .setMessage( message )
            .setPositiveButton( android.R.string.ok, listener )
            .setNegativeButton( android.R.string.cancel, listener )
            .setOnCancelListener( cancelListener )
            .create()
            .show();
    }

    private void saveScrollPosition()
    {
        // Stores the first fully visible row in this activity's own preferences, together with the
        // playlist's playback state and current index.
        if ( layoutManager != null )
        {
            // Save track position where we left off
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, and is stored as 0.
            if ( index == -1 )
                index = 0;

            SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
            if ( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null )
                {
                    editor.putInt( "listIndex", index );
                    if ( playlist != null )
                    {
                        editor.putString( "playerState", playlist.playbackState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
        if ( prefs != null )
        {
            // Defaults to row 0 when nothing was saved.
            int index = prefs.getInt( "listIndex", 0 );
            if ( layoutManager != null )
            {
                layoutManager.scrollToPosition( index );
            }
        }
    }

    /**
     * Hand a newly loaded playlist to the audio service, keeping the current track if the service
     * was playing the same tracks.
     * */
    private void syncServicePlaylist( Playlist newPlaylist )
    {
        if ( audioService != null && newPlaylist != null )
        {
            // With no service list, the new list is simply handed over below.
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null )
            {
                Playlist.sync();

                // When the caller has already assigned newPlaylist to playlist, this compares the
                // service list with the new one. A different list that is also not the same
                // playlist leaves the service untouched.
                if ( ! servicePlaylist.matches( playlist ) )
                {
                    if ( ! servicePlaylist.isSamePlaylist( newPlaylist ) )
                        return;

                    // Save current track ref from audio service
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The search runs when the service's index is -1, or no longer points at the
                    // item the service is playing.
                    if ( currentIndex == -1 || ! AudioItem.areSame( servicePlaylist.getItem( currentIndex ), audioService.getCurrentItem() ) )
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null )
                        {
                            // Matched by item first, then by URI. For example, a track whose
                            // object changed in the reload is still found through its URI.
                            currentIndex = newPlaylist.indexOf( currentItem );
                            if ( currentIndex == -1 )
                                currentIndex = newPlaylist.indexOfUri( currentItem.uri );
                        }
                        else
                            currentIndex = -1;
                    }

                    // Set current index in new list
                    if ( newPlaylist.isValidIndex( currentIndex ) )
                    {
                        // An index not found (-1) leaves the new list's current index as it was.
                        newPlaylist.setCurrentIndex( currentIndex );
                    }
                }

                // In any case match with player state
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached both when the service had no list and after the sync above.
            audioService.setPlaylist( newPlaylist );
            audioService.startPosition = 0;
        }
    }

    /**
     * Mirrors the service's local broadcasts onto the controls and rows. Every broadcast is
     * dropped unless the service holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( ! isCurrentPlaylistPlaying() )
                return;

            if ( "com.brirotec.touba.broadcast.STATE_CHANGED".equals( action ) )
            {
                String stateStr = intent.getStringExtra( "com.brirotec.touba.extra.STATE" );
                intent.getIntExtra( "com.brirotec.touba.extra.PLAYER_TYPE", 0 );
                // valueOf throws for a missing or unknown state name.
                switch ( AudioService.PlaybackState.valueOf( stateStr ) )
                {
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons( true );
                        stopTitleBlink();
                        break;

                    // While paused, the current time blinks.
                    case Paused:
                        updatePlayPauseButtons( false );
                        startTitleBlink();
                        break;

                    // Preparing shows the new title with the pause button and a reset bar before
                    // any position arrives.
                    case Preparing:
                        if ( audioService != null )
                            setTrackTitle( audioService.getNowPlayingText() );
                        updatePlayPauseButtons( true );
                        stopTitleBlink();
                        if ( seekBar != null )
                            seekBar.setProgress( 0 );
                        setCurrentTimeText( "0:00" );
                        break;

                    // The seek bar is looked up again because onStop may have nulled it.
                    case Stopped:
                        if ( seekBar == null )
                            seekBar = (SeekBar) findViewById( R.id.seekbar );
                        if ( seekBar != null )
                            seekBar.setProgress( 0 );
                        setCurrentTimeText( "0:00" );
                        updatePlayPauseButtons( false );
                        stopTitleBlink();

                        // The title is blanked unless it already shows the no-track string.
                        if ( statusText != null && ! statusText.equals( getString( R.string.no_track ) ) )
                            setTrackTitle( "" );
                        break;

                    default:
                        break;
                }

                // Any state change redraws the rows, so each row's state follows the service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            else if ( "com.brirotec.touba.broadcast.POSITION_CHANGED".equals( action ) )
            {
                // Positions from the broadcast go straight to the bar and the time text.
                if ( seekBar != null )
                {
                    int seekPosition = intent.getIntExtra( "com.brirotec.touba.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( seekPosition );
                    setCurrentTimeText( TimeFormatter.format( seekPosition ) );
                }
            }
            else if ( "com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                String title = intent.getStringExtra( "com.brirotec.touba.extra.NOW_PLAYING_TEXT" );

                // Empty text shows the no-track string. While the service is stopped, new text is
                // blanked unless the title already reads no-track.
                if ( title == null || title.length() == 0 )
                {
                    title = getString( R.string.no_track );
                }
                else
                {
                    if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && ! statusText.equals( getString( R.string.no_track ) ) )
                        title = "";
                }

                setTrackTitle( title );
            }
            else if ( ! "com.brirotec.touba.broadcast.TRACK_CHANGED".equals( action )
                && "com.brirotec.touba.broadcast.ERROR".equals( action ) )
            {
                // TRACK_CHANGED is registered but reaches no branch. ERROR puts its message in the
                // title.
                String message = intent.getStringExtra( "com.brirotec.touba.extra.ERROR_MESSAGE" );
                if ( message != null )
                {
                    setTrackTitle( message );
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // Neither broadcast is shown to the user
            String action = intent.getAction();
            if ( ! "com.brirotec.touba.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
                "com.brirotec.touba.SetRingtoneService.ERROR".equals( action );
            }
        }
    }

    /**
     * Takes playlist results from Audio65986_PlaylistManager. LOADED and EXPANDED replace the
     * activity's list with the manager's current one, NOT_LOADED falls back to expanding, and an
     * ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "com.brirotec.touba.Audio65986.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // Computed before playlist is replaced. It is true when no service exists, when
                // the service has no list, or when its list is the same as the activity's old one.
                boolean currentList = ! ( audioService == null || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist( playlist ) );

                // Keep existing repeat and shuffle settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read before replacement, so the activity's current settings
                // override those stored in the file.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadPlaylist = Audio65986_PlaylistManager.getCurrentPlaylist();
                if ( loadPlaylist != null )
                {
                    playlist = loadPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist( playlist );

                    refreshPlaylistView();
                    updateModeIndicators();

                    // Writes the merged list back to the playlist file.
                    savePlaylist();
                    if ( currentList )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }

                    updateControls();
                    // A paused session restored by the load resumes the blinking time.
                    if ( audioService != null && isCurrentPlaylistPlaying() &&
                        audioService.getState() == AudioService.PlaybackState.Paused )
                    {
                        startTitleBlink();
                    }
                }
            }
            else if ( "com.brirotec.touba.Audio65986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // No usable saved file, so the list is built again from the resource arrays.
                expandPlaylist();
            }
            else if ( "com.brirotec.touba.Audio65986.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                // Same check as for LOADED, but the expanded list is not saved here;
                // expandPlaylist already asked the manager to save it.
                boolean currentList = ! ( audioService == null || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist( playlist ) );

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadPlaylist = Audio65986_PlaylistManager.getCurrentPlaylist();
                if ( loadPlaylist != null )
                {
                    playlist = loadPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist( playlist );

                    refreshPlaylistView();
                    updateModeIndicators();

                    if ( currentList )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when no list came back.
                stopRefreshProgress();
            }
            else if ( ! "com.brirotec.touba.Audio65986.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
                && "com.brirotec.touba.Audio65986.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                // Listen for specific error status
                String statusName = intent.getStringExtra( "com.brirotec.touba.PlaylistManager.extra.STATUS" );
                if ( statusName != null )
                {
                    // valueOf throws if the status string is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf( statusName );
                    switch ( status )
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

// ServiceConnection

    private void updatePlayPauseButtons( boolean playing )
    {
        // A service playing another playlist counts as not playing, so this screen then shows the
        // play button.
        playing = playing && isCurrentPlaylistPlaying();

        if ( playButton == null )
            playButton = (ImageButton) findViewById(R.id.play);
        if ( playButton != null )
        {
            if ( playing )
                playButton.setVisibility( View.GONE );
            else
                playButton.setVisibility( View.VISIBLE );
        }
        if ( pauseButton == null )
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if ( pauseButton != null )
        {
            if ( playing )
                pauseButton.setVisibility( View.VISIBLE );
            else
                pauseButton.setVisibility( View.GONE );
        }
    }

    private void startTitleBlink()
    {
        // Started on pause and stopped by any other state.
        if ( titleBlinker != null )
            titleBlinker.start();
    }

    private void stopTitleBlink()
    {
        // The time view is made visible again, so a stop during the off phase does not leave it
        // hidden. Skipped until the view has been looked up.
        if ( titleBlinker != null && timeCurrentView != null )
        {
            titleBlinker.stop();
            timeCurrentView.setVisibility( View.VISIBLE );
        }
    }

    // Blinks the current time while paused
    private BlinkTimer titleBlinker = new BlinkTimer( new Runnable() {
        @Override
        public void run() {
            if ( timeCurrentView != null )
            {
                // Each tick applies the current phase and then flips it, alternating visible and
                // invisible.
                timeCurrentView.setVisibility( titleVisible ? View.VISIBLE : View.INVISIBLE );
                titleVisible = ! titleVisible;
            }
        }
    } );

    /**
     * Reads the service position and reposts itself after 1000 ms only while the service plays, so
     * the loop ends on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ( audioService != null )
            {
                // Update seekbar position based on absolute position
                if ( seekBar != null )
                {
                    int currentPosition = audioService.getPosition();
                    if ( currentPosition != -1 )
                    {
                        seekBar.setProgress( currentPosition );
                        setCurrentTimeText( TimeFormatter.format( currentPosition ) );
                    }
                    else
                    {
                        seekBar.setProgress( currentPosition );
                        setCurrentTimeText("0:00");
                    }
                    // Also ends when the seek bar has been nulled by onStop, since the repost sits
                    // inside that check.
                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed( this, 1000 );
                    }
                }
            }
        }
    };

    /**
     * Connection callbacks arrive on the main thread, so they can update views directly.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            // The service comes from the binder's serviceRef.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateControls();

            if ( audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused )
            {
                startTitleBlink();
            }

            if ( playlist != null && audioService != null )
            {
                // There may already have been a playlist in the player
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list that is the same playlist replaces the activity's list,
                // so both share one object. An empty or missing service list receives the
                // activity's list instead; a different non-empty list is left alone.
                if ( servicePlaylist != null && servicePlaylist.size() != 0 )
                {
                    // If playlist is same as audio service, use the one from the service
                    if ( playlist.isSamePlaylist( servicePlaylist ) )
                    {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay( false );

                        // Update adapter (if any)
                        PlaylistAdapter audioAdapter = (PlaylistAdapter) trackList.getAdapter();
                        if ( audioAdapter != null )
                            audioAdapter.setPlaylist( servicePlaylist );
                    }
                }
                else
                {
                    // If no playlist set in service, set it from recently loaded playlist
                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;
                    audioService.setAutoPlay( false );
                }

                // Pending auto-play runs here when the playlist arrived before the binding;
                // refreshPlaylistView covers the opposite order.
                if ( pendingAutoPlayTrack >= 0 )
                {
                    playTrack( pendingAutoPlayTrack );
                    pendingAutoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                }
                else if ( autoPlayFirstTrack )
                {
                    playTrack( 0 );
                    autoPlayFirstTrack = false;
                }
            }

            // Match up shuffle status
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops; audioService is kept until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected( ComponentName name, IBinder service )
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // The cache service is pointed at its data files before the first sync runs with it
            // available.
            audioCacheService.selectFile( "audio_cache.dat" );
            audioCacheService.prefetch( "Audio65986_cache.dat" );
            syncCache();
        }

        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            cacheServiceBound = false;
            // Only the bound flag and playlistTask are cleared; audioCacheService keeps its
            // reference.
            playlistTask = null;
        }
    };

// End ServiceConnection

    private boolean differsFromLastBadHtml( String uri )
    {
        // False for a null uri and for one equal to lastBadHtml. With lastBadHtml null, any
        // non-null uri differs.
        boolean result = uri != null && ! uri.equals( lastBadHtml );
        return result;
    }
}
