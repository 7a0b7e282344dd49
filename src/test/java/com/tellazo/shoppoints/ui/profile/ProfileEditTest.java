/*
 * Drives the profile editor against the test backend in two stages. The first stage changes the
 * surname and gender and submits them. It then checks both the backend's stored profile and the
 * in-memory user. The second stage walks the avatar flow through the camera and the gallery. Fake
 * external apps (takePhoto, crop and the Gallery provider) write PNG files where the app's intents
 * point, then answer RESULT_OK. The avatar steps share one activity, its avatarContainer view and
 * the static Gallery.path. Each step depends on the state the earlier one left behind: mounted
 * storage, a registered cropper and an existing avatar.
 */
package com.tellazo.shoppoints.ui.profile;

import static com.tellazo.shoppoints.Screens.alertText;
import static com.tellazo.shoppoints.Screens.text;
import static com.tellazo.shoppoints.TestBackend.server;
import static com.tellazo.shoppoints.TestBackend.signUp;
import static com.tellazo.shoppoints.TestBackend.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.model.server.Consts;
import com.tellazo.shoppoints.pd.PresenceDetector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.GregorianCalendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Edit profile: changed fields go to setProfile; a photo from the camera or the gallery, cropped, becomes the avatar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileEditTest {

    /**
     * One long scenario rather than separate tests, because every avatar step builds on the device
     * and backend state left by the previous step.
     */
    @Test
    public void editSendsTheChangesAndCameraOrGalleryPhotosBecomeTheAvatar() throws Exception {
        server();
        // The user object captured next is read again after signUp and after the edit, so the test
        // relies on this same instance being updated in place.
        waitFor(() -> AuthorizationManager.getInstance().getCurrentUser() != null);
        User user = AuthorizationManager.getInstance().getCurrentUser();
        // GregorianCalendar months are zero-based, so (1990, 2, 5) is 5 March 1990 at local
        // midnight.
        long birthday = new GregorianCalendar(1990, 2, 5).getTimeInMillis();
        // UNKNOWN sex is why the gender field is expected to be empty below.
        signUp("maria@example.com", "secret1", "Maria", "Kuznetsova", User.Sex.UNKNOWN, birthday);
        waitFor(() -> user.getBonuses() != null);

        ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();
        assertEquals("Kuznetsova", text(edit, R.id.surnameField));
        assertEquals("", text(edit, R.id.genderField));
        // Only the day and the year are checked; the month's wording between them depends on the
        // date format.
        assertTrue(text(edit, R.id.birthdayField).startsWith("5 ") && text(edit, R.id.birthdayField).endsWith(" 1990"));
        ((EditText) edit.findViewById(R.id.surnameField)).setText("Sokolova");
        edit.findViewById(R.id.genderField).performClick();
        // Picking female makes the next latest dialog the birthday picker, so the click that
        // follows acts on that picker.
        ShadowDialog.getLatestDialog().findViewById(R.id.femaleButton).performClick();
        // The birthday picker opens next; cancelling it leaves the birthday out of the request.
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
        edit.findViewById(R.id.doneContainer).performClick();
        // Completion is signalled only by the success alert, so the test polls for its text before
        // reading the backend.
        waitFor(() -> edit.getString(R.string.ALERT_TITLE_API_PROFILE_CHANGE_SUCCESS).equals(alertText()));
        JSONObject stored = server().backend().profileOf(user.getUserId());
        assertEquals("Sokolova", stored.getString("lastName"));
        // The backend stores FEMALE as 2.
        assertEquals(2, stored.getInt("sex"));
        // The birthday given at sign-up survives the edit unchanged, kept in the "/Date(millis)/"
        // form.
        assertEquals("/Date(" + birthday + ")/", stored.getString("birthday"));
        assertEquals("maria@example.com", stored.getString("email"));
        assertEquals(User.Sex.FEMALE, user.getSex());
        // Cancelling the success alert and then running the main looper is what lets the editor
        // finish itself.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(edit.isFinishing());

        // Without a mounted card there is nowhere to put the photo: the camera is refused.
        ProfileEditActivity avatar = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();
        // The same container view is clicked in every avatar step that follows; the dialogs it
        // opens change with device and user state.
        View container = avatar.findViewById(R.id.avatarContainer);
        container.performClick();
        option(R.string.camera_camera);
        assertEquals(avatar.getString(R.string.camera_camera_not_available), alertText());

        // With a card but no crop application, the photo is taken but cannot be cropped.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        container.performClick();
        option(R.string.camera_camera);
        takePhoto(avatar);
        // The photo was taken, but no activity resolves the crop intent, so the flow stops at this
        // alert.
        assertEquals(avatar.getString(R.string.camera_crop_not_available), alertText());

        ResolveInfo cropper = new ResolveInfo();
        cropper.activityInfo = new ActivityInfo();
        cropper.activityInfo.packageName = "com.example.gallery";
        cropper.activityInfo.name = "com.example.gallery.Crop";
        shadowOf(avatar.getPackageManager()).addResolveInfoForIntent(new Intent("com.android.camera.action.CROP").setType("image/*"), cropper);
        container.performClick();
        option(R.string.camera_camera);
        takePhoto(avatar);
        // Returns the exact bytes written as the crop result, so they can be compared with what
        // the backend received.
        byte[] cropped = crop(avatar, 0x3366cc);
        // Polls until the user reports an avatar and shownAvatar finds a loaded bitmap, since both
        // the upload and the image load finish asynchronously.
        waitFor(() -> user.hasAvatar() && shownAvatar(avatar) != null);
        String first = user.getAvatarUrl();
        // The backend keeps the uploaded image under the avatar URL plus "_1x1", byte for byte as
        // the cropper wrote it.
        assertArrayEquals(cropped, server().backend().image(first + "_1x1"));
        // Masking with 0xffffff drops the alpha byte, so pixel (0,0) equals the fill passed to
        // crop.
        assertEquals(0x3366cc, shownAvatar(avatar).getPixel(0, 0) & 0xffffff);

        // With an avatar, the photo menu offers to change it; the gallery's pick is cropped and uploaded too.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "DCIM/picked.png");
        // FileOutputStream does not create missing directories, so DCIM must exist before write.
        picked.getParentFile().mkdirs();
        write(picked, png(0xcc3333));
        Robolectric.buildContentProvider(Gallery.class).create("media");
        // Set before the pick because Gallery.query answers every URI with this path.
        Gallery.path = picked.getPath();
        container.performClick();
        option(R.string.AVATAR_CHANGE);
        option(R.string.camera_gallery);
        // The gallery pick must be ACTION_GET_CONTENT; the result supplies a media URI whose id
        // (7) Gallery ignores.
        Intent pick = shadowOf(avatar).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(avatar).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadowOf(avatar).getNextStartedActivity();
        // The crop request carries a file URI whose bytes equal the picked file, so the app hands
        // the cropper a copy of the gallery image.
        assertArrayEquals(png(0xcc3333), read(crop.getData()));
        // This uses the intent overload because the crop intent was already popped above for
        // inspection.
        cropped = crop(crop, avatar, 0x33cc66);
        // Waits until the avatar URL has changed and the shown pixel has become the new fill,
        // 0x33cc66, and not the earlier 0x3366cc.
        waitFor(() -> !first.equals(user.getAvatarUrl()) && shownAvatar(avatar) != null
                && (shownAvatar(avatar).getPixel(0, 0) & 0xffffff) == 0x33cc66);
        assertNotEquals(first, server().backend().profileOf(user.getUserId()).getString("avatar"));
        assertArrayEquals(cropped, server().backend().image(user.getAvatarUrl() + "_1x1"));

        // A pick from a provider that names no file is read from the provider's stream.
        Uri document = Uri.parse("content://com.example.docs/document/8");
        // No provider serves this authority; only an input stream is registered, so the app can
        // only read the image by opening the stream.
        shadowOf(avatar.getContentResolver()).registerInputStream(document, new ByteArrayInputStream(png(0x3333cc)));
        container.performClick();
        option(R.string.AVATAR_CHANGE);
        option(R.string.camera_gallery);
        shadowOf(avatar).receiveResult(shadowOf(avatar).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(document));
        // The crop intent's file holds the streamed bytes, showing the stream was copied to a
        // file; this crop is left unanswered.
        assertArrayEquals(png(0x3333cc), read(shadowOf(avatar).getNextStartedActivity().getData()));

        // With the backend out of reach, an upload says so.
        server().stop();
        // A one-element array lets the anonymous listener store the error where the waitFor lambda
        // can read it.
        Consts.Error[] failed = new Consts.Error[1];
        // Calls the model directly instead of going through the screen, with the stopped server
        // making the request fail.
        user.uploadAvatar(new User.OnChangeFieldListener() {
            public void onFieldValueChanged(User user, int recievedBonus) {
            }

            public void onFieldValueChangeFailed(User user, Consts.Error error, String description) {
                failed[0] = error;
            }
        }, picked);
        waitFor(() -> failed[0] == Consts.Error.CONNECTION_PROBLEMS);
        PresenceDetector.getInstance().stop();
    }

    /** The camera writes its photo where the request asks and answers OK. */
    private static void takePhoto(Activity activity) throws Exception {
        // getNextStartedActivity pops the oldest unconsumed started intent, so this must be the
        // capture request that the camera option just started.
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // EXTRA_OUTPUT holds a file URI naming where the app expects the photo; a white 64x64 PNG
        // is written there.
        write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), png(0xffffff));
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        // Running the main looper lets the app handle the result, starting the crop intent or
        // showing the crop alert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pops the next started intent and answers it as the cropper.
     */
    private static byte[] crop(Activity activity, int rgb) throws Exception {
        return crop(shadowOf(activity).getNextStartedActivity(), activity, rgb);
    }

    /** The crop application writes its square result where the request asks and answers OK. */
    private static byte[] crop(Intent crop, Activity activity, int rgb) throws Exception {
        assertEquals("com.example.gallery.Crop", crop.getComponent().getClassName());
        // The app asks the cropper for an output 512 pixels wide.
        assertEquals(512, crop.getIntExtra("outputX", 0));
        byte[] result = png(rgb);
        write(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), result);
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, null);
        return result;
    }

    /**
     * Returns null while the loading indicator is visible or the view holds no BitmapDrawable, so
     * waits on it keep polling until the image has loaded.
     */
    private static Bitmap shownAvatar(Activity activity) {
        ImageView view = activity.findViewById(R.id.avatarView);
        boolean loaded = activity.findViewById(R.id.avatarLoadingIndicator).getVisibility() == View.GONE;
        return loaded && view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    private static byte[] png(int rgb) {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // ORing 0xff000000 makes the fill opaque, e.g. 0x3366cc becomes 0xff3366cc.
        bitmap.eraseColor(0xff000000 | rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The asserts compare separate png() calls for the same colour, so they rely on equal
        // input producing equal PNG bytes.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static void write(File file, byte[] data) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    private static byte[] read(Uri uri) throws Exception {
        // Reads the URI's path as a local file, so it only serves file URIs like those in the crop
        // and capture intents.
        return java.nio.file.Files.readAllBytes(new File(uri.getPath()).toPath());
    }

    /**
     * Clicks the Button among the latest dialog's direct option children whose text equals the
     * given string resource. It then runs the main looper so the choice takes effect, and fails if
     * no such button exists.
     */
    private static void option(int title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = dialog.getContext().getString(title);
        ViewGroup options = dialog.findViewById(R.id.listOptionsContainer);
        for (int i = 0; i < options.getChildCount(); i++) {
            if (options.getChildAt(i) instanceof Button && ((Button) options.getChildAt(i)).getText().toString().equals(text)) {
                options.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No option " + text);
    }

    /** The device's media store: a picked image's row names its file. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; the test sets this
         * field, and query reads it.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // A single column, MediaStore's DATA, holding the file path; every query gets this one
            // row regardless of URI, projection or selection.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
