/*
 * Code and version strings shared by every response model in this package; both stay null until
 * set.
 */
package com.evvenix.model;

public class BaseModel {
    private String code;
    private String version;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
