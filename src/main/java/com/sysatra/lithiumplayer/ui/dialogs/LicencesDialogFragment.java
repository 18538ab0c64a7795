/*
 * Shows the bundled licences asset as formatted HTML in a material dialog. Its close button
 * dismisses the fragment through LicencesDismissCallback.
 */
package com.sysatra.lithiumplayer.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.util.AndroidUtils;

/**
 * Dialog that displays the licences text read from "licences.txt".
 * 
 */
@SuppressWarnings("deprecation")
public class LicencesDialogFragment extends DialogFragment {
    public LicencesDialogFragment() {
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.title(R.string.dialog_title_licences)
                .content(Html.fromHtml(AndroidUtils.readAssetText(getActivity(),
                        "licences.txt")))
                .negativeText(R.string.close).onNegative(new LicencesDismissCallback(this));

        return builder.build();
    }
}
