/*
 * Stand-in for the web service the uploader talks to (sign-in is not rebuilt here): a small HTTP
 * server on this machine. Accounts come from a JSON file read at start; tokens are issued and
 * checked with their expiry; replies use the service's wrapper {success, type, msg, result}.
 * Uploaded images are kept in the data folder, per study code.
 * Start: java -cp "target/lib/*" webservice.WebService PORT ACCOUNTS_FILE DATA_DIR [LATEST_VERSION]
 */
package webservice;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

public class WebService {

    /** One line of the accounts file. */
    static class Account {
        String email;
        String password;
        int status;
        String name;
        String features;
        String organization;
        String organizationCode;
        String loginPartner;
        /** The company code a branded uploader sends as "ac". */
        String accountCode;
    }

    static class Session {
        final Account account;
        final String sendingId = UUID.randomUUID().toString();
        final long expires;

        Session(Account account, long expires) {
            this.account = account;
            this.expires = expires;
        }
    }

    /** A request handler: the exchange and its query and form fields. */
    interface Handler {
        void handle(HttpExchange exchange, Map<String, String> form) throws Exception;
    }

    public static final long TOKEN_LIFETIME = 24L * 60 * 60 * 1000;

    /** What POST /LatestVersion and the login replies announce. */
    public volatile String latestVersion = "1.0.2";

    final Gson gson = new Gson();
    final HttpServer server;
    /** Where what the uploader sends is kept. */
    final File dataDir;
    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, Session> tokens = new ConcurrentHashMap<>();
    /** Browser sign-ins: the uploader's t of GET /User/APILogin, later sent as ct. */
    final Map<String, Account> apiLogins = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        WebService service = new WebService(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        if (args.length > 3) {
            service.latestVersion = args[3];
        }
        service.start();
        System.out.println("web service stand-in on http://localhost:" + args[0]);
    }

    public WebService(int port, File accountsFile, File dataDir) throws IOException {
        try (Reader in = Files.newBufferedReader(accountsFile.toPath(), StandardCharsets.UTF_8)) {
            for (Account a : gson.fromJson(in, Account[].class)) {
                accounts.put(a.email, a);
            }
        }
        this.dataDir = dataDir;
        dataDir.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        route("/User/Login", this::login);
        route("/User/TokenLogin", this::tokenLogin);
        route("/User/Logout", this::logout);
        route("/User/APILogin", this::apiLogin);
        route("/LatestVersion", (ex, form) -> reply(ex, true, "version", null, latestVersion));
        route("/Logo/", this::logo);
        route("/UploadDicom/ReportIssue", this::reportIssue);
        route("/UploadDicom/PushData", this::pushData);
        route("/UploadDicom/UploadImage/", this::uploadImage);
    }

    public void start() {
        server.start();
    }

    void route(String path, Handler handler) {
        server.createContext(path, ex -> {
            try {
                handler.handle(ex, form(ex));
            } catch (Exception e) {
                e.printStackTrace();
                ex.sendResponseHeaders(500, -1);
            } finally {
                ex.close();
            }
        });
    }

    /** POST /User/Login: email with password, or with ac and hp (Base64 SHA-512 of the password). */
    void login(HttpExchange ex, Map<String, String> form) throws Exception {
        Account a = accounts.get(form.get("email"));
        boolean ok = a != null && (form.containsKey("ac")
                ? form.get("ac").equals(a.accountCode) && hash(a.password).equals(form.get("hp"))
                : a.password.equals(form.get("password")));
        if (!ok) {
            reply(ex, false, "error", "Incorrect email or password.", null);
            return;
        }
        reply(ex, true, "account", null, account(ex, newToken(a)));
    }

    /** POST /User/TokenLogin: a saved token t, or the ct of a finished browser sign-in. */
    void tokenLogin(HttpExchange ex, Map<String, String> form) throws Exception {
        String ct = form.get("ct");
        if (ct != null && ct.length() > 0) {
            Account a = apiLogins.remove(ct);
            if (a == null) {
                reply(ex, false, "error", "The sign-in in the browser has not been completed.", null);
                return;
            }
            reply(ex, true, "account", null, account(ex, newToken(a)));
        } else if (session(form.get("t")) == null) {
            reply(ex, false, "error", "Your session has expired, please log in again.", null);
        } else {
            reply(ex, true, "account", null, account(ex, form.get("t")));
        }
    }

    /** GET /User/Logout: forgets the token. */
    void logout(HttpExchange ex, Map<String, String> form) throws Exception {
        boolean known = form.get("token") != null && tokens.remove(form.get("token")) != null;
        reply(ex, known, "logout", known ? null : "Not logged in.", null);
    }

    /**
     * GET /User/APILogin: the browser's part of the partner sign-in. Without email and password it
     * shows a form; with the right ones it marks t as signed in for the uploader's ct.
     */
    void apiLogin(HttpExchange ex, Map<String, String> form) throws Exception {
        String t = form.getOrDefault("t", "");
        Account a = accounts.get(form.get("email"));
        String page;
        if (a != null && a.password.equals(form.get("password")) && t.length() > 0) {
            apiLogins.put(t, a);
            page = "Signed in as " + a.name + ". Go back to the uploader and click Continue.";
        } else {
            page = (form.containsKey("email") ? "Incorrect email or password.<br>" : "")
                    + "<form method=get><input type=hidden name=t value=\"" + t + "\">"
                    + "Email <input name=email> Password <input type=password name=password>"
                    + " <input type=submit value=Login></form>";
        }
        send(ex, "text/html; charset=utf-8", ("<html><body>" + page + "</body></html>")
                .getBytes(StandardCharsets.UTF_8));
    }

    /** GET /Logo/CODE.png: a plain one-colour PNG for the organisation. */
    void logo(HttpExchange ex, Map<String, String> form) throws Exception {
        BufferedImage img = new BufferedImage(200, 80, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(ex.getRequestURI().getPath().hashCode() & 0x7f7f7f));
        g.fillRect(0, 0, 200, 80);
        g.dispose();
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            ImageIO.write(img, "png", out);
        }
    }

    /** POST /UploadDicom/ReportIssue: each report is appended to reports.txt in the data dir. */
    void reportIssue(HttpExchange ex, Map<String, String> form) throws Exception {
        String report = form.get("type") + " (" + form.get("os") + ")\n" + form.get("details") + "\n\n";
        synchronized (this) {
            Files.write(new File(dataDir, "reports.txt").toPath(), report.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        reply(ex, true, "report", null, null);
    }

    String newToken(Account a) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, new Session(a, System.currentTimeMillis() + TOKEN_LIFETIME));
        return token;
    }

    /** The session of a token that is known and not expired, else null (an expired one is dropped). */
    Session session(String token) {
        Session s = token == null ? null : tokens.get(token);
        if (s != null && s.expires < System.currentTimeMillis()) {
            tokens.remove(token);
            return null;
        }
        return s;
    }

    /** The login result: the uploader reads it as its JsonAccount808. */
    Map<String, Object> account(HttpExchange ex, String token) {
        Session s = tokens.get(token);
        Account a = s.account;
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", a.status);
        r.put("sendingId", s.sendingId);
        r.put("token", token);
        r.put("expires", s.expires);
        r.put("name", a.name);
        r.put("features", a.features);
        r.put("latestUploaderVersion", latestVersion);
        r.put("organization", a.organization);
        r.put("organizationCode", a.organizationCode);
        r.put("accountLogo", a.organizationCode == null ? null
                : base(ex) + "/Logo/" + a.organizationCode + ".png");
        r.put("loginPartner", a.loginPartner);
        return r;
    }

    void reply(HttpExchange ex, boolean success, String type, String msg, Object result)
            throws IOException {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("success", success);
        r.put("type", type);
        r.put("msg", msg);
        r.put("result", result);
        send(ex, "application/json; charset=utf-8", gson.toJson(r).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
    }

    /** Query fields, then the fields of a URL-encoded body. */
    static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), form);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), form);
        }
        return form;
    }

    static void parse(String text, Map<String, String> form) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    static String hash(String password) throws Exception {
        return Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-512").digest(password.getBytes(StandardCharsets.UTF_8)));
    }

    /** This server's address as the request named it. */
    static String base(HttpExchange ex) {
        return "http://" + ex.getRequestHeaders().getFirst("Host");
    }

    // ---- uploads: POST /UploadDicom/PushData and the image upload URLs it hands out ----

    static final String EXPIRED = "user session expired or is not valid";

    /** A study of one sign-in, by its Study Instance UID; its files are under dataDir/code. */
    static class Study {
        final String code = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
        final String id;

        Study(String id) {
            this.id = id;
        }
    }

    /** Studies by sending id and Study Instance UID. */
    final Map<String, Study> studies = new ConcurrentHashMap<>();
    final AtomicInteger studyIds = new AtomicInteger();
    /** The folder (study code and series) of each image upload URL handed out, by its token. */
    final Map<String, File> uploads = new ConcurrentHashMap<>();
    /** For tests: the next this many image uploads are refused with 413 (request too large). */
    public final AtomicInteger failUploads = new AtomicInteger();

    /**
     * POST /UploadDicom/PushData: an image of the study studyIuid (series seriesIuid) is coming.
     * Answers its upload URL and token; with ifCreateStudy=y also the study's code and id, with
     * ifCreateSeries=y the series IUID. ifStudyComplete=y closes the study: no upload URL then.
     * A note sent with the study is kept as its note.txt.
     */
    void pushData(HttpExchange ex, Map<String, String> form) throws Exception {
        Session s = session(form.get("token"));
        if (s == null) {
            reply(ex, false, "error", EXPIRED, EXPIRED);
            return;
        }
        Study study = studies.computeIfAbsent(s.sendingId + "/" + form.get("studyIuid"),
                k -> new Study(String.valueOf(studyIds.incrementAndGet())));
        File folder = new File(dataDir, study.code);
        folder.mkdirs();
        if (form.get("note") != null && !form.get("note").isEmpty()) {
            Files.writeString(new File(folder, "note.txt").toPath(), form.get("note"));
        }
        Map<String, Object> r = new LinkedHashMap<>();
        if ("y".equals(form.get("ifCreateStudy"))) {
            r.put("studyCode", study.code);
            r.put("studyId", study.id);
        }
        if ("y".equals(form.get("ifCreateSeries"))) {
            r.put("seriesIuid", form.get("seriesIuid"));
        }
        if (!"y".equals(form.get("ifStudyComplete"))) {
            String token = UUID.randomUUID().toString();
            uploads.put(token, new File(folder, form.get("seriesIuid")));
            r.put("uploadToken", token);
            r.put("uploadUrl", base(ex) + "/UploadDicom/UploadImage/" + token);
            r.put("version", latestVersion);
        }
        reply(ex, true, "pushData", null, r);
    }

    /**
     * POST /UploadDicom/UploadImage/TOKEN (multipart): a frame of the image (imageFile, frame,
     * instance_iuid) as PNG, answered with the next frame's URL, or its DICOM file (totalFrame 0).
     */
    void uploadImage(HttpExchange ex, Map<String, String> query) throws Exception {
        Map<String, String> form = new HashMap<>();
        FileItem file = null;
        for (List<FileItem> items : new FileUpload(new DiskFileItemFactory()).parseParameterMap(new RequestContext() {
            public String getCharacterEncoding() {
                return "UTF-8";
            }

            public int getContentLength() {
                return -1;
            }

            public String getContentType() {
                return ex.getRequestHeaders().getFirst("Content-Type");
            }

            public InputStream getInputStream() {
                return ex.getRequestBody();
            }
        }).values()) {
            FileItem item = items.get(0);
            form.put(item.getFieldName(), item.isFormField() ? item.getString("UTF-8") : item.getName());
            file = item.isFormField() ? file : item;
        }
        String url = ex.getRequestURI().getPath();
        File series = uploads.get(url.substring(url.lastIndexOf('/') + 1));
        if (failUploads.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            ex.sendResponseHeaders(413, -1);
        } else if (session(form.get("token")) == null) {
            reply(ex, false, "error", EXPIRED, EXPIRED);
        } else if (series == null || file == null) {
            reply(ex, false, "error", "can not find metadata", null);
        } else {
            series.mkdirs();
            file.write(new File(series, form.get("instance_iuid") + "-" + form.get("frame") + ("0".equals(form.get("totalFrame")) ? ".dcm" : ".png")));
            if ("0".equals(form.get("totalFrame"))) {
                reply(ex, true, "uploaderUploadRawImage", null, null);
            } else {
                reply(ex, true, "uploadImageUrl", null,
                        Map.of("nextUploadUrl", base(ex) + url + "?frame=" + (Integer.parseInt(form.get("frame")) + 1)));
            }
        }
    }
}
