/* Stand-in for the Facebook Android SDK 3.x (a sign-in service is not rebuilt here): see Session. */
package com.facebook.model;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public interface GraphObject {
    void setProperty(String propertyName, Object propertyValue);
    Map<String, Object> asMap();

    final class Factory {
        // An object of the interface that keeps the properties set on it
        public static <T extends GraphObject> T create(Class<T> graphObjectClass) {
            Map<String, Object> properties = new HashMap<>();
            return graphObjectClass.cast(Proxy.newProxyInstance(graphObjectClass.getClassLoader(), new Class<?>[] {graphObjectClass},
                    (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "setProperty": properties.put((String) args[0], args[1]); return null;
                            case "asMap": return properties;
                            // Getters and setters named after properties fail here; the SDK maps
                            // them to properties.
                            default: return method.invoke(properties, args);
                        }
                    }));
        }
    }
}
