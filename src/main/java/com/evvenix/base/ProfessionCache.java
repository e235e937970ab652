/*
 * Lazily loads professions and profession skills from two JSON assets into static fields.
 * Professions are kept as a list plus an id map; skills are kept as lists grouped by class.
 * Getters trigger the load on first use. A failed or empty load leaves the field null, so the next
 * call reads the asset again. The asset context is read when the class loads, so
 * GameApplication.context must be set before then.
 */
package com.evvenix.base;

import android.content.Context;

import com.evvenix.anzoplayer.FileUtils;
import com.evvenix.model.ProfessionModel;
import com.evvenix.model.ProfessionSkillModel;
import com.evvenix.net.NetCache;
import com.evvenix.xyq.GameApplication;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 游戏各个职业数据
 */
public class ProfessionCache {
    private static ArrayList<ProfessionModel.ProfessionMasterModel> professions;
    private static HashMap<String, ProfessionModel.ProfessionMasterModel> professionById;
    private static Context appContext = GameApplication.context;
    private static HashMap<String, ArrayList<ProfessionSkillModel.ProfessionSkillMasterModel>> skillsByClassId;

    public ProfessionCache() {

    }

    private static void loadProfessions() {
        try {
            String json = FileUtils.readAssetText(appContext, "hero/json/xyqprolist.json");
            ProfessionModel datamodel = NetCache.parseJson(json, ProfessionModel.class);
            if (datamodel != null && datamodel.getData().size() > 0) {
                // The list keeps JSON order; on a duplicate id, the later entry wins in the map.
                professions = datamodel.getData();
                professionById = new HashMap<String, ProfessionModel.ProfessionMasterModel>();
                for (ProfessionModel.ProfessionMasterModel prof : professions) {
                    professionById.put(prof.getId(), prof);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the shared list itself, or null when loading failed.
     */
    public static ArrayList<ProfessionModel.ProfessionMasterModel> getProfessions() {
        if (professions == null) {
            loadProfessions();
        }
        return professions;
    }

    public static ProfessionModel.ProfessionMasterModel getProfessionById(String id) {
        if (professionById == null) {
            loadProfessions();
        }
        // Null when the load failed or the id is unknown.
        return professionById == null ? null : professionById.get(id);
    }

    public static ArrayList<ProfessionSkillModel.ProfessionSkillMasterModel> getSkillsByClass(String classId) {
        if (skillsByClassId == null) {
            loadSkills();
        }
        // After a successful load, an unknown class id returns null rather than an empty list.
        return skillsByClassId == null ? new ArrayList<ProfessionSkillModel.ProfessionSkillMasterModel>() : skillsByClassId.get(classId);
    }

    /**
     * Groups skills by class_id, keeping JSON order within each group. As with professions, the
     * map stays null until a load succeeds; until then getSkillsByClass gives an empty list.
     */
    private static void loadSkills() {
        try {
            String json = FileUtils.readAssetText(appContext, "hero/json/xyqskilllist.json");
            ProfessionSkillModel datamodel = NetCache.parseJson(json, ProfessionSkillModel.class);
            // An empty skill list in the asset is treated like a failed read.
            if (datamodel != null && datamodel.getData().size() > 0) {
                skillsByClassId = new HashMap<String, ArrayList<ProfessionSkillModel.ProfessionSkillMasterModel>>();
                for (ProfessionSkillModel.ProfessionSkillMasterModel skill : datamodel.getData()) {
                    // Example: skills with class_id "1", "2", "1" give {"1": [1st, 3rd], "2":
                    // [2nd]}.
                    if (skillsByClassId.get(skill.getClass_id()) != null) {
                        ArrayList<ProfessionSkillModel.ProfessionSkillMasterModel> models = skillsByClassId.get(skill.getClass_id());
                        models.add(skill);
                        skillsByClassId.put(skill.getClass_id(), models);
                    } else {
                        ArrayList<ProfessionSkillModel.ProfessionSkillMasterModel> models = new ArrayList<ProfessionSkillModel.ProfessionSkillMasterModel>();
                        models.add(skill);
                        skillsByClassId.put(skill.getClass_id(), models);
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
