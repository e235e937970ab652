/*
 * Wraps a list of TransferCardMasterModel entries with id, name, level and effect as strings. The
 * holder does not extend BaseModel and keeps a single list reference, which getData returns
 * uncopied.
 */
package com.evvenix.model;

import java.util.ArrayList;

public class TransferCardModel {
    private ArrayList<TransferCardMasterModel> data;

    public ArrayList<TransferCardMasterModel> getData() {
        return data;
    }

    public void setData(ArrayList<TransferCardMasterModel> data) {
        this.data = data;
    }

    public static class TransferCardMasterModel {
        private String id;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        private String name;

        /**
         * level is text, so numeric ordering needs parsing. Compared as strings, "10" sorts before
         * "9".
         */
        private String level;

        private String effect;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getLevel() {
            return level;
        }

        public void setLevel(String level) {
            this.level = level;
        }

        public String getEffect() {
            return effect;
        }

        public void setEffect(String effect) {
            this.effect = effect;
        }
    }
}
