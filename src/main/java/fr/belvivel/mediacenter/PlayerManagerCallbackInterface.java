package fr.belvivel.mediacenter;

/**
 * Implemented by PlayerManager, which passes player updates on to its own registered listener.
 */
public interface PlayerManagerCallbackInterface {

    /**
     * Update players info views
     */
    void onPlayerInfoUpdate();
}
