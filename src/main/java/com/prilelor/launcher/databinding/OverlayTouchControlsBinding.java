/*
 * Binds the overlay_touch_controls layout, a FrameLayout root with seven text views and one plain
 * view, to typed fields. Inflation creates the layout without attaching it, optionally adds it to
 * a parent, and hands it to bind. Bind checks all eight children in declaration order and throws
 * NullPointerException naming the first one it cannot find, so a returned instance has every field
 * set.
 */
package com.prilelor.launcher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.prilelor.launcher.R;

public final class OverlayTouchControlsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView attackBtn;

  @NonNull
  public final TextView debugText;

  @NonNull
  public final TextView escBtn;

  @NonNull
  public final TextView jumpBtn;

  @NonNull
  public final TextView keyboardBtn;

  /**
   * Declared as View rather than a subclass, so the layout may use any view type for mousePad and
   * the lookup still succeeds.
   */
  @NonNull
  public final View mousePad;

  @NonNull
  public final TextView rightClickBtn;

  @NonNull
  public final TextView toggleBtn;

  /**
   * Private, so the only way to get an instance is through bind, which checks every argument
   * first.
   */
  private OverlayTouchControlsBinding(@NonNull FrameLayout rootView, @NonNull TextView attackBtn,
      @NonNull TextView debugText, @NonNull TextView escBtn, @NonNull TextView jumpBtn,
      @NonNull TextView keyboardBtn, @NonNull View mousePad, @NonNull TextView rightClickBtn,
      @NonNull TextView toggleBtn) {
    this.rootView = rootView;
    this.attackBtn = attackBtn;
    this.debugText = debugText;
    this.escBtn = escBtn;
    this.jumpBtn = jumpBtn;
    this.keyboardBtn = keyboardBtn;
    this.mousePad = mousePad;
    this.rightClickBtn = rightClickBtn;
    this.toggleBtn = toggleBtn;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayTouchControlsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayTouchControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false returns the FrameLayout itself rather than the parent. The
    // manual addView then attaches it, and that call needs a non-null parent.
    View root = inflater.inflate(R.layout.overlay_touch_controls, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayTouchControlsBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      // With eight checks, the reported id is always the earliest missing one in this order; if
      // both escBtn and toggleBtn are absent, only escBtn is named.
      id = R.id.attackBtn;
      TextView attackBtn = ViewBindings.findChildViewById(rootView, id);
      if (attackBtn == null) {
        break missingId;
      }

      id = R.id.debugText;
      TextView debugText = ViewBindings.findChildViewById(rootView, id);
      if (debugText == null) {
        break missingId;
      }

      id = R.id.escBtn;
      TextView escBtn = ViewBindings.findChildViewById(rootView, id);
      if (escBtn == null) {
        break missingId;
      }

      id = R.id.jumpBtn;
      TextView jumpBtn = ViewBindings.findChildViewById(rootView, id);
      if (jumpBtn == null) {
        break missingId;
      }

      id = R.id.keyboardBtn;
      TextView keyboardBtn = ViewBindings.findChildViewById(rootView, id);
      if (keyboardBtn == null) {
        break missingId;
      }

      id = R.id.mousePad;
      // The found view is kept as a plain View, so no narrower type is required here.
      View mousePad = ViewBindings.findChildViewById(rootView, id);
      if (mousePad == null) {
        break missingId;
      }

      id = R.id.rightClickBtn;
      TextView rightClickBtn = ViewBindings.findChildViewById(rootView, id);
      if (rightClickBtn == null) {
        break missingId;
      }

      id = R.id.toggleBtn;
      TextView toggleBtn = ViewBindings.findChildViewById(rootView, id);
      if (toggleBtn == null) {
        break missingId;
      }

      // A root that is not a FrameLayout fails this cast with ClassCastException rather than the
      // missing-view message.
      return new OverlayTouchControlsBinding((FrameLayout) rootView, attackBtn, debugText, escBtn,
          jumpBtn, keyboardBtn, mousePad, rightClickBtn, toggleBtn);
    }
    // Turns the numeric id back into its resource name, so the message shows a readable name, such
    // as one ending in id/jumpBtn.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
