// Stand-in for the cluster platform's router request types.
package com.tibco.ep.dtm.ha.routing;

public enum RequestType {
    SYNCHRONOUS, ASYNCHRONOUS
}
