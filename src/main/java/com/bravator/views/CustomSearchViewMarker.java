/*
 * Shows a search box that suggests pokemon from a Firebase Realtime Database as the user types,
 * and reports the picked one to a host callback. The constructor inflates the layout and links the
 * inner delayed-filter text view to the inner adapter. The adapter's filter queries the "pokemon"
 * node for "nombre" values that start with the typed text. Each child the query returns is added
 * to a list shared through the outer fields and published to the adapter at once, so suggestions
 * grow as results arrive. Picking a row passes its name and number to the CustomInterfaceMarker,
 * which must be set before the first pick. A clear icon empties the text and is visible only while
 * there is text.
 */
package com.bravator.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.view.CollapsibleActionView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.bravator.R;
import com.bravator.models.Pokemon;
import com.bravator.models.PokemonInDB;

import java.util.ArrayList;
import java.util.List;

/**
 *  Creates search view
 */

public class CustomSearchViewMarker extends LinearLayout implements CollapsibleActionView{

    private final CustomAutocompleteTextView mQueryTextView;
    private final View.OnClickListener mOnClickListener;
    private final ImageView mClearIcon;
    private final CustomAutoCompleteAdapter mCustomAutoCompleteAdapter;
    private TextWatcher mTextWatcher;
    private DatabaseReference ref;
    private CustomInterfaceMarker customInterfaceMarker;
    /**
     * Being static, this value is shared by every instance of this view, not held per search box.
     */
    private static CharSequence lastConstraint; // last constraint published to the adapter

    /**
     * The Firebase listener fills this list, and publishResults hands the same list object to the
     * adapter, so both can refer to one list.
     */
    private List<Pokemon> pokemonNamesList = new ArrayList<>(); // pokemon names database list
    // The last filter pass's query and listener
    private Query lastPokemonQuery;
    /**
     * Holds the object returned by addChildEventListener, which is the listener passed in, so the
     * next filter pass can detach it.
     */
    private ChildEventListener lastPokemonListener;
    /**
     * Click on pokemon icon from list
     */
    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            // The item is the Pokemon that the adapter's getItem returns; its number is the
            // database key of the matched child.
            Pokemon pokemon = (Pokemon) adapterView.getItemAtPosition(position);
            String pokemonName = pokemon.getName();
            String pokemonId = pokemon.getNumber();

            // customInterfaceMarker stays null until setCustomInterfaceMarker is called.
            customInterfaceMarker.setPokemonMarker(pokemonName, pokemonId);
        }
    };

    //constructor
    public CustomSearchViewMarker(Context context) {
        this(context, null);
    }

    public CustomSearchViewMarker(Context context, AttributeSet attrs) {
        // Uses the searchViewStyle theme attribute as the default style.
        this(context, attrs, R.attr.searchViewStyle);
    }

    public CustomSearchViewMarker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // inflate attaches the layout's children to this LinearLayout, so the findViewById calls
        // below search within this view.
        inflate(context, R.layout.custom_search_view_marker, this);

        mQueryTextView = findViewById(R.id.search_src_text);
        // Gives the text view a reference back to this search view.
        mQueryTextView.setSearchView(this);

        mCustomAutoCompleteAdapter = new CustomAutoCompleteAdapter(context);
        mQueryTextView.setAdapter(mCustomAutoCompleteAdapter);

        mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text view also uses this listener, but only a click on the clear icon does
                // anything.
                if (v == mClearIcon) {
                    mQueryTextView.setText("");
                    mClearIcon.setVisibility(INVISIBLE);
                }
            }
        };

        mClearIcon = findViewById(R.id.clear_btn);
        mClearIcon.setImageDrawable(
                ResourcesCompat.getDrawable(getResources(), R.drawable.ic_close_black_18dp, null));
        // Starts hidden because the text starts empty; the text watcher shows and hides it after
        // that.
        mClearIcon.setVisibility(INVISIBLE);
        mClearIcon.setOnClickListener(mOnClickListener);

        mQueryTextView.setOnClickListener(mOnClickListener);
        mQueryTextView.setOnItemClickListener(mOnItemClickListener);

        mTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text hides the icon and any character shows it; the setText("") from the
                // clear icon also passes through here.
                if (s.toString().equals("")) {
                    mClearIcon.setVisibility(INVISIBLE);
                } else {
                    mClearIcon.setVisibility(VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        mQueryTextView.addTextChangedListener(mTextWatcher);
        // Runs only after the views are found, and changes the hint only if the layout gave one.
        updateQueryHint();
    }

    /**
     * Decorates the query hint
     */
    private void updateQueryHint() {
        if (mQueryTextView.getHint() != null) {
            mQueryTextView.setHint(getDecoratedHint(mQueryTextView.getHint()));
        }
    }

    /**
     * Decorates searchBox hint
     */
    private CharSequence getDecoratedHint(CharSequence hintText) {
        // Uses the platform's default search icon as the hint decoration.
        final Drawable searchIcon = ResourcesCompat.getDrawable(getResources(),
                android.R.drawable.ic_search_category_default, null);

        // The icon is a square 1.25 times the text size, truncated to whole pixels; for example,
        // 40px text gives a 50px icon.
        final int textSize = (int) (mQueryTextView.getTextSize() * 1.25);
        searchIcon.setBounds(0, 0, textSize, textSize);

        // The three spaces give the icon a slot: the span over index 1 to 2 replaces the middle
        // space, so one space is left on each side of the icon before the hint text.
        final SpannableStringBuilder ssb = new SpannableStringBuilder("   ");
        ssb.append(hintText);
        final ImageSpan iconSpan = new ImageSpan(searchIcon);
        ssb.setSpan(iconSpan, 1, 2, Spannable.SPAN_POINT_MARK);
        return ssb;
    }

    /**
     * AutoCompleteTextView that delays filtering while the user types
     */
    public static class CustomAutocompleteTextView extends AutoCompleteTextView {

        // Amount of time (in milliseconds) the user has to wait after entering a character before the filter is fired
        private static final int DEFAULT_AUTOCOMPLETE_DELAY = 750;

        // Message sent to handler to indicate something has changed
        private static final int MESSAGE_TEXT_CHANGED = 100;

        // Delay between the the last key press and it being evaluated in milliseconds
        private int autocompleteDelay = DEFAULT_AUTOCOMPLETE_DELAY;

        // Loading indicator when results are being fetched
        private ProgressBar loadingIndicator;

        private CustomSearchViewMarker customSearchView;

        // Handler to process message queue
        private final Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // obtainMessage(what, obj) never sets arg1, so the real filter always gets a key
                // code of 0.
                CustomAutocompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
            }
        };

        public CustomAutocompleteTextView(Context context) {
            super(context);
        }

        public CustomAutocompleteTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public CustomAutocompleteTextView(Context context, AttributeSet attrs, int def) {
            super(context, attrs, def);
        }

        /**
         * Sets the loading indicator for the AutoCompleteTextView to use
         */
        public void setLoadingIndicator(ProgressBar progressBar) {
            // While no indicator is set, filtering runs without showing one.
            loadingIndicator = progressBar;
        }

        /**
         * Sets the parent search view reference
         */
        public void setSearchView(CustomSearchViewMarker searchView) {
            customSearchView = searchView;
        }

        /**
         * Each call cancels the pending message and posts a new one, so only the last text within
         * the delay is filtered; typing "p", "pi" and "pik" quickly filters only "pik", 750 ms
         * after the last key.
         */
        @Override
        protected void performFiltering(CharSequence text, int keyCode) {
            // Display loading indicator
            if (loadingIndicator != null) {
                loadingIndicator.setVisibility(View.VISIBLE);
            }

            // As we are using our own Handler, remove any messages already pending on it
            mHandler.removeMessages(MESSAGE_TEXT_CHANGED);

            // Use the message queue to make a delay in performing the filter operation
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_TEXT_CHANGED, text), autocompleteDelay);


        }

        @Override
        public void onFilterComplete(int count) {
            // Hide loading indicator
            if (loadingIndicator != null) {
                // Hides the indicator when a filter pass finishes, whatever its count.
                loadingIndicator.setVisibility(View.GONE);
            }
            super.onFilterComplete(count);
        }
    }

    /**
     * Adapter for list
     */
    private class CustomAutoCompleteAdapter extends BaseAdapter implements Filterable {

        private Context mContext;
        /**
         * publishResults replaces this list with the published result list rather than copying
         * into it.
         */
        private List<Pokemon> pokemonList = new ArrayList<>();
        private TextView pokemonNameNumberTextView;
        private ImageView pokemonIconImageView;

        public CustomAutoCompleteAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            // The dropdown shows as many rows as this count.
            return pokemonList.size();
        }

        @Override
        public Pokemon getItem(int position) {
            return pokemonList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, so ids change with each new result list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A row is inflated only when there is no recycled view; it uses the outer view's
                // context, not mContext.
                convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.simple_dropdown_list_item, parent, false);
            }

            //set pokemon name and icon
            pokemonNameNumberTextView = convertView.findViewById(R.id.simple_dropdown_list_item_name_and_number);
            pokemonIconImageView = convertView.findViewById(R.id.simple_dropdown_list_item_icon);
            // The row reads as number, dot and name; a key of "25" and a name of "Pikachu" give
            // "25. Pikachu".
            pokemonNameNumberTextView.setText(getItem(position).getNumber() + ". " + getItem(position).getName());
            // The icon is the drawable resource id found when the match was loaded.
            pokemonIconImageView.setImageResource(getItem(position).getIcon());

            return convertView;
        }

        /**
         * Specifies what is retrieved from firebase database
         */
        @Override
        public Filter getFilter() {
             // A new Filter is built on each call; the framework runs performFiltering on a worker
             // thread and publishResults on the UI thread, but the listener below also calls
             // publishResults itself.
             Filter filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    // The query answers asynchronously, so matches reach the adapter through the
                    // listener's own publishResults calls; the object returned at the end holds
                    // only what the listener had set by then.
                    Filter.FilterResults filterResults = new FilterResults();   // holder for the autocomplete results
                    // A null constraint queries nothing, and its empty results make publishResults
                    // invalidate the list.
                    if (constraint != null) {

                        // Reference comparison: earlier matches are kept only when this is the
                        // same constraint object last published, otherwise a new list starts, as
                        // the adapter may be showing the old one on the UI thread.
                        if (constraint != lastConstraint) {
                            pokemonNamesList = new ArrayList<>();
                        }
                        // The last pass's listener would add its matches to this list too.
                        if (lastPokemonQuery != null) {
                            lastPokemonQuery.removeEventListener(lastPokemonListener);
                        }

                        final FirebaseDatabase database = FirebaseDatabase.getInstance();
                        // This local ref shadows the field of the same name.
                        DatabaseReference ref = database.getReference().child("pokemon");

                        //change String to capital
                        String capitalizedQueryText = constraint.toString().substring(0,1).toUpperCase() + constraint.toString().substring(1);

                        Query pokemonQuery = ref.orderByChild("nombre").startAt(capitalizedQueryText).endAt(capitalizedQueryText + "\uf8ff");

                        ChildEventListener childEventListener = new ChildEventListener() {
                            @Override
                            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                                // Maps the child onto PokemonInDB and keeps only its nombre.
                                PokemonInDB pokemonInDB = dataSnapshot.getValue(PokemonInDB.class);

                                String nombre = pokemonInDB.nombre;

                                // The child's key serves as the number, and the icon is the
                                // drawable named "poke" plus that key in the com.bravator package;
                                // getIdentifier returns 0 when no such drawable exists.
                                pokemonNamesList.add(new Pokemon(nombre,
                                                                dataSnapshot.getKey(),
                                                                getResources().getIdentifier("poke" + dataSnapshot.getKey(), "drawable", "com.bravator")
                                                                            ));

                                if (pokemonNamesList.size() != 0) {
                                    filterResults.values = pokemonNamesList;
                                    filterResults.count = pokemonNamesList.size();
                                    // Each added child republishes the whole growing list, so n
                                    // matches give n adapter updates.
                                    publishResults(constraint, filterResults);
                                }

                            }

                            @Override
                            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                                dataSnapshot.getValue();
                            }

                            @Override
                            public void onChildRemoved(DataSnapshot dataSnapshot) {

                            }

                            @Override
                            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        };
                        lastPokemonQuery = pokemonQuery;
                        // Keeping the query and its listener lets the next pass detach this one
                        // before it starts a new list.
                        lastPokemonListener = pokemonQuery.addChildEventListener(childEventListener);

                    }

                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // The constraint is recorded before the count check, so passes with no results
                    // are recorded too.
                    lastConstraint = constraint;
                    if (results != null && results.count > 0) {
                        // The adapter keeps the shared pokemonNamesList itself, until a later
                        // filter pass starts a new list.
                        pokemonList = (List<Pokemon>) results.values;
                        notifyDataSetChanged();
                    } else {
                        // With no matches the dropdown is invalidated rather than shown with an
                        // old list.
                        notifyDataSetInvalidated();
                    }

                }
            };
            return filter;
        }
    }

    /**
     * Sets marker interface of activity
     */
    public void setCustomInterfaceMarker(CustomInterfaceMarker customInterfaceMarker) {
        // A later call replaces the earlier callback; only one is kept.
        this.customInterfaceMarker = customInterfaceMarker;
    }

    /**
     * Callback when a pokemon is picked from the suggestion list
     */
    public interface CustomInterfaceMarker {
        /**
         * The number passed is the Firebase key of the chosen child.
         */
        void setPokemonMarker(String pokemonName, String number);
    }

    /** Implement the CollapsibleActionView interface by stubbing out its methods */
    @Override public void onActionViewExpanded() {}
    /**
     * Both callbacks do nothing, so expanding or collapsing in an action bar keeps the text and
     * suggestions as they are.
     */
    @Override public void onActionViewCollapsed() {}
}
