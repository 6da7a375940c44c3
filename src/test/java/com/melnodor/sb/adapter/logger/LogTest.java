/*
 * Runs the log adapter app once per scenario with property overrides. What it writes through log4j
 * is caught by an appender on the root logger and compared as "LEVEL message" lines. Each run must
 * exit 0 and emit exactly one output tuple per input line. The tests cover verbose CSV, custom and
 * expression formats, JSON options, levels from configuration and from a field, compression of
 * repeated tuples, async mode, typecheck refusals, and the order of the bean info descriptors.
 */
package com.melnodor.sb.adapter.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.sbd.AppRunner;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LogTest {
    /**
     * Two tuples; the second has null msg and null timestamp, which the format tests use to show
     * how nulls render.
     */
    private static final String INPUT = "1,debug,\"hello\",2026-12-15 10:00:00.000\n2,error,null,null\n";

    private final List<String> lines = new ArrayList<String>();
    private final AppenderSkeleton capture = new AppenderSkeleton() {
        @Override
        protected void append(LoggingEvent event) {
            // Only events from logger Log1 are kept, so other log output does not leak into the
            // comparison. The list is locked because append can run on adapter threads, as in
            // async mode.
            if (event.getLoggerName().equals("Log1")) {
                synchronized (lines) {
                    lines.add(event.getLevel() + " " + event.getRenderedMessage());
                }
            }
        }

        @Override
        public boolean requiresLayout() {
            return false;
        }

        @Override
        public void close() {
        }
    };

    @Before
    public void attach() {
        // The appender is added before each test and removed after, so captures from one test do
        // not carry into the next.
        Logger.getRootLogger().addAppender(capture);
    }

    @After
    public void detach() {
        Logger.getRootLogger().removeAppender(capture);
    }

    private List<String> log(String input, String... overrides) throws Exception {
        AppRunner runner = new AppRunner();
        String out = runner.run(AppRunner.app("apps/log.properties", overrides), input);
        assertEquals(0, runner.exitCode);
        // Counting lines checks that the adapter passes every input tuple through to its output.
        assertEquals(input.split("\n").length, out.split("\n").length);
        // Returns the shared list itself, not a copy. Tests that call log more than once clear it
        // between runs.
        return lines;
    }

    @Test
    public void csvVerboseLogsFieldNamesAndEmitsTheTuple() throws Exception {
        // Verbose CSV prefixes each value with its field name. The null msg is shown as the quoted
        // text null, while the null timestamp appears unquoted.
        assertEquals(Arrays.asList("INFO id=1,level=\"debug\",msg=\"hello\",at=2026-12-15 10:00:00.000",
                "INFO id=2,level=\"error\",msg=\"null\",at=null"), log(INPUT));
    }

    @Test
    public void customFormats() throws Exception {
        // Spaces inside braces are trimmed, so "{ msg }" resolves to msg. Tripled quotes give a
        // literal '{id}' instead of substituting it.
        assertEquals(Arrays.asList("INFO hello from 1 '{id}'", "INFO null from 2 '{id}'"),
                log(INPUT, "property.verbose=false", "property.customFormat={ msg } from {id} '''{id}'''"));
        lines.clear();
        // When the expression evaluates to null, as msg does for the second tuple, the whole tuple
        // is logged as CSV instead.
        assertEquals(Arrays.asList("INFO hello", "INFO 2,error,null,null"), log(INPUT, "property.verbose=false",
                "property.customFormatType=EXPRESSION", "property.customFormatExpression=msg"));
        lines.clear();
        assertEquals(Arrays.asList("INFO disk at 1"), log("1,\"W\",\"disk\",null\n", "property.verbose=false",
                "property.customFormatType=EXPRESSION", "property.customFormatExpression=msg + ' at ' + id"));
    }

    @Test
    public void jsonWithOptions() throws Exception {
        // includeNullFields keeps the nulls. timestampAsLong writes the timestamp as epoch
        // milliseconds, ignoring timestampFormat.
        assertEquals(Arrays.asList("INFO {\"id\":1,\"level\":\"debug\",\"msg\":\"hello\",\"at\":1797328800000}",
                "INFO {\"id\":2,\"level\":\"error\",\"msg\":null,\"at\":null}"), log(INPUT, "property.loggerFormatType=JSON",
                        "property.includeNullFields=true", "property.timestampAsLong=true", "property.timestampFormat=yyyy"));
        lines.clear();
        // Without those options, null fields are left out and the timestamp is formatted with the
        // yyyy pattern.
        assertEquals(Arrays.asList("INFO {\"id\":1,\"level\":\"debug\",\"msg\":\"hello\",\"at\":\"2026\"}",
                "INFO {\"id\":2,\"level\":\"error\"}"), log(INPUT, "property.loggerFormatType=JSON", "property.timestampFormat=yyyy"));
    }

    @Test
    public void levelFromConfigurationAndFromAField() throws Exception {
        assertEquals(Arrays.asList("WARN id=1,level=\"debug\",msg=\"hello\",at=2026-12-15 10:00:00.000"),
                log("1,debug,\"hello\",2026-12-15 10:00:00.000\n", "property.logLevel=Warn"));
        lines.clear();
        // The level comes from the level field. The debug tuple produces no line, the error tuple
        // logs at ERROR, and BOGUS yields a WARN naming the bad value followed by the tuple at
        // INFO, giving three lines in all.
        List<String> logged = log(INPUT + "3,BOGUS,x,0\n", "property.logLevelOverrideFieldName=level", "property.verbose=false");
        assertEquals(3, logged.size());
        assertEquals("ERROR 2,error,null,null", logged.get(0));
        assertTrue(logged.get(1), logged.get(1).startsWith("WARN Input field 'level' contains an invalid log level 'BOGUS'"));
        assertTrue(logged.get(2), logged.get(2).startsWith("INFO 3,BOGUS,x,"));
    }

    @Test
    public void repeatedTuplesAreLoggedOnceWithTheirCount() throws Exception {
        // The three id-2 tuples differ only in their timestamp field, so they are logged once with
        // a count of 3 and the 5.0-second window.
        assertEquals(Arrays.asList("INFO 1,debug,hello,2026-12-15 10:00:00.000",
                "INFO 2,error,null,null Occurred 3 times in 5.0 seconds"),
                log(INPUT + "2,error,null,2026-01-01 00:00:00.000\n2,error,null,null\n3,x,y,0\n",
                        "property.compressFrequentMessages=true", "property.verbose=false"));
        lines.clear();
        // With compressIgnoreTimestampFields off, the two id-2 tuples differ and each gets its own
        // line.
        assertEquals(Arrays.asList("INFO 2,error,null,null", "INFO 2,error,null,2026-01-01 00:00:00.000"),
                log("2,error,null,null\n2,error,null,2026-01-01 00:00:00.000\n3,x,y,0\n", "property.compressFrequentMessages=true",
                        "property.compressIgnoreTimestampFields=false", "property.verbose=false"));
    }

    @Test
    public void asyncModeLogsEveryTupleInOrderBeforeShutdownEnds() throws Exception {
        // In async mode every tuple is still logged, in input order, by the time run returns.
        assertEquals(Arrays.asList("INFO 1,debug,hello,2026-12-15 10:00:00.000", "INFO 2,error,null,null"),
                log(INPUT, "property.asyncEnabled=true", "property.verbose=false"));
    }

    @Test
    public void typecheckRefusesBadSettings() throws Exception {
        // Each row holds settings that typecheck must refuse, shown by exit code 1 even though
        // input is supplied.
        String[][] bad = { { "property.customFormat={4}", "property.verbose=false" },
                { "property.customFormat={0x}", "property.verbose=false" },
                { "property.logLevelOverrideFieldName=id" }, { "property.logLevelOverrideFieldName=nope" },
                { "property.logLevel=INFO" },
                { "property.compressFrequentMessages=true", "property.compressMaxWindowSize=0.0005" }, { "property.messageIdentifierType=FIXNAME" } };
        for (String[] overrides : bad) {
            AppRunner runner = new AppRunner();
            runner.run(AppRunner.app("apps/log.properties", overrides), INPUT);
            assertEquals(Arrays.toString(overrides), 1, runner.exitCode);
        }
    }

    @Test
    public void beanInfoDescribesEveryProperty() {
        PropertyDescriptor[] descriptors = new LogBeanInfo().getPropertyDescriptors();
        // Pins the descriptor count and two positions, so adding or reordering properties in
        // LogBeanInfo fails this test.
        assertEquals(24, descriptors.length);
        assertEquals(LogBeanInfo.LOG_LEVEL_PROPERTY_NAME, descriptors[0].getName());
        assertEquals("captureStrategy", descriptors[9].getName());
    }
}
