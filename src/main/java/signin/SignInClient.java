/*
 * Sign-in API client contract that adds disconnection and delivery of a SignInResult.
 */
package signin;

import api.ApiSpec;
import results.SignInResult;

public interface SignInClient extends ApiSpec.Client {
    void disconnect();

    void deliverResult(SignInResult result);
}
