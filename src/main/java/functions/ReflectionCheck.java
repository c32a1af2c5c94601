package functions;

public interface ReflectionCheck {
   Object run() throws ClassNotFoundException, NoSuchMethodException;
}
