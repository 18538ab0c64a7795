/*
 * Keeps per-track play counts keyed by int audio id, stored as a serialized sparse array in
 * favourites.dat under the external cache dir. A lazily created shared instance loads the file in
 * its constructor. recordPlay increments counts and from time to time calls scheduleSave, which
 * starts a FavouritesSaver thread unless saveScheduled is already set. The counts feed
 * sortByPlayCount, which orders track lists from most played down, and getTopIdsSpec, which
 * renders the ids as a parenthesized SQL list. trimPlayCounts cuts the map down to the 100
 * most-played entries.
 */
package com.sysatra.lithiumplayer.data;

import android.util.SparseIntArray;

import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.util.SerializableSparseIntArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FavouritesManager implements Serializable {

  /**
   * Cap on the number of entries trimPlayCounts keeps.
   */
  private final int maxSize = 100;
  SerializableSparseIntArray playCounts;
  final String filePath;
  private static FavouritesManager instance;
  private TrackComparator comparator;
  /**
   * While true, scheduleSave starts no further saver thread; this class only ever sets it to true.
   */
  boolean saveScheduled;

  /**
   * Created on first call, so the file is read at that point.
   */
  public static FavouritesManager getInstance() {
    if (instance == null) {
      instance = new FavouritesManager();
    }
    return instance;
  }

  public FavouritesManager() {
    filePath = MainApp.getInstance().getExternalCacheDir()
        + "/favourites.dat";
    // Loading must come before creating the comparator, so that the comparator holds the loaded
    // map rather than null.
    loadPlayCounts();
    comparator = new TrackComparator(playCounts);
  }

  /**
   * Countdown between saves: the first play saves and resets it to 5, and five more plays count
   * down to 0, so saves happen on plays 1, 7, 13 and so on.
   */
  private int saveCounter = 0;

  public void recordPlay(Track track) {
    // Skips null tracks, online tracks and negative ids; ids are stored truncated to int.
    if (track == null || track.isOnline() || track.getAudioId() < 0) {
      return;
    }
    playCounts.put((int) track.getAudioId(),
        playCounts.get((int) track.getAudioId(), 0) + 1);
    if (saveCounter == 0) {
      scheduleSave();
      saveCounter = 5;
    } else {
      saveCounter--;
    }
  }

  public void sortByPlayCount(List<Track> tracks) {
    // Points the comparator at the current map, because the package-visible field can be replaced
    // after construction.
    comparator.setCounts(playCounts);
    Collections.sort(tracks, comparator);
  }

  /**
   * Ids are listed from highest count to lowest, e.g. counts {12:3, 7:5} build "(7,12,)", and the
   * trailing comma is then removed to give "(7,12)". An empty map yields "()".
   */
  public String getTopIdsSpec() {
    String ret = null;
    if (playCounts.size() == 0) {
      ret = null;
    } else {
      ret = "(";
    }
    if (ret != null) {
      ArrayList<PlayCount> entries = new ArrayList<PlayCount>();
      for (int i = 0; i < playCounts.size(); i++) {
        int key = playCounts.keyAt(i);
        entries.add(new PlayCount(key, playCounts.get(key)));
      }
      Collections.sort(entries, new CountComparator());
      for (PlayCount pc : entries) {
        ret += String.format("%s,", pc.id);
      }
      ret += ")";
      ret = ret.replace(",)", ")");
    } else {
      ret = "()";
    }
    return ret;
  }

  public void clearPlayCounts() {
    playCounts.clear();
    scheduleSave();
  }

  private void loadPlayCounts() {
    File file = new File(filePath);

    if (file.exists()) {
      // 若該文件存在，從裡頭讀取資料
      try {
        FileInputStream fis = new FileInputStream(file);
        ObjectInputStream ois = new ObjectInputStream(fis);
        playCounts = (SerializableSparseIntArray) ois.readObject();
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

    // Any failure to read or cast the file leaves the field null, and reading starts from an empty
    // map.
    if (playCounts == null) {
      playCounts = new SerializableSparseIntArray();
    }
  }

  public void scheduleSave() {
    if (!saveScheduled) {
      saveScheduled = true;
      new Thread(new FavouritesSaver(this)).start();
    }
  }

  private class CountComparator implements Comparator<PlayCount> {

    @Override
    public int compare(PlayCount l, PlayCount r) {
      // Subtraction gives descending order, largest count first.
      return r.count - l.count;
    }
  }

  private class TrackComparator implements Comparator<Track> {

    SparseIntArray counts;

    @Override
    public int compare(Track l, Track r) {
      // Tracks with no recorded plays count as 0, e.g. counts 5 and 0 sort the played track before
      // the unplayed one.
      int lcount = counts.get((int) l.getAudioId(), 0);
      int rcount = counts.get((int) r.getAudioId(), 0);
      return rcount - lcount;
    }

    public TrackComparator(SparseIntArray counts) {
      this.counts = counts;
    }

    public void setCounts(SparseIntArray counts) {
      this.counts = counts;
    }
  }

  final void trimPlayCounts() {
    if (playCounts.size() > maxSize) {
      ArrayList<PlayCount> entries = new ArrayList<PlayCount>();
      for (int i = 0; i < playCounts.size(); i++) {
        int key = playCounts.keyAt(i);
        entries.add(new PlayCount(key, playCounts.get(key)));
      }
      Collections.sort(entries, new CountComparator());
      // Entries are sorted by count first, so the first maxSize items are the most played; ties at
      // the cut are kept in the order the sort leaves them.
      List<PlayCount> keepers = entries.subList(0, maxSize);
      playCounts.clear();
      for (PlayCount pc : keepers) {
        playCounts.put(pc.id, pc.count);
      }
    }
  }

  private class PlayCount {

    public int count;
    public int id;

    public PlayCount(int id, int count) {
      this.count = count;
      this.id = id;
    }
  }
}
