/*
 * Copies each AAR archive in a source folder into a folder of its own and merges the classes of
 * the jars inside it into one shared class folder. main walks the archives and writes every entry
 * through safe; right after writing a classes.jar or libs jar it reopens that file from disk and
 * passes it to unzipClasses, which writes its entries through safe as well. safe is the guard both
 * loops share, keeping every output path under its base folder. Entries with the same path from
 * different jars overwrite each other, so the one written last wins.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Run by Maven (exec-maven-plugin, JDK single-file launcher) in the initialize phase:
 *   java tools/AarUnpack.java AAR_FILES_DIR UNPACK_DIR CLASSES_DIR
 * For every *.aar in AAR_FILES_DIR: unpack it whole into UNPACK_DIR/<file name without .aar>/
 * (res/, AndroidManifest.xml, R.txt, ... for aapt) and unzip the classes of its classes.jar and
 * libs/*.jar into CLASSES_DIR (target/classes or target/test-classes, which are on the class path).
 */
public class AarUnpack {
    public static void main(String[] args) throws IOException {
        Path src = Paths.get(args[0]), out = Paths.get(args[1]), classes = Paths.get(args[2]);
        Files.createDirectories(out);
        Files.createDirectories(classes);
        // Both output folders are created before this check, so a missing source folder still
        // leaves them in place and the run ends with nothing unpacked.
        if (!Files.isDirectory(src)) return;
        int n = 0;
        try (DirectoryStream<Path> aars = Files.newDirectoryStream(src, "*.aar")) {
            for (Path aar : aars) {
                // Only a trailing .aar is cut: a.aar.aar gives a.aar.
                String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
                Path dir = out.resolve(name);
                try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(aar))) {
                    for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                        if (e.isDirectory()) continue;
                        Path target = safe(dir, e.getName());
                        Files.createDirectories(target.getParent());
                        // Files.copy reads zin only to the end of the current entry, so the loop
                        // can move on to the next one; the jar is then reopened from disk because
                        // this copy has already consumed its bytes.
                        Files.copy(zin, target, StandardCopyOption.REPLACE_EXISTING);
                        String en = e.getName();
                        // The match covers classes.jar at the archive root and any .jar under
                        // libs/, including nested folders.
                        if (en.equals("classes.jar") || (en.startsWith("libs/") && en.endsWith(".jar"))) {
                            try (InputStream in = Files.newInputStream(target)) {
                                unzipClasses(in, classes);
                            }
                        }
                    }
                }
                // Counts every archive opened, even one with no entries.
                n++;
            }
        }
        System.out.println("AarUnpack: " + n + " AARs from " + src + " -> " + out + " + classes into " + classes);
    }

    private static void unzipClasses(InputStream jar, Path classes) throws IOException {
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            // The jars' manifests and signature files are kept out of the shared class folder.
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path target = safe(classes, e.getName());
            Files.createDirectories(target.getParent());
            Files.copy(zin, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static Path safe(Path base, String entry) throws IOException {
        // normalize removes .. parts, so an entry such as ../x ends up outside base, and
        // startsWith, which compares whole path names, rejects it; an absolute entry name replaces
        // base in resolve and is rejected the same way.
        Path p = base.resolve(entry).normalize();
        if (!p.startsWith(base.normalize())) throw new IOException("bad zip entry " + entry);
        return p;
    }
}
