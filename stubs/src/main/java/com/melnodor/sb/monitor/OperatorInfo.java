// Stand-in for the monitor client's statistics of one operator in a snapshot.
package com.melnodor.sb.monitor;

public class OperatorInfo implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final String type;
    private final long inputTuples;
    private final long outputTuples;
    private final String status;

    public OperatorInfo(String name, String type, long inputTuples, long outputTuples, String status) {
        this.name = name;
        this.type = type;
        this.inputTuples = inputTuples;
        this.outputTuples = outputTuples;
        this.status = status;
    }

    public String getName() { return name; }
    public String getType() { return type; }
    public long getInputTuples() { return inputTuples; }
    public long getOutputTuples() { return outputTuples; }
    public String getStatus() { return status; }
}
