// Stand-in for the app's backend: a small in-memory HTTP server (com.sun.net.httpserver + Gson) seeded from /seed.json, serving the endpoints the app calls.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers in the app's ApiResponse shape {"statusCode":200,"code":0,"message":null,"data":...}, except the
 * DocumentAppService endpoints (status/message, keyrings/keys), which answer bare bodies, and the blob/key
 * endpoints of EncryptedDocumentManager, which answer with HTTP status codes and bytes.
 */
public class BackendStandIn {

    // ApiError codes
    static final int FORBIDDEN = 1001;
    static final int DOCUMENT_NOT_FOUND = 1003;
    static final int ACCOUNT_IS_INITIAL_ACCOUNT = 1004;
    static final int TERMS_NOT_ACCEPTED = 1005;
    /** An error code no ApiError has (nor as httpStatus): the app shows its generic error. */
    static final int NOT_FOUND = 1999;

    // Seed and state types; Gson reads seed.json into them and writes the answers from them.
    static class Seed {
        List<User> users;
        Folder rootFolder;
        List<Folder> folders;
        List<String> favourites;
        List<Contact> contacts;
        List<Doc> documents;
        List<Message> messages;
        List<DocType> documentTypes;
        List<Key> keys;
        int maxKeyMisses;
        Map<String, String> terms;
        Status statusMessage;
    }

    static class User {
        String username;
        String password;
        int businessType;
        boolean termsAccepted;
        boolean initialAccount;
        /** Set for a single-sign-on user: login answers 302 to this address. */
        String redirect;
        Profile profile;
    }

    static class Profile {
        String alias;
        String userId;
        String name;
        String email;
    }

    static class Folder {
        String id;
        String name;
        String parent;
        String typeKey;
        /** The SID of the contact that shares the folder (contact/listfolderssid), or null. */
        String sharedBy;
    }

    static class Contact {
        String SID;
        String UserName;
        String FirstName;
        String LastName;
        boolean SharesDocsWithMe;
    }

    static class FileData {
        String text;
        String base64;

        byte[] bytes() {
            return text != null ? text.getBytes(StandardCharsets.UTF_8) : Base64.getDecoder().decode(base64);
        }
    }

    static class Doc {
        String id;
        String name;
        String description;
        String folder;
        /** Owner: the profile alias of the user, or a contact's SID (sent as thumbnailUrl). */
        String owner;
        /** Document type id (sent as alias). */
        String type;
        String mimeType;
        String created;
        String keyId;
        String contentHash;
        double rating;
        boolean restricted;
        boolean muted;
        boolean encrypted;
        FileData raw;
        FileData pdf;
    }

    static class Message {
        String id;
        String subject;
        String text;
        String date;
        boolean isRead;
    }

    static class Attribute {
        String id;
        String documentTypeId;
        int sortOrder;
        String name;
        int valueCount;
        int maxValues;
    }

    static class DocType {
        String id;
        String typeName;
        boolean isSystem;
        List<Attribute> attributes;
    }

    static class Key {
        String KeyId;
        String Name;
        String KeyHint;
        boolean IsDefaultKey;
        /** The checksum of the documents locked with this key (the app finds the key by it). */
        String Checksum;
        String password;
    }

    static class Status {
        String level;
        String title;
        String description;
    }

    /** An answer: HTTP status, content type and body (null: none). */
    static class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        String location;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private interface Handler {
        Reply handle(BackendRequest request, User user) throws Exception;
    }

    private static class Route {
        final String method;
        final String name;
        final Pattern pattern;
        /** Served without a token (login, reset password). */
        final boolean open;
        /** Answers TERMS_NOT_ACCEPTED while the user has not accepted the terms. */
        final boolean gated;
        final Handler handler;

        Route(String method, String name, String regex, boolean open, boolean gated, Handler handler) {
            this.method = method;
            this.name = name;
            // Tolerates a leading "/" and any base path before the route, and a trailing "/"
            this.pattern = Pattern.compile("(?:^|.*/)" + regex + "/?$");
            this.open = open;
            this.gated = gated;
            this.handler = handler;
        }
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<Route> routes = new ArrayList<>();

    private final List<User> users;
    private final Map<String, String> tokens = new HashMap<>(); // token -> username
    private final Folder rootFolder;
    private final Map<String, Folder> folders = new LinkedHashMap<>();
    private final List<String> favourites;
    private final List<Contact> contacts;
    private final Map<String, Doc> documents = new LinkedHashMap<>();
    private final Map<String, Message> messages = new LinkedHashMap<>();
    private final List<DocType> documentTypes;
    private final Map<String, Key> keys = new LinkedHashMap<>();
    private final Map<String, Integer> keyMisses = new HashMap<>();
    private final int maxKeyMisses;
    private final Map<String, String> terms;
    private final Status statusMessage;
    private boolean statusMessageEnabled = true;

    private final Set<String> failing = new HashSet<>();
    private final Map<String, Long> delays = new HashMap<>();
    private final Map<String, Integer> requestCounts = new HashMap<>();
    private final List<String> passwordResets = new ArrayList<>();

    private BackendStandIn(Seed seed) throws IOException {
        users = seed.users;
        rootFolder = seed.rootFolder;
        for (Folder folder : seed.folders) {
            folders.put(folder.id, folder);
        }
        favourites = new ArrayList<>(seed.favourites);
        contacts = seed.contacts;
        for (Doc doc : seed.documents) {
            doc.contentHash = md5(doc.raw.bytes());
            documents.put(doc.id, doc);
        }
        for (Message message : seed.messages) {
            messages.put(message.id, message);
        }
        documentTypes = seed.documentTypes;
        for (Key key : seed.keys) {
            keys.put(key.KeyId, key);
        }
        maxKeyMisses = seed.maxKeyMisses;
        terms = seed.terms;
        statusMessage = seed.statusMessage;

        // IxdarenService (ApiResponse answers)
        route("POST", "auth/requesttoken", true, false, this::login);
        route("POST", "user/resetpassword", true, false, this::resetPassword);
        route("POST", "user/details", false, false, this::userDetails);
        route("POST", "folder/rootfolder", false, true, (r, u) -> api(rootFolder));
        route("POST", "folder/listfolders", false, true, this::listFolders);
        route("POST", "folder/listfavourite", false, true, this::listFavourites);
        route("POST", "contact/listcontacts", false, true, (r, u) -> api(contacts));
        route("POST", "contact/listfolderssid", false, true, this::listContactFolders);
        route("POST", "document/details", false, true, this::documentDetails);
        route("POST", "document/findasdetailedlist", false, true, this::search);
        route("POST", "document/changedoctype", false, true, this::changeDocumentType);
        route("POST", "doctype/listdocumenttypes", false, true, (r, u) -> api(documentTypes));
        route("POST", "message/unreadmessagecount", false, true, this::unreadCount);
        route("POST", "message/listmessages", false, true, (r, u) -> api(new ArrayList<>(messages.values())));
        route("POST", "message/delete", false, true, this::deleteMessage);
        route("POST", "message/markasread", false, true, this::markAsRead);
        route("POST", "tenant/details", false, false, (r, u) -> api(Map.of("BusinessType", u.businessType)));
        route("POST", "legal/showtac", false, false, (r, u) -> api(Map.of("text", terms.get("private"))));
        route("POST", "legal/showbusinesstac", false, false, (r, u) -> api(Map.of("text", terms.get("business"))));
        route("POST", "legal/accepttac", false, false, this::acceptTerms);
        // DocumentAppService (bare answers)
        route("GET", "status/message", false, false, this::showStatus);
        route("GET", "keyrings/keys", false, false, this::listKeys);
        // EncryptedDocumentManager (plain OkHttp)
        route("HEAD", "keyrings/keys/{id}/private", "keyrings/keys/([^/]+)/private", false, false, this::checkKey);
        route("GET", "document/files/{id}/blobs/{kind}", "document/files/([^/]+)/blobs/(raw|pdf)", false, false, this::blob);
        route("POST", "document/upload", false, false, this::upload);

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(executor);
        server.createContext("/", this::serve);
    }

    // Lifecycle ///////////////////////////////////////////////////////////////////////////////////

    /** Starts a stand-in on a free port of 127.0.0.1 with the state of the classpath resource /seed.json. */
    public static BackendStandIn start() {
        try (InputStream in = BackendStandIn.class.getResourceAsStream("/seed.json")) {
            if (in == null) {
                throw new IllegalStateException("/seed.json is not on the class path");
            }
            Seed seed = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
            BackendStandIn standIn = new BackendStandIn(seed);
            standIn.server.start();
            return standIn;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The base URL, e.g. "http://127.0.0.1:40123/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        BackendStandIn standIn = start();
        System.out.println(standIn.url());
    }

    // Accessors for tests /////////////////////////////////////////////////////////////////////////

    /** A valid token for a seeded user, as login would hand out (for tests that start logged in). */
    public synchronized String tokenFor(String username) {
        if (findUser(username) == null) {
            throw new IllegalArgumentException("Unknown user " + username);
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, username);
        return token;
    }

    /** The documents of a folder: id, name, mimeType, size (Long), type, contentHash, bytes (byte[]). */
    public synchronized List<Map<String, Object>> documentsIn(String folderId) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Doc doc : documents.values()) {
            if (doc.folder.equals(folderId)) {
                byte[] bytes = doc.raw.bytes();
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("id", doc.id);
                entry.put("name", doc.name);
                entry.put("mimeType", doc.mimeType);
                entry.put("size", (long) bytes.length);
                entry.put("type", doc.type);
                entry.put("contentHash", doc.contentHash);
                entry.put("bytes", bytes);
                result.add(entry);
            }
        }
        return result;
    }

    /** The served bytes of a document's file ("raw" or "pdf"), or null. */
    public synchronized byte[] fileBytes(String documentId, String kind) {
        Doc doc = documents.get(documentId);
        FileData file = doc == null ? null : ("pdf".equals(kind) ? doc.pdf : doc.raw);
        return file == null ? null : file.bytes();
    }

    /** The document type id the stand-in holds for a document (changed by document/changedoctype). */
    public synchronized String documentTypeOf(String documentId) {
        Doc doc = documents.get(documentId);
        return doc == null ? null : doc.type;
    }

    /** A message as id, subject, text, date, isRead (Boolean); null once deleted. */
    public synchronized Map<String, Object> message(String id) {
        Message message = messages.get(id);
        if (message == null) {
            return null;
        }
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("id", message.id);
        entry.put("subject", message.subject);
        entry.put("text", message.text);
        entry.put("date", message.date);
        entry.put("isRead", message.isRead);
        return entry;
    }

    /** The ids of the messages the stand-in still holds, in order. */
    public synchronized List<String> messageIds() {
        return new ArrayList<>(messages.keySet());
    }

    public synchronized void clearMessages() {
        messages.clear();
    }

    public synchronized void addFolder(String id, String name, String parentId) {
        Folder folder = new Folder();
        folder.id = id;
        folder.name = name;
        folder.parent = parentId;
        folders.put(id, folder);
    }

    public synchronized void removeFolder(String id) {
        folders.remove(id);
        favourites.remove(id);
    }

    /** Switches the status message on (the seeded one) or off (status/message answers 204). */
    public synchronized void setStatusMessageEnabled(boolean enabled) {
        statusMessageEnabled = enabled;
    }

    public synchronized void setTermsAccepted(String username, boolean accepted) {
        findUser(username).termsAccepted = accepted;
    }

    public synchronized boolean termsAccepted(String username) {
        return findUser(username).termsAccepted;
    }

    /** Makes a route (its name, e.g. "message/delete") answer HTTP 500. */
    public synchronized void setFailing(String route, boolean fail) {
        if (fail) {
            failing.add(route);
        } else {
            failing.remove(route);
        }
    }

    /** Holds every answer of a route back for the given time (0: none). */
    public synchronized void setDelay(String route, long millis) {
        delays.put(route, millis);
    }

    /** How many requests reached a route. */
    public synchronized int requestCount(String route) {
        return requestCounts.getOrDefault(route, 0);
    }

    /** The addresses user/resetpassword was called with, in order. */
    public synchronized List<String> passwordResets() {
        return new ArrayList<>(passwordResets);
    }

    // Serving /////////////////////////////////////////////////////////////////////////////////////

    private void route(String method, String name, boolean open, boolean gated, Handler handler) {
        route(method, name, Pattern.quote(name), open, gated, handler);
    }

    private void route(String method, String name, String regex, boolean open, boolean gated, Handler handler) {
        routes.add(new Route(method, name, regex, open, gated, handler));
    }

    private void serve(HttpExchange exchange) throws IOException {
        boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
        try {
            send(exchange, dispatch(new BackendRequest(exchange)), head);
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, httpError(500, String.valueOf(e)), head);
        } finally {
            exchange.close();
        }
    }

    private Reply dispatch(BackendRequest request) throws Exception {
        Route route = null;
        boolean pathKnown = false;
        for (Route candidate : routes) {
            Matcher matcher = candidate.pattern.matcher(request.path);
            if (matcher.matches()) {
                pathKnown = true;
                if (candidate.method.equals(request.method)) {
                    route = candidate;
                    request.match = matcher;
                    break;
                }
            }
        }
        if (route == null) {
            return pathKnown ? httpError(405, "Method not allowed") : httpError(404, "Unknown endpoint " + request.path);
        }
        long delay;
        synchronized (this) {
            requestCounts.merge(route.name, 1, Integer::sum);
            delay = delays.getOrDefault(route.name, 0L);
        }
        if (delay > 0) {
            Thread.sleep(delay);
        }
        synchronized (this) {
            User user = null;
            if (!route.open) {
                String token = request.bearerToken();
                user = token == null ? null : findUser(tokens.get(token));
                if (user == null) {
                    return httpError(401, "Unauthorized");
                }
            }
            if (failing.contains(route.name)) {
                return httpError(500, "Failing on purpose");
            }
            if (route.gated && !user.termsAccepted) {
                return apiError(403, TERMS_NOT_ACCEPTED, "Terms and conditions not accepted");
            }
            return route.handler.handle(request, user);
        }
    }

    private static void send(HttpExchange exchange, Reply reply, boolean head) throws IOException {
        if (reply.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        }
        if (reply.location != null) {
            exchange.getResponseHeaders().set("Location", reply.location);
        }
        if (head || reply.body == null || reply.status == 204) {
            exchange.sendResponseHeaders(reply.status, -1);
        } else {
            // Content-Length is the exact byte count (EncryptedDocumentManager compares it)
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
    }

    private static Reply json(int httpStatus, Object value) {
        return new Reply(httpStatus, "application/json; charset=utf-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> envelope(int statusCode, int code, String message, Object data) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("statusCode", statusCode);
        body.put("code", code);
        body.put("message", message);
        body.put("data", data);
        return body;
    }

    /** HTTP 200 {"statusCode":200,"code":0,"message":null,"data":data}. */
    private static Reply api(Object data) {
        return json(200, envelope(200, 0, null, data));
    }

    /** An API error: HTTP 200, the body's code is the ApiError code. */
    private static Reply apiError(int statusCode, int code, String message) {
        return json(200, envelope(statusCode, code, message, null));
    }

    /** A transport-level error: HTTP status and the same status as code. */
    private static Reply httpError(int status, String message) {
        return json(status, envelope(status, status, message, null));
    }

    private static Reply status(int status) {
        return new Reply(status, null, null);
    }

    // Handlers ////////////////////////////////////////////////////////////////////////////////////

    private Reply login(BackendRequest request, User ignored) {
        User user = findUser(request.param("Username"));
        if (user != null && user.redirect != null) {
            Reply reply = status(302);
            reply.location = user.redirect;
            return reply;
        }
        if (user == null || !user.password.equals(request.param("Password"))) {
            return apiError(403, FORBIDDEN, "Wrong user name or password");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.username);
        return api(Map.of("token", token));
    }

    private Reply resetPassword(BackendRequest request, User ignored) {
        String email = request.param("emailaddress");
        passwordResets.add(email);
        for (User user : users) {
            if (user.profile.email.equalsIgnoreCase(String.valueOf(email))) {
                return api(null);
            }
        }
        return apiError(404, NOT_FOUND, "Unknown e-mail address");
    }

    private Reply userDetails(BackendRequest request, User user) {
        if (user.initialAccount) {
            return apiError(403, ACCOUNT_IS_INITIAL_ACCOUNT, "Account is an initial account");
        }
        return api(user.profile);
    }

    private Reply listFolders(BackendRequest request, User user) {
        String parent = request.param("folderId");
        if (parent == null || parent.isEmpty()) {
            parent = rootFolder.id;
        }
        List<Folder> result = new ArrayList<>();
        for (Folder folder : folders.values()) {
            if (parent.equals(folder.parent)) {
                result.add(folder);
            }
        }
        return api(Map.of("folders", result));
    }

    /** The folders the contact SID shares directly below baseFolderGuid (a contact's top ones: below the empty Guid). */
    private Reply listContactFolders(BackendRequest request, User user) {
        List<Folder> result = new ArrayList<>();
        for (Folder folder : folders.values()) {
            if (request.param("SID").equals(folder.sharedBy) && request.param("baseFolderGuid").equals(folder.parent)) {
                result.add(folder);
            }
        }
        return api(result);
    }

    private Reply listFavourites(BackendRequest request, User user) {
        List<Folder> result = new ArrayList<>();
        for (String id : favourites) {
            if (folders.containsKey(id)) {
                result.add(folders.get(id));
            }
        }
        return api(Map.of("folders", result));
    }

    private Reply documentDetails(BackendRequest request, User user) {
        Doc doc = documents.get(request.param("DocumentId"));
        if (doc == null) {
            return apiError(404, DOCUMENT_NOT_FOUND, "Document not found");
        }
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("document", documentJson(doc));
        return api(details);
    }

    private Reply search(BackendRequest request, User user) {
        String keywords = request.param("keywords");
        List<Map<String, Object>> result = new ArrayList<>();
        if (keywords == null || keywords.isBlank()) {
            return api(result);
        }
        // Search only looks at name and description. Each word is matched case-insensitively as a
        // plain substring, and every word must match. Results keep the documents' insertion order,
        // with no ranking, and ignore folder and owner. For example, "tax 2021" finds a document
        // named "Tax return 2021".
        String[] words = keywords.toLowerCase(Locale.ROOT).trim().split("\\s+");
        for (Doc doc : documents.values()) {
            String text = (doc.name + " " + doc.description).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) {
                all &= text.contains(word);
            }
            if (all) {
                result.add(documentJson(doc));
            }
        }
        return api(result);
    }

    private Reply changeDocumentType(BackendRequest request, User user) {
        Doc doc = documents.get(request.param("DocumentId"));
        if (doc == null) {
            return apiError(404, DOCUMENT_NOT_FOUND, "Document not found");
        }
        String typeId = request.param("documentTypeId");
        for (DocType type : documentTypes) {
            if (type.id.equals(typeId)) {
                doc.type = typeId;
                return api(null);
            }
        }
        return apiError(404, NOT_FOUND, "Unknown document type");
    }

    private Reply unreadCount(BackendRequest request, User user) {
        int count = 0;
        for (Message message : messages.values()) {
            if (!message.isRead) {
                count++;
            }
        }
        return api(count);
    }

    private Reply deleteMessage(BackendRequest request, User user) {
        String id = request.param("messageId");
        if (messages.remove(id) == null) {
            return apiError(404, NOT_FOUND, "Message not found");
        }
        return api(id);
    }

    private Reply markAsRead(BackendRequest request, User user) {
        String id = request.param("messageId");
        Message message = messages.get(id);
        if (message == null) {
            return apiError(404, NOT_FOUND, "Message not found");
        }
        message.isRead = true;
        return api(id);
    }

    private Reply acceptTerms(BackendRequest request, User user) {
        user.termsAccepted = true;
        return api(null);
    }

    private Reply showStatus(BackendRequest request, User user) {
        return statusMessageEnabled ? json(200, statusMessage) : status(204);
    }

    private Reply listKeys(BackendRequest request, User user) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Key key : keys.values()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("KeyId", key.KeyId);
            entry.put("Name", key.Name);
            entry.put("KeyHint", key.KeyHint);
            entry.put("IsDefaultKey", key.IsDefaultKey);
            entry.put("Checksum", key.Checksum);
            result.add(entry);
        }
        return json(200, result);
    }

    /** 200 right password, 403 wrong one, 423 from the maxKeyMisses-th miss on (the key stays locked). */
    private Reply checkKey(BackendRequest request, User user) {
        Key key = keys.get(request.match.group(1));
        if (key == null) {
            return status(404);
        }
        int misses = keyMisses.getOrDefault(key.KeyId, 0);
        if (misses >= maxKeyMisses) {
            return status(423);
        }
        if (key.password.equals(request.keyPass())) {
            keyMisses.put(key.KeyId, 0);
            return status(200);
        }
        misses++;
        keyMisses.put(key.KeyId, misses);
        return status(misses >= maxKeyMisses ? 423 : 403);
    }

    private Reply blob(BackendRequest request, User user) {
        Doc doc = documents.get(request.match.group(1));
        if (doc == null) {
            return status(404);
        }
        boolean pdf = request.match.group(2).equals("pdf");
        FileData file = pdf ? doc.pdf : doc.raw;
        if (file == null) {
            return status(404);
        }
        if (doc.keyId != null && !pdf && !keys.get(doc.keyId).password.equals(request.keyPass())) {
            return status(403);
        }
        return new Reply(200, pdf ? "application/pdf" : doc.mimeType, file.bytes());
    }

    /** Multipart: a text part "folderId" (any case) and the file part(s); each file is stored in that folder. */
    private Reply upload(BackendRequest request, User user) throws Exception {
        String folderId = request.partValue("folderId");
        if (folderId == null) {
            folderId = request.param("folderId");
        }
        Folder folder = folderId == null ? null : (rootFolder.id.equals(folderId) ? rootFolder : folders.get(folderId));
        if (folder == null) {
            return apiError(404, NOT_FOUND, "Unknown folder " + folderId);
        }
        Map<String, Object> first = null;
        for (BackendRequest.Part part : request.parts) {
            if (part.fileName == null) {
                continue;
            }
            Doc doc = new Doc();
            doc.id = UUID.randomUUID().toString();
            doc.name = part.fileName;
            doc.description = "";
            doc.folder = folder.id;
            doc.owner = user.profile.alias;
            doc.type = folder.typeKey != null ? folder.typeKey : "";
            doc.mimeType = part.contentType != null ? part.contentType : "application/octet-stream";
            doc.created = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
            doc.raw = new FileData();
            doc.raw.base64 = Base64.getEncoder().encodeToString(part.content);
            // The client's x-content-hash header is stored as given, without being checked against
            // the bytes. The md5 is only computed here when the header is missing.
            String hash = request.header("x-content-hash");
            doc.contentHash = hash != null ? hash : md5(part.content);
            documents.put(doc.id, doc);
            if (first == null) {
                first = documentJson(doc);
            }
        }
        if (first == null) {
            return apiError(400, 400, "No file part");
        }
        return api(first);
    }

    // Helpers /////////////////////////////////////////////////////////////////////////////////////

    private User findUser(String username) {
        for (User user : users) {
            if (user.username.equals(username)) {
                return user;
            }
        }
        return null;
    }

    /** A document with the JSON field names Gson reads on document.Document. */
    private Map<String, Object> documentJson(Doc doc) {
        byte[] bytes = doc.raw.bytes();
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", doc.id);
        json.put("name", doc.name);
        json.put("description", doc.description);
        json.put("summary", "");
        json.put("folder", doc.folder);
        json.put("phone", "");
        json.put("mimeType", doc.mimeType);
        json.put("size", (long) bytes.length);
        json.put("created", doc.created);
        json.put("lastContacted", doc.created);
        json.put("thumbnailUrl", doc.owner);
        json.put("alias", doc.type);
        // An encrypted document carries its key's Checksum (EncryptedDocumentManager finds the key by it)
        json.put("checksum", doc.keyId != null ? keys.get(doc.keyId).Checksum : doc.contentHash);
        json.put("pageCount", doc.mimeType.equals("application/pdf") ? pageCount(bytes) : null);
        json.put("rating", doc.rating);
        json.put("encrypted", doc.encrypted);
        json.put("isMuted", doc.muted);
        json.put("restricted", doc.restricted);
        json.put("readOnly", false);
        json.put("enabled", true);
        return json;
    }

    private static int pageCount(byte[] pdf) {
        // Pages are counted by matching "/Type /Page" in the raw bytes, not by reading the page
        // tree. A page object inside a compressed object stream is therefore not counted, and
        // "/Type /Pages" is excluded by the lookahead.
        Matcher matcher = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])").matcher(new String(pdf, StandardCharsets.ISO_8859_1));
        int count = 0;
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    /** "md5:" + hex, the form UploadFile.md5() sends as x-content-hash. */
    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder("md5:");
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
