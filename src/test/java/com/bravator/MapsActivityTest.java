/*
 * Tests that drive the map screen end to end. Each test signs Ash in, seeds sightings under
 * /pokemarkers, builds the activity, then works its wrapper layout, dialogs and search box as a
 * user would. Writes and touches take effect only when the main looper runs, so every helper that
 * changes state ends by idling it. Results are read back from the MapSurface's markers and open
 * info window, and from a value listener on the stored data.
 */
package com.bravator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.bravator.models.PokeMarker;
import com.bravator.viewholder.MapsActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapSurface;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    private ActivityController<MapsActivity> controller;
    private MapsActivity activity;

    @Before
    public void signIn() {
        // Every test runs as uid-ash named Ash, while putMarker seeds sightings by Misty, so Ash's
        // own writes and the seeded ones have different authors.
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser("uid-ash", "Ash"));
    }

    // ---- helpers ----

    private void putMarker(String key, String pokemon, String id, String hour, double lat, double lng) {
        Map<String, Object> update = new HashMap<>();
        // A multi-path update keyed by the caller's key, with a fixed date and zero likes and
        // dislikes; the key is what later votes and storedMarkers lookups address.
        update.put("/pokemarkers/" + key,
                new PokeMarker("uid-misty", "Misty", pokemon, id, "12/01/2026", hour, lat, lng, 0, 0).toMap());
        FirebaseDatabase.getInstance().getReference().updateChildren(update);
        // Runs the main looper so anything the write posted is delivered before the caller's next
        // assertion.
        idle();
    }

    /** Another user's vote on a stored marker. */
    private static void likeByAnother(String key) {
        // Sets likes to 1 directly in storage, never through an info window, the way another
        // user's vote would arrive.
        FirebaseDatabase.getInstance().getReference().child("pokemarkers/" + key)
                .updateChildren(Map.<String, Object>of("likes", 1));
        idle();
    }

    private Map<String, PokeMarker> storedMarkers() {
        Map<String, PokeMarker> stored = new HashMap<>();
        // The listener is never removed, so the returned map keeps tracking later changes for the
        // rest of the test; it is filled only once idle delivers the first snapshot.
        FirebaseDatabase.getInstance().getReference().child("pokemarkers")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // Each snapshot holds the whole node, so clearing first drops keys that
                        // were removed since the last one.
                        stored.clear();
                        for (DataSnapshot child : snapshot.getChildren()) {
                            stored.put(child.getKey(), child.getValue(PokeMarker.class));
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        idle();
        return stored;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unlike idle, which runs only what is already due, this advances the clock, which delayed
     * work such as the long-press timeout and the search box's pause needs.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private void open() {
        // setup drives create, start, resume and visible, so the map fragment exists before any
        // helper looks it up.
        controller = Robolectric.buildActivity(MapsActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private SupportMapFragment mapFragment() {
        return (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
    }

    private MapSurface surface() {
        return (MapSurface) mapFragment().getView();
    }

    private GoogleMap map() {
        // getMapAsync hands the map over in a callback, so a one-cell array carries it out of the
        // lambda; idling delivers the callback before the cell is read.
        GoogleMap[] map = new GoogleMap[1];
        mapFragment().getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    private List<String> titlesOnMap() {
        List<String> titles = new ArrayList<>();
        // Titles come in the order the markers were added to the map, which the list assertions
        // below depend on.
        for (Marker m : surface().getMarkers()) titles.add(m.getTitle());
        return titles;
    }

    private Marker markerOnMap(String title) {
        for (Marker m : surface().getMarkers()) if (m.getTitle().equals(title)) return m;
        // Fails the test rather than returning null when no marker has that title.
        throw new AssertionError("no marker " + title);
    }

    /** A finger on the layout around the map, held for the given time. */
    private void touch(float x, float y, long holdMillis) {
        View wrapper = activity.findViewById(R.id.map_relative_layout);
        long down = SystemClock.uptimeMillis();
        // Down and up share the down time, as in a real gesture; the clock runs holdMillis between
        // them, so a hold past the long-press timeout fires the long press before the up.
        wrapper.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idleFor(holdMillis);
        wrapper.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private View tapMarker(String title) {
        Point p = map().getProjection().toScreenLocation(markerOnMap(title).getPosition());
        // Taps the anchor point itself; MapSurface accepts taps within 24 dp of it, and a 10 ms
        // hold stays well below the long-press timeout.
        touch(p.x, p.y, 10);
        return surface().getInfoWindow();
    }

    /** Taps a view of the open info window where the map draws it, above its marker. */
    private void tapInWindow(String title, int viewId) {
        View window = surface().getInfoWindow();
        View target = window.findViewById(viewId);
        Point p = map().getProjection().toScreenLocation(markerOnMap(title).getPosition());
        // The anchor minus half the window's width gives the window's left edge; adding half the
        // target's width aims at the target's centre once its ancestors' offsets are added.
        float x = p.x - window.getWidth() / 2f + target.getWidth() / 2f;
        // The window's top is the anchor minus its height and 59 dp. Example at density 1: anchor
        // (300, 500), window 200×100, a 48×48 target at (120, 30) inside it gives x = 300 − 100 +
        // 24 + 120 = 344 and y = 500 − 100 − 59 + 24 + 30 = 395.
        float y = p.y - window.getHeight() - MapsActivity.getPixelsFromDp(activity, 59) + target.getHeight() / 2f;
        // Adds each view's offset within its parent, stopping at the window, whose own place is
        // (0, 0) after the map lays it out.
        for (View v = target; v != window; v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        touch(x, y, 10);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Types into a search box, waits out its pause and returns the rows it lists. */
    private static List<String> type(AutoCompleteTextView box, String letters) {
        // The window the box stands in has the focus, as on a device.
        ((ShadowViewRootImpl) Shadow.extract(box.getRootView().getParent())).callWindowFocusChanged(true);
        box.requestFocus();
        box.setText(letters);
        // Advances 750 ms of clock so the box's delayed filtering has run before the adapter is
        // read.
        idleFor(750);
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = box.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row's text comes from its name-and-number view, which reads like "25. Pikachu"
            // in the assertions.
            rows.add(text(adapter.getView(i, null, null), R.id.simple_dropdown_list_item_name_and_number));
        }
        return rows;
    }

    private static void pick(AutoCompleteTextView box, int row) {
        // A tap on the row of the list that drops down under the box.
        ListPopupWindow dropDown = ReflectionHelpers.getField(box, "mPopup");
        // mPopup is the platform's private drop-down field; performItemClick returns false when
        // the popup is not showing, which fails the test here.
        assertTrue(dropDown.performItemClick(row));
        idle();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    // ---- open the map ----

    @Test
    public void openingTheMapShowsTheUserAndEveryMarker() {
        putMarker("k1", "Pikachu", "25", "09:30", 0.1, 0.1);
        putMarker("k2", "Bulbasaur", "1", "15:00", -0.1, 0.2);
        putMarker("k3", "Missingno", "0", "16:00", 0.3, 0.3);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.47);
        here.setLongitude(-6.37);
        here.setTime(1000);
        shadowOf(locationManager()).setLocationEnabled(true);
        shadowOf(locationManager()).simulateLocation(here);
        open();
        // The first dialog shown while the screen opened must be closed by the time setup has
        // idled.
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
        assertEquals("Ash", text(activity.getWindow().getDecorView(), R.id.txt_user_map));
        // All three seeded sightings appear in insertion order, including the one whose number is
        // 0.
        assertEquals(List.of("Pikachu", "Bulbasaur", "Missingno"), titlesOnMap());
        View wrapper = activity.findViewById(R.id.map_relative_layout);
        // Projecting the wrapper's centre pixel back to a position must give the simulated fix
        // within 0.01 degrees, which shows the camera moved there.
        LatLng centre = map().getProjection().fromScreenLocation(new Point(wrapper.getWidth() / 2, wrapper.getHeight() / 2));
        assertEquals(39.47, centre.latitude, 0.01);
        assertEquals(-6.37, centre.longitude, 0.01);

        // A closed map listens no more.
        MapSurface closed = surface();
        controller.destroy();
        // Written after destroy: if any listener were still attached, the surface captured before
        // would gain a fourth marker.
        putMarker("k4", "Squirtle", "7", "10:00", 0.4, 0.4);
        assertEquals(3, closed.getMarkers().size());
    }

    @Test
    public void withLocationOffTheMapOffersTheLocationSettings() {
        shadowOf(locationManager()).setLocationEnabled(false);
        open();
        AlertDialog prompt = latestDialog();
        assertEquals("Do you want to use your location?", shadowOf(prompt).getMessage().toString());
        press(prompt, DialogInterface.BUTTON_POSITIVE);
        // The positive button must start the location settings screen, and for a result.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    // ---- add a sighting ----

    @Test
    public void longPressPicksAPokemonAndStoresTheSighting() {
        open();
        View wrapper = activity.findViewById(R.id.map_relative_layout);
        // Offset 40 by 30 pixels from the centre, so a position stored from the camera centre
        // would not pass.
        Point pressed = new Point(wrapper.getWidth() / 2 + 40, wrapper.getHeight() / 2 + 30);
        // Projected before the touch, so it is the position a long click on that pixel should
        // report.
        LatLng expected = map().getProjection().fromScreenLocation(pressed);
        // Holding 100 ms past the long-press timeout makes MapSurface's gesture detector report a
        // long click on the map.
        touch(pressed.x, pressed.y, ViewConfiguration.getLongPressTimeout() + 100);

        AlertDialog dialog = latestDialog();
        AutoCompleteTextView box = dialog.findViewById(R.id.search_src_text);
        // Only rows 2 and 3 of the "pi" list are checked, which pins that 16 is listed before 25.
        assertEquals(List.of("16. Pidgey", "25. Pikachu"), type(box, "pi").subList(2, 4));
        assertEquals(List.of("25. Pikachu"), type(box, "pik"));
        pick(box, 0);
        // The picked row leaves only the name in the box, as Pokemon.toString gives.
        assertEquals("Pikachu", box.getText().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        Map<String, PokeMarker> stored = storedMarkers();
        assertEquals(1, stored.size());
        PokeMarker p = stored.values().iterator().next();
        // Author fields come from the signed-in user, and the date is today's in the same pattern.
        assertEquals(List.of("uid-ash", "Ash", "Pikachu", "25", new SimpleDateFormat("MM/dd/yyyy").format(new Date())),
                List.of(p.uid, p.author, p.pokemon, p.pokemonid, p.date));
        // The hour depends on the clock, so only its HH:mm shape is checked.
        assertTrue(p.hour.matches("\\d\\d:\\d\\d"));
        // The stored position must match the projected pixel almost exactly, to within 1e-9
        // degrees.
        assertEquals(expected.latitude, p.latitude, 1e-9);
        assertEquals(expected.longitude, p.longitude, 1e-9);
        // Only the sum is checked.
        assertEquals(0, p.likes + p.dislikes);
        // The new sighting appears on the map without the screen being reopened.
        assertEquals(List.of("Pikachu"), titlesOnMap());
    }

    // ---- add a sighting: OK with nothing picked ----

    @Test
    public void okWithNothingPickedAsksForAPickAndWritesNothing() {
        open();
        View wrapper = activity.findViewById(R.id.map_relative_layout);
        touch(wrapper.getWidth() / 2f, wrapper.getHeight() / 2f, ViewConfiguration.getLongPressTimeout() + 100);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // With nothing picked, OK shows this toast, and the read-back below confirms nothing was
        // written.
        assertEquals("Please, select one from the list", ShadowToast.getTextOfLatestToast());
        assertTrue(storedMarkers().isEmpty());
    }

    // ---- a marker's details ----

    @Test
    public void tappingAMarkerOpensItsDetails() {
        putMarker("k1", "Pikachu", "25", "09:30", 0.1, 0.1);
        open();
        View window = tapMarker("Pikachu");
        // The info window's fields in order: pokemon, author, date, hour, likes and dislikes.
        assertEquals(List.of("Pikachu", "Misty", "12/01/2026", "09:30", "0", "0"),
                List.of(text(window, R.id.txt_pokemon_captured), text(window, R.id.txt_user),
                        text(window, R.id.txt_date), text(window, R.id.txt_hour),
                        text(window, R.id.txt_likes), text(window, R.id.txt_dislikes)));
    }

    // ---- vote once ----

    @Test
    public void aUserVotesOncePerMarker() {
        putMarker("k1", "Pikachu", "25", "09:30", 0.1, 0.1);
        open();
        tapMarker("Pikachu");
        tapInWindow("Pikachu", R.id.icon_like);
        // The like shows at once in the open window, with no toast, and the updated entry does not
        // add a second marker.
        assertEquals("1", text(surface().getInfoWindow(), R.id.txt_likes));
        assertNull(ShadowToast.getLatestToast());
        assertEquals(List.of("Pikachu"), titlesOnMap());

        // A second vote is refused even when it is of the other kind.
        tapInWindow("Pikachu", R.id.icon_dislike);
        idleFor(200);
        assertEquals("You have already voted for this marker!", ShadowToast.getTextOfLatestToast());
        assertEquals("0", text(surface().getInfoWindow(), R.id.txt_dislikes));
        PokeMarker stored = storedMarkers().get("k1");
        // Storage agrees with the window: one like and no dislike.
        assertEquals(List.of(1, 0), List.of(stored.likes, stored.dislikes));
    }

    // ---- find a pokemon, clear the search ----

    private AutoCompleteTextView searchForPikachu() {
        putMarker("k1", "Pikachu", "25", "09:30", 0.1, 0.1);
        putMarker("k2", "Bulbasaur", "1", "15:00", -0.1, 0.2);
        // Two Pikachu sightings at different hours plus one Bulbasaur; "pika" must match only
        // Pikachu.
        putMarker("k3", "Pikachu", "25", "20:00", 0.2, -0.1);
        open();
        AutoCompleteTextView box = activity.findViewById(R.id.search_src_text);
        assertEquals(List.of("25. Pikachu"), type(box, "pika"));
        pick(box, 0);
        return box;
    }

    @Test
    public void searchingAPokemonLeavesOnlyItsMarkers() {
        AutoCompleteTextView box = searchForPikachu();
        assertEquals("Pikachu", box.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clear_btn).getVisibility());
        assertEquals(List.of("Pikachu", "Pikachu"), titlesOnMap());
        // markerOnMap returns the first Pikachu, k1, so its window shows 09:30.
        assertEquals("09:30", text(tapMarker("Pikachu"), R.id.txt_hour));

        // New sightings of other pokemon stay off the map, also after another search.
        putMarker("k4", "Bulbasaur", "1", "11:00", 0.3, 0.3);
        assertEquals(List.of("Pikachu", "Pikachu"), titlesOnMap());
        assertEquals(List.of("1. Bulbasaur"), type(box, "bulb"));
        pick(box, 0);
        putMarker("k5", "Pikachu", "25", "12:00", 0.4, 0.4);
        // After switching to Bulbasaur, k2 and the later k4 show, while the new Pikachu sighting
        // k5 stays off.
        assertEquals(List.of("Bulbasaur", "Bulbasaur"), titlesOnMap());
    }

    @Test
    public void clearingTheSearchBringsAllMarkersBack() {
        AutoCompleteTextView box = searchForPikachu();
        View clear = activity.findViewById(R.id.clear_btn);
        clear.performClick();
        idle();
        assertEquals("", box.getText().toString());
        // INVISIBLE rather than GONE, so the button still takes its place in the layout.
        assertEquals(View.INVISIBLE, clear.getVisibility());
        assertEquals(List.of("Pikachu", "Bulbasaur", "Pikachu"), titlesOnMap());
        putMarker("k4", "Squirtle", "7", "11:00", 0.3, 0.3);
        // Once cleared, later sightings of any pokemon show again.
        assertEquals(List.of("Pikachu", "Bulbasaur", "Pikachu", "Squirtle"), titlesOnMap());
    }

    // ---- filter by time ----

    private void filterBy(int choice) {
        // choice is a spinner position; the test expects 0 to show all, 2 only the 15:00 sighting
        // and 3 only the 20:00 one.
        activity.findViewById(R.id.clock_btn_maps).performClick();
        idle();
        AlertDialog dialog = latestDialog();
        ((Spinner) dialog.findViewById(R.id.spinner1)).setSelection(choice);
        // Runs anything the selection posted before OK is pressed.
        idle();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void filteringByTimeLeavesTheMarkersOfThatTime() {
        putMarker("k1", "Pikachu", "25", "09:30", 0.1, 0.1);
        putMarker("k2", "Bulbasaur", "1", "15:00", -0.1, 0.2);
        putMarker("k3", "Charmander", "4", "20:00", 0.2, -0.1);
        open();
        filterBy(2);
        assertEquals(List.of("Bulbasaur"), titlesOnMap());
        // Another filter, a sighting of another time and a vote on a hidden marker leave it so.
        filterBy(3);
        putMarker("k4", "Squirtle", "7", "16:00", 0.3, 0.3);
        likeByAnother("k1");
        assertEquals(List.of("Charmander"), titlesOnMap());
        filterBy(0);
        // The expected order follows the hours, 09:30 to 20:00, not the keys k1 to k4.
        assertEquals(List.of("Pikachu", "Bulbasaur", "Squirtle", "Charmander"), titlesOnMap());
    }
}
