/*
 * Robolectric tests that drive each kind of attachment from a report's question rows: camera and
 * gallery photos, the in-app image picker, signatures, barcode scans and GPS answers. Each test
 * stores a one-template report with writeReport, then opens it through the dashboard with
 * openReport and tapReport. Wherever the report starts another screen, the test plays that
 * screen's part and feeds its result back with receiveResult. Checks read the saved report file
 * through answer, the image directory through imageDir and stem, and the question's views through
 * row. The fields dashboard, report and reportName are set by openReport and tapReport, so those
 * must run before any helper that reads them.
 */
package com.torteno.updatedDesign.report;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.karumi.dexter.DexterActivity;
import com.torteno.CommonMethods;
import com.torteno.DeviceLocation;
import com.torteno.DeviceMedia;
import com.torteno.R;
import com.torteno.Screens;
import com.torteno.Session;
import com.torteno.SignatureActivity;
import com.torteno.TemplateHeaderData;
import com.torteno.updatedDesign.Utils.AppConstant;
import com.torteno.updatedDesign.Utils.FullImageActivity;
import com.torteno.updatedDesign.Utils.imagePicker.ImagePickerActivity;
import com.torteno.updatedDesign.Utils.imagePicker.MediaWithUri;
import com.torteno.updatedDesign.dashboard.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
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
import java.util.Locale;

/** Attachments of a report's questions, from the question rows of a report opened from the Reports tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportAttachmentsTest {
    /**
     * Set by openReport; tapReport reads the activity it started last to find the report screen.
     */
    private MainActivity dashboard;
    /**
     * Replaced on each tapReport; row and choose search this screen, and results from other
     * screens are delivered to it.
     */
    private AddEditReportActivity report;
    /**
     * The report file's name as returned by writeReport; answer reads this file from the report
     * data directory, and stem drops its ".json" to build the expected image names.
     */
    private String reportName;

    /**
     * Single-question templates in single-quoted JSON, which org.json's lenient parser accepts;
     * answer(0) is the saved answer of each one's only question.
     */
    private static final String PHOTO = "{'_id': 'q-hazard', '_seqNum': 1, 'type': 'TextLine', 'label': 'Hazard seen', 'allowphotos': 'Y'}";
    private static final String GATE = "{'_id': 'q-gate', '_seqNum': 1, 'type': 'GPS', 'subtype': 'gpsonly', 'label': 'Gate position'}";
    private static final String SIGNATURE = "{'_id': 'q-sign', '_seqNum': 1, 'type': 'Signature', 'label': 'Inspector signature'}";

    /** Logs in, stores a template with these questions and a new report of it, and opens it from the Reports tab. */
    private void openReport(String questions) throws Exception {
        // Login comes first, and the report is written before the dashboard opens, so the Reports
        // tab finds the file when it loads.
        Intent next = Session.logInToDashboard();
        reportName = writeReport(questions);
        dashboard = Session.open(next, MainActivity.class);
        // Runs the posted main-looper work so the tab's rows exist before tapReport searches them.
        shadowOf(getMainLooper()).idle();
        tapReport();
    }

    /** Taps the report's row in the Reports tab and opens the screen it starts. */
    private void tapReport() {
        // "Yard Check" is the title writeReport gives every template; the loop climbs from that
        // text to the RecyclerView's direct child, the row that takes the click.
        View row = Screens.withText(dashboard.getWindow().getDecorView(), "Yard Check");
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        // The dashboard starts the report for a result; the 600 ms idle lets the screen's delayed
        // work run before the test touches its rows.
        report = Session.open(shadowOf(dashboard).getNextStartedActivityForResult().intent, AddEditReportActivity.class);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void cameraPhotoIsSavedShownAndOpenedFull() throws Exception {
        openReport(PHOTO);
        choose(row("Hazard seen"), "Take picture");
        // "Take picture" must start the camera with an output Uri from the app's FileProvider
        // authority, not a plain file path.
        ShadowActivity.IntentForResult camera = shadowOf(report).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.torteno.fileprovider", output.getAuthority());
        // The camera app writes its picture through the address it was given.
        File taken = File.createTempFile("camera", ".jpg");
        DeviceMedia.writeJpeg(taken);
        // Opening the provider Uri in mode "w" and writing the JPEG bytes through it puts the
        // picture where the report expects it, as a camera app would.
        try (ParcelFileDescriptor file = Session.app().getContentResolver().openFileDescriptor(output, "w");
             OutputStream out = new FileOutputStream(file.getFileDescriptor())) {
            out.write(Files.readAllBytes(taken.toPath()));
        }
        // The data intent is null, so the saved picture can only have come from the output Uri.
        shadowOf(report).receiveResult(camera.intent, Activity.RESULT_OK, null);

        // The expected name is the report's stem plus "_1_0.jpg"; it must exist on disk and be the
        // only entry of the answer's images array.
        String name = stem() + "_1_0.jpg";
        assertTrue(new File(imageDir(), name).isFile());
        assertEquals("[\"" + name + "\"]", answer(0).getJSONArray("images").toString());
        LinearLayout thumbnails = row("Hazard seen").findViewById(R.id.images_layout);
        assertEquals(1, thumbnails.getChildCount());

        // A tap on the thumbnail starts FullImageActivity with the file's absolute path under
        // AppConstant.imagePath; opening that screen checks that its image view gets a drawable.
        thumbnails.getChildAt(0).performClick();
        Intent full = shadowOf(report).getNextStartedActivity();
        FullImageActivity fullImage = Session.open(full, FullImageActivity.class);
        assertNotNull(((ImageView) fullImage.findViewById(R.id.imageView)).getDrawable());
        assertEquals(new File(imageDir(), name).getAbsolutePath(), full.getStringExtra(AppConstant.imagePath));
    }

    @Test
    public void pickedPhotoIsSavedAndDeletedByLongPress() throws Exception {
        // DeviceMedia sets up the media store; addPicture returns the content Uri that the test
        // hands back as the picker's data.
        DeviceMedia.install();
        Uri picked = DeviceMedia.addPicture("DCIM/Camera", "IMG_0001.jpg");
        openReport(PHOTO);
        choose(row("Hazard seen"), "Select image");
        ShadowActivity.IntentForResult picker = shadowOf(report).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        shadowOf(report).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));

        String name = stem() + "_1_0.jpg";
        assertTrue(new File(imageDir(), name).isFile());
        assertEquals("[\"" + name + "\"]", answer(0).getJSONArray("images").toString());
        LinearLayout thumbnails = row("Hazard seen").findViewById(R.id.images_layout);
        assertEquals(1, thumbnails.getChildCount());

        // A long press asks before deleting. The negative button must leave the file in place;
        // each button's listener runs from the looper, hence the idle after each one.
        thumbnails.getChildAt(0).performLongClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to delete this picture?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(new File(imageDir(), name).isFile());
        thumbnails.getChildAt(0).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        // Deleting removes the file, empties images to "[]" and drops the thumbnail, all three at
        // once.
        assertFalse(new File(imageDir(), name).exists());
        assertEquals("[]", answer(0).getJSONArray("images").toString());
        assertEquals(0, thumbnails.getChildCount());
    }

    @Test
    public void imagePickerReturnsThePickedPictureToTheReport() throws Exception {
        DeviceMedia.install();
        DeviceMedia.addPicture("DCIM/Camera", "IMG_0001.jpg");
        DeviceMedia.addPicture("Pictures/Site", "yard.jpg");
        // The read permission is granted so that the picker can query the stored pictures.
        shadowOf(Session.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        openReport(PHOTO);
        // Below API 33 the report's "Select image" starts ImagePickerActivity with these extras, for the
        // same request and result handler as the system picker that it starts on Robolectric's API 35.
        choose(row("Hazard seen"), "Select image");
        ShadowActivity.IntentForResult request = shadowOf(report).getNextStartedActivityForResult();
        // The picker is opened with these extras directly, because on this API level the report
        // starts the system picker instead; a limit of 1 allows a single picture.
        Intent start = new Intent(report, ImagePickerActivity.class).putExtra("KEY_LIMIT_MAX_IMAGE", 1)
                .putExtra("KEY_LIMIT_MIN_IMAGE", 1).putExtra("ShowGallery", 1);
        ImagePickerActivity picker = Session.open(start, ImagePickerActivity.class);
        GridView albums = picker.findViewById(R.id.gridViewAlbum);
        // The album grid gets its adapter only after the media query ends; the extra 100 ms lets
        // the grid lay out its cells.
        Session.waitFor(() -> albums.getAdapter() != null);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        // Albums show as name then count: Camera with 1, All Media with both pictures, and Site
        // with 1.
        assertEquals("[Camera, 1, All Media, 2, Site, 1]", Screens.texts(albums).toString());

        ((View) Screens.withText(albums, "Site").getParent()).performClick();
        GridView pictures = picker.findViewById(R.id.gridViewListAlbum);
        // Waits until the Site album's single picture is listed, then taps it and confirms with
        // textOk, which finishes the picker with its result.
        Session.waitFor(() -> pictures.getAdapter().getCount() == 1);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        ((View) pictures.getChildAt(0)).performClick();
        picker.findViewById(R.id.textOk).performClick();

        assertTrue(picker.isFinishing());
        // A result crosses to the caller in a parcel.
        Parcel parcel = Parcel.obtain();
        // Writing the result to a Parcel and reading it back sends the MediaWithUri list through
        // its Parcelable code, as a real hand-over between activities would.
        shadowOf(picker).getResultIntent().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent result = Intent.CREATOR.createFromParcel(parcel);
        shadowOf(report).receiveResult(request.intent, shadowOf(picker).getResultCode(), result);
        // The attachment carries the files-table content Uri with id 2 on the "external" volume,
        // and the report saves it under the same name pattern as a camera photo.
        ArrayList<MediaWithUri> attachments = result.getParcelableArrayListExtra("attachments");
        assertEquals(MediaStore.Files.getContentUri("external", 2), attachments.get(0).getUri());

        String name = stem() + "_1_0.jpg";
        assertTrue(new File(imageDir(), name).isFile());
        assertEquals("[\"" + name + "\"]", answer(0).getJSONArray("images").toString());
    }

    @Test
    public void signatureIsSavedAndCleared() throws Exception {
        openReport(SIGNATURE);
        // btn_add_signature starts SignatureActivity for a result; the test opens it from that
        // intent.
        row("Inspector signature").findViewById(R.id.btn_add_signature).performClick();
        ShadowActivity.IntentForResult sign = shadowOf(report).getNextStartedActivityForResult();
        SignatureActivity signature = Session.open(sign.intent, SignatureActivity.class);
        LinearLayout pad = signature.findViewById(R.id.signature_layout);
        // The first child of signature_layout is the drawing view; down, move and up draw one
        // stroke from (20, 20) to (80, 60).
        View canvas = pad.getChildAt(0);
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 80, 60, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 80, 60, 0));
        // Done finishes the pad, and its result code and intent are passed back to the report
        // unchanged.
        signature.findViewById(R.id.done_button).performClick();
        assertTrue(signature.isFinishing());
        shadowOf(report).receiveResult(sign.intent, shadowOf(signature).getResultCode(), shadowOf(signature).getResultIntent());

        // A signature is saved as stem plus "_0_0.jpg", not the "_1_0" of a photo, and the row's
        // signature_area gets a background once it is set.
        String name = stem() + "_0_0.jpg";
        assertTrue(new File(imageDir(), name).isFile());
        assertEquals("[\"" + name + "\"]", answer(0).getJSONArray("images").toString());
        assertNotNull(row("Inspector signature").findViewById(R.id.signature_area).getBackground());

        // Done without a new stroke keeps the saved signature.
        row("Inspector signature").findViewById(R.id.btn_add_signature).performClick();
        sign = shadowOf(report).getNextStartedActivityForResult();
        signature = Session.open(sign.intent, SignatureActivity.class);
        signature.findViewById(R.id.done_button).performClick();
        shadowOf(report).receiveResult(sign.intent, shadowOf(signature).getResultCode(), shadowOf(signature).getResultIntent());
        assertTrue(new File(imageDir(), name).isFile());
        assertEquals("[\"" + name + "\"]", answer(0).getJSONArray("images").toString());

        // On the third opening the report passes the saved name as "imageName". Clear deletes that
        // file at once, before Done, and Done then leaves images as "[]".
        row("Inspector signature").findViewById(R.id.btn_add_signature).performClick();
        sign = shadowOf(report).getNextStartedActivityForResult();
        assertEquals(name, sign.intent.getStringExtra("imageName"));
        signature = Session.open(sign.intent, SignatureActivity.class);
        signature.findViewById(R.id.clear_button).performClick();
        assertFalse(new File(imageDir(), name).exists());
        signature.findViewById(R.id.done_button).performClick();
        shadowOf(report).receiveResult(sign.intent, shadowOf(signature).getResultCode(), shadowOf(signature).getResultIntent());
        assertEquals("[]", answer(0).getJSONArray("images").toString());
    }

    @Test
    public void scannedCodeIsSaved() throws Exception {
        openReport("{'_id': 'q-tag', '_seqNum': 1, 'type': 'Barcode', 'label': 'Equipment tag'}");
        row("Equipment tag").findViewById(R.id.btn_add_barcode).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(report).getNextStartedActivityForResult();
        // The scan must start the scanning library's CaptureActivity; the test answers with a code
        // and format under the Intents.Scan extra keys.
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(report).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, "TAG-0042").putExtra(Intents.Scan.RESULT_FORMAT, "CODE_128"));

        // One scan sets three things: the text_barcode field, the answer saved as a one-item
        // array, and a toast with the prefix "Scan Result:".
        assertEquals("TAG-0042", ((EditText) row("Equipment tag").findViewById(R.id.text_barcode)).getText().toString());
        assertEquals("[\"TAG-0042\"]", answer(0).getJSONArray("answers").toString());
        assertEquals("Scan Result:TAG-0042", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = {DeviceLocation.Fixes.class, DeviceLocation.Addresses.class})
    public void locationFixIsSavedWithItsAddress() throws Exception {
        // GPS present and on, and both location permissions granted, so the report can ask for
        // fixes as it opens; the queued Address is what the address shadow hands back.
        gps(true, true);
        shadowOf(Session.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Address opera = new Address(Locale.getDefault());
        opera.setAddressLine(0, "Bennelong Point");
        opera.setLocality("Sydney");
        opera.setCountryName("Australia");
        DeviceLocation.Addresses.add(opera);
        // A gpsonly question and a gpsplusaddress question with _seqNum 1 and 2, so their answers
        // are answer(0) and answer(1).
        openReport(GATE + ", {'_id': 'q-site', '_seqNum': 2, 'type': 'GPS', 'subtype': 'gpsplusaddress', 'label': 'Site address'}");
        // With no fix yet the screen shows a toast, and two location requests are left waiting.
        assertTrue(ShadowToast.showedToast("No GPS location found."));
        assertEquals(2, DeviceLocation.Fixes.waiting());

        // A single delivered fix answers both waiting requests, and the count drops to 0.
        DeviceLocation.Fixes.deliver(DeviceLocation.fix(-33.8568, 151.2153));

        assertEquals("GPS location found", ShadowToast.getTextOfLatestToast());
        assertEquals(0, DeviceLocation.Fixes.waiting());
        // gpsonly saves "lat, lon". gpsplusaddress saves the same text followed by ", \n" and then
        // the address line, locality and country, each on its own line.
        assertEquals("[\"-33.8568, 151.2153\"]", answer(0).getJSONArray("answers").toString());
        assertEquals("-33.8568, 151.2153, \nBennelong Point\nSydney\nAustralia", answer(1).getJSONArray("answers").getString(0));
        assertNotNull(Screens.withText(row("Gate position"), "-33.8568, 151.2153"));
    }

    @Test
    public void locationPermissionIsAskedFor() throws Exception {
        // No permission is granted here, so opening the report shows the permission dialog;
        // denying shows a toast and finishes the report.
        gps(true, true);
        openReport(GATE);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location permission", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Location permission denied.", ShadowToast.getTextOfLatestToast());
        assertTrue(report.isFinishing());

        // Opening the report again shows the dialog again. Allowing starts Dexter's screen; the
        // test grants both requested permissions and reports two granted codes, after which the
        // report stays open and the dialog is gone.
        tapReport();
        ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The device asks the user (through Dexter's screen), who allows it.
        DexterActivity prompt = Session.open(shadowOf(Session.app()).getNextStartedActivity(), DexterActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(prompt).getLastRequestedPermission();
        shadowOf(Session.app()).grantPermissions(request.requestedPermissions);
        prompt.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(getMainLooper()).idle();
        assertFalse(report.isFinishing());
        assertFalse(ask.isShowing());
    }

    @Test
    public void missingOrDisabledGpsIsTold() throws Exception {
        // Without GPS hardware, the GPS row shows the no-hardware message as soon as the report
        // opens.
        gps(false, true);
        openReport(GATE);
        View gate = row("Gate position");
        assertNotNull(Screens.withText(gate, "This device has no GPS hardware."));

        // With hardware present but off, a tap on the answer area checks again and shows the
        // not-enabled message.
        gps(true, false);
        ((ViewGroup) gate.findViewById(R.id.custome_layout)).getChildAt(0).performClick();
        assertNotNull(Screens.withText(gate, "GPS is not enabled. Please turn on location services."));
    }

    /** Whether the device has a GPS receiver, and whether it is switched on. */
    private static void gps(boolean present, boolean on) {
        // Sets the GPS feature flag on the package manager and the GPS provider's state on the
        // LocationManager; the report sees the new state at its next check, whether at opening or
        // on a tap.
        shadowOf(Session.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, present);
        shadowOf((LocationManager) Session.app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** The report screen's row of the question labelled label. */
    private View row(String label) {
        // Climbs from the first view showing the label until its parent is one of the two detail
        // layouts, so the result is the question's whole row.
        View view = Screens.withText(report.getWindow().getDecorView(), label);
        while (((View) view.getParent()).getId() != R.id.report_detail_layout1 && ((View) view.getParent()).getId() != R.id.report_detail_layout2) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Taps the row's photo button, then the given choice and OK. */
    private static void choose(View row, String choice) {
        // camera_button opens the dialog of photo sources; chooseInDialog picks the choice and
        // confirms it.
        row.findViewById(R.id.camera_button).performClick();
        Screens.chooseInDialog(choice);
    }

    /** The saved answer of the report's index-th question. */
    private JSONObject answer(int index) throws Exception {
        // Reads the report file from disk on each call, so it sees what the screen last saved;
        // index counts the top-level answers.
        return CommonMethods.readJasonFromFile(CommonMethods.getReportDataDirPath(Session.app()) + "/" + reportName)
                .getJSONArray("answers").getJSONObject(index);
    }

    private String stem() {
        return reportName.replace(".json", "");
    }

    private static String imageDir() {
        return CommonMethods.getReportImageDirPath(Session.app());
    }

    /**
     * A template in the stand-in's format (stubs/server/templates) with the given questions, stored as
     * the sync stores it (its header from the server's list, its body by its address), and a new report
     * of it as the app makes one; returns the report's file name.
     */
    static String writeReport(String questions) throws Exception {
        // "yard-check" is the template's _id and also its file name, and it appears in the _uri
        // and in the header file's name.
        String template = "yard-check";
        JSONObject body = new JSONObject("{'title': 'Yard Check', 'category': 'Safety', 'subcategory': 'Sites', 'version': '1.0',"
                + " 'overview': 'Checks of the yard.', 'status': 'Active', 'releasedate': '2024-03-01', 'allowadhocreport': 'Y',"
                + " 'questions': [" + questions + "]}");
        // The body is written to the template data directory with the fields the sync adds.
        body.put("_id", template).put("_uri", "app/template/" + template + ".json").put("_deleted", "N").put("_modified", "2026-12-01T09:00:00Z");
        CommonMethods.wirteJasonInFile(CommonMethods.getTemplateDataDirPath(Session.app()) + "/" + template + ".json", body);
        // The header is copied by parsing the body's text again, so removing "questions" from it
        // leaves the body whole.
        JSONObject header = new JSONObject(body.toString());
        header.remove("questions");
        CommonMethods.wirteJasonInFile(CommonMethods.getTemplateHeaderDirPath(Session.app()) + "/TemplateHeader_" + template + ".json", header);
        // The header's fields fill a TemplateHeaderData, from which the app's own code makes the
        // empty report; its pReportName is the file name the tests use.
        return CommonMethods.generateEmptyReportForThisTemplate(Session.app(), new TemplateHeaderData(template, "TemplateHeader_" + template + ".json",
                header.getString("_uri"), header.getString("category"), header.getString("title"), header.getString("version"),
                header.getString("overview"), header.getString("status"), header.getString("subcategory"), header.getString("releasedate"),
                header.getString("allowadhocreport"))).pReportName;
    }
}
