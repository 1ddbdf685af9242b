/*
 * Gathers static helpers that the app's screens share: alert dialogs, network checks, file paths
 * under an "ROS" folder, JSON file input and output, file copying and opening, and image decoding
 * with EXIF rotation. Many paths are built as Context.getFilesDir() plus "ROS" plus one of the
 * directory-name constants, and the path getters create that directory the first time it is asked
 * for. Report JSON is written by wirteJasonInFile and read back by readJasonFromFile, and
 * generateEmptyReportForThisTemplate writes a new report through the same writer. The image
 * helpers decode or copy a file, read its EXIF orientation and pass the bitmap to
 * fixBitmapRotation, which recycles its input whenever it returns a new bitmap. Most failures are
 * logged and turned into null, false or an empty string, while copyFile and copy throw IOException
 * to their callers.
 */
package com.torteno;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.torteno.updatedDesign.Utils.Logger;
import com.torteno.updatedDesign.interfaces.DialogCallback;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonMethods {

	/**
	 * Log tag used by the directory helpers, CreateDirAtPath and decodeFile.
	 */
	public static String TAG = "ROS";

	public static String base_url2 = "https://dev.partner.example";

    public static String base_url = "https://secure.inspecta.example";

	public static String login_url = "https://secure.inspecta.example";

	public static String pushnotification_SenderID = "YOUR_SENDER_ID";

	public static String SERVER_ERROR_MSG = "An unexpected error has occurred while communicating with the server. If this problem persists, please report the issue.";

	public static String UNAUTHORISED_ACCESS_ERROR_MSG = "Failed with unauthorised access";

	public static String QUEUED_REPORT_MSG = "This report is queued for upload to the server. You can continue to edit the report, but you will need to press the Queue Report button again before the report is uploaded";

	public static String INCOMPLETE_REPORT_MSG = "This report is not complete. You need to complete the report before Queue Report.\n";

	public static String INCOMPLETE_REPORT_ACTION_MSG = "Required actions are missing in this report";

	public static String INCOMPLETE_SAVE_ACTION_MSG = "You need to add comments before saving.";

	public static String INCOMPLETE_MARK_ACTION_MSG = "You need to add comments before marking complete.";

	public static String CONFIRM_DELETE_SUB_ACTION_MSG = "Please confirm to delete this action.";

	public static String CONFIRM_DELETE_REPORT_MSG = "Please confirm to delete this report.";

	public static String INCOMPLETE_REPORT_QUESTION_MSG = " Below is the list of required questions.\n\n";

	public static String NO_REPORT_AVAILABLE	 = "No reports available - use a  Template to create a new report";

	/**
	 * Subfolder names under filesDir/ROS; each of these seven names has a matching getter below
	 * that builds the full path and creates the folder if it is missing.
	 */
	public static String REPORT_HEADER_DIR = "reportheader";

	public static String REPORT_DATA_DIR = "reportdata";

	public static String REPORT_IMAGES_DIR = "reportimages";

	public static String QUEUE_REPORTS_DIR = "queuereports";

	public static String ACTION_DATA_DIR = "actiondata";

	public static String TEMPLATE_HEADER_DIR = "templateheader";

	public static String TEMPLATE_DATA_DIR = "templatedata";

	public static String PAYMENT_DUE_MSG = "Your Inspecta account payment is now due. Your data remains secure on this device and can be submitted once the payment process has been completed online. Please contact your account administrator with this notice if needed.";

	public static String ACCOUNT_EXPIRED_DUE_TO_PAYMENT = "Your account is expired";


	public static String NO_NETWORK = "No Network";

	public static String CELLULAR_NETWORK	 = "3G (Cellular)";

	public static String RESTRICTED_NETWORK	 = "Restricted ";

	public static String CELLULAR_NETWORK_MSG = "You are currently not connected to the Internet on a Cellular connection. Please retry later when you get connected to a network.";

	public static String NOT_CONNETED_TO_INTERNET = "You are not currently conneted to the internet";

	public static String RESTRICTED_NETWORK_MSG = "App is set to send / receive data over WiFi only. You can change to use cellular data on the Settings tab in the app.";

	/**
	 * HTTP status codes, each with a name; getData returns the number passed to the constructor,
	 * so ePaymentRequired.getData() is 402.
	 */
	public enum Network_Status_Codes {
		eSuccess(200), eBadRequest(400), eUnathorized(401), ePaymentRequired(402), eServerError(500);

    	private final int val;

    	Network_Status_Codes(int aval) { val = aval; }

    	public int getData() {
    		return val;
    	}
    }

	/**
	 * Shows a titled alert whose only button is the string resource id_ok; pressing it just
	 * cancels the dialog. The context must be one that can host a dialog, such as an Activity.
	 */
	public static void showCutomMessage(String title, String msg, Context context) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage(msg);
		dialog.setTitle(title);
		dialog.setPositiveButton(
			context.getString(R.string.id_ok),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
		dialog.show();
	}

	/**
	 * Same as the titled alert, but the OK handler calls dialogCallback.onPositiveButtonClick
	 * before cancelling the dialog, so the callback runs while the dialog is still showing. A null
	 * callback would throw only when OK is pressed.
	 */
	public static void showCutomMessage(String title, String msg, Context context, final DialogCallback dialogCallback) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage(msg);
		dialog.setTitle(title);
		dialog.setPositiveButton(
				context.getString(R.string.id_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialogCallback.onPositiveButtonClick();
						dialog.cancel();
					}
				});
		dialog.show();
	}

	/**
	 * Untitled variant of the alert: message plus an OK button that only cancels.
	 */
	public static void showCutomMessage(String msg, Context context) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage(msg);
		dialog.setPositiveButton(
			context.getString(R.string.id_ok),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
		dialog.show();
	}

	/**
	 * Returns the MD5 of the string's bytes in the platform default charset as lowercase hex. If
	 * MD5 is not available it prints the stack trace and returns "".
	 */
	public static String md5(String s) {
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = MessageDigest.getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();

	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        // Each byte is masked to 0 to 255 and appended without padding, so the byte 0x0A adds
	        // "a" and 0xAB adds "ab"; the result can be shorter than 32 characters, and any stored
	        // or compared value depends on this exact form.
	        for (byte aMessageDigest : messageDigest)
	            hexString.append(Integer.toHexString(0xFF & aMessageDigest));
	        return hexString.toString();

	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return "";
	}

    /**
     * True only when an active network exists and its state is CONNECTED; a network that is still
     * connecting returns false.
     */
    public static boolean isNetworkConnected(Context con) {
    	ConnectivityManager cm = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if(activeNetwork != null) { // connected to the internet
            if(activeNetwork.getState() == NetworkInfo.State.CONNECTED)
                return true;
        }
        return false;
    }

    /**
     * Checks only the type of the active network, not its state, so a Wi-Fi network that is not
     * yet connected still returns true. With no active network it returns false.
     */
    public static boolean checkWifiService(Context con) {

        ConnectivityManager cm = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if(activeNetwork != null) { // connected to the internet
        	
            if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                return true;
        }
        return false;
    }

    /**
     * Same test as checkWifiService but for TYPE_MOBILE; it also ignores the connection state.
     */
    public static boolean check3GService(Context con) {

        ConnectivityManager cm =
             (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if(activeNetwork != null) { // connected to the internet
        
            if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                return true;
        }
        return false;
    }

    /**
     * Returns the text after the last '/', e.g. "docs/a.pdf" gives "a.pdf". The slash must be past
     * index 0: "a.pdf" and "/a.pdf" both give "".
     */
    public static String getFileName(String fpath) {
    	int  ext_idx = fpath.lastIndexOf('/');
		String fname = "";
		 if(ext_idx > 0) {
			 fname = fpath.substring(ext_idx+1);
		 }
    	return fname;
    }

    public static String getFolderPath(String fpath, String burl, Context con) {

		String folderpath = fpath.substring(burl.length());

		int  ext_idx = folderpath.lastIndexOf('/');
		String fpth = "";
		if(ext_idx > 0) {
			fpth = folderpath.substring(0, ext_idx);
		} else {
			fpth = folderpath;
		}

		String storepath = con.getFilesDir().getAbsolutePath() + File.separator + "ROS" + fpth;

    	return storepath;
    }

	/**
	 * Same trimming as getFolderPath, but it returns only the "/ROS" + folder part, with no
	 * storage root in front.
	 */
	public static String getFolderPathFromROS(String fpath, String burl) {

		String folderpath = fpath.substring(burl.length());

		int  ext_idx = folderpath.lastIndexOf('/');
		String fpth = "";
		if(ext_idx > 0) {
			fpth = folderpath.substring(0, ext_idx);
		} else {
			fpth = folderpath;
		}

		String storepath = File.separator + "ROS" + fpth;

		return storepath;
	}

    /**
     * Drops the last '/' segment, so "a/b/c.txt" gives "a/b". A path with no slash, or whose only
     * slash is at index 0, comes back unchanged.
     */
    public static String getLocalFolderPath(String path) {
		int  ext_idx = path.lastIndexOf('/');
		if(ext_idx > 0) {
			path = path.substring(0, ext_idx);
		}
       return path;
    }
    
    /**
     * Cuts at the last '.', so "a.b.json" gives "a.b" and a name with no dot is returned as it is.
     * Null input gives null.
     */
    public static String stripExtension (String str) {
         if (str == null) return null;
         int pos = str.lastIndexOf(".");
         if (pos == -1) return str;
         return str.substring(0, pos);
     }

    /**
     * Uses external storage/ROS/Log when external storage is mounted; otherwise it uses
     * /data/data/<lowercased package name>/ROS/Log under the data directory.
     */
    public static String getLogDirPath(Context con) {
    	File f;
    	
    	String packageName = con.getPackageName().toLowerCase();
    	
    	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
    		 f = new File(Environment.getExternalStorageDirectory() + File.separator + "ROS" +
					 File.separator + "Log");
    	}
    	else {
    		
    		f = new File(Environment.getDataDirectory() + File.separator + "data" +
					File.separator + packageName+File.separator + "ROS"+File.separator + "Log");

    	}
    	
        // mkdirs creates any missing parents. The path is returned even when creation fails, so
        // callers get a directory that may not exist; the result is only logged.
        if(!f.exists()) {
            if(f.mkdirs()) {
                Log.v(TAG,"DIR CREated");
            } else {
                Log.v(TAG,"DIR CREated fail");
            }
        }
		return f.getAbsolutePath();
    }

	/**
	 * Builds filesDir/ROS/<name>, creates it and any parents on first use, and returns the
	 * absolute path. If mkdirs fails this is only logged, and the path is returned anyway. The six
	 * getters that follow work the same way, each with its own directory constant.
	 */
	public static String getTemplateHeaderDirPath(Context con) {

		File f = new File(con.getFilesDir().getAbsolutePath() + File.separator + "ROS"
				 + File.separator + TEMPLATE_HEADER_DIR);

        if(!f.exists()) {
            if(f.mkdirs()) {
                Log.v(TAG,"DIR CREated");
            } else {
                Log.v(TAG,"DIR CREated fail");
            }
        }

		return f.getAbsolutePath();
    }




	public static String getTemplateDataDirPath(Context con) {

		File f = new File(con.getFilesDir().getAbsolutePath() + File.separator + "ROS"
				 + File.separator + TEMPLATE_DATA_DIR);

        if(!f.exists()) {
            if(f.mkdirs()) {
                Log.v(TAG,"DIR CREated");
            } else {
                Log.v(TAG,"DIR CREated fail");
            }
        }

		return f.getAbsolutePath();
    }

	public static String getReportHeaderDirPath(Context con) {

		File f = new File(con.getFilesDir().getAbsolutePath() + File.separator + "ROS"
				 + File.separator + REPORT_HEADER_DIR);

        if(!f.exists()) {
            if(f.mkdirs()) {
                Log.v(TAG,"DIR CREated");
            } else {
                Log.v(TAG,"DIR CREated fail");
            }
        }

		return f.getAbsolutePath();
    }

	public static String getReportDataDirPath(Context con) {

		File f = new File(con.getFilesDir().getAbsolutePath() + File.separator + "ROS"
				 + File.separator + REPORT_DATA_DIR);

        if(!f.exists()) {
            if(f.mkdirs()) {
                Log.v(TAG,"DIR CREated");
            } else {
                Log.v(TAG,"DIR CREated fail");
            }
        }

		return f.getAbsolutePath();
    }

	public static String getReportImageDirPath(Context con) {

		File f = new File(con.getFilesDir().getAbsolutePath() + File.separator + "ROS"
				 + File.separator + REPORT_IMAGES_DIR);

        if(!f.exists()) {
            if(f.mkdirs()) {
                Log.v(TAG,"DIR CREated");
            } else {
                Log.v(TAG,"DIR CREated fail");
            }
        }

		return f.getAbsolutePath();
    }

	public static String getReportQueueDirPath(Context con) {

		File f = new File(con.getFilesDir().getAbsolutePath() + File.separator + "ROS"
				 + File.separator + QUEUE_REPORTS_DIR);

		if(!f.exists()) {
			if(f.mkdirs()) {
				Log.v(TAG,"DIR CREated");
			} else {
				Log.v(TAG,"DIR CREated fail");
			}
		}

		return f.getAbsolutePath();
	}

	public static String getActionDataDirPath(Context con) {

		File f = new File(con.getFilesDir().getAbsolutePath() + File.separator + "ROS"
				 + File.separator + ACTION_DATA_DIR);

        if(!f.exists()) {
            if(f.mkdirs()) {
                Log.v(TAG,"DIR CREated");
            } else {
                Log.v(TAG,"DIR CREated fail");
            }
        }

		return f.getAbsolutePath();
    }


	/**
	 * Returns true when the path already exists or mkdirs succeeds. exists() is also true for a
	 * plain file at that path, so true does not prove that a directory is there.
	 */
	public static boolean CreateDirAtPath(String path) {

		boolean success = false;

		File f = new File(path);

		if(!f.exists()) {
			if(f.mkdirs()) {
				Log.v(TAG,"DIR CREated");
				success = true;
			} else {
				Log.v(TAG,"DIR CREated fail");
				success = false;
			}
		} else {
			success = true;
		}

		return success;
	}



	/**
	 * Returns true for any SDK level below 33, e.g. 30, and false for 33 and above.
	 */
	public static boolean isBuildBelowMarshMellow() {
		boolean result = false;

		int SDK_INT = Build.VERSION.SDK_INT;
		if (SDK_INT < 33) {
			result = true;
		}

		return result;
	}

	/**
	 * Writes the JSON text to filePath and replaces any existing content, since FileWriter does
	 * not append. IO errors are logged and never reach the caller, so a failed write looks the
	 * same as a successful one.
	 */
	public static void wirteJasonInFile(String filePath, JSONObject jsonObj) {

		FileWriter fw = null;
		try {
			try {
				fw = new FileWriter(filePath);
				fw.write(jsonObj.toString());
			} catch (IOException e) {
				Logger.errorLog("wirteJasonInFile IOException exception is 1 =  "+e.getMessage());
			}
		} finally {
			// flush and close run in finally, so a writer that was opened is closed even when
			// write throws.
			if (fw != null) {
				try {
					fw.flush();
					fw.close();
				} catch (IOException e) {
					Logger.errorLog("wirteJasonInFile IOException exception is =  "+e.getMessage());
				}
			}
		}
	}

	/**
	 * Reads the whole file and parses it as one JSON object. A missing file, a read error or
	 * invalid JSON is logged, and the method returns null.
	 */
	public static JSONObject readJasonFromFile(String path) {

		File f = new File(path);
		JSONObject json_obj = null;
		StringBuilder text = new StringBuilder();

		try {
			BufferedReader br = new BufferedReader(new FileReader(f));
			String line;

			// readLine strips the line endings, so '\n' is added back; JSON treats newlines
			// between tokens as whitespace.
			while ((line = br.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
			json_obj = new JSONObject(text.toString());
		} catch (Exception e) {
			Logger.errorLog(e.getMessage(), true);
		}

		return json_obj;
	}

	/**
	 * Recurses depth first: the delete call on each child succeeds only for files and empty
	 * folders, and the recursive call then empties and removes subfolders. The return value
	 * reflects only the final delete of the top-level file.
	 */
	public static boolean deleteRootFolder(File file) {
		if (file.isDirectory())
			for (File child : file.listFiles()) {
				child.delete();
				deleteRootFolder(child);
			}
		return file.delete();
	}

	/**
	 * Returns true when the file existed before the call, even if delete() then failed; a missing
	 * path returns false.
	 */
	public static boolean deleteFile(String path) {
		boolean isFileDeleted = false;
		File file = new File(path);
		if (file.exists()) {
			file.delete();
			isFileDeleted = true;
		}
		return isFileDeleted;
	}




	/**
	 * Copies the whole input file into outputPath through channels and truncates any existing
	 * output. Any IOException, including a missing input, is thrown to the caller.
	 */
	public static void copyFile(String inputPath, String outputPath) throws IOException {

		File inFile = new File(inputPath);
		File outFile = new File(outputPath);

		FileInputStream fis = null;
		FileOutputStream fos = null;

		// The streams are opened before the try block, so if opening the output fails, the input
		// stream that was already opened is not closed by the finally block.
		fis = new FileInputStream(inFile);
		fos = new FileOutputStream(outFile);

		FileChannel in = fis.getChannel();
		FileChannel out = fos.getChannel();
		try {
			// transferTo copies in.size() bytes starting at offset 0.
			in.transferTo(0, in.size(), out);
		}
		finally {
			if (in != null) in.close();
			if (out != null) out.close();

		}
	}

	/**
	 * File.length() returns 0 for a missing file, so 0 cannot tell an empty file from an absent
	 * one.
	 */
	public static long getFileSize(String filePath) {
		File file = new File(filePath);
		return file.length();

	}

	/**
	 * Returns the text after the last '.', e.g. "a.PDF" gives "PDF". With no dot, lastIndexOf
	 * gives -1, so the substring starts at 0 and the whole string is returned.
	 */
	public static String getExtensionFromFile(String fpath) {
		String prefix = fpath.substring(fpath.lastIndexOf(".")+1);
		return prefix;
	}



	/**
	 * Looks up the MIME type from the lowercased extension and returns silently when none is
	 * known. Otherwise it offers a chooser to open the file through a FileProvider Uri passed as
	 * EXTRA_STREAM.
	 */
	public static void openAttachedFileV1(Context con, String filePath) {

		String extension = getExtensionFromFile(filePath);
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		String type = mime.getMimeTypeFromExtension(extension.toLowerCase());
		if(type == null) {
			return;
		}


		// filePath is taken as relative to filesDir/ROS, the same root the directory getters use.
		File SDCardRoot = new File(con.getFilesDir().getAbsolutePath() + File.separator+"ROS" + File.separator + filePath);
		Uri file = uriForMediaWithFilename(con, SDCardRoot);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setType(type);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra(Intent.EXTRA_STREAM, file);
		con.startActivity(Intent.createChooser(intent, "Open With"));

	}
	public static void openAttachedFile(Context con, String filePath) {
		// Date.toString() of the current time; on older versions it is used as the name of the
		// temporary copy, which has no extension.
		String timeStamp = ""+ Calendar.getInstance().getTime();

		try{

			File SDCardRoot = new File(con.getFilesDir().getAbsolutePath() + File.separator+"ROS");
			// From Android N, which refuses file Uris passed to other apps, the file is shared
			// through a FileProvider content Uri. The authority string must match a provider
			// declared for the app, or getUriForFile throws IllegalArgumentException, which is not
			// caught here.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				Uri uriFromFile = FileProvider.getUriForFile(con, "com.torteno.fileprovider",
						new File(SDCardRoot + File.separator + filePath));

				Intent sendIntent = new Intent(Intent.ACTION_VIEW);

				sendIntent.setDataAndType(uriFromFile,CommonMethods.getMimeType(filePath));
				sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				con.startActivity(sendIntent);

			}else {

				// Older versions open a timestamped copy from external storage
				String docLocalFolderPath = getDocumentLocalFolderPath() + "/" + timeStamp;


				// The copy goes into the external documents folder, so an older viewer can read it
				// through a plain file Uri. If the copy fails, the IOException is caught below and
				// nothing is opened.
				copyFile(SDCardRoot + File.separator + filePath, docLocalFolderPath);
				Uri file = Uri.fromFile(new File(docLocalFolderPath));
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(file, CommonMethods.getMimeType(filePath));
				i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				con.startActivity(i);
			}

		} catch (ActivityNotFoundException ane) {
			// Shown when no installed app handles ACTION_VIEW for this MIME type.
			Toast.makeText(con, "No Application Available to view this file type", Toast.LENGTH_SHORT).show();
			ane.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps a file in a content Uri with the same literal authority used in openAttachedFile; the
	 * file must lie under a path that provider exposes.
	 */
	public static Uri uriForMediaWithFilename(Context context, File file) {
		Uri uri = FileProvider.getUriForFile(context, "com.torteno.fileprovider",file);
		return uri;
	}





	/**
	 * Returns external storage/ROS/documents and creates it if missing; the result of mkdirs is
	 * not checked.
	 */
	public static String getDocumentLocalFolderPath() {
		File mFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
				File.separator + "ROS" + File.separator + "documents");

		if (!mFolder.exists()) {
			mFolder.mkdirs();
		}

		return mFolder.getAbsolutePath();
	}



	/**
	 * Grants read and write access on the Uri to every package that has an activity matching the
	 * intent under MATCH_DEFAULT_ONLY, so whichever app the user picks can open it.
	 */
	private static void grantAllUriPermissions(Context activity, Intent intent, Uri uri) {

		List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);

		for (ResolveInfo resolveInfo : resInfoList) {
			String packageName = resolveInfo.activityInfo.packageName;
			activity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION
					| Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}

	}

	/**
	 * Takes the part after the last dot, e.g. "r.v2.pdf" gives "pdf". A name with no dot uses the
	 * whole name as the extension, and a trailing dot, as in "a.", gives "a" because split drops
	 * trailing empty parts. Returns null when MimeTypeMap has no match.
	 */
	public static String getMimeType(String url) {
		String type = null;
		String extension = url.split("\\.") [url.split("\\.").length - 1];

		if (extension != null) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
		return type;
	}
	/**
	 * Copies spath to dpath and returns false when the source is missing or an IO error occurs.
	 * The destination is truncated first, and the whole source size is written from offset 0.
	 */
	public static boolean copyImageToDirctory(String spath, String dpath) {

		boolean success = false;
		FileChannel inChanel = null;
		FileChannel outChanel = null;

		File inFile  = new File(spath);
		File outFile  = new File(dpath);

		if(!inFile.exists()) {
			return false;
		}

		try {

			inChanel = new FileInputStream(inFile).getChannel();
			outChanel = new FileOutputStream(outFile).getChannel();

			if(outChanel != null && inChanel != null) {
				outChanel.transferFrom(inChanel, 0, inChanel.size());
			}
			if(inChanel != null) {
				inChanel.close();
			}
			if(outChanel != null) {
				outChanel.close();
			}
			success = true;
		} catch (FileNotFoundException fildnotfndexep) {
			fildnotfndexep.printStackTrace();
		} catch (IOException ioexep) {
			ioexep.printStackTrace();
		}

		return success;
	}


  /**
   * Decodes a reduced-size bitmap and corrects it for EXIF orientation. Null path or any exception
   * gives null.
   */
  public static Bitmap decodeFile(String path){

    if(path == null) {
      return null;
    }

    try{
      BitmapFactory.Options options = new BitmapFactory.Options();
      // A bounds-only decode fills outWidth and outHeight without allocating pixels. For an
      // unreadable file these are -1, and the loop below then leaves scale at 0.
      options.inJustDecodeBounds=true;

      Bitmap bmp = BitmapFactory.decodeFile(path,options);

      // Halve the size until either side would drop below the minimum
      final int REQUIRED_SIZE = 65;
      int width_tmp=options.outWidth, height_tmp=options.outHeight;
      int scale=0;
      // For a 1000x800 image: 500x400 gives scale 1, 250x200 gives 2, and 125x100 gives 3; 62 is
      // under 65, so the loop stops with scale 3. Any side under 130 leaves scale 0.
      while(true){
        if(width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE)
          break;
        width_tmp/=2;
        height_tmp/=2;
        scale++;
      }
      BitmapFactory.Options options2 = new BitmapFactory.Options();
      // scale counts halvings, not a factor; BitmapFactory treats values of 1 or less as full
      // size.
      options2.inSampleSize=scale;
      bmp =  BitmapFactory.decodeFile(path, options2);

      if(bmp == null) {

        File f=new File(path);
        BitmapFactory.decodeStream(new FileInputStream(f));
      }

      // Orientation comes from the file's EXIF, and a missing tag counts as normal.
      ExifInterface exif = new ExifInterface(path);
      int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
          ExifInterface.ORIENTATION_NORMAL);

      Log.v(CommonMethods.TAG, "File " + path + " orientation " + orientation);

      // fixBitmapRotation recycles bmp if it rotates it, so only the returned bitmap may be used.
      return fixBitmapRotation(bmp,orientation);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }


	/**
	 * Streams the content Uri into fileToBeUploaded in 1024-byte chunks, replacing what was there.
	 * Errors from openFileDescriptor, reading or writing are thrown to the caller.
	 */
	public static void copy(Context context, Uri contentUri, File fileToBeUploaded) throws IOException {
		ParcelFileDescriptor parcelFileDescriptor =
				context.getContentResolver().
						openFileDescriptor(contentUri, "r", null);

		FileInputStream inputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
		try {

			FileOutputStream outputStream = new FileOutputStream(fileToBeUploaded);
			try {

				byte[] buffer = new byte[1024];
				int lengthRead;
				// read returns -1 at end of stream; the loop also stops on a 0-byte read.
				while((lengthRead = inputStream.read(buffer)) > 0) {
					outputStream.write(buffer, 0, lengthRead);
				}
			} finally {
				outputStream.close();
			}
		} finally {
			inputStream.close();
		}
	}

	/**
	 * Copies the Uri's bytes to dpath, then overwrites that same file with the pixels rotated to
	 * match its EXIF orientation. Returns false on any exception.
	 */
	public static Boolean fixAndSaveImageToDirectoryV2(Context con, String dpath, Uri uri) {

		try{
			File outFile = new File(dpath);
			copy(con, uri, outFile);


		// EXIF is read from the copy, not the Uri, because ExifInterface here needs a file path.
		// A missing orientation tag counts as normal.
		ExifInterface exif= new ExifInterface(outFile.getAbsolutePath());

		// Decodes the image at full size, with no sampling, so large photos need memory for the
		// whole bitmap plus the rotated copy.
		Bitmap bm = fixBitmapRotation(BitmapFactory.decodeFile(outFile.getAbsolutePath()), exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));

		OutputStream fOut = new BufferedOutputStream(new FileOutputStream(outFile));

		// Bitmap.compress writes only pixels, so the saved JPEG keeps the rotation in its pixels
		// and has no EXIF orientation tag to apply again.
		bm.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		fOut.close();
	}
	catch (Exception e) {

		Logger.errorLog("fixAndSaveImageToDirectory Exception2 = "+e.getMessage());
		return false;
	}

		Logger.errorLog("fixAndSaveImageToDirectory returning true");
		return true;
	}

  /**
   * Same rotate-and-save as the V2 variant but from a file path; spath and dpath may be the same
   * file. Returns false if anything in the try block throws.
   */
  public static Boolean fixAndSaveImageToDirectory(String spath, String dpath) {

	  // Decoded outside the try; if decoding fails, bm is null and compress later throws
	  // NullPointerException, which the catch turns into false.
	  Bitmap bm = BitmapFactory.decodeFile(spath);

	  try{
		  ExifInterface exif= new ExifInterface(spath);

		  bm = fixBitmapRotation(bm, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));

		  File outFile = new File(dpath);

		  OutputStream fOut = new BufferedOutputStream(new FileOutputStream(outFile));

		  bm.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		  fOut.close();
	  }
	  catch (Exception e) {

			  Logger.errorLog("fixAndSaveImageToDirectory Exception2 = "+e.getMessage());
			  return false;
	  }

	  Logger.errorLog("fixAndSaveImageToDirectory returning true");
	  return true;
  }


	/**
	 * Builds a Matrix that undoes the EXIF orientation. Normal, undefined or unknown values return
	 * the same bitmap object untouched. Otherwise a new bitmap is returned and the input is
	 * recycled.
	 */
	public static Bitmap fixBitmapRotation(Bitmap bitmap, int orientation){

	    Matrix matrix = new Matrix();

	    switch (orientation)
	    {
	        case ExifInterface.ORIENTATION_ROTATE_270:
	          matrix.setRotate(-90);
	          break;

	        case ExifInterface.ORIENTATION_ROTATE_180:
	          matrix.setRotate(180);
	          break;

	        case ExifInterface.ORIENTATION_ROTATE_90:
	          matrix.setRotate(90);
	          break;

	        // Rotating 180 degrees maps (x,y) to (-x,-y), and the mirror then gives (x,-y), which
	        // is a vertical flip.
	        case ExifInterface.ORIENTATION_FLIP_VERTICAL:
	          matrix.setRotate(180);
	          matrix.postScale(-1f, 1f);
	          break;

	        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
	          matrix.setScale(-1f,1f);
	          break;

	        // A 90-degree rotation maps (x,y) to (-y,x), and the mirror then gives (y,x), which
	        // swaps the axes.
	        case ExifInterface.ORIENTATION_TRANSPOSE:
	          matrix.setRotate(90);
	          matrix.postScale(-1f, 1f);
	          break;

	        case ExifInterface.ORIENTATION_TRANSVERSE:
	          matrix.setRotate(-90);
	          matrix.postScale(-1f, 1f);
	          break;

	        // No transform is needed, so no copy is made and nothing is recycled.
	        default:
	          return bitmap;
	    }

		  try{
		    Bitmap bmRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
		          matrix, true);
		    // The source is recycled only after the rotated copy exists, so on OutOfMemoryError
		    // the input stays valid.
		    bitmap.recycle();
		    return bmRotated;
		  } catch (OutOfMemoryError e) {
			  Logger.exceptionLog("fixBitmapRotation: OutOfMemoryError = "+e.getMessage());
		  }
		// Null here means the rotated copy could not be allocated; callers that compress the
		// result will then fail.
		return null;
	}

	/**
	 * Divides by the display density, e.g. 48 px at density 2.0 gives 24 dp.
	 */
	public static float dpFromPx(final Context context, final float px) {
		return px / context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Multiplies by the display density, e.g. 24 dp at density 2.0 gives 48 px.
	 */
	public static float pxFromDp(final Context context, final float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Creates a new report file from a template: the report gets empty ids, the template title as
	 * summary, status "In Progress", today's date and an empty answers array. A null template or a
	 * JSONException gives null.
	 */
	public static ReportHeaderData generateEmptyReportForThisTemplate(Context con, TemplateHeaderData tData) {

		if(tData == null) {
			return null;
		}

		try {

			long tsamp = System.currentTimeMillis();
			// The current time in milliseconds names the file, so two calls in the same
			// millisecond write the same file and the second replaces the first.
			String filename = tsamp + ".json";
			JSONObject repjson = new JSONObject();

			repjson.put("_id", "");
			repjson.put("_uri", "");
			repjson.put("reference", "");
			repjson.put("summary", tData.pTemplateTitle);
			repjson.put("status", "In Progress");

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

			repjson.put("scheddate", sdf.format(new Date()));

			JSONObject tmpljson = new JSONObject();
			JSONArray quesjsonarr = new JSONArray();

			tmpljson.put("_uri", tData.pTemplateURI);
			tmpljson.put("category", tData.pTemplateCategory);
			tmpljson.put("subcategory", tData.pTemplateSubcategory);
			tmpljson.put("title", tData.pTemplateTitle);
			tmpljson.put("version", tData.pTemplateVersion);
			tmpljson.put("overview", tData.pTemplateOverview);
			tmpljson.put("status", tData.pTemplateStatus);
			tmpljson.put("releasedate", tData.pTemplateReleaseDate);




			repjson.put("template", tmpljson);
			repjson.put("answers", quesjsonarr);

			// Write errors are only logged inside wirteJasonInFile, so the header below is
			// returned even if the file was not written.
			CommonMethods.wirteJasonInFile(getReportDataDirPath(con) + File.separator + filename, repjson);
			ReportHeaderData rhData = new ReportHeaderData("_id", tData.pTemplateURI, filename, tData.pTemplateURI,
					tData.pTemplateTitle, tData.pTemplateCategory, "reference", tData.pTemplateTitle, tData.pTemplateStatus,
					"", new ArrayList<String>());
			return rhData;

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * value is milliseconds since the epoch, formatted in the default time zone and locale; e.g. 0
	 * with "yyyy-MM-dd" gives "1970-01-01" in UTC.
	 */
	public static String unixToStringDateTime(String format,long value) {
		Date reqDate = new Date(value);
		SimpleDateFormat sdfmt = new SimpleDateFormat(format);
		String strDate = sdfmt.format(reqDate);
		return strDate;
	}

	/**
	 * True for null, "" and text made only of whitespace such as "   ".
	 */
	public static boolean isEmpty(String value) {
		if (value == null || value.isEmpty() || value.trim().length() < 1) {
			return true;
		}
		return false;
	}

	/**
	 * On Android N and later it returns a FileProvider content Uri whose authority is the package
	 * name plus ".fileprovider"; on older versions it returns a file Uri. If getUriForFile throws,
	 * it returns null.
	 */
	public static Uri fromFile(Context context, File file) {
		try {
			if (hasNougat())
				return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
			else
				return Uri.fromFile(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}




	public static boolean hasNougat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}

	/**
	 * Removes the stored login keys, clears MyPreferences, deletes everything under filesDir/ROS
	 * and opens the login screen. con must be an Activity because it is cast to one to finish it.
	 */
	void showLoginActivityAndRemoveCredentials(Context con, MyPreferences mPreferences) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(con);

		SharedPreferences.Editor ed = sp.edit();
		ed.remove("emailid");
		ed.remove("loginkey");
		ed.remove("loginsecret");
		ed.remove("sendreceivedused");
		ed.remove("since");
		// apply() saves in the background, so the removed keys are already gone from this
		// SharedPreferences instance before the folder is deleted.
		ed.apply();

		mPreferences.clearPrefrences();

		File toatalDirectory = new File(con.getFilesDir().getAbsolutePath()+File.separator+"ROS");

		// Deletes all template, report, queue and image data stored under ROS.
		CommonMethods.deleteRootFolder(toatalDirectory);

		// The login screen is started before the current Activity finishes, so the app is not left
		// without a visible screen.
		Intent activityIntent = new Intent(con, LoginActivity.class);
		con.startActivity(activityIntent);
		((Activity)con).finish();
	}
}
