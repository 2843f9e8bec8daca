/*
 * Shows a radio playlist as a list and drives playback through a bound audio service, an audio
 * cache service and a playlist manager service. The playlist comes from one of two places. A fixed
 * list is built at once from resource arrays. An expandable list is loaded, expanded and saved by
 * the manager service, which reports back with local broadcasts and hands the list over through a
 * static slot. onStart binds the player and registers three receivers, and onStop reverses both,
 * so the screen reacts to service events only while it is started. User actions become intents to
 * the services. A background task reconciles cache marks with files on disk, and context menu
 * actions open track info dialogs, share, download, or set ringtones after any needed permission
 * prompts.
 */
package com.mivorio.dev288282.app408032;

import android.app.Dialog;
import android.support.v4.view.MenuItemCompat;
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Acts as the click listener for the control buttons and as the adapter's row-click and row-menu
 * callback. Most fields below are shared between lifecycle methods, broadcast receivers, service
 * connections and dialog callbacks, so a change to one field usually has to be checked against all
 * of them.
 */
public class Radio78659 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener {

    /**
     * Walks the shown playlist on a worker thread and brings each tracked cache entry's downloaded
     * flag and state into line with the network, the cached file on disk and the player's current
     * item. It returns whether anything changed, so onPostExecute can redraw the whole list once
     * instead of once per row.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The screen whose playlist and bound services the task reads. Every step dereferences it,
         * so it has to be set before execute is called.
         */
        Radio78659 activity;
        @Override
        protected final Object doInBackground(Object[] parms) {
        	boolean changed = false;
        	// Both references stay null until their service connections have fired, so a run that
        	// starts earlier does nothing and reports no change.
        	if (this.activity.playlist != null && this.activity.audioCacheService != null) {
        		boolean online = NetworkState.isConnected();
        		boolean wifi = NetworkState.isWifi();
        		int i;
        		AudioItem currentItem;
        		AudioItem item;
        		// With the player bound, the loop also writes play marks for the current item.
        		// Without a bound player, the else branch only checks downloaded flags and files.
        		if (this.activity.audioService != null) {
        			// isShownPlaylist guards every play-mark write below. When the service is
        			// playing another list, the current item is replaced with AudioItem.empty(),
        			// and playingThisItem is acted on only together with isShownPlaylist.
        			boolean isShownPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
        			if (isShownPlaylist) {
        				currentItem = this.activity.audioService.getCurrentItem();
        			} else {
        				currentItem = AudioItem.empty();
        			}
        			int itemCount = this.activity.playlist.size();
        			for (i = 0; i < itemCount; i++) {
        				// Checked once per row, so that cancel(true) from onStop ends a long walk
        				// early. Rows already updated keep their changes, and onPostExecute then
        				// skips the redraw.
        				if (isCancelled()) {
        					break;
        				}
        				item = this.activity.playlist.getItem(i);
        				if (item != null) {
	        				String key = item.uri;
	        				boolean playingThisItem = item.isSameAs(currentItem);
	        				if (this.activity.audioCacheService.isTracked(key)) {
	        					CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(key);
	        					// A flagged entry is kept only while online and only if its file
	        					// still exists under the cache path. Otherwise the flag is
	        					// cleared. Example: offline with the file present gives keep
	        					// false, so the flag is cleared and changed becomes true.
	        					if (cacheItem.downloaded) {
	        						boolean keep = online && Radio78659.isCachedFile(this.activity, cacheItem.fileName);
	        						if (!keep) {
	        							this.activity.audioCacheService.setDownloaded(key, false);
	        							changed = true;
	        						}
	        					} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	        						// This handles an entry in DOWNLOADED state whose flag is not
	        						// set. The flag is set when online and the file exists, and
	        						// otherwise the state drops to NONE. Either way the row counts
	        						// as changed.
	        						boolean keep = online && Radio78659.isCachedFile(this.activity, cacheItem.fileName);
	        						if (keep) {
	        							this.activity.audioCacheService.setDownloaded(key, true);
	        						} else {
	        							this.activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
	        						}
	        						changed = true;
	        					}
	        					// state is read from the cacheItem fetched at the top of this row,
	        					// before the updates above.
	        					CacheItem.CacheState state = cacheItem.state;
	        					// Queued entries start downloading only on Wi-Fi, and only when
	        					// the item is downloadable and not a live stream. On mobile data
	        					// they stay queued for a later run.
	        					if (wifi && state == CacheItem.CacheState.QUEUED) {
	        						if (item.isDownloadable() && !item.type.isLiveStream()) {
	        							this.activity.audioCacheService.download(item.uri);
	        						}
	        					} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
	        						// A PLAYING or STREAMING mark left on a row that is not the
	        						// service's current item in the shown list becomes STOPPED.
	        						// This keeps only one row marked as active.
	        						if (!isShownPlaylist || !playingThisItem) {
		        						this.activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
		        						changed = true;
	        						}
	        					}
	        				}
	        				// The playing row gets STREAMING or PLAYING from the service's
	        				// streaming flag, or PAUSED. This runs for untracked keys too. A
	        				// service that is neither playing nor paused writes nothing here.
	        				if (isShownPlaylist && playingThisItem) {
	        					if (this.activity.audioService.isPlaying()) {
	        						this.activity.audioCacheService.setStatus(key, this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
	        						changed = true;
	        					} else if (this.activity.audioService.isPaused()) {
	        						this.activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
	        						changed = true;
	        					}
	        				}
        				}
        			}
        		} else {
        			// Without a bound player only the file checks are repeated. Play marks stay as
        			// they are, because there is no current item to compare against.
        			int itemCount = this.activity.playlist.size();
        			for (i = 0; i < itemCount; i++) {
        				if (isCancelled()) {
        					break;
        				}
        				item = this.activity.playlist.getItem(i);
        				if (item != null) {
	        				String key = item.uri;
	        				if (this.activity.audioCacheService.isTracked(key)) {
	        					CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(key);
	        					if (cacheItem.downloaded) {
	        						boolean keep = online && Radio78659.isCachedFile(this.activity, cacheItem.fileName);
	        						if (!keep) {
	        							this.activity.audioCacheService.setDownloaded(key, false);
	        							changed = true;
	        						}
	        					} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	        						boolean keep = online && Radio78659.isCachedFile(this.activity, cacheItem.fileName);
	        						if (keep) {
	        							this.activity.audioCacheService.setDownloaded(key, true);
	        						} else {
	        							this.activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
	        						}
	        						changed = true;
	        					}
	        				}
        				}
        			}
        		}
        	}
        	// The result is boxed because the raw AsyncTask passes Object into onPostExecute.
        	return new Boolean(changed);
        }
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final void onPostExecute(Object result) {
        	// A cancelled task leaves the list alone. A change triggers one full
        	// notifyDataSetChanged, since any number of rows may have moved state.
        	Boolean changed = (Boolean) result;
        	if (!isCancelled()) {
	    		if (changed.booleanValue() && this.activity.recyclerView != null) {
    				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
    				if (adapter != null) {
    					adapter.notifyDataSetChanged();
    				}
	    		}
        	}
        }
    }
    /**
     * onReceive is empty, so a broadcast delivered to this receiver has no effect.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    	}
    }
    /**
     * Turns playback service broadcasts into UI updates. Every action is ignored unless the
     * service is playing the list shown here, so events for another list never touch this screen's
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                // STATE_CHANGED carries the enum constant's name. valueOf throws
                // IllegalArgumentException for a name outside PlaybackState, and
                // NullPointerException when the extra is missing.
                if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the new title and the pause button, stops the pause
                        // blink with the time left visible, and resets seek bar and time to 0:00
                        // for the coming track.
                        case Preparing:
                        	if (Radio78659.this.audioService != null) {
                        		Radio78659.this.setTrackTitle(Radio78659.this.audioService.getNowPlayingText());
                        	}
                            Radio78659.this.updatePlayPauseButtons(true);
                            if (Radio78659.this.blinkHandler != null && Radio78659.this.timeCurrentView != null) {
                    			Radio78659.this.blinkHandler.stop();
                    			Radio78659.this.timeCurrentView.setVisibility(View.VISIBLE);
                    		}
                            if (Radio78659.this.seekBar != null) {
                            	Radio78659.this.seekBar.setProgress(0);
                            }
                            Radio78659.this.setTimeText("0:00");
                            break;

                        // Playing goes through refreshPlaybackUi, which sets the time and restarts
                        // the once-a-second progress loop.
                        case Playing:
                            Radio78659.this.refreshPlaybackUi();
                            Radio78659.this.updatePlayPauseButtons(true);
                            if (Radio78659.this.blinkHandler != null && Radio78659.this.timeCurrentView != null) {
                    			Radio78659.this.blinkHandler.stop();
                    			Radio78659.this.timeCurrentView.setVisibility(View.VISIBLE);
                    		}
                            break;

                        // Paused starts the blink timer, which toggles the time view's visibility
                        // on each tick.
                        case Paused:
                            Radio78659.this.updatePlayPauseButtons(false);
                            if (Radio78659.this.blinkHandler != null) {
                    			Radio78659.this.blinkHandler.start();
                    		}
                            break;

                        // seekBar may have been cleared by onStop, so it is looked up again before
                        // being reset. The title is blanked only when it is not already the
                        // no-track text, so that text stays on screen after a stop.
                        case Stopped:
                        	if (Radio78659.this.seekBar == null) {
                        		Radio78659.this.seekBar = (SeekBar)Radio78659.this.findViewById(R.id.seekbar);
                        	}
                        	if (Radio78659.this.seekBar != null) {
                            	Radio78659.this.seekBar.setProgress(0);
                            }
                            Radio78659.this.setTimeText("0:00");
                            Radio78659.this.updatePlayPauseButtons(false);
                            if (Radio78659.this.blinkHandler != null && Radio78659.this.timeCurrentView != null) {
                    			Radio78659.this.blinkHandler.stop();
                    			Radio78659.this.timeCurrentView.setVisibility(View.VISIBLE);
                    		}
                            if (Radio78659.this.statusText != null && !Radio78659.this.statusText.equals(Radio78659.this.getString(R.string.no_track))) {
                            	Radio78659.this.setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }
                    // Every state change redraws all rows, because each row shows its own play
                    // state.
                    RecyclerView.Adapter adapter = Radio78659.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
					}
                } else if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action)) {
                	// The seek bar and the time text take the same position value, which defaults
                	// to 0 when the extra is absent. Without a seek bar only the time text moves.
                	if (Radio78659.this.seekBar != null) {
                        int pos = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                        Radio78659.this.seekBar.setProgress(pos);
                        Radio78659.this.setTimeText(TimeFormatter.format(pos));
                    } else {
                        int pos = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                        Radio78659.this.setTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // A missing or empty text becomes the no-track string. When the service
                    // reports Stopped, any other text is replaced by an empty title unless the
                    // title already reads no-track, which matches the Stopped case above.
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = Radio78659.this.getString(R.string.no_track);
                    } else if (Radio78659.this.audioService != null && Radio78659.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                    	if (Radio78659.this.statusText != null && !Radio78659.this.statusText.equals(Radio78659.this.getString(R.string.no_track))) {
                    		nowPlaying = "";
                    	}
                    }
                    Radio78659.this.setTrackTitle(nowPlaying);
                } else if ("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action)) {
                    // Errors are written into the title line. A broadcast without a message leaves
                    // the current title as it is.
                    String message = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Radio78659.this.setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Handles results from the playlist manager service. A loaded or expanded list replaces the
     * shown one, a missing saved list triggers an expansion, and an expand error hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean reloadService;
            if ("com.mivorio.dev288282.app408032.Radio78659.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	// This is decided before this.playlist is replaced. The service takes the new list
            	// only if it had none or was playing the old shown one, so playback of an
            	// unrelated list is left alone.
            	reloadService = Radio78659.this.audioService != null && (
            		Radio78659.this.audioService.getPlaylist() == null
            		|| Radio78659.this.audioService.getPlaylist().matches(Radio78659.this.playlist));
            	// Repeat is reset to OFF on every load, while shuffle carries over through
            	// getPlaylistMode from the old list, the service, or SEQUENTIAL.
            	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            	Playlist.ShuffleMode shuffleMode = Radio78659.this.getPlaylistMode();
            	// The manager hands over the list through a static slot rather than inside the
            	// broadcast intent. A null slot leaves the shown list unchanged.
            	Playlist loadedPlaylist = Radio78659_PlaylistManager.getCurrentPlaylist();
            	if (loadedPlaylist != null) {
            		Radio78659.this.playlist = loadedPlaylist;
            		Radio78659.this.playlist.repeatMode = repeatMode;
            		Radio78659.this.playlist.shuffleMode = shuffleMode;
            		// This.playlist already points at the new list when syncServicePlaylist runs.
            		// setupList then rebinds the adapter, restores the scroll row and may start a
            		// requested track.
            		Radio78659.this.syncServicePlaylist(Radio78659.this.playlist);

                    Radio78659.this.setupList();
                    // Only the loaded branch saves at once. The expanded branch relies on the
                    // SAVE_AFTER_EXPANDING extra that expandPlaylist sent to the manager.
                    Radio78659.this.savePlaylist();

                    if (reloadService) {
                    	Radio78659.this.audioService.setPlaylist(Radio78659.this.playlist);
                    	Radio78659.this.audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                    // After the swap the controls are redrawn. A paused service also restarts the
                    // blink, because the time view would otherwise stay steady.
                    Radio78659.this.refreshPlaybackUi();

                    if (Radio78659.this.audioService != null && isPlayingPlaylist()) {
                        AudioService.PlaybackState state = Radio78659.this.audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                        	if (Radio78659.this.blinkHandler != null) {
                    			Radio78659.this.blinkHandler.start();
                    		}
            			}
            		}
                }
            } else if ("com.mivorio.dev288282.app408032.Radio78659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so expandPlaylist asks the manager to build one
                // from the resource arrays and shows the refresh progress.
                Radio78659.this.expandPlaylist();
            } else if ("com.mivorio.dev288282.app408032.Radio78659.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	// This is the same swap as the loaded branch, but without saving or redrawing the
            	// controls. The progress indicator is hidden whether or not a list came back.
            	reloadService = Radio78659.this.audioService != null && (
            		Radio78659.this.audioService.getPlaylist() == null
            		|| Radio78659.this.audioService.getPlaylist().matches(Radio78659.this.playlist));
            	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            	Playlist.ShuffleMode shuffleMode = Radio78659.this.getPlaylistMode();
            	Playlist loadedPlaylist = Radio78659_PlaylistManager.getCurrentPlaylist();
            	if (loadedPlaylist != null) {
            		Radio78659.this.playlist = loadedPlaylist;
            		Radio78659.this.playlist.repeatMode = repeatMode;
            		Radio78659.this.playlist.shuffleMode = shuffleMode;
            		Radio78659.this.syncServicePlaylist(Radio78659.this.playlist);
                    Radio78659.this.setupList();

                    if (reloadService) {
                    	Radio78659.this.audioService.setPlaylist(Radio78659.this.playlist);
                    	Radio78659.this.audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
            	}
            	Radio78659.this.hideRefreshProgress();
            } else if ("com.mivorio.dev288282.app408032.Radio78659.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev288282.app408032.Radio78659.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has a reaction, which is to hide the refresh progress.
                // valueOf throws on a status name that is not a PlaylistStatus constant.
                String statusName = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio78659.this.hideRefreshProgress();
                            break;
                        case ERROR_LOADING:

                            break;
                        case ERROR_SAVING:

                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if ("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET".equals(action)) {
    		} else if ("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR".equals(action)) {
    		}
    	}
    }

    /**
     * -1 marks the value as not yet looked up. onCreate fills it once, and both share paths pass
     * it to AppNames.getName.
     */
    int accentColor;
    /**
     * The running track info lookup. It is cancelled by the progress dialog's cancel and by
     * onDestroy, and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info dialog 3 is fetching. It is kept across recreation under the
     * GettingTrackInfo key.
     */
    AudioItem pendingTrackItem;
    /**
     * The next visibility for the blink runnable: true shows the time view and false hides it.
     */
    private boolean blinkState;
    private PlayerType streamMode;

    /**
     * Decides in onCreateOptionsMenu whether the share action stays in the toolbar. The
     * constructor sets it to true.
     */
    private boolean shareMenuVisible;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean cacheBound;
    /**
     * Gates for context menu entries. The constructor allows only sharing, so groups 1 to 3 appear
     * only if these flags are turned on.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * A single Toast is reused, so a new shuffle or repeat message replaces the one on screen
     * instead of queueing behind it.
     */
    private Toast toast;
    private TextView timeCurrentView;

    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * True while dialog 2 should be on screen. It is saved and restored so the dialog comes back
     * after recreation, and it is cleared by the dialog's OK and cancel.
     */
    boolean showingTrackInfo;
    /**
     * The last text passed to setTrackTitle. It is saved for recreation and compared with the
     * no-track string when playback stops.
     */
    private String statusText;
    int trackInfoScrollY;

    /**
     * Whether the options menu keeps the refresh item. It is true for expandable lists.
     */
    private boolean needRefreshAction;

    /**
     * Set while a bindService call is in flight. Together with serviceBound it stops onStart from
     * binding a second time.
     */
    private boolean serviceBinding;
    private int textColor;
    private int toolbarTextColor;
    private int toolbarColor;

    /**
     * A ringtone request waiting on a permission. The code is the menu group 1 to 3 and the type
     * holds the track index. -1 in both means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingRequestType;
    /**
     * Set when the instance is retained across a configuration change, and cleared again in
     * onPause.
     */
    private boolean retainingConfig;

    /**
     * True when the track arrays describe a list the manager must expand. It chooses between
     * manager loading and building the list from resources at once.
     */
    private boolean playlistExpandable;
    private boolean serviceBound;
    /**
     * Refresh progress was requested before the menu item existed. onCreateOptionsMenu replays it.
     */
    private boolean progressPending;
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * The track index from the launch intent's AutoPlayTrack extra, or -1 for none.
     * onServiceConnected or setupList consumes it and resets it to -1.
     */
    private int autoPlayTrack;
    /**
     * When true, the first track is started once both the list and the service are ready.
     */
    private boolean reloadPending;
    private View trackInfoView;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created in the constructor. Lookup callbacks post dialog work through it so that the work
     * runs on this handler's thread.
     */
    private final Handler handler;
    private CacheLoader trackInfoRequest;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Saved under the LastBad7Html key. isDifferentFromLastBad compares a live stream's uri
     * against it before any stream lookup starts.
     */
    volatile String lastBadHtml;
    /**
     * Holds -1 until onCreate reads the default display's rotation.
     */
    private int rotation;
    /**
     * Shared by all instances and created once in the static initializer.
     */
    private static MivorioActivity.ParentChecker parentChecker;

    static {
		Radio78659.parentChecker = new MivorioActivity.ParentChecker();
    }

    /**
     * When the player connects, the screen adopts the service's list if it matches the shown one,
     * so both hold the same object and current index. If the service has no list or an empty one,
     * it is given the shown list. A non-empty unmatched list is left alone. A pending auto-play or
     * reload request is then served.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio78659.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio78659.this.serviceBound = true;
            // The controls are drawn before the list is reconciled, so they reflect the service's
            // state as it was at connection time.
            Radio78659.this.refreshPlaybackUi();
            if (Radio78659.this.audioService != null && Radio78659.this.isPlayingPlaylist()
                    && Radio78659.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Radio78659.this.blinkHandler != null) {
                    Radio78659.this.blinkHandler.start();
                }
            }
            if (Radio78659.this.playlist != null && Radio78659.this.audioService != null) {
                Playlist servicePlaylist = Radio78659.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio78659.this.playlist.matches(servicePlaylist)) {
                        Radio78659.this.playlist = servicePlaylist;
                        Radio78659.this.audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        Radio78659.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio78659.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio78659.this.audioService.setPlaylist(Radio78659.this.playlist);
                    Radio78659.this.audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    Radio78659.this.audioService.setAutoStart(false);
                }
                // A launch-requested track wins over a pending reload, and both requests are
                // cleared. The return skips the reload branch.
                if (Radio78659.this.autoPlayTrack >= 0) {
                    Radio78659.this.playTrack(Radio78659.this.autoPlayTrack);
                    Radio78659.this.autoPlayTrack = -1;
                    Radio78659.this.reloadPending = false;
                    return;
                }
                if (Radio78659.this.reloadPending) {
                    Radio78659.this.playTrack(0);
                    Radio78659.this.reloadPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            Radio78659.this.serviceBound = false;
        }
    };
    /**
     * On connect the cache service first switches to one data file and then loads the screen's own
     * file, in that order. Disconnecting drops any pending track info request.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio78659.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio78659.this.cacheBound = true;
            Radio78659.this.audioCacheService.switchFile("audio_cache.dat");
            Radio78659.this.audioCacheService.loadFile("Radio78659_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio78659.this.cacheBound = false;
            Radio78659.this.trackInfoRequest = null;
        }
    };
    // Toggles the elapsed time view while playback is paused.
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio78659.this.timeCurrentView != null) {
                // Each tick shows the view when blinkState is true and hides it otherwise, then
                // flips the flag, so visibility alternates on each tick. Callers that stop the
                // blink set the view VISIBLE because the last tick may have hidden it.
                if (Radio78659.this.blinkState) {
                    Radio78659.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Radio78659.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                Radio78659.this.blinkState = !Radio78659.this.blinkState;
            }
        }
    });
    /**
     * Reads the position once per run and reschedules itself 1000 ms later only while the service
     * is playing, so the loop ends by itself after a pause or stop. It posts on the seek bar when
     * one exists, and on the time view otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio78659.this.audioService != null) {
                if (Radio78659.this.seekBar != null) {
                    int pos = Radio78659.this.audioService.getPosition();
                    if (pos != -1) {
                        Radio78659.this.seekBar.setProgress(pos);
                        Radio78659.this.setTimeText(TimeFormatter.format(pos));
                    } else {
                        // A position of -1 goes to the seek bar, which clamps it to its minimum,
                        // while the text shows 0:00.
                        Radio78659.this.seekBar.setProgress(pos);
                        Radio78659.this.setTimeText("0:00");
                    }
                    if (Radio78659.this.audioService.isPlaying()) {
                        Radio78659.this.seekBar.postDelayed(Radio78659.this.progressUpdater, 1000L);
                    }
                    return;
                }
                int pos = Radio78659.this.audioService.getPosition();
                if (pos != -1) {
                    Radio78659.this.setTimeText(TimeFormatter.format(pos));
                } else {
                    Radio78659.this.setTimeText("0:00");
                }
                if (Radio78659.this.audioService.isPlaying()) {
                    Radio78659.this.timeCurrentView.postDelayed(Radio78659.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * -1 marks the pending request, accent colour, rotation and auto-play track as unset. The text
     * colours start at a fixed ARGB value until applyToolbarTheme replaces them. Only sharing is
     * allowed in the context menu.
     */
    public Radio78659() {
    	this.accentColor = -1;
    	this.pendingRequestCode = -1;
		this.pendingRequestType = -1;
		this.streamMode = PlayerType.STREAM;
        this.toast = null;
        this.textColor = 0xdfffffff;
        this.toolbarTextColor = 0xdfffffff;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.shareMenuVisible = true;
        this.blinkState = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
    }
    /**
     * Builds a share line of the form title (artist, album, year), leaving out empty parts, and
     * drops the brackets when all three are empty. Remote items get their uri appended. Example:
     * title Song, album Live, year 1999 and no artist gives Song (Live, 1999). An item without a
     * title falls back to its uri. A null item passes an empty argument to the format string.
     */
    private String describeItem(AudioItem item) {
		String text = "";
    	if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
	            String artist = item.artist;
	            String album = item.album;
	            String year = item.year;
	            boolean hasArtist = artist != null && artist.length() > 0;
	            boolean hasAlbum = album != null && album.length() > 0;
	            boolean hasYear = year != null && year.length() > 0;

	            if (hasArtist || hasAlbum || hasYear) {
	            	StringBuilder sb = new StringBuilder();
	            	sb.append(title).append(" (");
		            if (hasArtist) {
		            	sb.append(artist);
		            	if (hasAlbum) {
		            		sb.append(", ").append(album);
		            	}
		            	if (hasYear) {
		            		sb.append(", ").append(year);
		            	}
		            } else if (hasAlbum) {
		            	sb.append(album);
		            	if (hasYear) {
		            		sb.append(", ").append(year);
		            	}
		            } else if (hasYear) {
		            	sb.append(year);
		            }
		            sb.append(")");

		            title = sb.toString();
		        }
	            // For remote items the uri follows after a single space, and the space is skipped
	            // when there is no text before it.
	            if (item.isRemote()) {
	            	StringBuilder sb = new StringBuilder();
	            	sb.append(title);
	            	if (sb.length() > 0) {
	            		sb.append(" ");
	            	}

	            	sb.append(item.uri);

	            	title = sb.toString();
	            }
	            text = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
    	}
    	// The built text is wrapped in the listening_to format string, so the result is the full
    	// share sentence.
    	return getString(R.string.listening_to, text);
    }

	@Override
	public void onClick(View v) {
		if (v != null) {
			// Play first hands the shown list to the service, so pressing play switches the
			// service to this screen's list. It starts at the list's current index, or at 0
			// without a list.
			if (v.getId() == R.id.play) {
	            if (this.audioService != null) {
	            	this.audioService.setPlaylist(this.playlist);
	            	this.audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
	            	Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
	                int index = 0;
	                if (this.playlist != null) {
	                	index = this.playlist.getCurrentIndex();
	                }
	                intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", index);
	                intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
	                startService(intent);

	                getEventName();
	                getActivityTitleForAnalytics();
	                Analytics.logEvent("Radio", "Play", "Radio78659");
				}
			} else if (v.getId() == R.id.pause) {
	            if (this.audioService != null) {
	            	Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
	                startService(intent);
				}
			} else if (v.getId() == R.id.stop) {
	            if (this.audioService != null) {
	            	Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
	                startService(intent);
				}
			} else if (v.getId() == R.id.prev) {
	            // When the service is playing this list, the command goes to the service.
	            // Otherwise only the shown list's index moves and the rows are redrawn, and
	            // nothing is played.
	            if (isPlayingPlaylist()) {
	                Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
	                startService(intent);
	            } else if (this.playlist != null) {
	                this.playlist.previous();
	                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
	                if (adapter != null) {
	                	adapter.notifyDataSetChanged();
	                }
	            } else {
	                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
	        } else if (v.getId() == R.id.next) {
	            if (isPlayingPlaylist()) {
	                Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
	                startService(intent);
	            } else if (this.playlist != null) {
	                this.playlist.advance(Playlist.AdvanceMode.MANUAL);
	                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
	                if (adapter != null) {
	                	adapter.notifyDataSetChanged();
	                }
	            } else {
	                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
	        } else if (v.getId() == R.id.indicator_shuffle) {
	            // Any mode other than SEQUENTIAL counts as on, so a tap then switches to
	            // SEQUENTIAL.
	            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
	                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	            } else {
	                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	            }
	        } else if (v.getId() == R.id.indicator_repeat) {
	            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Without a list or
	            // a repeat mode, the cycle starts from OFF.
	            Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
	            switch (repeatMode) {
	                case OFF:
	                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	                    break;
	                case ALL_TRACKS:
	                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
	                    break;
	                case ONE_TRACK:
	                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	                    break;
	                default:
	                    break;
	            }
	        }
        }
    }
    /**
     * A background of -1 means no swatch colour, so the controls bar keeps its colour. The text
     * colour goes through applyToolbarTheme, where -1 means taking it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }
    /**
     * Picks the control tint. A given colour is used as is. -1 takes the toolbar theme's text
     * colour, or keeps the previous textColor when the theme attribute is missing. Play, pause,
     * stop, title and time are tinted, and the icons use SRC_IN so their shapes stay while the
     * colour is replaced.
     */
    private void applyToolbarTheme(int textColor) {
		if (textColor == -1) {
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
                this.textColor = textColor;
            }
        } else {
        	this.textColor = textColor;
        }
		this.toolbarTextColor = this.textColor;
        int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (attr != 0) {
	        this.toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), this.textColor);
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(this.textColor);
		}
		TextView time = (TextView)findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(this.textColor);
		}
		ImageView stop = (ImageView)findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Each time the screen leaves the foreground, the first visible row and the play state are
	 * stored.
	 */
	@Override
	protected void onPause() {
        super.onPause();
        savePosition();
        this.retainingConfig = false;
    }
    /**
     * Undoes onStart. It saves an expandable list unless the manager is already saving or
     * expanding it, cancels the cache task, unbinds the player, unregisters the three receivers,
     * and stops the blink and the progress loop.
     */
    @Override
    protected void onStop() {
    	super.onStop();
    	if (this.playlistExpandable) {
    		boolean saved = Radio78659_PlaylistManager.isSavingOrExpanding(this);
    		if (!saved) {
    			savePlaylist();
    		}
    	}
        if (this.cacheSyncTask != null) {
    		this.cacheSyncTask.cancel(true);
    		this.cacheSyncTask = null;
    	}

        // The player is unbound only when bound. serviceBinding is reset as well, so the next
        // onStart binds again.
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        if (this.blinkHandler != null && this.timeCurrentView != null) {
            this.blinkHandler.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }

        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }

        // Dropping these two views makes setTrackTitle and the Stopped handler look them up again
        // after a restart.
        this.trackTitleView = null;
        this.seekBar = null;

        hideRefreshProgress();
    }
    /**
     * Saves what is needed to reopen the track info dialog at the same scroll place, the pending
     * refresh progress, the menu flags and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows. Otherwise the key is
        // not written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	/**
	 * Called when the activity is starting.  Use this to retrieve
	 * widgets and setup click handling.
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Becomes true when the info dialog was showing or a lookup was pending. It then changes
        // the max age that loadPlaylist sends.
        boolean hasSavedState = false;
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio78659_activity_title);

        // The radio controls are inflated into the stub. With NO_ID the inflated root keeps the id
        // from its own layout file.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
    	if (stub != null) {
	        stub.setLayoutResource(R.layout.radio_controls);
	        stub.setInflatedId(View.NO_ID);
	        View view = stub.inflate();
	        if (view == null) {
	            stub.setVisibility(View.GONE);
	        }
    	}

    	// Each button is looked up only if it is not already held, and this activity becomes its
    	// click listener.
    	if (this.playButton == null) {
        	this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null) {
        	this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
        	this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
        	this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
        	this.stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
        	this.stopButton.setOnClickListener(this);
        }

        // recyclerView is dereferenced here without a check, and later code such as playTrack
        // relies on it being set.
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // The value is only looked up once. It is later passed to AppNames.getName for the fallback
        // share text.
        if (this.accentColor == -1) {
            this.accentColor = AppNames.getDefaultId(this);
        }

        // Restores the info dialog fields, the title, and the refresh and menu flags saved in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            hasSavedState = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = hasSavedState;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                hasSavedState = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The title is shown again at once, so it does not stay blank until the next
            // broadcast.
            if (this.statusText != null) {
            	setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Auto-play is read only on a fresh start. A recreated screen does not restart the track.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.reloadPending = false;

        // When the manager is idle, an expandable list is loaded through the manager and a fixed
        // one is built here from the resource arrays. When the manager is busy, the list is left
        // to its broadcasts, and only the menu flags are set on a fresh start.
        if (!Radio78659_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio78659_track_types, R.array.Radio78659_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The max age is 86400000 ms, which is 24 hours, on a plain start, and 0 when
                // restoring the info dialog or a pending lookup.
                this.loadPlaylist(!this.showingTrackInfo && !hasSavedState ? 86400000L : 0L);

            } else {
            	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            	expander.path = "Radio78659/radio_playlist_408032_288282_78659";
                expander = expander.withResources(this, R.array.Radio78659_track_files, R.array.Radio78659_track_titles, R.array.Radio78659_track_descriptions, R.array.Radio78659_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();

                setupList();
            }
        } else {
            if (savedInstanceState == null) {
                this.needRefreshAction = Playlist.isExpandable(this, R.array.Radio78659_track_types, R.array.Radio78659_track_files);
                this.playlistExpandable = this.needRefreshAction;
            }
            // An expansion started earlier is still running, so refresh progress is shown, or
            // deferred through progressPending if the menu is not built yet.
            if (Radio78659_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);
        
        // The window manager is looked up by its literal service name, and the current display
        // rotation is recorded.
        WindowManager wm = (WindowManager) getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 asks for the theme's text colour before any toolbar swatch is known.
        applyToolbarTheme(-1);
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio78659_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isDetailActivity() {
		return false;
	}
    /**
     * The adapter is created on the first call, and later calls swap the list into it. The list
     * then scrolls to the row stored by savePosition. With both a list and a service it serves
     * autoPlayTrack first and otherwise reloadPending. reloadPending is cleared only in those two
     * branches.
     */
    private void setupList() {
    	if (this.recyclerView == null) {
    		return;
    	}
    	if (recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(
            	this,
            	this,
            	this,
            	this.playlist,
            	R.layout.audio_list_row_radio78659));
        } else {
        	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        	if (adapter != null) {
        		adapter.setPlaylist(this.playlist);
        	}
        }

        // listIndex is the first fully visible row saved by savePosition, and defaults to 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
            	this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            // The requested track is started only while the service is stopped, or while it is
            // paused on a different list. Either way the request is consumed.
            if (this.autoPlayTrack >= 0) {
                boolean sameList = this.playlist.matches(this.audioService.getPlaylist());

                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.reloadPending) {
                boolean sameList = this.playlist.matches(this.audioService.getPlaylist());
                // A reload starts track 0 only while the service is preparing or is paused on
                // another list. The request is cleared in both cases.
                if (this.audioService.isPreparing() || (this.audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            this.reloadPending = false;
        }
    }
    /**
     * Request code 50 returns from the write-settings screen opened by requestWriteSettings. If
     * the permission now holds, the saved ringtone request resumes. If it does not, the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestType != -1) {
                	requestRingtonePermission(this.pendingRequestCode, this.pendingRequestType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestType = -1;
            }
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
    @Override
    protected boolean isParentReachable() {
		return Radio78659.parentChecker.isReachable(this, "material");
	}

    @Override
    protected boolean isToolbarEnabled() {
		return true;
	}

    /**
     * For expandable lists, acts on the manager's last status. EXPANDED starts a new expansion,
     * and SAVED reloads with a max age of 1000*60*60*24 = 86400000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
        	AdManager.refresh();

        	PlaylistStatus status = Radio78659_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
            	loadPlaylist(1000*60*60*24);
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * Marks a retained configuration change. onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * True only when the service is bound, a list is shown and the service's list matches it. Most
     * UI updates depend on this check.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }
    /**
     * Asks the manager to load the saved JSON list, passing the max age in milliseconds. The
     * receiver registered in onStart handles the resulting broadcasts.
     */
    private void loadPlaylist(long maxAge) {
    	Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio78659.PlaylistManager.action.LOAD", null, this, Radio78659_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio78659_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }
    /**
     * Seeds the manager's static slot with a list built only from path, modes and owner. It then
     * sends the resource array ids and the file name, so the manager can build the items and save
     * them after expanding.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio78659.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio78659_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio78659/radio_playlist_408032_288282_78659";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
	    expander.shuffleMode = getPlaylistMode();
	    expander.repeatMode = Playlist.RepeatMode.OFF;
	    expander.ownerClassName = this.getClass().getName();

	    // The slot has to be filled before startService, because the manager reads the list from
	    // there and not from the intent.
	    Radio78659_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78659_track_files);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78659_track_titles);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78659_track_descriptions);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78659_track_types);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio78659_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshMenu();
    }
    /**
     * Expanding the refresh item's action view shows the progress. Without an item,
     * progressPending stays true so onCreateOptionsMenu calls this again.
     */
    private void updateRefreshMenu() {
        boolean reset = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            reset = false;
        }
        this.progressPending = reset;
    }
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressPending = false;
    }
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev288282.app408032.AudioActivity", MODE_PRIVATE);
    }
    /**
     * The shuffle mode is taken from the shown list first, then from the service, and falls back
     * to SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
    	Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    /**
     * Sets the mode on the shown list and on the service's list, which may be the same object. The
     * name is stored under PLAYLIST_MODE with a synchronous commit. Menu items pass null to stay
     * silent, and the buttons pass a message for the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String showMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (showMessage != null && showMessage.length() > 0) {
            showToast(showMessage);
        }
    }
    /**
     * The same pattern for repeat. The service is told through setRepeatMode, the shown list's
     * field is set, and the name goes under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String showMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (showMessage != null && showMessage.length() > 0) {
            showToast(showMessage);
        }
    }
    /**
     * Only the file name travels in the intent. The list itself goes through the manager's static
     * slot, which must be set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio78659.PlaylistManager.action.SAVE", null, this, Radio78659_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio78659_playlist.json");
        Radio78659_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }
    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the play state
     * name and the current index, in this activity's private preferences.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    // Hands the freshly loaded playlist to the audio service, keeping its current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = this.audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // If the service's list matches the shown one, only the state copy below applies.
                // If it matches neither list, nothing is handed to the service. Otherwise the new
                // list takes the service's current index, or, when that index no longer points at
                // the playing item, the item's position found by identity and then by uri.
                if (!oldPlaylist.matches((Object) this.playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's current playback state before it is handed
                // to the service.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
        }
    }
    /**
     * Lower-cases a fixed word and appends _event, giving radio_event.
     */
    private static String getEventName() {
    	return "Radio".toLowerCase() + "_event";
    }
    /**
     * The share action is always shown as an icon when allowed and removed otherwise. Refresh
     * stays only for expandable lists and replays any pending progress. The menu is finished
     * through the base class's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (this.shareMenuVisible) {
            MenuItem tempMenuItem = menu.findItem(R.id.share);
            if (tempMenuItem != null) {
                tempMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (tempMenuItem != null) {
                    tempMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    tempMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                updateRefreshMenu();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        	case R.id.share: {
        		// The share text prefers the service's now-playing text, unless it equals
        		// no-track, and adds the uri for remote items. Without a service track it
        		// describes the shown list's current item. If nothing is found, the text from
        		// AppNames.getName for accentColor is used.
        		String text = "";
        		if (this.audioService != null && this.audioService.hasTrack()) {
            		String title = this.audioService.getNowPlayingText();
            		if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            			text = getString(R.string.listening_to, title);
            		}
            		AudioItem currentItem = this.audioService.getCurrentItem();
            		if (currentItem != null && currentItem.isRemote()) {
            			StringBuilder sb = new StringBuilder();
            			sb.append(text);
            			if (sb.length() > 0) {
		            		sb.append(" ");
		            	}
            			sb.append(currentItem.uri);
            			text = sb.toString();
            		}
        		} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
        			AudioItem currentItem = this.playlist.getCurrentItem();

        			text = describeItem(currentItem);
        		}

                if (text.length() == 0) {
					text = getString(R.string.listening_to, AppNames.getName(this, this.accentColor));
				}

        		Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);

				startActivity(intent);
        		handled = true;
        		break;
        	}
            // The scroll row is saved before expanding, so setupList can return to it when the
            // expanded list arrives.
            case R.id.refresh:
            {
            	savePosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio78659");
            	handled = true;
            	break;
            }
            // This item only shows the no-current-track toast, whatever is playing.
            case R.id.goto_current_track:
            	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            	break;
            // The shuffle items set the mode without a message but leave handled false, so the
            // item is also passed to the base class.
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat items act and count as handled only when a list is shown.
            case R.id.repeat_mode_off:
            	if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
            	if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
            	if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.stop: {
            	if (this.audioService != null) {
	            	Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
	                startService(intent);
            	}
            	handled = true;
            	break;
            }
            default:
                break;
        }
        // Unhandled items go to the base class, and its result becomes the return value.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }
    /**
     * The running lookup is cancelled so its callback does not reach a destroyed screen, and the
     * service reference is dropped.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored.
     */
    @Override
    public final void onItemClick(int adapterPosition) {
    	if (adapterPosition < 0) {
    		return;
    	}

    	playTrack(adapterPosition);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio78659");
    }
    /**
     * Moves the list to the index. When the adapter has a row there and the service exists, the
     * service gets this list and a PLAY intent with the index. trackTitleView is cleared so
     * refreshPlaybackUi sets the title again. If the service is not bound yet, it is bound with
     * the same intent and the connection callback does the redraw.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", index);
            startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }
    /**
     * The item id carries the row index set in onCreateTrackMenu, and the group id picks the
     * action. An id of -1 goes to the base class. Groups that do nothing still return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        boolean stopPlayer;
        boolean handled;
        Intent intent;
        Intent downloaderIntent;
        switch (item.getGroupId()) {
        	// Groups 1 to 3 are ringtone, notification and alarm. When settings cannot be written
        	// the user is asked first. A disallowed group breaks out and still returns true below.
        	case 1:
        		if (this.ringtoneAllowed) {
	        		if (canWriteSettings()) {
	                    requestRingtonePermission(1, index);
	        		} else {
	        			requestWriteSettings(1, index);
	        		}
	                return true;
                }
        		break;
        	case 2:
        		if (this.notificationAllowed) {
	        		if (canWriteSettings()) {
	                    requestRingtonePermission(2, index);
	        		} else {
	        			requestWriteSettings(2, index);
	        		}
	                return true;
                }
        		break;
        	case 3:
        		if (this.alarmAllowed) {
	        		if (canWriteSettings()) {
	                    requestRingtonePermission(3, index);
	        		} else {
	        			requestWriteSettings(3, index);
	        		}
	                return true;
                }
        		break;
        	// Shares the row's description, with the AppNames fallback when it is empty. The
        	// toasts cover a missing item or list, and the menu event counts as handled either
        	// way.
        	case 4:
        		if (this.shareAllowed) {
	            	Intent shareIntent = null;
	        		if (this.playlist != null) {
	            		AudioItem currentItem = this.playlist.getItem(index);
	            		if (currentItem != null) {
	            			String text = describeItem(currentItem);
	            			if (text.length() == 0) {
								text = getString(R.string.listening_to, AppNames.getName(this, this.accentColor));
							}

	            			shareIntent = new Intent(Intent.ACTION_SEND);
	            			shareIntent.setType("text/plain");
	            			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		            	} else {
	            			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	            		}
	            	} else {
	            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            	}

					if (shareIntent != null) {
						startActivity(shareIntent);
			        }
        		}
        		return true;
        	// Marks the item and opens progress dialog 3. onPrepareDialog then starts the actual
        	// lookup.
        	case 6:
        		if (this.playlist != null) {
            		AudioItem currentItem = this.playlist.getItem(index);
            		if (currentItem != null) {
            			stopPlayer = currentItem.type.isLiveStream();
                        this.pendingTrackItem = currentItem;
                        showDialog(3);
            		}
	        	}
        		break;
        	// Only downloadable items that are not live streams qualify. A PLAY intent for the
        	// service is wrapped in a PendingIntent together with a nested list-load
        	// PendingIntent, and it is given to the download so playback can follow it. Without
        	// the cache service, the same request goes out as a DOWNLOAD intent with AUTOPLAY set.
        	case 11:
        		if (this.playlist != null) {
            		AudioItem currentItem = this.playlist.getItem(index);
            		if (currentItem != null) {
            			boolean removeable = false;

            			if (currentItem.isDownloadable()) {
		            		stopPlayer = currentItem.type.isLiveStream();
		            		if (!stopPlayer) {
		            			removeable = true;
		            		}
            			}

            			if (removeable) {
		            		// Separate IdGenerator codes keep this PendingIntent and the nested
		            		// list-load one apart.
		            		int requestCode = IdGenerator.next();
		            		Playlist playlist = this.playlist;
		            		String title = currentItem.title;

		            		intent = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY", null, this, AudioService.class);
		                    intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", index);
		                    intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
		                    if (playlist != null) {
		                        intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID", playlist.id);
		                    }
		                    intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX", Radio78659_PlaylistManager.getActionPrefix());
			                if (title != null && !title.isEmpty()) {
			                    intent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", title);
			                }

		                    Intent playlistLoadIntent = Radio78659_PlaylistManager.buildLoadIntent(this, "Radio78659_playlist.json");
    		                intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

			                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
    		                if (pendingIntent != null) {
			                	if (this.audioCacheService != null) {
			            			this.audioCacheService.enqueueDownload(currentItem.uri, false, true, pendingIntent);
			            		} else {
			            			downloaderIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				                    downloaderIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", currentItem.uri);

				                    downloaderIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", true);
	                				downloaderIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT", pendingIntent);
				                    startService(downloaderIntent);
			            		}
			                } else {
			                	Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				                return true;
			                }

		            		getEventName();
		            		getActivityTitleForAnalytics();
		            		Analytics.logEvent("Radio", "Play", "Radio78659");

            			}
            		}
        		}
        		return true;
        	// Same checks as group 11, but this is a plain download without autoplay, sent
        	// directly or by intent.
        	case 12:
        		if (this.playlist != null) {
            		AudioItem currentItem = this.playlist.getItem(index);
            		if (currentItem != null) {
            			boolean removeable = false;

            			if (currentItem.isDownloadable()) {
		            		stopPlayer = currentItem.type.isLiveStream();
		            		if (!stopPlayer) {
		            			removeable = true;
		            		}
            			}

            			if (removeable) {
		                    if (this.audioCacheService != null) {
		            			this.audioCacheService.download(currentItem.uri);
		            		} else {
		            			downloaderIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			                    downloaderIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", currentItem.uri);
			                    downloaderIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
			                    startService(downloaderIntent);
		            		}
            			}
            		}
        		}
        		return true;
        	// Cancelling a download needs the bound cache service. Without it the action does
        	// nothing.
        	case 13:
        		if (this.playlist != null && this.audioCacheService != null) {
            		AudioItem currentItem = this.playlist.getItem(index);
            		if (currentItem != null) {
                        this.audioCacheService.cancelDownload(currentItem.uri);
            		}
        		}
        		return true;
        	// Groups 14 and 15 both start the row through playTrack.
        	case 14:
        	case 15:
        		playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio78659");
        		return true;
        	// Pause acts only when the service plays this list and the index is valid. The index
        	// is not sent, so whatever is playing gets paused.
        	case 16:
        		if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist())) {
        			if (this.playlist.isValidIndex(index)) {
        				this.audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        this.audioService.setAutoStart(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(intent);

        			}
        		}
        		return true;
        	// Stop has the same guards as pause and likewise ignores which row was picked.
        	case 17:
        		if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist())) {
        			if (this.playlist.isValidIndex(index)) {
        				this.audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        this.audioService.setAutoStart(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(intent);

        			}
        		}
        		return true;
        	// When this list is playing, playback stops directly on the service and the row's
        	// saved progress is reset to 0. For another list only the progress is reset, which
        	// needs the cache service. Rows are redrawn only if something was done.
        	case 18:
        		handled = false;
        		if (this.audioService != null && this.playlist != null) {
        			if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isValidIndex(index)) {
        				this.audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        this.audioService.setAutoStart(false);
                        this.audioService.stopPlayback();

                        if (this.audioCacheService != null) {
		            		String key = this.playlist.getUri(index);
			                this.audioCacheService.setProgress2(key, 0);
		                }
                        handled = true;
        			} else {
	        			if (this.audioCacheService != null) {
		            		String key = this.playlist.getUri(index);
			                this.audioCacheService.setProgress2(key, 0);
			                handled = true;
		                }
	        		}
        			if (handled) {
	        			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return true;
					}
        		}
        		return true;
        	// Deletes the cached file directly, or through a DELETE intent when the cache service
        	// is not bound.
        	case 19:
        		if (this.playlist != null) {
            		AudioItem currentItem = this.playlist.getItem(index);
            		if (currentItem != null) {
                        if (this.audioCacheService != null) {
		            		this.audioCacheService.deleteCached(currentItem.uri);
		            	} else {
	            			downloaderIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		                    downloaderIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", currentItem.uri);
		                    startService(downloaderIntent);
	            		}
            		}
        		}
        		return true;
        	default:
        		return super.onContextItemSelected(item);
        }
        return true;
    }
    /**
     * Below API 23 there is no per-app write-settings check, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }
    /**
     * Stores the pending request and asks the user. OK opens the system write-settings screen for
     * this package with code 50, which onActivityResult handles. Cancel, back or any other button
     * clears the pending request.
     */
    private void requestWriteSettings(final int which, final int i) {
        this.pendingRequestCode = which;
		this.pendingRequestType = i;
        showMessageDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
	    		@Override
	    		public void onClick(DialogInterface dialog, int index) {
	    			switch (index) {
		        		case DialogInterface.BUTTON_NEGATIVE:
		        			Radio78659.this.pendingRequestCode = -1;
		        			Radio78659.this.pendingRequestType = -1;
		        			break;
		        		case DialogInterface.BUTTON_POSITIVE:
		        			Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
		                    intent.setData(Uri.parse("package:com.mivorio.dev288282.app408032"));
		                    Radio78659.this.startActivityForResult(intent, 50);
		        			break;
		        		default:
		        			Radio78659.this.pendingRequestCode = -1;
		        			Radio78659.this.pendingRequestType = -1;
		        			break;
	    			}
	    		}
	        }, new DialogInterface.OnCancelListener() {
	        	@Override
	        	public void onCancel(DialogInterface dialog) {
	        		Radio78659.this.pendingRequestCode = -1;
	        		Radio78659.this.pendingRequestType = -1;
	        	}
	        }
        );
    }
    /**
     * Phone type 0 is PHONE_TYPE_NONE. A missing telephony manager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager)getSystemService("phone");
        return telephony == null || telephony.getPhoneType() != 0;
    }
    /**
     * A check result of 0 is PERMISSION_GRANTED. When granted, request codes 1, 2 and 3 map to
     * ringtone types 1, 2 and 4 and take effect at once. Otherwise a rationale dialog comes first
     * when the platform advises one, and the permission request carries the code so
     * onRequestPermissionsResult can map it back.
     */
    private void requestRingtonePermission(int requestCode, int requestType) {
        this.pendingRequestCode = requestCode;
		this.pendingRequestType = requestType;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            switch (requestCode) {
            case 1:
            	setAsRingtone(requestType, 1);
            	break;
            case 2:
            	setAsRingtone(requestType, 2);
            	break;
            case 3:
            	setAsRingtone(requestType, 4);
            	break;
            default:
            	break;
            }

            this.pendingRequestCode = -1;
            this.pendingRequestType = -1;

        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showMessageDialog(
            	getString(R.string.file_save_permission_request),
            	new DialogInterface.OnClickListener() {
		    		@Override
		    		public void onClick(DialogInterface dialog, int which) {
		    			switch (which) {
			        		case DialogInterface.BUTTON_NEGATIVE:
			        			Radio78659.this.pendingRequestCode = -1;
			                	Radio78659.this.pendingRequestType = -1;
			        			break;
			        		case DialogInterface.BUTTON_POSITIVE:
			        			ActivityCompat.requestPermissions(Radio78659.this,
			                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
			                        Radio78659.this.pendingRequestCode);
			        			break;
			        		default:
			        			Radio78659.this.pendingRequestCode = -1;
			                	Radio78659.this.pendingRequestType = -1;
			        			break;
		    			}
		    		}
		        }, new DialogInterface.OnCancelListener() {
		        	@Override
		        	public void onCancel(DialogInterface dialog) {
		        		Radio78659.this.pendingRequestCode = -1;
	                	Radio78659.this.pendingRequestType = -1;
		        	}
		        }
            );
        } else {
            ActivityCompat.requestPermissions(this,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                requestCode);
        }
    }
    /**
     * Maps ringtone types 1, 2 and 4 to display names. Any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
	        case 1:
	            return getString(R.string.ringtone);
	        case 2:
	            return getString(R.string.notification_sound);
	        case 4:
	            return getString(R.string.alarm_sound);
	        default:
	            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	    }
    }
    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }
    /**
     * Codes 1 to 3 map to types 1, 2 and 4 as in requestRingtonePermission, with the index taken
     * from pendingRequestType. The pending request is cleared after any result, including codes
     * passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
	        case 1:
	            if (grantResults.length > 0 && grantResults[0] == 0) {
	                setAsRingtone(this.pendingRequestType, 1);
	            }
	            break;
	        case 2:
	            if (grantResults.length > 0 && grantResults[0] == 0) {
	                setAsRingtone(this.pendingRequestType, 2);
	            }
	            break;
	        case 3:
	            if (grantResults.length > 0 && grantResults[0] == 0) {
	                setAsRingtone(this.pendingRequestType, 4);
	            }
			break;
	    	default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }
    /**
     * Requires mounted external storage, a shown list and a valid index. Live streams are refused
     * with a toast, and so is type 1 on devices without telephony. Otherwise the item, the list's
     * folder and the type go to SetRingtoneService.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
        	AudioItem currentItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(index)) {
                    currentItem = this.playlist.getItem(index);
                }
                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", currentItem);
                    intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
    /**
     * Empty or null messages are ignored. The toast is created once with empty text and reused.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }
    /**
     * Pause shows only when playing is true and the service plays this list, and play shows
     * otherwise. Example: playing true for another list leaves play visible and pause gone.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }
    /**
     * The view is looked up lazily, because onStop and the receivers may run before or after it is
     * cached.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }
    /**
     * statusText is updated even when the view cannot be found, so the text is still saved for
     * recreation.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }
    /**
     * Acts only when the service plays this list. The title is set only when trackTitleView is
     * null, which happens after onStop or playTrack clears it. A pending progress run is removed
     * before a new one is posted, so two loops never run at once.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && isPlayingPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int pos = this.audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.removeCallbacks(this.progressUpdater);
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }
    /**
     * True only with a bound cache service, a non-empty name, and a file that exists at the
     * service's cached path.
     */
    static boolean isCachedFile(Radio78659 activity, String fileName) {
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.audioCacheService.getCachedPath(fileName)).exists();
    }
    /**
     * Reads the player type preference, binds the player once, and registers each receiver only if
     * it is not already held. refreshPlaybackUi here acts only when audioService is still held
     * from an earlier bind. Otherwise onServiceConnected redraws the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev288282.app408032.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // All three receivers share the DEFAULT category and are unregistered together in onStop.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev288282.app408032.Radio78659.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev288282.app408032.Radio78659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev288282.app408032.Radio78659.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev288282.app408032.Radio78659.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev288282.app408032.Radio78659.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        refreshPlaybackUi();
    }
    /**
     * True for a non-null string that differs from lastBadHtml. A null string counts as not
     * different.
     */
    private boolean isDifferentFromLastBad(String html) {
        if (html != null && !html.equals(this.lastBadHtml)) {
            return true;
        }
        return false;
    }
    /**
     * Dialog 2 shows the track info view filled in by onPrepareDialog. Dialog 3 is the lookup
     * progress. Cancelling dialog 3 cancels the task and removes the dialog, so the next
     * showDialog(3) creates it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        	case 2:
	            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	            return new AlertDialog.Builder(this)
	                    .setCancelable(true)
	                    .setView(this.trackInfoView)
	                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                        // Closing the info dialog by OK or cancel clears showingTrackInfo, so
	                        // it is not reopened after recreation.
	                        @Override
	                        public void onClick(DialogInterface dialog, int id) {
	                            Radio78659.this.showingTrackInfo = false;
	                        }
	                    })
	                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
	                        @Override
	                        public void onCancel(DialogInterface dialog) {
	                            Radio78659.this.showingTrackInfo = false;
	                        }
	                    })
	                    .create();
	        case 3:
	            ProgressDialog progressDialog = new ProgressDialog(this);
	            progressDialog.setMessage(getString(R.string.getting_track_info));
	            progressDialog.setIndeterminate(true);
	            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                @Override
	                public void onCancel(DialogInterface dialog) {
	                    if (Radio78659.this.trackInfoTask != null) {
	                        Radio78659.this.trackInfoTask.cancel(true);
	                        Radio78659.this.trackInfoTask = null;
	                        Radio78659.this.pendingTrackItem = null;
	                        Radio78659.this.removeDialog(3);
	                    }
	                }
	            });
	            return progressDialog;
	        default:
	            return super.onCreateDialog(id);
	    }
    }
    /**
     * Runs on every showDialog. Dialog 2 is refilled from the trackInfo fields and dialog 3 starts
     * a new lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
	    if (id == 2) {
	    	if (this.showingTrackInfo && this.trackInfoView != null) {
	    		boolean hidePart;
	    		TextView title = (TextView)this.trackInfoView.findViewById(R.id.title_text);
	    		if (title != null) {
	    			String titleText;
	    			if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
	    				titleText = this.trackInfoTitle;
	    			} else {
	    				titleText = getString(R.string.track_has_no_title);
	    			}
		            title.setText(titleText);
		        }

		        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
		        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
		        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
	        	// hidePart is true when the artist text is non-empty, and then heading, divider
	        	// and text are shown. When it is empty all three are gone. The same pattern
	        	// repeats for album, year, shoutcast and description.
	        	hidePart = this.trackInfoArtist != null && this.trackInfoArtist.length() > 0;
	        	if (hidePart) {
	        		if (artistHeading != null) {
	        			artistHeading.setVisibility(View.VISIBLE);
		        	}
		        	if (artistLine != null) {
		        		artistLine.setVisibility(View.VISIBLE);
		        	}
		        	if (artistText != null) {
		        		artistText.setText(this.trackInfoArtist);
		        		artistText.setVisibility(View.VISIBLE);
		        	}
	        	} else {
	        		if (artistHeading != null) {
	        			artistHeading.setVisibility(View.GONE);
		        	}
		        	if (artistLine != null) {
		        		artistLine.setVisibility(View.GONE);
		        	}
		        	if (artistText != null) {
		        		artistText.setVisibility(View.GONE);
		        	}
	        	}

	        	View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
		        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
		        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
	        	hidePart = this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0;
	        	if (hidePart) {
	        		if (albumHeading != null) {
	        			albumHeading.setVisibility(View.VISIBLE);
		        	}
		        	if (albumLine != null) {
		        		albumLine.setVisibility(View.VISIBLE);
		        	}
		        	if (albumText != null) {
		        		albumText.setText(this.trackInfoAlbum);
		        		albumText.setVisibility(View.VISIBLE);
		        	}
	        	} else {
	        		if (albumHeading != null) {
	        			albumHeading.setVisibility(View.GONE);
		        	}
		        	if (albumLine != null) {
		        		albumLine.setVisibility(View.GONE);
		        	}
		        	if (albumText != null) {
		        		albumText.setVisibility(View.GONE);
		        	}
	        	}

	        	View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
		        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
		        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
	        	hidePart = this.trackInfoYear != null && this.trackInfoYear.length() > 0;
	        	if (hidePart) {
	        		if (yearHeading != null) {
	        			yearHeading.setVisibility(View.VISIBLE);
		        	}
		        	if (yearLine != null) {
		        		yearLine.setVisibility(View.VISIBLE);
		        	}
		        	if (yearText != null) {
		        		yearText.setText(this.trackInfoYear);
		        		yearText.setVisibility(View.VISIBLE);
		        	}
	        	} else {
	        		if (yearHeading != null) {
	        			yearHeading.setVisibility(View.GONE);
		        	}
		        	if (yearLine != null) {
		        		yearLine.setVisibility(View.GONE);
		        	}
		        	if (yearText != null) {
		        		yearText.setVisibility(View.GONE);
		        	}
	        	}

	        	View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
		        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
		        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
	        	hidePart = this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0;
	        	if (hidePart) {
	        		if (shoutcastHeading != null) {
	        			shoutcastHeading.setVisibility(View.VISIBLE);
		        	}
		        	if (shoutcastLine != null) {
		        		shoutcastLine.setVisibility(View.VISIBLE);
		        	}
		        	if (shoutcastText != null) {
		        		shoutcastText.setText(this.trackInfoShoutcast);
		        		shoutcastText.setVisibility(View.VISIBLE);
		        	}
	        	} else {
	        		if (shoutcastHeading != null) {
	        			shoutcastHeading.setVisibility(View.GONE);
		        	}
		        	if (shoutcastLine != null) {
		        		shoutcastLine.setVisibility(View.GONE);
		        	}
		        	if (shoutcastText != null) {
		        		shoutcastText.setVisibility(View.GONE);
		        	}
	        	}

	        	View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
		        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
		        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
		        hidePart = this.trackInfoDescription != null && this.trackInfoDescription.length() > 0;
		        if (hidePart) {
	        		if (descriptionHeading != null) {
	        			descriptionHeading.setVisibility(View.VISIBLE);
		        	}
		        	if (descriptionLine != null) {
		        		descriptionLine.setVisibility(View.VISIBLE);
		        	}
		        	if (descriptionText != null) {
		        		descriptionText.setText(this.trackInfoDescription);
		        		descriptionText.setVisibility(View.VISIBLE);
		            	// The scroll is posted so it runs after layout, once the text has a height
		            	// the saved offset can apply to.
		            	final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
	                    if (scrollView != null) {
	                    	scrollView.post(new Runnable() {
							@Override
							public void run() {
						    	scrollView.scrollTo(0, Radio78659.this.trackInfoScrollY);
							}
	                    	});
	                    }
		            }
	        	} else {
	        		if (descriptionHeading != null) {
	        			descriptionHeading.setVisibility(View.GONE);
		        	}
		        	if (descriptionLine != null) {
		        		descriptionLine.setVisibility(View.GONE);
		        	}
		        	if (descriptionText != null) {
		        		descriptionText.setVisibility(View.GONE);
		        	}
	        	}
	        }
	    } else if (id == 3) {
	    	// Live streams use StreamInfoTask2 unless their uri equals lastBadHtml. In that case
	    	// the dialog opens at once with empty stream info.
	    	if (this.pendingTrackItem != null) {
	        	final AudioItem item = this.pendingTrackItem;
	        	if (item.type.isLiveStream()) {
	        		if (isDifferentFromLastBad(item.uri)) {
		        		this.pendingTrackItem = item;
		        		StreamInfoTask2.LoadListener streamInfoListener = new StreamInfoTask2.LoadListener() {
		        			@Override
		        			public void onLoaded(StreamInfo info) {
		        				Radio78659.this.showTrackInfo(item, info);
		        			}
		        		};
	                	StreamInfoTask2 streamInfoTask = new StreamInfoTask2(streamInfoListener);
	                	this.trackInfoTask = streamInfoTask;
	                	streamInfoTask.execute(new String[] { item.uri });
	                } else {
	            		showTrackInfo(item, StreamInfo.empty());
	            	}
	        	} else {
	        		// For non-live items, the callback clears the lookup state and posts the
	        		// dialog swap to the handler, filling tag fields. A missing tag title falls
	        		// back to the item's title.
	        		this.pendingTrackItem = item;
	        		TrackInfoCallback trackInfoListener = new TrackInfoCallback() {
	        			@Override
	        			public void onTrackInfo(final TrackInfo info) {
	        				Radio78659.this.trackInfoTask = null;
	        				Radio78659.this.pendingTrackItem = null;
	        				if (Radio78659.this.handler != null) {
	        					Radio78659.this.handler.post(new Runnable() {
	        						@Override
	        						public void run() {
	        							Radio78659.this.removeDialog(3);
	        							// A null info means no tags were read. A found title
	        							// wins, otherwise the item's own title is used.
	        							if (info != null) {
	        								Radio78659.this.trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
	        								Radio78659.this.trackInfoArtist = info.artist;
	        								Radio78659.this.trackInfoAlbum = info.album;
	        								Radio78659.this.trackInfoYear = info.year;
	        							} else {
	        								Radio78659.this.trackInfoTitle = item.title;
	        								Radio78659.this.trackInfoArtist = "";
	        								Radio78659.this.trackInfoAlbum = "";
	        								Radio78659.this.trackInfoYear = "";
	        							}
	        							Radio78659.this.trackInfoShoutcast = "";
	        							Radio78659.this.trackInfoDescription = item.description;
	        							Radio78659.this.trackInfoScrollY = 0;
	        							Radio78659.this.showingTrackInfo = true;
	        							Radio78659.this.showDialog(2);
	        						}
	        					});
	        				}
	        			}
	        		};
	                // The asset path is folder/uri when the list has a non-empty folder. If
	                // opening the file fails, the dialog still opens, with empty stream info.
	                if (item.isAsset()) {
	                	AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
	                	this.trackInfoTask = assetInfoTask;
	                    try {
	                        String filename = item.uri;
	                		String folder = this.playlist != null ? this.playlist.folder : null;
	                		if (folder != null && !"".equals(folder)) {
	                			filename = folder + "/" + filename;
	                		}
	                        AssetFileDescriptor afd = getAssets().openFd(filename);
	                        assetInfoTask.execute(new AssetFileDescriptor[] { afd });
	                    } catch (IOException e) {
	                        e.printStackTrace();
	                        this.trackInfoTask = null;
	                        this.pendingTrackItem = null;
	                        if (this.handler != null) {
	        		        	this.handler.post(new Runnable() {
	        	    			@Override
	        	    			public void run() {
	        	    				showTrackInfo(item, StreamInfo.empty());
	        	    			}
	        		        });
	                        }
	                    }
	                } else {
	                	// Remote files are read by StreamInfoTask with the same callback as
	                	// assets.
	                	StreamInfoTask remoteInfoTask = new StreamInfoTask(trackInfoListener);
	                	this.trackInfoTask = remoteInfoTask;
	                	remoteInfoTask.execute(new String[] { item.uri });
	                }
	            }
	    	} else if (this.handler != null) {
		        	// Without a pending item the progress dialog is removed and an error toast is
		        	// shown instead.
		        	this.handler.post(new Runnable() {
	    			@Override
	    			public void run() {
	    				removeDialog(3);
	    				Toast.makeText(Radio78659.this, R.string.error_track_info_not_loaded, Toast.LENGTH_SHORT).show();
	    			}
		        });
	        }
	    }
    }
    /**
     * Clears the lookup state at once. Then, on the handler, it removes the progress dialog, fills
     * the fields, resets the scroll to the top and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
    	this.trackInfoTask = null;
    	this.pendingTrackItem = null;

    	if (this.handler != null) {
        	this.handler.post(new Runnable() {
    			@Override
    			public void run() {
    				removeDialog(3);
    				Radio78659.this.applyStreamInfo(item, info);
    				Radio78659.this.trackInfoScrollY = 0;
                	Radio78659.this.showingTrackInfo = true;
                	Radio78659.this.showDialog(2);

                	Radio78659.this.isDifferentFromLastBad(item.uri);
    			}
        	});
    	}
    }
    /**
     * With real info, the title is the item title, two line separators, then the song title when
     * there is one. The shoutcast text lists online status, current and unique listeners, peak,
     * maximum and bitrate, one per line. Example: item Radio One with song Tune gives Radio One, a
     * blank line, then Tune.
     */
    private void applyStreamInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // The comparison with StreamInfo.empty() is by identity, so only that exact object counts
        // as no info.
        if (info != null && info != StreamInfo.empty()) {
            String nl = System.getProperty("line.separator");
            this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;
            StringBuilder shoutcastStringBuilder = new StringBuilder();
            shoutcastStringBuilder.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(nl);
            shoutcastStringBuilder.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(nl);
            shoutcastStringBuilder.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(nl);
            shoutcastStringBuilder.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(nl);
            shoutcastStringBuilder.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)));
            shoutcast = shoutcastStringBuilder.toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }
    @Override
    protected void setContentView() {
       setContentView(R.layout.audio_main);
    }
    @Override
    protected void onUserLeaveHint() {
    }

	/**
	 * For a valid index this adds the info entry (group 6) when the item exists, then ringtone
	 * (group 1, only with telephony), notification (2), alarm (3) and share (4) as the allow flags
	 * permit. Each entry uses the index as its item id, which onContextItemSelected reads back.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int index) {
	    if (this.playlist != null && this.playlist.isValidIndex(index)) {
	    	AudioItem currentItem = this.playlist.getItem(index);
	    	if (currentItem != null) {
		    	menu.setHeaderTitle(currentItem.title);
		    	menu.add(6, index, 0, R.string.audio_context_menu_track_info);
	    	} else {
	    		menu.setHeaderTitle(R.string.audio_context_menu_title);
	    	}

	    	if (this.ringtoneAllowed && hasTelephony()) {
	            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
	        }

	        if (this.notificationAllowed) {
	            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
	        }

	        if (this.alarmAllowed) {
	            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
	        }

	        if (this.shareAllowed) {
	        	menu.add(4, index, 0, R.string.audio_context_menu_share);
	        }
	    }
	}
}
