/*
 * Lists a caller-owned project list followed by one extra "add group" row, so the item count is
 * always the list size plus one, and any position past the list is the add row. The selected
 * position is kept here only to draw the radio buttons, and setSelectedPosition redraws every row.
 * The radio button and the row body report the current adapter position to the listener. The menu
 * button reports its own view, whose tag holds the bound position. The add row reports its
 * position.
 */
package pl.com.jaldetra.tisandroid.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import pl.com.jaldetra.tisandroid.R;
import pl.com.jaldetra.tisandroid.activity.utils.Project;
import pl.com.jaldetra.tisandroid.listener.OnProjectItemClickListener;

/**
 * One row per project, with a radio button for the selected one and a menu button whose tag is
 * the row's position, and a last row that adds a group. The list is the caller's, so the caller
 * notifies changes.
 */
public class ProjectsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_PROJECT = 0;
    private static final int TYPE_ADD_GROUP = 1;

    private final List<Project> projects;
    private final OnProjectItemClickListener listener;
    /**
     * NO_POSITION is -1, which no row position equals, so no radio button is checked until a
     * selection is set.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;

    public ProjectsAdapter(List<Project> projects, OnProjectItemClickListener listener) {
        this.projects = projects;
        this.listener = listener;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        // A full refresh, because both the previously checked row and the newly checked row must
        // be rebound.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // For example, with 3 projects, positions 0 to 2 are project rows and position 3 is the
        // add row.
        return position < projects.size() ? TYPE_PROJECT : TYPE_ADD_GROUP;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_PROJECT) {
            return new ProjectViewHolder(inflater.inflate(R.layout.row_project, parent, false));
        }
        // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract; the add row
        // needs no fields.
        return new RecyclerView.ViewHolder(inflater.inflate(R.layout.row_project_add, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof ProjectViewHolder)) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than at bind time, so it reflects
                    // any shift since the row was bound. It can be NO_POSITION while the row is
                    // being removed.
                    listener.onAddGroupClick(holder.getAdapterPosition());
                }
            });
            return;
        }
        ProjectViewHolder projectHolder = (ProjectViewHolder) holder;
        projectHolder.name.setText(projects.get(position).getName());
        // Set on every bind, so a recycled row does not keep a check from its previous project.
        projectHolder.radio.setChecked(position == selectedPosition);
        View.OnClickListener select = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onProjectRadioChanged(holder.getAdapterPosition());
            }
        };
        // The radio button and the whole row share one listener, so tapping either one selects the
        // project.
        projectHolder.radio.setOnClickListener(select);
        projectHolder.itemView.setOnClickListener(select);
        // Holds the position at bind time; onMenuClick looks the project up by this tag.
        projectHolder.menu.setTag(position);
        projectHolder.menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMenuClick(v);
            }
        });
    }

    @Override
    public int getItemCount() {
        // One more than the list size for the add row, so an empty project list still shows that
        // row.
        return projects.size() + 1;
    }

    static class ProjectViewHolder extends RecyclerView.ViewHolder {

        final RadioButton radio;
        final TextView name;
        final View menu;

        ProjectViewHolder(View itemView) {
            super(itemView);
            radio = (RadioButton) itemView.findViewById(R.id.project_radio);
            name = (TextView) itemView.findViewById(R.id.project_name);
            menu = itemView.findViewById(R.id.project_menu);
        }
    }
}
