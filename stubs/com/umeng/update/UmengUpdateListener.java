// Stand-in for the Umeng update service's listener.
package com.umeng.update;

public interface UmengUpdateListener {
    void onUpdateReturned(int status, UpdateResponse updateResponse);
}
