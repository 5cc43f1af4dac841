/*
 * Runs one NFC read or write, chosen by the ACTION_TYPE extra of the starting intent, and returns
 * the outcome to the caller through setResult before finishing. onCreate parses the extras, and
 * onResume turns on foreground dispatch for NfcA tags and a receiver for adapter state changes.
 * onNewIntent passes each tech-discovered tag to handleTag, which calls readTag or writeTag. Both
 * use a list of type-length-value records, AES/CBC-encrypted with a key derived from the tag UID
 * by generateKey, stored behind a two-byte header from page 4 of a MIFARE Ultralight tag.
 * setScanning shows the scan or error screens from the NFC state, and showStatusDialog shows the
 * outcome; the fields action_type, data_to_write and json_tag_memory carry state into the delayed
 * runnables that build the result.
 */
package com.torberia.cryptonfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torberia.cryptonfc.drawable.PulseDrawable;
import com.torberia.cryptonfc.utils.Utils;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own button clicks in onClick; onCreate registers it on four buttons.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Outcome codes returned by writeTag and passed to showStatusDialog; SYSTEM_OK also marks a
     * successful read.
     */
    private static final int SYSTEM_OK = 1;
    private static final int SYSTEM_ERROR = 2;

    /**
     * Results of checkNfcStatus, which setScanning switches on to pick the scan screen or one of
     * the error screens.
     */
    private static final int NFC_OK = 1;
    private static final int NFC_NOT_ENABLED = 2;
    private static final int NFC_NOT_AVAILABLE = 3;
    private static final int NFC_ERROR = 4;

    private FrameLayout status_back_button;
    private FrameLayout home_enable_nfc_button;
    private FrameLayout home_exit_button;
    private LinearLayout status_dialog_layout;
    private LinearLayout status_dialog_box_layout;
    private LinearLayout error_tag_dialog_layout;
    private LinearLayout scan_tag_dialog_layout;
    private NfcAdapter mNfcAdapter;
    private TextView dialog_title_textView;
    private TextView error_dialog_title_textView;
    private TextView status_title_textView;
    private TextView status_message_textView;
    private ImageView status_imageView;
    private TextView textView_home_error;
    /**
     * Holds "ACTION_TYPE_READ" or "ACTION_TYPE_WRITE" in upper case, or null when the extra was
     * missing or held anything else; a null value makes setScanning show the no-action error and
     * handleTag ignore tags.
     */
    private String action_type;
    /**
     * Raw JSON text from the DATA_TO_WRITE extra, set only for writes; handleTag parses it again
     * for each tag, and the write result sends it back unchanged.
     */
    private String data_to_write;
    /**
     * Filled by handleTag after a successful read and serialized into DATA_READ by the delayed
     * runnable in showStatusDialog, so it must be set before showStatusDialog(SYSTEM_OK) is
     * called.
     */
    private JSONObject json_tag_memory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The custom view replaces the default title only when the theme supplies an action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.action_bar_layout);
        }
        FrameLayout cancel_scan_tag_dialog_button = findViewById(R.id.cancel_scan_tag_dialog_button);
        home_exit_button = findViewById(R.id.home_exit_button);
        error_tag_dialog_layout = findViewById(R.id.error_tag_dialog_layout);
        home_enable_nfc_button = findViewById(R.id.home_enable_nfc_button);
        scan_tag_dialog_layout = findViewById(R.id.scan_tag_dialog_layout);
        textView_home_error = findViewById(R.id.textView_home_error);
        dialog_title_textView = findViewById(R.id.dialog_title_textView);
        error_dialog_title_textView = findViewById(R.id.error_dialog_title_textView);
        status_dialog_layout = findViewById(R.id.status_dialog_layout);
        status_title_textView = findViewById(R.id.status_title_textView);
        status_message_textView = findViewById(R.id.status_message_textView);
        status_imageView = findViewById(R.id.status_imageView);
        status_back_button = findViewById(R.id.status_back_button);
        status_dialog_box_layout = findViewById(R.id.status_dialog_box_layout);
        home_exit_button.setOnClickListener(this);
        home_enable_nfc_button.setOnClickListener(this);
        cancel_scan_tag_dialog_button.setOnClickListener(this);
        status_back_button.setOnClickListener(this);
        //Disegno l'animazione di pulsazione
        FrameLayout pulse_layout = findViewById(R.id.pulse_layout);
        pulse_layout.setBackground(new PulseDrawable(Color.parseColor("#2196F3")));
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String action = extras.getString("ACTION_TYPE");
            if (action != null) {
                // Matching ignores case: an extra of "action_type_read" is stored as
                // "ACTION_TYPE_READ", while any other value leaves action_type null.
                switch (action.toUpperCase()) {
                    case "ACTION_TYPE_READ":
                    case "ACTION_TYPE_WRITE":
                        action_type = action.toUpperCase();
                        break;
                }
            }
            // The payload is looked up only for writes; for reads data_to_write stays null and is
            // never checked.
            if (action_type != null && action_type.equals("ACTION_TYPE_WRITE")) {
                String dataToWrite = extras.getString("DATA_TO_WRITE");
                if (dataToWrite != null) {
                    data_to_write = dataToWrite;
                }
            }
        }
        // Shows the scan dialog or an error screen at once, according to the action and the
        // current NFC state.
        setScanning(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is fetched on every resume; on a device without NFC it is null and no
        // dispatch is set up, and checkNfcStatus reports the missing hardware on its own.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mNfcAdapter != null) {
            setupForegroundDispatch(this, mNfcAdapter);
        }
        // Registered here and unregistered in onPause, so state changes are handled only while the
        // activity is in the foreground; the two calls must stay paired, because unregistering a
        // receiver that is not registered throws.
        IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
        registerReceiver(mReceiver, filter);
    }

    /**
     * BroadcastReceiver che aggiorna la scansione quando il NFC viene attivato o disattivato
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)){
                // A missing extra counts as STATE_OFF; the turning-on and turning-off states match
                // no case and leave the screen as it is.
                switch (intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF)) {
                    case NfcAdapter.STATE_ON:
                        setScanning(true);
                        break;
                    // With the adapter off, setScanning gets NFC_NOT_ENABLED and shows the
                    // enable-NFC error screen instead of the slide-down.
                    case NfcAdapter.STATE_OFF:
                        setScanning(false);
                        break;
                }
            }
        }
    };

    @Override
    public void onPause(){
        super.onPause();
        // Foreground dispatch has to be turned off before the activity leaves the foreground,
        // mirroring the enable in onResume.
        if (mNfcAdapter != null) {
            stopForegroundDispatch(this, mNfcAdapter);
        }
        unregisterReceiver(mReceiver);
    }

    /**
     * In questo metodo si ricevono tutti gli intent dalla classe
     * @param intent --> intent ricevuto dalla classe
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only tech-discovered intents are handled, which is what the NfcA tech list in
        // setupForegroundDispatch produces; other intents are ignored.
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            // readTag and writeTag each take the Ultralight tech from this tag object.
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            handleTag(tag);
        }
    }

    /**
     * Ascolta gli Intents per identificare i Tag NfcA
     */
    public void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        // SINGLE_TOP makes the system deliver tag intents to onNewIntent of this running instance
        // instead of starting a new copy of the activity.
        final Intent intent = new Intent(activity, activity.getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, 0);
        // One inner array means a single required tech, so any tag exposing NfcA matches; with
        // null filters the tech list is the only criterion.
        String[][] techList = new String[][]{
                new String[]{
                        NfcA.class.getName()
                }
        };
        adapter.enableForegroundDispatch(this, pendingIntent, null, techList);
    }

    /**
     * Counterpart of setupForegroundDispatch, called from onPause.
     */
    public static void stopForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        adapter.disableForegroundDispatch(activity);
    }

    /**
     * In questo metodo si verifica il corretto funzionamento della lettura/scrittura del NFC
     * @param scanning --> se "false" significa che lo scanning del NFC viene disattivato
     */
    private void setScanning(boolean scanning) {
        //Se ho ricevuto l'action type allora verifico che sia corretto altrimenti mostro una schermata di "errore"
        if (action_type != null && (action_type.equals("ACTION_TYPE_WRITE") || action_type.equals("ACTION_TYPE_READ"))) {
            //Se l'azione è di scrittura verifico se ho i dati da scrivere e se nn sono nulli proseguo
            if (action_type.equals("ACTION_TYPE_WRITE") && data_to_write == null) {
                error_tag_dialog_layout.setVisibility(View.VISIBLE);
                home_enable_nfc_button.setVisibility(View.GONE);
                home_exit_button.setVisibility(View.VISIBLE);
                error_dialog_title_textView.setText(getResources().getString(R.string.no_dat_given));
                textView_home_error.setText("");
            } else {
                //Verifico lo stato del NFC del "device"
                switch (checkNfcStatus()) {
                    //Il device NFC è perfettamente funzionante
                    case NFC_OK: {
                        // Hides any earlier error box, for example after NFC has been switched
                        // back on.
                        error_tag_dialog_layout.setVisibility(View.GONE);
                        //Aggiorno il layout trovando l'altezza della parte visibile dello schermo
                        DisplayMetrics metrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        // Half the display height in pixels. For a 1920 px display this is 960, so
                        // the dialog slides up from 960 px below its place, and slides down by the
                        // full 1920 px, out of view.
                        final int heightVisible = (metrics.heightPixels) / 2;
                        final LinearLayout scan_tag_dialog_body_layout = findViewById(R.id.scan_tag_dialog_body_layout);
                        if (scanning) {
                            if (action_type != null) {
                                switch (action_type) {
                                    case "ACTION_TYPE_READ":
                                        dialog_title_textView.setText(getResources().getString(R.string.ready_to_reading));
                                        break;
                                    case "ACTION_TYPE_WRITE":
                                        dialog_title_textView.setText(getResources().getString(R.string.ready_to_write));
                                        break;
                                }
                            }
                            scan_tag_dialog_layout.setVisibility(View.VISIBLE);
                            TranslateAnimation animation_up = new TranslateAnimation(0, 0, heightVisible, 0);
                            animation_up.setDuration(600);
                            animation_up.setAnimationListener(new Animation.AnimationListener() {
                                public void onAnimationEnd(Animation animationUp) {
                                    //  Animazione di sollevamento finita, ora imposto la destinazione di scorrimento
                                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) scan_tag_dialog_body_layout.getLayoutParams();
                                    // Setting the body's own layout params again requests a new
                                    // layout pass once the slide has ended.
                                    scan_tag_dialog_body_layout.setLayoutParams(params);
                                }

                                public void onAnimationRepeat(Animation animation) {
                                }

                                public void onAnimationStart(Animation animation) {
                                }
                            });
                            // setFillAfter keeps the body at the end position of the animation
                            // instead of letting it snap back.
                            animation_up.setFillAfter(true);
                            scan_tag_dialog_body_layout.startAnimation(animation_up);

                        } else {
                            // Moves down by the full display height, twice heightVisible, so the
                            // body is out of view before the dialog is hidden.
                            TranslateAnimation animation_down = new TranslateAnimation(0, 0, 0, heightVisible * 2);
                            animation_down.setDuration(600);
                            animation_down.setAnimationListener(new Animation.AnimationListener() {
                                public void onAnimationEnd(Animation animation) {
                                    //Animazione di abbassamento finita, ora imposto la destinazione di scorrimento
                                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) scan_tag_dialog_body_layout
                                            .getLayoutParams();
                                    scan_tag_dialog_body_layout.setLayoutParams(params);
                                    // The dialog is hidden only when the slide ends, so the 600 ms
                                    // animation stays visible.
                                    scan_tag_dialog_layout.setVisibility(View.GONE);
                                }

                                public void onAnimationRepeat(Animation animation) {
                                }

                                public void onAnimationStart(Animation animation) {
                                }
                            });
                            animation_down.setFillAfter(true);
                            scan_tag_dialog_body_layout.startAnimation(animation_down);
                        }
                        break;
                    }
                    //Il NFC non è abilitato
                    case NFC_NOT_ENABLED: {
                        error_tag_dialog_layout.setVisibility(View.VISIBLE);
                        home_enable_nfc_button.setVisibility(View.VISIBLE);
                        home_exit_button.setVisibility(View.GONE);
                        error_dialog_title_textView.setText(getResources().getString(R.string.nfc_error));
                        textView_home_error.setText(getResources().getString(R.string.nfc_is_not_enabled));
                        break;
                    }
                    //Il device nn supporta il NFC
                    case NFC_NOT_AVAILABLE: {
                        error_tag_dialog_layout.setVisibility(View.VISIBLE);
                        home_enable_nfc_button.setVisibility(View.GONE);
                        home_exit_button.setVisibility(View.VISIBLE);
                        error_dialog_title_textView.setText(getResources().getString(R.string.nfc_error));
                        textView_home_error.setText(getResources().getString(R.string.device_not_compatible_for_nfc_support));
                        break;
                    }
                    //Si è verificato un errore generico
                    case NFC_ERROR: {
                        error_tag_dialog_layout.setVisibility(View.VISIBLE);
                        home_enable_nfc_button.setVisibility(View.GONE);
                        home_exit_button.setVisibility(View.VISIBLE);
                        error_dialog_title_textView.setText(getResources().getString(R.string.nfc_error));
                        textView_home_error.setText(getResources().getString(R.string.nfc_error));
                        break;
                    }
                }
            }
        } else {
            // Reached when action_type is null, meaning the ACTION_TYPE extra was missing or was
            // not one of the two accepted values.
            error_tag_dialog_layout.setVisibility(View.VISIBLE);
            home_enable_nfc_button.setVisibility(View.GONE);
            home_exit_button.setVisibility(View.VISIBLE);
            error_dialog_title_textView.setText(getResources().getString(R.string.no_action));
            textView_home_error.setText("");
        }

    }

    /**
     * Called once per tag result. It hides the scan dialog and styles the status box at once,
     * shows the text after 600 ms to match the slide-down, and finishes 1500 ms later, about 2.1 s
     * in all. Every path returns RESULT_OK, so callers tell success from failure by STATUS, which
     * is empty on success and "ERROR" on failure.
     */
    private void showStatusDialog(int type) {
        setScanning(false);
        // Both handlers bind to the looper of the calling thread, which is the main thread when
        // the call comes from onNewIntent, so the runnables can touch views.
        final Handler handler = new Handler();
        final Handler finish_handler = new Handler();
        switch (type) {
            //Caso implementativo di LETTURA/SCRITTURA riuscita
            case SYSTEM_OK: {
                status_imageView.setBackgroundResource(R.drawable.icon_success);
                // The back button stays hidden in both outcomes, so the dialog closes only through
                // the delayed finish.
                status_back_button.setVisibility(View.GONE);
                status_dialog_box_layout.setBackgroundResource(R.drawable.radius_corner_background_green);
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (action_type != null) {
                            String status;
                            switch (action_type) {
                                case "ACTION_TYPE_WRITE":
                                    status = getResources().getString(R.string.completed);
                                    String message = getResources().getString(R.string.writing_the_tag_successfully_completed);
                                    status_title_textView.setText(status);
                                    status_message_textView.setText(message);
                                    status_dialog_layout.setVisibility(View.VISIBLE);
                                    finish_handler.postDelayed(new Runnable() {
                                        public void run() {
                                            final Intent intent = new Intent();
                                            // An empty STATUS marks success, and the write result
                                            // sends back the payload the caller supplied.
                                            intent.putExtra("STATUS", "");
                                            intent.putExtra("ACTION_TYPE", "ACTION_TYPE_WRITE");
                                            intent.putExtra("DATA_TO_WRITE", data_to_write);
                                            setResult(Activity.RESULT_OK, intent);
                                            finish();
                                        }
                                    }, 1500);
                                    break;

                                case "ACTION_TYPE_READ":
                                    status = getResources().getString(R.string.completed);
                                    message = getResources().getString(R.string.tag_reading_successfully_completed);
                                    status_title_textView.setText(status);
                                    status_message_textView.setText(message);
                                    status_dialog_layout.setVisibility(View.VISIBLE);
                                    finish_handler.postDelayed(new Runnable() {
                                        public void run() {
                                            final Intent intent = new Intent();
                                            intent.putExtra("STATUS", "");
                                            intent.putExtra("ACTION_TYPE", "ACTION_TYPE_READ");
                                            // json_tag_memory was filled by handleTag just before
                                            // this dialog was requested.
                                            intent.putExtra("DATA_READ", json_tag_memory.toString());
                                            setResult(Activity.RESULT_OK, intent);
                                            finish();
                                        }
                                    }, 1500);
                                    break;
                            }
                        }
                    }
                }, 600);
                break;
            }
            //Caso implementativo di LETTURA/SCRITTURA fallita
            case SYSTEM_ERROR: {
                status_imageView.setBackgroundResource(R.drawable.icon_error);
                status_back_button.setVisibility(View.GONE);
                status_dialog_box_layout.setBackgroundResource(R.drawable.radius_corner_background_red);
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (action_type != null) {
                            switch (action_type) {
                                case "ACTION_TYPE_WRITE": {
                                    String status = getResources().getString(R.string.error);
                                    String message = getResources().getString(R.string.error_writing_tag_the_tag_could_be_corrupt_retry_writing);
                                    status_title_textView.setText(status);
                                    status_message_textView.setText(message);
                                    status_dialog_layout.setVisibility(View.VISIBLE);
                                    finish_handler.postDelayed(new Runnable() {
                                        public void run() {
                                            final Intent intent = new Intent();
                                            intent.putExtra("STATUS", "ERROR");
                                            intent.putExtra("ACTION_TYPE", "ACTION_TYPE_WRITE");
                                            intent.putExtra("DATA_TO_WRITE", data_to_write);
                                            setResult(Activity.RESULT_OK, intent);
                                            finish();
                                        }
                                    }, 1500);
                                    break;
                                }
                                case "ACTION_TYPE_READ": {
                                    String status = getResources().getString(R.string.error);
                                    String message = getResources().getString(R.string.error_reading_tag);
                                    status_title_textView.setText(status);
                                    status_message_textView.setText(message);
                                    status_dialog_layout.setVisibility(View.VISIBLE);
                                    finish_handler.postDelayed(new Runnable() {
                                        public void run() {
                                            final Intent intent = new Intent();
                                            intent.putExtra("STATUS", "ERROR");
                                            intent.putExtra("ACTION_TYPE", "ACTION_TYPE_READ");
                                            // A failed read still includes DATA_READ, with an
                                            // empty string.
                                            intent.putExtra("DATA_READ", "");
                                            setResult(Activity.RESULT_OK, intent);
                                            finish();
                                        }
                                    }, 1500);
                                    break;
                                }
                            }
                        }
                    }
                }, 600);
                break;
            }
        }
    }

    /**
     * Controlla lo stato del NFC del dispositivo
     *
     * @return tipo di esito dello status NFC
     */
    private int checkNfcStatus() {
        // NFC_OK is the default, and it is replaced only when the manager is missing, the adapter
        // is missing or the adapter is disabled.
        int result = NFC_OK;
        NfcManager nfcManager = (NfcManager) getSystemService(NFC_SERVICE);
        if (nfcManager != null) {
            // Ottengo l'adattatore del NFC
            NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
            // Controllo se il NFC non è disponibile
            if (nfcAdapter == null) {
                result = NFC_NOT_AVAILABLE;
                // Controllo se il NFC non è attivato
            } else if (!nfcAdapter.isEnabled()) {
                result = NFC_NOT_ENABLED;
            }
        } else {
            // A missing NfcManager service counts as a generic error, separate from a device that
            // has no adapter.
            result = NFC_ERROR;
        }
        return result;
    }

    /**
     * Gestisce gli intent che riguardano i Tags NFC
     */
    private void handleTag(Tag tag) {
        HashMap<String, String> responseMessageHashMap;
        // Tags that arrive without a valid action are ignored and no dialog is shown.
        if (action_type != null) {
            switch (action_type) {
                case "ACTION_TYPE_READ":
                    try {
                        responseMessageHashMap = readTag(tag);
                        // readTag returns null on any failure; an empty map still counts as
                        // success and gives an empty JSON object.
                        if (responseMessageHashMap != null) {
                            json_tag_memory = new JSONObject();
                            // Each decoded record becomes one string property, for example
                            // {"detachment_number":"123"}.
                            for (Map.Entry<String, String> entry : responseMessageHashMap.entrySet()) {
                                json_tag_memory.put(entry.getKey(), entry.getValue());
                            }
                            showStatusDialog(SYSTEM_OK);
                        } else {
                            showStatusDialog(SYSTEM_ERROR);
                        }
                    }catch (JSONException e) {
                        showStatusDialog(SYSTEM_ERROR);
                    }
                    break;
                case "ACTION_TYPE_WRITE":
                    // Without a payload, setScanning has already shown an error screen, and tags
                    // are ignored here.
                    if (data_to_write != null) {
                        try {
                            JSONObject new_child_json = new JSONObject(data_to_write);
                            Iterator<String> keys = new_child_json.keys();
                            HashMap<String, String> writeDataMap = new HashMap<>();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                // Only the detachment_number key is kept and other keys are
                                // dropped: {"detachment_number":"123","x":1} becomes a one-entry
                                // map, and JSON without that key ends in SYSTEM_ERROR below.
                                switch (key) {
                                    case "detachment_number":
                                        writeDataMap.put(key, new_child_json.getString(key));
                                        break;
                                }
                            }
                            if (!writeDataMap.isEmpty()) {
                                if (writeTag(tag, writeDataMap) == SYSTEM_OK) {
                                    showStatusDialog(SYSTEM_OK);
                                } else {
                                    showStatusDialog(SYSTEM_ERROR);
                                }
                            } else {
                                showStatusDialog(SYSTEM_ERROR);
                            }
                        } catch (JSONException e) {
                            //Errore nella decodifica del codice da scrivere dentro il tag
                            showStatusDialog(SYSTEM_ERROR);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Gestisce la scrittura sul tag NFC
     *
     * @param tag       --> rappresenta l'intero device NFC (non il tag)
     * @param writeData --> dato da scrivere dentro il tag
     * @return --> SYSTEM_ERROR se l'operazione di scrittura ha riscontrato uno o più errori
     */
    private int writeTag(Tag tag, HashMap<String, String> writeData) {
        // Starts as success and switches to SYSTEM_ERROR on any exception, or when the tech or the
        // data map is missing.
        int nfc_status = SYSTEM_OK;
        // Gives null when the tag does not support the MIFARE Ultralight tech, which leads to
        // SYSTEM_ERROR.
        MifareUltralight mifareUlTag = MifareUltralight.get(tag);
        //Controllo l'esistenza del device NFC
        if (mifareUlTag != null && writeData != null && !writeData.isEmpty()) {
            try {
                // Calcolo la dimensione del campo dati
                int counter = 0;
                for (Map.Entry<String, String> entry : writeData.entrySet()) {
                    switch (entry.getKey()) {
                        case "detachment_number":
                            counter++;
                            counter++;
                            counter += entry.getValue().getBytes().length;
                            break;
                    }
                }
                byte[] writeData_data_field = new byte[counter];
                int data_index = 0;
                for (Map.Entry<String, String> entry : writeData.entrySet()) {
                    // The record type is 1 for detachment_number, the value that readTag matches
                    // in the record's first byte; a key with type 0 writes nothing.
                    int bit_counter = 0;
                    switch (entry.getKey()) {
                        case "detachment_number":
                            bit_counter++;
                            break;
                    }
                    // controllo il tipo di tag attribuendogli il numero di bit
                    if (bit_counter > 0) {
                        byte[] byte_data = entry.getValue().getBytes();
                        //scrivo sul byte alla posizione data_index
                        writeData_data_field[data_index] = (byte) bit_counter;  //primo byte che associa il tipo di TAG
                        data_index++;
                        writeData_data_field[data_index] = (byte) byte_data.length; // secondo byte che associa la lunghezza del dato
                        data_index++;
                        // For "123" the field becomes 1, 3 and then the three characters, and
                        // data_index moves on to 5.
                        System.arraycopy(byte_data, 0, writeData_data_field, data_index, byte_data.length);
                        data_index = data_index + byte_data.length;
                    }
                }

                // The key depends on this tag's UID, and readTag derives the same key from the
                // same UID, so the data can be read back only from the tag it was written to.
                byte[] UID = tag.getId();
                String UIDString = Utils.bytesToHex(UID);
                //prendo il UIDString e lo passo come parametro per generare una chiave di cifratura

                //Cifro il campo dati e lo faccio precedere dal byte 0x01 e dalla sua lunghezza
                writeData_data_field = encrypt(writeData_data_field, UIDString.getBytes());
                // Encryption pads the field to a multiple of 16 bytes, so the 5-byte example
                // becomes 16 bytes and this buffer 18. Byte 0 is 0x01 and byte 1 is the cipher
                // length, which readTag uses to size its read.
                byte[] data_writing = new byte[writeData_data_field.length + 2];
                data_writing[0] = 0x01;
                data_writing[1] = (byte) writeData_data_field.length;
                System.arraycopy(writeData_data_field, 0, data_writing, 2, writeData_data_field.length);

                // connect must come before any transceive or page write; the finally block closes
                // the connection on every path.
                mifareUlTag.connect();
                //Legge una pagina di configurazione e la reimposta se il quarto byte è nullo
                byte[] config_page = mifareUlTag.transceive(new byte[]{(byte) 0x30, (byte) 0x29});
                // Command 0x30 is the Type 2 READ, which returns 16 bytes from four pages starting
                // at the given page, and only the first four bytes belong to page 0x29. When its
                // fourth byte is 0x00, the 0xA2 WRITE command rewrites the page with its first
                // three bytes kept and 0xFF as the fourth.
                if (config_page != null && config_page.length >= 16) {
                    if (config_page[3] == (byte) 0x00) {
                        mifareUlTag.transceive(new byte[]{(byte) 0xA2, (byte) 0x29, config_page[0], config_page[1], config_page[2], (byte) 0xFF});
                    }
                }

                //Scrivo il tag con i dati salvati nella variabile data_writing a partire dalla pagina 4
                int loop = data_writing.length / 4;
                // loop is data_writing.length / 4, and the loop runs up to it inclusive. 18 bytes
                // give loop 4 and five pages, 4 to 8, the last holding 2 bytes and 2 zeros; since
                // the length is 2 plus a multiple of 16, the last page is always partly filled.
                for (int i = 0; i <= loop; i++) {
                    byte[] code = new byte[4];
                    int offset = 4 * i;
                    int length = Math.min(4, data_writing.length - offset);
                    System.arraycopy(data_writing, offset, code, 0, length);
                    // Data starts at page 4, the page readTag reads first.
                    mifareUlTag.writePage(i + 4, code);
                }

                //Imposta la pagina 29h
                byte[] cus_page = mifareUlTag.transceive(new byte[]{(byte) 0x30, (byte) 0x29});
                // Page 0x29 is read again after the data pages and rewritten with its second and
                // fourth bytes set to 0x00 and the others kept, so the data write falls between
                // the two changes to this page.
                if (cus_page != null && cus_page.length >= 16) {
                    byte[] set_custom_page = new byte[]{(byte) 0xA2, (byte) 0x29, cus_page[0], (byte) 0x00, cus_page[2], (byte) 0x00};
                    mifareUlTag.transceive(set_custom_page);
                }

                //Imposta la pagina 2Ah con il primo byte a 0
                byte[] page2A = mifareUlTag.transceive(new byte[]{(byte) 0x30, (byte) 0x2A});
                if (page2A != null && page2A.length >= 16) {
                    // Page 0x2A keeps its last three bytes and gets 0x00 as its first.
                    byte[] set_page2A = new byte[]{(byte) 0xA2, (byte) 0x2A, (byte) 0x00, page2A[1], page2A[2], page2A[3]};
                    mifareUlTag.transceive(set_page2A);
                }

                // Pages 0x2B and 0x2C are set to fixed four-byte values whatever they held before.
                mifareUlTag.transceive(new byte[]{(byte) 0xA2, (byte) 0x2B, (byte) 0x43, (byte) 0x4E, (byte) 0x46, (byte) 0x43});
                mifareUlTag.transceive(new byte[]{(byte) 0xA2, (byte) 0x2C, (byte) 0x4F, (byte) 0x4B, (byte) 0x00, (byte) 0x00});
            } catch (Exception e) {
                // Any failure, including a tag lost in the middle of the write, gives
                // SYSTEM_ERROR, but pages written before the failure stay written.
                nfc_status = SYSTEM_ERROR;
            } finally {
                try {
                    // Errors on close are ignored so they cannot change the result already
                    // decided.
                    mifareUlTag.close();
                } catch (IOException ignored) {
                }
            }
        } else {
            nfc_status = SYSTEM_ERROR;
        }
        return nfc_status;
    }

    /**
     * Gestisce la lettura del tag NFC (NFC forum type 2 ou Mifare UltraLight)
     *
     * @param tag --> rappresenta l'intero device NFC (non il tag)
     * @return hashmap dei dati letti nel tipo "key - value" (se nulla si è verificato un errore)
     */
    private HashMap<String, String> readTag(Tag tag) {
        // null tells handleTag the read failed; the map is created only when the Ultralight tech
        // is present.
        HashMap<String, String> result = null;
        MifareUltralight mifareUlTag = MifareUltralight.get(tag);
        //Controllo l'esistenza del device NFC
        if (mifareUlTag != null) {
            result = new HashMap<>();
            try {
                mifareUlTag.connect();
                // readPages(4) returns 16 bytes starting at page 4. Index 1 is the cipher length
                // written by writeTag, and adding 2 covers the header, so a length byte of 16
                // gives 18.
                int payloadLength = mifareUlTag.readPages(4)[1] + 2;
                //leggo i dati dentro al tag, 16 byte (4 pagine) alla volta
                byte[] payload = new byte[payloadLength];
                int page = 0;
                // Each pass copies up to 16 bytes, four pages: offset 0 reads page 4, offset 16
                // reads page 8. With 18 bytes the first pass copies 16 and the second copies 2,
                // and the loop stops when 4 * page reaches 32.
                while (4 * page < payload.length) {
                    int offset = 4 * page;
                    page += 4;
                    byte[] payloadchunk = mifareUlTag.readPages(page);
                    int length = Math.min(16, payload.length - offset);
                    System.arraycopy(payloadchunk, 0, payload, offset, length);
                }
                //rimuovo i primi due byte di 'payload'
                byte[] readingData = new byte[payload.length - 2];
                // Drops the 0x01 marker and the length byte, leaving only the ciphertext.
                System.arraycopy(payload, 2, readingData, 0, readingData.length);
                //decifro il dati contenuti nel tag

                byte[] UID = tag.getId();
                String UIDString = Utils.bytesToHex(UID);  //prendo l'UID e lo passo come parametro per generare la chiave di cifratura
                // A tag written under a different key fails here; decrypt then returns null, the
                // length check below throws, and the catch turns that into a null result.
                readingData = decrypt(readingData, UIDString.getBytes());

                if (readingData.length > 0) {
                    // The plaintext is a run of records: a type byte, a length byte and the value.
                    // Decrypting 1, 3, "123" stores detachment_number = "123"; copyOfRange from
                    // index 5 then leaves an empty array, and the loop ends.
                    while (readingData.length > 0) {
                        //parsifico e interpreto i dati decifrati
                        int readingData_NTLV = readingData[1];    // secondo byte che associa la lunghezza del dato
                        // A negative length stops parsing and keeps the records read so far.
                        if (readingData_NTLV >= 0) {
                            byte[] readingData_byte_data = new byte[readingData_NTLV];
                            // Records of an unknown type are not stored; the copy below skips them
                            // by their length.
                            switch (readingData[0]) {
                                case 1:
                                    //Prendo il body del dato contenuto dentro al tag, considerando ancora il Payload Type
                                    System.arraycopy(readingData, 2, readingData_byte_data, 0, readingData_NTLV);
                                    // The value is decoded with the platform default charset, the
                                    // one writeTag used to encode it.
                                    String detachment_number = new String(readingData_byte_data);
                                    result.put("detachment_number", detachment_number);
                                    break;
                                default:
                            }
                            readingData = Arrays.copyOfRange(readingData, 2 + readingData_NTLV, readingData.length);
                        } else {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Any I/O, decryption, parsing or index error throws away the partial map and
                // reports failure.
                result = null;
            } finally {
                try {
                    mifareUlTag.close();
                } catch (IOException ignored) {
                }
            }
        }
        return result;
    }

    /**
     * metodo per criptografare una stringa
     *
     * @param input  --> dato da criptografare
     * @param rawKey --> chiave utilzziata per la cifratura
     * @return --> byte[] criptografato
     */
    private byte[] encrypt(byte[] input, byte[] rawKey) {
        // Starts as an empty array, which is what comes back if any of the listed exceptions
        // occurs.
        byte[] encrypted = new byte[0];
        // The UID text goes through generateKey, and the lowercased Utils.bytesToHex text of the
        // resulting digest, as bytes, becomes the AES key. decrypt derives it the same way, so a
        // change on either side makes tags already written unreadable.
        byte[] byte_rawKey = generateKey(new String(rawKey));
        byte_rawKey = Utils.bytesToHex(byte_rawKey).toLowerCase().getBytes();
        try {
            String initial_vector = "Cr1pt0NfcV3ct0r!";
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec key_Spec = new SecretKeySpec(byte_rawKey, "AES");
            // The IV is the first block-size bytes of a fixed string, the same one decrypt uses,
            // and the two must stay equal.
            IvParameterSpec iv = new IvParameterSpec(initial_vector.getBytes(), 0, cipher.getBlockSize());
            cipher.init(Cipher.ENCRYPT_MODE, key_Spec, iv);
            encrypted = cipher.doFinal(input);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
        }
        return encrypted;
    }

    /**
     * metodo per decriptografare una stringa
     *
     * @param input  --> dato da decifrare
     * @param rawKey --> chiave utilzziata per la decifratura
     * @return --> byte[] decifrato
     */
    public byte[] decrypt(byte[] input, byte[] rawKey) {
        // Mirrors encrypt with the same key derivation and IV; the result stays null when any
        // listed exception occurs, including the padding error that a wrong key usually causes.
        byte[] byte_rawKey = generateKey(new String(rawKey));
        byte_rawKey = Utils.bytesToHex(byte_rawKey).toLowerCase().getBytes();
        byte[] decrypted = null;
        try {
            String initial_vector = "Cr1pt0NfcV3ct0r!";
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec key_Spec = new SecretKeySpec(byte_rawKey, "AES");
            IvParameterSpec iv = new IvParameterSpec(initial_vector.getBytes(), 0, cipher.getBlockSize());
            cipher.init(Cipher.DECRYPT_MODE, key_Spec, iv);
            decrypted = cipher.doFinal(input);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return decrypted;
    }

    /**
     * metodo per generare una chiave univoca tramite un UID (Unique IDentifier)
     *
     * @param UID --> usato come base per risalire alla chiave
     * @return --> digest dell'UID cifrato
     */
    private byte[] generateKey(final String UID) {
        // Stays empty unless the encryption and digest steps below both succeed.
        byte[] cipher_byte = new byte[0];    //byte da restituire
        final byte[] key_iv_bytes = "t0rB3r1aCrypt0Kv".getBytes();
        String digest_algorithm = "MD5";
        //rimuovo le cifre pari dall'UID
        String UID_to_Cipher = UID.toLowerCase().replace("0", "");
        UID_to_Cipher = UID_to_Cipher.replace("2", "");
        UID_to_Cipher = UID_to_Cipher.replace("4", "");
        UID_to_Cipher = UID_to_Cipher.replace("6", "");
        UID_to_Cipher = UID_to_Cipher.replace("8", "");
        try {
            // The reduced text is AES/CBC-encrypted with a fixed key whose leading block-size
            // bytes also serve as the IV, and the ciphertext is hashed with MD5 into a 16-byte
            // digest.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec key = new SecretKeySpec(key_iv_bytes, "AES");
            IvParameterSpec iv = new IvParameterSpec(key_iv_bytes, 0, cipher.getBlockSize());
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            byte[] cipher_UID = cipher.doFinal(UID_to_Cipher.getBytes());
            MessageDigest digest = MessageDigest.getInstance(digest_algorithm);
            digest.update(cipher_UID);
            cipher_byte = digest.digest();
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
        }
        return cipher_byte;
    }

    @Override
    public void onClick(View view) {
        // Cancel, back and exit all end the activity with STATUS "ERROR" and the current
        // action_type, which may be null; RESULT_OK is used here too, so only STATUS signals the
        // failure.
        switch (view.getId()) {
            case R.id.cancel_scan_tag_dialog_button: {
                final Intent intent = new Intent();
                intent.putExtra("STATUS", "ERROR");
                intent.putExtra("ACTION_TYPE", action_type);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            }
            case R.id.status_back_button: {
                final Intent intent = new Intent();
                intent.putExtra("STATUS", "ERROR");
                intent.putExtra("ACTION_TYPE", action_type);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            }
            case R.id.home_enable_nfc_button:
                // Opens the system NFC settings while this activity stays open underneath.
                Intent intent = new Intent(android.provider.Settings.ACTION_NFC_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case R.id.home_exit_button: {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("STATUS", "ERROR");
                returnIntent.putExtra("ACTION_TYPE", action_type);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
                break;
            }
        }
    }
}
