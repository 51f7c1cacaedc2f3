// Build step run by exec-maven-plugin in generate-sources (the JDK runs this single file).
// Maven cannot put an Android library (.aar) on the classpath, so this unpacks each AAR that
// dependency:list wrote: its classes go into target/classes, its res into target/aar/<name>/res
// (rewritten where aapt v1 cannot read aapt2-only syntax). Then Debian's aapt generates the R
// classes (app.reader.R, app.common.R and one per library) and the resource package that
// Robolectric loads (resources.ap_).
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class PrepareAndroid {
    public static void main(String[] args) throws Exception {
        // Takes five positional arguments in this order: the dependency listing, the build target
        // directory, the framework package passed to aapt as -I, the directory for the generated R
        // sources and the path of the resource package to write.
        Path list = Paths.get(args[0]), target = Paths.get(args[1]), framework = Paths.get(args[2]);
        Path gen = Paths.get(args[3]), ap = Paths.get(args[4]);
        Path classes = target.resolve("classes"), aarRoot = target.resolve("aar");
        Files.createDirectories(classes);
        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        // Every absolute, whitespace-free path ending in ".aar" anywhere in the listing is taken,
        // whatever text surrounds it.
        Matcher m = Pattern.compile("(/\\S+\\.aar)").matcher(Files.readString(list));
        while (m.find()) {
            Path aar = Paths.get(m.group(1));
            // The folder is the file name with ".aar" removed, so /repo/core-1.2.aar unpacks into
            // target/aar/core-1.2.
            Path out = aarRoot.resolve(aar.getFileName().toString().replace(".aar", ""));
            Path done = out.resolve(".done");
            // unpack writes the marker as its last step, so an interrupted unpack is redone on the
            // next run. A finished one is skipped, since its classes are already in
            // target/classes.
            if (!Files.exists(done)) unpack(aar, out, classes);
            Path res = out.resolve("res");
            // The package file always exists after unpack, but it may be empty when the manifest
            // gave no package.
            String pkg = Files.readString(out.resolve("package")).trim();
            Path rtxt = out.resolve("R.txt");
            if (Files.exists(res)) resDirs.add(res.toString());
            // Only a library with a non-empty R.txt gets its own R class. Its res folder is still
            // added to the resource search.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) packages.add(pkg);
        }
        // The TreeSet keeps the names sorted and lists app.common once, even when a library
        // declares it too.
        packages.add("app.common");
        Files.createDirectories(gen);
        // The src/main paths are relative, so the step must run with the project root as the
        // working directory. -m puts each generated R class in its package's directories under
        // gen.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", framework.toString(),
                "-J", gen.toString(), "-F", ap.toString()));
        if (Files.isDirectory(Paths.get("src/main/res"))) cmd.addAll(List.of("-S", "src/main/res"));
        if (Files.isDirectory(Paths.get("src/main/assets"))) cmd.addAll(List.of("-A", "src/main/assets"));
        for (String r : resDirs) cmd.addAll(List.of("-S", r));
        // aapt writes an R class for each of these colon-separated packages as well as the
        // manifest's own.
        cmd.addAll(List.of("--extra-packages", String.join(":", packages)));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO sends aapt's output to the build log. A non-zero exit fails the build and
        // shows the full command.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
    }

    static void unpack(Path aar, Path out, Path classes) throws IOException {
        Files.createDirectories(out);
        // Stays empty when there is no manifest or no package attribute.
        String pkg = "";
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String name = e.getName();
                if (e.isDirectory()) continue;
                // The library's classes.jar and any jars under libs/ all go into the one classes
                // folder, and a later class of the same name overwrites an earlier one.
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) { unjarClasses(in, classes); }
                } else if (name.startsWith("res/") || name.equals("R.txt")) {
                    Path dest = out.resolve(name);
                    Files.createDirectories(dest.getParent());
                    try (InputStream in = zip.getInputStream(e)) { Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING); }
                } else if (name.equals("AndroidManifest.xml")) {
                    String manifest = new String(zip.getInputStream(e).readAllBytes(), "UTF-8");
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                    if (m.find()) pkg = m.group(1);
                }
            }
        }
        Files.writeString(out.resolve("package"), pkg);
        Path res = out.resolve("res");
        // The rewrite runs before the marker is written, so a failure here makes the next run
        // unpack the library again.
        if (Files.exists(res)) rewriteResources(res);
        Files.writeString(out.resolve(".done"), "");
    }

    static void unjarClasses(InputStream in, Path classes) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String name = e.getName();
            // Classes under META-INF are skipped, as are resources and directories.
            if (e.isDirectory() || !name.endsWith(".class") || name.startsWith("META-INF/")) continue;
            Path dest = classes.resolve(name);
            Files.createDirectories(dest.getParent());
            // Copying from the ZipInputStream reads only to the end of the current entry, so the
            // loop then moves on to the next one.
            Files.copy(jar, dest, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // aapt v1 reads only the older resource syntax: rewrite what aapt2 alone accepts.
    static void rewriteResources(Path res) throws IOException {
        List<Path> xmls = new ArrayList<>();
        try (var walk = Files.walk(res)) { walk.filter(f -> f.toString().endsWith(".xml")).forEach(xmls::add); }
        Map<String, String> macros = new HashMap<>();
        // Macros are collected from every file first, because one file may use a macro another
        // defines. A name defined twice keeps the last value found.
        Pattern macro = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>([^<]*)</macro>\\s*");
        for (Path f : xmls) {
            Matcher m = macro.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        for (Path f : xmls) {
            String s = Files.readString(f), t = s;
            t = macro.matcher(t).replaceAll("");
            for (Map.Entry<String, String> e : macros.entrySet())
                t = t.replace("@macro/" + e.getKey() + "\"", e.getValue() + "\"").replace("@macro/" + e.getKey() + "<", e.getValue() + "<");
            t = t.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            t = t.replaceAll("(<attr\\s+name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
            t = t.replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "<attr $1");
            // A dimen whose value ends in % becomes a fraction item, e.g. <dimen
            // name="w">50%</dimen> becomes <item type="dimen" format="fraction"
            // name="w">50%</item>.
            t = t.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
            // Applies in every layout folder, qualified ones such as layout-land included, turning
            // each @id reference into a declaration.
            if (f.getParent().getFileName().toString().startsWith("layout")) t = t.replace("\"@id/", "\"@+id/");
            // Only files that changed are written back.
            if (!t.equals(s)) Files.writeString(f, t);
        }
    }
}
