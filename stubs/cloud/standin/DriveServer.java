/*
 * Stand-in for the Google Drive API v3 server (www.googleapis.com/drive/v3 and /upload/drive/v3),
 * which can't be had here. The Drive client reaches it through its HttpTransport
 * (GoogleDriveCloudService.transport). It keeps each file's metadata and content on this machine's
 * disk, under a folder of the app's files dir, and answers in the API's wire format only the calls
 * the app makes: files.list (the app's queries, spaces drive / appDataFolder), files.get (metadata
 * or alt=media), files.create and files.update (metadata, or a resumable media upload). Any bearer
 * token counts as the signed-in account's.
 */
package cloud.standin;

import android.content.Context;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public class DriveServer extends HttpTransport {
    private static final List<String> DEFAULT_FIELDS = Arrays.asList("kind", "id", "name", "mimeType");
    private final File root;
    // Resumable uploads under way: upload id -> the file's metadata (with "id" when it updates one)
    private final Map<String, JSONObject> uploads = new HashMap<>();

    public DriveServer(Context context) {
        root = new File(context.getFilesDir(), "cloud-standin/gdrive");
        root.mkdirs();
    }

    /** The stored metadata of every file, trashed ones included. */
    public List<JSONObject> files() throws IOException {
        List<JSONObject> files = new ArrayList<>();
        for (File file : root.listFiles()) {
            if (file.getName().endsWith(".json")) {
                files.add((JSONObject) JSONValue.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
            }
        }
        return files;
    }

    /** The content of a file. */
    public File content(String id) {
        return new File(root, id);
    }

    @Override
    public boolean supportsMethod(String method) {
        return true;
    }

    @Override
    protected LowLevelHttpRequest buildRequest(final String method, final String url) {
        final Map<String, String> headers = new HashMap<>();
        return new LowLevelHttpRequest() {
            @Override
            public void addHeader(String name, String value) {
                headers.put(name.toLowerCase(Locale.ROOT), value);
            }

            @Override
            public LowLevelHttpResponse execute() throws IOException {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                if (getStreamingContent() != null) {
                    getStreamingContent().writeTo(body);
                }
                InputStream in = new ByteArrayInputStream(body.toByteArray());
                if ("gzip".equals(getContentEncoding())) {
                    in = new GZIPInputStream(in);
                }
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    content.write(buffer, 0, n);
                }
                return answer(method, new GenericUrl(url), headers, content.toByteArray());
            }
        };
    }

    private synchronized LowLevelHttpResponse answer(String method, GenericUrl url, Map<String, String> headers,
                                                     byte[] body) throws IOException {
        String auth = headers.get("authorization");
        if (auth == null || !auth.startsWith("Bearer ")) {
            return error(401, "Request is missing required authentication credential.");
        }
        String uploadId = (String) url.getFirst("upload_id");
        if (uploadId != null) {
            return receiveMedia(uploadId, headers.get("content-range"), body);
        }
        List<String> path = url.getPathParts();
        String id = path.get(path.size() - 1).equals("files") ? null : path.get(path.size() - 1);
        JSONObject request = body.length == 0 ? new JSONObject() : (JSONObject) JSONValue.parse(new String(body, StandardCharsets.UTF_8));
        if (id != null && !new File(root, id + ".json").exists()) {
            return error(404, "File not found: " + id + ".");
        }
        if ("resumable".equals(url.getFirst("uploadType"))) {
            if (id != null) {
                request.put("id", id);
            }
            String upload = UUID.randomUUID().toString();
            uploads.put(upload, request);
            GenericUrl location = new GenericUrl(url.build());
            location.set("upload_id", upload);
            return respond(200, "text/plain", new byte[0], "Location", location.build());
        }
        String fields = (String) url.getFirst("fields");
        if (method.equals("GET") && id == null) {
            return list((String) url.getFirst("q"), (String) url.getFirst("spaces"), fields);
        } else if (method.equals("GET") && "media".equals(url.getFirst("alt"))) {
            return respond(200, "application/octet-stream", Files.readAllBytes(content(id).toPath()));
        } else if (method.equals("GET")) {
            return json(200, select(read(id), fields));
        } else if (method.equals("POST")) {
            return json(200, select(create(request), fields));
        } else {
            return json(200, select(update(id, request), fields));
        }
    }

    private LowLevelHttpResponse receiveMedia(String uploadId, String range, byte[] body) throws IOException {
        JSONObject metadata = uploads.get(uploadId);
        // "bytes 0-99/100", "bytes 0-99/*" (length not known yet) or "bytes */0"
        String total = range.substring(range.indexOf('/') + 1);
        File part = new File(root, uploadId + ".part");
        try (FileOutputStream out = new FileOutputStream(part, true)) {
            out.write(body);
        }
        if (total.equals("*") || part.length() < Long.parseLong(total)) {
            return respond(308, "text/plain", new byte[0], "Range", "bytes=0-" + (part.length() - 1));
        }
        uploads.remove(uploadId);
        String id = (String) metadata.remove("id");
        JSONObject file = id == null ? create(metadata) : update(id, metadata);
        id = (String) file.get("id");
        content(id).delete();
        part.renameTo(content(id));
        file.put("size", String.valueOf(content(id).length()));
        save(file);
        return json(200, select(file, null));
    }

    private LowLevelHttpResponse list(String q, String spaces, String fields) throws IOException {
        boolean appData = "appDataFolder".equals(spaces);
        JSONArray found = new JSONArray();
        for (JSONObject file : files()) {
            if (((List<?>) file.get("parents")).contains("appDataFolder") == appData && (q == null || matches(file, q))) {
                found.add(select(file, fields == null || !fields.contains("files(") ? null
                        : fields.substring(fields.indexOf("files(") + 6, fields.indexOf(')', fields.indexOf("files(")))));
            }
        }
        JSONObject result = new JSONObject();
        result.put("kind", "drive#fileList");
        result.put("incompleteSearch", false);
        result.put("files", found);
        return json(200, result);
    }

    // The app's queries: clauses joined by "and", each "field = 'value'", "field contains 'value'",
    // "trashed=false" or "'id' in parents"
    private static boolean matches(JSONObject file, String q) {
        List<String> tokens = new ArrayList<>();
        for (int i = 0; i < q.length(); ) {
            char c = q.charAt(i);
            if (c == ' ') {
                i++;
            } else if (c == '\'') {
                StringBuilder value = new StringBuilder("'");
                for (i++; q.charAt(i) != '\''; i++) {
                    if (q.charAt(i) == '\\') {
                        i++;
                    }
                    value.append(q.charAt(i));
                }
                tokens.add(value.toString());
                i++;
            } else if (c == '=') {
                tokens.add("=");
                i++;
            } else {
                int end = i;
                while (end < q.length() && Character.isLetter(q.charAt(end))) {
                    end++;
                }
                tokens.add(q.substring(i, end));
                i = end;
            }
        }
        for (int i = 0; i + 2 < tokens.size(); i += 4) {
            String left = tokens.get(i);
            String op = tokens.get(i + 1);
            String right = tokens.get(i + 2).replaceFirst("^'", "");
            boolean ok;
            if (op.equals("in")) {
                ok = ((List<?>) file.get("parents")).contains(left.substring(1));
            } else {
                String value = String.valueOf(file.get(left));
                ok = op.equals("contains") ? value.contains(right) : value.equals(right);
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private JSONObject create(JSONObject request) throws IOException {
        JSONObject file = new JSONObject();
        file.put("kind", "drive#file");
        file.put("id", UUID.randomUUID().toString().replace("-", ""));
        file.put("name", "Untitled");
        file.put("mimeType", "application/octet-stream");
        JSONArray parents = new JSONArray();
        parents.add("root");
        file.put("parents", parents);
        file.put("trashed", false);
        file.put("properties", new JSONObject());
        file.putAll(request);
        save(file);
        return file;
    }

    private JSONObject update(String id, JSONObject request) throws IOException {
        JSONObject file = read(id);
        for (Object key : request.keySet()) {
            if (key.equals("properties")) {
                ((JSONObject) file.get("properties")).putAll((Map<?, ?>) request.get(key));
            } else {
                file.put(key, request.get(key));
            }
        }
        save(file);
        return file;
    }

    private JSONObject read(String id) throws IOException {
        return (JSONObject) JSONValue.parse(new String(Files.readAllBytes(new File(root, id + ".json").toPath()), StandardCharsets.UTF_8));
    }

    private void save(JSONObject file) throws IOException {
        Files.write(new File(root, file.get("id") + ".json").toPath(), file.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    // The fields asked for, e.g. "id, name"; without a fields parameter Drive gives kind, id, name, mimeType
    private static JSONObject select(JSONObject file, String fields) {
        Set<String> wanted = new HashSet<>(DEFAULT_FIELDS);
        if (fields != null) {
            wanted.clear();
            for (String field : fields.split(",")) {
                wanted.add(field.trim());
            }
        }
        JSONObject result = new JSONObject();
        for (Object key : file.keySet()) {
            if (wanted.contains(key)) {
                result.put(key, file.get(key));
            }
        }
        return result;
    }

    private static LowLevelHttpResponse error(int code, String message) {
        return respond(code, "application/json; charset=UTF-8", ("{\"error\":{\"code\":" + code + ",\"message\":\""
                + message + "\",\"errors\":[{\"domain\":\"global\",\"reason\":\"" + (code == 404 ? "notFound" : "required")
                + "\",\"message\":\"" + message + "\"}]}}").getBytes(StandardCharsets.UTF_8));
    }

    private static LowLevelHttpResponse json(int code, JSONObject body) {
        return respond(code, "application/json; charset=UTF-8", body.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static LowLevelHttpResponse respond(final int code, final String type, final byte[] content, final String... headers) {
        return new LowLevelHttpResponse() {
            @Override
            public InputStream getContent() {
                return new ByteArrayInputStream(content);
            }

            @Override
            public String getContentEncoding() {
                return null;
            }

            @Override
            public long getContentLength() {
                return content.length;
            }

            @Override
            public String getContentType() {
                return type;
            }

            @Override
            public String getStatusLine() {
                return "HTTP/1.1 " + code;
            }

            @Override
            public int getStatusCode() {
                return code;
            }

            @Override
            public String getReasonPhrase() {
                return null;
            }

            @Override
            public int getHeaderCount() {
                return headers.length / 2;
            }

            @Override
            public String getHeaderName(int index) {
                return headers[2 * index];
            }

            @Override
            public String getHeaderValue(int index) {
                return headers[2 * index + 1];
            }
        };
    }
}
