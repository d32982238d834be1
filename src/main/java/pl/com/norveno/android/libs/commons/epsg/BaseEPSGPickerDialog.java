package pl.com.norveno.android.libs.commons.epsg;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.List;

import pl.com.norveno.android.libs.R;

/**
 * Lists EPSG codes, given by the subclass, as "EPSG:code". The picked code goes to onCodePicked
 * and then to the host activity, which must implement OnEPSGPickedHandler.
 */
public abstract class BaseEPSGPickerDialog extends DialogFragment {

    public interface OnEPSGPickedHandler {
        void onEPSGPicked(int epsg);
    }

    /**
     * The codes to offer, in display order.
     */
    protected abstract List<Integer> getEpsgCodes();

    /**
     * Called with the picked code before the host hears of it; subclasses store it here.
     */
    protected void onCodePicked(int epsg) {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<Integer> codes = getEpsgCodes();
        String[] labels = new String[codes.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = "EPSG:" + codes.get(i);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_pick_epsg)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int epsg = codes.get(which);
                        onCodePicked(epsg);
                        ((OnEPSGPickedHandler) getActivity()).onEPSGPicked(epsg);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
