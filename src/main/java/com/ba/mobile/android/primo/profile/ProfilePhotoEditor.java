/*
 * Lets the user replace the profile picture by picking a gallery image or taking a camera photo,
 * cropping it square, saving it as the avatar and uploading it. showPhotoChooser asks for the
 * matching permission and starts the gallery (request 2) or camera (request 1) through the
 * fragment. The host must forward its results to onActivityResult, which sends the image to the
 * cropper and then saves, shows and uploads the crop. photoFile is shared between openCamera and
 * the result handler. The current avatar is backed up before cropping so that a crop error or a
 * failed upload can restore it.
 */
package com.ba.mobile.android.primo.profile;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.DeviceCapabilities;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.api.account2.AccountProfile;
import com.ba.mobile.android.primo.api.account2.UserAccount;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.permission.PermissionManager;
import com.ba.mobile.android.primo.permission.PermissionResultListener;
import com.ba.mobile.android.primo.prefs.FileManager;
import com.ba.mobile.android.primo.util2.ImageLoader;
import com.primo.mobile.android.app.R;
import com.soundcloud.android.crop.Crop;

import java.io.File;

public class ProfilePhotoEditor {

	public static final String TAG = "c";

	public interface PhotoCallback {
		void onUploaded();

		void onUploadFailed();
	}

	/**
	 * Receives the cropped bitmap and later the uploaded picture.
	 */
	private ImageView avatarView;
	/**
	 * Gets a blurred copy of the crop, but only when it is non-null.
	 */
	private ImageView thumbnailView;

	/**
	 * Temporary file the camera writes into; it is read back for request 1 and deleted once the
	 * crop finishes.
	 */
	private File photoFile;
	private boolean cropInProgress = false;
	private Fragment fragment;
	/**
	 * Kept so that dismissPicker can close the dialog.
	 */
	private AlertDialog pickerDialog = null;
	private PhotoCallback callback;
	private Activity activity;

	public ProfilePhotoEditor(Activity activity, Fragment fragment, ImageView avatar, PhotoCallback callback) {
		this.activity = activity;
		this.fragment = fragment;
		this.avatarView = avatar;
		this.callback = callback;
	}

	@TargetApi(Build.VERSION_CODES.M)
	public void showPhotoChooser() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_selectable_list_item);
		// Row order matters: the click handler treats position 0 as the gallery and 1 as the
		// camera, so the camera row exists only when hasCamera is true.
		adapter.add(activity.getString(R.string.registration_txt_add_photo));

		if (DeviceCapabilities.hasCamera()) {
			adapter.add(activity.getString(R.string.registration_txt_take_photo));
		}

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

			@Override
			@TargetApi(Build.VERSION_CODES.M)
			public void onClick(DialogInterface dialog, int item) {
				// Results go back to the fragment, so nothing is started once it is detached.
				if (fragment.isAdded()) {
					if (item == 0) {
						// 137: permission request code for reading the gallery
						PermissionManager.getInstance().requestExternalReadPermission(activity, 137, new PermissionResultListener() {
							@Override
							public void onGranted(int requestCode) {
								if (fragment.isAdded()) {
									// Request code 2 is matched in onActivityResult.
									fragment.startActivityForResult(ImageManager.createGalleryIntent(), 2);
								}
							}

							@Override
							public void onDenied(int requestCode) {
								return;
							}
						});
					} else if (item == 1) {
						// 136: permission request code for the camera
						PermissionManager.getInstance().requestCameraPermission(activity, 136, new PermissionResultListener() {
							@Override
							public void onGranted(int requestCode) {
								openCamera();
							}

							@Override
							public void onDenied(int requestCode) {
								return;
							}
						});
					}
				}
			}
		});

		pickerDialog = builder.create();
		pickerDialog.show();
	}

	private void openCamera() {
		if (!fragment.isAdded())
			return;
		// A null file means no camera intent is started at all.
		photoFile = ImageManager.createTempAvatarFile(activity);
		if (photoFile != null) {
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				Uri photoURI = FileProvider.getUriForFile(activity, "com.primo.mobile.android.app.provider", photoFile);
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
				fragment.startActivityForResult(takePictureIntent, 1);
			} else {
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
				fragment.startActivityForResult(takePictureIntent, 1);
			}
		}
	}

	/**
	 * Codes 1 and 2 match the intents started above, and Crop.REQUEST_CROP comes from cropPhoto.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 2: // image picked from the gallery
				if (resultCode == Activity.RESULT_OK) {
					if (data != null && data.getData() != null)
						cropPhoto(data.getData());
				}
				break;
			case 1: // picture taken with the camera
				if (resultCode == Activity.RESULT_OK) {
					// With EXTRA_OUTPUT the camera writes to photoFile and may return no data, so
					// the file is used rather than the intent.
					if (photoFile != null) {
						cropPhoto(Uri.fromFile(photoFile));
					}
				}
				break;
			case Crop.REQUEST_CROP: // crop finished
				// The temporary camera file is deleted whatever the crop outcome; after a gallery
				// pick this may still be an earlier camera file.
				if (photoFile != null)
					photoFile.delete();
				if (resultCode == Activity.RESULT_OK && data != null && fragment.isAdded()) {
					// The crop output URI points at the avatar file chosen in cropPhoto and is
					// turned into a path so it can be saved.
					String imagePath = FileManager.getPathFromUri(activity, Crop.getOutput(data));

					Bitmap bm = null;
					if (imagePath != null) {
						File imageFile = new File(imagePath);
						SavedImage avatarImage = ImageManager.saveAvatar(activity, imageFile);
						bm = avatarImage != null ? avatarImage.getBitmap() : null;
					}

					if (bm != null) {
						avatarView.setImageBitmap(bm);
						avatarView.setBackgroundResource(android.R.color.transparent);

						if (thumbnailView != null) {
							Bitmap blurredBmp = ImageManager.blurBitmap(bm);
							thumbnailView.setImageBitmap(blurredBmp);
						}

						// The upload starts only after a bitmap was decoded and shown.
						uploadProfilePicture();
					}
				} else if (resultCode == Crop.RESULT_ERROR) { // crop error
					if (data != null)
						LogManager.getInstance().logWithError(1, TAG, "Crop image", Crop.getError(data));
					boolean restored = ImageManager.restoreAvatar(activity);
					if (restored) {
						refreshAvatar();
					}
				}
				break;
		}
	}

	/**
	 * Reloads both views from the profile's picture URL and does nothing when there is no user or
	 * no URL.
	 */
	public void refreshAvatar() {
		if (fragment == null || !fragment.isAdded())
			return;
		AccountProfile profile = AccountManager2.getInstance().getResponse();
		UserAccount user = profile != null ? profile.getUser() : null;
		if (user != null && user.getUserProfilePictureUrl() != null) {
			ImageLoader.getInstance().loadUserImageFromUrl(avatarView, thumbnailView, R.drawable.round_edget_box_black, user.getUserProfilePictureUrl(), false);
		}
	}


	private void cropPhoto(Uri source) {

		cropInProgress = true;
		// The backup is made only when the current path decodes as an image, so a missing or
		// broken file is never copied.
		String oldAvatarPath = AccountManager2.getInstance().getResponse().getUser().getProfile_picture_path();
		if (oldAvatarPath != null && ImageManager.decodeFile(oldAvatarPath) != null) {
			ImageManager.backupAvatar(activity);
		}

		// The crop writes straight into the avatar file and overwrites it, which is why the backup
		// must come first.
		Uri dest = Uri.fromFile(ImageManager.getAvatarFile(activity));
		Crop.of(source, dest).asSquare().start(activity.getApplicationContext(), fragment);
	}

	private void uploadProfilePicture() {
		// Nothing is uploaded when the profile has no local picture path.
		if (AccountManager2.getInstance().getResponse().getUser().getProfile_picture_path() == null)
			return;
		com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().setProfileImage(new ApiCallback() {
			@Override
			public void onSuccess(ApiResponse result) {
				// On success the avatar's _old.jpg file in the user folder is removed, and the
				// views are reloaded from the server URL.
				FileManager.removeImageAtPath(FileManager.getUserFolder(PrimoApplication.getInstance().getApplicationContext()) + File.separator + ImageManager.getAvatarName() + "_old.jpg");
				ImageLoader.getInstance().loadUserImageFromUrl(avatarView, thumbnailView, R.drawable.round_edget_box_black,
						AccountManager2.getInstance().getResponse().getUser().getUserProfilePictureUrl(), true);

				callback.onUploaded();
			}

			@Override
			public void onError(int code, String info) {
				// Uses the application context because the fragment may be gone when the reply
				// arrives.
				Context context = PrimoApplication.getInstance().getApplicationContext();
				if (info != null && !info.isEmpty())
					Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
				// Deletes the new local picture, then tries the backup; if there is none, it
				// clears the path and shows the placeholder images.
				FileManager.removeImageAtPath(AccountManager2.getInstance().getResponse().getUser().getProfile_picture_path());
				boolean restored = ImageManager.restoreAvatar(context);
				if (restored) {
					refreshAvatar();
				} else {
					AccountManager2.getInstance().getResponse().getUser().setProfile_picture_path(null);
					if (fragment.isAdded()) {
						avatarView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.contact_image_big));
						avatarView.setBackground(ContextCompat.getDrawable(context, R.drawable.img_contact_large_background));
					}
				}
				// The caller is told of the failure in both branches.
				callback.onUploadFailed();
			}
		});
	}

	/**
	 * A second call does nothing, since the field is cleared after the dismiss.
	 */
	public void dismissPicker() {
		if (pickerDialog != null) {
			pickerDialog.dismiss();
			pickerDialog = null;
		}
	}
}
