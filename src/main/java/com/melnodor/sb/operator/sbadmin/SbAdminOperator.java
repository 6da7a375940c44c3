/*
 * Lets a stream run server administration commands. Each input tuple runs the one command chosen
 * by the command property. When remote is false the command goes straight to the in-process
 * server's handlers; when it is true it goes to admin or plain client connections opened to the
 * configured URI. The Command enum ties each command to its lookup names, its extra output fields,
 * its properties and an Executor. The operator's setters hold the property values, and
 * processTuple copies them into a per-tuple SbAdminParams before queuing the work on a worker
 * pool. typecheck builds the data output schema, and the worker pool exists only between resume
 * and suspend or shutdown, so tuples are accepted only in that window. Results fill the fields
 * that follow the copied input fields; failures go to the error output and, when enabled, to the
 * status port.
 */
package com.melnodor.sb.operator.sbadmin;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Constants;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.client.StreamBaseAdminClient;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.internal.ClientUtils;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operator.parameter.SBExpressionPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBExpressionPropertyType;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.UIHints;
import com.melnodor.sb.runtime.ResourcePathResolver;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.current.ADD_CONTAINERHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.ADD_DEPLOYHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.CHECK_LICENSEHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.DESCRIBEHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.GET_DYNAMIC_VARIABLESHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.GET_LEADERSHIP_STATUSHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.GET_OPERATOR_PROPERTIESHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.GET_OPERATOR_PROPERTYHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.KILL_CONNECTIONSHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.LIST_CONNECTIONSHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.LIST_ENTITIESHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.MANAGE_JDBC_CONNECTIONSHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.MODIFY_CONTAINERHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.OPERATOR_STATUSHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.REMOVE_CONTAINERHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.RESTART_CONTAINERHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.RESTART_OPERATORSHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.RESUMEHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.SET_DYNAMIC_VARIABLEHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.SET_LEADERSHIP_STATUSHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.SET_OPERATOR_PROPERTYHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.SHUTDOWNHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.SHUTDOWN_OPERATORSHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.STATUSHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.SUSPENDHandler;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.beans.IntrospectionException;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * StreamBase Admin Operator
 * <p>
 * Runs sbadmin subcommands, either against the local server or against a remote
 * server given by its URI. Each command is run asynchronously on a worker thread;
 * the input tuple's fields are copied to the output tuple, followed by any
 * command-specific result fields.
 * </p>
 */
public class SbAdminOperator extends Operator implements Parameterizable {
    /**
     * Shared empty field array for commands that add no result fields. With it, typecheck produces
     * a data output schema that is exactly the input schema.
     */
    private static final Schema.Field[] NO_ADDITIONAL_OUTPUT_FIELDS = new Schema.Field[0];
    /**
     * List(string) field written by AddDeploy and by FreeForm, which packs any command's results
     * into it as text. ModifyContainer writes a field with the same literal name.
     */
    private static final String GENERIC_RESULTS_FIELD_NAME = "Results";
        /**
         * How long shutdownExecutor waits for queued commands to drain. It is read once from a
         * system property when the class loads and is 10000 milliseconds when the property is
         * unset.
         */
        private static final long AWAIT_TERMINATION_MS = Util.getLongSystemProperty(
            "streambase.sbadmin-operator.await-terminiation-ms", 10000L);
    private static final int INPUT_PORT_NUMBER = 0;
    private static final int DATA_OUTPUT_PORT_NUMBER = 0;
    /**
     * This port exists only when enableStatusPort is true; its index follows the single data
     * output port.
     */
    private static final int STATUS_OUTPUT_PORT_NUMBER = 1;
    private static final int INPUT_PORT_COUNT = 1;

    // status port fields
    private static final String STATUS_PORT_TYPE_USER_INPUT = "UserInput";
    /**
     * Action used for failures raised on the worker thread while a command runs.
     */
    private static final String STATUS_PORT_ACTION_ERROR = "Error";
    /**
     * Action used for input refused before queuing, either a required property that is null or a
     * missing remote URI.
     */
    private static final String STATUS_PORT_ACTION_REJECTED = "Rejected";
    
    /**
     * In-process server, set in init and passed to every local handler. Remote commands never use
     * it.
     */
    private StreamBaseServer _server = null;
    private StatusPort statusPort;
    /**
     * Static because the executors live inside enum constants, which are implicitly static and
     * cannot reach the operator's instance logger. All of them log their failures here before
     * rethrowing.
     */
    private static final Logger executorLogger = LoggerFactory.getLogger(SbAdminOperator.class.getName());
    /**
     * The fields from here through deployFile hold configured property values, written by the
     * setters further down. processTuple copies them into a new SbAdminParams for every tuple, and
     * the executors read only that copy, never these fields.
     */
    private String leadership;
    private String describeName;
    private String killConnectionConnectionId;
    private String featureName;
    private String listConnectionsType;
    private String listType;
    private Boolean listIncludeModules;
    private Boolean listFullyQualifiedNames;
    private String listContainer;
    private String containerName;
    private List<String> containerOptions;
    private String appFile;
    /**
     * Single name shared by RestartOperator, Resume, ShutdownOperator and Suspend through the
     * StartStopName template.
     */
    private String getStartStopName;
    /**
     * Raw command text as set. It is kept so typecheck can quote it when the text resolves to no
     * command.
     */
    private String commandString;
    /**
     * Name of the command that FreeForm looks up at run time.
     */
    private String freeFormCommand;
    /**
     * Argument text for FreeForm, split into positional arguments when the command runs.
     */
    private String commandLine;
    private String operatorName;
    private String operatorProperty;
    private String operatorPropertyValue;
    private String dynamicVariablePath;
    private String dynamicVariableValue;
    private String jdbcAction;
    private String jdbcDataSource;
    private String deployFile;
    /**
     * Command resolved from commandString by setCommand. It is null when the text matches no
     * display name, and typecheck rejects that case.
     */
    private Command command;
    private StreamBaseAdminClient adminClient;
    
    /**
     * Each constant carries useParams, its mapped names, its extra output fields, an Executor and
     * its properties. The two-argument execute reads typed values from SbAdminParams. The
     * four-argument execute takes positional strings parsed by FreeForm. Most constants forward
     * both entry points to one private method that takes plain values, so typed use and free-form
     * use share one path.
     */
    enum Command {
        /**
         * Needs a container name and an app file, with optional options, so requiredArgCount is 2.
         * Free-form arguments are the name, the app file, then any options.
         */
        AddContainer(true, new String[] { "addContainer" }, NO_ADDITIONAL_OUTPUT_FIELDS, new Executor() {
            @Override
            public void execute(Tuple outputTuple, SbAdminParams params) throws Throwable {
                execute(params, params.getContainerName(), params.getAddContainerAppFile(), params.getContainerOptions());
            }

            @Override
            public void execute(Command command, Tuple outputTuple, SbAdminParams params, List<String> commandArgs) throws Throwable {
                // Arguments map by position: 0 is the container, 1 is the app file, and the rest
                // is a subList view used as options. With exactly two arguments the options list
                // is empty.
                execute(params, commandArgs.get(0),commandArgs.get(1),commandArgs.subList(2, commandArgs.size()));
            }

            // Both branches receive the resolved app path. The remote branch hands the file to the
            // admin client; the local branch packs the file bytes and options for the handler.
            private void execute(SbAdminParams params, String containerName, String AppFileName, List<String> containerOptions) throws Throwable {
                try {
                    if (params.myLogger.isDebugEnabled()) {
                        params.myLogger.debug(String.format("Adding container '%s' with sbapp '%s' and options '%s'",
                                containerName, AppFileName, containerOptions));
                    }
                    // The name is first tried as a module resource and, if found, replaced by its
                    // absolute path. If resolution throws, the name is kept unchanged and used as
                    // a plain file path below.
                    try {
                        AppFileName = new ResourcePathResolver().findModuleFile(AppFileName).getAbsolutePath();
                    } catch (StreamBaseException e) {
                        if(params.myLogger.isDebugEnabled())
                            params.myLogger.debug(String.format("sbapp '%s' not found as resource, trying as file", AppFileName));
                    }
                    if(params.isRemote()) {
                        // The remote call receives the File itself and the options exactly as
                        // supplied, without the file-name option added on the local path.
                        params.getAdminClient().addContainer(containerName, new File(AppFileName), containerOptions);
                    }else {
                        // The local handler receives the file name as one of the options, so it is
                        // added before the options are packed.
                        containerOptions = ClientUtils.addFileNameOption(containerOptions, new File(AppFileName));
                        // Layout is [containerName, app bytes, option, option, ...]. For example,
                        // 3 options after the file-name option was added give an array of length
                        // 5.
                        Object[] args = new Object[2 + containerOptions.size()];
                        // The whole app file is read into memory. A read failure propagates to the
                        // catch below like any other failure.
                        byte appbuf[] = Util.readFileIntoBytes(new File(AppFileName));
                        args[0] = containerName;
                        args[1] = appbuf;
                        int n = 2;
                        for(String opt : containerOptions) {
                            args[n++] = opt;
                        }
                        new ADD_CONTAINERHandler(params.getServer()).processJMX(args);
                    }
                } catch (Throwable t) {
                    // Logs with the container and file, then rethrows so processTupleImpl and the
                    // worker's handler still see the failure and report it. Every executor follows
                    // this log-then-rethrow pattern.
                    executorLogger.warn(Msg.format("addContainer: {0}, file: {1}", containerName, AppFileName), t);
                    throw t;
                }
            }
        }, new Property(PropertyTemplate.ContainerName), new Property("appFile", "Container application file name", "Name of application to run in the new container", true, PropertyTab.Container),
                new Property(PropertyTemplate.ContainerOptions, false)),
        /**
         * One required property, the deploy file; the result is a list of strings in the Results
         * field.
         */
        AddDeploy(true, new String[] { "addDeploy" }, new Schema.Field[] { Schema.createListField(
                GENERIC_RESULTS_FIELD_NAME, CompleteDataType.forString()) }, new Executor() {
            @Override
            public void execute(Tuple outputTuple, SbAdminParams params) throws Throwable {
                execute(params, outputTuple, params.getDeployFile());
            }

            @Override
            public void execute(Command command, Tuple outputTuple, SbAdminParams params, List<String> commandArgs) throws Throwable {
                execute(params, outputTuple, commandArgs.get(0));
            }

            private void execute(SbAdminParams params, Tuple outputTuple, String deployFileName) throws Throwable {
                
                try {
                    if (params.myLogger.isDebugEnabled()) {
                        params.myLogger.debug(String.format("Adding deploy file '%s'", deployFileName));
                    }
                    String[] results;
                    if(params.isRemote()) {
                        // The remote call gets an empty first argument and a one-element array
                        // holding the deploy file.
                        results = params.getAdminClient().addDeploy("", new String[] {deployFileName});
                    }
                    else {
                        // The local handler gets the same one-element array, and its return value
                        // is cast to a string array.
                        results = (String[])new ADD_DEPLOYHandler(params.getServer()).processJMX(new String[] {deployFileName});
                    }
                    // A null result leaves Results unset, so the output tuple carries a null list.
                    if (results != null) {
                        outputTuple.setList(GENERIC_RESULTS_FIELD_NAME,
                                                        Arrays.asList(results));
                    }
                } catch (Throwable t) {
                    executorLogger.warn(Msg.format("addDeploy: {0}", deployFileName), t);
                    throw t;
                }
            }
        }, new Property("deployFile", "Deploy File", "Name of <deploy.sbdeploy|deploy.sbar>", true, PropertyTab.GetSet)),
        /**
         * Built with the short constructor, so useParams is false and there are no mapped names.
         * Free form reaches it only through its display name.
         */
        CheckLicense(new Schema.Field[] { Schema.createField(DataType.STRING, "Status") }, new Executor() {
            @Override
            public void execute(Tuple outputTuple, SbAdminParams params) throws Throwable {
                execute(params, outputTuple, params.getFeatureName());
            }

            @Override
            public void execute(Command command, Tuple outputTuple, SbAdminParams params, List<String> commandArgs) throws Throwable {
                execute(params, outputTuple, commandArgs.get(0));
            }

            private void execute(SbAdminParams params, Tuple outputTuple, String featureName) throws Throwable {
                try {
                    String status;
                    if(params.isRemote()) {
                        // The remote client answers with a boolean, mapped here to "Enabled" or
                        // "Disabled". The local handler's string is used as returned.
                        status = ( params.getClient().checkLicense(featureName)? "Enabled" : "Disabled");
                    }
                    else
                        status = (String)new CHECK_LICENSEHandler(params.getServer()).processJMX(featureName);
                    outputTuple.setString("Status", status);
                } catch (Throwable t) {
                    executorLogger.warn(Msg.format("CheckLicense: {0}", featureName), t);
                    throw t;
                }
            }
        }, new Property("featureName", "Feature Name", "Name of feature to check license", true, PropertyTab.GetSet)),
        /**
         * One required property, the name to describe, which the typed path reads through
         * getDescribeName.
         */
        Describe(new Schema.Field[] { Schema.createField(DataType.STRING, "Description") }, new Executor() {
            @Override
            public void execute(Tuple outputTuple, SbAdminParams params) throws Throwable {
                execute(params, outputTuple, params.getDescribeName());
            }

            @Override
            public void execute(Command command, Tuple outputTuple, SbAdminParams params, List<String> commandArgs) throws Throwable {
                execute(params, outputTuple, commandArgs.get(0));
            }

            private void execute(SbAdminParams params, Tuple outputTuple, String name) throws Throwable {
                try {
                    String description;
                    if(params.isRemote()) {
                        // Remote descriptions come from the plain client, not the admin client.
                        description = params.getClient().describe(name);
                    }
                    else {
                        description = (String)new DESCRIBEHandler(params.getServer()).processJMX(name);
                    }
                    outputTuple.setString("Description", description);
                } catch (Throwable t) {
                    executorLogger.warn(Msg.format("Describe: {0}", name), t);
                    throw t;
                }
            }
        }, new Property("name", "Name", "Name of component to describe", true, PropertyTab.GetSet)),
        /**
         * Has no mapped names. Its executor looks up another command and runs it with the parsed
         * arguments. The command property is required and commandLine is optional, so
         * requiredArgCount is 1.
         */
        FreeForm(new Schema.Field[] { Schema.createListField(GENERIC_RESULTS_FIELD_NAME, CompleteDataType.forString()) }, new FreeFormExecutor(), new Property("command", "Command", "Name of admin command"), new Property("commandLine", "Command line parameters", "Command line parameters", false, null)),

        /**
         * Has no properties and useParams false, with two mapped names. It overrides only the
         * two-argument execute, so free-form arguments are ignored through the default delegation
         * in Executor.
         */
        GetLeadership(false, new String[] { "getLeadershipStatus", "getLeadership" }, new Schema.Field[] { Schema.createField(DataType.STRING, "LeadershipStatus") }, new Executor() {
            @Override
            public void execute(Tuple outputTuple, SbAdminParams params) throws Throwable {
                try {
                    String lstatus;
                    if(params.isRemote()) {
                        // The remote status value is turned into its string form. The local
                        // handler is called with a null argument.
                        lstatus = params.getAdminClient().getLeadershipStatus().toString();
                    }
                    else {
                        lstatus = (String)new GET_LEADERSHIP_STATUSHandler(params.getServer()).processJMX(null);
                    }
                    outputTuple.setString("LeadershipStatus", lstatus);
                } catch (Throwable t) {
                    executorLogger.warn(Msg.format("GetLeadership"), t);
                    throw t;
                }
            }
        }),
        /**
         * The result is stored with setField as returned, into the string field Variable.
         */
        GetDynamicVariable(true, new String[] { "getDynamicVariable" }, new Schema.Field[] { Schema.createField(DataType.STRING, "Variable") }, new Executor() {
            @Override
            public void execute(Tuple outputTuple, SbAdminParams params) throws Throwable {
                execute(params, outputTuple, params.getDynamicVariablePath());
            }

            @Override
            public void execute(Command command, Tuple outputTuple, SbAdminParams params, List<String> commandArgs) throws Throwable {
                execute(params, outputTuple, commandArgs.get(0));
            }

            private void execute(SbAdminParams params, Tuple outputTuple, String path) throws Throwable {
                try {
                    if(params.isRemote()) {
                        outputTuple.setField("Variable", params.getClient().getDynamicVariable(path));
                    }
                    else {
                        outputTuple.setField("Variable", new GET_DYNAMIC_VARIABLESHandler(params.getServer()).processJMX(path));
                    }
                } catch (Throwable t) {
                    executorLogger.warn(Msg.format("GetDynamicVariable: {0}", path), t);
                    throw t;
                }
            }
        }, new Property(PropertyTemplate.DynamicVariablePath)),

        /**
         * Output is a list of (Key, Value) tuples. The property name is optional, so
         * requiredArgCount is 2 (container and operator).
         */
        GetOperatorProperty(true, new String[] { "getOperatorProperty" }, new Schema.Field[] { Schema.createListField("OperatorProperties",
                                                                                                                      CompleteDataType.forTuple(new Schema(null,
                                                                                                                                                           new Schema.Field[] {
                                                                                                                      Schema.createField(DataType.STRING,
                                                                                                                                         "Key"),
                                                                                                                                              Schema.createField(DataType.STRING,
                                                                                                                                                                 "Value") }))) }, new Executor() {
            @Override
            public void execute(Tuple outputTuple, SbAdminParams params) throws Throwable {
                execute(params, outputTuple, params.getContainerName(), params.getOperatorPropertyOperatorName(), params.getOperatorPropertyPropertyName());
            }

            @Override
            public void execute(Command command, Tuple outputTuple, SbAdminParams params, List<String> commandArgs) throws Throwable {
                // The third free-form argument is optional. A missing one becomes "", which
                // selects the all-properties branch below.
                execute(params, outputTuple, commandArgs.get(0), commandArgs.get(1),
                           (commandArgs.size() > 2 ? commandArgs.get(2) : ""));
            }

            private void execute(SbAdminParams params, Tuple outputTuple, String containerName, String operatorName, String propertyName) throws Throwable {
                try {
                    String[] operatorProperties;
                    if(params.isRemote()) {
                        // Remote calls address the operator as container.operator, for example
                        // "default.op1". A non-empty property name fetches one value; otherwise
                        // all properties are fetched.
                        if ((propertyName != null) && (propertyName.length() > 0))
                            operatorProperties = new String[] {params.getAdminClient().getOperatorProperty(containerName + "." + operatorName, propertyName)};
                        else 
                            operatorProperties  = params.getAdminClient().getOperatorProperties(containerName + "." + operatorName);
                    }
                    else {
                        // Local handlers get the container, operator and optional property as
                        // separate array entries instead of a joined name.
                        if ((propertyName != null) && (propertyName.length() > 0))
                            operatorProperties = new String[] {(String)new GET_OPERATOR_PROPERTYHandler(params.getServer()).processJMX(new String[] { containerName, operatorName, propertyName})};
                        else
                            operatorProperties = (String[])new GET_OPERATOR_PROPERTIESHandler(params.getServer()).processJMX(new String[] { containerName, operatorName});
                    }
                    // The element schema is taken from the tuple given, so the same code works on
                    // FreeForm's temporary tuple, whose schema carries this field too.
                    Schema elementSchema =
                        outputTuple.getSchema().getField("OperatorProperties").getElementType().getSchema();
                    List<Tuple> statusList = new ArrayList<Tuple>(operatorProperties.length);
                    // For a single property the requested name, trimmed, becomes the Key, and the
                    // one returned value becomes the Value.
                    if ((propertyName != null) && (propertyName.length() > 0)) {
                        Tuple operatorTuple = elementSchema.createTuple();
                        operatorTuple.setField(0, propertyName.trim());
                        operatorTuple.setField(1, operatorProperties[0].trim());
                        statusList.add(operatorTuple);
                    } else {
                        // Each entry is split on ":". For example, "rate : 10" gives ("rate",
                        // "10"), and only the first two pieces are used. An entry with no colon
                        // makes parts[1] throw, which the catch logs and rethrows.
                        for (String operatorStatus : operatorProperties) {
                            String[] parts = operatorStatus.split(":");

                            Tuple operatorTuple = elementSchema.createTuple();
                            operatorTuple.setField(0, parts[0].trim());
                            operatorTuple.setField(1, parts[1].trim());
                            statusList.add(operatorTuple);
                        }
                    }
                    outputTuple.setList("OperatorProperties", statusList);
                } catch (Throwable t) {
                    executorLogger.warn(Msg.format("GetOperatorProperty: {0} property: {1}",
                                                   operatorName, propertyName), t);
                    throw t;
                }
            }
        }, new Property(PropertyTemplate.ContainerName), new Property(PropertyTemplate.OperatorName), new Property(PropertyTemplate.OperatorPropertyName, false)),
        /**
         * Takes the container name and returns one (Operator, Status) tuple per entry the server
         * reports.
         */
        GetOperatorStatusForContainer(true, new String[] { "status", "getOperatorStatusForContainer" }, new Schema.Field[] {Schema.createListField("OperatorStatus", CompleteDataType.forTuple(new Schema(null,
                        new Schema.Field[] { Schema.createField(DataType.STRING, "Operator"),              Schema.createField(DataType.STRING,"Status")})))}, new Executor() {
            @Override
            public void execute(Tuple outputTuple, SbAdminParams params) throws Throwable {
                execute(params, outputTuple, params.getContainerName());
            }

            @Override
            public void execute(Command command, Tuple outputTuple, SbAdminParams params, List<String> commandArgs) throws Throwable {
                execute(params, outputTuple, commandArgs.get(0));
            }

            private void execute(SbAdminParams params, Tuple outputTuple, String containerName) throws Throwable {
                try {
                    String[] operatorStatus;
                    if(params.isRemote()) {
                        operatorStatus = params.getClient().operatorStatus(containerName);
                    }
                    else {
                        operatorStatus = (String[])new OPERATOR_STATUSHandler(params.getServer()).processJMX(containerName);
                    }
                   Schema elementSchema =  outputTuple.getSchema().getField("OperatorStatus").getElementType().getSchema();
                    List<Tuple>statusList = new ArrayList<Tuple>(operatorStatus.length);
                   for (String status : operatorStatus) {
                        // Entries are split on "=" without trimming. For example, "op1=RUNNING"
                        // gives ("op1", "RUNNING"). An entry without "=" makes parts[1] throw, and
                        // that is reported like any other failure.
                        String[] parts = status.split("=");
                        
                        Tuple operatorTuple = elementSchema.createTuple();
                        operatorTuple.setField(0, parts[0]);
                        operatorTuple.setField(1, parts[1]);
                        statusList.add(operatorTuple);
                    }
                    outputTuple.setList("OperatorStatus", statusList);
                } catch (Throwable t) {
                    executorLogger.warn(Msg.format("GetOperatorStatusForContainer: {0}", containerName),
                                                   t);
                    throw t;
                }
            }
        }, new Property(PropertyTemplate.ContainerName)),
        /**
         * The connection id is optional, so requiredArgCount is 0. Free form with no arguments
         * passes null, which kills all connections on the remote path.
         */
        KillConnection(true, new String[] { "killConnection", "killAllConnections" }, new Schema.Field[] { Schema.createListField("Status",
                                                                                                                                  CompleteDataType.forString()) }, new Executor() {
            @Override
            public void execute(Tuple outputTuple, SbAdminParams params) throws Throwable {
                execute(params, outputTuple, params.getKillConnectionConnectionId());
                    }

            @Override
            public void execute(Command command, Tuple outputTuple, SbAdminParams params, List<String> commandArgs) throws Throwable {
                // An empty argument list maps to a null id rather than indexing past the end.
                execute(params, outputTuple, commandArgs.isEmpty() ? null : commandArgs.get(0));
            }

            private void execute(SbAdminParams params, Tuple outputTuple, String connectionId) throws Throwable {
                try {
                    List<String> killStatus;
                    if(params.isRemote()) {
                        // Remotely, a non-empty id is hex text converted to bytes for one
                        // connection. A null or empty id calls killAllConnections.
                        if ((connectionId != null) && (connectionId.length() > 0))
                            killStatus = Arrays.asList(params.getAdminClient().killConnection(Util.fromHexString(connectionId)));
                        else
                            killStatus = Arrays.asList(params.getAdminClient().killAllConnections());
                    }
                    else {
                        // The local handler receives the id as given, null included, and returns
                        // the status list itself.
                        killStatus = (List<String>)new KILL_CONNECTIONSHandler(params.getServer()).processJMX(connectionId);
                    }
                    outputTuple.setList("Status", killStatus);
                } catch (Throwable t) {
                    executorLogger.warn(Msg.format("KillConnection: {0}", connectionId), t);
                    throw t;
                }
            }
        }, new Property("connectionId", "Connection Id", "The Id of the connection to kill, or null to kill all connections", false, PropertyTab.GetSet)),
        /**
         * The connection type is optional. Unknown or missing types fall back to current
         * connections.
         */
        ListConnections(true, new String[] { "listConnections"}, new Schema.Field[] {Schema.createListField("Connections", CompleteDataType.forString())}, new Executor() {
            @Override
            public void execute(Tuple outputTuple, SbAdminParams params) throws Throwable
            {
                execute(params, outputTuple, params.getListConnectionsType());
            }
            @Override
            public void execute(Command command, Tuple outputTuple, SbAdminParams params, List<String> commandArgs) throws Throwable {
                // Null or empty arguments become "", which takes the current-connections default
                // below.
                execute(params, outputTuple, ((commandArgs == null || commandArgs.size() == 0) ? "" : commandArgs.get(0)));
            }

            public void execute(SbAdminParams params, Tuple outputTuple, String connectionType) throws Throwable 
            {
                String lType = "";
                List<String> connList = Collections.emptyList();
                
                // The type is trimmed and lower-cased before matching. For example, "  ClearOld "
                // becomes "clearold" and selects the clearOld argument. A null type becomes "".
                lType = (connectionType == null) ? "" : connectionType.trim().toLowerCase();

                try {
                    if(params.isRemote()) {
                        String[] clist = null;
                        if (lType.equals("old"))
                            clist = params.getAdminClient().listConnections(StreamBaseAdminClient.ListConnectionArgument.old);
                        else if(lType.equals("all"))
                            clist = params.getAdminClient().listConnections(StreamBaseAdminClient.ListConnectionArgument.all);
                        else if(lType.equals("clearold"))
                            clist = params.getAdminClient().listConnections(StreamBaseAdminClient.ListConnectionArgument.clearOld);
                        else // use current default
                            clist = params.getAdminClient().listConnections(StreamBaseAdminClient.ListConnectionArgument.current);
                        // The remote array is wrapped as a fixed-size list view for the
                        // Connections field.
                        connList = Arrays.asList(clist);
                    }else {
                        if (lType.equals("old")) {
                            // The local handler takes the argument's string form and returns a
                            // list directly.
                            connList = (List<String>)new LIST_CONNECTIONSHandler(params.getServer()).processJMX(StreamBaseAdminClient.ListConnectionArgument.old.toString());
                        } else if(lType.equals("all")){
                            connList = (List<String>)new LIST_CONNECTIONSHandler(params.getServer()).processJMX(StreamBaseAdminClient.ListConnectionArgument.all.toString());
                        } else if(lType.equals("clearold")){
                            connList = (List<String>)new LIST_CONNECTIONSHandler(params.getServer()).processJMX(StreamBaseAdminClient.ListConnectionArgument.clearOld.toString());
                        } else { // use current default
                            connList = (List<String>)new LIST_CONNECTIONSHandler(params.getServer()).processJMX(StreamBaseAdminClient.ListConnectionArgument.current.toString());
                        }
                    }
                    outputTuple.setList("Connections", connList);
                } catch (Throwable t) {
                    executorLogger.warn(Msg.format("ListConnections: {0}", lType), t);
                    throw t;
                }
            }
        },
        new Property("type", "Connection Type", "The type of connection to list", false, PropertyTab.List)),        
        /**
         * Type, fullyQualifiedNames and includeModules are required and container is optional, so
         * free form needs at least 3 arguments.
         */
        List(true, new String[] { "list" }, new Schema.Field[] {Schema.createListField("Entities", CompleteDataType.forString())}, new Executor() {
            @Override
            public void execute(Tuple outputTuple, SbAdminParams params) throws Throwable {
                // Null Boolean properties count as false and a null container as "", so the worker
                // below never sees nulls in those positions.
                execute(params, outputTuple, params.getListType(),
                (params.getListFullyQualifiedNames() == null ? false : params.getListFullyQualifiedNames()), (params.getListIncludeModules() == null ? false : params.getListIncludeModules()), (params.getListContainer() == null ? "" : params.getListContainer()));
            }
            @Override
            public void execute(Command command, Tuple outputTuple, SbAdminParams params, List<String> commandArgs) throws Throwable {
                // The second and third arguments are parsed with Boolean.valueOf, so "TRUE" is
                // true and "yes" is false; empty text is false. A fourth argument, when present,
                // is the container.
                execute(params, outputTuple, commandArgs.get(0),  ((commandArgs.get(1) != null && commandArgs.get(1).length() > 0) ? Boolean.valueOf(commandArgs.get(1)).booleanValue() : false),
                        ((commandArgs.get(2) != null && commandArgs.get(2).length() > 0) ? Boolean.valueOf(commandArgs.get(2)).booleanValue() : false), ((commandArgs.size() > 3) ? commandArgs.get(3) : ""));
                }
            
            public void execute(SbAdminParams params, Tuple outputTuple, String entityType, boolean fullyContainerNamed, boolean includeModules, String container) throws Throwable {
                // Both options are packed into one bit field, as the comment below spells out. For
                // example, both set gives 3, and only includeModules gives 2.
                int flags = 0;
                try {
                    // list flags: 2 = include modules, 1 = fully qualified names
                    if(includeModules)
                        flags = flags | 2;
                    if(fullyContainerNamed)
                        flags = flags | 1;
                    String[] entities = null;
                    if(params.isRemote()) {
                        // Remotely the container prefixes the type with a dot. For example,
                        // container "c1" and type "stream" give "c1.stream"; an empty container
                        // gives just "stream".
                        entities = params.getAdminClient().listEntities(container + (container.length() > 0? "." : "") + entityType, flags);
                    }
                    else {
                        // Locally the container is passed separately and becomes "default" when
                        // empty, and the flags go as decimal text, for example "3".
                        entities = (String[])new LIST_ENTITIESHandler(params.getServer()).processJMX(new String[] {(container.length() <= 0 ? "default" : container), entityType, Integer.toString(flags)});
                    }
                    outputTuple.setList("Entities", Arrays.asList(entities));
                } catch (Throwable t) {
                    executorLogger.warn(Msg.format("List: {0} container: {1}",
                                                   entityType, container), t);
                    throw t;
                }
            }
        }, new Property("type", "Entity Type", "The type of entity to list.  May be schema, stream, output-stream, input-stream, box, operator, table, tableconcrete, window, windows, window-spec, window-specs, container-connection.", true, PropertyTab.List),      
        new Property("fullyQualifiedNames", "Fully Qualified Names", "Include the conatiner name in the entity name", true, PropertyTab.List),      
        new Property("includeModules", "Include Modules", "Include all sub-modules", true,  PropertyTab.List),      
        new Property("container", "Container", "The container to list entities for.", false,  PropertyTab.List)),
        /**
         * Action and data source are both required, so free form needs 2 arguments.
         */
        ManageJdbcConnections(true, new String[] { "manageJdbcConnections" }, new Schema.Field[] { Schema.createField(DataType.STRING, "ConnectionCount") }, 
            new Executor() {
            @Override
            public void execute(Tuple outputTuple, SbAdminParams params) throws Throwable {
                execute(params, outputTuple, params.getJdbcAction(), params.getJdbcDataSource());
            }
            @Override
            public void execute(Command command, Tuple outputTuple, SbAdminParams params, List<String> commandArgs) throws Throwable {
                execute(params, outputTuple, commandArgs.get(0), commandArgs.get(1));
            }

            private void execute(SbAdminParams params, Tuple outputTuple, String action, String datasourceId) throws Throwable {
                try {
                    String [] result;
                    if(params.isRemote()) {
                        // The remote call takes the action and data source as a two-element list.
                        result = params.getAdminClient().manageJdbcConnections(Arrays.asList(new String [] {action, datasourceId}));
                    }
                    else {
                        // The local handler's result is a collection, converted to a string array
                        // so both branches produce the same type.
                        result = (String[])new MANAGE_JDBC_CONNECTIONSHandler(params.getServer()).processJMX(new String[] {action, datasourceId}).toArray(new String[0]);
                    }
                    // Only the first returned string is kept as ConnectionCount. An empty result
                    // throws an index error, which is logged and rethrown.
                    outputTuple.setField("ConnectionCount", result[0]);
                } catch (Throwable t) {
                    executorLogger.warn(Msg.format("ManageJdbcConnections: {0} action: {1}",
                            datasourceId, action), t);
                    throw t;
                }
            }
        }, new Property(PropertyTemplate.JdbcAction, true), new Property(PropertyTemplate.JdbcDataSource, true)),
        /**
         * Requires the container name; options are optional. The server's result strings go into
         * the Results list.
         */
        ModifyContainer(true, new String[] { "modifyContainer" }, new Schema.Field[] { Schema.createListField("Results", CompleteDataType.forString()) }, new Executor() {
            @Override
            public void execute(Tuple outputTuple, SbAdminParams params) throws Throwable {
                execute(params, outputTuple, params.getContainerName(), params.getContainerOptions());
            }

            @Override
            public void execute(Command command, Tuple outputTuple, SbAdminParams params, List<String> commandArgs) throws Throwable {
                // After the container name, every remaining free-form argument is treated as an
                // option.
                execute(params, outputTuple, commandArgs.get(0), commandArgs.subList(1, commandArgs.size()));
            }

            private void execute(SbAdminParams params, Tuple outputTuple, String containerName, List<String> options) throws Throwable {
                try {
                    if (params.myLogger.isDebugEnabled()) {
                        params.myLogger.debug(String.format("Modifying container '%s' with options '%s'",
                                                  containerName, options));
                    }
                    String[] result;
                    if(params.isRemote()) {
                        result = params.getAdminClient().modifyContainer(containerName, options);
                    }
                    else {
                        // A null option list becomes empty, so the local args array is just
                        // [containerName].
                        options = (options == null ? Collections.<String>emptyList() : options);
                        // Layout is [containerName, option, ...]. For example, 2 options give
                        // length 3.
                        String[] args = new String[options.size() + 1]; 
                        args[0] = containerName;
                        for(int i = 0; i < options.size(); i++)
                            args[i+1] = options.get(i);
                        result = (String[])new MODIFY_CONTAINERHandler(params.getServer()).processJMX(args);
                    }
                    outputTuple.setList("Results", Arrays.asList(result));

                } catch (Throwable t) {
                    executorLogger.warn(Msg.format("ModifyContainer: {0}",
                                                   containerName), t);
                    throw t;
                }
            }
        }, new Property(PropertyTemplate.ContainerName), new Property(PropertyTemplate.ContainerOptions, false)),
        RemoveContainer(true, new String[] { "removeContainer" }, NO_ADDITIONAL_OUTPUT_FIELDS, new Executor() {
            @Override
            public void execute(Tuple outputTuple, SbAdminParams params) throws Throwable {
                execute(params, params.getContainerName());
            }

            @Override
            public void execute(Command command, Tuple outputTuple, SbAdminParams params, List<String> commandArgs) throws Throwable {
                execute(params, commandArgs.get(0));
            }

            private void execute(SbAdminParams params, String containerName) throws Throwable {
                try {
                    if (params.myLogger.isDebugEnabled()) {
                        params.myLogger.debug(String.format("Removing container '%s'", containerName));
                    }
                    if(params.isRemote()) {
                        // The remote call passes an empty array as the second argument.
                        params.getAdminClient().removeContainer(containerName, new String[0]);
                    }
                    else {
                        new REMOVE_CONTAINERHandler(params.getServer()).processJMX(containerName);
                    }
                } catch (Throwable t) {
                    executorLogger.warn(Msg.format("RemoveContainer: {0}", containerName), t);
                    throw t;
                }
            }
        }, new Property(PropertyTemplate.ContainerName)),
        /**
         * Requires only the container name and adds no output fields.
         */
        RestartContainer(true, new String[] { "restartContainer" }, NO_ADDITIONAL_OUTPUT_FIELDS, new Executor() {
            @Override
            public void execute(Tuple outputTuple, SbAdminParams params) throws Throwable {
                execute(params, params.getContainerName());
            }

            @Override
            public void execute(Command command, Tuple outputTuple, SbAdminParams params, List<String> commandArgs) throws Throwable {
                execute(params, commandArgs.get(0));
            }

            private void execute(SbAdminParams params, String containerName) throws Throwable {
                try {
                    if (params.myLogger.isDebugEnabled()) {
                        params.myLogger.debug(String.format("Restart container '%s'", containerName));
                    }
                    if(params.isRemote()) {
                        params.getAdminClient().restartContainer(containerName);
                    }
                    else {
                        // The container name is passed to the local handler wrapped in a
                        // one-element Object array.
                        new RESTART_CONTAINERHandler(params.getServer()).processJMX(new Object[] {containerName});
                    }
                } catch (Throwable t) {
                    executorLogger.warn(Msg.format("RestartContainer: {0}", containerName), t);
                    throw t;
                }
            }
        }, new Property(PropertyTemplate.ContainerName)),
        /**
         * The remote API takes a list of names, so the single configured name is wrapped in a
         * one-element list.
         */
        RestartOperator(true, new String[] { "restart", "restartOperator" }, NO_ADDITIONAL_OUTPUT_FIELDS, new Executor() {
            @Override
            public void execute(Tuple outputTuple, SbAdminParams params) throws Throwable {
                execute(params, params.getStartStopName());
            }

            @Override
            public void execute(Command command, Tuple outputTuple, SbAdminParams params, List<String> commandArgs) throws Throwable {
                execute(params, commandArgs.get(0));
            }

            private void execute(SbAdminParams params, String startStopName) throws Throwable {
                try {
                    if(params.isRemote()) {
                        params.getAdminClient().restartOperators(Arrays.asList(startStopName));
                    }
                    else {
                        new RESTART_OPERATORSHandler(params.getServer()).processJMX(startStopName);
                    }
                } catch (Throwable t) {
                    executorLogger.warn(Msg.format("RestartOperator"), t);
                    throw t;
                }
            }
        }, new Property(PropertyTemplate.StartStopName)),
        /**
         * Built with the short constructor, so it has no mapped names and useParams is false. It
         * requires the shared start/stop name.
         */
        Resume(NO_ADDITIONAL_OUTPUT_FIELDS, new Executor() {
            @Override
                public void execute(Tuple outputTuple, SbAdminParams params) throws Throwable {
                execute(params, params.getStartStopName());
            }

            @Override
                public void execute(Command command, Tuple outputTuple, SbAdminParams params, List<String> commandArgs) throws Throwable {
                execute(params, commandArgs.get(0));
            }

            private void execute(SbAdminParams params, String startStopName) throws Throwable {
                try {
                    if(params.isRemote()) {
                        params.getAdminClient().resume(startStopName);
                    }
                    else {
                        new RESUMEHandler(params.getServer()).processJMX(startStopName);
                    }
                } catch (Throwable t) {
                    executorLogger.warn(Msg.format("Resume"), t);
                    throw t;
                }
            }
        }, new Property(PropertyTemplate.StartStopName)),
        /**
         * Built with the constructor that takes no field array, so it adds no output fields. Path
         * and value are both required.
         */
        SetDynamicVariable(true, new String[] { "setDynamicVariable" }, new Executor() {
            @Override
            public void execute(Tuple outputTuple, SbAdminParams params) throws Throwable {
                execute(params, outputTuple, params.getDynamicVariablePath(), params.getDynamicVariableValue());
            }

            @Override
            public void execute(Command command, Tuple outputTuple, SbAdminParams params, List<String> commandArgs) throws Throwable {
                execute(params, outputTuple, commandArgs.get(0), commandArgs.get(1));
            }

            private void execute(SbAdminParams params, Tuple outputTuple, String path, String value) throws Throwable {
                try {
                    if(params.isRemote()) {
                        // Remote writes go through the plain client; local writes pass [path,
                        // value] to the handler.
                        params.getClient().setDynamicVariable(path, value);
                         }
                    else {
                        new SET_DYNAMIC_VARIABLEHandler(params.getServer()).processJMX(new String[] { path, value});
                    }
                } catch (Throwable t) {
                    executorLogger.warn(Msg.format("SetDynamicVariable: {0} value: {1}",path, value), t);
                    throw t;
                }
            }        
        }, new Property(PropertyTemplate.DynamicVariablePath), new Property(PropertyTemplate.DynamicVariableValue)),
        /**
         * useParams is false, yet it has a required leadership property. Free form therefore picks
         * it only when no other command shares the given name.
         */
        SetLeadership(false,new String[] { "setLeadershipStatus", "setLeadership" }, NO_ADDITIONAL_OUTPUT_FIELDS, new Executor() {
            @Override
            public void execute(Tuple outputTuple, SbAdminParams params) throws Throwable {
                execute(params, params.getSetLeadershipLeadership());
            }

            @Override
            public void execute(Command command, Tuple outputTuple, SbAdminParams params, List<String> commandArgs) throws Throwable {
                execute(params, commandArgs.get(0));
            }

            private void execute(SbAdminParams params, String leadership) throws Throwable {
                try {
                    if(params.isRemote()) {
                        // Remotely the text is decoded into a leadership status value first.
                        // Locally the raw text goes to the handler.
                        params.getAdminClient().setLeadershipStatus(Constants.LeadershipStatus.decode(leadership));
                    }
                    else {
                        new SET_LEADERSHIP_STATUSHandler(params.getServer()).processJMX(leadership);
                    }
                } catch (Throwable t) {
                    executorLogger.warn(Msg.format("SetLeadership: {0}", leadership), t);
                    throw t;
                }
            }        
        }, new Property("leadership", "Leadership", "New leadership status", true, PropertyTab.GetSet)),
        /**
         * All four properties are required, so free form needs container, operator, key and value,
         * in that order.
         */
        SetOperatorProperty(true, new String[] { "setOperatorProperty" }, new Executor() {
            @Override
            public void execute(Tuple outputTuple, SbAdminParams params) throws Throwable {
                execute(params, outputTuple, params.getContainerName(), params.getOperatorPropertyOperatorName(), params.getOperatorPropertyPropertyName(), params.getOperatorPropertyValue());
            }

            @Override
            public void execute(Command command, Tuple outputTuple, SbAdminParams params, List<String> commandArgs) throws Throwable {
                execute(params, outputTuple, commandArgs.get(0), commandArgs.get(1), commandArgs.get(2), commandArgs.get(3));
            }

            private void execute(SbAdminParams params, Tuple outputTuple, String containerName, String operatorName, String key, String value) throws Throwable {
                try {
                    if(params.isRemote()) {
                        // As in GetOperatorProperty, the remote target is the joined name
                        // container.operator.
                        params.getAdminClient().setOperatorProperty(containerName + "." + operatorName, key, value);
                    }
                    else {
                        new SET_OPERATOR_PROPERTYHandler(params.getServer()).processJMX(new String[] {containerName, operatorName, key, value});
                    }
                } catch (Throwable t) {
                    executorLogger.warn(Msg.format("SetOperatorProperty: {0}", operatorName), t);
                    throw t;
                }
            }        
        }, new Property(PropertyTemplate.ContainerName), new Property (PropertyTemplate.OperatorName), new Property(PropertyTemplate.OperatorPropertyName), new Property(PropertyTemplate.OperatorPropertyValue)),
        /**
         * Has no properties and ignores free-form arguments. The output is a list of (Key, Value)
         * tuples parsed from status text.
         */
        Status(new Schema.Field[] {Schema.createListField("SystemStatus", CompleteDataType.forTuple(new Schema(null,
                          new Schema.Field[] { Schema.createField(DataType.STRING, "Key"),              Schema.createField(DataType.STRING,"Value")})))}, new Executor() {
                      @Override
                      public void execute(Tuple outputTuple, SbAdminParams params) throws Throwable {
                          execute(params, outputTuple);
                      }

                      @Override
                      public void execute(Command command, Tuple outputTuple, SbAdminParams params, List<String> commandArgs) throws Throwable {
                          execute(params, outputTuple);
                      }

                      private void execute(SbAdminParams params, Tuple outputTuple) throws Throwable {

                          try {
                              String[] systemStatus;
                              if(params.isRemote()) {
                                  // The remote call returns several lines. The local handler
                                  // returns one string, wrapped so the same parsing loop covers
                                  // both.
                                  systemStatus = params.getClient().status(true);
                              }
                              else {
                                  systemStatus = new String[]{(String)new STATUSHandler(params.getServer()).processJMX("")};
                              }
                              Schema elementSchema = outputTuple.getSchema().getField("SystemStatus").getElementType().getSchema();
                              List<Tuple> statusList = new ArrayList<Tuple>(systemStatus.length);
                              for (String status : systemStatus) {
                                  // Each status string is cut at ";" into parts. Each part is
                                  // either a key=value pair or text split around the literal "at".
                                  String[] parts = status.split(";");
                                  for(String part : parts) {
                                      if(!part.contains("=")) {
                                          Tuple systemStatusTuple = elementSchema.createTuple();
                                          // Parts without "=" are split on "at". The piece before
                                          // the first occurrence, trimmed, is the Key and the next
                                          // piece is the Value. When "at" does not occur, the
                                          // whole trimmed part is the Key and the Value stays
                                          // null.
                                          String[] pair = part.split("at");
                                          if(pair.length > 0) {
                                              systemStatusTuple.setField(0, pair[0].trim());
                                              if(pair.length > 1)
                                                  systemStatusTuple.setField(1, pair[1].trim());
                                              statusList.add(systemStatusTuple);
                                          }
                                      }else {
                                          // Parts with "=" give trimmed key and value. For
                                          // example, " uptime = 5 " gives ("uptime", "5").
                                          String[] pair = part.split("=");
                                         
                                          Tuple systemStatusTuple = elementSchema.createTuple();
                                          if(pair.length > 0) {
                                              systemStatusTuple.setField(0, pair[0].trim());
                                              if(pair.length > 1)
                                                  systemStatusTuple.setField(1, pair[1].trim());
                                              statusList.add(systemStatusTuple); 
                                          }
                                      }
                                  }
                              }
                              outputTuple.setList("SystemStatus", statusList);
                          } catch (Throwable t) {
                              executorLogger.warn(Msg.format("Status"), t);
                              throw t;
                          }
                      }
                  }),            
        /**
         * Shares the mapped name "shutdown" with ShutdownOperator. Its useParams is false, so
         * lookupCommand picks it when the free-form command line is empty.
         */
        ShutdownServer(false, new String[] { "shutdown", "shutdownServer" }, NO_ADDITIONAL_OUTPUT_FIELDS, new Executor() {
            @Override
            public void execute(Tuple outputTuple, SbAdminParams params) throws Throwable {
                try {
                    if(params.isRemote()) {
                        params.getAdminClient().shutdown();
                    }
                    else {
                        // The local shutdown handler takes the server and a null second argument,
                        // and is called with no payload.
                        new SHUTDOWNHandler(params.getServer(), null).processJMX(null);
                    }
                } catch (Throwable t) {
                    executorLogger.warn(Msg.format("ShutdownServer"), t);
                    throw t;
                }
            }
        }),
        /**
         * Shares "shutdown" with ShutdownServer. Its useParams is true, so "shutdown" with
         * arguments selects this one, stopping the named operator.
         */
        ShutdownOperator(true, new String[] { "shutdown", "shutdownOperator" }, NO_ADDITIONAL_OUTPUT_FIELDS, new Executor() {
            @Override
            public void execute(Tuple outputTuple, SbAdminParams params) throws Throwable {
                execute(params, params.getStartStopName());
            }

            @Override
            public void execute(Command command, Tuple outputTuple, SbAdminParams params, List<String> commandArgs) throws Throwable {
                execute(params, commandArgs.get(0));
            }

            private void execute(SbAdminParams params, String startStopName) throws Throwable {
                try {
                    if(params.isRemote()) {
                        params.getAdminClient().shutdownOperators(Arrays.asList(startStopName));
                    }
                    else {
                        new SHUTDOWN_OPERATORSHandler(params.getServer()).processJMX(startStopName);
                    }
                } catch (Throwable t) {
                    executorLogger.warn(Msg.format("ShutdownOperator: {0}",
                                                   startStopName), t);
                    throw t;
                }
            }
        }, new Property(PropertyTemplate.StartStopName)),
        /**
         * Built with the short constructor and keyed only by its display name in free form. It
         * requires the start/stop name.
         */
        Suspend(NO_ADDITIONAL_OUTPUT_FIELDS, new Executor() {
            @Override
            public void execute(Tuple outputTuple, SbAdminParams params) throws Throwable {
                execute(params, params.getStartStopName());
            }

            @Override
            public void execute(Command command, Tuple outputTuple, SbAdminParams params, List<String> commandArgs) throws Throwable {
                execute(params, commandArgs.get(0));
            }

            private void execute(SbAdminParams params, String startStopName) throws Throwable {
                try {
                    if(params.isRemote()) {
                        params.getAdminClient().suspend(startStopName);
                    }
                    else {
                        new SUSPENDHandler(params.getServer()).processJMX(startStopName);
                    }
                } catch (Throwable t) {
                    executorLogger.warn(Msg.format("Suspend: {0}", startStopName), t);
                    throw t;
                }
            }
        }, new Property(PropertyTemplate.StartStopName));

        /**
         * The two-argument execute must be implemented. The four-argument one defaults to ignoring
         * the command and arguments and calling it, which covers commands that take no free-form
         * arguments.
         */
        private abstract static class Executor {
            abstract void execute(Tuple outputTuple, SbAdminParams params) throws Throwable;

            void execute(Command command, Tuple outputTuple, SbAdminParams params, List<String> commandArgs) throws Throwable {
                execute(outputTuple, params);
            }
        }

        private final Property[] properties;
        private final String[] mappedNames;
        /**
         * Read only by lookupCommand, to choose between commands that share a name according to
         * whether a command line was given.
         */
        final boolean useParams;
        /**
         * Appended after the input fields to form the data output schema, and also used by
         * FreeForm to build its temporary result tuple.
         */
        private final Schema.Field[] additionalOutputFields;
        private final Executor executor;
        /**
         * Number of required properties, used by FreeForm as the minimum count of positional
         * arguments.
         */
        private final int requiredArgCount;

        /**
         * One configurable value of a command. Its full property name is either shared through a
         * template or made unique by prefixing the command name. That name drives the reflective
         * getter lookup in isNull and the descriptors in getSBPropertyDescriptors.
         */
        private static class Property {
            private final String name;
            private final String displayName;
            private final String description;
            private final boolean isRequired;
            /**
             * True for template-built properties, whose name is the same for every command that
             * uses the template.
             */
            private final boolean isTemplated;
            /**
             * Null when built through the three-argument constructor. In that case
             * getSBPropertyDescriptors uses a tab named after the command.
             */
            private final PropertyTab tab;

            private Property(String name, String displayName, String description, boolean isRequired, PropertyTab tab) {
                this.name = name;
                this.displayName = displayName;
                this.description = description;
                this.isRequired = isRequired;
                this.isTemplated = false;
                this.tab = tab;
            }

            /**
             * Shorthand for a required property with no tab of its own.
             */
            private Property(String name, String displayName, String description) {
                this(name, displayName, description, true, null);
            }

            /**
             * The name comes from the template constant, for example ContainerName gives
             * containerName, which matches the operator's getContainerName.
             */
            private Property(PropertyTemplate propertyTemplate, boolean isRequired) {
                this.name = Util.decapitalize(propertyTemplate);
                this.displayName = propertyTemplate.displayName;
                this.description = propertyTemplate.description;
                this.isRequired = isRequired;
                this.isTemplated = true;
                this.tab = propertyTemplate.propertyTab;
            }

            public Property(PropertyTemplate propertyTemplate) {
                this(propertyTemplate, true);
            }

            /**
             * Checks by reflection, using the operator's configured command to build the name and
             * calling the public no-argument getter "get" plus the capitalized name. Any
             * reflection failure, such as a missing getter, becomes an unchecked exception, so
             * every non-template property needs a matching getter on the operator.
             */
            public boolean isNull(SbAdminOperator sbaOp) {
                String fullPropName = getName(sbaOp.command);
                String getterName = "get" + Util.capitalize(fullPropName);
                try {
                    Method getterMethod = sbaOp.getClass().getMethod(getterName, (Class[])null);
                    Object result = getterMethod.invoke(sbaOp, (Object[])null);
                    return (result == null);
                } catch (Exception e) {
                    throw new RuntimeException("Unexpected exception checking parameter null-ness", e);
                }
            }

            public String getName(Command command) {
                // Non-template names gain the command as a prefix. For example, Describe with
                // "name" gives describeName, read through getDescribeName.
                return (isTemplated ? name : Util.decapitalize(command) + Util.capitalize(name));
            }
        }

        /**
         * Properties shared by several commands. Each maps to one operator property, named after
         * the constant, with fixed display text and a tab.
         */
        enum PropertyTemplate {
            ContainerName("Container name", "Name of container", PropertyTab.Container),
            OperatorName("Operator Name", "Name of operator", PropertyTab.OperatorProperty),
            OperatorPropertyName("Operator Property Name", "Name of the operators property", PropertyTab.OperatorProperty),
            OperatorPropertyValue("Operator Property Value", "Value of the operators property", PropertyTab.OperatorProperty),
            ContainerOptions("Container options", "A list of container options.  This parameter must be a list(string) if provided.", PropertyTab.Container),
            StartStopName("Name", "Name", PropertyTab.StartStop),
            DynamicVariablePath("Variable Path", "Full path to the dynamic variable", PropertyTab.DynamicVariable),
            DynamicVariableValue("Variable Value", "Value to set for the dyanmic variable", PropertyTab.DynamicVariable),
            JdbcAction("Jdbc Action", "The action to perform, can be close or count", PropertyTab.Jdbc),
            JdbcDataSource("Jdbc Data Source", "Jdbc data source to perform the action on", PropertyTab.Jdbc);

            private final String displayName;
            private final String description;
            private final PropertyTab propertyTab;

            PropertyTemplate(String displayName, String description, PropertyTab tab) {
                this.displayName = displayName;
                this.description = description;
                this.propertyTab = tab;
            }
        }
        /**
         * Each constant builds its UIHints once, with its display name as the tab, and every
         * descriptor on that tab reuses that instance.
         */
        enum PropertyTab{
            Container("Container"),
            DynamicVariable("Dynamic Variable"),
            GetSet("Get and Set Info"),
            Jdbc("Jdbc"),
            List("List"),
            OperatorProperty("Operator Property"),
            StartStop("Starting and Stopping");
            private final UIHints uiHints;
            PropertyTab(String name) {
                uiHints = UIHints.create().setTab(name);
            }
        }
        

        /**
         * For commands reachable only by display name: no mapped names, and useParams false.
         */
        Command(Schema.Field[] additionalOutputFields, Executor executor, Property... properties) {
            this(false, new String[0], additionalOutputFields, executor, properties);
        }

        /**
         * For commands with mapped names but no extra output fields.
         */
        Command(boolean useParams, String[] mappedNames, Executor executor, Property... properties) {
            this(useParams, mappedNames, new Schema.Field[0], executor, properties);
        }

        Command(boolean useParams, String[] mappedNames, Schema.Field[] additionalOutputFields, Executor executor, Property... properties) {
            this.additionalOutputFields = additionalOutputFields;
            this.properties = properties;
            this.executor = executor;
            this.mappedNames = mappedNames;
            this.useParams = useParams;

            // Counts required properties. For example, AddContainer has container name and app
            // file required and options optional, giving 2.
            int requiredArgCount = 0;
            for (Property p : properties)
                if (p.isRequired)
                    requiredArgCount++;
            this.requiredArgCount = requiredArgCount;
        }

        /**
         * Builds one expression descriptor per operator property, command by command in
         * declaration order.
         */
        static List<SBPropertyDescriptor> getSBPropertyDescriptors() throws IntrospectionException {
            List<SBPropertyDescriptor> sbProps = new ArrayList<SBPropertyDescriptor>();
            // Template properties are keyed by name so a shared property, such as containerName
            // used by several commands, is described once, at its first appearance.
            Map<String, SBPropertyDescriptor> sharedPropDescs = new TreeMap<String, SBPropertyDescriptor>();
            for (Command command : Command.values()) {
                UIHints hints = UIHints.create().setTab(command.getName());
                for (Property p : command.properties) {
                    if (!p.isTemplated) {
                        String propName = p.getName(command);
                        SBPropertyDescriptor propDesc =
                            new SBExpressionPropertyDescriptor(propName, SbAdminOperator.class, 0);
                        // Every descriptor is marked optional because a property is required only
                        // for some commands. Requiredness is checked per tuple by
                        // validateProperties.
                        propDesc.displayName(p.displayName).description(p.description).optional().setUIHints((p.tab !=null ?p.tab.uiHints:hints));
                        sbProps.add(propDesc);
                    } else {
                        SBPropertyDescriptor propDesc = sharedPropDescs.get(p.name);
                        if (propDesc == null) {
                            propDesc = new SBExpressionPropertyDescriptor(p.name, SbAdminOperator.class, 0);
                            sharedPropDescs.put(p.name, propDesc);
                            propDesc.displayName(p.displayName).description(p.description).optional().setUIHints(p.tab.uiHints);
                            sbProps.add(propDesc);
                        }
                    }
                }
            }
            return sbProps;
        }

        /**
         * Matches only display names, ignoring case; mapped names are not consulted here. It
         * returns null when nothing matches, which typecheck reports.
         */
        private static Command fromString(String name) {
            for (Command command : Command.values()) {
                if (command.getName().equalsIgnoreCase(name))
                    return command;
            }
            return null;
        }

        /**
         * Display names of all constants, in declaration order; the array length equals the number
         * of constants.
         */
        static String[] getNames() {
            String[] names = new String[Command.values().length];
            int i = 0;
            for (Command command : Command.values()) {
                names[i++] = command.getName();
            }
            return names;

        }

        private Schema.Field[] getAdditionalOutputFields() {
            return additionalOutputFields;
        }

        private Executor getExecutor() {
            return executor;
        }

        /**
         * The display name is derived from the constant name by camelToWords. It is used for
         * matching, descriptor tabs and messages.
         */
        private String getName() {
            return Util.camelToWords(name());
        }

        /**
         * Stops at the first required property whose getter returns null. It reports that property
         * on the status port when enabled, then throws, so the tuple is never queued.
         */
        public void validateProperties(SbAdminOperator sbaOp, Tuple inputTuple) throws StreamBaseException {
            for (Property p : properties) {
                if (p.isRequired && p.isNull(sbaOp)) {
                    String msg =
                        Msg.format("Property \"{0}\" for command \"{1}\" is required but is null",
                                   p.name, getName());
                    if (sbaOp.getEnableStatusPort()) {
                        sbaOp.statusPort.onStatus(STATUS_PORT_TYPE_USER_INPUT, STATUS_PORT_ACTION_REJECTED, p.name, msg, null, inputTuple);
                    }                    
                    throw new StreamBaseException(msg);
                }
            }
        }

        /**
         * Collects every constant whose display name or any mapped name equals the text, ignoring
         * case. A constant can be added twice if both kinds of name match.
         */
        private static Command lookupCommand(String commandString,
                                             String commandLine) throws StreamBaseException {
            // Whether a non-empty command line was given decides which of several matches wins.
            boolean hasCommands = (commandLine != null && commandLine.length() > 0);
            List<Command> matches = new ArrayList<Command>();

            for (Command c : values()) {
                if (c.getName().equalsIgnoreCase(commandString)) {
                    matches.add(c);
                }
                if (c.mappedNames != null) {
                    for (String mappedName : c.mappedNames) {
                        if (mappedName.equalsIgnoreCase(commandString)) {
                            matches.add(c);
                        }
                    }
                }
            }
            // A single match is returned whatever its useParams value.
            if (matches.size() == 1) {
                return matches.get(0);
            }
            // Among several matches the first whose useParams agrees with having arguments wins.
            // For example, "shutdown" with "op1" picks ShutdownOperator, and "shutdown" alone
            // picks ShutdownServer.
            for (Command c : matches) {
                if ((hasCommands && c.useParams) || (!hasCommands && !c.useParams)) {
                    return c;
                }
            }
            // Reached with no matches, or when no match fits the presence of arguments.
            throw new StreamBaseException("Unknown command: " + commandString);
        }

        /**
         * Runs another command from text. It looks the command up, parses its arguments, runs it
         * on a temporary tuple shaped by that command's extra fields, then turns each result field
         * into one string of Results.
         */
        private static class FreeFormExecutor extends Executor {
            @Override
            public void execute(Tuple outputTuple, SbAdminParams params) throws Throwable {
                final String commandLine = params.getFreeFormCommandLine();
                final Command c = lookupCommand(params.getFreeFormCommand(), commandLine);
                List<String> commandArgs;
                try {
                    // A null command line gives no arguments. Parse errors are reported with the
                    // offending line.
                    commandArgs = (commandLine == null ? new ArrayList<String>() : Util.parseCommandLine(commandLine));
                } catch (IOException e) {
                    throw new StreamBaseException("Error parsing command line: " + commandLine);
                }
                // For example, AddContainer with only "c1" fails here because it needs 2
                // arguments.
                if (commandArgs.size() < c.requiredArgCount)
                    throw new StreamBaseException("The " + c.getName() + " command requires at least " + c.requiredArgCount + " arguments");
                final Schema.Field[] additionalOutputFields = c.getAdditionalOutputFields();
                final int additionalOutputFieldCount = additionalOutputFields.length;
                // Commands without extra fields get a one-field boolean schema named Dummy.
                // Nothing reads it, because results are collected only when the field count is
                // positive.
                final Schema tmpOutputSchema = (additionalOutputFieldCount == 0 ? new Schema(null, new Schema.Field[] { Schema.createField(DataType.BOOL, "Dummy") }) : new Schema(null, additionalOutputFields));
                final Tuple tmpOutputTuple = tmpOutputSchema.createTuple();
                // The target command writes into the temporary tuple, not the real output, because
                // the output schema was built for FreeForm's Results field.
                c.getExecutor().execute(c, tmpOutputTuple, params, commandArgs);
                if (additionalOutputFieldCount > 0) {
                    final List<String> results = new ArrayList<String>(additionalOutputFieldCount);
                    // Each result field is formatted to a string in schema order. For example,
                    // CheckLicense gives a one-element list holding its status. When the command
                    // adds no fields, Results stays unset.
                    for (Schema.Field f : tmpOutputSchema.getFields()) {
                        results.add(tmpOutputTuple.getFieldAsString(f, Tuple.getTupleFormatter()));
                    }
                    outputTuple.setList(GENERIC_RESULTS_FIELD_NAME, results);
                }
            }    

            @Override
                    public void execute(Command command, Tuple outputTuple, SbAdminParams sbaOp, List<String> commandArgs) {
                throw new Error("Can't free-form execute an execute command");
            }
        }
    }

    /**
     * Per-tuple copy of every property value, built on the input thread and read on a worker
     * thread. A setter called after submission does not change it. It also owns the lazily opened
     * clients for that one command.
     */
    private class SbAdminParams {
        private Logger myLogger;
        private Command myCommand;
        /**
         * Picks the branch in every executor: client calls to myUri when true, local handlers on
         * myServer when false.
         */
        private boolean myRemote;        
        private String myUri;
        private String myContainerName;
        private List<String> myContainerOptions;
        private String myGetStartStopName;
        private String myDescribeName;
        private String myKillConnectionConnectionId;
        private String myFeatureName;
        private String myListType;
        private Boolean myListIncludeModules;
        private Boolean myListFullyQualifiedNames;
        private String myListContainer;
        private String myListConnectionsType;
        private String myLeadership;
        private String myAppFile;
        private String myFreeFormCommand;
        private String myFreeFormCommandLine;
        private String myOperatorPropertyOperatorName;
        private String myOperatorPropertyPropertyName;
        private String myOperatorPropertyValue;
        private String myDynamicVariablePath;
        private String myDynamicVariableValue;
        private String myJdbcAction;
        private String myJdbcDataSource;
        private String myDeployFile;
        private StreamBaseAdminClient myAdminClient;
        private StreamBaseClient myClient;
        private StreamBaseServer myServer;

        public SbAdminParams(StreamBaseServer server, Logger logger, Command command, String URI, boolean remote,
                             String containerName, List<String> containerOptions, String AppFile, String getStartStopName, String describeName,
                             String killConnectionConnectionId, String featureName, String listConnectionsType, String listType,
                             Boolean listIncludeModules, Boolean listFullyQualifiedNames, String listContainer, String leadership,
                             String freeFormCommand, String freeFormCommandLine, String operatorPropertyOperatorName, String operatorPropertyPropertyName,
                             String operatorPropertyValue, String dynamicVariablePath, String dynamicVariableValue, String jdbcAction,
                             String jdbcDataSource, String deployFile) {
            myLogger = logger;
            myCommand = command;
            myRemote = remote;
            myUri = URI;
            myServer = server;
            myContainerName = containerName;
            myContainerOptions = containerOptions;
            myGetStartStopName = getStartStopName;
            myDescribeName = describeName;
            myKillConnectionConnectionId = killConnectionConnectionId;
            myFeatureName = featureName;
            myListConnectionsType = listConnectionsType;
            myListType = listType;
            myListIncludeModules = listIncludeModules;
            myListFullyQualifiedNames = listFullyQualifiedNames;
            myListContainer = listContainer;
            myLeadership = leadership;
            myAppFile = AppFile;
            myFreeFormCommand = freeFormCommand;
            myFreeFormCommandLine = freeFormCommandLine;
            myOperatorPropertyOperatorName = operatorPropertyOperatorName;
            myOperatorPropertyPropertyName = operatorPropertyPropertyName;
            myOperatorPropertyValue = operatorPropertyValue;
            myDynamicVariablePath = dynamicVariablePath;
            myDynamicVariableValue = dynamicVariableValue;
            myJdbcAction = jdbcAction;
            myJdbcDataSource = jdbcDataSource;
            myDeployFile = deployFile;
        }
        
        public boolean isRemote() {
            return myRemote;
        }
        
        public StreamBaseServer getServer() {
            return myServer;
        }
        
        /**
         * Opened on first use and reused for the rest of this tuple's command. A connection
         * failure propagates as the command's failure.
         */
        private StreamBaseAdminClient getAdminClient() throws StreamBaseException {
            if(myAdminClient == null) {
                myAdminClient = new StreamBaseAdminClient(myUri);
            }
            return myAdminClient;
        }

        /**
         * Same lazy pattern for the plain client, used by commands such as CheckLicense, Describe
         * and Status.
         */
        private StreamBaseClient getClient() throws StreamBaseException {
            if(myClient == null) {
                myClient = new StreamBaseClient(myUri);
            }
            return myClient;
        }

        /**
         * Closes the clients created for this params' tuple, once its command has run.
         */
        private void closeClients() {
            // The admin client is closed directly. Only the plain client's close can throw here,
            // and that error is logged at debug level and swallowed so cleanup always finishes.
            if(myAdminClient != null) {
                myAdminClient.close();
            }
            if(myClient != null) {
                try {
                    myClient.close();
                } catch (StreamBaseException e) {
                    myLogger.debug("Error closing client", e);
                }
            }
        }
        public String getContainerName() {
            return myContainerName;
        }

        public List<String> getContainerOptions() {
            return myContainerOptions;
        }

        public String getStartStopName() {
            return myGetStartStopName;
        }

        public String getDescribeName() {
            return myDescribeName;
        }

        public String getKillConnectionConnectionId() {
            return myKillConnectionConnectionId;
        }

        public String getFeatureName() {
            return myFeatureName;
        }

        public String getListConnectionsType() {
            return myListConnectionsType;
        }

        public String getListType() {
            return myListType;
        }

        public Boolean getListIncludeModules() {
            return myListIncludeModules;
        }

        public Boolean getListFullyQualifiedNames() {
            return myListFullyQualifiedNames;
        }
        
        public String getListContainer() {
            return myListContainer;
        }

        public String getSetLeadershipLeadership() {
            return myLeadership;
        }
        
        public String getAddContainerAppFile() {
            return myAppFile;
        }

        public Command getCommand() {
            return myCommand;
        }
        public String getFreeFormCommand() {
            return myFreeFormCommand;
        }

        public String getFreeFormCommandLine() {
            return myFreeFormCommandLine;
        }

        public String getOperatorPropertyOperatorName() {
            return myOperatorPropertyOperatorName;
        }

        public String getOperatorPropertyPropertyName() {
            return myOperatorPropertyPropertyName;
        }

        public String getOperatorPropertyValue() {
            return myOperatorPropertyValue;
        }

        public String getDynamicVariablePath() {
            return myDynamicVariablePath;
        }
        
        public String getDynamicVariableValue() {
            return myDynamicVariableValue;
        }
        public String getJdbcAction() {
            return myJdbcAction;
        }

        public String getJdbcDataSource() {
            return myJdbcDataSource;
        }

        public String getDeployFile() {
            return myDeployFile;
        }
    }
    /**
     * Chooses remote execution for every command; checked again in processTuple against the URI.
     */
    private boolean remote = false;
    /**
     * URI text as configured, passed unchanged into each tuple's params and used when opening
     * clients.
     */
    private String uriExpression;
    private String username;
    private String password;
    /**
     * Runtime data output schema, taken in init. Each tuple's output is created from it.
     */
    private Schema outputSchema;
    private LogLevel logLevel = LogLevel.INFO;
    /**
     * Pool size, read only in resume. A change takes effect at the next resume.
     */
    private int numWorkerThreads = 1;
    /**
     * Null outside the window between resume and suspend or shutdown.
     */
    private ExecutorService executor = null;
    private Logger logger = null;
    private boolean enableStatusPort = false;
    /**
     * Data types allowed on input fields. The listed types map to true, and typecheck rejects any
     * field whose entry is false.
     */
    private static final DataType.Registry<DataType.Registry.Value<Boolean>> supportedDataTypes = new DataType.Registry<DataType.Registry.Value<Boolean>>(new DataType.Registry.Value<Boolean>(true), DataType.BLOB, DataType.BOOL, DataType.DOUBLE,
                                                                                                                          DataType.INT, DataType.LONG, DataType.STRING, DataType.TIMESTAMP, DataType.LIST, DataType.TUPLE);

    static {
        // Capture and function types are registered as unsupported before registration is closed.
        supportedDataTypes.register(EnumSet.of(DataType.CAPTURE, DataType.FUNCTION), new DataType.Registry.Value<Boolean>(false));
        supportedDataTypes.finishedRegistering();
    }

    // Constructor
    public SbAdminOperator() {
        // Placeholder logger, replaced in init by one built for the configured log level.
        logger = getLogger();
        // At construction enableStatusPort still holds its initial false, so the hints are one
        // input and one output. getPortCounts reports the real count later.
        setPortHints(1, 1 + (getEnableStatusPort()==true?1:0));
        setDisplayName("TIBCO StreamBase Admin Operator");
        setShortDisplayName("TIBCO StreamBase Admin");
        setDisplayDescription("The StreamBase Admin operator is a global Java operator that provides a way to run sbadmin subcommands as a Java process without opening a shell command prompt.");
    }
    /**
     * Icons are loaded from resources beside this class; any other icon kind gets null.
     */
    public URL getIconResource(IconKind iconType) {        
        switch(iconType) {
        case CANVAS_OVERLAY_ICON:            
            return this.getClass().getResource("sbadmin48x48.png");            
        case PALETTE_ICON_LARGE:
            return this.getClass().getResource("sbadmin32x32.png");                     
        case PALETTE_ICON_SMALL:
            return this.getClass().getResource("sbadmin16x16.png");  
        }
        return null;  
        }

    /**
     * Marks input port 0 as asynchronous.
     */
    public int[] getAsyncInputPorts() {
        return new int[] { INPUT_PORT_NUMBER };
    }

    @Override
    public void typecheck() throws TypecheckException {
        // Checks, in order: one input port, a resolved command, supported input types, then builds
        // the output schemas.
        requireInputPortCount(INPUT_PORT_COUNT);
        // A null command means setCommand's text matched no display name, and the raw text is
        // quoted in the error.
        if(command == null) {
            throw new PropertyTypecheckException(this, "command", Msg.format("Invalid command: \"{0}\"", commandString));
        }

        // Every input field is checked so capture and function fields fail at typecheck, not at
        // run time.
        for (Schema.Field field : getInputSchema(INPUT_PORT_NUMBER)) {
            DataType type = field.getDataType();
            if (!supportedDataTypes.get(type).val) {
                throw new TypecheckException(String.format("Schema of input port %d, field '%s' uses an unsupported data type for this adapter: '%s'",
                                                           INPUT_PORT_NUMBER, field.getName(), type.getName()));
            }
        }

        // Input fields come first and the command's extra fields follow. processTupleImpl relies
        // on this order. For example, input (id, name) with Describe gives (id, name,
        // Description).
        List<Schema.Field> outputFields = new ArrayList<Schema.Field>();
        outputFields.addAll(getInputSchema(INPUT_PORT_NUMBER).fields());
        outputFields.addAll(Arrays.asList(command.getAdditionalOutputFields()));
        setOutputSchema(DATA_OUTPUT_PORT_NUMBER, new Schema(null, outputFields));
        if (getEnableStatusPort()) {            
            // Built here to get its schema; init builds it again against the runtime input schema.
            statusPort = new StatusPort(STATUS_OUTPUT_PORT_NUMBER, this, logger, getInputSchema(INPUT_PORT_NUMBER), true, true);
            setOutputSchema(STATUS_OUTPUT_PORT_NUMBER, statusPort.getSchema());
        }
    }

    @Override
    public void init() throws StreamBaseException {
        super.init();
        
        outputSchema = this.getRuntimeOutputSchema(DATA_OUTPUT_PORT_NUMBER);
        // Replaces the constructor's logger with one at the configured level, used for all later
        // warnings.
        logger = AdapterUtil.getLogger(this, getLogLevel());
        // Created even when the status port is disabled; every use is guarded by
        // getEnableStatusPort.
        statusPort = new StatusPort(STATUS_OUTPUT_PORT_NUMBER, this, logger, getRuntimeInputSchema(INPUT_PORT_NUMBER), true, true);
        // Internal server instance that the local handlers act on.
        _server = (StreamBaseServer)getRuntimeEnvironment().xxgetInternalServerInstance();        
    }

    @Override
    public void resume() throws Exception {
        super.resume();
        // A fresh pool on each resume. suspend and shutdown clear the field, so there is never
        // more than one pool at a time.
        executor = getRuntimeEnvironment().createExecutor(getNumWorkerThreads());
    }

    @Override
    public void suspend() throws Exception {
        super.suspend();
            shutdownExecutor();        
    }
    @Override
    public void shutdown() {
        super.shutdown();
            shutdownExecutor();
            if(adminClient != null)
                adminClient.close();
    }
    /**
     * Stops accepting work and waits up to the timeout for queued commands. Interruption is
     * logged. The field is cleared in finally, so a second call does nothing and the next resume
     * starts a new pool.
     */
    private void shutdownExecutor() {
        if(executor != null) {
            executor.shutdown();
            try {
                executor.awaitTermination(AWAIT_TERMINATION_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                getLogger().error("Error on executor shutdown for operator: " + getName(), e);
            } finally {
                executor = null;
            }
        }
    }
    
    public PortCounts getPortCounts() throws TypecheckException {
        // One data output plus one status output when enabled.
        return new PortCounts(INPUT_PORT_COUNT, INPUT_PORT_COUNT + (getEnableStatusPort()==true?1:0));
    }

    /**
     * Validation and the URI check run on the caller's thread and throw there. Only tuples that
     * pass are queued. The command itself runs later on a pool thread.
     */
    public void processTuple(final int inputPort, final Tuple inputTuple) throws StreamBaseException {
        assert command != null;
        command.validateProperties(this, inputTuple);
        // A remote command with an empty URI is rejected before any client is created.
        if(remote) {
            if(Util.isEmpty(uriExpression)) {
                String message = "Remote server set to 'true' but no remote server URI was supplied";
                if (getEnableStatusPort()) {
                    statusPort.onStatus(STATUS_PORT_TYPE_USER_INPUT, STATUS_PORT_ACTION_REJECTED, "URI", message, null, inputTuple);
                }    
                throw new PropertyTypecheckException(this, "serverURI", message);
            }
        }
        // Created from the runtime schema, so its leading fields line up with the input tuple's
        // fields.
        final Tuple outputTuple = outputSchema.createTuple();
        // Captures this tuple's property values. A setter called after submission does not change
        // what the queued command sees. Each tuple gets its own params, and with them its own
        // lazily created clients, closed when its command has run.
        final SbAdminParams params = new SbAdminParams(_server, logger, command, getServerURI(), remote,
                                                            getContainerName(), getContainerOptions(), getAddContainerAppFile(), getStartStopName, describeName, killConnectionConnectionId,
                                                            featureName, listConnectionsType, listType, listIncludeModules, listFullyQualifiedNames, listContainer,
                                                            leadership, getFreeFormCommand(), getFreeFormCommandLine(), operatorName, operatorProperty, operatorPropertyValue,
                                                            dynamicVariablePath, dynamicVariableValue, jdbcAction, jdbcDataSource, deployFile);
        // The callable handles every Throwable itself and returns null, so failures are reported
        // through logging, the status port and the error output rather than the Future.
        executor.submit(new Callable<Object>() {
            @Override
                public Object call() throws Exception {
                try {
                    processTupleImpl(params, inputTuple, outputTuple);
                } catch(Throwable t) {
                    logger.warn(getName(), t);
                    if (getEnableStatusPort()) {
                        // The enum constant's name is the status subject, and the exception
                        // message is the detail.
                        statusPort.onStatus(STATUS_PORT_TYPE_USER_INPUT, STATUS_PORT_ACTION_ERROR, params.getCommand().toString(), t.getMessage(), null, inputTuple);
                    }    
                                
                    sendErrorOutput(t, inputPort, inputTuple);
                } finally {
                    // Clients opened for this tuple are closed after success or failure alike.
                    params.closeClients();
                }
                return null;
            }
        });
    }

    /**
     * Runs the command's typed executor, fills in the input fields, then emits. The output is sent
     * only if every step succeeded.
     */
    private void processTupleImpl(final SbAdminParams params, Tuple inputTuple, final Tuple outputTuple) throws StreamBaseException {
        try {
            params.getCommand().getExecutor().execute(outputTuple, params);
            // Copies input fields into the leading slots after the executor ran. Index i is the
            // same field on both sides because of the schema layout built in typecheck.
            for (int i = 0; i < getInputSchema(INPUT_PORT_NUMBER).getFieldCount(); i++) {
                outputTuple.setField(i, inputTuple.getField(i));
            }
        } catch(StreamBaseException e) {
            logger.warn("Impl", e);
            throw e;
        }catch(Throwable t) {
            logger.warn("Impl", t);
            throw new StreamBaseException(t);
        }
        sendOutput(DATA_OUTPUT_PORT_NUMBER, outputTuple);
    }

    /**
     * Resolves the command immediately from its display name, ignoring case. Mapped names are used
     * only by free-form lookup.
     */
    public void setCommand(String command) {
        this.commandString = command;
        this.command = Command.fromString(commandString);
    }

    public String getCommand() {
        return this.commandString;
    }

    public void setRemote(boolean remote) {
        this.remote = remote;
    }

    public boolean isRemote() {
        return remote;
    }

    public void setServerURI(String uri) {
        this.uriExpression = uri;
    }

    public String getServerURI() {
        return this.uriExpression;
    }

    /**
     * The URI property is offered only for remote execution.
     */
    public boolean shouldEnableServerURI() {
        return this.remote == true;
    }

    /**
     * True only when the configured command is exactly the given constant.
     */
    private boolean shouldEnable(Command command) {
        return (this.command == command);
    }
    
    /**
     * Matches the command's property names against the template name, ignoring case. For example,
     * containerName matches ContainerName. A null command enables nothing.
     */
    private boolean shouldEnable(Command.PropertyTemplate propertyTemplate) {
        if(this.command == null) {
            return false;
        }
        for (Command.Property p : this.command.properties) {
            if(p.name.equalsIgnoreCase(propertyTemplate.name())) {
                return true;
            }
        }
        return false;
    }

    public LogLevel getLogLevel() {
        return this.logLevel;
    }

    public void setLogLevel(LogLevel level) {
        this.logLevel = level;
    }
    
    public boolean getEnableStatusPort() {
        return this.enableStatusPort;
    }

    public void setEnableStatusPort(boolean enableStatusPort){
        this.enableStatusPort = enableStatusPort;
    }

    public void setContainerName(String containerName) {
        this.containerName = containerName;
    }

    public String getContainerName() {
        return this.containerName;
    }

    public boolean shouldEnableContainerName() {
        return shouldEnable(Command.PropertyTemplate.ContainerName);
    }

    public void setContainerOptions(List<String> options) {
        this.containerOptions = options;
    }

    @SBExpressionPropertyType("list(string)") 
    public List<String> getContainerOptions() {
        return this.containerOptions;
    }

    public boolean shouldEnableContainerOptions() {
        return shouldEnable(Command.PropertyTemplate.ContainerOptions);
    }

    public void setStartStopName(String name) {
        this.getStartStopName = name;
    }

    public String getStartStopName() {
        return this.getStartStopName;
    }

    public boolean shouldEnableStartStopName() {
        return shouldEnable(Command.PropertyTemplate.StartStopName);
    }

    public void setCheckLicenseFeatureName(String name) {
        this.featureName = name;
    }

    /**
     * The getter names for command-specific properties must equal "get" plus the command name plus
     * the property name, because Property.isNull finds them by that pattern; renaming one breaks
     * validation.
     */
    public String getCheckLicenseFeatureName() {
        return this.featureName;
    }

    public boolean shouldEnableCheckLicenseFeatureName() {
        return shouldEnable(Command.CheckLicense);
    }

    public void setListConnectionsType(String type) {
        this.listConnectionsType = type;
    }

    public String getListConnectionsType() {
        return this.listConnectionsType;
    }

    public boolean shouldEnableListConnectionsType() {
        return shouldEnable(Command.ListConnections);
    }
    
    public void setListType(String listType) {
        this.listType = listType;
    }

    public String getListType() {
        return this.listType;
    }

    public boolean shouldEnableListType() {
        return shouldEnable(Command.List);
    }

    public void setListIncludeModules(Boolean listIncludeModules) {
        this.listIncludeModules = listIncludeModules;
    }

    public Boolean getListIncludeModules() {
        return this.listIncludeModules;
    }

    public boolean shouldEnableListIncludeModules() {
        return shouldEnable(Command.List);
    }
    
    public void setListFullyQualifiedNames(Boolean listFullyQualifiedNames) {
        this.listFullyQualifiedNames = listFullyQualifiedNames;
    }

    public Boolean getListFullyQualifiedNames() {
        return this.listFullyQualifiedNames;
    }

    public boolean shouldEnableListFullyQualifiedNames() {
        return shouldEnable(Command.List);
    }

    public void setListContainer(String container) {
        this.listContainer = container;
    }

    public String getListContainer() {
        return this.listContainer;
    }

    public boolean shouldEnableListContainer() {
        return shouldEnable(Command.List);
    }
    
    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public String getOperatorName() {
        return this.operatorName;
    }

    /**
     * Shared by the get and set operator-property commands, so it is enabled for either.
     */
    public boolean shouldEnableOperatorName() {
        return (shouldEnable(Command.GetOperatorProperty) || shouldEnable(Command.SetOperatorProperty));
    }
    
    public void setOperatorPropertyName(String operatorProperty) {
        this.operatorProperty = operatorProperty;
    }

    public String getOperatorPropertyName() {
        return this.operatorProperty;
    }

    public boolean shouldEnableOperatorPropertyName() {
        return (shouldEnable(Command.GetOperatorProperty) || shouldEnable(Command.SetOperatorProperty));
    }

    public void setOperatorPropertyValue(String operatorValue) {
        this.operatorPropertyValue = operatorValue;
    }

    public String getOperatorPropertyValue() {
        return this.operatorPropertyValue;
    }

    /**
     * Only setting a property needs a value.
     */
    public boolean shouldEnableOperatorPropertyValue() {
        return (shouldEnable(Command.SetOperatorProperty));
    }

    public void setAddDeployDeployFile(String deployFile) {
        this.deployFile = deployFile;
    }

    /**
     * Named addDeploy plus deployFile so that isNull finds it for AddDeploy's deployFile property.
     */
    public String getAddDeployDeployFile() {
        return this.deployFile;
    }

    public boolean shouldEnableAddDeployDeployFile() {
        return shouldEnable(Command.AddDeploy);
    }

    public void setDynamicVariablePath(String dynamicVariablePath) {
        this.dynamicVariablePath = dynamicVariablePath;
    }

    public String getDynamicVariablePath() {
        return this.dynamicVariablePath;
    }

    public boolean shouldEnableDynamicVariablePath() {
        // The path is used by both the get and the set dynamic-variable commands.
        return (shouldEnable(Command.GetDynamicVariable) || shouldEnable(Command.SetDynamicVariable));
    }

    public void setDynamicVariableValue(String dynamicVariableValue) {
        this.dynamicVariableValue = dynamicVariableValue;
    }

    public String getDynamicVariableValue() {
        return this.dynamicVariableValue;
    }

    public boolean shouldEnableDynamicVariableValue() {
        return (shouldEnable(Command.SetDynamicVariable));
    }

    public void setDescribeName(String name) {
        this.describeName = name;
    }

    public String getDescribeName() {
        return this.describeName;
    }
    public boolean shouldEnableDescribeName() {
        return shouldEnable(Command.Describe);
    }

    public void setJdbcAction(String action) {
        this.jdbcAction = action;
    }

    public String getJdbcAction() {
        return this.jdbcAction;
    }
    public boolean shouldEnableJdbcAction() {
        return shouldEnable(Command.ManageJdbcConnections);
    }

    public void setJdbcDataSource(String dataSourceId) {
        this.jdbcDataSource = dataSourceId;
    }

    public String getJdbcDataSource() {
        return this.jdbcDataSource;
    }

    public boolean shouldEnableJdbcDataSource() {
        return shouldEnable(Command.ManageJdbcConnections);
    }

    public void setKillConnectionConnectionId(String connectionId) {
        this.killConnectionConnectionId = connectionId;
    }

    public String getKillConnectionConnectionId() {
        // Null is valid for this property and means kill all connections.
        return this.killConnectionConnectionId ;
    }

    public boolean shouldEnableKillConnectionConnectionId() {
        return shouldEnable(Command.KillConnection);
    }
    
    public void setSetLeadershipLeadership(String leadership) {
        this.leadership = leadership;
    }

    /**
     * Named setLeadership plus leadership, matching SetLeadership's property for the reflective
     * null check.
     */
    public String getSetLeadershipLeadership() {
        return this.leadership;
    }

    public boolean shouldEnableSetLeadershipLeadership() {
        return shouldEnable(Command.SetLeadership);
    }

    public void setAddContainerAppFile(String options) {
        this.appFile = options;
    }

    /**
     * Read as addContainer plus appFile for AddContainer's required app file property.
     */
    public String getAddContainerAppFile() {
        return this.appFile;
    }

    public boolean shouldEnableAddContainerAppFile() {
        return shouldEnable(Command.AddContainer);
    }
    
    public void setFreeFormCommand(String freeFormCommand) {
        this.freeFormCommand = freeFormCommand;
    }

    /**
     * Read through getFreeFormCommand by both the null check and processTuple's params copy.
     */
    public String getFreeFormCommand() {
        return freeFormCommand;
    }

    public boolean shouldEnableFreeFormCommand() {
        return shouldEnable(Command.FreeForm);
    }

    public void setFreeFormCommandLine(String commandLine) {
        this.commandLine = commandLine;
    }

    /**
     * Backed by the commandLine field. Null here means FreeForm runs with no arguments.
     */
    public String getFreeFormCommandLine() {
        return commandLine;
    }

    public boolean shouldEnableFreeFormCommandLine() {
        return shouldEnable(Command.FreeForm);
    }
    /** Returns the number of worker threads.
     */
    public int getNumWorkerThreads() {
        // Used when resume creates the pool, not on every tuple.
        return this.numWorkerThreads;
    }

    public void setNumWorkerThreads(int numWorkerThreads) {
        this.numWorkerThreads = numWorkerThreads;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean shouldEnableUsername() {
        return (false == remote);
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean shouldEnablePassword() {
        return (false == remote);
    }
}
