/*
 * Fills one list row per package from a list of string maps, rendering name, status line,
 * description and prices as HTML. The base amount is struck through beside the final amount, and
 * the currency symbol comes from BaseActivity.currencies, which an activity's onCreate must have
 * filled first.
 */
package in.gradebook.edge.plus;

import android.content.Context;
import android.graphics.Paint;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class CustomMorePackageAdapter extends SimpleAdapter {

	/**
	 * Kept so getView can read each field by key; rows are built by hand, not through the from/to
	 * mapping.
	 */
	List<? extends Map<String, ?>> data;
	Context context;

	public CustomMorePackageAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.data = data;
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call; convertView is not reused.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		View row = inflater.inflate (R.layout.list_more_package_item, parent, false);
		TextView title = (TextView) row.findViewById (R.list_more_package_item_id.text_title);
		title.setText(Html.fromHtml((String) data.get (position).get ("packageName")));

		TextView status = (TextView) row.findViewById (R.list_more_package_item_id.text_status);
		status.setText(Html.fromHtml((String) data.get (position).get ("packageLine")));

		TextView description = (TextView) row.findViewById (R.list_more_package_item_id.text_description);
		description.setText(Html.fromHtml((String) data.get (position).get ("description")));

		TextView price = (TextView) row.findViewById (R.list_more_package_item_id.text_price_1);
		// Example: currency USD gives the label "RRP: $ ", shown before the struck-through amount.
		price.setText(Html.fromHtml("RRP: " + BaseActivity.currencies.get(data.get (position).get ("currency")) + " "));

		TextView price2 = (TextView) row.findViewById (R.list_more_package_item_id.text_price_old);
		price2.setText(Html.fromHtml((String) data.get (position).get ("amount")));
		price2.setPaintFlags(price2.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

		TextView price3 = (TextView) row.findViewById (R.list_more_package_item_id.text_price_new);
		price3.setText(Html.fromHtml((String) data.get (position).get ("finalAmount")));

		ImageView imageView  = (ImageView)row.findViewById(R.list_more_package_item_id.image);
		// The image URL is set as the view's tag before the view is passed to ImageDownloader.
		imageView.setTag(data.get (position).get ("imageUrl"));
		new ImageDownloader().execute(imageView);

		return row;
	}
}
