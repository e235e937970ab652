/*
 * Wraps a list of GameActivityMasterModel entries, each holding type1, name, time, level, award
 * and intro as raw strings. The holder does not extend BaseModel and keeps only the list. getData
 * returns the stored list itself, so changes a caller makes to it show through this model.
 */
package com.evvenix.model;

import java.util.ArrayList;

public class GameActivityModel {
    private ArrayList<GameActivityMasterModel> data;

    public ArrayList<GameActivityMasterModel> getData() {
        return data;
    }

    public void setData(ArrayList<GameActivityMasterModel> data) {
        this.data = data;
    }

    /**
     * A plain bean with one getter and setter per field. time and level stay text, so any ordering
     * or comparison must parse them first.
     */
    public static class GameActivityMasterModel {
        private String type1;

        public String getType1() {
            return type1;
        }

        public void setType1(String type1) {
            this.type1 = type1;
        }

        private String name;

        private String time;

        private String level;

        private String award;

        private String intro;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getLevel() {
            return level;
        }

        public void setLevel(String level) {
            this.level = level;
        }

        public String getAward() {
            return award;
        }

        public void setAward(String award) {
            this.award = award;
        }

        public String getIntro() {
            return intro;
        }

        public void setIntro(String intro) {
            this.intro = intro;
        }
    }
}
