/*
 * Loads bitmaps by url through three tiers: a small in-memory map, an SQLite table of PNG blobs,
 * and an HTTP download that fills both of the others. loadImage answers memory hits at once. On a
 * miss it records the listener under the url and queues one Task for that url, and later requests
 * for the same url only join the listener list. A Task reads the database first and falls back to
 * the web, running each step either on the calling thread or on its own single-thread executor.
 * Results and queue advancement are posted to a Handler, and the maps and the queue are guarded by
 * the enum instance's lock.
 */
package com.tellazo.utils;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import com.tellazo.shoppoints.SPApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;

public enum ImagesCache {
	INSTANCE;

	public static final ImagesCache getInstance() {
		return INSTANCE;
	}

	public interface OnImageLoadedListener {
		public void imageLoaded(String url, Bitmap image);
		public void imageError(String url, int errorCode);
	}

	/**
	 * Holds one writable connection opened in the constructor; its three access methods are
	 * synchronized on this object, so reads, writes and purges from different threads run one at a
	 * time.
	 */
	private final class Database extends SQLiteOpenHelper {
		static final int DATABASE_VERSION = 1;
		static final String DATABASE_NAME = "images";
		/**
		 * Seven days in milliseconds: 7*24*60*60*1000 = 604,800,000, which still fits in int
		 * arithmetic before it is widened to long.
		 */
		static final long IMAGE_EXPIRATION_DURATION_MS = 7 * 24 * 60 * 60 * 1000;

		SQLiteDatabase db;

		final class ImagesTable {
			private static final String TABLE_NAME = "images";

			private static final String COLUMN_ID = "id";
			private static final String COLUMN_URL = "url";
			private static final String COLUMN_IMAGE = "image";
			private static final String COLUMN_LAST_USE = "last_use";
		}

		Database() {
			// Built from the enum constructor, so the application instance must be reachable when
			// ImagesCache is first touched.
			super(getGlobalContext(), getDatabaseFilepath(), null, DATABASE_VERSION);
			db = getWritableDatabase();
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Rows hold the url, the PNG bytes and the last-use time in epoch milliseconds; url
			// carries no unique constraint, so uniqueness depends on saveImage deleting before
			// inserting.
			db.execSQL(String.format("create table %s (%s integer primary key, %s string, %s blob, %s integer)", ImagesTable.TABLE_NAME, ImagesTable.COLUMN_ID, ImagesTable.COLUMN_URL, ImagesTable.COLUMN_IMAGE, ImagesTable.COLUMN_LAST_USE));
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

		/**
		 * Each call replaces any earlier row with the same url, so getImage reads the newest image.
		 */
		synchronized void saveImage(String url, Bitmap image) {
			if (db != null) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value of 100 has no effect.
				image.compress(Bitmap.CompressFormat.PNG, 100, stream);
				byte bytes[] = stream.toByteArray();

				long unixTime = new Date().getTime();
				ContentValues values = new ContentValues(3);
				values.put(ImagesTable.COLUMN_URL, url);
				values.put(ImagesTable.COLUMN_IMAGE, bytes);
				values.put(ImagesTable.COLUMN_LAST_USE, unixTime);
				db.delete(ImagesTable.TABLE_NAME, ImagesTable.COLUMN_URL + " = ?", new String[]{url});
				db.insert(ImagesTable.TABLE_NAME, null, values);
			}
		}

		synchronized Bitmap getImage(String url) {
			Bitmap image = null;
			if (db != null) {
				// Only the first matching row is read, and its id is then used to refresh
				// last_use.
				Cursor c = db.query(ImagesTable.TABLE_NAME, new String[]{ImagesTable.COLUMN_ID, ImagesTable.COLUMN_IMAGE}, ImagesTable.COLUMN_URL + " = ?", new String[]{url}, null, null, null);
				try {
					if (c.moveToNext()) {
						int id = c.getInt(0);
						byte bytes[] = c.getBlob(1);
						image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

						long unixTime = new Date().getTime();
						ContentValues values = new ContentValues(2);
						values.put(ImagesTable.COLUMN_LAST_USE, unixTime);
						// Refreshing last_use on every read keeps images that are still requested
						// from being deleted by purgeDatabase.
						db.update(ImagesTable.TABLE_NAME, values, String.format("%s = %d", ImagesTable.COLUMN_ID, id), null);
					}
				} finally {
					c.close();
				}
			}
			return image;
		}

		synchronized void purgeDatabase() {
			if (db != null) {
				long unixTime = new Date().getTime();
				// Cutoff is now minus 604,800,000 ms; at now = 1,000,000,000,000, rows last used
				// before 999,395,200,000 are deleted.
				unixTime -= IMAGE_EXPIRATION_DURATION_MS;

				db.beginTransaction();
				db.delete(ImagesTable.TABLE_NAME, String.format("%s < %d", ImagesTable.COLUMN_LAST_USE, unixTime), null);
				db.setTransactionSuccessful();
				db.endTransaction();
			}
		}
	}

	/**
	 * Cap for the memory tier; purgeMemoryCache evicts once the map holds more than this.
	 */
	private static final int MAX_BITMAPS_IN_MEMORY = 10;

	/**
	 * Handler() binds to the looper of the thread that constructs the enum, so listener callbacks
	 * and task hand-offs run there.
	 */
	private Handler mainThreadHandler;

	private Database database;

	private HashMap<String, Bitmap> cachedImages;
	/**
	 * Recency order: the most recently used url is at index 0 and the eviction candidate is at the
	 * end.
	 */
	private LinkedList<String> lastUsedCachedImages;

	/**
	 * A key is present once a task for that url has been queued and stays until its result is
	 * reported.
	 */
	private HashMap<String, List<OnImageLoadedListener>> listeners;

	private ExecutorService databaseExecutor;
	private ExecutorService webExecutor;

	/**
	 * The head is the task in progress; taskComplete removes it and starts the new head.
	 */
	private LinkedList<Task> tasksQueue;

	ImagesCache() {
		this.mainThreadHandler = new Handler();

		this.database = new Database();

		this.cachedImages = new HashMap<String, Bitmap>();
		this.lastUsedCachedImages = new LinkedList<String>();

		this.listeners = new HashMap<String, List<OnImageLoadedListener>>();

		this.databaseExecutor = Executors.newSingleThreadExecutor();
		this.webExecutor = Executors.newSingleThreadExecutor();

		this.tasksQueue = new LinkedList<Task>();
	}

	@SuppressLint("NewApi")
	private String getDatabaseFilepath() {
		String filepath;
		// The relative name "images" is resolved by SQLiteOpenHelper inside the app's private
		// databases directory; it is used for SDK 7, when external storage is not mounted, or when
		// getExternalFilesDir returns null.
		if (Build.VERSION.SDK_INT == 7) {
			filepath = "images";
		} else {
			Boolean sdPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			if (sdPresent) {
				File dir = getGlobalContext().getExternalFilesDir(null);
				if (dir == null) {
					filepath = "images";
				} else {
					File imagesDatabaseFile = new File(dir, "images");
					filepath = imagesDatabaseFile.getAbsolutePath();
				}
			} else {
				filepath = "images";
			}
		}
		return filepath;
	}

	/**
	 * One request for one url; the flags choose whether the database and web steps run on the
	 * current thread or on their executors.
	 */
	private class Task {
		boolean allowSynchronousDiskRead;
		boolean allowSynchronousWebRead;
		String url;
		Task(String url, boolean allowSynchronousDiskRead, boolean allowSynchronousWebRead) {
			this.url = url;
			this.allowSynchronousDiskRead = allowSynchronousDiskRead;
			this.allowSynchronousWebRead = allowSynchronousWebRead;
		}
		void start() {
			// Started from loadImage, this runs on the caller's thread while the cache lock is
			// held; started from taskComplete, it runs on the Handler thread.
			if (this.allowSynchronousDiskRead) {
				getDatabaseImage.run();
			} else {
				databaseExecutor.execute(getDatabaseImage);
			}
		}
		Runnable getDatabaseImage = new Runnable() {
			@Override
			public void run() {
				Bitmap image = null;
				try {
					image = database.getImage(url);
				} catch (Exception | OutOfMemoryError e) {
					// A row that cannot be read back, e.g. one too big for a cursor window, counts
					// as a miss, so the image is fetched again.
				}

				// A hit finishes the task here, while a miss leaves it at the queue head and
				// passes it to the web step, which completes it.
				if (image != null) {
					synchronized (ImagesCache.this) {
						cachedImages.put(url, image);
						lastUsedCachedImages.add(0, url);
						purgeMemoryCache();
					}
					reportSuccessToListeners(url, image);
					taskComplete(Task.this);
				} else {
					if (allowSynchronousWebRead) {
						getWebImage.run();
					} else {
						webExecutor.execute(getWebImage);
					}
				}
			}
		};
		Runnable getWebImage = new Runnable() {
			@Override
			public void run() {
				Bitmap image = null;
				// Stays 500 if the request throws before a status is read, so listeners then
				// receive 500.
				int statusCode = 500;

				try {
					HttpResponse res = SharedHTTPClient.executeGet(url, null);
					statusCode = res.getStatusLine().getStatusCode();
					if (res != null && statusCode >= 200 && statusCode < 300) {
						// The counter suffix gives each download its own private file name, such
						// as tmp0 or tmp1.
						String filename = "tmp" + Integer.toString(getNextIndex());
						boolean success = false;
						FileOutputStream ostream = null;
						try {
							ostream = getGlobalContext().openFileOutput(filename, Context.MODE_PRIVATE);
							InputStream istream = res.getEntity().getContent();
							byte buffer[] = new byte[8 * 1024];
							for (int readBytes; (readBytes = istream.read(buffer)) != -1;) {
								ostream.write(buffer, 0, readBytes);
							}
							success = true;
							// Closed before decoding, so the whole body is on disk when the file
							// is reopened.
							ostream.close();
							ostream = null;

							BitmapFactory.Options options = new BitmapFactory.Options();
							// The first pass reads only outWidth and outHeight, without allocating
							// pixels.
							options.inJustDecodeBounds = true;
							InputStream bounds = getGlobalContext().openFileInput(filename);
							BitmapFactory.decodeStream(bounds, null, options);
							bounds.close();

							// Downsample large images so the bigger side stays within 1024 pixels
							BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
							if (options.outWidth > 1 * 1024 || options.outHeight > 1 * 1024) {
								int width = options.outWidth;
								int height = options.outHeight;
								int scale = 1;
								// Example: 3000x2000 halves to 1500x1000 (scale 2), then to
								// 750x500 (scale 4), so inSampleSize becomes 4.
								while (Math.max(width, height) > 1 * 1024) {
									width /= 2;
									height /= 2;
									scale *= 2;
								}
								sampleOptions.inSampleSize = scale;
							}
							InputStream pixels = getGlobalContext().openFileInput(filename);
							try {
								image = BitmapFactory.decodeStream(pixels, null, sampleOptions);
							} catch (OutOfMemoryError e) {
								// Rethrown with the size and url; the catch below takes
								// it, so listeners get an error and the task still completes.
								throw new OutOfMemoryError("Cannot load image of size " + options.outWidth + "x" + options.outHeight + " from " + url);
							} finally {
								pixels.close();
							}
						} finally {
							if (!success) {
								if (ostream != null) {
									ostream.close();
								}
							}
							getGlobalContext().deleteFile(filename);
						}
					}
				} catch (Exception | OutOfMemoryError e) {
					image = null;
				}

				if (image != null) {
					// Saved to the database before the memory tier, so a later memory eviction
					// still leaves a copy on disk.
					database.saveImage(url, image);

					synchronized (ImagesCache.this) {
						cachedImages.put(url, image);
						lastUsedCachedImages.add(0, url);
						purgeMemoryCache();
					}
					reportSuccessToListeners(url, image);
				} else {
					reportErrorToListeners(url, statusCode);
				}

				// Reached after both success and error, so the queue moves on after each web
				// attempt.
				taskComplete(Task.this);
			}
		};
	}

	private static int nextIndex = 0;
	private static synchronized int getNextIndex() {
		return nextIndex++;
	}

	/**
	 * Puts a caller-supplied bitmap into both tiers without a download; listeners waiting on this
	 * url are not called.
	 */
	public void storeImage(String url, Bitmap image) {
		if (image == null) {
			throw new NullPointerException();
		}
		if (url == null) {
			throw new NullPointerException();
		}

		database.saveImage(url, image);

		synchronized (this) {
			cachedImages.put(url, image);
			// An earlier entry for url is removed first, so storing it again leaves no duplicate.
			lastUsedCachedImages.remove(url);
			lastUsedCachedImages.add(0, url);

			purgeMemoryCache();
		}
	}

	/**
	 * Only the database is purged by age; the in-memory map is left as it is.
	 */
	public void purgeUnused() {
		database.purgeDatabase();
	}

	private Context getGlobalContext() {
		return SPApplication.getInstance();
	}

	public void loadImage(String url, OnImageLoadedListener listener) {
		loadImage(url, false, false, listener);
	}

	/**
	 * On a memory hit the listener runs immediately on the caller's thread while the lock is held;
	 * otherwise it runs later on the Handler thread.
	 */
	public void loadImage(String url, boolean allowSynchronousDiskRead, boolean allowSynchronousWebRead, OnImageLoadedListener listener) {
		synchronized (this) {
			Bitmap image = cachedImages.get(url);
			if (image != null) {
				lastUsedCachedImages.remove(url);
				lastUsedCachedImages.add(0, url);
				listener.imageLoaded(url, image);
			} else {
				List<OnImageLoadedListener> urlListeners = listeners.get(url);
				if (urlListeners == null) {
					urlListeners = new LinkedList<OnImageLoadedListener>();
					urlListeners.add(listener);
					listeners.put(url, urlListeners);

					Task getImageTask = new Task(url, allowSynchronousDiskRead, allowSynchronousWebRead);
					// An empty queue means nothing is running, so this task starts now; otherwise
					// taskComplete starts it when it reaches the head.
					if (tasksQueue.isEmpty()) {
						tasksQueue.add(getImageTask);
						getImageTask.start();
					} else {
						// The newest request runs right after the one currently in progress
						tasksQueue.add(1, getImageTask);
					}
				} else {
					// A task for this url is already pending, so this listener waits for that
					// task's result.
					urlListeners.add(listener);
				}
			}
		}
	}

	private synchronized void purgeMemoryCache() {
		// Each put into cachedImages is followed by this call, so one eviction from the end of the
		// recency list is checked per insertion.
		if (cachedImages.size() > MAX_BITMAPS_IN_MEMORY) {
			String url = lastUsedCachedImages.getLast();
			lastUsedCachedImages.removeLast();
			cachedImages.remove(url);
		}
	}

	private void taskComplete(final Task task) {
		mainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (ImagesCache.this) {
					// Only the head task may complete; completion in any other order throws on the
					// Handler thread.
					if (tasksQueue.peek() != task) {
						throw new RuntimeException("Task queue is corrupted: " + tasksQueue + ", " + task.toString());
					} else {
						tasksQueue.remove(0);
						if (!tasksQueue.isEmpty()) {
							Task nextTask = tasksQueue.peek();
							nextTask.start();
						}
					}
				}
			}
		});
	}

	/**
	 * Posted before taskComplete on the same Handler, so listeners are called and cleared before
	 * the next task starts.
	 */
	private void reportSuccessToListeners(final String url, final Bitmap result) {
		mainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				// Holds the cache's lock, as loadImage does, while the listener map is read and changed.
				synchronized (ImagesCache.this) {
					List<OnImageLoadedListener> urlListeners = listeners.get(url);
					for (OnImageLoadedListener listener : urlListeners) {
						listener.imageLoaded(url, result);
					}
					// Removing the key lets a later loadImage for this url start a new task.
					listeners.remove(url);
				}
			}
		});
	}

	/**
	 * Also reached when the download returned 2xx but decoding gave no bitmap; imageError then
	 * receives that status, such as 200.
	 */
	private void reportErrorToListeners(final String url, final int statusCode) {
		mainThreadHandler.post(new Runnable() {
			public void run() {
				synchronized (ImagesCache.this) {
					List<OnImageLoadedListener> urlListeners = listeners.get(url);
					for (OnImageLoadedListener listener : urlListeners) {
						listener.imageError(url, statusCode);
					}
					listeners.remove(url);
				}
			}
		});
	}
}
