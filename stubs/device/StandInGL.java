package device;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Stand-in for the GPU (not rebuilt): a GL10 and GL11 that records each call with its
 * arguments and draws nothing. glGenTextures and glGenBuffers hand out fresh names.
 */
public class StandInGL implements InvocationHandler
{
    /** One recorded call. */
    public static class Call
    {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args)
        {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString()
        {
            return name + java.util.Arrays.deepToString(args);
        }
    }

    public final List<Call> calls = new ArrayList<>();
    public final GL11 gl = (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(),
            new Class<?>[] { GL10.class, GL11.class }, this);
    private int nextName = 1;

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        if (method.getDeclaringClass() == Object.class)
            return method.invoke(this, args);

        String name = method.getName();
        if (name.equals("glGenTextures") || name.equals("glGenBuffers"))
        {
            int[] names = (int[]) args[1];
            for (int i = 0; i < (int) args[0]; ++i)
                names[(int) args[2] + i] = nextName++;
        }
        // Keep the matrices and vectors as they are now, as a GPU would take them
        Object[] kept = args == null ? new Object[0] : args.clone();
        for (int i = 0; i < kept.length; ++i)
            if (kept[i] instanceof float[])
                kept[i] = ((float[]) kept[i]).clone();
        calls.add(new Call(name, kept));

        Class<?> type = method.getReturnType();
        if (type == int.class)
            return 0;
        if (type == boolean.class)
            return false;
        return null;
    }

    /** The recorded calls of that name, in order. */
    public List<Call> named(String name)
    {
        return calls.stream().filter(c -> c.name.equals(name)).collect(Collectors.toList());
    }
}
