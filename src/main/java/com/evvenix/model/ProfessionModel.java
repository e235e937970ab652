/*
 * Wraps a list of ProfessionMasterModel records, each with id, name, place, boss, space,
 * point_recom, feature, desc and pic as strings. The holder does not extend BaseModel and only
 * stores and returns the list reference. ProfessionSkillModel entries carry a class_id field, but
 * nothing here links the two types.
 */
package com.evvenix.model;

import java.util.ArrayList;

public class ProfessionModel {
    private ArrayList<ProfessionMasterModel> data;

    public ArrayList<ProfessionMasterModel> getData() {
        return data;
    }

    public void setData(ArrayList<ProfessionMasterModel> data) {
        this.data = data;
    }

    /**
     * Nine independent string fields, each with one getter and one setter. None is derived from
     * another, so setting id leaves every other value unchanged.
     */
    public static class ProfessionMasterModel {
        private String id;
        private String name;
        private String place;
        private String boss;
        private String space;
        /**
         * The underscore is kept in getPoint_recom and setPoint_recom, so the property name is
         * point_recom.
         */
        private String point_recom;
        private String feature;
        private String desc;
        private String pic;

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

        public String getPlace() {
            return place;
        }

        public void setPlace(String place) {
            this.place = place;
        }

        public String getBoss() {
            return boss;
        }

        public void setBoss(String boss) {
            this.boss = boss;
        }

        public String getSpace() {
            return space;
        }

        public void setSpace(String space) {
            this.space = space;
        }

        public String getPoint_recom() {
            return point_recom;
        }

        public void setPoint_recom(String point_recom) {
            this.point_recom = point_recom;
        }

        public String getFeature() {
            return feature;
        }

        public void setFeature(String feature) {
            this.feature = feature;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public String getPic() {
            return pic;
        }

        public void setPic(String pic) {
            this.pic = pic;
        }
    }
}
