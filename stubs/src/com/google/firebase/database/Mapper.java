// Part of the stand-in for the Firebase Realtime Database (not served by the registry): turns Java values
// into tree nodes and back, the way the library's class mapper does. Nodes are String, Boolean, Long, Double
// or a TreeMap of children in Firebase key order; lists are stored as children "0", "1", ...
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class Mapper {

    // Keys that are 32-bit integers come first in numeric order, then the others as strings.
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = intKey(a);
            Integer ib = intKey(b);
            if (ia != null && ib != null)
                return ia.compareTo(ib);
            if (ia != null)
                return -1;
            if (ib != null)
                return 1;
            return a.compareTo(b);
        }
    };

    private Mapper() {
    }

    static TreeMap<String, Object> newMap() {
        return new TreeMap<>(KEY_ORDER);
    }

    static Integer intKey(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})") || key.equals("-0"))
            return null;
        long value = Long.parseLong(key);
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? (int) value : null;
    }

    static Object copy(Object node) {
        if (!(node instanceof TreeMap))
            return node;
        TreeMap<String, Object> copy = newMap();
        for (Map.Entry<String, Object> entry : ((TreeMap<String, Object>) node).entrySet())
            copy.put(entry.getKey(), copy(entry.getValue()));
        return copy;
    }

    // ---------- Java value -> node ----------

    static Object toNode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean)
            return value;
        if (value instanceof Double || value instanceof Float)
            return ((Number) value).doubleValue();
        if (value instanceof Number)
            return ((Number) value).longValue();
        if (value instanceof Enum)
            return ((Enum<?>) value).name();

        // An array also reaches the model branch below, finds no getters or fields and so yields
        // null. The library throws instead, because it does not serialize arrays.
        TreeMap<String, Object> node = newMap();
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            // A ServerValue.TIMESTAMP placeholder takes the device clock at write time. The
            // library sends the placeholder, and the server fills in its own time.
            if (map.size() == 1 && "timestamp".equals(map.get(".sv")))
                return System.currentTimeMillis();
            for (Map.Entry<?, ?> entry : map.entrySet())
                putChild(node, String.valueOf(entry.getKey()), toNode(entry.getValue()));
        } else if (value instanceof Collection) {
            int i = 0;
            for (Object item : (Collection<?>) value)
                putChild(node, String.valueOf(i++), toNode(item));
        } else {
            // A model object: its public getters (getX / isX) and public fields.
            for (Method method : value.getClass().getMethods()) {
                if (isGetter(method))
                    putChild(node, propertyName(method.getName()), toNode(invoke(method, value)));
            }
            for (Field field : value.getClass().getFields()) {
                if (isProperty(field))
                    putChild(node, field.getName(), toNode(get(field, value)));
            }
        }
        return node.isEmpty() ? null : node;
    }

    private static void putChild(TreeMap<String, Object> node, String key, Object child) {
        if (child != null)
            node.put(key, child);
    }

    private static boolean isGetter(Method method) {
        String name = method.getName();
        return (name.startsWith("get") || name.startsWith("is"))
                && method.getDeclaringClass() != Object.class
                && !Modifier.isStatic(method.getModifiers())
                && method.getReturnType() != Void.TYPE
                && method.getParameterTypes().length == 0
                && !method.isBridge()
                && !method.isAnnotationPresent(Exclude.class);
    }

    private static boolean isSetter(Method method) {
        return method.getName().startsWith("set")
                && !Modifier.isStatic(method.getModifiers())
                && method.getReturnType() == Void.TYPE
                && method.getParameterTypes().length == 1
                && !method.isBridge()
                && !method.isAnnotationPresent(Exclude.class);
    }

    private static boolean isProperty(Field field) {
        int modifiers = field.getModifiers();
        return !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)
                && !field.isAnnotationPresent(Exclude.class);
    }

    // getIsUploaded -> isUploaded, isForm -> form, getURL -> url
    private static String propertyName(String methodName) {
        String prefix = methodName.startsWith("get") || methodName.startsWith("set") ? methodName.substring(0, 3) : "is";
        char[] chars = methodName.substring(prefix.length()).toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++)
            chars[i] = Character.toLowerCase(chars[i]);
        return new String(chars);
    }

    // ---------- node -> Java value ----------

    // Maps become HashMaps, and maps whose keys are mostly the indexes 0..n become ArrayLists, as in Firebase.
    static Object plain(Object node) {
        if (!(node instanceof TreeMap))
            return node;
        return isArrayLike((TreeMap<String, Object>) node) ? toList(node, Object.class) : toMap(node, Object.class);
    }

    private static boolean isArrayLike(TreeMap<String, Object> map) {
        int max = -1;
        for (String key : map.keySet()) {
            Integer index = key.length() > 1 && key.charAt(0) == '0' ? null : intKey(key);
            if (index == null || index < 0)
                return false;
            max = Math.max(max, index);
        }
        return max < 2 * map.size();
    }

    static Object convert(Object node, Type type) {
        if (node == null)
            return null;
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterized = (ParameterizedType) type;
            Class<?> raw = (Class<?>) parameterized.getRawType();
            Type[] args = parameterized.getActualTypeArguments();
            if (Collection.class.isAssignableFrom(raw))
                return toList(node, args[0]);
            if (Map.class.isAssignableFrom(raw))
                return toMap(node, args[1]);
            type = raw;
        }
        if (!(type instanceof Class) || type == Object.class)
            return plain(node);

        Class<?> cls = (Class<?>) type;
        if (cls == String.class) {
            if (!(node instanceof String))
                throw mismatch(node, cls);
            return node;
        }
        if (cls == Boolean.class || cls == boolean.class) {
            if (!(node instanceof Boolean))
                throw mismatch(node, cls);
            return node;
        }
        if (cls.isPrimitive() || Number.class.isAssignableFrom(cls)) {
            if (!(node instanceof Number))
                throw mismatch(node, cls);
            Number number = (Number) node;
            // intValue silently narrows a long or double. The library throws when the value lies
            // outside the 32-bit integer range.
            if (cls == Integer.class || cls == int.class)
                return number.intValue();
            if (cls == Long.class || cls == long.class)
                return number.longValue();
            if (cls == Float.class || cls == float.class)
                return number.floatValue();
            if (cls == Short.class || cls == short.class)
                return number.shortValue();
            return number.doubleValue();
        }
        if (cls.isEnum()) {
            if (!(node instanceof String))
                throw mismatch(node, cls);
            return enumValue(cls, (String) node);
        }
        if (Collection.class.isAssignableFrom(cls))
            return toList(node, Object.class);
        if (Map.class.isAssignableFrom(cls))
            return toMap(node, Object.class);
        if (!(node instanceof TreeMap))
            throw mismatch(node, cls);
        return toBean((TreeMap<String, Object>) node, cls);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> cls, String name) {
        return Enum.valueOf((Class<Enum>) cls, name);
    }

    private static ArrayList<Object> toList(Object node, Type itemType) {
        if (!(node instanceof TreeMap) || !isArrayLike((TreeMap<String, Object>) node))
            throw new IllegalArgumentException("Expected a List while deserializing, but got " + node.getClass());
        ArrayList<Object> list = new ArrayList<>();
        for (Map.Entry<String, Object> entry : ((TreeMap<String, Object>) node).entrySet()) {
            while (list.size() < Integer.parseInt(entry.getKey()))
                list.add(null);
            list.add(convert(entry.getValue(), itemType));
        }
        return list;
    }

    private static HashMap<String, Object> toMap(Object node, Type valueType) {
        if (!(node instanceof TreeMap))
            throw new IllegalArgumentException("Expected a Map while deserializing, but got " + node.getClass());
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> entry : ((TreeMap<String, Object>) node).entrySet())
            map.put(entry.getKey(), convert(entry.getValue(), valueType));
        return map;
    }

    private static IllegalArgumentException mismatch(Object node, Class<?> cls) {
        return new IllegalArgumentException("Failed to convert value of type " + node.getClass().getName()
                + " to " + cls.getName());
    }

    // The properties are those of the public getters, public fields and setters; each is filled through its
    // setter, else through the field of that name. Keys without a property are skipped.
    private static Object toBean(TreeMap<String, Object> node, Class<?> cls) {
        Set<String> properties = new HashSet<>();
        for (Method method : cls.getMethods()) {
            if (isGetter(method))
                properties.add(propertyName(method.getName()));
        }
        for (Field field : cls.getFields()) {
            if (isProperty(field))
                properties.add(field.getName());
        }
        HashMap<String, Method> setters = new HashMap<>();
        HashMap<String, Field> fields = new HashMap<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (isSetter(method) && !setters.containsKey(propertyName(method.getName()))) {
                    setters.put(propertyName(method.getName()), method);
                    properties.add(propertyName(method.getName()));
                }
            }
            for (Field field : c.getDeclaredFields()) {
                if (isProperty(field) && !fields.containsKey(field.getName()))
                    fields.put(field.getName(), field);
            }
        }
        try {
            Constructor<?> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Map.Entry<String, Object> entry : node.entrySet()) {
                String key = entry.getKey();
                if (!properties.contains(key))
                    continue;
                Method setter = setters.get(key);
                Field field = fields.get(key);
                if (setter != null) {
                    setter.setAccessible(true);
                    setter.invoke(bean, convert(entry.getValue(), setter.getGenericParameterTypes()[0]));
                } else if (field != null) {
                    field.setAccessible(true);
                    field.set(bean, convert(entry.getValue(), field.getGenericType()));
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not deserialize object of class " + cls.getName(), e);
        }
    }

    private static Object invoke(Method method, Object target) {
        try {
            method.setAccessible(true);
            return method.invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not serialize " + method, e);
        }
    }

    private static Object get(Field field, Object target) {
        try {
            field.setAccessible(true);
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Could not serialize " + field, e);
        }
    }
}
