package com.torteno;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Test helper: template and report files under filesDir/ROS as the sync and the app write them. JSON is given in
 * org.json's lenient form (single quotes).
 */
public final class TemplateFiles {
    private TemplateFiles() {
    }

    /**
     * A template as the server sends it: templateheader/TemplateHeader_NAME.json (its header, without questions) and,
     * when withBody, templatedata/NAME.json (the whole template). Returns the whole template.
     */
    public static JSONObject template(String name, String json, boolean withBody) {
        try {
            JSONObject body = new JSONObject(json).put("_id", name).put("_uri", "app/template/" + name + ".json")
                    .put("_deleted", "N").put("_modified", "2024-01-01 00:00:00");
            JSONObject header = new JSONObject(body.toString());
            header.remove("questions");
            CommonMethods.wirteJasonInFile(CommonMethods.getTemplateHeaderDirPath(Session.app())
                    + "/TemplateHeader_" + name + ".json", header);
            if (withBody) {
                CommonMethods.wirteJasonInFile(CommonMethods.getTemplateDataDirPath(Session.app()) + "/" + name + ".json", body);
            }
            return body;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** reportdata/NAME.json for a template written by template(), shaped as the app writes a new report. */
    public static File report(String name, JSONObject template, String uri, String status, String answers) {
        try {
            JSONObject header = new JSONObject();
            for (String key : new String[] {"_uri", "category", "subcategory", "title", "version", "overview", "status", "releasedate"}) {
                header.put(key, template.optString(key));
            }
            JSONObject report = new JSONObject().put("_id", uri.isEmpty() ? "" : name).put("_uri", uri).put("reference", "")
                    .put("summary", template.getString("title")).put("status", status).put("scheddate", "2024-05-02")
                    .put("template", header).put("answers", new JSONArray(answers));
            File file = reportFile(name);
            CommonMethods.wirteJasonInFile(file.getPath(), report);
            return file;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    public static File reportFile(String name) {
        return new File(CommonMethods.getReportDataDirPath(Session.app()), name + ".json");
    }

    public static JSONObject read(File file) {
        return CommonMethods.readJasonFromFile(file.getPath());
    }
}
