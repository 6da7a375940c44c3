/*
 * Builds the ordered descriptor list the property editor shows for SbAdminOperator. It starts with
 * the command choice, whose allowed names come from Command.getNames. Next come the remote
 * connection settings, the log level taken from the Operator.LogLevel enum, server options and
 * credentials. Last, it appends whatever descriptors Command supplies for its per-command
 * parameters. The order of the add calls is the order the editor receives.
 */
package com.melnodor.sb.operator.sbadmin;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.EnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.List;

/**
 * Describes the Admin operator's properties to the property editor: its own settings, then the
 * per-command parameters, which are expressions evaluated for each input tuple.
 */
public class SbAdminOperatorBeanInfo extends SBSimpleBeanInfo {

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		List<SBPropertyDescriptor> descriptors = new ArrayList<SBPropertyDescriptor>();
		// Command is the only property here that is not marked optional.
		descriptors.add(new EnumPropertyDescriptor("command", SbAdminOperator.class, SbAdminOperator.Command.getNames())
				.displayName("Command")
				.description("The admin command to run for each input tuple"));
		descriptors.add(new SBPropertyDescriptor("remote", SbAdminOperator.class)
				.displayName("Remote Server")
				.description("Run the command against the server at the Server URI instead of the local server")
				.optional());
		// Like remote, this is optional; the description ties it to remote being set.
		descriptors.add(new SBPropertyDescriptor("serverURI", SbAdminOperator.class)
				.displayName("Server URI")
				.description("URI of the remote server")
				.optional());
		// The choices for logLevel come from the Java enum itself, not from a list of names.
		descriptors.add(new JavaEnumPropertyDescriptor("logLevel", SbAdminOperator.class, Operator.LogLevel.class)
				.displayName("Log Level")
				.optional());
		descriptors.add(new SBPropertyDescriptor("enableStatusPort", SbAdminOperator.class)
				.displayName("Enable Status Port")
				.optional());
		descriptors.add(new SBPropertyDescriptor("numWorkerThreads", SbAdminOperator.class)
				.displayName("Number of Worker Threads")
				.optional());
		descriptors.add(new SBPropertyDescriptor("username", SbAdminOperator.class)
				.displayName("User Name")
				.optional());
		descriptors.add(new SBPropertyDescriptor("password", SbAdminOperator.class)
				.displayName("Password")
				.optional());
		// Command's descriptors are appended after all the fixed ones. A List keeps duplicates, so
		// a name repeated there would appear twice.
		descriptors.addAll(SbAdminOperator.Command.getSBPropertyDescriptors());
		// toArray with a zero-length array allocates a result of the exact size.
		return descriptors.toArray(new SBPropertyDescriptor[0]);
	}
}
