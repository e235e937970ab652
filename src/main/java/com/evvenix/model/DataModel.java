/*
 * Response model whose data is one string instead of a list.
 */
package com.evvenix.model;

public class DataModel extends BaseModel {
    private String data;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
