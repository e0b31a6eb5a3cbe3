/*
 * Looks up classes, fields, methods and constructors by reflection, makes them accessible, and
 * caches each lookup in a static map so repeated calls skip the search. Fields and methods are
 * keyed by buildMemberKey and constructors by buildConstructorKey, and each kind has its own map,
 * so a field and a method with the same name never collide. Checked reflection exceptions are
 * caught and logged: the lookup and invoke methods then return null, and setFieldValue leaves the
 * field unchanged.
 */
package com.torrono.tv.lib.plugin.reflect;

import com.torrono.tv.lib.plugin.log.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ReflectUtils {

    private static final String TAG = ReflectUtils.class.getSimpleName();
    /**
     * Entries are only added, never removed; a field found in a superclass is stored under the
     * superclass's name.
     */
    private static Map<String, Field> fieldCache = new HashMap<String, Field>();
    private static Map<String, Class<?>> classCache = new HashMap<String, Class<?>>();
    private static Map<String, Method> methodCache = new HashMap<String, Method>();
    private static Map<String, Constructor> constructorCache = new HashMap<String, Constructor>();

    /**
     * Class.forName resolves through this class's own loader. Only successful lookups are cached,
     * so a missing class is logged, returns null, and is searched for again on every later call.
     */
    public static Class<?> loadClass(String className) {
        Class<?> clazz = classCache.get(className);
        if (clazz == null) {
            try {
                clazz = Class.forName(className);
                if(clazz != null){
                    classCache.put(className, clazz);
                }
            } catch (ClassNotFoundException e) {
                Logger.logError(TAG, "class not found:" + className);
                e.printStackTrace();
            }
        }
        return clazz;
    }

    /**
     * Searches the given class, then, on NoSuchFieldException, only its direct superclass, so a
     * field declared two levels up yields null. Pass null as object to read a static field.
     */
    public static Object getFieldValue(Class<?> clazz, String fieldName, Object object) {
        Object value = null;
        String key = buildMemberKey(clazz, fieldName);
        Field f = fieldCache.get(key);
        try {
            if (f == null) {
                f = clazz.getDeclaredField(fieldName);
                if (!f.isAccessible()) {
                    f.setAccessible(true);
                }
                if(f != null){
                    fieldCache.put(key, f);
                }
            }
            value = f.get(object);
        } catch (NoSuchFieldException e) {
            if (clazz.getSuperclass() != null) {
                try {
                    // Because this entry is keyed by the superclass name, the next call with the
                    // subclass fails getDeclaredField again before it reaches this entry.
                    key = buildMemberKey(clazz.getSuperclass(), fieldName);
                    f = fieldCache.get(key);
                    if (f == null) {
                        f = clazz.getSuperclass().getDeclaredField(fieldName);
                        if (!f.isAccessible()) {
                            f.setAccessible(true);
                        }
                        if(f != null){
                            fieldCache.put(key, f);
                        }
                    }
                    value = f.get(object);
                } catch (IllegalAccessException e1) {
                    e1.printStackTrace();
                } catch (NoSuchFieldException e1) {
                    e1.printStackTrace();
                }
            }
        } catch (IllegalAccessException e) {
            Logger.logError(TAG, "illegally get filed:" + fieldName);
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Joins the class name, member name and each parameter type name with "#". For example, class
     * a.B, method run, (int, String) gives "a.B#run#int#java.lang.String", and a field passes no
     * types, giving "a.B#count".
     */
    private static String buildMemberKey(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        StringBuilder result = new StringBuilder(clazz.getName());
        result.append("#").append(methodName);
        if(parameterTypes != null && parameterTypes.length > 0){
            for(Class<?> pt : parameterTypes){
                result.append("#").append(pt.getName());
            }
        }
        return result.toString();
    }

    /**
     * Works like buildMemberKey without a member name: a no-argument constructor of a.B is keyed
     * "a.B", and one taking a String is keyed "a.B#java.lang.String".
     */
    private static String buildConstructorKey(Class<?> clazz, Class<?>... parameterTypes) {
        StringBuilder result = new StringBuilder(clazz.getName());
        if(parameterTypes != null && parameterTypes.length > 0){
            for(Class<?> pt : parameterTypes){
                result.append("#").append(pt.getName());
            }
        }
        return result.toString();
    }

    public static Object invokeMethod(Class<?> clazz, String methodName, Object object, Class<?>[] parameterTypes, Object[] arguments) {
        Object result = null;
        try {
            String key = buildMemberKey(clazz, methodName, parameterTypes);
            Method m = methodCache.get(key);
            if (m == null) {
                // getDeclaredMethod finds only methods declared on this exact class, not inherited
                // ones, and needs exact parameter types; null parameterTypes means no parameters,
                // and a null object invokes a static method.
                m = clazz.getDeclaredMethod(methodName, parameterTypes);
                if (!m.isAccessible()) {
                    m.setAccessible(true);
                }
                methodCache.put(key, m);
            }
            // An exception thrown by the target arrives wrapped in InvocationTargetException and
            // ends as a log line and null; a void method also returns null, so null alone does not
            // mean failure.
            result = m.invoke(object, arguments);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            Logger.logError(TAG, "no such method:" + methodName);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            Logger.logError(TAG, "illegally access method:" + methodName);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            Logger.logError(TAG, "invoke method error:" + methodName);
        }
        return result;
    }

    public static Object newInstance(Class<?> clazz, Class<?>[] parameterTypes, Object[] arguments) {
        Object result = null;
        try {
            String key = buildConstructorKey(clazz, parameterTypes);
            Constructor c = constructorCache.get(key);
            if (c == null) {
                c = clazz.getDeclaredConstructor(parameterTypes);
                if (!c.isAccessible()) {
                    c.setAccessible(true);
                }
                constructorCache.put(key, c);
            }
            result = c.newInstance(arguments);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            Logger.logError(TAG, "no such constructor:" + clazz);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            Logger.logError(TAG, "illegally access constructor:" + clazz);
        } catch (InstantiationException e) {
            e.printStackTrace();
            Logger.logError(TAG, "instantiate constructor error:" + clazz);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            Logger.logError(TAG, "invoke target error:" + clazz);
        }
        return result;
    }

    /**
     * Unlike getFieldValue, this retries a missing field on each superclass up the whole chain and
     * logs "no such field" at every level it passes; nothing is set if no class in the chain
     * declares the field.
     */
    public static void setFieldValue(Class<?> clazz, String fieldName, Object object, Object value) {
        try {
            String key = buildMemberKey(clazz, fieldName);
            Field f = fieldCache.get(key);
            if (f == null) {
                f = clazz.getDeclaredField(fieldName);
                if (!f.isAccessible()) {
                    f.setAccessible(true);
                }
                fieldCache.put(key, f);
            }
            f.set(object, value);
        } catch (IllegalAccessException e) {
            Logger.logError(TAG, "illegally set filed:" + fieldName);
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            Logger.logError(TAG, "no such field:" + fieldName);
            e.printStackTrace();
            if (clazz.getSuperclass() != null) {
                setFieldValue(clazz.getSuperclass(), fieldName, object, value);
            }
        }
    }
}
