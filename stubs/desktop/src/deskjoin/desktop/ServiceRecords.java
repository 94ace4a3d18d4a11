// Stand-in for mDNS service records, shared by the device's NSD stand-in and the desktop
// stand-in: one Properties file a service in one folder (system property deskjoin.nsd.dir,
// default target/nsd). Hosts are this machine's IPv6 loopback.
package deskjoin.desktop;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class ServiceRecords {
    public static final String HOST = "::1";

    private ServiceRecords() {
    }

    public static File folder() {
        File folder = new File(System.getProperty("deskjoin.nsd.dir", "target/nsd"));
        folder.mkdirs();
        return folder;
    }

    public static File file(String name) {
        return new File(folder(), name + ".service");
    }

    public static void write(String name, String type, int port, Map<String, String> attributes)
            throws IOException {
        Properties record = new Properties();
        record.setProperty("name", name);
        record.setProperty("type", type);
        record.setProperty("host", HOST);
        record.setProperty("port", Integer.toString(port));
        attributes.forEach((key, value) -> record.setProperty("attr." + key, value));
        File temporary = new File(folder(), name + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            record.store(output, "service record");
        }
        if (!temporary.renameTo(file(name))) throw new IOException("cannot write record " + name);
    }

    public static Properties read(File file) {
        Properties record = new Properties();
        try (FileInputStream input = new FileInputStream(file)) {
            record.load(input);
            return record;
        } catch (IOException exception) {
            return null;
        }
    }

    /** The records of one service type now in the folder. */
    public static List<Properties> all(String type) {
        List<Properties> records = new ArrayList<>();
        File[] files = folder().listFiles((dir, name) -> name.endsWith(".service"));
        for (File file : files == null ? new File[0] : files) {
            Properties record = read(file);
            if (record != null && type.equals(record.getProperty("type"))) records.add(record);
        }
        return records;
    }
}
