// Build step run by Maven at generate-sources (single-file source launch):
//   java tools/PrepareAndroid.java <project dir> <target dir> <framework-res.apk>
// Unpacks the AARs that Maven copied to target/aars (target/test-aars for tests), puts their classes on the
// class path, makes R.java and the binary resource table with Debian's aapt, and writes Robolectric's config.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * The main method walks target/aars and then target/test-aars, unpacking every AAR and copying its
 * class entries into classes or test-classes. Only the main AARs also add their manifest package
 * and res directory to the aapt command, which is built up across the loop. After the loop it
 * completes that command, runs aapt and stops on a nonzero exit, then writes the properties file
 * naming the manifest and resources.ap_. The unzip helper does all extraction.
 */
public class PrepareAndroid {
    public static void main(String[] args) throws Exception {
        Path project = Paths.get(args[0]).toAbsolutePath(), target = Paths.get(args[1]).toAbsolutePath();
        String frameworkRes = args[2];
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        Path unpacked = target.resolve("aar-unpacked");
        // The app's own res directory is listed before any library res directory, so with aapt's
        // left-to-right precedence its resources win on conflicts.
        List<String> aaptArgs = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", project.resolve("src/main/AndroidManifest.xml").toString(), "-I", frameworkRes,
                "-S", project.resolve("src/main/res").toString()));
        // A TreeSet drops duplicate packages and keeps --extra-packages in a stable sorted order.
        Set<String> packages = new TreeSet<>();
        for (String dir : new String[] {"aars", "test-aars"}) {
            Path aars = target.resolve(dir);
            if (!Files.isDirectory(aars)) continue;
            List<Path> files = new ArrayList<>();
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(aars, "*.aar")) { ds.forEach(files::add); }
            // Sorting makes the unpack order and the order of the added -S directories the same on
            // every run.
            Collections.sort(files);
            for (Path aar : files) {
                // For example, "lib-1.2.aar" unpacks into aar-unpacked/lib-1.2.
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                Path out = unpacked.resolve(name);
                // A null suffix extracts every entry except those under META-INF.
                unzip(aar, out, null);
                Path into = dir.equals("aars") ? classes : testClasses;
                if (Files.exists(out.resolve("classes.jar"))) unzip(out.resolve("classes.jar"), into, ".class");
                Path libs = out.resolve("libs");
                if (Files.isDirectory(libs)) {
                    try (DirectoryStream<Path> ds = Files.newDirectoryStream(libs, "*.jar")) {
                        for (Path jar : ds) unzip(jar, into, ".class");
                    }
                }
                // Test AARs contribute classes and nothing more.
                if (!dir.equals("aars")) continue;
                Path manifest = out.resolve("AndroidManifest.xml");
                if (Files.exists(manifest)) {
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(Files.readAllBytes(manifest), "UTF-8"));
                    if (m.find()) packages.add(m.group(1));
                }
                Path res = out.resolve("res");
                // AARs whose file names start with "androidx." add no res directory, though their
                // packages still reach --extra-packages.
                if (Files.isDirectory(res) && !name.startsWith("androidx.")) {
                    aaptArgs.add("-S");
                    aaptArgs.add(res.toString());
                }
            }
        }
        // The app package is removed from the extra list because aapt already makes its R class
        // from the manifest.
        packages.remove("com.renrivik.fernfahrer");
        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        // Packages are joined with colons, so {a.b, c.d} becomes "a.b:c.d".
        aaptArgs.addAll(Arrays.asList("-J", rDir.toString(), "--extra-packages", String.join(":", packages),
                "-F", target.resolve("resources.ap_").toString()));
        // inheritIO sends aapt's output and errors to the Maven log.
        Process p = new ProcessBuilder(aaptArgs).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The file goes under test-classes so that it is on the test class path.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.write(config, Arrays.asList(
                "android_merged_manifest=" + project.resolve("src/main/AndroidManifest.xml"),
                "android_resource_apk=" + target.resolve("resources.ap_"),
                "android_custom_package=com.renrivik.fernfahrer"));
    }

    static void unzip(Path zip, Path dest, String suffix) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || (suffix != null && !e.getName().endsWith(suffix))) continue;
                if (e.getName().startsWith("META-INF/")) continue;
                Path f = dest.resolve(e.getName()).normalize();
                // Entries whose normalized path leaves dest, such as "../x", are skipped.
                if (!f.startsWith(dest)) continue;
                Files.createDirectories(f.getParent());
                // REPLACE_EXISTING lets reruns succeed, and a class found in several jars keeps
                // the copy from the jar extracted last.
                Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
