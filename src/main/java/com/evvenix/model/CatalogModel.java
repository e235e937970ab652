/*
 * Data holder for a flat list of entries with an id and a name, plus the code and version from
 * BaseModel.
 */
package com.evvenix.model;

import java.util.ArrayList;

public class CatalogModel extends BaseModel {
    /**
     * null until set.
     */
    private ArrayList<CatalogMasterModel> data;

    public ArrayList<CatalogMasterModel> getData() {
        return data;
    }

    public void setData(ArrayList<CatalogMasterModel> data) {
        this.data = data;
    }

    public static class CatalogMasterModel {
        private String id;
        private String name;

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
    }
}
