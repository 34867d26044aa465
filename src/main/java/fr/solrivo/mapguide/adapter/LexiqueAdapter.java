/*
 * Lists lexicon entries with a title, a description and an optional image, and filters them by
 * typed text. data keeps the full list and filteredData the list on screen; both start as the same
 * list. getCount and getView read filteredData, the Filter replaces it, and resetData points it
 * back at data.
 */
package fr.solrivo.mapguide.adapter;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import fr.solrivo.data.Lexique;
import fr.solrivo.mapguide.R;

import java.util.ArrayList;

public class LexiqueAdapter extends BaseAdapter implements Filterable {

	private LayoutInflater inflater;
	private ArrayList<Lexique> data;
	private ArrayList<Lexique> filteredData;

	private DisplayMetrics metrics;

	public LexiqueAdapter(Activity context, ArrayList<Lexique> _data) {
		inflater = LayoutInflater.from(context);
		data = _data;
		filteredData = _data;

		metrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
	}

	@Override
	public int getCount() {
		return filteredData.size();

	}

	@Override
	public String getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	/**
	 * Restores the full list without notifying the view, so notifyDataSetChanged has to follow
	 * before the change shows.
	 */
	public void resetData() {
		filteredData = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// When the view is null
		if (convertView == null) {
			// Inflate the view from the resource
			convertView = inflater.inflate(R.layout.lexique_cell, null);
		}

		TextView title = ((TextView) convertView.findViewById(R.id.title));
		// Titles are upper-cased with the default locale.
		title.setText(filteredData.get(position).getTitle().toUpperCase());

		TextView description = ((TextView) convertView.findViewById(R.id.description));
	    description.setText(filteredData.get(position).getDescription());
		ImageView image = ((ImageView) convertView.findViewById(R.id.image));
		float height = 0;
		// An entry with an image gets 95% of the entry's height, e.g. 200 becomes 190. An entry
		// without one clears the bitmap and gets height 0, so a recycled cell keeps neither the
		// previous image nor its space.
		if (filteredData.get(position).getImageFileName() != null) {
			image.setImageBitmap(filteredData.get(position).getBitmap(metrics));
			height =  filteredData.get(position).getHeight();
			image.getLayoutParams().height = (int)(height*0.95);
		}
		else {
			image.setImageBitmap(null);
			image.getLayoutParams().height = (int)height;
		}
		return convertView;
	}

	@Override
	public Filter getFilter() {

		Filter filter = new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				filteredData = (ArrayList<Lexique>) results.values; // has the filtered
																// values
				notifyDataSetChanged(); // notifies the data with new filtered
										// values
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults(); // Holds the results
																// of a filtering
				ArrayList<Lexique> filteredList = new ArrayList<Lexique>();

				if (constraint == null || constraint.length() == 0) {
					// set the Original result to return
					results.count = data.size();
					results.values = data;
				} else {
					constraint = constraint.toString().toLowerCase();
					for (int i = 0; i < data.size(); i++) {
						Lexique entry = data.get(i);

						// An entry matches if its lower-cased toString starts with the lower-cased
						// constraint, or its lower-cased ref equals it.
						if (entry.toString().toLowerCase()
								.startsWith(constraint.toString())
							|| entry.getRef().toLowerCase().equals(constraint.toString())){

							filteredList.add(entry);
						}
					}
					// set the Filtered result to return
					results.count = filteredList.size();
					results.values = filteredList;
				}
				return results;
			}
		};
		return filter;
	}

}
