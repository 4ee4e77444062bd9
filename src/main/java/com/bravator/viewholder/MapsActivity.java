/*
 * Shows marker records from the database's "pokemarkers" node on a Google map and lets the
 * signed-in user add one with a long press, vote like or dislike from its info window, and filter
 * markers by time of day. onCreate only binds views and requests the map, and onMapReady does the
 * rest of the setup. One listener adds markers whose keys are new and another redraws changed
 * ones. Both write into allMarkersMap and allMarkersId, which the info-window adapter reads.
 * Building an info window sets mSinglePokemarkerReference, and the vote transactions write to it.
 * The search view and the clock dialog can take over the markers, detaching the loaders first.
 */
package com.bravator.viewholder;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.bravator.R;
import com.bravator.fragment.ClockDialogFragment;
import com.bravator.fragment.MapWrapperLayout;
import com.bravator.fragment.MarkerDialogFragment;
import com.bravator.fragment.OnInfoWindowElemTouchListener;
import com.bravator.models.AdditionalMarkerData;
import com.bravator.models.PokeMarker;
import com.bravator.views.CustomSearchView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapsActivity extends BaseActivity implements OnMapReadyCallback, MarkerDialogFragment.MarkerDialogListener,
        CustomSearchView.CustomInterface, ClockDialogFragment.ClockDialogListener{

    private static final String TAG = "MapsActivity";
    // Auth
    private FirebaseAuth mAuth;
    private String userAuthName;
    private String userAuthId;
    // Map
    private GoogleMap mMap;
    private CustomSearchView mSearchView;
    /**
     * Each drawn Marker mapped to its record's display data and database key; getInfoContents
     * reads it, so a marker missing here has no data to show.
     */
    private Map<Marker, AdditionalMarkerData> allMarkersMap = new HashMap<>();
    /**
     * Database key mapped to the Marker drawn for it; the value listener uses it to skip records
     * already drawn, and onChildChanged uses it to find the marker to replace.
     */
    private Map<String, Marker> allMarkersId = new HashMap<>();
    private Map<Marker, String> allMarkersIcon = new HashMap<>();
    private List<Marker> markerList = new ArrayList<>();
    /**
     * Screen density in dots per inch, read in onCreate before the map exists, so getMarkerIcon
     * can scale every icon to it.
     */
    private int mDpi = 0;
    private SupportMapFragment mapFragment;
    private ImageView mDislikeIconView;
    private ImageView mLikeIconView;
    private ImageView mClockIconMaps;
    /**
     * Time-of-day label last applied by onFinishClockDialog; it starts as "Always", a label that
     * matches no case in its switch.
     */
    private String lastHourClicked = "Always";
    // Database
    private DatabaseReference mPokemarkersReference;
    /**
     * Node of the marker whose info window was built last; getInfoContents sets it and both vote
     * transactions run on it, so it stays null until a window has been opened.
     */
    private DatabaseReference mSinglePokemarkerReference;
    /**
     * Listener handles kept only so that removeMarkerLoaders and onDestroy can detach them.
     */
    private ValueEventListener mPokemarkersListener;
    private ChildEventListener mPokemarkersChildListener;
    // The time filter's query and listener, once a filter is picked
    private Query mHourQuery;
    private ChildEventListener mHourListener;
    // Views
    private MapWrapperLayout mapWrapperLayout;
    private ViewGroup infoWindow;
    private TextView mPokemonView;
    private TextView mAuthorView;
    private TextView mDateView;
    private TextView mHourView;
    private TextView mLikeView;
    private TextView mDislikeView;
    private TextView mUser;
    private OnInfoWindowElemTouchListener infoButtonListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        // The progress dialog stays up until onMapReady finishes its setup.
        showProgressDialog();

        mDpi = getResources().getDisplayMetrics().densityDpi;
        mSearchView = findViewById(R.id.search_view);

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        mapWrapperLayout = findViewById(R.id.map_relative_layout);
        mUser = findViewById(R.id.txt_user_map);

        // The map arrives later in onMapReady; every listener, the adapter and all database work
        // are set up there, so none of it runs before the map is ready.
        mapFragment.getMapAsync(this);
    }

    // On map prepared
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // If the setting can't be read, the exception is ignored and setup continues with no
        // prompt.
        try {
            // LOCATION_MODE is LOCATION_MODE_OFF only when location is switched off. Then the user is
            // offered the system location settings, but the map setup below goes on either way.
            int locationMode = Settings.Secure.getInt(getContentResolver(),Settings.Secure.LOCATION_MODE);
            if(locationMode == Settings.Secure.LOCATION_MODE_OFF){
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setMessage("Do you want to use your location?");
                dialog.setPositiveButton("Setting", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(myIntent, 100);
                    }
                });

                dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                    }
                });

                dialog.show();
            }
        }catch (Settings.SettingNotFoundException e) {
        }

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mClockIconMaps = findViewById(R.id.clock_btn_maps);
        mClockIconMaps.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_access_time_black_18dp, null));
        mClockIconMaps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                ClockDialogFragment clockDialog = new ClockDialogFragment();
                clockDialog.show(fm, "fragment_clock");
            }
        });

        mMap = googleMap;
        // Pixel padding at the top and bottom; the map keeps its own controls and camera centre
        // inside the padded area.
        mMap.setPadding(0, 80, 0, 60);

        // Get reference
        mAuth = FirebaseAuth.getInstance();

        // Set username in AppBar
        userAuthName = mAuth.getCurrentUser().getDisplayName();
        // This needs a signed-in user, because getCurrentUser() returns null with none and these
        // calls would throw; the uid is also the key recorded in each record's voters map.
        userAuthId = mAuth.getCurrentUser().getUid();
        mUser.setText(userAuthName);

        // Pass mMap to custom search view and callback for map
        mSearchView.setMap(mMap);
        mSearchView.setCustomInterface(this);

        // getPixelsFromDp turns 59 dp into pixels for the wrapper, e.g. 59 × 2.0 + 0.5 = 118.5,
        // which truncates to 118.
        mapWrapperLayout.init(mMap, getPixelsFromDp(this, 59));

        // InfoWindow references
        infoWindow = (ViewGroup)getLayoutInflater().inflate(R.layout.marker_infowindow, null);

        // The inflated infoWindow is built once and reused for every marker; getInfoContents
        // refills these views each time a window opens.
        mPokemonView = infoWindow.findViewById(R.id.txt_pokemon_captured);
        mAuthorView = infoWindow.findViewById(R.id.txt_user);
        mDateView = infoWindow.findViewById(R.id.txt_date);
        mHourView = infoWindow.findViewById(R.id.txt_hour);
        mDislikeView = infoWindow.findViewById(R.id.txt_dislikes);
        mLikeView = infoWindow.findViewById(R.id.txt_likes);
        mDislikeIconView = infoWindow.findViewById(R.id.icon_dislike);
        mLikeIconView = infoWindow.findViewById(R.id.icon_like);

        // One touch listener serves both icons, and onClickConfirmed tells them apart by comparing
        // the tapped view's identity with each icon.
        infoButtonListener = new OnInfoWindowElemTouchListener(mDislikeIconView, mLikeIconView) {
            @Override
            protected void onClickConfirmed(View v, final Marker marker) {
                if(v == mDislikeIconView) {
                    // The vote goes to mSinglePokemarkerReference, the node of the window built
                    // last. The handler may be rerun with fresh server data, but the voters check
                    // lets each uid raise a count only once.
                    mSinglePokemarkerReference.runTransaction(new Transaction.Handler() {
                        @Override
                        public Transaction.Result doTransaction(MutableData mutableData) {
                            PokeMarker p = mutableData.getValue(PokeMarker.class);
                            // A transaction can start from an empty local cache and see null;
                            // returning the data unchanged lets the database rerun the handler
                            // with the server's value.
                            if (p == null) {
                                return Transaction.success(mutableData);
                            }
                            // A user already in voters changes nothing; the same record is written
                            // back and only the toast is shown.
                            if(!p.voters.containsKey(userAuthId)) {
                                p.dislikes += 1;
                                p.voters.put(userAuthId, true);
                            } else {
                                // doTransaction may run on a database thread with no looper, so the
                                // toast is posted to the main one.
                                final Handler handler = new Handler(Looper.getMainLooper());
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(MapsActivity.this, "You have already voted for this marker!", Toast.LENGTH_SHORT).show();
                                    }
                                }, 100);
                            }
                            // Set value and report transaction success
                            mutableData.setValue(p);
                            return Transaction.success(mutableData);
                        }

                        @Override
                        public void onComplete(DatabaseError databaseError, boolean b,
                                               DataSnapshot dataSnapshot) {
                            // After transaction finish
                            showProgressDialog();
                            // onComplete runs on the main thread, so this Handler posts there. The
                            // dialog shows for 2000 ms whether the transaction committed, aborted
                            // or failed.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgressDialog();
                                }
                            }, 2000);
                        }
                    });
                } else if (v == mLikeIconView){
                    // Same steps as the dislike branch, but this one raises likes.
                    mSinglePokemarkerReference.runTransaction(new Transaction.Handler() {
                        @Override
                        public Transaction.Result doTransaction(MutableData mutableData) {
                            PokeMarker p = mutableData.getValue(PokeMarker.class);
                            if (p == null) {
                                return Transaction.success(mutableData);
                            }
                            if(!p.voters.containsKey(userAuthId)) {
                                p.likes += 1;
                                p.voters.put(userAuthId, true);
                            } else {
                                // doTransaction may run on a database thread with no looper, so the
                                // toast is posted to the main one.
                                final Handler handler = new Handler(Looper.getMainLooper());
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(MapsActivity.this, "You have already voted for this marker!", Toast.LENGTH_SHORT).show();
                                    }
                                }, 100);
                            }
                            // Set value and report transaction success
                            mutableData.setValue(p);
                            return Transaction.success(mutableData);
                        }

                        @Override
                        public void onComplete(DatabaseError databaseError, boolean b,
                                               DataSnapshot dataSnapshot) {
                            // After transaction finish
                            showProgressDialog();
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgressDialog();
                                }
                            }, 2000);
                        }
                    });
                }
            }
        };

        mDislikeIconView.setOnTouchListener(infoButtonListener);
        mLikeIconView.setOnTouchListener(infoButtonListener);

        // Get reference
        mPokemarkersReference = FirebaseDatabase.getInstance().getReference().child("pokemarkers");

        // Listener that loads all markers
        ValueEventListener pokeMarkerListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // onDataChange fires once with every record and again after each change under
                // "pokemarkers", such as a vote or a new record. Keys already in allMarkersId are
                // skipped, so each pass draws only new records.
                Iterable<DataSnapshot> pokeMarkersArray = dataSnapshot.getChildren();

                for(DataSnapshot dataPokeMarker : pokeMarkersArray){
                    // A marker already on the map stays; onChildChanged has replaced it if it changed.
                    if (allMarkersId.containsKey(dataPokeMarker.getKey())) {
                        continue;
                    }
                    PokeMarker pokeMarker = dataPokeMarker.getValue(PokeMarker.class);

                    LatLng location = new LatLng(pokeMarker.latitude, pokeMarker.longitude);

                    // The record's key travels with its display data so that getInfoContents can
                    // reach its database node.
                    AdditionalMarkerData myData = new AdditionalMarkerData(pokeMarker.author,
                            pokeMarker.date, pokeMarker.hour,
                            pokeMarker.dislikes, pokeMarker.likes, dataPokeMarker.getKey());

                    // Scale the icon to an eighth of its size at the screen density
                    BitmapDescriptor icon = getMarkerIcon("poke" + pokeMarker.pokemonid);

                    Marker marker = mMap.addMarker(new MarkerOptions()
                            .position(location)
                            .title(pokeMarker.pokemon)
                            .icon(icon));

                    // Both lookups are filled together. allMarkersMap serves the info window, and
                    // allMarkersId serves the skip test and later replacement.
                    allMarkersMap.put(marker, myData);
                    allMarkersId.put(dataPokeMarker.getKey(), marker);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(MapsActivity.this, "Failed to load marker.", Toast.LENGTH_SHORT).show();
            }
        };

        // addValueEventListener returns the listener it was given; the field keeps it for removal.
        mPokemarkersListener = mPokemarkersReference.addValueEventListener(pokeMarkerListener);

        // Listener for updated markers
        ChildEventListener childEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String prevChildKey) {
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String prevChildKey) {
                // Fires for any change to an existing record, including the vote transactions
                // above, and redraws that record's marker with the new data.
                PokeMarker pokeMarker = dataSnapshot.getValue(PokeMarker.class);

                LatLng location = new LatLng(pokeMarker.latitude, pokeMarker.longitude);

                AdditionalMarkerData myData = new AdditionalMarkerData(pokeMarker.author,
                        pokeMarker.date, pokeMarker.hour,
                        pokeMarker.dislikes, pokeMarker.likes, dataSnapshot.getKey());

                Marker oldMarker = allMarkersId.get(dataSnapshot.getKey());
                // A marker that a filter or a search keeps off the map stays off it.
                if (oldMarker == null) {
                    return;
                }
                // Read before removal, since removing the marker also closes its window.
                boolean windowShown = oldMarker.isInfoWindowShown();

                // Marker objects are map keys, so the old one is dropped from both lookups before
                // the new one goes in; a stale key would keep its old data.
                allMarkersMap.remove(oldMarker);
                allMarkersId.remove(dataSnapshot.getKey());
                oldMarker.remove();

                BitmapDescriptor icon = getMarkerIcon("poke" + pokeMarker.pokemonid);

                Marker marker = mMap.addMarker(new MarkerOptions()
                        .position(location)
                        .title(pokeMarker.pokemon)
                        .icon(icon));

                allMarkersMap.put(marker, myData);
                allMarkersId.put(dataSnapshot.getKey(), marker);

                // Opening its window again redraws it through getInfoContents, so the new like and
                // dislike counts appear right after a vote.
                if (windowShown) {
                    marker.showInfoWindow();
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String prevChildKey) { }

            @Override
            public void onCancelled(DatabaseError databaseError) { }
        };

        // This listener stays attached when a time filter is picked, so votes still redraw the
        // markers that the filter drew.
        mPokemarkersChildListener = mPokemarkersReference.addChildEventListener(childEventListener);

        // getInfoWindow returns null, so the map keeps its default frame and uses getInfoContents
        // for what goes inside it.
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                // CARGAR MARCADOR
                AdditionalMarkerData myData = allMarkersMap.get(marker);
                // Building the window is what picks the vote target: a later icon tap votes on
                // this marker's node.
                mSinglePokemarkerReference = mPokemarkersReference.child(myData.getMarkerKey());

                mPokemonView.setText(marker.getTitle());
                mAuthorView.setText(myData.getAuthor());
                mDateView.setText(myData.getDate());
                mHourView.setText(myData.getHour());
                // Appending "" turns the count into text; setText(int) would take the number as a
                // resource id instead.
                mDislikeView.setText(myData.getDislikes() + "");
                mLikeView.setText(myData.getLikes() + "");

                // The wrapper and the touch listener both get this marker, so the icon taps that
                // follow are tied to it.
                mapWrapperLayout.setMarkerWithInfoWindow(marker, infoWindow);
                infoButtonListener.setMarker(marker);
                return infoWindow;
            }
        });

        // Without location permission these calls throw SecurityException; it is caught, and the
        // camera stays where it is.
        try {
            mMap.setMyLocationEnabled(true);

            Location currentLocation = getMyLocation();

            if(currentLocation != null) {
                LatLng currentCoordinates = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                // A null location means no last fix was found, and the camera does not move.
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentCoordinates, 10));
            }
        } catch(SecurityException e) {
            e.printStackTrace();
        }

        // The dialog gets the pressed point, and its result comes back through
        // onFinishMarkerDialog.
        mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng point) {
                FragmentManager fm = getFragmentManager();
                MarkerDialogFragment markerDialog = new MarkerDialogFragment();
                markerDialog.setLocation(point);
                markerDialog.show(fm, "fragment_marker");
            }
        });
        // Make search view visible
        mSearchView.setVisibility(View.VISIBLE);
        mSearchView.bringToFront();
        // This closes the dialog that onCreate opened.
        hideProgressDialog();
    }

    @Override
    public void onFinishMarkerDialog(String uid, String pokemon, String pokemonIndex, String author, LatLng location) {
        // The new record is written directly; the value listener then sees its new key and draws
        // it.
        NewMarkerActivity.createPokeMarkerDB(uid, pokemon, pokemonIndex, author, location);
    }

    /**
     * Returns the newer of the GPS and network last fixes by timestamp, with a missing fix counted
     * as time 0. E.g. GPS at 1000 and network at 2000 gives 1000 − 2000 < 0, so the network fix
     * wins. A tie picks network, and if both are missing the result is null. Without permission it
     * returns fixed coordinates instead.
     */
    private Location getLastBestLocation(LocationManager lm) {
        Location myLocation = null;
        try {
            Location locationGPS = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location locationNet = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            long GPSLocationTime = 0;
            if (null != locationGPS) { GPSLocationTime = locationGPS.getTime(); }

            long NetLocationTime = 0;

            if (null != locationNet) {
                NetLocationTime = locationNet.getTime();
            }

            if ( 0 < GPSLocationTime - NetLocationTime ) {
                myLocation = locationGPS;
            }
            else {
                myLocation = locationNet;
            }
        } catch(SecurityException e) {
            e.printStackTrace();
            myLocation = new Location("");
            myLocation.setLatitude(39.4833);
            myLocation.setLongitude(6.3667);
        }
        return myLocation;
    }

    /**
     * Tries getLastBestLocation first. Only if that gives null does it ask for the last fix of the
     * best enabled provider that meets coarse accuracy. It can still return null.
     */
    private Location getMyLocation() {
        LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        Location myLocation = null;

        try {
            myLocation = getLastBestLocation(lm);
            if( myLocation == null ){
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                String provider = lm.getBestProvider(criteria, true);
                // With no provider enabled there is none, and asking a null provider throws.
                if (provider != null) {
                    myLocation = lm.getLastKnownLocation(provider);
                }
            }
        } catch(SecurityException e) {
            e.printStackTrace();
            myLocation = new Location("");
            myLocation.setLatitude(39.4833);
            myLocation.setLongitude(6.3667);
        }

        return myLocation;
    }

    /**
     * Adding 0.5 before the int cast rounds a positive value to the nearest pixel, e.g. 59 dp at
     * density 1.5 gives 88.5 + 0.5 = 89.
     */
    public static int getPixelsFromDp(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Finds the drawable by name in the "com.bravator" package, where an id of 0 means none was
     * found. Without a bitmap the default marker is used.
     */
    private BitmapDescriptor getMarkerIcon(String iconName) {
        int iconId = getResources().getIdentifier(iconName, "drawable", "com.bravator");
        Bitmap bitmap = iconId != 0 ? BitmapFactory.decodeResource(getResources(), iconId) : null;
        if (bitmap == null) {
            return BitmapDescriptorFactory.defaultMarker();
        }
        int dpi = bitmap.getDensity();
        // The size becomes width × screen dpi ÷ bitmap dpi, then one eighth of that, in integer
        // arithmetic; e.g. 400 px at 480 dpi on a 480 dpi screen gives (192000 + 240) / 3840 = 50.
        int width = (bitmap.getWidth() * mDpi + dpi / 2) / (dpi * 8);
        int height = (bitmap.getHeight() * mDpi + dpi / 2) / (dpi * 8);
        Bitmap adjustedImage = Bitmap.createScaledBitmap(bitmap, width, height, true);
        adjustedImage.setDensity(mDpi);
        return BitmapDescriptorFactory.fromBitmap(adjustedImage);
    }

    @Override
    public void setAllMarkersMap(Map<Marker, AdditionalMarkerData> allMarkersMap, Map<String, Marker> allMarkersId) {
        // The search view puts the markers on the map now, so the loaders here would add others.
        removeMarkerLoaders();
        this.allMarkersMap = allMarkersMap;
        this.allMarkersId = allMarkersId;
    }

    @Override
    public void onFinishClockDialog(String hour, String date) {
        if(hour != lastHourClicked){
            lastHourClicked = hour;
            String minHour = "00:00";
            String maxHour = "23:59";
            switch (hour){
                case "Morning":
                    minHour = "00:00";
                    maxHour = "11:59";
                    break;
                case "Afternoon":
                    minHour = "12:00";
                    maxHour = "17:59";
                    break;
                case "Evening":
                    minHour = "18:00";
                    maxHour = "23:59";
                    break;
            }
            // Both lookup maps and every map marker are dropped before the filtered query refills
            // them, and no other listener adds markers any more.
            removeMarkerLoaders();
            // The search view's listener is detached too, so the filtered query is the only one
            // adding markers.
            mSearchView.removeMarkersListener();
            allMarkersMap.clear();
            allMarkersId.clear();
            mMap.clear();

            // Hours are zero-padded 24-hour strings, so ordering them as strings follows clock
            // order; startAt and endAt are both inclusive.
            Query pokeMarkerQuery = FirebaseDatabase.getInstance()
                    .getReference().child("pokemarkers")
                    .orderByChild("hour")
                    .startAt(minHour)
                    .endAt(maxHour);

            ChildEventListener childEventListener = new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String prevChildKey) {
                    PokeMarker pokeMarker = dataSnapshot.getValue(PokeMarker.class);
                    LatLng location = new LatLng(pokeMarker.latitude, pokeMarker.longitude);
                    AdditionalMarkerData myData = new AdditionalMarkerData(pokeMarker.author,
                            pokeMarker.date, pokeMarker.hour,
                            pokeMarker.dislikes, pokeMarker.likes, dataSnapshot.getKey());

                    BitmapDescriptor icon = getMarkerIcon("poke" + pokeMarker.pokemonid);

                    Marker marker = mMap.addMarker(new MarkerOptions()
                            .position(location)
                            .title(pokeMarker.pokemon)
                            .icon(icon));

                    allMarkersMap.put(marker, myData);
                    allMarkersId.put(dataSnapshot.getKey(), marker);
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String prevChildKey) {
                    dataSnapshot.getValue();
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) { }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String prevChildKey) { }

                @Override
                public void onCancelled(DatabaseError databaseError) { }
            };

            // Kept so that removeMarkerLoaders can detach this query when the next filter is
            // picked or the activity ends.
            mHourQuery = pokeMarkerQuery;
            mHourListener = pokeMarkerQuery.addChildEventListener(childEventListener);
        }
    }

    /**
     * Detaches the listeners that load markers onto the map: the one for all markers and the time
     * filter's.
     */
    private void removeMarkerLoaders() {
        mPokemarkersReference.removeEventListener(mPokemarkersListener);
        // There is no hour query until a filter has been picked.
        if (mHourQuery != null) {
            mHourQuery.removeEventListener(mHourListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nothing listens before the map is ready.
        if (mPokemarkersReference != null) {
            removeMarkerLoaders();
            mPokemarkersReference.removeEventListener(mPokemarkersChildListener);
            mSearchView.removeMarkersListener();
        }
    }
}
