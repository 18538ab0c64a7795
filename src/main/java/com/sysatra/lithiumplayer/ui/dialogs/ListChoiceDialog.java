/*
 * Shows a list of strings as a single- or multi-choice dialog with an optional button. The
 * factories put items, title, button label and mode in the arguments, and onCreateDialog reads
 * them back to build the list; listeners, set through the setters, live only in fields, which is
 * why the instance is retained. Single choice reports the position and closes; multi choice
 * toggles its own checked array, reports each change and stays open until the button is pressed.
 */
package com.sysatra.lithiumplayer.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sysatra.lithiumplayer.R;

import java.util.ArrayList;

public class ListChoiceDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    enum ChoiceMode {
        SINGLE_CHOICE, MULTI_CHOICE
    }

    private ListView listView;
    private String title = "";
    private ArrayList<String> items;
    /**
     * Overwritten from the "type" argument in onCreateDialog.
     */
    public ChoiceMode choiceMode = ChoiceMode.SINGLE_CHOICE;
    private DialogInterface.OnClickListener singleChoiceListener;
    private DialogInterface.OnMultiChoiceClickListener multiChoiceListener;
    public String buttonLabel = null;
    /**
     * Invoked with the custom view by ListChoiceButtonCallback; while null the button only
     * dismisses.
     */
    View.OnClickListener buttonClickListener;

    /**
     * Per-item checked state kept by this class for the multi-choice callback; rebuilt all false
     * on each onCreateDialog, so toggles do not survive a rebuilt dialog.
     */
    private Boolean[] checkedStates = null;

    public ListChoiceDialog() {
        setRetainInstance(true);
    }

    /**
     * Passing a null buttonText yields a dialog with no button.
     */
    public static ListChoiceDialog newSingleChoice(ArrayList<String> items, String title, String buttonText) {
        ListChoiceDialog ret = new ListChoiceDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("items", items);
        bundle.putString("title", title);
        bundle.putString("buttonLabel", buttonText);
        bundle.putSerializable("type", ChoiceMode.SINGLE_CHOICE);
        ret.setArguments(bundle);
        return ret;
    }

    public static ListChoiceDialog newMultiChoice(ArrayList<String> items, String title, String buttonText) {
        ListChoiceDialog ret = new ListChoiceDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("items", items);
        bundle.putString("title", title);
        bundle.putString("buttonLabel", buttonText);
        bundle.putSerializable("type", ChoiceMode.MULTI_CHOICE);
        ret.setArguments(bundle);
        return ret;
    }

    public void setButtonClickListener(View.OnClickListener listener) {
        this.buttonClickListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        title = getArguments().getString("title");
        buttonLabel = getArguments().getString("buttonLabel");
        items = (ArrayList<String>) getArguments().getSerializable("items");
        choiceMode = (ChoiceMode) getArguments().getSerializable("type");

        // A null item list gives a zero-length array.
        checkedStates = new Boolean[items == null ? 0 : items.size()];
        // set all to unchecked
        for (int i = 0; i < checkedStates.length; i++)
            checkedStates[i] = false;

        // Setup the view
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_list, null);
        listView = (ListView)v.findViewById(R.id.list);

        // Set the list adapter
        ArrayAdapter adapter = new ArrayAdapter(getActivity(),
                choiceMode == ChoiceMode.SINGLE_CHOICE ? android.R.layout.simple_list_item_1 : android.R.layout.simple_list_item_multiple_choice,
                items);
        // The adapter built above uses the platform checkbox row in multi-choice mode and a plain
        // text row otherwise.
        listView.setAdapter(adapter);
        listView.setSelector(R.drawable.selector_list);
        listView.setOnItemClickListener(this);
        listView.setChoiceMode(choiceMode == ChoiceMode.MULTI_CHOICE ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.title(title)
                .customView(v, false);
        // The button, and with it ListChoiceButtonCallback, exists only when a label was given.
        if (buttonLabel != null)
            builder.positiveText(buttonLabel).onPositive(new ListChoiceButtonCallback(this, v));
        return builder.build();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        switch (choiceMode) {
            case SINGLE_CHOICE:
                // The listener gets the built dialog as its DialogInterface and the clicked
                // position; the dialog closes whether or not a listener is set.
                if (singleChoiceListener != null)
                    singleChoiceListener.onClick(this.getDialog(), position);
                this.dismiss();
                break;
            case MULTI_CHOICE:
                // Toggles and reports the new state, e.g. two clicks on position 2 report true and
                // then false.
                checkedStates[position] = !checkedStates[position];

                if (multiChoiceListener != null)
                    multiChoiceListener.onClick(this.getDialog(), position, checkedStates[position]);

                break;
        }
    }

    public void setMultiChoiceListener(DialogInterface.OnMultiChoiceClickListener multiChoiceListener) {
        this.multiChoiceListener = multiChoiceListener;
    }

    public void setSingleChoiceListener(DialogInterface.OnClickListener singleChoiceListener) {
        this.singleChoiceListener = singleChoiceListener;
    }
}
