// Stand-in for the server API's choice of how capture fields are presented: nested or flattened.
package com.melnodor.sb;

public enum CaptureTransformStrategy {
    FLATTEN, NEST
}
