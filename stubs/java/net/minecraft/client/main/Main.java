package net.minecraft.client.main;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Arrays;

/**
 * Stand-in for the Minecraft client (stubs/): the main class of the client jar that the download
 * stand-in serves. It prints the arguments it got and what the launcher set up, then exits with 0.
 */
public class Main {
    public static void main(String[] args) {
        for (String arg : args) System.out.println("arg: " + arg);
        System.out.println("jvm: " + ManagementFactory.getRuntimeMXBean().getInputArguments());
        System.out.println("classpath: " + System.getProperty("java.class.path"));
        String natives = System.getProperty("java.library.path");
        System.out.println("natives: " + natives + " " + Arrays.toString(new File(natives).list()));
        System.out.println("cwd: " + new File("").getAbsolutePath());
    }
}
