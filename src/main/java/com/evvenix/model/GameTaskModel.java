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

    public static class GameTaskMasterModel {
        private String type1;

        public String getType1() {
            return type1;
        }

        public void setType1(String type1) {
            this.type1 = type1;
        }
    }
}
