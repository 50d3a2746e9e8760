/*
 * Combines an edit field with a button, inflated from the combobox layout, so the user can type a
 * value or pick one from a list. Tapping the button builds an AlertDialog from whatever array is
 * currently in mChoices. Picking an item writes it into the edit field, and getText reads back the
 * typed or picked value. Choices start as an empty array, so the dialog can open before any caller
 * supplies a list.
 */
package com.daltevo.xcontrols;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.daltevo.netcaster.R;

public class DropdownView extends FrameLayout {
    private ImageButton comboDropdownButton;
    private EditText editText;
    String[] mChoices;
    protected boolean internalUpdate;

    public DropdownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public DropdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DropdownView(Context context) {
        super(context);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.combobox, this);

        comboDropdownButton = findViewById(R.id.comboDropdownButton);

        editText = findViewById(R.id.comboboxEdit);

        setFocusable(false);
        setFocusable(false);

        // An empty array keeps mChoices non-null, so showDropdown can build a dialog with no items
        // before setExistingChoices is called.
        setExistingChoices(new String[] {});

        comboDropdownButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDropdown();
            }
        });
    }

    private void showDropdown() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The dialog lists the array mChoices held when it was built. "which" is a position in
        // that list, and it is used to index mChoices again on click.
        builder.setItems(mChoices, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String choice = mChoices[which];
                        setText(choice);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .setCancelable(true)
                .setTitle(R.string.playlists)
        ;
        builder.show();
    }

    public void setText(String choice) {
        editText.setText(choice);
        // Selecting the whole text after a pick means the next keystroke replaces it instead of
        // appending to it.
        editText.selectAll();
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void setExistingChoices(String[] choices) {
        // Stores the caller's array reference as given. The new list takes effect the next time
        // the dropdown button is pressed.
        mChoices = choices;
    }
}
