package com.solsalia.callrecordercore.player;

/**
 * The player as AppSettings.startPlayerActivity opens it when the migration prompt is due: the same
 * screen as SimplePlayerActivity.
 */
public class AdvancedPlayerActivity extends SimplePlayerActivity {
}
