/*
 * Renders a caller-owned list of surveys, one row per survey with its attributes joined as "name:
 * value" pairs. Stable ids taken from each survey's PK_UID let the RecyclerView match rows across
 * changes, so those uids must be unique within the list. Each row is made long-clickable, and a
 * tap passes the row view itself to the listener, which must work out the survey from that view.
 */
package pl.com.jaldetra.tisandroid.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import pl.com.jaldetra.tisandroid.R;
import pl.com.jaldetra.tisandroid.activity.utils.Survey;
import pl.com.jaldetra.tisandroid.listener.OnSurveyItemClickListener;

/**
 * One long-clickable row per survey, showing its column values; the item id is the survey's
 * PK_UID. A tap reports the row's view to the listener. The list is the caller's, so the caller
 * notifies changes.
 */
public class SurveysAdapter extends RecyclerView.Adapter<SurveysAdapter.ViewHolder> {

    private final List<Survey> surveys;
    private final OnSurveyItemClickListener listener;

    public SurveysAdapter(List<Survey> surveys, OnSurveyItemClickListener listener) {
        this.surveys = surveys;
        this.listener = listener;
        // Set in the constructor because setHasStableIds throws once an observer is registered,
        // which happens when the adapter is attached.
        setHasStableIds(true);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_survey, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        StringBuilder text = new StringBuilder();
        for (Survey.Attribute attribute : surveys.get(position).getAttributes()) {
            // A separator goes only between pairs. For example, attributes a = 1 and b = null give
            // "a: 1, b: ".
            if (text.length() > 0) {
                text.append(", ");
            }
            // A null value is shown as empty text; StringBuilder would otherwise append the word
            // "null".
            text.append(attribute.getName()).append(": ").append(attribute.getValue() == null ? "" : attribute.getValue());
        }
        holder.text.setText(text);
        holder.itemView.setLongClickable(true);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSurveyItemClick(v);
            }
        });
    }

    @Override
    public long getItemId(int position) {
        // The row's id is the survey's primary key, matching the stable ids declared in the
        // constructor.
        return surveys.get(position).getPkUid();
    }

    @Override
    public int getItemCount() {
        return surveys.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        final TextView text;

        ViewHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.survey_text);
        }
    }
}
