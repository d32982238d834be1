/*
 * Shows a fixed set of point symbols as a list in which each row holds several symbols, with the
 * count per row supplied by the picker activity. On resume the symbols are split into rows once
 * and handed to an adapter that binds each row to a reusable symbol row view.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import android.app.ListFragment;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.com.norveno.android.libs.mlas.activities.SymbolPickerActivity;
import pl.com.norveno.android.libs.mlas.style.views.SymbolPickerRowView;
import pl.com.norveno.android.sld.PointSymbolizer;

public class SimpleSymbolPickerFragment extends ListFragment {
	/**
	 * Six marks, laid out in this order.
	 */
	private static final PointSymbolizer.Marks[] AVAILABLE_SYMBOLS = {
			PointSymbolizer.Marks.SQUARE,
			PointSymbolizer.Marks.CIRCLE_WITH_FILL,
			PointSymbolizer.Marks.CROSS,
			PointSymbolizer.Marks.TRIANGLE,
			PointSymbolizer.Marks.X,
			PointSymbolizer.Marks.STAR
		};

	private SymbolAdapter adapter;

	@Override
	public void onResume() {
		super.onResume();

		// A transparent selector means tapping a row draws no list highlight.
		getListView().setSelector(android.R.color.transparent);

		// Rows are built only when there is no adapter or it is empty; otherwise the existing
		// adapter is reattached.
		if(adapter == null || adapter.getCount() == 0){
			adapter = new SymbolAdapter(getActivity());

			// podzielmy symbole na wiersze
			List<SymbolRow> symbolRows = new ArrayList<SymbolRow>();
			// Buffer for one row, reused for every row.
			PointSymbolizer.Marks[] marks = new PointSymbolizer.Marks[SymbolPickerActivity.getSymbolsPerRow(getActivity())];

			int symbolPos = 0;
			for (PointSymbolizer.Marks availableSymbol : AVAILABLE_SYMBOLS) {
				marks[symbolPos] = availableSymbol;
				symbolPos++;
				if(symbolPos >= SymbolPickerActivity.getSymbolsPerRow(getActivity())){
					// The copy is needed because marks is overwritten for the next row. With 4 per
					// row, the first row gets SQUARE through TRIANGLE, and the last two marks
					// become a short row below.
					symbolRows.add(new SymbolRow(Arrays.copyOf(marks, marks.length)));
					symbolPos = 0;
				}
			}
			// Leftover symbols form a shorter final row. With 3 per row, the six marks fill two
			// rows exactly and nothing is left over.
			if(symbolPos > 0){
				symbolRows.add(new SymbolRow(Arrays.copyOf(marks, symbolPos)));
			}

			adapter.addAll(symbolRows);
		}


		setListAdapter(adapter);
	}

	private static class SymbolAdapter extends ArrayAdapter<SymbolRow> {

		public SymbolAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_1);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Recycled views are reused, and setMarks replaces whatever the view showed
				// before.
				convertView = new SymbolPickerRowView(getContext());
			}

			SymbolRow symbolRow = getItem(position);
			((SymbolPickerRowView) convertView).setMarks(symbolRow.marks);

			return convertView;
		}
	}

	private static class SymbolRow {
		private final PointSymbolizer.Marks[] marks;

		public SymbolRow(PointSymbolizer.Marks[] marks) {
			this.marks = marks;
		}
	}
}
