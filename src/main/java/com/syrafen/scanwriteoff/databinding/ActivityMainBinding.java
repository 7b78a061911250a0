/*
 * Binds the views of the activity_main layout to typed fields. The inflate overloads inflate that
 * layout and pass its root to bind, which looks up four required children by ID and throws if any
 * is absent. getRoot then returns the inflated root, which is the same object held in main.
 */
package com.syrafen.scanwriteoff.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrafen.scanwriteoff.R;

public final class ActivityMainBinding implements ViewBinding {
    public final ConstraintLayout main;
    private final ConstraintLayout rootView;
    public final Button scan;
    public final Button test;
    public final Button tvDensity;
    public final TextView tvMac;

    private ActivityMainBinding(ConstraintLayout rootView, ConstraintLayout main, Button scan, Button test, Button tvDensity, TextView tvMac) {
        this.rootView = rootView;
        this.main = main;
        this.scan = scan;
        this.test = test;
        this.tvDensity = tvDensity;
        this.tvMac = tvMac;
    }

    @Override // androidx.viewbinding.ViewBinding
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates without attaching so the parent can still supply layout params, then adds the view
     * itself when asked. Passing true with a null parent fails at addView.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        // The root is cast directly, so a layout whose root is not a ConstraintLayout throws
        // ClassCastException before any child lookup.
        ConstraintLayout main = (ConstraintLayout) rootView;
        // id is reassigned before each lookup so that, when a child is missing, the exception
        // after the nested checks names the first absent ID. For example, a layout with scan and
        // test but no tv_density reports tv_density and never looks up tv_mac.
        int id = R.id.scan;
        Button scan = (Button) ViewBindings.findChildViewById(rootView, id);
        if (scan != null) {
            id = R.id.test;
            Button test = (Button) ViewBindings.findChildViewById(rootView, id);
            if (test != null) {
                id = R.id.tv_density;
                Button tvDensity = (Button) ViewBindings.findChildViewById(rootView, id);
                if (tvDensity != null) {
                    id = R.id.tv_mac;
                    TextView tvMac = (TextView) ViewBindings.findChildViewById(rootView, id);
                    if (tvMac != null) {
                        return new ActivityMainBinding(main, main, scan, test, tvDensity, tvMac);
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
