/*
 * Wraps a list of RivalMasterModel entries holding id, name, rivalname and effect as strings. The
 * holder does not extend BaseModel. Its list is null until setData is called, and getData hands
 * back that same list.
 */
package com.evvenix.model;

import java.util.ArrayList;

public class RivalModel {
    private ArrayList<RivalMasterModel> data;

    public ArrayList<RivalMasterModel> getData() {
        return data;
    }

    public void setData(ArrayList<RivalMasterModel> data) {
        this.data = data;
    }

    public static class RivalMasterModel {
        private String id;
        private String name;
        /**
         * rivalname is its own field, independent of name, so setting one never changes the other.
         */
        private String rivalname;
        private String effect;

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

        public String getRivalname() {
            return rivalname;
        }

        public void setRivalname(String rivalname) {
            this.rivalname = rivalname;
        }

        public String getEffect() {
            return effect;
        }

        public void setEffect(String effect) {
            this.effect = effect;
        }
    }
}
