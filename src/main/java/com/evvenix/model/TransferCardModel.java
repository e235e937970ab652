package com.evvenix.model;

import java.util.ArrayList;

public class TransferCardModel {
    private ArrayList<TransferCardMasterModel> data;

    public ArrayList<TransferCardMasterModel> getData() {
        return data;
    }

    public void setData(ArrayList<TransferCardMasterModel> data) {
        this.data = data;
    }

    public static class TransferCardMasterModel {
        private String id;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }
}
