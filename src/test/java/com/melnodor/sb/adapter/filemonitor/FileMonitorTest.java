/*
 * End-to-end tests of the file monitor app, run through AppRunner. Each control tuple is a path
 * followed by four option fields. A path with all-null options registers it, and one with the
 * false flags unregisters it. The tests wait for status and event lines in the output. They check
 * create, modify and delete events, silence after unregistering, relative paths, behaviour across
 * a suspend and resume sent by a second sbadmin app, errors reported on the status port, and
 * typecheck refusals shown by exit code 1.
 */
package com.melnodor.sb.adapter.filemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.sbd.AppRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileMonitorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void reportsEventsOfAWatchedFolderUntilItIsRemoved() throws Exception {
        // toRealPath resolves any symbolic links in the temporary folder, so the expected strings
        // built from dir use the resolved form.
        Path dir = folder.newFolder("watched").toPath().toRealPath();
        AppRunner host = new AppRunner();
        host.start(AppRunner.app("apps/filemonitor.properties"));
        host.send(dir + ",null,null,null,null");
        host.await("\"Register\",\"" + dir + "\"");
        Files.write(dir.resolve("a.txt"), "a".getBytes());
        Files.write(dir.resolve("b.txt"), "b".getBytes());
        // Waiting for b.txt's creation before deleting a.txt means both creations have been
        // handled, so the deletion event cannot be confused with them.
        host.await("\"" + dir.resolve("b.txt") + "\",\"b.txt\",\"Created\"");
        Files.delete(dir.resolve("a.txt"));
        host.await("\"" + dir.resolve("a.txt") + "\",\"a.txt\",\"Deleted\"");
        host.send(dir + ",false,false,false,null");
        host.await("\"Unregister\"");
        Files.write(dir.resolve("c.txt"), "c".getBytes());
        // The pause gives any c.txt event time to arrive before the assertFalse below checks that
        // none did after unregistering.
        Thread.sleep(500);
        String out = host.stop();
        // Event lines go out on port 0 and end with the control tuple that registered the path, in
        // parentheses.
        assertTrue(out, out.contains("0: \"" + dir.resolve("a.txt") + "\",\"a.txt\",\"Created\",(\"" + dir + "\",null,null,null,null)"));
        // Writing b.txt is reported as Modified as well as Created.
        assertTrue(out, out.contains("\"b.txt\",\"Modified\""));
        assertFalse(out, out.contains("c.txt"));
        assertEquals(0, host.exitCode);
    }

    @Test
    public void aRelativeFileNameIsWatchedInTheWorkingDirectory() throws Exception {
        // Paths.get("") puts the file in the working directory with a relative name. It lives
        // outside the TemporaryFolder, so the finally block deletes it.
        Path file = Files.createTempFile(Paths.get(""), "relative", ".txt");
        try {
            AppRunner host = new AppRunner();
            host.start(AppRunner.app("apps/filemonitor.properties"));
            host.send(file + ",null,null,null,null");
            host.await("\"Register\"");
            Files.write(file, "changed".getBytes());
            host.await("\"Modified\"");
            host.send(file + ",false,false,false,null");
            String out = host.await("\"Unregister\"");
            host.stop();
            // The first field is the absolute path and the second is the path as it was sent.
            assertTrue(out, out.contains("0: \"" + file.toAbsolutePath() + "\",\"" + file + "\",\"Modified\""));
            assertTrue(out, out.contains("\"Unregister\",\"" + file.toAbsolutePath() + "\""));
        } finally {
            Files.deleteIfExists(file);
        }
    }

    @Test
    public void aSuspendedAndResumedHostStillReportsNewFiles() throws Exception {
        Path dir = folder.newFolder("watched").toPath().toRealPath();
        int port = AppRunner.freePort();
        AppRunner host = new AppRunner();
        // The host gets a known free port so the admin app can reach it.
        host.start(AppRunner.app("apps/filemonitor.properties", "port=" + port));
        host.send(dir + ",null,null,null,null");
        host.await("\"Register\"");
        AppRunner admin = new AppRunner();
        // remote and serverURI point the admin app at the host's port instead of at its own
        // server.
        admin.start(AppRunner.app("apps/sbadmin.properties", "port=" + AppRunner.freePort(), "property.remote=true",
                "property.serverURI=sb://localhost:" + port));
        admin.send("suspend,default");
        admin.await("0: \"suspend\"");
        // The pause keeps the host suspended for a while before the resume.
        Thread.sleep(300);
        admin.send("resume,default");
        admin.await("0: \"resume\"");
        admin.stop();
        // The file is written only after the admin app has stopped, so its event shows that
        // monitoring still runs after the resume.
        Files.write(dir.resolve("after.txt"), "a".getBytes());
        String out = host.await("\"after.txt\",\"Created\"");
        host.stop();
        assertTrue(out, out.contains("\"after.txt\",\"Created\""));
    }

    @Test
    public void controlErrorsAreReportedOnTheStatusPort() throws Exception {
        Path file = folder.newFile("single.txt").toPath().toRealPath();
        AppRunner host = new AppRunner();
        host.start(AppRunner.app("apps/filemonitor.properties"));
        // Three bad control tuples come first: a path that does not exist, a null path, and an
        // unregister for a path never added. Each should produce an Error status line instead of
        // stopping the app.
        host.send(folder.getRoot() + "/missing,null,null,null,null");
        host.send("null,null,null,null,null");
        host.send(folder.getRoot() + "/never-added,false,false,false,null");
        host.send(file + ",null,null,null,null");
        host.await("\"Register\",\"" + file + "\"");
        // The sibling is written before the watched file. Waiting for single.txt's event therefore
        // makes the later check that sibling.txt was never reported meaningful.
        Files.write(folder.getRoot().toPath().resolve("sibling.txt"), "s".getBytes());
        Files.write(file, "changed".getBytes());
        String out = host.await("\"single.txt\",\"Modified\"");
        host.stop();
        assertTrue(out, out.contains("\"Error\",\"" + folder.getRoot() + "/missing\",\"Failed to register, the path does not exist\""));
        assertTrue(out, out.contains("\"Failed to unregister path from monitoring, the given path was not previously registered\""));
        assertFalse(out, out.contains("sibling.txt"));
    }

    @Test
    public void typecheckRules() throws Exception {
        // Each row is a set of property overrides that must fail typecheck: the control port
        // disabled without a watch path, the control port disabled with a missing watch path, and
        // field-name settings set to another field's name.
        String[][] bad = { { "property.enableControlPort=false" },
                { "property.enableControlPort=false", "property.watchPath=" + folder.getRoot() + "/missing" },
                { "property.pathFieldName=NotifyOnCreate" }, { "property.notifyOnDeleteFieldName=Path" } };
        for (String[] overrides : bad) {
            AppRunner host = new AppRunner();
            Properties app = AppRunner.app("apps/filemonitor.properties", overrides);
            // For rows whose first override turns the control port off, the input schema is also
            // removed from the app.
            if (overrides[0].endsWith("=false")) {
                app.remove("input0.schema");
            }
            // The run gets empty input, so the exit code reflects typecheck alone.
            host.run(app, "");
            assertEquals(String.join(" ", overrides), 1, host.exitCode);
        }
    }
}
