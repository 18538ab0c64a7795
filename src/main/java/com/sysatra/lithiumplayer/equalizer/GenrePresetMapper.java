/*
 * Chooses an equalizer preset for a track from its genre. A background MediaStore scan fills
 * trackGenres, which maps track audio ids to genre ids. mappings holds TrackInfo records whose
 * startPosition is a genre id, startText a genre title and endPosition a preset id, and it is
 * serialized to mappings.dat beside the preset files. presetForTrack goes from track to genre to
 * mapping to EqualizerManager.getPresetById, and returns null until the scan result has arrived
 * through setTrackGenres.
 */
package com.sysatra.lithiumplayer.equalizer;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.Toast;

import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.data.MediaQueries;
import com.sysatra.lithiumplayer.model.EqualizerPreset;
import com.sysatra.lithiumplayer.model.Genre;
import com.sysatra.lithiumplayer.model.MediaItem;
import com.sysatra.lithiumplayer.model.MediaList;
import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.model.TrackInfo;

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
import java.util.HashMap;
import java.util.List;

public class GenrePresetMapper {

    /**
     * Receives the changed genre's title, or null when the whole list may have changed.
     */
    public interface MappingListener {
        void onMappingsChanged(String name);
    }

    private final String presetDir = MainApp.getInstance().getExternalCacheDir() + "/eqPresets/";
    private final String mappingsFile = "mappings.dat";

    /**
     * Static nesting counter; while it is above zero, presetForTrack shows a toast and returns
     * null.
     */
    private static int skipDepth = 0;

    private HashMap<Long, Long> trackGenres = null; //maps track ids to genre ids
    private List<TrackInfo> mappings = new ArrayList<>(); //maps genre ids to presets; empty if the file is unreadable
    private static GenrePresetMapper instance;
    private boolean mappingEnabled;

    private MappingListener listener;

    /**
     * Builds the track-to-genre table off the main thread and hands it to the shared instance when
     * finished.
     */
    private class GenreMappingLoader extends AsyncTask<Void, Void, HashMap<Long, Long>> {

        private Context context;

        public GenreMappingLoader(Context context) {
            this.context = context;
        }

        @Override
        @SuppressLint("UseSparseArrays")
        protected HashMap<Long, Long> doInBackground(Void... params) {
            HashMap<Long, Long> genreMap = new HashMap<>();
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, new String[] {
                    MediaStore.Audio.Genres.NAME,
                    MediaStore.Audio.Genres._ID
                    }, null, null, null);
            MediaList<Genre> genres = MediaList.fromCursor(cursor, MediaItem.MediaType.GENRE);

            // A track listed under several genres keeps the genre processed last, because put
            // replaces the earlier entry.
            for (Genre g : genres.getItems()) {
                MediaList<Track> tracks = MediaList.fromCursor(MediaQueries.getGenreTracks(context, g.getId()), MediaItem.MediaType.TRACK);
                for (Track t : tracks.getItems())
                    genreMap.put(t.getAudioId(), g.getId());
            }
            return genreMap;
        }

        @Override
        public void onPostExecute(HashMap<Long, Long> result) {
            applyMappings(result);
        }

        public void applyMappings(HashMap<Long, Long> genreMap) {
            // Goes through getInstance rather than the enclosing object, so the result reaches the
            // shared mapper.
            getInstance().setTrackGenres(genreMap);
        }
    }

    /**
     * Reads the enabled flag and the saved mappings; trackGenres stays null until
     * rebuildFromMediaStore finishes.
     */
    public GenrePresetMapper() {
        mappingEnabled = MainApp.getPreferences().getBoolean("pref_key_eq_mapping_enabled", false);
        loadMappings();
    }


    public static GenrePresetMapper getInstance() {
        if(instance == null) instance = new GenrePresetMapper();
        return instance;
    }

    public void rebuildFromMediaStore(Context context) {
        // doInBackground never reads the two null arguments.
        new GenreMappingLoader(context).execute(new Void[]{null, null});
    }

    public void setListener(MappingListener listener) {
        this.listener = listener;
    }

    public static void pushSkip() { skipDepth++; }
    /**
     * The counter never drops below zero, so an extra pop has no effect.
     */
    public static void popSkip() { skipDepth = Math.max(0, skipDepth - 1); }

    public void setTrackGenres(HashMap<Long, Long> newGenres) {
        trackGenres = newGenres;
    }

    /**
     * Returns one entry per genre, in the genres' order: the stored mapping, or a new record
     * holding only the genre id and title. New records join mappings only when passed to
     * saveMapping.
     */
    public List<TrackInfo> mappingsForGenres(MediaList<Genre> genres) {
        ArrayList<TrackInfo> result = new ArrayList<>();
        for (Genre g : genres.getItems()) {
            TrackInfo mapping = findMapping(g.getId());
            if(mapping == null) {
                mapping = new TrackInfo();
                mapping.startPosition = g.getId();
                mapping.startText = g.getTitle();
            }
            result.add(mapping);
        }
        return result;
    }

    /**
     * Linear scan in which the first record with the genre id wins.
     */
    public TrackInfo findMapping(long genreId) {
        if(mappings != null)
            for (TrackInfo mapping : mappings)
                if(mapping.startPosition == genreId) return mapping;

        return null;
    }

    /**
     * Removes the first record with the same genre id and appends the new one. It then notifies
     * the listener with the genre title and rewrites the file.
     */
    public void saveMapping(TrackInfo changedMapping) {
        if(changedMapping != null) {
            TrackInfo existing = findMapping(changedMapping.startPosition);
            if(existing != null) mappings.remove(existing);
            mappings.add(changedMapping);

            if(listener != null) listener.onMappingsChanged(changedMapping.startText);
            saveMappings();
        }
    }

    /**
     * Returns null when mapping is off, the track is null, the genre table has not loaded, the
     * track has no genre or the genre has no mapping. While skipDepth is above zero it shows a
     * toast instead of looking anything up.
     */
    public EqualizerPreset presetForTrack(Track track) {
        if(mappingEnabled && track != null && trackGenres != null) {
            if(skipDepth == 0) {
                // tracks without a genre have no mapping
                Long genreId = trackGenres.get(track.getAudioId());
                TrackInfo mapping = genreId != null ? findMapping(genreId) : null;
                if (mapping != null) {
                    // Ids below the device's built-in preset count resolve to factory presets and
                    // others to user presets; an id that matches no user preset gives null.
                    return EqualizerManager.getInstance().getPresetById(mapping.endPosition);
                }
            } else {
                Toast.makeText(MainApp.getInstance(), R.string.toast_skipped_eq_mapping, Toast.LENGTH_SHORT).show();
            }
        }
        return null;
    }

    /**
     * containsKey is checked before get so that an unknown track never unboxes a null Long.
     */
    public long getGenreForTrack(long trackId) {
        // Returns -1 for tracks without a known genre, and while trackGenres is not loaded yet.
        if(trackGenres != null && trackGenres.containsKey(trackId)) return trackGenres.get(trackId);
        return -1;
    }

    /**
     * Empties the list in place, notifies with null and writes the now empty list to disk.
     */
    public void clearMappings() {
        mappings.clear();

        if(listener != null) listener.onMappingsChanged(null);
        saveMappings();
    }

    /**
     * Read failures are logged and leave the list set by the field initializer; a missing file
     * also gives an empty list.
     */
    @SuppressWarnings({ "unchecked", "ResultOfMethodCallIgnored" })
    private void loadMappings() {
        File f = new File(presetDir + mappingsFile);
        if(f.exists()) {
            try {
                FileInputStream fis = new FileInputStream(f);
                ObjectInputStream ois = openMappingStream(fis);

                mappings = (ArrayList<TrackInfo>) ois.readObject();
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
        } else mappings = new ArrayList<>();
    }

    /**
     * Uses the same class filter as the preset files; a class outside the allowed set stops the
     * read with InvalidClassException, which loadMappings logs.
     */
    private static ObjectInputStream openMappingStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!isMappingClass(desc.getName()))
                    throw new InvalidClassException(desc.getName(), "unexpected class in mapping data");
                return super.resolveClass(desc);
            }
        };
    }

    private static boolean isMappingClass(String name) {
        if (name.startsWith("java.lang.")) return name.indexOf('.', "java.lang.".length()) < 0;
        return name.startsWith("com.sysatra.lithiumplayer.model.")
                || name.equals("java.util.ArrayList")
                || (name.length() == 2 && name.charAt(0) == '[');
    }

    /**
     * Rewrites mappings.dat with the whole list. Failures are only logged, so the list in memory
     * can differ from the file.
     */
    private void saveMappings() {
        File f = new File(presetDir + mappingsFile);
        f.getParentFile().mkdirs();

        try {
            if(!f.exists()) f.createNewFile();
            FileOutputStream fos = new FileOutputStream(f);
            ObjectOutputStream oos = new ObjectOutputStream(fos);

            oos.writeObject(mappings);
            oos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isMappingEnabled() {
        return mappingEnabled;
    }

    /**
     * Takes effect on the next presetForTrack call and is kept in preferences for the next start.
     */
    public void setMappingEnabled(boolean enabled) {
        mappingEnabled = enabled;
        MainApp.getPreferences().edit().putBoolean("pref_key_eq_mapping_enabled", enabled).apply();
    }

    /**
     * Keeps only the records whose endPosition differs from the deleted preset's id, then notifies
     * with null and saves; for example, deleting preset 12 drops every genre mapped to 12.
     */
    public void removeMappingsFor(EqualizerPreset deleting) {
        List<TrackInfo> newMappings = new ArrayList<>();

        if(mappings != null && deleting != null && mappings.size() > 0)
            for (TrackInfo mapping : mappings) {
                if(mapping.endPosition != deleting.getId())
                    newMappings.add(mapping);
            }

        mappings = newMappings;
        if(listener != null) listener.onMappingsChanged(null);
        saveMappings();
    }
}
