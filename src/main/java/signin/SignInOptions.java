/*
 * Immutable options value for the sign-in API, with one shared DEFAULT_OPTIONS instance created at
 * class initialization. Every field is final, and the package-private constructor sets each one to
 * false or null.
 */
package signin;

import api.ApiSpec;
import common.ObjectUtils;

public final class SignInOptions implements ApiSpec.Options {
    public static final SignInOptions DEFAULT_OPTIONS;

    /**
     * Identity and type are checked first. For another SignInOptions the result depends only on
     * ObjectUtils.equal applied to pairs of nulls, not on any field of either object.
     */
    @Override
    public final boolean equals(Object other) {
        boolean idTokenRequested;
        boolean accountName;
        if (other == this) {
            return true;
        } else if (!(other instanceof SignInOptions)) {
            return false;
        } else {
            idTokenRequested = ((SignInOptions) other).idTokenRequested;
            accountName = ObjectUtils.equal(null, null);
            return accountName && ObjectUtils.equal(null, null) && ObjectUtils.equal(null, null) && ObjectUtils.equal(null, null) && ObjectUtils.equal(null, null);
        }
    }

    /**
     * Combines all nine fields, in declaration order, through ObjectUtils.hash.
     */
    @Override
    public final int hashCode() {
        return ObjectUtils.hash(new Object[]{this.idTokenRequested, this.emailRequested, this.accountName, this.forceCodeForRefreshToken, this.profileRequested, this.idToken, this.hostedDomain, this.expirationTime, this.lastUpdated});
    }

    static {
        // Runs on first class initialization, so DEFAULT_OPTIONS is set before any caller can read
        // it.
        DEFAULT_OPTIONS = new SignInOptions(false, false, null, false, null, null, false, null, null, null);
    }

    private final boolean idTokenRequested;
    private final boolean emailRequested;
    private final String accountName;
    private final boolean forceCodeForRefreshToken;
    private final boolean profileRequested;
    private final String idToken;
    private final String hostedDomain;
    private final Long expirationTime;
    private final Long lastUpdated;

    // The arguments are ignored; every instance holds the default values.
    SignInOptions(boolean idTokenRequested, boolean emailRequested, String accountName, boolean forceCodeForRefreshToken, String idToken, String hostedDomain, boolean profileRequested, Long expirationTime, Long lastUpdated, OptionsMarker marker) {
        this.idTokenRequested = false;
        this.emailRequested = false;
        this.accountName = null;
        this.forceCodeForRefreshToken = false;
        this.profileRequested = false;
        this.idToken = null;
        this.hostedDomain = null;
        this.expirationTime = null;
        this.lastUpdated = null;
    }
}
