/*
 * A Runnable that closes the Dialog_Getting_Track_Info dialog and shows a long toast saying track
 * info could not be fetched.
 */
package com.tordenor.nct127chainmvsong;

import android.widget.Toast;

final class Audio314260_UnableToGetInfoTask implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(Audio314260.Dialog_Getting_Track_Info);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio314260 activity;

    Audio314260_UnableToGetInfoTask(Audio314260 activity)
    {
        this.activity = activity;
    }
}
