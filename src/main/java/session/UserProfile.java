/*
 * Holds the per-user state the servlets share: identity, display labels, CSRF key and token, the
 * translation map, and one-shot messages and errors. LoginExec fills in userId and the CSRF
 * values, and Logout discards the whole object for a fresh one. isLoggedIn depends only on userId
 * being non-zero. Pending messages and notices ignore null or empty values, so only the clear
 * methods reset them. Translation returns the original text whenever no translation is found.
 */
package session;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import unnamed.AppConfig;

public class UserProfile {

    public String sessionId = "";

    public String applicationId = "";

    /**
     * The key starts as "csrf" and the token as empty until LoginExec makes new ones at sign-in.
     */
    public String csrfKey = "csrf";
    public String csrfToken = "";

    /**
     * The offset string is passed by LoginExec to convertTimeAmPm when it formats the other
     * session's last access time.
     */
    public String timeZone = "+01:00";

    public String dbName = null;

    protected int userId = 0;
    protected int classId = 0;

    protected String lastName = "Admin";
    protected String userLabel = "User";
    protected String firstName = "";
    protected String middleName = "";
    protected String avatarPath = "/res/img/avatar.png";
    protected int personId;
    protected String loginNote = null;


    protected String pendingMessage = null;
    protected String pendingNotice = null;

    protected String lastError = null;


    protected int orgId = 0;

    public String appName = "SchooolIMS CBT Server";


    protected String companyLabel = "School";

    protected String dateFormat = "yyyy-MM-dd";
    protected String skin = "skin-purple";
    protected String autoLoad;


    public String ipAddress = "";
    public String browser = "";
    public String timestamp = "";

    /**
     * Zero means unset, and getTimeoutMinutes then returns 15.
     */
    int timeoutMinutes = 0;

    /**
     * The raw map mixes String and Integer values, so the getters convert through toString.
     */
    protected HashMap attributes;

    public ArrayList<String> tempFiles = new ArrayList<String>();

    public AppConfig config = null;

    public boolean strictMode = false;
    public boolean debugMode = false;

    public Map<Integer, String> translations = null;
    public String languageCode = null;
    public String fallbackText = null;

    protected int maxAttempts = 0;
    protected int retryCount = 0;

    /**
     * The timestamp is the creation time in milliseconds as text. The label attributes come from
     * getStudentLabel and getClassLabel, so a subclass overriding those getters sets the seeded
     * values.
     */
    public UserProfile() {

        timestamp = new Date().getTime() + "";
        attributes = new HashMap();
        attributes.put("StudentLabel", getStudentLabel());
        attributes.put("ClassLabel", getClassLabel());


    }

    public int getTimeoutMinutes() {
        return (timeoutMinutes > 0) ? timeoutMinutes : 15;
    }

    public void removeAttribute(String name) {
        if (attributes.containsKey(name)) {
            attributes.remove(name);
        }
    }

    public String getAttribute(String name) {
        if (attributes.containsKey(name)) {
            return attributes.get(name).toString();
        }
        return "";
    }

    /**
     * The stored value is parsed through toString, so a non-numeric String throws
     * NumberFormatException. A missing name returns 0.
     */
    public int getIntAttribute(String name) {
        if (attributes.containsKey(name)) {
            return Integer.parseInt(attributes.get(name).toString());
        }
        return 0;
    }

    /**
     * A value without a comma is checked directly. A list such as "a,b" is split and passes if any
     * entry is allowed. A lone "," splits into an empty array, so findAllowedIndex returns -1 and
     * the result is false.
     */
    public boolean isAllowed(String allowedValue) {
        if (!allowedValue.contains(",")) return isAllowedValue(allowedValue);
        return findAllowedIndex(allowedValue.split(",")) > -1;
    }

    /**
     * Scans from the last entry backwards and returns the highest matching index, or -1 when
     * nothing matches or the array is empty.
     */
    public int findAllowedIndex(String[] allowed) {
        int found = -1;
        int count = allowed.length - 1;
        for (int i = count; i >= 0; i--) {
            if (isAllowedValue(allowed[i])) {
                found = i;
                break;
            }
        }
        return found;
    }

    public boolean canAccessLevel(int level) {
        return true;
    }


    public boolean isAllowedValue(String allowedValue) {
        return true;
    }

    public boolean isLoggedIn() {
        return userId != 0;
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public void setIntAttribute(String name, int value) {
        attributes.put(name, value);
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * trim removes the joining space when one part is empty. The defaults give "Admin".
     */
    public String getDisplayName() {
        return (firstName + " " + lastName).trim();
    }

    /**
     * With the defaults this gives "Admin User".
     */
    public String getFullName() {
        return (firstName + " " + lastName + " " + userLabel).trim();
    }

    public String getAvatarPath() {
        return avatarPath;
    }

    public int getPersonId() {
        return personId;
    }


    public int getOrgId() {
        return orgId;
    }


    public String getAppName() {
        return appName;
    }


    public String getStudentLabel() {
        return "Student";
    }

    public String getSkin() {
        return skin;
    }

    /**
     * Prepares text for a single-quoted JavaScript string, as used by buildPreferencesScript.
     */
    public String escapeQuotes(String value) {
        return value.replace("'", "\\'");
    }

    /**
     * Label values are translated and then quote-escaped. The date format is upper-cased, so
     * "yyyy-MM-dd" is written as "YYYY-MM-DD". An unset autoLoad is written as the text null.
     */
    public String buildPreferencesScript() {
        return "var UserPreferences={};" +
                "UserPreferences['GuardianLabel']='" + escapeQuotes(translate(getGuardianLabel())) + "';" +
                "UserPreferences['ClassLabel']='" + escapeQuotes(translate(getAttribute("ClassLabel"))) + "';" +
                "UserPreferences['CompanyLabel']='" + escapeQuotes(translate(companyLabel)) + "';" +
                "UserPreferences['DateFormart']='" + dateFormat.toUpperCase() + "';" +
                "UserPreferences['UID']='" + userId + "';" +
                "UserPreferences['UITheme']='" + skin + "';" +
                "UserPreferences['AutoLoad']='" + autoLoad + "';" +
                "";
    }

    public String getPendingMessage() {
        return pendingMessage;
    }

    public void setPendingMessage(String pendingMessage) {
        if (pendingMessage == null || pendingMessage.isEmpty()) return;
        this.pendingMessage = pendingMessage;
    }

    /**
     * Appended texts are joined with no separator.
     */
    public void appendPendingMessage(String pendingMessage) {
        if (pendingMessage == null || pendingMessage.isEmpty()) return;
        if (this.pendingMessage == null) this.pendingMessage = "";
        this.pendingMessage += pendingMessage;
    }

    public void clearPendingMessage() {
        this.pendingMessage = null;
    }

    public boolean hasPendingMessage() {
        return ((pendingMessage != null) && (!pendingMessage.isEmpty()));
    }

    public String getPendingNotice() {
        return pendingNotice;
    }

    public void setPendingNotice(String pendingNotice) {
        if (pendingNotice == null || pendingNotice.isEmpty()) return;
        this.pendingNotice = pendingNotice;
    }

    public void clearPendingNotice() {
        this.pendingNotice = null;
    }

    public boolean hasPendingNotice() {
        return ((pendingNotice != null) && (!pendingNotice.isEmpty()));
    }

    public String getLastError() {
        return lastError;
    }

    public void setLastError(String lastError) {
        this.lastError = lastError;
    }

    public void clearLastError() {
        this.lastError = null;
    }

    /**
     * Unlike the pending checks, an empty string still counts as an error here.
     */
    public boolean hasLastError() {
        return ((lastError != null));
    }

    public String translate(String text) {
        String translation = lookupTranslation(text);
        return (translation != null) ? translation : text;
    }

    // unknown texts are recorded in the map and reported as untranslated (null)
    public String lookupTranslation(String text) {
        // Text is returned unchanged when there is no map or language, the language is English, or
        // the text is empty.
        if ((translations == null) || (languageCode == null) || (languageCode.equalsIgnoreCase("en")) || (text.isEmpty())) {
            return text;
        }
        // The key is the hash of the lowercased text, so texts that differ only in case share one
        // entry.
        int key = text.toLowerCase().hashCode();
        if (translations.containsKey(key)) {
            String value = translations.get(key);
            return value;
        } else {
            // The source text itself is stored. The first lookup of a new text therefore returns
            // null and translate falls back, while later lookups return the stored text.
            translations.put(key, text);
        }
        return null;
    }

    public String getSubjectLabel() {
        return "Subject";
    }

    public String getClassLabel() {
        return "Class";
    }

    public String getGuardianLabel() {
        return "Guardian";
    }

    public String getSessionLabel() {
        return "Session";
    }

    public String getTermLabel() {
        return "Term";
    }

    public int getCurrentSessionId() {
        return currentSessionId;
    }

    /**
     * Login uses this for both the page title and the message above the form.
     */
    public String getTitle() {
        return getAppName();
    }

    public int getCurrentTerm() {
        return this.currentTerm;
    }

    public String footerText = "";


    public String academicYear = "2011/2012";

    public int currentTerm = 1;
    public int currentSessionId = 1;


    public boolean readOnly = false;
    public boolean activated = true;
    public boolean enabled = true;


    String prefix = "";

    public ArrayList<String> classList = null;

    @Override
    public String toString() {
        return "ORG= " + orgId + ":" + appName + "User= " + userId + ":" + firstName + " " + userLabel + " " + lastName + "IP= " + ipAddress + "Device= " + timestamp + "/" + browser;
    }


}
