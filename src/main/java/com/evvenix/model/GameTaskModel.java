/*
 * Wraps a list of GameTaskMasterModel entries holding type1, name, npc, place, require and award
 * as strings. It stores one list reference, which is null until setData runs. getData returns that
 * same list rather than a copy.
 */
package com.evvenix.model;

import java.util.ArrayList;

public class GameTaskModel {
    private ArrayList<GameTaskMasterModel> data;

    public ArrayList<GameTaskMasterModel> getData() {
        return data;
    }

    public void setData(ArrayList<GameTaskMasterModel> data) {
        this.data = data;
    }

    /**
     * Fields are declared between accessors, but each getter and setter pair maps to exactly one
     * field of the same name. Renaming either side changes the bean property name.
     */
    public static class GameTaskMasterModel {
        private String type1;

        public String getType1() {
            return type1;
        }

        public void setType1(String type1) {
            this.type1 = type1;
        }

        private String name;

        private String npc;

        private String place;

        private String require;

        private String award;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getNpc() {
            return npc;
        }

        public void setNpc(String npc) {
            this.npc = npc;
        }

        public String getPlace() {
            return place;
        }

        public void setPlace(String place) {
            this.place = place;
        }

        public String getRequire() {
            return require;
        }

        public void setRequire(String require) {
            this.require = require;
        }

        public String getAward() {
            return award;
        }

        public void setAward(String award) {
            this.award = award;
        }
    }
}
