/*
 * Holds one monitored path's settings and runtime state: which of create, delete and modify events
 * to watch, subdirectory and duplicate options, the WatchKey once registered, the last reported
 * event, and a set of absolute paths of plain files found under it. getPathEventModifiers turns
 * the flags into watch event kinds, and the caller stores the resulting key with setWatchKey
 * before cancel can cancel it. Duplicate detection only reports a match after setLastUpdateInfo
 * has recorded an event.
 */
package com.melnodor.sb.adapter.filemonitor;

import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.google.common.base.Joiner;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/*
 * Internal per monitor item to hold configuration and track orginal source files.
 */
class FileMonitorItem {

	private Tuple tuple;
	private Path path;
	private boolean create;
	private boolean delete;
	private boolean modifed;
	private boolean subDirectories;
	private boolean ignoreDuplicateUpdates;
	/**
	 * Duplicate window in milliseconds; a repeat counts only when strictly less than this has
	 * elapsed.
	 */
	private int ignoreDuplicateUpdatesMilliseconds;
	private boolean outputFileNamesOnMonitor;
	private WatchKey watchKey;
	/**
	 * These three stay null, empty and null until setLastUpdateInfo runs, which keeps
	 * isDuplidateUpdate returning false.
	 */
	private Timestamp lastUpdateTime;
	private String lastUpdateKind;
	private Path lastUpdatePath;
	/**
	 * Absolute paths of non-directory entries; isMonitoring checks this set in addition to the
	 * item's own path.
	 */
	private HashSet<Path> files = new HashSet<Path>();
	
	public FileMonitorItem(Tuple tuple, Path path, boolean create, boolean delete, boolean modifed, 
			boolean subDirectories, boolean ignoreDuplicateUpdates, int ignoreDuplicateUpdatesMilliseconds, 
			boolean outputFileNamesOnMonitor){
		this.tuple = tuple;
		this.path = path;
		this.create = create;
		this.delete = delete;
		this.modifed = modifed;
		this.subDirectories = subDirectories;
		this.watchKey = null;
		this.ignoreDuplicateUpdates = ignoreDuplicateUpdates;
		this.ignoreDuplicateUpdatesMilliseconds = ignoreDuplicateUpdatesMilliseconds;
		this.outputFileNamesOnMonitor = outputFileNamesOnMonitor;
		this.lastUpdateTime = null;
		this.lastUpdateKind = "";
		this.lastUpdatePath = null;
	}
	
	/**
	 * The child copies the event flags, subdirectory and duplicate settings but forces
	 * outputFileNamesOnMonitor to false, and starts with no watch key, no last update and an empty
	 * file set.
	 */
	public FileMonitorItem createChild(Path path){
		FileMonitorItem clone = new FileMonitorItem(
			this.tuple, path, this.create, this.delete, this.modifed, this.subDirectories, 
				this.ignoreDuplicateUpdates, this.ignoreDuplicateUpdatesMilliseconds, false);
		return clone;
	}

	public Tuple getTuple(){
		return tuple;
	}
	
	public Path getPath(){
		return path;
	}
	
	public boolean getCreate(){
		return create;
	}
	
	public boolean getDelete(){
		return delete;
	}
	
	public boolean getModified(){
		return modifed;
	}
	
	/**
	 * Also requires the path to be a directory right now without following links, so a symbolic
	 * link to a directory or a missing path gives false.
	 */
	public boolean getSubDirectories(){
		return (subDirectories && isDirectory());
	}
	
	/**
	 * All three event flags off marks the item as a removal request rather than a watch.
	 */
	public boolean isRemoveCommand(){
		return (!create && !delete && !modifed);
	}
	
	public boolean shouldIgnoreDuplicateUpdates(){
		return ignoreDuplicateUpdates;
	}
	
	public boolean shouldOutputFileNamesOnMonitor(){
		return outputFileNamesOnMonitor;
	}
	
	public void setLastUpdateInfo(Timestamp time, String kind, Path path){
		this.lastUpdateTime = time;
		this.lastUpdateKind = kind;
		this.lastUpdatePath = path;
	}
	
	/**
	 * Example: Modify on x recorded at 1000 ms with a 500 ms window; another Modify on x at 1400
	 * gives a gap of 400 and is a duplicate, at 1500 it is not, and a different kind or path never
	 * matches.
	 */
	public boolean isDuplidateUpdate(String kind, Path path){
		if(this.lastUpdateTime == null || this.lastUpdatePath == null){
			return false;
		}
		
		long timeGap = Timestamp.now().toMsecs() - this.lastUpdateTime.toMsecs();
		if(kind.equals(this.lastUpdateKind) && 
				path.equals(this.lastUpdatePath) && 
				timeGap < this.ignoreDuplicateUpdatesMilliseconds){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Kinds come out in create, delete, modify order; a remove command yields an empty array.
	 */
	public WatchEvent.Kind<?>[] getPathEventModifiers(){
		ArrayList<WatchEvent.Kind<?>> events = new ArrayList<WatchEvent.Kind<?>>();
		if(this.getCreate()){
			events.add(StandardWatchEventKinds.ENTRY_CREATE);
		}
		if(this.getDelete()){
			events.add(StandardWatchEventKinds.ENTRY_DELETE);
		}
		if(this.getModified()){
			events.add(StandardWatchEventKinds.ENTRY_MODIFY);
		}
		return(events.toArray(new WatchEvent.Kind<?>[0]));
	}
	
	public WatchKey getWatchKey(){
		return watchKey;
	}
	
	public void setWatchKey(WatchKey watchKey){
		this.watchKey = watchKey;
	}

	public boolean isDirectory(){
		return Files.isDirectory(this.getPath(), LinkOption.NOFOLLOW_LINKS);
	}
	
	public Path getDirectory(){
		// A file, or a path that does not exist, resolves to its absolute parent directory.
		return Files.isDirectory(this.getPath(), LinkOption.NOFOLLOW_LINKS)?this.getPath().toAbsolutePath():this.getPath().toAbsolutePath().getParent();
	}
	
	public String getMonitorString(){
		ArrayList<String> monitorTypes = new ArrayList<String>();
		if(this.getCreate()){
			monitorTypes.add("Create");
		}
		if(this.getDelete()){
			monitorTypes.add("Delete");
		}
		if(this.getModified()){
			monitorTypes.add("Modify");
		}
		// Example: create and modify set gives Create,Modify; no flags gives an empty string.
		return Joiner.on(',').join(monitorTypes);
	}
	
	/**
	 * Acts only when cancelPath equals this item's path; it cancels and unregisters any key, and
	 * removes the path from the caller's item map even when no key was set.
	 */
	public void cancel(Path cancelPath, 
			HashMap<WatchKey, FileMonitorItem> watchKeyPathWatchItems, 
			HashMap<Path, FileMonitorItem> fileMonitorItems)
	{
		if(this.getPath().equals(cancelPath)){
			if(this.getWatchKey() != null){
				this.getWatchKey().cancel();
				if(watchKeyPathWatchItems.containsKey(this.getWatchKey())){
					watchKeyPathWatchItems.remove(this.getWatchKey());
				}
			}
			fileMonitorItems.remove(this.getPath());
		}
	}
	
	public void addDirectoryFiles(Path directory){
		// Only immediate entries are added and subdirectories are not descended into; an
		// IOException silently stops the listing, keeping what was added so far.
		try(DirectoryStream<Path> directoryStream = Files.newDirectoryStream(directory)) { 
			for (Path checkPath : directoryStream) {
				if(!Files.isDirectory(checkPath, LinkOption.NOFOLLOW_LINKS)){
					this.files.add(checkPath.toAbsolutePath());
				}
			}
		} catch (IOException ignored) {}		
	}
	
	public void addFile(Path file){
		Path filePath = file.toAbsolutePath();
		if(!this.files.contains(filePath)){
			this.files.add(filePath);
		}
	}
	
	/**
	 * Unlike addFile there is no absolute conversion here, so the caller must pass the stored
	 * absolute form to get a match.
	 */
	public boolean removeFile(Path filePath){
		if(this.files.contains(filePath)){
			this.files.remove(filePath);
			return true;
		}else{
			return false;
		}
	}
	
	public int getFileCount(){
		return this.files.size();
	}
	
	public boolean isMonitoring(Path checkPath){
		if(checkPath.equals(this.path)){
			return true;
		}
		return this.files.contains(checkPath);
	}
	
}
