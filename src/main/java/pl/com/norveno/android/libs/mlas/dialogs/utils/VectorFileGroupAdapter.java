/*
 * Shows a list of vector files. Each file has a layer name that defaults to the file name without
 * its extension, and the user can rename the layer through a dialog or remove the file from the
 * list. A map keyed by file name holds the layer names, a set holds the names of removed files so
 * later addAll calls skip them, and a list marks names to draw with a red background. The map and
 * the set can both be written out as string arrays and rebuilt from them. Restore the exclude set
 * before adding files, because addAll filters only at insertion time. While inputs are disabled,
 * both row buttons do nothing.
 */
package pl.com.norveno.android.libs.mlas.dialogs.utils;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.graphics.ColorUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.ChangeStringLayerNameDialog;

public class VectorFileGroupAdapter extends ArrayAdapter<File> {
	/**
	 * Tag under which the rename dialog is shown through the fragment manager.
	 */
	private static final String DIALOG_TAG = "dialog";
	
	
	// oddziela nazwe pliku (ewidencja.shp) od nazwy warstwy (Granice_Dzialek)
	// w tablicy mapy m nazw
	private static final String MAP_ELEMENT_SEPARATOR = "##";
	
	/**
	 * Both click handlers read this flag at click time, so changing it affects rows already on
	 * screen without redrawing them.
	 */
	private boolean inputsDisabled = false;
	
	private final LayoutInflater inflater;
	private final FragmentManager fragmentManager;
	/**
	 * Set only when the constructor's context implements the listener interface; otherwise it is
	 * null and removals notify nobody.
	 */
	private final OnVectorFileRemovedListener listener;
	
	/**
	 * Keys are file names without their path, as in every other lookup here, so files are told
	 * apart only by name.
	 */
	private Map<String, String> fileLayerMap;
	private List<String> invalidNames;
	private Set<String> excludeSet;
	
	private final int invalidColor;
	private final int transparentColor;

	
	
	public VectorFileGroupAdapter(Context context, FragmentManager fragmentManager) {
		super(context, R.layout.list_item_vector_file);

		this.inflater = LayoutInflater.from(context);
		
		this.fragmentManager = fragmentManager;
		if (context instanceof OnVectorFileRemovedListener) {
			this.listener = (OnVectorFileRemovedListener) context;
		} else {
			this.listener = null;
		}
		
		// 80 of 255 makes the red fill roughly 31% opaque.
		int alpha = 80; // 0 - 255
		invalidColor = ColorUtils.setAlphaComponent(context.getResources().getColor(android.R.color.holo_red_dark), alpha);
		transparentColor = context.getResources().getColor(android.R.color.transparent);

		fileLayerMap = new HashMap<String, String>();
		invalidNames = new ArrayList<String>();
		excludeSet = new HashSet<String>();
	}

	public void disableInputs(){
		inputsDisabled = true;
	}
	
	public void enableInputs(){
		inputsDisabled = false;
	}
	
	/**
	 * Rysuje czerwone tło nad niepoprawną nazwą
	 */
	public void setNameIsOk(int position, boolean isOk){
		// Only updates the list and requests no redraw, so the background changes the next time
		// getView binds this row. The contains check keeps each name in the list at most once, so
		// remove drops it fully.
		File file = getItem(position);
		if(isOk) invalidNames.remove(file.getName());
		else if (!invalidNames.contains(file.getName())) invalidNames.add(file.getName()); 
	}

	/**
	 * Konwertuje tablcę mapy m nazw warstw File -> Layer do tablicy String[]
	 */
	public String[] getNameMapAsArray(){
		// Each entry becomes "fileName##layerName", e.g. "ewidencja.shp##Granice_Dzialek"; the
		// order follows HashMap iteration and has no defined order.
		String[] s = new String[fileLayerMap.size()];
		int i = 0;
		for(Map.Entry<String, String> entry : fileLayerMap.entrySet()){
			s[i] = entry.getKey() + MAP_ELEMENT_SEPARATOR + entry.getValue();
			i++;
		}
		return s;
	}
	
	public String[] getExcludeArray() {
		String[] s = new String[excludeSet.size()];
		int i = 0;
		for (String excludeItem : excludeSet) {
			s[i] = excludeItem;
			i++;
		}
		return s;
	}

	/**
	 * Odtwarza mapę z tablicy
	 */
	public void recreateNameMapFromArray(String[] s){
		for (int i=0; i<s.length; i++){
			// split takes a regex, but "##" has no special characters, so it splits literally.
			// Entries that do not yield exactly two parts are skipped, for example a name
			// containing "##", or an empty layer name, whose trailing empty part split discards.
			String[] ss = s[i].split(MAP_ELEMENT_SEPARATOR);
			if(ss.length == 2) fileLayerMap.put(ss[0], ss[1]);
		}
	}
	
	public void recreateExcludeSetFromArray(String[] s) {
		// Adds to whatever is already excluded; files already in the adapter stay until the list
		// is rebuilt.
		Collections.addAll(excludeSet, s);
	}
	
	/**
	 * Modyfikuje mapę fileLayerMap po zmianie nazwy warstwy przez
	 * użytkownika i odświeza listę
	 */
	public void changeLayerName(String fileName, String name) {
		// Overwrites the layer name for this file, or adds one if it is absent, then redraws so
		// the new name shows.
		fileLayerMap.put(fileName, name);
		notifyDataSetChanged();
	}
	
	/**
	 * Zwraca nazwę shp z nazwa warstwy o indexie
	 */
	public Pair<String, String> getLayerWithName(int i) {
		File file = getItem(i);
		// The second value is null only for a file added without going through the addAll
		// overrides, which always store a name.
		return new Pair<String, String>(file.getName(), fileLayerMap.get(file.getName()));
	}
	
	@Override
	public void addAll(Collection<? extends File> collection) {
		// Files whose names were removed earlier are dropped. A default layer name is stored only
		// when the name has no entry yet, so names restored from an array or changed by the user
		// survive re-adding.
		Collection<File> filteredCollection = new ArrayList<File>(collection.size());
		
		for(File file : collection) {
			if(excludeSet.contains(file.getName())) continue;
			
			// domyslna nazwa warstwy to nazwa pliku bez rozszerzenia
			if(!fileLayerMap.containsKey(file.getName())) {
				String layerName = getDefaultNameFor(file);
				fileLayerMap.put(file.getName(), layerName);
			}
			filteredCollection.add(file);
		}
		super.addAll(filteredCollection);
	}
	
	
	@Override
	public void addAll(File... items) {
		// Same filtering and default naming as the collection overload, for the varargs form.
		Collection<File> filteredCollection = new ArrayList<File>(items.length);
		
		for(File file : items) {
			if(excludeSet.contains(file.getName())) continue;
			
			// domyslna nazwa warstwy to nazwa pliku bez rozszerzenia
			if(!fileLayerMap.containsKey(file.getName())) {
				String layerName = getDefaultNameFor(file);
				fileLayerMap.put(file.getName(), layerName);
			}
			filteredCollection.add(file);
		}
		super.addAll(filteredCollection);
	}
	
	private String getDefaultNameFor(File file) {
		return FileHelper.getFileWithoutExtension(file).getName();
	}

	protected void removeItem(File file) {
		// The name must go into the exclude set before the rebuild, so the overridden addAll below
		// also skips it. The map entry keeps the old layer name.
		excludeSet.add(file.getName());
		
		int filesCount = getCount();
		// The list is rebuilt by copying every other item, then clearing and re-adding.
		List<File> editedFiles = new ArrayList<File>(filesCount - 1);
		for (int i = 0; i < filesCount; i++) {
			File el = getItem(i);
			if (!el.equals(file)) {
				editedFiles.add(el);
			}
		}
		
		clear();
		addAll(editedFiles);
		
		notifyDataSetChanged();
		
		// The hosting context is told after the list has already changed.
		if(listener != null) {
			listener.onLayerRemoved();
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_vector_file, parent, false);
		}
		
		// The holder is cached as the view tag, so recycled rows skip the findViewById lookups.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		
		if(holder == null) {
			holder = new ViewHolder();
			holder.fileName = (TextView) convertView.findViewById(R.id.vector_file_name);
			holder.layerName = (TextView) convertView.findViewById(R.id.vector_layer_name);
			holder.renameButton = convertView.findViewById(R.id.rename_layer);
			holder.removeButton = convertView.findViewById(R.id.remove_layer);
		
			convertView.setTag(holder);
		}
		
		final File file = getItem(position);
		holder.fileName.setText(file.getName());
		
		// Captured at bind time and passed to the dialog as the old name; changeLayerName redraws
		// the list, so a later click sees the new name.
		final String layerName = fileLayerMap.get(file.getName());
		holder.layerName.setText(layerName);
		
		// Both branches set a colour, so a recycled row that was red is reset.
		convertView.setBackgroundColor(invalidNames.contains(file.getName()) ? invalidColor : transparentColor);
		
		// Listeners are replaced on every bind so they refer to this position's file, not the file
		// the recycled view showed last.
		holder.renameButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!inputsDisabled) {
					DialogFragment dialog = new ChangeStringLayerNameDialog();
					Bundle args = new Bundle(2);
					args.putString(ChangeStringLayerNameDialog.LAYER_IDENTIFIER_KEY, file.getName());
					args.putString(ChangeStringLayerNameDialog.OLD_LAYER_NAME_KEY, layerName);
					dialog.setArguments(args);
					dialog.show(fragmentManager, DIALOG_TAG);
				}
			}
		});
		
		holder.removeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(!inputsDisabled) {
					removeItem(file);
				}
			}
		});
		
		return convertView;
	}
	
	private class ViewHolder {
		TextView fileName;
		TextView layerName;
		View renameButton;
		View removeButton;
	}
	

	/**
	 * Implemented by the hosting context to hear about each removal made through a row's remove
	 * button.
	 */
	public interface OnVectorFileRemovedListener {
		void onLayerRemoved();
	}
}
