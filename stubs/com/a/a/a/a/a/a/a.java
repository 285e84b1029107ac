package com.a.a.a.a.a.a;

/**
 * Stand-in for a build tool's stack-trace helper, which MainActivity's catch blocks call.
 */
public class a {

    public static void a(Throwable throwable) {
        throwable.printStackTrace();
    }
}
