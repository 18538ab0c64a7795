/*
 * Equalizer fragment subclass that sends the save-preset and manage-presets menu items to the
 * inherited dialogs. Any other item returns false and is left to other handlers.
 */
package com.sysatra.lithiumplayer.fragments;

import android.view.MenuItem;

import com.sysatra.lithiumplayer.R;

public class PresetMenuFragment extends EqualizerFragment {
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		switch (item.getItemId()) {
		    case R.id.menu_save_preset:
		        showSavePresetDialog();
		    break;
		    case R.id.menu_manage_presets:
		    	showPresetManager();
		    break;
		    default:
		        return false; 
		}
		return true;
	}
}
