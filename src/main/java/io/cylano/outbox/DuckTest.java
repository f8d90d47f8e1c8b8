/*
 * Reads a value of an expected type from a loose object or nested maps, and falls back to a
 * default when the value is absent or of another type.
 */
package io.cylano.outbox;

import java.util.Map;

public class DuckTest {

    // messy down cast hack
    static <T> T get(Class<T> rtn, Object obj, Object def) {
        if (obj != null) {
            try {
                return(rtn.cast(obj));
            } catch(ClassCastException e) {
            }
        }
        try {
            return(rtn.cast(def));
        } catch(ClassCastException e) {
        }
        return(null);
    }

    /**
     * Walks dotted keys through nested maps, e.g. "a.b" on {a={b=x}} gives x; a non-map on the way
     * or a wrong final type yields def, and a def of the wrong type yields null.
     */
    public static <T> T get(Class<T> rtn, Object obj, String path, Object def) {
        String[] chain = path.split("\\.");

        try {
            for (int i = 0; i < chain.length; i++) {
                // HACK: type not necessarily Map
                Map map = Map.class.cast(obj);
                if (map != null)
                    obj = map.get(chain[i]);
            }
            if (obj != null)
                return(rtn.cast(obj));
        } catch(ClassCastException e) {
        }
        try {
            return(rtn.cast(def));
        } catch(ClassCastException e) {
        }
        return(null);
    }
}
