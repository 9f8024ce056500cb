// Stand-in for the callback type of the outside SMS billing kit (not part of the project):
// ServiceForm answers through it whether the offer was paid.
package unnamed;

public interface ServiceCallback {
    void onResult(boolean paid);
}
