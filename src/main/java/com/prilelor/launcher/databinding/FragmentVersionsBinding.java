/*
 * Holds direct references to the views of the fragment_versions layout so callers avoid repeated
 * lookups. Either inflate overload creates the layout and passes it to bind. Bind looks up six
 * required children, fails on the first absent one, and otherwise builds an immutable holder
 * around a LinearLayout root. Callers may also call bind directly on a view they inflated
 * themselves.
 */
package com.prilelor.launcher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.prilelor.launcher.R;

/**
 * Each public field is final and set only through bind, which has already rejected nulls, so
 * callers can read any of them without checks.
 */
public final class FragmentVersionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearProgressIndicator installProgress;

  @NonNull
  public final TextView logText;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final MaterialButton refreshBtn;

  @NonNull
  public final EditText searchEdit;

  @NonNull
  public final Spinner typeSpinner;

  private FragmentVersionsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearProgressIndicator installProgress, @NonNull TextView logText,
      @NonNull RecyclerView recyclerView, @NonNull MaterialButton refreshBtn,
      @NonNull EditText searchEdit, @NonNull Spinner typeSpinner) {
    this.rootView = rootView;
    this.installProgress = installProgress;
    this.logText = logText;
    this.recyclerView = recyclerView;
    this.refreshBtn = refreshBtn;
    this.searchEdit = searchEdit;
    this.typeSpinner = typeSpinner;
  }

  /**
   * Returns the view that was passed to bind, which is the top of the tree that every other field
   * lives in.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVersionsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, LayoutInflater cannot build layout params for the root, so the root's XML
    // width and height are not applied until it is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVersionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so that LayoutInflater returns the layout itself; with true it would
    // return the parent, and bind would search the wrong root. The parent still supplies layout
    // params. When attachToParent is true, parent must be non-null or addView throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.fragment_versions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVersionsBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      // The id is stored before each lookup so that after a break it names the missing view; with
      // no logText child, id holds R.id.logText when the block exits.
      id = R.id.installProgress;
      LinearProgressIndicator installProgress = ViewBindings.findChildViewById(rootView, id);
      if (installProgress == null) {
        break missingId;
      }

      id = R.id.logText;
      TextView logText = ViewBindings.findChildViewById(rootView, id);
      if (logText == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.refreshBtn;
      MaterialButton refreshBtn = ViewBindings.findChildViewById(rootView, id);
      if (refreshBtn == null) {
        break missingId;
      }

      id = R.id.searchEdit;
      EditText searchEdit = ViewBindings.findChildViewById(rootView, id);
      if (searchEdit == null) {
        break missingId;
      }

      id = R.id.typeSpinner;
      Spinner typeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (typeSpinner == null) {
        break missingId;
      }

      // Reached only when all six lookups succeed; the cast throws ClassCastException if the root
      // is not a LinearLayout.
      return new FragmentVersionsBinding((LinearLayout) rootView, installProgress, logText,
          recyclerView, refreshBtn, searchEdit, typeSpinner);
    }
    // getResourceName returns the package:type/entry form, so a missing refreshBtn is reported
    // with a name ending in id/refreshBtn.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
