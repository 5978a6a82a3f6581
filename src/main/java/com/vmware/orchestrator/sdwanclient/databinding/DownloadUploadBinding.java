/*
 * Wraps an already inflated download/upload view and exposes its two text fields;
 * ActivityLogOutBinding creates it from the included view.
 */
package com.vmware.orchestrator.sdwanclient.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vmware.orchestrator.sdwanclient.R;

/**
 * View binding of layout/download_upload, in the shape the Android build generates.
 */
public final class DownloadUploadBinding {
  private final LinearLayout rootView;

  public final TextView editTextDownload;

  public final TextView editTextUpload;

  private DownloadUploadBinding(LinearLayout rootView, TextView editTextDownload,
      TextView editTextUpload) {
    this.rootView = rootView;
    this.editTextDownload = editTextDownload;
    this.editTextUpload = editTextUpload;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static DownloadUploadBinding bind(View rootView) {
    // Does not inflate: rootView must be a LinearLayout, or the cast fails, and an id it lacks
    // leaves that field null.
    return new DownloadUploadBinding((LinearLayout) rootView,
        rootView.findViewById(R.id.edit_text_download), rootView.findViewById(R.id.edit_text_upload));
  }
}
