/*
 * Builds a material dialog around a list of strings passed in the arguments, in single-choice or
 * multi-choice mode. newInstance packs the items, title, button label and type; onCreateDialog
 * unpacks them, sets up the list, and adds a positive button only when a label was given. In
 * single-choice mode a tap reports its index to the single-choice listener and closes the dialog.
 * In multi-choice mode a tap flips that item's tracked state and reports it, leaving the dialog
 * open. Button presses go through ListDialogButtonCallback, which reads buttonClickListener.
 */
package com.sysatra.lithiumplayer.ui.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sysatra.lithiumplayer.R;

import java.util.ArrayList;

/**
 * A dialog class for displaying a list of options for the user.
 * 
 */
public class ListDialogFragment extends DialogFragment
        implements AdapterView.OnItemClickListener {
    enum ChoiceType {
        SINGLE_CHOICE, MULTI_CHOICE
    };

    /**
     * Package-visible so that ListDialogButtonCallback can call it when the positive button is
     * pressed.
     */
    View.OnClickListener buttonClickListener;
    private ListView listView;
    private String title = "";
    private ArrayList<String> items;
    public ChoiceType choiceType = ChoiceType.SINGLE_CHOICE;

    public String buttonLabel = null;

    /**
     * Holds one flag per item, rebuilt as all false in onCreateDialog. It records multi-choice
     * toggles separately from the ListView's own checked state.
     */
    private Boolean[] checkedStates = null;

    private DialogInterface.OnMultiChoiceClickListener multiChoiceListener;
    private DialogInterface.OnClickListener singleChoiceListener;

    public ListDialogFragment() {
        setRetainInstance(true);
    }

    public static ListDialogFragment newInstance(ArrayList<String> items,
            String title, String buttonLabel) {
        ListDialogFragment frag = new ListDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("items", items);
        args.putString("title", title);
        args.putString("buttonLabel", buttonLabel);
        // newInstance always requests single choice.
        args.putSerializable("type", ChoiceType.SINGLE_CHOICE);
        frag.setArguments(args);
        return frag;
    }

    @SuppressWarnings({"deprecation", "unchecked"})
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // These fields are reloaded from the arguments each time the dialog is built, overwriting
        // any earlier values.
        title = getArguments().getString("title");
        buttonLabel = getArguments().getString("buttonLabel");
        items = (ArrayList<String>) getArguments().getSerializable("items");
        choiceType = (ChoiceType) getArguments().getSerializable("type");
        // Missing items give an empty state array rather than a null one.
        checkedStates = new Boolean[items == null ? 0 : items.size()];

        for (int i = 0; i < checkedStates.length; i++) {
            checkedStates[i] = Boolean.FALSE;
        }

        View dialogView = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_list, null);
        listView = (ListView) dialogView.findViewById(R.id.list);

        // Single choice uses plain rows; multi choice uses rows with a check mark.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                choiceType == ChoiceType.SINGLE_CHOICE
                ? android.R.layout.simple_list_item_1
                        : android.R.layout.simple_list_item_multiple_choice,
                        items);
        listView.setAdapter(adapter);
        listView.setSelector(R.drawable.selector_list);
        listView.setOnItemClickListener(this);
        listView.setChoiceMode(choiceType == ChoiceType.MULTI_CHOICE
                ? ListView.CHOICE_MODE_MULTIPLE
                        : ListView.CHOICE_MODE_SINGLE);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.backgroundColor(getResources().getColor(R.color.dialog_background_color)).title(title)
                .customView(dialogView, false).titleColor(Color.WHITE);

        // Without a label the dialog gets no button, so within this code only a single-choice tap
        // dismisses it.
        if (buttonLabel != null) {
            builder.positiveText(buttonLabel).callback(new ListDialogButtonCallback(
                    this, dialogView));
        }

        return builder.build();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int which,
            long id) {
        switch (choiceType) {
            case SINGLE_CHOICE:
                if (singleChoiceListener != null) {
                    singleChoiceListener.onClick(getDialog(), which);
                }

                // The dialog is dismissed even when no listener is set.
                dismiss();
                break;
            case MULTI_CHOICE:
                // Flips on every tap, so tapping item 1 twice reports true and then false.
                checkedStates[which] = !checkedStates[which];

                if (multiChoiceListener != null) {
                    multiChoiceListener.onClick(getDialog(), which,
                            checkedStates[which]);
                }

                break;
            default:
                break;
        }
    }

    public void setSingleChoiceListener(DialogInterface.OnClickListener listener) {
        this.singleChoiceListener = listener;
    }
}
