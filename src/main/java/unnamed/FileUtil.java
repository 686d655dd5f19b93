/*
 * Static helpers that write a whole string to a file as UTF-8 and read a whole file back as a
 * string in the platform default charset; writeFileToBaseDir resolves names against the shared
 * static baseDir, which setBaseDir must set first.
 */
package unnamed;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public class FileUtil
{
  public static String baseDir = null;

  public static void setBaseDir(String path){
    baseDir = path;
  }

  /**
   * Creates the directory tree if missing, then writes installFileName as the text of a file named
   * install inside it, replacing any earlier contents.
   */
  public static void writeInstallFile(File downloadDir, String installFileName){

    if(!downloadDir.exists())
      downloadDir.mkdirs();
    writeFile(installFileName, downloadDir.getAbsolutePath()+"/install");
  }

  public static void writeFile(String content, String fileName)
  {
    // Null content or path returns without writing; I/O failures are printed rather than thrown,
    // so callers cannot tell a write failed.
    if(fileName == null || content == null)
      return;
    File file = new File(fileName);
    try
    {
      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
          new FileOutputStream(file), "utf-8"));
      writer.write(content);
      writer.close();
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  public static String readFile(String fileName){
    File file = new File(fileName);
    if (!file.exists()) {
      return null;
    }
    try {
      FileInputStream is = new FileInputStream(file);
      byte[] buffer = new byte[(int)file.length()];
      is.read(buffer);
      is.close();
      return new String(buffer);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  public static void writeFileToBaseDir(String content, String fileName, boolean append){
    if(baseDir != null) {
      writeFile(content, baseDir + File.separator + fileName);
    }
  }
}
