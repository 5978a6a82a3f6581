/*
 * Holds typed references to the log-out screen's views, built in one step by inflate. The download
 * and upload fields come through the nested DownloadUploadBinding.
 */
package com.vmware.orchestrator.sdwanclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.vmware.orchestrator.sdwanclient.R;

/**
 * View binding of layout/activity_log_out, in the shape the Android build generates.
 */
public final class ActivityLogOutBinding {
  private final LinearLayout rootView;

  public final Toolbar appBar;

  public final DownloadUploadBinding downloadUploadId;

  public final TextView ipEditText;

  private ActivityLogOutBinding(LinearLayout rootView, Toolbar appBar,
      DownloadUploadBinding downloadUploadId, TextView ipEditText) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.downloadUploadId = downloadUploadId;
    this.ipEditText = ipEditText;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static ActivityLogOutBinding inflate(LayoutInflater inflater) {
    // Inflated with no parent and not attached, so the caller sets getRoot() as content. The cast
    // fails unless the layout's root is a LinearLayout.
    View root = inflater.inflate(R.layout.activity_log_out, null, false);
    return new ActivityLogOutBinding((LinearLayout) root, root.findViewById(R.id.app_bar),
        DownloadUploadBinding.bind(root.findViewById(R.id.download_upload_id)),
        root.findViewById(R.id.ip_edit_text));
  }
}
