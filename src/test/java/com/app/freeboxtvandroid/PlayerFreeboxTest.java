/*
 * Tests the player screen under Robolectric with org.videolan.libvlc's MediaPlayer. Each test
 * builds the activity from an intent carrying a channel number, title, logo and SD and HD stream
 * URLs. The tests then check quality choice and fallback, the track dialogs, the sleep timer,
 * toolbar hiding, closing and favourites. Streams are local files written before each test, and
 * player state is read through the activity's private mMediaPlayer field. The main looper runs
 * queued player events and delayed tasks only when a test calls idle or idleFor.
 */
package com.app.freeboxtvandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.app.fbxtv.R;
import com.example.db.DatabaseHelper;
import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.MediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlayerFreeboxTest {

    /**
     * Each test gets a fresh folder, deleted afterwards, for its stream files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String playlist;
    private String hd;
    private String missing;

    @Before
    public void makeStreams() throws Exception {
        // Android installs the manifest's providers at start; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.app.fbxtv.com.squareup.picasso");
        // This playlist yields audio tracks with ids 1 and 2 and subtitle tracks with ids 3 and 4,
        // because MediaPlayer numbers tracks across both lists in file order.
        File file = folder.newFile("live.m3u8");
        Files.write(file.toPath(), String.join("\n", "#EXTM3U",
                "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"English\"",
                "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"Français\"",
                "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",NAME=\"Français\"",
                "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",NAME=\"subtitles: hearing impaired\"",
                "#EXT-X-STREAM-INF:BANDWIDTH=800000", "video.m3u8").getBytes("UTF-8"));
        playlist = file.toURI().toString();
        File hdFile = folder.newFile("hd.m3u8");
        // This playlist has one audio track named HD, so a test can tell from the first track's
        // name that the HD URL was opened.
        Files.write(hdFile.toPath(), "#EXTM3U\n#EXT-X-MEDIA:TYPE=AUDIO,NAME=\"HD\"\n".getBytes("UTF-8"));
        hd = hdFile.toURI().toString();
        // The file is never created, so opening it fails and the player posts EncounteredError.
        missing = new File(folder.getRoot(), "absent.ts").toURI().toString();
    }

    private ActivityController<PlayerFreebox> create(String sd, String hd) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerFreebox.class)
                .putExtra("num_chaine", 2)
                .putExtra("isTntChaine", "1")
                .putExtra("nom_chaine", "France 2")
                .putExtra("logo_chaine", "android.resource://com.app.fbxtv/drawable/btn_favourite_hover")
                .putExtra("UrlFlux_sd", sd)
                .putExtra("UrlFlux_hd", hd);
        // Only onCreate has run when this returns, so a test can check the screen before playback
        // starts.
        return Robolectric.buildActivity(PlayerFreebox.class, intent).create();
    }

    private PlayerFreebox start(String sd, String hd) {
        PlayerFreebox activity = create(sd, hd).start().resume().visible().get();
        // Running the looper delivers the posted Playing event before the test reads any state.
        idle();
        return activity;
    }

    private static void idle() {
        // Runs main-looper tasks due within the next second of fake time; longer delays such as
        // the sleep timer need idleFor with a longer duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static MediaPlayer player(PlayerFreebox activity) {
        // The field is looked up by name, so renaming mMediaPlayer in the activity breaks every
        // test that calls this.
        return ReflectionHelpers.getField(activity, "mMediaPlayer");
    }

    private static AlertDialog dialog() {
        // The cast fails if the latest dialog is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void pick(int position) {
        ListView list = dialog().getListView();
        // The row view must already be laid out for getChildAt to find it; the position also
        // serves as the row id.
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    @Test
    public void opensTheChannelInTheSavedQualityOrTheOther() throws InterruptedException {
        // The saved HD choice is set while the HD URL is empty, so the SD stream is expected to
        // play with the quality toggle off.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("Get_selectHD", true).commit();
        ActivityController<PlayerFreebox> controller = create(playlist, "");
        PlayerFreebox activity = controller.get();

        // Before start, the loading indicator shows and the title label holds the channel name.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.load).getVisibility());
        assertEquals("France 2", ((TextView) activity.findViewById(R.id.Label_timer)).getText().toString());
        controller.start().resume().visible();
        idle();
        // Picasso decodes the logo on its own thread.
        for (int i = 0; i < 500 && ((ImageView) activity.findViewById(R.id.LogoChaine)).getDrawable() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertNotNull(((ImageView) activity.findViewById(R.id.LogoChaine)).getDrawable());
        // The channel is not a favourite yet, so the plain star is expected.
        assertEquals(R.drawable.btn_favourite, shadowOf(((ImageView) activity.findViewById(R.id.image_favourite))
                .getDrawable()).getCreatedFromResId());
        assertTrue(player(activity).isPlaying());
        assertFalse(((ToggleButton) activity.findViewById(R.id.B_qualite)).isChecked());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.load).getVisibility());
        // Both toolbars are expected to be hidden (alpha 0) once playback starts.
        assertEquals(0f, activity.findViewById(R.id.ToolbarHaut).getAlpha(), 0f);
        assertEquals(0f, activity.findViewById(R.id.Toolbar_player).getAlpha(), 0f);
        // The playlist's second audio track, named Français with id 2, is expected to be selected.
        assertEquals(player(activity).getAudioTracks()[1].id, player(activity).getAudioTrack());
    }

    @Test
    public void failingStreamFallsBackOnceThenShowsTheError() {
        // The SD file is missing, so its error should make the activity switch once to the HD
        // playlist, which plays with the toggle checked.
        PlayerFreebox activity = start(missing, playlist);
        assertTrue(player(activity).isPlaying());
        assertTrue(((ToggleButton) activity.findViewById(R.id.B_qualite)).isChecked());

        // With both URLs failing, the one fallback also fails, so the error dialog appears and its
        // positive button finishes the activity.
        activity = start(missing, missing);
        AlertDialog dialog = dialog();
        assertTrue(dialog.isShowing());
        assertEquals("Lecture impossible", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void qualityToggleSwitchesAndIsSavedOrSaysThereIsNoHd() {
        PlayerFreebox activity = start(playlist, hd);
        ToggleButton quality = (ToggleButton) activity.findViewById(R.id.B_qualite);
        // Switching to HD opens hd.m3u8, whose only audio track is named HD, and saves the choice,
        // so the next activity starts checked.
        quality.performClick();
        idle();
        assertTrue(quality.isChecked());
        assertEquals("HD", player(activity).getAudioTracks()[0].name);
        assertTrue(((ToggleButton) start(playlist, hd).findViewById(R.id.B_qualite)).isChecked());

        // Clearing preferences keeps the saved HD choice out of the no-HD case.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().clear().commit();
        activity = start(playlist, "");
        quality = (ToggleButton) activity.findViewById(R.id.B_qualite);
        // With an empty HD URL, the click is expected to leave the toggle off and show a toast at
        // once, so no idle is needed.
        quality.performClick();
        assertFalse(quality.isChecked());
        assertEquals("France 2 n'est pas disponible en HD", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void audioAndSubtitleButtonsListAndSelectTracks() {
        PlayerFreebox activity = start(playlist, "");
        activity.findViewById(R.id.B_audio).performClick();
        // Row 1 is the Français track, id 2.
        pick(1);
        assertEquals(player(activity).getAudioTracks()[1].id, player(activity).getAudioTrack());

        activity.findViewById(R.id.B_sousTitres).performClick();
        // The playlist's second subtitle, named subtitles: hearing impaired, is expected to be
        // listed as Malentendants.
        assertEquals("Malentendants", dialog().getListView().getAdapter().getItem(1).toString());
        pick(1);
        // This subtitle has id 4, because ids run through the audio tracks first.
        assertEquals(player(activity).getSpuTracks()[1].id, player(activity).getSpuTrack());
        assertEquals("Malentendants", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sleepTimerClosesThePlayerUnlessPressedAgain() {
        PlayerFreebox activity = start(playlist, "");
        ToggleButton sleep = (ToggleButton) activity.findViewById(R.id.B_sleep);
        sleep.performClick();
        // Four durations are offered; pressing the checked button again is expected to cancel the
        // chosen timer, so 31 minutes then pass without closing.
        assertEquals(4, dialog().getListView().getCount());
        pick(0);
        assertTrue(sleep.isChecked());
        sleep.performClick();
        assertFalse(sleep.isChecked());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        assertFalse(activity.isFinishing());

        sleep.performClick();
        pick(3);
        // Row 3 is expected to close the player after more than 119 and at most 121 minutes, and
        // then to uncheck the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(119));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(activity.isFinishing());
        assertFalse(sleep.isChecked());

        // A timer set in an activity that is then destroyed must not carry over, so the next
        // activity's button opens the dialog instead of cancelling.
        ActivityController<PlayerFreebox> closed = create(playlist, "").start().resume().visible();
        closed.get().findViewById(R.id.B_sleep).performClick();
        pick(0);
        closed.pause().stop().destroy();
        start(playlist, "").findViewById(R.id.B_sleep).performClick();
        assertTrue(dialog().isShowing());
    }

    @Test
    public void tapTogglesBothToolbarsAndCloseStopsThePlayer() {
        ActivityController<PlayerFreebox> controller = create(playlist, "").start().resume().visible();
        PlayerFreebox activity = controller.get();
        idle();
        View top = activity.findViewById(R.id.ToolbarHaut);
        View bottom = activity.findViewById(R.id.Toolbar_player);
        // Each tap on the player view toggles both toolbars between alpha 0 and 1; idle runs what
        // the tap posted before the alphas are read.
        activity.findViewById(R.id.player).performClick();
        idle();
        assertEquals(1f, top.getAlpha(), 0f);
        assertEquals(1f, bottom.getAlpha(), 0f);
        activity.findViewById(R.id.player).performClick();
        idle();
        assertEquals(0f, top.getAlpha(), 0f);
        assertEquals(0f, bottom.getAlpha(), 0f);

        activity.findViewById(R.id.B_close).performClick();
        assertFalse(player(activity).isPlaying());
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // After destroy, play throws because the activity released the player, which MediaPlayer
        // marks with mReleased.
        assertThrows(IllegalStateException.class, player(activity)::play);
        // A new activity starts with the toolbars hidden again.
        assertEquals(0f, start(playlist, "").findViewById(R.id.ToolbarHaut).getAlpha(), 0f);
    }

    @Test
    public void favouriteStarAddsAndRemovesTheChannel() {
        PlayerFreebox activity = start(playlist, hd);
        ImageView star = (ImageView) activity.findViewById(R.id.image_favourite);
        // The click stores the channel with every intent extra, and the row is then read back by
        // title.
        star.performClick();
        assertEquals(R.drawable.btn_favourite_hover, shadowOf(star.getDrawable()).getCreatedFromResId());
        assertEquals("France 2 ajoutée aux favoris", ShadowToast.getTextOfLatestToast());
        try (Cursor row = new DatabaseHelper(activity).getReadableDatabase().rawQuery(
                "SELECT num_chaine, isTnt, image, url_sd, url_hd FROM favourite WHERE title = ?", new String[]{"France 2"})) {
            assertTrue(row.moveToFirst());
            assertEquals(2, row.getInt(0));
            assertEquals("1", row.getString(1));
            assertEquals("android.resource://com.app.fbxtv/drawable/btn_favourite_hover", row.getString(2));
            assertEquals(playlist, row.getString(3));
            assertEquals(hd, row.getString(4));
        }
        // A new activity for the same title finds the row and starts with the filled star.
        star = (ImageView) start(playlist, hd).findViewById(R.id.image_favourite);
        assertEquals(R.drawable.btn_favourite_hover, shadowOf(star.getDrawable()).getCreatedFromResId());

        // A second click deletes the row and brings back the plain star.
        star.performClick();
        assertEquals(R.drawable.btn_favourite, shadowOf(star.getDrawable()).getCreatedFromResId());
        assertEquals("France 2 retirée des favoris", ShadowToast.getTextOfLatestToast());
        assertFalse(new DatabaseHelper(activity).getFavouriteById("France 2"));
    }
}
