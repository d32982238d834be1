/*
 * Callback for a click on a survey item, passing the clicked view.
 */
package pl.com.jaldetra.tisandroid.listener;

import android.view.View;

public interface OnSurveyItemClickListener {

    public void onSurveyItemClick(View view);

}
