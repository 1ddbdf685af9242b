/*
 * Shared constants: gallery filter codes, intent and preference keys, broadcast action names, sync
 * interval values in minutes, and report status labels.
 */
package com.torteno.updatedDesign.Utils;

public interface AppConstant {

    String ROS = "ROS";
    /**
     * The gallery filter codes are not declared in numeric order (videos is 2, audio is 4), so
     * refer to them by name rather than by position.
     */
    int dGalleryShowImagesAndVideos = 0;
    int dGalleryShowImages = 1;
    int dGalleryShowAudio = 4;
    int dGalleryShowVideos = 2;
    int dGalleryShowDocuments = 3;
    String csShowGalleryTypeKey = "ShowGallery";

    String csResultPath = "path";

    String DOCUEMNTS = "documents";
    String Attachment = "attachments";

    String SYNC_COMPLETED = "SYNC_PROCESS_COMPLETE";
    String SYNC_FAILED = "SYNC_PROCESS_FAILED";
    String SYNC_FRERQUENCY_CHANGED = "SYNC_FRERQUENCY_CHANGED_BROADCAST";
    /**
     * The interval constants below are minute counts, e.g. oneDay is 24 × 60 = 1440 and fourHours
     * is 4 × 60 = 240.
     */
    int JOB_ID = 101;
    int fifteenMinutes = 15;
    int thirtyMinutes = 30;
    int fiveMinutes = 5;
    int oneHour = 60;
    int oneDay = 1440;
    int fourHours = 240;
    String slectedItem = "slectedItem";
    String positionIndex = "positionIndex";
    String scheduleSyncForFuture = "scheduleSyncForFuture";
    String privacyPolicyLink = "https://www.company.example/privacy-policy";
    String termsConditionLink = "https://www.company.example/terms-conditions";
    String shouldFinisih = "shouldFinishBackActivity";
    String lastSelectedAction = "lastSelectedAction";
    String lastSelectedReport = "lastSelectedReport";
    String shouldAdd = "shouldAdd";

    String imagePath = "imagePath";
    String IS_CAPTURED_IMAGE = "isCapturedImage";
    /**
     * These status values are readable text rather than codes, so editing the wording changes the
     * value itself.
     */
    String REPORT_STATUS_IN_PROGRESS = "In Progress";
    String REPORT_STATUS_QUEUED = "In Queued";
    String REPORT_STATUS_SCHEDULED = "Scheduled";

    String ZIP_PASSWORD = "<zip-password>";
}
