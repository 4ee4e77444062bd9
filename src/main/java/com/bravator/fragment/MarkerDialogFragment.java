/*
 * Lets the user pick a pokemon through a search view and, on OK, reports it to the host activity
 * together with the signed-in Firebase user's uid and display name and a map location.
 * onCreateDialog registers this fragment with the search view, which then reports each pick back
 * through setPokemonMarker. markerLocation stays null unless setLocation is called before OK is
 * pressed. The host activity must implement MarkerDialogListener, because the OK handler casts
 * getActivity() to it.
 */
package com.bravator.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.bravator.R;
import com.bravator.views.CustomSearchViewMarker;

public class MarkerDialogFragment extends DialogFragment implements CustomSearchViewMarker.CustomInterfaceMarker {
	
	/**
	 * Both this and mPokemonIndex stay null until the search view reports a pick.
	 */
	private String mPokemon;
	private String mPokemonIndex;
	private LatLng markerLocation;
	private CustomSearchViewMarker mSearchViewMarker; 
		
	public interface MarkerDialogListener {
		void onFinishMarkerDialog(String uid, String pokemon,
				String pokemonIndex, String displayName, LatLng location);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	public void setLocation(LatLng point) {
		markerLocation = point;
	}
	
	@Override
	public void setPokemonMarker(String pokemon, String id){
		mPokemon = pokemon;
		mPokemonIndex = id;
	}
	
	/**
	 * Sets the layout for the dialog fragment container
	 * sets layout for the main parts of the dialog fragment
	 * initializes and sets the search view, for the pokemon picker  
	 * @param savedInstanceState - the saved state of the dialog
	 * @return Returns the Dialog
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {	

		AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
                .setTitle("New Pokemon location")
                
                .setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        		// Return the selected pokemon to the activity
                        		if(mPokemon ==  null && mPokemonIndex == null){
                        			// The check blocks only when both values are null, so a pick
                        			// that set either one goes through; as a standard AlertDialog
                        			// button, the dialog still closes after the toast.
                        			Toast.makeText(getActivity(), "Please, select one from the list", Toast.LENGTH_SHORT).show();
                        		}
                        		else{
		                        		MarkerDialogListener listener = (MarkerDialogListener) getActivity();
		                                // getCurrentUser() is null when nobody is signed in, so
		                                // this call needs a signed-in user.
		                                listener.onFinishMarkerDialog(FirebaseAuth.getInstance().getCurrentUser().getUid(), mPokemon, mPokemonIndex, 
		                                		FirebaseAuth.getInstance().getCurrentUser().getDisplayName(), markerLocation);
                                }
                        }
                    }
                )
                .setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }
                );
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
	    View v = inflater.inflate(R.layout.markerdialog_layout, null);
	    
	    mSearchViewMarker = v.findViewById(R.id.search_view_marker);
	    // Without this registration, picks in the search view never reach setPokemonMarker and the
	    // OK handler keeps showing the toast.
	    mSearchViewMarker.setCustomInterfaceMarker(this);
		mSearchViewMarker.setVisibility(View.VISIBLE);
		// Raises the search view above its siblings in the inflated layout so it is drawn on top.
		mSearchViewMarker.bringToFront();
	    
	    b.setView(v);
	    return b.create();
	}
}
