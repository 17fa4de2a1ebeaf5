/*
 * Plays one TV channel stream full screen with libVLC, picking the SD or HD URL from a stored
 * preference and from which URLs are present. onCreate reads the channel from intent extras,
 * attaches the surface to the player and starts playback, and every later stream change also goes
 * through play(). A libVLC event listener hides the spinner and toolbars once video output
 * appears. When a stream ends, it retries once with the other quality before showing an error
 * dialog. Toolbar buttons switch quality, pick audio or subtitle tracks, start a sleep timer that
 * closes the player, and add or remove the channel in a favourites table keyed by its name.
 */
package com.app.freeboxtvandroid;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.app.fbxtv.R;
import com.app.freeboxtvandroid.util.VLCInstance;
import com.example.db.DatabaseHelper;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Full-screen libVLC player for one channel, whose data arrives as intent extras. Many fields are
 * static, so their values are shared with the listener and carry over between instances.
 */
public class PlayerFreebox extends AppCompatActivity{

    private SurfaceView mSurfaceView;
    private ProgressBar load;
    /**
     * Both stream URLs come from intent extras; an empty string marks that quality as unavailable,
     * which the selection and fallback code test with length() > 0.
     */
    private static String UrlFlux_sd = "", UrlFlux_hd = "";
    private static Integer num_chaine;
    /**
     * Fallback counter: 0 allows one switch to the other quality, 1 means it was used; reset on
     * launch and whenever video output appears.
     */
    private static int nb_erreur_lecture;
    private static String nomChaineSelect = "";
    private static String logoChaineSelect = "";
    private static String IsChaineTNT = "";

    /**
     * Mirrors the stored Get_selectHD preference once onCreate has read it; true means HD is
     * preferred and the quality toggle is checked.
     */
    private static Boolean Get_selectHD = false;
    /**
     * True while both toolbars are visible; CacheToolPlayer and AfficheToolPlayer test and flip
     * it.
     */
    private static Boolean GetShowToolBar_Player = true;
    /**
     * True from picking a sleep duration until the timer finishes or is cancelled;
     * MyTimerSleepPlayer is set whenever this becomes true.
     */
    private static Boolean GetTimerStart = false;

    private static CountDownTimer  MyTimerSleepPlayer;
    private RelativeLayout ToolBarPlayer;
    private ConstraintLayout ToolbarHaut;
    private ImageView image_favourite;
    private ImageView LogoChaine;
    private TextView Label_nomChaine;

    private Button B_ClosePlayer;
    private ToggleButton B_SleepPlayer, B_Qualite, B_AudioTrack, B_SousTitres;

    private MediaPlayer mMediaPlayer = null;
    /**
     * Built during field initialisation with this activity as owner, before onCreate runs.
     */
    private MediaPlayer.EventListener mPlayerListener = new MyPlayerListener(this);

    /**
     * Guards ShowLoadProgress and HideLoadProgress so each changes visibility only when the
     * spinner is in the opposite state.
     */
    private static Boolean GetLoadShow = false;
    DatabaseHelper databaseHelper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_freebox);

        databaseHelper = new DatabaseHelper(getApplicationContext());
        // Reset on each launch so every channel gets its own single fallback attempt, and its
        // toolbars, shown by the new layout, hide when playback starts.
        nb_erreur_lecture = 0;
        GetShowToolBar_Player = true;
        Log.d("GetHD", "Get_selectHD = " + Get_selectHD);

        // Views are looked up first because the preference and intent handling below update them.
        image_favourite = findViewById(R.id.image_favourite);
        LogoChaine = findViewById(R.id.LogoChaine);
        Label_nomChaine  = findViewById(R.id.Label_timer);
        B_ClosePlayer = findViewById(R.id.B_close);
        B_SleepPlayer = findViewById(R.id.B_sleep);
        B_Qualite = findViewById(R.id.B_qualite);
        B_AudioTrack = findViewById(R.id.B_audio);
        B_SousTitres = findViewById(R.id.B_sousTitres);
        ToolBarPlayer = findViewById(R.id.Toolbar_player);
        ToolbarHaut = findViewById(R.id.ToolbarHaut);
        load = findViewById(R.id.load);
        mSurfaceView = findViewById(R.id.player);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // An unsaved preference defaults to SD.
        if(!prefs.getBoolean("Get_selectHD", false)) {
            Get_selectHD = false;
            B_Qualite.setChecked(false);
        } else {
            Get_selectHD = true;
            B_Qualite.setChecked(true);
        }
        // The fullscreen flag plus immersive sticky hide the status and navigation bars;
        // CacheToolPlayer reapplies the same UI flags.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        Intent intent = getIntent();
        // A missing num_chaine defaults to 0; the string extras are null when absent.
        num_chaine = intent.getIntExtra("num_chaine",0);
        IsChaineTNT = intent.getStringExtra("isTntChaine");
        nomChaineSelect = intent.getStringExtra("nom_chaine");
        logoChaineSelect = intent.getStringExtra("logo_chaine");
        UrlFlux_sd = intent.getStringExtra("UrlFlux_sd");
        UrlFlux_hd = intent.getStringExtra("UrlFlux_hd");
        Log.d("tnt", "IsChaineTNT = " + IsChaineTNT);

        Label_nomChaine.setText(nomChaineSelect);
        Picasso.get().load(logoChaineSelect).into(LogoChaine);

        // firstFavourite looks up nomChaineSelect, so it must run after the extras are read.
        firstFavourite();
        ShowLoadProgress();

        // The player and its surface must be ready before the first play call below.
        mMediaPlayer = new MediaPlayer(VLCInstance.get());
        mMediaPlayer.setEventListener(mPlayerListener);
        final IVLCVout vlcVout = mMediaPlayer.getVLCVout();
        // Views are detached before the surface is set and reattached afterwards, so video renders
        // into mSurfaceView.
        vlcVout.detachViews();
        vlcVout.setVideoView(mSurfaceView);
        vlcVout.attachViews();
        mSurfaceView.setKeepScreenOn(true);

        // The preferred quality plays when its URL is non-empty, otherwise the other one does, and
        // the toggle shows what actually plays. Example: HD preferred but UrlFlux_hd empty, so SD
        // plays and the toggle is unchecked.
        if(Get_selectHD) {
            if(UrlFlux_hd.length() > 0) {
                play(UrlFlux_hd);
                B_Qualite.setChecked(true);
            } else {
                play(UrlFlux_sd);
                B_Qualite.setChecked(false);
            }
        } else {
            if(UrlFlux_sd.length() > 0) {
                play(UrlFlux_sd);
                B_Qualite.setChecked(false);
            } else {
                play(UrlFlux_hd);
                B_Qualite.setChecked(true);
            }
        }

        mSurfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("mSurfaceView", "Click sur le player");
                // A tap on the video toggles both toolbars.
                if(GetShowToolBar_Player) {
                    CacheToolPlayer();
                } else {
                    AfficheToolPlayer();
                }
            }
        });

        B_ClosePlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClosePlayer();
            }
        });

        B_SleepPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A ToggleButton flips its checked state before this listener runs, so the handler
                // sets it explicitly: a running timer is cancelled and the button reset, otherwise
                // it stays unchecked until a duration is picked in the dialog.
                if(GetTimerStart) {
                    B_SleepPlayer.setChecked(false);
                    B_SleepPlayer.setBackgroundColor(0xFF263238);
                    MyTimerSleepPlayer.cancel();
                    GetTimerStart = false;
                } else {
                    B_SleepPlayer.setChecked(false);
                    ShowTimerSleep();
                }
            }
        });

        B_Qualite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same pattern for quality: the automatic flip is overridden to match the stream
                // that plays. A switch happens only when the target URL is non-empty, and it is
                // saved with commit, which writes synchronously.
                if(!Get_selectHD) {
                    if(UrlFlux_hd.length() > 0) {
                        play(UrlFlux_hd);
                        B_Qualite.setChecked(true);
                        Get_selectHD = true;

                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(PlayerFreebox.this.getApplicationContext()).edit();
                        editor.putBoolean("Get_selectHD", true);
                        editor.commit();
                    } else {
                        // No HD URL: SD keeps playing, the toggle stays unchecked and a toast
                        // tells the user.
                        B_Qualite.setChecked(false);
                        Toast.makeText(PlayerFreebox.this, nomChaineSelect+" n'est pas disponible en HD", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if(UrlFlux_sd.length() > 0) {
                        play(UrlFlux_sd);
                        B_Qualite.setChecked(false);
                        Get_selectHD = false;

                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(PlayerFreebox.this.getApplicationContext()).edit();
                        editor.putBoolean("Get_selectHD", Get_selectHD);
                        editor.commit();
                    } else {
                        // No SD URL: HD keeps playing and the toggle stays checked, with no
                        // message.
                        B_Qualite.setChecked(true);
                    }
                }
            }
        });

        B_AudioTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowAudioTracks();
            }
        });
        B_SousTitres.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowSpuTracks();
            }
        });

        image_favourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContentValues values = new ContentValues();
                // Remove from favourite
                if (databaseHelper.getFavouriteById(nomChaineSelect)) {
                    databaseHelper.removeFavouriteById(nomChaineSelect);
                    image_favourite.setImageResource(R.drawable.btn_favourite);

                    Toast.makeText(PlayerFreebox.this, nomChaineSelect+" "+getString(R.string.favourite_remove), Toast.LENGTH_SHORT).show();
                    // Add to favourite
                } else {
                    // The new row copies this channel's intent extras into the favourite table's
                    // columns.
                    values.put("num_chaine", num_chaine);
                    values.put("isTnt", IsChaineTNT);
                    values.put("title", nomChaineSelect);
                    values.put("image", logoChaineSelect);
                    values.put("url_sd", UrlFlux_sd);
                    values.put("url_hd", UrlFlux_hd);
                    databaseHelper.addFavourite("favourite", values, null);
                    image_favourite.setImageResource(R.drawable.btn_favourite_hover);

                    Toast.makeText(PlayerFreebox.this, nomChaineSelect+" "+getString(R.string.favourite_add), Toast.LENGTH_SHORT).show();
                }

                // Either way the toolbars fade out after the change.
                CacheToolPlayer();
            }
        });
    }

    private void play(String videoUrl) {
        try
        {
            // The spinner appears for every new URL, including quality switches and the fallback;
            // the Vout event hides it again.
            ShowLoadProgress();
            final Media media = new Media(VLCInstance.get(), Uri.parse(videoUrl));
            media.addOption(":codec=all");
            mMediaPlayer.setMedia(media);
            // After setMedia the player holds the media, so the local reference is released before
            // play starts.
            media.release();
            mMediaPlayer.play();
        }
        catch (Exception e)
        {
            // Failures are only logged; this method shows no dialog and leaves the spinner
            // visible.
            Log.d("FuncPlay", "Erreur e="+e);
        }
    }

    private void setDefaultAudioFR() {
        try {
            MediaPlayer.TrackDescription[] AudioTracks = mMediaPlayer.getAudioTracks();
            // Each track whose name contains Français or French is selected in turn, so the last
            // match wins; nothing changes when the player is stopped or no name matches. Example:
            // Disable, English, Français selects the Français id.
            for (int i = 0; i < AudioTracks.length; i++) {
                String NomAudio = AudioTracks[i].name;

                if(NomAudio.contains("Français") || NomAudio.contains("French")) {
                    if(mMediaPlayer.isPlaying()) {
                        mMediaPlayer.setAudioTrack(AudioTracks[i].id);
                        Log.d("LogMediaAudio", ""+AudioTracks[i].id);
                        Log.d("LogMediaAudio", ""+AudioTracks[i].name);
                    }
                }
            }
        } catch (Exception e) {
            Log.d("setDefaultAudioFR", "setDefaultAudioFR -> Erreur e="+e);
        }
    }


    private void TestLecture_AutreFlux()  {
        // Plays the quality opposite the preference without changing Get_selectHD or the stored
        // value, and sets the toggle to match. Example: SD preferred, so HD is tried.
        if(!Get_selectHD) {
            play(UrlFlux_hd);
            B_Qualite.setChecked(true);
        } else {
            play(UrlFlux_sd);
            B_Qualite.setChecked(false);
        }
    }

    /**
     * Acts on this player's own spinner.
     */
    private void ShowLoadProgress() {
        if(!GetLoadShow) {
            load.setVisibility(View.VISIBLE);
            GetLoadShow=true;
            Log.d("Get_LoadShow","ShowLoadProgress");
        }
    }

    private void HideLoadProgress() {
        if(GetLoadShow) {
            load.setVisibility(View.INVISIBLE);
            GetLoadShow=false;
            Log.d("Get_LoadShow","HideLoadProgress");
        }
    }

    private void ShowAudioTracks() {
        // Only offered while playing; a null track list opens no dialog.
        if(mMediaPlayer.isPlaying()) {
            MediaPlayer.TrackDescription[] AudioTracks = mMediaPlayer.getAudioTracks();
            if (AudioTracks != null) {
                // Parallel arrays: the dialog lists names, and the chosen position picks the id
                // passed to setAudioTrack. Example: the second entry sets InfoAudioTracks[1].
                int[] InfoAudioTracks = new int[AudioTracks.length];
                CharSequence[] AudiosTracks = new CharSequence[AudioTracks.length];

                for (int i = 0; i < AudioTracks.length; i++) {
                    AudiosTracks[i] = AudioTracks[i].name;
                    InfoAudioTracks[i] = AudioTracks[i].id;
                    Log.d("LogMediaPlayer", ""+AudioTracks[i].id);
                    Log.d("LogMediaPlayer", ""+AudioTracks[i].name);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Choix audio");
                builder.setItems(AudiosTracks, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        mMediaPlayer.setAudioTrack(InfoAudioTracks[item]);
                        Toast.makeText(PlayerFreebox.this, AudiosTracks[item], Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            }
        }
    }

    private void ShowSpuTracks() {
        if(mMediaPlayer.isPlaying()) {
            // Reads subtitle (SPU) tracks. The dialog position maps to a track id through
            // InfoSpuTracks.
            MediaPlayer.TrackDescription[] SpuTracks = mMediaPlayer.getSpuTracks();
            if (SpuTracks != null) {
                int[] InfoSpuTracks = new int[SpuTracks.length];
                CharSequence[] SpusTracks = new CharSequence[SpuTracks.length];

                for (int i = 0; i < SpuTracks.length; i++) {
                    String TextTraduct = SpuTracks[i].name;
                    // Only the displayed label is rewritten, replacing every occurrence of that
                    // phrase; the track id is unchanged.
                    Pattern pattern = Pattern.compile("subtitles: hearing impaired");
                    Matcher matcher = pattern.matcher(TextTraduct);
                    TextTraduct = matcher.replaceAll("Malentendants");

                    InfoSpuTracks[i] = SpuTracks[i].id;
                    SpusTracks[i] = TextTraduct;

                    Log.d("LogMediaVideoTck", ""+SpuTracks[i].id);
                    Log.d("LogMediaVideoTck", SpuTracks[i].name+" // "+TextTraduct);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Choix Sous-Titres");
                builder.setItems(SpusTracks, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        mMediaPlayer.setSpuTrack(InfoSpuTracks[item]);
                        Toast.makeText(PlayerFreebox.this, SpusTracks[item], Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            }
        }
    }

    private void ShowTimerSleep() {
        // Each label's position sets its duration below, so the order must stay in 30-minute
        // steps.
        final CharSequence[] TempsSleep = {"30 min", "1h00", "1h30", "2h00"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Mise en veille du player");
        builder.setItems(TempsSleep, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int indexSelect) {
                Log.d("sleep", "indexSelect -> "+indexSelect);
                CacheToolPlayer();
                Toast.makeText(PlayerFreebox.this, "Mise en veille dans "+TempsSleep[indexSelect], Toast.LENGTH_SHORT).show();
                B_SleepPlayer.setChecked(true);
                B_SleepPlayer.setBackgroundColor(0xFF00E100);

                GetTimerStart = true;
                // The duration is (index + 1) × 30 minutes in milliseconds: index 2 ("1h30") gives
                // 3 × 30 × 60000 = 5,400,000 ms, and the largest, 7,200,000, fits in an int. The
                // ticks only log.
                MyTimerSleepPlayer = new CountDownTimer((indexSelect+1) * 30 * 60000, 1000) {

                    public void onTick(long millisUntilFinished) {
                        Log.d("timer", "Timer "+millisUntilFinished);
                    }
                    // On expiry the button is reset, the flag cleared and the player closed.
                    public void onFinish() {
                        Log.d("timer", "done!");
                        B_SleepPlayer.setChecked(false);
                        B_SleepPlayer.setBackgroundColor(0xFF263238);
                        GetTimerStart = false;
                        ClosePlayer();
                    }

                }.start();
            }
        });
        builder.show();
    }

    private void CacheToolPlayer() {
        if(GetShowToolBar_Player) {
            // Fading to alpha 0 hides the bars while they stay in the layout, and the system UI
            // flags are set again so the status and navigation bars hide.
            ToolBarPlayer.animate().translationY(0).alpha(0.0f);
            ToolbarHaut.animate().translationY(0).alpha(0.0f);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

            GetShowToolBar_Player = false;
        }
    }

    private void AfficheToolPlayer() {
        // Fades both bars back to full opacity; unlike CacheToolPlayer it leaves the system UI
        // flags alone.
        if(GetShowToolBar_Player == false) {
            ToolBarPlayer.animate().translationY(0).alpha(1.0f);
            ToolbarHaut.animate().translationY(0).alpha(1.0f);

            GetShowToolBar_Player = true;
        }
    }

    private void AlertErreurPlayer() {
        // The spinner is hidden first so only the dialog remains; OK stops playback and finishes.
        HideLoadProgress();
        new AlertDialog.Builder(this)
                .setTitle("Lecture impossible")
                .setMessage("- Vous devez être en connexion WIFI avec votre Freebox.\n\n- Si la chaîne est payante vous devez être abonné.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ClosePlayer();
                        finish();
                    }
                })
                .show();
    }

    private void firstFavourite() {
        // Set bookmark icon depend on database
        if (databaseHelper.getFavouriteById(nomChaineSelect)) {
            image_favourite.setImageResource(R.drawable.btn_favourite_hover);
        } else {
            image_favourite.setImageResource(R.drawable.btn_favourite);
        }
    }

    private void ClosePlayer() {
        // Stops playback before finishing; the player itself is released later in onDestroy.
        mMediaPlayer.stop();
        finish();
    }

    @Override
    protected void onPause() {
        // Leaving the screen stops playback and finishes the activity, so it is never resumed;
        // onDestroy then releases the player.
        mMediaPlayer.stop();
        finish();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mMediaPlayer.stop();
        // Views are detached before release so libVLC stops drawing to the surface.
        mMediaPlayer.getVLCVout().detachViews();
        mMediaPlayer.release();
        finish();
        super.onDestroy();
        // MyTimerSleepPlayer is only set once a duration has been picked, so cancel is guarded by
        // GetTimerStart; the next player starts with no timer.
        if(GetTimerStart) {
            MyTimerSleepPlayer.cancel();
            GetTimerStart = false;
        }
    }

    /**
     * Receives libVLC events, holding the activity through a WeakReference. The state check drives
     * the single quality fallback or the error dialog, and the Vout event ends loading.
     */
    private class MyPlayerListener implements MediaPlayer.EventListener {
        private WeakReference<PlayerFreebox> mOwner;
        public MyPlayerListener(PlayerFreebox owner) {
            mOwner = new WeakReference<>(owner);
        }

        @Override
        public void onEvent(MediaPlayer.Event event) {
            PlayerFreebox player = mOwner.get();
            // the stream ended: try the other quality once before giving up
            if(player.mMediaPlayer.getPlayerState() == Media.State.Ended) {
                Log.d("Eplayer", nb_erreur_lecture+" / "+UrlFlux_sd.length()+" / "+UrlFlux_hd.length() );
                // A fallback needs both URLs non-empty and no earlier attempt. Example: SD ends
                // with both URLs set, so HD is tried and the counter becomes 1; if HD ends too,
                // the error dialog opens. This state is checked on every event, whatever its type.
                if(nb_erreur_lecture == 0 && (UrlFlux_sd.length() > 0 && UrlFlux_hd.length() > 0)) {
                    player.TestLecture_AutreFlux();
                    nb_erreur_lecture = 1;
                } else {
                    player.AlertErreurPlayer();
                }
                Log.d("LogMediaPlayer", "Lecture impossible");
            }

            switch(event.type) {
                // playback started: hide the loader and pick the French audio track
                case MediaPlayer.Event.Vout:
                    HideLoadProgress();
                    player.CacheToolPlayer();
                    // Resetting the counter gives a stream that showed video at least once a fresh
                    // single fallback if it later ends.
                    nb_erreur_lecture = 0;
                    setDefaultAudioFR();
                break;
                default:
                break;
            }
        }
    }
}
