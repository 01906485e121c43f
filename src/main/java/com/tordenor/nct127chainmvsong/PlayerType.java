package com.tordenor.nct127chainmvsong;

/**
 * How the player gets its tracks. Only streaming by the service is known here.
 */
public enum PlayerType {
    /**
     * Stored by name in preferences, so renaming it breaks saved settings.
     */
    STREAM
}
