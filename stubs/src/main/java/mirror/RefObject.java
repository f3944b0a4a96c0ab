// Stand-in for the sandbox engine's reflection mirror (the engine is not rebuilt): one field of a
// framework class, read by reflection.
package mirror;

import java.lang.reflect.Field;

public class RefObject<T> {
    private final Field field;

    public RefObject(Class<?> cls, String name) {
        Field f;
        try {
            f = cls.getDeclaredField(name);
            f.setAccessible(true);
        } catch (NoSuchFieldException e) {
            f = null;
        }
        field = f;
    }

    @SuppressWarnings("unchecked")
    public T get(Object receiver) {
        try {
            return field == null ? null : (T) field.get(receiver);
        } catch (IllegalAccessException e) {
            return null;
        }
    }
}
