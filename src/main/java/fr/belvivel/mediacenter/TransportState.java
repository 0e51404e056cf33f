package fr.belvivel.mediacenter;

/**
 * track renderer playback state.
 */

public enum TransportState {

	/**
	 * Declaration order fixes ordinal(); reordering these constants changes each ordinal.
	 */
	Stopped, Playing, Paused, Transitioning, Error, Undefined

}
