package app.util2;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class ObjectUtils {

    /**
     * Maps the name of each public instance field of the object to its value.
     */
    public static Map<String, Object> toMap(Object object) {
        Map<String, Object> map = new HashMap<>();
        // getFields also returns inherited public fields. When a class and its superclass both
        // declare a name, only one value is kept.
        for (Field field : object.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                map.put(field.getName(), field.get(object));
            } catch (IllegalAccessException e) {
                // public fields are always readable
            }
        }
        return map;
    }
}
