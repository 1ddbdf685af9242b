/*
 * Shows a platform AlertDialog asking the user to allow location, then requests fine and coarse
 * location at runtime through Dexter. The result goes to the CallBack given to the constructor: OK
 * dismisses the dialog and reports true only if both permissions are granted, while Cancel reports
 * false at once. The constructor only builds the dialog; showPopUP displays it.
 */
package com.torteno.updatedDesign.Utils;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.torteno.R;

import java.util.List;

public class LocationRequestAlertDialog {

    private String TAG = "LOCATION_DIALOG";
    private Context myContext;
    private AlertDialog alertDialog;


    public LocationRequestAlertDialog(Context context, CallBack callBack) {
        Log.d(TAG, "LocationRequestDialog: ");
        myContext = context;
        if (alertDialog == null) {
            // Both buttons capture callBack, so that one callback receives every result for the
            // life of this instance.
            alertDialog =
                    new AlertDialog.Builder(myContext).setTitle(myContext.getString(R.string.id_location_permission_request)).setMessage(
                                    myContext.getString(R.string.id_location_permission_msg)).setPositiveButton(myContext.getString(R.string.id_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The dialog is dismissed first; the permission result
                                            // arrives later, asynchronously, through callBack.
                                            hideDialog();
                                            checkForPermissions(callBack);
                                        }
                                    }).setNegativeButton(myContext.getString(R.string.id_cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Cancel reports false without asking the system for
                                            // any permission.
                                            callBack.isAllPermissionsGiven(false);
                                            hideDialog();
                                        }
                                    }).create();
        }
    }

    public void showPopUP() {
        Log.d(TAG, "showPopUP: ");
        // A second call while the dialog is visible does nothing.
        if (!alertDialog.isShowing()) {
            alertDialog.show();
        }
    }

    private void hideDialog() {
        Log.d(TAG, "hideDialog: ");
        alertDialog.dismiss();
    }


    private void checkForPermissions(CallBack callBack) {
        Dexter.withContext(myContext).withPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                Log.d(TAG, "onPermissionsChecked: multiplePermissionsReport.areAllPermissionsGranted() = " + multiplePermissionsReport.areAllPermissionsGranted());
                // Both permissions must be granted; a partial grant such as coarse only reports
                // false.
                if (multiplePermissionsReport.areAllPermissionsGranted()) {
                    callBack.isAllPermissionsGiven(true);
                } else {
                    callBack.isAllPermissionsGiven(false);
                }

            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list,
                                                           PermissionToken permissionToken) {
                Log.d(TAG, "onPermissionRationaleShouldBeShown: ");
                // Goes straight on to the system prompt without showing a rationale.
                permissionToken.continuePermissionRequest();
            }
        }).check();
    }

    public boolean isShowing() {
        Log.d(TAG, "isShowing: " + alertDialog.isShowing());
        return alertDialog.isShowing();

    }

    /**
     * Gets one boolean per decision: false on Cancel or any denial, true when all requested
     * permissions are granted.
     */
    public interface CallBack {
        void isAllPermissionsGiven(boolean isAllPermissionGiven);
    }

}
