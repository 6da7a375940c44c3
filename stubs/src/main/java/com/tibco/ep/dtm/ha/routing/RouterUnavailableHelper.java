// Stand-in for the cluster platform's codes of a router that a request could not reach, carried
// in the message of a ResourceUnavailableException. Codes rank by their order.
package com.tibco.ep.dtm.ha.routing;

import com.kabira.platform.ResourceUnavailableException;

public class RouterUnavailableHelper {

    public enum Code {
        NONE, ENGINE_START_IN_PROGRESS, ROUTER_STOPPED, ROUTER_DOES_NOT_EXIST
    }

    public static String getRouterUnavailableMessage(String routerName, String nodeName, Code code) {
        return "router " + routerName + " is not available on node " + nodeName + " [" + code + "]";
    }

    public static Code getCode(ResourceUnavailableException e) {
        String m = String.valueOf(e.getMessage());
        for (Code c : Code.values()) {
            if (m.endsWith("[" + c + "]")) {
                return c;
            }
        }
        return Code.NONE;
    }
}
