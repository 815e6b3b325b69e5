/*
 * Binder client for the Play services credentials service, built on GmsClient. The constructor
 * starts from the given options, or the defaults when none are given. It sets the scopes from
 * CredentialScopes and keeps the result. GmsClient starts the service with the start action shown
 * and sends these options as extra request arguments. It then turns the returned binder into a
 * CredentialsServiceProxy.
 */
package app.credentials;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.internal.GmsClient;

public final class CredentialsClient extends GmsClient {
    public CredentialsClient(Context context, Looper looper, settings.ClientConfig credentials, auth.AuthConfig.CredentialsOptions options, api.ApiClient.ConnectionCallbacks connectedListener, api.ApiClient.ConnectionFailedListener connectionFailedListener) {
        super(context, looper, 68, credentials, connectedListener, connectionFailedListener);
        auth.AuthConfig.CredentialsOptions baseOptions;
        // A null argument is allowed and selects the DEFAULT options.
        if (options == null) {
            baseOptions = auth.AuthConfig.CredentialsOptions.DEFAULT;
        } else {
            baseOptions = options;
        }
        // New options are built from the base with the scopes replaced, so the scope list always
        // comes from CredentialScopes whatever the caller set.
        auth.AuthConfig.CredentialsOptions.Builder builder = new auth.AuthConfig.CredentialsOptions.Builder(baseOptions);
        builder.setScopes(CredentialScopes.get());
        this.clientSettings = new auth.AuthConfig.CredentialsOptions(builder);
    }

    @Override
    protected final String getServiceDescriptor() {
        return "com.google.android.gms.auth.api.credentials.internal.ICredentialsService";
    }

    @Override
    public final int getMinApkVersion() {
        return 12800000;
    }

    @Override
    protected final IInterface createServiceInterface(IBinder binder) {
        CredentialsServiceProxy remoteInterface;
        // A null binder gives a null interface instead of a proxy.
        if (binder == null) {
            remoteInterface = null;
        } else {
            IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.gms.auth.api.credentials.internal.ICredentialsService");
            // When the service runs in the same process, queryLocalInterface returns the existing
            // object and it is used directly; otherwise a proxy wraps the binder.
            if (queryLocalInterface instanceof CredentialsServiceProxy) {
                remoteInterface = (CredentialsServiceProxy) queryLocalInterface;
            } else {
                remoteInterface = new CredentialsServiceProxy(binder);
            }
        }
        return remoteInterface;
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.auth.api.credentials.service.START";
    }

    @Override
    protected final Bundle getGetServiceRequestExtraArgs() {
        return this.clientSettings.toBundle();
    }

    /**
     * Set once in the constructor and turned into a Bundle for each service request.
     */
    private final auth.AuthConfig.CredentialsOptions clientSettings;
}
