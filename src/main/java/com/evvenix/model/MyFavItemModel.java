/*
 * Holds a list of InfoItemModel.InfoItemMasterModel entries on top of BaseModel, sharing the item
 * shape used by InfoItemModel.
 */
package com.evvenix.model;

import java.util.ArrayList;

public class MyFavItemModel extends BaseModel {
    private ArrayList<InfoItemModel.InfoItemMasterModel> data;

    public ArrayList<InfoItemModel.InfoItemMasterModel> getData() {
        return data;
    }

    public void setData(ArrayList<InfoItemModel.InfoItemMasterModel> data) {
        this.data = data;
    }
}
