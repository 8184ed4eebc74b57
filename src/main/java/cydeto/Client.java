/*
 * Wraps a native client behind an integer reference number: the static initializer first
 * initializes the cydeto package, each constructor registers its reference with go.Seq, and most
 * methods are native calls that act on that referenced object.
 */
package cydeto;

// Java proxy for a Go-side client object, tracked through its Seq reference number.
public final class Client implements go.Seq.Proxy {
      static { Cydeto.touch(); }
      
      /**
       * Handle into the Seq reference table; fixed for this proxy's lifetime.
       */
      private final int refnum;
      
      /**
       * Bumps the native-side count for this reference and hands the number back, so it can be
       * passed across while this proxy stays tracked.
       */
      @Override public final int incRefnum() {
          go.Seq.incGoRef(refnum, this);
          return refnum;
      }
      
    public Client(String gateway, String api) { this.refnum = __NewClient(gateway, api); go.Seq.trackGoRef(refnum, this); }
    
    /**
     * Wraps a reference that already exists on the native side, without creating a new client.
     */
    Client(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }
    
    public native void setInsecure(boolean insecure);
    
    public native void restoreState(String blob);
    
    public native String stateJSON();
    
    public native void login(String email, String password) throws Exception;
    
    public native void logout();
    
    public native void start() throws Exception;
    
    public native void stop();
    
    public native boolean loggedIn();
    
    public native boolean connected();
    
    public native String email();
    
    public native String earningsJSON();
    
    public native String get(String path) throws Exception;
    
    public native String post(String path, String body) throws Exception;
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Client)) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {
        });
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Client").append("{");
        return b.append("}").toString();
    }


/**
 * Creates the native client and returns its reference number.
 */
private static native int __NewClient(String gateway, String api);
    }
