package com.rallalix.gpstrk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallalix.gpstrk.decor.ListDividerDecoration;
import com.rallalix.gpstrkmini_android.R;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;

import java.util.ArrayList;

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

/**
 * Lists tracks, newest index first, filtered by a star flag and a search keyword. It refreshes on
 * TrackManager broadcasts only while started.
 */
public class TracksFragment extends android.support.v4.app.Fragment {
	TrackManager dataManager;
	RecyclerView recyclerView;
	TrackAdapter adapter;
	BroadcastReceiver stateChangedReceiver;
	BroadcastReceiver trackAddedReceiver;
	BroadcastReceiver trackModifiedReceiver;
	BroadcastReceiver trackDeletedReceiver;
	boolean starredOnly;
	String searchKeyword;

	@Override
	public void onDestroy() {
		super.onDestroy();
		TrackUtils.discardMessage("TracksFragment.onDestroy");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TrackUtils.discardMessage("TracksFragment.onCreateView");
		View view = inflater.inflate(R.layout.fragment_tracks, container, false);

		// improve performance if you know that changes in content
		// do not change the layout size of the RecyclerView
		recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// Add Dividers
		recyclerView.addItemDecoration(new ListDividerDecoration(getActivity(), LinearLayoutManager.VERTICAL));

		// use a linear layout manager
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

		// specify an adapter
		adapter = new TrackAdapter();
		recyclerView.setAdapter(adapter);

		VerticalRecyclerViewFastScroller fastScroller = (VerticalRecyclerViewFastScroller) view.findViewById(R.id.fastScroller);

		// Connect the recycler to the scroller (to let the scroller scroll the list)
		fastScroller.setRecyclerView(recyclerView);

		// Connect the scroller to the recycler (to let the recycler scroll the scroller's handle)
		recyclerView.addOnScrollListener(fastScroller.getOnScrollListener());

		// returning our layout file
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TrackUtils.discardMessage("TracksFragment.onCreate");

		// initialize data manager
        setHasOptionsMenu(true);
        // Uses the application context, so the manager does not hold onto this fragment's
        // activity.
        dataManager = TrackManager.initInstance(getActivity().getApplicationContext());

		// Keys must match those written in onSaveInstanceState. Without a saved state both filters start
		// off.
		if (savedInstanceState != null) {
			starredOnly = savedInstanceState.getBoolean("IsStar");
			searchKeyword = savedInstanceState.getString("SearchKeyword");
		}

		// these receivers listen for trackbook events of trackmanager.
		// this allows us to refresh the UI if there was a change (CRUD)
		stateChangedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				TrackUtils.discardMessage("TracksFragment.stateChangedReceiver.onReceive");
				updateUI();
			}
		};

		trackAddedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				TrackUtils.discardMessage("TracksFragment.trackAddedReceiver.onReceive");
				updateUI();
			}
		};

    trackModifiedReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
    	  TrackUtils.discardMessage("TracksFragment.trackModifiedReceiver.onReceive");
    		updateUI();
      }
    };

		trackDeletedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				TrackUtils.discardMessage("TracksFragment.trackDeletedReceiver.onReceive");
				updateUI();
			}
		};
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_tracks, menu);

        // assign menu item actions
        final SearchView searchView = (SearchView) menu.findItem(R.id.searchAction).getActionView();
        final MenuItem starItem = menu.findItem(R.id.starAction);

        searchView.setQueryHint(getString(R.string.SearchTrackNameDate));

		// show star button when search is focused
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
        	@Override
            public void onFocusChange(View v, boolean hasFocus) {
        	  TrackUtils.discardMessage("hasFocus=" + hasFocus);
        	  if (hasFocus)
        		starItem.setVisible(true);
        	}
        });

        // detect search text changes
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
        	@Override
        	public boolean onQueryTextSubmit(String query) {
        		TrackUtils.discardMessage(query);
        		// Returning true stops SearchView's default submit action. Filtering already
        		// happens on every text change.
        		return true;
        	}

        	@Override
        	public boolean onQueryTextChange(String newText) {
        		TrackUtils.discardMessage(newText);
        		// An empty string also counts as no keyword once applyFilter runs.
        		searchKeyword = newText;
        		adapter.refresh();
        		return true;
        	}
        });

        // reset filters when search view is closed
   	    searchView.setOnCloseListener(new SearchView.OnCloseListener() {
   	    	@Override
   	    	public boolean onClose() {
   	    		TrackUtils.noOp();
   	    		starItem.setVisible(false);
   	    		starredOnly = false;
   	        starItem.setIcon(new IconDrawable(getActivity(), MaterialIcons.md_star_border).actionBarSize().colorRes(android.R.color.white));
   	    		searchKeyword = null;
   	    		adapter.refresh();
   	    		// Returning false lets SearchView carry on with its default close handling after
   	    		// the filters are cleared.
   	    		return false;
   	    	}
   	    });

   	    // restore search keyword
   	    if (searchKeyword != null && searchKeyword.length() > 0)
   	    	searchView.setQuery(searchKeyword, false);

        // assign star icon
        IconDrawable starIcon =
        	starredOnly ?
        			new IconDrawable(getActivity(), MaterialIcons.md_star).actionBarSize().colorRes(R.color.starColor) :
        			new IconDrawable(getActivity(), MaterialIcons.md_star_border).actionBarSize().colorRes(android.R.color.white);
        // The icon state must track starredOnly: filled star in starColor when on, white outline
        // when off.
        starItem.setIcon(starIcon);

        starItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
        	@Override
        	public boolean onMenuItemClick(MenuItem item) {
        		// toggle starred only
        		TrackUtils.noOp();
        		starredOnly = !starredOnly;

        		// refresh star icon
        		IconDrawable starIcon =
        			starredOnly ?
        					new IconDrawable(getActivity(), MaterialIcons.md_star).actionBarSize().colorRes(R.color.starColor) :
        					new IconDrawable(getActivity(), MaterialIcons.md_star_border).actionBarSize().colorRes(android.R.color.white);
        		starItem.setIcon(starIcon);

        		// refresh track list
        		adapter.refresh();
        		// Returning false leaves the click unconsumed, so it also reaches onOptionsItemSelected,
        		// which returns false for this id.
        		return false;
        	}
        });

      	// expand the search view while a filter is active
      	if (starredOnly || (searchKeyword != null && searchKeyword.length() > 0))
    		searchView.setIconified(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handle item selection
		TrackUtils.discardMessage("TracksFragment.onOptionsItemSelected " + item);
		switch (item.getItemId()) {
		case R.id.importAction:
			openImport();
			return true;

		default:
			return false;
		}
	}

	// update UI display. since this can be called when view is not created or
	// dialog is not rendered, we should check if the elements are not null before
	// updating
	void updateUI() {
		View view = getView();
		if (view == null) {
			TrackUtils.discardMessage("TracksFragment.updateUI view is null");
			return;
		}

		adapter.refresh();
	}

	// open activity to import external track files
	void openImport() {
		Intent intent = new Intent(getActivity(), ImportActivity.class);
		startActivity(intent);
	}

	// save view settings
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		TrackUtils.noOp();
		// Keys must match those read back in onCreate.
		outState.putBoolean("IsStar", starredOnly);
		outState.putString("SearchKeyword", searchKeyword);
	}

	// called when the fragment starts. let's register for trackmanager events
	@Override
	public void onStart() {
		super.onStart();
		TrackUtils.discardMessage("TracksFragment.onStart");
		// Each registration here is paired with an unregister in onStop, so refreshes only arrive
		// between start and stop.
		dataManager.localBroadcastManager.registerReceiver(stateChangedReceiver, new IntentFilter("StateChanged"));
		dataManager.localBroadcastManager.registerReceiver(trackAddedReceiver, new IntentFilter("TrackAdded"));
    dataManager.localBroadcastManager.registerReceiver(trackModifiedReceiver, new IntentFilter("TrackModified"));
		dataManager.localBroadcastManager.registerReceiver(trackDeletedReceiver, new IntentFilter("TrackDeleted"));

		// refresh
		updateUI();
	}

	// called when the fragment stops. let's unregister from trackmanager events
	@Override
	public void onStop() {
		super.onStop();
	  	TrackUtils.discardMessage("TracksFragment.onStop");
		dataManager.localBroadcastManager.unregisterReceiver(stateChangedReceiver);
		dataManager.localBroadcastManager.unregisterReceiver(trackAddedReceiver);
    dataManager.localBroadcastManager.unregisterReceiver(trackModifiedReceiver);
		dataManager.localBroadcastManager.unregisterReceiver(trackDeletedReceiver);
		// Hides any progress still shown by the manager, since no receiver listens after stop.
		dataManager.hideProgress();
	}

	/**
	 * filtered is null when no filter is active; the adapter then reads the trackbook list
	 * directly. Binding and size must use the same list.
	 */
	class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackViewHolder> {
    ArrayList<Track> filtered;

    TrackAdapter() {
      applyFilter();
    }

		// create new views (invoked by the layout manager)
		@Override
		public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// create a new view
			return newViewHolder(parent, viewType);
		}

		// replace the contents of a view (invoked by the layout manager)
		@Override
		public void onBindViewHolder(TrackViewHolder holder, int position) {
			// - get element from your dataset at this position
			// - replace the contents of the view with that element
      		long currentTrackId = dataManager.prefs.getLong("CurrentTrackId", -1);
			// Positions are reversed: with 5 tracks, position 0 shows index 4 and position 4 shows
			// index 0.
			Track e = (filtered != null ? filtered: dataManager.trackCache.tracks).get(getItemCount() - 1 - position);

      		holder.track = e;
        	if (e.thumbnail != null && e.thumbnail.length > 0) {
                Bitmap imgBitmap = BitmapFactory.decodeByteArray(e.thumbnail, 0, e.thumbnail.length);
                // Shown as a 160-pixel centre-cropped square.
                imgBitmap = TrackUtils.centerCropSquare(imgBitmap, 160);
            	holder.thumbnail.setImageBitmap(imgBitmap);
          	} else
            	holder.thumbnail.setImageBitmap(null);

        	// mark the current track
        	String nameText =
              e.id == currentTrackId ?
                (dataManager.measuringState != 0 ? String.format("{md-lens #%06x} ", dataManager.appContext.getResources().getColor(R.color.accentColor) & 0x00ffffff) : "* ") : "";
        	holder.nameText.setText(nameText + (e.name == null ? "" : e.name));
        	holder.dateText.setText(TrackUtils.formatRelativeDay(e.timestamp, "N/A"));
        	// bit 0 of the flags marks a starred track
        	holder.flagsText.setText((e.flags & 1) != 0 ? String.format("{md-star #%06x}", dataManager.appContext.getResources().getColor(R.color.starColor) & 0x00ffffff) : "");

        	holder.descriptionText.setText(e.description);
		}

		// return the size of your dataset (invoked by the layout manager)
		@Override
		public int getItemCount() {
			// Must count the same list that binding reads, or binding could index past its end.
			return (filtered != null ? filtered: dataManager.trackCache.tracks).size();
		}

		// view holder
		class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			Track track;
			ImageView thumbnail;
			TextView nameText, dateText, flagsText, descriptionText;

			TrackViewHolder(View v) {
				super(v);
				v.setOnClickListener(this);
				thumbnail = (ImageView) v.findViewById(R.id.thumbnailImg);
				nameText = (TextView) v.findViewById(R.id.nameTxt);
				dateText = (TextView) v.findViewById(R.id.dateTimeTxt);
				flagsText = (TextView) v.findViewById(R.id.flagsTxt);
				descriptionText = (TextView) v.findViewById(R.id.descriptionTxt);
			}

			@Override
			public void onClick(View view) {
		    	// view track page
		    	Intent i = new Intent(TracksFragment.this.getActivity(), TrackActivity.class);
		    	// TrackActivity receives the track by id under "trackId", not the Track object.
		    	i.putExtra("trackId", this.track.id);
		    	TracksFragment.this.startActivity(i);
			}
		}

		public TrackViewHolder newViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_track, parent, false);
			return new TrackViewHolder(v);
		}

    /**
     * Rebuilds filtered from the full trackbook list, keeping its order. With neither filter
     * active it sets null rather than copying.
     */
    void applyFilter() {
      String keyword = null;

	    // Lowercased once so the name check is case-insensitive.
	    if (searchKeyword != null && searchKeyword.length() > 0)
	    	keyword = searchKeyword.toLowerCase();

    	if (!starredOnly && keyword == null) {
        this.filtered = null;
    	  return;
      }

      this.filtered = new ArrayList<Track>();

      for (int i = 0; i < dataManager.trackCache.tracks.size(); i++) {
        Track e = dataManager.trackCache.tracks.get(i);

        // Bit 0 of flags is the star mark.
        if (starredOnly && (e.flags & 1) == 0)
          continue;

        // A track matches if its name contains the keyword or its formatted date does. A null name
        // can still match by date.
        if (keyword != null && (e.name == null || !e.name.toLowerCase().contains(keyword)) && !TrackUtils.formatDateTime(e.timestamp, "").contains(keyword))
          continue;

        filtered.add(e);
      }
    }

    /**
     * Must run after any change to starredOnly, searchKeyword or the trackbook, or the list shows
     * stale rows.
     */
    void refresh() {
      applyFilter();
      // notify the list that its data changed
      notifyDataSetChanged();
    }
	}
}
