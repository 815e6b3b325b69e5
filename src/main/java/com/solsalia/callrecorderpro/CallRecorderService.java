package com.solsalia.callrecorderpro;

/**
 * The call recording service of the pro flavour, as ProBuildConfig.getServiceClass names it. Its
 * body is the core CallRecorderService.
 */
public class CallRecorderService extends com.solsalia.callrecordercore.CallRecorderService {
}
