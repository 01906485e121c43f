/*
 * Receives the result of a metadata download for one audio item and hands fetched Shoutcast
 * metadata to Audio314260, together with the activity and item it was built with.
 */
package com.tordenor.nct127chainmvsong;

final class Audio314260_MetadataCallback implements MetadataTask.DownloadCallback
{

    @Override
    public final void onFetched(final ShoutcastMetadata shoutcastMetadata)
    {
        Audio314260.handleShoutcastMetadata(activity, item, shoutcastMetadata);
    }

    @Override
    public final void onFailed(String statusReason, final int status)
    {
        // Only ERROR_PAGE and BAD_PAGE keep the status reason, storing it in the activity's
        // lastBadHtml; any other status is dropped.
        switch (status)
        {
            default: 
                return;

            case MetadataTask.ERROR_PAGE:
            case MetadataTask.BAD_PAGE:
                activity.lastBadHtml = statusReason;
                break;
        }
    }

    final AudioItem item;
    final Audio314260 activity;

    Audio314260_MetadataCallback(Audio314260 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
