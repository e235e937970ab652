/*
 * A BaseModel subtype whose data is a LoginModel.LoginMasterModel, so a register result has the
 * login shape.
 */
package com.evvenix.model;

public class RegisterModel extends BaseModel {
    private LoginModel.LoginMasterModel data;

    public LoginModel.LoginMasterModel getData() {
        return data;
    }

    public void setData(LoginModel.LoginMasterModel data) {
        this.data = data;
    }
}
