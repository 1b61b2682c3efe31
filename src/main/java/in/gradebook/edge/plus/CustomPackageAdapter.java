/*
 * Shows the group name and package name for each spinner entry, using one layout for the closed
 * spinner and another for its dropdown list. Both view methods read the same two keys from the map
 * at the given position and inflate a fresh row each time.
 */
package in.gradebook.edge.plus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class CustomPackageAdapter extends SimpleAdapter {

	/**
	 * Held so both view methods can read groupName and packageName directly by position.
	 */
	List<? extends Map<String, ?>> data;
	Context context;

	public CustomPackageAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.data = data;
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		View row = inflater.inflate (R.layout.spinner_item, parent, false);
		TextView glabel = (TextView) row.findViewById (R.spinner_item_id.title);
		glabel.setText((String) data.get (position).get ("groupName"));

		TextView label = (TextView) row.findViewById (R.spinner_item_id.subtitle);
		label.setText((String) data.get (position).get ("packageName"));

		return row;
	}

	/**
	 * Dropdown rows use their own layout and view ids but show the same two fields as getView.
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		View row = inflater.inflate (R.layout.spinner_dropdown_item, parent, false);
		TextView label = (TextView) row.findViewById (R.spinner_dropdown_item_id.text_group);
		label.setText((String) data.get (position).get ("groupName"));

		TextView pkg = (TextView) row.findViewById (R.spinner_dropdown_item_id.text_package);
		pkg.setText((String) data.get (position).get ("packageName"));

		return row;
	}
}
