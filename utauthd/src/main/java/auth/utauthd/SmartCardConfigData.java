package auth.utauthd;

import auth.admin.Admin;
import auth.admin.SmartCardConfigFile;
import auth.sdk.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads in smartcard configuration data from local files or an LDAP store.
 * This data object attempts to slurp in and tokenize every file found giving
 * specific error messages when issues are encountered. Files found having no
 * tokens are not error cases but are simply ignored.
 */
public class SmartCardConfigData
{

  public static final String	id		= "SmartCardConfigData";

  /**
   * Set to indicate the proper key to use to store the token list's source
   * location information.
   */
  public static final String	ConfigTokensSourceKey	= "ConfigTokensSourceKey";

  /**
   * Set to indicate LDAP as the preferred configuration source. Othewise, the
   * file system is assumed.
   */
  public static final String	ConfigTokensSourceLDAP	= "LDAP";

  private SmartCardConfigData()
  {
  }

  /**
   * Attempts to reads tokens from the set of input files specified in a
   * directory file containing a list of newline separated input filenames.
   *
   * @param tokenData
   *          Input array to be filled with all the tokens read (one set of
   *          tokens for each config file).
   * @param file
   *          Name of the file specifying the set of input files.
   * @return Boolean true if any tokens were found, otherwise false.
   */
  public static boolean init(Vector tokenData, String file)
  {
    if (file == null) {
      return (false);
    }
    // The literal "LDAP" selects the LDAP store; any other value is treated as the path of a file
    // listing config files, one per line.
    if (file.equals(ConfigTokensSourceLDAP)) {
      return (initFromLDAP(tokenData, file));
    } else {
      return (initFromFiles(tokenData, file));
    }
  }

  private static boolean initFromFiles(Vector tokenData, String file)
  {
    Vector fileList = new Vector();

    // Get the set of config file names from the directory
    try {
      BufferedReader buf = new BufferedReader(new FileReader(file));
      String line;
      while ((line = buf.readLine()) != null) {
        line = line.trim();
        // Blank lines in the directory file are skipped, not treated as file names.
        if (line.length() > 0) {
          fileList.add(line);
        }
      }
      buf.close();
      Log.notice(id + ": read " + fileList.size()
        + " smartcard configuration " + "files from directory file: " + file);
    }
    catch (Exception e) {
      Log.configError(id + ": unable to read directory file: " + file);
      return (false);
    }

    // Open the file set.
    Vector fileInfoList = new Vector();
    int i_filename = 0, i_tokens = 1;
    for (int i = 0; i < fileList.size(); i++) {
      File currentFile = new File((String) fileList.get(i));
      String currentFileName = currentFile.getPath();
      // A single unreadable or missing file aborts the whole load before any tokenizing, so
      // partial configurations are not used.
      if (!currentFile.canRead()) {
        Log.configError(id + ": unable to read smart card config file: "
          + currentFileName);
        return (false);
      }
      try {
        Vector fileInfo = new Vector();
        // Each fileInfo is a pair indexed by i_filename and i_tokens; the reads below must use the
        // same indexes.
        fileInfo.add(i_filename, currentFile.getPath());
        fileInfo.add(i_tokens, new FileInputStream(currentFile));
        fileInfoList.add(fileInfo);
      }
      catch (FileNotFoundException e) {
        Log.configError(id + ": unable to access smart card config file: "
          + currentFileName);
        return (false);
      }
    }

    // Get the inital word set and tokenize the input file
    Hashtable words = new Hashtable();
    new SmartCardWordsImpl(words);
    SmartCardConfigTokenizer tokenizer = new SmartCardConfigTokenizer(words);

    // Slot 0 of each token vector holds the labels table and real tokens start at slot 1; the
    // token count subtracts that first slot.
    int labelsIndex = 0, firstTokenIndex = 1;
    tokenizer.setLabelsIndex(labelsIndex);
    tokenizer.setFirstTokenIndex(firstTokenIndex);
    boolean foundTokens = false;
    Vector taggedTokens = null;
    String configFileName = null;
    FileInputStream configFileSource = null;
    Enumeration e = fileInfoList.elements();
    while (e.hasMoreElements()) {
      taggedTokens = null;
      Vector fileInfo = (Vector) e.nextElement();
      configFileName = (String) fileInfo.get(i_filename);
      configFileSource = (FileInputStream) fileInfo.get(i_tokens);
      taggedTokens = new Vector();
      try {
        if (tokenizer.tokenize(configFileSource, taggedTokens)) {
          // For example, a vector of size 5 holds 4 tokens. A file with no tokens is still added
          // to tokenData, but on its own it does not make the result true.
          int numTokens = taggedTokens.size() - firstTokenIndex;
          Log.notice(id + ": " + configFileName + ": " + numTokens
            + " tokens processed");
          // The vector is added before the labels lookup, so if a word exception is thrown later
          // it must be taken back out, which the catch below does.
          tokenData.add(taggedTokens);
          Hashtable labels = (Hashtable) taggedTokens.get(labelsIndex);
          labels.put(ConfigTokensSourceKey, configFileName);
          if (numTokens > 0) {
            foundTokens = true;
          }
        } else {
          // When tokenize returns false the file is logged and skipped while the other files are
          // still processed.
          Log.configError(id + ": " + configFileName + ": "
            + "error tokenizing input");
        }
      }
      catch (SmartCardWordException ex) {

        // Discard this set of tokens because it could not be tokenized
        // or is invalid. Print a clearing config error/warning message.

        Log.configError(id + ": " + configFileName + ": " + ex.getMessage());
        // This removes the partly filled vector if it was already added; if it was never added,
        // the call changes nothing.
        tokenData.remove(taggedTokens);
      }
    }

    // The return value reports whether any file had at least one token, not whether every file
    // loaded without error.
    if (!foundTokens) {
      Log.notice(id + ": none of the smartcard configuration "
        + "files contained valid configuration information");
    }
    return (foundTokens);

  }

  private static boolean initFromLDAP(Vector tokenData, String source)
  {

    // get the admin object being used by the authentication server
    Admin admin = AuthRecord.getAdmin();
    // Without an admin object there is no server-side source for smartcard configuration, so
    // nothing is loaded.
    if (admin == null) {
      Log.notice(id + ": " + source
        + " not configured for server side smartcard identification");
      return (false);
    }

    SmartCardConfigFile configFiles[] = admin.getConfigFiles();
    if (configFiles == null) {
      Log.notice(id + ": " + source
        + " contains no smartcard configuration files");
      return (false);
    }
    Log.notice(id + ": read " + configFiles.length + " smartcard configuration "
      + "files from " + source);

    // Get the inital word set and tokenize the config files

    Hashtable words = new Hashtable();
    new SmartCardWordsImpl(words);
    SmartCardConfigTokenizer tokenizer = new SmartCardConfigTokenizer(words);

    int labelsIndex = 0, firstTokenIndex = 1;
    tokenizer.setLabelsIndex(labelsIndex);
    tokenizer.setFirstTokenIndex(firstTokenIndex);
    boolean foundTokens = false;
    Vector taggedTokens = null;
    byte configFileSource[] = null;
    for (int i = 0; i < configFiles.length; i++) {
      String configFileName = configFiles[i].name;
      // Each config body arrives as a string and is converted to bytes with the platform default
      // charset before tokenizing.
      configFileSource = configFiles[i].file.getBytes();
      taggedTokens = new Vector();
      try {
        if (tokenizer.tokenize(configFileSource, taggedTokens)) {
          int numTokens = taggedTokens.size() - firstTokenIndex;
          Log.notice(id + ": " + configFileName + ": " + numTokens
            + " tokens processed");
          tokenData.add(taggedTokens);
          Hashtable labels = (Hashtable) taggedTokens.get(labelsIndex);
          labels.put(ConfigTokensSourceKey, configFileName);
          if (numTokens > 0) {
            foundTokens = true;
          }
        } else {
          Log.configError(id + ": " + configFileName + ": "
            + "error tokenizing input");
        }
      }
      catch (SmartCardWordException e) {

        // Discard this set of tokens because it could not be tokenized
        // or is invalid. Print a clearing config error/warning message.

        Log.configError(id + ": " + configFileName + ": " + e.getMessage());
        tokenData.remove(taggedTokens);
      }
    }

    if (!foundTokens) {
      Log.notice(id + ": none of the smartcard configuration "
        + "files contained valid configuration information");
    }
    return (foundTokens);
  }
}
