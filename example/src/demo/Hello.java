package demo;

/**
 * A tiny program for the example build: it is instrumented on its way through javac.
 */
public class Hello {
    static String greet(String name) {
        return name == null ? "Hello, world" : "Hello, " + name;
    }

    public static void main(String[] args) {
        for (int i = 0; i < args.length; i++) {
            System.out.println(greet(args[i]));
        }
        if (args.length == 0) {
            System.out.println(greet(null));
        }
        ///CLOVER:FLUSH
    }
}
