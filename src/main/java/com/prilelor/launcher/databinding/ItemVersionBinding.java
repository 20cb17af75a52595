/*
 * Binds the item_version layout to three text fields under a MaterialCardView root. Inflate
 * creates the view detached, optionally adds it to the parent, then calls bind. Bind resolves
 * installStatus, versionInfo and versionName and throws NullPointerException naming the first one
 * it cannot find.
 */
package com.prilelor.launcher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.prilelor.launcher.R;

/**
 * A holder is created only after every field has been found, so a reference to one is never partly
 * filled.
 */
public final class ItemVersionBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView installStatus;

  @NonNull
  public final TextView versionInfo;

  @NonNull
  public final TextView versionName;

  private ItemVersionBinding(@NonNull MaterialCardView rootView, @NonNull TextView installStatus,
      @NonNull TextView versionInfo, @NonNull TextView versionName) {
    this.rootView = rootView;
    this.installStatus = installStatus;
    this.versionInfo = versionInfo;
    this.versionName = versionName;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemVersionBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attach, so the root's XML layout_width and layout_height are
    // not turned into layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemVersionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_version, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVersionBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.installStatus;
      // findChildViewById searches the views under rootView. If it finds a view of another type,
      // assigning it here fails with ClassCastException.
      TextView installStatus = ViewBindings.findChildViewById(rootView, id);
      if (installStatus == null) {
        break missingId;
      }

      id = R.id.versionInfo;
      TextView versionInfo = ViewBindings.findChildViewById(rootView, id);
      if (versionInfo == null) {
        break missingId;
      }

      id = R.id.versionName;
      TextView versionName = ViewBindings.findChildViewById(rootView, id);
      if (versionName == null) {
        break missingId;
      }

      return new ItemVersionBinding((MaterialCardView) rootView, installStatus, versionInfo,
          versionName);
    }
    // For a missing versionInfo, the message is the fixed prefix followed by the resource name
    // ending in id/versionInfo.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
