import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step run by Maven (exec-maven-plugin): unpacks the classes of every AAR that Maven resolved into target/classes
 * (test-scope-only AARs into target/test-classes), copies their res folders with the few rewrites Debian's aapt v1 needs,
 * then runs aapt to make R.java for the app and every library package, and the resource package Robolectric reads.
 * Usage: java AarTool.java BASEDIR FRAMEWORK_RES_APK
 */
public class AarTool {
    static final Pattern ID_TAG = Pattern.compile("<id name=\"([^\"]+)\"\\s*/>");
    static final Pattern ANDROID_ATTR_FORMAT = Pattern.compile("<attr (format=\"[^\"]*\" )?(name=\"android:[^\"]+\")( format=\"[^\"]*\")?");
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        Path target = base.resolve("target");
        Path resOut = target.resolve("aar-res");
        Set<String> runtime = new TreeSet<>();
        List<String> packages = new ArrayList<>();
        List<Path> resDirs = new ArrayList<>();
        for (Path aar : list(target.resolve("aar-files"))) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            runtime.add(name);
            Path dir = resOut.resolve(name);
            unpack(aar, target.resolve("classes"), dir);
            if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res"));
            Path manifest = dir.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                Matcher m = PACKAGE.matcher(Files.readString(manifest));
                if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
            }
        }
        for (Path aar : list(target.resolve("aar-files-test"))) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            if (!runtime.contains(name)) unpack(aar, target.resolve("test-classes"), null);
        }
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", args[1],
                "-J", target.resolve("generated-sources/aapt").toString(), "-F", target.resolve("resources.ap_").toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (Path res : resDirs) { cmd.add("-S"); cmd.add(res.toString()); }
        packages.remove("com.pelnomex.messagingapp");
        cmd.add("--extra-packages"); cmd.add(String.join(":", packages));
        if (Files.isDirectory(base.resolve("src/main/assets"))) { cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString()); }
        Files.createDirectories(target.resolve("generated-sources/aapt"));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        int rc = p.waitFor();
        if (rc != 0) throw new IllegalStateException("aapt failed: " + rc);
    }

    static List<Path> list(Path dir) throws IOException {
        List<Path> out = new ArrayList<>();
        if (!Files.isDirectory(dir)) return out;
        try (DirectoryStream<Path> s = Files.newDirectoryStream(dir, "*.aar")) { for (Path p : s) out.add(p); }
        Collections.sort(out);
        return out;
    }

    /** Unpacks classes.jar and libs/*.jar into classesDir; res/ and the manifest into resDir (when given). */
    static void unpack(Path aar, Path classesDir, Path resDir) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                        for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                            if (c.isDirectory() || c.getName().startsWith("META-INF")) continue;
                            Path out = classesDir.resolve(c.getName());
                            Files.createDirectories(out.getParent());
                            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                } else if (resDir != null && !e.isDirectory() && (n.startsWith("res/") || n.equals("AndroidManifest.xml"))) {
                    Path out = resDir.resolve(n);
                    Files.createDirectories(out.getParent());
                    byte[] data = zip.getInputStream(e).readAllBytes();
                    if (n.endsWith(".xml") && n.startsWith("res/")) data = rewrite(n, new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                    Files.write(out, data);
                }
            }
        }
    }

    /** The three rewrites aapt v1 needs for newer library resources. */
    static String rewrite(String name, String xml) {
        if (name.startsWith("res/values")) {
            xml = ID_TAG.matcher(xml).replaceAll("<item type=\"id\" name=\"$1\"/>");
            return ANDROID_ATTR_FORMAT.matcher(xml).replaceAll("<attr $2");
        }
        return xml.replace("\"@id/", "\"@+id/");
    }
}
