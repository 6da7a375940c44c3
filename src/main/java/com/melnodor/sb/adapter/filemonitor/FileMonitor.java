/*
 * Watches file system paths for created, deleted and modified entries and emits one tuple per
 * event, using the Java WatchService on a separate thread started through registerRunnable. Paths
 * to watch come from the watch path property at init and, when the control port is enabled, from
 * each control tuple. Both routes only build a FileMonitorItem and put it on a concurrent queue.
 * The monitoring thread in run() drains that queue on each loop pass, registering or unregistering
 * watch keys in two maps that only it touches. It then polls the watch service and turns each
 * event into a data tuple through outputUpdate, while registration results and errors go to an
 * optional status port.
 */
package com.melnodor.sb.adapter.filemonitor;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * typecheck fixes the output schemas and creates the status port, init resolves runtime fields and
 * queues the startup path, and run() is the monitoring loop that does all watch-service work.
 */
public class FileMonitor extends InputAdapter implements Parameterizable, Runnable
{
	/**
	 * Event names written to the Event output field; Monitored marks the listing of existing
	 * entries made at registration when file-name output is requested.
	 */
	private static final String MODIFIED_EVENT_OUTPUT_NAME = "Modified";
	private static final String DELETED_EVENT_OUTPUT_NAME = "Deleted";
	private static final String CREATED_EVENT_OUTPUT_NAME = "Created";
	private static final String MONITORED_EVENT_OUTPUT_NAME = "Monitored";

	/**
	 * Output field names; PassThroughFields is added to the schema only when the control port is
	 * enabled.
	 */
	private static final String PATH_OUTPUT_FIELDNAME = "Path";
	private static final String CONTEXT_PATH_FIELDNAME = "Context";
	private static final String EVENT_OUTPUT_FIELDNAME = "Event";
	private static final String PASS_THROUGH_FIELDS_OUTPUT_FIELDNAME = "PassThroughFields";

	/**
	 * Port 0 serves both as the control input and the data output; the status output, when
	 * enabled, is port 1, which is why getPortCounts then reports two outputs.
	 */
	private static final int CONTROL_INPUT_PORT_NUMBER = 0;
	private static final int DATA_OUTPUT_PORT_NUMBER = 0;
	private static final int STATUS_OUTPUT_PORT_NUMBER = 1;

	/**
	 * Default control field names, matching the fields proposed by createControlPortSchema.
	 */
	private static final String DEFAULT_CONTROL_PORT_PATH_FIELDNAME = "Path";
	private static final String DEFAULT_NOTIFY_ON_CREATE_FIELDNAME = "NotifyOnCreate";
	private static final String DEFAULT_NOTIFY_ON_DELETE_FIELDNAME = "NotifyOnDelete";
	private static final String DEFAULT_NOTIFY_ON_MODIFY_FIELDNAME = "NotifyOnModified";
	private static final String DEFAULT_WATCH_SUB_DIRECTORIES_FIELDNAME = "WatchSubDirectories";
	private static final String DEFAULT_OUTPUT_FILE_NAMES_ON_MONITOR_FIELDNAME = "";

	public static final long serialVersionUID = 1412802043983L;

	/**
	 * Starts as the framework logger so the constructor can log; init replaces it with one set to
	 * the configured log level.
	 */
	private Logger logger = null;
	private LogLevel logLevel;
	private String displayName = "TIBCO StreamBase File Monitor Adapter";
	/**
	 * Stays null unless typecheck runs with the status port enabled; sendStatusTuple relies on
	 * that null to drop status output.
	 */
	private StatusPort statusPort = null;
	private boolean enableControlPort;
	private boolean enableStatusPort;
	private String watchPath;
	private boolean watchCreate;
	private boolean watchDelete;
	private boolean watchModified;
	private boolean watchSubDirectories;
	private String pathFieldName;
	private String notifyOnCreateFieldName;
	private String notifyOnDeleteFieldName;
	private String notifyOnModifiedFieldName;
	private String watchSubDirectoriesFieldName;
	private String outputFileNamesOnMonitorFieldName;
	/**
	 * Property default used for the startup watch path and for control tuples whose matching field
	 * is absent or null.
	 */
	private boolean outputFileNamesOnMonitor = false;

	/**
	 * Copied into each FileMonitorItem when it is built, so changing these after a path is queued
	 * does not affect that path.
	 */
	private boolean ignoreDuplicateUpdates;
	private int ignoreDuplicateUpdatesMilliseconds;

	/**
	 * Hands watch and remove requests from the engine thread (init, processTuple) to the
	 * monitoring thread; ConcurrentLinkedQueue lets both sides add and poll without further
	 * locking.
	 */
	private final ConcurrentLinkedQueue<FileMonitorItem> fileMonitorItemsQueue = new ConcurrentLinkedQueue<FileMonitorItem>();

	/**
	 * Maps the absolute path of each watched directory to the item that owns its watch key; a
	 * watched file is keyed by its parent directory. watchKeyFileMonitorItems is the reverse
	 * lookup used when a key is signalled. The register and unregister code keeps the two maps in
	 * step, and both are read and changed only from methods reached from run().
	 */
	private final HashMap<Path, FileMonitorItem> fileMonitorItems = new HashMap<Path, FileMonitorItem>();
	private final HashMap<WatchKey, FileMonitorItem> watchKeyFileMonitorItems = new HashMap<WatchKey, FileMonitorItem>();

	private Schema controlPortSchema;
	/**
	 * Resolved in init from the configured field names; each optional one stays null when the
	 * control schema lacks it, and processTuple then falls back to the property value.
	 */
	private Field pathField = null;
	private Field notifyOnCreateField = null;
	private Field notifyOnDeleteField = null;
	private Field notifyOnModifiedField = null;
	private Field watchSubDirectoriesField = null;
	private Field outputFileNamesOnMonitorField = null;

	/**
	 * Runtime schema of the data port, set in init and used by sendOutputTuple to build every
	 * tuple.
	 */
	private Schema dataSchema = null;

	/**
	 * Sets the defaults: watch the root directory for all three event kinds, no recursion, control
	 * and status ports off, and duplicate suppression off with a 5000 ms window ready for when it
	 * is turned on.
	 */
	public FileMonitor()
	{
		logger = getLogger();

		setPortHints(0, 1);

		setDisplayName(displayName);
		setShortDisplayName(this.getClass().getSimpleName());
		setDisplayDescription("The File Monitor adapter monitors the file system for creation, modification, and deletion of directories and files. For each " +
				"such event, the adapter emits tuples that specify the path name and the type of change that occurred.");

		setLogLevel(LogLevel.INFO);
		setEnableControlPort(false);
		setEnableStatusPort(false);
		setWatchPath("/");
		setWatchCreate(true);
		setWatchDelete(true);
		setWatchModified(true);
		setWatchSubDirectories(false);
		setPathFieldName(DEFAULT_CONTROL_PORT_PATH_FIELDNAME);
		setNotifyOnCreateFieldName(DEFAULT_NOTIFY_ON_CREATE_FIELDNAME);
		setNotifyOnDeleteFieldName(DEFAULT_NOTIFY_ON_DELETE_FIELDNAME);
		setNotifyOnModifiedFieldName(DEFAULT_NOTIFY_ON_MODIFY_FIELDNAME);
		setWatchSubDirectoriesFieldName(DEFAULT_WATCH_SUB_DIRECTORIES_FIELDNAME);
		setOutputFileNamesOnMonitorFieldName(DEFAULT_OUTPUT_FILE_NAMES_ON_MONITOR_FIELDNAME);

		setIgnoreDuplicateUpdates(false);
		setIgnoreDuplicateUpdatesMilliseconds(5000);
	}

	/**
	 * Example: control and status ports both enabled gives 1 input and 2 outputs; both disabled
	 * gives 0 inputs and 1 output, the data port alone.
	 */
	@Override public PortCounts getPortCounts()
	{
		return new PortCounts(isEnableControlPort() ? 1 : 0, isEnableStatusPort() ? 2 : 1);
	}

	@Override public URL getIconResource(IconKind iconType)
	{
		// Icons are loaded from resources beside this class; any other icon kind has none.
		switch(iconType)
		{
            case CANVAS_OVERLAY_ICON:
				return this.getClass().getResource("file_monitor_adapter_48x48.png");
            case PALETTE_ICON_LARGE:
				return this.getClass().getResource("file_monitor_adapter_32x32.png");
            case PALETTE_ICON_SMALL:
				return this.getClass().getResource("file_monitor_adapter_16x16.png");
            default:
                return null;
		}
	}

	/**
	 * With the control port on, the watch path is optional and only checked if set, the path field
	 * must be a string and each named flag field must be boolean. With it off, a non-empty,
	 * existing watch path is required. The data schema is built last because its pass-through
	 * field nests the control schema.
	 */
	@Override public void typecheck() throws TypecheckException
	{
		requireInputPortCount(isEnableControlPort() ? 1 : 0);

		if (isEnableControlPort())
		{
			controlPortSchema = getInputSchema(CONTROL_INPUT_PORT_NUMBER);

			// Existence is checked at typecheck time only; a path missing at run time is reported
			// by register as a status error instead.
			if (!Util.isEmpty(getWatchPath()))
				typecheckWatchPathExists();

			// Checked if the field exists and is of type string.
			try
			{
				// The path field is mandatory with a control port because processTuple reads it
				// from every control tuple.
				if (Util.isEmpty(pathFieldName) || controlPortSchema.hasField(pathFieldName) == false ||  controlPortSchema.getField(pathFieldName).getDataType() != DataType.STRING)
					throw new PropertyTypecheckException(this, "pathFieldName", String.format("The path field must exist in the incoming tuple and and be of type %s.", DataType.STRING.getName()));
			}
			catch (TupleException e)
			{
			}

			// Checked if the field exists and is of type boolean if specified
			try
			{
				// Flag fields are optional: an empty name skips the check, and processTuple then
				// uses the property value for that flag.
				if (!Util.isEmpty(notifyOnCreateFieldName) && (controlPortSchema.hasField(notifyOnCreateFieldName) == false ||  controlPortSchema.getField(notifyOnCreateFieldName).getDataType() != DataType.BOOL))
					throw new PropertyTypecheckException(this, "notifyOnCreateFieldName", String.format("The notify on create field must exists in the incoming tuple when specified and be of type %s.", DataType.BOOL.getName()));
			}
			catch (TupleException e)
			{
			}

			// Checked if the field exists and is of type boolean if specified
			try
			{
				if (!Util.isEmpty(notifyOnDeleteFieldName) && (controlPortSchema.hasField(notifyOnDeleteFieldName) == false ||  controlPortSchema.getField(notifyOnDeleteFieldName).getDataType() != DataType.BOOL))
					throw new PropertyTypecheckException(this, "notifyOnDeleteFieldName", String.format("The notify on delete field must exists in the incoming tuple when specified and be of type %s.", DataType.BOOL.getName()));
			}
			catch (TupleException e)
			{
			}

			// Checked if the field exists and is of type boolean if specified
			try
			{
				if (!Util.isEmpty(notifyOnModifiedFieldName) && (controlPortSchema.hasField(notifyOnModifiedFieldName) == false ||  controlPortSchema.getField(notifyOnModifiedFieldName).getDataType() != DataType.BOOL))
					throw new PropertyTypecheckException(this, "notifyOnModifiedFieldName", String.format("The notify on modified field must exists in the incoming tuple when specified and be of type %s.", DataType.BOOL.getName()));
			}
			catch (TupleException e)
			{
			}

			// Checked if the field exists and is of type boolean if specified
			try
			{
				if (!Util.isEmpty(watchSubDirectoriesFieldName) && (controlPortSchema.hasField(watchSubDirectoriesFieldName) == false ||  controlPortSchema.getField(watchSubDirectoriesFieldName).getDataType() != DataType.BOOL))
					throw new PropertyTypecheckException(this, "watchSubDirectoriesFieldName", String.format("The watch sub directories field must exists in the incoming tuple when specified and be of type %s.", DataType.BOOL.getName()));
			}
			catch (TupleException e)
			{
			}

			// Checked if the field exists and is of type boolean if specified
			try
			{
				if (!Util.isEmpty(outputFileNamesOnMonitorFieldName) && (controlPortSchema.hasField(outputFileNamesOnMonitorFieldName) == false ||  controlPortSchema.getField(outputFileNamesOnMonitorFieldName).getDataType() != DataType.BOOL))
					throw new PropertyTypecheckException(this, "outputFileNamesOnMonitorFieldName", String.format("The output file names on monitor field must exists in the incoming tuple when specified and be of type %s.", DataType.BOOL.getName()));
			}
			catch (TupleException e)
			{
			}
		}
		else
		{
			// Without a control port, the watch path is the only source of paths to watch.
			if (Util.isEmpty(getWatchPath()))
				throw new PropertyTypecheckException(this, "watchPath", "The watch path must have a value when the control port is disabled");

			typecheckWatchPathExists();
		}

		// createOutputSchema reads the control schema only when the control port is on, so no
		// pass-through field is added otherwise.
		Schema dataSchema = createOutputSchema(controlPortSchema);
		setOutputSchema(DATA_OUTPUT_PORT_NUMBER, dataSchema);

		if (isEnableStatusPort())
		{
			statusPort = new StatusPort(STATUS_OUTPUT_PORT_NUMBER, this, logger, controlPortSchema, true, false);
			setOutputSchema(STATUS_OUTPUT_PORT_NUMBER, statusPort.getSchema());
		}
	}

	/**
	 * Paths.get resolves a relative watch path against the process working directory; the error
	 * reports the absolute form so the user sees where it looked.
	 */
	private void typecheckWatchPathExists() throws PropertyTypecheckException
	{
		Path path = Paths.get(getWatchPath());

		if (!Files.exists(path))
			 throw new PropertyTypecheckException(this, "watchPath", String.format("The path %s does not exist", path.toAbsolutePath().toString()));
	}

	/**
	 * Proposes a string path field and five boolean flag fields; the path field and the four flag
	 * fields named by the DEFAULT constants use the same names as the field-name property
	 * defaults.
	 */
	private Schema createControlPortSchema(String mainName)
	{
		return new Schema(mainName + "ControlSchema",
				new Field[] {
				new Field(DEFAULT_CONTROL_PORT_PATH_FIELDNAME, CompleteDataType.forString()),
				new Field(DEFAULT_NOTIFY_ON_CREATE_FIELDNAME, CompleteDataType.forBoolean()),
				new Field(DEFAULT_NOTIFY_ON_DELETE_FIELDNAME, CompleteDataType.forBoolean()),
				new Field(DEFAULT_NOTIFY_ON_MODIFY_FIELDNAME, CompleteDataType.forBoolean()),
				new Field(DEFAULT_WATCH_SUB_DIRECTORIES_FIELDNAME, CompleteDataType.forBoolean()),
				new Field("OutputFileNamesOnMonitor", CompleteDataType.forBoolean())
				});
	}

	/**
	 * Fixed fields Path, Context and Event; when the control port is on, the whole control tuple
	 * is nested as PassThroughFields so downstream operators can tell which request produced an
	 * event.
	 */
	private Schema createOutputSchema(Schema inputSchema)
	{
		ArrayList<Field> fields = new ArrayList<Field>();

		fields.add(new Field(PATH_OUTPUT_FIELDNAME, CompleteDataType.forString()));
		fields.add(new Field(CONTEXT_PATH_FIELDNAME, CompleteDataType.forString()));
		fields.add(new Field(EVENT_OUTPUT_FIELDNAME, CompleteDataType.forString()));

		if (isEnableControlPort())
			fields.add(new Field(PASS_THROUGH_FIELDS_OUTPUT_FIELDNAME, CompleteDataType.forTuple(inputSchema)));

		return new Schema("", fields.toArray(new Field[0]));
	}

	@Override public Schema[] getProposedInputSchemas(String name)
	{
		return new Schema[] { createControlPortSchema(name) };
	}

	/**
	 * Field handles are resolved once here so processTuple does not look names up per tuple.
	 */
	@Override public void init() throws StreamBaseException
	{
		super.init();

		logger = AdapterUtil.getLogger(this, getLogLevel());

		dataSchema = getRuntimeOutputSchema(DATA_OUTPUT_PORT_NUMBER);

		if (isEnableControlPort())
		{
			controlPortSchema = getRuntimeInputSchema(CONTROL_INPUT_PORT_NUMBER);

			// Typecheck already required this field, but init works from the runtime schema, so it
			// is checked again before use.
			if (!controlPortSchema.hasField(pathFieldName))
				throw new StreamBaseException("Unable to find the path field in the control port schema");
			pathField = controlPortSchema.getField(pathFieldName);

			if (controlPortSchema.hasField(notifyOnCreateFieldName))
				notifyOnCreateField = controlPortSchema.getField(notifyOnCreateFieldName);

			if (controlPortSchema.hasField(notifyOnDeleteFieldName))
				notifyOnDeleteField = controlPortSchema.getField(notifyOnDeleteFieldName);

			if (controlPortSchema.hasField(notifyOnModifiedFieldName))
				notifyOnModifiedField = controlPortSchema.getField(notifyOnModifiedFieldName);

			if (controlPortSchema.hasField(watchSubDirectoriesFieldName))
				watchSubDirectoriesField = controlPortSchema.getField(watchSubDirectoriesFieldName);

			if (controlPortSchema.hasField(outputFileNamesOnMonitorFieldName))
				outputFileNamesOnMonitorField = controlPortSchema.getField(outputFileNamesOnMonitorFieldName);
		}

		// Registers run() with the adapter framework as the monitoring thread; the watch service
		// is created there, so every registration waits for that thread to drain the queue.
		registerRunnable(this, true);

		// The startup path is queued with no control tuple, so its status tuples and pass-through
		// field carry none. This also happens when the control port is on and a watch path is set.
		if (!Util.isEmpty(watchPath))
			addPathToWatchService(null, Paths.get(watchPath), watchCreate, watchDelete, watchModified, watchSubDirectories, outputFileNamesOnMonitor);
	}

	/**
	 * Control tuples only queue a request; the monitoring thread does the work. Each flag starts
	 * at its property value and is replaced only by a non-null field value. Example: with
	 * watchCreate true, a tuple whose NotifyOnCreate is null still watches creation, while false
	 * in that field turns it off for this path only.
	 */
	@Override public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException
	{
		Path path = Paths.get(tuple.getString(pathField));

		boolean create = watchCreate;
		boolean delete = watchDelete;
		boolean modified = watchModified;
		boolean subDirectories = watchSubDirectories;
		boolean tmpOutputFileNamesOnMonitor = outputFileNamesOnMonitor;

		if (notifyOnCreateField != null && !tuple.isNull(notifyOnCreateField))
			create = tuple.getBoolean(notifyOnCreateField);

		if (notifyOnDeleteField != null && !tuple.isNull(notifyOnDeleteField))
			delete = tuple.getBoolean(notifyOnDeleteField);

		if (notifyOnModifiedField != null && !tuple.isNull(notifyOnModifiedField))
			modified = tuple.getBoolean(notifyOnModifiedField);

		if (watchSubDirectoriesField != null && !tuple.isNull(watchSubDirectoriesField))
			subDirectories = tuple.getBoolean(watchSubDirectoriesField);

		if (outputFileNamesOnMonitorField != null && !tuple.isNull(outputFileNamesOnMonitorField))
			tmpOutputFileNamesOnMonitor = tuple.getBoolean(outputFileNamesOnMonitorField);

		addPathToWatchService(tuple, path, create, delete, modified, subDirectories, tmpOutputFileNamesOnMonitor);
	}

	/**
	 * Snapshots the duplicate-update settings into the item. notify wakes any thread waiting on
	 * the queue monitor; run() itself checks the queue on every loop pass, about every 100 ms when
	 * idle.
	 */
	private void addPathToWatchService(Tuple tuple,	Path path, boolean create, boolean delete, boolean modifed, boolean subDirectories, boolean tmpOutputFileNamesOnMonitor)
	{
		FileMonitorItem pathWatchItem = new FileMonitorItem(tuple, path, create, delete, modifed, subDirectories, getIgnoreDuplicateUpdates(), getIgnoreDuplicateUpdatesMilliseconds(), tmpOutputFileNamesOnMonitor);

		// Queued items are picked up by the monitoring thread in run()
		synchronized (fileMonitorItemsQueue)
		{
			fileMonitorItemsQueue.add(pathWatchItem);
			fileMonitorItemsQueue.notify();
		}
	}

	/**
	 * For the ENTRY_CREATE, ENTRY_DELETE and ENTRY_MODIFY kinds on the default file system,
	 * context() is a Path relative to the watched directory, so run() narrows events to
	 * WatchEvent<Path> here after skipping OVERFLOW.
	 */
	@SuppressWarnings("unchecked")
	static <T> WatchEvent<T> castWatchEvent(WatchEvent<?> event)
	{
		return (WatchEvent<T>)event;
	}

	/**
	 * Emits one Monitored tuple per direct entry of a directory (files and subdirectories alike,
	 * without recursing) or one for a single file, with startPath as the Context. Because of
	 * NOFOLLOW_LINKS, a symbolic link to a directory is emitted as one entry rather than listed.
	 */
	private void outputPathFiles(final FileMonitorItem fileMonitorItem, final Path startPath, final Path path) throws IOException
	{
		if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
		{
			try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(path))
			{
				for (Path pathItem : directoryStream)
					sendOutputTuple(fileMonitorItem, MONITORED_EVENT_OUTPUT_NAME, pathItem, startPath);
			}
		}
		else
			sendOutputTuple(fileMonitorItem, MONITORED_EVENT_OUTPUT_NAME, path, startPath);
	}

	/**
	 * Handles one queued add request on the monitoring thread. Watch keys are registered before
	 * existing entries are listed, so an entry created during the listing still raises an event.
	 * If the path does not exist, no key is registered and only an error status is sent.
	 */
	private void register(final WatchService watchService, final FileMonitorItem fileMonitorItem) throws IOException
	{
		if (Files.exists(fileMonitorItem.getPath()))
		{
			if (fileMonitorItem.getSubDirectories())
			{
				// A recursive watch registers every directory present now. Directories created
				// later are added from outputUpdate.
				Files.walkFileTree(fileMonitorItem.getPath(), new SimpleFileVisitor<Path>()
				{
				    @Override
					public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes attrs) throws IOException
				    {
				    	registerPath(watchService, fileMonitorItem, directory);
				        return FileVisitResult.CONTINUE;
				    }
				});
			}
			else
				registerPath(watchService, fileMonitorItem, fileMonitorItem.getPath());

			// With recursion, each visited directory lists its direct children, so every entry
			// below the root is emitted once and the root itself is not. Example: root /d holding
			// a.txt and sub/b.txt gives Monitored for /d/a.txt, /d/sub and /d/sub/b.txt.
			if (fileMonitorItem.shouldOutputFileNamesOnMonitor())
			{
				if (fileMonitorItem.getSubDirectories())
				{
					Files.walkFileTree(fileMonitorItem.getPath(), new SimpleFileVisitor<Path>()
					{
					    @Override
						public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes attrs) throws IOException
					    {
					    	outputPathFiles(fileMonitorItem, fileMonitorItem.getPath(), directory);
					        return FileVisitResult.CONTINUE;
					    }
					});
				}
				else
					outputPathFiles(fileMonitorItem, fileMonitorItem.getPath(), fileMonitorItem.getPath());
			}

			// Example message for a recursive watch: "Registered path and its subdirectories for
			// monitoring of ...", with the tail taken from getMonitorString.
			sendStatusTuple("Monitor", "Register", fileMonitorItem.getPath().toAbsolutePath().toString(), String.format("Registered path%s for monitoring of %s", (fileMonitorItem.getSubDirectories() ? " and its subdirectories" : ""), fileMonitorItem.getMonitorString()), Timestamp.now(), fileMonitorItem.getTuple());
		}
		else
			sendStatusTuple("Monitor", "Error", fileMonitorItem.getPath().toString(), String.format("Failed to register, the path does not exist"), Timestamp.now(), fileMonitorItem.getTuple());
	}

	/**
	 * Watch keys exist only for directories, so a file is watched through its parent directory,
	 * and the maps are keyed by that absolute directory path. Adding a file under a directory that
	 * already has an item only extends that item's file set, reusing its key and event kinds.
	 * Registering a directory again cancels and replaces the earlier key and item.
	 */
	private void registerPath(final WatchService watchService, FileMonitorItem fileMonitorItem, Path path) throws IOException
	{
		boolean isDirectory = Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS);
		Path directoryPath = isDirectory ? path.toAbsolutePath() : path.toAbsolutePath().getParent();

		if (!isDirectory && fileMonitorItems.containsKey(directoryPath))
		{
			FileMonitorItem orginalPathWatchItem = fileMonitorItems.get(directoryPath);

			orginalPathWatchItem.addFile(path);

			return;
		}

		if (fileMonitorItems.containsKey(directoryPath))
		{
			if (watchKeyFileMonitorItems.containsKey(fileMonitorItems.get(directoryPath).getWatchKey()))
			{
				fileMonitorItems.get(directoryPath).getWatchKey().cancel();
				watchKeyFileMonitorItems.remove(fileMonitorItems.get(directoryPath).getWatchKey());
			}

			fileMonitorItems.remove(directoryPath);
		}

		// True for subdirectories found by a recursive walk or created later; they get a child
		// item from createChild so each directory has its own key and map entries, while the root
		// keeps the queued item.
		boolean child =  !fileMonitorItem.getPath().equals(path);

		WatchKey watchKey = directoryPath.register(watchService, fileMonitorItem.getPathEventModifiers());

		if (child)
			fileMonitorItem = fileMonitorItem.createChild(path);

		if (logger.isTraceEnabled())
			logger.trace(String.format("Registering %s", path.toAbsolutePath().toString()));

		// The item records what it covers so run() can filter later events through isMonitoring.
		if (isDirectory)
			fileMonitorItem.addDirectoryFiles(directoryPath);
		else
			fileMonitorItem.addFile(path);

		// The key is stored in the item before both map entries are written, so every mapped item
		// has a key to cancel on unregister.
		fileMonitorItem.setWatchKey(watchKey);

		watchKeyFileMonitorItems.put(watchKey, fileMonitorItem);
		fileMonitorItems.put(directoryPath, fileMonitorItem);
	}

	/**
	 * Handles a queued remove request, looked up by the directory that holds the requested path. A
	 * directory request against a directory watch cancels its key, and for recursive requests the
	 * keys of registered subdirectories. A file request against a directory watch only drops the
	 * file from its set. A file request against a file-based watch drops the file and cancels the
	 * key once no watched file is left in that directory. Every outcome, including a path never
	 * registered, produces one status tuple.
	 */
	private void unregisterPathWatchItem(FileMonitorItem fileMonitorItem)
	{
		Path unregDirectory = fileMonitorItem.getDirectory();

		if (fileMonitorItems.containsKey(unregDirectory))
		{
			FileMonitorItem orginalPathWatchItem = fileMonitorItems.get(unregDirectory);

			// The existing item decides the case: it was registered either for the whole directory
			// or only for files in it.
			if (orginalPathWatchItem.isDirectory())
			{
				if (fileMonitorItem.isDirectory())
				{
					orginalPathWatchItem.getWatchKey().cancel();

					if (watchKeyFileMonitorItems.containsKey(orginalPathWatchItem.getWatchKey()))
						watchKeyFileMonitorItems.remove(orginalPathWatchItem.getWatchKey());

					fileMonitorItems.remove(unregDirectory);

					// Whether subdirectories are removed depends on the remove request's own flag,
					// not on how the path was first registered.
					if (fileMonitorItem.getSubDirectories())
						unregisterSubDirectories(fileMonitorItem);

					sendStatusTuple("Monitor", "Unregister", fileMonitorItem.getPath().toAbsolutePath().toString(), String.format("Unregistered path from monitoring"), Timestamp.now(), fileMonitorItem.getTuple());
				}
				else
				{
					if (orginalPathWatchItem.removeFile(fileMonitorItem.getPath().toAbsolutePath()))
						sendStatusTuple("Monitor", "Unregister", fileMonitorItem.getPath().toAbsolutePath().toString(), String.format("Unregistered path from monitoring"), Timestamp.now(), fileMonitorItem.getTuple());
					else
						sendStatusTuple("Monitor", "Error", fileMonitorItem.getPath().toAbsolutePath().toString(), String.format("Failed to unregister path from monitoring, the given path was not previously registered"), Timestamp.now(), fileMonitorItem.getTuple());
				}
			}
			else
			{
				if (orginalPathWatchItem.removeFile(fileMonitorItem.getPath().toAbsolutePath()))
					sendStatusTuple("Monitor", "Unregister", fileMonitorItem.getPath().toAbsolutePath().toString(), String.format("Unregistered path from monitoring"), Timestamp.now(), fileMonitorItem.getTuple());
				else
					sendStatusTuple("Monitor", "Error", fileMonitorItem.getPath().toAbsolutePath().toString(), String.format("Failed to unregister path from monitoring, the given path was not previously registered"), Timestamp.now(), fileMonitorItem.getTuple());

				// Example: a.txt and b.txt watched in /d share one key; removing a.txt leaves a
				// count of 1 and keeps the key, then removing b.txt reaches 0 and cancels the key
				// for /d.
				if (orginalPathWatchItem.getFileCount() <= 0)
				{
					orginalPathWatchItem.getWatchKey().cancel();

					if (watchKeyFileMonitorItems.containsKey(orginalPathWatchItem.getWatchKey()))
						watchKeyFileMonitorItems.remove(orginalPathWatchItem.getWatchKey());

					fileMonitorItems.remove(unregDirectory);
				}
			}
		}
		else
			sendStatusTuple("Monitor", "Error", fileMonitorItem.getPath().toAbsolutePath().toString(), String.format("Failed to unregister path from monitoring, the given path was not previously registered"), Timestamp.now(), fileMonitorItem.getTuple());
	}

	/**
	 * Walks the directories now on disk under the path and cancels each one that has a registered
	 * item; a registered subdirectory that no longer exists is not reached. An IOException ends
	 * the walk and is reported as a single status error.
	 */
	private void unregisterSubDirectories(FileMonitorItem fileMonitorItem)
	{
		try
		{
			Files.walkFileTree(fileMonitorItem.getPath(), new SimpleFileVisitor<Path>()
			{
			    @Override
				public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes attrs) throws IOException
			    {
			    	if (fileMonitorItems.containsKey(directory))
					{
			    		FileMonitorItem subFileMonitorItem = fileMonitorItems.get(directory);

			    		subFileMonitorItem.getWatchKey().cancel();

						if (watchKeyFileMonitorItems.containsKey(subFileMonitorItem.getWatchKey()))
							watchKeyFileMonitorItems.remove(subFileMonitorItem.getWatchKey());

						fileMonitorItems.remove(directory);
				    }

			        return FileVisitResult.CONTINUE;
			    }
			});
		}
		catch (IOException e)
		{
			sendStatusTuple("Monitor", "Error", fileMonitorItem.getPath().toAbsolutePath().toString(), String.format("Error unregistering all sub directories"), Timestamp.now(), fileMonitorItem.getTuple());
		}
	}

	/**
	 * Drains every queued request before the next poll, so requests are applied in arrival order.
	 * A failed registration is reported on the status port and in the log and the loop moves on;
	 * catching Throwable keeps one bad request from ending the monitoring thread.
	 */
	private void checkAddRemoveWatchItems(WatchService watchService)
	{
		FileMonitorItem fileMonitorItem;

		while ((fileMonitorItem = fileMonitorItemsQueue.poll()) != null)
		{
			if (fileMonitorItem.isRemoveCommand())
			{
				unregisterPathWatchItem(fileMonitorItem);

				continue;
			}

			try
			{
				register(watchService, fileMonitorItem);
			}
			catch (IOException e)
			{
				String message = String.format("Failed to register %s: %s", fileMonitorItem.getPath().toAbsolutePath().toString(), e.getMessage());

				sendStatusTuple("Monitor", "Error", fileMonitorItem.getPath().toAbsolutePath().toString(), message, Timestamp.now(), fileMonitorItem.getTuple());

				logger.warn(message, e);
			}
			catch (Throwable e)
			{
				String message = String.format("Failed to register %s: %s", fileMonitorItem.getPath().toAbsolutePath().toString(), e.getMessage());

				sendStatusTuple("Monitor", "Error", fileMonitorItem.getPath().toAbsolutePath().toString(), message, Timestamp.now(), fileMonitorItem.getTuple());

				logger.warn(message, e);
			}
		}
	}

	/**
	 * Drops map entries for parentPath and everything below it, removing through the iterator so
	 * the HashMap can be changed while it is walked. Path.startsWith compares whole name elements:
	 * with parentPath /d/sub, /d/sub/x matches but /d/subdir does not.
	 */
	private void removeSubPathItems(Path parentPath)
	{
		Iterator<Map.Entry<Path, FileMonitorItem>> it = fileMonitorItems.entrySet().iterator();

		while (it.hasNext())
		{
			Map.Entry<Path, FileMonitorItem> entry = it.next();

			if (entry.getKey().startsWith(parentPath))
			{
				if (watchKeyFileMonitorItems.containsKey(entry.getValue().getWatchKey()))
					watchKeyFileMonitorItems.remove(entry.getValue().getWatchKey());

				it.remove();
			}
		}
	}

	/**
	 * Owns the watch service for the adapter's lifetime; try-with-resources closes it, which
	 * invalidates all keys, once shouldRun() turns false or an error ends the loop. Each pass
	 * applies queued requests, waits up to 100 ms for a signalled key, and handles all of that
	 * key's events before resetting it.
	 */
	@Override public void run()
	{
		try (WatchService watchService = FileSystems.getDefault().newWatchService())
		{
			while (shouldRun())
			{
				checkAddRemoveWatchItems(watchService);

				// A timed poll rather than take() lets the loop check shouldRun() and the request
				// queue at least every 100 ms.
				WatchKey watchKey = watchService.poll(100, TimeUnit.MILLISECONDS);

				if (watchKey != null)
				{
					// A key can be signalled after its mapping was removed; it is reported and
					// cancelled so it is not signalled again.
					if (watchKeyFileMonitorItems.containsKey(watchKey) == false)
					{
						logger.error(String.format("Unable to find associated data for a monitor event"));

						sendStatusTuple("Monitor", "Error", watchKey.toString(), String.format("Unable to find associated data for a monitor event"), Timestamp.now(), null);

						watchKey.cancel();

						continue;
					}

					FileMonitorItem fileMonitorItem = watchKeyFileMonitorItems.get(watchKey);

					for (WatchEvent<?> event: watchKey.pollEvents())
					{
						WatchEvent.Kind<?> kind = event.kind();

				        // Overflow events carry no path context
				        if (kind == StandardWatchEventKinds.OVERFLOW)
				            continue;

				        WatchEvent<Path> ev = castWatchEvent(event);
				        Path name = ev.context();
				        // The event context is relative to the watched directory, so it is
				        // resolved against the item's directory to get the full path.
				        Path resolvedPath = fileMonitorItem.getDirectory().resolve(name).toAbsolutePath();

				        // Checked after the event happened, so a deleted entry is no longer a
				        // directory here, and a deleted subdirectory takes the ENTRY_DELETE branch
				        // below.
				        boolean isDirectory = Files.isDirectory(resolvedPath, LinkOption.NOFOLLOW_LINKS);

				        if (logger.isTraceEnabled())
				        	logger.trace("Action:'" + kind.name().toString() + "' Path:'" + name.toString() + "' Resolved Path:'" + resolvedPath.toString() + "'");

				        if (isDirectory)
				        {
				        	// A new subdirectory under a recursive directory watch gets its own
				        	// key and child item from outputUpdate, after its Created tuple.
				        	if (kind == StandardWatchEventKinds.ENTRY_MODIFY && !fileMonitorItem.isDirectory())
				        	{
				        		if (logger.isTraceEnabled())
				        			logger.trace("Skip file update because it is not marked as being monitored.");

				        		continue;
				        	}
				        }
				        else if (kind == StandardWatchEventKinds.ENTRY_DELETE && fileMonitorItems.containsKey(resolvedPath))
				        {
				        	// A deleted registered subdirectory loses its own key and mappings,
				        	// and the mappings of every registered directory beneath it; its
				        	// Deleted tuple is still emitted below without the isMonitoring check.
				        	FileMonitorItem orginalPathWatchItem = fileMonitorItems.get(resolvedPath);

				        	orginalPathWatchItem.getWatchKey().cancel();

							if (watchKeyFileMonitorItems.containsKey(orginalPathWatchItem.getWatchKey()))
								watchKeyFileMonitorItems.remove(orginalPathWatchItem.getWatchKey());

				        	fileMonitorItems.remove(resolvedPath);

				        	removeSubPathItems(resolvedPath);
				        }
				        else
				        {
					        // A directory watch adds newly created entries to its set so they pass
					        // isMonitoring and later events for them are reported. For a
					        // file-based watch, events for other files in the same directory fail
					        // isMonitoring and are dropped.
					        if (kind == StandardWatchEventKinds.ENTRY_CREATE && fileMonitorItem.isDirectory())
					        	fileMonitorItem.addFile(resolvedPath);

					        if (!fileMonitorItem.isMonitoring(resolvedPath.toAbsolutePath()))
					        {
					        	if (logger.isTraceEnabled())
					        		logger.trace("Skip file update because it is not marked as being monitored.");

					        	continue;
					        }
				        }

				        // Reached by directory events other than the skipped modify, by deletions
				        // of registered subdirectories, and by monitored file events.
				        outputUpdate(kind, resolvedPath, ev.context(), fileMonitorItem, watchService);

				        // Removed only after output so the Deleted tuple for the entry is still
				        // emitted.
				        if (fileMonitorItem.isDirectory() && kind == StandardWatchEventKinds.ENTRY_DELETE)
				        	fileMonitorItem.removeFile(resolvedPath);

				    }

					// reset puts the key back in the ready state; without it the watch service
					// queues no further events for this directory. For a cancelled or invalid key,
					// reset just returns false.
					watchKey.reset();
				}
			 }
		}
		catch (InterruptedException e)
		{
			// An interrupt or IO error while stopping is expected and not reported; only errors
			// while the adapter should still run go to the log and error output.
			if (shouldRun())
			{
				logger.error("The file monitoring had an error: " + e.getMessage(), e);
				sendErrorOutput(e);
			}
		}
		catch (IOException e)
		{
			if (shouldRun())
			{
				logger.error("The file monitoring had an error: " + e.getMessage(), e);
				sendErrorOutput(e);
			}
		}
	}

	/**
	 * Context here is the event's relative name, whereas Monitored tuples carry the registered
	 * start path. Any kind other than the three entry kinds leaves the event name empty.
	 */
	private void outputUpdate(WatchEvent.Kind<?> kind, Path resolvedPath, Path context, FileMonitorItem fileMonitorItem, WatchService watchService)
	{
		String eventKind = "";

		if (kind == StandardWatchEventKinds.ENTRY_CREATE)
			eventKind = CREATED_EVENT_OUTPUT_NAME;
		else if (kind == StandardWatchEventKinds.ENTRY_DELETE)
			eventKind = DELETED_EVENT_OUTPUT_NAME;
		else if (kind == StandardWatchEventKinds.ENTRY_MODIFY)
			eventKind = MODIFIED_EVENT_OUTPUT_NAME;

		// Compares against the last update recorded by setLastUpdateInfo below, using the window
		// copied into the item; applies only if suppression was on when the item was built.
		if (fileMonitorItem.shouldIgnoreDuplicateUpdates() && fileMonitorItem.isDuplidateUpdate(eventKind, resolvedPath))
		{
			if (logger.isDebugEnabled())
				logger.debug("Updated skipped because it is marked as a duplicate");

			return;
		}

		fileMonitorItem.setLastUpdateInfo(Timestamp.now(), eventKind, resolvedPath);

		sendOutputTuple(fileMonitorItem, eventKind, resolvedPath, context);

		// A created subdirectory in a recursive watch is registered after its Created tuple is
		// sent, so it appears downstream before any event from inside it.
		if (fileMonitorItem.getSubDirectories() && kind == StandardWatchEventKinds.ENTRY_CREATE)
		{
			try
			{
				if (Files.isDirectory(resolvedPath, LinkOption.NOFOLLOW_LINKS))
					registerPath(watchService, fileMonitorItem, resolvedPath);
			}
			catch (IOException e)
			{
				String message = String.format("Failed to register path %s as a child of %s for monitoring: %s", resolvedPath.toAbsolutePath().toString(), fileMonitorItem.getPath().toAbsolutePath().toString(), e.getMessage());

				sendStatusTuple("Monitor", "Error", fileMonitorItem.getPath().toAbsolutePath().toString(), message, Timestamp.now(), fileMonitorItem.getTuple());

				logger.warn(message, e);
			}
		}
	}

	/**
	 * No-op when the status port is disabled, so callers need not check.
	 */
	private void sendStatusTuple(String type, String action, String object, String message, Timestamp time, Tuple tuple)
	{
		if (statusPort != null)
			statusPort.onStatus(type, action, object, message, time, tuple);
	}

	/**
	 * Path is always absolute, Context is empty when none is given, and the control tuple is
	 * nested only when the control port exists. A send failure is logged and not rethrown, so the
	 * monitoring thread keeps running.
	 */
	private void sendOutputTuple(FileMonitorItem pathWatchItem, String eventKind, Path eventItem, Path context)
	{
		try
		{
			Tuple tuple = dataSchema.createTuple();

			tuple.setString(PATH_OUTPUT_FIELDNAME, eventItem.toAbsolutePath().toString());
			tuple.setString(EVENT_OUTPUT_FIELDNAME, eventKind);
			tuple.setString(CONTEXT_PATH_FIELDNAME, context == null ? "" : context.toString());

			if (isEnableControlPort()) {
				tuple.setTuple(PASS_THROUGH_FIELDS_OUTPUT_FIELDNAME, pathWatchItem.getTuple());
			}

			sendOutput(DATA_OUTPUT_PORT_NUMBER, tuple);
		}
		catch (StreamBaseException e)
		{
			logger.error("Failed to send output tuple", e);
		}
	}

	/**
	 * Lifecycle hooks only log at debug level; stopping relies on shouldRun() ending the loop in
	 * run().
	 */
	@Override public void shutdown()
	{
		if (logger.isDebugEnabled())
		    logger.debug("Shutdown");
	}

	@Override public void resume()
	{
		if (logger.isDebugEnabled())
		    logger.debug("Resume");
	}

	public void resumed()
	{
		if (logger.isDebugEnabled())
		    logger.debug("Resumed");
	}

	@Override public void suspend()
	{
		if (logger.isDebugEnabled())
		    logger.debug("Suspend");
	}

	public void suspended()
	{
		if (logger.isDebugEnabled())
		    logger.debug("Suspended");
	}

	public boolean isEnableControlPort()
	{
		return enableControlPort;
	}

	public void setEnableControlPort(boolean enableControlPort)
	{
		this.enableControlPort = enableControlPort;
	}

	public boolean isEnableStatusPort()
	{
		return enableStatusPort;
	}

	public void setEnableStatusPort(boolean enableStatusPort)
	{
		this.enableStatusPort = enableStatusPort;
	}

	public void setWatchPath(String watchPath)
	{
		this.watchPath = watchPath;
	}

	public String getWatchPath()
	{
		return watchPath;
	}

	public void setWatchCreate(boolean defaultWatchCreate)
	{
		this.watchCreate = defaultWatchCreate;
	}

	public boolean getWatchCreate()
	{
		return watchCreate;
	}

	public void setWatchDelete(boolean defaultWatchDelete)
	{
		this.watchDelete = defaultWatchDelete;
	}

	public boolean getWatchDelete()
	{
		return watchDelete;
	}

	public void setWatchModified(boolean defaultWatchModified)
	{
		this.watchModified = defaultWatchModified;
	}

	public boolean getWatchModified()
	{
		return watchModified;
	}

	public void setWatchSubDirectories(boolean watchSubDirectories)
	{
		this.watchSubDirectories = watchSubDirectories;
	}

	public boolean getWatchSubDirectories()
	{
		return watchSubDirectories;
	}

	public void setPathFieldName(String pathField)
	{
		this.pathFieldName = pathField;
	}

	public String getPathFieldName()
	{
		return pathFieldName;
	}

	/**
	 * The field-name properties apply only to control tuples, so each shouldEnable method ties its
	 * property to the control port setting.
	 */
	public boolean shouldEnablePathFieldName()
	{
		return isEnableControlPort();
	}

	public void setNotifyOnCreateFieldName(String watchCreateField)
	{
		this.notifyOnCreateFieldName = watchCreateField;
	}

	public String getNotifyOnCreateFieldName()
	{
		return notifyOnCreateFieldName;
	}

	public boolean shouldEnableNotifyOnCreateFieldName()
	{
		return isEnableControlPort();
	}

	public void setNotifyOnDeleteFieldName(String watchDeleteField)
	{
		this.notifyOnDeleteFieldName = watchDeleteField;
	}

	public String getNotifyOnDeleteFieldName()
	{
		return notifyOnDeleteFieldName;
	}

	public boolean shouldEnableNotifyOnDeleteFieldName()
	{
		return isEnableControlPort();
	}

	public void setNotifyOnModifiedFieldName(String watchModifiedField)
	{
		this.notifyOnModifiedFieldName = watchModifiedField;
	}

	public String getNotifyOnModifiedFieldName()
	{
		return notifyOnModifiedFieldName;
	}

	public boolean shouldEnableNotifyOnModifiedFieldName()
	{
		return isEnableControlPort();
	}

	public void setWatchSubDirectoriesFieldName(String watchSubDirectoriesFieldName)
	{
		this.watchSubDirectoriesFieldName = watchSubDirectoriesFieldName;
	}

	public String getWatchSubDirectoriesFieldName()
	{
		return watchSubDirectoriesFieldName;
	}

	public boolean shouldEnableWatchSubDirectoriesFieldName()
	{
		return isEnableControlPort();
	}

	public void setOutputFileNamesOnMonitorFieldName(String outputFileNamesOnMonitorFieldName)
	{
		this.outputFileNamesOnMonitorFieldName = outputFileNamesOnMonitorFieldName;
	}

	public String getOutputFileNamesOnMonitorFieldName()
	{
		return outputFileNamesOnMonitorFieldName;
	}

	public boolean shouldEnableOutputFileNamesOnMonitorFieldName()
	{
		return isEnableControlPort();
	}

	public void setIgnoreDuplicateUpdates(boolean ignoreDuplicateUpdates)
	{
		this.ignoreDuplicateUpdates = ignoreDuplicateUpdates;
	}

	public boolean getIgnoreDuplicateUpdates()
	{
		return ignoreDuplicateUpdates;
	}

	public void setIgnoreDuplicateUpdatesMilliseconds(int ignoreDuplicateUpdatesMilliseconds)
	{
		this.ignoreDuplicateUpdatesMilliseconds = ignoreDuplicateUpdatesMilliseconds;
	}

	public int getIgnoreDuplicateUpdatesMilliseconds()
	{
		return ignoreDuplicateUpdatesMilliseconds;
	}

	/**
	 * The duplicate window only matters when duplicate suppression is on.
	 */
	public boolean shouldEnableIgnoreDuplicateUpdatesMilliseconds()
	{
		return ignoreDuplicateUpdates;
	}

	public void setOutputFileNamesOnMonitor(boolean outputFileNamesOnMonitor)
	{
		this.outputFileNamesOnMonitor = outputFileNamesOnMonitor;
	}

	public boolean getOutputFileNamesOnMonitor()
	{
		return outputFileNamesOnMonitor;
	}

	/*
	 * OTHER OPERATOR METHODS
	 */

	public LogLevel getLogLevel()
	{
		// Read by init to build the logger, so a change takes effect only at the next init.
		return logLevel;
	}

	public void setLogLevel(LogLevel level)
	{
		logLevel = level;
	}
}
