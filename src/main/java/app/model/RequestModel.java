/*
 * Request payload holding a tag; toMap passes the whole object to ObjectUtils.toMap and returns
 * the map that call builds.
 */
package app.model;

import app.util2.ObjectUtils;

import java.util.Map;

public class RequestModel {

    public String request_tag;

    public RequestModel(String tag) {
        this.request_tag = tag;
    }

    public Map<String,Object> toMap(){
        return ObjectUtils.toMap(this);
    }
}
