/*
 * Holds the header of one report: its identity, template, status, schedule date and answer list,
 * in public fields that ReportListAdapter reads to draw a row. Instances are filled by one of two
 * constructors or reset in place with initializeSharedVariables. They can be compared or sorted by
 * template name.
 */
package com.torteno;

import android.util.Log;

import java.util.ArrayList;
import java.util.Comparator;

public class ReportHeaderData implements Item {
        public String pReportID = "";
        public String  pReportURI = "";
        public String  pReportName ="";
        public String  pTemplateURI = "";
        public String  pTemplateName = "";
        public String  pTemplateCategory = "";
        public String  pReportReference = "";
        public String  pReportSummary = "";
        public String  pReportStatus = "";
        public String  pReportScheduleDate = "";
        /**
         * Starts empty; the constructors replace it with the caller's list by reference.
         */
        public ArrayList<String> pReportsAnswersArray = new ArrayList<String>();

        /**
         * Action-count text. Of the constructors, only the twelve-argument one sets it; otherwise
         * it stays "".
         */
        public  String numOfActions = "";

        /**
         * Leaves every field at its default: empty strings and a new empty list.
         */
        public ReportHeaderData()
        {

        }

        /**
         * Sets every field except numOfActions, which keeps its empty default.
         */
        public ReportHeaderData(String pReportID,
                      String pReportURI,
                      String pReportName,
                      String pTemplateURI,
                      String pTemplateName ,
                      String pTemplateCategory,
                      String pReportReference,
                      String pReportSummary,
                      String pReportStatus ,
                      String pReportScheduleDate,
                      ArrayList<String> pReportsAnswersArray)
        {
            this.pReportID = pReportID;
            this.pReportURI = pReportURI;
            this.pReportName = pReportName;
            this.pTemplateURI = pTemplateURI;
            this.pTemplateName = pTemplateName;
            this.pTemplateCategory = pTemplateCategory;
            this.pReportReference = pReportReference;
            this.pReportSummary = pReportSummary;
            this.pReportStatus = pReportStatus;
            this.pReportScheduleDate = pReportScheduleDate;
            this.pReportsAnswersArray = pReportsAnswersArray;
        }

    /**
     * Same assignments as the eleven-argument constructor, plus numOfActions.
     */
    public ReportHeaderData(String pReportID,
                     String pReportURI,
                     String pReportName,
                     String pTemplateURI,
                     String pTemplateName ,
                     String pTemplateCategory,
                     String pReportReference,
                     String pReportSummary,
                     String pReportStatus ,
                     String pReportScheduleDate,
                     ArrayList<String> pReportsAnswersArray, String numOfActions)
    {
        this.pReportID = pReportID;
        this.pReportURI = pReportURI;
        this.pReportName = pReportName;
        this.pTemplateURI = pTemplateURI;
        this.pTemplateName = pTemplateName;
        this.pTemplateCategory = pTemplateCategory;
        this.pReportReference = pReportReference;
        this.pReportSummary = pReportSummary;
        this.pReportStatus = pReportStatus;
        this.pReportScheduleDate = pReportScheduleDate;
        this.pReportsAnswersArray = pReportsAnswersArray;
        this.numOfActions = numOfActions;
    }

        /**
         * Resets the eleven header fields to empty values and a new list, so the old list object
         * is not modified. numOfActions keeps its value.
         */
        public void initializeSharedVariables(){
            pReportID = "";
            pReportURI = "";
            pReportName = "";
            pTemplateURI = "";
            pTemplateName = "";
            pTemplateCategory = "";
            pReportReference = "";
            pReportSummary = "";
            pReportStatus = "";
            pReportScheduleDate = "";
            pReportsAnswersArray = new ArrayList<String>();
        }

        /**
         * Logs nine fields at error level under action-style tags. The tag pActionID shows
         * pReportID; the following tags show, in turn, the report URI, report name, template URI,
         * template name, template category, reference, summary and status. The schedule date and
         * the list are not logged.
         */
        public void printSharedData(){
            Log.e("pActionID", pReportID);
            Log.e("pActionType", pReportURI);
            Log.e("pActionSummary", pReportName);
            Log.e("pActionDetail", pTemplateURI);
            Log.e("pActionURI", pTemplateName);
            Log.e("pActionStatus", pTemplateCategory);
            Log.e("pActionCategory", pReportReference);
            Log.e("pActionsDueDate", pReportSummary);
            Log.e("pActionReference", pReportStatus);
        }
        /**
         * Matches headers by template name, ignoring case, so two reports of the same template
         * compare equal.
         */
        public boolean compare(ReportHeaderData another) {
            boolean result = pTemplateName.equalsIgnoreCase(another. pTemplateName);
            return result;
        }

        /**
         * Sorts headers by template name, case-sensitively. It needs an enclosing ReportHeaderData
         * instance to be created.
         */
        public class ReportActionsComparator implements Comparator<ReportHeaderData> {
            @Override
            public int compare(ReportHeaderData s1, ReportHeaderData s2) {
                return s1.pTemplateName.compareTo(s2.pTemplateName);
            }
        }
    /**
     * Always false: the adapter draws every instance as a report row.
     */
    @Override
    public boolean isSection() {
        return false;
    }
}
