/*
 * Drives ActionActivity under Robolectric through its list, search, detail, save, add, delete,
 * photo and mark-complete flows. Each test logs in with Session.logInToDashboard, writes action
 * files the way the sync does with writeAction, and opens the screen with open. It then checks the
 * action files, the JSON queued for sending, dialogs, toasts and the activity started next.
 * pickPhoto stands in for the device's gallery by writing a real JPEG to external storage and
 * handing back its file address as the pick result.
 */
package com.torteno;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torteno.updatedDesign.dashboard.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/** The earlier actions screen: actions grouped by category, one in detail, saved and queued for sending. */
@RunWith(RobolectricTestRunner.class)
public class ActionActivityTest {

    @Test
    public void aCommentSavedQueuesTheAction() throws Exception {
        Session.logInToDashboard();
        // Three due-date cases: a past day, no date, and today in the yyyy-MM-dd form the sync
        // writes.
        writeAction("a1", "Site", "Fence down at gate 3", "2020-01-15");
        writeAction("a2", "Site", "Pump leaking", "");
        writeAction("a3", "Fleet", "Replace tyre", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        ActionActivity screen = open();

        ListView list = screen.menu.findViewById(R.id.list);
        // Each category's header row comes before its actions. A dated action shows its date with
        // the month spelled out; an undated one shows its status, "Assigned". This makes row 1 the
        // tyre action and row 3 the fence action.
        assertEquals(Arrays.asList("Fleet", "Replace tyre " + new SimpleDateFormat("MMMM dd, yyyy").format(new Date()), "Site",
                "Fence down at gate 3 January 15, 2020", "Pump leaking Assigned"), Screens.rows(list));
        // Due today is not yet overdue: amber, where a past due day is red.
        assertEquals(ContextCompat.getColor(screen, R.color.action_list_desc_amber_color), dueColor(list, 1));
        assertEquals(ContextCompat.getColor(screen, R.color.action_list_desc_red_color), dueColor(list, 3));
        // The tyre action, first under the first header, is shown in detail on open. Its summary
        // cannot be edited because it came from the server; a newly added action's summary can, as
        // the next test shows.
        assertEquals("Replace tyre", screen.pActionsSummaryTextFeild.getText().toString());
        assertFalse(screen.pActionsSummaryTextFeild.isEnabled());

        ((EditText) screen.menu.findViewById(R.id.searchtemplate)).setText("pump");
        assertEquals(Arrays.asList("Pump leaking Assigned"), Screens.rows(list));
        list.performItemClick(null, 0, 0);
        assertEquals("Pump leaking", screen.pActionsSummaryTextFeild.getText().toString());
        assertEquals("boss@example.com", text(screen, R.id.text_assigned_by_text));

        // Save needs a comment.
        screen.pSaveCommentsButton.performClick();
        // A failed save shows the alert and writes nothing to the queue.
        assertEquals(CommonMethods.INCOMPLETE_SAVE_ACTION_MSG, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(queued("a2").exists());
        screen.pAddNewCommentsTextview.setText("Washer replaced");
        screen.pSaveCommentsButton.performClick();

        // A save writes reportqueue/action_ID.json with status "Updated", the typed comment and
        // the action's own _uri.
        JSONObject sent = CommonMethods.readJasonFromFile(queued("a2").getPath());
        assertEquals("Washer replaced", sent.getString("comment"));
        assertEquals("Updated", sent.getString("status"));
        assertEquals("app/action/a2.json", sent.getString("_uri"));
        assertEquals("Action queued for sending", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNewActionIsAddedEditedAndDeleted() throws Exception {
        Session.logInToDashboard();
        ActionActivity screen = open();
        // With no action files the summary field shows the placeholder, and pressing Enter there
        // must not fail or change anything.
        assertEquals("No actions to display", screen.pActionsSummaryTextFeild.getText().toString());
        // Enter in the summary with no action to show leaves the screen as it is.
        screen.pActionsSummaryTextFeild.append("\n");
        screen.menu.findViewById(R.id.home_button).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // A new action added while a synced action's details are shown starts with no details.
        writeAction("a1", "Site", "Fence down at gate 3", "");
        screen = open();
        screen.menu.findViewById(R.id.add_button).performClick();
        // Leaving out a1.json leaves exactly the file the Add button made.
        File[] files = new File(CommonMethods.getActionDataDirPath(Session.app())).listFiles((dir, name) -> !name.equals("a1.json"));
        assertEquals(1, files.length);
        assertTrue(screen.pActionsSummaryTextFeild.isEnabled());
        // The new action has empty details while a1 keeps its own, so the detail fields were
        // cleared and not carried over.
        assertEquals("", CommonMethods.readJasonFromFile(files[0].getPath()).optString("details"));
        assertEquals("Found on the site walk", CommonMethods.readJasonFromFile(actionFile("a1")).optString("details"));
        // An unsynced action offers Delete where a synced one offers Mark Complete.
        assertEquals("Delete Action", screen.pMarkCommentsButton.getText().toString());
        screen.pActionsSummaryTextFeild.setText("Broken ladder");
        // Typing the summary writes it to the action's file at once, with no save pressed.
        assertEquals("Broken ladder", CommonMethods.readJasonFromFile(files[0].getPath()).optString("action"));
        // A new action goes under an "Untitled" header and starts as "Assigned".
        assertEquals(Arrays.asList("Site", "Fence down at gate 3 Assigned", "Untitled", "Broken ladder Assigned"),
                Screens.rows(screen.menu.findViewById(R.id.list)));

        screen.pMarkCommentsButton.performClick();
        assertFalse(files[0].exists());
        assertEquals("Action Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void photosAndMarkCompleteQueueTheActionWithItsPhoto() throws Exception {
        Session.logInToDashboard();
        writeAction("a1", "Site", "Fence down at gate 3", "");
        ActionActivity screen = open();
        LinearLayout thumbnails = (LinearLayout) screen.action_detail.findViewById(R.id.contents);
        File photos = new File(CommonMethods.getReportImageDirPath(Session.app()));

        // Mark Complete needs a comment.
        screen.pMarkCommentsButton.performClick();
        assertEquals(CommonMethods.INCOMPLETE_MARK_ACTION_MSG, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A first picture asks for the camera (storage is not granted to apps on this Android), then opens it.
        screen.action_detail.findViewById(R.id.image_capture_button).performClick();
        Screens.chooseInDialog("Take a picture");
        // Only the camera is asked for.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        shadowOf(Session.app()).grantPermissions(Manifest.permission.CAMERA);
        // The test grants the permission itself and delivers the result to the screen, which then
        // opens the camera.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent camera = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Android 7 and later refuse a file address handed to the camera; the app's file provider shares it.
        assertEquals("com.torteno.fileprovider", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());

        pickPhoto(screen);
        assertEquals(1, thumbnails.getChildCount());
        assertEquals(View.VISIBLE, screen.action_detail.findViewById(R.id.images_layout).getVisibility());
        // A picked photo is copied into the report image folder as action_ID_INDEX.jpg and listed
        // by that name in the action's images array.
        assertEquals("[\"action_a1_0.jpg\"]", CommonMethods.readJasonFromFile(actionFile("a1")).getJSONArray("images").toString());
        assertTrue(new File(photos, "action_a1_0.jpg").isFile());
        // A long press offers to delete the photo.
        thumbnails.getChildAt(0).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the confirm button before the thumbnail and file are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, thumbnails.getChildCount());
        assertFalse(new File(photos, "action_a1_0.jpg").exists());

        // After the delete, the next photo takes index 0 again.
        pickPhoto(screen);
        screen.pAddNewCommentsTextview.setText("Fence fixed");
        screen.pMarkCommentsButton.performClick();

        JSONObject sent = CommonMethods.readJasonFromFile(queued("a1").getPath());
        assertEquals("Completed", sent.getString("status"));
        assertEquals("Fence fixed", sent.getString("comment"));
        assertEquals("[\"action_a1_0.jpg\"]", sent.getJSONArray("images").toString());
        // The queued action's photos go in a folder named action_ID inside the queue folder, next
        // to the queued JSON.
        assertTrue(new File(CommonMethods.getReportQueueDirPath(Session.app()), "action_a1/action_a1_0.jpg").isFile());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** Add Photo, "Select an image", and the gallery (the device's part) returns a camera photo. */
    private static void pickPhoto(ActionActivity screen) throws Exception {
        screen.action_detail.findViewById(R.id.image_capture_button).performClick();
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button of this choice dialog is "Select an image", which starts the gallery
        // pick.
        choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/IMG_0001.jpg");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Gives the photo an explicit normal orientation tag.
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
        exif.saveAttributes();
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    /** An action as the sync writes it from the server's list: actiondata/ID.json. */
    private static void writeAction(String id, String category, String summary, String due) throws Exception {
        // The fields of one server action record. The details text is the same for every action,
        // and 725 checks it to tell a1 from a new action.
        JSONObject action = new JSONObject().put("_id", id).put("_uri", "app/action/" + id + ".json").put("_deleted", "N")
                .put("_modified", "2024-04-01 09:00:00").put("type", "").put("status", "Assigned").put("category", category)
                .put("reference", "").put("action", summary).put("details", "Found on the site walk").put("duedate", due)
                .put("comments", "").put("comment", "").put("assignedby", "boss@example.com").put("report", "")
                .put("report_uri", "").put("images", new JSONArray());
        CommonMethods.wirteJasonInFile(actionFile(id), action);
    }

    private static String actionFile(String id) {
        return CommonMethods.getActionDataDirPath(Session.app()) + "/" + id + ".json";
    }

    private static File queued(String id) {
        return new File(CommonMethods.getReportQueueDirPath(Session.app()), "action_" + id + ".json");
    }

    private static ActionActivity open() {
        // setup takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(ActionActivity.class, new Intent(Session.app(), ActionActivity.class)).setup().get();
    }

    private static int dueColor(ListView list, int row) {
        // A null convertView makes the adapter inflate a fresh row, whose description colour shows
        // how the due date was judged.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.action_description)).getCurrentTextColor();
    }

    private static String text(ActionActivity screen, int id) {
        return ((TextView) screen.action_detail.findViewById(id)).getText().toString();
    }
}
