/*
 * Keeps its own copy of the recent features and turns each one into a row showing a geometry-kind
 * icon, the layer title and the formatted time. A feature carrying the placeholder tag shows the
 * no-recent-features text instead, and it is disabled so the list cannot pick it. updateFeatures
 * replaces the whole copy and tells the list to redraw.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.RecentFeature;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyToolHelper;

/**
 * The rows of the recent features tab: the icon of the layer's geometry kind, the layer name and
 * the time of the feature. The placeholder row says there are no recent features and cannot be
 * picked.
 */
class RecentFeatureAdapter extends BaseAdapter {
	/**
	 * A RecentFeature with this tag is the placeholder row. Tags are compared with equals, so any
	 * other tag, or no tag, makes a normal row.
	 */
	private static final String PLACEHOLDER_TAG = "notNullValue";

	private final Context context;
	private final List<RecentFeature> features = new ArrayList<RecentFeature>();

	RecentFeatureAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Copies the given list, so later changes to the caller's list do not reach the adapter until
	 * the next call.
	 */
	void updateFeatures(List<RecentFeature> newFeatures) {
		features.clear();
		features.addAll(newFeatures);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return features.size();
	}

	@Override
	public Object getItem(int position) {
		return features.get(position);
	}

	@Override
	public long getItemId(int position) {
		return features.get(position).pkUid;
	}

	@Override
	public boolean isEnabled(int position) {
		return !PLACEHOLDER_TAG.equals(features.get(position).getTag());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows may be reused, so both branches must reset the icon visibility and the time text;
		// otherwise a recycled row would keep values from another feature.
		View row = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.recent_feature_row, parent, false);
		RecentFeature feature = features.get(position);
		ImageView icon = (ImageView) row.findViewById(R.id.recent_feature_icon);
		TextView name = (TextView) row.findViewById(R.id.recent_feature_name);
		TextView time = (TextView) row.findViewById(R.id.recent_feature_time);
		if (PLACEHOLDER_TAG.equals(feature.getTag())) {
			icon.setVisibility(View.GONE);
			name.setText(R.string.survey_list_no_recent_features);
			time.setText("");
		} else {
			icon.setVisibility(View.VISIBLE);
			icon.setImageResource(SurveyToolHelper.getImgResForGeomType(feature.type.toString()));
			name.setText(feature.layerTitle);
			time.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).format(feature.time));
		}
		return row;
	}
}
