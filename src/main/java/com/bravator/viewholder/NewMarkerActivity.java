/*
 * Writes one new marker record to the database's "pokemarkers" node, stamped with the device's
 * current local date and hour; the static createPokeMarkerDB does all of it without an instance.
 */
package com.bravator.viewholder;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.bravator.models.PokeMarker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class NewMarkerActivity {

    private static DatabaseReference mDatabase;
    private static DatabaseReference mPokemarkersReference;
    double mLatitude;
    double mLongitude;

    public static void createPokeMarkerDB(String uid, String pokemon,
                                          String pokemonId, String author, LatLng location) {

        mDatabase = FirebaseDatabase.getInstance().getReference();

        Calendar calendarDate = Calendar.getInstance();
        String strDate = "";
        String strHour = "";

        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
        // A zero-padded 24-hour time such as 09:05 keeps string order the same as clock order,
        // which the time filter's range query relies on.
        SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm");

        if (calendarDate != null) {
            strDate = dateFormat.format(calendarDate.getTime());
            strHour = hourFormat.format(calendarDate.getTime());
        }

        // push() makes a unique key on the device with no network round trip. updateChildren then
        // writes only that path and leaves other records as they are.
        String key = mDatabase.child("pokemarkers").push().getKey();

        PokeMarker pokeMarker = new PokeMarker(uid, author, pokemon, pokemonId, strDate, strHour,
                location.latitude, location.longitude, 0, 0);

        Map<String, Object> markerValues = pokeMarker.toMap();

        Map<String, Object> childUpdates = new HashMap<>();

        childUpdates.put("/pokemarkers/" + key, markerValues);
        mDatabase.updateChildren(childUpdates);
    }
}
