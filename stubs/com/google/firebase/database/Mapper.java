// Part of the replacement for Firebase Realtime Database, which the registry does not serve:
// converts app objects to tree values and back by the Firebase bean rules (public getX/isX/setX
// and public fields; leading capitals of the name lower-cased; lists stored keyed 0..n).
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Converts between app objects and the tree values FirebaseDatabase stores. toTree turns maps,
 * collections and beans into key-sorted TreeMaps, dropping null entries and turning empty maps
 * into null. toRaw turns such a node into a Map, or into a List when its keys are mostly 0..n.
 * convert rebuilds a typed object from that raw form, using a no-argument constructor and then
 * setters or fields. Reflected properties are cached per class, in one cache for getters and
 * another for setters.
 */
final class Mapper {
    private static final Map<Class<?>, Map<String, Member>> GETTERS = new ConcurrentHashMap<>(), SETTERS = new ConcurrentHashMap<>();

    private Mapper() {
    }

    /** An app value as a tree value: null, String, Boolean, Long, Double or a TreeMap. */
    static Object toTree(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean) return o;
        if (o instanceof Double || o instanceof Float) return ((Number) o).doubleValue();
        if (o instanceof Number) return ((Number) o).longValue();
        if (o instanceof Enum) return ((Enum<?>) o).name();
        TreeMap<String, Object> m = new TreeMap<>(FirebaseDatabase.KEYS);
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) put(m, (String) e.getKey(), toTree(e.getValue()));
        } else if (o instanceof Collection) {
            int i = 0;
            for (Object item : (Collection<?>) o) put(m, String.valueOf(i++), toTree(item));
        } else {
            try {
                for (Map.Entry<String, Member> p : properties(o.getClass(), false).entrySet()) {
                    Member g = p.getValue();
                    put(m, p.getKey(), toTree(g instanceof Method ? ((Method) g).invoke(o) : ((Field) g).get(o)));
                }
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Can't serialize " + o.getClass().getName() + ": " + e);
            }
        }
        return m.isEmpty() ? null : m;
    }

    private static void put(Map<String, Object> m, String key, Object value) {
        if (value != null) m.put(key, value);
    }

    /** A tree value as Firebase hands it out: Map, or List when the keys are 0..n (with holes). */
    static Object toRaw(Object node) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> m = (Map<?, ?>) node;
        int max = -1;
        for (Object key : m.keySet()) {
            Integer i = FirebaseDatabase.index((String) key);
            max = i == null || i < 0 || max == Integer.MAX_VALUE ? Integer.MAX_VALUE : Math.max(max, i);
        }
        if (max < 2 * m.size()) {
            List<Object> list = new ArrayList<>(Collections.nCopies(max + 1, null));
            for (Map.Entry<?, ?> e : m.entrySet()) list.set(Integer.parseInt((String) e.getKey()), toRaw(e.getValue()));
            return list;
        }
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> e : m.entrySet()) map.put((String) e.getKey(), toRaw(e.getValue()));
        return map;
    }

    /** A raw value (see toRaw) as an instance of type. */
    static Object convert(Object v, Type type) {
        Class<?> c = rawClass(type);
        if (v == null || c == Object.class) return v;
        if (c == int.class || c == Integer.class) return ((Number) v).intValue();
        if (c == long.class || c == Long.class) return ((Number) v).longValue();
        if (c == double.class || c == Double.class) return ((Number) v).doubleValue();
        if (c == float.class || c == Float.class) return ((Number) v).floatValue();
        if (c == boolean.class || c == Boolean.class) return (Boolean) v;
        if (c == String.class) return (String) v;
        if (c.isEnum()) return enumValue(c, (String) v);
        if (c.isAssignableFrom(ArrayList.class)) {
            if (!(v instanceof List)) throw new DatabaseException("Expected a List, but got " + v.getClass().getName());
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) v) list.add(convert(item, typeArgument(type, 0)));
            return list;
        }
        if (!(v instanceof Map)) throw new DatabaseException("Can't convert " + v.getClass().getName() + " to " + c.getName());
        if (c.isAssignableFrom(HashMap.class)) {
            Map<String, Object> m = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put((String) e.getKey(), convert(e.getValue(), typeArgument(type, 1)));
            return m;
        }
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object o = constructor.newInstance();
            Map<String, Member> setters = properties(c, true);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                // A key with no matching setter or field is skipped silently here, whereas the
                // Firebase SDK logs a warning for it.
                Member s = setters.get(e.getKey());
                if (s instanceof Method) ((Method) s).invoke(o, convert(e.getValue(), ((Method) s).getGenericParameterTypes()[0]));
                else if (s != null) ((Field) s).set(o, convert(e.getValue(), ((Field) s).getGenericType()));
            }
            return o;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Can't deserialize " + c.getName() + ": " + e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class c, String name) {
        return Enum.valueOf(c, name);
    }

    private static Class<?> rawClass(Type t) {
        if (t instanceof Class) return (Class<?>) t;
        if (t instanceof ParameterizedType) return rawClass(((ParameterizedType) t).getRawType());
        if (t instanceof WildcardType) return rawClass(((WildcardType) t).getUpperBounds()[0]);
        return Object.class;
    }

    private static Type typeArgument(Type t, int i) {
        return t instanceof ParameterizedType ? ((ParameterizedType) t).getActualTypeArguments()[i] : Object.class;
    }

    /** Property name to public getter (setter when set) or public field; interface defaults don't count. */
    private static Map<String, Member> properties(Class<?> c, boolean set) {
        Map<Class<?>, Map<String, Member>> cache = set ? SETTERS : GETTERS;
        Map<String, Member> found = cache.get(c);
        if (found != null) return found;
        found = new HashMap<>();
        // No annotation is read here, unlike the Firebase SDK, which honours @Exclude and
        // @PropertyName on these members.
        for (Field f : c.getFields())
            if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !(set && Modifier.isFinal(f.getModifiers()))) found.put(f.getName(), f);
        for (Method m : c.getMethods()) {
            String n = m.getName(), prefix = set ? "set" : n.startsWith("is") ? "is" : "get";
            if (n.length() > prefix.length() && n.startsWith(prefix) && !Modifier.isStatic(m.getModifiers()) && !m.isBridge()
                    && m.getDeclaringClass() != Object.class
                    && !m.getDeclaringClass().isInterface() && m.getParameterTypes().length == (set ? 1 : 0) && (set || m.getReturnType() != void.class)) {
                char[] name = n.substring(prefix.length()).toCharArray();
                for (int i = 0; i < name.length && Character.isUpperCase(name[i]); i++) name[i] = Character.toLowerCase(name[i]);
                found.put(new String(name), m);
            }
        }
        cache.put(c, found);
        return found;
    }
}
