// Part of the cluster stand-in: the cluster of one process. Its zones, their partitions, each
// partition's node and each node's state come from a properties file named by the system
// property dtm.cluster.file, read again when it changes:
//   zones=<zone>,...            zone.<zone>.partitions=<partition>,...
//   partition.<partition>.node=<node>   nodes=<node>,...   node.<node>.state=up|down
// This node is the system property com.kabira.platform.node.name (default A). Every node listed
// up is served by this process. When a node comes up, the managed Notifiers are told.
package com.tibco.ep.dtm.ha;

import com.kabira.platform.ManagedObject;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.LoggerFactory;

public final class Cluster {
    private static volatile Cluster instance;

    private final Path file;
    private volatile Properties config = new Properties();
    private long modified = -1;

    private Cluster(Path file) {
        this.file = file;
        reload();
        Thread watcher = new Thread(() -> {
            while (instance == this || instance == null) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
                reload();
            }
        }, "cluster file");
        watcher.setDaemon(true);
        watcher.start();
    }

    /** The cluster of the file that the system property names now. */
    public static synchronized Cluster get() {
        String name = System.getProperty("dtm.cluster.file");
        Path file = name == null ? null : Paths.get(name);
        if (instance == null || !Objects.equals(instance.file, file)) {
            instance = null;
            instance = new Cluster(file);
            for (String zone : instance.zones()) {
                AvailabilityZone.getOrCreate(zone);
            }
        }
        return instance;
    }

    public static String localNode() {
        return System.getProperty("com.kabira.platform.node.name", "A");
    }

    private void reload() {
        try {
            if (file == null || Files.getLastModifiedTime(file).toMillis() == modified) {
                return;
            }
            boolean first = modified == -1;
            modified = Files.getLastModifiedTime(file).toMillis();
            Properties p = new Properties();
            try (Reader r = new FileReader(file.toFile())) {
                p.load(r);
            }
            Set<String> wereUp = upNodes();
            config = p;
            for (String node : upNodes()) {
                if (!first && !wereUp.contains(node)) {
                    LoggerFactory.getLogger(Cluster.class).info("node {} is up", node);
                    fire(node);
                }
            }
        } catch (IOException e) {
            LoggerFactory.getLogger(Cluster.class).warn("cannot read cluster file " + file + ": " + e);
        }
    }

    private void fire(String node) {
        for (Notifier n : ManagedObject.extent(Notifier.class)) {
            n.nodeActive(node);
            for (String partition : partitionsOn(node)) {
                n.partitionActive(partition);
            }
        }
    }

    private static List<String> list(String value) {
        List<String> result = new ArrayList<String>();
        for (String s : (value == null ? "" : value).split(",")) {
            if (!s.trim().isEmpty()) {
                result.add(s.trim());
            }
        }
        return result;
    }

    public List<String> zones() {
        return list(config.getProperty("zones"));
    }

    public List<String> partitions(String zone) {
        return list(config.getProperty("zone." + zone + ".partitions"));
    }

    public String activeNode(String partition) {
        return config.getProperty("partition." + partition + ".node");
    }

    private List<String> partitionsOn(String node) {
        List<String> result = new ArrayList<String>();
        for (String key : config.stringPropertyNames()) {
            if (key.startsWith("partition.") && key.endsWith(".node") && node.equals(config.getProperty(key))) {
                result.add(key.substring(10, key.length() - 5));
            }
        }
        return result;
    }

    public List<String> nodes() {
        List<String> nodes = list(config.getProperty("nodes"));
        return nodes.isEmpty() ? Arrays.asList(localNode()) : nodes;
    }

    public boolean isUp(String node) {
        return nodes().contains(node) && !"down".equalsIgnoreCase(config.getProperty("node." + node + ".state", "up").trim());
    }

    private Set<String> upNodes() {
        Set<String> up = new TreeSet<String>();
        for (String n : nodes()) {
            if (isUp(n)) {
                up.add(n);
            }
        }
        return up;
    }
}
