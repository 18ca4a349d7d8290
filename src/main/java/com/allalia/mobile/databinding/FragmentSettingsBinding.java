/*
 * Binds the views of the settings screen layout to typed fields. inflate builds the tree from
 * R.layout.fragment_settings and passes its root to bind. bind checks fourteen required child
 * views by id: six buttons, seven text views and one LinearLayout. It then passes them, with the
 * ScrollView root, to the private constructor. All lookups happen once, and afterwards the object
 * only exposes references through its public final fields and getRoot.
 */
package com.allalia.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.allalia.mobile.R;

/**
 * View binding for fragment_settings.xml.
 */
public final class FragmentSettingsBinding implements ViewBinding {
    /**
     * Returned by getRoot. bind casts the given view to ScrollView, so a layout with a different
     * root type throws ClassCastException before any field is assigned.
     */
    private final ScrollView rootView;

    /**
     * The view fields are public and final, and bind guarantees each is non-null, so callers use
     * them without null checks for the life of this binding.
     */
    public final MaterialButton btnAddDomain;
    public final MaterialButton btnCountryAuto;
    public final MaterialButton btnCountryNonRu;
    public final MaterialButton btnCountryRu;
    public final MaterialButton btnRefreshIp;
    public final MaterialButton btnResetWhitelist;
    public final TextView settingsDetectedCountry;
    public final TextView settingsEffectiveMode;
    public final TextView settingsEntryValue;
    public final TextView settingsExitValue;
    public final TextView settingsProfileValue;
    public final TextView settingsStateValue;
    /**
     * Typed as LinearLayout rather than View, so callers get its layout methods without casting.
     */
    public final LinearLayout whitelistContainer;
    public final TextView whitelistTitle;

    /**
     * Private, so every instance comes from bind, after each argument has been found.
     */
    private FragmentSettingsBinding(
            @NonNull ScrollView rootView,
            @NonNull MaterialButton btnAddDomain,
            @NonNull MaterialButton btnCountryAuto,
            @NonNull MaterialButton btnCountryNonRu,
            @NonNull MaterialButton btnCountryRu,
            @NonNull MaterialButton btnRefreshIp,
            @NonNull MaterialButton btnResetWhitelist,
            @NonNull TextView settingsDetectedCountry,
            @NonNull TextView settingsEffectiveMode,
            @NonNull TextView settingsEntryValue,
            @NonNull TextView settingsExitValue,
            @NonNull TextView settingsProfileValue,
            @NonNull TextView settingsStateValue,
            @NonNull LinearLayout whitelistContainer,
            @NonNull TextView whitelistTitle
    ) {
        this.rootView = rootView;
        this.btnAddDomain = btnAddDomain;
        this.btnCountryAuto = btnCountryAuto;
        this.btnCountryNonRu = btnCountryNonRu;
        this.btnCountryRu = btnCountryRu;
        this.btnRefreshIp = btnRefreshIp;
        this.btnResetWhitelist = btnResetWhitelist;
        this.settingsDetectedCountry = settingsDetectedCountry;
        this.settingsEffectiveMode = settingsEffectiveMode;
        this.settingsEntryValue = settingsEntryValue;
        this.settingsExitValue = settingsExitValue;
        this.settingsProfileValue = settingsProfileValue;
        this.settingsStateValue = settingsStateValue;
        this.whitelistContainer = whitelistContainer;
        this.whitelistTitle = whitelistTitle;
    }

    @NonNull
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root has no parent layout params and stays detached.
     */
    @NonNull
    public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentSettingsBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // attachToRoot is false even when a parent is given: the parent supplies layout params,
        // and the check below attaches the view instead. This keeps root as the layout's own top
        // view, the view bind needs to cast to ScrollView.
        View root = inflater.inflate(R.layout.fragment_settings, parent, false);
        if (attachToParent) {
            // Attaching here, after inflation, rather than through inflate means bind still
            // receives the layout root rather than the parent.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentSettingsBinding bind(@NonNull View rootView) {
        // Reassigned before every lookup so that, when one fails, missingId reports that exact id.
        // Views after the first missing one are never searched.
        int id;
        id = R.id.btnAddDomain;
        // findChildViewById is generic, so the result is cast to the declared type at this
        // assignment. A view with this id but another class throws ClassCastException rather than
        // returning null.
        MaterialButton btnAddDomain = ViewBindings.findChildViewById(rootView, id);
        if (btnAddDomain == null) {
            throw missingId(rootView, id);
        }
        id = R.id.btnCountryAuto;
        MaterialButton btnCountryAuto = ViewBindings.findChildViewById(rootView, id);
        if (btnCountryAuto == null) {
            throw missingId(rootView, id);
        }
        id = R.id.btnCountryNonRu;
        MaterialButton btnCountryNonRu = ViewBindings.findChildViewById(rootView, id);
        if (btnCountryNonRu == null) {
            throw missingId(rootView, id);
        }
        id = R.id.btnCountryRu;
        MaterialButton btnCountryRu = ViewBindings.findChildViewById(rootView, id);
        if (btnCountryRu == null) {
            throw missingId(rootView, id);
        }
        id = R.id.btnRefreshIp;
        MaterialButton btnRefreshIp = ViewBindings.findChildViewById(rootView, id);
        if (btnRefreshIp == null) {
            throw missingId(rootView, id);
        }
        id = R.id.btnResetWhitelist;
        MaterialButton btnResetWhitelist = ViewBindings.findChildViewById(rootView, id);
        if (btnResetWhitelist == null) {
            throw missingId(rootView, id);
        }
        id = R.id.settingsDetectedCountry;
        TextView settingsDetectedCountry = ViewBindings.findChildViewById(rootView, id);
        if (settingsDetectedCountry == null) {
            throw missingId(rootView, id);
        }
        id = R.id.settingsEffectiveMode;
        TextView settingsEffectiveMode = ViewBindings.findChildViewById(rootView, id);
        if (settingsEffectiveMode == null) {
            throw missingId(rootView, id);
        }
        id = R.id.settingsEntryValue;
        TextView settingsEntryValue = ViewBindings.findChildViewById(rootView, id);
        if (settingsEntryValue == null) {
            throw missingId(rootView, id);
        }
        id = R.id.settingsExitValue;
        TextView settingsExitValue = ViewBindings.findChildViewById(rootView, id);
        if (settingsExitValue == null) {
            throw missingId(rootView, id);
        }
        id = R.id.settingsProfileValue;
        TextView settingsProfileValue = ViewBindings.findChildViewById(rootView, id);
        if (settingsProfileValue == null) {
            throw missingId(rootView, id);
        }
        id = R.id.settingsStateValue;
        TextView settingsStateValue = ViewBindings.findChildViewById(rootView, id);
        if (settingsStateValue == null) {
            throw missingId(rootView, id);
        }
        id = R.id.whitelistContainer;
        // The one field typed LinearLayout. A different container class with this id fails here
        // through the generic cast.
        LinearLayout whitelistContainer = ViewBindings.findChildViewById(rootView, id);
        if (whitelistContainer == null) {
            throw missingId(rootView, id);
        }
        id = R.id.whitelistTitle;
        TextView whitelistTitle = ViewBindings.findChildViewById(rootView, id);
        if (whitelistTitle == null) {
            throw missingId(rootView, id);
        }
        // Reached only when all fourteen lookups succeeded. The argument order must match the
        // constructor's parameter list, since several parameters share a type and a swap would
        // still compile.
        return new FragmentSettingsBinding(
                (ScrollView) rootView,
                btnAddDomain,
                btnCountryAuto,
                btnCountryNonRu,
                btnCountryRu,
                btnRefreshIp,
                btnResetWhitelist,
                settingsDetectedCountry,
                settingsEffectiveMode,
                settingsEntryValue,
                settingsExitValue,
                settingsProfileValue,
                settingsStateValue,
                whitelistContainer,
                whitelistTitle
        );
    }

    /**
     * Returns rather than throws, so each call site reads throw missingId(...) and the compiler
     * knows that branch ends.
     */
    @NonNull
    private static NullPointerException missingId(@NonNull View rootView, int id) {
        // getResourceName resolves the int id to its package:type/entry name, giving a readable
        // message. It throws Resources.NotFoundException itself if the id is unknown to these
        // resources.
        String name = rootView.getResources().getResourceName(id);
        return new NullPointerException("Missing required view with ID: " + name);
    }
}
