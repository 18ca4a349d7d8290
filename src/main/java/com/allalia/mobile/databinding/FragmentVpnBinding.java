/*
 * Gives typed access to the views of the fragment_vpn layout, whose root is a ScrollView. Both
 * inflate overloads build the view tree and pass it to bind, which looks up twelve child views by
 * id in a fixed order and throws, naming the resource, at the first one it cannot find. Only when
 * every lookup succeeds does bind call the private constructor, so each public field of a built
 * binding is non-null. getRoot hands the root back to the caller to attach or display.
 */
package com.allalia.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.allalia.mobile.R;

/**
 * View binding for fragment_vpn.xml.
 */
public final class FragmentVpnBinding implements ViewBinding {
    /**
     * Kept apart from the child fields so getRoot can return it typed as ScrollView; bind casts
     * the view it is given, so a root of any other type ends in ClassCastException.
     */
    private final ScrollView rootView;

    /**
     * Set once in the constructor and public so callers read them directly; entryDot and exitDot
     * are plain Views because nothing beyond View is needed of them.
     */
    public final MaterialButton connectButton;
    public final View entryDot;
    public final TextView entryTargetValue;
    public final View exitDot;
    public final TextView exitTargetValue;
    public final TextView keyExpiryValue;
    public final TextView lastMessageValue;
    public final TextView probeResult;
    public final MaterialCardView routeCard;
    public final TextView statusLabel;
    public final TextView statusSubtitle;
    public final TextView userIpLabel;

    private FragmentVpnBinding(
            @NonNull ScrollView rootView,
            @NonNull MaterialButton connectButton,
            @NonNull View entryDot,
            @NonNull TextView entryTargetValue,
            @NonNull View exitDot,
            @NonNull TextView exitTargetValue,
            @NonNull TextView keyExpiryValue,
            @NonNull TextView lastMessageValue,
            @NonNull TextView probeResult,
            @NonNull MaterialCardView routeCard,
            @NonNull TextView statusLabel,
            @NonNull TextView statusSubtitle,
            @NonNull TextView userIpLabel
    ) {
        this.rootView = rootView;
        this.connectButton = connectButton;
        this.entryDot = entryDot;
        this.entryTargetValue = entryTargetValue;
        this.exitDot = exitDot;
        this.exitTargetValue = exitTargetValue;
        this.keyExpiryValue = keyExpiryValue;
        this.lastMessageValue = lastMessageValue;
        this.probeResult = probeResult;
        this.routeCard = routeCard;
        this.statusLabel = statusLabel;
        this.statusSubtitle = statusSubtitle;
        this.userIpLabel = userIpLabel;
    }

    @NonNull
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * With no parent the root gets no layout params from a container; the caller must add it to a
     * view hierarchy itself.
     */
    @NonNull
    public static FragmentVpnBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentVpnBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // Inflates with attach always false and adds the view by hand, because LayoutInflater
        // returns the parent rather than the layout root when it attaches itself, and bind needs
        // the root; the parent is still passed so the root's layout params are resolved against
        // it. attachToParent true with a null parent fails at addView.
        View root = inflater.inflate(R.layout.fragment_vpn, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentVpnBinding bind(@NonNull View rootView) {
        // One id variable is reused so that each failed lookup hands missingId the id that was
        // being searched for.
        int id;
        id = R.id.connectButton;
        // findChildViewById searches the descendants of rootView; the first missing id throws and
        // the ids after it are not checked.
        MaterialButton connectButton = ViewBindings.findChildViewById(rootView, id);
        if (connectButton == null) {
            throw missingId(rootView, id);
        }
        id = R.id.entryDot;
        View entryDot = ViewBindings.findChildViewById(rootView, id);
        if (entryDot == null) {
            throw missingId(rootView, id);
        }
        id = R.id.entryTargetValue;
        TextView entryTargetValue = ViewBindings.findChildViewById(rootView, id);
        if (entryTargetValue == null) {
            throw missingId(rootView, id);
        }
        id = R.id.exitDot;
        View exitDot = ViewBindings.findChildViewById(rootView, id);
        if (exitDot == null) {
            throw missingId(rootView, id);
        }
        id = R.id.exitTargetValue;
        TextView exitTargetValue = ViewBindings.findChildViewById(rootView, id);
        if (exitTargetValue == null) {
            throw missingId(rootView, id);
        }
        id = R.id.keyExpiryValue;
        TextView keyExpiryValue = ViewBindings.findChildViewById(rootView, id);
        if (keyExpiryValue == null) {
            throw missingId(rootView, id);
        }
        id = R.id.lastMessageValue;
        TextView lastMessageValue = ViewBindings.findChildViewById(rootView, id);
        if (lastMessageValue == null) {
            throw missingId(rootView, id);
        }
        id = R.id.probeResult;
        TextView probeResult = ViewBindings.findChildViewById(rootView, id);
        if (probeResult == null) {
            throw missingId(rootView, id);
        }
        id = R.id.routeCard;
        MaterialCardView routeCard = ViewBindings.findChildViewById(rootView, id);
        if (routeCard == null) {
            throw missingId(rootView, id);
        }
        id = R.id.statusLabel;
        TextView statusLabel = ViewBindings.findChildViewById(rootView, id);
        if (statusLabel == null) {
            throw missingId(rootView, id);
        }
        id = R.id.statusSubtitle;
        TextView statusSubtitle = ViewBindings.findChildViewById(rootView, id);
        if (statusSubtitle == null) {
            throw missingId(rootView, id);
        }
        id = R.id.userIpLabel;
        TextView userIpLabel = ViewBindings.findChildViewById(rootView, id);
        if (userIpLabel == null) {
            throw missingId(rootView, id);
        }
        // Reached only when all twelve lookups found a view.
        return new FragmentVpnBinding(
                (ScrollView) rootView,
                connectButton,
                entryDot,
                entryTargetValue,
                exitDot,
                exitTargetValue,
                keyExpiryValue,
                lastMessageValue,
                probeResult,
                routeCard,
                statusLabel,
                statusSubtitle,
                userIpLabel
        );
    }

    /**
     * Returns rather than throws so each call site reads "throw missingId(...)"; getResourceName
     * gives the full name such as "com.allalia.mobile:id/statusLabel" in the message.
     */
    @NonNull
    private static NullPointerException missingId(@NonNull View rootView, int id) {
        String name = rootView.getResources().getResourceName(id);
        return new NullPointerException("Missing required view with ID: " + name);
    }
}
