/*
 * Receives DeviceObserver notices after Model's server or renderer list is replaced.
 */
package fr.belvivel.mediacenter;

public interface DeviceObserverCallbackInterface {
    public void dmsListUpdated(boolean firstLoad);
    public void dmrListUpdated(boolean firstLoad, boolean playlistChanged);
}
