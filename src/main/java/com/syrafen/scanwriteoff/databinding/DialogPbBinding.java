/*
 * Wraps the dialog_pb layout, whose root is the only view it keeps. inflate inflates the layout
 * and hands the root to bind, and getRoot returns it.
 */
package com.syrafen.scanwriteoff.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.syrafen.scanwriteoff.R;

public final class DialogPbBinding implements ViewBinding {
    private final ConstraintLayout rootView;

    private DialogPbBinding(ConstraintLayout rootView) {
        this.rootView = rootView;
    }

    @Override // androidx.viewbinding.ViewBinding
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static DialogPbBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Attaches manually after inflating with false, so a null parent is allowed only when
     * attachToParent is false.
     */
    public static DialogPbBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_pb, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static DialogPbBinding bind(View rootView) {
        // A null root throws NullPointerException with the message "rootView". A non-null root
        // that is not a ConstraintLayout fails the cast instead.
        if (rootView != null) {
            return new DialogPbBinding((ConstraintLayout) rootView);
        }
        throw new NullPointerException("rootView");
    }
}
