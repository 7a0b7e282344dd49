/*
 * Base activity that lets a subclass obtain a photo or a video as a file. selectMedia shows a
 * chooser of camera and gallery sources; each choice starts an external activity with its own
 * request code, and onActivityResult routes the result. Photos, taken or picked, land in one
 * shared temp file under the app's external data folder and then go to a system crop activity that
 * writes back into that file; videos skip cropping. Subclasses get the final file through
 * onImageSelected or onVideoSelected, both empty by default. Failures show an error message box
 * instead of a callback.
 */
package com.tellazo.shoppoints.ui;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.alerts.Icon;
import com.tellazo.shoppoints.alerts.MessageBox;
import com.tellazo.shoppoints.alerts.Messenger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumSet;
import java.util.List;

public abstract class SelectImageActivity extends BaseActivity {

	/**
	 * Request codes that onActivityResult matches to tell which external activity returned.
	 */
	private static final int REQUEST_TAKE_PHOTO = 1000;
	private static final int REQUEST_RECORD_VIDEO = 1001;
	private static final int REQUEST_SELECT_PHOTO = 1002;
	private static final int REQUEST_SELECT_VIDEO = 1003;
	private static final int REQUEST_CROP = 1004;
	
	public enum MediaType {
		PHOTO,
		VIDEO,
	}

	/**
	 * Photo-only shortcut, so the chooser shows just the camera and gallery entries.
	 */
	protected final void selectImage() {
		selectMedia(EnumSet.of(MediaType.PHOTO));
	}
	
	protected final void selectMedia(EnumSet<MediaType> types) {
		Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
		builder.setTitle(R.string.camera_select_source);
		// The photo camera and photo gallery entries are added whatever types holds; VIDEO only
		// relabels them as photo variants and adds the two video entries.
		builder.addListOption(types.contains(MediaType.VIDEO) ? R.string.camera_camera_photo : R.string.camera_camera, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				takePhoto();
			}
		});

		if (types.contains(MediaType.VIDEO)) {
			builder.addListOption(R.string.camera_camera_video, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					captureVideo();
				}
			});
		}

		builder.addListOption(types.contains(MediaType.VIDEO) ? R.string.camera_gallery_photo : R.string.camera_gallery, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				pickMediaFromGallery(EnumSet.of(MediaType.PHOTO));
			}
		});

		if (types.contains(MediaType.VIDEO)) {
			builder.addListOption(R.string.camera_gallery_video, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					pickMediaFromGallery(EnumSet.of(MediaType.VIDEO));
				}
			});
		}

		builder.create().show();
	}

	protected void onImageSelected(File image) {
		//do nothing;
	}

	protected void onVideoSelected(File video) {
		//do nothing;
	}

	/**
	 * Returns the one temp file that every flow shares, creating it and its folders on first use;
	 * each capture, copy and crop overwrites it. Throws IllegalStateException when external
	 * storage isn't mounted, which every caller turns into an error dialog.
	 */
	private File getTempFilePath() throws IllegalStateException, IOException {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new IllegalStateException("SD card is not mounted");
		}

		File externalStorage = Environment.getExternalStorageDirectory(); 
		// The path is <external storage>/Android/data/<package>/temp.png, and this same path holds
		// videos as well.
		File tempFile = new File(externalStorage, "/Android/data/" + getPackageName() + "/temp.png");
		if (!tempFile.exists()) {
			tempFile.getParentFile().mkdirs();
			tempFile.createNewFile();
		}

		return tempFile;
	}

	private void takePhoto() {
		try {
			Intent i = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes the full image straight into the temp file, so the result intent
			// is not read for the photo.
			i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFilePath()));
			startActivityForResult(i, REQUEST_TAKE_PHOTO);
		}
		catch (Exception ex) {
			MessageBox.show(R.string.error, R.string.camera_camera_not_available, Icon.EXCLAMATION);
		}
	}

	private void captureVideo() {
		try {
			Intent videoRecorderIntent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
			videoRecorderIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFilePath()));
			startActivityForResult(videoRecorderIntent, REQUEST_RECORD_VIDEO);
		}
		catch (Exception ex) {
			MessageBox.show(R.string.error, R.string.camera_camera_not_available, Icon.EXCLAMATION);
		}
	}

	private void pickMediaFromGallery(EnumSet<MediaType> types) {
		try {
			Intent i = new Intent(Intent.ACTION_GET_CONTENT, null);
			if (types.contains(MediaType.PHOTO)) {
				// PHOTO takes precedence if both types are present; the callers here pass a single
				// type.
				i.setType("image/*");//"audio/*" for music selection and "video/*" for videos
				startActivityForResult(i, REQUEST_SELECT_PHOTO);
			}
			else {
				i.setType("video/*");//"audio/*" for music selection and "video/*" for videos
				startActivityForResult(i, REQUEST_SELECT_VIDEO);
			}
		}
		catch (Exception ex) {
			MessageBox.show(R.string.error, R.string.camera_gellery_not_available, Icon.EXCLAMATION);
		}
	}

	/**
	 * Sends the image to the first activity that answers the CROP action, asking for a 512x512
	 * square written back into the temp file rather than returned as data. With no such activity,
	 * only an error box is shown and the flow ends with no callback.
	 */
	private void cropImage(File image) throws IllegalStateException, IOException {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setType("image/*");

		// This first intent only probes for handlers; the one actually started is rebuilt below
		// with data and extras.
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);

		int size = list.size();
		if (size == 0) {
			MessageBox.show(R.string.error, R.string.camera_crop_not_available, Icon.EXCLAMATION);
		}
		else {
			intent = new Intent("com.android.camera.action.CROP");
			intent.setType("image/*");
			intent.setData(Uri.fromFile(image));
			intent.putExtra("outputX", 512);
			intent.putExtra("outputY", 512);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("scale", true);
			intent.putExtra("return-data", false);
			// Callers pass the temp file as input too, so the cropped result replaces the original
			// in place.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFilePath()));
			ResolveInfo res = list.get(0);
			// The explicit component pins the first matching handler, so no app chooser appears.
			intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

			startActivityForResult(intent, REQUEST_CROP);
		}
	}
	
	/**
	 * Maps a content uri to a file path through the media DATA column; the first row is read.
	 * Gives null when the provider has no cursor, no such column or no row.
	 */
	private String getRealPathFromUri(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		return column_index < 0 || !cursor.moveToFirst() ? null : cursor.getString(column_index);
	}

	/**
	 * Copies the picked media into the temp file. It reads the file path when the provider exposes
	 * one and the content resolver stream otherwise.
	 */
	private void copyMediaFileToTempFile(Uri mediaUri) throws IllegalStateException, IOException {
		InputStream istream = null;
		OutputStream ostream = null;

		try {
			String path = getRealPathFromUri(mediaUri);
			// Without a file path the provider's own stream is read. Copies in 8 KB chunks; streams
			// are closed in finally even if the copy fails midway.
			istream = new BufferedInputStream(path != null ? new FileInputStream(path) : getContentResolver().openInputStream(mediaUri), 8 * 1024);
			ostream = new BufferedOutputStream(new FileOutputStream(getTempFilePath()), 8 * 1024);

			byte[] tmp = new byte[8 * 1024];
			int n;
			// With a non-empty buffer, read returns at least one byte or -1, so the loop stops
			// only at end of stream.
			while ((n = istream.read(tmp)) > 0) {
				ostream.write(tmp, 0, n);
			}
		}
		finally {
			if (istream != null) {
				istream.close();
			}
			if (ostream != null) {
				ostream.close();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any result other than RESULT_OK is ignored, so a cancelled capture, pick or crop ends
		// silently with no callback.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// The camera photo is already in the temp file; it is cropped next, and
			// onImageSelected fires only when that crop returns.
			case REQUEST_TAKE_PHOTO:
				try {
					cropImage(getTempFilePath());
				}
				catch (FileNotFoundException ex) {
					// FileNotFoundException, such as an unreadable picked file, gets the
					// cannot-get-image message; every other exception gets the generic one. The
					// same split is used in each case below.
					MessageBox.show(R.string.error, R.string.camera_cannot_get_image, Icon.EXCLAMATION);
				}
				catch (Exception ex) {
					MessageBox.show(R.string.error, R.string.unknown_error, Icon.EXCLAMATION);
				}
				break;

			// The recorded video is already in the temp file and is handed over uncropped.
			case REQUEST_RECORD_VIDEO:
				try {
					onVideoSelected(getTempFilePath());
				}
				catch (FileNotFoundException ex) {
					MessageBox.show(R.string.error, R.string.camera_cannot_get_image, Icon.EXCLAMATION);
				}
				catch (Exception ex) {
					MessageBox.show(R.string.error, R.string.unknown_error, Icon.EXCLAMATION);
				}
				break;

			case REQUEST_SELECT_PHOTO:
				try {
					// The gallery returns the chosen item as a content uri in the result data.
					Uri fileUri = data.getData();
					copyMediaFileToTempFile(fileUri);
					cropImage(getTempFilePath());
				}
				catch (FileNotFoundException ex) {
					MessageBox.show(R.string.error, R.string.camera_cannot_get_image, Icon.EXCLAMATION);
				}
				catch (Exception ex) {
					MessageBox.show(R.string.error, R.string.unknown_error, Icon.EXCLAMATION);
				}
				break;

			case REQUEST_SELECT_VIDEO:
				try {
					// The picked video is copied into the temp file, which is passed on.
					copyMediaFileToTempFile(data.getData());
					onVideoSelected(getTempFilePath());
				}
				catch (FileNotFoundException ex) {
					MessageBox.show(R.string.error, R.string.camera_cannot_get_image, Icon.EXCLAMATION);
				}
				catch (Exception ex) {
					MessageBox.show(R.string.error, R.string.unknown_error, Icon.EXCLAMATION);
				}
				break;

			// The crop wrote its result into the temp file, so that file is the final image.
			case REQUEST_CROP:
				try {
					onImageSelected(getTempFilePath());
				}
				catch (FileNotFoundException ex) {
					MessageBox.show(R.string.error, R.string.camera_cannot_get_image, Icon.EXCLAMATION);
				}
				catch (Exception ex) {
					MessageBox.show(R.string.error, R.string.unknown_error, Icon.EXCLAMATION);
				}
				break;
			}
		}
	}

}
