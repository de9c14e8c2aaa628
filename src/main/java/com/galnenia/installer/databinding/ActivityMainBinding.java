/*
 * Inflates the activity_main layout and resolves its twelve child widgets by ID into public final
 * fields, so callers can reach each widget directly without further lookups. Both inflate
 * overloads build the view tree, optionally attach it to a parent, and then pass the root to bind.
 * bind looks the widgets up in a fixed order and constructs the binding only when every one is
 * found. Otherwise it throws, naming the first ID it could not find. getRoot returns the top-level
 * ScrollView that bind received.
 */
package com.galnenia.installer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.galnenia.installer.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * Holds the root view given to bind, cast to ScrollView. It is exposed only through getRoot,
     * not as a public field.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final MaterialButton btnAction;

    @NonNull
    public final MaterialButton btnSecondary;

    @NonNull
    public final CardView cardVersion;

    @NonNull
    public final RecyclerView deviceList;

    @NonNull
    public final ImageView imgLogo;

    @NonNull
    public final ProgressBar progressBar;

    /**
     * This is a second ProgressBar, distinct from progressBar. bind requires both of them to be
     * present.
     */
    @NonNull
    public final ProgressBar spinnerProgress;

    @NonNull
    public final LinearLayout stepsContainer;

    @NonNull
    public final TextView tvChangelog;

    @NonNull
    public final TextView tvStatus;

    @NonNull
    public final TextView tvSubtitle;

    @NonNull
    public final TextView tvVersionInfo;

    /**
     * The constructor is private, so bind is the only way to get an instance. That guarantees
     * every field has already passed bind's null checks.
     */
    private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnAction, @NonNull MaterialButton btnSecondary, @NonNull CardView cardVersion, @NonNull RecyclerView deviceList, @NonNull ImageView imgLogo, @NonNull ProgressBar progressBar, @NonNull ProgressBar spinnerProgress, @NonNull LinearLayout stepsContainer, @NonNull TextView tvChangelog, @NonNull TextView tvStatus, @NonNull TextView tvSubtitle, @NonNull TextView tvVersionInfo) {
        this.rootView = rootView;
        this.btnAction = btnAction;
        this.btnSecondary = btnSecondary;
        this.cardVersion = cardVersion;
        this.deviceList = deviceList;
        this.imgLogo = imgLogo;
        this.progressBar = progressBar;
        this.spinnerProgress = spinnerProgress;
        this.stepsContainer = stepsContainer;
        this.tvChangelog = tvChangelog;
        this.tvStatus = tvStatus;
        this.tvSubtitle = tvSubtitle;
        this.tvVersionInfo = tvVersionInfo;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return this.rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the inflater has no container from which to derive layout params for the
        // root, and nothing is attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The layout is always inflated with attach set to false, and the root is added afterwards
        // only when requested. Passing the parent still lets the inflater build matching layout
        // params for the root. If attachToParent is true, parent must be non-null, or addView
        // fails.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // The variable id is overwritten before each lookup, so when a check fails it still holds
        // the ID that was missing. For example, if btnAction and btnSecondary are found but
        // cardVersion is not, control falls through with id equal to R.id.cardVersion.
        int id = R.id.btnAction;
        MaterialButton btnAction = ViewBindings.findChildViewById(rootView, id);
        if (btnAction != null) {
            id = R.id.btnSecondary;
            MaterialButton btnSecondary = ViewBindings.findChildViewById(rootView, id);
            if (btnSecondary != null) {
                id = R.id.cardVersion;
                CardView cardVersion = ViewBindings.findChildViewById(rootView, id);
                if (cardVersion != null) {
                    id = R.id.deviceList;
                    RecyclerView deviceList = ViewBindings.findChildViewById(rootView, id);
                    if (deviceList != null) {
                        id = R.id.imgLogo;
                        ImageView imgLogo = ViewBindings.findChildViewById(rootView, id);
                        if (imgLogo != null) {
                            id = R.id.progressBar;
                            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
                            if (progressBar != null) {
                                id = R.id.spinnerProgress;
                                ProgressBar spinnerProgress = ViewBindings.findChildViewById(rootView, id);
                                if (spinnerProgress != null) {
                                    id = R.id.stepsContainer;
                                    LinearLayout stepsContainer = ViewBindings.findChildViewById(rootView, id);
                                    if (stepsContainer != null) {
                                        id = R.id.tvChangelog;
                                        TextView tvChangelog = ViewBindings.findChildViewById(rootView, id);
                                        if (tvChangelog != null) {
                                            id = R.id.tvStatus;
                                            TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
                                            if (tvStatus != null) {
                                                id = R.id.tvSubtitle;
                                                TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
                                                if (tvSubtitle != null) {
                                                    id = R.id.tvVersionInfo;
                                                    TextView tvVersionInfo = ViewBindings.findChildViewById(rootView, id);
                                                    if (tvVersionInfo != null) {
                                                        // Only once all twelve lookups succeed is the root
                                                        // cast to ScrollView. A layout whose root is another
                                                        // view type would fail here with ClassCastException.
                                                        return new ActivityMainBinding((ScrollView) rootView, btnAction, btnSecondary, cardVersion, deviceList, imgLogo, progressBar, spinnerProgress, stepsContainer, tvChangelog, tvStatus, tvSubtitle, tvVersionInfo);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName turns the numeric ID into its package:type/name form, such as
        // com.galnenia.installer:id/cardVersion, so the message is readable.
        String missingId = rootView.getResources().getResourceName(id);
        // The binding fails fast with an exception rather than returning null. Callers therefore
        // never receive a binding with unset views.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
