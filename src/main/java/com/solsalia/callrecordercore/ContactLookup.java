package com.solsalia.callrecordercore;

/**
 * Looks up a phone number, answering with a RecordSettings login result.
 */
public interface ContactLookup {
   RecordSettings.LoginResult lookup(String phoneNum);
}
