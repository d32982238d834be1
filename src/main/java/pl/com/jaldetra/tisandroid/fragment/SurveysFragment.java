/*
 * Shows the surveys of the project chosen in the child ProjectsFragment, and starts their
 * creation, editing, removal and export. A selection reaches onFragmentInteraction, which reads
 * the chosen project into the project field and calls loadSurveys. Database work runs in
 * AsyncTasks. Each onPostExecute runs on the main thread and refills the one surveys list that the
 * adapter shares. Tapping a row opens the context menu, whose edit and remove actions act on the
 * row at the menu's position. SaveSurveyActivity answers through onActivityResult, and an OK
 * result or a finished removal starts a new load.
 */
package pl.com.jaldetra.tisandroid.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import pl.com.jaldetra.tisandroid.R;
import pl.com.jaldetra.tisandroid.activity.utils.Project;
import pl.com.jaldetra.tisandroid.activity.utils.Survey;
import pl.com.jaldetra.tisandroid.adapter.SurveysAdapter;
import pl.com.jaldetra.tisandroid.listener.OnSurveyItemClickListener;
import pl.com.jaldetra.tisandroid.view.ContextMenuRecyclerView;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlasextension.activities.SaveSurveyActivity;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;

/**
 * The invent tab: the project list (a child ProjectsFragment) above the surveys of the selected
 * project. Surveys are added and edited in SaveSurveyActivity and removed from their context menu;
 * the list is reloaded after each change.
 */
public class SurveysFragment extends Fragment
        implements ProjectsFragment.OnFragmentInteractionListener, OnSurveyItemClickListener {

    private static final String TAG = SurveysFragment.class.getSimpleName();
    /**
     * Reuses the request code defined by SaveSurveyActivity, so onActivityResult can match the
     * results of the activity this fragment started.
     */
    private static final int SAVE_SURVEY_REQUEST = SaveSurveyActivity.SAVE_SURVEY_REQUEST;
    /**
     * GPS positions come in WGS 84.
     */
    private static final int GPS_SRID = 4326;

    /**
     * The adapter is given this very list in onCreateView, so the list is only cleared and
     * refilled, never replaced; a new list object would leave the adapter showing the old rows. It
     * outlives the view, so a recreated view shows the last loaded surveys at once.
     */
    private final ArrayList<Survey> surveys = new ArrayList<>();
    /**
     * The selected project, or null when there is none. loadSurveys compares it by reference to
     * spot results that belong to an earlier selection. The context menu and add without a table
     * name act on it.
     */
    private Project project;
    /**
     * adapter and emptyView stay null until onCreateView has run, and showSurveys skips whichever
     * of them is still null.
     */
    private SurveysAdapter adapter;
    private View emptyView;
    /**
     * Set only when the host activity implements the interface, and cleared on detach, so a load
     * that finishes later does not call into a detached host.
     */
    private OnFragmentInteractionListener listener;

    /**
     * The host learns when the first survey list is shown.
     */
    public interface OnFragmentInteractionListener {
        /**
         * loadSurveys calls this every time it applies a loaded list, not only for the first one.
         */
        void onFragmentInteraction();
    }

    /**
     * The framework recreates fragments through this no-argument constructor.
     */
    public SurveysFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_surveys, container, false);
        emptyView = view.findViewById(R.id.surveys_empty);
        ContextMenuRecyclerView surveysList = (ContextMenuRecyclerView) view.findViewById(R.id.surveys_list);
        surveysList.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new SurveysAdapter(surveys, this);
        surveysList.setAdapter(adapter);
        // Registering the list lets both long presses and onSurveyItemClick open the survey
        // context menu.
        registerForContextMenu(surveysList);
        // Shows either rows or the empty view for whatever surveys already holds, for example
        // after the view is recreated.
        showSurveys();

        // After a configuration change the child fragment manager restores the existing
        // ProjectsFragment, so a new one is added only when none is there; otherwise two would be
        // stacked in the container.
        if (getChildFragmentManager().findFragmentById(R.id.projects_container) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.projects_container, new ProjectsFragment())
                    .commit();
        }
        return view;
    }

    @Override
    public void onFragmentInteraction(MapLayer mapLayer) {
        // The project is read back from the ProjectsFragment, and the mapLayer argument is not
        // used. When no child fragment is found, the project becomes null and loadSurveys clears
        // the list.
        ProjectsFragment projectsFragment = getProjectsFragment();
        project = projectsFragment == null ? null : projectsFragment.getSelectedProject();
        loadSurveys();
    }

    @Override
    public void clearSurveys() {
        // Resetting project also makes any load still running discard its result, since its
        // captured project no longer matches.
        project = null;
        surveys.clear();
        showSurveys();
    }

    /**
     * Opens SaveSurveyActivity for a new survey of the named table, or of the selected project
     * when the name is null; GPS gives its point.
     */
    public void add(String dataTableName) {
        Project target = project;
        // The loop does not stop at a match, so when two projects share a table name the last one
        // wins. A name that matches none falls back to the selected project, and if that is null
        // too the toast is shown.
        if (dataTableName != null) {
            for (Project other : getProjects()) {
                if (dataTableName.equals(other.getDataTableName())) {
                    target = other;
                }
            }
        }
        if (target == null) {
            Toast.makeText(getContext(), R.string.surveys_select_project, Toast.LENGTH_SHORT).show();
            return;
        }
        startSaveSurvey(target, null);
    }

    /**
     * Sends the surveys of the project, or of every project of its measure group when all is set,
     * to MainActivity in the local broadcast ACTION_EXPORT_DATA.
     */
    public void loadSurveysToExport(final Project project, final boolean all) {
        // The project list is copied on the main thread, so the background step reads a fixed list
        // and never touches the child fragment.
        final List<Project> projects = new ArrayList<>(getProjects());
        // The application context stays usable for the broadcast even if the fragment is detached
        // before the task ends.
        final Context context = getContext().getApplicationContext();
        new AsyncTask<Void, Void, Intent>() {
            @Override
            protected Intent doInBackground(Void... params) {
                try {
                    return SurveysLoader.createExportIntent(project, projects, all);
                } catch (jsqlite.Exception e) {
                    Log.e(TAG, "loadSurveysToExport", e);
                    // A database error is only logged, and no broadcast is sent.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Intent intent) {
                if (intent != null) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
        }.execute();
    }

    @Override
    public void onSurveyItemClick(View view) {
        // A plain tap opens the same context menu as a long press.
        view.showContextMenu();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.survey_context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items whose menu info does not come from the survey list go to the default handling, and
        // so does every item while no project is selected.
        if (!(item.getMenuInfo() instanceof ContextMenuRecyclerView.RecyclerContextMenuInfo) || project == null) {
            return super.onContextItemSelected(item);
        }
        int position = ((ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo()).position;
        // The list may have been reloaded after the menu opened. A position past its end is
        // ignored, for example position 3 after a reload left 2 surveys.
        if (position >= surveys.size()) {
            return false;
        }
        Survey survey = surveys.get(position);
        if (item.getItemId() == R.id.context_menu_edit_survey) {
            startSaveSurvey(project, survey);
            return true;
        } else if (item.getItemId() == R.id.context_menu_remove_survey) {
            removeSurvey(project, survey);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result reloads; a cancelled edit leaves the list as it is.
        if (requestCode == SAVE_SURVEY_REQUEST && resultCode == Activity.RESULT_OK) {
            loadSurveys();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startSaveSurvey(Project target, Survey survey) {
        // The layer's CRS is the target SRID. New surveys take coordinates in GPS_SRID, while
        // edits pass the stored point, which is already in the layer's SRID.
        int srid = target.getLayerVector().getCrs();
        Intent intent = new Intent(getActivity(), SaveSurveyActivity.class);
        intent.putExtra("surveyTableNameKey", target.getDataTableName());
        intent.putExtra("surveyOperationModeKey", getOperationMode(target));
        intent.putParcelableArrayListExtra("surveyLayerAttributesKey",
                SurveysLoader.getLayerAttributeValues(target, survey));
        intent.putExtra("surveyObjectTargetSridKey", srid);
        if (survey == null) {
            intent.putExtra("surveyObjectUuidKey", UUID.randomUUID().toString());
            // The cast picks the Serializable overload of putExtra, since a bare null would make
            // the call ambiguous. Null coordinates leave the point to be measured.
            intent.putExtra("surveyCoordinatesKey", (Serializable) null);
            intent.putExtra("surveyCoordinatesSridKey", GPS_SRID);
            intent.putExtra("surveyEditModeKey", false);
        } else {
            // Editing passes the row's PK_UID and its existing guid instead of a new UUID.
            intent.putExtra("surveyPkUidKey", survey.getPkUid());
            intent.putExtra("surveyObjectUuidKey", survey.getGuid());
            try {
                // The survey keeps its point unless it is measured again.
                intent.putExtra("surveyCoordinatesKey", SurveysLoader.loadCoordinates(target, survey.getPkUid()));
            } catch (jsqlite.Exception e) {
                // If the point cannot be read, the coordinates extra is left out and the editor
                // still opens.
                Log.e(TAG, "startSaveSurvey", e);
            }
            intent.putExtra("surveyCoordinatesSridKey", srid);
            intent.putExtra("surveyEditModeKey", true);
        }
        startActivityForResult(intent, SAVE_SURVEY_REQUEST);
    }

    private static OperationMode getOperationMode(Project project) {
        // The operation mode follows the geometry type of the project's vector layer.
        return OperationMode.forLayerType(LayerVector.LayerVectorType.fromGeneralLayerType(project.getLayerVector().getType()));
    }

    /**
     * target is passed in rather than read from project, so the delete hits the table the menu was
     * opened for even if the selection changes meanwhile.
     */
    private void removeSurvey(final Project target, final Survey survey) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    SurveysLoader.removeSurvey(target, survey.getPkUid());
                } catch (jsqlite.Exception e) {
                    // A failed delete is only logged; the reload in onPostExecute still runs and
                    // shows what the table now holds.
                    Log.e(TAG, "removeSurvey", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                loadSurveys();
            }
        }.execute();
    }

    private void loadSurveys() {
        // The project is captured on the main thread. The background step uses this copy, and
        // onPostExecute compares it with the field by reference.
        final Project selected = project;
        if (selected == null) {
            clearSurveys();
            return;
        }
        new AsyncTask<Void, Void, ArrayList<Survey>>() {
            @Override
            protected ArrayList<Survey> doInBackground(Void... params) {
                try {
                    return SurveysLoader.loadSurveys(selected);
                } catch (jsqlite.Exception e) {
                    Log.e(TAG, "loadSurveys", e);
                    // A read error yields an empty list, which is applied like a real result and
                    // shows the empty view.
                    return new ArrayList<>();
                }
            }

            @Override
            protected void onPostExecute(ArrayList<Survey> result) {
                // A list loaded for a project that is no longer selected is dropped.
                if (selected != project) {
                    return;
                }
                // Cleared and refilled in place because the adapter holds this list.
                surveys.clear();
                surveys.addAll(result);
                showSurveys();
                if (listener != null) {
                    listener.onFragmentInteraction();
                }
            }
        }.execute();
    }

    private void showSurveys() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (emptyView != null) {
            emptyView.setVisibility(surveys.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private ProjectsFragment getProjectsFragment() {
        // getChildFragmentManager cannot be used while the fragment is not attached, so null is
        // returned then.
        return isAdded() ? (ProjectsFragment) getChildFragmentManager().findFragmentById(R.id.projects_container) : null;
    }

    private List<Project> getProjects() {
        ProjectsFragment projectsFragment = getProjectsFragment();
        // With no ProjectsFragment the list is empty. add then falls back to the selected project,
        // and a whole-group export finds no projects to load.
        return projectsFragment == null ? Collections.<Project>emptyList() : projectsFragment.getProjects();
    }
}
