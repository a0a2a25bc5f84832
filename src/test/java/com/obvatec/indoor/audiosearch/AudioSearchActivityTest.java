/*
 * Drives AudioSearchActivity against the six-item catalogue that IndoorAct loads: search by number
 * or scanned code, the play queue, its three play modes, and the history IndoorAct keeps.
 * ShadowMediaPlayer is given every catalogue URL, so playback prepares without a device, and list
 * contents are read back through AudioSearchAdapter.getList.
 */
package com.obvatec.indoor.audiosearch;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvatec.TestApp;
import com.obvatec.indoor.IndoorAct;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioSearchActivityTest {

    private AudioSearchActivity activity;

    @Before
    public void startIndoorAct() {
        // Each test starts IndoorAct first, so the static catalogue and history are loaded.
        TestApp.start();
        // The device's part: the media player knows each catalogue url, and a made-up one.
        for (AudioItemInfo item : IndoorAct.getAllQrcodeItems_s()) {
            // Every catalogue URL gets a 185 s duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.url), new ShadowMediaPlayer.MediaInfo(185000, 0));
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("extra.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void clearTheStaticPlayingItem() {
        // currPlayItem is static and would carry into the next test.
        AudioSearchActivity.currPlayItem = null;
    }

    private void start(Intent intent) {
        activity = Robolectric.buildActivity(AudioSearchActivity.class, intent).setup().get();
    }

    private <T extends View> T view(String name) {
        return (T) activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    private String text(String name) {
        return ((TextView) view(name)).getText().toString();
    }

    private List<AudioItemInfo> list(String name) {
        return ((AudioSearchAdapter) ((ListView) view(name)).getAdapter()).getList();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(String list, int position) {
        ListView listView = view(list);
        // Builds a new row from the adapter rather than taking one on screen, so clicks go to that
        // row's own listeners.
        return listView.getAdapter().getView(position, null, listView);
    }

    private void tapRowButton(String list, int position, String button) {
        View row = row(list, position);
        row.findViewById(activity.getResources().getIdentifier(button, "id", activity.getPackageName())).performClick();
        idle();
    }

    /** Queues the whole catalogue (every number holds a 0) and plays its first item. */
    private void queueAll() {
        ((EditText) view("etSearch")).setText("0");
        shadowOf((ListView) view("listView")).performItemClick(0);
        idle();
    }

    @Test
    public void searchingByNumberAndTappingAMatchPlaysIt() {
        start(new Intent());
        ((EditText) view("etSearch")).setText("12");
        List<AudioItemInfo> matches = list("listView");
        // "12" matches two numbers, listed in catalogue order.
        assertEquals(2, matches.size());
        assertEquals("0123", matches.get(0).number);
        assertEquals("1230", matches.get(1).number);

        shadowOf((ListView) view("listView")).performItemClick(1);
        idle();

        // Tapping a match queues all current matches and plays the tapped one, so the history gets
        // it at the front.
        assertEquals(2, list("playlist").size());
        // The title shows as "number - title"; the panel title counts the queue as "Play list(2)".
        assertEquals("1230 - 传统美食", text("playTitle"));
        assertEquals("播放列表(2)", text("playListPanelTitle"));
        assertEquals("1230", AudioSearchActivity.currPlayItem.number);
        assertEquals("1230", IndoorAct.getHistoryAudios().get(0).number);
        assertEquals(View.GONE, view("playLoading").getVisibility());
    }

    @Test
    public void aScannedCodeSearchesItsLastPartExactly() {
        start(new Intent().putExtra("qrcode", "http://guide/audio/0123"));
        // Only the part after the last "/" is used, and it must match a number exactly.
        assertEquals(1, list("listView").size());
        assertEquals("0123", list("listView").get(0).number);
        assertEquals(View.GONE, view("hisText").getVisibility());

        start(new Intent().putExtra("qrcode", "http://guide/audio/9999"));
        // An unknown code shows "Invalid QR code" and leaves the list showing IndoorAct's history
        // list itself.
        assertEquals("无效二维码", ShadowToast.getTextOfLatestToast());
        assertTrue(list("listView") == IndoorAct.getHistoryAudios());
    }

    @Test
    public void emptySearchTextBringsBackTheHistoryAndTheListAllEntry() {
        start(new Intent());
        ((EditText) view("etSearch")).setText("01");
        assertEquals(View.GONE, view("listAllBtnPanel").getVisibility());
        assertEquals(View.VISIBLE, view("deleteText").getVisibility());

        view("deleteText").performClick();
        assertEquals(View.VISIBLE, view("listAllBtnPanel").getVisibility());
        assertEquals(View.VISIBLE, view("hisText").getVisibility());
        assertEquals(View.GONE, view("deleteText").getVisibility());
        // Clearing the text shows the history again, as the same list object.
        assertTrue(list("listView") == IndoorAct.getHistoryAudios());
    }

    @Test
    public void theListAllEntryShowsTheWholeCatalogueAndPlaysFromIt() {
        start(new Intent());
        view("listAllBtnPanel").performClick();
        idle();
        assertEquals(View.VISIBLE, view("allAudioListPanel").getVisibility());
        // The list-all panel shows all six catalogue items.
        assertEquals(6, list("alllistView").size());

        shadowOf((ListView) view("alllistView")).performItemClick(5);
        idle();
        // Tapping the sixth item queues the whole catalogue and plays "2001", its last number.
        assertEquals(6, list("playlist").size());
        assertEquals("2001", AudioSearchActivity.currPlayItem.number);
    }

    @Test
    public void addingAnItemQueuesItOnceAndTheFirstAddStartsPlaying() {
        start(new Intent());
        ((EditText) view("etSearch")).setText("01");
        tapRowButton("listView", 0, "itemAdd");
        // The first add shows "Added to play queue" and starts playing because nothing was
        // playing.
        assertEquals("已加入播放队列", ShadowToast.getTextOfLatestToast());
        assertEquals("0101", AudioSearchActivity.currPlayItem.number);

        tapRowButton("listView", 0, "itemAdd");
        // A second add of the same item shows "Already in play queue!" and leaves one entry.
        assertEquals("已在播放队列！", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list("playlist").size());
    }

    @Test
    public void deletingThePlayingItemPlaysTheNextAndDeletingTheLastClears() {
        start(new Intent());
        queueAll();
        assertEquals("0101", AudioSearchActivity.currPlayItem.number);

        tapRowButton("playlist", 0, "itemdelete");
        // Deleting the playing first row plays the next one, "0102".
        assertEquals("0102", AudioSearchActivity.currPlayItem.number);
        assertEquals(5, list("playlist").size());

        for (int i = 0; i < 5; i++) {
            tapRowButton("playlist", 0, "itemdelete");
        }
        // With the queue empty, nothing is playing and the title reads "Play list(0)".
        assertNull(AudioSearchActivity.currPlayItem);
        assertEquals("播放列表(0)", text("playListPanelTitle"));
    }

    @Test
    public void deletingThePlayingItemInSingleRepeatModePlaysTheNextOne() {
        start(new Intent());
        queueAll();
        // Two clicks go from loop to random to single repeat, as the mode test shows.
        view("modelButton").performClick();
        view("modelButton").performClick();
        AudioItemInfo deleted = AudioSearchActivity.currPlayItem;
        tapRowButton("playlist", 0, "itemdelete");
        // Even in single repeat, deleting the playing item moves on rather than replaying it.
        assertEquals("0102", AudioSearchActivity.currPlayItem.number);
        assertTrue(!list("playlist").contains(deleted));
        view("preButton").performClick();
        // "0102" is now first, so previous wraps to the last item, "2001".
        assertEquals("2001", AudioSearchActivity.currPlayItem.number);
    }

    @Test
    public void nextAndPreviousWrapAroundTheQueue() {
        start(new Intent());
        queueAll();
        view("preButton").performClick();
        // Previous from the first item goes to the last, and next from the last goes to the first.
        assertEquals("2001", AudioSearchActivity.currPlayItem.number);
        view("nextButton").performClick();
        assertEquals("0101", AudioSearchActivity.currPlayItem.number);
        view("nextButton").performClick();
        assertEquals("0102", AudioSearchActivity.currPlayItem.number);
    }

    @Test
    public void theModeButtonCyclesTheThreePlayModes() {
        start(new Intent());
        view("modelButton").performClick();
        // The modes cycle loop → random ("随机播放") → single repeat ("单曲循环") → loop ("循环播放"); tapping
        // the mode text advances it as well.
        assertEquals("随机播放", text("playModeText"));
        view("modelButton").performClick();
        assertEquals("单曲循环", text("playModeText"));
        assertEquals("单曲循环", ShadowToast.getTextOfLatestToast());
        view("playModeText").performClick();
        assertEquals("循环播放", text("playModeText"));
    }

    @Test
    public void completionInSingleRepeatModePlaysTheSameItemAgain() {
        start(new Intent());
        queueAll();
        view("modelButton").performClick();
        view("modelButton").performClick();
        AudioItemInfo playing = AudioSearchActivity.currPlayItem;
        activity.onAudioPlayerStatusChanged(AudioPlayer.AUDIO_COMPLETED);
        // Completion in single repeat keeps the very same item object.
        assertTrue(playing == AudioSearchActivity.currPlayItem);
    }

    @Test
    public void theHistoryMovesAReplayedItemToTheFrontAndKeepsTwenty() {
        start(new Intent());
        queueAll();
        // Plays numbers "90" to "920" after queueAll's "0101", i.e. 22 plays in all.
        for (int i = 0; i < 21; i++) {
            AudioItemInfo item = new AudioItemInfo();
            item.number = "9" + i;
            item.title = "item " + i;
            item.url = "extra.mp3";
            activity.play(item);
        }
        List<AudioItemInfo> history = IndoorAct.getHistoryAudios();
        assertEquals(20, history.size());
        assertEquals("920", history.get(0).number);
        // Only the newest 20 are kept, newest first, so "0101" and "90" drop out.
        assertEquals("91", history.get(19).number);

        AudioItemInfo again = new AudioItemInfo();
        again.number = "95";
        again.url = "extra.mp3";
        // A different object with number "95" moves that entry to the front instead of adding one,
        // so the history matches entries by number.
        activity.play(again);
        assertEquals(20, history.size());
        assertEquals("95", history.get(0).number);
        assertEquals("920", history.get(1).number);
    }

    @Test
    public void positionsShowAsMinutesAndSeconds() {
        start(new Intent());
        activity.onPlayerPosChanged(75300, 185000);
        // 75300 ms shows as 01:15 (the leftover 300 ms is dropped) and 185000 ms shows as 03:05.
        assertEquals("01:15", text("playedTime"));
        assertEquals("03:05", text("durationTime"));
    }

    @Test
    public void clearingTheListStopsAndEmptiesIt() {
        start(new Intent());
        queueAll();
        view("listButton").performClick();
        assertEquals(View.VISIBLE, view("playlistPanel").getVisibility());
        // The view name is used as the layout spells it; clearing empties the queue, stops
        // playback and blanks the title.
        view("celarListText").performClick();
        assertEquals(0, list("playlist").size());
        assertNull(AudioSearchActivity.currPlayItem);
        assertEquals("", text("playTitle"));
    }
}
