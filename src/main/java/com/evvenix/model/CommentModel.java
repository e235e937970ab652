/*
 * Data holder for a list of comments, each with nickname, avatar, content, created and title
 * strings, next to the code and version from BaseModel.
 */
package com.evvenix.model;

import java.util.ArrayList;

public class CommentModel extends BaseModel {
    private ArrayList<CommentMasterModel> data;

    public ArrayList<CommentMasterModel> getData() {
        return data;
    }

    public void setData(ArrayList<CommentMasterModel> data) {
        this.data = data;
    }

    public static class CommentMasterModel {
        private String nickname;
        private String avatar;
        private String content;
        /**
         * Kept as text; nothing here parses it.
         */
        private String created;
        private String title;

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getCreated() {
            return created;
        }

        public void setCreated(String created) {
            this.created = created;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
