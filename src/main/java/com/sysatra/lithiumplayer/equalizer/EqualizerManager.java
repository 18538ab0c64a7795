/*
 * Keeps one Equalizer and one BassBoost per audio session and applies a single current preset to
 * all of them. User presets and the current preset are saved with Java serialization as
 * presets.dat and state.dat under the external cache directory. The constructor loads the saved
 * state and the device's built-in presets before any session exists, so the apply calls it makes
 * only set fields and preferences. attachSession adds sessions and releaseSession removes them.
 * Setters such as setBandLevel and setBassBoostLevel push a change to every attached effect and
 * then record it in currentPreset.
 */
package com.sysatra.lithiumplayer.equalizer;

import android.annotation.SuppressLint;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.model.EqualizerBand;
import com.sysatra.lithiumplayer.model.EqualizerPreset;
import com.sysatra.lithiumplayer.services.LithiumMusicService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class EqualizerManager {
    /**
     * Created on first use by getInstance; it may hold the LoudnessEqualizerManager subclass.
     */
    private static EqualizerManager instance;

    /**
     * GenrePresetMapper builds the same directory path for its mappings file.
     */
    private final String presetDir = MainApp.getInstance().getExternalCacheDir() + "/eqPresets/";
    private final String presetsFile = "presets.dat";
    private final String stateFile = "state.dat";

    private ArrayList<EqualizerPreset> userPresets;
    private ArrayList<EqualizerPreset> factoryPresets;
    /**
     * Preset last applied. It is not null once construction ends, because loadSavedState falls
     * back to createDefaultPreset and applyPreset ignores null; attachSession and the setters
     * dereference it without a check.
     */
    protected EqualizerPreset currentPreset;

    /**
     * Keyed by audio session id. attachSession and releaseSession lock this map, but the setters
     * iterate it without taking the lock.
     */
    protected final HashMap<Integer, Equalizer> equalizers;
    protected final HashMap<Integer, BassBoost> bassBoosts;

    @SuppressLint({"NewApi", "UseSparseArrays"})
    public EqualizerManager() {
        // Fills userPresets and currentPreset, so currentPreset is already set when applyPreset is
        // called below.
        loadSavedState(); //load user presets and the last state, if any
        loadFactoryPresets(); //open eq presets supplied with OS

        // The maps stay empty during construction, so applyPreset below only sets currentPreset.
        // With LoudnessEqualizerManager this also keeps the overridden setLoudnessLevel from being
        // reached, since that class's enhancer map is not initialized until this constructor
        // returns.
        equalizers = new HashMap<>();
        bassBoosts = new HashMap<>();

        //initialize from preferences
        applyPreset(currentPreset);
        // With no sessions attached these calls only write preferences. setBassBoostLevel also
        // copies the saved level into currentPreset, replacing any strength read from state.dat.
        setEnabled(MainApp.getPreferences().getBoolean("pref_key_eq_enabled", false));
        setBassBoostLevel((short) MainApp.getPreferences().getInt("pref_key_eq_bassboost_lvl", 0));
    }

    /**
     * Gets or creates the effects for sessionId at priority 0, so calling it twice for one session
     * reuses the same objects. It enables them from the pref_key_eq_enabled preference and, when
     * that is on, reapplies currentPreset to every attached session. It returns that preference,
     * which lets LoudnessEqualizerManager skip its enhancer when the equalizer is off.
     */
    public boolean attachSession(int sessionId) {
        Equalizer equalizer;
        synchronized (equalizers) {
            equalizer = equalizers.get(sessionId);
            if(equalizer == null) {
                equalizer = new Equalizer(0, sessionId);
                equalizers.put(sessionId, equalizer);
            }
        }

        BassBoost bassBoost;
        synchronized (bassBoosts) {
            bassBoost = bassBoosts.get(sessionId);
            if(bassBoost == null) {
                bassBoost = new BassBoost(0, sessionId);
                bassBoosts.put(sessionId, bassBoost);
            }
        }

        boolean enabled = MainApp.getPreferences().getBoolean("pref_key_eq_enabled", false);

        // Some devices reject toggling an effect; the failure is logged and attaching continues.
        try {
            equalizer.setEnabled(enabled);
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }
        try{
            // Bass boost is switched on only with a positive strength; for example, an enabled
            // equalizer with strength 0 leaves it off.
            bassBoost.setEnabled(enabled && currentPreset.getBassBoostStrength() > 0);
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }


        //apply the current preset
        if(enabled) applyPreset(currentPreset);
        //return the state of equalizer
        return enabled;
    }

    /**
     * Disables and releases both effects for the session and drops them from the maps, so later
     * setters no longer reach it. An unknown id does nothing.
     */
    public void releaseSession(int sessionId) {
        synchronized (equalizers) {
            Equalizer equalizer = equalizers.get(sessionId);
            if(equalizer != null) {
                equalizer.setEnabled(false);
                equalizer.release();
                equalizers.remove(sessionId);
            }
        }
        synchronized (bassBoosts) {
            BassBoost bassBoost = bassBoosts.get(sessionId);
            if(bassBoost != null) {
                bassBoost.setEnabled(false);
                bassBoost.release();
                bassBoosts.remove(sessionId);
            }
        }
    }

    /**
     * Probes LoudnessEnhancer on session 0 by creating it, setting a gain and toggling it. The
     * result is false before Lollipop or if any step throws.
     */
    public static boolean isLoudnessSupported() {
        boolean result = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                LoudnessEnhancer enhancer = new LoudnessEnhancer(0);
                enhancer.setTargetGain(50);
                enhancer.setEnabled(true);
                enhancer.setEnabled(false);
                result = true;
            } catch (Exception e) {}
        }
        return result;
    }

    /**
     * The class is chosen by the loudness probe on the first call and stays fixed afterwards.
     */
    public static EqualizerManager getInstance() {
        if(instance == null) {
            instance = isLoudnessSupported() ? new LoudnessEqualizerManager() : new EqualizerManager();
        }
        return instance;
    }

    /**
     * Toggles only the equalizers whose state differs, then stores the flag that isEnabled and
     * attachSession read. BassBoost objects are not touched here.
     */
    public void setEnabled(boolean enabled) {
        for (Equalizer equalizer : equalizers.values()) {
            if(equalizer != null && equalizer.getEnabled() != enabled) equalizer.setEnabled(enabled);
        }
        MainApp.getPreferences().edit().putBoolean("pref_key_eq_enabled", enabled).apply();
    }

    /**
     * Sets the strength on every attached BassBoost and turns it off for a level of 0 or below, on
     * otherwise; for example, 600 enables it and -1 disables it. The level is then stored in
     * currentPreset and in preferences.
     */
    public void setBassBoostLevel(short level) {
        for (BassBoost bassBoost : bassBoosts.values()) {
            bassBoost.setStrength(level);

            // enable or disable bassboost effect
            if(level <= 0) {
                if(bassBoost.getEnabled()) bassBoost.setEnabled(false);
            } else {
                if(!bassBoost.getEnabled()) bassBoost.setEnabled(true);
            }

        }
        //set bass boost level in the current preset
        currentPreset.setBassBoostStrength(level);

        MainApp.getPreferences().edit().putInt("pref_key_eq_bassboost_lvl", level).apply();
    }

    /**
     * This base version only records the level in currentPreset and preferences;
     * LoudnessEqualizerManager also drives its enhancers from it.
     */
    public void setLoudnessLevel(int level) {
        currentPreset.setPreamp(level);

        MainApp.getPreferences().edit().putInt("pref_key_eq_loudness_lvl", level).apply();
    }

    /**
     * Band index and level are passed unchanged to each equalizer. currentPreset is updated even
     * when no session is attached.
     */
    public void setBandLevel(short band, short level) {
        for (Equalizer equalizer : equalizers.values()) {
            if (equalizer != null) equalizer.setBandLevel(band, level);
        }
        currentPreset.setBandLevel(band, level);
    }

    /**
     * For each attached equalizer, resets the bands through centerBands and applies the whole
     * preset again; with no sessions it does nothing.
     */
    public void reapplyPreset() {
        for (Equalizer equalizer : equalizers.values()) {
            if(equalizer != null) {
                getCurrentPreset().centerBands();
                applyPreset(currentPreset);
            }
        }
    }

    /**
     * The index counts user presets only, and an index past the end is ignored.
     */
    public void selectPreset(short presetIndex) {
        if(presetIndex < userPresets.size())
            applyPreset(userPresets.get(presetIndex));
    }

    /**
     * Sets currentPreset, then chooses a path by id for each attached equalizer. Ids below the
     * device's preset count are factory presets, because loadFactoryPresets numbers them 0 to n-1,
     * and they go through usePresetIndex. Other ids have each stored band level written, plus bass
     * boost and loudness.
     */
    public void applyPreset(EqualizerPreset preset) {
        if(preset != null) {
            currentPreset = preset;
            for (Equalizer equalizer : equalizers.values()) {
                if (equalizer != null) {

                    // For example, with 5 built-in presets, id 3 selects built-in preset 3, while
                    // id 7 takes the user-preset branch.
                    if (preset.getId() < equalizer.getNumberOfPresets()) {
                        //apply a factory preset
                        usePresetIndex((short) preset.getId());
                    } else {
                        // apply user presets
                        List<EqualizerBand> bands = preset.getBands();
                        for (EqualizerBand eb : bands) {
                            equalizer.setBandLevel(eb.index, eb.level);
                        }
                        // These setters act on all sessions and write the values back into
                        // currentPreset, which already is this preset.
                        setBassBoostLevel(preset.getBassBoostStrength());
                        setLoudnessLevel((int) preset.getPreamp());
                        currentPreset = getCurrentPreset();
                    }
                }
            }
        }
    }

    /**
     * Selects the built-in preset on every equalizer that has it and resets bass boost and
     * loudness to 0. Afterwards currentPreset refers to the factoryPresets entry itself, so later
     * band or bass edits change that entry.
     */
    private void usePresetIndex(short index) {
        //select a preset
        for (Equalizer equalizer : equalizers.values()) {
            if(equalizer != null && index < equalizer.getNumberOfPresets()) {
                equalizer.usePreset(index);
                setBassBoostLevel((short)0);//reset to default
                setLoudnessLevel(0);
            }
        }
        //remember the active preset
        currentPreset = factoryPresets.get(index);
    }

    public EqualizerPreset getFactoryPreset(short index) {
        return factoryPresets.get(index);
    }

    public boolean isEnabled() {
        return MainApp.getPreferences().getBoolean("pref_key_eq_enabled", false);
    }

    public EqualizerPreset getCurrentPreset() {
        return currentPreset;
    }

    /**
     * Captures band levels from a temporary equalizer on the service's current audio session and
     * the strength from a temporary BassBoost, sets preamp to 0, then releases both effects.
     */
    public EqualizerPreset createDefaultPreset() {
        Equalizer equalizer = new Equalizer(0, LithiumMusicService.getAudioSessionId());
        BassBoost bassBoost = new BassBoost(0, LithiumMusicService.getAudioSessionId());

        EqualizerPreset defaultPreset = new EqualizerPreset(equalizer, "active");
        defaultPreset.setBassBoostStrength(bassBoost != null ? bassBoost.getRoundedStrength() : 0);
        defaultPreset.setPreamp(0);

        equalizer.release();
        bassBoost.release();

        return defaultPreset;
    }

    public ArrayList<String> getFactoryPresetNames() {
        ArrayList<String> presets = new ArrayList<>();
        for (EqualizerPreset pr : factoryPresets) {
            presets.add(pr.getName());
        }
        return presets;
    }

    /**
     * An empty or null name becomes "Preset N" with N one more than the current count; for
     * example, two existing presets give "Preset 3". The list is re-sorted by EqualizerPreset's
     * natural order and written out. Returns the final name, or null when preset is null.
     */
    public String addUserPreset(EqualizerPreset preset) {
        if (preset != null) {
            if (TextUtils.isEmpty(preset.getName()))
                preset.setName(String.format("Preset %d", userPresets.size() + 1));
            userPresets.add(preset);
            Collections.sort(userPresets);
            saveUserPresets();
            return preset.getName();
        }
        return null;
    }

    /**
     * Overwrites presets.dat with the whole list and shows a toast when writing fails. In every
     * case it then writes the current preset through saveState.
     */
    public void saveUserPresets() {
        File f = new File(presetDir + presetsFile);
        f.getParentFile().mkdirs();

        try {
            if(!f.exists()) f.createNewFile();
            FileOutputStream fos = new FileOutputStream(f);
            ObjectOutputStream oos = new ObjectOutputStream(fos);

            oos.writeObject(userPresets);
            oos.close();
        } catch (FileNotFoundException e) {
            Toast.makeText(MainApp.getInstance(), MainApp.getInstance().getString(R.string.error_storing_eq_presets),
                    Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } catch (IOException e) {
            Toast.makeText(MainApp.getInstance(), MainApp.getInstance().getString(R.string.error_storing_eq_presets),
                    Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

        saveState();
    }

    /**
     * Nothing is written while currentPreset is null, and write failures are only logged.
     */
    public void saveState() {
        File f = new File(presetDir + stateFile);
        f.getParentFile().mkdirs();

        if(currentPreset != null) try {
            if(!f.exists()) f.createNewFile();
            FileOutputStream fos = new FileOutputStream(f);
            ObjectOutputStream oos = new ObjectOutputStream(fos);

            oos.writeObject(currentPreset);
            oos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the built-in presets from a temporary equalizer by selecting each one in turn and
     * capturing its band levels. Each preset gets its index as id, which applyPreset and
     * getPresetById use to tell factory presets from user presets.
     */
    private void loadFactoryPresets() {
        if(factoryPresets == null) factoryPresets = new ArrayList<>();

        Equalizer equalizer = new Equalizer(-1, Integer.MAX_VALUE - 3);

        for(short i=0; i<equalizer.getNumberOfPresets(); i++) {
            equalizer.usePreset(i);
            EqualizerPreset preset = new EqualizerPreset(equalizer, equalizer.getPresetName(i));
            preset.setId(i);
            factoryPresets.add(preset);
        }
        equalizer.release();
    }

    /**
     * Reads presets.dat, then reads state.dat unless currentPreset is already set. A read failure
     * is logged and leaves the field null; userPresets then becomes an empty list and
     * currentPreset falls back to createDefaultPreset.
     */
    @SuppressWarnings({ "unchecked", "ResultOfMethodCallIgnored" })
    private void loadSavedState() {
        File f = new File(presetDir + presetsFile);
        if(f.exists()) {
            try {
                FileInputStream fis = new FileInputStream(f);
                // If the file names a class that isPresetClass refuses, the stream throws
                // InvalidClassException, which the IOException branch below logs.
                ObjectInputStream ois = openPresetStream(fis);

                userPresets = (ArrayList<EqualizerPreset>) ois.readObject();
                ois.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        if(userPresets == null) userPresets = new ArrayList<>();

        if(currentPreset == null) {
            f = new File(presetDir + stateFile);
            if(f.exists()) {
                try {
                    FileInputStream fis = new FileInputStream(f);
                    ObjectInputStream ois = openPresetStream(fis);

                    currentPreset = (EqualizerPreset)ois.readObject();
                    ois.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (StreamCorruptedException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
            if(currentPreset == null) currentPreset = createDefaultPreset();
        }
    }

    /**
     * Every class named in the data is checked by isPresetClass before it is resolved.
     */
    private static ObjectInputStream openPresetStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!isPresetClass(desc.getName()))
                    throw new InvalidClassException(desc.getName(), "unexpected class in preset data");
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Accepts direct members of java.lang (java.lang.String passes, java.lang.reflect.Method does
     * not because a dot follows the prefix), any class in the app's model package,
     * java.util.ArrayList, and two-character array names such as [I. Longer array names such as
     * [Ljava.lang.String; are refused.
     */
    private static boolean isPresetClass(String name) {
        if (name.startsWith("java.lang.")) return name.indexOf('.', "java.lang.".length()) < 0;
        return name.startsWith("com.sysatra.lithiumplayer.model.")
                || name.equals("java.util.ArrayList")
                || (name.length() == 2 && name.charAt(0) == '[');
    }

    /**
     * Returns the live list, so changes made by callers affect it without being saved.
     */
    public ArrayList<EqualizerPreset> getUserPresets() {
        return userPresets;
    }

    public int getUserPresetCount() {
        return userPresets == null ? 0 : userPresets.size();
    }

    /**
     * Factory presets come first, then user presets, in a new list on each call.
     */
    public ArrayList<EqualizerPreset> getAllPresets() {
        ArrayList<EqualizerPreset> allPresets = new ArrayList<>();
        allPresets.addAll(factoryPresets);
        allPresets.addAll(userPresets);
        return allPresets;
    }

    public ArrayList<String> getUserPresetNames() {
        ArrayList<String> presets = new ArrayList<>();
        for (EqualizerPreset pr : userPresets) {
            presets.add(pr.getName());
        }
        return presets;
    }

    /**
     * Replaces the list reference, then writes it and the current preset to disk.
     */
    public void setUserPresets(ArrayList<EqualizerPreset> userPresets) {
        this.userPresets = userPresets;
        saveUserPresets();
    }

    /**
     * Ids below the built-in preset count, read from a temporary equalizer, are looked up in
     * factoryPresets by index; larger ids are searched among the user presets. Returns null when
     * no user preset matches.
     */
    public EqualizerPreset getPresetById(long id) {
        EqualizerPreset preset = null;

        Equalizer equalizer = new Equalizer(0, Integer.MAX_VALUE - 2);

        if(id < equalizer.getNumberOfPresets()) {
            preset = getFactoryPreset((short) id);
        } else {
            // the last user preset with a matching id wins
            for (EqualizerPreset p : userPresets) {
                if (p.getId() == id) {
                    preset = p;
                }
            }
        }
        equalizer.release();
        return preset;
    }
}
