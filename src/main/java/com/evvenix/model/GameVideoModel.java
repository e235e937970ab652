/*
 * Carries a list of video entries on top of BaseModel. Each GameVideoMasterModel holds item_id,
 * title, desc, published, video_url and pic_url as strings. getData returns the stored list by
 * reference.
 */
package com.evvenix.model;

import java.io.Serializable;
import java.util.ArrayList;

public class GameVideoModel extends BaseModel {
    private ArrayList<GameVideoMasterModel> data;

    public ArrayList<GameVideoMasterModel> getData() {
        return data;
    }

    public void setData(ArrayList<GameVideoMasterModel> data) {
        this.data = data;
    }

    /**
     * Only this nested class implements Serializable, so a single entry can be written with
     * standard Java serialization. The outer list holder declares no Serializable of its own.
     */
    public static class GameVideoMasterModel implements Serializable {
        /**
         * A fixed serialVersionUID keeps serialized entries readable after compatible field
         * changes. Change it only when old serialized forms should be rejected.
         */
        private static final long serialVersionUID = 1L;

        private String item_id;
        private String title;
        private String desc;
        private String published;
        private String video_url;
        private String pic_url;

        public String getItem_id() {
            return item_id;
        }

        public void setItem_id(String item_id) {
            this.item_id = item_id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public String getPublished() {
            return published;
        }

        public void setPublished(String published) {
            this.published = published;
        }

        public String getVideo_url() {
            return video_url;
        }

        public void setVideo_url(String video_url) {
            this.video_url = video_url;
        }

        public String getPic_url() {
            return pic_url;
        }

        public void setPic_url(String pic_url) {
            this.pic_url = pic_url;
        }
    }
}
