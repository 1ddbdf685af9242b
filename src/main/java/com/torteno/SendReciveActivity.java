/*
 * Runs a two-way sync as one chain of stages, started by the send/receive button: it uploads
 * queued action files and their photos, then queued reports with photos nested in their answers.
 * It then downloads changed templates with their icons and documents, the full action list, and
 * the report headers and data, and finally removes archived templates that no report uses. Each of
 * the five network stages runs on the shared static executor and ends by posting a UI-thread
 * callback that fills its bar and calls the next proceedTo method, so the stages run strictly in
 * order. Results pass between methods and threads through shared fields such as nStatusCode,
 * csTitleLabel, the byte counters and bIsInvalidUser. A 401 or 402 reply stops the chain at the
 * next proceedTo gate: the login screen for 401, the account-expired panel otherwise.
 */
package com.torteno;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.torteno.updatedDesign.BaseActivity;
import com.torteno.updatedDesign.dashboard.MainActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are plain instance state shared by the worker task of the running stage and the UI
 * callbacks it posts. Each stage starts its successor only from its final callback, so within one
 * sync a single stage's worker runs at a time.
 */
public class SendReciveActivity extends BaseActivity {

	Button setting_button;
	TextView pActionsBarTitleLabel;
	ProgressBar pActionsProgressBar;

	TextView pReportsBarTitleLabel;
	ProgressBar pReportsProgressBar;

	TextView pTemplatesBarTitleLabel;
	ProgressBar pTemplatesProgressBar;

	TextView pGetActionsBarTitleLabel;
	ProgressBar pGetActionsProgressBar;

	TextView pGetReportsBarTitleLabel;
	ProgressBar pGetReportsProgressBar;

	TextView pErrorDescpLabel;

	LinearLayout sendingLayout;
	LinearLayout receivingLayout;
	LinearLayout errorMessageLayout;
	LinearLayout errorLayout;

	/**
	 * Both are filled from preferences in onCreate and are null when no login is stored;
	 * getTemplates later reuses csLoginKey to hold the since cursor it puts in the template list
	 * query.
	 */
	String csLoginKey = "", csLoginSecret = "";
	SharedPreferences app_preferences;
	/**
	 * A bounded queue of 30 pending tasks sits behind the executor below; both are static, so
	 * every instance of this activity submits to the same pool.
	 */
	private static BlockingQueue<Runnable> netCalls = new ArrayBlockingQueue<Runnable>(30);
	/**
	 * The pool has one core thread and grows toward 16 only once the 30-slot queue is full; idle
	 * extra threads are dropped after 10 minutes. With 16 busy threads and a full queue, execute
	 * throws RejectedExecutionException. A single sync submits one task at a time, because each
	 * stage submits the next from its UI callback.
	 */
	private static ThreadPoolExecutor netRequests = new ThreadPoolExecutor(1, 16, 10, TimeUnit.MINUTES, netCalls);
	/**
	 * Holds the status text for the current stage: worker code writes it and the stage's UI
	 * callback displays it. That callback also compares it by exact text to choose the red
	 * progress drawable, so changing a failure message means changing that comparison too.
	 */
	String csTitleLabel = "";
	/**
	 * Holds the UpTo header of the last successful template list reply. It is saved as the since
	 * cursor only in the all-templates-downloaded branch of parseAllTemplateJson, and the value 0
	 * selects the no-new-templates message instead of clearing since after errors.
	 */
	String upTo = "";
	/**
	 * Holds the status code of the most recent HTTP request made by any method here. Callers read
	 * it right after a false return to tell unauthorized, payment required, bad request and server
	 * error apart, so a request method must set it before it can return.
	 */
	int nStatusCode;

	/**
	 * These counts are copied into fields so the runnables posted to the UI thread can read them
	 * as progress bar maxima.
	 */
	int templateArraySize = 0;
	int reportArraySize = 0;
	int actionArraySize = 0;

	Button actions_button;
	Button reports_button;
	Button template_button;
	Button sendReciveButton;
	Button homeButton;

	/**
	 * Byte and image counters for the send stages. nTotalSize sums the queued JSON and .jpg sizes
	 * and serves as the progress maximum; nUploadedSize grows by each file the server confirms.
	 * Both send stages zero them before and after their loop, so the next bar starts empty.
	 */
	int nTotalImageCount;
	int nUploadedImageCount;
	long nTotalSize;
	long nUploadedSize;
	/**
	 * This shared request helper serves image uploads, the list requests, and the asset and report
	 * downloads; the JSON PUT methods and getEachTemplateByURI build their own HttpRequest
	 * instead.
	 */
	HttpRequest http;
	long totalReports = 0;
	/**
	 * Set when the server answers 401 or 402 during any stage. Each proceedTo method checks it
	 * and, instead of starting its stage, routes to login when the last status was 401 or shows
	 * the account-expired panel otherwise.
	 */
	boolean bIsInvalidUser = false;
	/**
	 * Reset before each queued report. uploadImagesOfReportsJsonDic clears it on the first failed
	 * photo, and postReportsJsonFromPath removes a report's local copies only while it is still
	 * true.
	 */
	boolean isAllImageUploaded = true;
	/**
	 * Cleared by postReportsJsonFromPath whenever a report is not fully sent;
	 * proceedToGetTemplates then replaces the report bar text with a failure message.
	 */
	boolean isAllReportsUploadedSuccessfully = true;

	public ProgressDialog progress_dialog;
	MyPreferences myPreferences;

	ArrayList<File> PreviousReportImages = new ArrayList<File>();
	String PreviousReportLink = null;
	/**
	 * Counts templates still owed in the current download. It is set to the number of templates
	 * needing update and lowered on every 200 reply in getEachTemplateByURI, so a positive value
	 * after the loop means some replies never arrived.
	 */
	int DownloadTempleteCount = 0;
	/**
	 * Keeps the same remaining count for reports, lowered in getEachReportByURI.
	 */
	int DownloadReportCount = 0;

	/**
	 * Opens a plain HttpURLConnection to src and decodes the whole stream with BitmapFactory,
	 * which gives null for data it cannot decode; an IOException is logged and also yields null.
	 */
	public static Bitmap getBitmapFromURL(String src) {
		try {
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			Bitmap myBitmap = BitmapFactory.decodeStream(input);
			return myBitmap;
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("getBmpFromUrl error: ", e.getMessage().toString());
			return null;
		}
	}

	/**
	 * Wires the views and buttons only; no network work starts until the send/receive button is
	 * tapped.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_recive);
		// The handler is installed before the rest of setup, so an uncaught exception later in
		// onCreate or in a worker thread already reaches CustomExceptionHandler.
		addExceptionConfiguration();

		app_preferences = PreferenceManager.getDefaultSharedPreferences(SendReciveActivity.this);
		// Both reads default to null when no login has been stored.
		csLoginKey = app_preferences.getString("loginkey", null);
		csLoginSecret = app_preferences.getString("loginsecret", null);
		app_preferences = PreferenceManager.getDefaultSharedPreferences(SendReciveActivity.this);
		myPreferences = new MyPreferences(this);
		homeButton = findViewById(R.id.home_button);
		sendReciveButton = findViewById(R.id.send_recive_button);
		template_button = findViewById(R.id.template_button);
		actions_button = findViewById(R.id.actions_button);
		reports_button = findViewById(R.id.reports_button);
		setting_button = findViewById(R.id.setting_button);
		Button logoutButton = findViewById(R.id.logout_button);

		pActionsBarTitleLabel = findViewById(R.id.text_uploading_action);
		pActionsProgressBar = findViewById(R.id.uploading_action_progress);

		pReportsBarTitleLabel = findViewById(R.id.text_uploading_report);
		pReportsProgressBar = findViewById(R.id.uploading_report_progress);

		pTemplatesBarTitleLabel = findViewById(R.id.text_download_all_templates);
		pTemplatesProgressBar = findViewById(R.id.downloading_all_templates_progress);

		pGetActionsBarTitleLabel = findViewById(R.id.text_download_all_actions);
		pGetActionsProgressBar = findViewById(R.id.downloading_all_actions_progress);

		pGetReportsBarTitleLabel = findViewById(R.id.text_download_all_reports);
		pGetReportsProgressBar = findViewById(R.id.downloading_all_reports_progress);

		pErrorDescpLabel = findViewById(R.id.text_error_description);

		sendingLayout = findViewById(R.id.sending_layout);
		receivingLayout = findViewById(R.id.receiving_layout);
		errorMessageLayout = findViewById(R.id.error_message_layout);
		errorLayout = findViewById(R.id.error_layout);

		// Created once per activity and used by every method that goes through the http field
		// rather than a local HttpRequest.
		http = new HttpRequest();

		// Called once here, before any button can start a request through HttpRequest.
		HttpRequest.okhttpclient(this);

		// Settings is started without finish(), so pressing back returns here; home, templates,
		// actions and reports call finish() so this screen is not left on the back stack.
		setting_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SendReciveActivity.this, Setting.class);
				startActivity(intent);
			}
		});

		homeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SendReciveActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		});

		template_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SendReciveActivity.this, TemplateActivty.class);
				startActivity(intent);
				finish();
			}
		});

		actions_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SendReciveActivity.this, ActionActivity.class);
				startActivity(intent);
				finish();
			}
		});

		reports_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(SendReciveActivity.this, com.torteno.updatedDesign.report.AddEditReportActivity.class);
				intent.putExtra("ReportName", "");
				startActivity(intent);
				finish();

			}
		});

		sendReciveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Resetting this flag keeps a photo failure from a previous run from blocking
				// local cleanup in this one; the bars are zeroed for the same reason.
				isAllImageUploaded = true;

				pActionsProgressBar.setProgress(0);
				pReportsProgressBar.setProgress(0);
				pTemplatesProgressBar.setProgress(0);
				pGetActionsProgressBar.setProgress(0);
				pGetReportsProgressBar.setProgress(0);

				// No connection shows the no-internet panel and Wi-Fi starts the sync at once.
				// Mobile data starts it unless the user restricted mobile data in MyPreferences,
				// and any other connection type only shows a message.
				if (CommonMethods.isNetworkConnected(SendReciveActivity.this)) {
					errorMessageLayout.setVisibility(View.GONE);
					sendingLayout.setVisibility(View.VISIBLE);
					receivingLayout.setVisibility(View.VISIBLE);

					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SendReciveActivity.this);

					if (CommonMethods.checkWifiService(SendReciveActivity.this)) {
						SharedPreferences.Editor editor = sharedPreferences.edit();
						// The flag is recorded on the Wi-Fi path only, before the sync starts;
						// logout removes it again.
						editor.putString("sendreceivedused", "YES");
						// commit writes synchronously, so the flag is stored before
						// proceedToSendActions runs.
						editor.commit();
						proceedToSendActions();
					} else if (CommonMethods.check3GService(SendReciveActivity.this)) {
						if (!myPreferences.getRESTRICT_MOBILEDATA())
							proceedToSendActions();
						else
							CommonMethods.showCutomMessage(CommonMethods.RESTRICTED_NETWORK, CommonMethods.RESTRICTED_NETWORK_MSG,
									SendReciveActivity.this);
					} else {
						CommonMethods.showCutomMessage(CommonMethods.CELLULAR_NETWORK, CommonMethods.CELLULAR_NETWORK_MSG,
								SendReciveActivity.this);
					}

				} else {

					// The stage panels are hidden while this error is shown, so progress from a
					// previous run is not visible.
					pErrorDescpLabel.setText("No connection to the internet");
					errorLayout.setBackgroundResource(R.drawable.no_interent);
					errorMessageLayout.setVisibility(View.VISIBLE);
					sendingLayout.setVisibility(View.GONE);
					receivingLayout.setVisibility(View.GONE);
				}
			}
		});

		logoutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				AlertDialog.Builder builder = new AlertDialog.Builder(SendReciveActivity.this);
				// The positive button is labeled Cancel and the negative one Logout, so the logout
				// action sits in the negative slot; setCancelable(false) forces a choice between
				// the two.
				builder.setMessage(
						"Please confirm to logout from TorteNo.\nAny draft reports and actions not submitted to the server will be lost.")
						.setCancelable(false).setTitle("Logout Confirm").setPositiveButton("Cancel", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).setNegativeButton("Logout", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								showLoginActivityAndRemoveCredentials();
							}
						});

				AlertDialog alert = builder.create();
				alert.show();
			}
		});

	}

	/**
	 * Installs CustomExceptionHandler as the process-wide default handler unless one is already
	 * installed, so recreating the activity does not swap in a new instance each time.
	 */
	public void addExceptionConfiguration() {

		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(
					new CustomExceptionHandler(CommonMethods.getLogDirPath(SendReciveActivity.this), ""));
		}
	}

	/**
	 * Used after a 401 reply: only loginkey is removed, so the stored email, secret, since cursor
	 * and all local files remain for the next login. commit completes before the login screen
	 * starts.
	 */
	void showLoginActivity() {

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SendReciveActivity.this);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("loginkey");
		editor.commit();
		Intent intent = new Intent(SendReciveActivity.this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Performs a full logout: it clears every stored credential and the since cursor, wipes
	 * MyPreferences and deletes the ROS folder under the app's files directory, so unsent drafts
	 * are lost as the dialog warns. With since removed, the next template list request uses the
	 * default cursor of 0.
	 */
	void showLoginActivityAndRemoveCredentials() {

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SendReciveActivity.this);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("emailid");
		editor.remove("loginkey");
		editor.remove("loginsecret");
		editor.remove("sendreceivedused");
		editor.remove("since");
		editor.commit();
		myPreferences.clearPrefrences();
		File rootPath = new File(getFilesDir().getAbsolutePath() + File.separator + "ROS");
		CommonMethods.deleteRootFolder(rootPath);
		Intent intent = new Intent(SendReciveActivity.this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Starts the sync chain. The send button is disabled and the navigation buttons are dimmed and
	 * made unclickable; they are enabled again only in the last callback of
	 * getAllReportsFromServer. The settings and logout buttons stay usable.
	 */
	void proceedToSendActions() {

		sendReciveButton.setEnabled(false);
		homeButton.setAlpha(0.5f);
		template_button.setAlpha(0.5f);
		actions_button.setAlpha(0.5f);
		reports_button.setAlpha(0.5f);

		homeButton.setClickable(false);
		template_button.setClickable(false);
		actions_button.setClickable(false);
		reports_button.setClickable(false);

		getAllActionsToSend();
	}

	void updateSendActionsProgressBar(int anOffset) {
		pActionsProgressBar.setProgress(anOffset);
	}

	void updateSendActionsTitleMessage(String csMessage) {
		pActionsBarTitleLabel.setText(csMessage);
	}

	/**
	 * First stage: uploads the queued action files on the executor, then posts a callback that
	 * labels the bar and calls proceedToSendReports.
	 */
	void getAllActionsToSend() {

		netRequests.execute(new Runnable() {

			@Override
			public void run() {
				// get all action json files from the queue directory
				try {
					int nFailedUploadCount = 0;

					// Actions share the queue directory with reports and are told apart by the
					// action_ prefix and .json suffix. If the directory is missing, list() returns
					// null and the loop throws; the catch below sets the failure label and the
					// chain still continues.
					final String queuedActionsDirPaths = CommonMethods.getReportQueueDirPath(SendReciveActivity.this);
					File queuedActionsDir = new File(queuedActionsDirPaths);
					String[] files = queuedActionsDir.list();
					ArrayList<String> actionJasonFiles = new ArrayList<String>();
					for (String filesName : files) {
						if (filesName.startsWith("action_") && filesName.endsWith(".json")) {
							actionJasonFiles.add(filesName);
						}
					}

					// These are zeroed here because the counters are fields shared with the report
					// stage.
					nTotalSize = 0;
					nUploadedSize = 0;
					nTotalImageCount = 0;
					nUploadedImageCount = 0;

					for (int nIndex = 0; nIndex < actionJasonFiles.size(); nIndex++) {
						String csReportFileName = actionJasonFiles.get(nIndex);
						String csReportFilePath = queuedActionsDirPaths + File.separator + csReportFileName;
						// The sizes are summed before any upload so the bar maximum is known; each
						// file contributes its JSON plus the .jpg photos in its sibling folder.
						nTotalSize += getTotalFileSizeOfReportAtPath(csReportFilePath);
					}
					// ProgressBar calls must run on the UI thread, and the byte total is cast to
					// int for setMax.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							pActionsProgressBar.setMax((int) nTotalSize);
						}
					});
					// start uploading json and images files
					for (int nIndex = 0; nIndex < actionJasonFiles.size(); nIndex++) {

						String csActionFileName = actionJasonFiles.get(nIndex);
						String csActionFilePath = queuedActionsDirPaths + File.separator + csActionFileName;

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updateSendActionsTitleMessage("Sending Actions");
							}
						});

						// On a false result, nStatusCode from the last request picks the outcome.
						// 401 marks the user invalid and stops the loop, 402 marks it invalid but
						// keeps going, 400 or 500 are counted and reported, and any other non-200
						// status is counted. Example: with three files where the second gets 401,
						// the third is never tried and the stage ends with the unauthorized label.
						boolean bIsActionUploaded = postActionJsonFromPath(csActionFilePath);
						if (!bIsActionUploaded) {
							if (nStatusCode == CommonMethods.Network_Status_Codes.eUnathorized.getData()) {
								bIsInvalidUser = true;
								nFailedUploadCount++;
								break;
							} else if (nStatusCode == CommonMethods.Network_Status_Codes.ePaymentRequired.getData()) {
								bIsInvalidUser = true;
								nFailedUploadCount++;
								CommonMethods.showCutomMessage("Report Error", CommonMethods.PAYMENT_DUE_MSG, SendReciveActivity.this);
							} else if (nStatusCode == CommonMethods.Network_Status_Codes.eBadRequest.getData()
									|| nStatusCode == CommonMethods.Network_Status_Codes.eServerError.getData()) {
								nFailedUploadCount++;
								CommonMethods.showCutomMessage("Report Error", CommonMethods.SERVER_ERROR_MSG, SendReciveActivity.this);
							} else if (nStatusCode != CommonMethods.Network_Status_Codes.eSuccess.getData()) {
								nFailedUploadCount++;
								continue;
							}
						}
					}

					// Labels take precedence in this order: an invalid user, then counted
					// failures, then a clean run with files, then an empty queue.
					if (bIsInvalidUser) {
						csTitleLabel = "Unathorized access to send actions";
					} else if (nFailedUploadCount > 0) {
						csTitleLabel = "Actions failed to send";
					} else if (actionJasonFiles.size() > 0) {
						csTitleLabel = "All actions are updated";
					} else {
						csTitleLabel = "No actions to update";
					}
				} catch (Exception e) {
					e.printStackTrace();
					csTitleLabel = "Failed to get reports";
				}
				// The counters are reset after the loop whether it finished or threw.
				nTotalSize = 0;
				nUploadedSize = 0;
				nTotalImageCount = 0;
				nUploadedImageCount = 0;
				// This runs on the UI thread after the worker is done, so the report stage starts
				// only after every action has been tried.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateSendActionsTitleMessage(csTitleLabel);
						if (csTitleLabel.equalsIgnoreCase("Actions failed to send")) {
							pActionsProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.red_progress));
						}

						// A max of 1 with progress 1 fills the bar whatever the outcome; the red
						// drawable set above is what marks a failure.
						pActionsProgressBar.setMax(1);
						updateSendActionsProgressBar(1);
						proceedToSendReports();
					}
				});
			}
		});
	}

	/**
	 * Uploads one queued action: photos first, then the JSON by PUT, then local cleanup. It
	 * returns false when the file cannot be read as JSON, when a photo fails or when the PUT is
	 * not confirmed; in the last case the JSON is written back so photo ids already obtained are
	 * kept.
	 */
	boolean postActionJsonFromPath(String anActionFilePath) {

		JSONObject actionJasonDic = CommonMethods.readJasonFromFile(anActionFilePath);
		if (actionJasonDic != null) {

			// An action's photos are looked up in a folder beside the JSON whose path is the file
			// path without its extension.
			String csImagesDirPath = CommonMethods.stripExtension(anActionFilePath);
			// The upload rewrites the images array of actionJasonDic in place, replacing each
			// uploaded photo name with its server id, so the JSON sent below refers to ids.
			boolean bIsImagesUploaded = uploadImagesOfActionsJsonDic(actionJasonDic, csImagesDirPath);
			if (bIsImagesUploaded) {
				// send this json using PUT at server
				boolean bIsPosted = false;
				String csJsonFileData = actionJasonDic.toString();

				try {

					// getString throws when _uri is absent; the catch then leaves bIsPosted false
					// and the file is rewritten for a retry. An empty _uri falls back to the
					// default app/action.json location.
					String _uri = actionJasonDic.getString("_uri");
					String relativeLoc = "app/action.json";
					if (_uri != null && _uri.length() > 0) {
						relativeLoc = _uri;
					}

					// The JSON is sent relative to base_url; putActionDataToServer sets
					// nStatusCode, which the caller's loop reads on failure.
					boolean bIsActionPosted = putActionDataToServer(csJsonFileData, relativeLoc);
					if (bIsActionPosted) {

						JSONArray urisArray = actionJasonDic.getJSONArray("images");
						ArrayList<String> imagesUris = new ArrayList<String>();
						if (urisArray != null) {
							int len = urisArray.length();
							for (int i = 0; i < len; i++) {
								imagesUris.add(urisArray.get(i).toString());
							}
						}

						if (imagesUris.size() > 0) {

							// remove images from queue and image directory
							for (int indx = 0; indx < imagesUris.size(); indx++) {
								String csImageName = imagesUris.get(indx);
								String csImagePath = csImagesDirPath + File.separator + csImageName;
								if (!CommonMethods.deleteFile(csImagePath)) {
									Log.e(CommonMethods.TAG, "Failed to remove action image in queue directory");
								}

								String csImageReportDirPath = CommonMethods.getReportImageDirPath(SendReciveActivity.this);
								String csMediaFilePath = csImageReportDirPath + File.separator + csImageName;
								if (!CommonMethods.deleteFile(csMediaFilePath)) {
									Log.e(CommonMethods.TAG, "Failed to remove action image in report directory");
								}
							}

						}
						// delete json file from queue directory

						nUploadedSize += CommonMethods.getFileSize(anActionFilePath);

						// Advances the bar by the bytes uploaded so far, including this action's
						// JSON size added just above.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {

								updateSendActionsProgressBar((int) nUploadedSize);
							}
						});
						// Removing the queued JSON keeps the action from being sent again on the
						// next sync.
						if (!CommonMethods.deleteFile(anActionFilePath)) {
							Log.e(CommonMethods.TAG,
									"Failed to remove action (" + CommonMethods.getFileName(anActionFilePath) + ") in queue directory");
						}

						// delete image directory
						File imagesDir = new File(csImagesDirPath);
						// Removes the action's photo folder if it still exists.
						if (imagesDir.exists() && imagesDir.isDirectory()) {
							if (CommonMethods.deleteRootFolder(imagesDir)) {
								Log.e(CommonMethods.TAG, "Failed to remove action image directory (" + csImagesDirPath + ")");
							}
						}

						// delete from ROS/Data directory
						String csActionDataDirPath = CommonMethods.getActionDataDirPath(SendReciveActivity.this);
						// The data entry is named after the queue file minus its action_ prefix,
						// so action_42.json maps to 42.json in the action data directory. It is
						// removed only when that path is a directory.
						String csActionFileName = CommonMethods.getFileName(anActionFilePath);
						String csSubActionFileName = "";
						int nActionIndx = csActionFileName.indexOf("action_");
						if (nActionIndx >= 0) {
							csSubActionFileName = csActionFileName.substring(nActionIndx + "action_".length());
						}

						String csActionDataFilePath = csActionDataDirPath + File.separator + csSubActionFileName;
						File subActionFile = new File(csActionDataFilePath);
						if (subActionFile.exists() && subActionFile.isDirectory()) {
							if (CommonMethods.deleteRootFolder(subActionFile)) {
								Log.e(CommonMethods.TAG, "Failed to remove action (" + csActionFileName + ") in Data directoty");
							}
						}
					}
					bIsPosted = bIsActionPosted;
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Writing the modified dictionary back keeps photo entries already replaced by
				// server ids, and uploadImagesOfActionsJsonDic skips entries that no longer end in
				// .jpg.
				if (!bIsPosted) {
					CommonMethods.wirteJasonInFile(anActionFilePath, actionJasonDic);
				}
				return bIsPosted;
			} else {
				Log.e(CommonMethods.TAG, "Failed to upload action images of dictionary (" + csImagesDirPath + ")");
				return bIsImagesUploaded;
			}
		}

		return false;
	}

	/**
	 * PUTs an action JSON to base_url joined with path by File.separator, which is / on Android.
	 * The result is true only for a 200 reply whose non-empty JSON body has success true. A
	 * missing success key throws and yields false, and any other exception sets csTitleLabel and
	 * yields false.
	 */
	boolean putActionDataToServer(String csDataToSend, String path) {
		boolean bIsActionPosted = false;
		HttpRequest https = new HttpRequest();
		try {
			String loc = CommonMethods.base_url + File.separator + path;

			Response response = https.putJasonData(loc, csDataToSend, SendReciveActivity.this);

			nStatusCode = response.code();

			if (nStatusCode == CommonMethods.Network_Status_Codes.eSuccess.getData()) {

				// An OkHttp body can be read only once, so the string is kept in a local for
				// printing and parsing.
				String responseBody = response.body().string();
				System.out.println(responseBody);

				JSONObject jobj = new JSONObject(responseBody);
				if (jobj.length() > 0) {
					Log.e(CommonMethods.TAG, "Lenght putActionDataToServer = " + jobj.length());
					bIsActionPosted = jobj.getBoolean("success");
				} else {
					Log.e(CommonMethods.TAG, "ActionJson Error: Response not received");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();

			Log.e(CommonMethods.TAG, "Parse Error");
		} catch (Exception e) {
			e.printStackTrace();
			csTitleLabel = "ActionJson Error: Response boolean not received";
		}
		return bIsActionPosted;
	}

	/**
	 * Uploads the .jpg entries of the action's images array one at a time, then writes the array
	 * back with each uploaded name replaced by its server id. The images key must exist but may be
	 * empty; without it getJSONArray throws and the method returns false, so the action is not
	 * sent.
	 */
	boolean uploadImagesOfActionsJsonDic(JSONObject anActionJsonDic, String anImagesDirPath) {

		boolean bIsImageUploaded = true;
		try {
			JSONArray jsonArray = anActionJsonDic.getJSONArray("images");

			ArrayList<String> imageUris = new ArrayList<String>();

			if (jsonArray != null) {
				int len = jsonArray.length();
				for (int i = 0; i < len; i++) {
					imageUris.add(jsonArray.get(i).toString());
				}
			}
			if (imageUris.size() > 0) {

				// here start uploading the images
				String imagePath = "";
				for (int indx = 0; indx < (imageUris.size()); indx++) {

					String imageName = imageUris.get(indx);
					imagePath = anImagesDirPath + File.separator + imageName;
					Log.e("Uploading Image", imagePath);
					// Only names ending in .jpg are uploaded; other entries pass through
					// unchanged.
					if (imageName.endsWith(".jpg")) {

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updateSendActionsTitleMessage("Sending Actions - Uploading photos");
							}
						});

						// An empty id means the PUT failed, and the loop stops at the first failed
						// photo.
						String imageID = getImageIDAfterPUTToServer(imagePath);
						if (imageID != null && imageID.length() > 0) {

							// add the uploaded size
							nUploadedSize += CommonMethods.getFileSize(imagePath);
							nUploadedImageCount++;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									updateSendActionsProgressBar((int) nUploadedSize);
								}
							});
							// After a confirmed upload, the photo is removed from both the queue
							// folder and the shared report image directory.
							if (!CommonMethods.deleteFile(imagePath)) {
								Log.e(CommonMethods.TAG, "Failed to remove action image in queue directory");
							}
							// remove images from images directory
							String csImageReportDirPath = CommonMethods.getReportImageDirPath(SendReciveActivity.this);
							String csMediaFilePath = csImageReportDirPath + File.separator + imageName;
							if (!CommonMethods.deleteFile(csMediaFilePath)) {
								Log.e(CommonMethods.TAG, "Failed to remove action image in report directory");
							}

							// replace the local image name with the server id
							imageUris.remove(indx);
							imageUris.add(indx, imageID);
						} else {
							bIsImageUploaded = false;
							Log.e(CommonMethods.TAG, "Action Failed to upload action image " + imageName);
							break;
						}
					}
				}

			}
			// The array is written back even after a failure, so ids for photos uploaded before it
			// are kept. Example: [a.jpg, b.jpg] where a gets id x1 and b fails becomes [x1,
			// b.jpg], and the method returns false.
			JSONArray newImageArray = new JSONArray(imageUris);
			anActionJsonDic.put("images", newImageArray);
		} catch (JSONException e) {
			e.printStackTrace();
			bIsImageUploaded = false;
		}

		return bIsImageUploaded;
	}

	String getImageIDAfterPUTToServer(String anImagePath) {

		String imageID = "";
		try {

			String fileName = CommonMethods.getFileName(anImagePath);
			// Existence is only logged; a missing file is still passed to putData.
			if (new File(anImagePath).exists()) {
				Log.e("finds", "found");
			} else {
				Log.e("finds", "not found image");
			}
			Response response = http.putData(CommonMethods.base_url + "/app/upload/" + fileName, anImagePath, this);

			nStatusCode = response.code();

			String responseBody;

			if (nStatusCode == CommonMethods.Network_Status_Codes.eSuccess.getData()) {

				responseBody = response.body().string();
				System.out.println(responseBody);

				JSONObject jobj = new JSONObject(responseBody);
				if (jobj.length() > 0) {
					imageID = jobj.getString("_id");
				} else {
					Log.e(CommonMethods.TAG, "Image Error: Response not received");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();

			Log.e(CommonMethods.TAG, "Parse Error");
		} catch (Exception e) {
			e.printStackTrace();
			csTitleLabel = "Image Error: Response not received";
		}

		return imageID;
	}

	/**
	 * Runs on the UI thread at the end of the action stage and decides whether the report stage
	 * starts.
	 */
	void proceedToSendReports() {

		if (bIsInvalidUser) {
			if (nStatusCode == CommonMethods.Network_Status_Codes.eUnathorized.getData()) {
				showLoginActivity();
			} else {
				// Reached for 402, or for any other status left in nStatusCode while the user is
				// flagged invalid.
				pErrorDescpLabel.setText(CommonMethods.ACCOUNT_EXPIRED_DUE_TO_PAYMENT);
				errorLayout.setBackgroundResource(R.drawable.account_expire);
				errorMessageLayout.setVisibility(View.VISIBLE);
				sendingLayout.setVisibility(View.GONE);
				receivingLayout.setVisibility(View.GONE);
			}
		} else {
			getAllReportsToSend();
		}
	}

	void updateReportsProgressBar(int anOffset) {
		pReportsProgressBar.setProgress(anOffset);
	}

	void updateReportsTitleMessage(String csMessage) {
		pReportsBarTitleLabel.setText(csMessage);
	}

	/**
	 * Second stage: sends each queued report on the executor. No prefix filter is applied here, so
	 * every .json file still in the queue directory is treated as a report.
	 */
	void getAllReportsToSend() {

		netRequests.execute(new Runnable() {

			@Override
			public void run() {
				// get all json files from the queue directory
				try {
					int nFailedUploadCount = 0;
					isAllReportsUploadedSuccessfully = true;

					final String queuedReportsDirPaths = CommonMethods.getReportQueueDirPath(SendReciveActivity.this);
					File queuedReportsDir = new File(queuedReportsDirPaths);
					String[] files = queuedReportsDir.list();
					// files.length throws if the queue directory is missing; the catch below then
					// sets the failure label and the chain goes on.
					Log.d("size queued reports", String.valueOf(files.length));
					ArrayList<String> reportJasonFiles = new ArrayList<String>();
					for (String filesName : files) {
						if (filesName.endsWith(".json")) {
							reportJasonFiles.add(filesName);
						}
					}
					nTotalSize = 0;
					nUploadedSize = 0;
					nTotalImageCount = 0;
					nUploadedImageCount = 0;

					for (int nIndex = 0; nIndex < reportJasonFiles.size(); nIndex++) {
						String csReportFileName = reportJasonFiles.get(nIndex);
						String csReportFilePath = queuedReportsDirPaths + File.separator + csReportFileName;
						nTotalSize += getTotalFileSizeOfReportAtPath(csReportFilePath);
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							pReportsProgressBar.setMax((int) nTotalSize);

						}
					});
					totalReports = reportJasonFiles.size();
					// start uploading json and images files
					for (int nIndex = 0; nIndex < reportJasonFiles.size(); nIndex++) {

						String csReportFileName = reportJasonFiles.get(nIndex);
						String csReportFilePath = queuedReportsDirPaths + File.separator + csReportFileName;
						// The per-report flags are reset so a photo failure in one report does not
						// block cleanup of the next.
						isAllImageUploaded = true;

						PreviousReportImages.clear();
						PreviousReportImages = new ArrayList<File>();

						runOnUiThread(new Runnable() {
							@Override
							public void run() {

								updateReportsTitleMessage("Sending Reports");
							}
						});

						// Failure handling mirrors the action stage: 401 stops the loop, 402 flags
						// the user, 400 and 500 are counted with a message, and other non-200
						// statuses are counted.
						boolean bIsReportUploaded = postReportsJsonFromPath(csReportFilePath);

						if (!bIsReportUploaded) {
							if (nStatusCode == CommonMethods.Network_Status_Codes.eUnathorized.getData()) {
								bIsInvalidUser = true;
								nFailedUploadCount++;
								break;
							} else if (nStatusCode == CommonMethods.Network_Status_Codes.ePaymentRequired.getData()) {
								bIsInvalidUser = true;
								nFailedUploadCount++;
								CommonMethods.showCutomMessage("Report Error", CommonMethods.PAYMENT_DUE_MSG, SendReciveActivity.this);
							} else if (nStatusCode == CommonMethods.Network_Status_Codes.eBadRequest.getData()
									|| nStatusCode == CommonMethods.Network_Status_Codes.eServerError.getData()) {
								nFailedUploadCount++;
								CommonMethods.showCutomMessage("Report Error", CommonMethods.SERVER_ERROR_MSG, SendReciveActivity.this);
							} else if (nStatusCode != CommonMethods.Network_Status_Codes.eSuccess.getData()) {
								nFailedUploadCount++;
								continue;
							}
						}
					}

					if (bIsInvalidUser) {
						csTitleLabel = "Unathorized access to send reports";
					} else if (nFailedUploadCount > 0) {
						csTitleLabel = "Reports failed to send";
					} else if (reportJasonFiles.size() > 0) {
						csTitleLabel = "All reports are updated";
					} else {

						csTitleLabel = "No reports to update";
					}
				} catch (Exception e) {
					e.printStackTrace();
					csTitleLabel = "Failed to get reports";
				}

				nTotalSize = 0;
				nUploadedSize = 0;
				nTotalImageCount = 0;
				nUploadedImageCount = 0;

				// Fills the report bar, turns it red only on the exact failure label and calls
				// proceedToGetTemplates on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateReportsTitleMessage(csTitleLabel);
						if (csTitleLabel.equalsIgnoreCase("Reports failed to send")) {
							pReportsProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.red_progress));
						}

						pReportsProgressBar.setMax(1);
						updateReportsProgressBar(1);
						proceedToGetTemplates();
					}
				});
			}
		});
	}

	/**
	 * Sends one queued report: the photos nested in its answers first, then the JSON by PUT to its
	 * _uri or app/report.json. A failed PUT rewrites the file so replaced photo ids are kept. The
	 * report is removed locally only when the PUT and every photo succeeded; otherwise
	 * isAllReportsUploadedSuccessfully is cleared.
	 */
	boolean postReportsJsonFromPath(String anReportFilePath) {
		boolean bIsImagesUploaded;
		Log.e("uploading File ", "Check " + anReportFilePath);

		JSONObject reportJasonDic = CommonMethods.readJasonFromFile(anReportFilePath);
		if (reportJasonDic != null) {
			// local images are saved in a directory with the same name as the report JSON file

			String csImagesDirPath = CommonMethods.stripExtension(anReportFilePath);
			bIsImagesUploaded = uploadImagesOfReportsJsonDic(reportJasonDic, csImagesDirPath);

			Log.e("Upload Image", "Check");

			if (bIsImagesUploaded) {

				Log.e("Upload Image", "Not failed");

				// send this json using PUT at server
				boolean bIsPosted = false;
				String csJsonFileData = reportJasonDic.toString();
				try {
					// A missing _uri throws here and is handled like a failed PUT.
					String _uri = reportJasonDic.getString("_uri");
					String relativeLoc = "app/report.json";
					if (_uri != null && _uri.length() > 0) {
						relativeLoc = _uri;
					}
					bIsPosted = putReportDataToServer(csJsonFileData, relativeLoc);
					if (bIsPosted) {
						nUploadedSize += CommonMethods.getFileSize(_uri);

						// update node
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (nTotalSize < 1) {
									nTotalSize = 1;
								}
								updateReportsProgressBar((int) nUploadedSize);

							}
						});
						Log.e("Upload Image", "Delete File");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					bIsPosted = false;
				}

				// The file is written back so photo entries already replaced by server ids are not
				// uploaded again on the next attempt.
				if (!bIsPosted) {
					CommonMethods.wirteJasonInFile(anReportFilePath, reportJasonDic);
				}
				bIsImagesUploaded = bIsPosted;
			} else {
				Log.e(CommonMethods.TAG, "Failed to upload images of dictionary");
			}

		} else {
			bIsImagesUploaded = false;
		}

		// deleteReportFormDataDirectory removes the data copy, the header, the report's photos and
		// the queued file with its photo folder, so a sent report does not go out again.
		if (isAllImageUploaded && bIsImagesUploaded) {
			String csReportName = CommonMethods.getFileName(anReportFilePath);
			deleteReportFormDataDirectory(csReportName);
		} else {
			isAllReportsUploadedSuccessfully = false;
		}

		return bIsImagesUploaded;
	}

	/**
	 * Walks the answers array of a report or of a Section answer. A section with a non-empty
	 * answers array is handled by a recursive call on that section; any other answer has its
	 * optional images array uploaded and rewritten with server ids. The walk stops at the first
	 * failure, because the loop condition checks bIsImageUploaded before each answer.
	 */
	boolean uploadImagesOfReportsJsonDic(JSONObject aReportJsonDic, String anImagesDirPath) {

		boolean bIsImageUploaded = true;
		JSONArray answerArray;

		try {
			answerArray = aReportJsonDic.getJSONArray("answers");

			for (int a = 0; a < answerArray.length() && bIsImageUploaded; a++) {
				JSONObject object = answerArray.getJSONObject(a);
				if (object == null) {
					continue;
				}

				// getString throws when an answer has no type, which ends the walk with false.
				String csAnswerType = object.getString("type");
				if (csAnswerType != null && csAnswerType.equalsIgnoreCase("Section")) {
					JSONArray sectionAnswers = object.getJSONArray("answers");
					int length = sectionAnswers.length();
					boolean isArrayValid = false;
					if ((sectionAnswers != null) && (length > 0)) {
						isArrayValid = true;
					}
					if (isArrayValid) {
						// The recursive result replaces the flag, so a failed photo inside a
						// section also ends the outer loop.
						bIsImageUploaded = uploadImagesOfReportsJsonDic(object, anImagesDirPath);
					}
				} else {

					JSONArray answerImagesArray = null;
					// Unlike actions, answers may lack an images key; they then get an empty array
					// written back below.
					if (object.has("images")) {
						answerImagesArray = object.getJSONArray("images");
					}

					ArrayList<String> mImagesUris = new ArrayList<String>();
					if (answerImagesArray != null) {
						int len = answerImagesArray.length();
						for (int i = 0; i < len; i++) {
							mImagesUris.add(answerImagesArray.get(i).toString());
						}
					}

					if (mImagesUris.size() > 0) {

						for (int indx = 0; indx < ((mImagesUris.size())); indx++) {
							// Upload only ones which are not uploaded -
							// exception case due to app crashed
							String imageName = mImagesUris.get(indx);
							final String imagePath = anImagesDirPath + File.separator + imageName;
							PreviousReportImages.add(new File(imagePath));
							if (imageName.endsWith(".jpg")) {

								runOnUiThread(new Runnable() {
									@Override
									public void run() {

										updateReportsTitleMessage("Sending Reports - Uploading photos");
									}
								});
								String imageID = getImageIDAfterPUTToServer(imagePath);

								// An empty id stops this answer's loop and sets both the method
								// result and isAllImageUploaded to false; the outer loop condition
								// then skips the remaining answers.
								if (imageID != null && imageID.length() > 0) {

									nUploadedSize += CommonMethods.getFileSize(imagePath);
									nUploadedImageCount++;

									// update node
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (nTotalSize < 1) {
												nTotalSize = 1;
											}
											updateReportsProgressBar((int) nUploadedSize);

										}
									});

									// The same in-place swap used for actions keeps later indexes
									// valid.
									mImagesUris.remove(indx);
									mImagesUris.add(indx, imageID);

								} else {
									bIsImageUploaded = false;
									isAllImageUploaded = false;
									Log.e(CommonMethods.TAG, " Report Failed to upload action image " + imageName);
									break;
								}
							}

						}

					}

					// Every non-section answer ends up with an images array holding ids for
					// uploaded photos and names for the rest.
					answerImagesArray = new JSONArray(mImagesUris);

					object.put("images", answerImagesArray);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			bIsImageUploaded = false;
		}

		return bIsImageUploaded;
	}

	/**
	 * Works like putActionDataToServer for report JSON: the result is true only for a 200 reply
	 * with success true in a non-empty body.
	 */
	boolean putReportDataToServer(String csDataToSend, String path) {
		boolean bIsPosted = false;
		HttpRequest https = new HttpRequest();
		try {

			String loc = CommonMethods.base_url + File.separator + path;

			Response response = https.putJasonData(loc, csDataToSend, this);
			nStatusCode = response.code();

			if (nStatusCode == CommonMethods.Network_Status_Codes.eSuccess.getData()) {

				String responseBody = response.body().string();
				System.out.println(responseBody);

				JSONObject jobj = new JSONObject(responseBody);
				if (jobj.length() > 0) {
					Log.e(CommonMethods.TAG, "Lenght putReportDataToServer = " + jobj.length());
					bIsPosted = jobj.getBoolean("success");

				} else {
					Log.e(CommonMethods.TAG, "ReportJson Error: Response not received");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();

			Log.e(CommonMethods.TAG, "Parse Error");
		} catch (Exception e) {
			e.printStackTrace();
			csTitleLabel = "ReportJson Error: Response boolean not received";
		}
		return bIsPosted;
	}

	/**
	 * Returns the JSON's length plus the sizes of the .jpg files in the folder named after the
	 * file without its extension, and adds those photos to nTotalImageCount. Example: a 2,000-byte
	 * report with photos of 150,000 and 200,000 bytes gives 352,000 and raises the count by 2. A
	 * path that is not an existing file gives 0.
	 */
	long getTotalFileSizeOfReportAtPath(String aReportFilePath) {
		long totalFileSize = 0;

		// get json file size

		File jasonFile = new File(aReportFilePath);
		if (jasonFile != null && jasonFile.exists() && jasonFile.isFile())
		// size is in bytes
		{
			totalFileSize += jasonFile.length();

			String csReportFileName = CommonMethods.getFileName(aReportFilePath);
			csReportFileName = CommonMethods.stripExtension(csReportFileName);
			String csImagesDirPath = CommonMethods.getLocalFolderPath(aReportFilePath) + File.separator + csReportFileName;
			File imagesDir = new File(csImagesDirPath);
			if (imagesDir.exists()) {
				String[] files = imagesDir.list();
				ArrayList<String> imagesName = new ArrayList<String>();
				for (String filesName : files) {
					if (filesName.endsWith(".jpg")) {
						imagesName.add(filesName);
					}
				}

				for (int i = 0; i < imagesName.size(); i++) {
					String csImageName = imagesName.get(i);
					String csImagePath = csImagesDirPath + File.separator + csImageName;
					totalFileSize += new File(csImagePath).length();
					nTotalImageCount++;
				}
			}
		}

		return totalFileSize;
	}

	/**
	 * Runs on the UI thread from the report stage's callback. When a report was not fully sent, it
	 * overwrites the label that callback just set, then decides whether the template download
	 * starts.
	 */
	void proceedToGetTemplates() {

		if (!isAllReportsUploadedSuccessfully) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					updateReportsTitleMessage("Failed to upload all reports");
				}
			});
		}
		if (bIsInvalidUser) {
			if (nStatusCode == CommonMethods.Network_Status_Codes.eUnathorized.getData()) {
				showLoginActivity();
			} else {
				pErrorDescpLabel.setText(CommonMethods.ACCOUNT_EXPIRED_DUE_TO_PAYMENT);
				errorLayout.setBackgroundResource(R.drawable.account_expire);
				errorMessageLayout.setVisibility(View.VISIBLE);
				sendingLayout.setVisibility(View.GONE);
				receivingLayout.setVisibility(View.GONE);
			}

		} else {
			getTemplates();
		}
	}

	/**
	 * Third stage: fetches the list of templates changed since the stored cursor, then each
	 * changed template. It is called on the UI thread, so the label is set directly before the
	 * worker is queued.
	 */
	void getTemplates() {
		csTitleLabel = "Downloading Templates List";
		updateGetTemplatesTitleMessage("Downloading Templates List");

		netRequests.execute(new Runnable() {

			@Override
			public void run() {

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SendReciveActivity.this);
				try {
					boolean bSuccessInfo = false;
					// since defaults to 0 when nothing is stored, as after a full logout.
					csLoginKey = prefs.getString("since", "0");

					// call json object server
					String loc = CommonMethods.base_url + "/app/templates.json?since=" + csLoginKey;

					Response response = http.getData(loc);

					nStatusCode = response.code();

					if (nStatusCode == CommonMethods.Network_Status_Codes.eSuccess.getData()) {
						bSuccessInfo = true;
						// The UpTo header is captured before parsing because parseAllTemplateJson
						// uses it to decide whether to save a new cursor; response.header gives
						// null when the header is absent.
						upTo = response.header("X-TorteNo-UpTo");
						String responseBody = response.body().string();

						// Response of requested data
						System.out.println(responseBody);
						parseAllTemplateJson(responseBody);
					}

					// On a non-200 reply, upTo still holds the value from an earlier list reply in
					// this activity, or the empty string. Any value other than 0 clears since, so
					// the next sync starts from the default cursor.
					if (bSuccessInfo != true) {
						if (upTo.equalsIgnoreCase("0")) {
							csTitleLabel = "No new templates available";

						} else {
							csTitleLabel = "Failed to get templates";
							SharedPreferences.Editor editor = prefs.edit();
							editor.remove("since");
							editor.commit();
						}
						if (nStatusCode == CommonMethods.Network_Status_Codes.eUnathorized.getData()) {
							// invalid user
							bIsInvalidUser = true;
							csTitleLabel = "Unathorized access to get templates";
						} else if (nStatusCode == CommonMethods.Network_Status_Codes.ePaymentRequired.getData()) {
							bIsInvalidUser = true;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									CommonMethods.showCutomMessage("Report Error", CommonMethods.PAYMENT_DUE_MSG, SendReciveActivity.this);
								}
							});

						} else if (nStatusCode == CommonMethods.Network_Status_Codes.eBadRequest.getData()
								|| nStatusCode == CommonMethods.Network_Status_Codes.eServerError.getData()) {

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									CommonMethods.showCutomMessage("Report Error", CommonMethods.SERVER_ERROR_MSG, SendReciveActivity.this);
								}
							});
						}
					}

				} catch (Exception e) {
					// Only a 401 is recognized here. The label is then recomputed from upTo, as on
					// a non-200 reply, and the inner try keeps an exception from that check inside
					// the worker.
					if (nStatusCode == CommonMethods.Network_Status_Codes.eUnathorized.getData()) {
						// invalid user
						bIsInvalidUser = true;
						csTitleLabel = "Unathorized access to get templates";
					}

					try {
						if (upTo.equalsIgnoreCase("0")) {
							csTitleLabel = "No new templates available";
						} else {
							csTitleLabel = "Failed to get templates";
							SharedPreferences.Editor editor = prefs.edit();
							editor.remove("since");
							editor.commit();
						}
					} catch (Exception e2) {
						e2.printStackTrace();
					}

					e.printStackTrace();
				}
				// Completes the template bar and hands over to proceedToGetActions on the UI
				// thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateGetTemplatesTitleMessage(csTitleLabel);
						if (csTitleLabel.equalsIgnoreCase("Failed to get templates")) {
							pTemplatesProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.red_progress));
						}

						pTemplatesProgressBar.setMax(1);
						updateGetTemplatesProgressBar(1);
						proceedToGetActions();
					}
				});
			}
		});
	}

	/**
	 * Parses the template list, which must be a JSON array. Entries with _deleted Y lose their
	 * local header file, and the rest are compared with their local header by
	 * itemToBeUpdateWithJsonObject. Each template to update gets its header written and then its
	 * body fetched, and the final label and the since cursor follow from the counts.
	 */
	void parseAllTemplateJson(String anAllTemplateResponse) {

		try {
			System.out.println("Response of Template Jason::" + anAllTemplateResponse);

			JSONArray array = new JSONArray(anAllTemplateResponse);
			if (array.length() > 0) {
				Log.e(CommonMethods.TAG, "Lenght = " + "parseAllTemplateJson " + array.length());
				ArrayList<JSONObject> templatesToUpdate = new ArrayList<JSONObject>();
				JSONObject jobj = null;
				for (int i = 0; i < array.length(); i++) {
					jobj = array.getJSONObject(i);

					String _deleted_status = jobj.getString("_deleted");
					if (_deleted_status.equalsIgnoreCase("Y")) {
						// Headers are stored as TemplateHeader_ plus the file name of the
						// template's _uri.
						String filename = "TemplateHeader_" + CommonMethods.getFileName(jobj.getString("_uri"));
						String path = CommonMethods.getTemplateHeaderDirPath(SendReciveActivity.this);
						File file = new File(path, filename);
						boolean deleted = file.delete();
						Log.e("Sync Log", "Deleted " + deleted);

					} else {
						String csFileName = "TemplateHeader_" + CommonMethods.getFileName(jobj.getString("_uri"));
						String csDirPath = CommonMethods.getTemplateHeaderDirPath(SendReciveActivity.this);
						boolean bIsItemToBeUpdated = itemToBeUpdateWithJsonObject(jobj, csDirPath, csFileName);
						if (bIsItemToBeUpdated) {
							templatesToUpdate.add(jobj);
						}

					}
				}

				templateArraySize = templatesToUpdate.size();

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pTemplatesProgressBar.setMax(templateArraySize);
					}
				});

				Log.e("Sync Log", "Count " + templatesToUpdate.size());
				DownloadTempleteCount = templatesToUpdate.size();
				int nFailedDownloadCount = 0;
				for (int i = 0; i < templatesToUpdate.size(); i++) {
					final int nValue = i + 1;

					JSONObject template = templatesToUpdate.get(i);
					String csTemplateURI = template.getString("_uri");
					String csTemplateHeaderFileName = "TemplateHeader_" + CommonMethods.getFileName(csTemplateURI);
					String csTemplateHeaderFilePath = CommonMethods.getTemplateHeaderDirPath(SendReciveActivity.this) + "/"
							+ csTemplateHeaderFileName;
					// The header is written before the body is fetched, even if that fetch then
					// fails.
					CommonMethods.wirteJasonInFile(csTemplateHeaderFilePath, template);

					boolean bIsTemplateDownloaded = getEachTemplateByURI(csTemplateURI);

					// Status classification matches the send stages, except that statuses other
					// than 400, 401, 402 and 500 add no failure count; those misses still appear
					// through DownloadTempleteCount.
					if (bIsTemplateDownloaded != true) {
						if (nStatusCode == CommonMethods.Network_Status_Codes.eUnathorized.getData()) {
							// invalid user
							bIsInvalidUser = true;
							nFailedDownloadCount++;
							break;
						} else if (nStatusCode == CommonMethods.Network_Status_Codes.ePaymentRequired.getData()) {
							bIsInvalidUser = true;
							nFailedDownloadCount++;
							CommonMethods.showCutomMessage("Report Error", CommonMethods.PAYMENT_DUE_MSG, SendReciveActivity.this);
						} else if (nStatusCode == CommonMethods.Network_Status_Codes.eBadRequest.getData()
								|| nStatusCode == CommonMethods.Network_Status_Codes.eServerError.getData()) {
							nFailedDownloadCount++;
							CommonMethods.showCutomMessage("Report Error", CommonMethods.SERVER_ERROR_MSG, SendReciveActivity.this);
						}
					}
					// Progress advances by one per template, whether it succeeded or failed.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateGetTemplatesProgressBar(nValue);
						}
					});
				}

				// Labels follow this order: invalid user, counted failures (2 failed of 5 gives
				// 2/5 templates failed to download), templates still owed, all downloaded, nothing
				// to update. Only the all-downloaded branch stores upTo as the new since, and only
				// when it is non-empty and not 0.
				if (bIsInvalidUser) {
					csTitleLabel = "Unathorized access to get templates";
				} else if (nFailedDownloadCount > 0) {
					csTitleLabel = (nFailedDownloadCount + "/" + templatesToUpdate.size()) + " templates failed to download";
				} else if (DownloadTempleteCount > 0) {
					csTitleLabel = "Failed to get templates";
				} else if (templatesToUpdate.size() > 0) {
					csTitleLabel = "All templates are downloaded";
					if (upTo != null && !upTo.isEmpty() && !upTo.equalsIgnoreCase("0")) {
						SharedPreferences.Editor editor = app_preferences.edit();
						editor.putString("since", upTo);
						editor.commit();
					}
				} else {
					csTitleLabel = "All templates are up to date";

				}

			} else {
				csTitleLabel = "No templates found to download";
			}
		} catch (JSONException e) {
			e.printStackTrace();

			// A body of false cannot be parsed as an array and is reported as no new templates;
			// otherwise the cursor is cleared unless upTo is 0.
			if (anAllTemplateResponse.equalsIgnoreCase("false")) {
				csTitleLabel = "No new templates available";
			} else if (upTo.equalsIgnoreCase("0")) {
				csTitleLabel = "No new templates available";
			} else {
				csTitleLabel = "Failed to get templates";
				SharedPreferences.Editor editor = app_preferences.edit();
				editor.remove("since");
				editor.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();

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
	 * Strips a leading ReportHeader_ (13 characters) and looks for a file of that name in the
	 * queue directory, so ReportHeader_77.json maps to 77.json. It returns true when that queued
	 * file can be read as JSON, and false when it cannot or on any exception.
	 */
	boolean isFileAlreadyQueued(String fileName) {

		String csReportFileName = fileName;

		if (fileName.startsWith("ReportHeader_")) {
			csReportFileName = fileName.substring(13);
		}

		String queuedReportDirPath = CommonMethods.getReportQueueDirPath(SendReciveActivity.this);

		try {
			String csReportPath = queuedReportDirPath + File.separator + csReportFileName;

			JSONObject queuedJsonObj = CommonMethods.readJasonFromFile(csReportPath);
			if (queuedJsonObj != null) {

				boolean bIsQueued = false;
				if (queuedJsonObj.has("status")) {
					String csStatus = queuedJsonObj.getString("status");
					if (csStatus.equalsIgnoreCase("Queued")) {
						bIsQueued = true;
					}
				}

				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Decides whether a server item must be fetched; with no local file the answer is true. When
	 * the local file exists and parses, an item with a queued copy is skipped; otherwise it is
	 * fetched only if its remote _modified is later, and the old file is deleted first. An
	 * unreadable local file, or a JSONException such as a missing _modified, leaves the answer
	 * true.
	 */
	boolean itemToBeUpdateWithJsonObject(JSONObject anItemJsonObject, String anDirPath, String anfileName) {

		boolean bItemToBeUpdated = true;
		File applicationFolder = new File(anDirPath, anfileName);

		boolean bFileExists = applicationFolder.exists();
		if (bFileExists) {

			try {
				// read the file contents
				String strJson = loadJSONFromFile(applicationFolder);
				if (strJson != null) {
					JSONObject localItemJsonObj = new JSONObject(strJson);

					if (isFileAlreadyQueued(anfileName)) {
						return false;
					}

					String remoteModifyDate = anItemJsonObject.getString("_modified");
					String localModifyDate = localItemJsonObj.getString("_modified");

					boolean isNewalbe = needToForceUpdateWithModifyDate(remoteModifyDate, localModifyDate);
					if (isNewalbe) {

						// The old file is deleted before the new one is written; a failed delete
						// is only logged.
						if (!applicationFolder.delete()) {
							Log.e(CommonMethods.TAG, "Failed to remove previous file (" + anfileName + ") before update");
						}
					}
					bItemToBeUpdated = isNewalbe;

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return bItemToBeUpdated;
	}

	/**
	 * Reads the file line by line and joins the lines without separators; returns null when the
	 * file cannot be opened or read.
	 */
	public String loadJSONFromFile(File filename) {

		String jsonString = "";
		try {

			String data = "";
			BufferedReader reader = new BufferedReader(new FileReader(filename));
			while ((data = reader.readLine()) != null) {
				jsonString = jsonString + data;
			}
			// close the reader
			reader.close();
			return jsonString;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Parses both stamps with the pattern yyyy-MM-dd HH:mm:ss in the default time zone and returns
	 * true only when the remote stamp is strictly later. Equal stamps give false, and a stamp that
	 * fails to parse also gives false, so the local copy is kept.
	 */
	boolean needToForceUpdateWithModifyDate(String aRemoteModifyDate, String aLocalModifyDate) {
		boolean bNeedToUpdate = false;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date modifiedDateFromServer = sdf.parse(aRemoteModifyDate);
			Date modifiedDateFromFile = sdf.parse(aLocalModifyDate);

			if (modifiedDateFromServer.compareTo(modifiedDateFromFile) > 0) {
				bNeedToUpdate = true;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return bNeedToUpdate;
	}

	/**
	 * GETs one template at base_url/uri with its own HttpRequest. A 200 reply lowers
	 * DownloadTempleteCount before parsing, so the count tracks replies received rather than
	 * templates saved; the result is whatever parseTemplateByUriJson returns.
	 */
	boolean getEachTemplateByURI(String aTemplateURI) {
		boolean bIsSuccessData = false;
		HttpRequest http = new HttpRequest();
		try {
			String loc = CommonMethods.base_url + "/" + aTemplateURI;

			Response response = http.getData(loc);

			Log.e("Sync Log", "Count " + aTemplateURI);
			nStatusCode = response.code();

			if (nStatusCode == CommonMethods.Network_Status_Codes.eSuccess.getData()) {
				DownloadTempleteCount--;
				Log.e("Sync Log", "Success " + DownloadTempleteCount);
				String responseBody = response.body().string();
				Log.e("TemPlateResult", responseBody);
				// Response of requested data
				System.out.println(responseBody);
				bIsSuccessData = parseTemplateByUriJson(responseBody, aTemplateURI);
			} else {
				Log.e("Sync Log", "not success ");
			}

		} catch (Exception e) {
			if (nStatusCode == CommonMethods.Network_Status_Codes.eUnathorized.getData()) {
				// invalid user
				bIsInvalidUser = true;
				csTitleLabel = "Unathorized access to get templates";
				Log.e("Sync Log", "not success exception condition");
			}
			Log.e("Sync Log", "not success exception");
			e.printStackTrace();
		}
		return bIsSuccessData;
	}

	/**
	 * Drops every character at or above 0xfde8 from the reply, parses the rest as one JSON object,
	 * fetches its icon and document assets, and saves it in the template data directory under the
	 * file name of its URI. Success is set once parsing works, before the assets are fetched, so
	 * an asset failure does not change the result. A parse failure returns false and clears since
	 * unless upTo is 0.
	 */
	boolean parseTemplateByUriJson(String anTemplateResponse, String anTenplateUri) {
		boolean bIsSuccessData = false;
		StringBuilder builder = new StringBuilder("");
		char[] strArray = anTemplateResponse.toCharArray();
		for (int i = 0; i < strArray.length; i++) {
			if (strArray[i] < 0xfde8) {
				builder.append(strArray[i]);
			}
		}
		try {
			System.out.println("Response of Templagte URI: " + builder.toString());
			if (builder.toString() != null) {
				JSONObject jobj = new JSONObject(builder.toString());
				bIsSuccessData = true;
				downloadIconsOrDocumentsForTemplate(jobj);
				String csTemplateFileName = CommonMethods.getFileName(anTenplateUri);

				// write template data
				CommonMethods.wirteJasonInFile(CommonMethods.getTemplateDataDirPath(SendReciveActivity.this) + "/" + csTemplateFileName, jobj);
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
		} catch (JSONException e) {
			e.printStackTrace();
			if (upTo.equalsIgnoreCase("0")) {
				csTitleLabel = "No new templates available";
			} else {
				csTitleLabel = "Failed to get templates";
				SharedPreferences.Editor editor = app_preferences.edit();
				editor.remove("since");
				editor.commit();
			}
		} catch (Exception e) {
			if (upTo.equalsIgnoreCase("0")) {
				csTitleLabel = "No new templates available";
			} else {
				csTitleLabel = "Failed to get templates";
				SharedPreferences.Editor editor = app_preferences.edit();
				editor.remove("since");
				editor.commit();
			}
		}

		return bIsSuccessData;
	}

	/**
	 * Fetches the overviewdoc and icon of the given object when present and non-empty, then
	 * recurses into each entry of its questions array, so assets at every question level are
	 * fetched. The questions value is read with getString, which throws when it is absent; the
	 * catch then sets the failure label and, unless upTo is 0, removes since.
	 */
	public void downloadIconsOrDocumentsForTemplate(JSONObject anTemplateDic) {

		try {
			String csDocUri = anTemplateDic.has("overviewdoc") ? anTemplateDic.getString("overviewdoc") : "";
			if (csDocUri.length() > 0) {
				// get document files
				DownloadFiles(csDocUri);
			}
			String csImageUri = anTemplateDic.has("icon") ? anTemplateDic.getString("icon") : "";

			if (csImageUri.length() > 0) {
				DownloadImageFiles(csImageUri);
			}
			Log.v("JSONString", anTemplateDic.toString());
			String JSONString = anTemplateDic.getString("questions");
			Log.w("JSONString", anTemplateDic.toString());
			JSONArray array = new JSONArray(JSONString);
			if (array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject jobj = array.getJSONObject(i);
					Log.e("downloadIcons", jobj.toString());
					if (jobj != null) {
						downloadIconsOrDocumentsForTemplate(jobj);
					}
				}
			}

		} catch (JSONException e) {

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
	 * Refuses URIs with a .. segment, then GETs base_url/uri and decodes it as a bitmap. A decoded
	 * image is re-encoded as PNG, for which the quality argument has no effect, and written under
	 * the folder getFolderPath derives from the URL, keeping the original file name. The result is
	 * true once decoding works, even if writing the file then fails.
	 */
	boolean DownloadImageFiles(String anImageURI) {

		InputStream inputStream = null;
		Bitmap bitmap = null;
		boolean bIsFileDownloaded = false;

		String url = CommonMethods.base_url + "/" + anImageURI;

		if (hasParentSegment(anImageURI)) {
			Log.e(CommonMethods.TAG, "Invalid image uri (" + anImageURI + ")");
			return bIsFileDownloaded;
		}

		try {
			Response response = http.getData(url);
			nStatusCode = response.code();
			if (nStatusCode == CommonMethods.Network_Status_Codes.eSuccess.getData()) {

				inputStream = response.body().byteStream();
				bitmap = BitmapFactory.decodeStream(inputStream, null, new BitmapFactory.Options());
				if (bitmap != null)// got a good bitmap
				{
					bIsFileDownloaded = true;
					String fileName = CommonMethods.getFileName(url);
					String csDestinationPath = CommonMethods.getFolderPath(url, CommonMethods.base_url, SendReciveActivity.this);
					File dir = new File(csDestinationPath);
					if (!dir.exists()) {
						if (dir.mkdirs()) {
							Log.e(CommonMethods.TAG, "DIR CREated");
						} else {
							Log.e(CommonMethods.TAG, "DIR CREated fail");
						}
					}
					String filePath = csDestinationPath + File.separator + fileName;

					try {

						FileOutputStream fos = new FileOutputStream(filePath);

						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
						byte[] byteArray = stream.toByteArray();

						fos.write(byteArray);
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}
		} catch (Exception e) {
			if (nStatusCode == CommonMethods.Network_Status_Codes.eUnathorized.getData()) {
				// invalid user
				bIsInvalidUser = true;
				csTitleLabel = "Unathorized access to get templates";
			}
			e.printStackTrace();
		}
		return bIsFileDownloaded;
	}

	/**
	 * Refuses URIs with a .. segment, then streams a 200 reply 1,024 bytes at a time to the path
	 * getLocalFilePath builds and returns true after the copy. Any exception gives false, and an
	 * exception while the last status is 401 also flags the user invalid.
	 */
	boolean DownloadFiles(String anDocumentURI) {
		boolean bIsSuccessData = false;

		String loc = CommonMethods.base_url + "/" + anDocumentURI;

		if (hasParentSegment(anDocumentURI)) {
			Log.e(CommonMethods.TAG, "Invalid document uri (" + anDocumentURI + ")");
			return bIsSuccessData;
		}

		try {
			Response response = http.getData(loc);
			nStatusCode = response.code();
			if (nStatusCode == CommonMethods.Network_Status_Codes.eSuccess.getData()) {
				InputStream input = response.body().byteStream();
				String dstPath = getLocalFilePath(loc);
				FileOutputStream output = new FileOutputStream(dstPath);

				byte[] buffer = new byte[1024];
				int bytesRead = 0;
				while ((bytesRead = input.read(buffer)) > 0) {
					output.write(buffer, 0, bytesRead);
				}
				output.close();
				bIsSuccessData = true;

			}
		} catch (Exception e) {
			if (nStatusCode == CommonMethods.Network_Status_Codes.eUnathorized.getData()) {
				// invalid user
				bIsInvalidUser = true;
				csTitleLabel = "Unathorized access to get templates";
			}
			e.printStackTrace();
		}
		return bIsSuccessData;
	}

	/**
	 * Splits on forward or back slashes and reports whether any segment is exactly two dots.
	 * docs/../a.pdf gives true, while docs/..a.pdf and a null URI give false.
	 */
	private static boolean hasParentSegment(String aUri) {
		if (aUri == null) {
			return false;
		}
		for (String segment : aUri.split("[/\\\\]")) {
			if (segment.equals("..")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds the local path for a downloaded file from the folder getFolderPath derives and the
	 * URI's file name, creating that folder first; a failed mkdirs is only logged.
	 */
	String getLocalFilePath(String aFileUri) {

		String fileName = CommonMethods.getFileName(aFileUri);
		String csDestinationPath = CommonMethods.getFolderPath(aFileUri, CommonMethods.base_url, SendReciveActivity.this);
		File dir = new File(csDestinationPath);
		if (!dir.exists()) {
			if (dir.mkdirs()) {
				Log.e(CommonMethods.TAG, "DIR CREated");
			} else {
				Log.e(CommonMethods.TAG, "DIR CREated fail");
			}
		}
		String filePath = csDestinationPath + File.separator + fileName;

		return filePath;
	}

	/**
	 * Copies lines from aBufferReader to the file for aFilePath, writing the platform line
	 * separator after each line, and closes both streams when the copy completes.
	 */
	void SaveDocFile(String aFilePath, BufferedReader aBufferReader) {
		if (hasParentSegment(aFilePath)) {
			Log.e(CommonMethods.TAG, "Invalid document path (" + aFilePath + ")");
			return;
		}
		String fileName = CommonMethods.getFileName(aFilePath);
		String csDestinationPath = CommonMethods.getFolderPath(aFilePath, CommonMethods.base_url, SendReciveActivity.this);
		File dir = new File(csDestinationPath);
		if (!dir.exists()) {
			if (dir.mkdirs()) {
				Log.e(CommonMethods.TAG, "DIR CREated");
			} else {
				Log.e(CommonMethods.TAG, "DIR CREated fail");
			}
		}
		String filePath = csDestinationPath + File.separator + fileName;

		try {
			FileWriter fileWriteer = new FileWriter(filePath);
			BufferedWriter bufferWriter = new BufferedWriter(fileWriteer);

			String nextLine;

			while ((nextLine = aBufferReader.readLine()) != null) {
				bufferWriter.write(nextLine);
				bufferWriter.newLine();
			}
			// close the reader
			aBufferReader.close();

			// close the writer
			bufferWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	void updateGetTemplatesTitleMessage(String csMessage) {
		pTemplatesBarTitleLabel.setText(csMessage);
	}

	void updateGetTemplatesProgressBar(int anOffset) {
		pTemplatesProgressBar.setProgress(anOffset);
	}

	/**
	 * Runs on the UI thread after the template stage. The preset label and full bar are replaced
	 * almost at once by getAllActionsFromServer's own label.
	 */
	void proceedToGetActions() {

		if (bIsInvalidUser) {
			if (nStatusCode == CommonMethods.Network_Status_Codes.eUnathorized.getData()) {
				showLoginActivity();
			} else {
				pErrorDescpLabel.setText(CommonMethods.ACCOUNT_EXPIRED_DUE_TO_PAYMENT);
				errorLayout.setBackgroundResource(R.drawable.account_expire);
				errorMessageLayout.setVisibility(View.VISIBLE);
				sendingLayout.setVisibility(View.GONE);
				receivingLayout.setVisibility(View.GONE);
			}
		} else {
			pGetActionsBarTitleLabel.setText("No actions to download");
			pGetActionsProgressBar.setMax(1);
			pGetActionsProgressBar.setProgress(1);
			getAllActionsFromServer();
		}
	}

	/**
	 * Fourth stage: downloads the complete action list with no since cursor and hands it to
	 * parseAllActionJson; its UI callback continues with proceedToGetReports.
	 */
	void getAllActionsFromServer() {
		csTitleLabel = "Downloading Actions";
		updateGetActionsTitleMessage("Downloading Actions");
		netRequests.execute(new Runnable() {

			@Override
			public void run() {

				try {
					boolean bSuccessInfo = false;
					String loc = CommonMethods.base_url + "/app/actions.json";
					// call api for all actions

					Response response = http.getData(loc);

					nStatusCode = response.code();

					if (nStatusCode == CommonMethods.Network_Status_Codes.eSuccess.getData()) {
						bSuccessInfo = true;
						BufferedReader rd = new BufferedReader(new InputStreamReader(response.body().byteStream()));

						// read string buffer all contains
						StringBuffer resultBuffer = new StringBuffer("");
						String line = "";
						// Each line is rejoined with the platform separator before parsing.
						String NL = System.getProperty("line.separator");
						while ((line = rd.readLine()) != null) {
							resultBuffer.append(line + NL);
						}
						rd.close();
						// result is all string contains
						String result = resultBuffer.toString();

						// Response of requested data
						System.out.println(result);

						parseAllActionJson(result);
					}

					if (bSuccessInfo != true) {
						csTitleLabel = "Failed to get actions";
						if (nStatusCode == CommonMethods.Network_Status_Codes.eUnathorized.getData()) {

							bIsInvalidUser = true;
							csTitleLabel = "Unathorized access to get actions";

						} else if (nStatusCode == CommonMethods.Network_Status_Codes.ePaymentRequired.getData()) {
							bIsInvalidUser = true;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									CommonMethods.showCutomMessage("Report Error", CommonMethods.PAYMENT_DUE_MSG, SendReciveActivity.this);
								}
							});
						} else if (nStatusCode == CommonMethods.Network_Status_Codes.eBadRequest.getData()
								|| nStatusCode == CommonMethods.Network_Status_Codes.eServerError.getData()) {

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									CommonMethods.showCutomMessage("Report Error", CommonMethods.SERVER_ERROR_MSG, SendReciveActivity.this);
								}
							});
						}
					}

				} catch (Exception e) {
					if (nStatusCode == CommonMethods.Network_Status_Codes.eUnathorized.getData()) {

						bIsInvalidUser = true;
						csTitleLabel = "Unathorized access to get actions";

					}
					// The label ends as the generic failure text even after a 401, while
					// bIsInvalidUser still stops the chain at proceedToGetReports.
					csTitleLabel = "Failed to get actions";
					e.printStackTrace();
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateGetActionsTitleMessage(csTitleLabel);
						if (csTitleLabel.equalsIgnoreCase("Failed to get actions")) {
							pGetActionsProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.red_progress));
						}

						pGetActionsProgressBar.setMax(1);
						updateGetActionsProgressBar(1);
						proceedToGetReports();
					}
				});
			}
		});

	}

	/**
	 * Syncs the action data directory with the server list after dropping characters at or above
	 * 0xfde8. Deleted entries lose their file, new or changed ones are rewritten, and local files
	 * the list does not name are removed. Example: local a.json, b.json and c.json with a reply
	 * listing a unchanged and b deleted keeps a and deletes b and c.
	 */
	void parseAllActionJson(String anAllActionsResponse) {

		StringBuilder builder = new StringBuilder("");
		char[] strArray = anAllActionsResponse.toCharArray();
		for (int i = 0; i < strArray.length; i++) {
			if (strArray[i] < 0xfde8) {
				builder.append(strArray[i]);
			}
		}
		try {
			System.out.println("Response of Actions :" + builder.toString());
			JSONArray array = new JSONArray(builder.toString());
			if (array.length() > 0) {
				Log.e(CommonMethods.TAG, "Lenght =  parseAllActionJson" + array.length());

				ArrayList<JSONObject> actionsToUpdate = new ArrayList<JSONObject>();
				JSONObject jobj = null;

				String actionPath = CommonMethods.getActionDataDirPath(SendReciveActivity.this);
				File directory = new File(actionPath);
				// The listing is taken before any change; it is null for a missing directory,
				// which throws at files.length and ends in the failure label.
				File[] files = directory.listFiles();

				Log.e("Count ", array.length() + " Response " + files.length);
				// The array is indexed like the reply; entries marked deleted stay null so they
				// never match a local file.
				File[] responseFils = new File[array.length()];

				for (int i = 0; i < array.length(); i++) {
					jobj = array.getJSONObject(i);

					String _deleted_status = jobj.getString("_deleted");
					if (_deleted_status.equalsIgnoreCase("Y")) {
						String filename = CommonMethods.getFileName(jobj.getString("_uri"));
						File file = new File(actionPath, filename);
						boolean deleted = file.delete();
						Log.e("Sync Log", "Deleted " + deleted);

					} else {
						String csFileName = CommonMethods.getFileName(jobj.getString("_uri"));
						responseFils[i] = new File(actionPath, csFileName);

						boolean bIsItemToBeUpdated = itemToBeUpdateWithJsonObject(jobj, actionPath, csFileName);
						if (bIsItemToBeUpdated) {
							actionsToUpdate.add(jobj);
						}
					}
				}

				// keep the local action files that are still listed by the server
				for (int file_count = 0; file_count < files.length; file_count++) {

					for (int response_count = 0; response_count < responseFils.length; response_count++) {
						if (responseFils[response_count] != null && responseFils[response_count].equals(files[file_count])) {
							Log.e("Sync Log", "Path" + files[file_count].getAbsolutePath());
							files[file_count] = null;
						}
					}
				}

				for (int file_count = 0; file_count < files.length; file_count++) {

					if (files[file_count] != null) {
						boolean deleted = files[file_count].delete();
						Log.e("Sync Log", "delete " + files[file_count].getAbsolutePath() + " " + deleted);
					}
				}

				actionArraySize = actionsToUpdate.size();

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pGetActionsProgressBar.setMax(actionArraySize);
					}
				});

				for (int i = 0; i < actionsToUpdate.size(); i++) {
					final int nValue = i + 1;

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateGetActionsTitleMessage("Downloading actions");
							updateGetActionsProgressBar(nValue);
						}
					});
					JSONObject action = actionsToUpdate.get(i);
					String csActionURI = action.getString("_uri");
					String csActionFileName = CommonMethods.getFileName(csActionURI);
					String csActionFilePath = CommonMethods.getActionDataDirPath(SendReciveActivity.this) + "/" + csActionFileName;
					// Each action is stored as its list entry; unlike templates and reports, there
					// is no separate request per action.
					CommonMethods.wirteJasonInFile(csActionFilePath, action);

				}

				if (actionsToUpdate.size() > 0) {
					csTitleLabel = "All actions are downloaded";
				} else {
					csTitleLabel = "All actions are up to date";
				}

			} else {
				// An empty list changes nothing locally, because the sweep above runs only for a
				// non-empty reply.
				csTitleLabel = "All actions are updated";
			}
		} catch (JSONException e) {
			e.printStackTrace();
			csTitleLabel = "Failed to get actions";
		} catch (Exception e) {
			e.printStackTrace();
			csTitleLabel = "Failed to get actions";
		}
	}

	void updateGetActionsTitleMessage(String csMessage) {
		pGetActionsBarTitleLabel.setText(csMessage);
	}

	void updateGetActionsProgressBar(int anOffset) {
		pGetActionsProgressBar.setProgress(anOffset);
	}

	/**
	 * Runs on the UI thread after the action stage and starts the final stage unless the user is
	 * flagged invalid.
	 */
	void proceedToGetReports() {

		if (bIsInvalidUser) {
			if (nStatusCode == CommonMethods.Network_Status_Codes.eUnathorized.getData()) {
				showLoginActivity();
			} else {
				pErrorDescpLabel.setText(CommonMethods.ACCOUNT_EXPIRED_DUE_TO_PAYMENT);
				errorLayout.setBackgroundResource(R.drawable.account_expire);
				errorMessageLayout.setVisibility(View.VISIBLE);
				sendingLayout.setVisibility(View.GONE);
				receivingLayout.setVisibility(View.GONE);
			}
		} else {
			getAllReportsFromServer();
		}
	}

	/**
	 * Final stage: downloads the full report list, fetches each changed report and prunes local
	 * files. Its UI callback removes archived templates that no report uses and is the only place
	 * that re-enables the buttons proceedToSendActions disabled.
	 */
	void getAllReportsFromServer() {
		csTitleLabel = "Downloading Reports";
		updateGetReportsTitleMessage("Downloading Reports");
		netRequests.execute(new Runnable() {

			@Override
			public void run() {

				try {
					boolean bSuccessInfo = false;
					String loc = CommonMethods.base_url + "/app/reports.json";
					// call api for all reports

					Response response = http.getData(loc);

					nStatusCode = response.code();

					if (nStatusCode == CommonMethods.Network_Status_Codes.eSuccess.getData()) {
						bSuccessInfo = true;
						BufferedReader rd = new BufferedReader(new InputStreamReader(response.body().byteStream()));

						// read string buffer all contains
						StringBuffer resultBuffer = new StringBuffer("");
						String line = "";
						String NL = System.getProperty("line.separator");
						while ((line = rd.readLine()) != null) {
							resultBuffer.append(line + NL);
						}
						rd.close();
						// result is all string contains
						String result = resultBuffer.toString();

						// Response of requested data
						System.out.println(result);

						parseAllReportJson(result);
					}

					if (bSuccessInfo != true) {
						csTitleLabel = "Failed to get reports";
						if (nStatusCode == CommonMethods.Network_Status_Codes.eUnathorized.getData()) {

							bIsInvalidUser = true;
							csTitleLabel = "Unathorized access to get reports";

						} else if (nStatusCode == CommonMethods.Network_Status_Codes.ePaymentRequired.getData()) {
							bIsInvalidUser = true;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									CommonMethods.showCutomMessage("Report Error", CommonMethods.PAYMENT_DUE_MSG, SendReciveActivity.this);
								}
							});
						} else if (nStatusCode == CommonMethods.Network_Status_Codes.eBadRequest.getData()
								|| nStatusCode == CommonMethods.Network_Status_Codes.eServerError.getData()) {

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									CommonMethods.showCutomMessage("Report Error", CommonMethods.SERVER_ERROR_MSG, SendReciveActivity.this);
								}
							});
						}
					}

				} catch (Exception e) {
					if (nStatusCode == CommonMethods.Network_Status_Codes.eUnathorized.getData()) {

						bIsInvalidUser = true;
						csTitleLabel = "Unathorized access to get reports";

					}
					csTitleLabel = "Failed to get reports";
					e.printStackTrace();
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateGetReportsTitleMessage(csTitleLabel);
						if (csTitleLabel.equalsIgnoreCase("Failed to get reports")) {
							pGetReportsProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.red_progress));
						}

						pGetReportsProgressBar.setMax(1);
						updateGetReportsProgressBar(1);

						deletTemplatesWithStatusOfArchived();

						sendReciveButton.setEnabled(true);
						homeButton.setAlpha(1.0f);
						template_button.setAlpha(1.0f);
						actions_button.setAlpha(1.0f);
						reports_button.setAlpha(1.0f);
						homeButton.setClickable(true);
						template_button.setClickable(true);
						actions_button.setClickable(true);
						reports_button.setClickable(true);

					}
				});
			}
		});
	}

	/**
	 * Syncs report headers and data with the server list. Deleted entries are removed with
	 * deleteReportFormDataDirectory, and new or changed ones get a header written and their data
	 * fetched. Afterwards any header not named ReportHeader_ plus a listed name is deleted, and
	 * any data file whose name is not listed is deleted when it carries a server _id.
	 */
	void parseAllReportJson(String anAllReportsResponse) {

		StringBuilder builder = new StringBuilder("");
		char[] strArray = anAllReportsResponse.toCharArray();
		for (int i = 0; i < strArray.length; i++) {
			if (strArray[i] < 0xfde8) {
				builder.append(strArray[i]);
			}
		}
		try {
			System.out.println("Response of Reports :" + builder.toString());
			JSONArray array = new JSONArray(builder.toString());
			ArrayList<String> reportFileNames = new ArrayList<String>();
			if (array.length() > 0) {
				ArrayList<JSONObject> reportsToUpdate = new ArrayList<JSONObject>();
				JSONObject jobj = null;
				for (int i = 0; i < array.length(); i++) {

					jobj = array.getJSONObject(i);

					String uri = jobj.getString("_uri");
					String csFileName = CommonMethods.getFileName(uri);

					// Names are recorded before the deleted check, so the pruning below treats
					// deleted entries as listed.
					reportFileNames.add(csFileName);

					String csReportHeaderFileName = "ReportHeader_" + csFileName;
					String csReportHeaderDirPath = CommonMethods.getReportHeaderDirPath(SendReciveActivity.this);

					String _deleted_status = jobj.getString("_deleted");
					if (_deleted_status != null && _deleted_status.equalsIgnoreCase("Y")) {
						File file = new File(csReportHeaderDirPath, csReportHeaderFileName);
						boolean deleted = file.delete();
						Log.e("Sync Log", "Deleted REport " + deleted);

						// Besides the header, this removes the data copy, the report's photos, and
						// any queued copy with its photo folder.
						deleteReportFormDataDirectory(CommonMethods.getFileName(uri));

					} else {

						boolean bIsNewOrUpdated = itemToBeUpdateWithJsonObject(jobj, csReportHeaderDirPath, csReportHeaderFileName);
						if (bIsNewOrUpdated) {
							reportsToUpdate.add(jobj);
						}
					}
				}

				reportArraySize = reportsToUpdate.size();

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pGetReportsProgressBar.setMax(reportArraySize);
					}
				});

				DownloadReportCount = reportsToUpdate.size();
				Log.e("Sync\u00a0Log", "Count " + DownloadReportCount);
				int nFailedDownloadCount = 0;
				ArrayList<JSONObject> failedReports = new ArrayList<JSONObject>();
				for (int i = 0; i < reportsToUpdate.size(); i++) {
					final int nValue = i + 1;

					JSONObject report = reportsToUpdate.get(i);

					String csReportURI = report.getString("_uri");
					String csReportHeaderFileName = "ReportHeader_" + CommonMethods.getFileName(csReportURI);
					CommonMethods.wirteJasonInFile(CommonMethods.getReportHeaderDirPath(SendReciveActivity.this) + File.separator
							+ csReportHeaderFileName, report);

					boolean bIsReportDownloaded = getEachReportByURI(csReportURI);

					// Classification is the same as for templates; failed reports are also
					// collected in failedReports for the branch below.
					if (bIsReportDownloaded != true) {
						failedReports.add(report);
						if (nStatusCode == CommonMethods.Network_Status_Codes.eUnathorized.getData()) {
							// invalid user
							bIsInvalidUser = true;
							nFailedDownloadCount++;
							break;
						} else if (nStatusCode == CommonMethods.Network_Status_Codes.ePaymentRequired.getData()) {
							bIsInvalidUser = true;
							nFailedDownloadCount++;
							CommonMethods.showCutomMessage("Report Error", CommonMethods.PAYMENT_DUE_MSG, SendReciveActivity.this);
						} else if (nStatusCode == CommonMethods.Network_Status_Codes.eBadRequest.getData()
								|| nStatusCode == CommonMethods.Network_Status_Codes.eServerError.getData()) {
							nFailedDownloadCount++;
							CommonMethods.showCutomMessage("Report Error", CommonMethods.SERVER_ERROR_MSG, SendReciveActivity.this);
						}
					}

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateGetReportsTitleMessage("Downloading reports");
							updateGetReportsProgressBar(nValue);
						}
					});
				}

				if (bIsInvalidUser) {
					csTitleLabel = "Unathorized access to get reports";
				} else if (nFailedDownloadCount > 0) {
					csTitleLabel = (nFailedDownloadCount + "/" + reportsToUpdate.size()) + " reports failed to download";
				} else if (DownloadReportCount > 0) {
					// Reached when some report data never arrived but no classified failure was
					// counted. Those headers are deleted, so next sync
					// itemToBeUpdateWithJsonObject finds no local file, returns true and the
					// report is fetched again.
					csTitleLabel = "reports failed to download";

					String csReportHeaderDirPath = CommonMethods.getReportHeaderDirPath(SendReciveActivity.this);
					for (int i = 0; i < failedReports.size(); i++) {

						JSONObject object = failedReports.get(i);
						String uri = object.getString("_uri");
						String csFileName = CommonMethods.getFileName(uri);
						reportFileNames.add(csFileName);
						String csReportHeaderFileName = "ReportHeader_" + csFileName;
						File file = new File(csReportHeaderDirPath, csReportHeaderFileName);
						boolean deleted = file.delete();
						Log.e("Sync Log", "Deleted " + deleted);

					}
				} else if (reportsToUpdate.size() > 0) {
					csTitleLabel = "All reports are downloaded";
				} else {
					csTitleLabel = "All reports are up to date";
				}

			} else {
				// An empty reply still runs the pruning below with no listed names, so every
				// header and every data file that has a server _id is deleted.
				csTitleLabel = "No reports found to download";
			}

			// this code will delete file which are not in report header list
			String reportHeaderDir = CommonMethods.getReportHeaderDirPath(SendReciveActivity.this);
			String dataPath = CommonMethods.getReportDataDirPath(SendReciveActivity.this);

			File directory = new File(reportHeaderDir);
			// list() gives null for a missing directory; the resulting exception skips the rest of
			// the pruning and sets the failure label.
			String[] files = directory.list();
			for (int file_count = 0; file_count < files.length; file_count++) {
				boolean bIsValidFile = true;

				for (int header_count = 0; header_count < reportFileNames.size(); header_count++) {
					Log.e("Sync Log", " FILES " + files[file_count] + " , " + reportFileNames.get(header_count));

					if (files[file_count].equalsIgnoreCase("ReportHeader_" + reportFileNames.get(header_count))) {
						bIsValidFile = false;
					}
				}

				if (bIsValidFile) {
					boolean deleted = new File(reportHeaderDir, files[file_count]).delete();
					Log.e("Sync Log", "Deleted REport " + deleted);
				}
			}

			directory = new File(dataPath);
			files = directory.list();
			for (int file_count = 0; file_count < files.length; file_count++) {
				boolean bIsValidFile = true;
				for (int header_count = 0; header_count < reportFileNames.size(); header_count++) {

					Log.e("Sync Log", " FILES " + files[file_count] + " , " + reportFileNames.get(header_count));

					// Matching ignores case, for both header names and data names.
					if (files[file_count].equalsIgnoreCase(reportFileNames.get(header_count))) {
						bIsValidFile = false;
					}
				}

				String reportId = "";
				try {
					JSONObject jasonObject = CommonMethods.readJasonFromFile(dataPath + File.separator + files[file_count]);
					// getString throws when _id is absent, leaving reportId empty so the file is
					// kept.
					reportId = jasonObject.getString("_id");
				} catch (JSONException e) {
					// reports without a server id are kept
				}

				if (bIsValidFile && !reportId.equals("")) {
					boolean deleted = new File(dataPath, files[file_count]).delete();
					Log.e("Sync Log", "Deleted REport " + deleted);
				}
			}
			// end code for delete
		} catch (JSONException e) {
			e.printStackTrace();
			csTitleLabel = "Failed to get reports";
		} catch (Exception e) {
			e.printStackTrace();
			csTitleLabel = "Failed to get reports";
		}
	}

	/**
	 * GETs one report at base_url joined by File.separator with the URI, lowers
	 * DownloadReportCount on a 200 reply and returns whether parseReportsByUriJson saved it.
	 */
	boolean getEachReportByURI(String aReportURI) {
		boolean bIsSuccessData = false;

		try {
			String loc = CommonMethods.base_url + File.separator + aReportURI;

			Response response = http.getData(loc);

			nStatusCode = response.code();

			if (nStatusCode == CommonMethods.Network_Status_Codes.eSuccess.getData()) {
				DownloadReportCount--;
				Log.e("Sync Log", "Count " + DownloadReportCount);
				BufferedReader rd = new BufferedReader(new InputStreamReader(response.body().byteStream()));

				// read string buffer all contains
				StringBuffer resultBuffer = new StringBuffer("");
				String line = "";
				String NL = System.getProperty("line.separator");
				while ((line = rd.readLine()) != null) {
					resultBuffer.append(line + NL);
				}
				rd.close();
				// result is all string contains
				String result = resultBuffer.toString();

				// Response of requested data
				System.out.println(result);
				bIsSuccessData = parseReportsByUriJson(result, aReportURI);

			}
		} catch (Exception e) {
			if (nStatusCode == CommonMethods.Network_Status_Codes.eUnathorized.getData()) {
				// invalid user
				bIsInvalidUser = true;
				csTitleLabel = "Unathorized access to get reports";

			}

			e.printStackTrace();
		}
		return bIsSuccessData;
	}

	/**
	 * Drops characters at or above 0xfde8, parses the rest as one object and saves it in the
	 * report data directory under the URI's file name; any failure returns false and sets the
	 * failure label.
	 */
	boolean parseReportsByUriJson(String anReportByUriResponse, String aReportUri) {
		boolean bIsSuccessData = false;
		StringBuilder builder = new StringBuilder("");
		char[] strArray = anReportByUriResponse.toCharArray();
		for (int i = 0; i < strArray.length; i++) {
			if (strArray[i] < 0xfde8) {
				builder.append(strArray[i]);
			}
		}
		try {
			System.out.println("Response of Reports URI::" + builder.toString());
			JSONObject jobj = new JSONObject(builder.toString());
			String csReportFileName = CommonMethods.getFileName(aReportUri);
			CommonMethods.wirteJasonInFile(CommonMethods.getReportDataDirPath(SendReciveActivity.this) + File.separator + csReportFileName,
					jobj);
			bIsSuccessData = true;

		} catch (JSONException e) {
			e.printStackTrace();
			csTitleLabel = "Failed to get reports";
		} catch (Exception e) {
			csTitleLabel = "Failed to get reports";
		}
		return bIsSuccessData;
	}

	/**
	 * Removes every local trace of a report by file name: the data file, its ReportHeader_ header,
	 * the photos in the report image directory whose names start with the base name and an
	 * underscore, and finally the queued copy. Example: 77.json removes 77_1.jpg and 77_front.jpg
	 * but not 770_1.jpg.
	 */
	void deleteReportFormDataDirectory(String csReportName) {

		String csReportHeaderName = "ReportHeader_" + csReportName;
		String csReportDirPath = CommonMethods.getReportDataDirPath(SendReciveActivity.this) + File.separator + csReportName;

		File dataFile = new File(csReportDirPath);
		boolean bIsReportDeleted = true;
		if (dataFile.exists()) {
			bIsReportDeleted = dataFile.delete();
		}
		if (!bIsReportDeleted) {
			Log.e(CommonMethods.TAG, "GetReports:deleteReportFormDataDirectory: Failed to delete report (" + csReportName + ") in data directory ");
		}

		String csReportHeaderPath = CommonMethods.getReportHeaderDirPath(SendReciveActivity.this) + File.separator + csReportHeaderName;
		File dataHeaderFile = new File(csReportHeaderPath);
		bIsReportDeleted = true;
		if (dataHeaderFile.exists()) {
			bIsReportDeleted = dataHeaderFile.delete();
		}
		if (!bIsReportDeleted) {
			Log.e(CommonMethods.TAG,
					"GetReports:deleteReportFormDataDirectory: Failed to delete header report (" + csReportHeaderName + ") in data directory ");
		}

		String csImageDirPath = CommonMethods.getReportImageDirPath(SendReciveActivity.this);
		String csReportBaseName = CommonMethods.stripExtension(csReportName);

		File imagesDir = new File(csImageDirPath);
		String[] files = imagesDir.list();
		ArrayList<String> imagesName = new ArrayList<String>();
		for (String filesName : files) {
			// The underscore keeps one report's base name from matching another report's name that
			// merely starts with it.
			if (filesName.startsWith(csReportBaseName + "_") && filesName.endsWith(".jpg")) {
				imagesName.add(filesName);
			}
		}

		if (imagesName.size() > 0) {
			for (int nIndex = 0; nIndex < imagesName.size(); nIndex++) {
				String csImageName = imagesName.get(nIndex);
				String csImageFilePath = csImageDirPath + File.separator + csImageName;
				File imagefile = new File(csImageFilePath);

				bIsReportDeleted = true;
				if (imagefile.exists()) {
					bIsReportDeleted = imagefile.delete();
				}
				if (!bIsReportDeleted) {
					Log.e(CommonMethods.TAG,
							"GetReports:deleteReportFormDataDirectory: Failed to delete image (" + csImageName + ") in data directory ");
				}

			}
		}

		deleteQueuedReportIfPresent(csReportName);

	}

	/**
	 * The queued copy goes, and its photo directory with the photos it still holds.
	 */
	void deleteQueuedReportIfPresent(String csReportFileName) {

		String csQueuedDir = CommonMethods.getReportQueueDirPath(SendReciveActivity.this);
		String csReportFilePath = csQueuedDir + File.separator + csReportFileName;
		File file = new File(csReportFilePath);

		boolean bIsReportDeleted = true;
		if (file.exists()) {
			bIsReportDeleted = file.delete();
		}
		if (!bIsReportDeleted) {
			Log.e(CommonMethods.TAG, "GetReorts:deleteQueuedReport: Failed to delete queued report (" + csReportFileName + ") in queued directory ");
		}
		// The photo folder is the queued file's path without its extension, the same folder the
		// upload stages read photos from.
		String csSubReportFileName = CommonMethods.stripExtension(csReportFileName);
		String csSubReportFilePath = csQueuedDir + File.separator + csSubReportFileName;
		File subReportfile = new File(csSubReportFilePath);
		bIsReportDeleted = true;
		if (subReportfile.exists()) {
			bIsReportDeleted = CommonMethods.deleteRootFolder(subReportfile);
		}
		if (!bIsReportDeleted) {
			Log.e(CommonMethods.TAG, "GetReorts:deleteQueuedReport: Failed to delete images report (" + csReportFileName + ") in queued directory ");
		}
	}

	/**
	 * Runs on the UI thread from the final callback. For each template header with status
	 * Archived, it scans every report data file for a template object whose _uri matches, ignoring
	 * case. The header and then the template data file are deleted only when no report uses that
	 * template.
	 */
	void deletTemplatesWithStatusOfArchived() {

		String csHeaderDirPath = CommonMethods.getTemplateHeaderDirPath(SendReciveActivity.this);

		File templateHeaderDir = new File(csHeaderDirPath);
		String[] files = templateHeaderDir.list();

		ArrayList<String> templateHeaderNames = new ArrayList<String>();
		for (String filesName : files) {
			if (filesName.endsWith(".json")) {
				templateHeaderNames.add(filesName);
			}
		}

		if (templateHeaderNames.size() > 0) {

			for (int nIndex = 0; nIndex < templateHeaderNames.size(); nIndex++) {

				String csTemplateHeaderName = templateHeaderNames.get(nIndex);
				String csTemplateHeaderFilePath = csHeaderDirPath + File.separator + csTemplateHeaderName;

				JSONObject templateHeaderJasonObject = CommonMethods.readJasonFromFile(csTemplateHeaderFilePath);
				try {
					// A header without status throws and is skipped. An archived one is also
					// skipped when any scanned report lacks a template object, since getJSONObject
					// throws there and the template stays in place.
					String status = templateHeaderJasonObject.getString("status");
					if (status != null && status.equalsIgnoreCase("Archived")) {
						String csHeaderTemplateUri = templateHeaderJasonObject.getString("_uri");

						// check all json files whether the template is linked
						// with any report
						boolean bIsTemplateLinked = false;

						String csReportDataDirPath = CommonMethods.getReportDataDirPath(SendReciveActivity.this);

						File reportDataDir = new File(csReportDataDirPath);
						String[] reportNames = reportDataDir.list();

						ArrayList<String> reportJasonNames = new ArrayList<String>();
						for (String reportName : reportNames) {
							if (reportName.endsWith(".json")) {
								reportJasonNames.add(reportName);
							}
						}

						for (int nSubIndex = 0; nSubIndex < reportJasonNames.size(); nSubIndex++) {
							String csReportFileName = reportJasonNames.get(nSubIndex);

							JSONObject reportDataJasonObj = CommonMethods.readJasonFromFile(csReportDataDirPath + File.separator + csReportFileName);
							if (reportDataJasonObj != null) {
								JSONObject templateJasonObj = reportDataJasonObj.getJSONObject("template");
								if (templateJasonObj != null) {
									String csDataTemplateUri = templateJasonObj.getString("_uri");
									if (csDataTemplateUri != null && csDataTemplateUri.equalsIgnoreCase(csHeaderTemplateUri)) {
										bIsTemplateLinked = true;
										break;
									}
								}

							}
						}

						// now we can delete this archived template
						if (!bIsTemplateLinked) {

							File headerFile = new File(csTemplateHeaderFilePath);

							boolean bIsDeleted = false;
							if (headerFile.exists()) {
								bIsDeleted = headerFile.delete();
							}
							// The data file is touched only after the header is gone, so a
							// template either keeps both files or loses its header first.
							if (!bIsDeleted) {
								Log.e(CommonMethods.TAG, "Failed to remove Archived template header file (" + csTemplateHeaderName + ")");
							} else {

								// remove template data file

								String csDataDirPath = CommonMethods.getTemplateDataDirPath(SendReciveActivity.this);
								String csTemplateFileName = CommonMethods.getFileName(csHeaderTemplateUri);
								String csTemplateDataFilePath = csDataDirPath + File.separator + csTemplateFileName;

								File templateDataFile = new File(csTemplateDataFilePath);

								if (templateDataFile.exists()) {
									bIsDeleted = templateDataFile.delete();
								}
								if (!bIsDeleted) {
									Log.e(CommonMethods.TAG, "Failed to remove Archived template data file (" + csTemplateFileName + ")");
								}

							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
	}

	void updateGetReportsTitleMessage(String csMessage) {
		pGetReportsBarTitleLabel.setText(csMessage);
	}

	void updateGetReportsProgressBar(int anOffset) {
		pGetReportsProgressBar.setProgress(anOffset);
	}

	/**
	 * Checks the device and manifest with GCMRegistrar, then unregisters when a registration id is
	 * stored; an empty id is only logged.
	 */
	void disableNotification() {
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		String regId = GCMRegistrar.getRegistrationId(this);
		if (!regId.equals("")) {
			GCMRegistrar.unregister(this);

		} else {
			Log.d("GCM", "Already UnRegistered = ");
		}
	}

}
