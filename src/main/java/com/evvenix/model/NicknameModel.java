/*
 * Wraps a list of NicknameMasterModel entries with id, refer_id, sex, level and name as strings.
 * The holder does not extend BaseModel. It stores one list reference, null until setData, and
 * getData returns it uncopied.
 */
package com.evvenix.model;

import java.util.ArrayList;

public class NicknameModel {
    private ArrayList<NicknameMasterModel> data;

    public ArrayList<NicknameMasterModel> getData() {
        return data;
    }

    public void setData(ArrayList<NicknameMasterModel> data) {
        this.data = data;
    }

    /**
     * Every field is text, including sex and level, so filtering by either compares strings unless
     * the caller parses them. The accessors keep the underscore, as in getRefer_id.
     */
    public static class NicknameMasterModel {
        private String id;
        private String refer_id;
        private String sex;
        private String level;
        private String name;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getRefer_id() {
            return refer_id;
        }

        public void setRefer_id(String refer_id) {
            this.refer_id = refer_id;
        }

        public String getSex() {
            return sex;
        }

        public void setSex(String sex) {
            this.sex = sex;
        }

        public String getLevel() {
            return level;
        }

        public void setLevel(String level) {
            this.level = level;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
