/*
 * Categories that MediaFile.type() derives from an item's class string.
 */
package fr.belvivel.mediacenter;

public enum MediaType {
	Audio,
	Video,
	Photo,
	Folder,
	Other
}
