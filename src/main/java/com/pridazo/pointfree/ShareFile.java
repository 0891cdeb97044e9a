/*
 * Builds a share chooser for one file. It asks the package manager for each activity that accepts
 * ACTION_SEND with a generic binary type and makes one targeted intent per package, carrying the
 * file as a file URI in EXTRA_STREAM. One of these becomes the chooser's base intent and the rest
 * are added as extra initial intents before the chooser is started from the stored context.
 */
package com.pridazo.pointfree;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class ShareFile {

    private Context context;
    private File file;

    public ShareFile(Context c, File f){
        context = c;
        file = f;
    }

    /**
     * Gets Intent, create a chooser Intent, for all possible sharing apps.
     * Retrieves all sharing intents that can handle the resource to share (defined as an EXTRA_STREAM)
     *
     * @return always true
     */
    public boolean share() {

        HashMap<String, Intent> targetedShareIntents = new HashMap<String, Intent>();

        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("application/octet-stream");
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(sharingIntent, 0);
        for (ResolveInfo resolveInfo : resInfo) {
            String packageName = resolveInfo.activityInfo.packageName;
            Intent targetedShareIntent = new Intent();
            targetedShareIntent.setAction(android.content.Intent.ACTION_SEND);
            Uri uri = Uri.fromFile(file);

            targetedShareIntent.setType("application/octet-stream");
            targetedShareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            targetedShareIntent.setPackage(packageName);
            // Keyed by package, so an app with several matching activities yields a single entry.
            targetedShareIntents.put(packageName , targetedShareIntent);
        }

        Intent chooserIntent;
        Intent tempIntent;
        if(targetedShareIntents.size()>0) {
            // HashMap keys and values iterate in the same order, so the key removed below belongs
            // to this intent, which would otherwise appear twice in the chooser.
            tempIntent = targetedShareIntents.values().toArray(new Intent[0]) [0];
            chooserIntent = Intent.createChooser(tempIntent, context.getResources().getString(R.string.ShareVia));
            targetedShareIntents.remove(targetedShareIntents.keySet().toArray()[0]);
        } else {
            chooserIntent = Intent.createChooser(null, context.getResources().getString(R.string.ShareVia));
        }
        chooserIntent.putExtra(
                Intent.EXTRA_INITIAL_INTENTS,
                targetedShareIntents.values().toArray(new Parcelable[] {}));
        context.startActivity(chooserIntent);
        return true;
    }
}
