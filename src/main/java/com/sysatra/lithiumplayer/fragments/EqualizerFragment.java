/*
 * Screen for the audio equalizer: an on/off switch, a factory preset spinner, a user preset
 * spinner, one slider per band plus bass boost and loudness sliders. Each user change is forwarded
 * to the EqualizerManager singleton. The fragment is retained, so onCreate and onDestroy run once
 * per fragment while onCreateView rebuilds the views each time. onDestroy saves the equalizer
 * state only after a user change. Both spinners start with a "no preset" entry, so spinner
 * position p maps to preset index p - 1, and two skip counters keep the selection a spinner
 * reports during setup from applying a preset.
 */
package com.sysatra.lithiumplayer.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.sysatra.lithiumplayer.AppSettings;
import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.activities.BaseActivity;
import com.sysatra.lithiumplayer.equalizer.EqualizerManager;
import com.sysatra.lithiumplayer.equalizer.GenrePresetMapper;
import com.sysatra.lithiumplayer.model.EqualizerBand;
import com.sysatra.lithiumplayer.model.EqualizerPreset;
import com.sysatra.lithiumplayer.ui.dialogs.ListChoiceDialog;
import com.sysatra.lithiumplayer.ui.dialogs.PresetNameDialogFragment;
import com.sysatra.lithiumplayer.util.DisplayUtils;

import java.util.ArrayList;

public class EqualizerFragment extends android.support.v4.app.Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener
{
    /**
     * Kept from onCreateView because createBandView and setupCustomPresets inflate and build views
     * with it later.
     */
    private LayoutInflater inflater;

    private Spinner systemPresetsSpinner;
    private Spinner customPresetsSpinner;
    private ViewGroup eqBandsLayout;

    /**
     * Band sliders get consecutive view ids from this counter. onProgressChanged treats any slider
     * whose id is neither bass boost nor loudness as a band and reads that band from the slider's
     * tag.
     */
    private int nextBandId = 12345;

    /**
     * Set when the user moves any slider or picks a preset. onDestroy saves the equalizer state
     * only if this is true.
     */
    private boolean eqModified = false;

    /**
     * A spinner applies a selection only when its counter is above zero. Otherwise the counter is
     * raised and the selection is skipped. A newly built view sets both to 0, so the selection
     * that its spinners first report is skipped.
     */
    private int systemSelectSkips = 0;
    private int customSelectSkips = 0;

    /**
     * Request code given to the save-preset dialog through setTargetFragment and matched in
     * onActivityResult.
     */
    private final int savePresetRequestCode = 1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        systemSelectSkips = 0;
        customSelectSkips = 0;
        // A new fragment holds no user edits yet; a view rebuilt on rotation keeps them.
        eqModified = false;

        setHasOptionsMenu(true);

        // With the instance retained, fields survive a configuration change, and onCreate and
        // onDestroy are not repeated when only the view is rebuilt.
        setRetainInstance(true);

        // pushSkip here is paired with popSkip in onDestroy, so the two calls stay balanced over
        // the fragment's life.
        GenrePresetMapper.pushSkip();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        ((BaseActivity) getActivity()).getSupportActionBar().setSubtitle(null);
    }

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState)
    {
        inflater = inf;
        // Only the factory spinner's counter is reset here. setupCustomPresets resets the user
        // spinner's counter when it builds that list.
        systemSelectSkips = 0;

        View view = inflater.inflate(R.layout.fragment_equalizer, container, false);

        Button resetButton = (Button) view.findViewById(R.id.buttonReset);

        resetButton.setOnClickListener(this);

        Switch toggle = (Switch) view.findViewById(R.id.switch1);

        // The switch is set before its listener is attached, so this initial state is not sent
        // back to EqualizerManager.
        toggle.setChecked(EqualizerManager.getInstance().isEnabled());

        toggle.setOnCheckedChangeListener(this);

        systemPresetsSpinner = (Spinner) view.findViewById(R.id.spinner_system_presets);

        // withNoPresetItem puts "no preset" at position 0, which shifts factory preset k to
        // position k + 1.
        ArrayAdapter<String> presetAdapter =
                new ArrayAdapter<String>(inf.getContext(),
                                         android.R.layout.simple_spinner_item,
                                         withNoPresetItem(EqualizerManager.getInstance().getFactoryPresetNames()));

        presetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        systemPresetsSpinner.setAdapter(presetAdapter);
        systemPresetsSpinner.setOnItemSelectedListener(this);

        setupCustomPresets(view);

        SeekBar bassBoost = (SeekBar) view.findViewById(R.id.seekBarBassboost);

        bassBoost.setOnSeekBarChangeListener(this);

        SeekBar loudness = (SeekBar) view.findViewById(R.id.seekBarLoudness);

        // The loudness slider may be absent from the layout, so it is null-checked here and in
        // populateBands.
        if (loudness != null)
            loudness.setOnSeekBarChangeListener(this);

        View scrollView = view.findViewById(R.id.scrollView);
        // On KitKat and later, the navigation bar height is added to the bottom padding when the
        // device has a navigation bar. The padding is read from the freshly inflated view each
        // time, so rebuilding the view does not add it twice.
        if (scrollView != null && MainApp.isKitKatOrLater()) {
            int leftPadding = scrollView.getPaddingLeft();
            int topPadding = scrollView.getPaddingTop();
            int rightPadding = scrollView.getPaddingRight();
            int bottomPadding = scrollView.getPaddingBottom();

            bottomPadding += !DisplayUtils.hasNavigationBar(getActivity()) ? 0
                                                                               : DisplayUtils.getNavigationBarHeight(getActivity());

            scrollView.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
        }

        // Bars are filled after their listeners are attached, but progress set from code reports
        // fromUser false and so changes nothing in the equalizer.
        populateBands(view);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !EqualizerManager.isLoudnessSupported()) {
            view.findViewById(R.id.seekBarLoudness).setVisibility(View.GONE);
            view.findViewById(R.id.textView3).setVisibility(View.GONE);
        }
        
        return view;
    }

    /**
     * Rebuilds one row per band of the current preset and sets the bass boost and loudness sliders
     * from that preset. It does nothing when passed null, which getView() returns before
     * onCreateView or after the view is destroyed.
     */
    private void populateBands(View view)
    {
        if (view != null) {
            eqBandsLayout = (ViewGroup) view.findViewById(R.id.eq_bands_layout);
    
            // Existing rows are removed first, so calls after a reset or a preset change do not
            // stack duplicate rows.
            eqBandsLayout.removeAllViews();
    
            EqualizerPreset preset = EqualizerManager.getInstance().getCurrentPreset();
    
            for (int b = 0; b < preset.getBandCount(); b++) {
                eqBandsLayout.addView(createBandView(preset.getBand(b), eqBandsLayout));
            }
    
            SeekBar bassBoost = (SeekBar) view.findViewById(R.id.seekBarBassboost);
            bassBoost.setProgress(preset.getBassBoostStrength());

            SeekBar loudness = (SeekBar) view.findViewById(R.id.seekBarLoudness);

            if (loudness != null)
                loudness.setProgress((int) preset.getPreamp());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.equalizer, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        if (menu != null) {
            // The manage item is removed while no user presets exist. Calling
            // invalidateOptionsMenu after a save or delete makes this check run again.
            if (EqualizerManager.getInstance().getUserPresetCount() == 0) {
                menu.removeItem(R.id.menu_manage_presets);
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.menu_save_preset:
                // Saving is offered only when maxEqPresets is above zero. Otherwise a toast is
                // shown, and the item is still reported as handled.
                if (AppSettings.getInstance().maxEqPresets > 0) {
                    showSavePresetDialog();
                }
                else {
                    Toast.makeText(getActivity(), getString(R.string.toast_only_in_full_version), Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.menu_manage_presets:
                showPresetManager();
                return true;
        }

        return false;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // User edits are persisted once, when the fragment is finally destroyed, not on every
        // slider move.
        if (eqModified) {
            EqualizerManager.getInstance().saveState();
        }

        GenrePresetMapper.popSkip();
    }

    /**
     * Opens a multi-choice dialog of user preset names. deletionList holds one entry per user
     * preset, each starting as false. The choice listener and the OK button's listener get this
     * same array, and PresetDeleteClickListener reads it by index to decide which presets to keep.
     */
    protected void showPresetManager()
    {
        Boolean[] deletionList = new Boolean[EqualizerManager.getInstance().getUserPresetCount()];

        for (int i = 0; i < deletionList.length; i++)
            deletionList[i] = false;

        ListChoiceDialog deletionDialog =
                ListChoiceDialog.newMultiChoice(EqualizerManager.getInstance().getUserPresetNames(),
                                                getString(R.string.dialog_title_manage_eq_presets),
                                                getString(android.R.string.ok));

        deletionDialog.setButtonClickListener(new PresetDeleteClickListener(this, deletionList));
        deletionDialog.setMultiChoiceListener(new PresetChoiceListener(this, deletionList));

        deletionDialog.show(getChildFragmentManager(), "dialog_manage_eqpresets");
    }

    /**
     * Inflates a band row, sets its label and replaces the layout's slider with one built in code
     * at the same child index. The slider works in offsets from minLevel: for a band with minLevel
     * -1500, maxLevel 1500 and level 300, max is 3000 and progress is 1800.
     */
    private View createBandView(EqualizerBand equalizerBand, ViewGroup parent)
    {
        View bandView = inflater.inflate(R.layout.eq_band, parent, false);

        TextView bandName = (TextView) bandView.findViewById(R.id.textView1);
        bandName.setText(equalizerBand.label);

        // replace the seekbar from the layout with a new one created in code
        View oldSeekbar = bandView.findViewById(R.id.seekBar1);
        // The row's root is cast to ViewGroup. The new slider goes back at this index so the row
        // keeps its child order.
        int seekbarIndex = ((ViewGroup) bandView).indexOfChild(oldSeekbar);

        ((ViewGroup) bandView).removeViewAt(seekbarIndex);

        SeekBar bandLevelSeekBar = new SeekBar(inflater.getContext());
        // A width of 0 with weight 9 lets the slider take its share of the row's width by weight
        // inside a LinearLayout.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 9);

        bandLevelSeekBar.setLayoutParams(lp);
        bandLevelSeekBar.setMax(equalizerBand.maxLevel - equalizerBand.minLevel);
        bandLevelSeekBar.setProgress(equalizerBand.level - equalizerBand.minLevel);
        // The band is stored as the tag so onProgressChanged can find its index and minLevel.
        bandLevelSeekBar.setTag(equalizerBand);

        bandLevelSeekBar.setId(nextBandId++);
        bandLevelSeekBar.setOnSeekBarChangeListener(this);

        ((ViewGroup) bandView).addView(bandLevelSeekBar, seekbarIndex);

        return bandView;
    }

    protected void showSavePresetDialog()
    {
        PresetNameDialogFragment newPreset;

        newPreset = new PresetNameDialogFragment();

        Bundle arguments = new Bundle();
        EqualizerPreset currentPreset = EqualizerManager.getInstance().getCurrentPreset();

        arguments.putSerializable(PresetNameDialogFragment.PRESET_KEY, currentPreset);

        newPreset.setArguments(arguments);
        // Targeting this fragment with savePresetRequestCode routes the result to
        // onActivityResult, which refreshes the user preset list.
        newPreset.setTargetFragment(this, savePresetRequestCode);
        newPreset.show(getFragmentManager(), "fragment_dialog_new_eqpreset");
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.buttonReset) {
            // Reapplies the current preset and redraws the rows from it. This does not mark the
            // equalizer as modified.
            EqualizerManager.getInstance().reapplyPreset();
            populateBands(getView());
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Only user drags are forwarded. Progress set by populateBands or createBandView arrives
        // with fromUser false.
        if (fromUser) {
            if (seekBar.getId() == R.id.seekBarBassboost) {
                EqualizerManager.getInstance().setBassBoostLevel((short) progress);
            }
            else if (seekBar.getId() == R.id.seekBarLoudness) {
                EqualizerManager.getInstance().setLoudnessLevel((short) progress);
            }
            else {
                EqualizerBand band = (EqualizerBand) seekBar.getTag();
                // Band progress is turned back into a level by subtracting the magnitude of
                // minLevel: with minLevel -1500, progress 1800 gives level 300.
                EqualizerManager.getInstance().setBandLevel(band.index, (short) (progress - Math.abs(band.minLevel)));
            }

            eqModified = true;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        // Unused
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        // Unused
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Switching the equalizer on or off is forwarded at once and does not set eqModified.
        if (buttonView.getId() == R.id.switch1)
            EqualizerManager.getInstance().setEnabled(isChecked);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
    {
        // Position 0 is the "no preset" entry. Only higher positions map to a preset, at index pos
        // - 1.
        if (pos > 0) {
            if (parent.getId() == R.id.spinner_system_presets) {
                // A skip is counted only while the fragment is resumed. If a selection arrives
                // earlier, the counter stays at 0 and the next selection is skipped instead.
                if (systemSelectSkips<=0) {
                    if (isResumed()) {
                        systemSelectSkips++;
                    }
                }
                else {
                    // Applies factory preset pos - 1 (position 3 applies factory preset 2), then
                    // redraws the band rows.
                    EqualizerManager.getInstance().applyPreset(EqualizerManager.getInstance().getFactoryPreset((short) (pos - 1)));
                    populateBands(getView());
                    eqModified = true;
                }
    
                // Picking from one list sets the other back to "no preset". The resulting
                // position-0 event applies nothing (see below).
                customPresetsSpinner.setSelection(0);
            }
            else if (parent.getId() == R.id.spinner_custom_presets) {
                // Unlike the factory spinner, the user spinner counts a skip whether or not the
                // fragment is resumed.
                if (customSelectSkips<=0) {
                    customSelectSkips++;
                }
                else {
                    // selectPreset takes the user preset index, so position 1 selects the first
                    // user preset.
                    EqualizerManager.getInstance().selectPreset((short) (pos - 1));
                    populateBands(getView());
                    eqModified = true;
                }

                systemPresetsSpinner.setSelection(0);
            }
        }
        // The "no preset" entry that a spinner reports when it first shows its list is the
        // selection to skip, so the user's first pick applies.
        else if (parent.getId() == R.id.spinner_system_presets) {
            if (systemSelectSkips<=0 && isResumed())
                systemSelectSkips++;
        }
        else if (customSelectSkips<=0) {
            customSelectSkips++;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
        // Unused
    }

    /**
     * Rebuilds the user preset spinner from the stored names. The counter is reset, so the "no
     * preset" entry that the new list reports is skipped.
     */
    final void setupCustomPresets(View view)
    {
        if (view != null) {
            customPresetsSpinner = (Spinner) view.findViewById(R.id.spinner_custom_presets);

            ArrayAdapter<String> savedPresetsAdapter =
                    new ArrayAdapter<String>(inflater.getContext(),
                                             android.R.layout.simple_spinner_item,
                                             withNoPresetItem(EqualizerManager.getInstance().getUserPresetNames()));

            savedPresetsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            customSelectSkips = 0;

            customPresetsSpinner.setAdapter(savedPresetsAdapter);
            customPresetsSpinner.setOnItemSelectedListener(this);
            customPresetsSpinner.setEnabled(savedPresetsAdapter.getCount()>0);
        }
    }

    /**
     * Inserts the "no preset" label, wrapped in angle brackets, at position 0 of the given list
     * and returns that same list, so the caller's list is changed in place.
     */
    private ArrayList<String> withNoPresetItem(ArrayList<String> list)
    {
        list.add(0, "<" + getString(R.string.no_preset) + ">");

        return list;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the save-preset request is handled. On RESULT_OK, the user spinner is rebuilt to
        // include the new name, and the menu is invalidated so the manage item can appear.
        switch (requestCode)
        {
            case savePresetRequestCode: {
                if (resultCode == Activity.RESULT_OK) {
                    setupCustomPresets(getView());
                    getActivity().invalidateOptionsMenu();
                }

                break;
            }
        }
    }
}
