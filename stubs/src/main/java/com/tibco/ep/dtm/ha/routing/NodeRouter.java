// Stand-in for the cluster platform's node router: delivers a request on the named node (Router.sendRequest).
package com.tibco.ep.dtm.ha.routing;

public abstract class NodeRouter extends Router {

    protected NodeRouter(String routerName) {
        super(routerName);
    }
}
