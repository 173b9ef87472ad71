/*
 * Holds the daemon's settings as static fields, starting from the defaults declared here and
 * overwritten from a properties file. options parses the command line and then calls loadProps.
 * loadProps reads the file and sets up logging before anything else is logged. It then scales
 * timeouts from seconds to milliseconds and resolves relative file names against the properties
 * file's directory. Last, it calls loadPolicy, which fills modules with one name/param table per
 * policy line. printProps writes the result at debug level. Most bad or missing input ends the
 * process with exit status 1 rather than returning an error.
 */
package auth.utauthd;

import auth.sdk.Log;
import auth.sdk.ParseOptions;
import auth.sdk.Syslog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * All members are static and process-wide, so before options runs every field holds only the
 * default written beside it.
 */
final class Configuration {
   /**
    * Default only; loadProps replaces it with the directory of the properties file it reads, and
    * the later relative file names are joined to that directory.
    */
   static String configDir = File.separator + "etc" + File.separator +
                                "opt" + File.separator + "SUNWut";
   static String tokenDir = File.separator + "var" + File.separator +
                                "opt" + File.separator + "SUNWut" + File.separator +
                             "tokens";
   static Hashtable terminals = new Hashtable(32);
   static Vector scConfigData = new Vector();
   protected static Properties props = new Properties();
   static File root;
   /**
    * Read in seconds, then multiplied by 1000 in loadProps, so after loading it is in
    * milliseconds; for example the default 60 becomes 60000.
    */
   static int timeout = 60;
   static int noClaimSleepTime = 10;
   static int workers = 5;
   /**
    * Passed to AuthRecord.initTickets as soon as it is read from the properties.
    */
   static int maxStarting = 3;
   static int controllers = 2;
   static String namesFileName = null;
   static String adminConfigFile = null;
   static String policyFileName = null;
   static int port = 7009;
   static int cbport = 7010;
   static int gmport = 7009; // group manager port
   static int gmKeepAliveInterval = 20;
   static boolean enableMulticast = true;
   static String multicastAddress = null;
   static int multicastTTL = 1;
   static String gmSignatureFile = null;
   static int cbtimeout = 45;
   /**
    * Scaled to milliseconds like timeout; the default 0 stays 0.
    */
   static int smtimeout = 0;
   static boolean allowFWLoad = true;
   /**
    * Set only by the -w option; never read from the properties file.
    */
   static boolean waitFlag = false;
   static boolean allowLANConnections = false;
   static boolean terminateEnable = false;
   static boolean allowAnnotations = false;
   static boolean termAddrIsSecret = true;
   static boolean reportAllDesktopEvents = false;
   static boolean forceSessionLocation = true;
   static boolean enableGroupManager = true;
   static boolean enableLoadBalancing = false;	// Load Balancing
   static int gmDebug = 0;
   static String smartcardConfigSource = null;
   static String terminalTokensProp = null; 
   /**
    * Lower-cased, whitespace-separated pieces of terminalTokensProp; loadProps appends to this
    * vector without clearing it, so entries accumulate across calls.
    */
   static Vector terminalTokens = new Vector();

   /**
    * Default properties path; the -c option replaces it before loadProps runs.
    */
   static String configFile = configDir + File.separator + "auth.props";
   static String sessionHost = "localhost";
   static int sessionPort = 7007;
   static String sessionTypesFileName = null;
   /**
    * One Hashtable per policy line, in file order, each with the keys "name" and "param".
    */
   static Vector modules = new Vector();

   // syslog config
   static int logFacility = 24;
   /**
    * loadProps overrides every priority below except logPriWarning, which reaches Log.init with
    * its declared value.
    */
   static boolean logAddTimeStamp = false;
   static int logPriClientError = 4;
   static int logPriDebug = -1;
   static int logPriNotice = 5;
   static int logPriWarning = 4;
   static int logPriConfigError = 0;
   static int logPriUnexpectedError = 3;

   /**
    * Reads the policy file line by line into modules; a missing file, an open failure or a read
    * error logs a config error and exits with status 1.
    */
   private static void loadPolicy(String policy_file) {
     BufferedReader policyReader = null;
     File _file = new File(policy_file);
	 if(!_file.exists()) {
	   Log.configError( "Policy file does not exist: " + policy_file);
       System.exit(1);
     }
     try {
       policyReader = new BufferedReader(new FileReader(_file));
     } catch (Exception e) {
	    Log.configError(e + ": " + policy_file);
        System.exit(1);
     }
     try {
       String s = null;
       Hashtable policy = null;
       String module_name = null;
       String module_param = null;

       while ((s = policyReader.readLine()) != null) {
         // Blank lines and lines starting with '#' are skipped; a line that begins with a space is
         // split at that space and yields an empty name.
         if (s.length() == 0 || s.startsWith("#"))
           continue;

         int idx;
         // Splits at the first space if there is one, else at the first tab. For example "mod a b"
         // gives name "mod" and param "a b", while "mod\targ x" gives name "mod\targ" and param
         // "x", because the space is checked first.
         if ((idx = s.indexOf(' ')) != -1) {
           module_name = s.substring(0, idx);
           module_param = s.substring(idx).trim();
         } else if ((idx = s.indexOf('\t')) != -1) {
           module_name = s.substring(0, idx);
           module_param = s.substring(idx).trim();
         } else {
           module_name = s;
           module_param = "";
         }
         // A new table per line keeps entries in modules from sharing state.
         policy = new Hashtable(2);
         policy.put("name", module_name);
         policy.put("param", module_param);

         modules.addElement(policy);
       }
       policyReader.close();
     } catch (Exception e) {
        Log.configError("Error while reading policy file " + policy_file + ": " + e);
        System.exit(1);
     }
   }

   /**
    * A null argument falls back to configFile. A missing file is thrown as an IOException whose
    * message is the path; options catches it and exits.
    */
   static void loadProps(String confFile) throws IOException {
      if (confFile == null)
         confFile = configFile;

      File f = new File(confFile);
      if (f.exists() == false)
         throw new IOException(confFile);

      InputStream bsi = new BufferedInputStream(new FileInputStream(f));
      String absolutePath = f.getAbsolutePath();
      int index;

      // Pick up the name of the directory, so that we can
      // use it as a directory for other files
      if ((index = absolutePath.lastIndexOf(File.separatorChar)) != -1)
         configDir = absolutePath.substring(0, index);

      // Loaded into the shared props object, so a second call adds to or replaces keys from the
      // first.
      props.load(bsi);
      bsi.close();

      // Boolean.valueOf gives true only for "true", ignoring case; any other text gives false.
      logAddTimeStamp = Boolean.valueOf(props.getProperty("logAddTimeStamp", new Boolean(Configuration.logAddTimeStamp).toString())).booleanValue();
      try {
        // Any exception from the mapping exits with status 1. Log is not initialised yet, so the
        // message goes to standard error.
        logFacility =  Syslog.mapFacility(props.getProperty("logFacility","daemon"));
        logPriClientError =  Syslog.mapPriority(props.getProperty("logPriClientError","warning"));
        logPriDebug =  Syslog.mapPriority(props.getProperty("logPriDebug","OFF"));
        logPriNotice =  Syslog.mapPriority(props.getProperty("logPriNotice","notice"));
        logPriConfigError =  Syslog.mapPriority(props.getProperty("logPriConfigError","emerg"));
        logPriUnexpectedError =  Syslog.mapPriority(props.getProperty("logPriUnexpectedError","err"));
      } catch (Exception e) {
        System.err.println("Cannot parse syslog configuration: " + e);
        System.exit(1);
      }
      try {
        // Must run before any Log call below, since configError and debug are used for the rest of
        // the load.
        Log.init("utauthd", logFacility, logAddTimeStamp, logPriDebug, logPriClientError, logPriUnexpectedError, logPriNotice, logPriWarning, logPriConfigError);
      } catch (Exception e) {
        System.err.println("Cannot initialize logging: " + e);
        System.exit(1);
      }

      // Defaults to the working directory; a directory that does not exist throws an Error instead
      // of exiting.
      String proot = props.getProperty("moduleDir",
                                System.getProperty("user.dir"));
      if (proot != null) {
         root = new File(proot);
         if (root.exists() == false)
            throw new Error(root + " doesn't exist as server root");
      }

      // Integer.parseInt throws NumberFormatException on non-numeric text. Nothing here catches
      // it, and options catches only IOException, so it propagates out of options.
      timeout = Integer.parseInt(props.getProperty("timeout",
                                     new Integer(timeout).toString()));
      timeout *= 1000;

      noClaimSleepTime = Integer.parseInt(props.getProperty("noClaimSleepTime",
                                     new Integer(noClaimSleepTime).toString()));
      noClaimSleepTime *= 1000;

      workers = Integer.parseInt(props.getProperty("workers",
                                     new Integer(workers).toString()));
      maxStarting = Integer.parseInt(props.getProperty("maxStarting",
                                     new Integer(maxStarting).toString()));
      AuthRecord.initTickets(maxStarting);
      controllers = Integer.parseInt(props.getProperty("controllers",
                                     new Integer(controllers).toString()));

      sessionHost = props.getProperty("sessionHost", sessionHost);
      sessionPort = Integer.parseInt(props.getProperty("sessionPort",
                                     new Integer(sessionPort).toString()));

      sessionTypesFileName = props.getProperty("sessionTypesFile", null);
      if (sessionTypesFileName == null) {
        String msg = "sessionTypesFile not specified";
        Log.configError(msg);
        System.exit(1);
      }
      // Joined to configDir; for example sessionTypesFile=st.conf with configDir /x gives
      // /x/st.conf.
      sessionTypesFileName = configDir + File.separator + sessionTypesFileName;

      // Unlike the other file settings, tokenDir is taken as given and not joined to configDir.
      tokenDir = props.getProperty("tokenDir", tokenDir);

      // Optional; it is joined to configDir only when present and otherwise stays null.
      namesFileName = props.getProperty("token.equiv");
      if (namesFileName != null)
         namesFileName = configDir + File.separator + namesFileName;

      adminConfigFile = props.getProperty("adminConfigFile");
      if (adminConfigFile != null)
         adminConfigFile = configDir + File.separator + adminConfigFile;

      policyFileName = props.getProperty("policy");
      if (policyFileName == null) {
        String msg = "No policy specified";
        System.err.print(msg + "\n");
        Log.configError(msg);
        System.exit(1);
      }
      // The policy file is looked up in a "policy" subdirectory, for example /x/policy/name for
      // configDir /x.
      policyFileName = configDir + File.separator + "policy" +
				File.separator + policyFileName;
      port = Integer.parseInt(props.getProperty("port",
                                     new Integer(port).toString()));
      cbport = Integer.parseInt(props.getProperty("cbport",
                                     new Integer(cbport).toString()));
      gmport = Integer.parseInt(props.getProperty("gmport",
                                     new Integer(gmport).toString()));
      gmKeepAliveInterval = Integer.parseInt(props.getProperty("gmKeepAliveInterval",
                                     new Integer(gmKeepAliveInterval).toString()));
      enableMulticast = Boolean.valueOf(props.getProperty("enableMulticast",
                                     new Boolean(enableMulticast).toString())).booleanValue();
      multicastTTL = Integer.parseInt(props.getProperty("multicastTTL",
                                     new Integer(multicastTTL).toString()));
      // Both default to the empty string, not null, and neither is joined to configDir.
      multicastAddress = props.getProperty("multicastAddress", "");
      gmSignatureFile = props.getProperty("gmSignatureFile", "");
      cbtimeout = Integer.parseInt(props.getProperty("cbtimeout",
                                     new Integer(cbtimeout).toString()));
      cbtimeout *= 1000;
      smtimeout = Integer.parseInt(props.getProperty("smtimeout",
                                     new Integer(smtimeout).toString()));
      smtimeout *= 1000;

      allowAnnotations = Boolean.valueOf(props.getProperty("allowAnnotations",
                                     new Boolean(allowAnnotations).toString())).booleanValue();
      allowFWLoad = Boolean.valueOf(props.getProperty("allowFWLoad",
                                     new Boolean(allowFWLoad).toString())).booleanValue();
      allowLANConnections = Boolean.valueOf(props.getProperty("allowLANConnections",
                                     new Boolean(allowLANConnections).toString())).booleanValue();
      terminateEnable = Boolean.valueOf(props.getProperty("terminateEnable",
                                     new Boolean(terminateEnable).toString())).booleanValue();
      termAddrIsSecret = Boolean.valueOf(props.getProperty("termAddrIsSecret",
                                     new Boolean(termAddrIsSecret).toString())).booleanValue();
      reportAllDesktopEvents = Boolean.valueOf(props.getProperty("reportAllDesktopEvents",
                                     new Boolean(reportAllDesktopEvents).toString())).booleanValue();
      forceSessionLocation = Boolean.valueOf(props.getProperty("forceSessionLocation",
                                     new Boolean(forceSessionLocation).toString())).booleanValue();
      enableGroupManager = Boolean.valueOf(props.getProperty("enableGroupManager",
                                     new Boolean(enableGroupManager).toString())).booleanValue();
      enableLoadBalancing = Boolean.valueOf(props.getProperty("enableLoadBalancing",
									new Boolean(enableLoadBalancing).toString())).booleanValue();
      gmDebug = Integer.parseInt(props.getProperty("gmDebug", 
											new Integer(gmDebug).toString()));
	  
	  // An empty value is treated the same as an absent one, leaving null.
	  smartcardConfigSource = props.getProperty("smartcardConfigSource");
	  if(smartcardConfigSource != null && smartcardConfigSource.length() == 0) {
		 smartcardConfigSource = null;
      }
      
      terminalTokensProp = props.getProperty("terminalTokens");
	  if (terminalTokensProp != null) {
		  // StringTokenizer splits on whitespace by default; for example "Abc DEF" adds "abc" and
		  // "def".
		  StringTokenizer st = new StringTokenizer(terminalTokensProp);
		  while (st.hasMoreElements()) {
			  terminalTokens.add(st.nextToken().toLowerCase());
		  }
	  }
	  
	  // Runs last because it needs policyFileName fully resolved and logging initialised.
	  loadPolicy(policyFileName);
   }

   public static void options(String[] argv)
   {
      Character optVal = null;
      ParseOptions p;
      String portStr = null;

      // The switch below treats c, m and p as carrying a String value and w as a bare flag.
      p = new ParseOptions(argv, "c:m:p:w");

      // -c only records the path; loading waits until after the loop, so option order does not
      // affect which file is read.
      for (Enumeration e = p.keys(); e.hasMoreElements();) {
         optVal = (Character)e.nextElement();
         Object value = p.getValue(optVal);

         switch (optVal.charValue()) {
            case 'c':
               configFile = (String)value;
               break;
            case 'm':
               Log.setMessageOptions((String)value);
               break;
            case 'p':
               portStr = (String)value;
               break;
            case 'w':
               waitFlag = true;
               break;
           // For any key other than '?' it first reports the option and passes its value to
           // Log.setMessageOptions. In every case it then prints the usage text and exits with
           // status 1.
           case '?':
            default:
               if (optVal.charValue() != '?') {
                  System.err.print("Invalid option '"+optVal+"'\n");
                  Log.setMessageOptions((String)value);
               }
               String msg = "Invalid option: "+"\""+p.errorOpt+"\""+"\n"+
                     "Valid options are:\n"+
                     "\t-c propertiesFileName\n"+
                     "\t-m debug,/client,"+ // Log messages option
                     "/unexpected,/notice\t"+
                     "# turn on/off message "+"class\n"+
                     "\t-p port"+ "\t-w # wait for debugger attach";
               System.err.print(msg+"\n");
               System.exit(1);
         }
      }

      // Called only after all options are parsed, so a -c value takes effect.
      try {
         loadProps(configFile);
      } catch(IOException e) {
         String msg = "Cannot read properties file: " + e;
         System.err.println(msg);
         System.exit(1);
      }
      // Applied after the file is read, so the command line wins; for example port=7100 in the
      // file with -p 7200 gives 7200.
      if (portStr != null)
         port = Integer.parseInt(portStr);
      printProps();
   }


   /**
    * Divides the timeouts by 1000 so they print in seconds again; for example 60000 prints as 60.
    */
   static void printProps() {
       Log.debug("PROPERTIES:");
       Log.debug("\tmoduleDir=" + root);
       Log.debug("\tport=" + port);
       Log.debug("\ttimeout=" + timeout/1000);
       Log.debug("\tsmtimeout=" + smtimeout/1000);
       Log.debug("\tcbtimeout=" + cbtimeout/1000);
       Log.debug("\tworkers=" + workers);
       Log.debug("\ttoken.equiv=" + namesFileName);
       Log.debug("\tsessionHost=" + sessionHost);
       Log.debug("\tsessionPort=" + sessionPort);
       Log.debug("\tsessionTypesFileName=" + sessionTypesFileName);
       Log.debug("\tModules configured =");
       Log.debug("\tgmSignatureFile=" + gmSignatureFile);
       // Numbers modules from 0 in policy file order.
       int mod_num = 0;
       for (Enumeration e = modules.elements(); e.hasMoreElements(); )  {
         Hashtable policy = (Hashtable)e.nextElement();
		 String name = (String)policy.get("name");
	     String param = (String)policy.get("param");
         Log.debug("\t" + (mod_num++) + ": " + name + " " + param);
        }
   }
}
