/*
 * Drives the dashboard's Actions tab and the action screen under Robolectric, checking what the
 * screens show and which files their buttons leave in the action data, image and queue folders.
 * Before each test, logIn writes three action files into the data folder, opens the dashboard and
 * selects the second tab, so every test starts from the same three rows. tap finds a row by its
 * text, clicks it, opens the started ActionActivity and waits out its delayed fill. texts and
 * latestMessage read back what the screen shows, while choose and takePicture play the parts of
 * the photo dialog and the camera app.
 */
package com.torteno.updatedDesign.actions;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.torteno.CommonMethods;
import com.torteno.DeviceMedia;
import com.torteno.MyPreferences;
import com.torteno.R;
import com.torteno.Screens;
import com.torteno.Session;
import com.torteno.updatedDesign.dashboard.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Actions, from the dashboard's Actions tab: read, add, comment and save, complete, delete, photos. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActionsTest {
    /**
     * Opened in logIn with the Actions tab selected; tap and the add test start their screens from
     * it and read its started intents.
     */
    private MainActivity dashboard;
    /**
     * Folder paths are resolved once per test; writeAction and the assertions build file paths on
     * them.
     */
    private String dataDir;
    private String imageDir;
    private String queueDir;

    @Before
    public void logIn() {
        Intent next = Session.logInToDashboard();
        // The paths are set before the writeAction calls below, which need dataDir and imageDir.
        dataDir = CommonMethods.getActionDataDirPath(Session.app());
        imageDir = CommonMethods.getReportImageDirPath(Session.app());
        queueDir = CommonMethods.getReportQueueDirPath(Session.app());
        // a1 has a category and no photo, a2 has no category and one photo, and the name starting
        // with "17" is written by writeAction as an action made on the device and not yet sent.
        writeAction("a1", "Safety", "Replace extinguisher", "");
        writeAction("a2", "", "Fix gate", "action_a2_0.jpg");
        writeAction("1700000000000", "", "Buy cones", "");
        // The dashboard opens only after all three files exist, so its first listing already holds
        // them.
        dashboard = Session.open(next, MainActivity.class);
        ((TabLayout) dashboard.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // Runs the main looper's pending work so the Actions page is laid out before any test
        // looks for rows.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void tappedActionOpensWithItsDetails() {
        // Newest first (the settings' list order) turns the list round, so a row's position no longer
        // matches the screen's own list.
        new MyPreferences(Session.app()).setLIST_ORDER(true);
        ((TabLayout) dashboard.findViewById(R.id.tabLayout)).getTabAt(0).select();
        ((TabLayout) dashboard.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // Switching away and back, then idling, shows the Actions page again with the reversed
        // order before a row is tapped.
        shadowOf(getMainLooper()).idle();

        // a2 came from the server, so its screen shows the stored due date formatted, its status,
        // its assigner and comments history, and Mark Complete.
        ActionActivity fromServer = tap("Fix gate");
        assertEquals("[Fix gate, Details of Fix gate, December 20, 2026, Assigned, boss@example.com, "
                + "2026-12-01 boss@example.com: check the hinges, Mark Complete]", texts(fromServer, R.id.text_action_heading_text,
                R.id.text_detail_text, R.id.text_due_text, R.id.text_status_text, R.id.text_assigned_by_text,
                R.id.text_comments_text, R.id.use_complete_button));
        // Server actions keep their name and details read-only.
        assertFalse(fromServer.findViewById(R.id.text_action_heading_text).isEnabled());
        assertFalse(fromServer.findViewById(R.id.text_detail_text).isEnabled());
        // One thumbnail for the one image written for a2, and the photo strip is visible because
        // it is not empty.
        assertEquals(1, ((LinearLayout) fromServer.findViewById(R.id.contents)).getChildCount());
        assertEquals(View.VISIBLE, fromServer.findViewById(R.id.images_layout).getVisibility());

        // The local action offers Delete Action in place of Mark Complete and lets its name and
        // details be edited.
        ActionActivity local = tap("Buy cones");
        assertEquals("[Buy cones, Delete Action]", texts(local, R.id.text_action_heading_text, R.id.use_complete_button));
        assertTrue(local.findViewById(R.id.text_action_heading_text).isEnabled());
        assertTrue(local.findViewById(R.id.text_detail_text).isEnabled());
    }

    @Test
    public void newActionIsSavedAndQueued() {
        // The add button starts the screen for a result; the started record is kept so the result
        // can be handed back to the dashboard at the end.
        dashboard.findViewById(R.id.fabAddButton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(dashboard).getNextStartedActivityForResult();
        ActionActivity screen = Session.open(started.intent, ActionActivity.class);
        // 600 ms covers the screen's delayed fill before its fields are read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        // A new action starts with an empty name and the delete button.
        assertEquals("[, Delete Action]", texts(screen, R.id.text_action_heading_text, R.id.use_complete_button));

        // Save is refused in steps: first for a missing name, then for missing comments; each
        // refusal shows an alert and leaves the screen open.
        screen.findViewById(R.id.use_save_button).performClick();
        assertEquals("Please enter a name for the action.", latestMessage());

        ((EditText) screen.findViewById(R.id.text_action_heading_text)).setText("Cones at the gate");
        ((EditText) screen.findViewById(R.id.text_detail_text)).setText("Put four cones by the north gate");
        screen.findViewById(R.id.use_save_button).performClick();
        assertEquals("You need to add comments before saving.", latestMessage());
        assertFalse(screen.isFinishing());

        ((EditText) screen.findViewById(R.id.text_new_comments_text)).setText("Cones ordered");
        screen.findViewById(R.id.use_save_button).performClick();
        assertEquals("Action queued for sending", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // The filter drops a1 and a2 (both start with "a") and the local "1700000000000" file, so
        // exactly one name, the new action's, is left.
        String[] added = new File(dataDir).list((dir, name) -> !name.startsWith("a") && !name.startsWith("1700000000000"));
        assertEquals(1, added.length);
        // The queued copy has the data file's name prefixed with "action_"; joined with "|" its
        // fields give the name, details, comment, status Updated and an empty _id.
        JSONObject written = CommonMethods.readJasonFromFile(queueDir + "/action_" + added[0]);
        assertEquals("Cones at the gate|Put four cones by the north gate|Cones ordered|Updated|", written.optString("action") + "|"
                + written.optString("details") + "|" + written.optString("comment") + "|" + written.optString("status") + "|" + written.optString("_id"));

        // Hands the screen's result back to the dashboard as the system would; the new action must
        // then appear in the list.
        shadowOf(dashboard).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(getMainLooper()).idle();
        assertNotNull(Screens.withText(dashboard.getWindow().getDecorView(), "Cones at the gate"));
    }

    @Test
    public void commentIsSavedAndQueuedWithItsPhotos() {
        ActionActivity screen = tap("Fix gate");
        // Saving without a new comment is refused and queues nothing.
        screen.findViewById(R.id.use_save_button).performClick();
        assertEquals("You need to add comments before saving.", latestMessage());
        assertFalse(new File(queueDir, "action_a2.json").exists());

        ((EditText) screen.findViewById(R.id.text_new_comments_text)).setText("Hinges oiled");
        screen.findViewById(R.id.use_save_button).performClick();

        assertEquals("Action queued for sending", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The queue file is named "action_" plus the data file's name, and carries the server id
        // next to the comment and status.
        JSONObject queued = CommonMethods.readJasonFromFile(queueDir + "/action_a2.json");
        assertEquals("Hinges oiled", queued.optString("comment"));
        assertEquals("Updated", queued.optString("status"));
        assertEquals("a2", queued.optString("_id"));
        // The photo is copied into a folder named after the queued file, and the data file's own
        // status becomes Updated too.
        assertTrue(new File(queueDir, "action_a2/action_a2_0.jpg").isFile());
        assertEquals("Updated", CommonMethods.readJasonFromFile(dataDir + "/a2.json").optString("status"));
    }

    @Test
    public void serverActionIsMarkedComplete() {
        ActionActivity screen = tap("Replace extinguisher");
        // Mark Complete needs a comment just as Save does, and queues nothing until one is given.
        screen.findViewById(R.id.use_complete_button).performClick();
        assertEquals("You need to add comments before marking complete.", latestMessage());
        assertFalse(new File(queueDir, "action_a1.json").exists());

        ((EditText) screen.findViewById(R.id.text_new_comments_text)).setText("Extinguisher replaced");
        screen.findViewById(R.id.use_complete_button).performClick();

        assertTrue(screen.isFinishing());
        JSONObject queued = CommonMethods.readJasonFromFile(queueDir + "/action_a1.json");
        // Completing queues the action with status Completed in place of Updated.
        assertEquals("Completed", queued.optString("status"));
        assertEquals("Extinguisher replaced", queued.optString("comment"));
    }

    @Test
    public void localActionIsDeletedWithItsFiles() throws Exception {
        // Rewrites the local action with a photo, then puts a queued copy and a queued photo
        // folder in place, so the delete has files in all three folders to remove.
        writeAction("1700000000000", "", "Buy cones", "action_1700000000000_0.jpg");
        CommonMethods.copyFile(dataDir + "/1700000000000.json", queueDir + "/action_1700000000000.json");
        new File(queueDir, "action_1700000000000").mkdirs();
        DeviceMedia.writeJpeg(new File(queueDir, "action_1700000000000/action_1700000000000_0.jpg"));
        ActionActivity screen = tap("Buy cones");

        // For a local action this button reads Delete Action.
        screen.findViewById(R.id.use_complete_button).performClick();

        assertEquals("Action Deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(dataDir, "1700000000000.json").exists());
        assertFalse(new File(queueDir, "action_1700000000000.json").exists());
        assertFalse(new File(queueDir, "action_1700000000000").exists());
        assertFalse(new File(imageDir, "action_1700000000000_0.jpg").exists());
        // Other actions' files stay.
        assertTrue(new File(dataDir, "a2.json").exists());
        // After the delete, the screen starts the dashboard and finishes.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void photosAreAddedFromGalleryAndCameraAndRemoved() throws Exception {
        // The user allows storage and camera when the device asks.
        shadowOf(Session.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Installs the test media and adds one gallery picture, whose address is later handed back
        // as the picker's result.
        DeviceMedia.install();
        Uri picked = DeviceMedia.addPicture("DCIM/Camera", "IMG_0001.jpg");
        ActionActivity screen = tap("Replace extinguisher");
        LinearLayout thumbnails = screen.findViewById(R.id.contents);
        // a1 has no photo yet, so the photo strip starts hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.images_layout).getVisibility());

        // The gallery choice starts a pick intent, and its result carries the picture's address as
        // data.
        choose(screen, "Select image");
        ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));

        // The camera choice starts a capture intent with an output address; takePicture writes a
        // JPEG there before the result, which has no data, comes back.
        choose(screen, "Take picture");
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        takePicture(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);

        // Photos are numbered in the order they are added: the gallery one becomes _0 and the
        // camera one _1, and both names are stored in a1's images array.
        assertTrue(new File(imageDir, "action_a1_0.jpg").isFile());
        assertTrue(new File(imageDir, "action_a1_1.jpg").isFile());
        assertEquals(2, thumbnails.getChildCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.images_layout).getVisibility());
        assertEquals("[\"action_a1_0.jpg\",\"action_a1_1.jpg\"]",
                CommonMethods.readJasonFromFile(dataDir + "/a1.json").getJSONArray("images").toString());

        // A long press on the first thumbnail asks before deleting; the positive button removes
        // both the file and its thumbnail.
        thumbnails.getChildAt(0).performLongClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to delete this picture?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        assertFalse(new File(imageDir, "action_a1_0.jpg").exists());
        assertEquals(1, thumbnails.getChildCount());
        ((EditText) screen.findViewById(R.id.text_new_comments_text)).setText("Photo of the new one");
        // Saving queues only the remaining photo, in the queued images array and in the copied
        // photo folder.
        screen.findViewById(R.id.use_save_button).performClick();
        assertEquals("[\"action_a1_1.jpg\"]",
                CommonMethods.readJasonFromFile(queueDir + "/action_a1.json").getJSONArray("images").toString());
        assertEquals("[action_a1_1.jpg]", Arrays.toString(new File(queueDir, "action_a1").list()));
    }

    @Test
    public void firstPhotoOpensThePickerAndAsksForTheCameraOnly() {
        ActionActivity screen = tap("Replace extinguisher");
        // This Android grants no storage access to ask for; the picker needs none.
        choose(screen, "Select image");
        assertEquals(Intent.ACTION_PICK, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());

        // With the camera permission not yet held, this choice requests CAMERA alone; the capture
        // intent starts only after the grant is reported back through onRequestPermissionsResult.
        choose(screen, "Take picture");
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals("[" + Manifest.permission.CAMERA + "]", Arrays.toString(asked.requestedPermissions));
        shadowOf(Session.app()).grantPermissions(Manifest.permission.CAMERA);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
    }

    /** The camera app writes its picture through the address it was given, which only the app's file provider lends. */
    private static void takePicture(Uri output) {
        // The address must have the file provider's authority, or the test fails here before
        // anything is written.
        assertEquals("com.torteno.fileprovider", output.getAuthority());
        try {
            // The JPEG is made in a temp file first, then its bytes are copied through a
            // descriptor opened for writing on the content address.
            File taken = File.createTempFile("camera", ".jpg");
            DeviceMedia.writeJpeg(taken);
            try (ParcelFileDescriptor file = Session.app().getContentResolver().openFileDescriptor(output, "w");
                 OutputStream out = new FileOutputStream(file.getFileDescriptor())) {
                out.write(Files.readAllBytes(taken.toPath()));
            }
        } catch (Exception e) {
            // Any failure fails the test instead of being declared by the caller.
            throw new AssertionError(e);
        }
    }

    /** An action as the sync stores it from the server (or, with id "1700000000000", one made here, not yet sent). */
    private void writeAction(String file, String category, String summary, String image) {
        // A file name starting with "17" marks a local action, whose _id, _uri, due date, comments
        // history and assigner are left empty.
        boolean local = file.startsWith("17");
        try {
            JSONObject action = new JSONObject()
                    .put("_id", local ? "" : file).put("_uri", local ? "" : "app/action/" + file + ".json").put("_deleted", "N")
                    .put("_modified", "2026-12-01T09:00:00Z").put("type", "").put("status", "Assigned").put("category", category)
                    .put("reference", "").put("action", summary).put("details", "Details of " + summary)
                    .put("duedate", local ? "" : "2026-12-20").put("comments", local ? "" : "2026-12-01 boss@example.com: check the hinges")
                    .put("comment", "").put("assignedby", local ? "" : "boss@example.com").put("report", "").put("report_uri", "")
                    .put("images", image.isEmpty() ? new JSONArray() : new JSONArray().put(image));
            CommonMethods.wirteJasonInFile(dataDir + "/" + file + ".json", action);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The listed image is also written into the image folder, so the thumbnail has a file to
        // load.
        if (!image.isEmpty()) {
            DeviceMedia.writeJpeg(new File(imageDir, image));
        }
    }

    /** Taps the Actions tab's row showing summary and opens the screen it starts. */
    private ActionActivity tap(String summary) {
        View view = Screens.withText(dashboard.getWindow().getDecorView(), summary);
        // Climbs from the text view to the row that is a direct child of the RecyclerView, so the
        // click lands on the whole row as a tap would.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        view.performClick();
        // The intent the dashboard started is opened as the action screen; 600 ms then lets its
        // delayed fill finish.
        ActionActivity screen = Session.open(shadowOf(dashboard).getNextStartedActivity(), ActionActivity.class);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        return screen;
    }

    /** Add Photo, then the given choice and OK. */
    private static void choose(ActionActivity screen, String choice) {
        // The add-photo button opens the choice dialog, and Screens then picks the named item and
        // confirms it.
        screen.findViewById(R.id.image_capture_button).performClick();
        Screens.chooseInDialog(choice);
    }

    private static String latestMessage() {
        // Refused saves are reported in an alert, so this reads the message of the last alert
        // shown, not a toast.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Reads each id's text in the given order and prints them as a list, e.g. "[Buy cones, Delete
     * Action]"; each view must be a TextView.
     */
    private static String texts(Activity screen, int... ids) {
        List<CharSequence> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(((TextView) screen.findViewById(id)).getText());
        }
        return texts.toString();
    }
}
