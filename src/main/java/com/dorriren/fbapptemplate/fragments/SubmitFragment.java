/*
 * Lets the user pick a photo from the gallery or take one with the camera, shows it in a preview
 * and posts it through FBSocialActions. Every button first checks whether the application allows
 * posting and shows an info dialog otherwise. The camera path creates a target file, stores its
 * Uri in _imageUri, then after capture tries a crop activity and writes any returned bitmap back
 * over that file. onPhotoAcquired copies _imageUri into _imageUriForUpload, which onUpload needs
 * and the upload callback clears. The button handlers use _app and _activity, which are set in
 * onActivityCreated.
 */
package com.dorriren.fbapptemplate.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.dorriren.fbapptemplate.FBAppTemplateApplication;
import com.dorriren.fbapptemplate.R;
import com.dorriren.fbapptemplate.activities.MainActivity;
import com.dorriren.fbapptemplate.network.FBSocialActions;
import com.dorriren.fbapptemplate.util.DialogHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SubmitFragment extends Fragment {

	private static final int CAMERA_REQ_CODE = 1001;
	private static final int CAMERA_REQ_CROP_CODE = 1002;
	private static final int SELECT_PHOTO = 1003;
	private static final String TAG = SubmitFragment.class.getSimpleName();
	/**
	 * File Uri of the current capture or selection, written by onCamera and by the gallery result.
	 */
	private Uri _imageUri;
	/**
	 * Set only once a photo is shown in the preview; null means nothing to upload.
	 */
	private Uri _imageUriForUpload;
	private ImageView _ivPhotoForUpload;
	private final static String SCREEN_LABEL = "Submit Screen";
	private MainActivity _activity;
	private FBAppTemplateApplication _app;
	private final static String FOLDER_NAME = "myPhoto";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_submit, parent, false);

		View ibGallery = view
				.findViewById(R.id.ib_gallery);
		ibGallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onGallery();
			}
		});

		View ibUpload = view.findViewById(R.id.ib_upload);
		ibUpload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onUpload();
			}
		});

		View ibCamera = view.findViewById(R.id.ib_camera);
		ibCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCamera();
			}
		});

		_ivPhotoForUpload = (ImageView) view
				.findViewById(R.id.iv_photo_for_upload);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		_activity = (MainActivity) getActivity();
		_app = (FBAppTemplateApplication) _activity.getApplication();
		_app.getGaTracker().set(Fields.SCREEN_NAME, SCREEN_LABEL);
	}

	@Override
	public void onResume() {
		super.onResume();

		Tracker gaTracker = _app.getGaTracker();
		gaTracker.set(Fields.SCREEN_NAME, SCREEN_LABEL);
		gaTracker.send(MapBuilder.createAppView().build());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request codes tell apart camera capture, crop and gallery pick results.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == CAMERA_REQ_CODE) {
				boolean isInErrorMode = false;
				Intent intent = getCropIntent(isInErrorMode);
				// Tries known crop activities one after another, moving on only when the previous
				// one cannot be found.
				try {
					intent.setClassName("com.android.camera",
							"com.android.camera.CropImage");
					startActivityForResult(intent, CAMERA_REQ_CROP_CODE);
				} catch (android.content.ActivityNotFoundException e) {
					try {
						intent.setClassName("com.android.gallery",
								"com.android.camera.CropImage");
						startActivityForResult(intent, CAMERA_REQ_CROP_CODE);
					} catch (android.content.ActivityNotFoundException ae) {
						try {
							intent.setClassName("com.android.gallery3d",
									"com.android.gallery3d.app.CropImage");
							startActivityForResult(intent, CAMERA_REQ_CROP_CODE);
						} catch (android.content.ActivityNotFoundException aue) {
							// No explicit crop activity exists, so the generic crop action is
							// tried next.
							isInErrorMode = true;
						}
					}
				}
				// The fallback crop is asked not to return a bitmap, so its result reaches the
				// crop branch with no "data" extra and the file is shown as it is. If no crop
				// activity exists at all, the uncropped photo is shown directly.
				if (isInErrorMode) {
					intent = getCropIntent(isInErrorMode);
					try {
						startActivityForResult(intent, CAMERA_REQ_CROP_CODE);
					} catch (android.content.ActivityNotFoundException e) {
						onPhotoAcquired();
					}
				}
			} else if (requestCode == CAMERA_REQ_CROP_CODE) {
				// The old file is deleted before the cropped bitmap is written to the same path,
				// so the preview and upload use the cropped image.
				if (data != null && data.getParcelableExtra("data") != null) {
					File file = new File(_imageUri.getPath());
					if (file.exists()) {
						file.delete();
					}
					Bundle extras = data.getExtras();
					if (extras != null) {
						Bitmap photo = extras.getParcelable("data");
						FileOutputStream out = null;
						try {
							out = new FileOutputStream(_imageUri.getPath());
							// JPEG at quality 90 overwrites the capture file.
							photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
							out.flush();
							out.close();
							onPhotoAcquired();
						} catch (FileNotFoundException e) {
							onErrorTakingPhoto();
						} catch (IOException e) {
							onErrorTakingPhoto();
						} finally {
							try {
								if (out != null) out.close();
							} catch (IOException e) {
							}
						}
					}
				} else {
					// With no bitmap returned, the file already at _imageUri is shown as it is.
					onPhotoAcquired();
				}
			} else if (requestCode == SELECT_PHOTO) {
				// The picker returns a content Uri. Its MediaStore DATA column gives a file path,
				// and that path becomes _imageUri; without one the photo is not taken.
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				Cursor cursor = getActivity().getContentResolver().query(
						selectedImage, filePathColumn, null, null, null);
				if (cursor == null) {
					onErrorTakingPhoto();
					return;
				}
				cursor.moveToFirst();

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String picturePath = cursor.getString(columnIndex);
				cursor.close();
				if (picturePath == null) {
					onErrorTakingPhoto();
					return;
				}

				_imageUri = Uri.parse(picturePath);
				onPhotoAcquired();
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		} else if ((requestCode != SELECT_PHOTO)
				&& new File(_imageUri.getPath()).exists()) {
			onPhotoAcquired();
		}
	}

	/**
	 * Both variants ask for a square crop scaled to 1024 by 1024. The normal one sets only the
	 * data Uri and asks for the bitmap back in the "data" extra; the fallback also sets the image
	 * MIME type and asks for no returned bitmap.
	 */
	private Intent getCropIntent(boolean isInErrorMode) {
		Intent intent;
		if (!isInErrorMode) {
			intent = new Intent("com.android.camera.action.CROP");
			intent.setData(_imageUri);
			intent.putExtra("outputX", 1024);
			intent.putExtra("outputY", 1024);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("scale", true);
			intent.putExtra("return-data", true);
		} else {
			intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(_imageUri, "image/*");
			intent.putExtra("outputX", 1024);
			intent.putExtra("outputY", 1024);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("scale", true);
			intent.putExtra("return-data", false);
		}
		return intent;
	}

	/**
	 * Marks the current photo as the one to upload and shows it in the preview.
	 */
	private void onPhotoAcquired() {
		_imageUriForUpload = _imageUri;

		_ivPhotoForUpload.setImageURI(_imageUri);
	}

	protected void onGallery() {
		if (!_app.canPost()) {
			String message = _app.getApplicationNameForMail() + " "
					+ _activity.getString(R.string.cannot_post_message);
			DialogHelper.showInfoMessage(_activity, "", message);
			return;
		}

		_app.gaTrackButtonClick("button_gallery");

		// The picked image comes back through onActivityResult with SELECT_PHOTO.
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, SELECT_PHOTO);
	}

	protected void onUpload() {
		if (!_app.canPost()) {
			String message = _app.getApplicationNameForMail() + " "
					+ _activity.getString(R.string.cannot_post_message);
			DialogHelper.showInfoMessage(_activity, "", message);
			return;
		}

		// Without a photo shown in the preview there is nothing to post, so a toast asks for one.
		if (_imageUriForUpload == null) {
			Toast.makeText(_activity, "Please select photo for upload",
					Toast.LENGTH_SHORT).show();
			return;
		}

		_app.gaTrackButtonClick("button_upload");
		_app.gaTrackButtonClick2("click picture upload");

		FBSocialActions socialActions = new FBSocialActions(_activity, null);
		socialActions.postPhoto(_imageUriForUpload,
				new FBSocialActions.PhotoUploadCallback() {
					// After a successful upload the selection is cleared and the preview goes back
					// to the placeholder drawable, so the same photo is not posted twice by
					// accident.
					@Override
					public void onPhotoUploaded() {
						_imageUriForUpload = null;
						_ivPhotoForUpload.setImageResource(R.drawable.dog_camera);
					}
				});
	}

	protected void onCamera() {

		if (!_app.canPost()) {
			String message = _app.getApplicationNameForMail() + " "
					+ _activity.getString(R.string.cannot_post_message);
			DialogHelper.showInfoMessage(_activity, "", message);
			return;
		}

		_app.gaTrackButtonClick("button_camera");

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File photoFile = getOutputMediaFile();
		// A null file means the pictures folder could not be created.
		if (photoFile == null) {
			onErrorTakingPhoto();
			return;
		}
		_imageUri = Uri.fromFile(photoFile);
		// The camera writes the full image to this file, which the crop and preview steps then
		// read from _imageUri.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, _imageUri);
		startActivityForResult(intent, CAMERA_REQ_CODE);
	}

	private void onErrorTakingPhoto() {
		Toast.makeText(_activity, "Error while taking photo", Toast.LENGTH_SHORT)
				.show();
	}

	@SuppressLint("SimpleDateFormat")
	public static File getOutputMediaFile() {
		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				FOLDER_NAME);

		// Create folder
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d(TAG, "failed to create directory");
				return null;
			}
		}
		// Create file
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		long timestamp = System.currentTimeMillis();
		File pictureFile = new File(mediaStorageDir.getPath() + File.separator
				+ "IMG_" + timeStamp + "_" + timestamp + ".jpg");
		return pictureFile;
	}

}
