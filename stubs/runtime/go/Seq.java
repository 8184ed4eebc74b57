// Stand-in for gomobile's runtime class go.Seq, which the bound packages cydeto and brirozo call.
// The real class loads the Go library and counts references to Go objects across the language
// boundary. The Go side is not part of this project (under Robolectric, stubs/host replaces it),
// so there is nothing to load and no Go reference to count here.
package go;

public final class Seq {
    /** A Java object that stands for a Go object, known by its reference number. */
    public interface Proxy {
        int incRefnum();
    }

    private Seq() {}

    public static void touch() {}

    public static void incGoRef(int refnum, Proxy proxy) {}

    public static void trackGoRef(int refnum, Proxy proxy) {}
}
