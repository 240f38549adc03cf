// Stand-in for the saved-state registry that app.restart.Restarter attaches; b is its attached flag.
package n;

public final class e_2 {
    public boolean b;
}
