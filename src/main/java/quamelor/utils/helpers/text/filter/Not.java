package quamelor.utils.helpers.text.filter;

/**
 * Inverts a StringFilter: accepts exactly the strings the wrapped filter rejects.
 */
public class Not implements StringFilter {

    private final StringFilter filter;

    public Not(StringFilter filter) {
        this.filter = filter;
    }

    @Override
    public boolean accept(String s) {
        return !filter.accept(s);
    }
}
