/*
 * Holds a list of EffectMasterModel records, each carrying id, name, position and impact as
 * strings. The outer class does not extend BaseModel. Its only state is the data list, which stays
 * null until setData is called.
 */
package com.evvenix.model;

import java.util.ArrayList;

public class EffectModel {
    private ArrayList<EffectMasterModel> data;

    public ArrayList<EffectMasterModel> getData() {
        return data;
    }

    public void setData(ArrayList<EffectMasterModel> data) {
        this.data = data;
    }

    /**
     * Every value, including id, is a String. Nothing here parses or checks it, so callers convert
     * values themselves.
     */
    public static class EffectMasterModel {
        private String id;
        private String name;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        private String position;

        private String impact;

        public String getPosition() {
            return position;
        }

        public void setPosition(String position) {
            this.position = position;
        }

        public String getImpact() {
            return impact;
        }

        public void setImpact(String impact) {
            this.impact = impact;
        }
    }
}
