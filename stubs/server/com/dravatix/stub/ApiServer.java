/*
 * Stand-in for the app's API server (DEF_REQUEST_URL and DEF_LOGIN_REQUEST_URL). A small HTTP
 * server on a loopback port chosen at start, working from the catalogue in stubs/catalogue: it
 * issues uaids, pages the issue list, serves covers, previews and content zips built from the
 * page files, answers patch info from the content versions, and records publish requests and push
 * registrations.
 */
package com.dravatix.stub;

import com.dravatix.library.DEFINE;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class ApiServer {

    private final File catalogue;
    private final JSONObject data;
    private final HttpServer server;
    private final AtomicInteger uaids = new AtomicInteger();
    /** The issue ids whose publishing was requested and granted. */
    public final List<String> published = Collections.synchronizedList(new ArrayList<String>());
    /** The paths of the files fetched, in order. */
    public final List<String> fetched = Collections.synchronizedList(new ArrayList<String>());
    /** While set, a content download waits for a permit before sending each half of its bytes. */
    public volatile Semaphore contentGate;
    /** While set, each API request waits up to five seconds for a permit before it is answered. */
    public volatile Semaphore answerGate;
    /** The push registration ids the app has told of and not taken back. */
    public final Set<String> registrations = Collections.synchronizedSet(new LinkedHashSet<String>());

    public ApiServer(File catalogue) throws Exception {
        this.catalogue = catalogue;
        data = new JSONObject(new String(Files.readAllBytes(new File(catalogue, "issues.json").toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on the project's catalogue and points the app's request urls at this server. */
    public static ApiServer startForApp() throws Exception {
        ApiServer server = new ApiServer(new File("stubs/catalogue"));
        DEFINE.DEF_REQUEST_URL = server.base() + "/Library/RequestListener";
        DEFINE.DEF_LOGIN_REQUEST_URL = server.base() + "/Pretest/RequestListener";
        return server;
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The catalogue entry of an issue, which tests may change like the publisher would. */
    public synchronized JSONObject issue(String issueId) {
        JSONArray issues = data.optJSONArray("issues");
        for (int i = 0; i < issues.length(); i++) {
            if (issues.optJSONObject(i).optString("issue_id").equals(issueId)) {
                return issues.optJSONObject(i);
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(exchange.getRequestMethod())) {
                send(exchange, 200, answer(exchange).toString().getBytes(StandardCharsets.UTF_8), "application/json");
            } else if (path.startsWith("/covers/")) {
                fetched.add(path);
                File file = new File(catalogue, path.substring(1));
                if (file.isFile()) {
                    send(exchange, 200, Files.readAllBytes(file.toPath()), "image/png");
                } else {
                    send(exchange, 404, new byte[0], "text/plain");
                }
            } else if (path.startsWith("/content/") || path.startsWith("/patch/")) {
                String issueId = path.substring(path.lastIndexOf('/') + 1).replace(".zip", "");
                JSONObject issue = issue(issueId);
                if (issue == null) {
                    send(exchange, 404, new byte[0], "text/plain");
                    return;
                }
                String version = issue.optString("version");
                byte[] zip = path.startsWith("/patch/") ? zip(new File(catalogue, "pages/" + issueId + "/" + version))
                        : content(issueId, version);
                int from = 0;
                String query = exchange.getRequestURI().getQuery();
                if (query != null && query.startsWith("from=")) {
                    from = Integer.parseInt(query.substring(5));
                }
                if (from > zip.length) {
                    from = 0;
                }
                exchange.getResponseHeaders().add("X-Content-Version", version);
                exchange.getResponseHeaders().add("X-Content-From", String.valueOf(from));
                fetched.add(path + "?from=" + from);
                Semaphore gate = contentGate;
                if (gate == null) {
                    send(exchange, 200, Arrays.copyOfRange(zip, from, zip.length), "application/zip");
                    return;
                }
                exchange.sendResponseHeaders(200, zip.length - from);
                try (OutputStream os = exchange.getResponseBody()) {
                    int half = from + (zip.length - from) / 2;
                    gate.acquire();
                    os.write(zip, from, half - from);
                    os.flush();
                    gate.acquire();
                    os.write(zip, half, zip.length - half);
                }
            } else {
                send(exchange, 404, new byte[0], "text/plain");
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private static String field(Document request, String name) {
        Node node = request.getElementsByTagName(name).item(0);
        return node == null ? "" : node.getTextContent();
    }

    private synchronized JSONObject answer(HttpExchange exchange) throws Exception {
        Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody());
        JSONObject answer = new JSONObject().put("result", "OK");
        String issueId = field(request, "issue_id");
        Semaphore gate = answerGate;
        if (gate != null) {
            gate.tryAcquire(5, TimeUnit.SECONDS);
        }
        switch (field(request, "command")) {
            case "RequestUAID":
                return answer.put("uaid", "U" + String.format("%08d", uaids.incrementAndGet()) + "-" + field(request, "device_type"));
            case "RequestAppInfo":
                return answer.put("newest_version", data.optString("newest_version"));
            case "RequestIssueList":
                return answer.put("issues", page(Integer.parseInt(field(request, "page"))));
            case "RequestPatchInfo": {
                JSONObject issue = issue(issueId);
                if (issue == null) {
                    break;
                }
                return answer.put("version", issue.optString("version"))
                        .put("patch_url", base() + "/patch/" + issueId + ".zip")
                        .put("download_url", base() + "/content/" + issueId + ".zip");
            }
            case "RequestPublish": {
                JSONObject issue = issue(issueId);
                if (issue == null || !"CF".equals(issue.optString("status"))) {
                    break;
                }
                issue.put("status", "OK");
                published.add(issueId);
                return answer;
            }
            case "RegisterPush":
                registrations.add(field(request, "registration_id"));
                return answer;
            case "UnregisterPush":
                registrations.remove(field(request, "registration_id"));
                return answer;
            default:
                break;
        }
        return new JSONObject().put("result", "FAIL");
    }

    /** Page `page` (from 1) of the issues, newest first, with their urls on this server. */
    private JSONArray page(int page) throws Exception {
        JSONArray issues = data.optJSONArray("issues");
        List<JSONObject> sorted = new ArrayList<JSONObject>();
        for (int i = 0; i < issues.length(); i++) {
            sorted.add(issues.optJSONObject(i));
        }
        sorted.sort((a, b) -> b.optString("release_date").compareTo(a.optString("release_date")));
        int size = data.optInt("page_size");
        JSONArray result = new JSONArray();
        for (int i = (page - 1) * size; i >= 0 && i < Math.min(page * size, sorted.size()); i++) {
            JSONObject issue = sorted.get(i);
            String id = issue.optString("issue_id");
            String[] viewer = issue.optString("viewer").split("\\.");
            result.put(new JSONObject()
                    .put("issue_id", id)
                    .put("issue_name", issue.optString("issue_name"))
                    .put("issue_desc", issue.optString("issue_desc"))
                    .put("release_date", issue.optString("release_date"))
                    .put("charged_item", issue.optString("charged_item"))
                    .put("event_badge", issue.optString("event_badge"))
                    .put("status", issue.optString("status"))
                    .put("large_cover_url", base() + "/covers/" + id + "_l.png")
                    .put("small_cover_url", base() + "/covers/" + id + "_s.png")
                    .put("preview_url1", base() + "/covers/" + id + "_p1.png")
                    .put("preview_url2", base() + "/covers/" + id + "_p2.png")
                    .put("preview_url3", base() + "/covers/" + id + "_p3.png")
                    .put("content_url", base() + "/content/" + id + ".zip")
                    .put("viewer_major", viewer[0])
                    .put("viewer_minor", viewer[1]));
        }
        return result;
    }

    /** The issue's pages at a version: its page files, with those of the version's folder over them. */
    private byte[] content(String issueId, String version) throws IOException {
        File pages = new File(catalogue, "pages/" + issueId);
        List<File> files = new ArrayList<File>();
        File[] base = pages.listFiles(File::isFile);
        files.addAll(Arrays.asList(base == null ? new File[0] : base));
        File[] patched = new File(pages, version).listFiles(File::isFile);
        for (File file : patched == null ? new File[0] : patched) {
            files.removeIf(f -> f.getName().equals(file.getName()));
            files.add(file);
        }
        return zip(files);
    }

    private static byte[] zip(File folder) throws IOException {
        File[] files = folder.listFiles(File::isFile);
        return zip(Arrays.asList(files == null ? new File[0] : files));
    }

    /** A zip of the files by name; the same files always give the same bytes, so downloads can continue. */
    private static byte[] zip(List<File> files) throws IOException {
        files = new ArrayList<File>(files);
        files.sort((a, b) -> a.getName().compareTo(b.getName()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (File file : files) {
                ZipEntry entry = new ZipEntry(file.getName());
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }
}
