/*
 * Client builder that never returns a client. buildClient casts options to InternalOptions, reads
 * the static field M, then executes throw null, which the language turns into a
 * NullPointerException.
 */
package signin;

import android.content.Context;
import android.os.Looper;

import api.ApiClient;
import api.ApiSpec;
import common.ClientConfig;

final class UnsupportedClientBuilder extends ApiSpec.ClientBuilder {
    UnsupportedClientBuilder() {
    }

    @Override
    public final ApiSpec.Client buildClient(
            Context context,
            Looper looper,
            ClientConfig config,
            Object options,
            ApiClient.ConnectionCallbacks callbacks,
            ApiClient.ConnectionFailedListener failedListener) {
        InternalOptions internalOptions = (InternalOptions) options;
        int ignored = com.google.android.gms.signin.internal.a_2.M;
        throw null;
    }
}
