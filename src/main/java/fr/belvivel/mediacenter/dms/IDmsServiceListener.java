/*
 * Callback through which DmsService reports state changes as status strings.
 */
package fr.belvivel.mediacenter.dms;

public interface IDmsServiceListener {

    public void dataChanged(Object data);
}
