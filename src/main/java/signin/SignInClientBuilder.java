/*
 * Creates the sign-in API client from the context, looper, client configuration and connection
 * callbacks when the API framework asks for one. buildClient casts its options to SignInOptions,
 * so another type fails with ClassCastException, while null passes the cast.
 */
package signin;

import android.content.Context;
import android.os.Looper;

import api.ApiClient;
import api.ApiSpec;
import common.ClientConfig;

final class SignInClientBuilder extends ApiSpec.ClientBuilder {
    SignInClientBuilder() {
    }

    @Override
    public final ApiSpec.Client buildClient(
            Context context,
            Looper looper,
            ClientConfig config,
            Object options,
            ApiClient.ConnectionCallbacks callbacks,
            ApiClient.ConnectionFailedListener failedListener) {
        SignInOptions signInOptions = (SignInOptions) options;
        return new com.google.android.gms.signin.internal.a_2(context, looper, true, config,
                com.google.android.gms.signin.internal.a_2.k0(config), callbacks, failedListener);
    }
}
