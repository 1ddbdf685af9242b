package com.torteno.updatedDesign.report;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.torteno.CommonMethods;
import com.torteno.Item;
import com.torteno.QuestionsData;
import com.torteno.R;
import com.torteno.RealPathUtil;
import com.torteno.ReportHeaderData;
import com.torteno.updatedDesign.BaseActivity;
import com.torteno.updatedDesign.BaseFragment;
import com.torteno.updatedDesign.Utils.FullImageActivity;
import com.torteno.updatedDesign.Utils.Logger;
import com.torteno.updatedDesign.Utils.Utils;
import com.torteno.updatedDesign.Utils.imagePicker.ImagePickerActivity;
import com.torteno.updatedDesign.Utils.imagePicker.MediaWithUri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddReportFragment extends BaseFragment {

  private ReportHeaderData SelectedReportHeaderData;
  private Context context;
  private String imagePath;
  private JSONObject pReportsDictionary;
  private QuestionsData pRootQuestion;
  private QuestionsData pSelectedQuestion;
  private ArrayList<Item> itemsList;
  private boolean bIsReportQueuedBefore;
  private boolean bIsAnyChangeInReportAnswers;
  private int SelectedIndex;

  /**
   * Decodes each existing listed image and sets it as the background of tempImageLayout, so the
   * last decodable one is what stays. Returns true if at least one decoded. A missing "images" key
   * is caught and gives false.
   */
  boolean loadSignatureImage() {
    boolean bImageLoaded = false;
    if (pSelectedQuestion != null) {
      try {
        JSONArray itemsArray = pSelectedQuestion.pAnswersDictionary.getJSONArray("images");
        String imagePath = CommonMethods.getReportImageDirPath(myContext);
        if (itemsArray != null) {
          for (int i = 0; i < itemsArray.length(); i++) {
            String imageName = itemsArray.getString(i);
            String imagePathToRead = imagePath + File.separator + imageName;
            File mLocalFile = new File(imagePathToRead);
            if (mLocalFile.exists()) {
              FileInputStream streamIn = null;
              try {
                streamIn = new FileInputStream(mLocalFile);
                Bitmap bitmap = BitmapFactory.decodeStream(streamIn);
                if (bitmap != null) {
                  BitmapDrawable background = new BitmapDrawable(bitmap);
                  tempImageLayout.setBackground(background);
                  bImageLoaded = true;
                }
              } catch (FileNotFoundException e) {
                Logger.exceptionLog("loadSignatureImage: ", e);
              }
              Log.d("tag", "shaddertrue");
            }
          }
        }
      } catch (Exception e) {
        Logger.exceptionLog("multiSelectedOptionsHasChanged: ", e);
      }
    }
    return bImageLoaded;
  }

  /**
   * Clears the container first so that reloading after a delete does not duplicate thumbnails.
   * tempImageLayout must point at this view before LoadImage runs, because SetImageView appends to
   * it.
   */
  void loadSavedImages(LinearLayout view) {
    view.removeAllViews();
    if (pSelectedQuestion != null) {
      try {
        JSONArray imageNamesArray = pSelectedQuestion.pAnswersDictionary.getJSONArray("images");
        String imagePath = CommonMethods.getReportImageDirPath(myContext);

        if (imageNamesArray.length() <= 0) {
          view.setVisibility(View.GONE);
        } else {
          view.setVisibility(View.VISIBLE);
          tempImageLayout = view;
        }

        // For all images
        if (imageNamesArray != null) {
          for (int i = 0; i < imageNamesArray.length(); i++) {
            String imageName = imageNamesArray.getString(i);
            String imagePathToRead = imagePath + File.separator + imageName;
            LoadImage(imagePathToRead, i);
          }
        }
      } catch (Exception e) {
        Logger.exceptionLog("multiSelectedOptionsHasChanged: ", e);
      }
    }
  }

  private int indexfiletype2;
  private final ArrayList<CharSequence> maptypes2 = new ArrayList<>();
  public void showfiletype2() {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.id_plz_choose);
    builder.setPositiveButton(context.getString(R.string.id_ok), (dialogInterface, i) -> {
      // Item 0 is the gallery and any other item is the camera.
      if (indexfiletype2 == 0) {
        // On Android 13 and above, the system picker is launched without requesting the legacy
        // storage permissions. Below that, those permissions are requested first and the in-app
        // picker is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // for above equal tiramisu
          Intent galleryIntent = new Intent(Intent.ACTION_PICK);
          galleryIntent.setType("image/*");
          galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
          ((BaseActivity) getLifecycleActivity()).startActivityForResult(galleryIntent, 11, (requestCode1, resultCode, data) -> {
            onSelectFromGalleryResult(data); });
        } else {
          // code for below 33
          Dexter.withContext(context)
                  .withPermissions(
                          Manifest.permission.READ_EXTERNAL_STORAGE,
                          Manifest.permission.WRITE_EXTERNAL_STORAGE)
                  .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                      logd("mLogs", "onPermissionsChecked all = " + report.areAllPermissionsGranted());
                      if (report.areAllPermissionsGranted()) {
                        Intent galleryIntent = new Intent(context, ImagePickerActivity.class);
                        // Min and max are both 1, so the picker returns exactly one image.
                        galleryIntent.putExtra("KEY_LIMIT_MAX_IMAGE", 1);
                        galleryIntent.putExtra("KEY_LIMIT_MIN_IMAGE", 1);

                        galleryIntent.putExtra("ShowGallery", 1);
                        ((BaseActivity) getLifecycleActivity()).startActivityForResult(galleryIntent, 11, (requestCode1, resultCode, data) -> {
                          Log.d("AddReportFragment", "onPermissionsChecked: data receivied");
                          onSelectFromGalleryResult(data);
                        });
                      } else {
                        showDialogDeniedStoragePermission();
                      }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions
                            , PermissionToken token) {
                      logd("mLogs", "onPermissionRationaleShouldBeShown ");
                      // Continues straight to the system permission prompt without showing a
                      // rationale.
                      token.continuePermissionRequest();
                    }
                  }).check();
        }
      } else {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
          pickImagesFromCamera();
        }
        else
        {
          Dexter.withContext(context)
                  .withPermissions(
                          Manifest.permission.CAMERA,
                          Manifest.permission.READ_EXTERNAL_STORAGE,
                          Manifest.permission.WRITE_EXTERNAL_STORAGE)
                  .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                      if (report.areAllPermissionsGranted()) {
                        Log.d("AddReportFragment", "onPermissionsChecked: all permission granded");
                        pickImagesFromCamera();
                      } else {
                        Log.d("AddReportFragment", "onPermissionsChecked: all permission not granded");
                        showDialogDeniedStoragePermission();
                      }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions
                            , PermissionToken token) {
                      logd("mLogs", "onPermissionRationaleShouldBeShown ");
                      token.continuePermissionRequest();
                    }
                  }).check();
        }
        // Resets the choice after the camera branch, so the next dialog's stored index agrees with
        // its preselected item 0.
        indexfiletype2=0;
      }
    });

    // Every entry in maptypes2 must be a String. toArray into a String[] throws
    // ArrayStoreException for any other CharSequence.
    CharSequence[] maptypes2array = maptypes2.toArray(new String[maptypes2.size()]);
    builder.setSingleChoiceItems(maptypes2array, 0, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        indexfiletype2 = which;
      }
    });
    AlertDialog dlg = builder.create();
    dlg.show();
  }

  private void showDialogDeniedStoragePermission() {
    // Stripping the comma turns "Storage," into "Storage", giving "<message> Storage
    // permissions."; the camera path shows the same text.
    String deniedStoragePermissionsList = "Storage,";
    // Strip the trailing comma
    deniedStoragePermissionsList = deniedStoragePermissionsList.substring(0, deniedStoragePermissionsList.length() - 1);
    String msg = getString(R.string.id_need_pemission_msg) + " " + deniedStoragePermissionsList + " permissions.";
    Utils.showMessageBox(context, msg);
  }

  /**
   * Accepts two result shapes: a single Uri from the system picker, or an "attachments" list from
   * ImagePickerActivity. A null Intent is logged and ignored. Each image is copied from its Uri
   * into the report image directory, and only successful copies are shown and recorded.
   */
  private void onSelectFromGalleryResult(Intent data) {
    String SelectedFilePath;

    if(data==null){
      Logger.errorLog("onSelectFromGalleryResult data Intent is null");
      return;
    }

    try {
      if (data.getData() != null) {
        Uri mImageCaptureUri = data.getData();
        SelectedFilePath = RealPathUtil.getPath(myContext, mImageCaptureUri);
        String imagePathToWrite = getUniqueImageNamePath();
        // The resolved path only gates the copy; the copy itself reads from the Uri.
        if (SelectedFilePath != null && SelectedFilePath.length() > 0) {
          if (CommonMethods.fixAndSaveImageToDirectoryV2(context, imagePathToWrite, mImageCaptureUri))
          {
            LoadPicture(imagePathToWrite);
          }
        }
      } else {
        ArrayList<MediaWithUri> returnValue = (ArrayList<MediaWithUri>) data.getExtras().getSerializable("attachments");
        if(returnValue==null){
          Logger.errorLog("onSelectFromGalleryResult attachments getting from Intent is null");
          return;
        }
        for (MediaWithUri m : returnValue) {
          final Uri singleImage = m.getUri();

          SelectedFilePath = RealPathUtil.getPath(myContext, singleImage);
          String imagePathToWrite = getUniqueImageNamePath();
          if (SelectedFilePath != null && SelectedFilePath.length() > 0) {
            if (CommonMethods.fixAndSaveImageToDirectoryV2(context, imagePathToWrite, singleImage))
            {
              LoadPicture(imagePathToWrite);
            }
          }
        }
      }
    }catch (Exception e){
      Logger.exceptionLog("onSelectFromGalleryResult: ", e);
    }
  }


  private void pickImagesFromCamera() {
    Logger.exceptionLog("coming in fun pick Images From Camera ");
    // Timestamp has one-second resolution, so captures within the same second share this file
    // name.
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    try {
      String fileName = "Camera_" + timeStamp + ".png";
      // The file sits in the app's private files directory and is handed to the camera app through
      // FileProvider. The authority string must match the provider declared for the app.
      File file = new File(context.getFilesDir().getAbsolutePath() + "/" + fileName);
      imagePath = file.getAbsolutePath();
      Uri outputFileUri = FileProvider.getUriForFile(context,
              "com.torteno.fileprovider", file);
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      // "output" is the key MediaStore.EXTRA_OUTPUT stands for.
      intent.putExtra("output", outputFileUri);
      ((BaseActivity) getLifecycleActivity()).startActivityForResult(intent, 101, (requestCode1, resultCode, data) -> {
        Logger.exceptionLog("image gettting from camera imagePath  = " + imagePath);
        String imagePathToWrite = getUniqueImageNamePath();
        if (imagePath != null && imagePath.length() > 0) {
          if (CommonMethods.fixAndSaveImageToDirectory(imagePath, imagePathToWrite)) {
            // The temporary capture is removed only after a successful copy.
            file.delete();
            LoadPicture(imagePathToWrite);
          }
        }
      });
    } catch (Exception e) {
      Logger.exceptionLog("pickImagesFromCamera: ", e);
    }
  }

  private String pReportName;

  private EditText pSelectedTextBlock;

  /**
   * Handles only barcode scan results; parseActivityResult returns null for other request codes.
   * The toast is shown even when no text field is selected.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    IntentResult result=IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
    if (result != null) {
      if(result.getContents() != null) {
        Log.d("AddReportFragment", "onActivityResult: scan result");
        String thisText = result.getContents();
        if (pSelectedTextBlock !=null)
            pSelectedTextBlock.setText(thisText);

        toast("Scan Result:"+result.getContents());
      }
    }
  }

  /**
   * The index passed is the array length before the new name is appended, so with 2 stored images
   * it is 1 and the new name becomes element 2. The thumbnail is added first, then the name is
   * recorded and saved.
   */
  private void LoadPicture(String imagePathToWrite) {
    try {
      Logger.exceptionLog("control come in fun LoadPicture: ");
      LoadImage(imagePathToWrite, pSelectedQuestion.pAnswersDictionary.getJSONArray("images").length() - 1);
      photoUpdatedInTableViewCell(CommonMethods.getFileName(imagePathToWrite));
    } catch (Exception e) {
      Logger.exceptionLog("LoadPicture exception is : ", e);
    }
  }

  /**
   * Thumbnails are decoded at reduced resolution with an 80 x 80 target. A missing file is skipped
   * without notice.
   */
  void LoadImage(String imagePathToRead, int index) {
    Logger.exceptionLog("control coming in function LoadImage");
    Bitmap loadedImage = null;
    File mLocalFile = new File(imagePathToRead);
    if (mLocalFile.exists()) {
      int height = 80;
      int width = 80;
      loadedImage = lessResolution(imagePathToRead, height, width);
      try {
        SetImageView(loadedImage, imagePathToRead);
      } catch (Exception e) {
        Logger.exceptionLog("LoadImaging image " + imagePathToRead + " exception is : ", e);
      }
    }
  }

  /**
   * Adds a 150 x 150 px center-cropped thumbnail to tempImageLayout. A long press offers deletion
   * and a tap opens the full image. A null bitmap shows an alert and adds nothing.
   */
  public void SetImageView(Bitmap bitmap, String path) {
    Logger.exceptionLog("control coming in function SetImageView");
    ImageView imageView = new ImageView(myContext);

    // To solve the issue of corpping image if it is square by cropping it to center of square
    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
            (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    int height = 150;
    int gravity = Gravity.CENTER;
    int marginLeft = 5, marginTop = 0, marginRight = 0, marginBottom = 0;

    layoutParams.height = height;
    layoutParams.width = height;
    layoutParams.gravity = gravity;
    // Left margin works out to 5 + 5 = 10 px; the other margins are 0.
    layoutParams.setMargins(marginLeft + 5, marginTop,
            marginRight, marginBottom);
    imageView.setLayoutParams(layoutParams);
    // Captured now, so the long-press delete later acts on this thumbnail's own question and
    // layout.
    QuestionsData selectedQuestion = pSelectedQuestion;
    if (bitmap != null) {
      ExifInterface exif = null;

      try {
        exif = new ExifInterface(path);
      } catch (IOException e) {
        Logger.exceptionLog("SetImageView: IOException", e);
      }
      exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

      imageView.setImageBitmap(bitmap);
      final LinearLayout tempLinearLayout = tempImageLayout;
      imageView.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          showcustommsgYesNo(path, tempLinearLayout, selectedQuestion);
          return false;
        }
      });

      imageView.setOnClickListener(v -> {
        Intent intent = FullImageActivity.getIntent(myContext, path);
        ((BaseActivity) getLifecycleActivity()).startActivityForResult(intent, 13, (requestCode, resultCode, data) -> { logd("FullImageActivity result"); });
      });

      tempImageLayout.setVisibility(View.VISIBLE);
      tempImageLayout.addView(imageView);
      Logger.exceptionLog("control go out successfully from function SetImageView");
    } else {
      NoImageDataDialog();
    }
  }


  private void NoImageDataDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
    builder.setTitle("Alert");
    builder.setMessage("There is no image data.");
    builder.setCancelable(false);
    builder.setIcon(R.drawable.alert_notification_warning);
    builder.setPositiveButton(context.getString(R.string.id_ok),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
              }
            });
    builder.setCancelable(false);
    AlertDialog alertList = builder.create();
    alertList.show();
  }

  public void showcustommsgYesNo(String cImagePathToRead, LinearLayout tempImageLayout, QuestionsData tempSelectedQuestion) {
    AlertDialog.Builder builder1 = new AlertDialog.Builder(myContext);
    builder1.setMessage(getString(R.string.id_do_you_want_delete_this_picture)).setCancelable(false).setPositiveButton("Delete", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        // Restores the question the thumbnail was created for, so the delete edits that question's
        // list even if another question is selected now. pSelectedQuestion keeps this value
        // afterwards.
        pSelectedQuestion = tempSelectedQuestion;
        deleteSavedImage(cImagePathToRead, tempImageLayout);
      }
    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
      }
    });
    AlertDialog alert = builder1.create();
    alert.show();
  }

  private LinearLayout tempImageLayout;
  /**
   * For a queued report nothing is deleted; only the queued-report message is shown. Otherwise the
   * file is deleted first, and the name leaves the answer list only if that succeeded, so the list
   * never drops a name whose file is still on disk.
   */
  void deleteSavedImage(String cImagePathToRead, LinearLayout tempImageLayout) {
    // Delete image from queue directory and reportData Directory
    // Need to Delete image only from queued directory if the report is already added
    if (bIsReportQueuedBefore == true) {
      updateQueuedReportMessage();
    }
    else if (pSelectedQuestion != null) {
      try {
        JSONArray itemsArray = pSelectedQuestion.pAnswersDictionary.getJSONArray("images");
        // Remove image from report data directory and queue directory
        // Only image name is stored in answer imgDictionary of question
        String imageName = CommonMethods.getFileName(cImagePathToRead);
        if (deleteImageFromDirectory(imageName)) {
          bIsAnyChangeInReportAnswers = true;
          // Remove the name of image from answer dictionary of question
          ArrayList<String> multiSelectedOptionsList = new ArrayList<String>();
          int len = itemsArray.length();
          for (int i = 0; i < len; i++) {
            try {
              String optionText = itemsArray.get(i).toString();
              // Drops every entry that matches the name, ignoring case, not just the first one.
              if (!optionText.equalsIgnoreCase(imageName)) {
                multiSelectedOptionsList.add(optionText);
              }
            } catch (Exception e) {
              Logger.exceptionLog("multiSelectedOptionsHasChanged: ", e);
            }
          }
          pSelectedQuestion.pAnswersDictionary.put("images", new JSONArray(multiSelectedOptionsList));

          saveReportsDictionaryIfAnyChange(false);
          // Rebuilds all thumbnails from the updated list rather than removing the single view.
          loadSavedImages(tempImageLayout);
        }
      } catch (Exception e) {
        Logger.exceptionLog("multiSelectedOptionsHasChanged: ", e);
      }
    }
  }

  /**
   * A missing file counts as success, so the caller still drops the image name from the answers.
   * The queue copy is looked for only after the data-directory copy is deleted, under action_ plus
   * the stripped report name.
   */
  boolean deleteImageFromDirectory(String imageName) {
    boolean removeImageSuccess = true;

    String imagePathToRemove = CommonMethods.getReportImageDirPath(myContext) + File.separator + imageName;

    File file = new File(imagePathToRemove);
    if (file.exists()) {
      boolean deleted = file.delete();
      if (deleted == false) {
        removeImageSuccess = false;
        Log.e(CommonMethods.TAG, "Failed to delete image (" + imageName + ") from data directory");
      } else {
        // Remove image in reportActionQueueDir
        // else in queue dir image is stored as action_(reportName)/(imageName)
        String pReportNameOnly = CommonMethods.stripExtension(SelectedReportHeaderData.pReportName);
        String reportActionQueuePath = CommonMethods.getReportQueueDirPath(myContext);
        String actionDirectoryName = "action_" + pReportNameOnly;
        String actionSubdirectory = reportActionQueuePath + File.separator + actionDirectoryName;
        String fromImagePathToRead = actionSubdirectory + File.separator + imageName;
        File fromImageForAction = new File(fromImagePathToRead);
        if (fromImageForAction.exists()) {

          deleted = fromImageForAction.delete();
          if (deleted == false) {
            removeImageSuccess = false;
            Log.e(CommonMethods.TAG, "Failed to delete image (" + imageName + ") from queue directory");
          }
        }
      }
    }

    return removeImageSuccess;

  }

  /**
   * A queued report is not modified. Otherwise the change flag is set before saving, and the
   * question's validation failure is cleared because it now has an image.
   */
  void photoUpdatedInTableViewCell(String imageName) {
    if (bIsReportQueuedBefore == true) {
      updateQueuedReportMessage();
    } else {
      bIsAnyChangeInReportAnswers = true;
      // Add new image name as answer for the question
      // Since it is multivalue option, have to add new answer to existing array
      if (pSelectedQuestion != null) {
        pSelectedQuestion.bIsValidationFailed = false;

        if (pSelectedQuestion.pAnswersDictionary != null) {
          try {
            JSONArray itemsArray = pSelectedQuestion.pAnswersDictionary.getJSONArray("images");
            if (itemsArray != null) {
              ArrayList<String> multiSelectedOptionsList = new ArrayList<String>();
              int len = itemsArray.length();
              for (int i = 0; i < len; i++) {
                // Existing names are copied and the new one is appended last, matching thumbnail
                // order. Duplicates are not filtered.
                multiSelectedOptionsList.add(itemsArray.get(i).toString());
              }
              multiSelectedOptionsList.add(imageName);
              pSelectedQuestion.pAnswersDictionary.put("images", new JSONArray(multiSelectedOptionsList));
            } else {
              ArrayList<String> multiSelectedOptionsList = new ArrayList<String>();
              multiSelectedOptionsList.add(imageName);
              pSelectedQuestion.pAnswersDictionary.put("images", new JSONArray(multiSelectedOptionsList));
            }
          } catch (Exception e) {
            Logger.exceptionLog("multiSelectedOptionsHasChanged: ", e);
          }

        }
      }

      saveReportsDictionaryIfAnyChange(false);
    }
  }


  /**
   * Tries at most 1000 names, numbered 0 to 999. For a stripped report name R and SelectedIndex 2,
   * the first free one of R_2_0.jpg, R_2_1.jpg and so on is used. Returns "" when all are taken or
   * no report header is selected. The name is only checked, not reserved, until a file is written
   * there.
   */
  String getUniqueImageNamePath() {
    String cImagePath = "";

    if (SelectedReportHeaderData != null) {
      String pReportNameWithoutExtension = CommonMethods.stripExtension(SelectedReportHeaderData.pReportName);
      String directory = CommonMethods.getReportImageDirPath(myContext);
      // Making unique name for the images by appending selected index and image index
      int nImageName = 0;
      String cFileName;
      while (nImageName < 1000) {
        cFileName = pReportNameWithoutExtension + "_" + SelectedIndex + "_" + nImageName + ".jpg";
        cImagePath = directory + File.separator + cFileName;
        // Checking whether there is already file with this name
        File f = new File(cImagePath);
        if (f.exists()) {
          // get a new name
          nImageName = nImageName + 1;
        } else {
          break;
        }
      }
      // No free name found
      if (nImageName >= 1000) {
        cImagePath = "";
      }
    }

    return cImagePath;
  }


  /**
   * Depth-first walk: recursion into children, iteration over pNext siblings. It visits every node
   * but changes none. Stack depth grows with nesting depth.
   */
  void cleanReportsTree(QuestionsData pParentNode) {
    QuestionsData pQuestion = pParentNode;

    while (pQuestion != null) {
      // If Children exist, walk through them as well
      if (pQuestion.pChildObject != null) {
        cleanReportsTree(pQuestion.pChildObject);
      }
      pQuestion = pQuestion.pNext;
    }
  }

  /**
   * Files are removed before the list is touched. The change flag is cleared so the deleted report
   * is not saved again. The list is then rebuilt from disk and the activity result is set to OK.
   */
  void proceedToDeleteReport() {

    deleteAlreadyQueuedDirectory();
    deleteQueuedReport();
    deleteReportFormDataDirectory();

    // Remove the report from the list and reload the reports
    itemsList.remove(SelectedIndex);
    bIsAnyChangeInReportAnswers = false;
    toast("Report is Deleted");
    itemsList.clear();
    getReportsData();
    generateReportGroups();
    ((BaseActivity)context).setResultOK();
  }

  void deleteQueuedReport() {
    // pReportName is stored without the .json extension, which is appended here.
    String pathToReport = CommonMethods.getReportQueueDirPath(myContext) + File.separator + pReportName + "." + "json";

    boolean deleted = CommonMethods.deleteFile(pathToReport);
    if (deleted == false) {
      Log.e(CommonMethods.TAG, "deleteQueuedReport: Failed to delete queued report " + pReportName + ") in queued directory ");
    }
  }

  void deleteReportFormDataDirectory() {
    String pathToDataReport = CommonMethods.getReportDataDirPath(myContext) + File.separator + pReportName + "." + "json";

    boolean deleted = CommonMethods.deleteFile(pathToDataReport);
    if (deleted == false) {
      Log.e(CommonMethods.TAG, "deleteReportFormDataDirectory: Failed to delete report " + pReportName + ") in data directory ");
    }

    // Also need to remove images of the report in queue and report data directories
    QuestionsData pRootQuestion = this.pRootQuestion;
    // Image files are removed only when the root question has children.
    if (pRootQuestion != null) {
      if (pRootQuestion.pChildObject != null) {
        deleteImagesOfReportFromTree(this.pRootQuestion.pChildObject, pReportsDictionary);
      }
    }

  }

}
