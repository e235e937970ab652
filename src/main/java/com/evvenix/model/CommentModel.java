package com.evvenix.model;

import java.util.List;

public class CommentModel extends BaseModel {
    private List<CommentMasterModel> data;

    public List<CommentMasterModel> getData() {
        return data;
    }

    public void setData(List<CommentMasterModel> data) {
        this.data = data;
    }

    public static class CommentMasterModel {
        private String nickname;
        private String avatar;
        private String content;
        private String created;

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
    }
}
