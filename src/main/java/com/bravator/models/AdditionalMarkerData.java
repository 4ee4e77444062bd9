/*
 * Holds extra data about one marker (author, date, hour, like and dislike counts and the marker
 * key), set once in the constructor and read through getters.
 */
package com.bravator.models;

// [START additional_marker_data_class]
public class AdditionalMarkerData {

    String author;
    String markerKey;
    String date;
    String hour; 
    int dislikes;
    int likes;

    /**
     * Argument order differs from field order: dislikes comes before likes, and markerKey is last.
     */
    public AdditionalMarkerData(String author, String date, String hour,
    		int dislikes, int likes, String markerKey) {
        this.author = author;
        this.date = date;
        this.hour = hour;
        this.dislikes = dislikes;
        this.likes = likes;
        this.markerKey = markerKey;
    }

    public String getAuthor() {
		return author;
	}

	public String getDate() {
		return date;
	}

	public int getDislikes() {
		return dislikes;
	}

	public int getLikes() {
		return likes;
	}
	
	public String getMarkerKey() {
		return markerKey;
	}
	
	public String getHour() {
		return hour;
	}

}
// [END additional_marker_data_class]
