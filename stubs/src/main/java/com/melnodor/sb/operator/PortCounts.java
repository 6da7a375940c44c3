// Stand-in for the server API's pair of input and output port counts.
package com.melnodor.sb.operator;

public class PortCounts {
    private final int inputPorts;
    private final int outputPorts;

    public PortCounts(int inputPorts, int outputPorts) {
        this.inputPorts = inputPorts;
        this.outputPorts = outputPorts;
    }

    public int getInputPorts() {
        return inputPorts;
    }

    public int getOutputPorts() {
        return outputPorts;
    }
}
