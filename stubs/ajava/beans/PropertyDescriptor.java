// Replacement for a-javabeans8's PropertyDescriptor (the served jar needs JDK-internal com.sun.beans
// classes): finds a bean property's public getter (is/get) and setter by name.
package ajava.beans;

import java.lang.reflect.Method;

public class PropertyDescriptor {
    private final Method readMethod;
    private final Method writeMethod;

    public PropertyDescriptor(String propertyName, Class<?> beanClass) throws IntrospectionException {
        if (propertyName == null || propertyName.isEmpty())
            throw new IntrospectionException("bad property name");
        String name = Character.toUpperCase(propertyName.charAt(0)) + propertyName.substring(1);
        Method read = method(beanClass, "is" + name);
        if (read == null || read.getReturnType() != boolean.class) read = method(beanClass, "get" + name);
        if (read == null) throw new IntrospectionException("Method not found: get" + name);
        readMethod = read;
        writeMethod = method(beanClass, "set" + name, read.getReturnType());
        if (writeMethod == null) throw new IntrospectionException("Method not found: set" + name);
    }

    private static Method method(Class<?> beanClass, String name, Class<?>... parameters) {
        try {
            return beanClass.getMethod(name, parameters);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    public Method getReadMethod() {
        return readMethod;
    }

    public Method getWriteMethod() {
        return writeMethod;
    }
}
