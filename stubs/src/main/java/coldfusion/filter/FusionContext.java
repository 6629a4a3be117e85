package coldfusion.filter;

import coldfusion.runtime.NeoPageContext;

/** Stand-in for the ColdFusion server's FusionContext: the state of the current CFML request. */
public class FusionContext {

    public NeoPageContext pageContext;

    /** There is no CFML request here, so there is no current context. */
    public static FusionContext getCurrent() {
        return null;
    }
}
