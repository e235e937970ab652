// Stand-in for the Umeng update service's listener.
package com.umeng.update;

public interface c {
    void a(int status, UpdateResponse updateResponse);
}
