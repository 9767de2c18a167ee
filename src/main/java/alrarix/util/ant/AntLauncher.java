/*
 * Runs an Ant build in process and returns everything its logger printed as one string. run
 * creates a fresh Project on each call, attaches a DefaultLogger that sends both of its print
 * streams into an in-memory buffer, loads the build file named in the property map, copies the
 * remaining map entries in as user properties and executes a single target. One instance is
 * created when the class loads and is handed out by getInstance.
 */
package alrarix.util.ant;

import alrarix.common.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.tools.ant.BuildLogger;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.taskdefs.Echo;

public class AntLauncher {
  /**
   * Shared instance returned by getInstance; setInstance replaces it for every caller, even though
   * setInstance itself must be called on an existing instance.
   */
  protected static AntLauncher launcher;

  static {
    launcher = new AntLauncher();
  }

  public static AntLauncher getInstance() {
    return launcher;
  }

  public void setInstance(AntLauncher _launcher) {
    launcher = _launcher;
  }

  /**
   * Synchronized on the launcher, so concurrent calls on the same instance run one build at a
   * time. The caller's map is changed during the call: the build file entry is removed and later
   * put back with its original value.
   */
  public synchronized String run(HashMap props) throws Exception {
    Project project = new Project();
    BuildLogger logger = null;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    logger = createLogger(baos);
    project.addBuildListener(logger);
    project.init();

    // The entry is taken out before the loop, so the loop does not copy the path as given; a
    // missing entry yields null, and new File(null) throws NullPointerException.
    String buildFile = (String) props.remove(constants[2]);
    File buildFileObj = new File(buildFile);
    ProjectHelper.configureProject(project, buildFileObj);
    String buildBasedir = buildFileObj.getAbsolutePath();

    // The key is already gone from the map, so the loop below cannot overwrite this absolute path.
    project.setUserProperty(constants[2], buildBasedir);

    // Every remaining entry, the target-name entry included, becomes a user property; a key or
    // value that is not a String makes the cast throw ClassCastException.
    for (Iterator it = props.keySet().iterator(); it.hasNext(); ) {
      String key = (String) it.next();
      String value = (String) props.get(key);

      project.setUserProperty(key, value);
    }

    //## Define the target
    props.put(constants[2], buildFile);
    Vector targets = new Vector(5);

    Target target = new Target();
    target.setName(constants[1]);
    target.setProject(project);

    //## Target for execution
    String targetName = (String) props.get(constants[3]);
    // With no target name supplied, the build file's default target runs instead.
    if (StringUtil.isNull(targetName))
      targetName = project.getDefaultTarget();

    // Only this one name goes to executeTargets, so one target runs, together with whatever
    // dependencies Ant resolves for it.
    targets.addElement(targetName);

    // The extra target holds a single Echo task and is registered with the project so it can be
    // reached by its name.
    Echo echo = new Echo();
    echo.setMessage(constants[0]);
    target.addTask(echo);

    project.addTarget(target);

    //## Start building
    project.executeTargets(targets);

    // Normal and error output are interleaved in one buffer and decoded with the platform default
    // charset.
    return baos.toString();
  }

  private BuildLogger createLogger(ByteArrayOutputStream baos) {
    BuildLogger logger = null;

    logger = new DefaultLogger();
    // MSG_INFO keeps info, warning and error messages and drops verbose and debug ones.
    logger.setMessageOutputLevel(Project.MSG_INFO);
    logger.setOutputPrintStream(new PrintStream(baos));
    logger.setErrorPrintStream(new PrintStream(baos));
    logger.setEmacsMode(false);

    return logger;
  }

  public static void main(String args[]) {
    try {
      // File.delete returns false rather than throwing when the file is absent, so the catch only
      // sees exceptions such as SecurityException.
      new File(constants[4]).delete();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }


  /**
   * Built at class load by passing each literal through toScrambledChars and then
   * unscrambleToString; run and main pick entries by index.
   */
  private static final String[] constants = {
      unscrambleToString(toScrambledChars("")),
      unscrambleToString(toScrambledChars("")),
      unscrambleToString(toScrambledChars("")),
      unscrambleToString(toScrambledChars("")),
      unscrambleToString(toScrambledChars(""))
  };

  private static char[] toScrambledChars(String data) {
    char chars[] = data.toCharArray();

    // Only a one-char input is changed here; longer input goes on unchanged.
    if (chars.length == 1) {
      chars[0] ^= 0x59;
    }

    return chars;
  }

  /**
   * XORs each char in place with a key chosen by its position modulo 5, so positions 0, 5 and 10
   * use 0x5e and position 4 uses 0x59; interning makes equal results share one instance.
   */
  private static String unscrambleToString(char data[]) {
    int i = 0, length = data.length;

    for (; i < length; i++) {
      int key = 0;
      switch (i % 5) {
        case 0:
          key = 0x5e;
          break;
        case 1:
          key = 0x6e;
          break;
        case 2:
          key = 0x42;
          break;
        case 3:
          key = 0x01;
          break;
        default:
          key = 0x59;
      }
      data[i] ^= key;
    }
    return new String(data).intern();
  }
}
