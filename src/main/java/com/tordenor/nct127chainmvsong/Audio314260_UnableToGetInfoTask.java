package com.tordenor.nct127chainmvsong;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports a failed track info lookup with a long toast.
 */
final class Audio314260$19 implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio314260 activity;

    Audio314260$19(Audio314260 activity)
    {
        this.activity = activity;
    }
}
