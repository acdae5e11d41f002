/*
 * Stand-in for the two web services the app talks to: the account service (action=auth, add,
 * update, delete, editPwd, querySlave, queryOwnership under /pia/ on service.example,
 * powerinsight.example and api.example; one user and token store answers them all) and the
 * upgrade service (http://upgrade-server.example/upgrade/app.json and the file it names).
 * It listens on 127.0.0.1 and is used as the JVM's HTTP proxy (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT), so the app's URLs stay as they are and requests arrive in absolute
 * form. The account service is reached over HTTPS: a second port is the JVM's HTTPS proxy
 * (-Dhttps.proxyHost/-Dhttps.proxyPort); it answers CONNECT, serves TLS with a certificate of its
 * own for the three hosts (keyStore(), the client's trust store) and hands the requests on to the
 * same handler. Account requests that come in clear are refused with 403. Replies follow the
 * app's user/*Resp classes: {"err":int,"desc":String,"dat":...}, err an index into the app's
 * rsp_err_code_desc (codes as in network/WapConstant.reqerrdes).
 */
package server;

import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class ServerStandIn {

    static final int NONE = 0, ACTION_NOT_FOUND = 2, FORMAT_ERROR = 3, MISSING_PARAMETER = 4,
            NOT_AUTH = 6, USER_EXISTED = 7, USER_PWD_ERROR = 8, NO_PERMISSION = 9, NOT_FOUND = 10;
    static final String[] DESC = {"WS_ERR_NONE", "WS_ERR_FAIL", "WS_ERR_ACTION_NOT_FOUND",
            "WS_ERR_FORMAT_ERROR", "WS_ERR_MISSING_PARAMETER", "WS_ERR_SYSTEM_EXCEPTION", "WS_ERR_NOT_AUTH",
            "WS_ERR_USER_EXISTED", "WS_ERR_USER_PWD_ERROR", "WS_ERR_NO_PERMISSION", "WS_ERR_NOT_FOUND"};
    static final String UPGRADE_URL = "http://upgrade-server.example/upgrade/";
    static final String PWD_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";

    /** One stored account; the field names are those of the app's User (password holds the MD5). */
    public static class Account {
        public int id;
        public String username, password, name, companyName, companyLocation, phoneNumber, ownership;
        public int permission, accountLevel;
        public String mostRecently = "";

        Account copy(String pwd) {
            Account a = new Account();
            a.id = id; a.username = username; a.password = pwd; a.name = name;
            a.companyName = companyName; a.companyLocation = companyLocation; a.phoneNumber = phoneNumber;
            a.ownership = ownership; a.permission = permission; a.accountLevel = accountLevel;
            a.mostRecently = mostRecently;
            return a;
        }
    }

    /** A failed check: the error code and the dat the action answers with on failure. */
    static class Refusal extends Exception {
        final int err;
        final Object dat;

        Refusal(int err, Object dat) {
            this.err = err;
            this.dat = dat;
        }
    }

    private final Map<Integer, Account> users = new LinkedHashMap<>();
    private final Map<String, long[]> tokens = new HashMap<>(); // token -> {user id, expire ms}
    private final SecureRandom random = new SecureRandom();
    private final File apk;
    private final String description;
    private volatile String version;
    private static final long TOKEN_LIFETIME = 24L * 3600 * 1000;
    private int nextId = 1;
    private HttpServer http;
    private ServerSocket httpsProxy;
    private ExecutorService pool;
    public static final String KEY_STORE_PASSWORD = "standin";

    public ServerStandIn(String rootName, String rootPassword, String version, String description, File apk) {
        Account root = new Account();
        root.username = rootName;
        root.password = md5(rootPassword);
        root.name = root.companyName = root.companyLocation = root.phoneNumber = root.ownership = "";
        root.permission = 0;
        root.accountLevel = 0;
        store(root);
        this.version = version;
        this.description = description;
        this.apk = apk;
    }

    /** Starts listening on 127.0.0.1:port (0 = any free port) and returns the bound port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        // several threads: the app opens the download twice and leaves the first body unread
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.start();
        SSLContext tls = tls();
        httpsProxy = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        pool.execute(() -> {
            while (!httpsProxy.isClosed()) {
                try {
                    Socket client = httpsProxy.accept();
                    pool.execute(() -> tunnel(tls, client));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        return http.getAddress().getPort();
    }

    /** The port of the HTTPS proxy side (bound by start). */
    public int httpsPort() {
        return httpsProxy.getLocalPort();
    }

    public void stop() {
        try {
            httpsProxy.close();
        } catch (IOException e) {
            // already closed
        }
        http.stop(0);
        pool.shutdownNow();
    }

    /**
     * The PKCS12 key store with the stand-in's key and its self-signed certificate for
     * service.example, powerinsight.example and api.example (password KEY_STORE_PASSWORD); made by
     * the JDK's keytool once per JVM (a file named by the process, as each test sandbox loads this
     * class anew while the JVM keeps its first trust store). Clients take it as their trust store.
     */
    public static synchronized File keyStore() throws IOException {
        File file = new File(System.getProperty("java.io.tmpdir"), "server-standin-" + ProcessHandle.current().pid() + ".p12");
        if (!file.exists()) {
            file.deleteOnExit();
            try {
                int exit = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                        "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=service.example", "-ext", "SAN=dns:service.example,dns:powerinsight.example,dns:api.example",
                        "-storetype", "PKCS12", "-keystore", file.getPath(),
                        "-storepass", KEY_STORE_PASSWORD, "-keypass", KEY_STORE_PASSWORD).inheritIO().start().waitFor();
                if (exit != 0) {
                    throw new IOException("keytool exited with " + exit);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        return file;
    }

    private static SSLContext tls() throws IOException {
        try (InputStream in = Files.newInputStream(keyStore().toPath())) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEY_STORE_PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, KEY_STORE_PASSWORD.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            return tls;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** One CONNECT: answers 200, then serves TLS on the socket and pipes the plain bytes to the HTTP side. */
    private void tunnel(SSLContext tls, Socket client) {
        try (Socket raw = client; Socket plain = new Socket(InetAddress.getLoopbackAddress(), http.getAddress().getPort())) {
            InputStream in = raw.getInputStream();
            String end = "\r\n\r\n"; // the CONNECT request's head ends with an empty line
            for (int matched = 0; matched < end.length(); ) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                matched = b == end.charAt(matched) ? matched + 1 : b == '\r' ? 1 : 0;
            }
            raw.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(raw, null, raw.getPort(), true);
            secure.setUseClientMode(false);
            pool.execute(() -> pipe(secure, plain));
            pipe(plain, secure);
        } catch (IOException e) {
            // the client went away
        }
    }

    /** Copies until either side ends, then closes both, which ends the other direction too. */
    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
            // closed
        } finally {
            try {
                from.close();
                to.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }

    /** The version app.json advertises from now on. */
    public void setVersion(String version) {
        this.version = version;
    }

    /** A copy of the stored account of that name (password = its MD5), or null. */
    public synchronized Account user(String username) {
        Account a = find(username);
        return a == null ? null : a.copy(a.password);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/pia/") || path.equals("/pia")) {
                if (ex.getRequestURI().getScheme() != null) {
                    // absolute form: it came through the plain HTTP proxy, in clear
                    ex.sendResponseHeaders(403, -1);
                } else {
                    send(ex, "application/json; charset=utf-8", answer(params(ex.getRequestURI().getRawQuery())));
                }
            } else if (path.equals("/upgrade/app.json")) {
                Map<String, Object> dat = new LinkedHashMap<>();
                dat.put("ver", version);
                dat.put("desc", description);
                dat.put("url", UPGRADE_URL + apk.getName());
                send(ex, "application/json; charset=utf-8", json(Map.of("dat", dat)));
            } else if (path.equals("/upgrade/" + apk.getName())) {
                ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                ex.sendResponseHeaders(200, apk.length());
                try (OutputStream out = ex.getResponseBody(); InputStream in = Files.newInputStream(apk.toPath())) {
                    in.transferTo(out);
                }
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> params(String rawQuery) {
        Map<String, String> p = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                p.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private static String json(Object o) {
        return new GsonBuilder().serializeNulls().disableHtmlEscaping().create().toJson(o);
    }

    private static String reply(int err, Object dat) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("err", err);
        r.put("desc", DESC[err]);
        r.put("dat", dat);
        return json(r);
    }

    synchronized String answer(Map<String, String> p) {
        String action = String.valueOf(p.get("action"));
        // the dat each action answers with when it refuses (User or list: null; int: 0)
        Object failDat = action.equals("update") || action.equals("delete") || action.equals("editPwd") ? 0 : null;
        try {
            switch (action) {
            case "auth":
                return reply(NONE, auth(p));
            case "add":
                return reply(NONE, add(caller(p), p));
            case "update":
                return reply(NONE, update(caller(p), p));
            case "delete":
                return reply(NONE, delete(caller(p), p));
            case "editPwd":
                return reply(NONE, editPwd(caller(p), p));
            case "querySlave":
                return reply(NONE, querySlave(caller(p)));
            case "queryOwnership":
                return reply(NONE, ownerships(caller(p)));
            default:
                return reply(ACTION_NOT_FOUND, null);
            }
        } catch (Refusal r) {
            return reply(r.err, r.dat == null ? failDat : r.dat);
        }
    }

    private Object auth(Map<String, String> p) throws Refusal {
        Account a = find(need(p, "username"));
        if (a == null || !a.password.equalsIgnoreCase(need(p, "password"))) {
            throw new Refusal(USER_PWD_ERROR, null);
        }
        long now = System.currentTimeMillis();
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        long expire = now + TOKEN_LIFETIME;
        tokens.put(token.toString(), new long[] {a.id, expire});
        a.mostRecently = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(now));
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", a.id);
        user.put("usr", a.username);
        user.put("permission", a.permission);
        user.put("accountLevel", a.accountLevel);
        user.put("gts", now);
        Map<String, Object> dat = new LinkedHashMap<>();
        dat.put("expire", expire);
        dat.put("token", token.toString());
        dat.put("user", user);
        return dat;
    }

    /** The token's stored account; refused with NOT_AUTH when the token is missing, unknown or expired. */
    private Account caller(Map<String, String> p) throws Refusal {
        long[] t = tokens.get(p.get("token"));
        if (t == null || t[1] < System.currentTimeMillis() || !users.containsKey((int) t[0])) {
            throw new Refusal(NOT_AUTH, null);
        }
        return users.get((int) t[0]);
    }

    private Account add(Account caller, Map<String, String> p) throws Refusal {
        Account a = new Account();
        a.username = text(p, "username", 32, true);
        fields(a, p);
        allowed(caller, a.accountLevel, a.permission);
        if (find(a.username) != null) {
            throw new Refusal(USER_EXISTED, null);
        }
        a.ownership = caller.username;
        StringBuilder plain = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            plain.append(PWD_CHARS.charAt(random.nextInt(PWD_CHARS.length())));
        }
        a.password = md5(plain.toString());
        store(a);
        return a.copy(Base64.getEncoder().encodeToString(plain.toString().getBytes(StandardCharsets.US_ASCII)));
    }

    private int update(Account caller, Map<String, String> p) throws Refusal {
        Account target = target(caller, p);
        Account changed = target.copy(target.password);
        fields(changed, p);
        allowed(caller, changed.accountLevel, changed.permission);
        changed.ownership = need(p, "ownership");
        boolean ownerOk = changed.accountLevel == 1 ? changed.ownership.equals(caller.username)
                : ownerships(caller).contains(changed.ownership) && !changed.ownership.equals(target.username);
        if (!ownerOk) {
            throw new Refusal(NO_PERMISSION, null);
        }
        if (target.accountLevel == 1 && changed.accountLevel != 1) {
            moveSlaves(caller, target, p);
        }
        if (p.containsKey("password")) {
            changed.password = need(p, "password").toLowerCase(Locale.ROOT);
        }
        users.put(target.id, changed);
        return 1;
    }

    private int delete(Account caller, Map<String, String> p) throws Refusal {
        Account target = target(caller, p);
        moveSlaves(caller, target, p);
        users.remove(target.id);
        tokens.values().removeIf(t -> t[0] == target.id);
        return 1;
    }

    private int editPwd(Account caller, Map<String, String> p) throws Refusal {
        if (!String.valueOf(caller.id).equals(p.get("id")) || !caller.username.equals(p.get("username"))) {
            throw new Refusal(NO_PERMISSION, null);
        }
        String newPwd = need(p, "newPwd");
        if (!caller.password.equalsIgnoreCase(need(p, "password"))) {
            throw new Refusal(USER_PWD_ERROR, -1);
        }
        caller.password = newPwd.toLowerCase(Locale.ROOT);
        return 1;
    }

    private List<Account> querySlave(Account caller) throws Refusal {
        if (caller.accountLevel == 2) {
            throw new Refusal(NO_PERMISSION, null);
        }
        List<Account> slaves = new ArrayList<>();
        for (Account a : users.values()) {
            if (manages(caller, a)) {
                slaves.add(a.copy(""));
            }
        }
        return slaves;
    }

    /** The caller and the service accounts it can see: the owners it may give an account. */
    private ArrayList<String> ownerships(Account caller) {
        ArrayList<String> names = new ArrayList<>();
        names.add(caller.username);
        for (Account a : users.values()) {
            if (caller.accountLevel == 0 && a.accountLevel == 1) {
                names.add(a.username);
            }
        }
        return names;
    }

    /** Root manages every other non-root account; a service account those it owns. */
    private static boolean manages(Account caller, Account a) {
        return a.accountLevel != 0 && a.id != caller.id
                && (caller.accountLevel == 0 || caller.accountLevel == 1 && caller.username.equals(a.ownership));
    }

    /** Root gives level 1 or 2 and any permission; a service account level 2 with general, special or service. */
    private static void allowed(Account caller, int level, int permission) throws Refusal {
        boolean ok = caller.accountLevel == 0 ? (level == 1 || level == 2) && permission >= 0 && permission <= 4
                : caller.accountLevel == 1 && level == 2 && (permission == 4 || permission == 3 || permission == 1);
        if (!ok) {
            throw new Refusal(NO_PERMISSION, null);
        }
    }

    /** The account named by id and username, which the caller must manage. */
    private Account target(Account caller, Map<String, String> p) throws Refusal {
        Account target = users.get(number(p, "id"));
        if (target == null || !target.username.equals(p.get("username"))) {
            throw new Refusal(NOT_FOUND, null);
        }
        if (!manages(caller, target)) {
            throw new Refusal(NO_PERMISSION, null);
        }
        return target;
    }

    /** Hands the accounts the target owns to newOwnership, another service account the caller can see. */
    private void moveSlaves(Account caller, Account target, Map<String, String> p) throws Refusal {
        List<Account> slaves = new ArrayList<>();
        for (Account a : users.values()) {
            if (target.username.equals(a.ownership)) {
                slaves.add(a);
            }
        }
        if (slaves.isEmpty() && !p.containsKey("newOwnership")) {
            return;
        }
        String owner = need(p, "newOwnership");
        Account next = find(owner);
        if (next == null || next.accountLevel != 1 || next.id == target.id || !ownerships(caller).contains(owner)) {
            throw new Refusal(NO_PERMISSION, null);
        }
        for (Account a : slaves) {
            a.ownership = owner;
        }
    }

    private static void fields(Account a, Map<String, String> p) throws Refusal {
        a.name = text(p, "name", 64, false);
        a.phoneNumber = text(p, "phoneNumber", Integer.MAX_VALUE, false);
        a.companyName = text(p, "companyName", 128, true);
        a.companyLocation = text(p, "companyLocation", 256, true);
        a.permission = number(p, "permission");
        a.accountLevel = number(p, "accountLevel");
    }

    private static String need(Map<String, String> p, String key) throws Refusal {
        String v = p.get(key);
        if (v == null || v.isEmpty()) {
            throw new Refusal(MISSING_PARAMETER, null);
        }
        return v;
    }

    private static String text(Map<String, String> p, String key, int max, boolean required) throws Refusal {
        String v = required ? need(p, key) : p.getOrDefault(key, "");
        if (v.length() > max) {
            throw new Refusal(FORMAT_ERROR, null);
        }
        return v;
    }

    private static int number(Map<String, String> p, String key) throws Refusal {
        try {
            return Integer.parseInt(need(p, key));
        } catch (NumberFormatException e) {
            throw new Refusal(FORMAT_ERROR, null);
        }
    }

    private Account find(String username) {
        for (Account a : users.values()) {
            if (a.username.equals(username)) {
                return a;
            }
        }
        return null;
    }

    private void store(Account a) {
        a.id = nextId++;
        users.put(a.id, a);
    }

    static String md5(String plain) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(plain.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Args: PORT ROOT_NAME ROOT_PASSWORD VERSION DESCRIPTION APK_FILE; prints the bound port, the
     * HTTPS proxy port and the key store, one a line.
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 6) {
            System.err.println("usage: ServerStandIn PORT ROOT_NAME ROOT_PASSWORD VERSION DESCRIPTION APK_FILE");
            System.exit(2);
        }
        ServerStandIn server = new ServerStandIn(args[1], args[2], args[3], args[4], new File(args[5]));
        System.out.println(server.start(Integer.parseInt(args[0])));
        System.out.println(server.httpsPort());
        System.out.println(keyStore());
    }
}
