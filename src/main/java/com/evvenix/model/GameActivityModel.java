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

    public static class GameActivityMasterModel {
        private String type1;

        public String getType1() {
            return type1;
        }

        public void setType1(String type1) {
            this.type1 = type1;
        }
    }
}
