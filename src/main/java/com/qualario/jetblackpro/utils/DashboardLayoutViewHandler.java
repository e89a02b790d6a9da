/*
 * Holds five ordered dashboard configurations: data, graph, spin, QualaRio data and map. Each is a
 * list of models that pairs a measurement type with a hidden flag and an optional attached view.
 * The single instance loads all five lists from plist files when it is first created. UI code then
 * attaches views by type and reorders or hides entries by index, and saveSettingsToFile writes
 * only the type and hidden flag back, never the views. The *Views methods return, in list order,
 * the attached views of entries that are not hidden, so list order and hidden flags decide what a
 * dashboard shows. The getDetail* getters hand out the same list objects, so edits made through
 * them, or through this class, show up in the next save.
 */
package com.qualario.jetblackpro.utils;

import android.view.View;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.apis.parse.PlistConvert;
import com.qualario.jetblackpro.configs.Key;
import com.qualario.jetblackpro.customviews.IRCMeasurementView;
import com.qualario.jetblackpro.models.SessionConfigureDashboardModel;
import com.qualario.jetblackpro.utils.bitmap.resource.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DashboardLayoutViewHandler {

    /**
     * Key names for each entry written by saveArray.
     */
    private static final String kKeyMeasurementType = "kKeyMeasurementType";
    private static final String kKeyHidden = "kKeyHidden";
    /**
     * Read from resources when the class initialises, so the application object must exist before
     * this class is first touched.
     */
    public static String[] NAME_CONFIGURE = AppApplication.get().getResources().getStringArray(R.array.dashboard_title);

    /**
     * These empty lists are replaced in the constructor by loadSettingFromFile.
     */
    private List<SessionConfigureDashboardModel> detailDataViews = new ArrayList<SessionConfigureDashboardModel>();
    private List<SessionConfigureDashboardModel> detailGraphViews = new ArrayList<SessionConfigureDashboardModel>();
    private List<SessionConfigureDashboardModel> detailSpinViews = new ArrayList<SessionConfigureDashboardModel>();
    private List<SessionConfigureDashboardModel> qualaRioDetailDataViews = new ArrayList<SessionConfigureDashboardModel>();
    private List<SessionConfigureDashboardModel> detailMapViews = new ArrayList<SessionConfigureDashboardModel>();

    private static DashboardLayoutViewHandler instance;

    public static DashboardLayoutViewHandler getInstance() {
        if (instance == null) {
            instance = new DashboardLayoutViewHandler();
        }
        return instance;
    }

    private DashboardLayoutViewHandler() {
        loadSettingFromFile();
    }

    public List<IRCMeasurementView> dataViews() {
        return viewsArray(detailDataViews);
    }

    public List<IRCMeasurementView> graphViews() {
        return viewsArray(detailGraphViews);
    }

    public List<IRCMeasurementView> spinViews() {
        return viewsArray(detailSpinViews);
    }

    public List<IRCMeasurementView> mapViews() {
        Log.d("Load map views = " + detailMapViews.size());
        return viewsArray(detailMapViews);
    }

    public List<IRCMeasurementView> qualaRioDataViews() {
        return viewsArray(qualaRioDetailDataViews);
    }

    /**
     * Shared by all five *Views methods. Entries that are hidden or have no attached view are
     * skipped. The result is a new list, so changing it does not reorder the configuration.
     */
    private List<IRCMeasurementView> viewsArray(List<SessionConfigureDashboardModel> listView) {
        List<IRCMeasurementView> views = new ArrayList<IRCMeasurementView>();
        for (SessionConfigureDashboardModel model : listView) {
            if (model.isHidden()) continue;
            IRCMeasurementView view = (IRCMeasurementView) model.getView();
            if (view != null) {
                views.add(view);
            }
        }

        return views;
    }


    public void addDataViewsObject(IRCMeasurementView view, int type) {
        addViewsObject(detailDataViews, view, type);
    }

    public void removeDataViewsObject(int type) {
        removeViewsObject(detailDataViews, type);
    }

    public void addGraphViewsObject(IRCMeasurementView view, int type) {
        addViewsObject(detailGraphViews, view, type);
    }

    public void removeGraphViewsObject(int type) {
        removeViewsObject(detailGraphViews, type);
    }

    public void addSpinViewsObject(IRCMeasurementView view, int type) {
        addViewsObject(detailSpinViews, view, type);
    }

    public void removeSpinViewsObject(int type) {
        removeViewsObject(detailSpinViews, type);
    }

    public void addQualaRioDataViewsObject(IRCMeasurementView view, int type) {
        addViewsObject(qualaRioDetailDataViews, view, type);
    }

    public void removeQualaRioDataViewsObject(int type) {
        removeViewsObject(qualaRioDetailDataViews, type);
    }

    public void addMapViewsObject(IRCMeasurementView view, int type) {
        Log.d("Add type = " + type + " to array");
        addViewsObject(detailMapViews, view, type);
    }

    public void removeMapViewObject(int type) {
        removeViewsObject(detailMapViews, type);
    }

    public List<SessionConfigureDashboardModel> getDetailDataViews() {
        return detailDataViews;
    }

    public List<SessionConfigureDashboardModel> getDetailGraphViews() {
        return detailGraphViews;
    }

    public List<SessionConfigureDashboardModel> getDetailSpinViews() {
        return detailSpinViews;
    }

    public List<SessionConfigureDashboardModel> getQualaRioDetailDataViews() {
        return qualaRioDetailDataViews;
    }

    public List<SessionConfigureDashboardModel> getDetailMapViews() {
        return detailMapViews;
    }

    /**
     * Matches by measurement type, and only the first entry with that type is updated.
     */
    private void addViewsObject(List<SessionConfigureDashboardModel> views, IRCMeasurementView view, int type) {
        boolean isExist = false;
        for (SessionConfigureDashboardModel model : views) {
            if (type == model.getType()) {
                model.setView(view);
                // Makes an existing entry's view match its stored hidden flag; a newly appended
                // entry below leaves the view's visibility as it was.
                int visibility = model.isHidden() ? View.GONE : View.VISIBLE;
                view.setVisibility(visibility);
                isExist = true;
                break;
            }
        }
        if (!isExist) {
            SessionConfigureDashboardModel model = new SessionConfigureDashboardModel();
            model.setView(view);
            model.setType(type);
            // Unknown types are appended at the end, so they come after all configured entries.
            views.add(model);
        }
    }

    private void removeViewsObject(List<SessionConfigureDashboardModel> views, int type) {
        for (SessionConfigureDashboardModel model : views) {
            if (type == model.getType()) {
                // Only the view is detached; the entry keeps its place and hidden flag, so a later
                // add with the same type puts the view back in that position.
                model.setView(null);
                break;
            }
        }
    }

    public void setFitnessTest(boolean fitness) {
        Log.d("Set fitness Test: " + fitness);
        setFitnessTest(detailDataViews, fitness);
        setFitnessTest(detailSpinViews, fitness);
        setFitnessTest(detailGraphViews, fitness);
        // The QualaRio data list always hides its type 11 entry, whatever the argument.
        setFitnessTest(qualaRioDetailDataViews, false);
    }

    private void setFitnessTest(List<SessionConfigureDashboardModel> views, boolean fitness) {
        for (SessionConfigureDashboardModel model : views) {
            // type 11 is the fitness test measurement
            if (model.getType() == 11) {
                // Example: setFitnessTest(false) marks type 11 hidden in the other three lists, so
                // viewsArray drops that view from those dashboards.
                model.setHidden(!fitness);
            }
        }
    }

    private void loadSettingFromFile() {
        // Each file is parsed on its own; any list that comes back null is replaced with an empty
        // one below, so later methods never see a null list.
        detailDataViews = PlistConvert.parseSessionConfigure(Key.FILE_DATA_DASHBOARD_SETTING_PATH);
        detailGraphViews = PlistConvert.parseSessionConfigure(Key.FILE_GRAPH_DASHBOARD_SETTING_PATH);
        detailSpinViews = PlistConvert.parseSessionConfigure(Key.FILE_SPIN_DASHBOARD_SETTING_PATH);
        qualaRioDetailDataViews = PlistConvert.parseSessionConfigure(Key.FILE_QUALARIO_DATA_DASHBOARD_SETTING_PATH);
        detailMapViews = PlistConvert.parseSessionConfigure(Key.FILE_MAP_DASHBOARD_SETTING_PATH);
        if (detailDataViews == null) {
            detailDataViews = new ArrayList<SessionConfigureDashboardModel>();
        }
        if (detailGraphViews == null) {
            detailGraphViews = new ArrayList<SessionConfigureDashboardModel>();
        }
        if (detailSpinViews == null) {
            detailSpinViews = new ArrayList<SessionConfigureDashboardModel>();
        }

        if (qualaRioDetailDataViews == null) {
            qualaRioDetailDataViews = new ArrayList<SessionConfigureDashboardModel>();
        }
        if (detailMapViews == null) {
            detailMapViews = new ArrayList<SessionConfigureDashboardModel>();
        }
    }

    public void saveSettingsToFile() {
        // The five writes run in order inside doInBackground of the project's AsyncTask instead of
        // inline, so this returns before the files are written.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                saveArray(detailDataViews, Key.FILE_DATA_DASHBOARD_SETTING_PATH);
                saveArray(detailGraphViews, Key.FILE_GRAPH_DASHBOARD_SETTING_PATH);
                saveArray(detailSpinViews, Key.FILE_SPIN_DASHBOARD_SETTING_PATH);
                saveArray(qualaRioDetailDataViews, Key.FILE_QUALARIO_DATA_DASHBOARD_SETTING_PATH);
                saveArray(detailMapViews, Key.FILE_MAP_DASHBOARD_SETTING_PATH);

                return null;
            }
        }.execute();
    }

    private void saveArray(List<SessionConfigureDashboardModel> views, String path) {
        // Each entry becomes a dictionary of its type and hidden flag at the same index, so the
        // list order is the saved order.
        NSArray array = new NSArray(views.size());
        int i = 0;
        for (SessionConfigureDashboardModel model : views) {
            NSDictionary dictionary = new NSDictionary();
            dictionary.put(kKeyMeasurementType, model.getType());
            dictionary.put(kKeyHidden, model.isHidden());
            array.setValue(i++, dictionary);
        }

        try {
            PropertyListParser.saveAsXML(array, new File(path));
        } catch (IOException e) {
            // A failed write is only printed as a stack trace; the in-memory list is unchanged and
            // the caller is not told.
            e.printStackTrace();
        }
    }

    public void moveDataViewAtIndex(int oldIndex, int newIndex) {
        moveViewAtIndex(detailDataViews, oldIndex, newIndex);
    }

    public void moveGraphViewAtIndex(int oldIndex, int newIndex) {
        moveViewAtIndex(detailGraphViews, oldIndex, newIndex);
    }

    public void moveSpinViewAtIndex(int oldIndex, int newIndex) {
        moveViewAtIndex(detailSpinViews, oldIndex, newIndex);
    }

    public void moveQualaRioDataViewAtIndex(int oldIndex, int newIndex) {
        moveViewAtIndex(qualaRioDetailDataViews, oldIndex, newIndex);
    }

    public void moveMapViewAtIndex(int oldIndex, int newIndex) {
        moveViewAtIndex(detailMapViews, oldIndex, newIndex);
    }

    private void moveViewAtIndex(List<SessionConfigureDashboardModel> views, int oldIndex, int newIndex) {
        if (oldIndex != newIndex) {
            // Removes, then reinserts. Moving 0 to 2 in [A, B, C, D] gives [B, C, A, D], because
            // newIndex counts positions in the list after the removal. An oldIndex out of range
            // throws here.
            SessionConfigureDashboardModel obj4Move = views.get(oldIndex);
            views.remove(oldIndex);
            // After the removal the list is one shorter, so an index at or past its end appends:
            // moving 1 to 3 in a four-item list puts the item last.
            if (newIndex >= views.size()) {
                views.add(obj4Move);
            } else {
                views.add(newIndex, obj4Move);
            }
        }
    }

    public void hideDataViewAtIndex(int index, boolean hide) {
        hideViewAtIndex(detailDataViews, index, hide);
    }

    public void hideGraphViewAtIndex(int index, boolean hide) {
        hideViewAtIndex(detailGraphViews, index, hide);
    }

    public void hideSpinViewAtIndex(int index, boolean hide) {
        hideViewAtIndex(detailSpinViews, index, hide);
    }

    public void hideMapViewAtIndex(int index, boolean hide) {
        hideViewAtIndex(detailMapViews, index, hide);
    }

    public void hideQualaRioDataViewAtIndex(int index, boolean hide) {
        hideViewAtIndex(qualaRioDetailDataViews, index, hide);
    }

    private void hideViewAtIndex(List<SessionConfigureDashboardModel> views, int index, boolean hide) {
        // Changes only the flag, not the attached view's visibility; the next *Views call then
        // leaves the entry out or puts it back in. An index out of range throws from get.
        SessionConfigureDashboardModel model = views.get(index);
        model.setHidden(hide);
    }
}
