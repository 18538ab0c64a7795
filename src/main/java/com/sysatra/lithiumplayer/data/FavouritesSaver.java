package com.sysatra.lithiumplayer.data;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Runs on the thread that FavouritesManager.scheduleSave starts: trims the play counts, writes
 * them to the manager's file in the form loadPlayCounts reads back, and allows the next save.
 */
class FavouritesSaver implements Runnable {

  private final FavouritesManager manager;

  FavouritesSaver(FavouritesManager manager) {
    this.manager = manager;
  }

  @Override
  public void run() {
    try {
      manager.trimPlayCounts();
      ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(manager.filePath));
      oos.writeObject(manager.playCounts);
      oos.close();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      manager.saveScheduled = false;
    }
  }
}
