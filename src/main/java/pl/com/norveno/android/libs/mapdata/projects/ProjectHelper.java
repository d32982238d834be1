/*
 * Static helpers for project directories kept under the projects path from AppProperties. A
 * project directory holds vectors.sqlite, meta_db.sqlite and prj, optional raster databases and a
 * multimedia subdirectory. The methods check that the required files exist on disk or inside a zip
 * and compare SQLite versions with supported ones. They also build lists of files for zipping or
 * copying a project and pick project names that no existing directory uses.
 */
package pl.com.norveno.android.libs.mapdata.projects;

import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.filefilter.RegexFileFilter;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.properties.AppProperties;

public class ProjectHelper {
  /**
   * Pairs a file name with whether the project requires it; required files are listed for zipping
   * and copying even when absent, and the zip check demands them.
   */
  private static class ProjectFile {
    public final String fileName;
    public final boolean isNecessary;

    public ProjectFile(String fileName, boolean necessary) {
      this.fileName = fileName;
      this.isNecessary = necessary;
    }
  }

  /**
   * A new array on each call; isProjectValid relies on this order (0 vectors, 1 meta, 2 prj).
   */
  private static ProjectFile[] getProjectFilesNames() {
    return new ProjectFile[] { new ProjectFile("vectors.sqlite", true),
      new ProjectFile("meta_db.sqlite", true), new ProjectFile("prj", true) };
  }

  private static List<ProjectFile> prepareRasterFiles(final File projectDir) {
    List<ProjectFile> projectFiles = new ArrayList<ProjectFile>();
    // Matches files whose lower-cased name starts with the base name that
    // FileHelper.getFileWithoutExtension gives for rasters.sqlite, so several raster databases can
    // be picked up.
    File[] rasterDbs = projectDir.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String filename) {
        return filename.toLowerCase().startsWith(FileHelper.getFileWithoutExtension(new File("rasters.sqlite".toLowerCase())).getName());
      }
    });
    for (File file : rasterDbs) {
      // Raster databases are optional, so they are only listed when they exist.
      projectFiles.add(new ProjectFile(file.getName(), false));
    }
    return projectFiles;
  }

  /**
   * Names are compared case-insensitively, so "Map" and "map" count as the same project.
   */
  public static boolean projectExists(String name) {
    File[] projects = getAllProjects();
    boolean exists = false;
    for (File project : projects) {
      if (project.getName().equalsIgnoreCase(name)) {
        exists = true;
        break;
        }
    }
    return exists;
  }

  private static File getProjectsDir() {
    return new File(AppProperties.getInstance().getProjectsPath());
  }

  public static File[] getAllProjects() {
    // Only directories count as projects; File.listFiles returns null when the projects directory
    // is missing or unreadable.
    return getProjectsDir().listFiles(new FileFilter() {
      @Override
      public boolean accept(File pathname) {
        return pathname.isDirectory();
      }
    });
  }

  public static String getCurrentProjectName() {
    return AppProperties.getInstance().getCurrentProjectName();
  }

  private static boolean isProjectNameTaken(File[] projects, String proposedName) {
    boolean isTaken = false;
    for (File file : projects) {
      if (file.getName().equalsIgnoreCase(proposedName)) {
        isTaken = true;
        break;
        }
    }
    return isTaken;
  }

  /**
   * Keeps changing the name until no existing project has it, ignoring case. The do-while changes
   * the name at least once even if it is free. Example with appendix "_copy" and name "Map":
   * "Map_copy", then "Map_copy1" if taken, then "Map_copy2".
   */
  public static String findFirstAvailableName(String projectCopyNameAppendix, String projectName) {
    File[] projects = getAllProjects();
    String newProjectName = projectName;
    do {
      if (newProjectName.endsWith(projectCopyNameAppendix)) {
        newProjectName += "1";
      } else {
        if (newProjectName.matches(".+?" + projectCopyNameAppendix + "\\d+")) {
          Pattern pattern = Pattern.compile("(.+?" + projectCopyNameAppendix + ")(\\d+)");
          Matcher matcher = pattern.matcher(newProjectName);
          // group(1) is everything up to and including the appendix and group(2) the trailing
          // digits, so "Map_copy12" becomes "Map_copy13".
          if (matcher.find() && matcher.groupCount() > 1) {
            int projectCopyNum = Integer.valueOf(matcher.group(2));
            projectCopyNum++;
            newProjectName = matcher.group(1) + String.valueOf(projectCopyNum);
          } else {
            newProjectName += projectCopyNameAppendix;
            }
        } else {
          // dodaj koniówke
          newProjectName += projectCopyNameAppendix;
          }
      }
    } while (isProjectNameTaken(projects, newProjectName));
    return newProjectName;
  }

  /**
   * Only spaces are replaced, e.g. "My map 2" becomes "My_map_2".
   */
  public static String normalizeProjectName(String name) {
    return name.replace(' ', '_');
  }

  /**
   * Reads the SQLite user version of both databases read-only. The project is accepted only when
   * neither exceeds the supported version. Example: supported 3 and 2 accepts a project at 2 and 2
   * but rejects 4 and 2. A directory failing isProjectValid returns false without opening
   * anything.
   */
  public static boolean isProjectVersionValid(File projectDir, int vectorDbVersion, int metaDbVersion) {
    boolean isValid = false;
    if (isProjectValid(projectDir)) {
      File vectorFile = new File(projectDir, "vectors.sqlite");
      File metaFile = new File(projectDir, "meta_db.sqlite");
      SQLiteDatabase db = SQLiteDatabase.openDatabase(vectorFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY
          | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
      int vectorVersion = db.getVersion();
      db.close();
      db = SQLiteDatabase.openDatabase(metaFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY
          | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
      int metaVersion = db.getVersion();
      db.close();
      isValid = (vectorVersion <= vectorDbVersion && metaVersion <= metaDbVersion);
    }
    return isValid;
  }

  /**
   * Checks the directory, then prj, vectors and meta files in turn, skipping later checks once one
   * fails.
   */
  public static boolean isProjectValid(File projectDir) {
    boolean isValid = true;
    if (!projectDir.exists()) {
      isValid = false;
    }
    if (isValid) {
      File prjFile = new File(projectDir, getProjectFilesNames()[2].fileName);
      if (!prjFile.exists()) {
        isValid = false;
      }
    }
    if (isValid) {
      File vectorFile = new File(projectDir, getProjectFilesNames()[0].fileName);
      if (!vectorFile.exists()) {
        isValid = false;
      }
    }
    if (isValid) {
      File metaFile = new File(projectDir, getProjectFilesNames()[1].fileName);
      if (!metaFile.exists()) {
        isValid = false;
      }
    }
    return isValid;
  }

  /**
   * Crosses each zip entry name off the list of required names, so they must appear as exact,
   * case-sensitive top-level entry names. A file that cannot be opened as a zip keeps every name
   * in the list and is reported invalid.
   */
  public static boolean isFileValidProject(File fileToCheck) {
    boolean isValid = true;
    ArrayList<String> filesRequired = new ArrayList<String>();
    for (ProjectFile file : getProjectFilesNames()) {
      if (file.isNecessary)
        filesRequired.add(file.fileName);
    }

    try {
      ZipFile file = new ZipFile(fileToCheck);

      Enumeration<? extends ZipEntry> entries = file.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        filesRequired.remove(entry.getName());
      }
      file.close();
    } catch (IOException e) {
      e.printStackTrace();
    }

    if (filesRequired.size() != 0)
      isValid = false;

    return isValid;
  }

  /**
   * Lists plain files only, not subdirectories; the result is null when the multimedia directory
   * does not exist, which both callers check.
   */
  public static File[] prepareMultimediaFiles(Resources res, File baseDir) {
    File srcMultimediaDir = new File(baseDir, res.getString(R.string.multimedia_dir));
    return srcMultimediaDir.listFiles(new FileFilter() {
      @Override
      public boolean accept(File pathname) {
        return !pathname.isDirectory();
      }
    });
  }

  /**
   * Lista wszystkich plików do spakowania
   */
  public static LinkedHashMap<File, String> prepareListOfProjectFilesToZip(Resources res, File baseDir) {
    // Maps each source file to its entry name in the zip. LinkedHashMap keeps the order: required
    // files, existing rasters, then multimedia files.
    LinkedHashMap<File, String> result = new LinkedHashMap<File, String>();
    List<ProjectFile> sourceFiles = new ArrayList<ProjectFile>();
    sourceFiles.addAll(Arrays.asList(getProjectFilesNames()));
    sourceFiles.addAll(prepareRasterFiles(baseDir));
    for (ProjectFile file : sourceFiles) {
      if (file.isNecessary || new File(baseDir, file.fileName).exists())
        result.put(new File(baseDir, file.fileName), file.fileName);
    }

    // list multimedia files
    File[] srcMultimediaFiles = prepareMultimediaFiles(res, baseDir);
    if (srcMultimediaFiles != null && srcMultimediaFiles.length > 0) {
      File zipMediaDir = new File(res.getString(R.string.multimedia_dir));
      for (File multimediaFile : srcMultimediaFiles) {
        // The entry name comes from an absolute path with its first character dropped; with a
        // working directory of "/" and a multimedia directory named media this gives
        // "media/a.jpg".
        String inZipMedia = new File(zipMediaDir, multimediaFile.getName()).getAbsolutePath();
        result.put(multimediaFile, inZipMedia.substring(1, inZipMedia.length()));
      }
    }

    return result;
  }

  /**
   * Lista wszystkich plików do skopiowania
   */
  public static void prepareListOfProjectFilesToCopy(Resources res, File src, File dst, ArrayList<File> srcList,
      ArrayList<File> dstList) {
    // Appends to the caller's lists without clearing them; the entries at the same index in
    // srcList and dstList form one source and destination pair.
    List<ProjectFile> sourceFiles = new ArrayList<ProjectFile>();
    sourceFiles.addAll(Arrays.asList(getProjectFilesNames()));
    sourceFiles.addAll(prepareRasterFiles(src));

    for (ProjectFile file : sourceFiles) {
      if (file.isNecessary || new File(src, file.fileName).exists()) {
        srcList.add(new File(src, file.fileName));
        dstList.add(new File(dst, file.fileName));
      }
    }

    // list multimedia files
    File[] srcMultimediaFiles = prepareMultimediaFiles(res, src);
    // Only the path is computed here; the directory is not created.
    File dstMultimediaDir = new File(dst, res.getString(R.string.multimedia_dir));
    if (srcMultimediaFiles != null && srcMultimediaFiles.length > 0) {
      for (File multimediaFile : srcMultimediaFiles) {
        srcList.add(multimediaFile);
        dstList.add(new File(dstMultimediaDir, multimediaFile.getName()));
      }
    }
  }

  /**
   * Looks for directories named after the template alone or with "_" and a number. The bare name
   * counts one, and a numbered one raises the counter to at least its number plus one. With only
   * "Map" and "Map_3" (template "Map"), listing order gives "Map_4" or "Map_5". With no matches
   * the template itself is returned.
   */
  public static String prepareNewMapName(Resources res) {
    String result = res.getString(R.string.project_new_name_template);
    String pattern = result + "($|_[0-9]+)";
    FileFilter filter = new RegexFileFilter(pattern);
    File[] newProjects = getProjectsDir().listFiles(filter);
    int lastNumeric = 0;
    if (newProjects != null && newProjects.length != 0) {
      for (File project : newProjects) {
        String projectName = project.getName();
        if (projectName.matches(pattern)) {
          // Strips the template and an optional underscore, leaving just the digits, or an empty
          // string for the bare template name.
          String numericPart = projectName.replaceAll(result + "($|_)", "");
          if (numericPart.length() > 0) {
            try {
              int nextNumeric = Integer.valueOf(numericPart) + 1;
              if (nextNumeric > lastNumeric) {
                lastNumeric = nextNumeric;
              }
            } catch (NumberFormatException ex) {
              // numer nie miesci sie w int - liczymy projekt jak kazdy inny
              lastNumeric++;
            }
          } else {
            // The bare template name counts as one more project.
            lastNumeric++;
          }
        }
      }
      // The suffix is appended only when some project matched.
      result += (lastNumeric != 0 ? "_" + String.valueOf(lastNumeric) : "");
    }
    return result;
  }
}
