/*
 * Binds the views of the import screen layout to typed fields. inflate builds the view tree from
 * R.layout.fragment_import and passes its root to bind, which looks up eight required child views
 * by id and hands them, with the root, to the private constructor. Lookups happen once, at bind
 * time. After that the object only holds references: callers read its public final fields, or call
 * getRoot to reach the ScrollView root.
 */
package com.allalia.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
 * View binding for fragment_import.xml.
 */
public final class FragmentImportBinding implements ViewBinding {
    /**
     * Returned by getRoot. bind casts the view it is given to ScrollView, so a layout whose root
     * is any other type fails with a ClassCastException before any field is set.
     */
    private final ScrollView rootView;

    /**
     * The view fields are public and final so the owning screen reads them directly. Once
     * construction succeeds, bind has already checked that none of them is null.
     */
    public final EditText connectionCodeInput;
    public final MaterialButton getKeyButton;
    public final MaterialButton importButton;
    public final TextView importStatusValue;
    public final MaterialButton pasteNewKeyButton;
    public final MaterialCardView profileCard;
    public final TextView profileIdValue;
    public final TextView profileNameValue;

    /**
     * Private, so instances come only from bind, which has checked every argument before calling
     * here.
     */
    private FragmentImportBinding(
            @NonNull ScrollView rootView,
            @NonNull EditText connectionCodeInput,
            @NonNull MaterialButton getKeyButton,
            @NonNull MaterialButton importButton,
            @NonNull TextView importStatusValue,
            @NonNull MaterialButton pasteNewKeyButton,
            @NonNull MaterialCardView profileCard,
            @NonNull TextView profileIdValue,
            @NonNull TextView profileNameValue
    ) {
        this.rootView = rootView;
        this.connectionCodeInput = connectionCodeInput;
        this.getKeyButton = getKeyButton;
        this.importButton = importButton;
        this.importStatusValue = importStatusValue;
        this.pasteNewKeyButton = pasteNewKeyButton;
        this.profileCard = profileCard;
        this.profileIdValue = profileIdValue;
        this.profileNameValue = profileNameValue;
    }

    @NonNull
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Overload with no parent: the inflated root gets no parent layout params and is not attached
     * anywhere.
     */
    @NonNull
    public static FragmentImportBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentImportBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // Inflating against parent with attachToRoot false lets the parent supply layout params,
        // while the addView below decides attachment. This keeps root as the layout's own top
        // view, which is what bind expects to receive.
        View root = inflater.inflate(R.layout.fragment_import, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentImportBinding bind(@NonNull View rootView) {
        // The single id variable is reassigned before each lookup, so on failure missingId reports
        // exactly the id that was not found. Lookups stop at the first missing view.
        int id;
        id = R.id.connectionCodeInput;
        // findChildViewById searches beneath rootView for the id and casts the result to the
        // declared type. A null result means the layout has no view with that id.
        EditText connectionCodeInput = ViewBindings.findChildViewById(rootView, id);
        if (connectionCodeInput == null) {
            throw missingId(rootView, id);
        }
        id = R.id.getKeyButton;
        MaterialButton getKeyButton = ViewBindings.findChildViewById(rootView, id);
        if (getKeyButton == null) {
            throw missingId(rootView, id);
        }
        id = R.id.importButton;
        MaterialButton importButton = ViewBindings.findChildViewById(rootView, id);
        if (importButton == null) {
            throw missingId(rootView, id);
        }
        id = R.id.importStatusValue;
        TextView importStatusValue = ViewBindings.findChildViewById(rootView, id);
        if (importStatusValue == null) {
            throw missingId(rootView, id);
        }
        id = R.id.pasteNewKeyButton;
        MaterialButton pasteNewKeyButton = ViewBindings.findChildViewById(rootView, id);
        if (pasteNewKeyButton == null) {
            throw missingId(rootView, id);
        }
        id = R.id.profileCard;
        MaterialCardView profileCard = ViewBindings.findChildViewById(rootView, id);
        if (profileCard == null) {
            throw missingId(rootView, id);
        }
        id = R.id.profileIdValue;
        TextView profileIdValue = ViewBindings.findChildViewById(rootView, id);
        if (profileIdValue == null) {
            throw missingId(rootView, id);
        }
        id = R.id.profileNameValue;
        TextView profileNameValue = ViewBindings.findChildViewById(rootView, id);
        if (profileNameValue == null) {
            throw missingId(rootView, id);
        }
        // Reached only when all eight lookups returned non-null views.
        return new FragmentImportBinding(
                (ScrollView) rootView,
                connectionCodeInput,
                getKeyButton,
                importButton,
                importStatusValue,
                pasteNewKeyButton,
                profileCard,
                profileIdValue,
                profileNameValue
        );
    }

    /**
     * Returns the exception rather than throwing it, so each caller writes throw missingId(...)
     * and the compiler sees that branch end.
     */
    @NonNull
    private static NullPointerException missingId(@NonNull View rootView, int id) {
        // getResourceName turns the int id into its full package:type/entry name, so the message
        // names the view instead of showing a raw number.
        String name = rootView.getResources().getResourceName(id);
        return new NullPointerException("Missing required view with ID: " + name);
    }
}
