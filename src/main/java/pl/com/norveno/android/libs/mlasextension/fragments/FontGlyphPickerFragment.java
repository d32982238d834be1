/*
 * Shows the glyphs of a list of fonts as rows of symbols to pick from. The font names come from
 * the fragment arguments, or from saved state after a restart. onResume hides the list and starts
 * a background task that reads each font file through the host's database helper. The task splits
 * the font's character codes into rows as wide as the symbol picker and then fills the list
 * adapter. onPause cancels the running task, so each resume starts a fresh read.
 */
package pl.com.norveno.android.libs.mlasextension.fragments;

import android.app.ListFragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.StyleResourcesReader;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mlas.activities.SymbolPickerActivity;
import pl.com.norveno.android.libs.mlasextension.fontpicker.FontPickerRowView;

public class FontGlyphPickerFragment extends ListFragment {
    public static final String FONT_LIST_PARAM = "fontList";

    private List<String> fonts;

    /**
     * The task started by the last onResume, kept so that onPause can cancel it.
     */
    private FontReaderTask task;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the arguments, so the list survives re-creation even if the
        // arguments were not passed again.
        final Bundle args = savedInstanceState == null ? getArguments() : savedInstanceState;
        fonts = args.getStringArrayList(FontGlyphPickerFragment.FONT_LIST_PARAM);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putStringArrayList(FONT_LIST_PARAM, new ArrayList<String>(fonts));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list stays hidden, showing progress, until onPostExecute sets the adapter.
        setListShown(false);

        if (!(getActivity() instanceof TaxusOrmLiteActivity)) {
            throw new IllegalStateException(FontGlyphPickerFragment.class.getSimpleName() + " must be attached to " + TaxusOrmLiteActivity.class.getSimpleName() + " instance");
        }

        @SuppressWarnings("unchecked")
        final TaxusOrmLiteActivity<MetaDatabaseHelper> ormLiteActivity = (TaxusOrmLiteActivity<MetaDatabaseHelper>) getActivity();

        task = new FontReaderTask(this, fonts);
        task.execute(ormLiteActivity.getHelper());
    }

    @Override
    public void onPause() {
        if (task != null) {
            task.cancel(true);
        }

        super.onPause();
    }

    private static class FontReaderTask extends AsyncTask<MetaDatabaseHelper, Void, FontReaderResult> {
        private final ListFragment listFragment;
        private final List<String> fonts;

        private FontReaderTask(ListFragment listFragment, List<String> fonts) {
            this.listFragment = listFragment;
            this.fonts = fonts;
        }

        @Override
        protected void onPostExecute(FontReaderResult fontReaderResult) {
            // The host may have gone while the task ran; without this check the adapter would be
            // built on a null context.
            if (listFragment.getActivity() == null || listFragment.getActivity().isFinishing()) {
                return;
            }

            final FontPickerAdapter adapter = new FontPickerAdapter(listFragment.getActivity());
            adapter.addAll(fontReaderResult);
            listFragment.setListAdapter(adapter);

            // setListShown needs the fragment's view, which may already be destroyed even though
            // the activity is still alive.
            if (listFragment.getView() != null) {
                listFragment.setListShown(true);
            }
        }

        @Override
        protected FontReaderResult doInBackground(MetaDatabaseHelper... params) {
            List<FontPickerGlyphRow> glyphRows = new ArrayList<>();
            int symbolsPerRow = SymbolPickerActivity.getSymbolsPerRow(listFragment.getActivity());
            // One buffer is reused for every row, and each finished row gets its own copy, so
            // later rows never overwrite earlier ones.
            int[] symbolGroup = new int[symbolsPerRow];

            for (String fontName : fonts) {
                if (isCancelled()) {
                    break;
                }

                File fontFile = StyleResourcesReader.getFontFile(params[0], fontName);
                Typeface typeface = Typeface.createFromFile(fontFile);
                // symbolNo restarts at zero for each font, so a row never mixes glyphs of two
                // fonts.
                int symbolNo = 0;
                try {
                    TTFParser ttfParser = new TTFParser();
                    TrueTypeFont ttfFile = ttfParser.parseTTF(fontFile);
                    // Only the first cmap subtable is read; a font with none adds no rows.
                    if (ttfFile.getCMAP().getCmaps().length > 0) {
                        int[] characterCodes = ttfFile.getCMAP().getCmaps()[0].getGlyphIdToCharacterCode();
                        for (int characterCode : characterCodes) {
                            if (isCancelled()) {
                                break;
                            }

                            // Codes of zero or less are skipped. For example, with 5 symbols per
                            // row and 12 positive codes, the font gives rows of 5, 5 and 2 glyphs.
                            if (characterCode > 0) {
                                symbolGroup[symbolNo] = characterCode;
                                symbolNo++;
                                if (symbolNo >= symbolsPerRow) {
                                    glyphRows.add(new FontPickerGlyphRow(Arrays.copyOf(symbolGroup, symbolGroup.length), fontName, typeface));
                                    symbolNo = 0;
                                }
                            }
                        }
                        if (symbolNo > 0) {
                            // The last partial row is cut to symbolNo entries, so it holds no
                            // stale values left in the buffer by the previous row.
                            glyphRows.add(new FontPickerGlyphRow(Arrays.copyOf(symbolGroup, symbolNo), fontName, typeface));
                        }
                    }
                } catch (IOException e) {
                    // A font that fails to parse is logged and skipped, and the fonts after it are
                    // still read.
                    e.printStackTrace();
                }
            }

            // A cancelled read returns an empty list rather than partial rows.
            if (isCancelled()) {
                glyphRows = new ArrayList<>();
            }

            return new FontReaderResult(glyphRows);
        }
    }

    /**
     * Gives the AsyncTask a concrete result type, which is a copy of the collected rows.
     */
    private static class FontReaderResult extends ArrayList<FontPickerGlyphRow> {
        public FontReaderResult(Collection<? extends FontPickerGlyphRow> collection) {
            super(collection);
        }
    }

    private static class FontPickerAdapter extends ArrayAdapter<FontPickerGlyphRow> {

        public FontPickerAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Recycled views are always FontPickerRowView, because this adapter creates only
                // that type, so the cast below holds.
                convertView = new FontPickerRowView(parent.getContext());
            }

            FontPickerGlyphRow row = getItem(position);
            ((FontPickerRowView) convertView).setGlyphs(row.glyphs, row.font);
            // The typeface is applied only when one was loaded; otherwise the row view keeps its
            // current face.
            if (row.typeface != null) {
                ((FontPickerRowView) convertView).setTypeface(row.typeface);
            }

            return convertView;
        }
    }

    private static class FontPickerGlyphRow {
        final int[] glyphs;
        final String font;
        final Typeface typeface;

        public FontPickerGlyphRow(int[] glyphs, String font, Typeface typeface) {
            this.glyphs = glyphs;
            this.font = font;
            this.typeface = typeface;
        }
    }

}
