/*
 * Starts one embedded Tomcat for all test classes, serving a temporary copy of src/main/webapp
 * with freshly compiled classes, after rebuilding the configured MySQL database from setup.sql.
 * Tests reach the database through db, sql and update, and reach the server through Browser, which
 * keeps its own cookie session. A Browser signs in by reading the hidden formdata field of /admin.
 * Its save and upload methods then post forms that carry the csrf token scraped from adminhome.
 * The static base URL is set once the server is up, and every Browser request is built on it.
 */
package cbt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.junit.jupiter.api.BeforeAll;

import unnamed.AppConfig;
import unnamed.DbConnection;
import unnamed.QueryResult;

/**
 * Runs the web app's real servlets in an embedded Tomcat 9 on a database made from setup.sql.
 */
public abstract class WebTestBase {

    /**
     * Relative path, so tests must run from the project root, where both this folder and
     * target/classes are found.
     */
    static final File WEBAPP = new File("src/main/webapp");
    /**
     * Stays null until startServer finishes; it ends with "/", so request paths are passed without
     * a leading slash.
     */
    static String base;
    static AppConfig config = new AppConfig(new File(WEBAPP, "WEB-INF/conf/online.config"));

    @BeforeAll
    static void startServer() throws Exception {
        // The field is static and shared by all subclasses, so the database and server are built
        // only once per JVM; later @BeforeAll calls return here.
        if (base != null) {
            return;
        }
        // Connects with no database selected, so the drop works even when the schema does not
        // exist yet.
        DbConnection db = db("");
        db.runSql("drop database if exists `" + config.getProperty("DBName") + "`");
        db.runSql("create database `" + config.getProperty("DBName") + "`");
        db.runSql("use `" + config.getProperty("DBName") + "`");
        // The script's statements are split on ";;;" rather than on single semicolons.
        db.runScript(Files.readString(new File(WEBAPP, "WEB-INF/conf/setup.sql").toPath()), ";;;");
        db.closeConnection();

        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("cbt-tomcat").toString());
        // Port 0 lets the OS choose a free port, which is read back once Tomcat has started.
        tomcat.setPort(0);
        // In embedded Tomcat 9, getConnector creates the default HTTP connector; without this call
        // the server would not listen.
        tomcat.getConnector();
        // a copy of the web app, since uploads and the sync write into it
        Path docBase = Files.createTempDirectory("cbt-webapp");
        try (Stream<Path> files = Files.walk(WEBAPP.toPath())) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Files.walk lists each directory before its contents, so the target directory
                // already exists when its files are copied.
                Path target = docBase.resolve(WEBAPP.toPath().relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        Context ctx = tomcat.addWebapp("", docBase.toString());
        WebResourceRoot resources = new StandardRoot(ctx);
        // Pre-resources are searched before the docBase, so classes from target/classes shadow any
        // stale copies under the copied WEB-INF/classes.
        resources.addPreResources(new DirResourceSet(resources, "/WEB-INF/classes", new File("target/classes").getAbsolutePath(), "/"));
        ctx.setResources(resources);
        tomcat.start();
        base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/";
    }

    /**
     * Each call opens a separate connection, which the caller must close.
     */
    static DbConnection db(String database) throws Exception {
        DbConnection db = new DbConnection(config.getProperty("DBHost"), config.getProperty("mysqlport"), database, "test");
        db.setUser(config.getProperty("DBUser"));
        db.setPassword(config.getProperty("DBPass"));
        return db;
    }

    static String sql(String query) throws Exception {
        DbConnection db = db(config.getProperty("DBName"));
        try {
            QueryResult rs = db.executeQuery(query);
            // Returns the first column of the first row, or null when the query returns no rows.
            return rs.next() ? rs.getString(1) : null;
        } finally {
            db.closeConnection();
        }
    }

    static void update(String query) throws Exception {
        DbConnection db = db(config.getProperty("DBName"));
        db.executeUpdate(query);
        db.closeConnection();
    }

    static String find(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        // The regex must have a capture group; returns group 1 of the first match, or null when
        // nothing matches.
        return m.find() ? m.group(1) : null;
    }

    /** One browser: its own cookies, so its own session. */
    static class Browser {
        /**
         * Each Browser has its own CookieManager, so two instances hold separate JSESSIONID
         * sessions.
         */
        final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

        HttpResponse<byte[]> send(String path, Map<String, String> form) throws Exception {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
            // A null form sends a GET; otherwise the fields go as an urlencoded POST, in map
            // order.
            if (form != null) {
                String body = form.entrySet().stream()
                        .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                        .collect(Collectors.joining("&"));
                request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body));
            }
            return client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        }

        String sessionId() {
            // Null until the server has set a JSESSIONID cookie for this client.
            return ((CookieManager) client.cookieHandler().get()).getCookieStore().getCookies().stream()
                    .filter(c -> c.getName().equals("JSESSIONID")).map(c -> c.getValue()).findFirst().orElse(null);
        }

        String get(String path) throws Exception {
            return new String(send(path, null).body(), StandardCharsets.UTF_8);
        }

        String post(String path, Map<String, String> form) throws Exception {
            return new String(send(path, form).body(), StandardCharsets.UTF_8);
        }

        /** Fills the sign-in form of /admin as a user does and sends it. */
        String signIn(String user, String password, String captcha) throws Exception {
            String page = get("admin");
            // The pattern must match the markup exactly, including the two spaces; the value is
            // Base64 text of field names separated by ";".
            String formdata = find("name=\"formdata\" type=\"hidden\"  value=\"([^\"]+)\"", page);
            String[] names = new String(Base64.getDecoder().decode(formdata), StandardCharsets.UTF_8).split(";");
            Map<String, String> form = new LinkedHashMap<>();
            form.put("formdata", formdata);
            form.put("Cpage", "");
            form.put("IgnoreSession", "1");
            // The first two decoded names are the fields that take the user and the password.
            form.put(names[0], user);
            form.put(names[1], password);
            // CAPTCHA is sent only when a value is given.
            if (captcha != null) {
                form.put("CAPTCHA", captcha);
            }
            return post("loginexec", form);
        }

        Browser signedIn() throws Exception {
            signIn("1", "admin", null);
            return this;
        }

        /** A form's fields with what utils_c.js adds to each one it posts: _noUI=1, LastUpdate and the page's csrf token. */
        Map<String, String> formOf(String... fields) throws Exception {
            Map<String, String> form = new LinkedHashMap<>();
            // Arguments alternate name and value, e.g. ("id","7","name","x") gives {id=7, name=x};
            // an odd count fails on the last name.
            for (int i = 0; i < fields.length; i += 2) {
                form.put(fields[i], fields[i + 1]);
            }
            form.put("_noUI", "1");
            // nanoTime makes LastUpdate differ on each call.
            form.put("LastUpdate", System.nanoTime() + "");
            // Fetches adminhome in this same session, so the token belongs to this Browser's
            // session; a missing token becomes null.
            String page = get("adminhome");
            form.put("csrftokenkey", find("csrftokenkey:'([^']*)'", page));
            form.put("csrftoken", find("csrftoken:'([^']*)'", page));
            return form;
        }

        /** Posts a form as utils_c.js does: its fields, rpMode (5 unless given), _noUI=1 and the page's csrf token. */
        String save(String path, String... fields) throws Exception {
            Map<String, String> form = formOf(fields);
            // putIfAbsent keeps an rpMode the caller passed among the fields.
            form.putIfAbsent("rpMode", "5");
            return post(path, form);
        }

        /** Posts a form with a file as utils_c.js does (FormData). */
        String upload(String path, String fileField, String fileName, byte[] file, String... fields) throws Exception {
            // Using nanoTime gives each request its own boundary.
            String boundary = "----cbt" + System.nanoTime();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (Map.Entry<String, String> field : formOf(fields).entrySet()) {
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n" + field.getValue() + "\r\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
            // The file part comes last, after every formOf field, including the csrf token.
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileName + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(file);
            // The closing delimiter ends with "--", as multipart requires.
            body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            return client.send(HttpRequest.newBuilder(URI.create(base + path))
                    .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString()).body();
        }
    }
}
