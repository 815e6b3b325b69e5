package app.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Holds the shared Dropbox client.
 */
public class RecorderClient {

    private static DbxClientV2 client;
    /**
     * Set only by storeConfig, and stays null when the client came from init or initNamed.
     */
    private static DbxCredential cachedConfig;
    /**
     * Transport of every client built here; null means OkHttp. Set only to point the SDK at a
     * Dropbox stand-in on this machine.
     */
    public static HttpRequestor httpRequestor;

    /**
     * Returns the previously initialized {@link DbxClientV2} instance.
     *
     * @return A DbxClientV2 instance.
     * @throws IllegalStateException If no client was initialized before. Use {@link #init(String)}
     *                               to initialize.
     */
    public static DbxClientV2 getClient() {
        if (client != null) return client;
        throw new IllegalStateException("Client not initialized.");
    }

    public static DbxRequestConfig createConfig() {
        // "callrecorder-v2" is the client identifier sent with every request.
        DbxRequestConfig config = DbxRequestConfig.newBuilder("callrecorder-v2")
                .withHttpRequestor(httpRequestor != null ? httpRequestor : new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                .build();
        return config;

    }

    /**
     * Creates the client from an access token if none exists yet.
     *
     * @param UserAccessToken Access token for the client.
     */
    public static void init(
            String UserAccessToken) {
        // Does nothing once any client exists, even one built from another token. initNamed always
        // replaces it.
        if (client == null) {

            RecorderClient.initNamed(UserAccessToken);
        }
    }

    public static void initWithConfig(DbxCredential dropboxCredential) {
        // Like init, this only stores a credential when no client exists yet.
        if (client == null) {
            RecorderClient.storeConfig(dropboxCredential);
        }
    }

    /**
     * Creates the client from an access token with the default config.
     *
     * @param UserAccessToken Access token for the client.
     */
    public static void initNamed(
            String UserAccessToken) {
        DbxRequestConfig config = createConfig();
        client = new DbxClientV2(config, UserAccessToken);
    }

    public static void storeConfig(DbxCredential dropboxCredential) {
        // The copy keeps the access token, refresh token and app key, but sets the expiry to -1L.
        DbxCredential credential = new DbxCredential(dropboxCredential.getAccessToken(), -1L, dropboxCredential.getRefreshToken(), dropboxCredential.getAppKey());

        DbxRequestConfig config = createConfig();
        cachedConfig=credential;
        client = new DbxClientV2(config, cachedConfig);
    }

    public static DbxCredential getConfig() {
        return cachedConfig;
    }

    /**
     * Drops the client and its credential, so the next session is built for whichever account is
     * linked then.
     */
    public static void clear() {
        client = null;
        cachedConfig = null;
    }


}
