/*
 * Finds the launcher activity from the package manager at run time instead of naming it, and seeds
 * a sighting through NewMarkerActivity's own write path before launch. Nothing is asserted, so the
 * test fails only on an exception. That happens, for example, when no launch intent exists or when
 * the launched layout lacks one of the ids read below.
 */
package com.bravator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.bravator.viewholder.NewMarkerActivity;
import com.google.android.gms.maps.MapSurface;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Start example (see README): signs a user in through the auth stand-in, puts one sighting in the
 * database stand-in, launches the app's launcher activity and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser("uid-ash", "Ash Ketchum"));
        // Written before launch, so the map's first load already contains it.
        NewMarkerActivity.createPokeMarkerDB("uid-ash", "Pikachu", "25", "Ash Ketchum", new LatLng(0.1, 0.1));

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.bravator");
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // The launch intent is passed on, so the activity sees what a home-screen start would give
        // it.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Started " + launcher.getSimpleName());
        System.out.println("Top bar: " + ((TextView) activity.findViewById(R.id.txt_user_map)).getText());
        // The casts assume the launched layout holds these ids; a missing id yields null and a
        // NullPointerException.
        System.out.println("Search box hint: " + ((TextView) activity.findViewById(R.id.search_src_text)).getHint());
        for (Marker marker : ((MapSurface) activity.findViewById(R.id.map)).getMarkers()) {
            System.out.println("Marker on the map: " + marker.getTitle() + " at "
                    + marker.getPosition().latitude + ", " + marker.getPosition().longitude);
        }
    }
}
