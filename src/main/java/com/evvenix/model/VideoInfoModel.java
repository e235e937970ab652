/*
 * Holds one VideoInfoMasterModel on top of BaseModel, giving three stream URLs as strings: sd_url,
 * hd_url and shd_url.
 */
package com.evvenix.model;

public class VideoInfoModel extends BaseModel {
    private VideoInfoMasterModel data;

    public VideoInfoMasterModel getData() {
        return data;
    }

    public void setData(VideoInfoMasterModel data) {
        this.data = data;
    }

    /**
     * Each URL is stored separately and any of them may be null. Nothing here picks one or falls
     * back to another.
     */
    public static class VideoInfoMasterModel {
        private String sd_url;
        private String hd_url;
        private String shd_url;

        public String getSd_url() {
            return sd_url;
        }

        public void setSd_url(String sd_url) {
            this.sd_url = sd_url;
        }

        public String getHd_url() {
            return hd_url;
        }

        public void setHd_url(String hd_url) {
            this.hd_url = hd_url;
        }

        public String getShd_url() {
            return shd_url;
        }

        public void setShd_url(String shd_url) {
            this.shd_url = shd_url;
        }
    }
}
