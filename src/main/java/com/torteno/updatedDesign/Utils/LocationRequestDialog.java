/*
 * Bottom-sheet version of the location permission prompt. showPopUP stores the callback, inflates
 * the request layout into a separate non-cancelable BottomSheetDialog, and routes both buttons to
 * onClick. Yes dismisses the sheet and requests fine and coarse location through Dexter, reporting
 * true only if both are granted; Cancel reports false. showPopUP must run before any click,
 * because onClick and the permission listener read the stored callBack.
 */
package com.torteno.updatedDesign.Utils;

import android.Manifest;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.torteno.R;

import java.util.List;

public class LocationRequestDialog extends BottomSheetDialog implements View.OnClickListener {

    private CallBack callBack;
    private String TAG = "LOCATION_DIALOG";
    private Context myContext;
    private LayoutInflater inflater;
    /**
     * Created on the first showPopUP and reused afterwards, with its content replaced on each
     * call.
     */
    private BottomSheetDialog bottomSheetDialog;

    public LocationRequestDialog(Context context) {
        super(context);
        Log.d(TAG, "LocationRequestDialog: ");
        myContext = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void showPopUP(CallBack callBack) {
        Log.d(TAG, "showPopUP: ");
        this.callBack = callBack;

        if (bottomSheetDialog == null) {
            bottomSheetDialog = new BottomSheetDialog(myContext);
        }
        // A fresh view is inflated on every call with no parent, so the button listeners are
        // attached again each time.
        View view = inflater.inflate(R.layout.dialog_location_request, null);
        bottomSheetDialog.setContentView(view);
        // Back presses and outside touches do not close the sheet, so the user must choose one of
        // the two buttons.
        bottomSheetDialog.setCancelable(false);

        bottomSheetDialog.findViewById(R.id.btnCancel).setOnClickListener(this);
        bottomSheetDialog.findViewById(R.id.btnYes).setOnClickListener(this);

        bottomSheetDialog.show();
    }

    private void hideDialog() {
        Log.d(TAG, "hideDialog: ");
        bottomSheetDialog.dismiss();
    }

    @Override
    public void onClick(View view) {
        Log.d(TAG, "onClick: ");
        switch (view.getId()) {
            case R.id.btnYes:
                // The sheet is dismissed before the request starts; the result comes later through
                // callBack.
                hideDialog();
                checkForPermissions();
                break;
            case R.id.btnCancel:
                // Cancel skips the system prompt and reports false at once.
                callBack.isAllPermissionsGiven(false);

                hideDialog();
                break;
        }
    }

    private void checkForPermissions() {
        Dexter.withContext(myContext).withPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                Log.d(TAG, "onPermissionsChecked: multiplePermissionsReport.areAllPermissionsGranted() = " + multiplePermissionsReport.areAllPermissionsGranted());
                // A partial grant such as coarse only counts as a refusal.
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
                // Goes on to the system prompt without showing a rationale.
                permissionToken.continuePermissionRequest();
            }
        }).check();
    }

    public interface CallBack {
        void isAllPermissionsGiven(boolean isAllPermissionGiven);
    }


}
