package com.solsalia.audioservice;

import app.playerapi.CallInfo;

/**
 * Supplies the recorder with the details of the current call.
 */
interface RecorderServiceApi {

    /**
     * @return - The details of the current call.
     * Will return null if there is no such call.
     */
    CallInfo getAudioInfo();
}
