/* Stand-in for the host platform: calls a micro service of an application. The service is found
 * through the application's service factory, kd.<cloud>.<app>.servicehelper.ServiceFactory (this
 * project's own for mpscmm/msplan; another application's factory is a stand-in in stubs/), and the
 * method is called by reflection. */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... args) {
        return invoke("kd." + cloudId + "." + appId + ".servicehelper.ServiceFactory", serviceName, methodName, args);
    }

    /** The first argument names the service factory's package (or class); a bare cloud id works as above. */
    public static Object invokeService(String factory, String appId, String serviceName, String methodName,
                                       Object... args) {
        String factoryClass = factory.endsWith("ServiceFactory") ? factory
            : factory.contains(".") ? factory + ".ServiceFactory" : "kd." + factory + "." + appId + ".servicehelper.ServiceFactory";
        return invoke(factoryClass, serviceName, methodName, args);
    }

    private static Object invoke(String factoryClass, String serviceName, String methodName, Object[] args) {
        Object[] params = args == null ? new Object[0] : args;
        Object service;
        try {
            service = Class.forName(factoryClass).getMethod("getService", String.class).invoke(null, serviceName);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
            throw new IllegalStateException(String.format("服务工厂 %s 不存在。", factoryClass), e);
        } catch (InvocationTargetException e) {
            throw unwrap(e);
        }
        Method target = null;
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == params.length && accepts(m, params)) {
                target = m;
                break;
            }
        }
        if (target == null) {
            throw new IllegalStateException(String.format("服务 %s 没有方法 %s。", serviceName, methodName));
        }
        try {
            return target.invoke(service, params);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw unwrap(e);
        }
    }

    private static boolean accepts(Method m, Object[] params) {
        Class<?>[] types = m.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            if (params[i] != null && !wrap(types[i]).isInstance(params[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        return c == int.class ? Integer.class : c == long.class ? Long.class : c == boolean.class ? Boolean.class
            : c == double.class ? Double.class : c == float.class ? Float.class : c == short.class ? Short.class
            : c == byte.class ? Byte.class : Character.class;
    }

    private static RuntimeException unwrap(InvocationTargetException e) {
        Throwable t = e.getTargetException();
        return t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
    }
}
