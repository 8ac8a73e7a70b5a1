/*
 * Builds a dialog listing every activity that accepts a plain-text ACTION_SEND and acts on the
 * user's pick. A pick from the Facebook app's package goes to the listener instead of being
 * started. Any other pick opens exactly that activity, with the subject and body as extras.
 */
package com.dorriren.fbapptemplate.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.dorriren.fbapptemplate.R;
import com.dorriren.fbapptemplate.adapters.ShareIntentListAdapter;

import java.util.List;

/**
 * A chooser of the activities that send plain text. Facebook is left to the listener; any other
 * pick gets the subject and body.
 */
public class ShareHelper {

    /**
     * The Facebook app's package name, compared with the package of the picked activity.
     */
    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    public interface FBIntentListener {
        void onFBShareSelected();
    }

    private Activity _activity;
    private String _subject;
    private String _body;
    private FBIntentListener _listener;

    public ShareHelper(Activity activity, String subject, String body, FBIntentListener listener) {
        _activity = activity;
        _subject = subject;
        _body = body;
        _listener = listener;
    }

    public void share() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // With flags 0, every match is listed, not only the default handlers.
        List<ResolveInfo> activities = _activity.getPackageManager().queryIntentActivities(sendIntent, 0);
        // The array is kept so that the dialog's which, the clicked row's position, picks the same
        // entry. This holds as long as the adapter lists items in array order.
        final ResolveInfo[] items = activities.toArray(new ResolveInfo[activities.size()]);

        ShareIntentListAdapter adapter = new ShareIntentListAdapter(_activity, R.layout.share_app_list, R.id.shareAppLabel, items);

        new AlertDialog.Builder(_activity)
            .setTitle(R.string.share)
            .setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityInfo info = items[which].activityInfo;
                    if (FACEBOOK_PACKAGE.equals(info.packageName)) {
                        _listener.onFBShareSelected();
                    } else {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        // Naming the picked class sends the intent straight to it, with no second
                        // chooser.
                        intent.setClassName(info.packageName, info.name);
                        intent.putExtra(Intent.EXTRA_SUBJECT, _subject);
                        intent.putExtra(Intent.EXTRA_TEXT, _body);
                        _activity.startActivity(intent);
                    }
                }
            })
            .show();
    }
}
