/*
 * Runs a chain of sync stages with a server on a shared background executor. It first sends queued
 * actions and then queued reports, uploading each listed .jpg before the JSON and putting the
 * returned image IDs into it. It then downloads templates, actions and reports and removes local
 * files the server no longer lists or marks deleted. sendReciveFunctionStart checks the network
 * and starts the chain. Each of the first four stage tasks ends by calling a proceedTo method,
 * which checks bIsInvalidUser and either queues the next stage or stops. The HTTP helpers write
 * the last status into the shared nStatusCode field, which the stage loops read right after a
 * helper returns to sort its failure, and the chain reports through callBack: false from a gate
 * after eUnathorized, true after the archived-template cleanup.
 */
package com.torteno.updatedDesign.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.torteno.CommonMethods;
import com.torteno.HttpRequest;
import com.torteno.MyPreferences;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance carries the state of a run in its fields, while the executor and
 * isServiceInProgress are static and shared by every instance. Stages follow one another because
 * each stage task queues the next one as its last step, so the fields are read and written by the
 * executor's tasks in turn. The helpers communicate through fields rather than return values:
 * nStatusCode for the last HTTP code, csTitleLabel for the outcome text and bIsInvalidUser for an
 * account failure.
 */
public class SendReciveFun {

    private final Context context;
    private final MyPreferences myPreferences;
    /**
     * nStatusCode holds the code of the latest request made by any helper. Callers read it right
     * after a helper returns false, so it is the code of that helper's last request, not
     * necessarily its first. The image and size counters are progress figures: the send stages
     * zero them before gathering totals and again when they end, and in between they are only
     * added to.
     */
    private int nStatusCode, nUploadedImageCount, nTotalImageCount, nTotalSize;
    private final SharedPreferences app_preferences;
    /**
     * Capacity 30. With a ThreadPoolExecutor, threads beyond the core thread start only once this
     * queue is full, and a submit that finds the queue full and all 16 threads busy is rejected
     * with RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> netCalls = new ArrayBlockingQueue<Runnable>(30);
    /**
     * Core size 1, so queued tasks normally run one at a time on a single thread. Extra threads
     * created under load end after 10 idle minutes. Being static, the pool is shared by the stages
     * of every instance.
     */
    private static final ThreadPoolExecutor netRequests = new ThreadPoolExecutor(1, 16, 10, TimeUnit.MINUTES, netCalls);
    private static final String TAG = "SendReciveFun ";
    /**
     * Assigned only in sendReciveFunctionStart, as a wrapper that also clears isServiceInProgress.
     * The gates and deletTemplatesWithStatusOfArchived call it, so a stage method run before any
     * start reaches a null callBack and throws NullPointerException there.
     */
    private CallBack callBack;
    /**
     * One HttpRequest per instance makes every GET and PUT here. Each helper copies the response
     * code into nStatusCode before it reads the body.
     */
    private final HttpRequest http;
    /**
     * Static, so it is shared by every instance. It is set true when a run is accepted and set
     * false once the run reports its end through callBack, completed or failed.
     */
    public static boolean isServiceInProgress = false;

    /**
     * Bytes counted as uploaded in the current send stage. It is added to after each uploaded
     * image and each posted JSON, and zeroed with the other counters.
     */
    private long nUploadedSize;
    /**
     * Loaded from the loginkey preference in the constructor, then overwritten in getTemplates
     * with the since value, which is what goes into the template URL.
     */
    String csLoginKey = "";
    /**
     * Outcome text that each stage and helper overwrites; the last write wins. Its value is passed
     * to the template title hook at the end of getTemplates.
     */
    private String csLoginSecret = "", csTitleLabel = "";
    /**
     * Starts empty, so its comparisons with "0" are false until getTemplates stores the
     * X-TorteNo-UpTo header. OkHttp returns null for a missing header, so it can also become null.
     */
    private String upTo = "";
    /**
     * Number of entries picked for download in the last template, report and action list.
     * totalReports is the number of queued .json files in the report send stage.
     */
    private int templateArraySize = 0, reportArraySize = 0, actionArraySize = 0;
    private long totalReports = 0L;
    /**
     * bIsInvalidUser is set by any stage that meets eUnathorized or ePaymentRequired, and every
     * gate checks it. isAllImageUploaded is set true before each queued report and cleared when
     * one of its images fails; postReportsJsonFromPath reads it to decide whether local copies go.
     */
    private boolean bIsInvalidUser = false, isAllImageUploaded = true, isAllReportsUploadedSuccessfully = true;
    /**
     * Files of every image entry met while walking the current report's answers, .jpg or not; it
     * is emptied and replaced before each report is posted.
     */
    private ArrayList<File> PreviousReportImages = new ArrayList<File>();

    /**
     * Countdowns: set to the number of picked templates or reports, then lowered by one for each
     * eSuccess answer. A value above 0 after the fetch loop means some fetches did not answer
     * eSuccess.
     */
    private int DownloadTempleteCount = 0, DownloadReportCount = 0;

    /**
     * Builds the per-run helpers from the context. No stage starts here; sendReciveFunctionStart
     * does that.
     */
    public SendReciveFun(Context context) {
        this.context = context;
        myPreferences = new MyPreferences(context);

        app_preferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        // getString gives null for a missing key, so both fields become null on a device with no
        // stored login, replacing the empty initial values.
        csLoginKey = app_preferences.getString("loginkey", null);
        csLoginSecret = app_preferences.getString("loginsecret", null);

        // A new HttpRequest per instance, and the static okhttpclient setup is called again with
        // this context each time an instance is built.
        http = new HttpRequest();
        HttpRequest.okhttpclient(context);

    }

    /**
     * Opens the URL with HttpURLConnection and decodes the body straight into a Bitmap. It blocks
     * on the network, so on Android it throws NetworkOnMainThreadException on the main thread. A
     * malformed URL or any other IOException gives null. The status code is not checked;
     * getInputStream throws an IOException for error codes, so those give null too. BitmapFactory
     * returns null when the bytes do not decode.
     */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            java.net.URL url = new java.net.URL(src);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            // The whole decode reads from this stream; nothing here closes the stream or the
            // connection.
            InputStream input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            Logger.exceptionLog("getBitmapFromURL: ", e);
            return null;
        }
    }

    /**
     * Entry point. It decides whether the network may be used, installs the callback wrapper and,
     * on a usable connection, hands off to the first stage, which runs on the executor.
     * synchronized only serializes this setup on one instance: the method returns before the
     * stages run, and it does not read isServiceInProgress.
     */
    public synchronized void sendReciveFunctionStart(CallBack callBack) {
        Logger.errorLog(TAG + " sendReciveFunctionStart starting", true);

        boolean isAllowed = false;

        // A local MyPreferences that shadows the field of the same name; it is used only for the
        // gate below.
        MyPreferences myPreferences = new MyPreferences(context);
        // Allowed on Wi-Fi, or on mobile data when RESTRICT_MOBILEDATA is off. Example: no Wi-Fi,
        // mobile data up, restriction on: isAllowed becomes true, then false, and the method
        // returns.
        isAllowed = CommonMethods.checkWifiService(context);
        if (!isAllowed) {
            isAllowed = CommonMethods.check3GService(context);
            if (isAllowed) {
                isAllowed = !myPreferences.getRESTRICT_MOBILEDATA();
            }
        }

        // Returning here leaves callBack as it was and isServiceInProgress unchanged, and the
        // caller's callback is not called for this request.
        if (!isAllowed) {
            Log.d(TAG, "sendReciveFunctionStart: stopped due to unavailable serveice");
            return;
        }

        // The 401 checks between the stages call callBack, and it is assigned only here, after the
        // network checks pass. Whichever way the run ends, it is over once reported: the flag is
        // cleared after callBack runs, so isServiceInProgress still reads true inside it.
        this.callBack = isCompleted -> {
            callBack.onJobCompleted(isCompleted);
            isServiceInProgress = false;
        };

        Log.d(TAG, "sendReciveFunctionStart service started now ");

        isServiceInProgress = true;
        // Start each run assuming all images upload; getAllReportsToSend also resets this before
        // every report.
        isAllImageUploaded = true;

        // A second check, through isNetworkConnected, chooses between starting the stages and only
        // logging. The Wi-Fi and mobile-data tests inside repeat the gate above because the
        // network can change between the two checks.
        boolean status = CommonMethods.isNetworkConnected(context);
        if (status) {

            SharedPreferences app_PREFERENCES = PreferenceManager.getDefaultSharedPreferences(context);

            boolean isWifi = CommonMethods.checkWifiService(context);

            if (isWifi) {
                // commit writes the flag synchronously, so it is stored before the first stage is
                // queued.
                SharedPreferences.Editor editor = app_PREFERENCES.edit();
                editor.putString("sendreceivedused", "YES");
                editor.commit();
                // Wi-Fi path. The mobile-data path below starts the same chain only when the
                // restriction is off.
                proceedToSendActions();
            } else {
                // Check for valid network for data transfer
                boolean isMobileData = CommonMethods.check3GService(context);
                // Reached without Wi-Fi; mobile data starts the chain only when
                // RESTRICT_MOBILEDATA is off.
                if (isMobileData) {
                    boolean isAllowedToUseMobileData = !this.myPreferences
                            .getRESTRICT_MOBILEDATA();
                    if (isAllowedToUseMobileData) {
                        proceedToSendActions();
                    } else {
                        // Restricted mobile data: a message is shown and no stage starts.
                        CommonMethods.showCutomMessage(
                                CommonMethods.RESTRICTED_NETWORK,
                                CommonMethods.RESTRICTED_NETWORK_MSG, context);
                    }
                } else {
                    // Invalid network for data transfer
                    CommonMethods.showCutomMessage(
                            CommonMethods.CELLULAR_NETWORK,
                            CommonMethods.CELLULAR_NETWORK_MSG, context);
                }

            }
        } else {
            // Not connected: only log lines are written, since toast only writes to the log.
            Logger.errorLog(TAG + " sendReciveFunctionStart no internet", true);
            toast("No connection to the internet");
        }


    }

    /**
     * Entry of the first stage; it adds only a log line before getAllActionsToSend.
     */
    void proceedToSendActions() {
        Logger.errorLog(TAG + " proceedToSendActions", true);
        getAllActionsToSend();
    }

    /**
     * Stage 1, run on the executor: sends every queued action_*.json from the report queue folder
     * and sorts each failure by nStatusCode. It then sets csTitleLabel and moves on to
     * proceedToSendReports whatever happened, including when an exception ended the loop early.
     */
    void getAllActionsToSend() {
        Logger.errorLog(TAG + " getAllActionsToSend start", true);
        netRequests.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String localReportFolder = CommonMethods.getReportQueueDirPath(context);
                    File localQueueDir = new File(localReportFolder);
                    // File.list returns null when the folder is missing or is not a directory. The
                    // for-each then throws NullPointerException, which the catch below turns into
                    // the "Failed to get reports" label, and the chain still continues.
                    String[] allFiles = localQueueDir.list();

                    ArrayList<String> actionJsonFiles = new ArrayList<String>();
                    for (String file : allFiles) {

                        // Only action json files need to be filtered
                        if (file.startsWith("action_") && file.endsWith(".json")) {
                            actionJsonFiles.add(file);
                        }
                    }
                    // The counters are zeroed before totals are gathered because the fields still
                    // hold values from an earlier stage or run.
                    nTotalSize = 0;
                    nUploadedSize = 0;
                    nTotalImageCount = 0;
                    nUploadedImageCount = 0;

                    // Collect all for total progress
                    for (int index = 0; index < actionJsonFiles.size(); index++) {
                        String filename = actionJsonFiles.get(index);
                        String pJsonfilePath = localReportFolder + File.separator + filename;
                        // nTotalSize is an int and the helper returns long, so += narrows silently
                        // and totals above 2147483647 bytes wrap. This pass also adds each image
                        // found to nTotalImageCount.
                        nTotalSize += getTotalFileSizeOfReportAtPath(pJsonfilePath);
                    }

                    int nFailedCount = 0;
                    boolean bJsonPostStatus = false;
                    for (int index = 0; index < actionJsonFiles.size(); index++) {
                        String filename = actionJsonFiles.get(index);
                        String pJsonfilePath = localReportFolder + File.separator + filename;
                        // postActionJsonFromPath leaves nStatusCode at the code of its last
                        // request, image or JSON, and that is the code the branches below sort.
                        bJsonPostStatus = postActionJsonFromPath(pJsonfilePath);
                        if (bJsonPostStatus) {
                            continue;
                        } else {
                            // eUnathorized stops the loop at once. Files not yet tried stay in the
                            // queue for a later run, and the gate after this stage ends the run
                            // with false.
                            if (nStatusCode == CommonMethods.Network_Status_Codes.eUnathorized
                                    .getData()) {
                                bIsInvalidUser = true;
                                nFailedCount++;
                                break;
                            } else if (nStatusCode == CommonMethods.Network_Status_Codes.ePaymentRequired
                                    .getData()) {
                                // ePaymentRequired marks the user invalid but lets the loop go on,
                                // so the message is shown once for each file that fails this way.
                                bIsInvalidUser = true;
                                nFailedCount++;
                                CommonMethods
                                        .showCutomMessage(
                                                "Report Error",
                                                CommonMethods.PAYMENT_DUE_MSG,
                                                context);
                            } else if (nStatusCode == CommonMethods.Network_Status_Codes.eBadRequest
                                    .getData()
                                    || nStatusCode == CommonMethods.Network_Status_Codes.eServerError
                                    .getData()) {
                                nFailedCount++;
                                CommonMethods
                                        .showCutomMessage(
                                                "Report Error",
                                                CommonMethods.SERVER_ERROR_MSG,
                                                context);
                            } else if (nStatusCode != CommonMethods.Network_Status_Codes.eSuccess.getData()) {
                                nFailedCount++;
                            }
                        }
                    }

                    // Example: 3 files where the second answers eServerError gives nFailedCount 1
                    // and "Actions failed to send". With no action files the label is "No actions
                    // to update". bIsInvalidUser takes priority over both, and it is not reset at
                    // the start of this stage.
                    if (bIsInvalidUser) {
                        csTitleLabel = "Unathorized access to send actions";
                    } else if (nFailedCount > 0) {
                        csTitleLabel = "Actions failed to send";
                    } else if (actionJsonFiles.size() > 0) {
                        csTitleLabel = "All actions are updated";
                    } else {
                        csTitleLabel = "No actions to update";
                    }
                } catch (Exception e) {
                    Logger.exceptionLog("run 5  : exception is = ", e);
                    csTitleLabel = "Failed to get reports";
                }

                // Zeroed again after the stage, on both the normal and the exception path, so the
                // report stage starts from clean counters.
                nTotalSize = 0;
                nUploadedSize = 0;
                nTotalImageCount = 0;
                nUploadedImageCount = 0;

                updateSendActionsProgressBar(1);
                // Called from inside this task, so the next stage is queued while this one is
                // still finishing.
                proceedToSendReports();
            }
        });
    }

    /**
     * Sends one queued action: uploads its images, sends the JSON with the image IDs, and after a
     * successful send removes the JSON, its images and the related folders. Returns true only when
     * the send succeeded. A file that does not read as JSON gives false with no request, and
     * nStatusCode keeps whatever an earlier request left there.
     */
    boolean postActionJsonFromPath(String pJsonfilePath) {
        boolean bStatus = false;
        JSONObject localActionsJson = CommonMethods
                .readJasonFromFile(pJsonfilePath);

        if (localActionsJson != null) {
            // The path with its extension stripped by CommonMethods.stripExtension is the folder
            // the action's image files are read from.
            String pActiondirPath = CommonMethods
                    .stripExtension(pJsonfilePath);
            boolean bImageUploadStatus = uploadImagesOfActionsJsonDic(
                    localActionsJson, pActiondirPath);
            // On image failure the method returns false without sending the JSON, and the file on
            // disk is not rewritten here.
            if (!bImageUploadStatus) {
                Log.e(CommonMethods.TAG,
                        "Failed to upload action images of dictionary ("
                                + pActiondirPath + ")");
            } else {
                // Convert dictionary object for online json data with image ID
                // Use dictionary object directly to write to server
                String pActionsJson = localActionsJson.toString();

                try {
                    // Post images successfully to server
                    // Now post action (answered report) json to server
                    String uri = localActionsJson.getString("_uri");
                    if (uri == null || uri.length() <= 0) {
                        uri = "app/action.json";
                    }
                    boolean bPutStatus = putActionDataToServer(pActionsJson, uri);
                    if (bPutStatus) {
                        // Remove images from directory
                        JSONArray reportPhotosArray = localActionsJson
                                .getJSONArray("images");
                        // Filter only valid report related file names
                        ArrayList<String> imageFileNames = new ArrayList<String>();
                        if (reportPhotosArray != null) {
                            int len = reportPhotosArray.length();
                            for (int i = 0; i < len; i++) {
                                String pFileName = reportPhotosArray.get(i)
                                        .toString();
                                imageFileNames.add(pFileName);
                            }
                        }
                        // Each name in images is deleted from both the action's queue folder and
                        // the report image folder. The names come from the array as
                        // uploadImagesOfActionsJsonDic left it, and a failed delete is only
                        // logged.
                        if (imageFileNames.size() > 0) {
                            for (int i = 0; i < imageFileNames.size(); i++) {
                                String pFileName = imageFileNames.get(i);
                                String pImageFileName = pActiondirPath + File.separator + pFileName;
                                boolean bDeleteFileStatus = CommonMethods.deleteFile(pImageFileName);
                                if (!bDeleteFileStatus) {
                                    Log.e(CommonMethods.TAG, "Failed to remove action image in queue directory");
                                }
                                pImageFileName = CommonMethods.getReportImageDirPath(context) + File.separator + pFileName;
                                bDeleteFileStatus = CommonMethods.deleteFile(pImageFileName);
                                if (!bDeleteFileStatus) {
                                    Log.e(CommonMethods.TAG, "Failed to remove action image in report directory");
                                }
                            }
                        }

                        // Counted before the JSON file is deleted below, so its size can still be
                        // read.
                        nUploadedSize += CommonMethods.getFileSize(pJsonfilePath);

                        // Remove report json from directory
                        if (!CommonMethods.deleteFile(pJsonfilePath)) {
                            Log.e(CommonMethods.TAG,
                                    "Failed to remove action ("
                                            + CommonMethods
                                            .getFileName(pJsonfilePath)
                                            + ") in queue directory");
                        }
                        // Remove image directory from queue
                        File actionFolderDir = new File(pActiondirPath);
                        if (actionFolderDir.exists()
                                && actionFolderDir.isDirectory()
                                && CommonMethods.deleteRootFolder(actionFolderDir)) {
                            Log.e(CommonMethods.TAG,
                                    "Failed to remove action image directory ("
                                            + pActiondirPath + ")");
                        }

                        // Remove data folder and file
                        String dataDir = CommonMethods
                                .getActionDataDirPath(context);
                        String pJsonFileName = CommonMethods.getFileName(pJsonfilePath);

                        // Example: action_42.json gives index 0 and the data name 42.json, so
                        // dataDir/42.json is removed if it is a directory. The names
                        // getAllActionsToSend passes in start with action_, so index is 0 for
                        // them.
                        int index = pJsonFileName.indexOf("action_");
                        String pDataFileName = index >= 0 ? pJsonFileName.substring(index + "action_".length()) : "";

                        String datadirPath = dataDir + File.separator + pDataFileName;
                        File dataFolderDir = new File(datadirPath);
                        if (dataFolderDir.exists() && dataFolderDir.isDirectory()
                                && CommonMethods.deleteRootFolder(dataFolderDir)) {
                            Log.e(CommonMethods.TAG,
                                    "Failed to remove action ("
                                            + pJsonFileName
                                            + ") in Data directoty");
                        }
                    }
                    // Only the send result decides the return; failed deletes above are logged and
                    // do not change it. On false the object is written back with its image IDs, so
                    // a later run skips images already uploaded, because only entries ending in
                    // .jpg are uploaded again.
                    bStatus = bPutStatus;
                } catch (JSONException e) {
                    Logger.exceptionLog("postActionJsonFromPath: exception is  ", e);
                }

                // If status is failure the write dictionary as json data to
                // file
                if (!bStatus) {
                    // Write Jason with image ID to resume service
                    CommonMethods.wirteJasonInFile(pJsonfilePath,
                            localActionsJson);
                }
            }
        }
        return bStatus;
    }

    /**
     * Returns true only for HTTP eSuccess with a JSON body whose success is true. A body without
     * success throws JSONException and returns false. On 401 the caller's loop and
     * proceedToSendReports read nStatusCode afterwards, and the latter reports the failure.
     * File.separator is "/" on Android, so the URL is base_url/urlString.
     */
    boolean putActionDataToServer(String pActionsJson, String urlString) {
        boolean bStatus = false;
        String csUploadError = "";
        try {

            String csUploadResult = "";


            // Operation result Compose
            String url = CommonMethods.base_url + File.separator + urlString;
            Response response = http.putJasonData(url, pActionsJson, context);

            Logger.errorLog("putActionDataToServer: url = " + url + "\n jsonString = " + pActionsJson, true);

            // Stored before the body is read, so the caller can sort the code even when parsing
            // the body throws later.
            nStatusCode = response.code();
            Logger.errorLog("putJasonData: url = " + url + " respnse code = " + nStatusCode, true);


            if (nStatusCode == CommonMethods.Network_Status_Codes.eSuccess
                    .getData()) {

                // ResponseBody.string reads the whole body into memory, and a body can be read
                // only once.
                csUploadResult = response.body().string();
                System.out.println(csUploadResult);
                Logger.errorLog("putJasonData: url = " + url + " respnse = " + csUploadResult, true);

                // A body that is not a JSON object, such as an array or plain text, throws
                // JSONException and leaves bStatus false. "{}" parses but has length 0, so it
                // reaches the else branch.
                JSONObject jObjResult = new JSONObject(csUploadResult);
                if (jObjResult != null && jObjResult.length() > 0) {
                    Log.e(CommonMethods.TAG,
                            "Lenght putActionDataToServer = "
                                    + jObjResult.length());
                    bStatus = jObjResult.getBoolean("success");
                } else {
                    csUploadError = "ActionJson Error: Response not received";
                    Log.e(CommonMethods.TAG, csUploadError);
                }


            }
        } catch (JSONException e) {
            Logger.exceptionLog("putActionDataToServer: exception is  ", e);
        } catch (Exception e) {
            Logger.exceptionLog("putActionDataToServer  : exception is = ", e);
            // Only non-JSON exceptions, such as a failed request, change the title here; the
            // JSONException branch above leaves it.
            csTitleLabel = "ActionJson Error: Response boolean not received";
        }
        return bStatus;
    }

    /**
     * Uploads each .jpg listed under images from the action folder. Each uploaded file is deleted
     * from that folder and from the report image folder, and its entry is replaced with the
     * returned ID. Entries not ending in .jpg, such as IDs written back by an earlier run, pass
     * through unchanged. Returns true when every .jpg uploads, including when there are none; the
     * first failure stops the loop and returns false.
     */
    boolean uploadImagesOfActionsJsonDic(JSONObject localActionsJson,
                                         String pActiondirPath) {
        boolean bStatus = false;
        try {
            // getJSONArray throws when images is missing or is not an array, so such an action
            // returns false before any upload.
            JSONArray reportPhotosArray = localActionsJson
                    .getJSONArray("images");
            // Filter only valid report related file names
            ArrayList<String> imageFileNames = new ArrayList<String>();
            if (reportPhotosArray != null) {
                int len = reportPhotosArray.length();
                for (int i = 0; i < len; i++) {
                    String pFileName = reportPhotosArray.get(i).toString();
                    imageFileNames.add(pFileName);
                }
            }
            // Set true before the loop, so an empty images array counts as success.
            bStatus = true;
            if (imageFileNames.size() > 0) {

                for (int index = 0; index < imageFileNames.size(); index++) {
                    String pFileName = imageFileNames.get(index);
                    String pImageFileName = pActiondirPath + File.separator + pFileName;
                    Log.e("Uploading Image",pImageFileName);
                    if (pFileName.endsWith(".jpg")) {
                        // Upload image to server to get image id
                        String pImageID = getImageIDAfterPUTToServer(pImageFileName);
                        bStatus = pImageID != null && pImageID.length() > 0;
                        if (bStatus) {
                            // Remove image from report images directory
                            nUploadedSize += CommonMethods
                                    .getFileSize(pImageFileName);
                            nUploadedImageCount++;

                            boolean bDeleteFileStatus = CommonMethods
                                    .deleteFile(pImageFileName);
                            if (!bDeleteFileStatus) {
                                Log.e(CommonMethods.TAG, "Failed to remove action image in queue directory");
                            }

                            pImageFileName = CommonMethods.getReportImageDirPath(context)
                                    + File.separator + pFileName;
                            bDeleteFileStatus = CommonMethods.deleteFile(pImageFileName);
                            if (!bDeleteFileStatus) {
                                Log.e(CommonMethods.TAG, "Failed to remove action image in report directory");
                            }
                            // Alter photos array for current image with image
                            // ID
                            imageFileNames.remove(index);
                            // Replacing in place keeps the list's size and order, so index stays
                            // on the next entry. Example: [a.jpg, b.jpg] with IDs x and y becomes
                            // [x, y].
                            imageFileNames.add(index, pImageID);
                        } else {
                            // Break this loop to report regarding to upload
                            // failure of image
                            Log.e(CommonMethods.TAG, "Action Failed to upload action image "
                                    + pFileName);
                            // The array is still written back after the break, so [a.jpg, b.jpg]
                            // where only a.jpg uploads, as x, becomes [x, b.jpg].
                            break;
                        }
                    }
                }
            }
            // The images key is replaced on the caller's own object, so postActionJsonFromPath
            // sends and saves the IDs through the object it passed in.
            JSONArray photosArray = new JSONArray(imageFileNames);
            // Assign photos key for report dictionary
            localActionsJson.put("images", photosArray);
        } catch (JSONException e) {
            bStatus = false;
            Logger.exceptionLog("uploadImagesOfActionsJsonDic: exception is  ", e);
        }
        return bStatus;
    }

    /**
     * Uploads one image file and returns the _id from the server's JSON reply, or an empty string
     * on any failure. Callers treat an empty result as failure and read nStatusCode for the
     * reason. The file's name goes into the URL after /app/upload/.
     */
    String getImageIDAfterPUTToServer(String pImagePath) {

        Log.d(TAG, "getImageIDAfterPUTToServer: ");
        String csImageID = "";
        String csImageUploadError = "";
        try {
            // Upload image with file name
            String uploadImageName = CommonMethods
                    .getFileName(pImagePath);

            File imagesFile = new File(pImagePath);
            // The existence check only logs; a missing file still goes to putData, and what
            // happens then is up to HttpRequest.
            if (imagesFile.exists()) {
                Log.e("finds", "found");
            } else {
                Log.e("finds", "not found image");
            }


            String csImageUploadResult = "";

            // Operation result Compose
            String url = CommonMethods.base_url + "/app/upload/"
                    + uploadImageName;
            Response response = http.putData(url, pImagePath, context);
            Logger.errorLog("getImageIDAfterPUTToServer url = " + url + " pImagePath = " + pImagePath, true);


            // Written for every upload, so after an image failure the caller sorts this request's
            // code.
            nStatusCode = response.code();
            Logger.errorLog("getImageIDAfterPUTToServer: url  = " + url + " nStatusCode = " + nStatusCode, true);

            if (nStatusCode == CommonMethods.Network_Status_Codes.eSuccess
                    .getData()) {

                csImageUploadResult = response.body().string();
                System.out.println(csImageUploadResult);

                Logger.errorLog("csImageUploadResult " + csImageUploadResult, true);
                JSONObject jObjResult = new JSONObject(csImageUploadResult);
                if (jObjResult != null && jObjResult.length() > 0) {
                    // getString throws when _id is missing; the JSONException catch then returns
                    // the empty result without changing the title.
                    csImageID = jObjResult.getString("_id");
                } else {
                    csImageUploadError = "Image Error: Response not received";
                    Log.e(CommonMethods.TAG, csImageUploadError);
                }

            }
        } catch (JSONException e) {
            Logger.exceptionLog("getImageIDAfterPUTToServer: json-exception is  ", e);
        } catch (Exception e) {
            Logger.exceptionLog("getImageIDAfterPUTToServer: exception is  ", e);
            csTitleLabel = "Image Error: Response not received";

        }
        return csImageID;
    }

    /**
     * Gate after the action upload stage, with the same shape as the other gates. With
     * bIsInvalidUser set, eUnathorized in nStatusCode ends the run through callBack with false,
     * while any other code, such as ePaymentRequired, only logs the account message and starts no
     * further stage. Otherwise the report upload stage begins.
     */
    void proceedToSendReports() {
        Logger.errorLog(TAG + " proceedToSendReports started", true);

        if (bIsInvalidUser) {
            if (nStatusCode == CommonMethods.Network_Status_Codes.eUnathorized
                    .getData()) {
                callBack.onJobCompleted(false);

            } else
                toast(CommonMethods.ACCOUNT_EXPIRED_DUE_TO_PAYMENT);
        } else {
            getAllReportsToSend();
        }
    }

    /**
     * Only writes a debug log; no UI is shown, so every message passed here reaches logcat alone.
     */
    private void toast(String msg) {
        Log.d(TAG, "toast: important message " + msg);
    }

    /**
     * Stage 2, run on the executor: sends each queued .json through postReportsJsonFromPath and
     * sorts failures as the action stage does. It then sets the label, zeroes the counters and
     * calls proceedToGetTemplates, also after an exception.
     */
    void getAllReportsToSend() {
        Logger.errorLog(TAG + " getAllReportsToSend started", true);
        Log.d(TAG, "getAllReportsToSend: ");
        netRequests.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String localReportFolder = CommonMethods
                            .getReportQueueDirPath(context);
                    File localQueueDir = new File(localReportFolder);
                    String[] allFiles = localQueueDir.list();

                    // allFiles.length throws NullPointerException when the queue folder is
                    // missing; the catch gives "Failed to get reports" and the chain continues.
                    Log.d("size queued reports", String.valueOf(allFiles.length));
                    ArrayList<String> jsonFile = new ArrayList<String>();
                    for (String file : allFiles) {
                        // Only report json need to be filtered
                        if (file.endsWith(".json")) {
                            jsonFile.add(file);
                        }
                    }

                    nTotalSize = 0;
                    nUploadedSize = 0;
                    nTotalImageCount = 0;
                    nUploadedImageCount = 0;

                    // Collect all for total progress
                    for (int index = 0; index < jsonFile.size(); index++) {
                        String filename = jsonFile.get(index);
                        String pJsonfilePath = localReportFolder
                                + File.separator + filename;
                        nTotalSize += getTotalFileSizeOfReportAtPath(pJsonfilePath);
                    }

                    int nFailedCount = 0;
                    boolean bJsonPostStatus = false;
                    // Total number of queued report files found in this pass, failed or not.
                    totalReports = jsonFile.size();
                    for (int index = 0; index < jsonFile.size(); index++) {
                        String filename = jsonFile.get(index);
                        String pJsonfilePath = localReportFolder
                                + File.separator + filename;
                        // Per-report state is reset before each send, because
                        // postReportsJsonFromPath reads isAllImageUploaded at its end to decide
                        // whether to delete the local copies.
                        isAllImageUploaded = true;
                        PreviousReportImages.clear();
                        PreviousReportImages = new ArrayList<>();
                        bJsonPostStatus = postReportsJsonFromPath(pJsonfilePath);
                        if (bJsonPostStatus) {
                            continue;
                        } else {
                            if (nStatusCode == CommonMethods.Network_Status_Codes.eUnathorized
                                    .getData()) {
                                bIsInvalidUser = true;
                                nFailedCount++;
                                break;
                            } else if (nStatusCode == CommonMethods.Network_Status_Codes.ePaymentRequired
                                    .getData()) {
                                bIsInvalidUser = true;
                                nFailedCount++;
                                CommonMethods
                                        .showCutomMessage(
                                                "Report Error",
                                                CommonMethods.PAYMENT_DUE_MSG,
                                                context);
                            } else if (nStatusCode == CommonMethods.Network_Status_Codes.eBadRequest
                                    .getData()
                                    || nStatusCode == CommonMethods.Network_Status_Codes.eServerError
                                    .getData()) {
                                nFailedCount++;
                                CommonMethods
                                        .showCutomMessage(
                                                "Report Error",
                                                CommonMethods.SERVER_ERROR_MSG,
                                                context);
                            } else if (nStatusCode != CommonMethods.Network_Status_Codes.eSuccess.getData()) {
                                nFailedCount++;
                            }
                        }
                    }

                    // Example: 2 reports both sent gives "All reports are updated"; an
                    // eUnathorized on the first gives "Unathorized access to send reports", the
                    // loop ends, and the gate after this stage reports false.
                    if (bIsInvalidUser) {
                        csTitleLabel = "Unathorized access to send reports";
                    } else if (nFailedCount > 0) {
                        csTitleLabel = "Reports failed to send";
                    } else if (jsonFile.size() > 0) {
                        csTitleLabel = "All reports are updated";
                    } else {
                        csTitleLabel = "No reports to update";
                    }
                } catch (Exception e) {
                    Logger.exceptionLog("run 6+  : exception is = ", e);
                    csTitleLabel = "Failed to get reports";
                }

                nTotalSize = 0;
                nUploadedSize = 0;
                nTotalImageCount = 0;
                nUploadedImageCount = 0;

                updateReportsProgressBar(1);

                // Next stage, queued from inside this task after the progress hook.
                proceedToGetTemplates();
            }
        });
    }

    /**
     * Sends one queued report: uploads the images listed anywhere in its answers, sends the JSON
     * with the IDs and, when everything succeeded, removes every local copy through
     * deleteReportFormDataDirectory. Unlike the action path, uploaded images are not deleted one
     * by one; they go later with the report's queue folder and image files.
     */
    boolean postReportsJsonFromPath(String pJsonfilePath) {
        boolean bStatus = false;
        Log.d("uploading File ", "Check " + pJsonfilePath);
        JSONObject localReportsJson = CommonMethods
                .readJasonFromFile(pJsonfilePath);

        if (localReportsJson != null) {
            // Folder holding this report's images, named like the JSON without its extension.
            String pDirPath = CommonMethods.stripExtension(pJsonfilePath);
            bStatus = uploadImagesOfReportsJsonDic(localReportsJson,
                    pDirPath);

            if (!bStatus) {
                Logger.errorLog("Failed to upload images of dictionary", true);
            } else {
                Logger.errorLog("Upload Image success", true);
                // Convert dictionary object for online json data with image ID
                // Use dictionary object directly to write to server
                String jsonString = localReportsJson.toString();
                try {
                    // Post images successfully to server
                    // Now post report json to server
                    String uri = localReportsJson.getString("_uri");
                    String url = (uri != null && uri.length() > 0) ? uri : "app/report.json";
                    bStatus = putReportDataToServer(jsonString, url);
                    if (bStatus) {
                        nUploadedSize += CommonMethods.getFileSize(uri);
                    }
                } catch (Exception e) {
                    Logger.exceptionLog("postReportsJsonFromPath: ", e);

                    bStatus = false;
                }

                // If status is failure the write dictionary as json data to
                // file
                if (!bStatus) {
                    // Write Jason with image ID to resume service
                    CommonMethods
                            .wirteJasonInFile(pJsonfilePath, localReportsJson);
                }
            }
        } else {
            bStatus = false;
        }

        // isAllImageUploaded is false when any image upload failed. Only with all images uploaded
        // and the send succeeded are the report's data, header, images and queue entries deleted;
        // otherwise isAllReportsUploadedSuccessfully is cleared and the files stay for a retry.
        if (isAllImageUploaded && bStatus) {
            String pReportFileName = CommonMethods
                    .getFileName(pJsonfilePath);
            // The bare file name, such as r7.json, is the key deleteReportFormDataDirectory uses
            // in every folder.
            deleteReportFormDataDirectory(pReportFileName);
        } else {
            isAllReportsUploadedSuccessfully = false;
        }
        return bStatus;
    }

    /**
     * Walks the answers array recursively, uploading each .jpg listed under an answer's images
     * from imageFileNameDirPath and replacing the entry with the returned ID. A Section answer is
     * handled by calling this method on the section itself, which has its own answers array.
     * bStatus starts true, so a report with no images returns true, and the first failed upload
     * ends the walk at every level.
     */
    boolean uploadImagesOfReportsJsonDic(JSONObject localReportsJson,
                                         String imageFileNameDirPath) {
        Log.d(TAG, "uploadImagesOfReportsJsonDic: ");
        boolean bStatus = true;
        try {
            // getJSONArray throws when answers is missing or is not an array, which makes the
            // whole call return false.
            JSONArray answersArray = localReportsJson.getJSONArray("answers");

            // The && bStatus test stops this loop after a failure, including one returned from a
            // nested section.
            for (int node = 0; node < answersArray.length() && bStatus; node++) {
                JSONObject answersDic = answersArray.getJSONObject(node);
                if (answersDic != null) {
                    // getString throws when an answer has no type, which fails the whole report.
                    String pSectionValue = answersDic.getString("type");

                    if (pSectionValue != null
                            && pSectionValue.equalsIgnoreCase("Section")) {
                        JSONArray subAnswersDic = answersDic
                                .getJSONArray("answers");

                        // An empty section is skipped without a recursive call.
                        int len = subAnswersDic.length();
                        if (subAnswersDic != null && len > 0) {
                            // Sections hold nested answers with their own images
                            bStatus = uploadImagesOfReportsJsonDic(answersDic,
                                    imageFileNameDirPath);
                        }
                    } else {

                        // Filter only valid report related file names
                        ArrayList<String> imageFileNames;
                        JSONArray reportPhotosArray = null;
                        // images is optional on answers, unlike on actions: without it the list
                        // stays empty and an empty images array is written back to the answer.
                        if (answersDic.has("images"))
                            reportPhotosArray = answersDic
                                    .getJSONArray("images");
                        imageFileNames = new ArrayList<String>();
                        if (reportPhotosArray != null) {
                            int len = reportPhotosArray.length();
                            for (int i = 0; i < len; i++) {
                                String pFileName = reportPhotosArray.get(i)
                                        .toString();
                                imageFileNames.add(pFileName);
                            }
                        }
                        if (imageFileNames.size() > 0) {

                            for (int index = 0; index < imageFileNames.size(); index++) {
                                String pFileName = imageFileNames.get(index);

                                String pImageFileName = imageFileNameDirPath + File.separator + pFileName;
                                File imagesFile = new File(pImageFileName);
                                // Every listed entry is recorded before the .jpg test, so names
                                // that are already IDs are recorded too.
                                PreviousReportImages.add(imagesFile);
                                if (pFileName.endsWith(".jpg")) {
                                    // Upload image to server to get image id
                                    String pImageID = getImageIDAfterPUTToServer(pImageFileName);
                                    bStatus = pImageID != null && pImageID.length() > 0;
                                    if (bStatus) {
                                        nUploadedSize += CommonMethods.getFileSize(pImageFileName);
                                        nUploadedImageCount++;
                                        // Alter photos array for current image with image
                                        // ID
                                        imageFileNames.remove(index);
                                        imageFileNames.add(index, pImageID);
                                    } else {
                                        // Cleared so postReportsJsonFromPath keeps the local
                                        // files; the false bStatus also stops the loops at every
                                        // level.
                                        isAllImageUploaded = false;
                                        // Break this loop to report regarding to upload
                                        // failure of image
                                        Log.e(CommonMethods.TAG, " Report Failed to upload action image " + pFileName);
                                        break;
                                    }
                                }
                            }
                        }
                        // Written back even after a failure, so the IDs of images uploaded before
                        // it are kept in the answer and saved by the caller.
                        JSONArray photosArray = new JSONArray(imageFileNames);
                        // Assign photos key for report dictionary
                        answersDic.put("images", photosArray);
                    }
                }
            }
        } catch (JSONException e) {
            bStatus = false;
            Logger.exceptionLog("uploadImagesOfReportsJsonDic: json-exception is  ", e);
        }
        return bStatus;
    }

    /**
     * Same success rule as putActionDataToServer: a 200 answer with success true in the body. A
     * 401 is reported by proceedToGetTemplates.
     */
    boolean putReportDataToServer(String jsonString, String urlString) {
        boolean bStatus = false;
        String csUploadError = "";
        try {

            String csUploadResult = "";

            // Operation result Compose
            String url = CommonMethods.base_url + File.separator + urlString;
            Response response = http.putJasonData(url, jsonString, context);
            Logger.errorLog("putReportDataToServer: url = " + url + " jsonString = " + jsonString, true);

            // Set before the body is read, so getAllReportsToSend can sort eUnathorized and the
            // other codes after a false result.
            nStatusCode = response.code();

            Logger.errorLog("putReportDataToServer: url = " + url + " nStatusCode = " + nStatusCode, true);

            if (nStatusCode == CommonMethods.Network_Status_Codes.eSuccess
                    .getData()) {

                csUploadResult = response.body().string();
                System.out.println(csUploadResult);

                Logger.errorLog("putReportDataToServer: url = " + url + " csJasonUploadResult = " + csUploadResult, true);

                JSONObject jObjResult = new JSONObject(csUploadResult);
                if (jObjResult != null && jObjResult.length() > 0) {
                    // getBoolean throws when success is missing or is not a boolean; that is
                    // handled below as a parse error, with false returned.
                    bStatus = jObjResult.getBoolean("success");
                } else {
                    csUploadError = "ReportJson Error: Response not received";
                    Log.e(CommonMethods.TAG, csUploadError);
                }

            }
        } catch (JSONException e) {
            Logger.exceptionLog("putReportDataToServer: JSONEXCEPT = " + e);
            Log.e(TAG, "exception is: " + e.getMessage());
            Log.e(CommonMethods.TAG, "Parse Error");
        } catch (Exception e) {
            Logger.exceptionLog("putReportDataToServer: exception is = ", e);
            csTitleLabel = "ReportJson Error: Response boolean not received";
        }
        return bStatus;

    }

    /**
     * Returns the byte size of a queued JSON plus that of each .jpg in the folder beside it that
     * has the JSON's base name, adding one to nTotalImageCount per image. A path that is not an
     * existing file gives 0. Example: r1.json of 2000 bytes and a folder r1 holding a.jpg of 50000
     * bytes and notes.txt gives 52000 and one image.
     */
    long getTotalFileSizeOfReportAtPath(String pReportPath) {

        long nReportSize = 0L;
        File reportFile = new File(pReportPath);
        if (reportFile.exists() && reportFile.isFile()) {
            nReportSize += reportFile.length();
            String repFileName = CommonMethods.getFileName(pReportPath);
            repFileName = CommonMethods.stripExtension(repFileName);
            String pImageFolderPath = CommonMethods.getLocalFolderPath(pReportPath) + File.separator + repFileName;
            File imageFolder = new File(pImageFolderPath);
            if (imageFolder.exists()) {
                String[] files = imageFolder.list();
                ArrayList<String> imageFiles = new ArrayList<String>();
                // Only names ending in .jpg count; other files in the folder add neither size nor
                // count.
                for (String file : files) {

                    // Only jpg images need to be filtered
                    if (file.endsWith(".jpg")) {
                        imageFiles.add(file);
                    }
                }

                for (int index = 0; index < imageFiles.size(); index++) {
                    String imagePath = imageFiles.get(index);
                    String absolutePath = pImageFolderPath + File.separator + imagePath;
                    File imageFile = new File(absolutePath);
                    nReportSize += imageFile.length();
                    nTotalImageCount++;
                }
            }
        }
        return nReportSize;
    }

    /**
     * Gate after the report upload stage, the same shape as proceedToSendReports; with no invalid
     * user the template download starts.
     */
    void proceedToGetTemplates() {
        Logger.errorLog(TAG + " proceedToGetTemplates started", true);

        Log.d(TAG, "proceedToGetTemplates: ");
        if (bIsInvalidUser) {
            if (nStatusCode == CommonMethods.Network_Status_Codes.eUnathorized
                    .getData()) {
                callBack.onJobCompleted(false);

            } else
                toast(CommonMethods.ACCOUNT_EXPIRED_DUE_TO_PAYMENT);
        } else {
            getTemplates();
        }
    }

    /**
     * Fetches templates changed since the stored since value, which defaults to "0". The
     * X-TorteNo-UpTo header is kept in upTo and saved as the next since only when every
     * template downloads. The failure paths remove since so the next run asks from "0" again,
     * except when upTo is "0".
     */
    void getTemplates() {
        Logger.errorLog(TAG + " getTemplates started", true);

        // Set before the task is queued, so the title hook shows the download at once.
        csTitleLabel = "Downloading Templates List";
        updateGetTemplatesTitleMessage(csTitleLabel);
        netRequests.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences app_PREFERENCES = PreferenceManager.getDefaultSharedPreferences(context);
                boolean bStatus = false;
                try {
                    String since = app_PREFERENCES.getString("since", "0");
                    // From here on csLoginKey holds since, not the login key read in the
                    // constructor.
                    csLoginKey = since;

                    String url = CommonMethods.base_url
                            + "/app/templates.json?since=" + csLoginKey;

                    Response response = http.getData(url);
                    Logger.errorLog("getTemplates: url  = " + url, true);

                    nStatusCode = response.code();
                    Logger.errorLog("getTemplates: url  = " + url + " nStatusCode = " + nStatusCode, true);

                    // On eSuccess the X-TorteNo-UpTo header is stored in upTo before the body is
                    // read; parseAllTemplateJson saves it as since only in its all-downloaded
                    // case.
                    if (nStatusCode == CommonMethods.Network_Status_Codes.eSuccess
                            .getData()) {
                        // success
                        upTo = response.header("X-TorteNo-UpTo");

                        String csTemplateResult = response.body().string();
                        System.out.println(csTemplateResult);

                        Logger.errorLog("getData: url = " + url + "csTemplateResult" + csTemplateResult, true);
                        // Set before parsing, because parse failures are handled inside
                        // parseAllTemplateJson and must not also take the failure path below.
                        bStatus = true;
                        parseAllTemplateJson(csTemplateResult);

                    }
                    if (!bStatus) {
                        // upTo is written only on eSuccess, so here it keeps an earlier value from
                        // this instance, or the empty start value. Removing since makes the next
                        // run ask with since=0.
                        if (upTo.equalsIgnoreCase("0")) {
                            csTitleLabel = "No new templates available";
                        } else {
                            csTitleLabel = "Failed to get templates";
                            SharedPreferences.Editor editor = app_PREFERENCES.edit();
                            editor.remove("since");
                            editor.commit();
                        }
                        // eUnathorized and ePaymentRequired override the outcome with
                        // bIsInvalidUser, which proceedToGetActions checks next.
                        if (nStatusCode == CommonMethods.Network_Status_Codes.eUnathorized
                                .getData()) {
                            bIsInvalidUser = true;
                            csTitleLabel = "Unathorized access to get templates";
                        } else if (nStatusCode == CommonMethods.Network_Status_Codes.ePaymentRequired
                                .getData()) {
                            bIsInvalidUser = true;

                        }
                    }

                } catch (Exception e) {
                    Logger.exceptionLog("run:  exception is = ", e);
                    if (nStatusCode == CommonMethods.Network_Status_Codes.eUnathorized
                            .getData()) {
                        bIsInvalidUser = true;
                        csTitleLabel = "Unathorized access to get templates";
                    }
                    // upTo may be null here, when the header was absent on an eSuccess answer and
                    // a later step threw. This inner try keeps that NullPointerException from
                    // escaping the task, so proceedToGetActions still runs.
                    try {
                        if (upTo.equalsIgnoreCase("0")) {
                            csTitleLabel = "No new templates available";
                        } else {
                            csTitleLabel = "Failed to get templates";
                            SharedPreferences.Editor editor = app_PREFERENCES
                                    .edit();
                            editor.remove("since");
                            editor.commit();
                        }
                    } catch (Exception e1) {
                        Logger.exceptionLog("run2:  exception is = ", e);


                    }
                }
                // ProgressBar animates every request
                updateGetTemplatesTitleMessage(csTitleLabel);
                // The progress hook gets 1 whatever the outcome.
                updateGetTemplatesProgressBar(1);

                // The next stage is entered from inside this task, after both hooks.
                proceedToGetActions();
            }
        });
    }

    /**
     * Handles the template list. It deletes headers the server marks deleted, picks the others
     * that are new or have a later _modified, writes each picked header and fetches its full
     * template. The title shows the worst outcome, and since advances to upTo only when every
     * picked template was fetched. Each catch uses upTo to choose between the no-new-templates
     * label and clearing since.
     */
    void parseAllTemplateJson(String csTemplateResult) {

        Logger.errorLog("parseAllTemplateJson fun started", true);

        try {
            System.out.println("Response of Template Jason::" + csTemplateResult);

            Logger.errorLog("Response of Template Jason:: csAllTemplateResult = " + csTemplateResult, true);

            JSONArray jsonArray = new JSONArray(csTemplateResult);
            // An empty array gives "No templates found to download" and leaves since unchanged.
            if (jsonArray != null && jsonArray.length() > 0) {
                Log.e(CommonMethods.TAG, "Lenght = parseAllTemplateJson " + jsonArray.length());
                List<JSONObject> updateTemplateJsonArray = new ArrayList<JSONObject>();
                for (int index = 0; index < jsonArray.length(); index++) {
                    JSONObject temDic = jsonArray.getJSONObject(index);

                    // getString throws when _deleted is missing, which ends the whole parse in the
                    // JSONException catch.
                    String csDeleted = temDic.getString("_deleted");

                    if (csDeleted.equalsIgnoreCase("Y")) {
                        String pFilePath = temDic.getString("_uri");
                        String fileName = CommonMethods.getFileName(pFilePath);
                        String filelocation = CommonMethods
                                .getTemplateHeaderDirPath(context);
                        // Only the header file is deleted; a data file in the template data folder
                        // stays.
                        boolean isItemDeleted = new File(filelocation, "TemplateHeader_" + fileName)
                                .delete();
                        Log.e(TAG, "Deleted " + isItemDeleted);
                    } else {
                        String uri = temDic.getString("_uri");
                        String pFileName = "TemplateHeader_"
                                + CommonMethods.getFileName(uri);
                        String pLocalDirPath = CommonMethods
                                .getTemplateHeaderDirPath(context);
                        // itemToBeUpdateWithJsonObject deletes the old header when it picks one,
                        // so the write below creates it anew.
                        boolean bIsToBeUpdated = itemToBeUpdateWithJsonObject(
                                temDic, pLocalDirPath, pFileName);
                        if (bIsToBeUpdated) {
                            updateTemplateJsonArray.add(temDic);
                        }
                    }
                }

                templateArraySize = updateTemplateJsonArray.size();
                Log.e(TAG, "Count " + updateTemplateJsonArray.size());

                // Lowered by getEachTemplateByURI on each eSuccess answer; what is left after the
                // loop counts fetches that did not answer eSuccess.
                DownloadTempleteCount = updateTemplateJsonArray.size();

                int nFailedCount = 0;
                for (int index = 0; index < updateTemplateJsonArray.size(); index++) {
                    JSONObject tempDic = updateTemplateJsonArray.get(index);

                    String uri = tempDic.getString("_uri");
                    String pFileName = "TemplateHeader_"
                            + CommonMethods.getFileName(uri);
                    // The header is written before the detail is fetched, so a failed fetch still
                    // leaves the new header on disk.
                    CommonMethods.wirteJasonInFile(
                            CommonMethods.getTemplateHeaderDirPath(context)
                                    + "/" + pFileName, tempDic);

                    // Get each template header detail and write to directory

                    boolean bStatus = getEachTemplateByURI(uri);
                    // Unlike the send stages, codes other than these three add nothing to
                    // nFailedCount and show no message.
                    if (!bStatus) {
                        if (nStatusCode == CommonMethods.Network_Status_Codes.eUnathorized
                                .getData()) {
                            bIsInvalidUser = true;
                            nFailedCount++;
                            break;
                        } else if (nStatusCode == CommonMethods.Network_Status_Codes.ePaymentRequired
                                .getData()) {
                            bIsInvalidUser = true;
                            nFailedCount++;
                            CommonMethods
                                    .showCutomMessage(
                                            "Report Error",
                                            CommonMethods.PAYMENT_DUE_MSG,
                                            context);
                        } else if (nStatusCode == CommonMethods.Network_Status_Codes.eBadRequest
                                .getData()
                                || nStatusCode == CommonMethods.Network_Status_Codes.eServerError
                                .getData()) {
                            nFailedCount++;
                            CommonMethods
                                    .showCutomMessage(
                                            "Report Error",
                                            CommonMethods.SERVER_ERROR_MSG,
                                            context);
                        }
                    }
                }

                if (bIsInvalidUser) {
                    csTitleLabel = "Unathorized access to get templates";
                } else if (nFailedCount > 0) {
                    // Example: 3 picked and the second answers eServerError gives "1/3 templates
                    // failed to download". If it answered a code not sorted above, nFailedCount
                    // stays 0, DownloadTempleteCount ends at 1 and the label is "Failed to get
                    // templates".
                    csTitleLabel = nFailedCount + "/"
                            + updateTemplateJsonArray.size()
                            + " templates failed to download";
                } else if (DownloadTempleteCount > 0) {
                    csTitleLabel = "Failed to get templates";
                } else if (updateTemplateJsonArray.size() > 0) {
                    csTitleLabel = "All templates are downloaded";

                    // A missing, empty or "0" upTo leaves since as it was;
                    // SharedPreferences.Editor.commit writes the new value synchronously.
                    if (upTo != null && !upTo.isEmpty()
                            && !upTo.equalsIgnoreCase("0")) {
                        SharedPreferences.Editor editor = app_preferences.edit();
                        editor.putString("since", upTo);
                        editor.commit();
                    }
                } else {
                    // Nothing was picked, so since is not advanced in this case either.
                    csTitleLabel = "All templates are up to date";
                }

            } else {
                csTitleLabel = "No templates found to download";
            }

        } catch (JSONException e) {
            Logger.exceptionLog("parseAllTemplateJson: exception is  ", e);
            // The body "false" is not a JSON array and lands here, giving the no-new-templates
            // label without touching since.
            if (csTemplateResult.equalsIgnoreCase("false")) {
                csTitleLabel = "No new templates available";
            } else {
                if (upTo.equalsIgnoreCase("0")) {
                    csTitleLabel = "No new templates available";
                } else {
                    csTitleLabel = "Failed to get templates";
                    SharedPreferences.Editor editor = app_preferences.edit();
                    editor.remove("since");
                    editor.commit();
                }
            }
        } catch (Exception e) {
            Logger.exceptionLog("parseAllTemplateJson:  exception is = ", e);
            if (upTo.equalsIgnoreCase("0")) {
                csTitleLabel = "No new templates available";
            } else {
                csTitleLabel = "Failed to get templates";
                SharedPreferences.Editor editor = app_preferences.edit();
                editor.remove("since");
                editor.commit();
            }
        }
    }

    /**
     * Strips a leading ReportHeader_ and returns true when readJasonFromFile gives an object for a
     * queue file of that name; it returns false otherwise or on an exception. Names without that
     * prefix, such as TemplateHeader_ ones, are looked up as given.
     */
    boolean isFileAlreadyQueued(String fileName) {
        boolean bStatus = false;

        if (fileName.startsWith("ReportHeader_")) {
            int startIndex = "ReportHeader_".length();
            // Example: ReportHeader_r7.json is looked up as r7.json in the queue folder.
            fileName = fileName.substring(startIndex);
        }
        String filelocation = CommonMethods.getReportQueueDirPath(context);
        try {
            JSONObject jsonObj = CommonMethods.readJasonFromFile(filelocation
                    + File.separator + fileName);
            if (jsonObj != null) {
                String csStatus = "";
                if (jsonObj.has("status"))
                    csStatus = jsonObj.getString("status");
                if (csStatus.equalsIgnoreCase("Queued"))
                    ;
                return true;
            }
        } catch (Exception e) {
            Logger.exceptionLog("isFileAlreadyQueued:  exception is = ", e);

        }
        return bStatus;
    }

    /**
     * Decides whether a downloaded header or action should be written. It returns true when no
     * local file exists, when the file cannot be read, or when the server's _modified is later. It
     * returns false when isFileAlreadyQueued finds the name in the queue, or when the dates do not
     * favour the server. When it returns true for an existing file whose dates were compared, it
     * deletes that file first, while a JSONException such as a missing _modified leaves the result
     * true and the file in place.
     */
    boolean itemToBeUpdateWithJsonObject(JSONObject tempDic, String pLocalDirPath,
                                         String pFileName) {
        boolean bIsToBeUpdated = true;

        File df = new File(pLocalDirPath, pFileName);
        if (df.exists()) {
            String csJsonString = loadJSONFromFile(df);
            if (csJsonString != null) {
                try {
                    JSONObject jsonObj = new JSONObject(csJsonString);
                    // Checked before the dates, so the server copy does not replace a report still
                    // queued for sending.
                    if (isFileAlreadyQueued(pFileName))
                        return false;

                    String pNewLoadedmodifiedDate = tempDic
                            .getString("_modified");
                    String pExitingModifiedDate = jsonObj
                            .getString("_modified");

                    bIsToBeUpdated = needToForceUpdateWithModifyDate(
                            pNewLoadedmodifiedDate, pExitingModifiedDate);

                    // If applicable or allowed to be updated then
                    if (bIsToBeUpdated) {
                        // Deleting here means a later fetch failure leaves no old copy; the
                        // callers write the new header or action right after.
                        boolean bIsFileDeleted = df.delete();
                        if (!bIsFileDeleted)
                            Log.e(CommonMethods.TAG, "Failed to remove previous file ("
                                    + pFileName + ") before update");
                    }
                } catch (JSONException e) {
                    Logger.exceptionLog("itemToBeUpdateWithJsonObject: exception is  ", e);
                }
            }
        }
        return bIsToBeUpdated;
    }

    /**
     * Reads the file line by line and joins the lines with no separator, which JSON does not need
     * between tokens. Any exception, such as a missing file, gives null, and
     * itemToBeUpdateWithJsonObject then treats the item as new.
     */
    public String loadJSONFromFile(File df) {
        String jsonStr = null;
        try {
            BufferedReader bufferedReader = new BufferedReader(new FileReader(df));
            String line;
            jsonStr = "";
            // Each readLine drops its line terminator before the text is appended.
            while ((line = bufferedReader.readLine()) != null) {
                jsonStr = jsonStr + line;
            }
            bufferedReader.close();
        } catch (Exception e) {
            Logger.exceptionLog("\"loadJSONFromFile: \":  exception is = ", e);
            jsonStr = null;
        }
        return jsonStr;
    }

    boolean needToForceUpdateWithModifyDate(String pNewLoadedmodifiedDate,
                                            String pExitingModifiedDate) {
        // Update only when the new modified date is later than the existing one
        boolean bUpdate = false;
        // SimpleDateFormat uses the device's default time zone and is not thread-safe; a new one
        // per call avoids sharing it between executor threads.
        SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");

        try {
            Date newDt = DATE_FORMAT.parse(pNewLoadedmodifiedDate);
            Date existingDt = DATE_FORMAT.parse(pExitingModifiedDate);
            // Strictly later only: equal values give false, and a value one second later gives
            // true. A value that fails to parse gives false through the catch, so the local copy
            // is kept.
            if (newDt.compareTo(existingDt) > 0) {
                bUpdate = true;
            }
        } catch (ParseException e) {
            Logger.exceptionLog("needToForceUpdateWithModifyDate: ", e);
        }
        return bUpdate;
    }

    /**
     * Fetches one full template from base_url/uri and hands the body to parseTemplateByUriJson.
     * The countdown drops as soon as eSuccess arrives, before parsing.
     */
    boolean getEachTemplateByURI(String uri) {
        boolean bStatus = false;

        try {
            String url = CommonMethods.base_url + "/" + uri;
            Response response = http.getData(url);
            Logger.errorLog("getTemplates: url  = " + url, true);

            nStatusCode = response.code();

            Logger.errorLog("getEachTemplateByURI: url  = " + url + " nStatusCode = " + nStatusCode, true);
            if (nStatusCode == CommonMethods.Network_Status_Codes.eSuccess
                    .getData()) {
                // Counts this fetch as done for the check in parseAllTemplateJson, whatever the
                // parse below returns.
                DownloadTempleteCount = DownloadTempleteCount - 1;
                String csTemplateResult = response.body().string();
                Log.e(TAG, "getEachTemplateByURI: csTemplateResult = " + csTemplateResult);

                bStatus = parseTemplateByUriJson(csTemplateResult, uri);
            } else {
                bStatus = false;
                Log.e(TAG, "not success ");
            }

        } catch (Exception e) {
            Logger.exceptionLog("getEachTemplateByURI: :  exception is = ", e);

            bStatus = false;
            // nStatusCode holds this request's code, or an older one when http.getData threw
            // before a code was stored.
            if (nStatusCode == CommonMethods.Network_Status_Codes.eUnathorized
                    .getData()) {
                bIsInvalidUser = true;
                csTitleLabel = "Unathorized access to get templates";
                Log.e(TAG, "not success exception condition");
            }
        }
        return bStatus;
    }

    /**
     * Drops every char whose value is 65000 or more before parsing: a char of 65279 is removed and
     * one of 1000 is kept. A body that parses as an object triggers the icon and document
     * downloads, is written to the template data folder under the uri's file name, and gives true.
     * A parse failure returns false and clears since unless upTo is "0".
     */
    boolean parseTemplateByUriJson(String csTemplateResult, String uri) {
        boolean bStatus = false;
        StringBuilder builder = new StringBuilder();
        char[] chars = csTemplateResult.toCharArray();
        for (char ch : chars) {
            // Chars are compared as UTF-16 code units, so each half of a surrogate pair is tested
            // alone; both halves are at least 55296, below 65000, and are kept.
            if (ch < 65000) {
                builder.append(ch);
            }
        }
        try {
            System.out.println("Response of Templagte URI: " + builder.toString());
            Logger.errorLog("Response of Templagte URI: " + builder.toString(), true);

            if (builder.toString() == null) {
                bStatus = false;
                if (upTo.equalsIgnoreCase("0")) {
                    csTitleLabel = "No new templates available";
                } else {
                    csTitleLabel = "Failed to get templates";
                    SharedPreferences.Editor editor = app_preferences.edit();
                    editor.remove("since");
                    editor.commit();
                }
                return bStatus;

            } else {
                JSONObject jObjResult = new JSONObject(builder.toString());
                if (jObjResult != null) {
                    bStatus = true;
                    // Download failures inside do not change bStatus; only the parse decides the
                    // result.
                    downloadIconsOrDocumentsForTemplate(jObjResult);


                    // Write template file into template data directory
                    String pFileName = CommonMethods.getFileName(uri);
                    // Written after the downloads have been attempted, under the last part of the
                    // uri as CommonMethods.getFileName gives it.
                    CommonMethods.wirteJasonInFile(
                            CommonMethods.getTemplateDataDirPath(context) + "/"
                                    + pFileName, jObjResult);
                }
            }

        } catch (JSONException e) {
            Logger.exceptionLog("parseTemplateByUriJson: exception is  ", e);
            if (upTo.equalsIgnoreCase("0")) {
                csTitleLabel = "No new templates available";
            } else {
                csTitleLabel = "Failed to get templates";
                SharedPreferences.Editor editor = app_preferences.edit();
                editor.remove("since");
                editor.commit();
            }
        } catch (Exception e) {
            Logger.exceptionLog("parseTemplateByUriJson: exception is = ", e);
            if (upTo.equalsIgnoreCase("0")) {
                csTitleLabel = "No new templates available";
            } else {
                csTitleLabel = "Failed to get templates";
                SharedPreferences.Editor editor = app_preferences.edit();
                editor.remove("since");
                editor.commit();
            }
        }
        return bStatus;
    }

    /**
     * Walks a template and its nested questions depth first. Each non-empty overviewdoc is fetched
     * with DownloadFiles and each non-empty icon with DownloadImageFiles, and their results are
     * ignored. A JSONException at any level is caught at that level, so the parent's loop goes on
     * with its next question.
     */
    public void downloadIconsOrDocumentsForTemplate(JSONObject jsonObject) {
        try {
            String overviewdocValue = "";
            if (jsonObject.has("overviewdoc"))
                overviewdocValue = jsonObject.getString("overviewdoc");
            if (overviewdocValue.length() > 0) {
                DownloadFiles(overviewdocValue);
            }

            String csIoncValue = "";
            if (jsonObject.has("icon"))
                csIoncValue = jsonObject.getString("icon");
            if (csIoncValue.length() > 0) {
                DownloadImageFiles(csIoncValue);
            }

            Log.v("JSONString", jsonObject.toString());

            if (jsonObject.has("questions")) {
                // questions is read as a string and parsed again into an array; a value that does
                // not parse as an array throws into the catch below.
                String reportsArrayValue = jsonObject.getString("questions");
                JSONArray reportsArray = new JSONArray(reportsArrayValue);


                // An empty questions array ends this branch without recursion.
                if (reportsArray != null && reportsArray.length() > 0) {

                    for (int k = 0; k < reportsArray.length(); k++) {

                        JSONObject questionObject = reportsArray
                                .getJSONObject(k);
                        if (questionObject != null) {
                            // Recurse into nested questions
                            downloadIconsOrDocumentsForTemplate(questionObject);
                        }
                    }
                }
            } else {
                // Every question with no nested questions logs this, so one line per leaf question
                // is expected.
                Logger.errorLog("downloadIconsOrDocumentsForTemplate: questions key not found for some report,s");
            }


        } catch (JSONException e) {
            Logger.exceptionLog("downloadIconsOrDocumentsForTemplate: exception is  ", e);
            if (upTo.equalsIgnoreCase("0")) {
                csTitleLabel = "No new templates available";
            } else {
                csTitleLabel = "Failed to get templates";
                SharedPreferences.Editor editor = app_preferences.edit();
                editor.remove("since");
                editor.commit();
            }
        }
    }

    /**
     * Rejects a uri with a .. segment, fetches base_url/uri, decodes the body to a Bitmap and
     * saves it under the folder getFolderPath derives from the URL, keeping the URL's file name.
     * Returns true once the bitmap decodes; a failed write is only logged. A body that does not
     * decode gives false and writes nothing.
     */
    boolean DownloadImageFiles(String uri) {
        String url = CommonMethods.base_url + "/" + uri;
        boolean bStatus = false;
        // Checked before any request, so a path that would climb out of the local folder is
        // neither fetched nor written.
        if (hasParentSegment(uri)) {
            Log.e(TAG, "DownloadImageFiles: invalid path " + uri);
            return bStatus;
        }
        try {
            Logger.errorLog("DownloadImageFiles: url  = " + url, true);
            Response response = http.getData(url);

            nStatusCode = response.code();
            if (nStatusCode == CommonMethods.Network_Status_Codes.eSuccess
                    .getData()) {
                InputStream responseImage = response.body().byteStream();
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bm = BitmapFactory.decodeStream(responseImage, null,
                        options);
                // BitmapFactory returns null for data it cannot decode, such as an error page or a
                // non-image file.
                if (bm != null) {
                    bStatus = true;

                    // save image to directory
                    String pFileName = CommonMethods.getFileName(url);
                    String pDirPath = CommonMethods.getFolderPath(url, CommonMethods.base_url, context);

                    File pDirPathFile = new File(pDirPath);
                    if (!pDirPathFile.exists()) {
                        boolean result = pDirPathFile.mkdirs();
                        if (result) {
                            Log.e(CommonMethods.TAG, "DIR CREated");
                        } else {
                            Log.e(CommonMethods.TAG, "DIR CREated fail");
                        }
                    }
                    String pImagePath = pDirPath + File.separator + pFileName;
                    try {
                        FileOutputStream fos = new FileOutputStream(pImagePath);

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // PNG is lossless and ignores the quality value, so the saved file holds
                        // PNG bytes whatever format the server sent.
                        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        byte[] b = baos.toByteArray();

                        fos.write(b);
                        fos.close();
                    } catch (IOException e) {
                        Logger.exceptionLog("DownloadImageFiles: ", e);
                    }

                }
            }

        } catch (Exception e) {
            Logger.exceptionLog("DownloadImageFiles: exception is = ", e);
            if (nStatusCode == CommonMethods.Network_Status_Codes.eUnathorized
                    .getData()) {
                bIsInvalidUser = true;
                csTitleLabel = "Unathorized access to get templates";
            }
            Log.e(TAG, "DownloadImageFiles: exception is " + e.getMessage());
        }
        return bStatus;
    }

    /**
     * Copies the response body byte for byte to the path getLocalFilePath builds, in 1024-byte
     * chunks. Returns true once eSuccess arrives, before the copy; an exception while opening or
     * copying resets it to false.
     */
    boolean DownloadFiles(String uri) {
        String url = CommonMethods.base_url + "/" + uri;
        boolean bStatus = false;
        if (hasParentSegment(uri)) {
            Log.e(TAG, "DownloadFiles: invalid path " + uri);
            return bStatus;
        }
        try {
            Logger.errorLog("DownloadFiles: url  = " + url, true);
            Response response = http.getData(url);

            nStatusCode = response.code();
            if (nStatusCode == CommonMethods.Network_Status_Codes.eSuccess
                    .getData()) {
                // Set before the copy, and the catch below resets it on a failure.
                bStatus = true;

                InputStream responseStream = response.body().byteStream();
                String pFilePath = getLocalFilePath(url);
                FileOutputStream fos = new FileOutputStream(pFilePath);

                byte[] buffer = new byte[1024];
                int len = 0;
                // read returns -1 at the end of the stream, which ends the loop; a 1024-byte
                // buffer never yields 0.
                while ((len = responseStream.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }

                fos.close();
            }

        } catch (Exception e) {
            Logger.exceptionLog("DownloadFiles: exception is = ", e);
            bStatus = false;
            if (nStatusCode == CommonMethods.Network_Status_Codes.eUnathorized
                    .getData()) {
                bIsInvalidUser = true;
                csTitleLabel = "Unathorized access to get templates";
            }
            Log.e(TAG, "exception is: " + e.getMessage());
        }
        return bStatus;
    }

    /**
     * Reports whether any segment of the path, split on / or \, is exactly "..". Examples: a/../b
     * and ../x give true; a..b/c and null give false.
     */
    private static boolean hasParentSegment(String path) {
        if (path == null) {
            return false;
        }
        // The Java literal "[/\\\\]" is the regex [/\\], a character class of forward and back
        // slash.
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the local path for a downloaded file from the folder getFolderPath gives and the
     * URL's file name, creating the folder when needed. A failed mkdirs is only logged, and
     * opening the file afterwards then fails in the caller. A .. segment throws
     * IllegalArgumentException, which the catch in DownloadFiles turns into false.
     */
    String getLocalFilePath(String uri) {
        if (hasParentSegment(uri)) {
            throw new IllegalArgumentException("Invalid path: " + uri);
        }
        // save document to directory
        String pFileName = CommonMethods.getFileName(uri);
        String pDirPath = CommonMethods.getFolderPath(uri, CommonMethods.base_url,
                context);

        File pDirPathFile = new File(pDirPath);
        // mkdirs also creates missing parent folders and returns false when the folder could not
        // be made.
        if (!pDirPathFile.exists()) {
            boolean result = pDirPathFile.mkdirs();
            if (result) {
                Log.e(CommonMethods.TAG, "DIR CREated");
            } else {
                Log.e(CommonMethods.TAG, "DIR CREated fail");
            }
        }
        return pDirPath + File.separator + pFileName;
    }

    /**
     * Writes a reader's text line by line to the local path for uri, so line endings become the
     * platform separator and a last line without one gains it. A .. segment returns before
     * anything is written, and an IOException is only logged.
     */
    void SaveDocFile(String uri, BufferedReader brdReader) {

        if (hasParentSegment(uri)) {
            Log.e(TAG, "SaveDocFile: invalid path " + uri);
            return;
        }
        // save document to directory
        String pFileName = CommonMethods.getFileName(uri);
        String pDirPath = CommonMethods.getFolderPath(uri, CommonMethods.base_url,
                context);
        File pDirPathFile = new File(pDirPath);
        if (!pDirPathFile.exists()) {
            boolean result = pDirPathFile.mkdirs();
            if (result) {
                Log.e(CommonMethods.TAG, "DIR CREated");
            } else {
                Log.e(CommonMethods.TAG, "DIR CREated fail");
            }
        }
        String pDocPath = pDirPath + File.separator + pFileName;
        try {
            FileWriter writer = new FileWriter(pDocPath);
            BufferedWriter bufferedWriter = new BufferedWriter(writer);
            String line;
            // readLine strips \n, \r and \r\n alike, and newLine writes the system line separator
            // instead.
            while ((line = brdReader.readLine()) != null) {
                bufferedWriter.write(line);
                bufferedWriter.newLine();
            }
            brdReader.close();
            bufferedWriter.close();

        } catch (IOException e) {
            Logger.exceptionLog("SaveDocFile: ", e);

        }
    }

    /**
     * Gate after the template stage, the same shape as the other gates; the toast call before the
     * download only logs.
     */
    void proceedToGetActions() {
        Logger.errorLog(TAG + " proceedToGetActions started", true);

        if (bIsInvalidUser) {
            if (nStatusCode == CommonMethods.Network_Status_Codes.eUnathorized
                    .getData()) {
                callBack.onJobCompleted(false);

            } else
                toast(CommonMethods.ACCOUNT_EXPIRED_DUE_TO_PAYMENT);
        } else {
            toast("No actions to download");
            getAllActionsFromServer();
        }
    }

    /**
     * Stage 4, run on the executor: GETs app/actions.json, passes the text to parseAllActionJson
     * and then calls proceedToGetReports in every case. No progress hook is called in this stage.
     */
    void getAllActionsFromServer() {
        Logger.errorLog(TAG + " getAllActionsFromServer started", true);

        csTitleLabel = "Downloading Actions";
        updateGetActionsTitleMessage(csTitleLabel);
        netRequests.execute(new Runnable() {
            @Override
            public void run() {
                boolean bStatus = false;
                try {
                    String url = CommonMethods.base_url
                            + "/app/actions.json";
                    Logger.errorLog("getAllActionsFromServer: url  = " + url, true);
                    Response response = http.getData(url);

                    nStatusCode = response.code();
                    Logger.errorLog("getAllActionsFromServer: url  = " + url + " nStatusCode = " + nStatusCode, true);


                    if (nStatusCode == CommonMethods.Network_Status_Codes.eSuccess
                            .getData()) {
                        // Success
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.body().byteStream()));
                        StringBuffer stringBuffer = new StringBuffer();
                        String line = null;
                        // Lines are rejoined with the system line separator; the JSON parser
                        // treats those breaks as whitespace.
                        String ls = System.getProperty("line.separator");
                        while ((line = bufferedReader.readLine()) != null) {
                            stringBuffer.append(line + ls);
                        }
                        bufferedReader.close();
                        String csActionResult = stringBuffer.toString();
                        System.out.println(csActionResult);

                        Logger.errorLog("csActionResult = " + csActionResult, true);
                        parseAllActionJson(csActionResult);
                        // Set after the parse, which handles its own errors, so a bad body does
                        // not reach the failure labels below.
                        bStatus = true;
                    }
                    if (!bStatus) {
                        // If not received any result then show message
                        csTitleLabel = "Failed to get actions";
                        if (nStatusCode == CommonMethods.Network_Status_Codes.eUnathorized
                                .getData()) {
                            bIsInvalidUser = true;
                            csTitleLabel = "Unathorized access to get actions";

                        } else if (nStatusCode == CommonMethods.Network_Status_Codes.ePaymentRequired
                                .getData()) {
                            bIsInvalidUser = true;
                        }
                    }

                } catch (Exception e) {
                    Logger.exceptionLog("run 3: exception is = ", e);

                    if (nStatusCode == CommonMethods.Network_Status_Codes.eUnathorized
                            .getData()) {
                        bIsInvalidUser = true;
                        csTitleLabel = "Unathorized access to get actions";
                    }
                    csTitleLabel = "Failed to get actions";
                    Log.e(TAG, "exception is: " + e.getMessage());
                }

                proceedToGetReports();
            }
        });
    }

    /**
     * Mirrors the server's action list in the local action data folder. Entries marked deleted are
     * removed, files the server does not list are removed, and new or changed entries are written.
     * An empty array changes nothing on disk and sets "All actions are updated".
     */
    void parseAllActionJson(String csActionResult) {
        Log.d(TAG, "parseAllActionJson: ");
        StringBuilder builder = new StringBuilder();
        char[] chars = csActionResult.toCharArray();
        for (char ch : chars) {
            // Same filter as parseTemplateByUriJson: chars of 65000 or more are dropped before
            // parsing.
            if (ch < 65000) {
                builder.append(ch);
            }
        }

        try {
            System.out.println("Response of Actions :" + builder.toString());
            Logger.errorLog("Response of Actions :" + builder.toString(), true);

            JSONArray jsonArray = new JSONArray(builder.toString());
            if (jsonArray != null && jsonArray.length() > 0) {
                Log.e(CommonMethods.TAG, "Lenght =  parseAllActionJson" + jsonArray.length());
                String localDirPath = CommonMethods.getActionDataDirPath(context);
                boolean bIsToBeUpdated = false;
                File file = new File(localDirPath);
                // listFiles returns null when the folder is missing; listFile.length then throws,
                // and the generic catch sets "Failed to get actions".
                File[] listFile = file.listFiles();
                Log.e("Count ", jsonArray.length() + " Response " + listFile.length);
                // Indexed like jsonArray. Deleted entries leave a null slot, so their local files
                // are also pruned below if still present.
                File[] serverFile = new File[jsonArray.length()];
                List<JSONObject> updateActionJsonArray = new ArrayList<JSONObject>();
                for (int index = 0; index < jsonArray.length(); index++) {
                    JSONObject actionDic = jsonArray.getJSONObject(index);
                    String deleteactionItem = actionDic.getString("_deleted");
                    if (deleteactionItem.equalsIgnoreCase("Y")) {
                        String fileName = CommonMethods.getFileName(actionDic.getString("_uri"));
                        File df = new File(localDirPath, fileName);
                        boolean isItemDeleted = df.delete();
                        if (!isItemDeleted) {
                            Logger.errorLog(TAG + " deleteFileLocation failed filePath =  " + df.getAbsoluteFile(), true);
                        }
                    } else {
                        String fileName = CommonMethods.getFileName(actionDic.getString("_uri"));
                        serverFile[index] = new File(localDirPath, fileName);
                        bIsToBeUpdated = itemToBeUpdateWithJsonObject(
                                actionDic, localDirPath, fileName);
                        if (bIsToBeUpdated) {
                            updateActionJsonArray.add(actionDic);
                        }
                    }
                }
                // Keep local files still known to the server, delete the rest
                for (int i = 0; i < listFile.length; i++) {
                    for (int k = 0; k < serverFile.length; k++) {
                        if (serverFile[k] != null && serverFile[k].equals(listFile[i])) {
                            Log.e(TAG, "Path" + listFile[i].getAbsolutePath());
                            listFile[i] = null;
                        }
                    }

                }


                // File.equals compares paths, and both sides are built from the same localDirPath.
                // Example: local a.json, b.json and c.json, with the server listing a.json and
                // b.json marked deleted: b.json goes in the first loop, c.json here, and a.json
                // stays.
                for (int j = 0; j < listFile.length; j++) {
                    if (listFile[j] != null) {
                        boolean isItemDeleted = listFile[j].delete();
                        Log.e(TAG, "delete " + listFile[j].getAbsolutePath() + " " + isItemDeleted);
                    }
                }


                actionArraySize = updateActionJsonArray.size();

                // Old files of these entries were deleted by itemToBeUpdateWithJsonObject, so each
                // is written fresh.
                for (int index = 0; index < updateActionJsonArray.size(); index++) {
                    JSONObject actionDic = updateActionJsonArray.get(index);
                    String fileName = CommonMethods.getFileName(actionDic.getString("_uri"));
                    CommonMethods.wirteJasonInFile(
                            localDirPath + "/" + fileName, actionDic);

                }

                if (updateActionJsonArray.size() > 0) {
                    csTitleLabel = "All actions are downloaded";
                } else {
                    csTitleLabel = "All actions are up to date";
                }
            } else {
                csTitleLabel = "All actions are updated";
            }

        } catch (JSONException e) {
            Logger.exceptionLog("parseAllActionJson: exception is  ", e);
            csTitleLabel = "Failed to get actions";
        } catch (Exception e) {
            Logger.exceptionLog("parseAllActionJson : exception is = ", e);
            csTitleLabel = "Failed to get actions";
        }
    }

    /**
     * Gate after the action download; with no invalid user the report download starts.
     */
    void proceedToGetReports() {

        Log.d(TAG, "proceedToGetReports: ");
        if (bIsInvalidUser) {
            if (nStatusCode == CommonMethods.Network_Status_Codes.eUnathorized
                    .getData()) {
                callBack.onJobCompleted(false);
            } else

                toast(CommonMethods.ACCOUNT_EXPIRED_DUE_TO_PAYMENT);
        } else {
            getAllReportsFromServer();
        }
    }

    /**
     * Stage 5, run on the executor: GETs app/reports.json and passes it to parseAllReportJson,
     * then runs deletTemplatesWithStatusOfArchived, which reports true through callBack. This
     * stage does not check bIsInvalidUser before that last step.
     */
    void getAllReportsFromServer() {
        Logger.errorLog(TAG + " getAllReportsFromServer started", true);

        Log.d(TAG, "getAllReportsFromServer: ");
        csTitleLabel = "Downloading Reports";
        updateGetReportsTitleMessage(csTitleLabel);
        netRequests.execute(new Runnable() {
            @Override
            public void run() {
                boolean bStatus = false;
                try {
                    String url = CommonMethods.base_url
                            + "/app/reports.json";

                    Logger.errorLog("getAllReportsFromServer: url  = " + url, true);
                    Response response = http.getData(url);


                    nStatusCode = response.code();
                    Logger.errorLog("getAllReportsFromServer: url  = " + url + " nStatusCode = " + nStatusCode, true);

                    if (nStatusCode == CommonMethods.Network_Status_Codes.eSuccess
                            .getData()) {
                        // success
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.body().byteStream()));
                        StringBuffer stringBuffer = new StringBuffer();
                        String line = null;
                        String ls = System.getProperty("line.separator");
                        while ((line = bufferedReader.readLine()) != null) {
                            stringBuffer.append(line + ls);
                        }
                        bufferedReader.close();
                        String csReportResult = stringBuffer.toString();
                        System.out.println(csReportResult);

                        Logger.errorLog("csReportResult" + csReportResult, true);
                        parseAllReportJson(csReportResult);
                        bStatus = true;

                    }
                    if (!bStatus) {
                        // If not received any result then show message
                        csTitleLabel = "Failed to get reports";
                        if (nStatusCode == CommonMethods.Network_Status_Codes.eUnathorized
                                .getData()) {
                            bIsInvalidUser = true;
                            csTitleLabel = "Unathorized access to get reports";
                        } else if (nStatusCode == CommonMethods.Network_Status_Codes.ePaymentRequired
                                .getData()) {
                            bIsInvalidUser = true;
                        }
                    }

                } catch (Exception e) {
                    Logger.exceptionLog("run 4 : exception is = ", e);


                    if (nStatusCode == CommonMethods.Network_Status_Codes.eUnathorized
                            .getData()) {
                        bIsInvalidUser = true;
                        csTitleLabel = "Unathorized access to get reports";
                    }
                    csTitleLabel = "Failed to get reports";
                    Log.e(TAG, "exception is: " + e.getMessage());
                }
                // Runs on the normal and the exception path alike, so a run that reaches this
                // stage ends here.
                deletTemplatesWithStatusOfArchived();
            }
        });
    }

    /**
     * Mirrors the server's report list locally. It deletes reports marked deleted, fetches new or
     * changed ones, then prunes headers and data files the list does not name. The file name of
     * every listed report, deleted or not, goes into lsLoadedfileName, the keep-list for pruning.
     */
    void parseAllReportJson(String csReportResult) {
        Logger.errorLog(TAG + " parseAllReportJson started", true);
        StringBuilder builder = new StringBuilder();
        char[] chars = csReportResult.toCharArray();
        for (char ch : chars) {
            // Same filter as parseTemplateByUriJson: chars of 65000 or more are dropped before
            // parsing.
            if (ch < 65000) {
                builder.append(ch);
            }
        }

        try {
            System.out.println("Response of Reports :" + builder.toString());
            Logger.errorLog("Response of Reports :" + builder.toString(), true);

            JSONArray jsonArray = new JSONArray(builder.toString());
            List<String> lsLoadedfileName = new ArrayList<String>();
            if (jsonArray != null && jsonArray.length() > 0) {
                List<JSONObject> updateReportsJsonArray = new ArrayList<JSONObject>();
                for (int index = 0; index < jsonArray.length(); index++) {
                    JSONObject jsonObj = jsonArray.getJSONObject(index);
                    String uri = jsonObj.getString("_uri");
                    String pFileName = CommonMethods.getFileName(uri);
                    lsLoadedfileName.add(pFileName);
                    String filename = "ReportHeader_" + pFileName;
                    String localDirPath = CommonMethods
                            .getReportHeaderDirPath(context);

                    // delete the report form header and data directory
                    String csDeleted = jsonObj.getString("_deleted");
                    // A deleted report also loses its images and any queued copy, through
                    // deleteReportFormDataDirectory.
                    if (csDeleted != null && csDeleted.equalsIgnoreCase("Y")) {

                        boolean isItemDeleted = new File(localDirPath, filename)
                                .delete();
                        Log.e(TAG, "Deleted REport " + isItemDeleted);
                        deleteReportFormDataDirectory(CommonMethods
                                .getFileName(uri));
                    } else {
                        boolean bIsToBeUpdated = itemToBeUpdateWithJsonObject(
                                jsonObj, localDirPath, filename);
                        if (bIsToBeUpdated) {
                            updateReportsJsonArray.add(jsonObj);
                        }
                    }
                }
                int nFailedCount = 0;
                reportArraySize = updateReportsJsonArray.size();

                DownloadReportCount = updateReportsJsonArray.size();
                Log.e(TAG, "Count " + DownloadReportCount);
                // Reports whose fetch returned false, kept so their headers can be removed when
                // the countdown shows unfinished fetches.
                List<JSONObject> failedReports = new ArrayList<JSONObject>();
                for (int index = 0; index < updateReportsJsonArray.size(); index++) {
                    JSONObject dictItem = updateReportsJsonArray.get(index);

                    String uri = dictItem.getString("_uri");
                    String fileName = "ReportHeader_"
                            + CommonMethods.getFileName(uri);
                    String pLocalDirPath = CommonMethods
                            .getReportHeaderDirPath(context);
                    CommonMethods.wirteJasonInFile(pLocalDirPath
                            + File.separator + fileName, dictItem);
                    // Get each report detail and write to directory
                    boolean bStatus = getEachReportByURI(uri);

                    // Recorded before the code is sorted, including failures whose code fits none
                    // of the branches.
                    if (!bStatus) {
                        failedReports.add(dictItem);
                        if (nStatusCode == CommonMethods.Network_Status_Codes.eUnathorized
                                .getData()) {
                            bIsInvalidUser = true;
                            nFailedCount++;
                            break;
                        } else if (nStatusCode == CommonMethods.Network_Status_Codes.ePaymentRequired
                                .getData()) {
                            bIsInvalidUser = true;
                            nFailedCount++;
                            CommonMethods
                                    .showCutomMessage(
                                            "Report Error",
                                            CommonMethods.PAYMENT_DUE_MSG,
                                            context);
                        } else if (nStatusCode == CommonMethods.Network_Status_Codes.eBadRequest
                                .getData()
                                || nStatusCode == CommonMethods.Network_Status_Codes.eServerError
                                .getData()) {
                            nFailedCount++;
                            CommonMethods
                                    .showCutomMessage(
                                            "Report Error",
                                            CommonMethods.SERVER_ERROR_MSG,
                                            context);
                        }
                    }
                }

                if (bIsInvalidUser) {
                    csTitleLabel = "Unathorized access to get reports";
                } else if (nFailedCount > 0) {
                    csTitleLabel = nFailedCount + "/"
                            + updateReportsJsonArray.size()
                            + " reports failed to download";
                } else if (DownloadReportCount > 0) {
                    // Reached when some report answered non-200 without being counted as a
                    // failure. With the headers of the reports that failed removed,
                    // itemToBeUpdateWithJsonObject finds no local file and collects them again on
                    // the next run.
                    csTitleLabel = "reports failed to download";

                    String localDirPath = CommonMethods
                            .getReportHeaderDirPath(context);
                    for (int i = 0; i < failedReports.size(); i++) {
                        JSONObject dictItem = failedReports.get(i);
                        String uri = dictItem.getString("_uri");
                        String pFileName = CommonMethods.getFileName(uri);
                        lsLoadedfileName.add(pFileName);
                        String fileName = "ReportHeader_"
                                + CommonMethods.getFileName(uri);
                        boolean isItemDeleted = new File(localDirPath, fileName)
                                .delete();
                        Log.e(TAG, "Deleted " + isItemDeleted);
                    }

                } else if (updateReportsJsonArray.size() > 0) {
                    csTitleLabel = "All reports are downloaded";
                } else {
                    csTitleLabel = "All reports are up to date";
                }
            } else {
                csTitleLabel = "No reports found to download";
            }
            // Pruning runs even when the list is empty, so an empty server list deletes every
            // header and every data file that has an _id. Header names are matched
            // case-insensitively against ReportHeader_ plus each listed name.
            String localDirPath = CommonMethods.getReportHeaderDirPath(context);
            File headerFile = new File(localDirPath);
            String[] listHeaderFiles = headerFile.list();
            for (int index = 0; index < listHeaderFiles.length; index++) {
                boolean bIsTodelete = true;
                for (int index1 = 0; index1 < lsLoadedfileName.size(); index1++) {
                    Log.e(TAG, " FILES " + listHeaderFiles[index] + " , "
                            + lsLoadedfileName.get(index1));
                    if (listHeaderFiles[index]
                            .equalsIgnoreCase("ReportHeader_"
                                    + lsLoadedfileName.get(index1)))
                        bIsTodelete = false;
                }
                if (bIsTodelete) {
                    boolean isItemDeleted = new File(localDirPath,
                            listHeaderFiles[index]).delete();
                    Log.e(TAG, "Deleted REport " + isItemDeleted);
                }
            }
            localDirPath = CommonMethods.getReportDataDirPath(context);
            File dataFile = new File(localDirPath);
            String[] datalistFiles = dataFile.list();
            for (int dataindex = 0; dataindex < datalistFiles.length; dataindex++) {
                boolean bIsTodelete = true;
                for (int index1 = 0; index1 < lsLoadedfileName.size(); index1++) {
                    Log.e(TAG, " FILES " + datalistFiles[dataindex] + " , "
                            + lsLoadedfileName.get(index1));
                    if (datalistFiles[dataindex]
                            .equalsIgnoreCase(lsLoadedfileName.get(index1)))
                        bIsTodelete = false;
                }

                // check is it pending to be update or not
                String rID = "";
                // Data files without _id are kept, because getString throws JSONException for them
                // and rID stays empty. When readJasonFromFile gives null, getString throws
                // NullPointerException, which this catch does not take, so the outer catch ends
                // the pruning with "Failed to get reports".
                try {
                    JSONObject reportJsonObj = CommonMethods.readJasonFromFile(localDirPath + File.separator + datalistFiles[dataindex]);
                    rID = reportJsonObj.getString("_id");
                } catch (JSONException e) {
                    Logger.exceptionLog("parseAllReportJson: exception is  ", e);
                    rID = "";
                }


                // A data file goes only when it is unlisted and carries a server _id.
                if (bIsTodelete && !rID.equals("")) {
                    boolean isItemDeleted = new File(localDirPath, datalistFiles[dataindex]).delete();

                    Log.e(TAG, "Deleted REport " + isItemDeleted);
                }
            }

        } catch (JSONException e) {
            Logger.exceptionLog("parseAllReportJson: json-exception is  ", e);
            csTitleLabel = "Failed to get reports";
        } catch (Exception e) {
            Logger.exceptionLog("parseAllReportJson : exception is = ", e);
            csTitleLabel = "Failed to get reports";
        }
    }

    /**
     * Fetches one report from base_url/uri, counts it down on eSuccess before parsing, and stores
     * it through parseReportsByUriJson. Any other code returns false, with nStatusCode left for
     * the caller to sort.
     */
    boolean getEachReportByURI(String uri) {
        boolean bStatus = false;
        try {
            String url = CommonMethods.base_url + File.separator + uri;

            Logger.errorLog("getEachReportByURI: url  = " + url, true);
            Response response = http.getData(url);
            nStatusCode = response.code();
            Logger.errorLog("getEachReportByURI: url  = " + url + " nStatusCode = " + nStatusCode, true);


            if (nStatusCode == CommonMethods.Network_Status_Codes.eSuccess
                    .getData()) {
                // Lowered before the parse, so a body that then fails to parse still counts as
                // fetched.
                DownloadReportCount = DownloadReportCount - 1;

                Log.e(TAG, "Count " + DownloadReportCount);

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.body().byteStream()));
                StringBuffer stringBuffer = new StringBuffer();
                String line = null;
                String ls = System.getProperty("line.separator");
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuffer.append(line + ls);
                }
                bufferedReader.close();
                String csReportResult = stringBuffer.toString();
                System.out.println(csReportResult);

                Logger.errorLog("csReportResult " + csReportResult, true);

                bStatus = parseReportsByUriJson(csReportResult, uri);
            }

        } catch (Exception e) {
            Logger.exceptionLog("getEachReportByURI : exception is = ", e);


            bStatus = false;
            if (nStatusCode == CommonMethods.Network_Status_Codes.eUnathorized
                    .getData()) {
                bIsInvalidUser = true;
                csTitleLabel = "Unathorized access to get reports";
            }
            Log.e(TAG, "exception is: " + e.getMessage());
        }
        return bStatus;
    }

    /**
     * Applies the same character filter as parseTemplateByUriJson, then writes the body into the
     * report data directory under the uri's file name. Returns true once the body parses.
     */
    boolean parseReportsByUriJson(String csReportResult, String uri) {
        boolean bStatus = false;
        StringBuilder builder = new StringBuilder();
        char[] chars = csReportResult.toCharArray();
        for (char ch : chars) {
            // Same filter as parseTemplateByUriJson: chars of 65000 or more are dropped.
            if (ch < 65000) {
                builder.append(ch);
            }
        }

        try {
            System.out.println("Response of Reports URI::" + builder.toString());
            Logger.errorLog("Response of Reports URI::" + builder.toString(), true);
            JSONObject jsonObj = new JSONObject(builder.toString());
            if (jsonObj != null) {
                bStatus = true;
                // Write report file into report data directory
                String pFileName = CommonMethods.getFileName(uri);
                CommonMethods.wirteJasonInFile(
                        CommonMethods.getReportDataDirPath(context)
                                + File.separator + pFileName, jsonObj);
            }

        } catch (JSONException e) {
            Logger.exceptionLog("parseReportsByUriJson: exception is  ", e);
            csTitleLabel = "Failed to get reports";
        } catch (Exception e) {
            Logger.exceptionLog("parseReportsByUriJson : exception is = ", e);
            csTitleLabel = "Failed to get reports";
        }
        return bStatus;
    }

    /**
     * Removes every local trace of one report named like r7.json: its data file, its ReportHeader_
     * header, the .jpg files in the report image folder whose names start with the base name and
     * an underscore, and the queued copy with its image folder. Missing files are skipped and
     * failed deletes are only logged.
     */
    void deleteReportFormDataDirectory(String pReportFileName) {
        String filename = "ReportHeader_" + pReportFileName;
        String localDirPath = CommonMethods.getReportDataDirPath(context)
                + File.separator + pReportFileName;
        File file = new File(localDirPath);
        if (file.exists() && !file.delete()) {
            Log.e(CommonMethods.TAG,
                    "GetReports:deleteReportFormDataDirectory: Failed to delete report ("
                            + pReportFileName + ") in data directory ");
        }

        // removing header directory
        localDirPath = CommonMethods.getReportHeaderDirPath(context)
                + File.separator + filename;
        file = new File(localDirPath);
        if (file.exists() && !file.delete()) {
            Log.e(CommonMethods.TAG,
                    "GetReports:deleteReportFormDataDirectory: Failed to delete header report ("
                            + filename + ") in data directory ");
        }

        // removing images files
        localDirPath = CommonMethods.getReportImageDirPath(context);
        String pBaseName = CommonMethods.stripExtension(pReportFileName);
        file = new File(localDirPath);
        // list returns null when the image folder is missing, and the for-each then throws
        // NullPointerException to the caller.
        String[] allFiles = file.list();

        ArrayList<String> imageFileNames = new ArrayList<String>();
        for (String file1 : allFiles) {

            // Only images of this report need to be filtered
            if (file1.startsWith(pBaseName + "_") && file1.endsWith(".jpg")) {
                // Example: with base name r7, r7_1.jpg and r7_a_2.jpg match while r70_1.jpg and
                // r7.png do not.
                imageFileNames.add(file1);
            }
        }

        for (int index = 0; index < imageFileNames.size(); index++) {
            String pFileName = imageFileNames.get(index);
            String pathImage = localDirPath + File.separator + pFileName;
            file = new File(pathImage);
            if (file.exists() && !file.delete()) {
                Log.e(CommonMethods.TAG,
                        "GetReports:deleteReportFormDataDirectory: Failed to delete image ("
                                + pFileName + ") in data directory ");
            }
        }
        // The queued copy goes last, after the data, header and image files.
        deleteQueuedReportIfPresent(pReportFileName);

    }

    /**
     * A missing file counts as deleted. The report's folder of queued images goes with the images
     * it holds.
     */
    void deleteQueuedReportIfPresent(String pReportFileName) {
        String localQueuePath = CommonMethods.getReportQueueDirPath(context);
        String jsonPath = localQueuePath + File.separator + pReportFileName;
        File file = new File(jsonPath);
        boolean deleted = false;
        if (file.exists()) {
            deleted = file.delete();
        } else {
            deleted = true;
        }
        if (!deleted) {
            Log.e(CommonMethods.TAG,
                    "GetReorts:deleteQueuedReport: Failed to delete queued report ("
                            + pReportFileName + ") in queued directory ");
        }

        // Remove Images folder associated with report
        String pImagesPath = CommonMethods.stripExtension(pReportFileName);
        // The same folder postReportsJsonFromPath uploads images from: the queue path plus the
        // report name without its extension.
        pImagesPath = localQueuePath + File.separator + pImagesPath;
        file = new File(pImagesPath);
        deleted = false;
        if (file.exists()) {
            deleted = CommonMethods.deleteRootFolder(file);
        } else {
            deleted = true;
        }

        if (!deleted) {
            Log.e(CommonMethods.TAG,
                    "GetReorts:deleteQueuedReport: Failed to delete images report ("
                            + pReportFileName + ") in queued directory ");
        }
    }

    /**
     * Final step of the chain. It removes the header and data file of each Archived template that
     * no downloaded report refers to through template._uri, then reports success through callBack.
     * A template stays when any report names it. A header without status, or a report without
     * template, raises JSONException, which skips that header for this run.
     */
    void deletTemplatesWithStatusOfArchived() {
        Log.d(TAG, "deletTemplatesWithStatusOfArchived: ");
        String localDirPath = CommonMethods.getTemplateHeaderDirPath(context);
        File file = new File(localDirPath);
        String[] allFiles = file.list();

        ArrayList<String> jsonFileNames = new ArrayList<String>();
        for (String file1 : allFiles) {

            // Only template header json need to be filtered
            if (file1.endsWith(".json")) {
                jsonFileNames.add(file1);
            }
        }

        // For each template header json file
        if (jsonFileNames.size() > 0) {
            for (int jsonFileIndex = 0; jsonFileIndex < jsonFileNames.size(); jsonFileIndex++) {
                String jsonFileName = jsonFileNames.get(jsonFileIndex);
                String jsonFilePath = localDirPath + File.separator
                        + jsonFileName;
                JSONObject jsonObj = CommonMethods
                        .readJasonFromFile(jsonFilePath);
                // A header that cannot be read is skipped, and its template kept.
                if (jsonObj == null) {
                    continue;
                }

                // check template status for "Archived"
                try {
                    String csStatus = jsonObj.getString("status");
                    if (csStatus != null
                            && csStatus.equalsIgnoreCase("Archived")) {
                        // If yes then check all loaded report's template _Url
                        String templateID = jsonObj.getString("_uri");

                        String reportDataDirPath = CommonMethods
                                .getReportDataDirPath(context);
                        // The report data folder is listed again for every Archived header.
                        String[] reportFiles = new File(reportDataDirPath).list();

                        ArrayList<String> reportFileNames = new ArrayList<String>();
                        for (String file1 : reportFiles) {

                            // Only report json need to be filtered
                            if (file1.endsWith(".json")) {
                                reportFileNames.add(file1);
                            }
                        }

                        // Check now all _uri of loaded reports agains current
                        // _uri
                        boolean bNoReportReferenced = true;
                        for (String reportFileName : reportFileNames) {
                            String jsonReportFilePath = reportDataDirPath
                                    + File.separator + reportFileName;
                            JSONObject jsonReportObj = CommonMethods
                                    .readJasonFromFile(jsonReportFilePath);
                            if (jsonReportObj == null) {
                                continue;
                            } else {
                                JSONObject templateObj = jsonReportObj
                                        .getJSONObject("template");
                                String uri = null;
                                if (templateObj == null) {
                                    continue;
                                } else {
                                    uri = templateObj.getString("_uri");
                                    if (uri != null
                                            && uri.equalsIgnoreCase(templateID)) {
                                        bNoReportReferenced = false;
                                        break;
                                    }
                                }
                            }
                        }

                        if (bNoReportReferenced) {
                            boolean deleted = false;
                            File templateHeaderFile = new File(jsonFilePath);
                            if (templateHeaderFile.exists()) {
                                deleted = templateHeaderFile.delete();
                            }

                            // The data file is removed only after its header is gone, so a failed
                            // header delete keeps both.
                            if (deleted) {
                                // Header removed successfully so remove
                                // template data file
                                String templateDataDirPath = CommonMethods
                                        .getTemplateDataDirPath(context);
                                String templateDataFilename = CommonMethods
                                        .getFileName(templateID);
                                String templateDataFilePath = templateDataDirPath
                                        + File.separator + templateDataFilename;
                                File templateDataFile = new File(
                                        templateDataFilePath);
                                if (templateDataFile.exists()) {
                                    deleted = templateDataFile.delete();
                                }
                                if (!deleted) {
                                    Log.e(CommonMethods.TAG,
                                            "Failed to remove Archived template data file ("
                                                    + templateDataFilename
                                                    + ")");
                                }
                            } else {
                                Log.e(CommonMethods.TAG,
                                        "Failed to remove Archived template header file ("
                                                + jsonFileName + ")");
                            }
                        }
                    }
                } catch (JSONException e) {
                    Logger.exceptionLog("deletTemplatesWithStatusOfArchived: exception is  ", e);
                }
            }
        }
        Log.d(TAG, "all work done service is closed now: ");
        // Reached after all headers are handled, with true whatever csTitleLabel says about
        // earlier stages; the wrapper then clears isServiceInProgress.
        callBack.onJobCompleted(true);



    }

    // Progress and title hooks; no UI is attached here
    void updateSendActionsProgressBar(int pVal) {
    }

    void updateSendActionsTitleMessage(String message) {

    }

    /**
     * Called with 1 once, when the report upload stage ends.
     */
    void updateReportsProgressBar(int pVal) {
    }

    void updateReportsTitleMessage(String message) {

    }

    /**
     * Called with 1 at the end of getTemplates, whatever its outcome.
     */
    void updateGetTemplatesProgressBar(int pVal) {
    }

    /**
     * Called twice per template stage: with "Downloading Templates List" before the task is queued
     * and with the final label after.
     */
    void updateGetTemplatesTitleMessage(String message) {
    }

    void updateGetActionsProgressBar(int pVal) {
    }

    /**
     * Gets "Downloading Actions" when the action download starts; unlike the template stage, no
     * closing call follows.
     */
    void updateGetActionsTitleMessage(String message) {
    }

    /**
     * Gets "Downloading Reports" when the report download starts; no closing call follows.
     */
    void updateGetReportsTitleMessage(String message) {

    }

}
