/*
 * Tests the photo submit page reached through the second tab. It covers picking from the gallery,
 * taking a camera photo that then goes through a crop step, and what the three buttons do when the
 * application says the page takes no photos. Activity results are handed back with receiveResult,
 * matched to the intent the page started. The shown bitmap's width and height tell which image was
 * loaded. setUp waits for the feed, selects the second tab and idles the main looper, so the
 * submit page's views exist before any button is looked up.
 */
package com.dorriren.fbapptemplate.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.dorriren.fbapptemplate.FBAppTemplateApplication;
import com.dorriren.fbapptemplate.R;
import com.dorriren.fbapptemplate.TestSupport;
import com.dorriren.fbapptemplate.activities.MainActivity;
import com.facebook.Session;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SubmitFragmentTest {

	private MainActivity _activity;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		_activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.waitForFeed(_activity);
		_activity.getActionBar().getTabAt(1).select();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		Session.setActiveSession(null);
	}

	@Test
	public void galleryPhotoIsShownAndUploadNeedsOne() throws Exception {
		// Uploading with nothing picked only shows a toast.
		_activity.findViewById(R.id.ib_upload).performClick();
		assertEquals("Please select photo for upload", ShadowToast.getTextOfLatestToast());

		File file = new File(_activity.getCacheDir(), "dog.png");
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", file);
		// The gallery.test authority is registered to answer with this file's path in its DATA
		// column.
		TestSupport.registerProvider("gallery.test", MediaStore.Images.Media.DATA, file.getPath());

		_activity.findViewById(R.id.ib_gallery).performClick();
		// The gallery button must have started a pick intent; its result is then fed back with a
		// content URI under that authority.
		Intent pick = shadowOf(_activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(_activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://gallery.test/images/1")));

		ImageView photo = (ImageView) _activity.findViewById(R.id.iv_photo_for_upload);
		Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
		// 7 by 5 matches the image written above, so the picked file is the one shown.
		assertEquals(7, shown.getWidth());
		assertEquals(5, shown.getHeight());

		// A picked image with no file path is not taken.
		TestSupport.registerProvider("cloud.test", MediaStore.Images.Media.DATA, (Object) null);
		_activity.findViewById(R.id.ib_gallery).performClick();
		shadowOf(_activity).receiveResult(shadowOf(_activity).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://cloud.test/images/1")));
		assertEquals("Error while taking photo", ShadowToast.getTextOfLatestToast());
		// After the failed pick, the earlier bitmap is still shown.
		assertEquals(shown, ((BitmapDrawable) photo.getDrawable()).getBitmap());
	}

	@Test
	public void cameraPhotoIsCroppedAndShown() throws Exception {
		// The photo's folder cannot be made: its place links into a plain file.
		File blocker = new File(_activity.getCacheDir(), "blocker");
		// createNewFile must succeed so the link below points inside a plain file.
		assertTrue(blocker.createNewFile());
		Path folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "myPhoto").toPath();
		// Making the folder through this link fails because the target's parent is a file, so the
		// camera click must report an error and start nothing.
		Files.createSymbolicLink(folder, new File(blocker, "myPhoto").toPath());
		_activity.findViewById(R.id.ib_camera).performClick();
		assertEquals("Error while taking photo", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(_activity).getNextStartedActivity());
		// Removing the link lets the second camera click create the folder.
		Files.delete(folder);

		_activity.findViewById(R.id.ib_camera).performClick();
		Intent capture = shadowOf(_activity).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The capture intent names the output URI. The test writes a 6 by 4 JPEG there itself,
		// then returns RESULT_OK with no data.
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		ImageIO.write(new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
		shadowOf(_activity).receiveResult(capture, Activity.RESULT_OK, null);
		// A crop that returns no bitmap leaves the camera's photo as it is.
		Intent crop = shadowOf(_activity).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// An empty result intent carries no bitmap.
		shadowOf(_activity).receiveResult(crop, Activity.RESULT_OK, new Intent());

		ImageView photo = (ImageView) _activity.findViewById(R.id.iv_photo_for_upload);
		Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
		// The 6 by 4 size shows that the file written for the capture is the one displayed.
		assertEquals(6, shown.getWidth());
		assertEquals(4, shown.getHeight());
	}

	@Test
	public void eachButtonExplainsWhenThePageTakesNoPhotos() {
		((FBAppTemplateApplication) _activity.getApplication()).setCanPost(false);
		for (int button : new int[] {R.id.ib_gallery, R.id.ib_upload, R.id.ib_camera}) {
			_activity.findViewById(button).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertEquals("Funny Dogs cannot post photos to this page.", shadowOf(dialog).getMessage().toString());
			// Dismissing first means the dialog checked on the next pass was opened by that pass's
			// click.
			dialog.dismiss();
		}
		// None of the three buttons started an activity.
		assertNull(shadowOf(_activity).getNextStartedActivity());
	}
}
