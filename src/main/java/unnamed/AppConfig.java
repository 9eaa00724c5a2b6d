package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Settings read from a properties file and written back to it; a missing file gives empty settings,
 * one that cannot be read is an error.
 */
public class AppConfig extends Properties {

    private File file;

    /**
     * Only an existing regular file is read. A missing path or a folder gives empty settings.
     */
    public AppConfig(File file) {
        this.file = file;
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                load(in);
            } catch (Exception e) {
                // empty settings would be saved over the file later
                throw new IllegalStateException("Could not read " + file + ": " + e.getMessage(), e);
            }
        }
    }

    public String describe() {
        // A TreeMap, so the keys print in sorted order.
        return file + " " + new TreeMap<>(this);
    }

    /**
     * Every later store() writes to this path.
     */
    public void saveAs(String path) {
        file = new File(path);
        store();
    }

    public void store() {
        store(file);
    }

    public void store(File target) {
        exportTo(target.getPath());
    }

    /**
     * Missing parent folders are created. A write failure is only printed, never thrown. With null
     * comments, Properties.store still writes its date line.
     */
    public void exportTo(String path) {
        File target = new File(path);
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(target)) {
            store(out, null);
        } catch (Exception e) {
            System.out.println("Could not write " + path + ": " + e.getMessage());
        }
    }
}
