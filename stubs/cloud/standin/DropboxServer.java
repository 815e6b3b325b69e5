/*
 * Stand-in for the Dropbox API v2 servers (api.dropboxapi.com, content.dropboxapi.com), which can't
 * be had here. The Dropbox SDK reaches it through its HttpRequestor (RecorderClient.httpRequestor).
 * It keeps the files on this machine's disk, under a folder of the app's files dir, and answers in
 * the API's wire format only the calls the app makes: files/upload, download, delete, create_folder,
 * list_folder and the oauth2/token refresh. Any bearer token counts as the linked account's.
 */
package cloud.standin;

import android.content.Context;

import com.dropbox.core.http.HttpRequestor;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class DropboxServer extends HttpRequestor {
    private final File root;

    public DropboxServer(Context context) {
        root = new File(context.getFilesDir(), "cloud-standin/dropbox");
    }

    /** Where the file at a Dropbox path is kept: paths match without regard to case, as on Dropbox. */
    public File file(String path) {
        return new File(root, path.toLowerCase(Locale.ROOT));
    }

    @Override
    public Response doGet(String url, Iterable<Header> headers) throws IOException {
        return startPost(url, headers).finish();
    }

    @Override
    public Uploader startPut(String url, Iterable<Header> headers) {
        return startPost(url, headers);
    }

    @Override
    public Uploader startPost(final String url, final Iterable<Header> headers) {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        return new Uploader() {
            @Override
            public OutputStream getBody() {
                return body;
            }

            @Override
            public void close() {
            }

            @Override
            public void abort() {
            }

            @Override
            public Response finish() throws IOException {
                return answer(URI.create(url).getPath(), headers, body.toByteArray());
            }
        };
    }

    private Response answer(String endpoint, Iterable<Header> headers, byte[] body) throws IOException {
        String arg = null;
        String auth = "";
        for (Header header : headers) {
            if (header.getKey().equalsIgnoreCase("Dropbox-API-Arg")) {
                arg = header.getValue();
            } else if (header.getKey().equalsIgnoreCase("Authorization")) {
                auth = header.getValue();
            }
        }
        if (endpoint.equals("/oauth2/token")) {
            return json(200, "{\"access_token\":\"sl." + UUID.randomUUID() + "\",\"token_type\":\"bearer\",\"expires_in\":14400}");
        }
        if (!auth.startsWith("Bearer ")) {
            return json(401, "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}");
        }
        JSONObject params = (JSONObject) JSONValue.parse(arg != null ? arg : new String(body, StandardCharsets.UTF_8));
        String path = (String) params.get("path");
        File file = file(path);
        switch (endpoint) {
            case "/2/files/upload":
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(body);
                }
                return json(200, metadata(path, file, false).toJSONString());
            case "/2/files/download":
                if (!file.isFile()) {
                    return error("path", "{\".tag\":\"not_found\"}");
                }
                Map<String, List<String>> result = new HashMap<>();
                result.put("Dropbox-API-Result", Collections.singletonList(metadata(path, file, false).toJSONString()));
                result.put("Content-Type", Collections.singletonList("application/octet-stream"));
                return new Response(200, new ByteArrayInputStream(Files.readAllBytes(file.toPath())), result);
            case "/2/files/delete":
                if (!file.exists()) {
                    return error("path_lookup", "{\".tag\":\"not_found\"}");
                }
                JSONObject deleted = metadata(path, file, true);
                delete(file);
                return json(200, deleted.toJSONString());
            case "/2/files/create_folder":
                if (file.exists()) {
                    return error("path", "{\".tag\":\"conflict\",\"conflict\":{\".tag\":\"folder\"}}");
                }
                file.mkdirs();
                JSONObject folder = metadata(path, file, false);
                return json(200, folder.toJSONString());
            case "/2/files/list_folder":
                if (!file.isDirectory()) {
                    return error("path", "{\".tag\":\"not_found\"}");
                }
                JSONArray entries = new JSONArray();
                for (File child : file.listFiles()) {
                    entries.add(metadata(path + "/" + child.getName(), child, true));
                }
                JSONObject listing = new JSONObject();
                listing.put("entries", entries);
                listing.put("cursor", "cursor-" + UUID.randomUUID());
                listing.put("has_more", false);
                return json(200, listing.toJSONString());
            default:
                return json(400, "{\"error_summary\":\"unknown endpoint " + endpoint + "\"}");
        }
    }

    private static JSONObject metadata(String path, File file, boolean tagged) {
        JSONObject meta = new JSONObject();
        if (tagged) {
            meta.put(".tag", file.isDirectory() ? "folder" : "file");
        }
        meta.put("name", path.substring(path.lastIndexOf('/') + 1));
        meta.put("id", "id:" + Integer.toHexString(path.toLowerCase(Locale.ROOT).hashCode()));
        meta.put("path_lower", path.toLowerCase(Locale.ROOT));
        meta.put("path_display", path);
        if (file.isFile()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String time = format.format(new Date(file.lastModified()));
            meta.put("client_modified", time);
            meta.put("server_modified", time);
            meta.put("rev", String.format("%09x", file.lastModified()));
            meta.put("size", file.length());
        }
        return meta;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    // A route error (HTTP 409): {"error": {".tag": tag, tag: reason}}
    private static Response error(String tag, String reason) {
        return json(409, "{\"error_summary\":\"" + tag + "/\",\"error\":{\".tag\":\"" + tag + "\",\"" + tag + "\":" + reason + "}}");
    }

    private static Response json(int status, String text) {
        return new Response(status, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)),
                Collections.singletonMap("Content-Type", Collections.singletonList("application/json")));
    }
}
