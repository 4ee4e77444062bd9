/*
 * Models one pokemon marker for Firebase Realtime Database. The public fields and no-argument
 * constructor let DataSnapshot.getValue fill it, and toMap gives the key-value form used for
 * writing. @IgnoreExtraProperties makes reading skip stored keys that have no matching field.
 */
package com.bravator.models;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.Map;

// [START post_class]
@IgnoreExtraProperties
public class PokeMarker {

    public String uid; //id of poke-marker author
    public String author; //username of poke-marker author
    public String pokemon;
    public String pokemonid;
    public String date;
    public String hour; 
    public double latitude;
    public double longitude;
    public int likes;
    public int dislikes;
    /**
     * Starts empty, and neither constructor sets it, so it is filled only by deserialization or by
     * writing the field directly.
     */
    public Map<String, Boolean> voters = new HashMap<>();
    
    // [START poke-marker]
    public PokeMarker() {
        // Default constructor required for calls to DataSnapshot.getValue(PokeMarker.class)
    }

    /**
     * Unlike AdditionalMarkerData, this constructor takes likes before dislikes.
     */
    public PokeMarker(String uid, String author, String pokemon, String pokemonid,
    		String date, String hour, double latitude, double longitude, int likes, int dislikes) {
        this.uid = uid;
        this.author = author;
        this.pokemon = pokemon;
        this.pokemonid = pokemonid;
        this.date = date;
        this.hour = hour;
        this.latitude = latitude;
        this.longitude = longitude;
        this.likes = likes;
        this.dislikes = dislikes;
    }
    // [END poke_marker]

    // [START poke_marker_to_map]
    @Exclude
    public Map<String, Object> toMap() {
        // Keys match the field names, so a map written with these keys reads back into the same
        // fields; @Exclude keeps toMap itself out of serialization.
        HashMap<String, Object> result = new HashMap<>();
        result.put("uid", uid);
        result.put("author", author);
        result.put("pokemon", pokemon);
        result.put("pokemonid", pokemonid);
        result.put("date", date);
        result.put("hour", hour);
        result.put("latitude", latitude);
        result.put("longitude", longitude);
        result.put("likes", likes);
        result.put("dislikes", dislikes);
        result.put("voters", voters);

        return result;
    }
    // [END poke_marker_to_map]

}
