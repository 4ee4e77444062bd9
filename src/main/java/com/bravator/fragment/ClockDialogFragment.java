/*
 * Builds a time-filter dialog whose spinner offers four time-of-day choices, and on OK hands the
 * chosen hour plus the date value to the host activity. The spinner listener keeps hourClicked
 * current as the selection changes, so the OK handler only reads the fields. The host activity
 * must implement ClockDialogListener, because the OK handler casts getActivity() to it.
 */
package com.bravator.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.bravator.R;

public class ClockDialogFragment extends DialogFragment {
	
	/**
	 * The spinner adapter is built from this same array, so a spinner position is also an index
	 * into it.
	 */
	final String[] items_hour = {"Always","Morning","Afternoon", "Evening"};

	/**
	 * Starts on the first entry, so pressing OK without touching the spinner reports "Always".
	 */
	private String hourClicked = items_hour[0];
	private String dateClicked = "Always";

	private Spinner mSpinnerHour;
	
	public interface ClockDialogListener {
		void onFinishClockDialog(String hour, String date);
	}
	
	/**
	 * Creates the dialog for filtering pokemarkers by time
	 * @param savedInstanceState
	 * @return Returns the Dialog
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
                .setTitle("Filter pokemarkers by time")
                
                .setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        		// Return the selected filter to the activity
                        		ClockDialogListener listener = (ClockDialogListener) getActivity();
                                // The cast above throws ClassCastException if the hosting activity
                                // does not implement ClockDialogListener.
                                listener.onFinishClockDialog(hourClicked, dateClicked);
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
	    // A null root is passed because the AlertDialog supplies the container once setView
	    // attaches the view.
	    View view = inflater.inflate(R.layout.clockdialog_layout, null);
		
	    mSpinnerHour = view.findViewById(R.id.spinner1);
		ArrayAdapter<String> adapterHour = new ArrayAdapter<>(getActivity(),
		android.R.layout.simple_spinner_dropdown_item, items_hour);
		mSpinnerHour.setAdapter(adapterHour);
		mSpinnerHour.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener (){
			    @Override
			    public void onItemSelected(AdapterView<?> parent, View itemView,
			            int position, long id)
			    {

			    	// Position 2, for example, gives "Afternoon", since adapter and array share
			    	// the same order.
			    	hourClicked = items_hour[position];
			    }

			    @Override
			    public void onNothingSelected(AdapterView<?> parent) {

			    }

		});
	    b.setView(view);
	    return b.create();
	}

}
