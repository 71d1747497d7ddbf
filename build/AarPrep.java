/*
 * Unpacks every AAR in a directory for a later resource and compile step: Java classes go into one
 * shared classes directory, resources go into a folder per AAR, and the aapt arguments collected
 * along the way go into a properties file. main handles the AARs one at a time in sorted path
 * order and calls unjar for each jar found inside an AAR. Two things carry over from one AAR to
 * the next: the shared classes directory and the set of resource name sets already seen. Because
 * of that, earlier AARs decide which resource duplicates lose their -S, and later AARs overwrite
 * classes that have the same path.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build helper run by maven-antrun: for each AAR in AAR_DIR it unpacks classes.jar and libs/*.jar
 * into CLASSES_OUT, extracts res/, assets/, AndroidManifest.xml and R.txt into AAR_DIR/<name>/,
 * and writes AAR_DIR/aars.properties with the aapt arguments (-S dirs and --extra-packages).
 * An AAR whose R.txt names the same resources as an earlier one keeps its package but not its -S.
 */
public class AarPrep {
    public static void main(String[] args) throws IOException {
        // args[0] is the AAR directory and args[1] the classes output; both must be given, and
        // both are created if absent.
        Path aarDir = Paths.get(args[0]);
        Path classesOut = Paths.get(args[1]);
        Files.createDirectories(aarDir);
        Files.createDirectories(classesOut);
        List<Path> aars = new ArrayList<>();
        // Only direct children matching *.aar are taken, so the per-AAR folders this run creates
        // are never searched.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(aarDir, "*.aar")) {
            for (Path p : ds) aars.add(p);
        }
        // The directory stream has no fixed order; sorting fixes which AAR counts as earlier for
        // duplicate resources, whose classes win, and the order of the -S and package arguments.
        Collections.sort(aars);
        // Holds each AAR's whole set of type/name keys; a later AAR is a duplicate only when its
        // set equals one already stored, not when the two merely overlap.
        Set<Set<String>> declared = new HashSet<>();
        StringBuilder resArgs = new StringBuilder();
        List<String> packages = new ArrayList<>();
        for (Path aar : aars) {
            // Only a trailing .aar is cut, e.g. lib-1.2.aar extracts to a folder named lib-1.2.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path out = aarDir.resolve(name);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements();) {
                    ZipEntry e = en.nextElement();
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    // Every jar is expanded into the same classesOut, so a class path found in two
                    // jars keeps whichever copy came last.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) { unjar(in, classesOut); }
                    } else if (n.startsWith("res/") || n.startsWith("assets/")
                            || n.equals("AndroidManifest.xml") || n.equals("R.txt")) {
                        Path target = out.resolve(n);
                        Files.createDirectories(target.getParent());
                        try (InputStream in = zip.getInputStream(e)) {
                            // REPLACE_EXISTING lets a rerun overwrite files from an earlier run
                            // instead of failing; files no longer in the AAR are left in place.
                            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
            Path manifest = out.resolve("AndroidManifest.xml");
            Path res = out.resolve("res");
            // An AAR without res/ or a manifest contributes only classes, with no package and no
            // -S.
            if (!Files.isDirectory(res) || !Files.exists(manifest)) continue;
            // Takes the first package="..." in the raw manifest text, e.g.
            // package="com.example.lib" gives com.example.lib; a manifest without one skips this
            // AAR's resources.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                    .matcher(new String(Files.readAllBytes(manifest), "UTF-8"));
            if (!m.find()) continue;
            packages.add(m.group(1));
            Set<String> names = new HashSet<>();
            Path rtxt = out.resolve("R.txt");
            if (Files.exists(rtxt)) {
                // Each line splits on single spaces and fields 1 and 2 form the key, so "int
                // string title 0x0" adds string/title; lines with fewer than three fields are
                // ignored.
                for (String line : Files.readAllLines(rtxt)) {
                    String[] f = line.split(" ");
                    if (f.length >= 3) names.add(f[1] + "/" + f[2]);
                }
            }
            // Set.add returns false for an equal set already seen, which drops the -S; an AAR
            // whose R.txt is absent or empty has no names and always keeps its -S.
            if (!names.isEmpty() && !declared.add(names)) continue;
            // Each argument starts with a space and trim removes the first one, giving e.g. "-S
            // /x/a/res -S /x/b/res".
            resArgs.append(" -S ").append(res.toAbsolutePath());
        }
        Properties props = new Properties();
        props.setProperty("aar.res.args", resArgs.toString().trim());
        // Packages are joined with colons, so com.a and com.b give "--extra-packages com.a:com.b";
        // both properties are always written, empty when nothing was found.
        props.setProperty("aar.extra.args", packages.isEmpty() ? ""
                : "--extra-packages " + String.join(":", packages));
        try (OutputStream o = Files.newOutputStream(aarDir.resolve("aars.properties"))) {
            props.store(o, "written by AarPrep");
        }
    }

    /**
     * Expands one jar stream into classesOut and keeps each entry's path; the caller closes the
     * underlying stream.
     */
    private static void unjar(InputStream in, Path classesOut) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null;) {
            // Skipping META-INF keeps jar manifests and signature files out of the merged classes
            // directory.
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path target = classesOut.resolve(e.getName());
            Files.createDirectories(target.getParent());
            // Files.copy reads only to the end of the current entry, and getNextEntry then moves
            // to the next one.
            Files.copy(zin, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
