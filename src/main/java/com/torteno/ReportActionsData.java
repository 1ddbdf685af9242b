/*
 * Holds one action record as public string fields, plus an image list and state flags. A record is
 * filled field by field or by the constructor that takes every field. Instances can be matched by
 * summary with compare, or sorted by summary with the inner comparator.
 */
package com.torteno;

import java.util.ArrayList;
import java.util.Comparator;

public class ReportActionsData implements Item {
    public String pActionID = "";
    public String pActionType = "";
    public String pActionSummary = "";
    public String pActionDetail = "";
    /**
     * Defaults to true, as does bNewlyInserted, while bIsDeleted starts false.
     */
    public boolean bIsValidationFailed = true;
    public String pActionURI = "";
    public String pActionStatus = "";
    public String pActionCategory = "";
    public String pActionDueDate  = "";
    public String pActionReference = "";
    public String pActionComments   = "";
    public String pActionReportID  = "";
    public String pActionReportURI = "";
    public String pActionFileName  = "";
    /**
     * Starts as an empty list; the full constructor replaces it with the caller's list by
     * reference.
     */
    public ArrayList<String> pImagesArray = new ArrayList<String>();
    public String pActionNewComments = "";
    public String pActionAssignedBy = "";
    public boolean bIsDeleted = false;
    public boolean bNewlyInserted = true;

    public ReportActionsData()
    {}
    /**
     * Assigns every field from its argument, with no null checks, so null strings passed here
     * replace the empty-string defaults.
     */
    public ReportActionsData(String               pActionID,
                      String              pActionType ,
                      String               pActionSummary ,
                      String              pActionDetail ,
                      boolean              bIsValidationFailed,
                      String               pActionURI,
                      String               pActionStatus,
                      String              pActionCategory,
                      String               pActionDueDate ,
                      String               pActionReference,
                      String               pActionComments,
                      String              pActionReportID,
                      String               pActionReportURI,
                      String               pActionFileName,
                      ArrayList<String>   pImagesArray,
                      String               pActionNewComments,
                      String               pActionAssignedBy,
                      boolean              bIsDeleted,
                      boolean              bNewlyInserted)
    {
        this.pActionID = pActionID;
        this.pActionType = pActionType;
        this.pActionSummary = pActionSummary;
        this.pActionDetail = pActionDetail;
        this.bIsValidationFailed = bIsValidationFailed ;
        this.pActionURI = pActionURI;
        this.pActionStatus = pActionStatus;
        this.pActionCategory = pActionCategory;
        this.pActionDueDate  = pActionDueDate ;
        this.pActionReference  = pActionReference;
        this.pActionComments  = pActionComments;
        this.pActionReportID = pActionReportID;
        this.pActionReportURI = pActionReportURI ;
        this.pActionFileName = pActionFileName ;
        this.pImagesArray = pImagesArray ;
        this.pActionNewComments = pActionNewComments ;
        this.pActionAssignedBy = pActionAssignedBy ;
        this.bIsDeleted = bIsDeleted ;
        this.bNewlyInserted = bNewlyInserted;
    }

    /**
     * Equality by summary, ignoring case, so "Fix door" matches "fix DOOR"; no other field is
     * compared. another must not be null.
     */
    public boolean compare(ReportActionsData another) {
        boolean result = pActionSummary.equalsIgnoreCase(another.pActionSummary);
        return result;
    }

    /**
     * Orders actions by summary, case-sensitively, so "Zeta" sorts before "alpha" because
     * uppercase letters come first. As a non-static inner class, it needs an enclosing
     * ReportActionsData instance to be created.
     */
    public class ReportActionsComparator implements Comparator<ReportActionsData> {
        @Override
        public int compare(ReportActionsData s1, ReportActionsData s2) {
            return s1.pActionSummary.compareTo(s2.pActionSummary);
        }
    }

    /**
     * Always false: an action is never a section header.
     */
    @Override
    public boolean isSection() {
        return false;
    }
}
