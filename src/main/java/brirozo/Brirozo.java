package brirozo;

/**
 * Any first static call loads this class, which sets up Seq and then the Go package.
 */
public abstract class Brirozo {
          static { go.Seq.touch(); _init(); }
      
      private Brirozo() {} // uninstantiable
      
      // touch is called from other bound packages to initialize this package
      public static void touch() {}
      
      private static native void _init();
      
    public static native void start(long tunFd, String proxyAddr, long mtu) throws Exception;
    
    public static native void startTLS(long tunFd, String proxyAddr, String user, String password, String certSha, long mtu) throws Exception;
    
    public static native void stop();
    }
