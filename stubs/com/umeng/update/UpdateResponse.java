// Stand-in for the Umeng update service's answer: whether a new version is there.
package com.umeng.update;

public class UpdateResponse {
    public boolean hasUpdate;

    public UpdateResponse(boolean hasUpdate) {
        this.hasUpdate = hasUpdate;
    }
}
