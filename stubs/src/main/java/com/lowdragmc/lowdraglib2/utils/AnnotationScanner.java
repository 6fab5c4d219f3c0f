// Stand-in helper for LDLib2's annotation discovery: finds annotated classes and methods on the classpath with ClassGraph.
package com.lowdragmc.lowdraglib2.utils;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ScanResult;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class AnnotationScanner {
    private static ScanResult scan;

    /** One scan of the whole classpath (class, method and annotation info), kept for later look-ups. */
    private static synchronized ScanResult scan() {
        if (scan == null) {
            scan = new ClassGraph().enableClassInfo().enableMethodInfo().enableAnnotationInfo()
                    .ignoreClassVisibility().ignoreMethodVisibility().scan();
        }
        return scan;
    }

    /** Classes carrying the annotation, loaded, sorted by name. */
    public static List<Class<?>> classesWith(Class<? extends Annotation> annotation) {
        var result = new ArrayList<Class<?>>();
        var infos = scan().getClassesWithAnnotation(annotation.getName());
        for (var info : infos) result.add(info.loadClass());
        result.sort(Comparator.comparing(Class::getName));
        return result;
    }

    /** Declared methods (any visibility) carrying the annotation, opened for reflective calls. */
    public static List<Method> methodsWith(Class<? extends Annotation> annotation) {
        var result = new ArrayList<Method>();
        for (var info : scan().getClassesWithMethodAnnotation(annotation.getName())) {
            for (Method method : info.loadClass().getDeclaredMethods()) {
                if (method.isAnnotationPresent(annotation)) {
                    method.setAccessible(true);
                    result.add(method);
                }
            }
        }
        result.sort(Comparator.comparing(Method::toString));
        return result;
    }
}
