// Stands in for the organisation's REST backend (https://admin.example and the config's domainUrl) and for the
// Firebase duties that backend does (issue 5). It runs inside the Robolectric test JVM, next to the app.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The backend stand-in: one HTTPS server on 127.0.0.1:443 (keystore tls/server.jks, password changeit) for both
 * hosts, serving every UrlBuilder.Resource the app calls, /getSignedUrl (the URL as plain text) and /files/{relPath}
 * (stubs/server/files/ and stored uploads). Its data is stubs/server/data.json; FirebaseDuties keeps the Firebase
 * nodes the app leaves to its backend.
 *
 * <p>Test API:
 * <ul>
 * <li>{@code BackendServer.start()}: binds once per JVM; every call reloads data.json into fresh state, clears the
 * Firebase stand-in's tree and writes the seed (so each test starts clean).</li>
 * <li>{@code lastOtp(userId)}: the last OTP made for the user (also printed as "BackendServer: OTP for ...").</li>
 * <li>{@code events()}: the usage events received (POST /usageEvent), as JSONObjects.</li>
 * <li>{@code requests()}: every request received, as "METHOD path?query" (raw query).</li>
 * <li>{@code store(name)}: the live JSONObject of a store or data section (read it once the app is idle; changes to
 * data sections such as "config" take effect on the next request):
 * "devices" {appId: {appId, fcmToken, userId}}, "signouts" {userId: [appId]},
 * "attempts" {userId: {asmId: {assessmentInfo, questions: {quesId: attempt}}}},
 * "attendance" {groupId: {slotId: {dateId: {presentUsers, absentUsers, clientTime, updatedOn}}}},
 * "bookmarks" {userId: {groupId: [nodeId]}}, "profiles" {userId: last profile body}, "offlineDownloads" {groupId:
 * [body]}, "voiceNotes" {vnId: meta with nid, pageNo}, "uploads" {relPath: {groupId,
 * chatId, messageId, userId, type, name, size}}, "lpAttempts" {userId: [{luNid, luType, source, ats, groupId, at}]};
 * data sections "config", "users", "teams", "groups", "subscriptions", "lessonPlans", "nodes", "assessments",
 * "questions", "slots", "slotMetas", "joins" {groupId: {userId: joinedAt}}, "presence" {userId: presenceId}.</li>
 * </ul>
 *
 * <p>Data ids (stubs/server/data.json), orgId org60:
 * <ul>
 * <li>Users: usr1 learner@example.com / secret1; usr2 admin@example.com / secret2 (isAdmin, admin of gr1-gr5);
 * usr3 learner2@example.com / secret3; usr4 newbie@example.com (no password: OTP, then create password);
 * usr5 noname@example.com / secret5 (no name); usr6 orgadmin@example.com / secret6 (role ADMIN); unknown ids are
 * NOT_EXIST, ids that are not e-mail addresses INVALID_LOGIN_ID.</li>
 * <li>Teams: tm1 "Pelnomex Academy" (usr1-usr5, groups gr1-gr5); tm2 "Limited Team" (limit 1 user, full, gr6).</li>
 * <li>Groups (join codes): gr1 broadcast "Physics Basics" PHY101 and gr2 learning classroom "Chemistry Class" CHEM22
 * (users usr1 usr2 usr3, admin usr2, lesson plan lp1, slots sl1 sl2 on gr2); gr3 self-learning BIO333 (only usr2:
 * join succeeds); gr4 CLOSED (Permission_Denied); gr5 FULL55 (Group_Limit_Exceed); gr6 TEAM66 (Branch_Limit_Exceed);
 * any other code Invalid_Code; a member's own group User_Already_Added. Joins by code are made for the user of the
 * last log-in (the request carries no user id).</li>
 * <li>Lesson plan lp1 (lpId lp1; book pages lp1_1 and lp1_2 map to n_pdf): folder f1 with n_pdf (PDF
 * content/book.pdf, 2 pages, voice note vn1 on page 1), n_video (hosted content/clip.mp4), n_yt (YouTube M7lc1UVf-VE),
 * n_img (content/picture.png), n_html (HTML page); folder f2 with n_form (members' form), n_form_admin (admins only),
 * asm1 (assessment q1-q3, answers q1o1 q2o2 q3o1), asm3 (timed 60 s, q4, answer q4o1), srv1 (survey sq1 sq2),
 * asm2 (PDF upload, redirect to /files/pdf-upload.html), n_later (published in 2100).</li>
 * <li>Firebase seed: gr1 group chat ch_gr1 message -A0000000000000001 by usr2 sharing n_pdf (seen by usr3); gr2 chat
 * ch_gr2 message -A0000000000000002 by usr2; direct chat ch_usr1_usr2 message -A0000000000000003 by usr2.</li>
 * <li>Firebase nodes kept here: {org}/info/{userId}/{userId}/tr/presence {presenceId} at log-in; messageStatus 1 on
 * new messages; info/{groupId}/{msgId}/tr/noOfSeen and the message's noOfSeen; userChats/{groupId}/{userId}/{chatId}
 * (also ch_{groupId}) and expertHelp/{groupId}/ex_{userId} with rp/lastMsgAt, tr/unseenMsgs, tr/userUnseenMsgs;
 * info/{groupId}/{groupId}/luAnalytics/{luNid} from eBookLUAttempted; info/{userId}/{asmId} (MemberAssmtInfo),
 * info/{groupId}/{asmId} {completedBy, accuracy} and info/{groupId}/{quesId} {quesAnsweredBy, optionAnsweredBy}
 * from persistAttempt.</li>
 * </ul>
 */
public class BackendServer {

    private static final String TAG = "BackendServer";
    private static final String SERVER_PROPERTY = "backend.BackendServer.httpsServer";
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final String[] STORES = {"devices", "signouts", "attempts", "attendance", "bookmarks", "profiles",
            "offlineDownloads", "voiceNotes", "uploads", "lpAttempts", "joins", "presence"};
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final Object LOCK = new Object();
    private static JSONObject sState = new JSONObject();
    private static final List<JSONObject> sEvents = new ArrayList<>();
    private static final List<String> sRequests = new ArrayList<>();
    private static final Map<String, String> sOtps = new HashMap<>();
    private static final Map<String, byte[]> sUploads = new HashMap<>();
    private static String sSessionUser;
    private static int sSequence;

    // ********* TEST API ********** //

    public static synchronized void start() {
        JSONObject seed;
        String orgId;
        Map<String, Object> analytics = new LinkedHashMap<>();
        synchronized (LOCK) {
            try {
                load();
                seed = sState.optJSONObject("firebase") != null ? sState.getJSONObject("firebase") : new JSONObject();
                orgId = config().getString("id");
                JSONObject attempts = store("lpAttempts");
                for (Iterator<String> users = attempts.keys(); users.hasNext(); ) {
                    JSONArray records = attempts.getJSONArray(users.next());
                    for (int i = 0; i < records.length(); i++) {
                        String groupId = records.getJSONObject(i).getString("groupId");
                        String luNid = records.getJSONObject(i).getString("luNid");
                        analytics.put(luAnalyticsPath(groupId, luNid), luAnalytics(groupId, luNid));
                    }
                }
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("Cannot load stubs/server/data.json", e);
            }
        }
        bind();
        FirebaseDuties.reset(orgId, seed);
        if (!analytics.isEmpty()) {
            FirebaseDuties.update(analytics);
        }
    }

    public static String lastOtp(String userId) {
        synchronized (LOCK) {
            return sOtps.get(userId);
        }
    }

    public static List<JSONObject> events() {
        synchronized (LOCK) {
            return new ArrayList<>(sEvents);
        }
    }

    public static List<String> requests() {
        synchronized (LOCK) {
            return new ArrayList<>(sRequests);
        }
    }

    public static JSONObject store(String name) {
        synchronized (LOCK) {
            JSONObject store = sState.optJSONObject(name);
            if (store == null) {
                store = new JSONObject();
                put(sState, name, store);
            }
            return store;
        }
    }

    // ********* STATE ********** //

    private static File baseDir() {
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        for (File d = dir; d != null; d = d.getParentFile()) {
            if (new File(d, "stubs/server/data.json").isFile()) {
                return d;
            }
        }
        return dir;
    }

    private static void load() throws IOException, JSONException {
        byte[] data = Files.readAllBytes(new File(baseDir(), "stubs/server/data.json").toPath());
        sState = new JSONObject(new String(data, StandardCharsets.UTF_8));
        for (String name : STORES) {
            if (!sState.has(name)) {
                sState.put(name, new JSONObject());
            }
        }
        long now = System.currentTimeMillis();
        JSONArray seeds = sState.optJSONArray("luAttempts");
        for (int i = 0; seeds != null && i < seeds.length(); i++) {
            JSONObject record = seeds.getJSONObject(i);
            append(store("lpAttempts"), record.getString("uid"), record);
        }
        JSONObject groups = sState.getJSONObject("groups");
        for (Iterator<String> ids = groups.keys(); ids.hasNext(); ) {
            String groupId = ids.next();
            for (String userId : strings(groups.getJSONObject(groupId).optJSONArray("users"))) {
                child(store("joins"), groupId).put(userId, now - 10 * DAY);
            }
        }
        sEvents.clear();
        sRequests.clear();
        sOtps.clear();
        sUploads.clear();
        sSessionUser = null;
        sSequence = 100;
    }

    private static void bind() {
        Properties properties = System.getProperties();
        HttpsServer server = (HttpsServer) properties.get(SERVER_PROPERTY);
        try {
            if (server == null) {
                KeyStore keyStore = KeyStore.getInstance("JKS");
                try (InputStream in = new FileInputStream(new File(baseDir(), "tls/server.jks"))) {
                    keyStore.load(in, KEYSTORE_PASSWORD);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keyStore, KEYSTORE_PASSWORD);
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(kmf.getKeyManagers(), null, null);
                server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
                server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread thread = new Thread(runnable, TAG);
                        thread.setDaemon(true);
                        return thread;
                    }
                }));
                server.start();
                properties.put(SERVER_PROPERTY, server);
            } else {
                // a test of another Robolectric sandbox: its own classes answer from now on
                server.removeContext("/");
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot start the backend stand-in on 127.0.0.1:443", e);
        }
        server.createContext("/", new Handler());
    }

    static List<String> groupUsers(String groupId) {
        synchronized (LOCK) {
            JSONObject group = sState.optJSONObject("groups") != null ? sState.optJSONObject("groups").optJSONObject(groupId) : null;
            return group != null ? strings(group.optJSONArray("users")) : new ArrayList<String>();
        }
    }

    static List<String> groupAdmins(String groupId) {
        synchronized (LOCK) {
            JSONObject group = sState.optJSONObject("groups") != null ? sState.optJSONObject("groups").optJSONObject(groupId) : null;
            return group != null ? strings(group.optJSONArray("admins")) : new ArrayList<String>();
        }
    }

    // ********* HTTP ********** //

    private static class Request {
        String method, path, contentType;
        Map<String, String> query = new HashMap<>();
        byte[] body;
        // Firebase writes (path below the org -> value) made once the lock is released
        Map<String, Object> firebase = new LinkedHashMap<>();

        String q(String key) {
            return query.get(key);
        }

        JSONObject json() throws JSONException {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        }
    }

    private static class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Reply json(Object json) {
            return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(String text) {
            return new Reply(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply error(int code, String message) {
            return new Reply(code, "application/json; charset=utf-8",
                    ("{\"status\":\"" + message + "\"}").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.path = exchange.getRequestURI().getPath();
            request.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            request.body = readAll(exchange.getRequestBody());
            String rawQuery = exchange.getRequestURI().getRawQuery();
            Reply reply;
            try {
                for (String pair : rawQuery != null ? rawQuery.split("&") : new String[0]) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        request.query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
                synchronized (LOCK) {
                    sRequests.add(request.method + " " + exchange.getRequestURI().getRawPath() + (rawQuery != null ? "?" + rawQuery : ""));
                    reply = route(request);
                }
                if (!request.firebase.isEmpty()) {
                    FirebaseDuties.update(request.firebase);
                }
            } catch (Exception e) {
                e.printStackTrace();
                reply = Reply.error(500, String.valueOf(e.getMessage()).replace("\"", "'"));
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply.body);
            out.close();
        }
    }

    private static Reply route(Request r) throws Exception {
        String p = r.path;
        switch (p) {
            case "/loadAppSetting": return Reply.json(config());
            case "/usageEvent": sEvents.add(r.json()); return success();
            case "/restApi/getUserRole": return getUserRole(r);
            case "/validateLoginId": return validateLoginId(r);
            case "/forgotPassword": return forgotPassword(r);
            case "/resendOTP": return resendOtp(r);
            case "/createPassword": return createPassword(r);
            case "/login": return login(r);
            case "/signout": return signOut(r);
            case "/users/setProfile": return setProfile(r);
            case "/users/profile": return loadProfiles(r);
            case "/updateDevices": return updateDevices(r);
            case "/ebook/updateOfflineStorage": return updateOfflineStorage(r);
            case "/ebook/eBookLUAttempted": return luAttempted(r);
            case "/groups/getResourcePageIndexMapping": return pageIndexMapping(r);
            case "/getSignedUrl": return signedUrl(r);
            case "/uploadFiles": return uploadFile(r);
            case "/assessment/loadAssessment":
            case "/survey/loadSurvey": return loadAssessment(r);
            case "/assessment/getAssessmentInfo": return assessmentInfo(r);
            case "/assessment/persistAttempt": return persistAttempt(r);
            case "/assessment/getQuestionAttempt": return questionAttempt(r);
            case "/groups/joinGroupByCode": return joinGroup(r);
            case "/groups/loadChatMessagesInfo": return chatMessageInfo(r);
            case "/groups/addUsers": return addUsers(r);
            case "/content/loadAttachedNotes": return loadVoiceNotes(r);
            case "/attachVoiceNote": return attachVoiceNote(r);
            case "/navigation/getRedirecionSignedURL": return redirectionUrl(r);
            case "/slot/loadSlotsForGroups": return loadSlots(r);
            case "/calendar/loadMeta": return loadSlotMetas(r);
            case "/slot/loadAttandanceBySlotId": return loadAttendance(r);
            case "/slot/insertAttandanceBySlotId": return saveAttendance(r, false);
            case "/slot/updateAttandanceBySlotId": return saveAttendance(r, true);
            default: break;
        }
        if (p.startsWith("/ebook/loadBranchesForUser/")) return loadTeams(last(p));
        if (p.startsWith("/ebook/loadGroupsForUser/")) return loadGroups(r, last(p));
        if (p.startsWith("/groups/loadLPForGroup/")) return loadLessonPlan(last(p));
        if (p.startsWith("/groups/loadEntityUserJoin/")) return Reply.json(child(store("joins"), last(p)));
        if (p.startsWith("/ebook/getUserBookmarks/")) return Reply.json(bookmarks(last(p), r.q("groupId")));
        if (p.startsWith("/ebook/setUserBookmark/")) return setBookmarks(r, last(p));
        if (p.startsWith("/files/")) return file(p.substring("/files/".length()));
        return Reply.error(404, "NOT_FOUND");
    }

    // ********* LOG-IN AND PROFILE ********** //

    private static Reply getUserRole(Request r) throws JSONException {
        JSONObject user = findUser(r.q("loginId"));
        return Reply.json(new JSONObject().put("role", user == null ? "NOT_EXIST" : user.optString("role", "USER")));
    }

    private static Reply validateLoginId(Request r) throws JSONException {
        String userId = r.q("userId");
        String code = r.q("code");
        if (userId != null && code != null) {
            JSONObject user = users().optJSONObject(userId);
            boolean valid = user != null && code.equals(sOtps.get(userId));
            if (valid) {
                sOtps.remove(userId);
                user.put("otpVerified", true);
            }
            return status(valid ? "CREATE_PASSWORD" : "INVALID_VERIFICATION_CODE", userId);
        }
        JSONObject user = findUser(r.q("loginId"));
        if (user == null) {
            return status(isValidLoginId(r.q("loginId")) ? "NOT_EXIST" : "INVALID_LOGIN_ID", "");
        }
        String id = user.getString("id");
        if (user.has("password")) {
            return status("USER_EXIST", id);
        }
        if (user.optBoolean("otpVerified")) {
            return status("CREATE_PASSWORD", id);
        }
        newOtp(user);
        return status("VERIFY_LOGIN_ID", id);
    }

    private static Reply forgotPassword(Request r) throws JSONException {
        JSONObject user = findUser(r.q("loginId"));
        if (user == null) {
            return status(isValidLoginId(r.q("loginId")) ? "NOT_EXIST" : "INVALID_LOGIN_ID", "");
        }
        newOtp(user);
        return status("VERIFY_LOGIN_ID", user.getString("id"));
    }

    private static Reply resendOtp(Request r) throws JSONException {
        JSONObject user = users().optJSONObject(String.valueOf(r.q("userId")));
        if (user == null) {
            return status("NOT_EXIST", "");
        }
        newOtp(user);
        return status("VERIFY_LOGIN_ID", user.getString("id"));
    }

    private static Reply createPassword(Request r) throws JSONException {
        JSONObject body = r.json();
        String userId = body.optString("userId");
        JSONObject user = users().optJSONObject(userId);
        String password = body.optString("password");
        if (user == null || !user.optBoolean("otpVerified") || password.isEmpty()) {
            return status("FAILED", userId);
        }
        user.put("password", password);
        user.remove("otpVerified");
        return status("SUCCESS", userId);
    }

    private static Reply login(Request r) throws JSONException {
        JSONObject body = r.json();
        JSONObject user = findUser(body.optString("loginId", null));
        if (user == null || !user.has("password") || !user.getString("password").equals(body.optString("password"))) {
            return Reply.json(new JSONObject().put("status", "FAILED"));
        }
        String userId = user.getString("id");
        String presenceId = "pr" + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
        store("presence").put(userId, presenceId);
        sSessionUser = userId;
        r.firebase.put("info/" + userId + "/" + userId + "/tr/presence", new JSONObject().put("presenceId", presenceId));
        return Reply.json(new JSONObject().put("status", "SUCCESS").put("userId", userId).put("user", userJson(user)));
    }

    private static Reply signOut(Request r) throws JSONException {
        JSONObject body = r.json();
        String userId = body.optString("userId");
        append(store("signouts"), userId, body.optString("appId"));
        store("devices").remove(body.optString("appId"));
        if (userId.equals(sSessionUser)) {
            sSessionUser = null;
        }
        return success();
    }

    private static Reply setProfile(Request r) throws JSONException {
        JSONObject body = r.json();
        JSONObject user = users().optJSONObject(body.optString("userId"));
        if (user == null) {
            return Reply.json(new JSONObject().put("status", "FAILED"));
        }
        // an empty value leaves the stored one (e-mail and mobile number are login ids)
        for (String key : new String[]{"name", "profileAvatar", "email", "moNo"}) {
            if (!body.optString(key).isEmpty()) {
                user.put(key, body.get(key));
            }
        }
        store("profiles").put(user.getString("id"), body);
        return Reply.json(new JSONObject().put("status", "SUCCESS").put("user", userJson(user)));
    }

    private static Reply updateDevices(Request r) throws JSONException {
        JSONObject body = r.json();
        String appId = body.optString("appId");
        if (body.optBoolean("remove")) {
            store("devices").remove(appId);
        } else {
            store("devices").put(appId, new JSONObject().put("appId", appId).put("fcmToken", body.optString("fcmToken"))
                    .put("userId", body.optString("userId")).put("updatedOn", System.currentTimeMillis()));
        }
        return success();
    }

    private static Reply loadProfiles(Request r) throws JSONException {
        String groupId = r.q("entityId");
        JSONObject reply = new JSONObject();
        List<String> admins = groupAdmins(groupId);
        for (String userId : groupUsers(groupId)) {
            JSONObject user = users().optJSONObject(userId);
            if (user != null) {
                reply.put(userId, new JSONObject().put("meta", userJson(user).put("isAdmin", admins.contains(userId))));
            }
        }
        return Reply.json(reply);
    }

    private static JSONObject findUser(String loginId) throws JSONException {
        if (loginId == null || loginId.isEmpty()) {
            return null;
        }
        for (Iterator<String> ids = users().keys(); ids.hasNext(); ) {
            JSONObject user = users().getJSONObject(ids.next());
            if (loginId.equalsIgnoreCase(user.optString("email")) || loginId.equals(user.optString("moNo"))
                    || loginId.equalsIgnoreCase(user.optString("registrationId"))) {
                return user;
            }
        }
        return null;
    }

    private static boolean isValidLoginId(String loginId) {
        if (loginId == null) {
            return false;
        }
        return "email".equalsIgnoreCase(config().optString("primaryContact"))
                ? loginId.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") : loginId.matches("\\d{6,15}");
    }

    private static void newOtp(JSONObject user) throws JSONException {
        String otp = String.format("%06d", RANDOM.nextInt(1000000));
        sOtps.put(user.getString("id"), otp);
        System.out.println(TAG + ": OTP for " + user.getString("id") + " (" + user.optString("email") + ") is " + otp);
    }

    private static JSONObject userJson(JSONObject user) throws JSONException {
        JSONObject json = new JSONObject(user.toString());
        json.remove("password");
        json.remove("role");
        json.remove("otpVerified");
        json.put("orgId", config().getString("id"));
        json.put("presenceId", store("presence").optString(user.getString("id")));
        return json;
    }

    private static Reply status(String status, String userId) throws JSONException {
        return Reply.json(new JSONObject().put("status", status).put("userId", userId));
    }

    // ********* TEAMS, GROUPS, LESSON PLANS ********** //

    private static Reply loadTeams(String userId) throws JSONException {
        JSONObject reply = new JSONObject();
        JSONArray branches = new JSONArray();
        JSONObject teams = sState.getJSONObject("teams");
        for (Iterator<String> ids = teams.keys(); ids.hasNext(); ) {
            String teamId = ids.next();
            if (strings(teams.getJSONObject(teamId).optJSONArray("users")).contains(userId)) {
                branches.put(teamId);
                reply.put(teamId, teams.getJSONObject(teamId));
            }
        }
        return Reply.json(reply.put("branches", branches));
    }

    private static Reply loadGroups(Request r, String userId) throws JSONException {
        List<String> groupIds = new ArrayList<>();
        JSONObject groups = sState.getJSONObject("groups");
        if (r.q("groupIds") != null) {
            for (String groupId : r.q("groupIds").split(",")) {
                if (groups.has(groupId)) {
                    groupIds.add(groupId);
                }
            }
        } else if (r.q("branchIds") != null) {
            for (String teamId : r.q("branchIds").split(",")) {
                JSONObject team = sState.getJSONObject("teams").optJSONObject(teamId);
                for (String groupId : team != null ? strings(team.optJSONArray("children")) : new ArrayList<String>()) {
                    if (groups.has(groupId) && groupUsers(groupId).contains(userId)) {
                        groupIds.add(groupId);
                    }
                }
            }
        }
        JSONObject reply = new JSONObject().put("groups", new JSONArray(groupIds));
        long now = System.currentTimeMillis();
        for (String groupId : groupIds) {
            JSONObject group = new JSONObject(groups.getJSONObject(groupId).toString());
            String subsId = group.optString("subscriptionId");
            JSONObject subs = sState.getJSONObject("subscriptions").optJSONObject(subsId);
            long expiresIn = subs != null ? subs.optLong("expiresInDays") : 365;
            JSONObject meta = group.getJSONObject("meta");
            if (!meta.has("createdOn")) {
                meta.put("createdOn", now - 30 * DAY);
            }
            meta.put("expiry", now + expiresIn * DAY);
            String lpId = strings(group.optJSONArray("lessonPlans")).isEmpty() ? null : group.getJSONArray("lessonPlans").getString(0);
            group.put("luCount", lpId != null ? countUnits(sState.getJSONObject("lessonPlans").getJSONObject(lpId).getJSONArray("nodes")) : 0);
            if (lpId != null) {
                group.put("lesPlanId", lpId);
                group.put("pageIndexMapping", sState.getJSONObject("lessonPlans").getJSONObject(lpId).optJSONObject("pageIndexMapping"));
            }
            long ats = 0;
            long lastActive = 0;
            JSONArray records = store("lpAttempts").optJSONArray(userId);
            for (int i = 0; records != null && i < records.length(); i++) {
                if (groupId.equals(records.getJSONObject(i).optString("groupId"))) {
                    ats += records.getJSONObject(i).optLong("ats");
                    lastActive = Math.max(lastActive, records.getJSONObject(i).optLong("at"));
                }
            }
            group.put("totalAts", ats).put("updatedOn", lastActive).put("userJoinOn", child(store("joins"), groupId).optLong(userId))
                    .put("isDownloaded", false).put("isSubsExpire", expiresIn < 0);
            for (String key : new String[]{"conferences", "trainingCompletedBy", "pendingInvitations"}) {
                if (!group.has(key)) {
                    group.put(key, new JSONArray());
                }
            }
            reply.put(groupId, group);
            if (subs != null) {
                long validity = subs.optLong("validity_period");
                long startedOn = now + (expiresIn - validity) * DAY;
                JSONObject user = users().optJSONObject(userId);
                reply.put(subsId, new JSONObject().put("meta", new JSONObject().put("id", subsId).put("groupId", groupId)
                        .put("uid", userId).put("registration_date", startedOn).put("subscription_date", startedOn)
                        .put("training_expiry_date", now + expiresIn * DAY).put("validity_period", validity)
                        .put("req_training_hrs", subs.optInt("req_training_hrs")).put("ebook_course_code", subs.optString("ebook_course_code"))
                        .put("registration_id", user != null ? user.optString("registrationId") : "")));
            }
        }
        return Reply.json(reply);
    }

    private static int countUnits(JSONArray nodes) throws JSONException {
        int count = 0;
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            JSONObject meta = sState.getJSONObject("nodes").getJSONObject(node.getString("i"));
            count += "folder".equals(meta.optString("type")) ? countUnits(node.optJSONArray("c") != null ? node.getJSONArray("c") : new JSONArray()) : 1;
        }
        return count;
    }

    private static Reply loadLessonPlan(String groupId) throws JSONException {
        JSONObject group = sState.getJSONObject("groups").optJSONObject(groupId);
        List<String> lessonPlans = group != null ? strings(group.optJSONArray("lessonPlans")) : new ArrayList<String>();
        JSONObject reply = new JSONObject().put("lessonPlans", new JSONArray(lessonPlans));
        if (lessonPlans.isEmpty()) {
            return Reply.json(reply);
        }
        String lpId = lessonPlans.get(0);
        JSONObject lessonPlan = sState.getJSONObject("lessonPlans").getJSONObject(lpId);
        JSONArray nodes = new JSONArray(lessonPlan.getJSONArray("nodes").toString());
        addNodeMetas(nodes, reply);
        return Reply.json(reply.put("lpId", lpId).put(lpId, new JSONObject().put("nodes", nodes))
                .put("pageIndexMaping", lessonPlan.optJSONObject("pageIndexMapping")));
    }

    /**
     * Puts each node's {meta} at the top level and gives assessment and survey nodes their question ids as "c".
     */
    private static void addNodeMetas(JSONArray nodes, JSONObject reply) throws JSONException {
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            String id = node.getString("i");
            reply.put(id, new JSONObject().put("meta", sState.getJSONObject("nodes").getJSONObject(id)));
            JSONObject assessment = sState.getJSONObject("assessments").optJSONObject(id);
            if (assessment != null && !node.has("c")) {
                JSONArray questions = new JSONArray();
                for (String quesId : strings(assessment.optJSONArray("children"))) {
                    questions.put(new JSONObject().put("i", quesId));
                }
                node.put("c", questions);
            } else if (node.has("c")) {
                addNodeMetas(node.getJSONArray("c"), reply);
            }
        }
    }

    private static Reply pageIndexMapping(Request r) throws JSONException {
        JSONObject group = sState.getJSONObject("groups").optJSONObject(String.valueOf(r.q("groupId")));
        List<String> lessonPlans = group != null ? strings(group.optJSONArray("lessonPlans")) : new ArrayList<String>();
        if (lessonPlans.isEmpty()) {
            return Reply.error(404, "NOT_FOUND");
        }
        return Reply.json(new JSONObject().put("lessonPlanNid", lessonPlans.get(0))
                .put("pageIndexMapping", sState.getJSONObject("lessonPlans").getJSONObject(lessonPlans.get(0)).optJSONObject("pageIndexMapping")));
    }

    private static Reply joinGroup(Request r) throws JSONException {
        String userId = r.q("userId") != null ? r.q("userId") : sSessionUser;
        String code = String.valueOf(r.q("code"));
        JSONObject groups = sState.getJSONObject("groups");
        for (Iterator<String> ids = groups.keys(); ids.hasNext(); ) {
            String groupId = ids.next();
            JSONObject group = groups.getJSONObject(groupId);
            JSONObject meta = group.getJSONObject("meta");
            if (!code.equals(meta.optString("code"))) {
                continue;
            }
            JSONObject team = sState.getJSONObject("teams").optJSONObject(meta.optString("parent"));
            List<String> users = strings(group.optJSONArray("users"));
            List<String> teamUsers = team != null ? strings(team.optJSONArray("users")) : new ArrayList<String>();
            int teamLimit = team != null ? team.getJSONObject("meta").optInt("noOfUsers") : 0;
            String status;
            if (userId == null || !meta.optBoolean("isJoinByCode")) {
                status = "Permission_Denied";
            } else if (users.contains(userId)) {
                status = "User_Already_Added";
            } else if (meta.optInt("noOfUsers") > 0 && users.size() >= meta.optInt("noOfUsers")) {
                status = "Group_Limit_Exceed";
            } else if (teamLimit > 0 && !teamUsers.contains(userId) && teamUsers.size() >= teamLimit) {
                status = "Branch_Limit_Exceed";
            } else {
                addMember(groupId, userId);
                return Reply.json(new JSONObject().put("status", "success").put("branchId", meta.optString("parent")).put("groupId", groupId));
            }
            return Reply.json(new JSONObject().put("status", status));
        }
        return Reply.json(new JSONObject().put("status", "Invalid_Code"));
    }

    private static Reply addUsers(Request r) throws JSONException {
        JSONObject body = r.json();
        String groupId = body.optString("entityId");
        if (!sState.getJSONObject("groups").has(groupId)) {
            return Reply.json(new JSONObject().put("status", "Failed").put("errMsg", "Unknown group"));
        }
        JSONArray added = new JSONArray();
        for (String userId : strings(body.optJSONArray("userIds"))) {
            if (users().has(userId) && !groupUsers(groupId).contains(userId)) {
                addMember(groupId, userId);
                added.put(userId);
            }
        }
        if (added.length() == 0) {
            return Reply.json(new JSONObject().put("status", "Failed").put("errMsg", "They are already members"));
        }
        return Reply.json(new JSONObject().put("status", "Success").put("userIds", added));
    }

    private static void addMember(String groupId, String userId) throws JSONException {
        JSONObject group = sState.getJSONObject("groups").getJSONObject(groupId);
        group.getJSONArray("users").put(userId);
        JSONObject team = sState.getJSONObject("teams").optJSONObject(group.getJSONObject("meta").optString("parent"));
        if (team != null && !strings(team.optJSONArray("users")).contains(userId)) {
            team.getJSONArray("users").put(userId);
        }
        child(store("joins"), groupId).put(userId, System.currentTimeMillis());
    }

    // ********* CONTENT: BOOKMARKS, FILES, VOICE NOTES, ATTEMPTS OF UNITS ********** //

    private static JSONArray bookmarks(String userId, String groupId) throws JSONException {
        JSONArray bookmarks = child(store("bookmarks"), userId).optJSONArray(String.valueOf(groupId));
        return bookmarks != null ? bookmarks : new JSONArray();
    }

    private static Reply setBookmarks(Request r, String userId) throws JSONException {
        String text = new String(r.body, StandardCharsets.UTF_8).trim();
        JSONArray bookmarks = new JSONArray(text.isEmpty() ? "[]" : text);
        child(store("bookmarks"), userId).put(String.valueOf(r.q("groupId")), bookmarks);
        return Reply.json(bookmarks);
    }

    private static Reply signedUrl(Request r) throws JSONException {
        String relPath = r.q("relativePath");
        if (relPath == null && r.q("refId") != null) {
            JSONObject nodes = sState.getJSONObject("nodes");
            for (Iterator<String> ids = nodes.keys(); ids.hasNext(); ) {
                JSONObject node = nodes.getJSONObject(ids.next());
                if (r.q("refId").equals(node.optString("refId"))) {
                    relPath = node.has("relPath") ? node.getString("relPath") : node.optString("url");
                }
            }
        }
        if (relPath == null || fileBytes(relPath) == null) {
            return Reply.error(404, "NOT_FOUND");
        }
        return Reply.text(fileUrl(relPath));
    }

    private static String fileUrl(String relPath) {
        String domain = config().optString("domainUrl");
        StringBuilder url = new StringBuilder(domain.startsWith("https://") ? domain : "https://" + domain).append("/files");
        for (String segment : relPath.split("/")) {
            try {
                url.append('/').append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return url.toString();
    }

    private static byte[] fileBytes(String relPath) {
        if (relPath.contains("..")) {
            return null;
        }
        if (sUploads.containsKey(relPath)) {
            return sUploads.get(relPath);
        }
        File file = new File(baseDir(), "stubs/server/files/" + relPath);
        try {
            return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static Reply file(String relPath) {
        byte[] bytes = fileBytes(relPath);
        if (bytes == null) {
            return Reply.error(404, "NOT_FOUND");
        }
        String name = relPath.toLowerCase();
        String type = name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : name.endsWith(".mp4") ? "video/mp4"
                : name.endsWith(".m4a") || name.endsWith(".aac") ? "audio/mp4" : name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
        return new Reply(200, type, bytes);
    }

    private static Reply uploadFile(Request r) throws Exception {
        Multipart form = new Multipart(String.valueOf(r.contentType), r.body);
        byte[] bytes = form.files.get("files[0]['file']");
        if (bytes == null || form.fields.get("json") == null) {
            return Reply.error(400, "NO_FILE");
        }
        JSONObject json = new JSONObject(form.fields.get("json"));
        String groupId = json.optString("groupId");
        String chatId = json.optString("chatId");
        String messageId = json.optString("messageId");
        String name = safeName(form.fileNames.get("files[0]['file']"));
        String relPath = "uploads/" + groupId + "/" + chatId + "/" + messageId + "/" + name;
        sUploads.put(relPath, bytes);
        store("uploads").put(relPath, new JSONObject().put("groupId", groupId).put("chatId", chatId).put("messageId", messageId)
                .put("userId", json.optString("userId")).put("type", form.fields.get("files[0]['type']")).put("name", name)
                .put("size", bytes.length));
        String dataPath = "chatMessages/" + groupId + "/" + chatId + "/" + messageId + "/data/0/";
        r.firebase.put(dataPath + "isUploaded", true);
        r.firebase.put(dataPath + "path", relPath);
        r.firebase.put(dataPath + "size", (long) bytes.length);
        return Reply.json(new JSONObject().put("path", relPath));
    }

    private static Reply loadVoiceNotes(Request r) throws JSONException {
        JSONObject reply = new JSONObject();
        JSONObject notes = store("voiceNotes");
        for (String nid : String.valueOf(r.q("entityIds")).split(",")) {
            JSONObject pages = new JSONObject();
            for (Iterator<String> ids = notes.keys(); ids.hasNext(); ) {
                JSONObject note = notes.getJSONObject(ids.next());
                if (nid.equals(note.optString("nid"))) {
                    pages.put(String.valueOf(note.optInt("pageNo")), note.getString("id"));
                    reply.put(note.getString("id"), new JSONObject().put("meta", note));
                }
            }
            reply.put(nid, new JSONObject().put("voiceNotes", pages));
        }
        return Reply.json(reply);
    }

    private static Reply attachVoiceNote(Request r) throws Exception {
        Multipart form = new Multipart(String.valueOf(r.contentType), r.body);
        byte[] bytes = form.files.get("files[0]['file']");
        if (bytes == null || form.fields.get("json") == null) {
            return Reply.error(400, "NO_FILE");
        }
        if (bytes.length == 0) {
            // an empty note is refused with a message, not an HTTP error
            return Reply.text("EMPTY_FILE");
        }
        JSONObject json = new JSONObject(form.fields.get("json"));
        String nid = json.optString("nid");
        int pageNo = json.optInt("pageNo");
        JSONObject notes = store("voiceNotes");
        for (Iterator<String> ids = notes.keys(); ids.hasNext(); ) {
            JSONObject note = notes.getJSONObject(ids.next());
            if (nid.equals(note.optString("nid")) && note.optInt("pageNo") == pageNo) {
                ids.remove();
            }
        }
        String id = "vn" + (++sSequence);
        String name = safeName(form.fileNames.get("files[0]['file']"));
        String relPath = "voice/" + nid + "/" + id + "_" + name;
        sUploads.put(relPath, bytes);
        notes.put(id, new JSONObject().put("id", id).put("name", name).put("type", "audio").put("subType", "voiceNote")
                .put("url", relPath).put("relPath", relPath).put("nid", nid).put("pageNo", pageNo)
                .put("groupId", json.optString("groupId")).put("userId", json.optString("userId")));
        return Reply.text("Success");
    }

    private static Reply luAttempted(Request r) throws JSONException {
        JSONObject body = r.json();
        JSONObject record = body.optJSONObject("data") != null ? new JSONObject(body.getJSONObject("data").toString()) : new JSONObject();
        String userId = body.optString("uid");
        record.put("uid", userId).put("at", System.currentTimeMillis());
        append(store("lpAttempts"), userId, record);
        String groupId = record.optString("groupId", null);
        String luNid = record.optString("luNid", null);
        if (groupId != null && luNid != null) {
            r.firebase.put(luAnalyticsPath(groupId, luNid), luAnalytics(groupId, luNid));
        }
        return success();
    }

    private static String luAnalyticsPath(String groupId, String luNid) {
        return "info/" + groupId + "/" + groupId + "/luAnalytics/" + luNid;
    }

    /**
     * Views, unique views and time (ms) of members and admins, from the stored eBookLUAttempted records.
     */
    private static JSONObject luAnalytics(String groupId, String luNid) throws JSONException {
        List<String> admins = groupAdmins(groupId);
        Set<String> seenBy = new LinkedHashSet<>();
        Set<String> members = new LinkedHashSet<>();
        Set<String> adminViewers = new LinkedHashSet<>();
        long memberViews = 0, adminViews = 0, memberTime = 0, adminTime = 0;
        JSONObject attempts = store("lpAttempts");
        for (Iterator<String> users = attempts.keys(); users.hasNext(); ) {
            String userId = users.next();
            JSONArray records = attempts.getJSONArray(userId);
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                if (!groupId.equals(record.optString("groupId")) || !luNid.equals(record.optString("luNid"))) {
                    continue;
                }
                seenBy.add(userId);
                if (admins.contains(userId)) {
                    adminViews++;
                    adminTime += record.optLong("ats");
                    adminViewers.add(userId);
                } else {
                    memberViews++;
                    memberTime += record.optLong("ats");
                    members.add(userId);
                }
            }
        }
        return new JSONObject().put("seen_by", new JSONArray(seenBy)).put("admin_views", adminViews)
                .put("admin_unique_views", adminViewers.size()).put("admin_timespent", adminTime)
                .put("member_views", memberViews).put("member_unique_views", members.size())
                .put("member_timespent", memberTime).put("total_timespent", memberTime + adminTime);
    }

    private static Reply updateOfflineStorage(Request r) throws JSONException {
        JSONObject body = r.json().put("userId", String.valueOf(sSessionUser)).put("at", System.currentTimeMillis());
        append(store("offlineDownloads"), body.optString("groupId"), body);
        return success();
    }

    // ********* CHAT ********** //

    private static Reply chatMessageInfo(Request r) throws JSONException {
        String groupId = String.valueOf(r.q("groupId"));
        String msgId = String.valueOf(r.q("msgId"));
        Map<String, Object> tree = FirebaseDuties.tree();
        String chatId = r.q("chatId");
        Object msg = FirebaseDuties.get(tree, "chatMessages/" + groupId + "/" + chatId + "/" + msgId);
        Object chats = FirebaseDuties.get(tree, "chatMessages/" + groupId);
        if (!(msg instanceof Map) && chats instanceof Map) {
            // the message may be asked for under another id than its chat's
            for (Map.Entry<?, ?> chat : ((Map<?, ?>) chats).entrySet()) {
                if (chat.getValue() instanceof Map && ((Map<?, ?>) chat.getValue()).get(msgId) instanceof Map) {
                    chatId = String.valueOf(chat.getKey());
                    msg = ((Map<?, ?>) chat.getValue()).get(msgId);
                }
            }
        }
        if (!(msg instanceof Map)) {
            return Reply.error(404, "NOT_FOUND");
        }
        Map<?, ?> message = (Map<?, ?>) msg;
        List<String> audience = message.get("visibleTo") != null ? FirebaseDuties.values(message.get("visibleTo"))
                : FirebaseDuties.participants(groupId, chatId);
        JSONArray seen = new JSONArray();
        JSONArray unseen = new JSONArray();
        for (String userId : audience) {
            if (userId.equals(message.get("by"))) {
                continue;
            }
            (FirebaseDuties.get(tree, "info/" + userId + "/" + msgId + "/rp/seenTimestamp") != null ? seen : unseen).put(userId);
        }
        return Reply.json(new JSONObject().put("seenUsers", seen).put("unseenUsers", unseen));
    }

    // ********* ASSESSMENTS ********** //

    private static Reply loadAssessment(Request r) throws JSONException {
        JSONObject reply = new JSONObject();
        for (String id : String.valueOf(r.q("entityIds")).split(",")) {
            JSONObject assessment = sState.getJSONObject("assessments").optJSONObject(id);
            if (assessment == null) {
                continue;
            }
            reply.put(id, assessment);
            for (String quesId : strings(assessment.optJSONArray("children"))) {
                reply.put(quesId, new JSONObject().put("meta", sState.getJSONObject("questions").getJSONObject(quesId)));
            }
        }
        return Reply.json(reply);
    }

    private static JSONObject attempt(String userId, String asmId) throws JSONException {
        JSONObject attempt = child(child(store("attempts"), userId), asmId);
        if (!attempt.has("questions")) {
            attempt.put("questions", new JSONObject());
        }
        return attempt;
    }

    private static Reply assessmentInfo(Request r) throws JSONException {
        JSONObject info = attempt(String.valueOf(r.q("userId")), String.valueOf(r.q("asmId"))).optJSONObject("assessmentInfo");
        return Reply.json(new JSONObject().put("attempt", info != null ? info : new JSONObject()));
    }

    private static Reply questionAttempt(Request r) throws JSONException {
        JSONObject attempt = attempt(String.valueOf(r.q("userId")), String.valueOf(r.q("asmId")));
        JSONObject quesInfo = attempt.getJSONObject("questions").optJSONObject(String.valueOf(r.q("quesId")));
        // no attempt yet: a JSON null
        return Reply.json(quesInfo != null ? quesInfo : JSONObject.NULL);
    }

    private static Reply persistAttempt(Request r) throws JSONException {
        String userId = String.valueOf(r.q("userId"));
        String asmId = String.valueOf(r.q("asmId"));
        JSONObject body = r.json();
        JSONObject attempt = attempt(userId, asmId);
        JSONObject info = body.optJSONObject("assessmentInfo");
        JSONObject stored = attempt.optJSONObject("assessmentInfo");
        // a completed attempt is not replaced by a fresh, unfinished one
        if (info != null && !(stored != null && stored.optBoolean("completed") && !info.optBoolean("completed"))) {
            attempt.put("assessmentInfo", info);
            r.firebase.put("info/" + userId + "/" + asmId, info);
        }
        JSONObject quesInfo = body.optJSONObject("questionAttempt");
        if (quesInfo != null) {
            attempt.getJSONObject("questions").put(quesInfo.optString("id"), quesInfo);
        }
        JSONObject assessment = sState.getJSONObject("assessments").optJSONObject(asmId);
        if (assessment != null) {
            for (String groupId : groupsOfAssessment(asmId, userId)) {
                putAdminAggregates(groupId, asmId, assessment, r.firebase);
            }
        }
        return success();
    }

    /**
     * The user's groups whose lesson plan holds the assessment or whose chats shared it.
     */
    private static List<String> groupsOfAssessment(String asmId, String userId) throws JSONException {
        List<String> result = new ArrayList<>();
        JSONObject groups = sState.getJSONObject("groups");
        for (Iterator<String> ids = groups.keys(); ids.hasNext(); ) {
            String groupId = ids.next();
            if (!groupUsers(groupId).contains(userId)) {
                continue;
            }
            boolean holds = false;
            for (String lpId : strings(groups.getJSONObject(groupId).optJSONArray("lessonPlans"))) {
                holds |= sState.getJSONObject("lessonPlans").getJSONObject(lpId).getJSONArray("nodes").toString().contains("\"" + asmId + "\"");
            }
            Object chats = FirebaseDuties.get(FirebaseDuties.tree(), "chatMessages/" + groupId);
            if (holds || FirebaseDuties.mentions(chats, "nid", asmId)) {
                result.add(groupId);
            }
        }
        return result;
    }

    private static void putAdminAggregates(String groupId, String asmId, JSONObject assessment, Map<String, Object> firebase)
            throws JSONException {
        List<String> questions = strings(assessment.optJSONArray("children"));
        List<String> admins = groupAdmins(groupId);
        int completedBy = 0;
        long resultSum = 0;
        Map<String, JSONObject> quesInfos = new LinkedHashMap<>();
        for (String quesId : questions) {
            quesInfos.put(quesId, new JSONObject().put("quesAnsweredBy", 0).put("optionAnsweredBy", new JSONObject()));
        }
        for (String member : groupUsers(groupId)) {
            JSONObject attempt = admins.contains(member) ? null : child(store("attempts"), member).optJSONObject(asmId);
            if (attempt == null) {
                continue;
            }
            JSONObject info = attempt.optJSONObject("assessmentInfo");
            if (info != null && info.optBoolean("completed") && !questions.isEmpty()) {
                completedBy++;
                JSONArray correct = info.optJSONArray("quesAnsweredCorrect");
                resultSum += Math.round((correct != null ? correct.length() : 0) * 100.0 / questions.size());
            }
            for (String quesId : questions) {
                JSONObject quesInfo = attempt.getJSONObject("questions").optJSONObject(quesId);
                List<String> answers = quesInfo != null ? strings(quesInfo.optJSONArray("answers")) : new ArrayList<String>();
                if (answers.isEmpty()) {
                    continue;
                }
                JSONObject totals = quesInfos.get(quesId);
                totals.put("quesAnsweredBy", totals.getInt("quesAnsweredBy") + 1);
                for (String option : answers) {
                    totals.getJSONObject("optionAnsweredBy").put(option, totals.getJSONObject("optionAnsweredBy").optInt(option) + 1);
                }
            }
        }
        firebase.put("info/" + groupId + "/" + asmId, new JSONObject().put("completedBy", completedBy)
                .put("accuracy", completedBy > 0 ? Math.round((double) resultSum / completedBy) : 0));
        for (Map.Entry<String, JSONObject> e : quesInfos.entrySet()) {
            firebase.put("info/" + groupId + "/" + e.getKey(), e.getValue());
        }
    }

    private static Reply redirectionUrl(Request r) throws JSONException {
        JSONObject body = r.json();
        JSONObject assessment = sState.getJSONObject("assessments").optJSONObject(body.optString("asmId"));
        if (assessment == null || !assessment.has("uploadPage") || body.optLong("ts") < System.currentTimeMillis()
                || body.optString("signedKey").isEmpty() || !users().has(body.optString("userId"))) {
            return Reply.error(400, "INVALID_REQUEST");
        }
        String url = fileUrl(assessment.getString("uploadPage")) + "?asmId=" + body.optString("asmId") + "&userId="
                + body.optString("userId") + "&groupId=" + body.optString("groupId") + "&origin=" + body.optString("origin");
        return Reply.json(new JSONObject().put("url", url));
    }

    // ********* ATTENDANCE ********** //

    private static Reply loadSlots(Request r) throws JSONException {
        JSONObject reply = new JSONObject();
        for (String groupId : String.valueOf(r.q("groupIds")).split(",")) {
            JSONArray slots = sState.getJSONObject("slots").optJSONArray(groupId);
            reply.put(groupId, new JSONObject().put("slots", slots != null ? slots : new JSONArray()));
        }
        return Reply.json(reply);
    }

    private static Reply loadSlotMetas(Request r) throws JSONException {
        JSONObject reply = new JSONObject();
        for (String id : String.valueOf(r.q("nids")).split(",")) {
            JSONObject meta = sState.getJSONObject("slotMetas").optJSONObject(id);
            if (meta != null) {
                reply.put(id, new JSONObject().put("meta", meta));
            }
        }
        return Reply.json(reply);
    }

    private static Reply loadAttendance(Request r) throws JSONException {
        JSONObject record = child(child(store("attendance"), String.valueOf(r.q("groupId"))), String.valueOf(r.q("slotId")))
                .optJSONObject(String.valueOf(r.q("dateId")));
        return Reply.json(absentees(record));
    }

    private static Reply saveAttendance(Request r, boolean isUpdate) throws JSONException {
        JSONObject body = r.json();
        String groupId = body.optString("groupId");
        String slotId = body.optString("slotId");
        JSONArray slots = sState.getJSONObject("slots").optJSONArray(groupId);
        if (slots == null || !strings(slots).contains(slotId) || body.optString("dateId").isEmpty()) {
            return Reply.json(new JSONObject().put("status", "FAILED"));
        }
        JSONObject record = child(child(child(store("attendance"), groupId), slotId), body.optString("dateId"));
        record.put("presentUsers", body.optJSONArray("presentUsers")).put("absentUsers", body.optJSONArray("absentUsers"))
                .put("updatedOn", System.currentTimeMillis());
        if (!isUpdate) {
            record.put("clientTime", body.optLong("clientTime"));
        }
        JSONObject reply = new JSONObject().put("status", "SUCCESS");
        return Reply.json(isUpdate ? reply.put("data", absentees(record)) : reply);
    }

    private static JSONObject absentees(JSONObject record) throws JSONException {
        JSONObject absent = new JSONObject();
        for (String userId : strings(record != null ? record.optJSONArray("absentUsers") : null)) {
            absent.put(userId, true);
        }
        return absent;
    }

    // ********* SMALL HELPERS ********** //

    private static JSONObject config() {
        return sState.optJSONObject("config");
    }

    private static JSONObject users() {
        return sState.optJSONObject("users");
    }

    private static Reply success() throws JSONException {
        return Reply.json(new JSONObject().put("status", "SUCCESS"));
    }

    private static String last(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static String safeName(String name) {
        String safe = name == null ? "file" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        return safe.isEmpty() ? "file" : safe;
    }

    private static JSONObject child(JSONObject parent, String key) throws JSONException {
        JSONObject child = parent.optJSONObject(key);
        if (child == null) {
            child = new JSONObject();
            parent.put(key, child);
        }
        return child;
    }

    private static void append(JSONObject parent, String key, Object value) throws JSONException {
        JSONArray list = parent.optJSONArray(key);
        if (list == null) {
            list = new JSONArray();
            parent.put(key, list);
        }
        list.put(value);
    }

    private static void put(JSONObject parent, String key, Object value) {
        try {
            parent.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
