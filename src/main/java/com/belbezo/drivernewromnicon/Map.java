/*
 * Runs the driver's main map screen. It shows an offline map tile view that follows GPS positions,
 * and a polling loop reports status, position and speed to one of two server links. The loop turns
 * each reply into order cards, event markers and blocking dialogs, and push broadcasts trigger
 * fetches of messages and special orders. Timers drive the work: one calls GetMySignal and
 * GetRequests every TimeForRequests ms, one checks the link every minute, and one polls driver
 * status every 30 s. Every server call goes through MapWebService, whose callback switches on the
 * tag given to execute and passes the reply text to the matching Show or Set method on the UI
 * thread. State is shared through the USER preferences (status code, SOS flag, link choice,
 * feature flags) and through static fields that other screens read.
 */
package com.belbezo.drivernewromnicon;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mapsforge.core.graphics.Filter;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.rotation.RotateView;
import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.IMapViewPosition;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

/**
 * The activity is also the GPS LocationListener for its own updates; most state lives in fields
 * because timers, the receiver and web callbacks all read and write it.
 */
public class Map extends Activity implements LocationListener {

    /**
     * Request codes for the overlay-permission settings screen: 2084 comes from onResume and leads
     * only to initializeView, 2085 comes from the taximeter button and also reveals the floating
     * view on return.
     */
    private static final int CODE_DRAW_OVER_OTHER_APP_PERMISSION = 2084;
    private static final int CODE_DRAW_OVER_OTHER_APP_PERMISSION1 = 2085;
    /**
     * Static so ShowCommand can place this same MapView in its own RotateView; onResume removes it
     * from there and adds it back here.
     */
    public static MapView mMap;
    /**
     * Gates for station and SOS order fetches. They are cleared when a fetch is sent and set again
     * on onCreate, onResume, the matching reply or any web error, so only one fetch of each kind
     * is in flight.
     */
    private static boolean myReceivedStatie = true;
    private static boolean myReceivedSOS = true;
    /**
     * True while the no-network dialog is up, so ShowNetError1, HideNetError1 and ShowRequests
     * dismiss it only when it is showing.
     */
    private static boolean dialog_showerror = true;
    /**
     * Lets the map-load error dialog in initMap appear only once per onCreate.
     */
    private static boolean isfirst = true;
    public static RotateView myRotateView;
    public static boolean isInitialised = false;
    /**
     * Static so a new activity instance cancels the previous instance's timers in initRequests and
     * initLinkCeck before starting its own.
     */
    private static Timer TimerRequests, TimerLinkCeck;
    private Timer driverStatusTimer;
    /**
     * Large-text flag: true when the c_rezolutie preference is missing or equals 1.
     */
    static boolean c_rezolutie;
    /**
     * Latest GPS position, set in onLocationChanged and read by GetRequests, the alarm button and
     * order acceptance.
     */
    public static Location current_location;
    public static View containerSOS;
    /**
     * Set when a new FCM token is stored; GetRequests resends the token on every tick until a
     * refreshedTokenMAP reply clears it.
     */
    public static boolean tokenChanged;
    public static long lastRunMesaj;
    public static Intent myService;
    /**
     * Timestamps for the once-a-minute memory release in onLocationChanged and the five-minute
     * cache wipe in GetRequests.
     */
    private static long myClearMem, myClearCache;
    /**
     * Last time GetMySignal refreshed the network label; it limits the refresh to once per 10 s.
     */
    static long myGetSignal;
    /**
     * myReceived means the previous getRequests reply arrived and allows the next send.
     * myNetRestart allows one no-network dialog until hideneterror resets it.
     */
    private static boolean myNetRestart = true, myReceived = true;
    /**
     * mySendTime is the time of the last send made after a reply arrived and drives the 60 s
     * no-network check. mySendTime1 is the time of any send and drives the 15 s resend.
     * mySendTimeFBCM spaces token fetches 3 minutes apart.
     */
    private static long mySendTime, mySendTime1, mySendTimeFBCM;
    private static Dialog dialog_neterr;
    public static ScrollView containerScroll;
    public static LinearLayout containerComenzi;
    static TextView myIndicativ;
    public static ScrollView containerEventScroll;
    public static LinearLayout containerEvent;
    /**
     * Static list of event objects whose markers receive the current bearing in onLocationChanged.
     */
    public static ArrayList<Eveniment> evenimente;
    TileCache tileCache;
    TileRendererLayer tileRendererLayer;
    /**
     * Set by the new_command broadcast, so the next GetRequests skips the reply gate and uses
     * action get_requests instead of send_status.
     */
    private boolean newCommand = false;
    /**
     * Time of the last GPS position; GetRequests turns the call sign red when it is older than 30
     * s.
     */
    private long lastPositionTime = 0;
    private boolean mapOK = false;
    /**
     * Zoom used for the next map animation; 0 means not chosen yet, and it becomes 17.
     */
    public float cameraZoom = 0;
    /**
     * Screen height cached on the first location update; while it is 0, onLocationChanged lays out
     * the map offset and car icon once.
     */
    int myOffset = 0;
    /**
     * getMessageEnabled is false while paused, which stops map recentering, dispatch message
     * fetches and the no-network check. enableGetCommand is false while an order screen, map
     * download or card payment is open, so no new order cards are built meanwhile.
     */
    private Boolean getMessageEnabled = true, GpsEnabled = false, enableGetCommand = true;
    /**
     * Period in ms of the request timer started in initRequests.
     */
    private int TimeForRequests = 5000;
    /**
     * Record which layout the shared blocked dialog currently holds, so SetDriverStatus can swap
     * one window for the other.
     */
    private boolean isOutOfWork = false, isBlocat = false;
    Double current_Latitude, current_Longitude;
    /**
     * The old_* fields hold the last values the server confirmed. The matching old_*_i fields are
     * staged in GetRequests before a send and copied over in ShowRequests when the reply parses.
     */
    Double old_Latitude = 0., old_Longitude = 0.;
    boolean old_receiveron = true;
    int old_Status = 0;
    long old_Date = 0;
    Double old_Latitude_i = 0., old_Longitude_i = 0.;
    /**
     * Map heading, taken from a location update only above 10 km/h, so a slow or stopped car keeps
     * its last heading.
     */
    float myBearing = 0;
    boolean old_receiveron_i = true;
    int old_Status_i = 0;
    long old_Date_i = 0;
    private Context mContext = null;
    AlertDialog mesError999;
    AlertDialog.Builder mesErrorB999;
    AlertDialog mesError997;
    AlertDialog.Builder mesErrorB997;
    private Dialog dialog_blocat_window;
    Button myButtonSearch;
    Button myButtonStatus;
    ImageButton myButtonTaximetru;
    ImageView myCar;
    String myDeviceId;
    String myDispatchMessage;
    private String myID;
    protected ArrayList<Comanda> comenzi;
    private TimerTask TimerTaskRequests;
    private TimerTask TimerTaskLinkCeck;
    private Handler mHandler = new Handler();
    private Handler mHandler1 = new Handler();
    private Handler mHandler2 = new Handler();
    private Handler handleNetErr = new Handler();
    private LocationManager locationManager = null;
    private TelephonyManager mManager;
    private int signalLevel = 0;
    /**
     * Speed in km/h computed in onLocationChanged and sent with each status.
     */
    double myspeed = 10;
    /**
     * Bonus from the last reply; its sign picks the car icon and the badge colour.
     */
    int myIntBonus = 0;
    MediaPlayer varShowMessageFromDispatch = null;
    /**
     * id_comanda is the order shown by the last-command dialog; oldIdComanda is the last order
     * rated, and it is used to hide the rating button for that order.
     */
    private int id_comanda = 0;
    private int oldIdComanda = 0;
    MediaPlayer varmyNotification = null;
    MediaPlayer varMakeSound = null;
    /**
     * True from onCreate until the first requestPermission999 call, so the first onStart prompts
     * for location and later starts only re-register if permission is already granted.
     */
    boolean firstInitlocation = false;
    /**
     * Time of the previous location update in ms, the base for the speed calculation; it is 0
     * until the first update.
     */
    long myOldLocation = 0;

    /**
     * Runs one GetRequests at once; the call still passes through the send gate inside
     * GetRequests.
     */
    private Runnable initNewRequests = () -> {
        GetRequests();
    };
    /**
     * Restarts the main polling timer. It cancels any earlier static timer so two never run
     * together, then runs GetMySignal and GetRequests every TimeForRequests ms, starting
     * immediately.
     */
    private Runnable initRequests = () -> {
        if (TimerRequests != null) {
            try {
                TimerRequests.cancel();
            } catch (Exception ignored) {
            }
        }
        TimerTaskRequests = new TimerTask() {

            @Override
            public void run() {
                // The TimerTask runs on the timer thread, and both calls touch views, so they are
                // posted to the UI thread.
                runOnUiThread(() -> {
                    GetMySignal();
                    GetRequests();
                });
            }
        };
        TimerRequests = new Timer();
        TimerRequests.schedule(TimerTaskRequests, 0, TimeForRequests);
    };
    /**
     * Restarts the once-a-minute check_link call. It always targets the preferred link stored in
     * linknumber, not the currentlinknumber used by the other calls, so the check can tell when
     * the preferred server answers again.
     */
    private Runnable initLinkCeck = () -> {
        try {
            if (TimerLinkCeck != null) {
                TimerLinkCeck.cancel();
            }
        } catch (Exception ignored) {
        }
        TimerTaskLinkCeck = new TimerTask() {

            @Override
            public void run() {
                List<Pair<String, String>> params = new ArrayList<>();
                params.add(new Pair<>("action", "check_link_new"));
                params.add(new Pair<>("imei", myDeviceId));
                String mylinknumber = getSharedPreferences("USER",
                        MODE_PRIVATE).getString("linknumber", "1");
                // A link value of 1 selects WEB_URL1; any other value selects WEB_URL2.
                new MapWebService().execute(Objects.requireNonNull(mylinknumber).equalsIgnoreCase("1") ? getString(R.string.WEB_URL1) : getString(R.string.WEB_URL2),
                        "check_link", params, Map.this);
            }
        };
        TimerLinkCeck = new Timer();
        TimerLinkCeck.schedule(TimerTaskLinkCeck, 0, 60000L);
    };
    /**
     * Posted 4 s after the no-network dialog appears. It reopens the send gate, allows another
     * dialog later, restarts the 60 s window from now and hides the dialog.
     */
    private Runnable hideneterror = () -> {
        myReceived = true;
        myNetRestart = true;
        mySendTime = System.currentTimeMillis();
        HideNetError1();
    };

    /**
     * Keeps signalLevel at 0 to 4 bars for the mobile-network label built in GetMySignal.
     */
    final PhoneStateListener mListener = new PhoneStateListener() {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            try {
                super.onSignalStrengthsChanged(signalStrength);
            } catch (Exception ignored) {
            }
            try {
                // From API 23 the platform level is used directly. Older versions map the GSM ASU
                // value by hand: 99 or 2 and below gives 0, 3-4 gives 1, 5-7 gives 2, 8-11 gives
                // 3, and 12 or more gives 4, so ASU 9 shows 3 bars.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    signalLevel = signalStrength.getLevel();
                else {
                    int v = signalStrength.getGsmSignalStrength();
                    if ((v <= 2) || (v == 99)) {
                        signalLevel = 0;
                    } else if (v >= 12) {
                        signalLevel = 4;
                    } else if (v >= 8) {
                        signalLevel = 3;
                    } else if (v >= 5) {
                        signalLevel = 2;
                    } else {
                        signalLevel = 1;
                    }
                }
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Receives the com.devpw.MAP broadcasts registered in onCreate and routes on the mesaj extra.
     * new_message fetches dispatch messages, new_command forces an order poll, and new_stcommand
     * and new_SOScommand fetch a station or SOS order; an unknown or absent value does nothing.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            try {
                String mesaj = intent.getStringExtra("mesaj");
                if (mesaj != null) {
                    if (mesaj.equalsIgnoreCase("new_message"))
                        GetMessagesFromDispatch();
                }
                if (mesaj != null) {
                    if (mesaj.equalsIgnoreCase("new_command")) {
                        // Set before the call so GetRequests bypasses the reply gate and asks for
                        // orders.
                        newCommand = true;
                        GetRequests();
                    }
                }

                if (mesaj != null) {
                    if (mesaj.equalsIgnoreCase("new_stcommand")) {
                        GetCmdStatie();
                    }
                }
                if (mesaj != null) {
                    if (mesaj.equalsIgnoreCase("new_SOScommand")) {
                        GetSosCommand();
                    }
                }

            } catch (Exception ignored) {
            }


        }
    };

    /**
     * Back is overridden with nothing, so the screen is left only through menu actions or finish
     * calls.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Finishes the other screens through their static myinstance fields, on a background thread.
     * Each finish has its own catch, so a screen that was never opened does not stop the rest.
     */
    private void StopActivity() {
        new Thread() {
            @Override
            public void run() {
                try {
                    Documente.myinstance.finish();
                } catch (Exception ignored) {
                }
                try {
                    ComenziVechi.myinstance.finish();
                } catch (Exception ignored) {
                }
                try {
                    IstoricMesaje.myinstance.finish();
                } catch (Exception ignored) {
                }
                try {
                    Setari.myinstance.finish();
                } catch (Exception ignored) {
                }
                try {
                    Statii.myinstance.finish();
                } catch (Exception ignored) {
                }
                try {
                    ToateComenzile.myinstance.finish();
                } catch (Exception ignored) {
                }
                try {
                    ReportAProblem.myinstance.finish();
                } catch (Exception ignored) {
                }
            }
        }.start();
    }

    /**
     * Teardown releases the map and the graphics cache first, then the driver-status timer, GPS
     * updates, the signal listener and the broadcast receiver. The static request and link timers
     * are left to the next instance's initRequests and initLinkCeck, which cancel them.
     */
    @Override
    protected void onDestroy() {
        // Clear the resources allocated by the map renderer
        try {
            mMap.destroyAll();
        } catch (Exception ignored) {
        }
        AndroidGraphicFactory.clearResourceMemoryCache();
        try {
            driverStatusTimer.cancel();
        } catch (Exception ignored) {
        }
        if (locationManager != null)
            locationManager.removeUpdates(this);
        mManager.listen(mListener, PhoneStateListener.LISTEN_NONE);
        try {
            unregisterReceiver(receiver);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    /**
     * Binds the call-sign view and resets SOS to 0 on every creation. It then wires the call sign
     * and the SOS banner so the SOS preference, the call-sign colour and the banner visibility
     * always change together.
     */
    void myInitIndicativ() {
        myIndicativ = findViewById(R.id.indicativ);
        myIndicativ.setSoundEffectsEnabled(false);
        SavePreferences("SOS", 0);
        myIndicativ.setBackgroundColor(Color.WHITE);
        // A double tap on the call sign toggles SOS mode; a single tap only turns it off.
        myIndicativ.setOnClickListener(new View.OnClickListener() {
            // Counts taps within one second; the delayed reset posted after the first tap is what
            // limits a double tap to that window.
            int clickNumber = 0;

            @Override
            public void onClick(View v) {
                int sosStatus = getSharedPreferences("USER",
                        MODE_PRIVATE).getInt("SOS", 0);
                clickNumber++;
                // On the first tap, SOS is cleared at once if it is on and the count resets;
                // otherwise the count is kept for 1 s. Example: taps at 0 ms and 400 ms reach 2
                // and turn SOS on, while a second tap at 1200 ms finds the count already reset and
                // starts over.
                if (clickNumber == 1) {
                    if (sosStatus == 1) {
                        clickNumber = 0;
                        SavePreferences("SOS", 0);
                        myIndicativ.setBackgroundColor(Color.WHITE);
                        containerSOS.setVisibility(View.GONE);
                    } else {
                        (new Handler()).postDelayed(() -> clickNumber = 0, 1000);
                    }
                } else {
                    if (clickNumber == 2) {
                        clickNumber = 0;
                        if (sosStatus == 0) {
                            SavePreferences("SOS", 1);
                            myIndicativ.setBackgroundColor(Color.rgb(179, 40, 224));
                            containerSOS.setVisibility(View.VISIBLE);
                        } else {
                            SavePreferences("SOS", 0);
                            myIndicativ.setBackgroundColor(Color.WHITE);
                            containerSOS.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
        // Tapping the banner flips the same preference; while SOS is 1, this clears it and hides
        // the banner.
        containerSOS.setOnClickListener(v -> {
            int sosStatus = getSharedPreferences("USER",
                    MODE_PRIVATE).getInt("SOS", 0);
            if (sosStatus == 0) {
                SavePreferences("SOS", 1);
                myIndicativ.setBackgroundColor(Color.rgb(179, 40, 224));
                containerSOS.setVisibility(View.VISIBLE);
            } else {
                SavePreferences("SOS", 0);
                myIndicativ.setBackgroundColor(Color.WHITE);
                containerSOS.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Asks FCM for the current token. On success it stores the token as fbcmID and sets
     * tokenChanged so GetRequests posts it to the server; a failure leaves the stored token and
     * the flag unchanged.
     */
    protected void myGetToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        return;
                    }
                    if (task.getResult() != null) {
                        // Get new FCM registration token
                        String token = task.getResult();

                        SharedPreferences sharedpreferences = getSharedPreferences("USER", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putString("fbcmID", token);
                        editor.apply();
                        tokenChanged = true;
                    }
                });
    }

    /**
     * Resets the static flags, builds the permission retry dialogs, lays out the map and controls,
     * starts the timers, then shows stored warnings about expired documents and money to collect.
     * Any failure while building the layout finishes the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        tokenChanged = true;
        myReceivedStatie = true;
        myReceivedSOS = true;
        myReceived = true;
        isfirst = true;
        isInitialised = false;
        super.onCreate(savedInstanceState);
        comenzi = new ArrayList<>();
        evenimente = new ArrayList<>();
        SharedPreferences sharedpreferences = getSharedPreferences("USER", MODE_PRIVATE);
        myDeviceId = sharedpreferences.getString("VirtualImei", "0");
        mContext = getApplicationContext();

        // The mapsforge graphics factory must exist before the MapView and the tile layer are
        // created below.
        AndroidGraphicFactory.createInstance(getApplication());

        // Listens for the com.devpw.MAP broadcast handled by receiver; onDestroy unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.devpw.MAP");
        registerReceiver(receiver, filter);

        // A missing preference counts as large text.
        c_rezolutie = (LoadPreferences("c_rezolutie") == null)
                || LoadPreferences("c_rezolutie").equalsIgnoreCase("1");

        // Retry dialogs for a refused fine-location permission. The 999 dialog calls
        // requestPermission999 again for this screen's GPS updates, and the 997 dialog calls
        // requestPermision997 for the background service. They are only built here and are shown
        // from onRequestPermissionsResult.
        try {
            mesErrorB999 = new AlertDialog.Builder(this);
            mesErrorB999.setTitle("ATENTIE!!!");
            mesErrorB999.setMessage("Nu ati acordat permisiunea de localizare precisa!\nReincercati?");
            mesErrorB999.setCancelable(false);
            mesErrorB999.setPositiveButton(
                    getResources().getString(R.string.Da),
                    (dialog, id) -> {
                        dialog.cancel();
                        requestPermission999();
                    });
            mesErrorB999.setNegativeButton(
                    getResources().getString(R.string.Nu),
                    (dialog, id) -> dialog.cancel());
            mesErrorB997 = new AlertDialog.Builder(this);
            mesErrorB997.setTitle("ATENTIE!!!");
            mesErrorB997.setMessage("Nu ati acordat permisiunea de localizare precisa!\nReincercati?");
            mesErrorB997.setCancelable(false);
            mesErrorB997.setPositiveButton(
                    getResources().getString(R.string.Da),
                    (dialog, id) -> {
                        dialog.cancel();
                        requestPermision997();
                    });
            mesErrorB997.setNegativeButton(
                    getResources().getString(R.string.Nu),
                    (dialog, id) -> dialog.cancel());
        } catch (Exception ignored) {
        }

        try {
            setContentView(R.layout.activity_map_v2);
            setMapFonts();
            myCar = findViewById(R.id.imageView2);
            containerSOS = findViewById(R.id.relativeLayoutSOS);
            myInitIndicativ();
            containerComenzi = findViewById(R.id.containerComenzi);
            containerScroll = findViewById(R.id.containerScroll);
            containerEvent = findViewById(R.id.containerEvent);
            containerEventScroll = findViewById(R.id.eventScroll);
            myRotateView = findViewById(R.id.rotateView);
            myRotateView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            TextView indicativ = findViewById(R.id.indicativ);
            indicativ.setText(LoadPreferences("indicativ"));
            // One translucent dialog is reused for both the blocked and the out-of-work windows.
            // It cannot be cancelled, so only SetDriverStatus, UpdateTimeBlocat or
            // HideBlocatWindow closes it.
            dialog_blocat_window = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
            dialog_blocat_window.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog_blocat_window.setCancelable(false);
            mMap = new MapView(getApplicationContext());
            myRotateView.addView(mMap);
            // With an overdraw factor of 1.0 the frame buffer matches the view size; initMap reads
            // the same factor to size the tile cache.
            mMap.getModel().frameBufferModel.setOverdrawFactor(1.0);
            // The map's position and zoom are kept in a preference file named after the class.
            mMap.getModel().init(new AndroidPreferences(this.getSharedPreferences(getClass()
                    .getSimpleName(), MODE_PRIVATE)));
            mMap.setClickable(true);
            mMap.getMapScaleBar().setVisible(false);

            mMap.setBuiltInZoomControls(false);

            SavePreferences("regId", "");
            // Starts with no network error showing; the dialog is built once here and reused by
            // ShowNetError1.
            dialog_showerror = false;
            dialog_neterr = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            dialog_neterr.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog_neterr.setCancelable(false);
            dialog_neterr.setContentView(R.layout.noneterror);


            // Signal-strength callbacks feed signalLevel until onDestroy stops them.
            mManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            mManager.listen(mListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            TimerTaskRequests = null;
            cameraZoom = 0;

            // initMap reports its own failures through a dialog; this catch only keeps creation
            // going.
            try {
                initMap();
            } catch (Exception ignored) {
            }

            initMeniu();
            // Makes the onStart that follows prompt for location permission.
            firstInitlocation = true;
            myButtonSearch = findViewById(R.id.SearchAddr);
            myButtonTaximetru = findViewById(R.id.bTaximetru);

            View alarmButton = findViewById(R.id.alarma);
            alarmButton.setOnClickListener(view -> {
                if (current_location != null) {
                    Intent intent = new Intent(Map.this, TraficEvent.class);
                    intent.putExtra("latitude", current_location.getLatitude());
                    intent.putExtra("longitude", current_location.getLongitude());
                    startActivity(intent);
                }
            });

            initStatusButtons();
            // Delays the first poll by 3, 2 or 1 s depending on the current second modulo 3.
            // Example: at second 1000, 1000 mod 3 is 1, so the delay is 2000 ms.
            long seconds = System.currentTimeMillis() / 1000L;
            long delay = (seconds % 3 == 0L) ? 3000
                    : (seconds % 3 == 1) ? 2000 : 1000;
            // Driver status starts at once on its own 30 s timer, and the link check also starts
            // immediately.
            initGetDriverStatus();
            mHandler.postDelayed(initRequests, delay);
            mHandler1.postDelayed(initLinkCeck, 0);
        } catch (Exception ignored) {
            finish();
        }

        // Runs outside the try, so it relies on myButtonStatus having been bound by
        // initStatusButtons and on a numeric status preference.
        mySetButStatus();

        // Values left by the last check_link reply; 0 means there is nothing to report.
        String expirat = getSharedPreferences("USER", MODE_PRIVATE).getString("expirat", "0");
        String deIncasat = getSharedPreferences("USER", MODE_PRIVATE).getString("deIncasat", "0");
        if (expirat != null && !expirat.equalsIgnoreCase("0")) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("ATENTIE!!!");
            alertDialog.setMessage("Aveti documente expirate sau necompletate.\n"
                    + expirat);
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(
                    "Continua",
                    (dialog, id) -> dialog.cancel());
            AlertDialog alert11 = alertDialog.create();
            alert11.show();
        }
        if (deIncasat != null && !deIncasat.equalsIgnoreCase("0")) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("ATENTIE!!!");
            alertDialog.setMessage("Aveti de incasat "
                    + deIncasat
                    + "RON.\n Curse online decontate de procesator.");
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(
                    "Continua",
                    (dialog, id) -> dialog.cancel());
            AlertDialog alert11 = alertDialog.create();
            alert11.show();
        }
    }

    /**
     * Asks for fine location on behalf of the background service. When the permission is already
     * granted, or below API 23 where no runtime grant exists, it broadcasts START so the service
     * starts its own location updates. The 997 result handler calls back here after a grant.
     */
    private void requestPermision997() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        997);

            } else {
                StartLocManOnService();
            }
        } else {
            StartLocManOnService();
        }
    }

    /**
     * Makes sure the service's location updates are started and marks the taximeter side as ready
     * for the button handler.
     */
    private void initializeView() {
        requestPermision997();
        isInitialised = true;
    }

    /**
     * Commands reach the service as broadcasts on action com.devpw.broadcast.TO_SERVICE, with the
     * command in the data extra.
     */
    private void StartLocManOnService() {
        Intent intent = new Intent("com.devpw.broadcast.TO_SERVICE");
        intent.putExtra("data", "com.devpw.service.START");
        this.sendBroadcast(intent);
    }

    private void StopLocManOnService() {
        Intent intent = new Intent("com.devpw.broadcast.TO_SERVICE");
        intent.putExtra("data", "com.devpw.service.STOP");
        this.sendBroadcast(intent);

    }

    /**
     * Shows the OnDuty label on red for any status except 1110, and OffDuty otherwise; it only
     * reads the status.
     */
    protected void mySetButStatus() {
        if (GetActualStatus() != 1110) {
            myButtonStatus.setText(getResources().getString(R.string.OnDuty));
            myButtonStatus.setBackgroundResource(R.drawable.button_red);
        } else {
            myButtonStatus.setText(getResources().getString(R.string.OffDuty));
            myButtonStatus.setBackgroundResource(R.drawable.button);
        }
    }

    /**
     * Status toggle: from 1110 it stores 10, from any other value it stores 1110, and the label is
     * set to match the new value.
     */
    protected void myChangeButStatus() {
        if (GetActualStatus() == 1110) {
            myButtonStatus.setText(getResources().getString(R.string.OnDuty));
            myButtonStatus.setBackgroundResource(R.drawable.button_round_red);
            SavePreferences("status", "10");
        } else {
            myButtonStatus.setText(getResources().getString(R.string.OffDuty));
            myButtonStatus.setBackgroundResource(R.drawable.button);
            SavePreferences("status", "1110");
        }
    }

    /**
     * Sets the top-bar text sizes, larger when c_rezolutie is true; onResume calls it again after
     * rereading the flag.
     */
    private void setMapFonts() {
        if (c_rezolutie) {
            ((Button) findViewById(R.id.SearchAddr)).setTextSize(16);
            ((TextView) findViewById(R.id.indicativ)).setTextSize(24);
            ((Button) findViewById(R.id.buttonStatus)).setTextSize(24);
            ((TextView) findViewById(R.id.Statie_Text)).setTextSize(20);
            ((TextView) findViewById(R.id.NET_prec)).setTextSize(20);
            ((TextView) findViewById(R.id.GPS_prec)).setTextSize(20);
        } else {
            ((Button) findViewById(R.id.SearchAddr)).setTextSize(12);
            ((TextView) findViewById(R.id.indicativ)).setTextSize(18);
            ((Button) findViewById(R.id.buttonStatus)).setTextSize(18);
            ((TextView) findViewById(R.id.Statie_Text)).setTextSize(16);
            ((TextView) findViewById(R.id.NET_prec)).setTextSize(16);
            ((TextView) findViewById(R.id.GPS_prec)).setTextSize(16);
        }
    }

    /**
     * Re-attaches the shared map and reapplies display preferences, then restarts both timers and
     * turns temporary statuses back into 1110. It also restores the SOS look and starts the
     * taximeter service if it is not running.
     */
    @Override
    protected void onResume() {
        super.onResume();
        TaximetruNou.myContext = this;
        myID = LoadPreferences("indicativ");
        myReceivedStatie = true;
        myReceivedSOS = true;
        try {
            myCar = findViewById(R.id.imageView2);
        } catch (Exception ignored) {
        }

        try {
            // ShowCommand may still hold the static MapView, and a view can have only one parent,
            // so it is removed there before being added here; both steps fail quietly if the map
            // is already in place.
            ShowCommand.myRotateView.removeView(mMap);
        } catch (Exception ignored) {
        }
        try {
            myRotateView.addView(mMap);
        } catch (Exception ignored) {
        }
        c_rezolutie = (LoadPreferences("c_rezolutie") == null)
                || LoadPreferences("c_rezolutie").equalsIgnoreCase("1");
        setMapFonts();
        // Keep-screen-on and show-over-lock apply when c_lumina is 1 or missing.
        if (LoadPreferences("c_lumina") != null) {
            if (LoadPreferences("c_lumina").equalsIgnoreCase("1")) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    setShowWhenLocked(true);
                    setTurnScreenOn(true);
                }
            }
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
            }
        }
        // The brightness percent is clamped to 0-100 and scaled to the window's 0-1 range: 150
        // becomes 1.0, and 40 becomes 0.4.
        if (LoadPreferences("i_lumina") != null) {
            int brightness = Integer.parseInt(LoadPreferences("i_lumina"));
            if (brightness < 0)
                brightness = 0;
            if (brightness > 100)
                brightness = 100;
            WindowManager.LayoutParams layout = getWindow().getAttributes();
            layout.screenBrightness = brightness * 0.01F;
            getWindow().setAttributes(layout);
        }

        // Returning to this screen re-enables message fetches, map following and new order cards.
        getMessageEnabled = enableGetCommand = true;
        mHandler.postDelayed(initRequests, 0);
        mHandler1.postDelayed(initLinkCeck, 0);
        setMapStyle();
        setUpLocationClientIfNeeded();
        int myStatus = GetActualStatus();
        // 110 is what GetActualStatus returns while the app is in the background, and 1114 is
        // stored when a menu screen opens from 1110. Both go back to 1110 now that this screen is
        // in front.
        if (myStatus == 110 || myStatus == 1114)
            SavePreferences("status", "1110");
        int sosStatus = getSharedPreferences("USER",
                MODE_PRIVATE).getInt("SOS", 0);
        if (sosStatus == 0) {
            myIndicativ.setBackgroundColor(Color.WHITE);
            containerSOS.setVisibility(View.GONE);
        } else {
            myIndicativ.setBackgroundColor(Color.rgb(179, 40, 224));
            containerSOS.setVisibility(View.VISIBLE);
        }

        mySetButStatus();
        // Resets the taximeter's per-order state each time the map is shown.
        TaximetruNou.orderId = 0;
        TaximetruNou.isComision = false;
        TaximetruNou.isCard = false;
        TaximetruNou.tips = 0.0;
        try {
            // The service is started only when no instance exists, and its URL follows
            // currentlinknumber at that moment.
            if (!TaximetruNou.isInstanceCreated()) {
                TaximetruNou.itIsOkToStart = true;
                myService = new Intent(this, TaximetruNou.class);
                startService(myService);
                TaximetruNou.myIMEI = myDeviceId;
                String mylinknumber = getSharedPreferences("USER",
                        MODE_PRIVATE).getString("currentlinknumber", "1");
                if (Objects.requireNonNull(mylinknumber).equalsIgnoreCase("1"))
                    TaximetruNou.myURL = getString(R.string.WEB_URL1);
                else
                    TaximetruNou.myURL = getString(R.string.WEB_URL2);
                TaximetruNou.myLocation = null;
                // Without overlay permission, the system settings screen opens and
                // onActivityResult with 2084 continues to initializeView.
                if (!checkOverlaysPermission()) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivityForResult(intent, CODE_DRAW_OVER_OTHER_APP_PERMISSION);
                } else {
                    initializeView();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Leaving the screen stops message fetches and map following and releases all three sound
     * players; the timers keep running.
     */
    @Override
    public void onPause() {
        getMessageEnabled = false;
        try {
            if (varMakeSound != null) {
                varMakeSound.setLooping(false);
                varMakeSound.stop();
                varMakeSound.release();
                varMakeSound = null;
            }
        } catch (Exception ignored) {
        }
        try {
            if (varmyNotification != null) {
                varmyNotification.setLooping(false);
                varmyNotification.stop();
                varmyNotification.release();
                varmyNotification = null;
            }
        } catch (Exception ignored) {
        }
        try {
            if (varShowMessageFromDispatch != null) {
                varShowMessageFromDispatch.setLooping(false);
                varShowMessageFromDispatch.stop();
                varShowMessageFromDispatch.release();
                varShowMessageFromDispatch = null;
            }
        } catch (Exception ignored) {
        }
        super.onPause();
    }


    private void setUpLocationClientIfNeeded() {
    }

    /**
     * For each GPS location it lays out the car icon once and updates the accuracy label and
     * colour. It then picks the zoom, derives speed from the distance to the previous position,
     * updates the bearing, recenters the map while in front, and frees memory at most once a
     * minute.
     */
    @Override
    public void onLocationChanged(Location location) {
        long myTime = System.currentTimeMillis();
        Log.e("devpw", "Latitude: " + location.getLatitude() + " ------- Longitude: " + location.getLongitude());

        try {
            // The map content is pushed down by a sixth of the screen height and the car icon is
            // centred at two thirds of it, so the two meet. For an 1800 px screen: a scroll of
            // -300 moves the map centre from 900 to 1200, and the car's top margin is 1200 minus
            // half its height.
            if (myOffset == 0) {
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                myOffset = size.y;
                myRotateView.setScrollY(-1 * myOffset / 6);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) myCar.getLayoutParams();
                int height = myCar.getHeight();
                layoutParams.topMargin = (myOffset * 2) / 3 - (height / 2);
                myCar.setLayoutParams(layoutParams);
                myCar.requestLayout();
            }
        } catch (Exception ignored) {

        }
        try {
            lastPositionTime = System.currentTimeMillis();
            ((TextView) findViewById(R.id.GPS_prec)).setText(getResources().getString(R.string.precgps)
                    + (int) location.getAccuracy()
                    + " m");
            // An accuracy above 40 m shows the call sign in red.
            if ((int) location.getAccuracy() > 40)
                ((TextView) findViewById(R.id.indicativ)).setTextColor(Color.RED);
            else
                ((TextView) findViewById(R.id.indicativ)).setTextColor(Color.GREEN);
            IMapViewPosition mvp = mMap.getModel().mapViewPosition;
            // Only while in front: a zoom outside 14-20, or one not yet chosen, becomes 17;
            // otherwise the user's current zoom is kept for the next animation.
            if (getMessageEnabled) {
                float cZoom = mvp.getZoomLevel();
                if (cZoom < 14 || cZoom > 20) {
                    cameraZoom = 17;
                } else {
                    if (cameraZoom == 0)
                        cameraZoom = 17;
                    else
                        cameraZoom = cZoom;
                }
            }
            // On the first update, current_location and myOldLocation are set from this same
            // position, so distance and elapsed time are both 0 and speed falls to the fixed 0.5
            // m/s, about 1.8 km/h.
            if (location != null) {
                if (current_location == null)
                    current_location = location;
                if (myOldLocation <= 0)
                    myOldLocation = myTime;
                float[] distance = new float[3];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        current_location.getLatitude(), current_location.getLongitude(),
                        distance);
                // Speed is metres per second of wall time between updates, then divided by 0.277
                // to give km/h. Example: 50 m in 2 s is 25 m/s, about 90 km/h.
                double timespeed = ((float) (myTime - myOldLocation)) / 1000.0F;
                if (timespeed == 0) {
                    myspeed = 0.5;
                } else {
                    myspeed = distance[0] / ((float) timespeed);
                }
                // m/s to km/h
                myspeed = myspeed / 0.277;
                current_location = location;
                myOldLocation = myTime;
                // Above 10 km/h the position's bearing rotates the map and every event marker;
                // below that, the last bearing stays.
                if (myspeed > 10) {
                    myBearing = location.getBearing();

                    try {
                        for (int i = 0; i < evenimente.size(); i++) {
                            Eveniment evn = evenimente.get(i);
                            try {
                                evn.myMarker.setBearing(myBearing);
                                evn.myMarker.requestRedraw();
                            } catch (Exception ignored) {
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            } else {
                myspeed = 0;
            }

            if (getMessageEnabled) {
                // The zoom is cast to byte as mapsforge expects, which truncates: 17.6 becomes 17.
                mvp.setZoomLevel((byte) cameraZoom, true);
                myRotateView.setHeading(myBearing);
                mvp.animateTo(new LatLong(location.getLatitude(),
                        location.getLongitude()));
            }
        } catch (Exception ignored) {
        }
        // The garbage collector is nudged through freeMemory at most once per 60 s.
        if (myTime - myClearMem > 60000) {
            myClearMem = myTime;
            freeMemory();
        }

    }

    /**
     * Opens the documents screen with each date, or Necompletat where a date is blank. The text
     * null opens nothing. Keys are read in order, so the first absent key leaves it and all later
     * fields blank.
     */
    public void ShowDocuments(String results) {
        if (!results.equalsIgnoreCase("null")) {
            String nrTransport = "", nrTaxi = "";
            String dataTransport = "", dataTaxi = "", dataAgreere = "",
                    dataITP = "", dataAsigBP = "", dataMetrologie = "",
                    dataRCA = "", dataROVIGNETA = "";
            try {
                JSONObject obiect = new JSONObject(results);
                try {
                    dataTransport = obiect.getString("dataTransport");
                    dataTaxi = obiect.getString("dataTaxi");
                    dataAgreere = obiect.getString("dataAgreere");
                    dataITP = obiect.getString("dataITP");
                    dataAsigBP = obiect.getString("dataAsigBP");
                    dataMetrologie = obiect.getString("dataMetrologie");
                    dataRCA = obiect.getString("dataRCA");
                    dataROVIGNETA = obiect.getString("dataROVIGNETA");
                    nrTransport = obiect.getString("nrTransport");
                    nrTaxi = obiect.getString("nrTaxi");
                } catch (Exception ignored) {
                }
            } catch (Exception ignored) {
            }
            Intent intent = new Intent(Map.this,
                    Documente.class);

            // Blank dates become Necompletat; the two numbers are passed as read.
            if (dataTransport.isEmpty())
                dataTransport = "Necompletat";
            if (dataTaxi.isEmpty())
                dataTaxi = "Necompletat";
            if (dataAgreere.isEmpty())
                dataAgreere = "Necompletat";
            if (dataITP.isEmpty())
                dataITP = "Necompletat";
            if (dataAsigBP.isEmpty())
                dataAsigBP = "Necompletat";
            if (dataMetrologie.isEmpty())
                dataMetrologie = "Necompletat";
            if (dataRCA.isEmpty())
                dataRCA = "Necompletat";
            if (dataROVIGNETA.isEmpty())
                dataROVIGNETA = "Necompletat";

            intent.putExtra("dataTransport", dataTransport);
            intent.putExtra("dataTaxi", dataTaxi);
            intent.putExtra("dataAgreere", dataAgreere);
            intent.putExtra("dataITP", dataITP);
            intent.putExtra("dataAsigBP", dataAsigBP);
            intent.putExtra("dataMetrologie", dataMetrologie);
            intent.putExtra("dataRCA", dataRCA);
            intent.putExtra("dataROVIGNETA", dataROVIGNETA);
            intent.putExtra("nrTransport", nrTransport);
            intent.putExtra("nrTaxi", nrTaxi);
            startActivity(intent);
        }
    }

    /**
     * Shows a star dialog preset to 5 for the order in id_comanda. Sending posts the rounded
     * rating and stores the order in oldIdComanda, so ShowLastCommand hides the rating button for
     * it afterwards.
     */
    private void sendRating() {
        try {
            MyDialog.Builder b = new MyDialog.Builder(this);
            b.setTitle("RATING!");
            b.setMessage("Evaluati Comportament Client:");
            b.setCancelable(false);
            b.showProgress(false);
            b.setRating(5);
            b.setPositiveButton("Trimite", (dialog, which) -> {
                try {
                    String linknumber = getSharedPreferences("USER",
                            MODE_PRIVATE).getString("currentlinknumber", "1");
                    String mLink;
                    if (Objects.requireNonNull(linknumber).equalsIgnoreCase("1"))
                        mLink = getString(R.string.WEB_URL1);
                    else
                        mLink = getString(R.string.WEB_URL2);
                    float myRating = b.getRatingBar().getRating();
                    List<Pair<String, String>> params = new ArrayList<>();
                    params.add(new Pair<>("action", "send_rating"));
                    params.add(new Pair<>("imei", myDeviceId));
                    params.add(new Pair<>("id_comanda", String.valueOf(id_comanda)));
                    params.add(new Pair<>("rating", String.valueOf(Math.round(myRating))));
                    new MapWebService().execute(mLink, "send_rating", params, this);
                    oldIdComanda = id_comanda;
                } catch (Exception | Error ignored) {
                }
            });
            b.setNegativeButton("Renunta", (dialog, which) -> {
            });
            b.create().show();
        } catch (Exception ignored) {
        }
    }


    /**
     * Shows the last order's message with a Close button, plus a rating button unless that order
     * was already rated. A navigation button appears only when both coordinates are above 0;
     * coordinates absent from the reply stay 0 and hide it.
     */
    public void ShowLastCommand(String results) {
        if (!results.equalsIgnoreCase("null")) {
            JSONObject obiect;
            try {
                obiect = new JSONObject(results);
                if (obiect.has("mesaj")) {
                    double latitude = 0, longitude = 0;
                    try {
                        latitude = obiect.getDouble("latitude");
                        longitude = obiect.getDouble("longitude");
                    } catch (Exception ignored) {
                    }

                    myDispatchMessage = obiect.getString("mesaj");
                    id_comanda = Integer.parseInt(obiect.getString("id"));
                    double finalLatitude = latitude;
                    double finalLongitude = longitude;
                    runOnUiThread(() -> {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(Map.this);
                        alertDialog.setTitle(getResources().getString(R.string.LastCommand));
                        alertDialog.setMessage(myDispatchMessage);
                        alertDialog.setCancelable(false);
                        // An id of 0 always shows the rating button.
                        if (id_comanda != oldIdComanda || id_comanda == 0) {
                            alertDialog.setPositiveButton(
                                    "R. Client",
                                    (dialog, id) -> {
                                        sendRating();
                                        dialog.cancel();
                                    });
                        }
                        alertDialog.setNegativeButton(
                                getResources().getString(R.string.Close),
                                (dialog, id) -> dialog.cancel());
                        if (finalLatitude > 0 && finalLongitude > 0) {
                            alertDialog.setNeutralButton(
                                    "Navigatie",
                                    (dialog, id) -> {
                                        dialog.cancel();
                                        // A failure launching navigation is reported in a second
                                        // dialog that names Google Maps.
                                        try {
                                            new MyNavigation(finalLatitude, finalLongitude, Map.this).run();
                                        } catch (Exception e1) {
                                            try {
                                                AlertDialog.Builder alertDialog1 = new AlertDialog.Builder(Map.this);
                                                alertDialog1.setTitle(getResources().getString(R.string.Atention));
                                                alertDialog1.setMessage("Eroare Lansare Navigatie.\nVerificati Existenta hartilor Google in Telefon.");
                                                alertDialog1.setPositiveButton(getResources().getString(R.string.Close), null);
                                                alertDialog1.show();
                                            } catch (Exception ignored) {
                                            }
                                        }
                                    });
                        }

                        alertDialog.create().show();

                    });
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * For a reply with a mesaj key, it stops any previous alert, plays alarm7 once and shows the
     * message in a cancelable dialog.
     */
    public void ShowMessageFromDispatch(String results) {
        if (!results.equalsIgnoreCase("null")) {
            JSONObject obiect;
            try {
                obiect = new JSONObject(results);
                if (obiect.has("mesaj")) {
                    try {
                        if (varShowMessageFromDispatch != null) {
                            varShowMessageFromDispatch.setLooping(false);
                            varShowMessageFromDispatch.stop();
                            varShowMessageFromDispatch.release();
                            varShowMessageFromDispatch = null;
                        }
                    } catch (Exception ignored) {
                    }
                    varShowMessageFromDispatch = MediaPlayer.create(getBaseContext(), R.raw.alarm7);
                    varShowMessageFromDispatch.setLooping(false);
                    // The player releases itself when the sound ends; onPause and the next message
                    // also release it.
                    varShowMessageFromDispatch.setOnCompletionListener(MediaPlayer::release);
                    varShowMessageFromDispatch.setVolume(1.0f, 1.0f);
                    varShowMessageFromDispatch.start();
                    myDispatchMessage = obiect.getString("mesaj");
                    runOnUiThread(() -> {
                        try {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(Map.this);
                            alertDialog.setTitle(getResources().getString(R.string.MessageFromDispatch));
                            alertDialog.setMessage(myDispatchMessage);
                            alertDialog.setCancelable(true);
                            alertDialog.setNegativeButton(
                                    getResources().getString(R.string.Close),
                                    (dialog, id) -> {
                                        dialog.cancel();
                                    });
                            alertDialog.create().show();
                        } catch (Exception ignored) {
                        }
                    });
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * SOS order handling: closes the other screens, reopens the SOS fetch gate, stores status 10
     * and refreshes the button. It then stores 1111 and opens ShowCommand with from_web forced to
     * 1 and the SOS extra set; an absent key throws before startActivity.
     */
    public void ShowSosCommand(String results) {
        StopActivity();
        myReceivedSOS = true;
        SavePreferences("status", "10");
        mySetButStatus();
        JSONObject obiect;
        try {
            obiect = new JSONObject(results);
            SavePreferences("status", "1111");
            Intent intent = new Intent(this, ShowCommand.class);
            intent.putExtra("NumeClient", obiect.getString("first_name"));
            intent.putExtra("Adresa", obiect.getString("adresa"));
            intent.putExtra("Cladire", obiect.getString("cladire"));
            intent.putExtra("Detalii", obiect.getString("detalii"));
            intent.putExtra("Id", obiect.getString("id"));
            intent.putExtra("from_web", "1");
            intent.putExtra("Latitudine", obiect.getDouble("latitude"));
            intent.putExtra("Longitudine", obiect.getDouble("longitude"));
            intent.putExtra("ETA", 1);
            intent.putExtra("SOS", "1");
            startActivity(intent);

        } catch (Exception ignored) {
        }
    }

    /**
     * Same flow for a station order, except from_web comes from the reply.
     */
    public void ShowRequestsStatie(String results) {
        StopActivity();
        myReceivedStatie = true;
        SavePreferences("status", "10");
        mySetButStatus();
        JSONObject obiect;
        try {
            obiect = new JSONObject(results);
            SavePreferences("status", "1111");
            Intent intent = new Intent(this, ShowCommand.class);
            intent.putExtra("NumeClient", obiect.getString("first_name"));
            intent.putExtra("Adresa", obiect.getString("adresa"));
            intent.putExtra("Cladire", obiect.getString("cladire"));
            intent.putExtra("Detalii", obiect.getString("detalii"));
            intent.putExtra("Id", obiect.getString("id"));
            intent.putExtra("from_web", obiect.getString("from_web"));
            intent.putExtra("Latitudine", obiect.getDouble("latitude"));
            intent.putExtra("Longitudine", obiect.getDouble("longitude"));
            intent.putExtra("ETA", 1);
            // Destination coordinates and tips are optional, while isCard and comision must be
            // present for the screen to open.
            try {
                intent.putExtra("LatitudineCom", obiect.getDouble("latitudeCom"));
                intent.putExtra("LongitudineCom", obiect.getDouble("longitudeCom"));
            } catch (Exception ignored) {
            }
            try {
                intent.putExtra("tips", obiect.getInt("tips"));
            } catch (Exception ignored) {
            }
            intent.putExtra("isCard", obiect.getInt("isCard"));
            intent.putExtra("comision", obiect.getString("comision"));
            startActivity(intent);

        } catch (Exception ignored) {
        }
    }

    /**
     * Handles each getRequests reply: shows the bonus badge and station text, clears the network
     * error and commits the staged old_* values. It exits the app on OkToClose after a close,
     * turns a non-zero total into an order card and syncs the event markers. A reply that fails to
     * parse returns before events are touched.
     */
    public void ShowRequests(String results) {

        // Read once before parsing; the OkToClose exit needs it to be 0, as stored by
        // StartInchide.
        int myStatus = GetActualStatus();
        JSONObject obiect;
        String IdInt, street, details, distance, cladire, timpReal, sTips, nrAdresa, numeClient, total;
        try {
            obiect = new JSONObject(results);
            String new_status = obiect.getString("new_status");
            String bonus = "0";
            try {
                bonus = obiect.getString("bonus");
            } catch (Exception ignored) {
            }
            // A non-numeric bonus throws into the outer catch and drops the whole reply.
            myIntBonus = Integer.parseInt(bonus);
            SavePreferences("BONUS", myIntBonus);
            TextView bulina = findViewById(R.id.bulina);
            // A positive bonus gives a green car and a badge with the value, and a negative one
            // gives red with the absolute value, so -3 shows 3; zero hides the badge.
            if (myIntBonus > 0) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    myCar.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.taxi_green));
                    bulina.setBackground(ContextCompat.getDrawable(this, R.drawable.button_round_green));
                } else {
                    myCar.setImageDrawable(getResources().getDrawable(R.drawable.taxi_green, null));
                    bulina.setBackground(getResources().getDrawable(R.drawable.button_round_green, null));
                }
                bulina.setText(String.valueOf(myIntBonus));
                bulina.setVisibility(View.VISIBLE);
            } else if (myIntBonus < 0) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    myCar.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.taxi_red));
                    bulina.setBackground(ContextCompat.getDrawable(this, R.drawable.button_round_red));
                } else {
                    myCar.setImageDrawable(getResources().getDrawable(R.drawable.taxi_red, null));
                    bulina.setBackground(getResources().getDrawable(R.drawable.button_round_red, null));
                }
                bulina.setText(String.valueOf(-1 * myIntBonus));
                bulina.setVisibility(View.VISIBLE);
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    myCar.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.taxi));
                else
                    myCar.setImageDrawable(getResources().getDrawable(R.drawable.taxi, null));
                bulina.setVisibility(View.GONE);
            }
            // Commits the position, status and time staged by GetRequests now that the server has
            // answered.
            if (current_location != null) {
                old_Latitude = old_Latitude_i;
                old_Longitude = old_Longitude_i;
            }
            // Only texts containing "Statie: " are shown; anything else clears the label.
            if (new_status.contains("Statie: "))
                ((TextView) findViewById(R.id.Statie_Text)).setText(new_status);
            else
                ((TextView) findViewById(R.id.Statie_Text)).setText("");
            // Reopens the send gate and hides the no-network dialog.
            myReceived = true;
            if (dialog_showerror)
                dialog_neterr.dismiss();
            dialog_showerror = false;
            old_Status = old_Status_i;
            old_Date = old_Date_i;
            old_receiveron = old_receiveron_i;
            // After StartInchide stored status 0, the server's OkToClose ends the app: the poll
            // timer stops, the home screen launches, the task moves back and the process is
            // killed, with System.exit as the last step.
            if (myStatus == 0 && new_status.equals("OkToClose")) {
                TimerRequests.cancel();
                TimerRequests = null;
                try {
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    finish();
                    startActivity(startMain);
                } catch (Exception ignored) {
                }
                try {
                    moveTaskToBack(true);
                    android.os.Process.killProcess(android.os.Process.myPid());
                } catch (Exception ignored) {
                }
                try {
                    System.exit(1);
                } catch (Exception ignored) {
                }

            }
            // A total of 0 means no order in this reply; otherwise the fields build a Comanda,
            // which ignores an ID already on screen.
            if (enableGetCommand) {
                if (!obiect.getString("total").equalsIgnoreCase("0")) {
                    boolean myTips = true;
                    boolean myCom = false;
                    boolean pasata = false;
                    try {
                        // Tips of 0, or absent, hide the tips icon. comision and pasata are true
                        // only when they equal 1, and an absent comision also skips reading
                        // pasata.
                        if (obiect.getString("tips").equalsIgnoreCase("0"))
                            myTips = false;
                        try {
                            myCom = obiect.getString("comision").equalsIgnoreCase("1");
                            pasata = obiect.getString("pasata").equalsIgnoreCase("1");
                        } catch (Exception ignored) {
                        }
                    } catch (Exception ignored) {
                        myTips = false;
                    }
                    street = obiect.getString("street");
                    details = obiect.getString("details");
                    distance = obiect.getString("distance");
                    IdInt = obiect.getString("id");
                    sTips = obiect.getString("tips");
                    numeClient = obiect.getString("first_name");
                    nrAdresa = obiect.getString("street_no");
                    cladire = obiect.getString("building");
                    timpReal = obiect.getString("timp_real");
                    total = obiect.getString("total");
                    new Comanda(IdInt, numeClient, street, nrAdresa, cladire,
                            details, distance, timpReal, total, pasata, sTips, myCom, myTips);
                }
            }
        } catch (Exception ignored) {
            return;
        }
        // Every event in the reply is passed to Eveniment and its ID is collected in vIds, then
        // the ID list goes to CheckEventList; an empty array calls ClearAllEvents instead.
        try {
            JSONArray arr = obiect.getJSONArray("evenimente");
            int[] vIds = new int[arr.length()];
            for (int i = 0; i < arr.length(); i++) {
                JSONObject oo = arr.getJSONObject(i);
                int id = oo.getInt("id");
                int tip = oo.getInt("tip");
                double latitudine = oo.getDouble("latitude");
                double longitudine = oo.getDouble("longitude");

                vIds[i] = id;
                new Eveniment(id, tip, latitudine, longitudine, this);
            }
            if (arr.length() > 0) Eveniment.CheckEventList(vIds);
            else Eveniment.ClearAllEvents();
        } catch (Exception ignored) {
        }

        // With no order pending, the events that CheckEvent returns are shown in the event strip.
        try {
            if (enableGetCommand)
                if (obiect.getString("total").equalsIgnoreCase("0")) {
                    JSONArray arr = obiect.getJSONArray("evenimente");
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject oo = arr.getJSONObject(i);
                        int id = oo.getInt("id");
                        Eveniment eve = Eveniment.CheckEvent(id);
                        if (eve != null) {
                            try {
                                eve.Show(Map.this, containerEvent, containerEventScroll);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reacts to the 30 s get_status reply using the shared blocked dialog. The text null turns
     * status 1116 back into 1110 and hides the dialog. A tura_txt of null shows the blocked window
     * with the remaining time, and any other tura_txt shows the out-of-work window. A reply
     * without tura_txt changes nothing.
     */
    public void SetDriverStatus(String results) {
        if (!results.equalsIgnoreCase("null")) {
            try {
                JSONObject obiect = new JSONObject(results);
                String tura_txt = obiect.getString("tura_txt");
                // Blocked branch: stores status 1116 and swaps out an out-of-work window. It then
                // either shows the blocked window or only refreshes its time, and stops.
                if (tura_txt.equalsIgnoreCase("null")) {
                    SavePreferences("status", "1116");
                    if (dialog_blocat_window.isShowing()) {
                        if (isOutOfWork)
                            HideBlocatWindow();
                    }
                    if (!dialog_blocat_window.isShowing()) {
                        ShowBlocatWindow(results);
                        UpdateTimeBlocat(results);
                    } else
                        UpdateTimeBlocat(results);
                    return;
                }
            } catch (Exception ignored) {
            }
            // Reached when tura_txt holds real text. The out-of-work window replaces a blocked one
            // and is built only when nothing is showing, so an open window is not rebuilt every 30
            // s.
            try {
                JSONObject obiect = new JSONObject(results);
                obiect.getString("tura_txt");
                if (dialog_blocat_window.isShowing()) {
                    if (isBlocat)
                        HideBlocatWindow();
                }
                if (!dialog_blocat_window.isShowing()) {
                    SavePreferences("status", "1116");
                    ShowOutOfWorkWindow(results);
                }
            } catch (Exception ignored) {
            }
        } else {
            int myStatus = GetActualStatus();
            if (myStatus == 1116)
                SavePreferences("status", "1110");
            if (dialog_blocat_window.isShowing())
                HideBlocatWindow();
        }
    }

    /**
     * Below API 23 drawing overlays needs no grant.
     */
    public boolean checkOverlaysPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.canDrawOverlays(this);
        }
    }

    /**
     * 95 is the map download screen, and a successful download reloads the map. 2084 and 2085
     * return from the overlay settings; 2085 also reveals the taximeter view, since it came from
     * the button.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 95) {
            if (resultCode == RESULT_OK)
                initMap();
        } else if (requestCode == CODE_DRAW_OVER_OTHER_APP_PERMISSION) {
            if (resultCode == RESULT_OK) {
                initializeView();
            } else {//Permission is not available
                Toast.makeText(this, "Nu se poate folosi butonul taximetru", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == CODE_DRAW_OVER_OTHER_APP_PERMISSION1) {
            if (resultCode == RESULT_OK) {
                initializeView();
                TaximetruNou.expandedView.setVisibility(View.VISIBLE);
                TaximetruNou.orderId = 0;
            } else {//Permission is not available
                Toast.makeText(this, "Nu se poate folosi butonul taximetru", Toast.LENGTH_SHORT).show();
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * When Documente reports a change, no request is made and ShowDocuments receives text with no
     * JSON to parse, so every date shows Necompletat.
     */
    private void GetDocuments() {
        if (!Documente.isChanged) {
            List<Pair<String, String>> params = new ArrayList<>();
            params.add(new Pair<>("action", "getdocuments"));
            params.add(new Pair<>("imei", myDeviceId));
            String mylinknumber = getSharedPreferences("USER",
                    MODE_PRIVATE).getString("currentlinknumber", "1");
            new MapWebService().execute(Objects.requireNonNull(mylinknumber).equalsIgnoreCase("1") ?
                            getString(R.string.WEB_URL1) :
                            getString(R.string.WEB_URL2),
                    "getdocuments", params, this);
        } else {
            ShowDocuments("");
        }
    }

    private void GetLastCommand() {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("action", "getlastcommand"));
        params.add(new Pair<>("imei", myDeviceId));
        String mylinknumber = getSharedPreferences("USER",
                MODE_PRIVATE).getString("currentlinknumber", "1");
        new MapWebService().execute(Objects.requireNonNull(mylinknumber).equalsIgnoreCase("1") ?
                        getString(R.string.WEB_URL1) :
                        getString(R.string.WEB_URL2),
                "getlastcommand", params, this);
    }


    /**
     * Shared by the popup menu. The map download and card payment items set enableGetCommand false
     * so no order cards appear meanwhile, and onResume turns it back on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.Documente:
                GetDocuments();
                return true;
            case R.id.comenzi:
                StartComenziVechi();
                return true;
            case R.id.inchide_app:
                StartInchide();
                return true;
            case R.id.istoricPlati:
                startActivity(new Intent(this, PlatiOnline.class));
                return true;
            case R.id.istoric_mess:
                GetHistMess();
                return true;
            case R.id.last_command:
                GetLastCommand();
                return true;
            case R.id.mapdownload:
                // 95 routes the download result back to onActivityResult, which reloads the map.
                enableGetCommand = false;
                startActivityForResult(new Intent(this, MapDownload.class), 95);
                return true;
            case R.id.platacard:
                boolean isCardEnabled = false;
                try {
                    // An absent cardEnabled preference throws and leaves card payment off.
                    isCardEnabled = LoadPreferences("cardEnabled").equalsIgnoreCase("1");
                } catch (Exception ignored) {
                }
                if (isCardEnabled) {
                    enableGetCommand = false;
                    Intent intent = new Intent(this, PlataCardActivity.class);
                    intent.putExtra("latitude", current_Latitude);
                    intent.putExtra("longitude", current_Longitude);
                    startActivity(intent);
                }
                return true;
            case R.id.probleme:
                StartReportProblem();
                return true;
            case R.id.setari:
                SchimbaSunet();
                return true;
            case R.id.statii:
                StartStatii();
                return true;
            case R.id.termeni:
                Intent termeni = new Intent(Map.this, Terms.class);
                termeni.putExtra("tipFer", 1);
                startActivity(termeni);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Polls get_status every 30 s from the timer thread; the reply returns on the UI thread
     * through MapWebService, and onDestroy cancels the timer.
     */
    private void initGetDriverStatus() {
        TimerTask myTimerTask = new TimerTask() {
            @Override
            public void run() {
                GetDriverStatus();
            }
        };
        driverStatusTimer = new Timer();
        driverStatusTimer.schedule(myTimerTask, 0, 30000);
    }

    /**
     * Shows the taximeter button only when the server flags card or taximetru as 1 and a saved
     * preference agrees, and hides it when neither flag is 1. If the server flag is 1 but neither
     * preference is, or a preference is absent, the visibility stays as it was.
     */
    private void ShowHideTaximetru(String card, String taximetru) {
        boolean myShow = false;
        try {
            if (card.equalsIgnoreCase("1") || taximetru.equalsIgnoreCase("1"))
                myShow = true;
        } catch (Exception ignored) {
        }
        try {
            if (myShow) {
                if (LoadPreferences("cardEnabled").equalsIgnoreCase("1")
                        ||
                        LoadPreferences("taximetruEnabled").equalsIgnoreCase("1"))
                    myButtonTaximetru.setVisibility(View.VISIBLE);
            } else
                myButtonTaximetru.setVisibility(View.GONE);
        } catch (Exception ignored) {
        }


    }

    /**
     * Reads a string from the USER preferences and returns null for a key never saved; callers
     * either check for null or catch the resulting exception.
     */
    private String LoadPreferences(String key) {
        SharedPreferences sharedPreferences = getSharedPreferences("USER", MODE_PRIVATE);
        return sharedPreferences.getString(key, null);
    }

    /**
     * Must run after myButtonSearch and myButtonTaximetru are bound in onCreate, since it sets
     * their listeners.
     */
    private void initStatusButtons() {
        myButtonStatus = findViewById(R.id.buttonStatus);
        myButtonStatus.setOnClickListener(v -> {
            myChangeButStatus();
            mHandler2.post(initNewRequests);
        });
        myButtonSearch.setOnClickListener(v -> new MyShowSearchAddr(Map.this).execute());

        ShowHideTaximetru(LoadPreferences("cardEnabled"), LoadPreferences("taximetruEnabled"));

        // Without the overlay grant, the taximeter button opens settings with code 2085. Otherwise
        // it starts the taximeter side if needed, ensures service location, shows the floating
        // views and broadcasts SHOW. A failure resets isInitialised, retries the start and tells
        // the driver the feature cannot be used yet.
        myButtonTaximetru.setOnClickListener(v -> {
            if (LoadPreferences("cardEnabled").equalsIgnoreCase("1")
                    ||
                    LoadPreferences("taximetruEnabled").equalsIgnoreCase("1")) {
                try {
                    if (!checkOverlaysPermission()) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, CODE_DRAW_OVER_OTHER_APP_PERMISSION1);
                    } else {
                        if (!isInitialised) {
                            initializeView();
                        }
                        requestPermision997();
                        TaximetruNou.expandedView.setVisibility(View.VISIBLE);
                        TaximetruNou.mFloatingView.setVisibility(View.VISIBLE);
                        Intent intent1 = new Intent("com.devpw.broadcast.TO_SERVICE");
                        intent1.putExtra("data", "com.devpw.service.SHOW");
                        sendBroadcast(intent1);
                        TaximetruNou.orderId = 0;
                    }
                } catch (Exception ignored) {
                    isInitialised = false;
                    try {
                        initializeView();
                    } catch (Exception ignored1) {
                    }
                    try {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(Map.this);
                        alertDialog.setTitle("Eroare TAXIMETRU!!!");
                        alertDialog.setMessage("Nu puteti folosi inca aceasta functie.");
                        alertDialog.setCancelable(false);
                        alertDialog.setPositiveButton(
                                "Continua",
                                (dialog, id) -> dialog.cancel());

                        AlertDialog alert11 = alertDialog.create();
                        alert11.show();
                    } catch (Exception ignored1) {
                    }
                }
            }
        });
    }

    /**
     * Recolours the call sign only when the GPS state changes, then stores the state for
     * GetRequests.
     */
    private void SetGpsStatus(Boolean myGpsStatus) {
        if (GpsEnabled != myGpsStatus) {
            if (myGpsStatus)
                ((TextView) findViewById(R.id.indicativ)).setTextColor(Color.GREEN);
            else
                ((TextView) findViewById(R.id.indicativ)).setTextColor(Color.RED);
        }
        GpsEnabled = myGpsStatus;

    }

    /**
     * Returns the stored status when it is 10, 1111, 1112, 1113, 0 or 1116, or when the app has a
     * foreground process; any other value read in the background becomes 110. Example: 1110 stored
     * while another app is in front reads as 110. A missing or non-numeric status throws to the
     * caller.
     */
    private int GetActualStatus() {
        int myStatus = Integer.parseInt(LoadPreferences("status"));
        if (myStatus == 10 || myStatus == 1111 || myStatus == 1112 || myStatus == 1113
                || myStatus == 0 || myStatus == 1116 || IsActive())
            return myStatus;
        else
            return 110;
    }

    /**
     * Maps the provider status onto the GPS flag; other codes leave the flag unchanged.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        if (status == LocationProvider.OUT_OF_SERVICE || status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
            SetGpsStatus(false);
        } else if (status == LocationProvider.AVAILABLE) {
            SetGpsStatus(true);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
        SetGpsStatus(false);
    }

    /**
     * Registers GPS updates each time the screen starts; onDestroy removes them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        initLocation();
    }

    /**
     * Once fine location is granted, it registers this activity for GPS updates every 2000 ms with
     * no minimum distance; otherwise it asks with code 999, and the result handler calls back
     * here. It clears firstInitlocation so later starts skip the prompt.
     */
    private void requestPermission999() {
        Log.e("devpw", "Intra in init location 2");
        firstInitlocation = false;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            Log.e("devpw", "Intra in init location 3");

            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        999);
            } else {
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0.0f, this);
            }
        } else {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0.0f, this);
        }
    }

    /**
     * The first start prompts for permission; later starts register updates only when the
     * permission is already there, and otherwise return without prompting.
     */
    private void initLocation() {
        Log.e("devpw", "Intra in init location 1");
        if (firstInitlocation) {
            requestPermission999();
        } else {
            try {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0.0f, this);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * On a grant, 999 and 997 repeat the same request, which now finds the permission and
     * proceeds; a denial replaces any open retry dialog with a fresh one. A 998 grant wipes the
     * cache. An empty result array throws and is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            Log.e("devpw", "Result: " + Arrays.toString(grantResults));
            if (requestCode == 999) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestPermission999();
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    try {
                        mesError999.dismiss();
                    } catch (Exception ignored) {
                    }
                    mesError999 = mesErrorB999.create();
                    mesError999.show();
                }
            } else if (requestCode == 998 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                deleteCache(getApplicationContext());
            } else if (requestCode == 997) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestPermision997();
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    try {
                        mesError997.dismiss();
                    } catch (Exception ignored) {
                    }
                    mesError997 = mesErrorB997.create();
                    mesError997.show();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Dismisses a copy that is already showing, then shows the dialog and sets the flag.
     */
    public void ShowNetError1() {
        try {
            if (dialog_showerror)
                dialog_neterr.dismiss();
            dialog_showerror = true;
            dialog_neterr.show();
        } catch (Exception ignored) {
        }
    }

    public void HideNetError1() {
        try {
            if (dialog_showerror)
                dialog_neterr.dismiss();
            dialog_showerror = false;
        } catch (Exception ignored) {
        }

    }

    /**
     * Usable window size in pixels: from API 30 it is the window bounds minus the navigation bar
     * and cutout insets, earlier it is the default display size. Example: 1080x2400 bounds with a
     * 126 px bottom bar give 1080x2274.
     */
    void myGetSize(Point size) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
            Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(
                    WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());
            int insetsWidth = insets.right + insets.left;
            int insetsHeight = insets.top + insets.bottom;
            Rect bounds = windowMetrics.getBounds();
            size.x = bounds.width() - insetsWidth;
            size.y = bounds.height() - insetsHeight;
        } else {
            getWindowManager().getDefaultDisplay().getSize(size);
        }
    }

    // 1 = map folder on external app storage, 2 = on internal app storage, 0 = none
    private int checkForExternal() {
        // External storage is checked first, so when both folders exist the result is 1.
        int ret = 0;
        try {
            String mapFolder2 = getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + "/" + getResources().getString(R.string.map_directory);
            File f = new File(mapFolder2);
            if (f.isDirectory()) {
                ret = 1;
            }
        } catch (Exception ignored) {
        }
        if (ret == 0) {
            try {
                String mapFolder1 = getApplicationContext().getFilesDir().getAbsolutePath() + "/" + getResources().getString(R.string.map_directory);
                File fint = new File(mapFolder1);
                if (fint.isDirectory()) {
                    ret = 2;
                }
            } catch (Exception ignored) {
            }
        }
        return ret;
    }

    /**
     * Rebuilds the map layer on the UI thread. It drops the old layer and tile cache, then creates
     * a cache sized from the screen diagonal. It opens the map file from internal storage when
     * only that folder exists and from external storage otherwise, then adds an OSMARENDER layer.
     * If anything fails, mapOK stays false and the load error dialog shows once per creation.
     */
    public void initMap() {
        runOnUiThread(() -> new Handler().postDelayed(() -> {
            mapOK = false;
            try {
                Point size = new Point();
                myGetSize(size);
                // A 1080x2160 screen gives a diagonal of about 2414 px, used for both tile cache
                // dimensions.
                int screenDiagonal = (int) Math.hypot(size.x, size.y);
                // The previous layer is removed and destroyed before a new one is added, so
                // reloading after a download does not stack layers.
                if (tileRendererLayer != null) {
                    mMap.getLayerManager().getLayers().remove(tileRendererLayer);
                    tileRendererLayer.onDestroy();
                }
                if (tileCache != null)
                    tileCache.destroy();
                tileCache = AndroidUtil.createTileCache(this,
                        "mapcache", mMap.getModel().displayModel.getTileSize(), screenDiagonal, screenDiagonal,
                        mMap.getModel().frameBufferModel.getOverdrawFactor(), false);

                MapFile mapFile;
                // A result of 0 also takes the external path; the absent file then throws and
                // mapOK stays false.
                if (checkForExternal() == 2) {
                    String mapFolder1 = getApplicationContext().getFilesDir().getPath()
                            + "/"
                            + getResources().getString(R.string.map_directory);
                    File MAP_FILE = new File(mapFolder1, getString(R.string.map_name));
                    mapFile = new MapFile(MAP_FILE);
                } else {
                    String mapFolder2 = getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + "/" + getResources().getString(R.string.map_directory);
                    File MAP_FILE = new File(mapFolder2, getString(R.string.map_name));
                    mapFile = new MapFile(MAP_FILE);
                }

                tileRendererLayer = new TileRendererLayer(tileCache, mapFile,
                        mMap.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE);

                tileRendererLayer.setXmlRenderTheme(InternalRenderTheme.OSMARENDER);
                tileRendererLayer.setTextScale(1.0f);
                mMap.getLayerManager().getLayers().add(tileRendererLayer);
                // Reapplies the night or day filter so the new layer follows the current setting.
                setMapStyle();
                mapOK = true;
                freeMemory();
            } catch (Exception ignored) {
            }

            if (!mapOK) {
                if (isfirst) {
                    isfirst = false;
                    runOnUiThread(() -> {
                        try {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(Map.this);
                            alertDialog.setTitle("ATENTIE!!!");
                            alertDialog.setMessage("Eroare incarcare harta!\nIncarcati harta din MENU!");
                            alertDialog.setCancelable(true);
                            alertDialog.setPositiveButton(getResources().getString(R.string.Close),
                                    (dialog, id) -> {
                                        dialog.cancel();
                                    });
                            alertDialog.create().show();
                        } catch (Exception ignored) {
                        }
                    });
                }
            }
        }, 0));
    }


    /**
     * commit writes synchronously, so StartInchide uses it to have status 0 on disk before the
     * process may be killed on OkToClose.
     */
    private void SavePreferencesNow(String key, String value) {
        SharedPreferences sharedpreferences = getSharedPreferences("USER", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * apply updates the in-memory value at once and writes to disk later.
     */
    private void SavePreferences(String key, String value) {
        SharedPreferences sharedpreferences = getSharedPreferences("USER", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }


    private void SavePreferences(String key, int value) {
        SharedPreferences sharedpreferences = getSharedPreferences("USER", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * nightmode 1 inverts the map colours, with black backgrounds and grey labels; any other
     * value, or none, gives the light look. The redraw at the end makes the filter take effect.
     */
    private void setMapStyle() {
        try {
            if (LoadPreferences("nightmode") != null) {
                if (LoadPreferences("nightmode").equalsIgnoreCase("1")) {
                    mMap.getModel().displayModel.setFilter(Filter.INVERT);
                    mMap.getModel().displayModel.setBackgroundColor(Color.BLACK);
                    findViewById(R.id.map_parent).setBackgroundColor(Color.BLACK);
                    ((TextView) findViewById(R.id.Statie_Text)).setTextColor(0xffAAAAAA);
                    ((TextView) findViewById(R.id.GPS_prec)).setTextColor(0xffAAAAAA);
                    ((TextView) findViewById(R.id.NET_prec)).setTextColor(0xffAAAAAA);
                } else {
                    mMap.getModel().displayModel.setFilter(Filter.NONE);
                    mMap.getModel().displayModel.setBackgroundColor(Color.LTGRAY);
                    findViewById(R.id.map_parent).setBackgroundColor(Color.rgb(204, 204, 204));
                    ((TextView) findViewById(R.id.Statie_Text)).setTextColor(Color.BLACK);
                    ((TextView) findViewById(R.id.GPS_prec)).setTextColor(Color.BLACK);
                    ((TextView) findViewById(R.id.NET_prec)).setTextColor(Color.BLACK);
                }
            } else {
                mMap.getModel().displayModel.setFilter(Filter.NONE);
                mMap.getModel().displayModel.setBackgroundColor(Color.LTGRAY);
                findViewById(R.id.map_parent).setBackgroundColor(Color.rgb(204, 204, 204));
                ((TextView) findViewById(R.id.Statie_Text)).setTextColor(Color.BLACK);
                ((TextView) findViewById(R.id.GPS_prec)).setTextColor(Color.BLACK);
                ((TextView) findViewById(R.id.NET_prec)).setTextColor(Color.BLACK);
            }
            mMap.getLayerManager().redrawLayers();
        } catch (Exception ignored) {
        }
    }

    /**
     * Close path: stores status 0 synchronously, clears the login flags, and stops GPS, the
     * service's location updates and the service. It then posts a poll so status 0 reaches the
     * server, and the OkToClose reply makes ShowRequests end the process.
     */
    private void StartInchide() {

        SavePreferencesNow("status", "0");
        SplashScreen.sintLogat = false;
        RegisterActivity.sintLogat = false;
        enableGetCommand = false;
        try {
            locationManager.removeUpdates(this);
            StopLocManOnService();
            TaximetruNou.itIsOkToStart = false;
            stopService(myService);
        } catch (Exception ignored) {

        }
        mHandler2.post(initNewRequests);
        RegisterActivity.sintLogat = false;
        SplashScreen.sintLogat = false;
    }

    /**
     * Opens the problem report at most once per 3 s using the static lastRunMesaj, and a faster
     * second try shows a warning. From status 1110 it stores 1114, which onResume turns back into
     * 1110.
     */
    private void StartReportProblem() {
        runOnUiThread(() -> {
            try {
                if (System.currentTimeMillis() - lastRunMesaj > 3000) {

                    lastRunMesaj = System.currentTimeMillis();
                    int myStatus = GetActualStatus();
                    if (myStatus == 1110)
                        SavePreferences("status", "1114");
                    startActivity(new Intent(Map.this,
                            ReportAProblem.class));
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(Map.this);
                    alertDialog.setTitle("ATENTIE!!!");
                    alertDialog.setMessage("Rulati prea des aceasta functie. Mai asteptati!");
                    alertDialog.setCancelable(false);
                    alertDialog.setPositiveButton(
                            "Continua",
                            (dialog, id) -> dialog.cancel());

                    AlertDialog alert11 = alertDialog.create();
                    alert11.show();
                }
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Deletes the app cache directory, the directory itself included, with everything under it.
     */
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception ignored) {
        }
    }

    /**
     * Depth-first delete that stops at the first child it cannot remove and returns false. A plain
     * file is deleted directly, and null or a path that does not exist returns false.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (String child : children) {
                    boolean success = deleteDir(new File(dir, child));
                    if (!success) {
                        return false;
                    }
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * Runs finalization and garbage collection on the AsyncTask pool, so the calling thread does
     * not wait.
     */
    public void freeMemory() {
        try {
            AsyncTask.execute(() -> {
                try {
                    System.runFinalization();
                    Runtime.getRuntime().gc();
                    System.gc();
                } catch (Exception ignored) {
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Same 3 s throttle as the other menu screens, kept in Statii.lastRunStatii; 1110 becomes 1114
     * until onResume.
     */
    private void StartStatii() {
        runOnUiThread(() -> {
            try {
                if (System.currentTimeMillis() - Statii.lastRunStatii > 3000) {
                    Statii.lastRunStatii = System.currentTimeMillis();
                    int myStatus = GetActualStatus();
                    if (myStatus == 1110)
                        SavePreferences("status", "1114");

                    startActivity(new Intent(Map.this,
                            Statii.class));
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(Map.this);
                    alertDialog.setTitle("ATENTIE!!!");
                    alertDialog.setMessage("Rulati prea des aceasta functie. Mai asteptati!");
                    alertDialog.setCancelable(false);
                    alertDialog.setPositiveButton(
                            "Continua",
                            (dialog, id) -> dialog.cancel());

                    AlertDialog alert11 = alertDialog.create();
                    alert11.show();
                }
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * A remaining block time below 1 restores status 1110 and closes the window; otherwise the eta
     * text is shown.
     */
    private void UpdateTimeBlocat(String results) {
        try {
            JSONObject obiect = new JSONObject(results);
            double timpramas = obiect.getDouble("timp_ramas");
            if (timpramas < 1) {
                SavePreferences("status", "1110");
                dialog_blocat_window.dismiss();
            } else
                ((TextView) dialog_blocat_window.findViewById(R.id.textView3)).
                        setText(getResources().getString(R.string.AuMaiRamas)
                                + " " +
                                obiect.getString("eta"));

        } catch (Exception ignored) {
        }
    }

    /**
     * Clears both flags, so the next status reply may show either window.
     */
    private void HideBlocatWindow() {
        try {
            dialog_blocat_window.dismiss();
        } catch (Exception ignored) {
        }

        isBlocat = false;
        isOutOfWork = false;
    }

    /**
     * True when any foreground process lists this package. An exception counts as active, so
     * GetActualStatus then keeps the stored status.
     */
    private boolean IsActive() {
        try {
            Context myAppsContext = getApplicationContext();
            ActivityManager mActivityManager = (ActivityManager) myAppsContext
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = mActivityManager
                    .getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : processInfo.pkgList) {
                        if (activeProcess.equals(myAppsContext.getPackageName())) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (Exception ignored) {
            return true;
        }
    }

    /**
     * The settings screen has no throttle; 1110 still becomes 1114 until onResume.
     */
    private void SchimbaSunet() {
        try {
            int myStatus = GetActualStatus();
            if (myStatus == 1110)
                SavePreferences("status", "1114");
            startActivity(new Intent(Map.this,
                    Setari.class));
        } catch (Exception ignored) {
        }
    }

    /**
     * Throttled like the other screens. It also sets ToateComenzile's last run 20 s earlier, so
     * that field reads as if the screen ran 20 s ago.
     */
    public void StartComenziVechi() {
        runOnUiThread(() -> {
            try {
                if (System.currentTimeMillis() - ComenziVechi.lastRunComenzi > 3000) {

                    ComenziVechi.lastRunComenzi = System.currentTimeMillis();
                    ToateComenzile.lastRunComenzi = ComenziVechi.lastRunComenzi - 20000;
                    int myStatus = GetActualStatus();
                    if (myStatus == 1110)
                        SavePreferences("status", "1114");
                    startActivity(new Intent(Map.this,
                            ComenziVechi.class));
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(Map.this);
                    alertDialog.setTitle("ATENTIE!!!");
                    alertDialog.setMessage("Rulati prea des aceasta functie. Mai asteptati!");
                    alertDialog.setCancelable(false);
                    alertDialog.setPositiveButton(
                            "Continua",
                            (dialog, id) -> dialog.cancel());

                    AlertDialog alert11 = alertDialog.create();
                    alert11.show();
                }
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Loads the blocked layout into the shared dialog, wires its close button to StartInchide, and
     * fills in the reason and the remaining time; absent keys leave the layout's own text.
     */
    private void ShowBlocatWindow(String results) {
        dialog_blocat_window.setContentView(R.layout.dialog_blocat_window);
        dialog_blocat_window.findViewById(R.id.closeBlocat).setOnClickListener(v -> StartInchide());
        try {
            JSONObject obiect = new JSONObject(results);
            ((TextView) dialog_blocat_window.findViewById(R.id.Static_Text1)).
                    setText(getResources().getString(R.string.Motiv)
                            + "\n" +
                            obiect.getString("motiv"));
            ((TextView) dialog_blocat_window.findViewById(R.id.textView3)).
                    setText(getResources().getString(R.string.AuMaiRamas)
                            + " " +
                            obiect.getString("eta"));
        } catch (Exception ignored) {
        }
        isBlocat = true;
        dialog_blocat_window.show();
    }

    /**
     * Loads the out-of-work layout into the same dialog, shows tura_txt and sets isOutOfWork
     * before showing it.
     */
    private void ShowOutOfWorkWindow(String results) {
        dialog_blocat_window.setContentView(R.layout.dialog_outofwork_window);
        dialog_blocat_window.findViewById(R.id.closeBlocat).setOnClickListener(v -> StartInchide());
        try {
            JSONObject obiect = new JSONObject(results);
            ((TextView) dialog_blocat_window.findViewById(R.id.tv)).
                    setText(obiect.getString("tura_txt"));
        } catch (Exception ignored) {
        }
        isOutOfWork = true;
        try {
            dialog_blocat_window.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds the popup menu on each tap, so the card items follow the current cardEnabled
     * preference. Selections go to onOptionsItemSelected, and the disabled version item shows
     * versionName.
     */
    private void initMeniu() {
        ImageButton button;
        button = findViewById(R.id.buttonmyMenu);

        button.setOnClickListener(view -> {


            PopupMenu popupMenu = new PopupMenu(Map.this, view);
            boolean isCardEnabled = false;
            try {
                isCardEnabled = LoadPreferences("cardEnabled").equalsIgnoreCase("1");
            } catch (Exception ignored) {
            }

            Menu menuObject = popupMenu.getMenu();

            popupMenu.getMenuInflater().inflate(R.menu.mymenu, popupMenu.getMenu());

            if (isCardEnabled) {
                menuObject.findItem(R.id.platacard).setVisible(true);
                menuObject.findItem(R.id.istoricPlati).setVisible(true);
            } else {
                menuObject.findItem(R.id.platacard).setVisible(false);
                menuObject.findItem(R.id.istoricPlati).setVisible(false);
            }
            invalidateOptionsMenu();
            popupMenu.setOnMenuItemClickListener(this::onOptionsItemSelected);
            MenuItem myItem = popupMenu.getMenu().findItem(R.id.versiune);
            myItem.setTitle(getString(R.string.versiune) + " " + Map.getVersionCode(Map.this));
            myItem.setEnabled(false);
            popupMenu.show();
        });


    }

    /**
     * Returns versionName rather than the numeric code; the result is 0 if the package lookup
     * fails.
     */
    public static String getVersionCode(Context context) {
        PackageManager manager = context.getPackageManager();
        String version = "0";
        try {
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception ignored) {
        }
        return version;
    }

    /**
     * Tagged getStatus so MapWebService routes the reply to SetDriverStatus.
     */
    private void GetDriverStatus() {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("action", "get_status"));
        params.add(new Pair<>("imei", myDeviceId));
        String mylinknumber = getSharedPreferences("USER",
                MODE_PRIVATE).getString("currentlinknumber", "1");
        new MapWebService().execute(Objects.requireNonNull(mylinknumber).equalsIgnoreCase("1") ?
                        getString(R.string.WEB_URL1) :
                        getString(R.string.WEB_URL2),
                "getStatus", params, this);
    }


    /**
     * Skipped while paused, so a message pushed during that time is not fetched until a later
     * push.
     */
    private void GetMessagesFromDispatch() {
        if (getMessageEnabled) {
            List<Pair<String, String>> params = new ArrayList<>();
            params.add(new Pair<>("action", "getmessages"));
            params.add(new Pair<>("imei", myDeviceId));
            String mylinknumber = getSharedPreferences("USER",
                    MODE_PRIVATE).getString("currentlinknumber", "1");
            new MapWebService().execute(Objects.requireNonNull(mylinknumber).equalsIgnoreCase("1") ?
                            getString(R.string.WEB_URL1) :
                            getString(R.string.WEB_URL2),
                    "getMessages", params, this);
        }
    }

    /**
     * Sends only when no SOS fetch is pending, then blocks new order cards until onResume or an
     * error reply re-enables them.
     */
    private void GetSosCommand() {
        if (myReceivedSOS) {
            List<Pair<String, String>> params = new ArrayList<>();
            params.add(new Pair<>("action", "new_SOScommand"));
            params.add(new Pair<>("imei", myDeviceId));
            myReceivedSOS = false;

            String mylinknumber = getSharedPreferences("USER",
                    MODE_PRIVATE).getString("currentlinknumber", "1");
            new MapWebService().execute(Objects.requireNonNull(mylinknumber).equalsIgnoreCase("1") ? getString(R.string.WEB_URL1) : getString(R.string.WEB_URL2),
                    "new_SOScommand", params, this);
            enableGetCommand = false;
        }
    }

    /**
     * Same gate for station orders, using myReceivedStatie and the getRequestsStatie tag.
     */
    private void GetCmdStatie() {
        if (myReceivedStatie) {
            List<Pair<String, String>> params = new ArrayList<>();
            params.add(new Pair<>("action", "new_stcommand"));
            params.add(new Pair<>("imei", myDeviceId));
            myReceivedStatie = false;

            String mylinknumber = getSharedPreferences("USER",
                    MODE_PRIVATE).getString("currentlinknumber", "1");
            new MapWebService().execute(Objects.requireNonNull(mylinknumber).equalsIgnoreCase("1") ? getString(R.string.WEB_URL1) : getString(R.string.WEB_URL2),
                    "getRequestsStatie", params, this);
            enableGetCommand = false;
        }
    }


    /**
     * Runs at most every 10 s. On Wi-Fi with a link speed above 40 Mbps it shows the type alone,
     * otherwise it adds Semnal Slab. On mobile it shows type, subtype and signalLevel, with the
     * linie string for 1 and linii otherwise. With no active network the label is cleared.
     */
    private void GetMySignal() {
        long myTime = System.currentTimeMillis();
        if (myTime - myGetSignal > 10000) {
            myGetSignal = myTime;
            try {
                ConnectivityManager connectivity = (ConnectivityManager)
                        mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

                String networkType = Objects.requireNonNull(connectivity.getActiveNetworkInfo()).getTypeName();
                if (networkType.toUpperCase().contains("WIFI")) {
                    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo.getLinkSpeed() > 40)
                        ((TextView) findViewById(R.id.NET_prec)).setText(networkType.toUpperCase());
                    else
                        ((TextView) findViewById(R.id.NET_prec)).setText(networkType.toUpperCase() + " - Semnal Slab.");
                } else if (networkType.toUpperCase().contains("MOBILE")) {
                    String subtype = connectivity.getActiveNetworkInfo().getSubtypeName();
                    String modText = signalLevel == 1 ? getResources().getString(R.string.linie)
                            : getResources().getString(R.string.linii);
                    ((TextView) findViewById(R.id.NET_prec)).setText(networkType.toUpperCase()
                            + " - " + subtype.toUpperCase() + " " + signalLevel + modText);
                } else
                    ((TextView) findViewById(R.id.NET_prec)).setText(networkType.toUpperCase());
            } catch (Exception ignored) {
                ((TextView) findViewById(R.id.NET_prec)).setText("");
            }
        }
    }


    private void GetRequests() {
        // The empty statement accepts real locations and the listed call signs. For any other mock
        // location, unless the status is already 10, a warning opens with a link to developer
        // settings and the status is forced to 10. A non-numeric myID throws and the check is
        // skipped.
        try {
            // Mock locations are accepted only for call signs 12345-12349.
            if (current_location != null)
                if (!current_location.isFromMockProvider() ||
                        (Integer.parseInt(myID) > 12344 && Integer.parseInt(myID) < 12350))
                ;
                else if (GetActualStatus() != 10) {
                    runOnUiThread(() -> {
                        try {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(Map.this);
                            alertDialog.setMessage("Se pare ca aveti un FakeGPS.\r\n" +
                                    "Invalidati permisiunea pentru Locatii fictive si reveniti.");
                            alertDialog.setTitle("Atentie");
                            alertDialog.setPositiveButton("OK",
                                    (dialog, id) -> {
                                        dialog.dismiss();
                                        try {
                                            startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS), 0);
                                        } catch (Exception ignored) {

                                            AlertDialog.Builder alertDialog1 = new AlertDialog.Builder(Map.this);
                                            alertDialog1.setMessage("Invalidati manual optiunea in Setari TELEFON->Optiuni Dezvoltator->Locatia de Testare.");
                                            alertDialog1.setTitle("Atentie");
                                            alertDialog1.setPositiveButton("OK",
                                                    (dialog12, id12) -> dialog12.dismiss()
                                            );
                                            AlertDialog alert = alertDialog1.create();
                                            alert.show();
                                        }
                                    }
                            );
                            AlertDialog alert = alertDialog.create();
                            alert.show();
                        } catch (Exception ignored) {
                        }
                        SavePreferences("status", "10");
                        mySetButStatus();

                    });
                }
        } catch (Exception ignored) {
        }
        try {
            long myTime = System.currentTimeMillis();
            // Every 300000 ms (5 min) the cache is wiped off the UI thread. On API 23 and above it
            // first asks for CLEAR_APP_CACHE, and the 998 result wipes the cache once granted.
            if (myTime - myClearCache > 300000) {
                myClearCache = myTime;
                AsyncTask.execute(() -> {
                    try {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                            if (checkSelfPermission(Manifest.permission.CLEAR_APP_CACHE) != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(
                                        new String[]{Manifest.permission.CLEAR_APP_CACHE},
                                        998);

                            } else {
                                deleteCache(getApplicationContext());
                            }
                        } else {
                            deleteCache(getApplicationContext());
                        }
                    } catch (Exception ignored) {
                    }
                });
            }
            // Every 180000 ms (3 min) the token is fetched again, and myGetToken marks it as
            // changed.
            if (myTime - mySendTimeFBCM > 180000) {
                mySendTimeFBCM = myTime;
                myGetToken();
            }
            // Sent on every tick while tokenChanged stays true; only a successful
            // refreshedTokenMAP reply clears it.
            if (tokenChanged) {
                List<Pair<String, String>> params = new ArrayList<>();
                params.add(new Pair<>("action", "refreshedToken"));
                params.add(new Pair<>("imei", myDeviceId));
                params.add(new Pair<>("fbcmID", LoadPreferences("fbcmID")));
                String mylinknumber = getSharedPreferences("USER",
                        MODE_PRIVATE).getString("currentlinknumber", "1");
                new MapWebService().execute(Objects.requireNonNull(mylinknumber).equalsIgnoreCase("1") ? getString(R.string.WEB_URL1) : getString(R.string.WEB_URL2),
                        "refreshedTokenMAP", params, this);
            }


            // Send gate: the previous reply arrived, 15 s have passed since the last send, or a
            // new_command push came. Example: a send at t=0 with no reply blocks further sends
            // until the first tick after t=15 s.
            if (myReceived || (myTime - mySendTime1) > 15000
                    || newCommand) {
                // The call sign is green only with a position in the last 30 s and GPS enabled;
                // otherwise accuracy shows - and the call sign turns red.
                if (System.currentTimeMillis() - lastPositionTime < 30000 && GpsEnabled) {
                    ((TextView) findViewById(R.id.indicativ)).setTextColor(Color.GREEN);
                } else {
                    ((TextView) findViewById(R.id.GPS_prec)).setText(getResources().getString(R.string.precgps) + "-");
                    ((TextView) findViewById(R.id.indicativ)).setTextColor(Color.RED);
                }
                String method;
                int new_status;
                if (newCommand) {
                    method = "get_requests";
                    newCommand = false;
                } else
                    method = "send_status";
                new_status = GetActualStatus();
                String gpsEnabled = GpsEnabled ? "1" : "0";
                if (current_location != null) {
                    current_Latitude = current_location.getLatitude();
                    current_Longitude = current_location.getLongitude();
                }

                // Staged values, committed to old_* by ShowRequests when the reply parses; with
                // the flag set true just above, receiveron is always sent as on.
                old_receiveron_i = true;
                if (current_location != null) {
                    old_Latitude_i = current_Latitude;
                    old_Longitude_i = current_Longitude;
                }
                old_Status_i = new_status;
                old_Date_i = myTime;
                List<Pair<String, String>> params = new ArrayList<>();
                if (old_receiveron_i)
                    params.add(new Pair<>("receiveron", "on"));
                else
                    params.add(new Pair<>("receiveron", "off"));
                params.add(new Pair<>("action", method));
                params.add(new Pair<>("imei", myDeviceId));
                params.add(new Pair<>("versiune", getVersionCode(this)));
                if (current_location != null) {
                    // Speed is sent with two decimals; without any position only speed 0 is sent.
                    params.add(new Pair<>("speed", String.format("%.2f", myspeed)));
                    params.add(new Pair<>("latitude", current_Latitude.toString()));
                    params.add(new Pair<>("longitude", current_Longitude.toString()));
                } else
                    params.add(new Pair<>("speed", "0"));
                params.add(new Pair<>("new_status", String.valueOf(new_status)));
                params.add(new Pair<>("gpsEnabled", gpsEnabled));
                // mySendTime moves only when this send follows a reply, so it measures how long
                // replies have been missing.
                if (myReceived) {
                    myReceived = false;
                    mySendTime = myTime;
                }
                mySendTime1 = myTime;
                int sosStatus = getSharedPreferences("USER",
                        MODE_PRIVATE).getInt("SOS", 0);

                if (sosStatus == 0)
                    params.add(new Pair<>("SOS", "0"));
                else
                    params.add(new Pair<>("SOS", "1"));

                String mylinknumber = getSharedPreferences("USER",
                        MODE_PRIVATE).getString("currentlinknumber", "1");
                new MapWebService().execute(Objects.requireNonNull(mylinknumber).equalsIgnoreCase("1") ? getString(R.string.WEB_URL1) : getString(R.string.WEB_URL2),
                        "getRequests", params, this);
                // The GPS flag follows the provider setting; without a location manager it reads
                // as off.
                boolean mGps = false;
                try {
                    mGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                } catch (Exception ignored) {
                }
                SetGpsStatus(mGps);
            }
            // While in front, more than 60 s since mySendTime shows the network error once, and
            // hideneterror hides it 4 s later and restarts the window. While paused, the window is
            // kept at the current time so returning does not trip it.
            if ((myTime - mySendTime > 60000) && getMessageEnabled) {
                if (myNetRestart) {
                    ShowNetError1();
                    myNetRestart = false;
                    handleNetErr.postDelayed(hideneterror, 4000);

                }
            } else {
                if (!getMessageEnabled)
                    mySendTime = myTime;
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Opens the message history without a throttle, storing 1114 when coming from 1110.
     */
    public void GetHistMess() {
        int myStatus = GetActualStatus();
        if (myStatus == 1110)
            SavePreferences("status", "1114");
        startActivity(new Intent(Map.this, IstoricMesaje.class));
    }

    /**
     * Callback for every web call made here: results[0] is the tag passed to execute, and
     * results[1] is the reply text or error. All handling runs on the UI thread, and tags with no
     * case, such as show_this_request, are ignored.
     */
    private class MapWebService extends MyWebService {

        @Override
        protected void MyPostExecute(String[] results) {
            runOnUiThread(() -> {
                if (!results[1].equalsIgnoreCase("error")) {
                    switch (results[0]) {
                        // The server accepted the token, so resending stops.
                        case "refreshedTokenMAP":
                            tokenChanged = false;
                            break;
                        // Link check reply: saves the feature flags, logs out when the call sign
                        // is 0 or absent, and stores and shows document warnings. It then picks
                        // the server link: a reply other than OK switches currentlinknumber to the
                        // non-preferred link, and OK switches it back to linknumber.
                        case "check_link":
                            String ok = "no";
                            String expirat1 = "0", expirat = "0";
                            try {
                                JSONObject obiect = new JSONObject(results[1]);
                                ok = obiect.getString("OK");
                                expirat = obiect.getString("expirat");
                                expirat1 = obiect.getString("expirat1");

                                try {
                                    String card = "0", taximetru = "0";
                                    String paseaza = "0";
                                    try {
                                        card = obiect.getString("card");
                                        taximetru = obiect.getString("taximetru");
                                        paseaza = obiect.getString("paseaza");
                                    } catch (Exception ignored) {
                                    }
                                    SavePreferences("cardEnabled", card);
                                    SavePreferences("taximetruEnabled", taximetru);
                                    SavePreferences("paseazaEnabled", paseaza);
                                    ShowHideTaximetru(card, taximetru);
                                    String indicativ = "0";
                                    try {
                                        indicativ = obiect.getString("indicativ");
                                    } catch (Exception ignored) {
                                    }
                                    // The logout dialog clears the link, device ID and status,
                                    // stops GPS, the service and polling, and returns to
                                    // SplashScreen.
                                    if (indicativ.equalsIgnoreCase("0")) {
                                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(Map.this);
                                        alertDialog.setTitle(getString(R.string.Atentie));
                                        alertDialog.setMessage(getString(R.string.delogat));
                                        alertDialog.setCancelable(false);
                                        alertDialog.setPositiveButton(
                                                getString(R.string.OK),
                                                (dialog, id) -> {
                                                    dialog.cancel();
                                                    SavePreferences("linknumber", "0");
                                                    SavePreferences("VirtualImei", "0");
                                                    SavePreferences("status", "0");
                                                    SplashScreen.sintLogat = false;
                                                    RegisterActivity.sintLogat = false;
                                                    enableGetCommand = false;
                                                    try {
                                                        locationManager.removeUpdates(Map.this);
                                                        StopLocManOnService();
                                                    } catch (Exception ignored) {
                                                    }
                                                    try {
                                                        TaximetruNou.itIsOkToStart=false;
                                                        stopService(myService);
                                                    }
                                                    catch (Exception ignored){
                                                    }

                                                    try {
                                                        TimerRequests.cancel();
                                                        TimerRequests = null;
                                                    } catch (Exception ignored) {
                                                    }
                                                    startActivity(new Intent(Map.this, SplashScreen.class));
                                                    finish();

                                                });
                                        AlertDialog alert11 = alertDialog.create();
                                        alert11.show();
                                    }

                                } catch (Exception ignored) {
                                }
                            } catch (Exception ignored) {
                            }
                            SavePreferences("expirat", expirat);
                            SavePreferences("expirat1", expirat1);
                            // Shown on every check while in front, so it repeats each minute until
                            // the server sends 0.
                            if (getMessageEnabled) {
                                if (!expirat1.equalsIgnoreCase("0")) {
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(Map.this);
                                    alertDialog.setTitle("ATENTIE!!!");
                                    alertDialog.setMessage("Aveti documente expirate sau necompletate.\n"
                                            + expirat1);
                                    alertDialog.setCancelable(false);
                                    alertDialog.setPositiveButton(
                                            "Continua",
                                            (dialog, id) -> dialog.cancel());
                                    AlertDialog alert11 = alertDialog.create();
                                    alert11.show();
                                }
                            }
                            // Example: with linknumber 1, a reply other than OK sets
                            // currentlinknumber to 2, so all other calls move to WEB_URL2 until a
                            // later check answers OK.
                            if (!ok.equalsIgnoreCase("ok")) {
                                String mylinknumber = getSharedPreferences("USER",
                                        MODE_PRIVATE).getString("linknumber", "1");
                                if (Objects.requireNonNull(mylinknumber).equalsIgnoreCase("1"))
                                    SavePreferences("currentlinknumber", "2");
                                else
                                    SavePreferences("currentlinknumber", "1");
                            } else {
                                String mylinknumber = getSharedPreferences("USER",
                                        MODE_PRIVATE).getString("currentlinknumber", "1");
                                if (!Objects.requireNonNull(mylinknumber).equalsIgnoreCase(getSharedPreferences("USER",
                                        MODE_PRIVATE).getString("linknumber", "1"))) {
                                    SavePreferences("currentlinknumber", getSharedPreferences("USER",
                                            MODE_PRIVATE).getString("linknumber", "1"));
                                }
                            }
                            break;
                        case "new_SOScommand":
                            ShowSosCommand(results[1]);
                            break;
                        case "getRequests":
                            ShowRequests(results[1]);
                            break;
                        case "getRequestsStatie":
                            ShowRequestsStatie(results[1]);
                            break;
                        case "getStatus":
                            SetDriverStatus(results[1]);
                            break;
                        case "getlastcommand":
                            ShowLastCommand(results[1]);
                            break;
                        case "getMessages":
                            ShowMessageFromDispatch(results[1]);
                            break;
                        case "getdocuments":
                            ShowDocuments(results[1]);
                            break;
                        default:
                            break;
                    }
                } else {
                    // Any error reopens the station and SOS fetches. A failed link check moves to
                    // the other link, and a failed station or SOS fetch re-enables order cards.
                    myReceivedStatie = true;
                    myReceivedSOS = true;
                    if (results[0].equals("check_link")) {
                        String mylinknumber = getSharedPreferences("USER",
                                MODE_PRIVATE).getString("linknumber", "1");
                        if (Objects.requireNonNull(mylinknumber).equalsIgnoreCase("1"))
                            SavePreferences("currentlinknumber", "2");
                        else
                            SavePreferences("currentlinknumber", "1");
                    }
                    else
                    if (results[0].equals("getRequestsStatie") || results[0].equals("new_SOScommand"))
                        enableGetCommand = true;
                }
            });
        }
    }

    /**
     * One order card. The constructor adds it only for a new ID, alerts the driver, shows the card
     * at the top of the list and counts down each second; tapping accepts and a time-out refuses,
     * both ending in RemoveComanda.
     */
    private class Comanda {

        private String pIdInt, pNumeClientInt, pAdresaInt, pAdresaNrInt, pCladireInt, pDetaliiInt, pDistantaInt,
                pTimpInt, sTips, pTotCmd;
        Boolean pTips, pComision, pPasata;
        private RelativeLayout contComanda;
        private Integer contor;
        private TextView textContor;
        private Timer countdownTimer;
        TimerTask countdownTask;
        MediaPlayer mySound;

        public Comanda(final String IdInt, String pNumeClientInt, String pAdresaInt, String pAdresaNrInt,
                       String pCladireInt, String pDetaliiInt, String pDistantaInt, String pTimpInt,
                       String pTotCmd, Boolean pPasata, String sTips, Boolean pComision, Boolean pTips) {
            // Duplicate IDs from repeated polls are skipped entirely, so an order already on
            // screen keeps its countdown.
            Boolean PrelucrezCommand = false;
            for (int i = 0; i < comenzi.size(); i++)
                if (comenzi.get(i).pIdInt.equalsIgnoreCase(IdInt)) {
                    PrelucrezCommand = true;
                    break;
                }
            if (!PrelucrezCommand) {

                // Tells the server this order is being shown, off the UI thread; no case handles
                // the reply tag.
                new Thread() {
                    @Override
                    public void run() {

                        List<Pair<String, String>> params = new ArrayList<>();
                        params.add(new Pair<>("action", "show_this_request"));
                        params.add(new Pair<>("imei", myDeviceId));
                        params.add(new Pair<>("id", IdInt));
                        String mylinknumber = getSharedPreferences("USER",
                                MODE_PRIVATE).getString("currentlinknumber", "1");
                        new MapWebService().execute(Objects.requireNonNull(mylinknumber).equalsIgnoreCase("1") ? getString(R.string.WEB_URL1) : getString(R.string.WEB_URL2),
                                "show_this_request", params, Map.this);
                    }
                }.start();

                this.pIdInt = IdInt;
                this.pNumeClientInt = pNumeClientInt;
                this.pAdresaInt = pAdresaInt;
                this.pAdresaNrInt = pAdresaNrInt;
                this.pCladireInt = pCladireInt;
                this.pDetaliiInt = pDetaliiInt;
                this.pDistantaInt = pDistantaInt;
                this.pTimpInt = pTimpInt;
                this.pTotCmd = pTotCmd;
                this.sTips = sTips;
                this.pComision = pComision;
                this.pTips = pTips;
                this.pPasata = pPasata;
                String myAdresaInt;
                if (!TextUtils.isEmpty(pDetaliiInt))
                    myAdresaInt = pAdresaInt + " Detalii: " + pDetaliiInt;
                else
                    myAdresaInt = pAdresaInt;
                // Brings this screen to the front without creating a new copy, then closes the
                // other screens.
                try {
                    Intent intent = new Intent(Map.this, Map.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    StopActivity();
                } catch (Exception ignored) {
                }

                // alarma 1-5 selects a bundled sound. Any other value, including the default 6
                // used when the preference is absent or not a number, plays the default ringtone.
                int alarma = 6;
                try {
                    alarma = Integer.parseInt(LoadPreferences("alarma"));
                } catch (Exception ignored) {
                }
                try {
                    if (mySound != null) {
                        mySound.setLooping(false);
                        mySound.stop();
                        mySound.release();
                        mySound = null;
                    }
                } catch (Exception ignored) {
                }
                try {
                    if (alarma == 1)
                        mySound = MediaPlayer.create(Map.this, R.raw.alarm1);
                    else if (alarma == 2)
                        mySound = MediaPlayer.create(Map.this, R.raw.alarm2);
                    else if (alarma == 3)
                        mySound = MediaPlayer.create(Map.this, R.raw.alarm3);
                    else if (alarma == 4)
                        mySound = MediaPlayer.create(Map.this, R.raw.alarm4);
                    else if (alarma == 5)
                        mySound = MediaPlayer.create(Map.this, R.raw.alarm5);
                    else {
                        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                        mySound = MediaPlayer.create(getApplicationContext(), notification);
                    }
                    try {
                        mySound.setVolume(1.0f, 1.0f);
                        mySound.setLooping(false);
                        mySound.setOnCompletionListener(MediaPlayer::release);
                        mySound.start();
                    } catch (Exception ignored) {
                    }
                    // Stop the alert sound after 5 seconds
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException ignored) {
                            }
                            try {
                                if (mySound != null) {
                                    mySound.setLooping(false);
                                    mySound.stop();
                                    mySound.release();
                                    mySound = null;
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }.start();
                } catch (Exception ignored) {
                }
                this.contComanda = (RelativeLayout) LayoutInflater.from(Map
                        .this).inflate(R.layout.comandagoala, null);
                // The card's view ID is the numeric order ID; a non-numeric ID throws and the card
                // is not built.
                this.contComanda.setId(Integer.parseInt(pIdInt));
                this.contComanda.setVisibility(View.VISIBLE);
                this.textContor = contComanda.findViewById(R.id.bulina);
                // The countdown starts from the time_wait string resource and is shown at once.
                this.textContor.setText((contor = Integer.parseInt(getResources().getString(R.string.time_wait))).toString());
                // Commission orders get a yellow badge; all other orders get green.
                if (pComision)
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        textContor.setBackground(ContextCompat.getDrawable(Map.this,
                                R.drawable.button_round_yellow));
                    } else {
                        textContor.setBackground(getResources().getDrawable(R.drawable.button_round_yellow
                                , null));
                    }
                else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    textContor.setBackground(ContextCompat.getDrawable(Map.this,
                            R.drawable.button_round_green));
                else
                    textContor.setBackground(getResources().getDrawable(R.drawable.button_round_green
                            , null));

                ImageView tips = contComanda.findViewById(R.id.tips);
                if (pTips)
                    tips.setVisibility(View.VISIBLE);
                else
                    tips.setVisibility(View.GONE);
                TextView info = this.contComanda.findViewById(R.id.info);

                if (c_rezolutie) {
                    info.setTextSize(27);
                } else {
                    info.setTextSize(21);
                }
                // When a client name is present, it goes on the first line next to the distance.
                if (!pNumeClientInt.isEmpty())
                    info.setText(pDistantaInt + " - " + pNumeClientInt + "\n" + myAdresaInt);
                else
                    info.setText(pDistantaInt + " - " + myAdresaInt);
                contComanda.setOnClickListener(v -> StartAccepta());

                // Each second on the UI thread: at 3 or less the card turns red, and at 0 it is
                // refused. With a time_wait of 15, the card shows 15 at once, turns red 12 s later
                // and is removed at 15 s.
                countdownTask = new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(() -> {
                            if (contor <= 3)
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                                    contComanda.setBackground(ContextCompat.getDrawable(Map
                                            .this, R.drawable.button_red));
                                else
                                    contComanda.setBackground(getResources().getDrawable(R
                                            .drawable.button_red, null));
                            if (contor <= 0) {
                                RefuzaComanda();
                            }
                            textContor.setText(contor.toString());
                            contor--;
                        });
                    }
                };
                countdownTimer = new Timer();
                countdownTimer.schedule(countdownTask, 0, 1000);
                // Added at index 0, so the newest card comes first, then the list scrolls to its
                // end.
                new Thread() {
                    @Override
                    public void run() {
                        Map.this.runOnUiThread(() -> {
                            containerComenzi.addView(Comanda.this.contComanda, 0);
                            containerScroll.post(() -> containerScroll.fullScroll(ScrollView.FOCUS_DOWN));
                        });
                    }
                }.start();
                // Registered in comenzi so the next poll sees the ID and skips it.
                comenzi.add(this);

            }
        }

        /**
         * Accepting blocks new cards and stores status 1111. It passes the order, the current
         * position and the remaining seconds to ShowRequest, then removes the card.
         */
        private void StartAccepta() {
            enableGetCommand = false;
            SavePreferences("status", "1111");
            Intent intent = new Intent(Map.this, ShowRequest.class);
            intent.putExtra("NumeClient", pNumeClientInt);
            intent.putExtra("Adresa", pAdresaInt);
            intent.putExtra("AdresaNr", pAdresaNrInt);
            intent.putExtra("Cladire", pCladireInt);
            intent.putExtra("Detalii", pDetaliiInt);
            intent.putExtra("Distanta", pDistantaInt);
            intent.putExtra("Timp", pTimpInt);
            intent.putExtra("Id", pIdInt);
            intent.putExtra("TotCmd", pTotCmd);
            intent.putExtra("Latitude", current_Latitude);
            intent.putExtra("Longitude", current_Longitude);
            intent.putExtra("Contor", contor);
            intent.putExtra("Tips", sTips);
            intent.putExtra("Pasata", pPasata);
            startActivity(intent);
            RemoveComanda();
        }

        private void RefuzaComanda() {
            RemoveComanda();
        }

        /**
         * Stops the countdown and the sound, then removes the card from the layout and from the
         * list, so a later poll may show the same ID again.
         */
        private void RemoveComanda() {
            try {
                countdownTimer.cancel();
            } catch (Exception ignored) {
            }
            try {
                if (mySound != null) {
                    mySound.setLooping(false);
                    mySound.stop();
                    mySound.release();
                    mySound = null;
                }
            } catch (Exception ignored) {
            }
            containerComenzi.removeView(this.contComanda);
            comenzi.remove(this);
        }

    }
}
