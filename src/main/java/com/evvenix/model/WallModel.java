/*
 * Holds a list of WallMasterModel entries on top of BaseModel, each with name, thumb_url and
 * pic_url as strings.
 */
package com.evvenix.model;

import java.util.ArrayList;

public class WallModel extends BaseModel {
    private ArrayList<WallMasterModel> data;

    public ArrayList<WallMasterModel> getData() {
        return data;
    }

    public void setData(ArrayList<WallMasterModel> data) {
        this.data = data;
    }

    public static class WallMasterModel {
        private String name;
        /**
         * thumb_url and pic_url are separate fields. Setting one leaves the other unchanged, so a
         * caller that wants both must set both.
         */
        private String thumb_url;
        private String pic_url;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getThumb_url() {
            return thumb_url;
        }

        public void setThumb_url(String thumb_url) {
            this.thumb_url = thumb_url;
        }

        public String getPic_url() {
            return pic_url;
        }

        public void setPic_url(String pic_url) {
            this.pic_url = pic_url;
        }
    }
}
