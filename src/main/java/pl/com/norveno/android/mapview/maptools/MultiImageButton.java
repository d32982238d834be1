package pl.com.norveno.android.mapview.maptools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

/**
 * A toolbar button that switches between the levels of its (level-list) image on each click.
 * The number of levels is given by android:tag in the layout (2 when absent).
 */
public class MultiImageButton extends ImageButton {

	/**
	 * Told of the newly shown image level after each click.
	 */
	public interface MultiImageButtonSwitchListener {
		void onImageSwitched(MultiImageButton button, int imageLevel);
	}

	private int imageLevel = 0;
	private View.OnClickListener clickListener;
	private MultiImageButtonSwitchListener switchListener;

	public MultiImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchImage();
				if (clickListener != null)
					clickListener.onClick(v);
			}
		});
	}

	private void switchImage() {
		int count = getTag() != null ? Integer.parseInt(getTag().toString()) : 2;
		imageLevel = (imageLevel + 1) % count;
		setImageLevel(imageLevel);
		if (switchListener != null)
			switchListener.onImageSwitched(this, imageLevel);
	}

	public void registerMultiImageClickListener(View.OnClickListener listener) {
		clickListener = listener;
	}

	public void registerMultiImageButtonSwitchListener(MultiImageButtonSwitchListener listener) {
		switchListener = listener;
	}
}
