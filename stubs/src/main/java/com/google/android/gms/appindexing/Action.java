/*
 * Stand-in for Play services app indexing (com.google.android.gms.appindexing), which no package
 * registry serves: a user action on a page of the app (its type, title, web address and app
 * address). Only the members that the app calls are here.
 */
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Action {

    public static final String TYPE_VIEW = "http://schema.org/ViewAction";

    private final String type;
    private final String title;
    private final Uri webUrl;
    private final Uri appUri;

    private Action(String type, String title, Uri webUrl, Uri appUri) {
        this.type = type;
        this.title = title;
        this.webUrl = webUrl;
        this.appUri = appUri;
    }

    public static Action newAction(String type, String title, Uri webUrl, Uri appUri) {
        return new Action(type, title, webUrl, appUri);
    }

    @Override
    public String toString() {
        return type + " \"" + title + "\" " + webUrl + " " + appUri;
    }
}
