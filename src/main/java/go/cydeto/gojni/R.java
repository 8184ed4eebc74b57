package go.cydeto.gojni;

public final class R {
        private R() {
        }
}
