package com.talvavan.dubbo.router.util;

import com.alibaba.dubbo.common.utils.ReflectUtils;
import com.alibaba.dubbo.common.utils.StringUtils;
import com.alibaba.dubbo.config.annotation.Reference;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public final class RouterUtils {

    private RouterUtils() {
    }

    /**
     * The service key group/interfaceName:version.
     */
    public static String generateReferenceBeanCacheKey(String group, String interfaceName, String version) {
        // Group G, interface a.B and version V give G/a.B:V.
        return group + "/" + interfaceName + ":" + version;
    }

    /**
     * The key of a @Reference field: its own group and version where set, else the defaults.
     */
    public static String generateReferenceBeanCacheKey(Reference reference, Class interfaceClass, String group, String version) {
        // An empty group or version on the annotation counts as unset, so @Reference(group = "g2")
        // keeps the default version.
        return generateReferenceBeanCacheKey(StringUtils.isEmpty(reference.group()) ? group : reference.group(),
                interfaceClass.getName(), StringUtils.isEmpty(reference.version()) ? version : reference.version());
    }

    /**
     * The parameter types' names as Dubbo's generic invocation gives them.
     */
    public static String[] getParameterTypes(Class[] types) {
        String[] names = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            // Primitives keep their keyword, as "int"; classes give the full name, as
            // "java.lang.String".
            names[i] = ReflectUtils.getName(types[i]);
        }
        return names;
    }

    /**
     * Makes the no-arg constructor of each type argument of a parameterized type accessible, nested
     * arguments too, so PojoUtils can create the elements. Never throws.
     */
    public static void setGenericReturnTypeAccessible(Type genericReturnType) {
        // A raw type or plain class has no type arguments to open.
        if (!(genericReturnType instanceof ParameterizedType)) {
            return;
        }
        for (Type argument : ((ParameterizedType) genericReturnType).getActualTypeArguments()) {
            // For List<List<Item>> the inner List recurses to reach Item; a wildcard or type
            // variable recurses and stops at once.
            if (argument instanceof Class) {
                try {
                    ((Class<?>) argument).getDeclaredConstructor().setAccessible(true);
                } catch (NoSuchMethodException | RuntimeException e) {
                    // no usable no-arg constructor: PojoUtils falls back to the others
                }
            } else {
                setGenericReturnTypeAccessible(argument);
            }
        }
    }
}
