// Build step run by Maven (exec-maven-plugin): unpacks the AARs that maven-dependency-plugin copied into
// target/aars/{main,test} onto the class paths, packages the resources with Debian's aapt, checks the
// committed com/example/R.java against aapt's ids and writes Robolectric's test_config.properties.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidBuild {
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = base.resolve("target"), framework = Paths.get(args[1]);
        List<String> resDirs = new ArrayList<>(List.of(base.resolve("src/main/res").toString()));
        Set<String> packages = new TreeSet<>();
        for (String kind : List.of("main", "test")) {
            Path classes = target.resolve(kind.equals("main") ? "classes" : "test-classes");
            List<Path> aars;
            try (Stream<Path> s = Files.list(target.resolve("aars").resolve(kind))) { aars = s.sorted().toList(); }
            for (Path aar : aars) {
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                Path out = target.resolve("aar-unpacked").resolve(name);
                unzip(aar, out);
                for (Path jar : jars(out)) unpackJar(jar, classes, name);
                if (Files.isDirectory(out.resolve("res"))) {
                    fixValues(out.resolve("res"));
                    resDirs.add(out.resolve("res").toString());
                    Path rTxt = out.resolve("R.txt");
                    if (Files.exists(rTxt) && Files.size(rTxt) > 0) packages.add(manifestPackage(out));
                }
            }
        }
        Path gen = target.resolve("generated-sources/aapt"), apk = target.resolve("resources.ap_");
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", framework.toString(), "-F", apk.toString(), "-J", gen.toString(),
                "--extra-packages", String.join(":", packages)));
        for (String dir : resDirs) { cmd.add("-S"); cmd.add(dir); }
        Files.createDirectories(gen);
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        checkIds(base.resolve("src/main/java/com/example/R.java"), gen.resolve("com/example/R.java"));
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml")
                + "\nandroid_resource_apk=" + apk + "\nandroid_custom_package=com.example\n");
    }

    static void unzip(Path zip, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path f = out.resolve(e.getName()).normalize();
                if (e.isDirectory()) continue;
                Files.createDirectories(f.getParent());
                Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static List<Path> jars(Path out) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(out.resolve("classes.jar"))) jars.add(out.resolve("classes.jar"));
        if (Files.isDirectory(out.resolve("libs"))) {
            try (Stream<Path> s = Files.list(out.resolve("libs"))) { s.filter(j -> j.toString().endsWith(".jar")).forEach(jars::add); }
        }
        return jars;
    }

    // Each AAR's kotlin_module gets its own name (they collide); service files are appended to.
    static void unpackJar(Path jar, Path classes, String name) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                String entry = e.getName();
                if (entry.startsWith("META-INF/") && entry.endsWith(".kotlin_module")) entry = "META-INF/" + name + ".kotlin_module";
                Path f = classes.resolve(entry).normalize();
                Files.createDirectories(f.getParent());
                if (entry.startsWith("META-INF/services/")) {
                    Files.write(f, in.readAllBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                } else {
                    Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    // aapt1 doesn't know aapt2's <id name="x"/>, nor android:lStar (API 31) in Android 10's framework.
    static void fixValues(Path res) throws IOException {
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) { files = s.filter(f -> f.toString().endsWith(".xml")).toList(); }
        for (Path f : files) {
            String text = Files.readString(f);
            String fixed = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                    .replaceAll("<attr name=\"android:lStar\"\\s*/>", "")
                    .replaceAll("\\s*android:lStar=\"[^\"]*\"", "");
            if (!fixed.equals(text)) Files.writeString(f, fixed);
        }
    }

    static String manifestPackage(Path out) throws IOException {
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(out.resolve("AndroidManifest.xml")));
        if (!m.find()) throw new IllegalStateException("no package in " + out);
        return m.group(1);
    }

    // The committed R.java stays the app's R: each of its ids that aapt assigns must match, and aapt's copy goes.
    static void checkIds(Path committed, Path generated) throws IOException {
        Map<String, String> ours = ids(Files.readString(committed)), aapt = ids(Files.readString(generated));
        for (Map.Entry<String, String> e : ours.entrySet()) {
            String got = aapt.get(e.getKey());
            if (got != null && !got.equalsIgnoreCase(e.getValue()))
                throw new IllegalStateException("R." + e.getKey() + " is " + got + " in aapt's R, " + e.getValue() + " in R.java");
        }
        Files.delete(generated);
    }

    static Map<String, String> ids(String source) {
        Map<String, String> ids = new HashMap<>();
        String type = "";
        for (String line : source.split("\n")) {
            Matcher c = Pattern.compile("class (\\w+) \\{").matcher(line), f = Pattern.compile("int (\\w+) ?= ?(0x[0-9a-fA-F]+);").matcher(line);
            if (c.find()) type = c.group(1);
            else if (f.find()) ids.put(type + "." + f.group(1), f.group(2));
        }
        return ids;
    }
}
