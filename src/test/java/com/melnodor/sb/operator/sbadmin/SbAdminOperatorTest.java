package com.melnodor.sb.operator.sbadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.sbd.AppRunner;

import java.beans.PropertyDescriptor;

import org.junit.Test;

public class SbAdminOperatorTest {

    /**
     * Each admin host gets its own free port, with the overrides applied after it.
     */
    private static AppRunner admin(String... overrides) throws Exception {
        AppRunner admin = new AppRunner();
        admin.start(AppRunner.override(AppRunner.app("apps/sbadmin.properties", "port=" + AppRunner.freePort()), overrides));
        return admin;
    }

    @Test
    public void localCommandsActOnThisServer() throws Exception {
        AppRunner admin = admin("property.enableStatusPort=true");
        // The list ends with two bad lines; await waits for the error of the last one, the
        // describe with no argument.
        for (String line : new String[] { "describe,OutputStream0", "list,\"operator true false\"", "getDynamicVariable,Threshold",
                "setDynamicVariable,\"Threshold 42\"", "getDynamicVariable,Threshold", "Get Operator Status For Container,default",
                "Check License,feature", "setLeadership,NON_LEADER", "getLeadership,", "bogus,", "describe," }) {
            admin.send(line);
        }
        String out = admin.await("requires at least 1 arguments");
        admin.stop();
        // Results print as a list of quoted strings, so quotes inside them are doubled.
        assertTrue(out, out.contains("0: \"describe\",\"OutputStream0\",[\"\"\"output stream default.OutputStream0 (cmd string, line string, Results list(string))\"\"\"]"));
        assertTrue(out, out.contains("0: \"list\",\"operator true false\",[\"[\"\"default.Admin1\"\"]\"]"));
        // Get, set to 42 and get again, in that order, show the set taking effect.
        assertTrue(out, out.contains("0: \"getDynamicVariable\",\"Threshold\",[\"\"\"10\"\"\"]\n0: \"setDynamicVariable\",\"Threshold 42\",null\n0: \"getDynamicVariable\",\"Threshold\",[\"\"\"42\"\"\"]"));
        assertTrue(out, out.contains("[(\"\"Admin1\"\",\"\"RUNNING\"\")]"));
        assertTrue(out, out.contains("0: \"Check License\",\"feature\",[\"\"\"Disabled\"\"\"]"));
        assertTrue(out, out.contains("0: \"getLeadership\",\"\",[\"\"\"NON_LEADER\"\"\"]"));
        assertTrue(out, out.contains("1: \"UserInput\",\"Error\",\"FreeForm\",\"Unknown command: bogus\""));
        assertTrue(out, out.contains("error: The Describe command requires at least 1 arguments"));
    }

    @Test
    public void remoteCommandsActOnAnotherServer() throws Exception {
        int port = AppRunner.freePort();
        AppRunner server = new AppRunner();
        // The fieldserializer app serves as a running server with an operator named serializer to
        // suspend and inspect.
        server.start(AppRunner.app("apps/fieldserializer.properties", "port=" + port));
        AppRunner admin = admin("property.remote=true", "property.serverURI=sb://localhost:" + port);
        admin.send("suspend,serializer");
        // Each await waits for the reply to the command before it, so suspend has answered before
        // the tuple is sent and the status is asked.
        admin.await("0: \"suspend\"");
        server.send("1,\"a\",1");
        admin.send("Get Operator Status For Container,default");
        admin.await("SUSPENDED");
        admin.send("resume,default");
        admin.send("getOperatorProperty,\"default serializer serializedFieldName\"");
        admin.send("listConnections,");
        admin.send("killAllConnections,");
        admin.send("listConnections,");
        admin.send("shutdown,");
        String out = admin.await("0: \"shutdown\"");
        admin.stop();
        String serverOut = server.stop();
        assertEquals(0, server.exitCode);
        // The server's output stays empty: the tuple sent while serializer was suspended never
        // shows up, even after resume.
        assertEquals("", serverOut);
        assertTrue(out, out.contains("[(\"\"serializer\"\",\"\"SUSPENDED\"\")]"));
        assertTrue(out, out.contains("[(\"\"serializedFieldName\"\",\"\"packed\"\")]"));
        String listed = out.substring(out.indexOf("0: \"listConnections\""), out.indexOf("0: \"killAllConnections\""));
        assertEquals(listed, 1, listed.split("/127.0.0.1:", -1).length - 1);
        assertTrue(out, out.contains("0: \"killAllConnections\",\"\",[\"[\"\"killed "));
        String listedAfter = out.substring(out.lastIndexOf("0: \"listConnections\""));
        assertTrue(out, listedAfter.contains("/127.0.0.1:") && !listedAfter.contains("0001 "));
    }

    @Test
    public void inputIsRejectedForMissingSettings() throws Exception {
        // Describe is fixed as the command but no name property is set, so each input tuple is
        // rejected on stream 1 naming that property.
        AppRunner admin = admin("property.command=Describe", "property.enableStatusPort=true");
        admin.send("x,y");
        String out = admin.await("Rejected");
        admin.stop();
        assertTrue(out, out.contains("1: \"UserInput\",\"Rejected\",\"name\",\"Property \"\"name\"\" for command \"\"Describe\"\" is required but is null\""));

        // Remote with an empty URI is rejected per input tuple, not at startup.
        admin = admin("property.remote=true", "property.serverURI=", "property.enableStatusPort=true");
        admin.send("status,");
        out = admin.await("Rejected");
        admin.stop();
        assertTrue(out, out.contains("1: \"UserInput\",\"Rejected\",\"URI\",\"Remote server set to 'true' but no remote server URI was supplied\""));

        AppRunner bad = new AppRunner();
        // An unknown command property fails at startup with exit code 1.
        bad.run(AppRunner.app("apps/sbadmin.properties", "port=" + AppRunner.freePort(), "property.command=NoSuchCommand"), "");
        assertEquals(1, bad.exitCode);
    }

    @Test
    public void beanInfoDescribesTheCommandsAndTheirParameters() {
        PropertyDescriptor[] descriptors = new SbAdminOperatorBeanInfo().getPropertyDescriptors();
        // command must be the first descriptor, with more than 20 in all.
        assertEquals("command", descriptors[0].getName());
        assertTrue(descriptors.length > 20);
    }
}
