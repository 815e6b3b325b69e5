package com.solsalia.callrecordercore;

/**
 * Looks up a phone number, answering with a LoginHelper result.
 */
public interface ContactLookup {
   LoginHelper.LoginResult lookup(String phoneNum);
}
