/*
 * Holds one set of counters and per-user flags for an item on top of BaseModel. The counts good,
 * bad and comment are strings, while user_good, user_bad and user_fav are booleans.
 */
package com.evvenix.model;

public class InfoItemUserDegreeModel extends BaseModel {
    private UserDegreeData data;

    public UserDegreeData getData() {
        return data;
    }

    public void setData(UserDegreeData data) {
        this.data = data;
    }

    public static class UserDegreeData {
        private String good;
        private String bad;
        private String comment;
        /**
         * The boolean fields default to false when never set, so an absent flag reads as not
         * chosen. Their getters use the get prefix rather than is, which gives properties named
         * user_good, user_bad and user_fav.
         */
        private boolean user_good;
        private boolean user_bad;
        private boolean user_fav;

        public String getGood() {
            return good;
        }

        public void setGood(String good) {
            this.good = good;
        }

        public String getBad() {
            return bad;
        }

        public void setBad(String bad) {
            this.bad = bad;
        }

        public String getComment() {
            return comment;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        public boolean getUser_good() {
            return user_good;
        }

        public void setUser_good(boolean user_good) {
            this.user_good = user_good;
        }

        public boolean getUser_bad() {
            return user_bad;
        }

        public void setUser_bad(boolean user_bad) {
            this.user_bad = user_bad;
        }

        public boolean getUser_fav() {
            return user_fav;
        }

        public void setUser_fav(boolean user_fav) {
            this.user_fav = user_fav;
        }
    }
}
