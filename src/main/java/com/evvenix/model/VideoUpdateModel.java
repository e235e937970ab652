/*
 * Carries a list of id and updated pairs on top of BaseModel, each held as strings.
 */
package com.evvenix.model;

import java.util.ArrayList;

public class VideoUpdateModel extends BaseModel {
    private ArrayList<VideoUpdateMasterModel> data;

    public ArrayList<VideoUpdateMasterModel> getData() {
        return data;
    }

    public void setData(ArrayList<VideoUpdateMasterModel> data) {
        this.data = data;
    }

    /**
     * updated is kept as raw text, so comparing two values needs the caller to parse them or keep
     * one consistent format.
     */
    public static class VideoUpdateMasterModel {
        private String id;
        private String updated;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getUpdated() {
            return updated;
        }

        public void setUpdated(String updated) {
            this.updated = updated;
        }
    }
}
