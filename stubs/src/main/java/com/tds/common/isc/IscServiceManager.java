// Stand-in for the common library's inter-component calls (com.tds.common.isc): components register a class named
// IscXxxService and are called as service "Xxx", by method name, through reflection.
package com.tds.common.isc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IscServiceManager {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    public static void register(Class<?> serviceClass) {
        String name = serviceClass.getSimpleName().replaceFirst("^Isc", "").replaceFirst("Service$", "");
        try {
            SERVICES.put(name, serviceClass.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IscException("cannot create service " + name, e);
        }
    }

    public static Service service(String name) {
        Object instance = SERVICES.get(name);
        if (instance == null) {
            throw new IscException("service not registered: " + name, null);
        }
        return new Service(instance);
    }

    public static class Service {
        private final Object instance;

        Service(Object instance) {
            this.instance = instance;
        }

        public ServiceMethod method(String name) {
            for (Method m : instance.getClass().getMethods()) {
                if (m.getName().equals(name)) {
                    return new ServiceMethod(instance, m);
                }
            }
            throw new IscException("method not found: " + name, null);
        }
    }

    public static class ServiceMethod {
        private final Object instance;
        private final Method method;

        ServiceMethod(Object instance, Method method) {
            this.instance = instance;
            this.method = method;
        }

        public Object call(Object... args) {
            try {
                return method.invoke(instance, args);
            } catch (InvocationTargetException e) {
                throw new IscException(method.getName() + " failed", e.getCause());
            } catch (IllegalAccessException | IllegalArgumentException e) {
                throw new IscException(method.getName() + " failed", e);
            }
        }
    }
}
