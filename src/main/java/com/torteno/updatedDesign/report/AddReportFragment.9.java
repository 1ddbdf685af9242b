package com.torteno.updatedDesign.report;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import com.torteno.CommonMethods;
import com.torteno.QuestionsData;
import com.torteno.ReportActionsData;
import com.torteno.ReportHeaderData;
import com.torteno.updatedDesign.BaseFragment;
import com.torteno.updatedDesign.Utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddReportFragment extends BaseFragment {

    private Context context;
    private FragmentListner callback;
    private ReportHeaderData SelectedReportHeaderData;
    private boolean bIsAnyChangeInReportAnswers, bIsReportQueuedBefore;

    private QuestionsData pSelectedQuestion, pRootQuestion;
    private ArrayList<QuestionsData> pReportSourceArray;
    private ArrayList<ReportActionsData> pActionsSourceArray;

    public interface FragmentListner {
        void onReportTitle(String title);
    }

    /**
     * Walks the sibling chain through pNext and recurses into children; only nodes without a child
     * have their images deleted.
     */
    void deleteImagesOfReportFromTree(QuestionsData pQuestion, JSONObject pUpperAnswers) {
        while (pQuestion != null) {
            if (pQuestion.pChildObject != null) {
                deleteImagesOfReportFromTree(pQuestion.pChildObject, pQuestion.pAnswersDictionary);
            } else {
                try {
                    deleteImagesOfReport(pQuestion.pAnswersDictionary.getJSONArray("images"));
                } catch (Exception e) {
                    Logger.exceptionLog("multiSelectedOptionsHasChanged: ", e);
                }
            }
            pQuestion = pQuestion.pNext;
        }
    }

    void deleteImagesOfReport(JSONArray pImageNamesArray) {
        // A null array does nothing; one failed name is logged and the rest are still tried.
        if (pImageNamesArray != null) {
            String tImagesDirPath = CommonMethods.getReportImageDirPath(myContext);
            for (int cnt = 0; cnt < pImageNamesArray.length(); cnt++) {
                try {
                    String inn = pImageNamesArray.getString(cnt);
                    if (!CommonMethods.deleteFile(tImagesDirPath + File.separator + inn)) {
                        Log.e(CommonMethods.TAG, "Failed to delete image " + inn);
                    }
                } catch (Exception e) {
                    Logger.exceptionLog("multiSelectedOptionsHasChanged: ", e);
                }
            }
        }
    }

    void updateQueuedReportMessage() {
        AlertDialog.Builder altBox = new AlertDialog.Builder(myContext);

        altBox.setMessage(CommonMethods.QUEUED_REPORT_MSG).setCancelable(false)
                .setPositiveButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .setNegativeButton("Continue",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Clearing the queued flag and forcing the change flag makes the
                                // save below actually run.
                                bIsReportQueuedBefore = false;
                                bIsAnyChangeInReportAnswers = true;
                                saveReportsDictionaryIfAnyChange(false);
                                dialog.cancel();
                            }
                        });

        AlertDialog alert = altBox.create();
        try {
            alert.show();
        } catch (Exception e) {

        }
    }

    void deleteActionMessage(final boolean isReportAction, final int actionIndex) {
        AlertDialog.Builder altBox = new AlertDialog.Builder(myContext);

        altBox.setMessage(CommonMethods.CONFIRM_DELETE_SUB_ACTION_MSG).setCancelable(false)
                .setPositiveButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .setNegativeButton("Continue",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (isReportAction) {
                                    deleteReportSubAction();
                                } else {
                                    deleteActionSubAction(actionIndex);
                                }
                                dialog.cancel();
                            }
                        });

        AlertDialog alert = altBox.create();
        try {
            alert.show();
        } catch (Exception e) {
            Logger.exceptionLog("deleteActionMessage: ", e);
        }
    }

    void deleteActionSubAction(int listPos) {
        // listPos must be a valid index, or ArrayList.remove throws before anything is saved.
        pActionsSourceArray.remove(listPos);
        bIsAnyChangeInReportAnswers = true;
        // Saved before the list is repopulated, so the screen shows what was stored.
        saveReportsDictionaryIfAnyChange(false);
        populateActionDetail();
    }

    void deleteReportSubAction() {
        QuestionsData pPrevious, pNext, pCurrent;
        pPrevious = pSelectedQuestion.pPrevious;
        pCurrent = pSelectedQuestion;
        pNext = pSelectedQuestion.pNext;

        // Assumes the selected section always has a previous node in the chain; the limits are
        // read from that node.
        int tMaxLimit = pPrevious.maxRequired;
        int tMinLimit = pPrevious.minRequired;


        int totalSections = findNumberOdSectionsInTreeByQuestionID(pRootQuestion.pChildObject, pSelectedQuestion.pID);

        // Removes only if at least one section above the minimum remains: with minRequired 1,
        // three sections can drop to two, but two stay as they are.
        if (totalSections - 1 > tMinLimit) {       //  min limit check
            bIsAnyChangeInReportAnswers = true;
            if (pNext != null) {
                pNext.pPrevious = pPrevious;
            }
            pPrevious.pNext = pSelectedQuestion.pNext;

            // Example: maxRequired 3 and three sections before removal leaves 2, so 2 < 3 passes
            // and the add-section flag can move back.
            totalSections--;
            if (totalSections < tMaxLimit) { // max limit check

                if (pCurrent.bIsAddedNewSectionForIt) { // the removed section carried the flag, so the previous one takes it over
                    pPrevious.bIsAddedNewSectionForIt = true;
                }

            }
            // renumber the following sections of the same question
            while (pNext != null && pNext.pID.equalsIgnoreCase(pCurrent.pID)) {
                pNext.nSectionSeqNumber--;
                pNext = pNext.pNext;
            }

            cleanReportsTree(pCurrent.pChildObject);
            // The flat source list mirrors the tree, so it is rebuilt from the root only after the
            // node has been unlinked.
            pReportSourceArray.clear();
            buildNewSourceTableArray(pRootQuestion);
            saveReportsDictionaryIfAnyChange(false);
            populateReportDetail();
        }
    }

    public void updateScreenData(ResponseModel reportData) {
        // A null response leaves the current actions and the change flag untouched.
        if (reportData != null) {
            bIsAnyChangeInReportAnswers = true;
            // Replaces the list reference rather than merging into it.
            pActionsSourceArray = reportData.reportActionsData;
        }
    }

    public ReportHeaderData getSelectedReportHeaderData() {
        return SelectedReportHeaderData;
    }

    void setHeaderLabelText() {
    }

    public void setListner(FragmentListner Listner) {
        this.callback = Listner;
    }

    private void setExpandedItemsIndicesInPreferences(List<String> indices) {
        // Joined with commas, e.g. ["0", "3"] becomes "0,3", so an entry must not contain a comma.
        StringBuilder indicesJoined = new StringBuilder();
        for (int i = 0; i < indices.size(); i++) {
            indicesJoined.append(indices.get(i));
            if (i < indices.size() - 1) {
                indicesJoined.append(',');
            }
        }

        // Stored under the report name, so each report keeps its own expanded items; commit writes
        // synchronously.
        context.getSharedPreferences("ExpandedItems", 0).edit()
                .putString(SelectedReportHeaderData.pReportName, indicesJoined.toString()).commit();
    }

    private List<String> getExpandedItemsIndicesFromPreferences() {
        List<String> indices = new ArrayList<>();
        String indicesJoined = context.getSharedPreferences("ExpandedItems", 0).getString(SelectedReportHeaderData.pReportName, null);
        // A missing or empty value gives an empty list, matching what an empty list is saved as.
        if (indicesJoined != null && indicesJoined.length() > 0) {
            indices.addAll(Arrays.asList(indicesJoined.split(",")));
        }
        return indices;
    }
}
