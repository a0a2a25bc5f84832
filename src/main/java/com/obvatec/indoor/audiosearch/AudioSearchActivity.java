/*
 * Runs an audio-guide screen that finds audio items by typed or scanned number, keeps a play queue
 * and drives one AudioPlayer at a time. Item lists come from static IndoorAct calls: play history,
 * fuzzy or exact number search, and the full catalogue. Clicking an item copies the list it came
 * from into playItemInfos and plays it, while the adapter callbacks add or delete single queue
 * entries. play(item) is the one place that replaces the player, updates the saved history and
 * moves the selected flag, so the next, previous, click and completion paths all go through it.
 * Player status and position come back through the AudioPlayerListener callbacks; position updates
 * are posted to a Handler before the seek bar and time labels change.
 */
package com.obvatec.indoor.audiosearch;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obvatec.indoor.IndoorAct;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the callback for the adapters' add, delete and detail buttons and as the player's
 * listener; every adapter built here is given this instance as its callback.
 */
public class AudioSearchActivity extends Activity implements AudioSearchAdapter.AudioSearchAdapterCallback, AudioPlayer.AudioPlayerListener {

    private TextView hisTextView;
    private ListView searchlist;
    /**
     * Replaced on every play(item) and set to null by clearPlayList, so null means nothing is
     * loaded; pause, resume and seek are skipped while it is null.
     */
    private AudioPlayer audioPlayer = null;
    /**
     * Recently played items, newest first, capped at max_history_audio_number; replaced wholesale
     * by getHistoryItemInfos and then edited in place by play.
     */
    private List<AudioItemInfo> hisItemInfos = new ArrayList<AudioItemInfo>();
    private List<AudioItemInfo> searchItemInfos = new ArrayList<AudioItemInfo>();
    private List<AudioItemInfo> allItemInfos = new ArrayList<AudioItemInfo>();
    /**
     * The play queue. This field is never reassigned: copyToPlayItemInfos and clearPlayList clear
     * and refill the same list, so any adapter built on it keeps seeing the current queue.
     */
    private List<AudioItemInfo> playItemInfos = new ArrayList<AudioItemInfo>();
    AudioSearchAdapter audioSearchAdapter = null;
    AudioSearchAdapter allAudioAdapter = null;
    /**
     * Stays null until a queue is built from a list click or from addClicked.
     */
    AudioSearchAdapter audioPlayAdapter = null;
    private ImageButton playBtn;
    private ProgressBar loadingBar;
    private TextView playTitle;
    /**
     * Drawable ids for the play button; they are also stored as the button's tag so the click
     * handler can tell which icon is showing.
     */
    private int playImgId;
    private int pauseImgId;
    private ListView playlist;
    private ViewGroup playlistPanel;
    private ListView allList =null;
    /**
     * The fade currently running on playlistPanel, kept so that a new show or hide can cancel it
     * before starting its own.
     */
    private AlphaAnimation showAnim = null;
    private View allAudioListPanel =null;
    private TextView playlistPanelTitle;
    private TextView playmodeText;
    private TextView clearPlayListText;
    private ImageView deleteTextView;
    private EditText editText;
    /**
     * 0 plays the queue in order and wraps around, 1 picks a random entry, 2 repeats the current
     * item; playModelClick cycles 0, 1, 2 and back to 0.
     */
    private int playMode = 0;
    private SeekBar seekbarView;
    private TextView currPosView;
    private TextView durationTimeView;
    private View listAllBtnPanel;
    /**
     * play drops the oldest history entry once the list grows past this count.
     */
    private static final int max_history_audio_number = 20;
    /**
     * Static, so every instance of this activity shares it; clearPlayList, which onDestroy also
     * runs, resets it to null.
     */
    public static AudioItemInfo currPlayItem = null;
    /**
     * True while the user drags the seek bar, so position updates do not move the thumb under the
     * finger.
     */
    private boolean isTracking = false;
    /**
     * Created during construction, so it handles messages on the thread that built the activity;
     * message 0 carries a position and duration from onAudioPlayerPosChanged.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 0: {
                    int currPos = msg.getData().getInt("currPos");
                    int duration = msg.getData().getInt("duration");
                    onPlayerPosChanged(currPos, duration);
                }
                break;
            }
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layouts, views and drawables are looked up by name at runtime through getIdentifier,
        // which returns 0 for an unknown name, so every name used below must exist in this
        // package's resources.
        setContentView(getResources().getIdentifier("audio_search", "layout", getPackageName()));

        int btn_back_id = getResources().getIdentifier("btn_back", "id", getPackageName());
        View btn_back = findViewById(btn_back_id);
        // Closing the all-items panel slides it one screen width to the right over 250 ms.
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                TranslateAnimation animation = new TranslateAnimation(/*X轴从0移动到*/0, /*w*/dm.widthPixels, 0, 0);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // fillAfter only keeps the drawn offset, so the animation is cleared and
                        // the view's real X is moved off screen to match; the panel stays VISIBLE,
                        // which the open handler relies on.
                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);
                        allAudioListPanel.clearAnimation();
                        allAudioListPanel.setX(dm.widthPixels);
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                animation.setFillAfter(true);
                animation.setDuration(250);
                allAudioListPanel.startAnimation(animation);
            }
        });

        int allAudioListPanelId = getResources().getIdentifier("allAudioListPanel", "id", getPackageName());
        allAudioListPanel = findViewById(allAudioListPanelId);

        int listViewid = getResources().getIdentifier("listView", "id", getPackageName());
        searchlist = (ListView)findViewById(listViewid);
        int playlistid = getResources().getIdentifier("playlist", "id", getPackageName());
        playlist = (ListView)findViewById(playlistid);
        int hisTextid = getResources().getIdentifier("hisText", "id", getPackageName());
        hisTextView=(TextView)findViewById(hisTextid);
        int deleteTextViewId = getResources().getIdentifier("deleteText", "id", getPackageName());
        deleteTextView = (ImageView)findViewById(deleteTextViewId);
        deleteTextView.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });
        // The search list starts out showing the history until the user types.
        getHistoryItemInfos();
        audioSearchAdapter = new AudioSearchAdapter(this, hisItemInfos, this, false);
        searchlist.setAdapter(audioSearchAdapter);
        searchlist.setOnItemClickListener(new ItemClickListener());

        //for cancel
        int cancelBtnId = getResources().getIdentifier("btnCancel", "id", getPackageName());
        Button cancelBtn=(Button)findViewById(cancelBtnId);
        cancelBtn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        int playTitleId = getResources().getIdentifier("playTitle", "id", getPackageName());
        playTitle = (TextView)findViewById(playTitleId);
        pauseImgId = getResources().getIdentifier("pause", "drawable", getPackageName());
        playImgId = getResources().getIdentifier("play", "drawable", getPackageName());


        int playBtnId = getResources().getIdentifier("playButton", "id", getPackageName());
        playBtn= (ImageButton)findViewById(playBtnId);
        // The first tag is this view's id; after that, play and the status callback keep the tag
        // in step with the drawable shown.
        playBtn.setTag(Integer.valueOf(playBtnId));
        playBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag holds the drawable last set: the pause icon means audio is loading or
                // playing, so the click pauses; any other tag resumes the current player.
                int tag = Integer.parseInt(playBtn.getTag().toString());
                if(tag==pauseImgId)
                    pause();
                else
                    play();
            }
        });

        int playlistPanelid = getResources().getIdentifier("playlistPanel", "id", getPackageName());
        playlistPanel = (ViewGroup)findViewById(playlistPanelid);
        // Tapping the dimmed playlist panel outside its content hides it.
        playlistPanel.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                hidePlayList();
            }
        });
        int listButtonId = getResources().getIdentifier("listButton", "id", getPackageName());
        ImageButton   listButton  = (ImageButton)findViewById(listButtonId);
        listButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if(playlistPanel.getVisibility()==View.VISIBLE)
                    hidePlayList();
                else
                    showPlayList();
            }
        });
        int preButtonId = getResources().getIdentifier("preButton", "id", getPackageName());
        ImageButton   preButton  = (ImageButton)findViewById(preButtonId);
        preButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Passing true makes the previous and next buttons step in queue order whatever
                // the play mode is.
                playPre(true);
            }
        });

        int playControlPanelId = getResources().getIdentifier("playControlPanel", "id", getPackageName());
        ViewGroup playControlPanel = (ViewGroup)findViewById(playControlPanelId);
        // An empty listener makes the panel clickable, so taps on it are consumed here instead of
        // reaching views beneath it.
        playControlPanel.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
            }
        });

        int nextButtonId = getResources().getIdentifier("nextButton", "id", getPackageName());
        ImageButton  nextButton  = (ImageButton)findViewById(nextButtonId);
        nextButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                playNext(true);
            }
        });

        int modelButtonId = getResources().getIdentifier("modelButton", "id", getPackageName());
        ImageButton  modelButton  = (ImageButton)findViewById(modelButtonId);
        modelButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                playModelClick();
            }
        });

        int currPosId = getResources().getIdentifier("playedTime", "id", getPackageName());
        currPosView = (TextView)findViewById(currPosId);
        int durationId = getResources().getIdentifier("durationTime", "id", getPackageName());
        durationTimeView = (TextView)findViewById(durationId);
        int seekbarId = getResources().getIdentifier("seekbar", "id", getPackageName());
        seekbarView = (SeekBar)findViewById(seekbarId);
        int loadingId = getResources().getIdentifier("playLoading", "id", getPackageName());
        loadingBar = (ProgressBar)findViewById(loadingId);
        seekbarView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is in the same milliseconds the player reports, because
                // onPlayerPosChanged sets the bar's max and progress from raw millisecond values.
                int currProgress = seekBar.getProgress();
                if(audioPlayer !=null)
                    audioPlayer.seek(currProgress);
                isTracking = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isTracking = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
            }
        });

        int editTextId = getResources().getIdentifier("etSearch", "id", getPackageName());
        editText=(EditText)findViewById(editTextId);
        editText.addTextChangedListener(new TextWatcher(){

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                Log.i("AudioSearchActivity", "onTextChanged: " + s);
                String number = String.valueOf(s);
                // Every keystroke runs a fuzzy search; an empty field brings back the history
                // view.
                doSearchNumber(true, number);
            }
        });
        int playListPanelTitleId = getResources().getIdentifier("playListPanelTitle", "id", getPackageName());
        playlistPanelTitle= (TextView)findViewById(playListPanelTitleId);
        int playModeTextId = getResources().getIdentifier("playModeText", "id", getPackageName());
        playmodeText= (TextView)findViewById(playModeTextId);
        playmodeText.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                playModelClick();
            }
        });
        int clearPlayListTextId = getResources().getIdentifier("celarListText", "id", getPackageName());
        clearPlayListText= (TextView)findViewById(clearPlayListTextId);
        clearPlayListText.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                clearPlayList();
            }
        });
        int listAllBtnPanelId = getResources().getIdentifier("listAllBtnPanel", "id", getPackageName());
        listAllBtnPanel=findViewById(listAllBtnPanelId);
        // Opens the full catalogue panel: hides the keyboard, loads and binds the list when
        // needed, then slides the panel in from the right.
        listAllBtnPanel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                // The catalogue is fetched only while the cached list is empty, so an empty result
                // is fetched again on the next open.
                if(allItemInfos.size()==0) {
                    getAllItemInfos();
                    Log.i("Indoor", "getAllItemInfos ... .. .. size: " + allItemInfos.size());
                }
                // A closed panel stays VISIBLE but off screen, so this block runs only while the
                // panel has never been shown: it parks the panel at the right edge, binds the
                // click listener once and sets a fresh adapter.
                if(allAudioListPanel.getVisibility()!=View.VISIBLE) {
                    allAudioListPanel.setX(dm.widthPixels);
                    allAudioListPanel.setVisibility(View.VISIBLE);
                    if(allList==null) {
                        int alllistViewId = getResources().getIdentifier("alllistView", "id", getPackageName());
                        allList = (ListView) findViewById(alllistViewId);
                        allList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Log.i("AudioSearchActivity", "position: " + position);
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                                AudioItemInfo item = allItemInfos.get(position);
                                // A click in the catalogue makes the whole catalogue the new queue
                                // and gives the playlist a fresh adapter and title count before
                                // playing the chosen item.
                                copyToPlayItemInfos(allItemInfos);
                                audioPlayAdapter = new AudioSearchAdapter(AudioSearchActivity.this, playItemInfos, AudioSearchActivity.this, true);
                                playlist.setAdapter(audioPlayAdapter);
                                playlist.setOnItemClickListener(new ItemClickListener());
                                playlistPanelTitle.setText("播放列表(" + playItemInfos.size() + ")");
                                play(item);
                            }
                        });
                    }
                    allAudioAdapter = new AudioSearchAdapter(AudioSearchActivity.this, allItemInfos, AudioSearchActivity.this, false);
                    allList.setAdapter(allAudioAdapter);
                }
                // Moves from the parked X of one screen width to 0; at the end the real X is set
                // to 0 so touches land where the panel is drawn.
                TranslateAnimation animation = new TranslateAnimation(/*X轴从0移动到*/0, /*w*/-dm.widthPixels, 0, 0);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        allAudioListPanel.clearAnimation();
                        allAudioListPanel.setX(0);
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                animation.setFillAfter(true);
                animation.setDuration(250);
                allAudioListPanel.startAnimation(animation);
            }
        });
        // Launched with extras, the qrcode extra is run as an exact lookup and the keyboard stays
        // hidden; a bundle without that key does nothing in dellQrcode. Without extras the search
        // box takes focus and the keyboard opens.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            String qrcode = bundle.getString("qrcode");
            dellQrcode(qrcode);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        else {
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    /**
     * fuzzy is true for typed text and false for a scanned code. An empty query restores the
     * history list, its heading and the list-all button. Otherwise the results replace the search
     * list, except that an exact search with no match only shows an invalid-code toast and leaves
     * the list as it was.
     */
    private void doSearchNumber(boolean fuzzy, String num) {
        if(num.isEmpty()) {
            deleteTextView.setVisibility(View.GONE);
            audioSearchAdapter = new AudioSearchAdapter(AudioSearchActivity.this, hisItemInfos, AudioSearchActivity.this, false);
            searchlist.setAdapter(audioSearchAdapter);
            hisTextView.setVisibility(View.VISIBLE);
            listAllBtnPanel.setVisibility(View.VISIBLE);
        }
        else {
            listAllBtnPanel.setVisibility(View.GONE);
            getSearchItemInfos(fuzzy, num);
            Context context = AudioSearchActivity.this;
            if(!fuzzy && searchItemInfos.size()==0)
                Toast.makeText(context, "无效二维码", Toast.LENGTH_SHORT).show();
            else {
                // The clear icon appears only when the box holds text, so a scanned code, which
                // never fills the box, does not show it.
                if(!editText.getText().toString().isEmpty())
                    deleteTextView.setVisibility(View.VISIBLE);
                audioSearchAdapter = new AudioSearchAdapter(context, searchItemInfos, AudioSearchActivity.this, false);
                searchlist.setAdapter(audioSearchAdapter);
                hisTextView.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Moves playMode one step and updates the mode label, the button icon and a toast to match the
     * new mode; the button is looked up again by name on each call.
     */
    private void playModelClick()
    {
        int modelButtonId = getResources().getIdentifier("modelButton", "id", getPackageName());
        ImageButton   modelButton  = (ImageButton)findViewById(modelButtonId);

        if(playMode==0) {
            playmodeText.setText("随机播放");
            int play_random_id = getResources().getIdentifier("play_random", "drawable", getPackageName());
            modelButton.setImageResource(play_random_id);
            playMode = 1;
            Toast.makeText(AudioSearchActivity.this,"随机播放", Toast.LENGTH_SHORT).show();
        }else if(playMode==1) {
            playmodeText.setText("单曲循环");
            int play_repeat_id = getResources().getIdentifier("play_repeat", "drawable", getPackageName());
            modelButton.setImageResource(play_repeat_id);
            playMode = 2;
            Toast.makeText(AudioSearchActivity.this,"单曲循环", Toast.LENGTH_SHORT).show();
        }else {
            playmodeText.setText("循环播放");
            int play_cyle_id = getResources().getIdentifier("play_cyle", "drawable", getPackageName());
            modelButton.setImageResource(play_cyle_id);
            playMode = 0;
            Toast.makeText(AudioSearchActivity.this,"循环播放", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses only the text after the last '/', so "a/b/105" searches for "105"; with no slash
     * lastIndexOf gives -1 and the whole string is used.
     */
    private void dellQrcode(String qrcode) {
        Log.i("AudioSearchActivity", "qrcode: " + qrcode);
        if(qrcode==null || qrcode.isEmpty())
            return;

        int end = qrcode.lastIndexOf('/');
        String number = qrcode.substring(end+1);
        doSearchNumber(false, number);
    }



    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Destroys the player and clears the static current item before the activity goes away.
        clearPlayList();
        super.onDestroy();
    }

    private void getSearchItemInfos(boolean fuzzy, String num){
        // Each search reassigns searchItemInfos; ItemClickListener tells the lists apart by
        // identity, so it must compare against the list held at click time.
        searchItemInfos = IndoorAct.getEqualQrcodeItems_s(fuzzy, num);
    }
    private void getHistoryItemInfos(){
        hisItemInfos = IndoorAct.getHistoryAudios();

    }
    private void getAllItemInfos(){
        allItemInfos = IndoorAct.getAllQrcodeItems_s();
    }

    /**
     * Serves both the search list and the playlist, branching on which view was clicked.
     */
    private final class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            Log.i("AudioSearchActivity", "position: " + position);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            AudioItemInfo item;
            if(parent==searchlist) {
                Log.i("AudioSearchActivity", "ItemClickListener, parent == searchlist, " + editText.getText());
                AudioSearchAdapter adapter = (AudioSearchAdapter)searchlist.getAdapter();
                // The search list shows either history or search results; the adapter's list
                // identity tells which, and that list becomes the new queue.
                if(adapter.getList()==hisItemInfos) {
                    item = hisItemInfos.get(position);
                    copyToPlayItemInfos(hisItemInfos);
                }
                else {
                    item = searchItemInfos.get(position);
                    copyToPlayItemInfos(searchItemInfos);
                }

                audioPlayAdapter = new AudioSearchAdapter(AudioSearchActivity.this, playItemInfos, AudioSearchActivity.this, true);
                playlist.setAdapter(audioPlayAdapter);
                playlist.setOnItemClickListener(new ItemClickListener());
                playlistPanelTitle.setText("播放列表(" + playItemInfos.size() + ")");
            }
            else {
                // A playlist click keeps the queue as it is and only switches the item.
                item = playItemInfos.get(position);
                // already playing this one
                if (currPlayItem != null && currPlayItem.number.equals(item.number))
                    return;
            }
            play(item);
        }
    }

    /**
     * Fades from the current alpha to 0 over 200 ms and sets GONE only when the fade ends; a panel
     * that is already GONE or INVISIBLE is left alone.
     */
    private void hidePlayList() {
        if(playlistPanel.getVisibility()!=View.GONE && playlistPanel.getVisibility()!=View.INVISIBLE){
            if (showAnim != null) {
                showAnim.cancel();
            }
            showAnim = new AlphaAnimation(playlistPanel.getAlpha(), 0F);
            showAnim.setDuration(200);//设置动画持续时间
            playlistPanel.startAnimation(showAnim);
            showAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    playlistPanel.setAlpha(0F);
                    playlistPanel.setVisibility(View.GONE);
                }

            });
        }
    }

    private void showPlayList() {
        // A hidden panel is first made VISIBLE at alpha 0 so the fade has a starting point.
        if(playlistPanel.getVisibility()==View.GONE || playlistPanel.getVisibility()==View.INVISIBLE){
            playlistPanel.setAlpha(0F);
            playlistPanel.setVisibility(View.VISIBLE);
        }
        if (showAnim != null) {
            showAnim.cancel();
        }
        showAnim = new AlphaAnimation(playlistPanel.getAlpha(), 1F);
        showAnim.setDuration(200);//设置动画持续时间
        playlistPanel.startAnimation(showAnim);

        //根据AnimationListener可以定义动画开始、重复、结束时所要执行的操作。
        showAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                System.out.println("动画开始...");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                System.out.println("动画重复...");

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                System.out.println("动画结束...");
                // The animation only changes drawing, so the alpha property is set to its final
                // value when the fade ends.
                playlistPanel.setAlpha(1F);
            }

        });
    }

    /**
     * Copies element by element into the existing queue list rather than replacing the field, so
     * adapters that hold playItemInfos stay bound to the queue.
     */
    private void copyToPlayItemInfos(List<AudioItemInfo> infos)
    {
        playItemInfos.clear();
        for(int i=0;i<infos.size();i++){
            playItemInfos.add(infos.get(i));
        }
    }

    @Override
    public void onAudioPlayerStatusChanged(int status) {
        switch(status) {
            case AudioPlayer.AUDIO_LOADING: {
                playBtn.setTag(Integer.valueOf(pauseImgId));
                playBtn.setImageResource(pauseImgId);
                loadingBar.setVisibility(View.VISIBLE);
            }
            break;
            case AudioPlayer.AUDIO_PLAYING: {
                playBtn.setTag(Integer.valueOf(pauseImgId));
                playBtn.setImageResource(pauseImgId);
                loadingBar.setVisibility(View.GONE);
            } break;
            case AudioPlayer.AUDIO_PAUSED: {
                playBtn.setTag(Integer.valueOf(playImgId));
                playBtn.setImageResource(playImgId);
            } break;
            case AudioPlayer.AUDIO_STOPPED: {
                Log.i("AudioSearchActivity", "AUDIO_STOPPED");
                playBtn.setTag(Integer.valueOf(playImgId));
                playBtn.setImageResource(playImgId);
                seekbarView.setProgress(0);
                currPosView.setText("00:00");
            } break;
            case AudioPlayer.AUDIO_COMPLETED: {
                Log.i("AudioSearchActivity", "AUDIO_COMPLETED");
                // Completion advances by the current play mode, unlike the next button, which
                // forces queue order.
                playNext();

            } break;
        }
    }
    /**
     * pos and dur are milliseconds. The labels use whole seconds as mm:ss, e.g. dur 185000 gives
     * 185 s, 3 min 5 s, shown "03:05"; the bar's max and progress take the raw millisecond values.
     */
    public void onPlayerPosChanged (int pos, int dur) {
        int duration = dur/1000;
        int currPos = pos/1000;
        if(seekbarView.getMax() != duration)
            seekbarView.setMax(dur);

        int dm = duration/60;
        int ds = duration%60;
        String dms = String.valueOf(dm);
        String dss = String.valueOf(ds);
        if(dms.length()<2) dms = "0"+dms;
        if(dss.length()<2) dss = "0"+dss;
        durationTimeView.setText(dms + ":" +dss);

        dm = currPos/60;
        ds = currPos%60;
        dms = String.valueOf(dm);
        dss = String.valueOf(ds);
        if(dms.length()<2) dms = "0"+dms;
        if(dss.length()<2) dss = "0"+dss;
        currPosView.setText(dms + ":" +dss);
        if(!isTracking)
            seekbarView.setProgress(pos);
    }
    @Override
    public void onAudioPlayerPosChanged (int currPos, int duration) {
        Message msg = new Message();
        msg.what = 0;
        Bundle data = new Bundle();
        data.putInt("currPos", currPos);
        data.putInt("duration", duration);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    @Override
    public void detailClicked(AudioItemInfo itemInfo) {
        if(itemInfo != null)
            Log.i("AudioSearchActivity", "detailClicked: " + itemInfo.number);
    }

    /**
     * Linear scan by number, so an entry that is a different object but shares the number still
     * counts as queued.
     */
    private boolean playItemsHaveNumber(String num) {
        for(int i=0;i<playItemInfos.size();i++) {
            AudioItemInfo info = playItemInfos.get(i);
            if(info.number.equals(num))
                return true;
        }
        return false;
    }

    @Override
    public void addClicked(AudioItemInfo itemInfo) {
        Log.i("AudioSearchActivity", "addClicked ... ... .. ." + itemInfo.number);
        // Duplicates are refused both by equals and by number, with a centred toast.
        if (playItemInfos.contains(itemInfo) || playItemsHaveNumber(itemInfo.number)) {
            Toast toast = Toast.makeText(AudioSearchActivity.this, "已在播放队列！", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        playItemInfos.add(itemInfo);
        // When this add makes the queue one entry long, an adapter is created if none exists and
        // playNext starts playback; with no current item that plays index 0, the item just added.
        if(playItemInfos.size()==1) {
            if(audioPlayAdapter==null) {
                audioPlayAdapter = new AudioSearchAdapter(AudioSearchActivity.this, playItemInfos, AudioSearchActivity.this, true);
                playlist.setAdapter(audioPlayAdapter);
                playlist.setOnItemClickListener(new ItemClickListener());
            }
            playNext();
        }
        // All three lists are refreshed so any row showing queue state redraws.
        audioSearchAdapter.notifyDataSetChanged();
        audioPlayAdapter.notifyDataSetChanged();
        if(allAudioAdapter!=null)
            allAudioAdapter.notifyDataSetChanged();
        playlistPanelTitle.setText("播放列表("+playItemInfos.size()+")");
        Toast toast = Toast.makeText(this, "已加入播放队列", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER,0,0);
        toast.show();
    }

    @Override
    public void deleteClicked(AudioItemInfo itemInfo) {
        // Deleting from an empty queue does nothing.
        if(playItemInfos.size()==0)
            return;

        // Removing the only entry is handled as clearing the queue, which also destroys the
        // player.
        if(playItemInfos.size()==1)
            clearPlayList();
        else {
            // Advance in queue order before removing, whatever the play mode, so the deleted item is
            // not the one played. playNext finds the successor through indexOf, so the item must
            // still be in the queue. The check is by identity.
            if(currPlayItem==itemInfo)
                playNext(true);
            Log.i("AudioSearchActivity", "deleteClicked ... ... .. ." + itemInfo.number);
            playItemInfos.remove(itemInfo);
            audioPlayAdapter.notifyDataSetChanged();
            audioSearchAdapter.notifyDataSetChanged();
            if(allAudioAdapter!=null)
                allAudioAdapter.notifyDataSetChanged();
            playlistPanelTitle.setText("播放列表("+playItemInfos.size()+")");
        }
    }

    public void playNext() {
        playNext(false);
    }

    /**
     * isLoop true forces in-order stepping for the next button; automatic advance passes false so
     * playMode applies. With no current item the first queue entry plays, or nothing happens when
     * the queue is empty.
     */
    public void playNext(boolean isLoop) {
        if(currPlayItem==null){
            if(playItemInfos.size()==0)
                return;
            play(playItemInfos.get(0));
            return;
        }

        int mode = playMode;
        if(isLoop)
            mode = 0;

        switch(mode) {
            case 0:{
                // Wraps from the last entry to the first, e.g. in a queue of 3 index 2 plays index
                // 0; a current item not in the queue gives -1, and -1 plus one plays index 0.
                int index = playItemInfos.indexOf(currPlayItem);
                if(index==playItemInfos.size()-1)
                    play(playItemInfos.get(0));
                else
                    play(playItemInfos.get(index+1));
            } break;
            case 1: {
                // Math.random() is below 1, so the cast floors into 0 to size-1 and may pick the
                // current item again.
                int index = (int)(Math.random()*playItemInfos.size());
                play(playItemInfos.get(index));
            } break;
            // Mode 2 replays the current item.
            default:
                play(currPlayItem);
        }
    }

    public void playPre() {
        playPre(false);
    }

    /**
     * Mirrors playNext, stepping backwards and wrapping from the first entry to the last.
     */
    public void playPre(boolean isLoop) {
        if(currPlayItem==null){
            if(playItemInfos.size()==0)
                return;
            play(playItemInfos.get(0));
            return;
        }

        int mode = playMode;
        if(isLoop)
            mode = 0;

        switch(mode) {
            case 0: {
                // A current item not in the queue (indexOf gives -1) also goes to the last entry.
                int index = playItemInfos.indexOf(currPlayItem);
                if(index<=0)
                    play(playItemInfos.get(playItemInfos.size()-1));
                else
                    play(playItemInfos.get(index-1));
            } break;
            case 1: {
                int index = (int)(Math.random()*playItemInfos.size());
                play(playItemInfos.get(index));
            } break;
            default:
                play(currPlayItem);
        }
    }

    public void pause() {
        if(audioPlayer != null)
            audioPlayer.puase();
    }
    public void play() {
        if(audioPlayer != null)
            audioPlayer.play();
    }
    /**
     * Destroys any old player and builds a new AudioPlayer for the item's url, then records the
     * item in history, resets the time labels and bar, and moves the selected flag to it.
     */
    public void play(AudioItemInfo item) {
        if(audioPlayer != null)
            audioPlayer.destory();
        audioPlayer = null;
        audioPlayer = new AudioPlayer(this);
        audioPlayer.setSource(item.url);

        // Removes any history entry with the same number so the item appears once, then puts it
        // first; e.g. a full list of 20 gaining a new number grows to 21 and loses its last entry.
        for(int i=0;i<hisItemInfos.size();i++)
        {
            AudioItemInfo info = hisItemInfos.get(i);
            if(info.number.equals(item.number)) {
                hisItemInfos.remove(i);
                break;
            }
        }
        hisItemInfos.add(0, item);
        if(hisItemInfos.size()>max_history_audio_number)
            hisItemInfos.remove(hisItemInfos.size()-1);
        // Saves the updated history; the cast needs the list held here to be an ArrayList at
        // runtime.
        IndoorAct.updateHistoryAudios((ArrayList<AudioItemInfo>) hisItemInfos);
        playTitle.setText(item.number+" - " +item.title);
        playBtn.setTag(Integer.valueOf(pauseImgId));
        playBtn.setImageResource(pauseImgId);

        currPosView.setText("00:00");
        durationTimeView.setText("00:00");
        seekbarView.setProgress(0);
        // Only one item carries selected at a time: the old current item loses it before the new
        // one gains it.
        if(currPlayItem!=null)
            currPlayItem.selected = false;
        currPlayItem = item;
        currPlayItem.selected = true;
        audioPlayAdapter.notifyDataSetChanged();
        audioSearchAdapter.notifyDataSetChanged();
        if(allAudioAdapter!=null)
            allAudioAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the screen to an empty queue: clears the title and selected flag, destroys the
     * player, empties playItemInfos in place and sets the title count to 0. The adapter null
     * checks let it run before any adapter exists, as onDestroy may call it.
     */
    public void clearPlayList() {
        Log.i("AudioSearchActivity", "clearPlayList ... ... .. .");
        playTitle.setText("");
        if(currPlayItem!=null)
            currPlayItem.selected = false;
        currPlayItem = null;
        if(audioPlayer != null)
            audioPlayer.destory();
        audioPlayer = null;
        playItemInfos.clear();
        if(audioPlayAdapter!=null)
            audioPlayAdapter.notifyDataSetChanged();
        if(audioSearchAdapter!=null)
            audioSearchAdapter.notifyDataSetChanged();
        if(allAudioAdapter!=null)
            allAudioAdapter.notifyDataSetChanged();
        playlistPanelTitle.setText("播放列表(0)");
    }
}
