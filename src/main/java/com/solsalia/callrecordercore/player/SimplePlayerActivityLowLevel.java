package com.solsalia.callrecordercore.player;

/**
 * The player as AppSettings.startPlayerActivity opens it for the "player-custom" (low-level) audio
 * player: the same screen as SimplePlayerActivity, which reads that setting itself.
 */
public class SimplePlayerActivityLowLevel extends SimplePlayerActivity {
}
