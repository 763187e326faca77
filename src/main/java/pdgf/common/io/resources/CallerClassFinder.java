/*
 * Looks up classes on the current call stack through a SecurityManager subclass, whose protected
 * getClassContext exposes them, and prints a slice of stack frames taken from a fresh Throwable.
 * Depth arguments count from the class that called the public method.
 */
package pdgf.common.io.resources;

/**
 * Retrieves the classes on the current call stack.
 */
public class CallerClassFinder {
    static class MySecurityManager extends SecurityManager {
        public Class getCallerClass(int callStackDepth) {
            Class[] contex = getClassContext();
            // Returns null instead of throwing when the requested depth lies past the bottom of
            // the stack.
            if (contex == null || callStackDepth >= contex.length)
                return null;
            return contex[callStackDepth];
        }

        public Class[] getCallerClassContext() {
            return getClassContext();
        }

        public String getCallerClassName(int callStackDepth) {
            Class[] contex = getClassContext();
            if (contex == null || callStackDepth >= contex.length)
                return null;
            return contex[callStackDepth].getName();
        }
    }

    private static final MySecurityManager mySecurityManager = new MySecurityManager();

    public static String getCallerClassName(int callStackDepth) {
        // Adding 2 skips MySecurityManager and this class, so depth 0 names the direct caller and
        // depth 1 that caller's caller.
        return mySecurityManager.getCallerClassName(callStackDepth + 2);
    }

    public static Class getCallerClass(int callStackDepth) {
        return mySecurityManager.getCallerClass(callStackDepth + 2);
    }

    public static Class[] getCallerTree() {
        return mySecurityManager.getCallerClassContext();
    }


    /**
     * Frame 0 of the trace is this method itself; a negative offset is treated as 0.
     */
    public static String getCallerTree(int offset, int deepth) {
        StackTraceElement[] stes = new Throwable().fillInStackTrace().getStackTrace();
        StackTraceElement ste = null;
        offset = offset < 0 ? 0 : offset;
        StringBuilder sb = new StringBuilder();
        // The bound is inclusive, so up to deepth+1 frames are printed; offset 1 and deepth 2 give
        // frames 1, 2 and 3, one per line.
        for (int i = offset; i < stes.length && i <= offset + deepth; i++)
            sb.append(stes[i]).append('\n');
        return sb.toString();
    }


}
