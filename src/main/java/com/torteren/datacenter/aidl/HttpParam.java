/*
 * One form field; NetworkCenterProxy URL-encodes name and value, sending a null value as empty.
 */
package com.torteren.datacenter.aidl;

/**
 * 表单参数 (name=value)
 */
public class HttpParam {
    public String name;
    public String value;

    public HttpParam(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
