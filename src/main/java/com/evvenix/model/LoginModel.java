/*
 * Holds a login result on top of BaseModel: one LoginMasterModel with userid, nickname, token and
 * avatar strings. RegisterModel reuses LoginMasterModel, so both results share this shape.
 */
package com.evvenix.model;

public class LoginModel extends BaseModel {
    private LoginMasterModel data;

    public LoginMasterModel getData() {
        return data;
    }

    public void setData(LoginMasterModel data) {
        this.data = data;
    }

    /**
     * All four values stay null until their setters run. Nothing here validates or trims them,
     * including token.
     */
    public static class LoginMasterModel {
        private String userid;
        private String nickname;
        private String token;
        private String avatar;

        public String getUserid() {
            return userid;
        }

        public void setUserid(String userid) {
            this.userid = userid;
        }

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }
    }
}
