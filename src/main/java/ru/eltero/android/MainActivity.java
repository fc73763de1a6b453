/*
 * Runs the app's main map screen. It shows a Google Map with the user's own position marker,
 * clustered help markers from others, the user's own markers and route lines. Content pages
 * replace the map in flContent, and a marker panel lives in frameMarker, whose visibility decides
 * most behaviour. Many fields are static so that other classes and the timer can reach the
 * activity, map and menus, and mMap must be set by onMapReady before any map code runs. A
 * MyTimerTask fires every TIMER_PERIOD ms and, on the UI thread, carries out one pending state
 * change per tick in a fixed priority order. Camera moves and the timer feed runGetMarkers, which
 * throttles server requests through a Handler; geocoding and Directions lookups share a progress
 * counter and cache results in a local route table.
 */
package ru.eltero.android;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import berlin.volders.badger.Badger;
import berlin.volders.badger.CountBadge;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.maps.DirectionsApi;
import com.google.maps.GeoApiContext;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.model.DirectionsResult;
import com.google.maps.model.TrafficModel;
import com.google.maps.model.TravelMode;
import com.joooonho.SelectableRoundedImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.pig.ObjectSerializer;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveListener {

    public static final int MAIN_MESSAGE = 1111;

    /**
     * Request code passed by startSearch to the autocomplete activity and matched in
     * onActivityResult to pick out its result.
     */
    private final int AUTOCOMPLETE_REQUEST_CODE = 9876;

    public static final float routeWidth = 8;
    public static final int routeColor = Color.rgb(18, 220, 246);

    public static final long REQUEST_QDISTANCE = 3;
    /**
     * Milliseconds between runGetMarkers handler passes; a request arriving sooner after the last
     * pass is retried after this delay instead of being sent at once.
     */
    public static final long REQUEST_MESS_DELAY = 500;
    /**
     * Initial map zoom set in onMapReady; lastZoom starts at the same value, so the first zoom-out
     * seen by onCameraMove is measured against it.
     */
    public static final int START_ZOOM = 12;
    /**
     * True from startSearch until onActivityResult handles the autocomplete result. While it is
     * set, onCameraMove stops copying the camera target into the waypoint being edited, so the
     * jump to a found place is not taken as a manual move.
     */
    public static boolean searchWork = false;

    /**
     * Help circle handle; showMarkerPanel(true) removes it from the map when the panel opens.
     */
    public static Circle mapCircle = null;
    public static CircleOptions circleOptions = new CircleOptions();

    /**
     * Set by the timer's forced-logout branch. The nav_logout branch then shows the map instead of
     * sending the task to the background, and clears the flag.
     */
    public static boolean logoutLight;

    /**
     * Set in onMapReady and used directly by almost every map method, so none of them may run
     * before the map is ready. The timer waits for ServiceGPS.mapReady, which is set after this.
     */
    public static GoogleMap mMap;
    /**
     * The user's own position marker, created in startSettings; clicks on it are left to the map's
     * default handling.
     */
    public static Marker startMarker = null;
    /**
     * Last marker raised by onMarkerClick; the next click drops it back to ZINDEX_LOW before
     * raising the new one.
     */
    public static Marker lastMarkerLow = null;
    /**
     * Float.MIN_VALUE is the smallest positive float, not a negative one, so a marker reset to
     * ZINDEX_LOW sits just above the others (0); a raised marker (ZINDEX_MED) sits above both.
     * ZINDEX_SLF is never assigned here, so it stays 0.
     */
    public static float ZINDEX_LOW = Float.MIN_VALUE;
    public static float ZINDEX_MED = 1;
    public static float ZINDEX_TOP = Float.MAX_VALUE;
    public static float ZINDEX_SLF;
    /**
     * Position the own marker was last moved to. It is built in startSettings and then overwritten
     * in place by markerPosition(Location, boolean). The timer compares the latest GPS fix with
     * its time and coordinates to decide whether to move the marker.
     */
    Location startLocation;

    /**
     * Mirrors soft-keyboard visibility from the KeyboardUtils listener; used to hide the keyboard
     * after a search and when the marker panel closes.
     */
    public static boolean visibleKBD = false;

    /**
     * Static so that a later onMapReady can cancel the timer of an earlier screen before
     * scheduling its own. The delayed finish posted by onPause cancels both the timer and the
     * task.
     */
    public static Timer mTimer = null;
    public static MyTimerTask mMyTimerTask = null;
    /**
     * Values of ServiceGPS.timer1 and timer2 seen at the previous About-page check; the tasks bit
     * is set only when both have changed since then.
     */
    public static int lastTimer1 = 0;
    public static int lastTimer2 = 0;
    /**
     * fm and fm2 both hold the support fragment manager. fm and fragment drive the content pages
     * in flContent; fm2 and fragment2 drive the panel fragment in the marker frame.
     */
    public static FragmentManager fm = null;
    public static Fragment fragment = null;
    public static FragmentManager fm2 = null;
    public static Fragment fragment2 = null;

    /**
     * Pending menu requests set from outside. A positive id makes the timer select that options
     * item (topMenu) or drawer item (driverMenu, with pageMenu copied into settingsAccountPage)
     * once, after which each is reset to -1.
     */
    public static int topMenu = -1;
    public static int driverMenu = -1;
    public static int pageMenu = -1;

    public static int helpType = 0;
    public static String helpContent = "";
    /**
     * expirationMarkers stops the expired-markers purge from repeating until the next marker
     * refresh clears it; expirationMyMarkers does the same for the user's own markers.
     */
    public static boolean expirationMarkers = false;
    public static boolean expirationMyMarkers = false;
    /**
     * Request flag consumed by the timer, which then shows the map and opens the marker panel.
     */
    public static boolean showPanelMarkers = false;
    /**
     * While true, refreshing the user's own markers also starts markerCounter if it is not
     * running; logout sets it back to true.
     */
    public static boolean firstUpdateMarkers = true;

    /**
     * progressBar is shown while progressBarN, the number of unfinished operations counted by
     * showProgressBar, is above zero.
     */
    public static LinearLayout progressBar;
    public static int progressBarN = 0;

    public FrameLayout flContent;
    public FrameLayout flMap;

    NavigationView navigationView = null;
    public static Toolbar toolbar;
    public static Menu menu;
    public static View navHeaderView;

    private static ImageView mMessAuthorPhoto;
    private static ImageView mMessAuthorPhoto2;

    /**
     * Badge factory that draws the unread-alerts count on the alerts toolbar item.
     */
    CountBadge.Factory circleFactory;
    CountBadge.Factory circleChats;

    AutocompleteSupportFragment autocompleteFragment;

    /**
     * Drawer item whose page is shown. toContent disables it so it can't be picked again, and it
     * is enabled again on the next menu choice or when the map returns.
     */
    public static MenuItem driverItem;

    /**
     * Last toolbar item selected. The timer refreshes the alert lists only while this is the
     * alerts item, and any drawer selection clears it.
     */
    public static MenuItem menuItem;

    /**
     * Set in onCreate from the FLAG_DEBUGGABLE bit; it changes the toolbar title and the tag given
     * to the start help page.
     */
    public static boolean debugVersion = false;

    /**
     * onPause schedules finish() after TIMER_FINISH ms (1800000 ms is 30 minutes) unless onResume
     * cancels it; TIMER_PERIOD is the MyTimerTask interval in ms.
     */
    public static final int TIMER_FINISH = 1800000;
    public static final int TIMER_PERIOD = 2000;

    /**
     * Static reference set at the end of onCreate; the static addMarker overloads register it as
     * the marker click listener.
     */
    public static MainActivity activity;

    private UiSettings uiMap = null;

    /**
     * The cluster manager shows help markers not owned by the user. Its renderer copies each
     * item's tag onto the drawn marker so onMarkerClick can use it.
     */
    public ClusterRenderer clusterRenderer;
    public static ClusterManager<MyItem> mClusterManager;

    /**
     * Route drawing state filled from other classes. removeRoute clears all three, and
     * markerExpand fits the camera to routeBounds when it is set.
     */
    public ArrayList<Marker> routeMarkers = new ArrayList<>();
    public List<Polyline> routeLines = new ArrayList<>();
    public LatLngBounds routeBounds = null;

    /**
     * Camera target saved when the panel is collapsed to a full map, and restored when the panel
     * is expanded again.
     */
    private LatLng saveExpand = null;
    public FloatingActionButton fabExpand = null;
    public FloatingActionButton fabSearch = null;
    private FloatingActionButton fabHelp = null;
    private FloatingActionButton fabMap = null;
    private FloatingActionButton fabState = null;

    MarkerOptions startItemNew = null;
    Marker startMarkerNew = null;

    MyItem lastItemLow = null;

    /**
     * True until the first timer tick with a laid-out map has requested markers for the starting
     * view.
     */
    public boolean requestMessFirst = true;

    /**
     * linearMap holds the map and panel side by side in landscape and stacked in portrait;
     * linearCenter shows the centre pin while the panel is open.
     */
    private LinearLayout linearMap = null;
    private LinearLayout linearCenter = null;
    /**
     * Zoom in effect before the panel switched to HELP_ZOOM; it is restored when the panel closes.
     */
    private float saveZoom = 0;
    private final int HELP_ZOOM = 17;

    /**
     * Shared runGetMarkers state. requestMessWork is true while a handler chain is pending, and
     * requestMessBounds holds the bounds last asked for. requestOldBounds holds the whole-degree
     * bounds last sent, requestApiTime the time of the last handler pass, and requestHandlerTime
     * the start of the current chain.
     */
    public boolean requestMessWork = false;
    public LatLngBounds requestMessBounds = null;
    public LatLngBounds requestOldBounds = null;

    public long requestApiTime = 0;
    public long requestHandlerTime = 0;
    private Handler handlerMarkers = null;
    /**
     * Alternates on each handler pass that is not busy: a pass sends only when this is true and
     * then clears it; otherwise the pass just sets it. Busy passes and closing the marker panel
     * set it, so the next pass sends.
     */
    private boolean requestTrigger = true;

    /**
     * Keeps the map/panel layout in step with orientation: horizontal in landscape, vertical
     * otherwise, matching the check made in onCreate.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        if (linearMap != null) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                linearMap.setOrientation(LinearLayout.HORIZONTAL);
            } else {
                linearMap.setOrientation(LinearLayout.VERTICAL);
            }
        }

    }

    /**
     * Wires the views, buttons and drawer before the map exists; map work starts later in
     * onMapReady, which getMapAsync triggers. The toolbar is found before generalTitle writes to
     * it, and activity is assigned last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        linearCenter = findViewById(R.id. linearMarkerCenter);
        linearCenter.setVisibility(View.GONE);

        frameMarker = findViewById(R.id. marker);

        linearMap = findViewById(R.id. linearMap);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            linearMap.setOrientation(LinearLayout.HORIZONTAL);
        }

        fm = getSupportFragmentManager();
        fm2 = getSupportFragmentManager();

        flContent = findViewById(R.id. flContent);

        flMap = findViewById(R.id. flMap);
        // The map stays hidden until settingsFirst is set; the timer's first-run branch shows the
        // start help page and sets it.
        if (!ServiceGPS.myOptions.settingsFirst) {
            flMap.setVisibility(View.GONE);
        }

        toolbar = findViewById(R.id. toolbar);

        // True only when the application is built with the debuggable flag.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE) {
            debugVersion = true;
        }
        generalTitle();
        setSupportActionBar(toolbar);

        progressBar = findViewById(R.id. layoutProgressBar);

        fabExpand = findViewById(R.id. fabExpand);
        fabExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A hidden panel means it was collapsed, so markerExpand(false) brings it back;
                // otherwise markerExpand(true) collapses it to show the full map.
                if (frameMarker.getVisibility() != View.VISIBLE) {
                    markerExpand(false);
                } else {
                    markerExpand(true);
                }
            }
        });

        fabSearch = findViewById(R.id. fabSearch);
        fabSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // While a route is edited in the open panel, this button adds a waypoint through a
                // place search; n is the number the new point would get. Users with no UUID2 may
                // have MarkerHelpFragment.MAX_WAYPOINTS/2 points, and those with a 36-character
                // UUID2 the full maximum. For example, with a maximum of 10, an anonymous user who
                // has 5 points gets n = 6 and sees the toast. A UUID2 of any other length meets
                // neither check.
                if (frameMarker.getVisibility() == View.VISIBLE && MarkerHelpFragment2.editing) {

                    int n = MarkerHelpFragment2.nWayPoints() + 1;

                    if (ServiceGPS.myOptions.settingsUUID2.length() == 0 && n > MarkerHelpFragment.MAX_WAYPOINTS/2) {
                        ServiceGPS.myFunctions.showToast(ServiceGPS.myFunctions.id2String(R.string.error_nwaypoints) + " " + MarkerHelpFragment.MAX_WAYPOINTS/2 + "!", Toast.LENGTH_LONG);
                    } else if (ServiceGPS.myOptions.settingsUUID2.length() == 36 && n > MarkerHelpFragment.MAX_WAYPOINTS) {
                        ServiceGPS.myFunctions.showToast(ServiceGPS.myFunctions.id2String(R.string.error_nwaypoints) + " " + MarkerHelpFragment.MAX_WAYPOINTS + "!", Toast.LENGTH_LONG);
                    } else {
                        // The hint passed to the search names the waypoint number, e.g. "3 "
                        // followed by the mess_waipoint text.
                        startSearch(n + " " + ServiceGPS.myFunctions.id2String(R.string.mess_waipoint));
                    }
                    
                } else {

                    startSearch("");

                }

            }
        });

        fabMap = findViewById(R.id. fabMap);

        fabHelp = findViewById(R.id. fabHelp);
        fabHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Centres the map on the own marker and opens the panel with a fresh
                // MarkerHelpFragment under an empty tag, whereas onMarkerClick passes the clicked
                // marker's tag.
                LatLng latLng = startMarker.getPosition();
                mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));

                showMarkerPanel(true);

                try {
                    // A failed instantiation is ignored, so fragment2 keeps its previous value.
                    fragment2 = MarkerHelpFragment.class.newInstance();
                } catch (Exception ignored) {
                }

                fm2.beginTransaction().replace(R.id. marker, fragment2, "").commit();

            }
        });

        fabMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // settingsItSelf true means the own marker is placed by hand and GPS fixes no
                // longer move it (the timer checks this flag). Turning it off puts the marker on
                // the latest usable fix, or on startLocation. It then requests markers around the
                // view and checks location access.
                if (!ServiceGPS.myOptions.settingsItSelf) {
                    ServiceGPS.myOptions.settingsItSelf = true;
                    ServiceGPS.myFunctions.showToast(getResources().getString(R.string.map_noitself), -1);
                    fabMap.hide();
                    fabMap.setImageDrawable(getResources().getDrawable(R.mipmap.ic_action_location));
                } else {
                    ServiceGPS.myOptions.settingsItSelf = false;
                    ServiceGPS.myFunctions.showToast(getResources().getString(R.string.map_itself), -1);
                    fabMap.hide();
                    fabMap.setImageDrawable(getResources().getDrawable(R.mipmap.ic_action_location_2));
                    // A fix whose provider name is empty is treated as no fix.
                    if (ServiceGPS.lastLocation != null && ServiceGPS.lastLocation.getProvider().length() > 0) {
                        markerPosition(ServiceGPS.lastLocation, true);
                    } else if (startLocation != null && startLocation.getProvider().length() > 0) {
                        markerPosition(startLocation, true);
                    }
                    // bounds2radius turns the visible region around the camera target into a
                    // radius. Above zoom 5 the radius is tripled so markers beyond the edges are
                    // fetched too, and radius2bounds turns it back into a box for runGetMarkers.
                    LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
                    LatLng latLng = mMap.getCameraPosition().target;
                    double radius = ServiceGPS.myFunctions.bounds2radius(bounds, latLng);
                    if (mMap.getCameraPosition().zoom > 5) radius *= 3;
                    bounds = ServiceGPS.myFunctions.radius2bounds(latLng, radius);
                    runGetMarkers(bounds, ServiceGPS.myOperations.getFilters(), false);
                    toastLocation(true);
                }

                fabMap.show();
                fabMap.refreshDrawableState();
                // Persists the toggled mode.
                ServiceGPS.myOptions.saveSettings();
            }
        });
        if (ServiceGPS.myOptions.settingsItSelf) {
            fabMap.setImageResource(R.mipmap.ic_action_location);
            fabMap.refreshDrawableState();
        }

        fabState = findViewById(R.id. fabState);
        fabState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FragmentManager fm = getSupportFragmentManager();
                FilterDialog editNameDialogFragment = FilterDialog.newInstance("");
                editNameDialogFragment.show(fm, "fragment_filter");

            }
        });

        DrawerLayout drawer = findViewById(R.id. drawer_layout);
        // The toggle links the drawer to the toolbar's navigation icon; syncState sets that icon
        // to match the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id. nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        navHeaderView = navigationView.getHeaderView(0);


        // Places is initialized only when it is not already, using the Maps key from resources.
        if (!Places.isInitialized()) {
            Places.initialize(getApplicationContext(), getResources().getString(R.string.google_maps_key));
        }
        Places.createClient(this);


        // MapFragment is a platform fragment, so it is looked up with getFragmentManager rather
        // than the support manager.
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        mMessAuthorPhoto = findViewById(R.id. imageView);
        // settingsPhoto holds a Base64-encoded image; it is decoded and drawn only when non-empty.
        if (mMessAuthorPhoto != null && ServiceGPS.myOptions.settingsPhoto.length() > 0) {
            byte[] decodedString = Base64.decode(ServiceGPS.myOptions.settingsPhoto, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            mMessAuthorPhoto.setImageBitmap(decodedByte);
        }

        if (ServiceGPS.myOperations != null) ServiceGPS.myOperations.sessionID = "";
        // A 36-character UUID2 with authCounter in SAVE_UNDEFINED shows the logged-in menu. Every
        // other case calls menuLogin(false), which also clears UUID2 and saves the settings.
        if (ServiceGPS.myOptions.settingsUUID2.length() == 36 && ServiceGPS.authCounter.saved == ServiceGPS.SAVE_UNDEFINED) {
            menuLogin(true);
        } else {
            menuLogin(false);
        }

        circleFactory = new CountBadge.Factory(this, new CustomBadgeShape(this, 0.5f, Gravity.END | Gravity.TOP));

        circleChats = new CountBadge.Factory(this, new CustomBadgeShape(this, 0.5f, Gravity.END | Gravity.TOP));

        KeyboardUtils.addKeyboardToggleListener(this, new KeyboardUtils.SoftKeyboardToggleListener() {
            @Override
            public void onToggleSoftKeyboard(boolean isVisible) {
                visibleKBD = isVisible;
            }
        });

        // Refreshes the internet flag that startSettings, runGetMarkers and the timer read later.
        ServiceGPS.internet = ServiceGPS.myFunctions.checkInternet();

        // noActivity stays false while the screen exists; the delayed finish posted by onPause
        // sets it back to true.
        ServiceGPS.myOptions.noActivity = false;
        activity = this;
        searchWork = false;

    }


    /**
     * Marks the screen as off, which makes the timer skip every third tick. It also schedules the
     * activity to stop its timer and finish after TIMER_FINISH ms in the background.
     */
    @Override
    public void onPause() { super.onPause();

        ServiceGPS.myOptions.screenOn = false;

        handlerFinish.postDelayed(new Runnable() {
            public void run() {
                mTimer.cancel();
                mMyTimerTask.cancel();
                ServiceGPS.myOptions.noActivity = true;
                MainActivity.this.finish();
            }
        }, TIMER_FINISH);

    }

    /**
     * Main-looper handler holding only the delayed finish; onResume clears it with
     * removeCallbacksAndMessages(null).
     */
    public Handler handlerFinish = new Handler(Looper.getMainLooper());


    /**
     * Cancels a pending finish, marks the screen on and resets the progress counter. aroundStart
     * is set when aroundAge exceeds aroundAdd, which the timer reads as a request for a fresh
     * around count.
     */
    @Override
    protected void onResume() { super.onResume();

        handlerFinish.removeCallbacksAndMessages(null);

        ServiceGPS.myOptions.screenOn = true;
        if (ServiceGPS.aroundAge > aroundAdd+0 && ServiceGPS.myOptions.settingsFirst && !aroundStart) { aroundStart = true; }
        showProgressBar(0);

    }

    /**
     * One-shot guard so the timer calls onBackPressed at most once when the map projection is
     * still empty.
     */
    boolean back = false;

    /**
     * Back works through this order: close the drawer; return from a transport sub-page to the
     * transport page; bring the map back from a content page; expand a collapsed panel; close an
     * open panel. Only when none applies is the task sent to the background, rather than finishing
     * the activity.
     */
    @Override
    public void onBackPressed() {

        DrawerLayout drawer = findViewById(R.id. drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // The transport item is disabled while its page is shown. A toolbar title other than
            // the item's title means a sub-page is open, so the item is selected again.
            if (driverItem != null && !driverItem.isEnabled() && driverItem.getItemId() == R.id.nav_transport && !driverItem.getTitle().toString().equals(toolbar.getTitle().toString())) {
                onNavigationItemSelected(navigationView.getMenu().findItem(R.id.nav_transport));
            } else if (flMap.getVisibility() == View.GONE) {
                showMap();
            } else if (frameMarker.getVisibility() == View.GONE && fabExpand.getVisibility() != View.GONE) {
                markerExpand(false);
            } else if (frameMarker.getVisibility() != View.GONE) {
                showMarkerPanel(false);
            } else {
                moveTaskToBack(true);
            }
        }


    }

    /**
     * The menu is kept statically, and hideOption and showOption do nothing until this has run.
     * The map button starts hidden because the map is shown first.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu _menu) {
        menu = _menu;
        getMenuInflater().inflate(R.menu.main, menu);
        hideOption(R.id. action_map);
        ServiceGPS.myOperations.iconItself();
        return true;
    }

    /**
     * Leaving a drawer page through the toolbar re-enables driverItem. The alerts and chat
     * branches do what toContent does, except disabling the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Operations.voiceSlow = -1;
        AccountHardFragment.work = false;
        if (driverItem != null) driverItem.setEnabled(true);

        menuItem = item;

        int id = item.getItemId();

        if (id == R.id. action_alerts) {

            flMap.setVisibility(View.GONE);
            flContent.setVisibility(View.VISIBLE);
            toolbar.setTitle(item.getTitle().toString());

            hideOption(R.id. action_filter);
            showOption(R.id. action_map);

            try {
                fragment = AlertsFragment.class.newInstance();
            } catch (Exception ignored) {
            }

            fm.beginTransaction().replace(R.id. flContent, fragment, "").commit();

            return true;

        } else if (id == R.id. action_chat) {

            flMap.setVisibility(View.GONE);
            flContent.setVisibility(View.VISIBLE);
            toolbar.setTitle(item.getTitle().toString());

            hideOption(R.id. action_filter);
            showOption(R.id. action_map);

            try {
                fragment = ChatsFragment.class.newInstance();
            } catch (Exception ignored) {
            }

            fm.beginTransaction().replace(R.id. flContent, fragment, "").commit();

            return true;

        } else if (id == R.id. action_map) {

            showMap();

            return true;

        } else if (id == R.id. action_filter) {

            // This local manager shadows the static fm; both refer to the support fragment
            // manager.
            FragmentManager fm = getSupportFragmentManager();
            VehicleDialog editNameDialogFragment = VehicleDialog.newInstance("");
            editNameDialogFragment.show(fm, "fragment_vehicle");

            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The previous drawer item is enabled again and the new one stored; toContent disables it
     * while its page is shown. Clearing menuItem at the end stops the timer's alert-list refresh.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        Operations.voiceSlow = -1;
        if (driverItem != null) driverItem.setEnabled(true);

        driverItem = item;

        int id = item.getItemId();

        if (id == R.id. nav_settings) {

            toContent(item);

            try {
                fragment = OptionsFragment.class.newInstance();
            } catch (Exception ignored) {
            }

            fm.beginTransaction().replace(R.id. flContent, fragment, "").commit();

        } else if (id == R.id. nav_clear) {

            toContent(item);

            try {
                fragment = CleaningFragment.class.newInstance();
            } catch (Exception ignored) {
            }

            fm.beginTransaction().replace(R.id. flContent, fragment, "").commit();

        } else if (id == R.id. nav_registration) {

            // Registration stays available unless settingsAdd contains "[dsb]"; in that case a
            // toast is shown and nothing else changes.
            if (ServiceGPS.myOptions.settingsAdd.indexOf("[dsb]") < 0) {

                toContent(item);

                try {
                    fragment = EnterFragment.class.newInstance();
                } catch (Exception ignored) {
                }

                fm.beginTransaction().replace(R.id. flContent, fragment, "").commit();
            } else {
                ServiceGPS.myFunctions.showToast(R.string.tip_server_off,R.string.tip_server_off1);
            }

        } else if (id == R.id. nav_account) {

            toContent(item);

            try {
                fragment = AccountFragment.class.newInstance();
            } catch (Exception ignored) {
            }

            fm.beginTransaction().replace(R.id. flContent, fragment, "").commit();

        } else if (id == R.id. nav_transport) {

            // The transport counter is activated unless classesInFragment reports one of the three
            // transport classes as already present.
            if (!ServiceGPS.myOperations.classesInFragment("TransCar,TransMoto,TransVelo")) ServiceGPS.transCounter.activate(";");
            toContent(item);

            try {
                fragment = TransFragment.class.newInstance();
            } catch (Exception ignored) {
            }

            fm.beginTransaction().replace(R.id. flContent, fragment, "").commit();

        } else if (id == R.id. nav_logout) {

            // menuLogin(false) clears UUID2 and the logged-in menu items. A normal logout sends
            // the task to the background, while a forced one from the timer shows the map. The
            // saved push-token flag is reset and all markers are marked for reload.
            menuLogin(false);
            if (!logoutLight) { moveTaskToBack(true); } else {
                logoutLight = false;
                showMap();
            }
            ServiceGPS.myOptions.settingsTokenFCMsave = false;
            ServiceGPS.tokenFCMSetCounter.saved(ServiceGPS.SAVE_UNDEFINED);
            ServiceGPS.myOptions.saveSettings();

            firstUpdateMarkers = true;
            Operations.updateMyMarkers = true;
            Operations.updateMarkers = true;

        } else if (id == R.id. nav_hello) {

            toContent(item);

            try {
                fragment = HelpFragment.class.newInstance();
            } catch (Exception ignored) {
            }

            // HelpFragment gets the tag "start_test" in debuggable builds and "start_base"
            // otherwise; the help item uses "help".
            String fid = "start_"+(debugVersion ?"test":"base");
            fm.beginTransaction().replace(R.id. flContent, fragment, fid).commit();

        } else if (id == R.id. nav_help) {

            toContent(item);

            try {
                fragment = HelpFragment.class.newInstance();
            } catch (Exception ignored) {
            }

            fm.beginTransaction().replace(R.id. flContent, fragment, "help").commit();

        } else if (id == R.id. nav_share) {

            // Shares the app_play text through a chooser titled by nav_share2.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.app_play));
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.nav_share2)));

        } else if (id == R.id. nav_stat) {

            toContent(item);

            try {
                fragment = StatFragment.class.newInstance();
            } catch (Exception ignored) {
            }

            fm.beginTransaction().replace(R.id. flContent, fragment).commit();

        } else if (id == R.id. nav_about) {

            toContent(item);

            try {
                fragment = AboutFragment.class.newInstance();
            } catch (Exception ignored) {
            }

            fm.beginTransaction().replace(R.id. flContent, fragment).commit();

        }

        DrawerLayout drawer = findViewById(R.id. drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        menuItem = null;

        return true;
    }

    /**
     * false opens the panel over the map: the own marker is hidden, the title shows the around
     * count when known, and the saved camera target is restored. While editing, it also shows the
     * centre pin and hides route markers. true collapses the panel: it saves the camera target,
     * fits the route with 20 px padding and titles the map from markerType. While editing, it also
     * shows route markers. The location button stays hidden while an edited route has points.
     */
    public void markerExpand(boolean activitiMap) {

        if (!activitiMap) {

            frameMarker.setVisibility(View.VISIBLE);
            fabExpand.setImageResource(R.mipmap.ic_action_expand);
            if (MarkerHelpFragment2.editing) {
                fabSearch.setImageResource(R.mipmap.ic_action_add);
            } else {
                fabSearch.setImageResource(R.mipmap.ic_action_search);
            }
            fabMap.hide();
            startMarker.setVisible(false);

            // The around count is shown only when both it and its age are non-negative.
            if (ServiceGPS.around >= 0 && ServiceGPS.aroundAge >= 0) {
                toolbar.setTitle(ServiceGPS.around + " " + getResources().getString(R.string.app_around));
            } else {
                toolbar.setTitle(R.string.action_marker_help);
            }

            if (MarkerHelpFragment2.editing) MarkerHelpFragment2.markerCenter.setVisibility(View.VISIBLE);

            if (saveExpand != null) {
                mMap.moveCamera(CameraUpdateFactory.newLatLng(saveExpand));
            }

            if (MarkerHelpFragment2.editing) markersRoute(false);

        } else {

            saveExpand = mMap.getCameraPosition().target;

            frameMarker.setVisibility(View.GONE);
            fabExpand.setImageResource(R.mipmap.ic_action_collapse);
            fabSearch.setImageResource(R.mipmap.ic_action_search);
            if (MarkerHelpFragment2.editing && MarkerHelpFragment2.nPoint > 0) {
                fabMap.hide();
            } else {
                fabMap.show();
            }
            startMarker.setVisible(true);

            if (routeBounds != null) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(routeBounds, 20);
                mMap.moveCamera(cameraUpdate);
            }

            toolbar.setTitle(MarkerHelpFragment.markerType());

            if (MarkerHelpFragment2.editing) MarkerHelpFragment2.markerCenter.setVisibility(View.GONE);

            if (MarkerHelpFragment2.editing) markersRoute(true);

        }

    }

    /**
     * Switches from the map to a content page titled by item, swaps the filter button for the map
     * button and disables item so it can't be picked again while shown.
     */
    private void toContent(MenuItem item) {
        flMap.setVisibility(View.GONE);
        flContent.setVisibility(View.VISIBLE);
        toolbar.setTitle(item.getTitle().toString());

        hideOption(R.id. action_filter);
        showOption(R.id. action_map);

        item.setEnabled(false);
    }

    /**
     * Closes an open panel first, through showMarkerPanel(false), so its cleanup runs before the
     * map returns.
     */
    public void showMap() {

        if (linearCenter.getVisibility() != View.GONE) showMarkerPanel(false);

        flContent.setVisibility(View.GONE);
        flMap.setVisibility(View.VISIBLE);
        generalTitle();

        hideOption(R.id. action_map);
        showOption(R.id. action_filter);

        if (driverItem != null) driverItem.setEnabled(true);

    }

    /**
     * hideOption and showOption are no-ops until onCreateOptionsMenu has stored menu.
     */
    private void hideOption(int id) {
            if (menu != null) {
                MenuItem item = menu.findItem(id);
                item.setVisible(false);
            }
    }

    private void showOption(int id) {
        if (menu != null) {
            MenuItem item = menu.findItem(id);
            item.setVisible(true);
        }
    }

    /**
     * Container of the marker panel. GONE means the plain map, and most handlers here branch on
     * it.
     */
    public static FrameLayout frameMarker = null;

    /**
     * true opens the panel: it removes the help circle, saves the current zoom and switches to
     * HELP_ZOOM, and hides the buttons, the own marker and all other markers. false restores the
     * zoom and buttons, removes the panel fragment and shows the user's markers. It shows the
     * others too when settingsFilterHelp is on, then clears route and editing state.
     */
    private void showMarkerPanel(boolean activitiMap) {

        if (activitiMap) {

            if (mapCircle != null) mapCircle.remove();

            ImageView imageView = findViewById(R.id. imageMarkerCenter);
            int pad = imageView.getDrawable().getIntrinsicHeight();
            linearCenter.setPadding(0, 0, 0, pad);

            saveZoom = mMap.getCameraPosition().zoom;
            mMap.moveCamera(CameraUpdateFactory.zoomTo(HELP_ZOOM));

            frameMarker.setVisibility(View.VISIBLE);
            fabHelp.hide();
            fabMap.hide();
            fabState.hide();
            fabExpand.show();
            fabSearch.setImageResource(R.mipmap.ic_action_add);
            startMarker.setVisible(false);
            linearCenter.setVisibility(View.VISIBLE);

            ServiceGPS.myOperations.markersShowMy(false);
            ServiceGPS.myOperations.markersShow(false);

        } else {

            ServiceGPS.markerSetCounter.stateText(null, 0);

            mMap.moveCamera(CameraUpdateFactory.zoomTo(saveZoom));

            frameMarker.setVisibility(View.GONE);
            fabHelp.show();
            fabMap.show(); fabMap.refreshDrawableState();
            fabState.show();
            fabExpand.hide();
            fabSearch.setImageResource(R.mipmap.ic_action_search);
            startMarker.setVisible(true);
            linearCenter.setVisibility(View.GONE);

            try {
                // Removal is attempted only when fm2 holds any fragment; failures, such as
                // fragment2 being null, are ignored.
                if (fm2.getFragments().size() - 1 >= 0) {
                    FragmentTransaction transaction = fm2.beginTransaction();
                    transaction.remove(fragment2);
                    transaction.commit();
                }
            } catch (Exception ignored) {
            }

            generalTitle();

            ServiceGPS.myOperations.markersShowMy(true);
            if (ServiceGPS.myOptions.settingsFilterHelp) ServiceGPS.myOperations.markersShow(true);

            if (visibleKBD) ServiceGPS.myFunctions.visibleKBD(false);

            // The next runGetMarkers handler pass sends its request immediately.
            requestTrigger = true;

            // Redraws the help circle around the saved own position.
            ServiceGPS.myOperations.helpCircle(new LatLng(ServiceGPS.myOptions.settingsMyLat, ServiceGPS.myOptions.settingsMyLon));
            removeRoute();
            MarkerHelpFragment2.editing = false;
            MarkerHelpFragment.start = false;
            routeBounds = null;

        }

    }

    /**
     * false shows registration, hides account and logout, shows the anonymous name and launcher
     * icon, and clears UUID2. true clears settingsLastLogin, shows account and logout, and
     * displays the login name with the thumbnail from getThumb. Settings are saved either way.
     */
    public void menuLogin(boolean login) {

        TextView textView = navHeaderView.findViewById(R.id. textView);
        CircleImageView imageView = navHeaderView.findViewById(R.id. imageView);

        if (!login) {

            navigationView.getMenu().findItem(R.id. nav_registration).setVisible(true);
            navigationView.getMenu().findItem(R.id. nav_account).setVisible(false);
            navigationView.getMenu().findItem(R.id. nav_logout).setVisible(false);
            textView.setText(R.string.driver_anonim);
            ServiceGPS.myOptions.settingsUUID2 = "";
            imageView.setImageResource(R.mipmap.ic_launcher);

        } else {

            ServiceGPS.myOptions.settingsLastLogin = "";
            navigationView.getMenu().findItem(R.id. nav_registration).setVisible(false);
            navigationView.getMenu().findItem(R.id. nav_account).setVisible(true);
            navigationView.getMenu().findItem(R.id. nav_logout).setVisible(true);
            textView.setText(ServiceGPS.myOptions.settingsLogin2);
            imageView.setImageBitmap(ServiceGPS.myOperations.getThumb(ServiceGPS.myOptions.settingsUUID2, navHeaderView, R.id. imageView, R.drawable.anonim0));

        }

        ServiceGPS.myOptions.saveSettings();

    }

    /**
     * Title priority: "API off" when settingsAdd contains "[dsb]", then the around count when
     * known, then "Alpha" plus the version in debuggable builds, and otherwise the app name.
     */
    private void generalTitle() {

        if (ServiceGPS.myOptions.settingsAdd.indexOf("[dsb]") >= 0) {

            toolbar.setTitle("API off");

        } else if (ServiceGPS.aroundAge >= 0 && ServiceGPS.around >= 0) {

            toolbar.setTitle(ServiceGPS.around + " " + getResources().getString(R.string.app_around));

        } else if (debugVersion) {
            toolbar.setTitle("Alpha " + ServiceGPS.myFunctions.getVersion(true));
        } else {
            toolbar.setTitle(R.string.app_name);
        }

    }

    /**
     * Opens place autocomplete restricted to a box around the latest usable fix, or around the
     * camera target when there is none. The radius is never below 120000 in bounds2radius units: a
     * computed 30000 becomes 120000, while 200000 is kept. The chosen place arrives in
     * onActivityResult.
     */
    public void startSearch(String defaultQuery) {

        searchWork = true;

        LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
        LatLng latLng;
        if (ServiceGPS.lastLocation == null || ServiceGPS.lastLocation.getProvider().length() == 0) {
            latLng = mMap.getCameraPosition().target;
        } else {
            latLng = new LatLng(ServiceGPS.lastLocation.getLatitude(), ServiceGPS.lastLocation.getLongitude());
        }
        double radius = ServiceGPS.myFunctions.bounds2radius(bounds, latLng);
        if (radius <= 120000) radius = 120000;
        RectangularBounds searchBounds = RectangularBounds.newInstance(ServiceGPS.myFunctions.radius2bounds(latLng, radius));

        List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG);


        Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, fields)
                .setLocationRestriction(searchBounds)
                .setHint(defaultQuery)
                .build(getApplicationContext());
        startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE);

    }

    private MapFragment mapFragment = null;

    @Override
    public boolean onMarkerClick(Marker marker) {

        if (marker.equals(startMarker)) return false; if (marker.getTag() == null) return false;

        if (lastMarkerLow != null) {

            lastMarkerLow.setZIndex(ZINDEX_LOW);

        }


        lastMarkerLow = marker;

        marker.setZIndex(ZINDEX_MED);

        if (frameMarker.getVisibility() == View.GONE && fabExpand.getVisibility() == View.GONE) {

            showMarkerPanel(true);

            try {
                fragment2 = MarkerHelpFragment.class.newInstance();
            } catch (Exception ignored) {
            }

            fm2.beginTransaction().replace(R.id. marker, fragment2, marker.getTag().toString()).commit();

        }

        return false;
    }

    /**
     * mMap is set first because every later step uses it. The cluster manager becomes the
     * camera-idle listener, so clusters are recomputed after each move. startSettings adds the own
     * marker and loads stored markers; the timer then starts after 200 ms, and mapReady lets its
     * ticks run.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {

        mMap = googleMap;
        mMap.moveCamera(CameraUpdateFactory.zoomTo(START_ZOOM));

        mMap.setOnCameraMoveStartedListener(this);
        mMap.setOnCameraMoveListener(this);
        mMap.stopAnimation();

        mMap.setTrafficEnabled(ServiceGPS.myOptions.settingsFilterTraffic);
        mMap.setBuildingsEnabled(true);

        mClusterManager = new ClusterManager<>(this, mMap);
        clusterRenderer = new ClusterRenderer(this,mMap,mClusterManager);
        mMap.setOnCameraIdleListener(mClusterManager);
        mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<MyItem>() {
            @Override public boolean onClusterItemClick(MyItem item) { return false; }
        });

        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {

                // Taps are ignored while the panel is visible. Otherwise a tap switches to manual
                // placement, moves the own marker there and saves the position.
                if (frameMarker.getVisibility() == View.VISIBLE) return;

                if (!ServiceGPS.myOptions.settingsItSelf) {
                    ServiceGPS.myOptions.settingsItSelf = true;
                    ServiceGPS.myFunctions.showToast(getResources().getString(R.string.map_noitself), -1);
                    fabMap.hide();
                    fabMap.setImageDrawable(getResources().getDrawable(R.mipmap.ic_action_location));
                }

                fabMap.show(); fabMap.refreshDrawableState();

                markerPosition(startMarker, point);

            }
        });

        uiMap = mMap.getUiSettings();
        uiMap.setZoomControlsEnabled(true);
        uiMap.setTiltGesturesEnabled(true);
        uiMap.setMapToolbarEnabled(false);

        startSettings();

        if (mTimer != null) mTimer.cancel(); // the timer of an earlier map screen
        mTimer = new Timer();
        mMyTimerTask = new MyTimerTask();
        mTimer.schedule(mMyTimerTask, 200, TIMER_PERIOD);

        ServiceGPS.mapReady = true;
    }

    /**
     * Only user gestures with the panel closed fetch markers for the enlarged area around the
     * view; a failure shows the unknown-error toast.
     */
    @Override
    public void onCameraMoveStarted(int reason) {

        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE && frameMarker.getVisibility() == View.GONE) {

            try {

                LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
                LatLng latLng = mMap.getCameraPosition().target;
                double radius = ServiceGPS.myFunctions.bounds2radius(bounds, latLng);
                if (mMap.getCameraPosition().zoom > 5) radius *= 3;
                bounds = ServiceGPS.myFunctions.radius2bounds(latLng, radius);
                runGetMarkers(bounds, ServiceGPS.myOperations.getFilters(), false);

            } catch (Exception e) {

                ServiceGPS.myFunctions.showToast(R.string.error_unknown, 0);

            }

        }

    }

    /**
     * lastZoom is the zoom seen by the previous onCameraMove call; lastLat and lastLng are the
     * last target copied into an edited waypoint.
     */
    float lastZoom = START_ZOOM;

    double lastLat = 0;
    double lastLng = 0;

    /**
     * Serves two cases. While a route is edited and no search runs, each new camera target is
     * saved as the current waypoint and shown as formatted coordinates. When the zoom drops below
     * the previous call's zoom, with the panel closed and editing not started, markers are fetched
     * for the larger area. For example, 12 then 11.5 triggers a fetch, while 11.5 then 11.8 does
     * not. lastZoom is updated on every call.
     */
    @Override
    public void onCameraMove() {

        float zoom = mMap.getCameraPosition().zoom;

        if (!searchWork && MarkerHelpFragment2.editing && MarkerHelpFragment.start) {

            try {

                LatLng latLng = mMap.getCameraPosition().target;
                if (lastLat != latLng.latitude || lastLng != latLng.longitude) {
                    MarkerHelpFragment2.saveLatLng(latLng);
                    MarkerHelpFragment2.myCoords.setText(ServiceGPS.myOperations.coordsFormat(latLng.latitude, latLng.longitude, ServiceGPS.myOptions.settingsTypeCoords));
                    lastLat = latLng.latitude;
                    lastLng = latLng.longitude;
                }


            } catch (Exception ignored) { }

        }

        if (zoom < lastZoom && frameMarker.getVisibility() == View.GONE && !MarkerHelpFragment.start) {

            try {

                LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
                LatLng latLng = mMap.getCameraPosition().target;
                double radius = ServiceGPS.myFunctions.bounds2radius(bounds, latLng);
                if (zoom > 5) radius *= 3;
                bounds = ServiceGPS.myFunctions.radius2bounds(latLng, radius);
                runGetMarkers(bounds, ServiceGPS.myOperations.getFilters(), false);

            } catch (Exception ignored) { }

        }
        lastZoom = zoom;

    }


    /**
     * Adds the own marker with the marker_my icon at ZINDEX_SLF. It stores the position in
     * settings as floats parsed from the coordinates' decimal text and redraws the help circle.
     * The camera moves there only when pos is true.
     */
    public Marker addMarker(String title, String snippet, Location location, boolean pos) {

        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        MarkerOptions markerOptions = new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.marker_my))
                .position(latLng)
                .title(title)
                .snippet(snippet)
                .zIndex(ZINDEX_SLF);

        if (pos) {
            mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        }

        ServiceGPS.myOptions.settingsMyLat = Float.valueOf(String.valueOf(latLng.latitude));
        ServiceGPS.myOptions.settingsMyLon = Float.valueOf(String.valueOf(latLng.longitude));

        ServiceGPS.myOperations.helpCircle(latLng);


        // Setting the listener again on each add is harmless, because the map keeps a single
        // marker click listener.
        mMap.setOnMarkerClickListener(activity);
        return mMap.addMarker(markerOptions);

    }

    /**
     * Like the own-marker overload, but with a chosen icon and without touching settings or the
     * help circle.
     */
    public static Marker addMarker(String title, String snippet, Location location, boolean pos, int iconRes) {

        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        MarkerOptions markerOptions = new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(iconRes))
                .position(latLng)
                .title(title)
                .snippet(snippet)
                .zIndex(ZINDEX_SLF);

        if (pos) {
            mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        }

        mMap.setOnMarkerClickListener(activity);
        return mMap.addMarker(markerOptions);

    }

    /**
     * Same as the overload above, with the marker's initial visibility set by visible.
     */
    public static Marker addMarker(String title, String snippet, Location location, boolean move, int iconRes, boolean visible) {

        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        MarkerOptions markerOptions = new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(iconRes))
                .position(latLng)
                .title(title)
                .snippet(snippet)
                .visible(visible)
                .zIndex(ZINDEX_SLF);

        if (move) {
            mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        }

        mMap.setOnMarkerClickListener(activity);
        return mMap.addMarker(markerOptions);

    }

    /**
     * Adds a tagged marker at ZINDEX_MED. With auth, the marker goes straight onto the map and
     * into mapMarkersMy. Otherwise it is wrapped in a MyItem that always joins mapItems but is
     * clustered only when settingsFilterHelp is on; cluster() then redraws the clusters.
     */
    public static void addMarker(String title, String snippet, Location location, boolean move, int iconRes, String tag, boolean auth) {

        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        MarkerOptions markerOptions = new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(iconRes))
                .position(latLng)
                .title(title)
                .snippet(snippet)
                .zIndex(ZINDEX_MED);

        if (move) {
            mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        }

        if (auth) {
            Marker marker = mMap.addMarker(markerOptions);
            marker.setTag(tag);
            ServiceGPS.myOperations.mapMarkersMy.add(marker);
        } else {
            MyItem myItem = new MyItem(markerOptions, tag, iconRes);
            if (ServiceGPS.myOptions.settingsFilterHelp) mClusterManager.addItem(myItem);
            ServiceGPS.myOperations.mapItems.add(myItem);
            mClusterManager.cluster();
        }

        mMap.setOnMarkerClickListener(activity);

    }

    /**
     * Moves the own marker to a real fix, skipping null and exactly 0,0. The position is saved and
     * the snippet set to the current time. An open info window is closed and reopened so it shows
     * the new text. Copying the fix into startLocation lets the timer see it as already applied.
     */
    private void markerPosition(Location location, boolean move) {

        if (startMarker != null && location != null && (location.getLatitude() != 0 || location.getLongitude() != 0)) {

            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

            ServiceGPS.myOptions.settingsMyLat = Float.valueOf(String.valueOf(latLng.latitude));
            ServiceGPS.myOptions.settingsMyLon = Float.valueOf(String.valueOf(latLng.longitude));
            ServiceGPS.myOptions.saveSettings();

            startMarker.setPosition(latLng);

            startMarker.setTitle(startMarker.getTitle().toString());
            startMarker.setSnippet(ServiceGPS.myFunctions.date2String(new Date()));
            if (startMarker.isInfoWindowShown()) { startMarker.hideInfoWindow(); startMarker.showInfoWindow(); }

            if (move) {
                mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
            }

            startLocation.set(location);

            ServiceGPS.myOperations.helpCircle(latLng);

        }

    }

    private void markerPosition() {

        if (startMarker == null) return;

        LatLng latLng = startMarker.getPosition();
        if (latLng.latitude == 0 && latLng.longitude == 0) return;
        mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));

    }

    private void markerPosition(Marker marker, Location location) {

        if (marker == null || location == null) return;

        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        marker.setPosition(latLng);

    }

    /**
     * Used for map taps. Unlike the Location version, it has no zero check and leaves
     * startLocation unchanged.
     */
    private void markerPosition(Marker startMarker, LatLng latLng) {

        if (startMarker == null || latLng == null) return;

        startMarker.setPosition(latLng);
        startMarker.setSnippet(ServiceGPS.myFunctions.date2String(new Date()));

        ServiceGPS.myOptions.settingsMyLat = Float.valueOf(String.valueOf(latLng.latitude));
        ServiceGPS.myOptions.settingsMyLon = Float.valueOf(String.valueOf(latLng.longitude));
        ServiceGPS.myOptions.saveSettings();

        ServiceGPS.myOperations.helpCircle(latLng);

    }

    /**
     * Builds a default marker tinted with the hue of a colour string that Color.parseColor
     * accepts; saturation and value are dropped. For example, "#FF0000" gives hue 0 and "#00FF00"
     * hue 120. An unknown colour string makes parseColor throw.
     */
    public BitmapDescriptor
    getMarkerIcon(String color) {
        float[] hsv = new float[3];
        Color.colorToHSV(Color.parseColor(color), hsv);
        return BitmapDescriptorFactory.defaultMarker(hsv[0]);
    }

    /**
     * Removes route lines and markers from the map before emptying the lists; clearing routeBounds
     * stops markerExpand from refitting the camera.
     */
    public void removeRoute() {

        for (Polyline polyline : routeLines) {
            polyline.remove();
        }
        routeLines.clear();

        for (Marker marker : routeMarkers) {
            marker.remove();
        }
        routeMarkers.clear();

        routeBounds = null;

    }

    /**
     * Shows or hides route markers without removing them.
     */
    public void markersRoute(boolean visible) {

        for (Marker marker : routeMarkers) {
            marker.setVisible(visible);
        }

    }

    /**
     * Turns coordinates into text. flag 0 gives the locality. flag 1 gives the last part of the
     * first address line without the postal code, e.g. "Land" from "Street 1, Town, 12345, Land".
     * flag 2 gives the locality plus that part, "Town, Land", and flag 3 adds the leading parts
     * before the locality or postal code, "Street 1, Town, Land". flag -1 gives only those leading
     * parts, "Street 1"; other values give "". The cached result, the route table and the Geocoder
     * are tried in that order. null means an I/O error.
     */
    public String reverseGeoCode(Context context, double latitude, double longitude, int flag) {

        String addressStr = "";

        LatLng latLng = new LatLng(latitude, longitude);
        final String latitude5 = ServiceGPS.myOperations.lat5(latLng);
        final String longitude5 = ServiceGPS.myOperations.lng5(latLng);

        // Cache hit: the same coordinates at five decimals as the last saved lookup, with a
        // non-empty address.
        if (latitude5.equals(ServiceGPS.saveGeoCodeLat) && longitude5.equals(ServiceGPS.saveGeoCodeLon) && ServiceGPS.saveGeoCodeAdr.length() > 0) return ServiceGPS.saveGeoCodeAdr;

        addressStr = ServiceGPS.myOperations.getRouteOne(latitude, longitude);
        if (addressStr.length() > 0) return addressStr;

        // Every exit after this point decrements the progress counter once, including the rethrow
        // below.
        MainActivity.showProgressBar(1);

        final Geocoder geocoder = new Geocoder(context, Locale.getDefault());

        try {
            final List<Address> addresses;
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if(addresses != null && addresses.size() >0 ) {
                final Address address = addresses.get(0);

                if(flag == 0){
                    addressStr = address.getLocality();
                }
                else{

                    String zip = "";
                    if (address.getPostalCode() != null) {
                        zip = address.getPostalCode();
                    }

                    // last part of the address line that is not the postal code
                    String addressLine = address.getAddressLine(0);
                    String[] split = addressLine.split(",");
                    int i = split.length - 1;
                    while (i >= 0) {
                        // Walking from the end, parts containing the postal code are skipped. The
                        // first other part is taken, or "" when the address has no country name.
                        if (zip.length() != 0 && split[i].indexOf(zip) >= 0) {
                            i--;
                        } else {
                            if (address.getCountryName() != null) {
                                addressStr = split[i].trim();
                            } else {
                                addressStr = "";
                            }
                            break;
                        }
                    }

                    if (flag != 1) {

                        // leading parts of the address line before the locality or the postal code
                        String street = "";
                        if (flag == 3 || flag == -1) {
                            // The cut-off part is the saved settingsLocality, else the geocoded
                            // locality, else the last part found above.
                            String pod = Options.settingsLocality;
                            if (pod.length() == 0) pod = address.getLocality();
                            if (pod == null || pod.length() == 0) pod = addressStr;
                            if (pod == null) pod = "";
                            for (int ii = 0; ii < split.length; ii++) {
                                addressLine = split[ii].trim();
                                if (pod.length() > 0 && addressLine.equals(pod)) break;
                                if (zip.length() > 0 && addressLine.indexOf(zip) >= 0) break;
                                if (street.length() > 0) street += ", ";
                                street += split[ii].trim();
                            }
                        }

                        if (flag == 2 || flag == 3) {

                            String locality = address.getLocality(); if (locality == null) locality = "";

                            // With no last part, a multi-part line falls back to the bare
                            // locality; a one-part line keeps addressLine as it is.
                            if (addressStr != null && addressStr.length() > 0) {
                                addressLine = (locality.length() > 0 ? locality + ", " : locality) + addressStr;
                            } else if (split.length != 1) {
                                addressLine = locality;
                            }

                            if (street.length() > 0 && addressLine.length() > 0) street += ", ";
                            if (addressLine.length() > 0) {
                                addressStr = street + addressLine;
                            } else {
                                addressStr = street;
                            }

                        } else {
                            addressStr = street;
                        }

                        // Only non-empty results of flags other than 0 and 1 are cached in memory
                        // and stored, and the insert runs later on the main thread. The delete
                        // drops rows whose _id is above the 501st smallest, keeping the 501 rows
                        // with the smallest ids.
                        if (addressStr.length() > 0) {
                            ServiceGPS.saveGeoCodeLat = latitude5;
                            ServiceGPS.saveGeoCodeLon = longitude5;
                            ServiceGPS.saveGeoCodeAdr = addressStr;
                            Handler handler = new Handler(Looper.getMainLooper());
                            final String addr = addressStr;
                            handler.post(new Runnable() {
                                public void run() {
                                    long date = new Date().getTime();
                                    String sql = "INSERT INTO route (lat1, lon1, start_address, date) VALUES (" + latitude5 + ", " + longitude5 + ", " + DatabaseUtils.sqlEscapeString(addr) + ", " + date + ")";
                                    ServiceGPS.mySQL.queryTransactionNA(sql);
                                    ServiceGPS.mySQL.queryTransactionNA("DELETE FROM route " +
                                        "WHERE _id>(SELECT _id FROM route ORDER BY _id ASC LIMIT 500, 1)");
                                }
                            });
                        }

                    }

                }

            }
        } catch (IOException ioe) {
            MainActivity.showProgressBar(-1);
            return null;
        } catch (Throwable e) {
            MainActivity.showProgressBar(-1);
            throw e;
        }

        MainActivity.showProgressBar(-1);

        if (addressStr == null) return "";
        return addressStr;
    }

    /**
     * om selects the travel mode: -1 and -3 mean walking, -2 transit, 1 bicycling, anything else
     * driving. The two LatLng arguments are origin and destination. The
     * result is minutes; -1 means bad input or a failed request, and -2 means no route was found.
     */
    public int durationRoute(int om, LatLng origin, LatLng destination) {

        // A stored route for the same mode and end points is returned at once, without the
        // progress bar. Otherwise the Directions API is called synchronously, with departure now
        // and a pessimistic traffic model, so this blocks its thread. om 2 uses the plain
        // duration; other modes use the duration in traffic, falling back to the plain one when it
        // is absent. For example, a leg of 3000 s gives 50 minutes, or 10 for om -3.
        int result = -1;

        if (origin != null && destination != null && om != 0) {

            MyRoute route = ServiceGPS.myOperations.getRoute(om, origin, destination);
            if (route != null) return route.duration;

        MainActivity.showProgressBar(1);

        GeoApiContext context = new GeoApiContext.Builder()
                .apiKey(getResources().getString(R.string.google_maps_key))
                .build();

        try {
            TravelMode mode = TravelMode.DRIVING;
            // Set before the request, so a reply with no routes leaves -2.
            result = -2;
            if (om == -1) { mode = TravelMode.WALKING; } else if (om == -2) { mode = TravelMode.TRANSIT; } else if (om == -3) { mode = TravelMode.WALKING; } else if (om == 1) { mode = TravelMode.BICYCLING; }

            DirectionsResult directionsResult = DirectionsApi.newRequest(context)
                    .mode(mode)
                    .alternatives(false)
                    .language(Locale.getDefault().getLanguage())
                    .trafficModel(TrafficModel.PESSIMISTIC)
                    .departureTimeNow()
                    .origin(ServiceGPS.myOperations.latLng5(origin))
                    .destination(ServiceGPS.myOperations.latLng5(destination))
                    .await();


             if (directionsResult.routes.length > 0) {

                    final String steps = ObjectSerializer.serialize(directionsResult.routes[0].legs[0].steps);
                    final String start_address = directionsResult.routes[0].legs[0].startAddress;
                    final String end_address = directionsResult.routes[0].legs[0].endAddress;
                    final long dist = directionsResult.routes[0].legs[0].distance.inMeters;
                    long duration = directionsResult.routes[0].legs[0].duration.inSeconds / 60;
                    long durationInTraffic = directionsResult.routes[0].legs[0].durationInTraffic == null?duration:directionsResult.routes[0].legs[0].durationInTraffic.inSeconds / 60;
                    int minutes;
                    if (om == 2) {
                        minutes = Integer.parseInt(String.valueOf(duration));
                    } else {
                        minutes = Integer.parseInt(String.valueOf(durationInTraffic));
                    }
                    // om == -3 counts a fifth of the walking time
                    result = om == -3 ? minutes / 5 : minutes;

                    // The found route is stored through a task posted to the main thread, which
                    // runs after this method has returned its result.
                    new Handler(Looper.getMainLooper()).post(new SaveRouteTask(origin, destination, om, result, dist, steps, start_address, end_address));

                }

        } catch (Exception e1) {
            result = -1;
        } finally {
            MainActivity.showProgressBar(-1);
        }

        }

        return result;
    }

    /** Saves a route found by durationRoute (posted to the main thread as a SaveRouteTask). */
    static void saveRoute(LatLng origin, LatLng destination, int om, int durationInMinutes, long dist, String steps, String start_address, String end_address) {
        // Stores a full route row, then deletes route rows older than 86400000 ms, which is one
        // day.
        long date = new Date().getTime();
        String sql = "INSERT INTO route (lat1, lon1, lat2, lon2, vehicle, duration, dist, route, start_address, end_address, date) VALUES (" +
                ServiceGPS.myOperations.lat5(origin) + ", " + ServiceGPS.myOperations.lng5(origin) + ", " + ServiceGPS.myOperations.lat5(destination) + ", " + ServiceGPS.myOperations.lng5(destination) + ", " + om + ", " + durationInMinutes + ", "+dist+ ", '" + steps + "', " + DatabaseUtils.sqlEscapeString(start_address) + ", " + DatabaseUtils.sqlEscapeString(end_address) + ", " + date + ")";
        ServiceGPS.mySQL.queryTransactionNA(sql);
        sql = "DELETE FROM route " +
                "WHERE date<" + (date-86400000);
        ServiceGPS.mySQL.queryTransactionNA(sql);
    }

    /**
     * Asks for one route through all points of arrayList in order, each read from "lat" and "lon".
     * The first point is the origin, the last the destination and the rest waypoints. Returns the
     * number of legs, -2 when no route is found, and -1 for bad input or a failed request. om maps
     * -1 to walking, -2 to transit, 1 to bicycling and anything else to driving; om 2 keeps the
     * duration without traffic.
     */
    public int pointsRoute(int om, ArrayList<MyData> arrayList) {

        int result = -1;

        if (arrayList == null || arrayList.size() < 2 || om == 0) return result;

        int num = arrayList.size();

        MainActivity.showProgressBar(1);

        GeoApiContext context = new GeoApiContext.Builder()
                .apiKey(getResources().getString(R.string.google_maps_key))
                .build();

        try {

            TravelMode mode = TravelMode.DRIVING;
            if (om == -1) { mode = TravelMode.WALKING; } else if (om == -2) { mode = TravelMode.TRANSIT; } else if (om == 1) { mode = TravelMode.BICYCLING; }

            // n points give n-2 waypoints: four points give two, and the reply has three legs.
            String[] points = new String[num-2];
            for (int i = 1; i < num-1; i++) {
                points[i-1] = ServiceGPS.myOperations.float5(arrayList.get(i).getFloat("lat"))+","+ServiceGPS.myOperations.float5(arrayList.get(i).getFloat("lon"));
            }
            String lat1lng1 = ServiceGPS.myOperations.double5(arrayList.get(0).getFloat("lat"))+","+ServiceGPS.myOperations.double5(arrayList.get(0).getFloat("lon"));
            String lat2lng2 = ServiceGPS.myOperations.double5(arrayList.get(num-1).getFloat("lat"))+","+ServiceGPS.myOperations.double5(arrayList.get(num-1).getFloat("lon"));
            DirectionsResult directionsResult = DirectionsApi.newRequest(context)
                    .mode(mode)
                    .alternatives(false)
                    .language(Locale.getDefault().getLanguage())
                    .trafficModel(TrafficModel.PESSIMISTIC)
                    .departureTimeNow()
                    .origin(lat1lng1)
                    .destination(lat2lng2)
                    .waypoints(points)
                    .await();

            if (directionsResult.routes.length > 0) {

                long duration, durationInTraffic;

                // Leg i ends at point i+1, so its duration, distance, end address and serialized
                // steps go to that element. The first leg's start address also goes to point 0.
                // With three legs, elements 1 to 3 are filled.
                for (int i = 0; i < num && i < directionsResult.routes[0].legs.length; i++) {


                    MyData data = arrayList.get(i+1);

                    duration = directionsResult.routes[0].legs[i].duration.inSeconds / 60;
                    durationInTraffic = directionsResult.routes[0].legs[i].durationInTraffic == null?duration:directionsResult.routes[0].legs[i].durationInTraffic.inSeconds / 60;
                    if (om == 2) {
                        data.setValue("duration", Integer.parseInt(String.valueOf(duration)));
                    } else {
                        data.setValue("duration", Integer.parseInt(String.valueOf(durationInTraffic)));
                    }
                    data.setValue("dist", directionsResult.routes[0].legs[i].distance.inMeters);
                    data.setValue("address", directionsResult.routes[0].legs[i].endAddress);
                    data.setValue("route", ObjectSerializer.serialize(directionsResult.routes[0].legs[i].steps));

                    data.setValue("route", ObjectSerializer.serialize(directionsResult.routes[0].legs[i].steps));
                    if (i == 0 && directionsResult.routes[0].legs[i].startAddress != null && directionsResult.routes[0].legs[i].startAddress.length() > 0) {
                        arrayList.get(i).setValue("address", directionsResult.routes[0].legs[i].startAddress);
                    }
                    // A null route value is stored as "".
                    if (data.isNull("route")) data.setValue("route", "");

                }

                result = directionsResult.routes[0].legs.length;

            } else {

                result = -2;

            }

        } catch (Exception e1) {
            result = -1;
        } finally {
            MainActivity.showProgressBar(-1);
        }

        return result;

    }

    /**
     * Counts outstanding operations: a positive argument adds one, a negative argument removes
     * one, and zero resets; a count below zero is clamped to 0. Two starts and one end leave 1, so
     * the bar stays visible. Visibility is set in a runnable posted to the main looper, so this
     * may be called from any thread. The runnable reads the count when it runs, not when posted,
     * and ignores errors such as progressBar not yet found.
     */
    public static synchronized void showProgressBar(int i) {

        if (i > 0) progressBarN++;
        else if (i < 0) progressBarN--;

        if (progressBarN < 0 || i == 0) progressBarN = 0;

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                try {
                    if (progressBarN > 0) {
                        progressBar.setVisibility(View.VISIBLE);
                    } else {
                        progressBar.setVisibility(View.GONE);
                    }
                } catch (Exception ignored) {}
            }
        });

    }

    /**
     * Does nothing unless go is true and a location manager exists. Shows mess_nogps0 when fine
     * location is not granted, otherwise mess_nogps1 when the GPS provider is off.
     */
    private void toastLocation(boolean go){

            if (go) {
            if (ServiceGPS.locationManager == null) return;
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ServiceGPS.myFunctions.showToast(R.string.mess_nogps0, 2);
                } else {
                    if (!ServiceGPS.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        ServiceGPS.myFunctions.showToast(R.string.mess_nogps1, 2);
                    }
                }
        }

    }

    /**
     * Picks the start position: the saved manual coordinates when placement is manual and they are
     * not both zero, else ServiceGPS.defaultLocation, else DEFAULT_LAT/DEFAULT_LON. The own marker
     * is added there, moving the camera and saving the position. Expired markers from other
     * devices and users are then deleted, stored markers are drawn in two passes, and the
     * transport and statistics counters are activated.
     */
    private void startSettings() {

            if (ServiceGPS.myOptions.settingsItSelf && (ServiceGPS.myOptions.settingsMyLat != 0 || ServiceGPS.myOptions.settingsMyLon != 0 )) {
                startLocation = new Location("manual");
                startLocation.setLatitude(ServiceGPS.myOptions.settingsMyLat);
                startLocation.setLongitude(ServiceGPS.myOptions.settingsMyLon);
                startLocation.setAccuracy(0);
            } else {
                startLocation = ServiceGPS.defaultLocation(startLocation, 0);
            }
            if (startLocation == null) {
                startLocation = new Location("manual");
                startLocation.setLatitude(ServiceGPS.DEFAULT_LAT);
                startLocation.setLongitude(ServiceGPS.DEFAULT_LON);
                startLocation.setAccuracy(0);
            }
            startMarker = addMarker(getResources().getString(R.string.map_i), ServiceGPS.myFunctions.date2String(new Date()), startLocation, true);

            // longGMT supplies the time compared against dateend.
            long date = ServiceGPS.mySQL.longGMT();
            ServiceGPS.mySQL.queryTransaction("DELETE FROM markers " +
                    "WHERE (hards!='" + ServiceGPS.getDeviceIdJNI() + "' AND (" + ServiceGPS.myOptions.settingsUUID2.length() + "=0 OR '" + ServiceGPS.myOptions.settingsUUID2 + "'!=user_uuid) AND dateend<=" + date + ")");

            if (ServiceGPS.internet) {
                ServiceGPS.myFunctions.showToast(R.string.mess_loadmarkers, 1);
                // Counted once when online; the timer resets the count once no counters are
                // active.
                showProgressBar(+1);
            }
            // Markers of others: another hards value, a type below MARKERS_TYPE_FLAG_POINT, and
            // not the logged-in user.
            ServiceGPS.myOperations.markers2map("hards!='" + ServiceGPS.getDeviceIdJNI() + "' AND id_markers_type<" + Operations.MARKERS_TYPE_FLAG_POINT + " AND (" + ServiceGPS.myOptions.settingsUUID2.length() + "=0 OR '" + ServiceGPS.myOptions.settingsUUID2 + "'!=user_uuid)", false, true);
            // The user's own markers: this device with a type below MARKERS_TYPE_FLAG_POINT, or
            // any type for the logged-in user, since SQL binds AND before OR.
            ServiceGPS.myOperations.markers2map("hards='" + ServiceGPS.getDeviceIdJNI() + "' AND id_markers_type<" + Operations.MARKERS_TYPE_FLAG_POINT + " OR (" + ServiceGPS.myOptions.settingsUUID2.length() + ">0 AND '" + ServiceGPS.myOptions.settingsUUID2 + "'=user_uuid)", true, true);

        ServiceGPS.transCounter.activate(";");

        ServiceGPS.statCounter.activate("");

    }

    /**
     * Handler(Callback) binds to the looper of the thread that initializes the class. Each message
     * carries a MyMessage naming a view, a child id, a string and a resource id. handleMessage
     * returns true only when the child was found and updated, and false otherwise, including on
     * any exception.
     */
    public static Handler uiMessageHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage (Message msg) {

            MyMessage mess;
            mess = (MyMessage)msg.obj;
            if (mess != null) {
                try {
                    // 1: set an image, 10: set a text
                    if (mess.oper == 1) {
                        final ImageView im = mess.view.findViewById(mess.res);
                        if (im != null) {
                            // A non-empty path to an existing file is loaded as a URI; otherwise
                            // the resource rData is used.
                            if(mess.sData != null && mess.sData.length() > 0 && ServiceGPS.myFunctions.fileExists(mess.sData)){
                                if(im.getClass().getSimpleName().equals("SelectableRoundedImageView")){
                                    SelectableRoundedImageView imageView = (SelectableRoundedImageView)im;
                                    imageView.setImageURI(Uri.parse(mess.sData));
                                } else {
                                    im.setImageURI(Uri.parse(mess.sData));
                                }
                            } else {
                                im.setImageResource(mess.rData);
                            }
                            im.invalidate();
                            return true;
                        }
                    } else if (mess.oper == 10) {
                        TextView im = mess.view.findViewById(mess.res);
                        if (im != null) {
                            // Non-empty text wins over the resource. With neither, the view is
                            // left as is, but the message still counts as handled.
                            if (mess.sData != null && mess.sData.length() > 0){
                                im.setText(mess.sData);
                            } else if (mess.rData != 0){
                                im.setText(mess.rData);
                            }
                            return true;
                        }
                    }
                } catch (Exception ignored) {}
            }
            return false;

        }})
    ;

    /**
     * Opens the alert detail dialog for id, passed as a string argument.
     */
    public void showAlert(int id) {


            AlertDetailDialog editNameDialogFragment = AlertDetailDialog.newInstance(String.valueOf(id));
            editNameDialogFragment.show(fm, "fragment_alert");

    }

    /**
     * Shows the newest pending alert, the last id in showAlerts. Setting work first keeps the
     * timer from opening another dialog on each tick. An empty list throws, and the flag is reset.
     */
    public void showAlerts() {

        AlertDetailDialog.work = true;

        try {
            int id = ServiceGPS.myOptions.showAlerts.get(ServiceGPS.myOptions.showAlerts.size()-1);
            showAlert(id);
        } catch (Exception e) {
            AlertDetailDialog.work = false;
        }

    }

    /**
     * aroundAdd is the aroundAge threshold that the timer and onResume compare against; it starts
     * at 1 and becomes 0 after the first around request. aroundStart makes the timer request a
     * fresh around count even when the threshold alone would not.
     */
    private int aroundAdd = 1;
    private boolean aroundStart = false;

    /**
     * Runs on the Timer thread every TIMER_PERIOD ms and hands the real work to the UI thread.
     * phase cycles 0, 1, 2 and starts at 2, so the first tick is phase 0. With the screen off,
     * phase-2 ticks are skipped. Ticks with phase > 0 check the About and cleaning pages, and
     * phase-0 ticks, every 6 s, move the own marker to a new fix.
     */
    class MyTimerTask extends TimerTask {

        /**
         * True from the moment a tick posts its UI work until that work ends, so ticks never
         * overlap.
         */
        private boolean work = false;

        int phase = 2;

        // sets or clears the bit mask crc in newDevice and returns the resulting bit
        public long newCrc(long crc, boolean block) {
            // Example: with newDevice 0, newCrc(4, true) sets it to 4 and returns 1; newCrc(4,
            // false) then clears it and returns 0. crc is expected to hold a single bit.
            if (block) {
                newDevice = newDevice | crc;
            } else {
                newDevice = newDevice & (0xFFFFFFFFFFFFFFFFl ^ crc);
            }
            return bitCrc(crc, newDevice);
        }

        // returns the bit of device at the position of the single-bit mask crc
        public long bitCrc(long crc, long device) {
            // div counts how many times crc halves before reaching 1, which is the bit's position.
            // For 8 the loop sees 4, 2, 1, so div is 3 and the result is bit 3 of device; for 1
            // the loop never runs.
            int div = 0;
            for( long mod = crc/2; mod > 0; mod /= 2) {
                div++;
            }
            return (device >> div) & 1;
        }

        /**
         * Current status bits for the About page: 1 no "[hof]" in settingsAdd, 2 enableWork, 4
         * location usable, 8 internet, 16 push token saved, 32 no "[dsb]", 64 background timers
         * ticking. Each bit is compared with AboutFragment.crcDevice, and the matching image is
         * updated when they differ.
         */
        long newDevice = 0;

        public void run() {

            // Ticks are skipped while one is running, and until the service has started and the
            // map is ready.
            if (work || !ServiceGPS.myStarted || !ServiceGPS.mapReady) return;

            if (++phase > 2) phase = 0;

            if (!ServiceGPS.myOptions.screenOn && phase == 2) return;

            work = true;

            runOnUiThread(new Runnable() {

                public void run() {


                    // One branch of this chain is chosen per tick, in priority order; later
                    // requests wait for later ticks.
                    if (MainActivity.this.requestMessFirst) {

                        LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
                        // All-zero bounds mean the map has no projection yet. The marker request
                        // is retried on a later tick, and onBackPressed is called once.
                        if (bounds.southwest.latitude == 0 && bounds.southwest.longitude == 0 && bounds.northeast.latitude == 0 && bounds.northeast.longitude == 0) {
                            if (!back) { back = true; MainActivity.this.onBackPressed(); }
                        } else {
                            LatLng latLng = mMap.getCameraPosition().target;
                            double radius = ServiceGPS.myFunctions.bounds2radius(bounds, latLng);
                            if (mMap.getCameraPosition().zoom > 5) radius *= 3;
                            try {
                                bounds = ServiceGPS.myFunctions.radius2bounds(latLng, radius);
                                runGetMarkers(bounds, ServiceGPS.myOperations.getFilters(), false);
                            } catch (Exception ignored) {
                            }
                            requestMessFirst = false;
                        }

                    } else if (!ServiceGPS.myOptions.settingsFirst) {

                        // First run: shows the start help page instead of the map, records
                        // settingsFirst, and checks location access while the screen is on. It
                        // also geocodes the own position with flag 2, so the first two
                        // comma-separated parts become settingsLocality and settingsCountry.
                        try {
                            fragment = HelpFragment.class.newInstance();
                        } catch (Exception ignored) {
                        }

                        flMap.setVisibility(View.GONE);
                        flContent.setVisibility(View.VISIBLE);
                        String fid = "start_"+(debugVersion ?"test":"base");
                        fm.beginTransaction().replace(R.id.flContent, fragment, fid).commit();
                        MenuItem hello = navigationView.getMenu().findItem(R.id.nav_hello); driverItem = hello;
                        toolbar.setTitle(hello.getTitle().toString());
                        hideOption(R.id.action_filter);
                        showOption(R.id.action_map);
                        hello.setEnabled(false);

                        ServiceGPS.myOptions.settingsFirst = true;
                        ServiceGPS.myOptions.saveSettings();

                        if (ServiceGPS.myOptions.screenOn) toastLocation(true);

                        if (startMarker.getPosition().latitude != 0 && startMarker.getPosition().longitude != 0) {
                            String adr = activity.reverseGeoCode(getApplicationContext(), startMarker.getPosition().latitude, startMarker.getPosition().longitude, 2);
                            if (adr != null && adr.length() > 0) {
                                String[] address = adr.split(",");
                                if (address[0] != null && address[0].length() > 0)
                                    ServiceGPS.myOptions.settingsLocality = address[0].trim();
                                if (address.length > 1 && address[1] != null && address[1].length() > 0)
                                    ServiceGPS.myOptions.settingsCountry = address[1].trim();
                                ServiceGPS.myOptions.saveSettings();
                            }
                        }

                    } else if (topMenu > 0) {

                        onOptionsItemSelected(MainActivity.menu.findItem(topMenu));
                        topMenu = -1;

                    } else if (driverMenu > 0) {

                        ServiceGPS.myOptions.settingsAccountPage = pageMenu;
                        onNavigationItemSelected(navigationView.getMenu().findItem(driverMenu));
                        driverMenu = -1;
                        pageMenu = -1;

                    } else if (SplashActivity.work || AlertDetailDialog.work || ServiceGPS.myOptions.showAlerts.size() <= 0) {

                        // A changed alerts set updates the toolbar badge and saves the alerts.
                        // While the alerts page is open with its four tabs, it also reloads them
                        // in order: notify, warning, error, message.
                        if (ServiceGPS.myOptions.changeAlerts && menu != null) {
                            ServiceGPS.myOptions.changeAlerts = false;
                            Badger.sett(menu.findItem(R.id.action_alerts), circleFactory).setCount(ServiceGPS.myOperations.nAlerts());
                            ServiceGPS.myOptions.saveSettingsAlerts();
                            if (menuItem != null && menuItem.getItemId() == R.id.action_alerts) {
                                try {
                                    if (AlertsFragment.fragments != null && AlertsFragment.fragments.size() == 4) {
                                        for (int i = 0; i < 4; i++) {
                                            AlertsShowFragment showFragment = (AlertsShowFragment) AlertsFragment.fragments.get(i);
                                            if (i == 0) {
                                                AlertsFragment.readMess(MyAlert.ALERT_NOTIFY, showFragment.myList, getResources().getString(R.string.app_this));
                                            } else if (i == 1) {
                                                AlertsFragment.readMess(MyAlert.ALERT_WARNING, showFragment.myList, getResources().getString(R.string.app_this));
                                            } else if (i == 2) {
                                                AlertsFragment.readMess(MyAlert.ALERT_ERROR, showFragment.myList, getResources().getString(R.string.app_this));
                                            } else {
                                                AlertsFragment.readMess(MyAlert.ALERT_MESSAGE, showFragment.myList, getResources().getString(R.string.app_this));
                                            }
                                            showFragment.adapter.notifyDataSetChanged();
                                            AlertsFragment.myViewPageAdapter.notifyDataSetChanged();
                                        }
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        } else if (ServiceGPS.runLogout) {
                            ServiceGPS.runLogout = false;
                            if (ServiceGPS.myOptions.settingsUUID2.length() > 0) {
                                try {
                                    ServiceGPS.myOptions.settingsUUID2 = "";
                                    ServiceGPS.myOptions.saveSettings();
                                    logoutLight = true;
                                    onNavigationItemSelected(navigationView.getMenu().findItem(R.id.nav_logout));
                                } catch (Exception ignored) {
                                }
                            }
                        } else if (showPanelMarkers) {
                            showPanelMarkers = false;
                            showMap();

                            if (frameMarker.getVisibility() == View.GONE) showMarkerPanel(true);

                            if (AlertDetailDialog.id > 0) {
                                int id = AlertDetailDialog.id; AlertDetailDialog.id = 0;
                                try {
                                    fragment2 = MarkerHelpFragment.class.newInstance();
                                    fm2.beginTransaction().replace(R.id.marker, fragment2, String.valueOf(id)).commit();
                                } catch (Exception ignored) {
                                }
                            }

                        } else if (ServiceGPS.myOptions.settingsUUID2.length() == 36 && ServiceGPS.authCounter.saved == ServiceGPS.SAVE_ACCEPTED) {

                            ServiceGPS.authCounter.saved(ServiceGPS.SAVE_UNDEFINED);
                            menuLogin(true);
                            showMap();

                        } else if (ServiceGPS.myOptions.settingsUUID2.length() == 0 && ServiceGPS.restCounter.saved == ServiceGPS.SAVE_ACCEPTED) {

                            ServiceGPS.restCounter.saved(ServiceGPS.SAVE_UNDEFINED);
                            if (EnterFragment.viewPager != null && EnterFragment.viewPager.getCurrentItem() == 2) {
                                EnterFragment.viewPager.setCurrentItem(1);
                            }

                        } else if (ServiceGPS.myOptions.settingsUUID.length() == 36 && ServiceGPS.authCounter.saved >= ServiceGPS.SAVE_SERVER && ServiceGPS.authCounter.saved <= ServiceGPS.SAVE_ERROR) {

                            if (EnterFragment.viewPager != null && EnterFragment.viewPager.getCurrentItem() == 1){ if (ServiceGPS.authCounter.saved == ServiceGPS.SAVE_SERVER){ ServiceGPS.myFunctions.showToast(R.string.reg_error_server, 0); } else if (ServiceGPS.authCounter.saved == ServiceGPS.SAVE_INVALID){ ServiceGPS.myFunctions.showToast(R.string.reg_error_1, 0); } else if (ServiceGPS.authCounter.saved == ServiceGPS.SAVE_ERROR){ ServiceGPS.myFunctions.showToast(R.string.reg_error_2, 0); } }
                            ServiceGPS.authCounter.saved(ServiceGPS.SAVE_UNDEFINED);

                        } else if (ServiceGPS.myOptions.changeAvatar && ServiceGPS.myOptions.settingsUUID2.length() > 0) {

                            ServiceGPS.myOptions.changeAvatar = false;
                            menuLogin(true);

                        } else if (Operations.updateMarkers && frameMarker.getVisibility() == View.GONE) {

                            Operations.updateMarkers = false;
                            ServiceGPS.myOperations.actualMarkers();
                            expirationMarkers = false;

                        } else if (Operations.updateMyMarkers && frameMarker.getVisibility() == View.GONE) {

                            Operations.updateMyMarkers = false;
                            ServiceGPS.myOperations.actualMyMarkers();
                            expirationMyMarkers = false;
                            if (firstUpdateMarkers && !ServiceGPS.markerCounter.on()) ServiceGPS.markerCounter.activate();

                        } else if (frameMarker.getVisibility() == View.GONE && !expirationMarkers && ServiceGPS.myOperations.minExpire >= 0 && ServiceGPS.myOperations.minExpire < ServiceGPS.mySQL.longGMT()) {

                            String markers_uuid = ServiceGPS.mySQL.getValues("markers", "uuid", " (hards!='" + ServiceGPS.getDeviceIdJNI() + "' AND (" + ServiceGPS.myOptions.settingsUUID2.length() + "=0 OR '" + ServiceGPS.myOptions.settingsUUID2 + "'!=user_uuid) AND markers_uuid='' AND dateend<=" + ServiceGPS.myOperations.minExpire + ")", ",");

                            if (markers_uuid.length() > 0) {

                                expirationMarkers = true;
                                markers_uuid = ServiceGPS.mySQL.getRecursion("markers", "uuid", "uuid IN (" + markers_uuid + ")", "uuid", "markers_uuid", ",");
                                if (markers_uuid.length() > 0) ServiceGPS.mySQL.queryTransaction("DELETE FROM markers " +  "WHERE uuid IN (" + markers_uuid + ")");
                                Operations.updateMarkers = true;
                            }

                        } else if (frameMarker.getVisibility() == View.GONE && !expirationMyMarkers && ServiceGPS.myOperations.myMinExpire >= 0 && ServiceGPS.myOperations.myMinExpire < ServiceGPS.mySQL.longGMT()) {

                            expirationMyMarkers = true;
                            String ids = ServiceGPS.myOperations.myMarkerExpire.toString(); ids = ids.substring(1, ids.length()-1); if (ids.length() > 0) { ids = " AND _id NOT IN ("+ids+")"; }
                            ServiceGPS.myOperations.markers2map("(hards='"+ServiceGPS.getDeviceIdJNI()+"' OR ("+ServiceGPS.myOptions.settingsUUID2.length()+">0 AND '"+ServiceGPS.myOptions.settingsUUID2+"'=user_uuid))"+ids+" AND dateend<="+ServiceGPS.myOperations.myMinExpire, true, true);

                        } else if (phase > 0 && driverItem != null && driverItem.getItemId() == R.id.nav_about) {

                            try {

                                if (newCrc(1, ServiceGPS.myOptions.settingsAdd.indexOf("[hof]") < 0) != bitCrc(1, AboutFragment.crcDevice))
                                    AboutFragment.setCrc(1, ServiceGPS.myOperations.boolean2image(AboutFragment.imageNoBan, bitCrc(1, newDevice) == 1));
                                if (newCrc(2, ServiceGPS.enableWork) != bitCrc(2, AboutFragment.crcDevice))
                                    AboutFragment.setCrc(2, ServiceGPS.myOperations.boolean2image(AboutFragment.imageNoRepose, bitCrc(2, newDevice) == 1));
                                boolean enabled = false;
                                if (ServiceGPS.locationManager != null && ContextCompat.checkSelfPermission(ServiceGPS.myOperations.myContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ServiceGPS.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && ServiceGPS.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                                    enabled = true;
                                } else {
                                    enabled = false;
                                }

                                if (newCrc(4, enabled) != bitCrc(4, AboutFragment.crcDevice))
                                    AboutFragment.setCrc(4, ServiceGPS.myOperations.boolean2image(AboutFragment.imageGeo, bitCrc(4, newDevice) == 1));
                                if (newCrc(8, ServiceGPS.internet) != bitCrc(8, AboutFragment.crcDevice))
                                    AboutFragment.setCrc(8, ServiceGPS.myOperations.boolean2image(AboutFragment.imageInternet, bitCrc(8, newDevice) == 1));
                                if (newCrc(16, (ServiceGPS.myOptions.settingsTokenFCMsave && ServiceGPS.myOptions.settingsTokenFCM.length() > 0)) != bitCrc(16, AboutFragment.crcDevice))
                                    AboutFragment.setCrc(16, ServiceGPS.myOperations.boolean2image(AboutFragment.imagePush, bitCrc(16, newDevice) == 1));
                                if (newCrc(32, ServiceGPS.myOptions.settingsAdd.indexOf("[dsb]") < 0) != bitCrc(32, AboutFragment.crcDevice))
                                    AboutFragment.setCrc(32, ServiceGPS.myOperations.boolean2image(AboutFragment.imageApi, bitCrc(32, newDevice) == 1));
                                // The tasks bit needs both timer counters to have moved since the
                                // previous check.
                                if (newCrc(64, (ServiceGPS.timer1 != lastTimer1 && ServiceGPS.timer2 != lastTimer2)) != bitCrc(64, AboutFragment.crcDevice))
                                    AboutFragment.setCrc(64, ServiceGPS.myOperations.boolean2image(AboutFragment.imageTasks, bitCrc(64, newDevice) == 1));
                                lastTimer1 = ServiceGPS.timer1; lastTimer2 = ServiceGPS.timer2;

                                if (ServiceGPS.locationManager != null) {
                                }

                            } catch (Exception ignored) { }

                        } else if (phase > 0 && driverItem != null && driverItem.getItemId() == R.id.nav_clear) {
                            try {
                                int n = ServiceGPS.myOperations.activeCounters();
                                CleaningFragment2.checkTasks.setText(ServiceGPS.myFunctions.id2String(R.string.dialog_clean_tasks) + " (" + n + ")");
                            } catch (Exception e) {
                            }

                        } else if ((ServiceGPS.aroundAge > aroundAdd+0 && !aroundStart) || !ServiceGPS.internet || ServiceGPS.aroundCounter.on()) {

                            if (ServiceGPS.aroundNew) {

                                ServiceGPS.aroundNew = false;


                                // Content pages set their own titles, so the title is rewritten
                                // only while the map or panel is showing.
                                if (flMap.getVisibility() != View.GONE || frameMarker.getVisibility() != View.GONE) generalTitle();

                            } else {

                                // The own marker follows GPS only on phase-0 ticks, in automatic
                                // mode, with a real fix, the panel closed and no edited route
                                // points. A fix with the same time or the same coordinates as
                                // startLocation is skipped.
                                if (phase == 0 && !ServiceGPS.myOptions.settingsItSelf && ServiceGPS.lastLocation.getProvider().length() > 0 && frameMarker.getVisibility() == View.GONE && (!MarkerHelpFragment2.editing || MarkerHelpFragment2.nPoint == 0)) {

                                    if (ServiceGPS.lastLocation.getTime() != startLocation.getTime()) {

                                        if (ServiceGPS.lastLocation.getLatitude() != startLocation.getLatitude() || ServiceGPS.lastLocation.getLongitude() != startLocation.getLongitude()) {

                                            markerPosition(ServiceGPS.lastLocation, true);

                                        }

                                    }

                                }

                            }

                        } else {

                            // Requests the around count for the current location, keyed "lat;lon",
                            // then lowers the threshold to 0 and clears aroundStart.
                            Location location = ServiceGPS.getMyLocation(false);
                            if (location != null && (location.getLatitude() != 0 || location.getLongitude() != 0)) {
                                String idstr = location.getLatitude()+";"+location.getLongitude();
                                ServiceGPS.aroundCounter.activate(idstr);
                                aroundAdd = 0;
                            }
                            aroundStart = false;

                        }


                    } else {

                        showAlerts();

                    }

                    // When no counters are active, any leftover progress count is reset.
                    if (ServiceGPS.myOperations.activeCounters() == 0) showProgressBar(0);

                    // Cleared last so the next tick can run.
                    work = false;

                }
            });

        }

    }

    /**
     * Floors the corners to whole degrees to spot repeats. Corners (48.2, 11.4) and (48.9, 11.9)
     * both become (48, 11), so a later request in the same cells is dropped even if the view
     * moved. An empty projection floors to all zeros and is dropped too. Only one handler chain
     * runs at a time, and none during cleaning; the request itself carries the unfloored
     * requestMessBounds.
     */
    public void runGetMarkers(LatLngBounds bounds, int filter, boolean progress) {

        // Set before the checks, so a call dropped while a chain is pending still changes the
        // bounds that chain will send.
        requestMessBounds = bounds;

        LatLng sw = new LatLng(Math.floor(bounds.southwest.latitude), Math.floor(bounds.southwest.longitude));
        LatLng ne = new LatLng(Math.floor(bounds.northeast.latitude), Math.floor(bounds.northeast.longitude));
        final LatLngBounds newBounds = new LatLngBounds(sw, ne);
        if (sw.latitude == 0 && sw.longitude == 0 && ne.latitude == 0 && ne.longitude == 0) return;
        if (requestOldBounds != null && newBounds.equals(requestOldBounds)) return;

        if (!requestMessWork && !ServiceGPS.startCleaning && !ServiceGPS.runCleaning) {


            // With progress, the counter is raised here and lowered here only on timeout; a
            // request that is sent passes the flag on through setProgress.
            if (progress) MainActivity.showProgressBar(1);
            requestMessWork = true;
            requestHandlerTime = new Date().getTime();
            handlerMarkers = new Handler(Looper.getMainLooper()) {
                public void handleMessage(Message msg) {
                    long now = new Date().getTime();
                    // This is the busy case. It applies when the previous handler pass was less
                    // than REQUEST_MESS_DELAY ms ago. It also applies when API
                    // slots are full, during cleaning, or when offline. The handler re-posts
                    // itself every REQUEST_MESS_DELAY ms until more than 2 × sendPeriod seconds
                    // have passed since this call started. It then gives up, frees requestMessWork
                    // and undoes its progress count.
                    if (((now-requestApiTime) < REQUEST_MESS_DELAY && requestApiTime != 0) || ServiceGPS.workAPI >= ServiceGPS.MAX_WORK_API || ServiceGPS.startCleaning || ServiceGPS.runCleaning || !ServiceGPS.internet) {
                        // Busy retries stop once more than twice ServiceGPS.MyCounter.sendPeriod
                        // seconds have passed since the chain started.
                        requestTrigger = true;
                        if ( ((now-requestHandlerTime)/1000) <= ServiceGPS.MyCounter.sendPeriod * 2) {
                            handlerMarkers.sendEmptyMessageDelayed(0, REQUEST_MESS_DELAY);
                        } else {
                            requestMessWork = false;
                            if (progress) MainActivity.showProgressBar(-1);
                        }
                        return;
                    } else if (requestTrigger) {
                        requestTrigger = false;
                        requestOldBounds = newBounds;
                        // The request is one semicolon-separated string: session id, UUID2, the
                        // four corner coordinates of requestMessBounds, and the filter.
                        String json = ServiceGPS.myOperations.sessionID+";"+ServiceGPS.myOptions.settingsUUID2+";"+requestMessBounds.southwest.latitude+";"+ requestMessBounds.southwest.longitude+";"+ requestMessBounds.northeast.latitude+";"+ requestMessBounds.northeast.longitude+";" + filter;
                        ThreadAPI thread = new ThreadAPI(MainActivity.this, Operations.FROM_API_GETMAP, json);
                        thread.setProgress(progress);
                        new Thread(thread).start();
                    } else requestTrigger = true;
                    requestApiTime = now;
                    requestMessWork = false;
                }
            };

            // The message value is not read; the first pass runs as soon as the main looper
            // reaches it.
            handlerMarkers.sendEmptyMessage(1);

        }

    }

    /**
     * Only the first grant result is read, since the loop breaks after one element, and an empty
     * array counts as denied. When granted, the camera is started for the page that the request
     * code and toolbar title point to.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        boolean granted = false;

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                granted = true;
            }
            break;
        }

        if (granted) {
            if (requestCode == EnterRegFragment.PERMISSION_REQUEST_CODE) {
                try {
                    if (EnterFragment.viewPager != null && EnterFragment.viewPager.getCurrentItem() == 0 && EnterFragment.fragments != null && toolbar.getTitle().equals(ServiceGPS.myFunctions.id2String(R.string.nav_registration))) { ((EnterRegFragment)EnterFragment.fragments.get(0)).startCamera();
                    } else if (AccountFragment.viewPager != null && AccountFragment.viewPager.getCurrentItem() == 0 && AccountFragment.fragments != null && toolbar.getTitle().equals(ServiceGPS.myFunctions.id2String(R.string.nav_account))) { ((AccountEditFragment)AccountFragment.fragments.get(0)).startCamera(); }
                } catch (Exception ignored) {}
            } else if (requestCode == MyAddImages.PERMISSION_REQUEST_CODE) {
                try {
                    if (TransCar2.addImages != null && toolbar.getTitle().equals(ServiceGPS.myFunctions.id2String(R.string.trans_type_car))) { TransCar2.addImages.startCamera(TransCar2.addImages.getCameraTag());
                    } else if (TransMoto2.addImages != null && toolbar.getTitle().equals(ServiceGPS.myFunctions.id2String(R.string.trans_type_moto))) { TransMoto2.addImages.startCamera(TransMoto2.addImages.getCameraTag());
                    } else if (TransVelo2.addImages != null && toolbar.getTitle().equals(ServiceGPS.myFunctions.id2String(R.string.trans_type_bike))) { TransVelo2.addImages.startCamera(TransVelo2.addImages.getCameraTag());
                    } else if (MarkerHelpFragment2.addImages != null && frameMarker.getVisibility() != View.GONE) { MarkerHelpFragment2.addImages.startCamera(MarkerHelpFragment2.addImages.getCameraTag());
                    }
                } catch (Exception ignored) {}
            }
        }

    }

    /**
     * Handles place search results. A found place centres the map at HELP_ZOOM. While a route is
     * edited in the open panel, the place is added as a customer waypoint in a posted runnable.
     * searchWork is cleared only after that, so onCameraMove does not copy the jump into the
     * current waypoint. Errors toast about the connection or the place, and cancelling while
     * editing toasts that no waypoint was added.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == AUTOCOMPLETE_REQUEST_CODE) {

            if (resultCode == RESULT_OK) {

                if (visibleKBD) ServiceGPS.myFunctions.visibleKBD(false);

                Place place = Autocomplete.getPlaceFromIntent(data);

                if (place.getLatLng() != null) {

                    try {

                        mMap.moveCamera(CameraUpdateFactory.newLatLng(place.getLatLng()));

                        mMap.moveCamera(CameraUpdateFactory.zoomTo(HELP_ZOOM));

                        if (frameMarker.getVisibility() != View.VISIBLE || !MarkerHelpFragment2.editing || MarkerHelpFragment2.markerHelpFragment2 == null) { searchWork = false; return; }

                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    MarkerHelpFragment2.markerHelpFragment2.addPoint(place.getLatLng(), Operations.USERS_ROLES_CUSTOMER, false);
                                } catch (Exception ignored) {
                                }
                                searchWork = false;

                            }
                        });

                    } catch (Exception e) {

                        searchWork = false;

                    }

                } else {

                    searchWork = false;

                }

            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {

                if (!ServiceGPS.myFunctions.checkInternet()) ServiceGPS.myFunctions.showToast(R.string.tip_search_internet,Toast.LENGTH_LONG); else ServiceGPS.myFunctions.showToast(R.string.error_place,Toast.LENGTH_LONG);

                searchWork = false;

            } else if (resultCode == RESULT_CANCELED) {

                if (visibleKBD) ServiceGPS.myFunctions.visibleKBD(false);

                if (frameMarker.getVisibility() == View.VISIBLE && MarkerHelpFragment2.editing) ServiceGPS.myFunctions.showToast(R.string.error_nowaypoint,Toast.LENGTH_LONG);

                searchWork = false;

            }

        }

    }


    /**
     * Draws clusters in red whatever their size and gives single items their own icon. It copies
     * tag, snippet and title onto each drawn marker, so onMarkerClick can read the tag.
     */
    public class ClusterRenderer extends DefaultClusterRenderer<MyItem> {

        public ClusterRenderer(Context context, GoogleMap map, ClusterManager<MyItem> clusterManager) {
            super(context, map, clusterManager);
            // The renderer registers itself, so constructing it is enough to install it.
            clusterManager.setRenderer(this);
        }

        @Override
        protected int getColor(int clusterSize) {
            return getResources().getColor( R.color.red );
        }

        @Override protected void onBeforeClusterItemRendered(MyItem item, MarkerOptions markerOptions) {
            super.onBeforeClusterItemRendered(item, markerOptions);
            if (item.getIcon() != null) markerOptions.icon(item.getIcon());
            markerOptions.visible(true);
        }

        @Override protected void onClusterItemRendered(MyItem clusterItem, Marker marker) {
            super.onClusterItemRendered(clusterItem, marker);
            marker.setTag(clusterItem.getTag());
            marker.setSnippet(clusterItem.getSnippet());
            marker.setTitle(clusterItem.getTitle());
        }

    }

}
