/*
 * A base for operating-system variants, answering where files should go and how to label them.
 * Subclasses supply isWindows and isMac, which drive hidden-directory naming and the
 * folder-versus-directory wording. The directory lookups all start from the user.home system
 * property and fall back step by step, never returning null.
 */
package welmevia.downloader.os;

import java.io.File;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public abstract class Os {
  public abstract boolean isWindows();

  public abstract boolean isMac();

  @NotNull
  public File getHomeDir() {
    return new File(System.getProperty("user.home"));
  }

  @NotNull
  public File getDownloadDir() {
    File homeDir = getHomeDir();
    // The first existing directory in this order wins; if none exists, the home directory is used.
    for (String name : Arrays.asList("Downloads", "My Downloads", "Desktop", "My Desktop")) {
      File dir = new File(homeDir, name);
      if (dir.isDirectory()) return dir;
    }
    return homeDir;
  }

  @NotNull
  public File getApplicationDataBaseDir() {
    File homeDir = getHomeDir();
    // Falls back to java.io.tmpdir only when home is unusable; a bad temp dir is reported but
    // still returned.
    if (homeDir.exists() && homeDir.isDirectory()) return homeDir;

    System.err.println("using temp dir for data directory");
    String dataDir = System.getProperty("java.io.tmpdir");
    File appDir = new File(dataDir);
    if (!(appDir.exists() && appDir.isDirectory())) System.err.println(appDir.getAbsolutePath() + " is not valid!");
    return appDir;
  }

  @SuppressWarnings("ResultOfMethodCallIgnored")
  public File makeHiddenDir(File inDir, String name) throws Exception {
    boolean windowsOs = isWindows();
    if (!windowsOs) name = "." + name;

    File dir = new File(inDir, name);
    if (dir.exists()) {
      if (!dir.isDirectory()) throw new IllegalAccessException();
    } else {
      if (!dir.mkdir()) throw new IllegalAccessException();
    }

    if (windowsOs) {
      Process p = Runtime.getRuntime().exec(new String[] {"attrib", "+h", dir.getPath()});
      p.waitFor();
    }

    return dir;
  }

  // numbered candidates start at "-2"
  @NotNull
  public File findNew(File folder, String name) {
    File file = new File(folder, name);
    for(int i=2;file.exists(); i++) {
      file = new File(file.getParentFile(), name + "-" + i);
    }
    return file;
  }

  public String getOsName() {
    return System.getProperty("os.name");
  }

  public String getOsVersion() {
    return System.getProperty("os.version");
  }

  public String getOsArch() {
    return System.getProperty("os.arch");
  }

  public String getOsInfo() {
    return getOsName() + " " + getOsVersion() +" (" + getOsArch() + ")";
  }

  public String getDirectoryLabel() {
    // Macs say "Folder" where other systems say "Directory".
    if (isMac()) return "Folder";
    return "Directory";
  }

  public String getDirectoriesLabel() {
    if (isMac()) return "Folders";
    return "Directories";
  }
}
