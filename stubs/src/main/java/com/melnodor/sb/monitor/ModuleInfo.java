// Stand-in for the monitor client's statistics of one module (container) in a snapshot.
package com.melnodor.sb.monitor;

public class ModuleInfo implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final int operators;
    private final long inputTuples;
    private final long outputTuples;

    public ModuleInfo(String name, int operators, long inputTuples, long outputTuples) {
        this.name = name;
        this.operators = operators;
        this.inputTuples = inputTuples;
        this.outputTuples = outputTuples;
    }

    public String getName() { return name; }
    public int getOperators() { return operators; }
    public long getInputTuples() { return inputTuples; }
    public long getOutputTuples() { return outputTuples; }
}
