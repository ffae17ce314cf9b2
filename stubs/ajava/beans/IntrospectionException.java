// Replacement for a-javabeans8's IntrospectionException: the served jar needs JDK-internal
// com.sun.beans classes that neither Android nor JDK 17 lets it use.
package ajava.beans;

public class IntrospectionException extends Exception {
    public IntrospectionException(String message) {
        super(message);
    }
}
