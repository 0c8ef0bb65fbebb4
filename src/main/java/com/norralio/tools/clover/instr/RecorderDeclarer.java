/*
 * Emits the declaration of the recorder that the other nodes' generated code increments. It is
 * either a public static field or, when the holder option or forceInner is set, a static nested
 * class holding that field. The recorder comes from the runtime, using the database name, the
 * build magic and any mode options. The nested form also warns when the instrumenting and runtime
 * build magic differ, and it prints initialisation errors instead of throwing them.
 */
package com.norralio.tools.clover.instr;

import com_norralio_tools_clover.CloverVersionInfo;

public class RecorderDeclarer extends InstrumentationNode{


    private boolean forceInner;

    public RecorderDeclarer(boolean forceInner) {
        this.forceInner = forceInner;
    }

    public void instrument(InstrumentationState state) {
        String recorderOptionString = "";
        // Modes 1 and 2 append the configured options as an extra argument, and mode 2 adds a true
        // after them. Any other mode passes only the name and the magic.
        if (state.getConfig().recorderMode == 1 ||
                state.getConfig().recorderMode == 2) {
            recorderOptionString += "," + state.getConfig().recorderOptions;
            if (state.getConfig().recorderMode == 2) {
                recorderOptionString += ", true";
            }
        }
        final String recorderName = state.getRecorderName();
        String recorderInstanceDeclaration;
        if (state.getConfig().useHolderClass || forceInner) {
            // The recorder name is split at its last dot, so for X.Y the class is X and the field
            // is Y. The name therefore needs a dot, because lastIndexOf returns -1 otherwise and
            // substring throws.
            final String clazzName = recorderName.substring(0, recorderName.lastIndexOf('.'));
            final String varName = recorderName.substring(recorderName.lastIndexOf('.') + 1);
            // The static initializer catches any Throwable and prints its class and message. A
            // failed lookup therefore leaves the field at its default null value instead of
            // failing class loading.
            recorderInstanceDeclaration = "static class " + clazzName + "{" +
                                             "static " + com_norralio_tools_clover.f.class.getName() + " " + varName +  ";" +
                                             "static{try{if(" +
                                                 CloverVersionInfo.getBuildMagic() + "L!=" +
                                                 CloverVersionInfo.class.getName() + ".getBuildMagic())" +
                                                 "{java.lang.System.err.println(\"" + VERSION_WARNING + "\");}" +
                                                 varName + " = " + com_norralio_tools_clover.h.class.getName() + ".getRecorder(" +
                                                     encodeAsCharArray(state.getRecorder().getDatabaseName()) + "," +
                                                     state.getRecorder().getBuildMagic() + "L" +
                                                     recorderOptionString +
                                                 ");" +
                                             "}catch (Throwable t) {" +
                                                 "java.lang.System.err.println(\"" + FATAL_ERROR_MESSAGE + " (\"+t.getClass()+\":\"+ t.getMessage()+\")\");" +
                                             "}}}";
        } else {
            recorderInstanceDeclaration = "public static " + com_norralio_tools_clover.f.class.getName() + " " +
                                           recorderName + " = " + com_norralio_tools_clover.h.class.getName() + ".getRecorder(" +
                                           encodeAsCharArray(state.getRecorder().getDatabaseName()) + "," +
                                           state.getRecorder().getBuildMagic() + "L" +
                                           recorderOptionString +
                                       ");";
        }
        this.addCode(recorderInstanceDeclaration);
    }

    /**
     * Builds a char array literal of numeric codes with commas only between elements. For "ab" it
     * gives new char[] {97,98}, and an empty string gives new char[] {}.
     */
    private String encodeAsCharArray(String s) {
        String chars = "new char[] {";
        for (int i = 0; i < s.length(); i++) {
            chars += (int) s.charAt(i);
            if ((i + 1) < s.length()) {
                chars += ",";
            }
        }
        chars += "}";
        return chars;
    }

    private static final String VERSION_WARNING = "[CLOVER] WARNING: The Clover version used in instrumentation does not match the runtime version. You need to run instrumented classes against the same version of Clover that you instrumented with.";
    private static final String FATAL_ERROR_MESSAGE = "[CLOVER] FATAL ERROR: Clover could not be initialised. Are you sure you have Clover in the runtime classpath?";
}
