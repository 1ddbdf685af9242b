/*
 * Pairs the list of report actions given at construction with a header field that stays null until
 * a caller assigns it.
 */
package com.torteno.updatedDesign.report;

import com.torteno.ReportActionsData;
import com.torteno.ReportHeaderData;

import java.util.ArrayList;

public class ResponseModel {
    public ArrayList<ReportActionsData> reportActionsData;
    public ReportHeaderData reportHeaderData; 

    public ResponseModel(ArrayList<ReportActionsData> actionsDataList){
        this.reportActionsData = actionsDataList;
    }
}
