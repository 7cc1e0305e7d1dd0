/*
 * A dialog that edits one text live. getInstance stores the starting text in the arguments.
 * onViewCreated puts it in the box and reports every later change to the hosting activity if it
 * implements OnTextLayerCallback. onStart widens the window and raises the keyboard. There is no
 * cancel: done only closes the dialog, and changes already sent stay applied.
 */
package com.garmevo.cameracy.util;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.garmevo.cameracy.R;

/**
 * Edit box for a text entity. Every change is handed to the activity's OnTextLayerCallback.
 */
public class TextEditorDialogFragment extends DialogFragment {

    private static final String ARG_TEXT = "editor_text_arg";

    /**
     * Implemented by the activity that owns the text entity; it receives the whole current text,
     * not only the change.
     */
    public interface OnTextLayerCallback {
        void textChanged(@NonNull String text);
    }

    /**
     * The text travels in the arguments so it survives recreation of the fragment; null opens an
     * empty box.
     */
    public static TextEditorDialogFragment getInstance(@Nullable String text) {
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, text);
        TextEditorDialogFragment fragment = new TextEditorDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.text_editor_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EditText editText = view.findViewById(R.id.edit_text_view);
        String text = getArguments() != null ? getArguments().getString(ARG_TEXT) : null;
        // The text is set before the watcher is added, so filling the box sends no change back.
        if (text != null) {
            editText.setText(text);
            // Puts the cursor at the end, ready to type more.
            editText.setSelection(text.length());
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Checked on every change, so a host without the interface, or no host after
                // detach, gets no updates while the box still works.
                if (getActivity() instanceof OnTextLayerCallback) {
                    ((OnTextLayerCallback) getActivity()).textChanged(s.toString());
                }
            }
        });
        // Closing only dismisses; every change has already been sent.
        view.findViewById(R.id.text_editor_done).setOnClickListener(v -> dismiss());
        editText.requestFocus();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Needs the dialog's window, which exists by onStart; the checks skip this when there is
        // no dialog or window.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Opens the keyboard together with the dialog, since the box already has focus.
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }
}
