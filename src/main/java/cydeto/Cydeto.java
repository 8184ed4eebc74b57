package cydeto;

/**
 * Loading this class sets up Seq before the native package init runs.
 */
public abstract class Cydeto {
          static { go.Seq.touch(); _init(); }
      
      private Cydeto() {} // uninstantiable
      
      // touch is called from other bound packages to initialize this package
      public static void touch() {}
      
      private static native void _init();
      
    public static native Client newClient(String gatewayURL, String platformAPIURL);
    }
