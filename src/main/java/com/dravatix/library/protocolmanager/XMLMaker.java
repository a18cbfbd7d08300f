/*
 * Builds each API request as one UTF-8 XML document of flat child elements: the shared device and
 * user fields come first, then the command's own fields. Each public method picks a command name
 * and passes its extra name/value pairs to request. request has append write both groups in order,
 * with every value escaped.
 */
package com.dravatix.library.protocolmanager;

import com.dravatix.library.DEFINE;

/**
 * Builds the XML bodies of the requests to the API server. Every request names its command and
 * carries the device, the media and the user's uaid, gender and age group.
 */
public class XMLMaker {

    private static XMLMaker instance;

    public static synchronized XMLMaker me() {
        if (instance == null) {
            instance = new XMLMaker();
        }
        return instance;
    }

    /**
     * Escapes the characters that would break element text, and turns null into an empty element
     * rather than the text "null". Example: "A&B" becomes "A&amp;B". The ampersand is replaced
     * first so the ampersands of the later entities are not escaped again.
     */
    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * params are name/value pairs written after the common fields in the order given, so
     * RequestIssueList(2) ends with <page>2</page></request>.
     */
    private static String request(String command, String... params) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><request>");
        // DEFINE.uaid, gender and age_group are read on every call, so a uaid stored after
        // RequestUAID shows up in every later request.
        String[] common = {"command", command, "os", DEFINE.DEF_OS, "device_type", DEFINE.DEF_DEVICE_TYPE,
                "device_name", DEFINE.DEF_DEVICE_NAME, "media_id", DEFINE.DEF_MEDIA_ID, "app_version",
                DEFINE.DEF_APP_VERSION_NAME, "region", DEFINE.DEF_REGION_CODE, "uaid", DEFINE.uaid, "gender",
                DEFINE.gender, "age", DEFINE.age_group};
        append(xml, common);
        append(xml, params);
        return xml.append("</request>").toString();
    }

    private static void append(StringBuilder xml, String[] pairs) {
        // Steps by two: pairs[i] is the tag name and pairs[i + 1] its value, so every array passed
        // here must have an even length.
        for (int i = 0; i < pairs.length; i += 2) {
            xml.append('<').append(pairs[i]).append('>').append(escape(pairs[i + 1])).append("</").append(pairs[i]).append('>');
        }
    }

    public String RequestUAID() {
        return request("RequestUAID");
    }

    public String RequestPublish(String issueId) {
        // login_id is taken from DEFINE at call time, not passed by the caller.
        return request("RequestPublish", "issue_id", issueId, "login_id", DEFINE.login_id);
    }

    public String RequestIssueList(int page) {
        return request("RequestIssueList", "page", String.valueOf(page));
    }

    public String RequestAppInfo() {
        return request("RequestAppInfo");
    }

    public String RequestPatchInfo(String issueId, String installedVersion) {
        return request("RequestPatchInfo", "issue_id", issueId, "version", installedVersion);
    }

    public String RequestRegisterPush(String registrationId) {
        return request("RegisterPush", "registration_id", registrationId);
    }

    public String RequestUnregisterPush(String registrationId) {
        return request("UnregisterPush", "registration_id", registrationId);
    }
}
