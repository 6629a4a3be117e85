package coldfusion.runtime;

import java.util.Map;

/** Stand-in for the ColdFusion server's ArgumentCollection: named arguments looked up without regard to case. */
public class ArgumentCollection {

    private final Struct args = new Struct();

    public ArgumentCollection(String[] names, Map args) {
        if (args != null) {
            this.args.putAll(args);
        }
    }

    public Object get(String name) {
        return args.get(name);
    }
}
