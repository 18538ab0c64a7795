/*
 * Turns a long-click menu choice on a library list row into play-queue or playlist changes.
 * processLongClick branches on typeID (the kind of rows shown) and the chosen menu index, then
 * calls enqueTrack, enqueAlbum, enqueArtist, enqueGenre or enquePlaylist, or an edit, rename or
 * delete helper. Each enque method reads the clicked row from m_listItems at longClickedItemPos.
 * It then either passes audio IDs to the player service through mpInterface, or inserts rows into
 * the MediaStore members table of the playlist whose ID is currentPlaylistID. Before a menu choice
 * is handled, m_listItems, longClickedItemPos, typeID and mpInterface must already hold the
 * clicked state.
 */
package com.sysatra.lithiumplayer;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import java.util.ArrayList;

public class ZPlayer extends Activity
implements SharedPreferences.OnSharedPreferenceChangeListener,
           MediaScannerConnection.MediaScannerConnectionClient {
    /**
     * Rows backing the list view, indexed by longClickedItemPos. A null list makes enqueTrack,
     * enqueAlbum, enqueGenre and enqueArtist return 0 before touching anything.
     */
    private ArrayList<songItem> m_listItems = null;
    /**
     * Adapter over the list rows; the delete branches of processLongClick remove the clicked row
     * through it before deleting from the store.
     */
    private ArrayAdapter<songItem> listArrayAdapter = null;
    private Intent myIntent = null;
    private ListView myView = null;
    /**
     * Remote player service holding the play queue. Every call can throw RemoteException, and a
     * null value makes the enque methods return early.
     */
    private FPSInterface mpInterface = null;
    /**
     * ID of the playlist that "add to current playlist" writes to. A negative value means none is
     * set, so processLongClick shows dialog 8 instead of adding.
     */
    private long currentPlaylistID;
    /**
     * Set together with instantAddToListWhat when an add is deferred to dialog 8. The kind codes
     * are 1 track, 2 artist, 3 album, 4 genre and 5 playlist, as set in processLongClick.
     */
    private boolean instantAddToList = false;
    private int instantAddToListWhat = -1;
    /**
     * Chooses the branch in processLongClick. Any value not listed there makes the menu choice do
     * nothing.
     */
    private int typeID = -1;
    /**
     * Row index of the last long-clicked item. Only the edit branch checks it against the list
     * size; the other branches index m_listItems with it directly.
     */
    private int longClickedItemPos = -1;
    
    // mode: 27 = play now, 28 = play next, 29 = append to the queue
    // where: TARGET_IS_CURRENTLY_PLAYING = play queue, TARGET_IS_PLAYLIST = end of the current playlist
    private int enqueTrack(int pos,int mode,int where){
        Uri playlistUri=null;
        ContentValues values=null;
        
        if(m_listItems==null) return 0;
        
        // The playlist target needs a selected playlist; a negative ID means none is selected.
        if(where==TARGET_IS_PLAYLIST && currentPlaylistID<0) return 0;
        
        if(where==TARGET_IS_PLAYLIST){
            Uri add_playlist_uri=null;
            add_playlist_uri=ContentUris.withAppendedId(android.provider.MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,this.currentPlaylistID);
            if (add_playlist_uri==null) return 0;
            values=new ContentValues();
            // DATE_MODIFIED is stored in whole seconds, so milliseconds are divided by 1000, e.g.
            // 12345678 ms becomes 12345.
            values.put(MediaStore.Audio.Playlists.DATE_MODIFIED,System.currentTimeMillis()/1000);
            ContentResolver resolver=this.getContentResolver();
            if(resolver==null) return 0;
            // A failed timestamp update is only printed, and the insert below still goes ahead.
            try{
                resolver.update(add_playlist_uri,values,null,null);
            }
            catch(SQLiteException e){
                e.printStackTrace();
            }
            catch(NullPointerException e){
                e.printStackTrace();
            }
            // Members of a playlist live under <playlist uri>/members, which is the insert target
            // for TARGET_IS_PLAYLIST.
            playlistUri=Uri.withAppendedPath(add_playlist_uri,"members");
            if(playlistUri==null) return 0;
        }
        
        songItem item=m_listItems.get(pos);
        
        // A negative resID marks a row with no track behind it; the method returns 1 without
        // queuing anything.
        if(item.resID<0 || mpInterface==null) return 1;
        
        int insertPos=0;
        switch(where){
        case TARGET_IS_CURRENTLY_PLAYING:
            try{
                // With an empty queue, mode is ignored: the track is added and playback starts.
                if(mpInterface.getNumberEnqeuedTracks()==0){
                    mpInterface.addSongPlaylist(item.resID);
                    mpInterface.play();
                }
                else{
                    // Example with the current position at 3 in a queue of 10: mode 27 inserts at
                    // 3, ahead of the playing track, which moves to 4; mode 28 inserts at 4; mode
                    // 29 inserts at 10, the end. An unknown mode keeps 0, the front.
                    switch(mode){
                    case 27:
                        insertPos=mpInterface.getPlaylistPos();
                        break;
                    case 28:
                        insertPos=mpInterface.getPlaylistPos()+1;
                        break;
                    case 29:
                        insertPos=mpInterface.getNumberEnqeuedTracks();
                        break;
                    default:
                        break;
                    }
                    // A negative position reported by the service would otherwise reach
                    // addSongPlaylistPos, so it is raised to 0.
                    if(insertPos<0) insertPos=0;
                    mpInterface.addSongPlaylistPos(insertPos,item.resID);
                    // Mode 27 jumps to the newly inserted slot and plays it. In the example above,
                    // skipTo(3) lands on the new track, because the old one moved to 4. The
                    // playback also starts when the queue now holds at most one track.
                    if(mode==27 || mpInterface.getNumberEnqeuedTracks()-1<=0){
                        mpInterface.skipTo(insertPos);
                        mpInterface.play();
                    }
                }
                // The queue is saved after each change. A RemoteException anywhere in this block
                // is swallowed, which can leave the queue changed but not stored.
                mpInterface.storePlaylist();
            }
            catch(RemoteException e){
                
            }
            break;
        case TARGET_IS_PLAYLIST:
            // values is non-null here because the playlist setup above created it. Clearing it
            // drops DATE_MODIFIED so only member columns go into the insert.
            values.clear();
            values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID,item.resID);
            // The play order is the current member count, so the track goes after the existing
            // members. For example, a playlist with 5 members gives the new row play order 5.
            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER,getPlaylistLengthFromID(this.currentPlaylistID));
            this.getContentResolver().insert(playlistUri,values);
            break;
        default:
            return 0;
        }
        // Only queue changes refresh the title bar; playlist inserts do not.
        if(where==TARGET_IS_CURRENTLY_PLAYING) refreshTitleBar();
        return 1;
    }
    
    /**
     * Returns the number of playlist rows inserted. For the queue target it returns 0 even when
     * tracks were queued, so processLongClick uses the result only for the playlist target.
     */
    private int enqueAlbum(int pos,int mode,int where){
        long id;
        Uri playlistUri=null;
        ContentValues values=null;
        
        if(m_listItems==null) return 0;
        
        if(where==TARGET_IS_PLAYLIST){
            Uri add_playlist_uri=null;
            add_playlist_uri=ContentUris.withAppendedId(android.provider.MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,this.currentPlaylistID);
            if (add_playlist_uri==null) return 0;
            values=new ContentValues();
            values.put(MediaStore.Audio.Playlists.DATE_MODIFIED,System.currentTimeMillis()/1000);
            ContentResolver resolver=this.getContentResolver();
            if(resolver==null) return 0;
            try{
                resolver.update(add_playlist_uri,values,null,null);
            }
            catch(SQLiteException e){
                e.printStackTrace();
            }
            catch(NullPointerException e){
                e.printStackTrace();
            }
            playlistUri=Uri.withAppendedPath(add_playlist_uri,"members");
            if(playlistUri==null) return 0;
        }

        // For the playlist target, the timestamp update and URI setup above have already run
        // before the row's albumID is checked.
        songItem item=m_listItems.get(pos);
        id=item.albumID;

        // A negative albumID or a missing service returns 0, and this check runs even for the
        // playlist target.
        if(id<0 || mpInterface==null) return 0;
        
        Uri trackUri = Audio.Media.EXTERNAL_CONTENT_URI;
        String[] tracksResultColumns = new String[] { 
            Audio.Media.ALBUM_ID, 
    	    Audio.Media._ID, 
    	    Audio.Media.TRACK 
        };
        // The numeric album ID is concatenated into the selection, so no quoting is needed.
        String tracksExpr="ALBUM_ID = " + item.albumID;
        // Rows are sorted by track number, then by case-insensitive title, so the album keeps disc
        // order. managedQuery ties the cursor to the activity lifecycle.
        Cursor tracksCursor=managedQuery(trackUri, tracksResultColumns, tracksExpr,null,Audio.Media.TRACK+" ASC, UPPER("+Audio.Media.TITLE+") ASC");
        if (tracksCursor == null) return 0;
        
        // If the remote calls fail, insertPos stays -1 and queueSize stays 0, which the rules
        // below turn into position 0.
        int insertPos=-1;
        int queueSize=0;
        try {
            insertPos = mpInterface.getPlaylistPos();
            queueSize = mpInterface.getNumberEnqeuedTracks();
        } 
        catch (RemoteException e) {
            e.printStackTrace();
        }
        // Example with current position 3 in a queue of 10: mode 27 keeps 3, mode 28 gives 4 and
        // mode 29 gives 10. When the position is -1, mode 28 gives 0 and mode 27 is raised to 0
        // two lines below.
        if(insertPos<0) insertPos=-1;
        if (mode == 28)
            insertPos++;
        else if (mode == 29) {
            insertPos = queueSize;
        }
        if(insertPos<0) insertPos=0;
        int i=0;
        int nTracksAdded=0;
        // newPos remembers the first slot of the inserted block; skipTo uses it to jump to the
        // album's first track.
        int newPos=insertPos;
        int idCol;
        if(tracksCursor.moveToFirst()){
            // The array holds one slot per cursor row. Only the queue target fills it; the
            // playlist target inserts row by row instead.
            long[] songIDs=new long[tracksCursor.getCount()];
            i=0;
            idCol=tracksCursor.getColumnIndex(Audio.Media._ID);
            do{
                switch(where){
                    case TARGET_IS_CURRENTLY_PLAYING:
                        songIDs[i]=tracksCursor.getLong(idCol);
                        i++;
                        break;
                    case TARGET_IS_PLAYLIST:
                        values.clear();
                        values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID,tracksCursor.getLong(idCol));
                        // The member count already includes the rows inserted before, so
                        // successive rows of one album get increasing orders after them.
                        values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER,getPlaylistLengthFromID(this.currentPlaylistID));
                        this.getContentResolver().insert(playlistUri,values);
                        nTracksAdded++;
                        break;
                    default:
                        // Reached only for an unknown where; it leaves mid-loop with 0, after any
                        // earlier rows were handled.
                        return 0;
                }
            }
            while(tracksCursor.moveToNext());
            if(where==TARGET_IS_CURRENTLY_PLAYING){
                try {
                    // The whole album goes into the queue in one call at insertPos, in cursor
                    // order, and the queue is then saved.
                    mpInterface.addSongsPlaylistPos(insertPos, songIDs);
                    mpInterface.storePlaylist();
                } 
                catch (RemoteException e) {
                    e.printStackTrace();
                }
                // queueSize was read before the insert, so queueSize == 0 means the queue started
                // empty and playback must begin at the first new track.
                if (mode == 27 || queueSize == 0){
                    try {
                        mpInterface.skipTo(newPos);
                        mpInterface.play();
                    } 
                    catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                // The title bar is refreshed even when the remote calls above failed.
                refreshTitleBar();
            }
        }
        return nTracksAdded;
    }
    
    private int enqueGenre(int pos,int mode,int where){
        long id;
        Uri playlistUri=null;
        ContentValues values=null;

        if(m_listItems==null) return 0;

        // The row is read before the playlist setup, so the genre ID is known but checked only
        // after the timestamp update.
        songItem item=m_listItems.get(pos);
        id=item.genreID;
        
        if(where==TARGET_IS_PLAYLIST){
            Uri add_playlist_uri=null;
            add_playlist_uri=ContentUris.withAppendedId(android.provider.MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,this.currentPlaylistID);
            if (add_playlist_uri==null) return 0;
            values=new ContentValues();
            values.put(MediaStore.Audio.Playlists.DATE_MODIFIED,System.currentTimeMillis()/1000);
            ContentResolver resolver=this.getContentResolver();
            if(resolver==null) return 0;
            try{
                resolver.update(add_playlist_uri,values,null,null);
            }
            catch(SQLiteException e){
                e.printStackTrace();
            }
            catch(NullPointerException e){
                e.printStackTrace();
            }
            playlistUri=Uri.withAppendedPath(add_playlist_uri,"members");
            if(playlistUri==null) return 0;
        }
        
        // A negative genreID or a missing service returns 0 after any playlist timestamp update
        // has already run.
        if(id<0 || mpInterface==null) return 0;

        // The source is the member list of this genre in external storage, addressed by the
        // numeric genre ID.
        Uri genreUri = Uri.parse("content://media/external/audio/genres/" + id + "/members");
        String[] genresResultColumns = new String[] { 
            MediaStore.Audio.Genres.Members.TITLE, 
            MediaStore.Audio.Genres.Members._ID
        };
        String genresExpr = null;
        // No selection is given, so every member of the genre is read, sorted by case-insensitive
        // title.
        Cursor genresCursor = managedQuery(genreUri, genresResultColumns, genresExpr,null, "UPPER(" + Audio.Media.TITLE + ") ASC");
        
        if (genresCursor == null) return 0;
        int insertPos=-1;
        int queueSize=0;
        try {
            insertPos = mpInterface.getPlaylistPos();
            queueSize = mpInterface.getNumberEnqeuedTracks();
        } 
        catch (RemoteException e) {
            e.printStackTrace();
        }
        // Mode mapping as in enqueAlbum: 27 keeps the current position, 28 takes the next one and
        // 29 takes the queue end.
        if(insertPos<0) insertPos=-1;
        if (mode == 28)
            insertPos++;
        else if (mode == 29) {
            insertPos = queueSize;
        }
        if(insertPos<0) insertPos=0;
        int i=0;
        int nTracksAdded=0;
        int newPos=insertPos;
        int idCol;
        if(genresCursor.moveToFirst()){
            long[] songIDs=new long[genresCursor.getCount()];
            i=0;
            // The column is looked up by the Audio.Media._ID name; both it and the member _ID use
            // the name "_id", so the lookup matches the projected column.
            idCol=genresCursor.getColumnIndex(Audio.Media._ID);
            // The resolver is fetched once before the loop and reused for every insert.
            ContentResolver resolver=this.getContentResolver();
            if(resolver==null) return 0;
            do{
                switch(where){
                    case TARGET_IS_CURRENTLY_PLAYING:
                        songIDs[i]=genresCursor.getLong(idCol);
                        i++;
                        break;
                    case TARGET_IS_PLAYLIST:
                        // values exists only when where is TARGET_IS_PLAYLIST, so this guard stops the insert when
                        // the timestamp setup was skipped.
                        if(values==null) return 0;
                        values.clear();
                        values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID,genresCursor.getLong(idCol));
                        // Each insert raises the member count, so successive genre tracks get
                        // increasing play orders.
                        values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER,getPlaylistLengthFromID(this.currentPlaylistID));
                        resolver.insert(playlistUri,values);
                        nTracksAdded++;
                        break;
                    default:
                        return 0;
                }
            }
            while(genresCursor.moveToNext());
            if(where==TARGET_IS_CURRENTLY_PLAYING){
                try {
                    // All genre tracks are inserted at insertPos in one call, keeping title order.
                    mpInterface.addSongsPlaylistPos(insertPos, songIDs);
                    mpInterface.storePlaylist();
                } 
                catch (RemoteException e) {
                    e.printStackTrace();
                }
                // This jumps to the first inserted track for play now, or when the queue was empty
                // before the insert.
                if (mode == 27 || queueSize==0){
                    try {
                        mpInterface.skipTo(newPos);
                        mpInterface.play();
                    } 
                    catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                refreshTitleBar();
            }
        }
        // As with albums, only playlist inserts are counted.
        return nTracksAdded;
    }
    
    private int enqueArtist(int pos,int mode,int where){
        long id;
        Uri playlistUri=null;
        ContentValues values=null;
        
        if(m_listItems==null) return 0;

        songItem item=m_listItems.get(pos);
        // The artist ID is taken from the clicked row and checked only after the playlist setup
        // below.
        id=item.artistID;
        
        if(where==TARGET_IS_PLAYLIST){
            Uri add_playlist_uri=null;
            add_playlist_uri=ContentUris.withAppendedId(android.provider.MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,this.currentPlaylistID);
            if (add_playlist_uri==null) return 0;
            values=new ContentValues();
            values.put(MediaStore.Audio.Playlists.DATE_MODIFIED,System.currentTimeMillis()/1000);
            ContentResolver resolver=this.getContentResolver();
            if(resolver==null) return 0;
            try{
                resolver.update(add_playlist_uri,values,null,null);
            }
            catch(SQLiteException e){
                e.printStackTrace();
            }
            catch(NullPointerException e){
                e.printStackTrace();
            }
            playlistUri=Uri.withAppendedPath(add_playlist_uri,"members");
            if(playlistUri==null) return 0;
        }

        // A missing service stops the method even for the playlist target, which needs no service.
        if(id<0 || mpInterface==null) return 0;

        Uri artistUri = Audio.Media.EXTERNAL_CONTENT_URI;
        String[] artistResultColumns = new String[] { 
            Audio.Media.ARTIST_ID, 
    	    Audio.Media._ID, 
    	    Audio.Media.TRACK 
        };
        // Matches every audio row whose ARTIST_ID equals the clicked artist, across all of the
        // artist's albums.
        String artistExpr="ARTIST_ID = " + id;
        // Unlike albums, artist tracks are sorted only by case-insensitive title, not by track
        // number.
        Cursor artistCursor = managedQuery(artistUri, artistResultColumns, artistExpr,null, "UPPER(" + Audio.Media.TITLE + ") ASC");
        
        if (artistCursor == null) return 0;
        // Queue position and size are read once, before anything is inserted.
        int insertPos=-1;
        int queueSize=0;
        try {
            insertPos = mpInterface.getPlaylistPos();
            queueSize = mpInterface.getNumberEnqeuedTracks();
        } 
        catch (RemoteException e) {
            e.printStackTrace();
        }
        // Mode mapping as in enqueAlbum: 27 keeps the current position, 28 takes the next one and
        // 29 takes the queue end, with negatives raised to 0.
        if(insertPos<0) insertPos=-1;
        if (mode == 28)
            insertPos++;
        else if (mode == 29) {
            insertPos = queueSize;
        }
        if(insertPos<0) insertPos=0;
        int i=0;
        int nTracksAdded=0;
        int newPos=insertPos;
        if(artistCursor.moveToFirst()){
            long[] songIDs=new long[artistCursor.getCount()];
            i=0;
            int idCol=artistCursor.getColumnIndex(Audio.Media._ID);
            do{
                switch(where){
                    case TARGET_IS_CURRENTLY_PLAYING:
                        songIDs[i]=artistCursor.getLong(idCol);
                        i++;
                        break;
                    case TARGET_IS_PLAYLIST:
                        values.clear();
                        values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID,artistCursor.getLong(idCol));
                        // The play order is re-read for each row, after the previous insert, so
                        // the tracks append in title order.
                        values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER,getPlaylistLengthFromID(this.currentPlaylistID));
                        this.getContentResolver().insert(playlistUri,values);
                        nTracksAdded++;
                        break;
                    default:
                        return 0;
                }
            }
            while(artistCursor.moveToNext());
            if(where==TARGET_IS_CURRENTLY_PLAYING){
                try {
                    // The artist's tracks are inserted as one block at insertPos and then saved.
                    mpInterface.addSongsPlaylistPos(insertPos, songIDs);
                    mpInterface.storePlaylist();
                } 
                catch (RemoteException e) {
                    e.printStackTrace();
                }
                // queueSize holds the size before the insert, so 0 means the queue started empty.
                if (mode == 27 || queueSize == 0){
                    try {
                        mpInterface.skipTo(newPos);
                        mpInterface.play();
                    } 
                    catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                refreshTitleBar();
            }
        }
        // The queue target returns 0 because nTracksAdded counts only playlist inserts.
        return nTracksAdded;
    }
    
    private int enquePlaylist(int pos,int mode,int where){
        long id;
        Uri playlistUri=null;
        ContentValues values=null;
        
        // Unlike the other enque methods, this one reads the row without first checking
        // m_listItems.
        songItem item=m_listItems.get(pos);
        // playlistID is the source playlist of the clicked row. currentPlaylistID is the target,
        // and the two can be the same playlist.
        id=item.playlistID;
        
        if(where==TARGET_IS_PLAYLIST){
            Uri add_playlist_uri=null;
            add_playlist_uri=ContentUris.withAppendedId(android.provider.MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,this.currentPlaylistID);
            if (add_playlist_uri==null) return 0;
            values=new ContentValues();
            values.put(MediaStore.Audio.Playlists.DATE_MODIFIED,System.currentTimeMillis()/1000);
            ContentResolver resolver=this.getContentResolver();
            if(resolver==null) return 0;
            try{
                resolver.update(add_playlist_uri,values,null,null);
            }
            catch(SQLiteException e){
                e.printStackTrace();
            }
            catch(NullPointerException e){
                e.printStackTrace();
            }
            playlistUri=Uri.withAppendedPath(add_playlist_uri,"members");
            if(playlistUri==null) return 0;
        }

        // A negative source playlist ID or a missing service returns 0.
        if(id<0 || mpInterface==null) return 0;

        // The members of the source playlist are read from external storage.
        Uri playlistMemberUri = Uri.parse("content://media/external/audio/playlists/" +id+ "/members");
        String[] playlistResultColumns = new String[] { 
            MediaStore.Audio.Playlists.Members.AUDIO_ID, 
    	    MediaStore.Audio.Playlists.Members.PLAY_ORDER
        };
        String playlistExpr=null;
        // Sorting by PLAY_ORDER keeps the source playlist's order in the queue or target playlist.
        Cursor playlistCursor = managedQuery(playlistMemberUri, playlistResultColumns, playlistExpr,null, MediaStore.Audio.Playlists.Members.PLAY_ORDER + " ASC");
        
        if (playlistCursor == null) return 0;
        int insertPos=-1;
        int queueSize=0;
        try {
            insertPos = mpInterface.getPlaylistPos();
            queueSize = mpInterface.getNumberEnqeuedTracks();
        } 
        catch (RemoteException e) {
            e.printStackTrace();
        }
        // Mode mapping as in enqueAlbum: 27 keeps the current position, 28 takes the next one and
        // 29 takes the queue end.
        if(insertPos<0) insertPos=-1;
        if (mode == 28)
            insertPos++;
        else if (mode == 29) {
            insertPos = queueSize;
        }
        if(insertPos<0) insertPos=0;
        int i=0;
        int nTracksAdded=0;
        // newPos is the first slot of the inserted block and is used by skipTo below.
        int newPos=insertPos;
        int idCol;
        if(playlistCursor.moveToFirst()){
            long[] songIDs=new long[playlistCursor.getCount()];
            i=0;
            // AUDIO_ID, not _ID, holds the track ID in a members row; _ID there identifies the
            // membership row itself.
            idCol=playlistCursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
            do{
                switch(where){
                    case TARGET_IS_CURRENTLY_PLAYING:
                        songIDs[i]=playlistCursor.getLong(idCol);
                        i++;
                        break;
                    case TARGET_IS_PLAYLIST:
                        values.clear();
                        values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID,playlistCursor.getLong(idCol));
                        // Each copied member gets the target's current length as its play order,
                        // so members are appended in source order.
                        values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER,getPlaylistLengthFromID(this.currentPlaylistID));
                        this.getContentResolver().insert(playlistUri,values);
                        nTracksAdded++;
                        break;
                    default:
                        return 0;
                }
            }
            while(playlistCursor.moveToNext());
            if(where==TARGET_IS_CURRENTLY_PLAYING){
                try {
                    // The source playlist's tracks go into the queue in one call, then the queue
                    // is saved.
                    mpInterface.addSongsPlaylistPos(insertPos, songIDs);
                    mpInterface.storePlaylist();
                } 
                catch (RemoteException e) {
                    e.printStackTrace();
                }
                // Playback jumps to the first copied track for mode 27, or when the queue was
                // empty before.
                if (mode == 27 || queueSize == 0){
                    try {
                        mpInterface.skipTo(newPos);
                        mpInterface.play();
                    } 
                    catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                refreshTitleBar();
            }
        }
        // Counts only rows inserted into the target playlist.
        return nTracksAdded;
    }

    // typeID: 1, 7, 11, 12, 13 = tracks; 2 = artists; 3, 6 = albums; 4 = genres; 5 = playlists
    // whichOne: 0 = play now, 1 = play next, 2 = append to queue, 3 = add to current playlist
    private void processLongClick(int whichOne){
        // Menu indexes differ by kind. For tracks, 4 edits tags and 5 deletes. For artists, albums
        // and genres, 4 deletes. For playlists, 4 renames and 5 deletes.
        switch(typeID){
            case 1:
            case 7:
            case 11:
            case 12:
            case 13:
                switch(whichOne){
                    case 0:
                        enqueTrack(this.longClickedItemPos,27,TARGET_IS_CURRENTLY_PLAYING);
                        break;
                    case 1:
                        enqueTrack(this.longClickedItemPos,28,TARGET_IS_CURRENTLY_PLAYING);
                        break;
                    case 2:
                        enqueTrack(this.longClickedItemPos,29,TARGET_IS_CURRENTLY_PLAYING);
                        break;
                    case 3:
                        // With no current playlist, the add is deferred: the flag and the kind
                        // code are stored and dialog 8 is shown.
                        if(currentPlaylistID<0){
                            this.instantAddToList=true;
                            this.instantAddToListWhat=1;
                            showDialog(8);
                        }
                        else{
                            // Adding to a playlist always appends (mode 29) to the current
                            // playlist (TARGET_IS_PLAYLIST). The number of rows added is passed on for
                            // notification.
                            notifyPlaylistChanged(enqueTrack(longClickedItemPos,29,TARGET_IS_PLAYLIST));
                        }
                        break;
                    case 4:
                        Intent editIntent=new Intent(ZPlayer.this,tagEditor.class);
                        // The edit screen receives the track's resID as extra "ID" and is started
                        // with request code 33. It opens only when the row index is inside the
                        // list.
                        if(m_listItems!=null && longClickedItemPos<m_listItems.size()){
                            editIntent.putExtra("ID",m_listItems.get(longClickedItemPos).resID);
                            startActivityForResult(editIntent,33);
                        }
                        break;
                    case 5:
                        // The row is removed from the adapter and the view redrawn before
                        // deleteTracks receives a one-element ID array.
                        songItem delItem=m_listItems.get(longClickedItemPos);
                        long[] ids={delItem.resID};

                        listArrayAdapter.remove(delItem);
                        myView.invalidateViews();
                        deleteTracks(ids);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch(whichOne){
                    case 0:
                        enqueArtist(longClickedItemPos,27,TARGET_IS_CURRENTLY_PLAYING);
                        break;
                    case 1:
                        enqueArtist(longClickedItemPos,28,TARGET_IS_CURRENTLY_PLAYING);
                        break;
                    case 2:
                        enqueArtist(longClickedItemPos,29,TARGET_IS_CURRENTLY_PLAYING);
                        break;
                    case 3:
                        if(currentPlaylistID<0){
                            this.instantAddToList=true;
                            this.instantAddToListWhat=2;
                            showDialog(8);
                        }
                        else{
                            // The artist's tracks are appended to the current playlist, and the
                            // count of rows inserted is passed on for notification.
                            notifyPlaylistChanged(enqueArtist(longClickedItemPos,29,TARGET_IS_PLAYLIST));
                        }
                        break;
                    case 4:
                        // delItem is read before the removal so the artistID comes from the
                        // clicked row.
                        songItem delItem=m_listItems.get(longClickedItemPos);
                        listArrayAdapter.remove(m_listItems.get(longClickedItemPos));
                        myView.invalidateViews();
                        deleteArtist(delItem.artistID);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
            case 6:
                switch(whichOne){
                    case 0:
                        // Codes 3 and 6 both show albums and take the same album actions.
                        enqueAlbum(longClickedItemPos,27,TARGET_IS_CURRENTLY_PLAYING);
                        break;
                    case 1:
                        enqueAlbum(longClickedItemPos,28,TARGET_IS_CURRENTLY_PLAYING);
                        break;
                    case 2:
                        enqueAlbum(longClickedItemPos,29,TARGET_IS_CURRENTLY_PLAYING);
                        break;
                    case 3:
                        if(currentPlaylistID<0){
                            this.instantAddToList=true;
                            this.instantAddToListWhat=3;
                            showDialog(8);
                        }
                        else{
                            // The album's tracks are appended to the current playlist, and the
                            // count of rows inserted is passed on.
                            notifyPlaylistChanged(enqueAlbum(longClickedItemPos,29,TARGET_IS_PLAYLIST));
                        }
                        break;
                    case 4:
                        // The row is kept before removal so its albumID is still available for
                        // deleteAlbum.
                        songItem delItem=m_listItems.get(longClickedItemPos);
                        listArrayAdapter.remove(m_listItems.get(longClickedItemPos));
                        myView.invalidateViews();
                        deleteAlbum(delItem.albumID);
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                switch(whichOne){
                    case 0:
                        enquePlaylist(longClickedItemPos,27,TARGET_IS_CURRENTLY_PLAYING);
                        break;
                    case 1:
                        enquePlaylist(longClickedItemPos,28,TARGET_IS_CURRENTLY_PLAYING);
                        break;
                    case 2:
                        enquePlaylist(longClickedItemPos,29,TARGET_IS_CURRENTLY_PLAYING);
                        break;
                    case 3:
                        if(currentPlaylistID<0){
                            this.instantAddToList=true;
                            this.instantAddToListWhat=5;
                            showDialog(8);
                        }
                        else{
                            // The source playlist's members are appended to the current playlist,
                            // and the count of rows inserted is passed on.
                            notifyPlaylistChanged(enquePlaylist(longClickedItemPos,29,TARGET_IS_PLAYLIST));
                        }
                        break;
                    case 4:
                        // Renaming goes by playlistID and does not change the list row here.
                        renamePlaylist(m_listItems.get(longClickedItemPos).playlistID);
                        break;
                    case 5:
                        // The row is removed from the view first, then deletePlaylist receives its
                        // playlistID.
                        songItem delItem=m_listItems.get(longClickedItemPos);
                        listArrayAdapter.remove(delItem);
                        this.myView.invalidateViews();
                        deletePlaylist(delItem.playlistID);
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch(whichOne){
                    case 0:
                        enqueGenre(longClickedItemPos,27,TARGET_IS_CURRENTLY_PLAYING);
                        break;
                    case 1:
                        enqueGenre(longClickedItemPos,28,TARGET_IS_CURRENTLY_PLAYING);
                        break;
                    case 2:
                        enqueGenre(longClickedItemPos,29,TARGET_IS_CURRENTLY_PLAYING);
                        break;
                    case 3:
                        if(currentPlaylistID<0){
                            this.instantAddToList=true;
                            this.instantAddToListWhat=4;
                            showDialog(8);
                        }
                        else{
                            // The genre's tracks are appended to the current playlist, and the
                            // count of rows inserted is passed on.
                            notifyPlaylistChanged(enqueGenre(longClickedItemPos,29,TARGET_IS_PLAYLIST));
                        }
                        break;
                    case 4:
                        // delItem keeps the clicked row so its genreID is available after the row
                        // leaves the adapter.
                        songItem delItem=m_listItems.get(longClickedItemPos);
                        listArrayAdapter.remove(m_listItems.get(longClickedItemPos));
                        this.myView.invalidateViews();
                        deleteGenre(delItem.genreID);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }
}
