/*
 * Binds the nav_header layout, a LinearLayout with three text views, to typed fields. The inflate
 * overloads produce the layout and pass it to bind. Bind resolves navLogo, navSub and navVer and
 * throws on the first absent one, so a returned binding always has all three set.
 */
package com.prilelor.launcher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.prilelor.launcher.R;

public final class NavHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView navLogo;

  @NonNull
  public final TextView navSub;

  @NonNull
  public final TextView navVer;

  private NavHeaderBinding(@NonNull LinearLayout rootView, @NonNull TextView navLogo,
      @NonNull TextView navSub, @NonNull TextView navVer) {
    this.rootView = rootView;
    this.navLogo = navLogo;
    this.navSub = navSub;
    this.navVer = navVer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NavHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.nav_header, parent, false);
    // The view was inflated detached; adding it here rather than through the inflater keeps root
    // pointing at the header itself. A null parent with attachToParent true throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavHeaderBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      // Each id is assigned before its lookup so the labelled break leaves id naming the failing
      // view; if navSub is absent, id is R.id.navSub.
      id = R.id.navLogo;
      TextView navLogo = ViewBindings.findChildViewById(rootView, id);
      if (navLogo == null) {
        break missingId;
      }

      id = R.id.navSub;
      TextView navSub = ViewBindings.findChildViewById(rootView, id);
      if (navSub == null) {
        break missingId;
      }

      id = R.id.navVer;
      TextView navVer = ViewBindings.findChildViewById(rootView, id);
      if (navVer == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root of nav_header is not a LinearLayout.
      return new NavHeaderBinding((LinearLayout) rootView, navLogo, navSub, navVer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
