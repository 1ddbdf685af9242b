/*
 * Holds the header fields of one template as read from its header JSON, and serves as a template
 * row in the flat list of section and template Items.
 */
package com.torteno;

import android.util.Log;

import java.io.Serializable;
import java.util.Comparator;

/**
 * isSection returns false, which is how the list code tells these rows from SectionItem headers
 * before casting.
 */
public class TemplateHeaderData implements Item, Serializable {
    public String pTemplateID;
    public String pTemplateFileName;
    public String pTemplateURI;
    public String pTemplateCategory;
    public String pTemplateTitle;
    public String pTemplateVersion;
    public String pTemplateOverview;
    public String pTemplateStatus;
    public String pTemplateSubcategory;
    public String pTemplateReleaseDate;
    public String pTemplateAllowAdhocReport;

    /**
     * Stores each value as given; the list screen passes allowadhocreport already defaulted to Y.
     */
    public TemplateHeaderData(String mTemplateID, String mFileName, String mTemplateURI, String mTemplateCategory, String mTemplateTitle, String mTemplateVersion, String mTemplateOverview, String mTemplateStatus, String mTemplateSubcategory,
                              String mTemplateReleaseDate, String pTemplateAllowAdhocReport) {

        this.pTemplateID = mTemplateID;
        this.pTemplateFileName = mFileName;
        this.pTemplateURI = mTemplateURI;
        this.pTemplateCategory = mTemplateCategory;
        this.pTemplateTitle = mTemplateTitle;
        this.pTemplateVersion = mTemplateVersion;
        this.pTemplateOverview = mTemplateOverview;
        this.pTemplateStatus = mTemplateStatus;
        this.pTemplateSubcategory = mTemplateSubcategory;
        this.pTemplateReleaseDate = mTemplateReleaseDate;
        this.pTemplateAllowAdhocReport = pTemplateAllowAdhocReport;

    }

    @Override
    public boolean isSection() {
        return false;
    }

    /**
     * Resets every field, including the ad hoc flag, to an empty string.
     */
    public void initializeSharedVariables() {
        pTemplateID = "";
        pTemplateFileName = "";
        pTemplateURI = "";
        pTemplateCategory = "";
        pTemplateTitle = "";
        pTemplateVersion = "";
        pTemplateOverview = "";
        pTemplateStatus = "";
        pTemplateSubcategory = "";
        pTemplateReleaseDate = "";
        pTemplateAllowAdhocReport = "";
    }

    /**
     * Logs each field with its own name as the tag, covering every field except the ad hoc flag.
     */
    public void printSharedData() {
        Log.e("pTemplateID", this.pTemplateID);
        Log.e("pTemplateFileName", this.pTemplateFileName);
        Log.e("pTemplateURI", this.pTemplateURI);
        Log.e("pTemplateCategory", this.pTemplateCategory);
        Log.e("pTemplateTitle", this.pTemplateTitle);
        Log.e("pTemplateVersion", this.pTemplateVersion);
        Log.e("pTemplateOverview", this.pTemplateOverview);
        Log.e("pTemplateStatus", this.pTemplateStatus);
        Log.e("pTemplateSubcategory", this.pTemplateSubcategory);
        Log.e("pTemplateReleaseDate", this.pTemplateReleaseDate);


    }

    /**
     * True when the titles match ignoring case; no other field is compared.
     */
    public boolean compare(TemplateHeaderData dataItem) {
        return this.pTemplateTitle.equalsIgnoreCase(dataItem.pTemplateTitle);
    }

    /**
     * Orders by title case-sensitively, unlike the list screen's sort, which ignores case. As a
     * non-static inner class, it needs an enclosing TemplateHeaderData instance to be created.
     */
    public class TemplateHeaderComparator implements Comparator<TemplateHeaderData> {
        @Override
        public int compare(TemplateHeaderData f1, TemplateHeaderData f2) {
            return f1.pTemplateTitle.compareTo(f2.pTemplateTitle);
        }
    }
}
