package com.daltevo.common;

import android.os.Bundle;
import android.text.Editable;
import android.text.SpannedString;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.textfield.TextInputLayout;
import com.daltevo.netplayer.controls.TextInputEditTextWithSelectionChanged;

public class ProtectedPasswordBehavior {
    private static final String PROTECTED_PASSWORD_TEXT = "\u0001ed753a9";

    private static final String PASSWORD_KEY = "com.daltevo.common.protectedpassword.password";
    private static final String IS_PROTECTED_KEY = "com.daltevo.common.protectedpassword.is_protected";

    private boolean hadSavedInstance;
    private boolean hasProtectedPassword;
    private TextInputLayout textInputLayout;
    private TextInputEditTextWithSelectionChanged textInputEdit;
    private String protectedPassword;

    public ProtectedPasswordBehavior() {
    }

    public void attach(TextInputLayout layout, Bundle savedInstanceState) {
        textInputLayout = layout;

        textInputEdit = findEdit(layout);

        if (savedInstanceState != null) {
            hadSavedInstance = true;
            hasProtectedPassword = savedInstanceState.getBoolean(IS_PROTECTED_KEY, false);
            protectedPassword = savedInstanceState.getString(PASSWORD_KEY, "");
        }

        layout.addOnEndIconChangedListener(new TextInputLayout.OnEndIconChangedListener() {
            @Override
            public void onEndIconChanged(TextInputLayout textInputLayout, int previousIcon) {
                if (hasProtectedPassword) {
                    hasProtectedPassword = false;
                    textInputEdit.setText("");
                }
            }
        });

        // If the selection no longer covers the whole placeholder, the user is editing,
        // so the protected password is dropped.
        textInputEdit.addOnSelectionChangedListener(new TextInputEditTextWithSelectionChanged.OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged(int start, int end) {
                if (hasProtectedPassword && (start != 0 || end != PROTECTED_PASSWORD_TEXT.length())) {
                    hasProtectedPassword = false;
                    textInputEdit.setText("");
                }
            }
        });

        textInputEdit.addTextChangedListener(new TextWatcher() {
            // Set when the whole placeholder text is replaced without changing it.
            boolean isPasswordToggle;
            boolean interceptEdit;
            String replacementText;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int lengthBefore, int lengthAfter) {
                interceptEdit = hasProtectedPassword;

                // Any edit of the placeholder discards the protected password.
                hasProtectedPassword = false;

                replacementText = null;
                isPasswordToggle = false;
                if (interceptEdit && charSequence.toString().equals(PROTECTED_PASSWORD_TEXT) &&
                    start == 0 && lengthBefore == PROTECTED_PASSWORD_TEXT.length()) {

                    isPasswordToggle = true;
                }
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int lengthBefore, int lengthAfter) {
                if (interceptEdit) {
                    // Keep the typed text so it replaces the placeholder.
                    replacementText = charSequence.subSequence(start, start + lengthAfter).toString();
                }

                if (isPasswordToggle && !charSequence.toString().equals(PROTECTED_PASSWORD_TEXT)) {
                    isPasswordToggle = false;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (isPasswordToggle) {
                    // Clear the placeholder.
                    textInputEdit.setText("");
                }
                else if (replacementText != null) {
                    String text = replacementText;
                    textInputEdit.setText(text);
                    textInputEdit.setSelection(text.length());
                }
            }
        });
    }

    public void saveState(Bundle outState) {
        outState.putBoolean(IS_PROTECTED_KEY, hasProtectedPassword);
        outState.putString(PASSWORD_KEY, protectedPassword);
    }

    private TextInputEditTextWithSelectionChanged findEdit(TextInputLayout layout) {
        TextInputEditTextWithSelectionChanged result = findEditInner(layout);
        if (result == null) {
            throw new IllegalArgumentException("Unable to find TextInputEditTextWithSelectionChanged child. " +
                "Must use TextInputEditTextWithSelectionChanged as text edit!");
        }

        return result;
    }

    private TextInputEditTextWithSelectionChanged findEditInner(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof TextInputEditTextWithSelectionChanged) {
                return (TextInputEditTextWithSelectionChanged) child;
            }
            else if (child instanceof ViewGroup) {
                TextInputEditTextWithSelectionChanged result = findEditInner((ViewGroup)child);
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    public void setPassword(String password) {
        protectedPassword = password;

        SpannedString s = new SpannedString(PROTECTED_PASSWORD_TEXT);
        textInputEdit.setText(s);
        textInputEdit.setSelectAllOnFocus(true);
        hasProtectedPassword = true;
    }

    public String getPassword() {
        if (hasProtectedPassword) {
            return protectedPassword;
        }
        else {
            return textInputEdit.getText().toString();
        }
    }
}
