/*
 * Shows the apps that can handle a share intent as rows with a label and an icon, one row for each
 * ResolveInfo. The row for this app's own package shows the application's share text and launcher
 * icon. Every other row takes its label and icon from the PackageManager.
 */
package com.dorriren.fbapptemplate.adapters;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorriren.fbapptemplate.FBAppTemplateApplication;
import com.dorriren.fbapptemplate.R;

public class ShareIntentListAdapter extends ArrayAdapter<ResolveInfo> {
  Activity _ctx;
  int _layoutId;
  ResolveInfo[] _items;
  private FBAppTemplateApplication _app;
  public ShareIntentListAdapter(Activity context, int resource,
      int textViewResourceId, ResolveInfo[] objects) {
    super(context, resource, textViewResourceId, objects);
    _ctx = context;
    // getView reads entries from this array by position, so it must be the same array given to
    // super.
    _items = objects;
    _layoutId = resource;
    // The cast requires the application context to be a FBAppTemplateApplication.
    _app = (FBAppTemplateApplication) context.getApplicationContext();
  }

  @Override
  public View getView(int pos, View convertView, ViewGroup parent) {
    LayoutInflater inflater = _ctx.getLayoutInflater();
    // A new row is inflated on every call, and convertView is not reused.
    View row = inflater.inflate(_layoutId, null);
    TextView label = (TextView) row.findViewById(R.id.shareAppLabel);
    ImageView image = (ImageView)row.findViewById(R.id.shareAppIcon);
    // The package name is compared to spot this app's own entry in the list.
    if(_items[pos].activityInfo.packageName.equals(_app.getPackageName())){
	    label.setText(_app.getShareViaThisAppString());
	    image.setImageResource(R.drawable.ic_launcher_appicon);
    }
    else {
	    label.setText(_items[pos].activityInfo.applicationInfo.loadLabel(_ctx.getPackageManager()).toString());
	    image.setImageDrawable(_items[pos].activityInfo.applicationInfo.loadIcon(_ctx.getPackageManager()));
    }
    return row;
  }

}
