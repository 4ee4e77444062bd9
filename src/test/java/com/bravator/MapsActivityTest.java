package com.bravator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.bravator.viewholder.MapsActivity;
import com.google.android.gms.maps.MapSurface;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    private MapsActivity activity;

    @Before
    public void signIn() {
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser("uid-ash", "Ash"));
    }

    private void putMarker(String key, String pokemon, String id, String hour, double lat, double lng) {
        Map<String, Object> marker = new HashMap<>();
        marker.put("uid", "uid-misty");
        marker.put("author", "Misty");
        marker.put("pokemon", pokemon);
        marker.put("pokemonid", id);
        marker.put("date", "12/01/2026");
        marker.put("hour", hour);
        marker.put("latitude", lat);
        marker.put("longitude", lng);
        marker.put("likes", 0);
        marker.put("dislikes", 0);
        Map<String, Object> update = new HashMap<>();
        update.put("/pokemarkers/" + key, marker);
        FirebaseDatabase.getInstance().getReference().updateChildren(update);
    }

    private void open() {
        activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> titlesOnMap() {
        List<String> titles = new ArrayList<>();
        for (Marker m : surface().getMarkers()) titles.add(m.getTitle());
        return titles;
    }

    private MapSurface surface() {
        return (MapSurface) activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
    }

    @Test
    public void openingTheMapShowsTheUserAndEveryMarker() {
        putMarker("k1", "Pikachu", "25", "09:30", 0.1, 0.1);
        putMarker("k2", "Bulbasaur", "1", "15:00", -0.1, 0.2);
        open();
        assertEquals("Ash", ((TextView) activity.findViewById(R.id.txt_user_map)).getText().toString());
        assertEquals(List.of("Pikachu", "Bulbasaur"), titlesOnMap());
    }
}
