/*
 * Runnable for a failed track info lookup: it closes dialog 3 and shows a long toast with the
 * error text.
 */
package com.lanmerix.DrMyles.Munroa;

import android.widget.Toast;

final class Audio519660$19 implements Runnable {
	Audio519660$19(final Audio519660 outer) {
		audio = outer;
	}

	final Audio519660 audio;

	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
