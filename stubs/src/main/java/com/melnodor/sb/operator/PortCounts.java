// Stand-in for the server API's pair of input and output port counts.
package com.melnodor.sb.operator;

public class PortCounts {
    public int inputs;
    public int outputs;

    public PortCounts(int inputs, int outputs) {
        this.inputs = inputs;
        this.outputs = outputs;
    }
}
