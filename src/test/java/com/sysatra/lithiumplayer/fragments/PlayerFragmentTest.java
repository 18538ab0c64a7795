/*
 * Robolectric tests that drive the player page the way a user does and check what it shows and
 * what it changes. Each test builds a MainScreen and keeps it in the shared field. It then plays
 * queue rows through the PlaybackQueue singleton and lets the service and main looper catch up
 * with serve and idle. Touches, taps and clicks go to the player fragment's views, and the tests
 * assert on view texts, drawables, colour filters, the queue, the current FadingMediaPlayer and
 * stored preferences. The background test runs the GL background's frame drawer against a
 * recording GL proxy to read its gradient colours and sprite count.
 */
package com.sysatra.lithiumplayer.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.render.tiles.FrameDrawer;
import com.render.tiles.SpriteRenderer;
import com.sysatra.lithiumplayer.AppSettings;
import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.TrackLibrary;
import com.sysatra.lithiumplayer.data.PlaybackQueue;
import com.sysatra.lithiumplayer.equalizer.VisualizerController;
import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.services.LithiumMusicService;
import com.sysatra.lithiumplayer.util.FadingMediaPlayer;
import com.sysatra.lithiumplayer.views.PlayerInterface;
import com.sysatra.lithiumplayer.views.background.GLBackgroundView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The fixed screen qualifiers pin the surface's size, so the touch offsets below, which are
 * fractions of its height, land on the same parts of the ring in every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PlayerFragmentTest {
    private MainScreen screen;

    @After
    public void close() {
        screen.close();
    }

    /** Gives the album of the queue row a cover of one colour. */
    private void cover(int row, int color) {
        // PNG is lossless, so at any quality the single colour comes back unchanged, which lets a
        // test compare an exact pixel of the shown cover.
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The cover is looked up by album id under the album-art content URI, so registering a
        // stream for that URI feeds this bitmap to the player without any file; it must be
        // registered before the row is played.
        Uri art = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"),
                PlaybackQueue.getInstance().get(row).getAlbumId());
        shadowOf(screen.app.getContentResolver()).registerInputStreamSupplier(art, () -> new ByteArrayInputStream(png.toByteArray()));
    }

    /** Plays the queue row, as a tap on it does. */
    private void play(int row) {
        PlaybackQueue.getInstance().playAt(row);
        // playAt only changes the queue; serve and idle let the service start the track and the
        // fragment redraw before the caller asserts.
        screen.serve();
        screen.idle(100);
    }

    @Test
    public void newTrackShowsItsTextsAndCover() throws Exception {
        // Row 3's track, artist and album texts are the ones asserted below, and the cover pixel
        // shows the loaded PNG rather than a placeholder.
        screen = new MainScreen().open(1);
        cover(3, 0xFF203040);
        play(3);
        assertEquals("Copper Wire", screen.text(R.id.textViewTrack));
        assertEquals("The Static Lines", screen.text(R.id.textViewArtist));
        assertEquals("Signals", screen.text(R.id.textViewAlbum));
        ImageView cover = screen.find(R.id.playerFragment, R.id.quadraticImageView1);
        assertEquals(0xFF203040, ((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(1, 1));
    }

    @Test
    public void streamShowsTheStreamCover() throws Exception {
        screen = new MainScreen().open(1);
        // A track with only a URI; the player then shows the URI as its title, and the stream
        // drawable as its cover.
        Track stream = new Track();
        stream.setUri(Uri.parse("http://127.0.0.1/radio"));
        TrackLibrary.addSource(screen.app, stream.getUri(), 60000);
        PlaybackQueue.getInstance().add(stream);
        // The stream was appended, and this test expects it at row 8.
        play(8);
        assertEquals("http://127.0.0.1/radio", screen.text(R.id.textViewTrack));
        ImageView cover = screen.find(R.id.playerFragment, R.id.quadraticImageView1);
        assertEquals(R.drawable.ic_cover_stream, shadowOf(cover.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void resumeShowsTheTrackThatStartedMeanwhile() throws Exception {
        screen = new MainScreen().open(1);
        // The controller goes through pause and stop so the track starts while the fragment is not
        // shown; after resume the fragment must read the current track again rather than keep the
        // stale one.
        screen.controller.pause().stop();
        play(6);
        screen.controller.start().resume();
        screen.idle(100);
        assertEquals("Blue Hour", screen.text(R.id.textViewTrack));
    }

    @Test
    public void emptyQueueShowsTheEmptyText() throws Exception {
        // The player's track text and the queue page's empty view both show the empty state.
        screen = new MainScreen(-1).open(2);
        View empty = screen.find(R.id.playlistFragment, R.id.emptyText);
        // The empty view can turn visible after opening returns, so the test waits for it before
        // asserting.
        screen.await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(screen.app.getString(R.string.playlist_empty), screen.text(R.id.textViewTrack));
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    private void assertTint(int color) {
        // The comparison relies on PorterDuffColorFilter equality, which matches colour and mode,
        // so both controls must carry the same SRC_ATOP tint.
        ColorFilter tint = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        assertEquals(tint, ((ImageView) screen.find(R.id.playerFragment, R.id.imageButton1)).getColorFilter());
        assertEquals(tint, ((ImageView) screen.find(R.id.playerFragment, R.id.triToggleButton1)).getColorFilter());
    }

    @Test
    public void coverColourTintsTheControls() throws Exception {
        screen = new MainScreen().open(1);
        cover(3, 0xFF203040);
        cover(6, 0xFFE02020);
        play(3);
        // a dark muted cover: the swatch's hue at full brightness
        assertTint(Color.HSVToColor(new float[] {210f, 1 / 3f, 1f}));
        play(6);
        // a vivid cover has none of the four swatches: its dominant colour
        assertTint(0xFFE02020);
    }

    @Test
    public void withoutDynamicColoursTheThemeColourStays() throws Exception {
        screen = new MainScreen().open(1);
        cover(3, 0xFF203040);
        cover(6, 0xFFE02020);
        play(3);
        // The preference is written with commit and then AppSettings.initialize re-reads it;
        // without that step the next play would still use the old dynamic-colour setting.
        MainApp.getPreferences().edit().putBoolean(screen.app.getString(R.string.pref_key_dynamic_colors), false)
                .putInt(screen.app.getString(R.string.pref_key_theme_color), 0xFF00C853).commit();
        AppSettings.initialize(screen.app, MainApp.getPreferences());
        play(6);
        // Row 6's red cover would otherwise give 0xFFE02020, so seeing the theme colour shows the
        // cover was ignored.
        assertTint(0xFF00C853);
    }

    @Test
    public void aTapOnTheShuffleButtonTogglesShuffle() throws Exception {
        screen = new MainScreen().open(1);
        ImageView shuffle = screen.find(R.id.playerFragment, R.id.imageButton1);
        // Each tap flips the queue's shuffle flag and swaps the button's drawable to match.
        screen.tap(shuffle);
        assertTrue(PlaybackQueue.getInstance().isShuffle());
        assertEquals(R.drawable.ic_shuffle_on, shadowOf(shuffle.getDrawable()).getCreatedFromResId());
        screen.tap(shuffle);
        assertFalse(PlaybackQueue.getInstance().isShuffle());
        assertEquals(R.drawable.ic_shuffle_off, shadowOf(shuffle.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tapsOnTheRepeatButtonCycleOffAllOne() throws Exception {
        screen = new MainScreen().open(1);
        ImageView repeat = screen.find(R.id.playerFragment, R.id.triToggleButton1);
        // The repeat mode starts at OFF, so three taps must pass ALL and ONE and come back to OFF.
        screen.tap(repeat);
        assertEquals(PlaybackQueue.RepeatMode.ALL, PlaybackQueue.getInstance().getRepeatMode());
        screen.tap(repeat);
        assertEquals(PlaybackQueue.RepeatMode.ONE, PlaybackQueue.getInstance().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_on_single, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        screen.tap(repeat);
        assertEquals(PlaybackQueue.RepeatMode.OFF, PlaybackQueue.getInstance().getRepeatMode());
    }

    /** The player surface, on the screen. */
    private Rect surface() {
        Rect r = new Rect();
        // The global visible rect gives screen coordinates, the same space screen.touch uses.
        screen.find(R.id.playerFragment, R.id.playerInterface1).getGlobalVisibleRect(r);
        return r;
    }

    @Test
    public void swipeOnTheSurfaceSkipsToTheNextTrack() throws Exception {
        screen = new MainScreen().open(1);
        play(0);
        Rect r = surface();
        screen.touch(MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
        // A horizontal move of half the surface's height to the right counts as a swipe, and after
        // row 0 the next track is Open Sky.
        screen.touch(MotionEvent.ACTION_MOVE, r.centerX() + r.height() / 2, r.centerY());
        screen.touch(MotionEvent.ACTION_UP, r.centerX() + r.height() / 2, r.centerY());
        screen.serve();
        screen.idle(100);
        assertEquals("Open Sky", screen.text(R.id.textViewTrack));
    }

    @Test
    public void dragOnTheRingSeeks() throws Exception {
        screen = new MainScreen().open(1);
        play(0);
        Rect r = surface();
        // The ring's radius is taken as a third of the surface height, so centre plus radius is a
        // point on the ring.
        int radius = r.height() / 3;
        // pressed at the bottom of the ring: half the track
        screen.touch(MotionEvent.ACTION_DOWN, r.centerX(), r.centerY() + radius);
        screen.serve();
        // The track is 182000 ms long and the bottom of the ring is its middle, so the seek lands
        // at 182000/2 - 1 = 90999.
        assertEquals(182000 / 2 - 1, FadingMediaPlayer.getCurrent().getCurrentPosition());
        // dragged to the left and let go there: three quarters
        screen.touch(MotionEvent.ACTION_MOVE, r.centerX() - radius, r.centerY());
        screen.touch(MotionEvent.ACTION_UP, r.centerX() - radius, r.centerY());
        screen.serve();
        assertEquals(0.75, FadingMediaPlayer.getCurrent().getCurrentPosition() / 182000.0, 0.02);
        // tapped just right of the top: the start, and a second after the release no drag begins
        screen.touch(MotionEvent.ACTION_DOWN, r.centerX() + 2, r.centerY() - radius);
        screen.serve();
        assertEquals(0, FadingMediaPlayer.getCurrent().getCurrentPosition());
        screen.touch(MotionEvent.ACTION_UP, r.centerX() + 2, r.centerY() - radius);
        screen.later(1200);
        assertFalse(PlayerInterface.isActive());
    }

    @Test
    public void aHeldSwipeSeeksBackStepByStepUntilTheSystemCancelsIt() throws Exception {
        screen = new MainScreen().open(1);
        play(0);
        Rect r = surface();
        // Seeking to the middle first leaves room to step backwards without reaching 0.
        screen.touch(MotionEvent.ACTION_DOWN, r.centerX(), r.centerY() + r.height() / 3);
        screen.touch(MotionEvent.ACTION_UP, r.centerX(), r.centerY() + r.height() / 3);
        screen.serve();
        // the device gives the surface its texture, and its render thread draws
        PlayerInterface view = screen.find(R.id.playerFragment, R.id.playerInterface1);
        // The listener is called directly with a null texture, which starts the render thread
        // without a real surface.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(null, view.getWidth(), view.getHeight());
        // held from the centre out to the left and back to one pixel left of the centre
        screen.touch(MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
        screen.touch(MotionEvent.ACTION_MOVE, r.centerX() - r.height() / 3, r.centerY());
        // Moving out to the radius and back to one pixel left of the centre keeps the gesture held
        // without lifting.
        screen.touch(MotionEvent.ACTION_MOVE, r.centerX() - 1, r.centerY());
        int start = FadingMediaPlayer.getCurrent().getCurrentPosition();
        screen.later(300);
        // The backward steps run off the main thread, so each poll calls serve before reading the
        // position; at least 1500 ms must be lost.
        screen.await(() -> { screen.serve(); return FadingMediaPlayer.getCurrent().getCurrentPosition() < start - 1500; });
        // a dialog takes the gesture: the steps stop
        screen.touch(MotionEvent.ACTION_CANCEL, r.centerX() - 1, r.centerY());
        // The sleep and serve let a step already in flight land before the position is read; any
        // change after that would come from steps that should have stopped.
        Thread.sleep(100);
        screen.serve();
        int cancelled = FadingMediaPlayer.getCurrent().getCurrentPosition();
        Thread.sleep(1000);
        screen.serve();
        // The texture is destroyed before the assertion so the render thread stops even if the
        // assertion fails.
        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(null);
        assertEquals(cancelled, FadingMediaPlayer.getCurrent().getCurrentPosition());
    }

    private void tapTheCentre() {
        // A tap at the surface's centre, not on the ring, toggles playback; both the service and
        // the current player must then report not playing.
        screen.tap(screen.find(R.id.playerFragment, R.id.playerInterface1));
        screen.serve();
    }

    @Test
    public void tapOnTheSurfaceTogglesPlayback() throws Exception {
        screen = new MainScreen().open(1);
        play(0);
        assertTrue(LithiumMusicService.isPlaying());
        tapTheCentre();
        assertFalse(LithiumMusicService.isPlaying());
        assertFalse(FadingMediaPlayer.isCurrentPlaying());
    }

    private void recede() {
        // performClick skips the touch path, and idle(0) runs only the tasks already due.
        screen.find(R.id.playerFragment, R.id.quadraticImageView1).performClick();
        screen.idle(0);
    }

    private List<String> queueTitles() {
        List<String> titles = new ArrayList<>();
        // PlaybackQueue iterates its tracks in queue order.
        for (Track t : PlaybackQueue.getInstance()) titles.add(t.getTitle());
        return titles;
    }

    @Test
    public void tapOnTheCoverRecedesItWithTheSidebar() throws Exception {
        screen = new MainScreen().open(1);
        play(0);
        View sidebar = screen.find(R.id.playerFragment, R.id.sidebar);
        recede();
        assertEquals(View.VISIBLE, sidebar.getVisibility());
        assertEquals(View.VISIBLE, screen.find(R.id.playerFragment, R.id.textViewAlbum).getVisibility());
        assertEquals("First Steps", screen.text(R.id.textViewAlbum));
        // The receded state is stored in preferences; the second check uses a default of true, so
        // it passes only when false was written.
        assertTrue(MainApp.getPreferences().getBoolean("pref_key_player_fragment_cover_receded", false));
        recede();
        assertEquals(View.GONE, sidebar.getVisibility());
        assertFalse(MainApp.getPreferences().getBoolean("pref_key_player_fragment_cover_receded", true));
    }

    @Test
    public void pickFromTheAlbumTrackListReplacesTheQueueAndPlays() throws Exception {
        // Here the queue holds two tracks, Morning Light and Blue Hour, as the insert tests below
        // show, and the current album has two tracks.
        screen = new MainScreen(0, 6).open(1);
        play(0);
        recede();
        screen.find(R.id.playerFragment, R.id.imageButtonTracklist).performClick();
        screen.idle(0);
        DialogFragment picker = (DialogFragment) screen.player().getChildFragmentManager()
                .findFragmentByTag("fragment_dialog_pick_album_track");
        ListView list = (ListView) picker.getDialog().findViewById(R.id.list);
        assertEquals(2, list.getCount());
        // Clicking the second album row replaces the whole queue with the album and plays that
        // row, so Blue Hour is gone.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getItemIdAtPosition(1));
        screen.serve();
        screen.idle(100);
        assertEquals(Arrays.asList("Morning Light", "Open Sky"), queueTitles());
        assertEquals("Open Sky", screen.text(R.id.textViewTrack));
        assertTrue(LithiumMusicService.isPlaying());
    }

    /** The sidebar button puts the current album into the queue of two tracks, with a toast. */
    private void insertAlbum(int button, String... queue) throws Exception {
        // Playing row 0 with the cover receded shows the sidebar whose buttons insert the album.
        screen = new MainScreen(0, 6).open(1);
        play(0);
        recede();
        screen.find(R.id.playerFragment, button).performClick();
        screen.idle(0);
        assertEquals(Arrays.asList(queue), queueTitles());
        assertEquals(screen.app.getString(R.string.n_tracks_added_to_playlist, 2), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void insertNextPutsTheAlbumAfterTheCurrentTrack() throws Exception {
        // Next inserts the album's two tracks right after the playing row 0, before Blue Hour.
        insertAlbum(R.id.imageButtonInsertNext, "Morning Light", "Morning Light", "Open Sky", "Blue Hour");
    }

    @Test
    public void insertEndPutsTheAlbumAtTheEnd() throws Exception {
        // End appends the two tracks after Blue Hour.
        insertAlbum(R.id.imageButtonInsertEnd, "Morning Light", "Blue Hour", "Morning Light", "Open Sky");
    }

    /** The player page, on-screen volume switched on in the settings, the first queue row playing. */
    private void onScreenVolumeOn(MainScreen opening) throws Exception {
        screen = opening;
        // The setting is committed and re-read before open, so the player page is built with the
        // on-screen volume already enabled.
        MainApp.getPreferences().edit().putBoolean(screen.app.getString(R.string.pref_key_onscreen_volume_enabled), true).commit();
        AppSettings.initialize(screen.app, MainApp.getPreferences());
        screen.open(1);
        play(0);
    }

    @Test
    public void withOnScreenVolumeOnATapOnTheSidebarsEndInsertsTheAlbum() throws Exception {
        onScreenVolumeOn(new MainScreen(0, 6));
        // screen.tap is used rather than performClick, so these taps go through touch handling
        // while the on-screen volume is on.
        screen.tap(screen.find(R.id.playerFragment, R.id.quadraticImageView1));
        screen.idle(0);
        screen.tap(screen.find(R.id.playerFragment, R.id.imageButtonInsertEnd));
        screen.idle(0);
        assertEquals(Arrays.asList("Morning Light", "Blue Hour", "Morning Light", "Open Sky"), queueTitles());
    }

    @Test
    public void onScreenVolumeChangesThePlaybackVolumeAndKeepsIt() throws Exception {
        onScreenVolumeOn(new MainScreen());
        dragTheVolume();
        float volume = shadowOf(FadingMediaPlayer.getCurrent()).getLeftVolume();
        // Loose bounds are used because the exact volume depends on the drag's mapping; it must
        // fall clearly below full.
        assertTrue(volume > 0.2f && volume < 0.9f);
        assertTrue(MainApp.getPreferences().getInt("pref_key_player_fragment_onscreen_vol", 100) < 100);
        // the service starts again later (a widget, the notification): the volume is the one set
        screen.service.destroy();
        // The field is cleared so later serve calls use the new service and not the destroyed one.
        screen.service = null;
        LithiumMusicService.startupService();
        screen.serve();
        // The restarted service must read the stored volume, not start at full, so the left
        // channel matches within 0.01.
        assertEquals(volume, shadowOf(FadingMediaPlayer.getCurrent()).getLeftVolume(), 0.01f);
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void onATabletTheOnScreenVolumeBesideTheLibraryTakesADrag() throws Exception {
        onScreenVolumeOn(new MainScreen());
        // the library page shows the player on the right half of the screen
        screen.tap(screen.activity.findViewById(R.id.tabLibrary));
        // One second lets the page change and layout finish before the volume's rect is read.
        screen.idle(1000);
        dragTheVolume();
        assertTrue(MainApp.getPreferences().getInt("pref_key_player_fragment_onscreen_vol", 100) < 100);
    }

    /** A drag at the on-screen volume's right edge, from its middle up to a quarter of its height. */
    private void dragTheVolume() {
        Rect r = new Rect();
        screen.find(R.id.playerFragment, R.id.volumeControls).getGlobalVisibleRect(r);
        // Four pixels in from the right edge keeps the touch inside the control; moving from the
        // middle to a quarter of the height is an upward drag.
        screen.touch(MotionEvent.ACTION_DOWN, r.right - 4, r.centerY());
        screen.touch(MotionEvent.ACTION_MOVE, r.right - 4, r.top + r.height() / 4);
        screen.touch(MotionEvent.ACTION_UP, r.right - 4, r.top + r.height() / 4);
        screen.serve();
    }

    /** A GL that draws nothing: it keeps the colours of each quad drawn. */
    private static class Gl implements InvocationHandler {
        /**
         * Each entry holds 16 floats: four vertices of RGBA colour.
         */
        final List<float[]> quads = new ArrayList<>();
        private FloatBuffer colors;
        private boolean colorArray;

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
                case "glColorPointer": colors = (FloatBuffer) args[3]; break;
                // The flag follows GL_COLOR_ARRAY only; enabling or disabling other client states
                // leaves it as it was.
                case "glEnableClientState": colorArray |= (int) args[0] == GL10.GL_COLOR_ARRAY; break;
                case "glDisableClientState": colorArray &= (int) args[0] != GL10.GL_COLOR_ARRAY; break;
                case "glDrawArrays":
                    if (colorArray) {
                        float[] c = new float[16];
                        ((FloatBuffer) colors.duplicate().rewind()).get(c);
                        quads.add(c);
                    }
                    break;
            }
            return null;
        }
    }

    private static GL10 gl(Gl calls) {
        // A dynamic proxy lets the handler stand in for every GL10 method; each one returns null.
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, calls);
    }

    /**
     * Set by frame, so the count applies only to the last frame drawn.
     */
    private int sprites;

    /** Draws a frame of the background, counting its sprites; the colours of its full-screen gradient. */
    private float[] frame(FrameDrawer drawer, Gl calls) {
        calls.quads.clear();
        sprites = 0;
        // The sprite renderer is subclassed so drawSprite only counts calls and draws nothing.
        drawer.onDrawFrame(gl(calls), new SpriteRenderer(null, null, drawer) {
            @Override
            public void drawSprite(int resId, Rect src, Rect dst, int level, int argbColor) {
                sprites++;
            }
        });
        // The gradient is expected to be the first quad drawn with a colour array, so its colours
        // come first in the list.
        return calls.quads.get(0);
    }

    @Test
    public void backgroundFollowsThePagerAndTheSpectrum() throws Exception {
        screen = new MainScreen().open(1);
        play(0);
        GLBackgroundView background = (GLBackgroundView) screen.activity.findViewById(R.id.backGroundView);
        // mRenderer is private in GLSurfaceView, so it is read by reflection, and the drawer is
        // taken from the renderer's own field.
        Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        FrameDrawer renderer = ReflectionHelpers.getField(field.get(background), "drawer");
        Gl calls = new Gl();
        // on the player page both sides of the gradient have the theme colour
        float[] c = frame(renderer, calls);
        // Indices 0 to 2 are vertex 0's RGB and 4 to 6 are vertex 1's, so equal triples mean a
        // single colour across the gradient.
        assertArrayEquals(new float[] {c[0], c[1], c[2]}, new float[] {c[4], c[5], c[6]}, 0.001f);
        // on the queue page the right side turns to the rotated channels
        screen.activity.findViewById(R.id.tabPlaylist).performClick();
        screen.idle(1000);
        c = frame(renderer, calls);
        // Rotated channels: vertex 1's red is vertex 0's blue times 0.7, and its green is vertex
        // 0's red times 0.7.
        assertEquals(c[2] * 0.7f, c[4], 0.001f);
        assertEquals(c[0] * 0.7f, c[5], 0.001f);
        // a bass pulse lights the glow, the spectrum the grid of blobs
        assertEquals(0, c[3], 0.001f);
        background.onLowLevel(1f);
        // fftBars is static, so it is reset right after the frame to keep the filled bars from
        // reaching other tests.
        Arrays.fill(VisualizerController.fftBars, (byte) 60);
        c = frame(renderer, calls);
        Arrays.fill(VisualizerController.fftBars, (byte) 0);
        assertEquals(AppSettings.getInstance().effectStrength, c[3], 0.001f);
        // Every filled bar yields one sprite here, 60 in all.
        assertEquals(60, sprites);
    }
}
