/*
 * Holds a single detail record, not a list, on top of BaseModel: title, desc, pic_url and
 * video_url as strings. The data field stays null until setData is called, so callers reading
 * getData must handle null.
 */
package com.evvenix.model;

public class InfoDetailModel extends BaseModel {
    private InfoDetailMasterModel data;

    public InfoDetailMasterModel getData() {
        return data;
    }

    public void setData(InfoDetailMasterModel data) {
        this.data = data;
    }

    /**
     * Accessor names keep the underscores of their fields, as in getPic_url and getVideo_url, so
     * the bean property names match the field names exactly.
     */
    public static class InfoDetailMasterModel {
        private String title;
        private String desc;
        private String pic_url;
        private String video_url;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public String getPic_url() {
            return pic_url;
        }

        public void setPic_url(String pic_url) {
            this.pic_url = pic_url;
        }

        public String getVideo_url() {
            return video_url;
        }

        public void setVideo_url(String video_url) {
            this.video_url = video_url;
        }
    }
}
