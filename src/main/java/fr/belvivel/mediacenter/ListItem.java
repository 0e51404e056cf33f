package fr.belvivel.mediacenter;

import java.util.ArrayList;

/**
 * Interface des éléments listés via ListAdapter.
 * Les metadata sont affichées en dessous du nom de l'item.
 * 
 */
public interface ListItem {
	String getId();
	String getFullName();
	String getShortName();
	String getIconUrl();
	int getFallbackIconResource();
	boolean hasActionBtn();
	/**
	 * Only the first three entries are shown; the rest are ignored.
	 */
	ArrayList<String> getMetadata();
}
