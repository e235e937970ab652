/*
 * Data holder for a two-level list: each master entry has an id, a name and a list of children,
 * and each child has an id, a name, a description and a picture URL. The response's code and
 * version come from BaseModel.
 */
package com.evvenix.model;

import java.util.ArrayList;

public class CataAndFilterModel extends BaseModel {
    private ArrayList<CataAndFilterMasterModel> data;

    public ArrayList<CataAndFilterMasterModel> getData() {
        return data;
    }

    public void setData(ArrayList<CataAndFilterMasterModel> data) {
        this.data = data;
    }

    public static class CataAndFilterMasterModel {
        private String id;
        private String name;
        /**
         * May be null when no children were set; the getter returns the held list itself.
         */
        private ArrayList<CataAndFilterSlaveModel> children;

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

        public ArrayList<CataAndFilterSlaveModel> getChildren() {
            return children;
        }

        public void setChildren(ArrayList<CataAndFilterSlaveModel> children) {
            this.children = children;
        }
    }

    /**
     * Leaf entry of a master entry; pic_url is kept as a plain string.
     */
    public static class CataAndFilterSlaveModel {
        private String id;
        private String name;
        private String desc;
        private String pic_url;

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

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public String getPic_url() {
            return pic_url;
        }

        public void setPic_url(String pic_url) {
            this.pic_url = pic_url;
        }
    }
}
