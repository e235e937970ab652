/*
 * Wraps a list of ProfessionSkillMasterModel entries holding id, class_id, type, skill_name and
 * skill_desc, all strings. The holder does not extend BaseModel. Its single list field is null
 * until setData and is returned by reference.
 */
package com.evvenix.model;

import java.util.ArrayList;

public class ProfessionSkillModel {
    private ArrayList<ProfessionSkillMasterModel> data;

    public ArrayList<ProfessionSkillMasterModel> getData() {
        return data;
    }

    public void setData(ArrayList<ProfessionSkillMasterModel> data) {
        this.data = data;
    }

    public static class ProfessionSkillMasterModel {
        private String id;
        /**
         * class_id is a plain string, so grouping skills by it means comparing with equals, as
         * with any String.
         */
        private String class_id;
        private String type;
        private String skill_name;
        private String skill_desc;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getClass_id() {
            return class_id;
        }

        public void setClass_id(String class_id) {
            this.class_id = class_id;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getSkill_name() {
            return skill_name;
        }

        public void setSkill_name(String skill_name) {
            this.skill_name = skill_name;
        }

        public String getSkill_desc() {
            return skill_desc;
        }

        public void setSkill_desc(String skill_desc) {
            this.skill_desc = skill_desc;
        }
    }
}
