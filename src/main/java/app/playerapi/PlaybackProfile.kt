/*
 * Holds two playback flags, background and close on stop, as a value type whose equality and hash
 * depend on both.
 */
package app.playerapi

/**
 * Player profile settings.
 */
class PlaybackProfile(val background: Boolean, val closeOnStop: Boolean) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PlaybackProfile) return false
        return background == other.background && closeOnStop == other.closeOnStop
    }

    override fun hashCode(): Int {
        // Each flag maps to 1 or 0, so the four combinations hash to 0, 1, 31 and 32.
        var result = if (background) 1 else 0
        result = 31 * result + if (closeOnStop) 1 else 0
        return result
    }

    override fun toString(): String {
        return "PlayerProfile(background=$background, closeOnStop=$closeOnStop)"
    }
}
