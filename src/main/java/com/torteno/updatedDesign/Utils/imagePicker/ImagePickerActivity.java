/*
 * Lets the user pick images or videos from the device media store, first as folder albums and then
 * as a grid of one folder's files, and returns the chosen items' content URIs to the caller.
 * onCreate reads the limit and mode extras, and init binds the views and opens a progress dialog.
 * Once READ_EXTERNAL_STORAGE is granted, GetItemAlbum queries MediaStore off the UI thread, builds
 * dataAlbum with an extra "All Media" entry, and defineFolder may open one album by itself.
 * Opening an album runs GetItemListAlbum, which fills dataListPhoto and restores checks from
 * selectedImageModels, the path-keyed map that outlives album switches, while
 * currentFolderSelectedImageModels covers only the open folder. Adapter taps come back through the
 * OnAlbum and OnListAlbum callbacks, updateTitleForMultiSelect keeps the bottom bar in step, and
 * textOk returns a MediaWithUri list in the result intent.
 */
package com.torteno.updatedDesign.Utils.imagePicker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MergeCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torteno.R;
import com.torteno.updatedDesign.BaseActivity;
import com.torteno.updatedDesign.Utils.AppConstant;
import com.torteno.updatedDesign.Utils.Utils;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the callback target for both adapters: AlbumAdapter reports album positions through
 * OnAlbum, and ListAlbumAdapter reports taps and long presses on single items through OnListAlbum.
 */
public class ImagePickerActivity extends BaseActivity implements View.OnClickListener, OnAlbum, OnListAlbum {
    public static final String SHOULD_SHOW_PREVIEW = "SHOULD_SHOW_PREVIEW";
    public static final int PICKER_REQUEST_CODE = 1001;
    /**
     * Only compared against the request code in onRequestPermissionsResult, so sharing the value
     * 1001 with PICKER_REQUEST_CODE does not mix permission results with activity results.
     */
    private static final int READ_STORAGE_CODE = 1001;
    private static final int WRITE_STORAGE_CODE = 1002;

    private final String TAG = "PickImageActivityV3";
    private ImageView imageBack;
    private long AVAILABLE_MEMORY = 0L;
    private GridView gridViewAlbum;
    private GridView gridViewListAlbum;
    private GridView gridViewAudioOrFiles;
    private TextView txtTotalImage, textTitle, NoItemFound;
    private View layoutSelectionBottom;
    private TextView textOk;
    private TextView textSelectAllBottom;
    private TextView textDeselectAllBottom;
    private TextView textImagesSelectedBottom;
    private HorizontalScrollView horizontalScrollView;
    private Animation bottomSlideUp;
    private Animation bottomSlideDown;
    private boolean isImage = true;
    private String csBackgroundImage = "Background";
    /**
     * One entry per folder, in scan order. A model named "camera" goes to index 0 and the "All
     * Media" entry is inserted at index 1 after the scan, so index 1 is what GetItemListAlbum
     * treats as "All Media".
     */
    private ArrayList<ImageModel> dataAlbum = new ArrayList<>();
    /**
     * Backing list of the open album, shared by reference with every ListAlbumAdapter built here.
     * It is filled in GetItemListAlbum.onPostExecute and cleared in onBackPressed.
     */
    private ArrayList<ImageModel> dataListPhoto = new ArrayList<>();
    /**
     * Every image and video row from the album scan. Only their sizes and first paths are read, to
     * build the "All Media" entry.
     */
    private ArrayList<ImageModel> dataAllPhoto = new ArrayList<>();
    private ArrayList<ImageModel> dataAllVideo = new ArrayList<>();

    private ArrayList<ImageModel> listItemSelect = new ArrayList<>();
    private LinearLayout layoutListItemSelect;
    private Handler mHandler;
    /**
     * Selection across all albums, keyed by absolute file path, so putting the same file twice
     * keeps a single entry. sendDataBackAndFinish empties it while building the result.
     */
    private HashMap<String, ImageModel> selectedImageModels = new HashMap<>();
    /**
     * Selection limited to the open folder, also keyed by path. showHideSelectDeselectOptions
     * compares its size with dataListPhoto.
     */
    private HashMap<String, ImageModel> currentFolderSelectedImageModels = new HashMap<>();
    private ProgressDialog dialog;

    private AlbumAdapter albumAdapter;
    private ListAlbumAdapter listAlbumAdapter;
    private RelativeLayout SendHighResolution;

    /**
     * Folder names in the same index order as dataAlbum during the scan, so Check can turn a
     * folder name into the album whose file count it raises.
     */
    private ArrayList<String> pathList = new ArrayList<>();
    /**
     * Project Related Variables
     */
    private ArrayList<Attachment> attachments = new ArrayList<>();
    /**
     * Used with " DESC" in every media query, so each source cursor returns the most recently
     * modified file first.
     */
    private String orderBy = MediaStore.Files.FileColumns.DATE_MODIFIED;
    private String AudioOrderBy = MediaStore.Files.FileColumns.DISPLAY_NAME;
    private String csTitle = "";
    /*
     * Variables to pass values Camera
     * */
    private Boolean bCapturedImage = false;
    private Attachment cameraAttachment = null;
    private int position = 0;
    /**
     * Defaults that apply when no extras are passed. onCreate overwrites both from
     * KEY_LIMIT_MAX_IMAGE and KEY_LIMIT_MIN_IMAGE.
     */
    private int limitImageMax = 30;
    private int limitImageMin = 2;
    private int pWHItemSelected;
    private int pWHBtnDelete;
    /**
     * Chooses which media the queries, checkFile and the labels use. It starts at the video mode
     * until onCreate reads the csShowGalleryTypeKey extra.
     */
    private int galleryItem = AppConstant.dGalleryShowVideos;
    /**
     * _ID is appended to the Files content URI to make each item's Uri, and DATA gives the file
     * path used for folders and selection keys.
     */
    private String[] ColumnToGet = new String[]{
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Files.FileColumns.MIME_TYPE
    };
    private String[] Audio_Document_ColumnToGet = new String[]{
            MediaStore.Files.FileColumns.DATA
    };
    private boolean isHighResolutionImage = false;
    private boolean isFromCamera = false;
    private boolean bAllowShareMultiple = false;
    private boolean requireForward = false;
    private boolean requirePreview = false;
    private boolean isMultiSelectionAllow = false;
    private static final int WALLPAPER_PREVIEW_CODE = 5934;
    public static final String isVideoKey = "IS_VIDEO";
    public static final String KEY_LIMIT_MAX_IMAGE = "KEY_LIMIT_MAX_IMAGE";
    public static final String KEY_LIMIT_MIN_IMAGE = "KEY_LIMIT_MIN_IMAGE";

    /**
     * Scales dp by densityDpi/160. For example, at 480 dpi, 10 dp gives 10 * 3.0 = 30 px.
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Fills a fresh DisplayMetrics from the window's default display. onCreate reads only
     * heightPixels from it.
     */
    public static DisplayMetrics getDisplayInfo(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindow().getWindowManager()
                .getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics;
    }

    /**
     * Called from init, so the dialog field is set before either async task's onPostExecute calls
     * HideProgressDialog. Any exception while building or showing the dialog is printed and
     * ignored.
     */
    void ShowProgressDialog() {
        try {
            dialog = new ProgressDialog(myContext);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage("Loading. Please wait...");
            dialog.setIndeterminate(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Depends on ShowProgressDialog having assigned the dialog. The isShowing check lets
     * GetItemAlbum dismiss it early without a second dismiss here.
     */
    public void HideProgressDialog() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * @defineFolder : Method add to open folder related to project where user have come for image selection and open that folder automatically
     */
    public void defineFolder() {

        if (attachments != null && attachments.size() > 0) {
            String csFileName = attachments.get(0).csFilePath;
            File file1 = new File(csFileName);
            boolean differntFolder = false;
            // The loop also compares the first attachment with itself, which always matches, so
            // only another attachment in a different parent sets the flag.
            for (Attachment attach : attachments) {
                File file2 = new File(attach.csFilePath);
                if (!file1.getParent().equalsIgnoreCase(file2.getParent())) {
                    differntFolder = true;
                    break;
                }
            }

            for (int k = 0; k < dataAlbum.size(); k++) {
                ImageModel album = dataAlbum.get(k);
                if (differntFolder && (album.getName().equalsIgnoreCase("All Media"))) {
                    OnItemAlbumClick(k);
                    break;
                }
                if (album.getPathFolder() != null) {
                    if (file1.getParent().equalsIgnoreCase(album.getPathFolder())) {
                        OnItemAlbumClick(k);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);
        setContentView(R.layout.activity_image_picker);
        init();

        // init() has already run at this point, so the views are bound and the progress dialog is
        // showing before any extra is read. Anything init reads from galleryItem or attachments
        // sees the field defaults.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            limitImageMax = extras.getInt(KEY_LIMIT_MAX_IMAGE, 30);
            limitImageMin = extras.getInt(KEY_LIMIT_MIN_IMAGE, 2);

            // Asks the activity to close when the limits are inconsistent, for example min 5 with
            // max 3, or a min of 0. finish() does not return early, so the rest of onCreate still
            // runs.
            if (limitImageMin > limitImageMax) {
                finish();
            }
            if (limitImageMin < 1) {
                finish();
            }


            this.isFromCamera = false;
            this.bAllowShareMultiple = true;
            galleryItem = getIntent().getExtras().getInt(AppConstant.csShowGalleryTypeKey, AppConstant.dGalleryShowVideos);
            attachments = (ArrayList<Attachment>) getIntent().getSerializableExtra(AppConstant.Attachment);
            bCapturedImage = getIntent().getExtras().getBoolean(AppConstant.IS_CAPTURED_IMAGE, false);
            // A captured image requires attachments to be non-null and non-empty, because the
            // first attachment is taken as the camera item.
            if (bCapturedImage) {
                cameraAttachment = attachments.get(0);
            }
        }

        // Worked example for a height of 2000 px: 2000/100f*25 = 500, then 500/100 = 5 and 5*80 =
        // 400, and pWHBtnDelete = (400/100)*25 = 100. The integer divisions truncate, so a height
        // of 1900 gives 475, then 4, then 320, and the button size is 3*25 = 75.
        pWHItemSelected = (int) ((getDisplayInfo(this).heightPixels / 100f) * 25);
        pWHItemSelected /= 100;
        pWHItemSelected *= 80;
        pWHBtnDelete = (pWHItemSelected / 100) * 25;
        /*
         * set Title*/
        switch (galleryItem) {
            case AppConstant.dGalleryShowImagesAndVideos:
            case AppConstant.dGalleryShowDocuments:
            case AppConstant.dGalleryShowAudio:
                // title stays as it is
                break;
            case AppConstant.dGalleryShowImages:
                textTitle.setText(getResources().getString(R.string.menu_gallery));
                break;
            default:
                textTitle.setText(myContext.getResources().getString(R.string.menu_gallery));
                break;
        }
        try {
            Collections.sort(dataAlbum, new Comparator<ImageModel>() {
                @Override
                public int compare(ImageModel imageModel, ImageModel t1) {
                    return imageModel.getName().compareToIgnoreCase(t1.getName());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The adapter holds the dataAlbum list itself, so the albums GetItemAlbum adds in the
        // background appear once onPostExecute attaches the adapter to the grid.
        albumAdapter = new AlbumAdapter(this, R.layout.piclist_row_album, dataAlbum);
        albumAdapter.setOnItem(this);
        // With permission already granted, the scan starts at once. Otherwise
        // onRequestPermissionsResult either starts it or closes the activity.
        if (isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            new GetItemAlbum().execute();
        } else {
            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, READ_STORAGE_CODE);
        }
    }

    public void init() {
        textOk = findViewById(R.id.textOk);
        textTitle = findViewById(R.id.textTitle);
        txtTotalImage = findViewById(R.id.txtTotalImage);
        imageBack = findViewById(R.id.imageBack);
        bottomSlideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_skip_slide_up);
        bottomSlideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_skip_slide_down);
        gridViewAlbum = findViewById(R.id.gridViewAlbum);
        gridViewListAlbum = findViewById(R.id.gridViewListAlbum);
        gridViewAudioOrFiles = findViewById(R.id.gridViewAudioOrFiles);
        SendHighResolution = findViewById(R.id.SendHighResolution);
        NoItemFound = findViewById(R.id.NoItemFound);
        // galleryItem is still at its initial video value here, because onCreate reads the mode
        // extra only after init returns.
        if (galleryItem == AppConstant.dGalleryShowVideos) {
            NoItemFound.setText(myContext.getResources().getString(R.string.id_no_videos_available));
        }

        textOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendDataBackAndFinish();
            }
        });
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //init view selection layout
        layoutSelectionBottom = findViewById(R.id.layoutSelectionBottom);
        textSelectAllBottom = findViewById(R.id.textSelectAllBottom);
        textDeselectAllBottom = findViewById(R.id.textDeselectAllBottom);
        textImagesSelectedBottom = findViewById(R.id.textImagesSelectedBottom);
        // The spinner stays up until a loading task's onPostExecute hides it, or until
        // GetItemAlbum dismisses it on the UI thread when no album is found.
        ShowProgressDialog();

        textSelectAllBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rebuilds the folder map from scratch, then marks every visible item and adds it
                // to both maps. Entries already in selectedImageModels are replaced under the same
                // path key, so nothing is counted twice.
                currentFolderSelectedImageModels.clear();
                for (int index = 0; index < dataListPhoto.size(); index++) {
                    dataListPhoto.get(index).setIsSelected(true);
                    selectedImageModels.put(dataListPhoto.get(index).getPathFile(), dataListPhoto.get(index));
                    currentFolderSelectedImageModels.put(dataListPhoto.get(index).getPathFile(), dataListPhoto.get(index));
                }
                updateTitleForMultiSelect();
                listAlbumAdapter.notifyDataSetChanged();
            }
        });

        textDeselectAllBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The global map is cleared only while the title reads the gallery string.
                // Otherwise only this folder's paths are removed, so picks made in other albums
                // survive.
                if (textTitle.getText().toString().equals(getString(R.string.id_gallery))) {
                    selectedImageModels.clear();
                }
                currentFolderSelectedImageModels.clear();
                for (int index = 0; index < dataListPhoto.size(); index++) {
                    selectedImageModels.remove(dataListPhoto.get(index).getPathFile());
                    dataListPhoto.get(index).setIsSelected(false);
                }
                updateTitleForMultiSelect();
                listAlbumAdapter.notifyDataSetChanged();
            }
        });

        // Multi-selection starts switched on when the caller passed attachments; otherwise it
        // turns on with the first long press.
        if (bAllowShareMultiple && (attachments != null && attachments.size() > 0)) {
            this.isMultiSelectionAllow = true;
        } else {
            this.isMultiSelectionAllow = false;
        }

    }

    private boolean isPermissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    void ChangeGalleryViewToImages() {
        galleryItem = AppConstant.dGalleryShowImagesAndVideos;
        gridViewAudioOrFiles.setVisibility(View.GONE);
        gridViewAlbum.setVisibility(View.VISIBLE);

        textTitle.setText(R.string.id_gallery);
        new GetItemAlbum().execute();
    }

    private void requestPermission(String permission, int requestCode) {

        // The rationale result is not used, so the permission request is always sent right away.
        ActivityCompat.shouldShowRequestPermissionRationale(this, permission);

        ActivityCompat.requestPermissions(this,
                new String[]{permission},
                requestCode);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == READ_STORAGE_CODE) {
            // Received permission result for read external storage permission
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted
                new GetItemAlbum().execute();


            } else {
                // Permission request was denied
                finish();
            }
        } else if (requestCode == WRITE_STORAGE_CODE && grantResults.length > 0) {
            // Received permission result for write external storage permission
            int grantResult = grantResults[0];
        }
    }

    private class GetItemAlbum extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... strings) {

            // Each mode merges separate external and internal queries. MergeCursor returns all
            // rows of one cursor before the next, so the order is newest-first within each source
            // but not across them.
            Cursor cursor;
            if (galleryItem == AppConstant.dGalleryShowImagesAndVideos) {  // Common View

                cursor = new MergeCursor(new Cursor[]{
                        getContentResolver().query(MediaStore.Files.getContentUri("external"), ColumnToGet, MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                                + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, null, orderBy + " DESC"),
                        getContentResolver().query(MediaStore.Files.getContentUri("internal"), ColumnToGet, MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                                + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, null, orderBy + " DESC"),
                        getContentResolver().query(MediaStore.Files.getContentUri("external"), ColumnToGet, MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                                + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, null, orderBy + " DESC"),
                        getContentResolver().query(MediaStore.Files.getContentUri("internal"), ColumnToGet, MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                                + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, null, orderBy + " DESC")
                });

            } else if (galleryItem == AppConstant.dGalleryShowImages) {
                cursor = new MergeCursor(new Cursor[]{
                        getContentResolver().query(MediaStore.Files.getContentUri("external"), ColumnToGet, MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                                + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, null, orderBy + " DESC"),
                        getContentResolver().query(MediaStore.Files.getContentUri("internal"), ColumnToGet, MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                                + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, null, orderBy + " DESC")

                });
            } else if (galleryItem == AppConstant.dGalleryShowVideos) {
                cursor = new MergeCursor(new Cursor[]{
                        getContentResolver().query(MediaStore.Files.getContentUri("external"), ColumnToGet, MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                                + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, null, orderBy + " DESC"),
                        getContentResolver().query(MediaStore.Files.getContentUri("internal"), ColumnToGet, MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                                + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, null, orderBy + " DESC")
                });
            } else {
                // Unknown modes are turned into the image mode here, on the background thread.
                // Later reads of galleryItem, in checkFile, the "All Media" count and the labels,
                // then follow images.
                galleryItem = AppConstant.dGalleryShowImages;
                cursor = new MergeCursor(new Cursor[]{
                        getContentResolver().query(MediaStore.Files.getContentUri("external"), ColumnToGet, MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                                + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, null, orderBy + " DESC"),
                        getContentResolver().query(MediaStore.Files.getContentUri("internal"), ColumnToGet, MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                                + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, null, orderBy + " DESC")
                });
            }


            Uri uri = null;
            while (cursor.moveToNext()) {

                int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID));
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                try {
                    // The Uri is always built from the row _ID on the external Files collection,
                    // including rows that came from the internal queries.
                    uri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id);
                    String path = cursor.getString(column_index);
                    File file = new File(path);
                    // The MIME type is guessed from the file name's extension only. A row with no
                    // recognised extension is skipped completely: it is not counted in "All Media"
                    // and adds no album.
                    String mimeTypeFile = URLConnection.guessContentTypeFromName(path);

                    if (mimeTypeFile == null) {
                        continue;
                    }
                    // Every row counts toward dataAllVideo or dataAllPhoto before the existence
                    // and checkFile tests, so those totals can include files that no album lists.
                    if (mimeTypeFile.startsWith("video")) {
                        ImageModel dataModule = new ImageModel(file.getParentFile().getName(), path, file.getParent());
                        dataModule.setUri(uri);
                        dataAllVideo.add(dataModule);
                    } else {
                        ImageModel dataModule = new ImageModel(file.getParentFile().getName(), path, file.getParent());
                        dataModule.setUri(uri);
                        dataAllPhoto.add(dataModule);
                    }

                    if (file.exists() && checkFile(file)) {
                        // Folders are matched by their last path segment, so /a/Pictures and
                        // /b/Pictures share one album and one file count. Check raises the count
                        // for a known name; otherwise a new album is created.
                        if (!Check(new File(file.getParent()).getName(), pathList)) {
                            ImageModel dataModule = new ImageModel(file.getParentFile().getAbsolutePath(), path, file.getParent());
                            dataModule.setUri(uri);
                            // A model whose name equals "camera", ignoring case, is placed at
                            // index 0 of both pathList and dataAlbum, so the two lists keep the
                            // same index order that Check relies on.
                            if (dataModule.getName().equalsIgnoreCase("camera")) {
                                pathList.add(0, new File(file.getParent()).getName());
                            } else {
                                pathList.add(new File(file.getParent()).getName());
                            }
                            if (dataModule.getName().equalsIgnoreCase("camera")) {
                                dataAlbum.add(0, dataModule);
                            } else {
                                dataAlbum.add(dataModule);
                            }
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            cursor.close();
            // These covers stay as " " when nothing was found. In image mode the cover is the
            // first image row; in every other mode it is the first video row.
            String firstListed_all_img_or_video = " ";
            String firstListed_all_image_of_folder = " ";
            if (dataAllPhoto.size() > 0) {
                firstListed_all_image_of_folder = dataAllPhoto.get(0).getPathFile();
            }
            if (dataAllVideo.size() > 0) {
                firstListed_all_img_or_video = dataAllVideo.get(0).getPathFile();
            }
            ImageModel allimg = null;
            // Only the image mode counts images for "All Media". The image-and-video mode reports
            // the video count alone and uses a video cover, and the entry's Uri is that of the
            // last row scanned.
            if (galleryItem == AppConstant.dGalleryShowImages) {
                allimg = new ImageModel("All Media", firstListed_all_image_of_folder, "All Media");
                allimg.setNoOFFilesinFolder(dataAllPhoto.size());
                allimg.setUri(uri);
            } else {
                allimg = new ImageModel("All Media", firstListed_all_img_or_video, "All Media");
                allimg.setNoOFFilesinFolder(dataAllVideo.size());
                allimg.setUri(uri);
            }
            // The insert at index 1 needs at least one album already in the list. With exactly one
            // folder, "All Media" ends up last, which is still index 1.
            if (dataAlbum != null && dataAlbum.size() > 0) {
                dataAlbum.add(1, allimg);
            }

            // With no albums the spinner is dismissed and the empty message shown on the UI
            // thread. onPostExecute still runs, and its isShowing check avoids a second dismiss.
            if (dataAlbum != null && dataAlbum.size() <= 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        NoItemFound.setVisibility(View.VISIBLE);
                    }
                });
            }
            return "";
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            gridViewAlbum.setAdapter(albumAdapter);
            // The adapter is attached before defineFolder, so an album opened automatically
            // replaces a grid that is already set up.
            defineFolder();
            HideProgressDialog();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

    }

    /**
     * Relies on pathList and dataAlbum sharing indices while the scan runs. For example, with
     * pathList [Camera, Download], the name "Download" finds index 1 and dataAlbum[1] gains one
     * file.
     */
    private boolean Check(String folderName, ArrayList<String> folderNames) {
        if (!folderNames.isEmpty() && folderNames.contains(folderName)) {
            int k = folderNames.indexOf(folderName);
            dataAlbum.get(k).IncreaseNumberofFile();
            return true;
        }

        return false;
    }


    /**
     * Builds a fresh adapter over the same dataListPhoto list and switches from the album grid to
     * the item grid without loading anything.
     */
    public void refreshGridViewListAlbum() {
        listAlbumAdapter = new ListAlbumAdapter(this, R.layout.piclist_row_list_album_v2, dataListPhoto, bAllowShareMultiple);
        listAlbumAdapter.updateMultiSelectionStart(this.isMultiSelectionAllow);
        listAlbumAdapter.setOnListAlbum(this);
        gridViewListAlbum.setAdapter(listAlbumAdapter);

        gridViewAlbum.setVisibility(View.GONE);
        gridViewListAlbum.setVisibility(View.VISIBLE);
    }

    void showListAlbum(String path, int position) {
        // dataListPhoto is not cleared here, because onBackPressed clears it on the way out of an
        // album. The adapter is set up before loading, so GetItemListAlbum only needs
        // notifyDataSetChanged.
        listAlbumAdapter = new ListAlbumAdapter(this, R.layout.piclist_row_list_album_v2, dataListPhoto, bAllowShareMultiple);
        listAlbumAdapter.setOnListAlbum(this);
        listAlbumAdapter.updateMultiSelectionStart(this.isMultiSelectionAllow);
        gridViewListAlbum.setAdapter(listAlbumAdapter);

        gridViewAlbum.setVisibility(View.GONE);
        gridViewListAlbum.setVisibility(View.VISIBLE);
        new GetItemListAlbum(path).execute(position);
    }

    private class GetItemListAlbum extends AsyncTask<Integer, Void, String> {
        String path = "";
        // Read off the UI thread. The adapter's list and the selection maps take them in
        // onPostExecute, on the UI thread that draws the list and handles taps.
        ArrayList<ImageModel> loaded = new ArrayList<>();
        boolean isAllMedia;

        GetItemListAlbum(String addAlbumPath) {
            path = addAlbumPath;
        }

        @Override
        protected String doInBackground(Integer... integers) {

            Cursor cursor_without_thumbVerison = null;
            File file = null;
            int position = integers[0];
            // position 1 is the "All Media" album
            isAllMedia = position == 1;
            if (position == 1) {
                // The video mode reads videos and every other mode reads images. So in the
                // image-and-video mode, "All Media" lists images only.
                String selection = galleryItem == AppConstant.dGalleryShowVideos ? MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;

                cursor_without_thumbVerison = new MergeCursor(new Cursor[]{
                        getContentResolver().query(MediaStore.Files.getContentUri("external"), ColumnToGet, selection, null, orderBy + " DESC"),
                        getContentResolver().query(MediaStore.Files.getContentUri("internal"), ColumnToGet, selection, null, orderBy + " DESC")
                });
                // The DATA column index is looked up once, because MergeCursor here combines
                // queries that use the same projection.
                int filepathColumn = (cursor_without_thumbVerison != null) ? cursor_without_thumbVerison.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA) : -1;
                while ((cursor_without_thumbVerison != null) && cursor_without_thumbVerison.moveToNext()) {
                    int id = cursor_without_thumbVerison.getInt(cursor_without_thumbVerison.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID));
                    Uri uri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id);
                    String path1 = cursor_without_thumbVerison.getString(filepathColumn);
                    File fileVideo = new File(path1);
                    // Rows whose file is no longer on disk are dropped, so the grid lists only
                    // files that still exist.
                    if (!fileVideo.exists()) {
                        continue;
                    }
                    ImageModel model = new ImageModel();
                    model.setName(fileVideo.getName());
                    model.setPathFile(fileVideo.getAbsolutePath());
                    model.setPathFolder(fileVideo.getParent());
                    model.setUri(uri);
                    loaded.add(model);
                }
                if (null != cursor_without_thumbVerison) {
                    cursor_without_thumbVerison.close();
                }
            } else {
                String pathFolder = path;
                file = new File(pathFolder);
                // When the album path is not a directory, no cursor is opened, both loops are
                // skipped and the album shows empty.
                if (file.isDirectory()) {
                    String folderName = dataAlbum.get(position).getName();
                    // The LIKE pattern is broad: for a folder named Camera, "%Camera%" also
                    // matches paths under CameraBackup. The parent-name test in the loop below
                    // then drops those rows.
                    String[] pathPattern = {"%" + (new File(folderName)).getName() + "%"};
                    // Albums are built from images in every mode but 2 (checkFile), so the folder
                    // reads images then too, as "All Media" does.
                    if (galleryItem != AppConstant.dGalleryShowVideos) {
                        cursor_without_thumbVerison = new MergeCursor(new Cursor[]{
                                getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ColumnToGet, MediaStore.Video.Media.DATA + " like ? ", pathPattern, orderBy + " DESC"),
                                getContentResolver().query(MediaStore.Images.Media.INTERNAL_CONTENT_URI, ColumnToGet, MediaStore.Video.Media.DATA + " like ? ", pathPattern, orderBy + " DESC")
                        });
                    } else {
                        cursor_without_thumbVerison = new MergeCursor(new Cursor[]{
                                getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ColumnToGet, MediaStore.Video.Media.DATA + " like ? ", pathPattern, orderBy + " DESC"),
                                getContentResolver().query(MediaStore.Video.Media.INTERNAL_CONTENT_URI, ColumnToGet, MediaStore.Video.Media.DATA + " like ? ", pathPattern, orderBy + " DESC")
                        });
                    }


                }

                Uri uri = null;
                // position must still index the album that was tapped, so dataAlbum must not
                // change between the click and this loop.
                int column_index_data = (cursor_without_thumbVerison != null) ? cursor_without_thumbVerison.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA) : -1;
                while ((cursor_without_thumbVerison != null) && cursor_without_thumbVerison.moveToNext()) {
                    int id = cursor_without_thumbVerison.getInt(cursor_without_thumbVerison.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID));
                    uri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id);
                    String path1 = cursor_without_thumbVerison.getString(column_index_data);
                    file = new File(path1);

                    // Keeps only files whose parent folder's name equals the album's last path
                    // segment, so a file in /DCIM/CameraBackup is skipped for the Camera album.
                    if (!file.exists() || (!file.getParentFile().getName().equals((new File(dataAlbum.get(position).getName())).getName()))) {
                        continue;
                    }
                    ImageModel model = new ImageModel();
                    model.setName(file.getName());
                    model.setPathFile(file.getAbsolutePath());
                    model.setPathFolder(file.getParent());
                    model.setUri(uri);
                    loaded.add(model);
                }
                if (null != cursor_without_thumbVerison) {
                    cursor_without_thumbVerison.close();
                }
            }
            return "";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            for (ImageModel model : loaded) {
                // Restores the checked state when items are reloaded. In "All Media" the map
                // entry is replaced by this new model so the selection points at the instance the
                // adapter now shows.
                if (selectedImageModels.containsKey(model.getPathFile())) {
                    model.setIsSelected(true);
                    if (isAllMedia) {
                        selectedImageModels.put(model.getPathFile(), model);
                    }
                    currentFolderSelectedImageModels.put(model.getPathFile(), model);
                }
                dataListPhoto.add(model);
            }
            // Clearing the caller's attachments stops defineFolder from opening an album by itself
            // again after any later reload.
            if (null != attachments) {
                attachments.clear();
            }

            updateTitleForMultiSelect();
            // The adapter already holds dataListPhoto, so a notify is enough for the new rows and
            // restored checks to show.
            listAlbumAdapter.notifyDataSetChanged();

            HideProgressDialog();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnDone) {
            ArrayList<String> selectedPaths = getListString(listItemSelect);
            // The result is produced only when at least limitImageMin paths are in listItemSelect;
            // with fewer, the tap does nothing.
            if (selectedPaths.size() >= limitImageMin) {
                done(selectedPaths);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * A bottom margin of 47 dp on both grids keeps their last row clear of the bottom selection
     * bar; passing false sets the margin back to 0.
     */
    private void setGridsMargins(boolean isNeedToSet) {
        if (isNeedToSet) {
            RelativeLayout.LayoutParams rootParams = (RelativeLayout.LayoutParams) gridViewAlbum.getLayoutParams();
            rootParams.bottomMargin = (int) Utils.convertDipToPixels(47, myContext);
            gridViewAlbum.setLayoutParams(rootParams);

            rootParams = (RelativeLayout.LayoutParams) gridViewListAlbum.getLayoutParams();
            rootParams.bottomMargin = (int) Utils.convertDipToPixels(47, myContext);
            gridViewListAlbum.setLayoutParams(rootParams);
        } else {
            RelativeLayout.LayoutParams rootParams = (RelativeLayout.LayoutParams) gridViewAlbum.getLayoutParams();
            rootParams.bottomMargin = 0;
            gridViewAlbum.setLayoutParams(rootParams);

            rootParams = (RelativeLayout.LayoutParams) gridViewListAlbum.getLayoutParams();
            rootParams.bottomMargin = 0;
            gridViewListAlbum.setLayoutParams(rootParams);
        }
    }

    private void setImagesSelectionVisibility(boolean visibility) {
        if (visibility) {
            // The animation plays only on a real change of visibility, so repeated calls while the
            // bar is already shown or hidden do not replay it.
            if (layoutSelectionBottom.getVisibility() == View.GONE || layoutSelectionBottom.getVisibility() == View.INVISIBLE) {
                layoutSelectionBottom.setVisibility(View.VISIBLE);
                layoutSelectionBottom.startAnimation(bottomSlideUp);
            }
        } else {
            if (layoutSelectionBottom.getVisibility() == View.VISIBLE) {
                layoutSelectionBottom.startAnimation(bottomSlideDown);
                layoutSelectionBottom.setVisibility(View.GONE);
            }
        }
    }

    /**
     * @showHideSelectDeselectOptions : to show hide select all and desellect all option based on selection
     */
    private void showHideSelectDeselectOptions() {
        // The sizes are compared, not the contents. An empty folder gives 0 == 0, so "Deselect
        // all" is shown there.
        if (currentFolderSelectedImageModels.size() == dataListPhoto.size()) {
            textSelectAllBottom.setVisibility(View.GONE);
            textDeselectAllBottom.setVisibility(View.VISIBLE);
        } else {
            textSelectAllBottom.setVisibility(View.VISIBLE);
            textDeselectAllBottom.setVisibility(View.GONE);
        }
    }

    /**
     * Finishes with RESULT_OK and a new, empty Intent.
     */
    private void done(ArrayList<String> arrayPath) {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }


    /**
     * Keeps the input order, so the paths list matches listItemSelect index by index.
     */
    ArrayList<String> getListString(ArrayList<ImageModel> list) {
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            paths.add(list.get(i).getPathFile());
        }
        return paths;
    }

    private boolean checkFile(File file) {
        if (file == null) {
            return false;
        }
        // Anything that is not a regular file, such as a directory or a missing path, is accepted
        // here; GetItemAlbum checks existence before calling.
        if (!file.isFile()) {
            return true;
        }
        boolean result = false;

        String name = file.getName();

        if (name.startsWith(".")) {
            return false; // ignore hidden files and folders
        }
        if (file.length() == 0) {
            return false; // ignore empty files
        }
        // Extensions are matched with case-sensitive endsWith against the FileType lists: the
        // video list in the video mode, the image list in every other mode.
        if (galleryItem == AppConstant.dGalleryShowVideos) {
            for (int i = 0; i < FileType.FORMAT_VIDEO.size(); i++) {
                if (name.endsWith(FileType.FORMAT_VIDEO.get(i))) {
                    result = true;
                    break;
                }
            }
        } else {
            for (int i = 0; i < FileType.FORMAT_IMAGE.size(); i++) {
                if (name.endsWith(FileType.FORMAT_IMAGE.get(i))) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // Inside an album, Back returns to the album grid and drops only the per-folder state.
        // selectedImageModels keeps picks from every album.
        if (gridViewListAlbum.getVisibility() == View.VISIBLE) {
            dataListPhoto.clear();
            currentFolderSelectedImageModels.clear();
            listAlbumAdapter.notifyDataSetChanged();
            gridViewListAlbum.setVisibility(View.GONE);
            gridViewAlbum.setVisibility(View.VISIBLE);

            csTitle = myContext.getResources().getString(R.string.id_gallery);
            updateTitleForMultiSelect();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void OnItemAlbumClick(int position) {
        // The title is the last path segment of the album's name. The position is passed on
        // because GetItemListAlbum treats 1 as "All Media" and uses it to index dataAlbum.
        File folderPath = new File(dataAlbum.get(position).getName());
        csTitle = folderPath.getName();
        textTitle.setText(csTitle);
        showListAlbum(dataAlbum.get(position).getPathFolder(), position);
    }

    @Override
    public void OnItemLongClick(ImageModel model) {
        // A long press always switches multi-selection on, then toggles the pressed item like a
        // tap does in that mode.
        if (!this.isMultiSelectionAllow) {
            this.isMultiSelectionAllow = true;
        }
        listAlbumAdapter.updateMultiSelectionStart(this.isMultiSelectionAllow);
        updateSelectionList(model);

    }

    @Override
    public void OnItemListAlbumClick(ImageModel model) {
        // Without multi-selection, a tap only records the model under its path; it never removes
        // an entry and does not refresh the bar.
        if (isMultiSelectionAllow) {
            updateSelectionList(model);
        } else {
            selectedImageModels.put(model.getPathFile(), model);
        }
    }

    private int getMediaDuration(Uri uri) {
        MediaPlayer mp = MediaPlayer.create(this, uri);
        return mp.getDuration();
    }

    public void updateSelectionList(ImageModel selectedModel) {
        // Toggles by path in both maps. For example, tapping an item twice adds it, then removes
        // it from both.
        if (!selectedImageModels.containsKey(selectedModel.getPathFile())) {
            selectedImageModels.put(selectedModel.getPathFile(), selectedModel);
            currentFolderSelectedImageModels.put(selectedModel.getPathFile(), selectedModel);
        } else {
            selectedImageModels.remove(selectedModel.getPathFile());
            currentFolderSelectedImageModels.remove(selectedModel.getPathFile());
        }

        // When the last pick across all albums is removed, multi-selection turns off, and
        // updateTitleForMultiSelect then hides Ok and resets the title.
        if (selectedImageModels.size() <= 0) {
            isMultiSelectionAllow = false;
        }

        updateTitleForMultiSelect();

        listAlbumAdapter.notifyDataSetChanged();
    }

    public void updateTitleForMultiSelect() {
        // Ok is visible only when multi-selection is on and at least one item is picked. The else
        // branch uses listAlbumAdapter, so an album must have been opened before this runs.
        if (isMultiSelectionAllow) {
            textOk.setVisibility(View.VISIBLE);
            if (selectedImageModels.size() > 0) {
                setImagesSelectionVisibility(true);
            } else {
                textOk.setVisibility(View.GONE);
            }
        } else {
            textOk.setVisibility(View.GONE);
            textTitle.setText(csTitle);
            listAlbumAdapter.updateMultiSelectionStart(isMultiSelectionAllow);
            listAlbumAdapter.notifyDataSetChanged();

        }

        /*
         * text "Images Selected" or "Videos Selected"*/
        String textToShow;
        // Only the image mode says images. The video, image-and-video and any other mode all use
        // the videos label.
        switch (galleryItem) {
            case AppConstant.dGalleryShowImages:
                textToShow = getString(R.string.id_images_selected);
                break;
            case AppConstant.dGalleryShowVideos:
                textToShow = getString(R.string.id_videos_selected);
                break;
            default:
                textToShow = getString(R.string.id_videos_selected);
        }
        // For example, three picks show "3 " followed by the label, and zero picks also hide the
        // bottom bar just below.
        textImagesSelectedBottom.setText(selectedImageModels.size() + " " + textToShow);
        if (selectedImageModels.size() < 1) {
            setImagesSelectionVisibility(false);
        }

        showHideSelectDeselectOptions();

    }


    /*
    * Method to send the ArrayList of Files
    * */
    private void sendDataBackAndFinish() {

        ArrayList<MediaWithUri> arrayListPhotoPreview = new ArrayList<>();
        // Walks the map in HashMap order, not pick order, and removes each entry as it goes, so
        // selectedImageModels is empty afterwards whatever sendDataBack does.
        Set<Map.Entry<String, ImageModel>> entrySet = selectedImageModels.entrySet();
        Iterator<Map.Entry<String, ImageModel>> entrySetIterator = entrySet.iterator();
        while (entrySetIterator.hasNext()) {
            Map.Entry<String, ImageModel> pair = entrySetIterator.next();
            ImageModel photo = pair.getValue();
            // Each result item carries only the Uri, with 0 and true passed as the remaining
            // MediaWithUri arguments.
            arrayListPhotoPreview.add(new MediaWithUri(photo.getUri(), 0, true));
            entrySetIterator.remove();
        }

        sendDataBack(arrayListPhotoPreview);
    }

    /*
     * Method to return the attachments list to the caller
     * */
    private void proceedToSendImagesListBack(ArrayList<Attachment> arrayListPhotoPreview) {
        // Reuses the launching intent as the result, so the caller gets back its original extras
        // together with the attachment list under AppConstant.Attachment.
        Intent arrayListIntent = getIntent();
        arrayListIntent.putExtra(AppConstant.Attachment, arrayListPhotoPreview);
        setResult(RESULT_OK, arrayListIntent);
        finish();
    }

    private void showWarningMessage(ArrayList<Attachment> arrayListPhotoPreview) {
        // The dialog cannot be dismissed by touching outside it. Proceed returns the list and
        // closes the picker, while Cancel only closes the dialog and leaves the picker open.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(myContext, android.R.style.Theme_DeviceDefault_Light_Dialog));
        builder.setMessage(getResources().getString(R.string.id_memory_alert));

        builder.setPositiveButton(getResources().getString(R.string.id_proceed), (di, i) -> {
            proceedToSendImagesListBack(arrayListPhotoPreview);
            di.dismiss();
        });

        builder.setNegativeButton(getResources().getString(R.string.id_cancel), (di, i) -> {
            di.dismiss();
        });

        builder.setCancelable(false);
        AlertDialog dialogs = builder.create();
        dialogs.show();
    }

    private void sendDataBack(ArrayList<MediaWithUri> arrayListPhotoPreview) {
        // With nothing picked, only a toast is shown and the picker stays open, so the user can
        // keep choosing.
        if (arrayListPhotoPreview.size() == 0) {
            Toast.makeText(this, "No Item Selected", Toast.LENGTH_SHORT).show();
        } else {
            Intent arrayListIntent = new Intent();
            arrayListIntent.putExtra(AppConstant.Attachment, arrayListPhotoPreview);
            setResult(RESULT_OK, arrayListIntent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only the wallpaper preview result is handled. A result other than RESULT_OK clears
            // every pick, and the picker stays open.
            case WALLPAPER_PREVIEW_CODE:
                if (resultCode == RESULT_OK) {
                    Intent intent = getIntent();
                    intent.putExtra(AppConstant.csResultPath, selectedImageModels.get(0).getPathFile());
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    selectedImageModels.clear();
                }

                break;
        }
    }

}
