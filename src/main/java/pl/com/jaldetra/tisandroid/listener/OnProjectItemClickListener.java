/*
 * Callbacks from a project list item: radio change, add-group click and menu click.
 */
package pl.com.jaldetra.tisandroid.listener;

import android.view.View;

public interface OnProjectItemClickListener {

    public void onProjectRadioChanged(int position);

    public void onAddGroupClick(int position);

    public void onMenuClick(View v);
}
