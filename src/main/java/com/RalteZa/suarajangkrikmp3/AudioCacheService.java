/*
 * Runs as an Android service that keeps a map of audio cache items keyed by URI, and drives
 * downloading, deleting, saving and loading of that map through other services and broadcasts.
 * Requests come in as onStartCommand actions or as direct calls from a bound client. Downloads,
 * saves and loads are handed to FileDownloader, AudioCacheSaver and AudioCacheLoader. Their result
 * broadcasts are caught by three inner receivers registered in onCreate, which update the shared
 * cache field, clear the saving and loading markers and re-broadcast the outcome under AudioCache
 * actions. A load of the file currently being saved waits until that save has ended.
 */
package com.RalteZa.suarajangkrikmp3;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore by forwarding every item call to the cache field, so a bound client can
 * query and update items through the service itself.
 */
public class AudioCacheService extends Service implements CacheStore
{
	/**
	 * The three receivers are created and registered once in onCreate and unregistered and nulled
	 * in onDestroy; the null checks there keep a receiver from being registered twice.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the file whose load is in flight; results from AudioCacheLoader for any other name
	 * are ignored.
	 */
	private String loadFileName;
	private boolean loading;
	/**
	 * Name of the file whose save is in flight; loadCache compares against it to decide whether a
	 * load must wait.
	 */
	private String saveFileName;
	private boolean saving;
	/**
	 * Last file successfully loaded into cache; onDestroy saves the map back under this name, and
	 * nothing is saved if no load ever succeeded.
	 */
	String loadedFileName = "";
	/**
	 * Load request deferred because the same file was being saved; the saver receiver starts it
	 * once the save reports saved, cancelled or error.
	 */
	String pendingLoadFileName = "";
	/**
	 * Replaced wholesale by the map received from a successful load, and set to null in onDestroy,
	 * which is why every delegate below checks for null.
	 */
	CacheStore cache = new AudioCacheMap();
	/**
	 * Outside listener, called after the status broadcast for each status change of the current
	 * map.
	 */
	private StatusListener listener;
	private final Handler handler = new Handler();
	
	@Override
	public final CacheItem getItem(String uri)
	{
		// Once onDestroy has nulled cache, queries get CacheItem.empty(), NONE, false or an empty
		// string instead of failing.
		return (cache != null ? cache.getItem(uri) : CacheItem.empty());
	}
	
	@Override
	public final String getCacheDirectory()
	{
		return (cache != null ? cache.getCacheDirectory() : "");
	}
	
	@Override
	public final void setListener(StatusListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	public final void setProgress(String uri, int p)
	{
		if (cache != null)
			cache.setProgress(uri, p);
	}
	
	@Override
	public final void setProgressStatus(String uri, int p, CacheItem.Status status)
	{
		if (cache != null)
			cache.setProgressStatus(uri, p, status);
	}
	
	@Override
	public final void setStatus(String uri, CacheItem.Status status)
	{
		if (cache != null)
			cache.setStatus(uri, status);
	}
	
	@Override
	public final void setFilePath(String uri, String path)
	{
		if (cache != null)
			cache.setFilePath(uri, path);
	}
	
	@Override
	public final void setPosition(String uri, int position)
	{
		if (cache != null)
			cache.setPosition(uri, position);
	}
	
	@Override
	public final void setAvailable(String uri, boolean available)
	{
		if (cache != null)
			cache.setAvailable(uri, available);
	}
	
	/**
	 * Returns true when the file is already cached or a download was started, and false for a null
	 * or empty URI, a null cache, or no connection.
	 */
	public final boolean downloadFile(String uri, boolean overwrite, boolean autoPlay)
	{
		if (cache != null && uri != null && uri.length() > 0)
		{
			// The shortcut needs the item to be complete and its file still on disk; if the file
			// has gone, control falls through and the URI is downloaded again.
			if (!overwrite && cache.isComplete(uri))
			{
				String outpath = cache.getTargetPath(uri); 
				if ((new File(outpath)).exists())
				{
					// Nothing is downloaded here; listeners learn the existing path and the
					// autoplay flag from the ALREADY_IN_CACHE broadcast.
					cache.setStatus(uri, CacheItem.Status.READY);
					Intent intent = new Intent();
					intent.setAction("com.RalteZa.suarajangkrikmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.RalteZa.suarajangkrikmp3.extra.FROM_URI", uri);
					intent.putExtra("com.RalteZa.suarajangkrikmp3.extra.TO_PATH", outpath);
					intent.putExtra("com.RalteZa.suarajangkrikmp3.extra.AUTOPLAY", autoPlay);
					sendBroadcast(intent);
					return true;
				}
			}
			
			if (ConnectionUtils.isOnline())
			{
				Intent downloadIntent;
				// Status is QUEUED until the downloader reports DOWNLOADING through
				// FileDownloaderReceiver.
				cache.setStatus(uri, CacheItem.Status.QUEUED);
				
				(new File(cache.getCacheDirectory())).mkdirs();
				String outname = cache.createPath(uri);
				cache.setFilePath(uri, outname);
				
				downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.RalteZa.suarajangkrikmp3.extra.FROM_URI", uri);
				downloadIntent.putExtra("com.RalteZa.suarajangkrikmp3.extra.TO_PATH", cache.getTargetPath(uri));
				downloadIntent.putExtra("com.RalteZa.suarajangkrikmp3.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.RalteZa.suarajangkrikmp3.extra.AUTOPLAY", autoPlay);
				// OVERWRITE is always false for the downloader, even when this call was asked to
				// overwrite; the overwrite flag only skips the already-cached shortcut above.
				downloadIntent.putExtra("com.RalteZa.suarajangkrikmp3.extra.OVERWRITE", false);
									
				// A response typed text/html is listed as unacceptable, so an HTML page served
				// instead of audio is not stored as the file.
				ArrayList<String> mimeTypes = new ArrayList<String>();
				mimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.RalteZa.suarajangkrikmp3.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
				
				startService(downloadIntent);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Generic error broadcast whose FILE extra is empty; used when no error message is available.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.RalteZa.suarajangkrikmp3.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.RalteZa.suarajangkrikmp3.extra.FILE", "");
		sendBroadcast(intent);
	}

	/**
	 * Called for every status change of the current map; the status travels as its enum name
	 * string.
	 */
	final void broadcastStatus(String filename, CacheItem.Status status)
	{
		Intent intent = new Intent();
		intent.setAction("com.RalteZa.suarajangkrikmp3.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.RalteZa.suarajangkrikmp3.extra.STATUS", status.name());
		intent.putExtra("com.RalteZa.suarajangkrikmp3.extra.FILE", filename);
		sendBroadcast(intent);
	}
	
	/**
	 * Turns FileDownloader broadcasts into status changes on the matching item and AudioCache
	 * broadcasts; a URI the current map does not hold is ignored, as after a load has replaced the
	 * map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.RalteZa.suarajangkrikmp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) // Downloading in progress
			{
				String uri = intent.getStringExtra("com.RalteZa.suarajangkrikmp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.hasItem(uri))
				{
					String outname = intent.getStringExtra("com.RalteZa.suarajangkrikmp3.extra.TO_PATH");
					
					cache.setStatus(uri, CacheItem.Status.DOWNLOADING);
					Intent notifyIntent = new Intent();
					notifyIntent.setAction("com.RalteZa.suarajangkrikmp3.AudioCache.broadcast.DOWNLOADING");
					notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notifyIntent.putExtra("com.RalteZa.suarajangkrikmp3.extra.FROM_URI", uri);
					notifyIntent.putExtra("com.RalteZa.suarajangkrikmp3.extra.TO_PATH", outname);
					sendBroadcast(notifyIntent);
				}
			}
			
			if ("com.RalteZa.suarajangkrikmp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) // Successful download
			{
				String uri = intent.getStringExtra("com.RalteZa.suarajangkrikmp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.hasItem(uri))
				{
					String outname = intent.getStringExtra("com.RalteZa.suarajangkrikmp3.extra.TO_PATH");
					
					// The item is marked available before its status changes, so a listener
					// reacting to DOWNLOADED already sees the file as present.
					cache.setAvailable(uri, true);
					cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
					boolean autoPlay = intent.getBooleanExtra("com.RalteZa.suarajangkrikmp3.extra.AUTOPLAY", false);
					Intent notifyIntent = new Intent();
					notifyIntent.setAction("com.RalteZa.suarajangkrikmp3.AudioCache.broadcast.DOWNLOADED");
					notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notifyIntent.putExtra("com.RalteZa.suarajangkrikmp3.extra.FROM_URI", uri);
					notifyIntent.putExtra("com.RalteZa.suarajangkrikmp3.extra.TO_PATH", outname);
					notifyIntent.putExtra("com.RalteZa.suarajangkrikmp3.extra.AUTOPLAY", autoPlay);
					sendBroadcast(notifyIntent);
				}
			}
			else if ("com.RalteZa.suarajangkrikmp3.FileDownloader.broadcast.CANCELLED".equals(action)) // Download cancelled
			{
				String uri = intent.getStringExtra("com.RalteZa.suarajangkrikmp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.hasItem(uri))
					cache.setStatus(uri, CacheItem.Status.CANCELLED);
			}
			else if ("com.RalteZa.suarajangkrikmp3.FileDownloader.broadcast.ERROR".equals(action)) // Download error
			{
				String uri = intent.getStringExtra("com.RalteZa.suarajangkrikmp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.hasItem(uri))
				{
					cache.setStatus(uri, CacheItem.Status.ERROR);
					// The downloader's message is passed on in the FILE extra; without one the
					// generic error with an empty FILE is sent.
					String msg = intent.getStringExtra("com.RalteZa.suarajangkrikmp3.extra.ERROR_MESSAGE");
					if (msg != null && msg.length() > 0)
					{
						Intent notifyIntent = new Intent();
						notifyIntent.setAction("com.RalteZa.suarajangkrikmp3.AudioCache.broadcast.ERROR");
						notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notifyIntent.putExtra("com.RalteZa.suarajangkrikmp3.extra.FILE", msg);
						sendBroadcast(notifyIntent);
					}
					else
						broadcastError();
				}
			}
		}
	}
	
	/**
	 * Each outcome of a save ends the save only if it names the file this service is saving, then
	 * starts any load that was waiting on it. Example: loadCache("a.dat") during a save of "a.dat"
	 * stores it as pending; SAVED for "a.dat" resets saveFileName, so the loadCache call here is
	 * no longer deferred and starts the loader.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.RalteZa.suarajangkrikmp3.AudioCacheSaver.broadcast.SAVED".equals(action)) // Cache was saved
			{
				String filename = intent.getStringExtra("com.RalteZa.suarajangkrikmp3.extra.FILENAME");
				if (filename != null && filename.equals(saveFileName))
				{
					Intent notifyIntent = new Intent();
					notifyIntent.setAction("com.RalteZa.suarajangkrikmp3.AudioCache.broadcast.SAVED");
					notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notifyIntent.putExtra("com.RalteZa.suarajangkrikmp3.extra.FILENAME", filename);
					sendBroadcast(notifyIntent);
					// The saving markers must be cleared before loadCache, otherwise loadCache
					// would see the same file still being saved and defer the load again.
					saving = false;
					saveFileName = "";					
					
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
					{
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
			else if ("com.RalteZa.suarajangkrikmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) // cache save cancelled
			{
				String filename = intent.getStringExtra("com.RalteZa.suarajangkrikmp3.extra.FILENAME");
				if (filename != null && filename.equals(saveFileName))
				{
					broadcastCancelled(filename);
					saving = false;
					saveFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
					{
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
			else if ("com.RalteZa.suarajangkrikmp3.AudioCacheSaver.broadcast.ERROR".equals(action)) // cache save error
			{
				String filename = intent.getStringExtra("com.RalteZa.suarajangkrikmp3.extra.FILENAME");
				if (filename != null && filename.equals(saveFileName))
				{
					broadcastError();
					saving = false;
					saveFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
					{
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Each outcome of a load is handled only if it names the file this service is loading.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.RalteZa.suarajangkrikmp3.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.RalteZa.suarajangkrikmp3.extra.FILENAME");
				if (filename != null && filename.equals(loadFileName))
				{
					loadedFileName = filename;
					// The loaded map replaces the current one, so all items, statuses and paths
					// now come from the file; the cast requires the parcel to hold an
					// AudioCacheMap.
					cache = (AudioCacheMap)intent.getParcelableExtra("com.RalteZa.suarajangkrikmp3.extra.AUDIO_CACHE");
					if (filename.equals(pendingLoadFileName))
						pendingLoadFileName = "";
					// The new map gets the same forwarding listener that onCreate gives the first
					// map, so status changes keep reaching broadcastStatus and the outside
					// listener.
					cache.setListener(new StatusListener() {						
						@Override
						public final void onStatusChanged(String uri, CacheItem.Status status)
						{
							broadcastStatus(uri, status);
							if (listener != null)
								listener.onStatusChanged(uri, status);
						}
					});
					Intent notifyIntent = new Intent();
					notifyIntent.setAction("com.RalteZa.suarajangkrikmp3.AudioCache.broadcast.LOADED");
					notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notifyIntent.putExtra("com.RalteZa.suarajangkrikmp3.extra.FILENAME", filename);
					sendBroadcast(notifyIntent);
					loading = false;
					loadFileName = "";
				}
			}
			else if ("com.RalteZa.suarajangkrikmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) // cache load cancelled
			{
				String filename = intent.getStringExtra("com.RalteZa.suarajangkrikmp3.extra.FILENAME");
				if (filename != null && filename.equals(loadFileName))
				{
					broadcastCancelled(filename);
					loading = false;
					loadFileName = "";
				}
			}
			else if ("com.RalteZa.suarajangkrikmp3.AudioCacheLoader.broadcast.ERROR".equals(action)) // cache load error
			{
				String filename = intent.getStringExtra("com.RalteZa.suarajangkrikmp3.extra.FILENAME");
				if (filename != null && filename.equals(loadFileName))
				{
					broadcastError();
					loading = false;
					loadFileName = "";
				}
			}
		}
	}
	
	/**
	 * Shared by the saver and loader receivers; the FILENAME extra says which cache file was
	 * affected.
	 */
	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.RalteZa.suarajangkrikmp3.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.RalteZa.suarajangkrikmp3.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	
	@Override
	public final boolean hasItem(String uri)
	{
		return (cache != null ? cache.hasItem(uri) : false);
	}

	@Override
	public final boolean isComplete(String uri)
	{
		return (cache != null ? cache.isComplete(uri) : false);
	}

	@Override
	public final CacheItem.Status getStatus(String uri)
	{
		return (cache != null ? cache.getStatus(uri) : CacheItem.Status.NONE);
	}

	@Override
	public final String getTargetPath(String uri)
	{
		return (cache != null ? cache.getTargetPath(uri) : "");
	}

	@Override
	public final String getFileName(String uri)
	{
		return (cache != null ? cache.getFileName(uri) : "");
	}

	@Override
	public final String createPath(String uri)
	{
		return (cache != null ? cache.createPath(uri) : "");
	}
	
	/**
	 * Ignores empty names, a null cache, and a second request for the file already being saved
	 * until the saver's result resets saveFileName.
	 */
	final void saveCache(String filename)
	{
		if (filename == null || filename.length() <= 0 || cache == null || filename.equals(saveFileName))
			return;
		
		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The whole map is handed over as a Parcelable extra, so the saver works on the map as it
		// was at this moment.
		intent.putExtra("com.RalteZa.suarajangkrikmp3.extra.AUDIO_CACHE", (AudioCacheMap)cache);
		intent.putExtra("com.RalteZa.suarajangkrikmp3.extra.FILENAME", filename);
		saving = true;
		saveFileName = filename;
		startService(intent);
	}

	final void loadCache(String filename)
	{
		// A second request for the file already being loaded is ignored until loadFileName is
		// reset by the loader's result. A load of the file being saved waits in
		// pendingLoadFileName until the save has ended.
		if (filename == null || filename.length() <= 0 || cache == null || filename.equals(loadFileName))
			return;
		// Only a load of the exact file being saved is deferred; a different file is loaded
		// straight away.
		if (saving && filename.equals(saveFileName))
		{
			pendingLoadFileName = filename;
			return;
		}
		
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.RalteZa.suarajangkrikmp3.extra.FILENAME", filename);
		loading = true;
		loadFileName = filename;
		startService(intent);
		
		// The pending entry is cleared once the load has actually started, so the saver receiver
		// will not start it a second time.
		if (filename.equals(pendingLoadFileName))
			pendingLoadFileName = "";
	}
	
	/**
	 * Returns false unless the cache exists, the URI is non-empty, the device is online and the
	 * item is complete; otherwise true, even if the target path is empty and nothing is done.
	 */
	public final boolean deleteItem(String uri)
	{
		if (cache == null || uri == null || uri.length() <= 0 || !ConnectionUtils.isOnline() || !cache.isComplete(uri))
		{
			return false;
		}
		
		final String path = cache.getTargetPath(uri);
		if (path != null && path.length() > 0)
		{
			final String fileName = uri;
			
			// Deletion runs in DeleteTask and the result comes back through the callback, so the
			// item's state changes after this method has returned.
			if ((new File(path)).exists())
				(new DeleteTask(new DeleteTask.DeleteCallback() {
					@Override
					public final void onResult(boolean success)
					{
						if (success)
						{
							cache.setAvailable(fileName, false);
							// After a delete the item stays in the map as READY but not available,
							// so a later downloadFile will fetch it again.
							cache.setStatus(fileName, CacheItem.Status.READY);
							Intent intent = new Intent();
							intent.setAction("com.RalteZa.suarajangkrikmp3.AudioCache.broadcast.DELETED");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra("com.RalteZa.suarajangkrikmp3.extra.FROM_URI", fileName);
							intent.putExtra("com.RalteZa.suarajangkrikmp3.extra.TO_PATH", path);
							sendBroadcast(intent);
						}
						else
						{
							// The failure message names the path; the URI goes in the FILE extra.
							String msg = getString(R.string.unable_to_delete_file, path);
							Intent intent = new Intent();
							intent.setAction("com.RalteZa.suarajangkrikmp3.AudioCache.broadcast.ERROR");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra("com.RalteZa.suarajangkrikmp3.extra.ERROR_MESSAGE", msg);
							intent.putExtra("com.RalteZa.suarajangkrikmp3.extra.FILE", fileName);
							sendBroadcast(intent);
						}
					}
				})).execute(path);
			else
			{
				// When the file is already missing the item is reset the same way, but no DELETED
				// broadcast is sent.
				cache.setAvailable(fileName, false);
				cache.setStatus(fileName, CacheItem.Status.READY);
			}
		}
		return true;
	}
	
	@Override
	public IBinder onBind(Intent arg0)
	{
		// Binding hands out the service itself, through which a client can call downloadFile,
		// deleteItem and the CacheStore methods.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate()
	{
		// A fresh map replaces a null map or the shared EMPTY instance, so the listener below is
		// never attached to EMPTY.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();
		cache.setListener(new StatusListener() {
			@Override
			public final void onStatusChanged(String uri, CacheItem.Status status)
			{
				broadcastStatus(uri, status);
				if (listener != null)
					listener.onStatusChanged(uri, status);
			}
		});
		
		if (downloaderReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.RalteZa.suarajangkrikmp3.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.RalteZa.suarajangkrikmp3.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.RalteZa.suarajangkrikmp3.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.RalteZa.suarajangkrikmp3.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, intentFilter);
		}
		
		if (saverReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.RalteZa.suarajangkrikmp3.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.RalteZa.suarajangkrikmp3.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.RalteZa.suarajangkrikmp3.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				registerAppReceiver(saverReceiver, intentFilter);
				saving = false;
				saveFileName = "";
			}
		}
		
		if (loaderReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.RalteZa.suarajangkrikmp3.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.RalteZa.suarajangkrikmp3.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.RalteZa.suarajangkrikmp3.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				registerAppReceiver(loaderReceiver, intentFilter);
				loading = false;
				loadFileName = "";
			}
		}
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter)
	{
		// On Android 13 and later a runtime receiver must state whether it is exported;
		// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, intentFilter);
	}

	/**
	 * Receivers are unregistered first and the markers cleared, so the saveCache call below is not
	 * blocked by an earlier save of the same name.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			saveFileName = "";
		}
		
		if (loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadFileName = "";
		}
		
		// Must run before cache is set to null, because saveCache returns at once on a null cache.
		saveCache(loadedFileName);
		
		if (cache != null)
			cache.setListener(null);
		cache = null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START only starts the service and does nothing more; other actions are matched by their
		// exact strings.
		String action = intent.getAction();
		if (!action.equals("com.RalteZa.suarajangkrikmp3.AudioCache.action.START"))
		{
			if (action.equals("com.RalteZa.suarajangkrikmp3.AudioCache.action.SAVE_CACHE"))
			{
				String filename = intent.getStringExtra("com.RalteZa.suarajangkrikmp3.extra.FILENAME");
				// An empty or missing name falls back to the default cache file, so SAVE_CACHE and
				// LOAD_CACHE with no extra share one file.
				if (filename == null || filename.length() == 0)
					filename = "com.RalteZa.suarajangkrikmp3_cache.dat";
				saveCache(filename);
			}
			else if (action.equals("com.RalteZa.suarajangkrikmp3.AudioCache.action.LOAD_CACHE"))
			{
				String filename = intent.getStringExtra("com.RalteZa.suarajangkrikmp3.extra.FILENAME");
				if (filename == null || filename.length() == 0)
					filename = "com.RalteZa.suarajangkrikmp3_cache.dat";
				loadCache(filename);
			}
			else if (action.equals("com.RalteZa.suarajangkrikmp3.AudioCache.action.SET_ITEM"))
			{
				// Setting an item is not handled here
			}
			else if (action.equals("com.RalteZa.suarajangkrikmp3.AudioCache.action.DOWNLOAD"))
			{
				String uri = intent.getStringExtra("com.RalteZa.suarajangkrikmp3.extra.FROM_URI");
				boolean overwrite = intent.getBooleanExtra("com.RalteZa.suarajangkrikmp3.extra.OVERWRITE", false);
				boolean autoPlay = intent.getBooleanExtra("com.RalteZa.suarajangkrikmp3.extra.AUTOPLAY", false);
				downloadFile(uri, overwrite, autoPlay);
			}
			else if (action.equals("com.RalteZa.suarajangkrikmp3.AudioCache.action.DELETE"))
				deleteItem(intent.getStringExtra("com.RalteZa.suarajangkrikmp3.extra.FROM_URI"));
		}
		// START_NOT_STICKY tells the system not to recreate the service after it is killed, so any
		// request in progress is lost.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind, not onBind, when a client binds again
		// after all have unbound.
		return true;
	}
}
