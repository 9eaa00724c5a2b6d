package schoolims;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * Stand-in for the SchoolIMS server's CBT sync page (webportal_cbtsync.jsp), which cannot be had here.
 * It answers on this machine only: _t=0 with OK for its own key, and _t=1 with a zip of the SQL
 * file it was given, as cbtupdate_sqls.sql, protected with the password getServerSync derives
 * from the key. Any other key gets DENIED.
 *
 * Run: java -cp "WEB-INF/classes:WEB-INF/lib/*" schoolims.SyncServer PORT KEY SQLFILE
 */
public class SyncServer {

    public static HttpServer start(int port, String key, Path sqlFile) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/webportal_cbtsync.jsp", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            byte[] body;
            try {
                body = !key.equals(query.get("key")) ? "DENIED".getBytes()
                        : "0".equals(query.get("_t")) ? "OK".getBytes() : zip(key, sqlFile);
            } catch (Exception e) {
                body = ("ERROR " + e.getMessage()).getBytes();
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    static byte[] zip(String key, Path sqlFile) throws Exception {
        Path dir = Files.createTempDirectory("cbtsync");
        File sql = Files.copy(sqlFile, dir.resolve("cbtupdate_sqls.sql")).toFile();
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
        parameters.setPassword(key.substring(10) + "CBT-SYNC");
        File zip = dir.resolve("sync.zip").toFile();
        new ZipFile(zip).addFile(sql, parameters);
        byte[] bytes = Files.readAllBytes(zip.toPath());
        sql.delete();
        zip.delete();
        dir.toFile().delete();
        return bytes;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], Path.of(args[2]));
        System.out.println("SchoolIMS sync stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
