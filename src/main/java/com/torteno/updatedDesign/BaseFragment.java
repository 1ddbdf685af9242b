/*
 * Shared base for fragments: lifecycle logging, toast and log helpers, and methods that pass calls
 * on to the preference, keyboard, GPS and permission helpers of the host activity. Those methods
 * cast myContext, read from getContext() in onCreate, to BaseActivity. So the fragment must be
 * hosted by a BaseActivity subclass, and the methods work only after onCreate has run.
 */
package com.torteno.updatedDesign;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class BaseFragment extends Fragment {

    protected Context myContext;
    protected String lifeCycleLogs = "lifeCycleLogs";
    public String TAG = getClass().getSimpleName();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Read once here; the delegating helpers below rely on this value and never refresh it.
        myContext = getContext();
        logd(lifeCycleLogs, getClass().getSimpleName() + " onCreate method called");
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        logd(lifeCycleLogs, getClass().getSimpleName() + " onCreateView method called");
        // Returns Fragment's default view; subclasses that need their own layout override this.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void addExceptionConfiguration() {

    }

    /**
     * The activity this fragment is attached to, or null before attach and after detach.
     */
    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    public void toast(String message) {
        // getLifecycleActivity returns null when the fragment is detached, so call this only while
        // it is attached.
        Toast.makeText(getLifecycleActivity(), message, Toast.LENGTH_SHORT).show();
    }

    public void logd(String message) {
        Log.d(getClass().getSimpleName(), message);

    }

    public void loge(String message) {
        Log.e(getClass().getSimpleName(), message);
    }


    public void logd(String tag, String message) {
        Log.d(tag, message);

    }


    /**
     * Default shared preferences are app-wide, so a value set here is the same one any activity
     * reads back.
     */
    public void setLastSelectedAction(String lastSelectedAction) {
        ((BaseActivity) myContext).setLastSelectedAction(lastSelectedAction);
    }

    public String getLastSelectedAction() {
        return ((BaseActivity) myContext).getLastSelectedAction();
    }


    public void setLastSelectedReport(String lastSelectedReport) {
        ((BaseActivity) myContext).setLastSelectedReport(lastSelectedReport);
    }

    public String getLastSelectedReport() {
        return ((BaseActivity) myContext).getLastSelectedReport();
    }

    public Boolean hasGPS() {
        return ((BaseActivity) myContext).hasGPS();
    }
    public void hideKeyboard(){
        ((BaseActivity) myContext).hideKeyboard();
    }

    public boolean isGPSEnabled() {
        return ((BaseActivity) myContext).isGPSEnabled();
    }

    public boolean checkGPS() {
        return ((BaseActivity) myContext).checkGPS();
    }

    public boolean isLocationPermissionGranted() {
        return ((BaseActivity) myContext).isLocationPermissionGranted();
    }
}
