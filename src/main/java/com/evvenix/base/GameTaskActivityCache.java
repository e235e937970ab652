/*
 * Groups game tasks and activities, loaded from two JSON assets, by their type1 value, so a caller
 * gets every entry of one type with a single map lookup. Each map is built on the first call to
 * its getter and then kept in a static field for the life of the process.
 */
package com.evvenix.base;

import android.content.Context;

import com.evvenix.anzoplayer.FileUtils;
import com.evvenix.model.GameActivityModel;
import com.evvenix.model.GameTaskModel;
import com.evvenix.net.NetCache;
import com.evvenix.xyq.GameApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GameTaskActivityCache {
    /**
     * Keyed by type1; each value list keeps its entries in JSON order.
     */
    private static Map<String, ArrayList<GameTaskModel.GameTaskMasterModel>> taskCache;
    private static Map<String, ArrayList<GameActivityModel.GameActivityMasterModel>> activityCache;
    /**
     * Read once when the class loads, so GameApplication.context must already be set by then.
     */
    private static Context appContext = GameApplication.context;

    public GameTaskActivityCache() {
    }

    public static ArrayList<GameTaskModel.GameTaskMasterModel> getTasks(String id) {
        // When the JSON is missing, empty or unparseable, taskCache stays null, this call returns
        // null and the next call tries to load again.
        if(taskCache == null) {
            loadTasks();
        }
        return taskCache == null ? null : taskCache.get(id);
    }

    /**
     * Same lazy load and retry as getTasks; an unknown type id gives null, not an empty list.
     */
    public static ArrayList<GameActivityModel.GameActivityMasterModel> getActivities(String id) {
        if(activityCache == null) {
            loadActivities();
        }
        return activityCache == null ? null : activityCache.get(id);
    }

    /**
     * Only a non-empty data list creates the map, so an empty file behaves like a failed read and
     * is retried on the next call.
     */
    private static void loadTasks() {
        try{
            String json = FileUtils.readAssetText(appContext, "gamedata/json/xyqtasklist.json");
            GameTaskModel datamodel = NetCache.parseJson(json, GameTaskModel.class);
            if (datamodel != null && datamodel.getData().size() > 0 ) {
                ArrayList<GameTaskModel.GameTaskMasterModel> tasks = datamodel.getData();
                taskCache = new HashMap<String, ArrayList<GameTaskModel.GameTaskMasterModel>>();
                for(GameTaskModel.GameTaskMasterModel task : tasks) {
                    // The first entry of a type starts a new list and later entries append to it,
                    // so types "a", "b", "a" give {"a": [1st, 3rd], "b": [2nd]}. Entries with a
                    // null type1 are grouped under the null key, which HashMap allows.
                    if(taskCache.get(task.getType1()) != null) {
                        ArrayList<GameTaskModel.GameTaskMasterModel> models = taskCache.get(task.getType1());
                        models.add(task);
                        taskCache.put(task.getType1(), models);
                    } else {
                        ArrayList<GameTaskModel.GameTaskMasterModel> models = new ArrayList<GameTaskModel.GameTaskMasterModel>();
                        models.add(task);
                        taskCache.put(task.getType1(), models);
                    }
                }
            }
        } catch (Exception e) {

        }
    }


    /**
     * Mirrors loadTasks for the activity asset, grouping by type1 in the same way.
     */
    private static void loadActivities() {
        try{
            String json = FileUtils.readAssetText(appContext, "gamedata/json/xyqactivitylist.json");
            GameActivityModel datamodel = NetCache.parseJson(json, GameActivityModel.class);
            if (datamodel != null && datamodel.getData().size() > 0 ) {
                ArrayList<GameActivityModel.GameActivityMasterModel> activities = datamodel.getData();
                activityCache = new HashMap<String, ArrayList<GameActivityModel.GameActivityMasterModel>>();
                for(GameActivityModel.GameActivityMasterModel activity : activities) {
                    if(activityCache.get(activity.getType1()) != null) {
                        ArrayList<GameActivityModel.GameActivityMasterModel> models = activityCache.get(activity.getType1());
                        models.add(activity);
                        activityCache.put(activity.getType1(), models);
                    } else {
                        ArrayList<GameActivityModel.GameActivityMasterModel> models = new ArrayList<GameActivityModel.GameActivityMasterModel>();
                        models.add(activity);
                        activityCache.put(activity.getType1(), models);
                    }
                }
            }
        } catch (Exception e) {

        }
    }

}
