import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Paso de la construcción (Maven lo corre en generate-sources): hace con las bibliotecas AAR lo
 * que haría Gradle. Copia sus clases a target/classes, enlaza con aapt los recursos de la app, de
 * Capacitor y de cada AAR en target/recursos.apk (con los R de Capacitor y de cada biblioteca en
 * target/generated-sources/r) y deja a Robolectric la configuración que lee en las pruebas.
 */
public class Preparar {
    static final Path T = Paths.get("target");
    static final String CAPACITOR = "node_modules/@capacitor/android/capacitor/src/main/";

    public static void main(String[] a) throws Exception {
        Path clases = Files.createDirectories(T.resolve("classes"));
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml",
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-S", "src/main/res", "-S", CAPACITOR + "res",
                "-A", CAPACITOR + "assets",
                // El R de la app es el escrito a mano (src/main/java); aapt no genera otro.
                "--custom-package", "com.getcapacitor.android",
                "-m", "-J", Files.createDirectories(T.resolve("generated-sources/r")).toString(),
                "-F", T.resolve("recursos.apk").toString()));
        List<String> paquetes = new ArrayList<>();
        File[] aars = T.resolve("aar").toFile().listFiles();
        Arrays.sort(aars);
        for (File aar : aars) {
            String nombre = aar.getName().replace(".aar", "");
            Path res = T.resolve("aar-res").resolve(nombre);
            boolean conRecursos = false;
            try (ZipFile z = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || n.startsWith("libs/") && n.endsWith(".jar")) {
                        desempacarJar(z.getInputStream(e), clases);
                    } else if (n.startsWith("res/")) {
                        conRecursos = true;
                        Path destino = res.resolve(n);
                        Files.createDirectories(destino.getParent());
                        byte[] b = z.getInputStream(e).readAllBytes();
                        if (n.startsWith("res/values")) b = corregir(new String(b, "UTF-8")).getBytes("UTF-8");
                        Files.write(destino, b);
                    } else if (n.equals("AndroidManifest.xml")) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                                .matcher(new String(z.getInputStream(e).readAllBytes(), "UTF-8"));
                        if (m.find()) paquetes.add(m.group(1));
                    }
                }
            }
            if (conRecursos) { cmd.add("-S"); cmd.add(res.resolve("res").toString()); }
        }
        cmd.add("--extra-packages");
        cmd.add(String.join(":", paquetes));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt falló");

        // Robolectric lee esta configuración del class path de las pruebas.
        Path conf = Files.createDirectories(T.resolve("test-classes/com/android/tools"));
        Files.writeString(conf.resolve("test_config.properties"),
                "android_resource_apk=" + T.resolve("recursos.apk").toAbsolutePath() + "\n"
              + "android_merged_manifest=" + Paths.get("src/main/AndroidManifest.xml").toAbsolutePath() + "\n"
              + "android_custom_package=com.drasanex.alertacolibri\n");
    }

    /** aapt1 no acepta dos formas que usan los AAR nuevos; se escriben como las lee. */
    static String corregir(String xml) {
        return xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                  .replaceAll("(?m)^.*android:lStar.*\\R", "");
    }

    static void desempacarJar(InputStream in, Path destino) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path f = destino.resolve(e.getName());
            Files.createDirectories(f.getParent());
            Files.copy(z, f, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
