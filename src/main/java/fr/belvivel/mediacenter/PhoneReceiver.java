/*
 * Pauses the local renderer when a call rings or is answered, and resumes it when the phone goes
 * idle, but only if this receiver did the pausing. The static wasPlaying flag carries that fact
 * across broadcasts and is reset on each idle state, so playback that was not playing when the
 * call came stays paused.
 */
package fr.belvivel.mediacenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class PhoneReceiver extends BroadcastReceiver {

	static private boolean wasPlaying = false;
	private static final String TAG = "PhoneStatReceiver";
 
	@Override
	public void onReceive(Context context, Intent intent) {
         
	        // Outgoing call broadcasts are ignored
	        if(!intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
	             
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				UPnPRenderer localRenderer = Model.getInstance().localRenderer;
				// The call state comes from TelephonyManager rather than from the intent, and
				// ringing and off-hook share one branch.
				switch(tm.getCallState()) {
					case TelephonyManager.CALL_STATE_OFFHOOK:
					case TelephonyManager.CALL_STATE_RINGING:
						// RINGING or OFFHOOK
						if (localRenderer != null && localRenderer.getState() == TransportState.Playing) {
							wasPlaying = true;
							PlayerManager.getInstance().pause(localRenderer);
						}
						break;
					case TelephonyManager.CALL_STATE_IDLE:
						// IDLE
						if (wasPlaying && localRenderer != null && localRenderer.getState() == TransportState.Paused) {
							PlayerManager.getInstance().play(localRenderer);
						}
						wasPlaying = false;
						break;
				}
	        }
		}
 
}
