/*
 * Loads projects through the host activity's meta database helper on a background task, then
 * restores the remembered selection by table name, falling back to the first project. Every
 * selection passes through select, which stores the position, redraws the radio buttons and sends
 * the host the chosen project's map layer, or tells it to clear the surveys when nothing is
 * selected. The adapter reads the projects list directly, so that list is only refilled in
 * onPostExecute on the main thread. Adding a group or editing a project starts
 * TableEditorActivity, and a RESULT_OK return triggers a reload.
 */
package pl.com.jaldetra.tisandroid.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.com.jaldetra.tisandroid.R;
import pl.com.jaldetra.tisandroid.activity.MainActivity;
import pl.com.jaldetra.tisandroid.activity.OrmLiteBaseAppCompatActivity;
import pl.com.jaldetra.tisandroid.activity.TableEditorActivity;
import pl.com.jaldetra.tisandroid.activity.utils.Project;
import pl.com.jaldetra.tisandroid.adapter.ProjectsAdapter;
import pl.com.jaldetra.tisandroid.listener.OnProjectItemClickListener;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mlasextension.activities.LayerEditorActivity;

/**
 * The project list: the measurement tables of the meta database, one selected by its radio
 * button. The selection is remembered by table name. A row's menu exports the project's surveys
 * or edits its table in TableEditorActivity; the last row adds a group there. The host (the
 * parent fragment, else the activity) hears of the selection.
 */
public class ProjectsFragment extends Fragment implements OnProjectItemClickListener {

    private static final String TAG = ProjectsFragment.class.getSimpleName();
    /**
     * The stored value is the project's data table name, not its position, so the selection still
     * matches after projects are added or reordered.
     */
    private static final String SELECTED_PROJECT_KEY = "selectedProject";
    /**
     * One request code serves both adding and editing, since either result needs the same reload.
     */
    private static final int ADD_GROUP_REQUEST = 124;

    /**
     * The same instance is shared with the adapter. It is never reassigned, only cleared and
     * refilled.
     */
    private final ArrayList<Project> projects = new ArrayList<>();
    /**
     * Mirrors the adapter's selection; getSelectedProject checks it against the list bounds.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    private ProjectsAdapter adapter;
    private OnFragmentInteractionListener listener;

    public interface OnFragmentInteractionListener {
        /**
         * The project of this map layer is now selected.
         */
        void onFragmentInteraction(MapLayer mapLayer);

        /**
         * No project is selected.
         */
        void clearSurveys();
    }

    public ProjectsFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The parent fragment is checked before the activity. If neither implements the interface,
        // listener stays null and select sends no notifications.
        if (getParentFragment() instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) getParentFragment();
        } else if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that select makes no calls to a host that has been detached.
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_projects, container, false);
        RecyclerView projectsList = (RecyclerView) view.findViewById(R.id.projects_list);
        projectsList.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter is given the retained projects field, so a recreated view shows the last
        // loaded list until the reload finishes.
        adapter = new ProjectsAdapter(projects, this);
        projectsList.setAdapter(adapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loaded here rather than earlier because the database helper comes from the activity.
        loadProjects();
    }

    public List<Project> getProjects() {
        return projects;
    }

    public Project getSelectedProject() {
        // Returns null for NO_POSITION, or for an index left past the end of a shorter list.
        return selectedPosition >= 0 && selectedPosition < projects.size() ? projects.get(selectedPosition) : null;
    }

    public void loadProjects() {
        @SuppressWarnings("unchecked")
        final MetaDatabaseHelper helper =
                ((OrmLiteBaseAppCompatActivity<MetaDatabaseHelper>) getActivity()).getHelper();
        new AsyncTask<Void, Void, List<Project>>() {
            @Override
            protected List<Project> doInBackground(Void... params) {
                try {
                    return SurveysLoader.loadProjects(helper);
                } catch (SQLException e) {
                    Log.e(TAG, "loadProjects", e);
                    // On failure the empty result clears the list, and select(NO_POSITION) then
                    // tells the host to clear its surveys.
                    return new ArrayList<>();
                }
            }

            @Override
            protected void onPostExecute(List<Project> result) {
                // Skips the update when the fragment was detached while the task ran.
                if (!isAdded()) {
                    return;
                }
                projects.clear();
                projects.addAll(result);
                // selected is null when nothing has been stored; equals(null) is false, so the
                // default position stays.
                String selected = getPreferences().getString(SELECTED_PROJECT_KEY, null);
                int position = projects.isEmpty() ? RecyclerView.NO_POSITION : 0;
                // The loop does not stop at the first match, so if two projects share a table
                // name, the later one wins. For example, with 3 projects and no stored name,
                // position stays 0.
                for (int i = 0; i < projects.size(); i++) {
                    if (projects.get(i).getDataTableName().equals(selected)) {
                        position = i;
                    }
                }
                select(position);
            }
        }.execute();
    }

    @Override
    public void onProjectRadioChanged(int position) {
        // Guards against NO_POSITION, which the adapter can report for a row that is being
        // removed.
        if (position >= 0 && position < projects.size()) {
            // Saved before selecting, so the next load restores this project. apply writes the
            // preference asynchronously.
            getPreferences().edit().putString(SELECTED_PROJECT_KEY, projects.get(position).getDataTableName()).apply();
            select(position);
        }
    }

    @Override
    public void onAddGroupClick(int position) {
        ArrayList<String> projectNames = new ArrayList<>();
        for (Project project : projects) {
            projectNames.add(project.getName().toLowerCase());
        }
        Intent intent = new Intent(getActivity(), TableEditorActivity.class);
        // Add mode differs from edit mode only in this flag and in sending the existing project
        // names instead of a layer id.
        intent.putExtra(LayerEditorActivity.LAYER_EDIT_MODE_KEY, false);
        intent.putStringArrayListExtra(LayerEditorActivity.PROJECT_NAMES, projectNames);
        startActivityForResult(intent, ADD_GROUP_REQUEST);
    }

    @Override
    public void onMenuClick(View v) {
        // The tag holds the position at bind time; the project is taken now and captured for the
        // menu handler.
        final Project project = projects.get((Integer) v.getTag());
        PopupMenu popup = new PopupMenu(getContext(), v);
        popup.inflate(R.menu.project_menu);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Any item other than edit counts as an export; the boolean is true only for
                // menu_export_group.
                if (item.getItemId() == R.id.menu_edit_project) {
                    edit(project);
                } else {
                    ((MainActivity) getActivity()).exportClick(project, item.getItemId() == R.id.menu_export_group);
                }
                // Returning true consumes the menu click.
                return true;
            }
        });
        popup.show();
    }

    private void edit(Project project) {
        Intent intent = new Intent(getActivity(), TableEditorActivity.class);
        intent.putExtra(LayerEditorActivity.LAYER_EDIT_MODE_KEY, true);
        intent.putExtra(LayerEditorActivity.LAYER_ID, project.getMapLayer().getId());
        // The layer id is sent both on its own and as a one-element list.
        intent.putIntegerArrayListExtra(LayerEditorActivity.LAYER_IDS, new ArrayList<>(Collections.singletonList(project.getMapLayer().getId())));
        startActivityForResult(intent, ADD_GROUP_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK return reloads; a cancelled editor leaves the list unchanged.
        if (requestCode == ADD_GROUP_REQUEST && resultCode == Activity.RESULT_OK) {
            loadProjects();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void select(int position) {
        selectedPosition = position;
        // The radio buttons are redrawn before the host is notified, and both happen even when the
        // selection is unchanged.
        adapter.setSelectedPosition(position);
        // A missing listener only skips the notification; the selection is still stored and drawn.
        if (listener == null) {
            return;
        }
        Project project = getSelectedProject();
        if (project != null) {
            listener.onFragmentInteraction(project.getMapLayer());
        } else {
            listener.clearSurveys();
        }
    }

    private SharedPreferences getPreferences() {
        // The default shared preferences, so the key is visible to the whole app.
        return PreferenceManager.getDefaultSharedPreferences(getContext());
    }
}
