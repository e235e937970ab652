/*
 * Data holder for an ad list response. It adds a list of AdMasterModel entries to the code and
 * version from BaseModel. Each entry has an id, a picture URL, a goto_target string and a
 * ParamModel of parameters. Every class is plain getters and setters with no checks.
 */
package com.evvenix.model;

import java.util.ArrayList;

public class AdModel extends BaseModel {
    /**
     * null until set; the getter returns the same list it holds.
     */
    private ArrayList<AdMasterModel> data;

    public ArrayList<AdMasterModel> getData() {
        return data;
    }

    public void setData(ArrayList<AdMasterModel> data) {
        this.data = data;
    }

    /**
     * One ad; goto_target and goto_param are stored as given and never read inside this class.
     */
    public static class AdMasterModel {
        private String id;
        private String goto_target;
        private String pic_ad_url;
        /**
         * Nested parameters for goto_target, null until set.
         */
        private ParamModel goto_param;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getGoto_target() {
            return goto_target;
        }

        public void setGoto_target(String goto_target) {
            this.goto_target = goto_target;
        }

        public String getPic_ad_url() {
            return pic_ad_url;
        }

        public void setPic_ad_url(String pic_ad_url) {
            this.pic_ad_url = pic_ad_url;
        }

        public ParamModel getGoto_param() {
            return goto_param;
        }

        public void setGoto_param(ParamModel goto_param) {
            this.goto_param = goto_param;
        }
    }

    /**
     * Optional id strings passed along with an ad's target; any of them may stay null.
     */
    public static class ParamModel {
        private String itemid;
        private String cattype;
        private String catwordid;
        private String catid;
        private String roleid;

        public String getItemid() {
            return itemid;
        }

        public void setItemid(String itemid) {
            this.itemid = itemid;
        }

        public String getCattype() {
            return cattype;
        }

        public void setCattype(String cattype) {
            this.cattype = cattype;
        }

        public String getCatwordid() {
            return catwordid;
        }

        public void setCatwordid(String catwordid) {
            this.catwordid = catwordid;
        }

        public String getCatid() {
            return catid;
        }

        public void setCatid(String catid) {
            this.catid = catid;
        }

        public String getRoleid() {
            return roleid;
        }

        public void setRoleid(String roleid) {
            this.roleid = roleid;
        }
    }
}
