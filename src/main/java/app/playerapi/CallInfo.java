package app.playerapi;

import java.io.Serializable;

/**
 * The call a recording belongs to; passed to the media service as the "call" extra.
 */
public interface CallInfo extends Serializable {
}
