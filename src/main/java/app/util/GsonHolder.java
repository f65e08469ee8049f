/*
 * Holds one shared Gson instance for callers to reuse.
 */
package app.util;

import com.google.gson.Gson;

public class GsonHolder {
    public  static Gson gson=new Gson();

    public  static Gson getGson(){
        return  gson;
    }
}
