package com.bravator.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.view.CollapsibleActionView;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.bravator.R;
import com.bravator.models.AdditionalMarkerData;
import com.bravator.models.PokeMarker;
import com.bravator.models.Pokemon;
import com.bravator.models.PokemonInDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Custom search view made of an autocomplete text field, a search icon and a clear icon.
 */
public class CustomSearchView extends LinearLayout implements CollapsibleActionView {

    private final CustomAutocompleteTextView mQueryTextView;
    private final ImageView mSearchIcon;
    private final ImageView mClearIcon;

    // Holds all map markers and some extra data about each marker
    private Map<Marker, AdditionalMarkerData> allMarkersMap = new HashMap<>();
    private Map<String, Marker> allMarkersId = new HashMap<>();
    private final CustomAutoCompleteAdapter mCustomAutoCompleteAdapter;

    private List<Pokemon> pokemonListTest = new ArrayList<>();
    private GoogleMap mMap;
    private CustomInterface customInterface;
    /**
     * Static, so it is shared by every CustomSearchView instance.
     */
    private static CharSequence lastConstraint;
    private int mDpi = 0;
    private DatabaseReference ref;
    private List<Pokemon> pokemonNamesList = new ArrayList<>();
    // The last filter pass's query and listener
    private Query lastPokemonQuery;
    private ChildEventListener lastPokemonListener;
    // The query and listener of the last search, and the last clear's listener
    private Query searchQuery;
    private ChildEventListener searchListener;
    private ValueEventListener clearListener;

    public CustomSearchView(Context context) {
        this(context, null);
    }

    public CustomSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.searchViewStyle);
    }

    public CustomSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.custom_search_view, this);
        // Screen density in dpi, used to scale the marker icons.
        mDpi = this.getResources().getDisplayMetrics().densityDpi;
        mQueryTextView = findViewById(R.id.search_src_text);
        // Gives the text view a back reference to this search view.
        mQueryTextView.setSearchView(this);
        mCustomAutoCompleteAdapter = new CustomAutoCompleteAdapter();
        mQueryTextView.setAdapter(mCustomAutoCompleteAdapter);
        mSearchIcon = findViewById(R.id.clock_btn);
        mClearIcon = findViewById(R.id.clear_btn);

        // Set the custom search drawable
        mSearchIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_search_black_18dp, null));
        mSearchIcon.setOnClickListener(mOnClickListener);
        // Set the custom clear icon and hide it
        mClearIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_close_black_18dp, null));
        mClearIcon.setVisibility(View.INVISIBLE);
        mClearIcon.setOnClickListener(mOnClickListener);
        // Set click behavior for query textview
        mQueryTextView.setOnClickListener(mOnClickListener);
        mQueryTextView.setOnItemClickListener(mOnItemClickListener);
        mQueryTextView.addTextChangedListener(mTextWatcher);
        updateQueryHint();
    }

    /**
     * Set the map on which the search results are shown as markers.
     *
     * @param map the map to draw markers on
     */
    public void setMap(GoogleMap map) {
        // Must be set before any item or clear click, because both call mMap.clear() right away.
        this.mMap = map;
    }

    /**
     * Add the search icon to the hint text.
     */
    private void updateQueryHint() {
        if (mQueryTextView.getHint() != null) {
            mQueryTextView.setHint(getDecoratedHint(mQueryTextView.getHint()));
        }
    }

    /**
     * This method gets search box hint itself as a parameter and add appropriate space before the actual hint and space in front of search icon.
     *
     * @param hintText Search box hint
     * @return the styled SpannableStringBuilder with the search icon
     */
    private CharSequence getDecoratedHint(CharSequence hintText) {
        // This is the width and height of the search icon in pixels. Scale it up or down by
        // multiplying by a scalar.
        Drawable searchIcon = ResourcesCompat.getDrawable(getResources(), android.R.drawable.ic_search_category_default, null);
        // The icon is 1.25 times the text size in pixels, so it stays in proportion to the hint
        // font.
        int textSize = (int) (mQueryTextView.getTextSize() * 1.25);
        searchIcon.setBounds(0, 0, textSize, textSize);

        SpannableStringBuilder ssb = new SpannableStringBuilder("   ");
        ssb.append(hintText);
        // Puts the icon over the middle of the three leading spaces, leaving one space on each
        // side before the hint.
        ssb.setSpan(new ImageSpan(searchIcon), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ssb;
    }

    @Override
    public void onActionViewExpanded() {

    }

    @Override
    public void onActionViewCollapsed() {
    }

    /**
     * Use this method to perform a custom onClick behavior for the dropdown items.
     */
    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Removes every marker from the map and both lookup maps. Only this search's listener
            // adds markers now: the last search's or clear's is detached, and handing over the
            // emptied maps stops the activity's.
            mMap.clear();
            removeMarkersListener();
            allMarkersMap.clear();
            allMarkersId.clear();
            customInterface.setAllMarkersMap(allMarkersMap, allMarkersId);
            // Get the currently selected search item
            Pokemon pokemon = (Pokemon) parent.getItemAtPosition(position);

            String pokemonName = pokemon.getName();
            // Exact match on the marker's "pokemon" field against the selected name.
            Query pokeMarkerQuery = FirebaseDatabase.getInstance().getReference().child("pokemarkers").orderByChild("pokemon").equalTo(pokemonName);

            ChildEventListener childEventListener = new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    PokeMarker pokeMarker = dataSnapshot.getValue(PokeMarker.class);
                    LatLng location = new LatLng(pokeMarker.latitude, pokeMarker.longitude);
                    String dbId = dataSnapshot.getKey();
                    AdditionalMarkerData myData = new AdditionalMarkerData(pokeMarker.author, pokeMarker.date, pokeMarker.hour, pokeMarker.dislikes, pokeMarker.likes, dbId);
                    // Looks up the icon by name, "poke" plus the Pokemon id. The name must match a
                    // drawable in the app package.
                    int idPokeDrawable = getResources().getIdentifier("poke" + pokeMarker.pokemonid, "drawable", "com.bravator");
                    Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), idPokeDrawable);
                    int bitmapDpi = imageBitmap.getDensity();
                    // Target size is the bitmap size converted from its own density to the
                    // screen's, then divided by 8, using integer division. For example, a 96 px
                    // icon decoded at 480 dpi on a 480 dpi screen gives (96*480 + 240) / 3840 = 12
                    // px. A bitmap under 8 px at equal densities comes out 0, and
                    // createScaledBitmap rejects a width or height of 0.
                    int scaledWidth = ((imageBitmap.getWidth() * mDpi) + (bitmapDpi / 2)) / (bitmapDpi * 8);
                    int scaledHeight = ((imageBitmap.getHeight() * mDpi) + (bitmapDpi / 2)) / (bitmapDpi * 8);
                    Bitmap imageBitmapScaled = Bitmap.createScaledBitmap(imageBitmap, scaledWidth, scaledHeight, true);
                    imageBitmapScaled.setDensity(mDpi);
                    Marker marker = mMap.addMarker(new MarkerOptions()
                            .position(location)
                            .title(pokeMarker.pokemon)
                            .icon(BitmapDescriptorFactory.fromBitmap(imageBitmapScaled)));
                    allMarkersMap.put(marker, myData);
                    // Indexes markers by database key so they can be found again from a database
                    // id.
                    allMarkersId.put(dataSnapshot.getKey(), marker);
                    // Hands over the live maps rather than a snapshot, after every single marker.
                    customInterface.setAllMarkersMap(allMarkersMap, allMarkersId);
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
            // The listener stays registered until the next search, clear or time filter, so
            // markers added later for this Pokemon keep appearing after this search.
            searchQuery = pokeMarkerQuery;
            searchListener = pokeMarkerQuery.addChildEventListener(childEventListener);

        }
    };

    /**
     * Listen for clicks on this SearchView's EditText and ImageViews to perform the appropriate behaviors
     */
    private final OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            // clear button clicked, clear the search text
            if (v == mClearIcon) {
                // Setting empty text also fires onTextChanged, which hides the clear icon too.
                mQueryTextView.setText("");
                // hide the clear icon now that there is no text to clear
                mClearIcon.setVisibility(View.INVISIBLE);

                mMap.clear();
                removeMarkersListener();
                allMarkersMap.clear();
                allMarkersId.clear();
                customInterface.setAllMarkersMap(allMarkersMap, allMarkersId);
                // Listens on the whole pokemarkers node. onDataChange receives all children on
                // every change and adds a marker for each one not on the map yet.
                DatabaseReference mPokemarkersReference = FirebaseDatabase.getInstance().getReference().child("pokemarkers");
                // Show all markers again, reloading them whenever the data changes
                ValueEventListener pokeMarkerListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Iterable<DataSnapshot> pokeMarkersArray = dataSnapshot.getChildren();

                        for (DataSnapshot dataPokeMarker : pokeMarkersArray) {
                            if (allMarkersId.containsKey(dataPokeMarker.getKey())) {
                                continue;
                            }
                            PokeMarker pokeMarker = dataPokeMarker.getValue(PokeMarker.class);
                            LatLng location = new LatLng(pokeMarker.latitude, pokeMarker.longitude);
                            String dbId = dataPokeMarker.getKey();
                            AdditionalMarkerData myData = new AdditionalMarkerData(pokeMarker.author, pokeMarker.date, pokeMarker.hour, pokeMarker.dislikes, pokeMarker.likes, dbId);
                            int idPokeDrawable = getResources().getIdentifier("poke" + pokeMarker.pokemonid, "drawable", "com.bravator");
                            Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), idPokeDrawable);
                            int bitmapDpi = imageBitmap.getDensity();
                            // Same scaling as the per-search markers: width * screen dpi / (bitmap
                            // density * 8), plus the bitmap density / 2 before dividing.
                            int scaledWidth = ((imageBitmap.getWidth() * mDpi) + (bitmapDpi / 2)) / (bitmapDpi * 8);
                            int scaledHeight = ((imageBitmap.getHeight() * mDpi) + (bitmapDpi / 2)) / (bitmapDpi * 8);
                            Bitmap imageBitmapScaled = Bitmap.createScaledBitmap(imageBitmap, scaledWidth, scaledHeight, true);
                            imageBitmapScaled.setDensity(mDpi);
                            Marker marker = mMap.addMarker(new MarkerOptions()
                                    .position(location)
                                    .title(pokeMarker.pokemon)
                                    .icon(BitmapDescriptorFactory.fromBitmap(imageBitmapScaled)));
                            allMarkersMap.put(marker, myData);
                            allMarkersId.put(dataPokeMarker.getKey(), marker);
                            customInterface.setAllMarkersMap(allMarkersMap, allMarkersId);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                };
                // Registered anew on every clear click; the one before was detached above.
                clearListener = mPokemarkersReference.addValueEventListener(pokeMarkerListener);

            } else if (v == mSearchIcon) {


            }
        }
    };



    /**
     * Detaches the listener of the last search or clear, so that it adds no more markers.
     */
    public void removeMarkersListener() {
        if (searchListener != null) {
            searchQuery.removeEventListener(searchListener);
        }
        if (clearListener != null) {
            FirebaseDatabase.getInstance().getReference().child("pokemarkers").removeEventListener(clearListener);
        }
    }

    /**
     * Use this method to perform something when the text changes.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // show the clear icon only while there is text
            if (s.toString().equals("")) {
                mClearIcon.setVisibility(View.INVISIBLE);
            } else {
                mClearIcon.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    /**
     * Adapter that handles autocomplete queries. It holds a reference to the
     * resource used to get the autocomplete items and the function that executes the filtering.
     */
    private class CustomAutoCompleteAdapter extends BaseAdapter implements Filterable {

        private List<Pokemon> pokemonList = new ArrayList<>();
        private TextView pokemonNameNumberTextView;
        private ImageView pokemonIconImageView;

        @Override
        public int getCount() {
            return pokemonList.size();
        }

        @Override
        public Pokemon getItem(int index) {
            return  pokemonList.get(index);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id; ids are not stable across list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // If we don't have a recycled view to use....
            if (convertView == null) {
                // ...then create one!
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.simple_dropdown_list_item, parent, false);
            }
            // Views are looked up again on each call; these fields only hold the row bound last.
            pokemonNameNumberTextView = convertView.findViewById(R.id.simple_dropdown_list_item_name_and_number);
            pokemonIconImageView = convertView.findViewById(R.id.simple_dropdown_list_item_icon);

            // Row text has the form "number. name".
            pokemonNameNumberTextView.setText(getItem(position).getNumber() + ". " + getItem(position).getName() );
            pokemonIconImageView.setImageResource(getItem(position).getIcon());
            return convertView;
        }


        @Override
        public Filter getFilter() {
            // Runs in a background thread
            Filter filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    if (!(constraint == null)) {
                        // If the constraint is the same as before, keep the old list. Else start a new
                        // one: the adapter may be showing the old one on the UI thread.
                        if (constraint != lastConstraint) {
                            pokemonNamesList = new ArrayList<>();
                        }
                        // The last pass's listener would add its matches to this list too.
                        if (lastPokemonQuery != null) {
                            lastPokemonQuery.removeEventListener(lastPokemonListener);
                        }
                        // Query Pokemon names
                        String capitalizedQueryText = constraint.toString().substring(0,1).toUpperCase() + constraint.toString().substring(1);
                        Query pokemonQuery = FirebaseDatabase.getInstance().getReference().child("pokemon").orderByChild("nombre").startAt(capitalizedQueryText).endAt(capitalizedQueryText + "\uf8ff");
                        ChildEventListener childEventListener = new ChildEventListener() {
                            @Override
                            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                                PokemonInDB pokemonInDB = dataSnapshot.getValue(PokemonInDB.class);
                                String pokeName = pokemonInDB.nombre;
                                // The database key is used both as the Pokemon number and to find
                                // the "poke" + key drawable. getIdentifier returns 0 when no such
                                // drawable exists.
                                pokemonNamesList.add(new Pokemon(pokeName, dataSnapshot.getKey(), getResources().getIdentifier("poke" + dataSnapshot.getKey(), "drawable", "com.bravator")));
                                if (pokemonNamesList.size() != 0) {
                                    filterResults.values = pokemonNamesList;
                                    filterResults.count = pokemonNamesList.size();
                                    // Republishes the growing list after every added child, so the
                                    // dropdown fills in one match at a time.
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
                        lastPokemonListener = pokemonQuery.addChildEventListener(childEventListener);
                    }
                    // The Firebase query answers asynchronously, so this return is always empty.
                    // The list shown in the dropdown comes from onChildAdded, which calls
                    // publishResults again for each match.
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Recorded on every publish, including the empty synchronous one, so the next
                    // filter compares against this object.
                    lastConstraint = constraint;
                    if (results != null && results.count > 0) {
                        // The adapter now shares the same list object as pokemonNamesList, until a
                        // later filter pass starts a new list.
                        pokemonList = (List<Pokemon>) results.values;
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
            // A new Filter is created on each call, but all of them share the outer
            // pokemonNamesList.
            return filter;
        }
    }

    /**
     * Custom AutocompleteTextView.
     * This class waits for some quiet time before handling user typed characters.
     */
    public static class CustomAutocompleteTextView extends AutoCompleteTextView {

        private static final int MESSAGE_TEXT_CHANGED = 100;
        /**
         * Delay in milliseconds between the last keystroke and the start of filtering.
         */
        private static final int DEFAULT_AUTOCOMPLETE_DELAY = 750;

        private ProgressBar loadingIndicator;
        private int autocompleteDelay = DEFAULT_AUTOCOMPLETE_DELAY;
        private CustomSearchView customSearchView;

        /**
         * Runs on the thread that created the view. Delayed messages reach the real
         * AutoCompleteTextView filtering only after the quiet period.
         */
        private final Handler mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // msg.arg1 is never set by obtainMessage(what, obj), so keyCode is always 0 here.
                CustomAutocompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
            }
        };

        public CustomAutocompleteTextView(Context context) {
            super(context);
        }

        public CustomAutocompleteTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public CustomAutocompleteTextView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        /**
         * Store a reference to the loading indicator
         *
         * @param progressBar the loading indicator
         */
        public void setLoadingIndicator(ProgressBar progressBar) {
            loadingIndicator = progressBar;
        }

        /**
         * Store a reference to the search view that contains this text view
         *
         * @param searchView the containing search view
         */
        public void setSearchView(CustomSearchView searchView) {
            customSearchView = searchView;
        }

        /**
         * Overriding this method allows us to run our own method when the user stops typing.
         */
        @Override
        protected void performFiltering(CharSequence text, int keyCode) {

            // Show the loading indicator when we start filtering
            if (loadingIndicator != null) {
                loadingIndicator.setVisibility(View.VISIBLE);
            }
            // Every time a message is queued, remove the items on the queue so we can update it
            mHandler.removeMessages(MESSAGE_TEXT_CHANGED);
            // run autoComplete with a delay, every time there is a change this timer restarts
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_TEXT_CHANGED, text), autocompleteDelay);
        }

        // When filtering is complete, hide the loading indicator
        @Override
        public void onFilterComplete(int count) {
            if (loadingIndicator != null) {
                loadingIndicator.setVisibility(GONE);
            }
            super.onFilterComplete(count);
        }

    }

    /**
     * This interface must be implemented so that the current query search result can be sent back to the main class
     */
    public interface CustomInterface {
        /**
         * Called when a search or clear empties the map and after each marker is added, with both
         * maps. One maps markers to their extra data, the other maps database keys to markers.
         */
        void setAllMarkersMap(Map<Marker, AdditionalMarkerData> allMarkersMap, Map<String, Marker> allMarkersId);
    }

    /**
     * Set the CustomInterface as the interface between this class and the main class
     */
    public void setCustomInterface(CustomInterface customInterface) {
        // Must be set before any search or clear click, because the marker callbacks call it
        // without a null check.
        this.customInterface = customInterface;
    }


}
