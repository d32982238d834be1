/*
 * Holds one layer attribute as a form field and passes it between Android components through a
 * Parcel. It keeps the attribute's description, name, current text value, optional dictionary of
 * allowed strings, type, maximum length and four flags. writeToParcel and the Parcel constructor
 * must use the same field order: three strings, the type index, the dictionary list, the maximum
 * length, then required, visible, repeatable and editable as ints. After construction only the
 * text value and the editable flag can change.
 */
package pl.com.norveno.android.amldata;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

public class LayerAttributeValue implements Parcelable {
	private String attrDescription;
	private String attrName;
	private String attrTextValue;
	private List<String> attrDictionary;
	private LayerVectorAttributeType attrType;
	private int attrMaxLength = -1;
	private boolean required;
	private boolean visible;
	private boolean repeatable;
	private boolean editable;
	
	/**
	 * Same as the full constructor, except that editable is always set to true.
	 */
	public LayerAttributeValue(String attrDescription, String attrName,
			String attrTextValue, int length, LayerVectorAttributeType attrType, boolean required, 
			boolean visible, boolean repeatable, List<String> attrDictionary){
		this.attrDescription = attrDescription;
		this.attrName = attrName;
		this.attrTextValue = attrTextValue;
		this.attrType = attrType;
		this.attrDictionary = attrDictionary;
		this.attrMaxLength = length;
		this.required = required;
		this.visible = visible;
		this.repeatable = repeatable;
		this.editable = true;
	}

	/**
	 * The dictionary list is stored by reference, so later changes the caller makes to that list
	 * show up here.
	 */
	public LayerAttributeValue(String attrDescription, String attrName,
			String attrTextValue, int length, LayerVectorAttributeType attrType, boolean required, 
			boolean visible, boolean repeatable, boolean editable, List<String> attrDictionary){
		this.attrDescription = attrDescription;
		this.attrName = attrName;
		this.attrTextValue = attrTextValue;
		this.attrType = attrType;
		this.attrDictionary = attrDictionary;
		this.attrMaxLength = length;
		this.required = required;
		this.visible = visible;
		this.repeatable = repeatable;
		this.editable = editable;
	}
	
	
	public String getAttrName(){
		return attrName;
	}
	
	public String getAttrTextValue(){
		return attrTextValue;
	}
	
	/**
	 * Returns the stored list itself. It can be null if a constructor got null, but after a Parcel
	 * round trip it is never null, only possibly empty.
	 */
	public List<String> getAttrDictionary(){
		return attrDictionary;
	}
	
	public LayerVectorAttributeType getAttrType() {
		return attrType;
	}

	public void setAttrTextValue(String newValue) {
		attrTextValue = newValue;
	}

	public String getAttrDescription() {
		return attrDescription;
	}

	public int getAttrMaxLength() {
		return attrMaxLength;
	}


	
	public boolean isRequired() {
		return required;
	}

	public boolean isVisible() {
		return visible;
	}


	public boolean isRepeatable() {
		return repeatable;
	}


	public boolean isEditable() {
		return editable;
	}


	public void setEditable(boolean editable) {
		this.editable = editable;
	}
	

	/**
	 * Reads values in exactly the order writeToParcel writes them. Reordering either side shifts
	 * every later value. The array has length 3 to match the three strings written first.
	 */
	public LayerAttributeValue(Parcel source){
		String[] data = new String[3];
		source.readStringArray(data);
		attrDescription = data[0];
		attrName = data[1];
		attrTextValue = data[2];
		attrType = LayerVectorAttributeType.getAttributeType(source.readInt());
		// A fresh list is filled here, so a dictionary that was null before parcelling comes back
		// as an empty list.
		attrDictionary = new ArrayList<String>();
		source.readStringList(attrDictionary);
		attrMaxLength = source.readInt();
		// Flags travel as ints, and only exactly 1 reads back as true.
		required =source.readInt() == 1;
		visible = source.readInt() == 1;
		repeatable = source.readInt() == 1;
		editable = source.readInt() == 1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringArray(new String[] {attrDescription,attrName,attrTextValue});
		// attrType must be non-null here. The reader maps the index back via getAttributeType.
		dest.writeInt(attrType.index);
		// Writes an empty list in place of null, so the reader always finds a list at this
		// position.
		if(attrDictionary != null)
			dest.writeStringList(attrDictionary);
		else
			dest.writeStringList(new ArrayList<String>());
		dest.writeInt(attrMaxLength);
		dest.writeInt(required? 1 : 0);
		dest.writeInt(visible? 1 : 0);
		dest.writeInt(repeatable? 1 : 0);
		dest.writeInt(editable? 1 : 0);
		
	}
	
	/**
	 * Android uses CREATOR to rebuild instances from a Parcel through the Parcel constructor, and
	 * newArray to allocate typed arrays.
	 */
	public static final Parcelable.Creator<LayerAttributeValue> CREATOR = new Parcelable.Creator<LayerAttributeValue>() {
		public LayerAttributeValue createFromParcel(Parcel in) {
		    return new LayerAttributeValue(in);
		}
		
		public LayerAttributeValue[] newArray(int size) {
		    return new LayerAttributeValue[size];
		}
	};
}
