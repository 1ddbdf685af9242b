/*
 * Models one form question or section as a node in a tree, built from a JSON question object. The
 * JSON constructor reads the question's fields, then creates an answer object stamped with the
 * question's type and id. Nodes are joined through a parent link, a first-child link and
 * previous/next sibling links. cloneNextToTheNode puts a copy into the sibling chain right after
 * the original and, through cloneTreeOfOldParent and clone, rebuilds its child chain under the
 * copy. Copies get a fresh answer object but share the options, questions and currency JSON with
 * their source.
 */
package com.torteno;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionsData implements Item{
    public String        pID = "";
    public String         pSection = "";
    public String         pType = "";
    public String         pLabel = "";
    public String          pOverview = "";
    public String         pOverviewDoc = "";
    public String          iconImagePath = "";
    public String         pSeqNumber = "";
    public boolean        bIsOverviewVisible = false;
    public JSONArray   pQuestionsArray = null;
    public JSONArray   pQuestionsOptionsArray = null;
    /**
     * Minimum and maximum answer counts, read from "minrequired" and "maxallowed". The JSON
     * constructor sets -1 when a key is absent, while the no-argument constructor leaves both at
     * 0.
     */
    public int  minRequired;
    public int maxRequired;
    public boolean        allowComments = false;
    public boolean        allowPhotos = false;
    public boolean         bIsSection = false;
    public boolean         bIsCommentsVisible = false;
    public boolean         bIsAddedNewSectionForIt = false;
    public boolean         bIsValidationFailed = false;
    public boolean         bIsRequired = false;
    public String         pDataSubType = "";
    /**
     * Tree links: parent, first child, and the previous/next siblings of a doubly linked chain.
     * cloneNextToTheNode and cloneTreeOfOldParent set both directions of the chain.
     */
    public QuestionsData pParentObject = null;
    public QuestionsData pChildObject = null;
    public QuestionsData pPrevious = null;
    public QuestionsData pNext = null;
    /**
     * Copy index of a repeated section, 0 for the first. cloneNextToTheNode sets a copy to its
     * source's value plus one, and GetSequenceString turns it into a letter.
     */
    public int  nSectionSeqNumber = 0;



    /**
     * Answer object with keys question, answerid, type, answers, comment and images, laid out by
     * getNewAnswerDictionary.
     */
    public JSONObject pAnswersDictionary;
    /**
     * Holds the "currency" JSON only for Currency questions whose currency object is non-empty;
     * otherwise null.
     */
    public JSONObject pCurrencySymbolDic;

    /**
     * Used by clone. The answer object starts with its type and question still set to empty
     * strings.
     */
    public QuestionsData(){
        pAnswersDictionary = getNewAnswerDictionary();
    }

    /**
     * A missing "_id", "type" or "_seqNum", or a missing "subtype" or "options" for the types that
     * read them, throws JSONException. The exception is printed and swallowed, so the object keeps
     * only the fields set before that point. pAnswersDictionary stays null if the throw comes
     * before it is created.
     */
    public QuestionsData(JSONObject questionDictionary){
        try {
            pID = questionDictionary.getString("_id");
            String sectionValue = "";
            bIsSection = false;
            sectionValue = questionDictionary.getString("type");
            if (sectionValue != null && sectionValue.equalsIgnoreCase("Section")) {
                bIsSection = true;
            }

            // Only TimeStamp, SingleSelect and GPS questions read "subtype", and for them the key
            // is required; every other type gets an empty subtype.
            if (sectionValue.equalsIgnoreCase("TimeStamp") || sectionValue.equalsIgnoreCase("SingleSelect") || sectionValue.equalsIgnoreCase("GPS")) {
                pDataSubType = questionDictionary.getString("subtype");
            } else {
                pDataSubType = "";
            }

            if (sectionValue.equalsIgnoreCase("Currency")) {
                // A missing or empty currency object is stored as null, the same as for
                // non-Currency types.
                if (questionDictionary.optJSONObject("currency") != null
                        && questionDictionary.optJSONObject("currency").length()  > 0) {
                    pCurrencySymbolDic = questionDictionary.getJSONObject("currency");
                } else {
                    pCurrencySymbolDic = null;
                }
            } else {
                pCurrencySymbolDic = null;
            }

            pSection = questionDictionary.has("section") ? (questionDictionary.getString("section")) : "";
            pType    = questionDictionary.has("type") ?  (questionDictionary.getString("type")) : "";
            pLabel   = questionDictionary.has("label") ? (questionDictionary.getString("label")) : "";
            iconImagePath = questionDictionary.has("icon") ? (questionDictionary.getString("icon")) : "";
            pOverview = questionDictionary.has("overview") ? (questionDictionary.getString("overview")) : "";
            bIsOverviewVisible = false;
            pOverviewDoc =  questionDictionary.has("overviewdoc") ? (questionDictionary.getString("overviewdoc")) : "";
            // _seqNum must be an integer and is kept as its decimal string, so 7 becomes "7".
            pSeqNumber   = Integer.toString(questionDictionary.getInt("_seqNum"));


            // Defaults apply when a key is absent: -1 for the counts and false for the flags. The
            // Y flags match "Y" or "y" only, so "Yes" gives false.
            int minRequired = -1;
            int maxRequired  = -1;
            boolean allowComments = false;
            boolean allowPhotos = false;
            boolean isRequired  = false;
            JSONArray pOptionsArray = null;
            minRequired    = questionDictionary.has("minrequired") ? (questionDictionary.getInt("minrequired")) : -1;
            maxRequired     = questionDictionary.has("maxallowed") ? (questionDictionary.getInt("maxallowed")) : -1;
            allowComments   = questionDictionary.has("allowcomment") ? ((questionDictionary.getString("allowcomment")).equalsIgnoreCase("Y")) : false;
            allowPhotos     = questionDictionary.has("allowphotos") ? (questionDictionary.getString("allowphotos")).equalsIgnoreCase("Y") : false;
            isRequired      = questionDictionary.has("required") ? ((questionDictionary.getString("required")).equalsIgnoreCase("Y")) : false;
            // Options are read, and required, only for SingleSelect and MultiSelect questions;
            // every other type keeps null.
            pOptionsArray   = ((sectionValue != null && sectionValue.equalsIgnoreCase("SingleSelect")) || sectionValue.equalsIgnoreCase("MultiSelect")) ? questionDictionary.getJSONArray("options") : null;

            this.minRequired = minRequired;
            this.maxRequired = maxRequired;
            this.allowComments = allowComments;
            this.allowPhotos = allowPhotos;
            this.bIsRequired = isRequired;
            this.pQuestionsOptionsArray = pOptionsArray;

            bIsCommentsVisible  = false;

            // The new answer object is stamped with this question's type and id, which tie the
            // answers back to the question.
            pAnswersDictionary = getNewAnswerDictionary();
            AssignAnswerDictionaryValues(null, pType, pID);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an empty answer template: empty strings for question, answerid, type and comment, and
     * new empty arrays for answers and images. Each call returns a separate object.
     */
    JSONObject getNewAnswerDictionary(){
        JSONObject answerDictionary = new JSONObject();
        try {
            JSONArray imagesArry = new JSONArray();
            JSONArray   answers = new JSONArray();
            answerDictionary.put("question", "");
            answerDictionary.put("answerid", "");
            answerDictionary.put("type", "");
            answerDictionary.put("answers", answers);
            answerDictionary.put("comment", "");
            answerDictionary.put("images",  imagesArry);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return answerDictionary;
    }

    /**
     * Replaces the answer object by reference, so later changes made through either reference
     * affect the same JSON.
     */
    public void AssignAnswerDictionaryValues(JSONObject answerDict) {
        pAnswersDictionary = answerDict;
    }


    /**
     * Writes the type and question id into curObject's answer object when curObject is given, and
     * into this object's own answer object when it is null.
     */
    void AssignAnswerDictionaryValues(QuestionsData curObject, String questionType, String questionId){
        try {
            if (curObject != null) {
                curObject.pAnswersDictionary.put("type", questionType);
                curObject.pAnswersDictionary.put("question", questionId);
            } else {
                pAnswersDictionary.put("type", questionType);
                pAnswersDictionary.put("question", questionId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Splices a copy in directly after curObject, with the same parent. With siblings A <-> B,
     * cloning A gives A <-> A' <-> B, and B's back link moves to A'. The links are set first; then
     * curObject's child chain is copied under the copy. The copy's nSectionSeqNumber becomes
     * curObject's plus one, so a copy of section 0 becomes 1. The parent's pChildObject is
     * untouched, since the copy never comes first.
     */
    public static  QuestionsData cloneNextToTheNode(QuestionsData curObject) {
        QuestionsData newObject = curObject.clone(curObject);
        newObject.pParentObject = curObject.pParentObject;
        newObject.pNext = curObject.pNext;
        if (newObject.pNext != null) newObject.pNext.pPrevious = newObject;
        newObject.pPrevious = curObject;
        curObject.pNext = newObject;
         cloneTreeOfOldParent(curObject, newObject); // With its children
        newObject.nSectionSeqNumber =  curObject.nSectionSeqNumber + 1;
        return newObject;
    }

    /**
     * Copies the question fields into a new node with a fresh answer object, restamped with the
     * same type and id, so entered answers are not carried over. The options, questions and
     * currency JSON are shared by reference. Links, bIsRequired and bIsValidationFailed keep their
     * defaults. The visibility flags and nSectionSeqNumber come from the receiver, which in every
     * call here is curObject itself.
     */
    protected  QuestionsData clone(QuestionsData curObject)  {
        QuestionsData cloneObject = new QuestionsData();
        cloneObject.pID = curObject.pID;
        cloneObject.pSection = curObject.pSection;
        cloneObject.pType = curObject.pType;
        cloneObject.pLabel = curObject.pLabel;
        cloneObject.pOverview = curObject.pOverview;
        cloneObject.pOverviewDoc = curObject.pOverviewDoc;
        cloneObject.iconImagePath = curObject.iconImagePath;
        cloneObject.pDataSubType = curObject.pDataSubType;
        cloneObject.pSeqNumber = curObject.pSeqNumber;
        cloneObject.pQuestionsArray = curObject.pQuestionsArray;
        cloneObject.pQuestionsOptionsArray = curObject.pQuestionsOptionsArray;
        cloneObject.minRequired = curObject.minRequired;
        cloneObject.maxRequired = curObject.maxRequired;
        cloneObject.allowComments = curObject.allowComments;
        cloneObject.allowPhotos = curObject.allowPhotos;
        cloneObject.bIsSection = curObject.bIsSection;
        cloneObject.pOverviewDoc = curObject.pOverviewDoc;
        cloneObject.pCurrencySymbolDic = curObject.pCurrencySymbolDic;

        cloneObject.AssignAnswerDictionaryValues(cloneObject, curObject.pType, curObject.pID);
        cloneObject.bIsOverviewVisible = bIsOverviewVisible;
        cloneObject.bIsCommentsVisible = bIsCommentsVisible;
        cloneObject.bIsAddedNewSectionForIt = bIsAddedNewSectionForIt ;
        cloneObject.nSectionSeqNumber = nSectionSeqNumber;
        return  cloneObject;
    }


    /**
     * Copies oldParent's child chain in order under newParent, so children A -> B -> C become A'
     * -> B' -> C'. A' becomes newParent's first child only if newParent has none yet. Section
     * children are copied recursively before being re-parented; non-section children are copied
     * without their own children.
     */
    static void cloneTreeOfOldParent(QuestionsData oldParentObject,QuestionsData newParentObject){
        QuestionsData childData = oldParentObject.pChildObject;
        QuestionsData previousData = null;
        QuestionsData cloneObject = null;
        while (childData != null) {
            cloneObject = childData.clone(childData);
            if(childData.bIsSection == true){
                cloneTreeOfOldParent(childData, cloneObject);
            }
            cloneObject.pParentObject = newParentObject;
            if (newParentObject.pChildObject == null) {
                newParentObject.pChildObject = cloneObject;
            }
            // The copy's next link is cleared, then set again when the following sibling is
            // copied, so the last copy ends the chain.
            cloneObject.pNext = null;
            cloneObject.pPrevious = previousData;
            if(previousData != null){
                previousData.pNext = cloneObject;
            }
            previousData = cloneObject;
            childData = childData.pNext;
        }
    }


    /**
     * A section gets a letter from nSectionSeqNumber after its number: pSeqNumber "4" with
     * nSectionSeqNumber 2 gives 'a' + 2 = 'c', so the result is "4(c)". Other questions return
     * pSeqNumber unchanged.
     */
    public String GetSequenceString(){
        if(bIsSection == true){
            char ch = (char)('a' + nSectionSeqNumber);
            String sectionStr = pSeqNumber + "(" + ch + ")";
            return sectionStr;
        }
        return pSeqNumber;
    }

    /**
     * Returns false for every instance, whatever bIsSection holds.
     */
    @Override
    public boolean isSection() {
        return false;
    }


}
